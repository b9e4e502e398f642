/*
 * Describes the identity of a task form template master through three string properties, name,
 * containerClassName and locale, on an externalizable IdentificationObject subclass. Callers build
 * it through the static factory, which constructs an instance and then runs initialize, and
 * checkIdentity passes validation to the superclass.
 */
package wt.workflow.templates;

import com.ptc.windchill.annotations.metadata.GenAsUnPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.Serialization;

import java.io.Externalizable;

import wt.fc.IdentificationObject;
import wt.fc.Identified;
import wt.util.WTException;

/**
 * Sets the base class's superclass, its basic externalizable form and its three string properties.
 */
@GenAsUnPersistable(
    superClass = IdentificationObject.class,
    interfaces = Externalizable.class,
    serializable = Serialization.EXTERNALIZABLE_BASIC,
    properties = { 
        @GeneratedProperty(name = "name", type = String.class),
        @GeneratedProperty(name = "containerClassName", type = String.class),
        @GeneratedProperty(name = "locale", type = String.class)
    }
)
public class TaskFormTemplateMasterIdentity extends _TaskFormTemplateMasterIdentity {

    static final long serialVersionUID = 1L;

    @Override
    public String getIdentity() {
      return null;
    }

    protected void setToObject(Identified identified) throws WTException {
    }

    @Override
    public void checkIdentity(Identified identified) throws WTException {
      super.checkIdentity(identified);
    }

    // There is no locale parameter, so the factory never sets that property.
    public static TaskFormTemplateMasterIdentity newTaskFormTemplateMasterIdentity(String name, String containerClassName) throws WTException {
      TaskFormTemplateMasterIdentity taskformtemplatemasteridentity = new TaskFormTemplateMasterIdentity();
      taskformtemplatemasteridentity.initialize(name, containerClassName);
      return taskformtemplatemasteridentity;
    }

    // The factory calls this right after construction, but the body is empty, so neither argument
    // is stored here.
    protected void initialize(String name, String containerClassName) throws WTException {
    }
}
