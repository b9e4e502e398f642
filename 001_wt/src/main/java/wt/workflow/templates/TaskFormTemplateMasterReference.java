package wt.workflow.templates;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GetAccess;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

import java.io.IOException;
import java.io.ObjectInput;

import wt.fc.CachedObjectReference;
import wt.fc.Persistable;
import wt.util.WTException;
import wt.util.WTRuntimeException;

/**
 * This class provides an external representation of a TaskFormTemplateMaster.  Since a TaskFormTemplateMasterReference 
 * represents a TaskFormTemplateMaster outside the database, distributed objects (such as one
 * within the
 * method server or remote clients)
 * should use this class instead of TaskFormTemplateMaster itself.
 *
 * </p>
 *
 * @see TaskFormTemplateMaster
 * @see wt.fc.CachedObjectReference
 */
@GenAsObjectMappable(
    superClass = CachedObjectReference.class, 
    versions=474185184433863156L,
    properties = { 
      @GeneratedProperty(name = "object", type = TaskFormTemplateMaster.class, concrete = false, 
        accessors=@PropertyAccessors(getAccess=GetAccess.PRIVATE, setExceptions={}), 
        constraints = @PropertyConstraints(required = false),
        columnProperties=@ColumnProperties(persistent=false))
    }
)
public class TaskFormTemplateMasterReference extends _TaskFormTemplateMasterReference {

    static final long serialVersionUID = 1L;

    // The cast fails with ClassCastException if the referenced object is not a
    // TaskFormTemplateMaster.
    public TaskFormTemplateMaster getMaster() {
      return (TaskFormTemplateMaster) getObject();
    }

    /**
     * This method serves as a constructor for this class
     * @param tgt the TaskFormTemplateMaster to bind this reference to
     */
    public static TaskFormTemplateMasterReference newTaskFormTemplateMasterReference(TaskFormTemplateMaster tgt) throws WTException {
      TaskFormTemplateMasterReference caobjectreference = new TaskFormTemplateMasterReference();
      caobjectreference.initialize(tgt);
      return caobjectreference;
    }

    protected void initialize(TaskFormTemplateMaster master) throws WTException {
      super.initialize(master);
    }

    // inflate declares no checked exceptions, so a WTException from initialize is wrapped in
    // WTRuntimeException. Catching Throwable also wraps a failed cast when the object is not a
    // TaskFormTemplateMaster.
    public void inflate(Persistable persistable){
      try {
      initialize((TaskFormTemplateMaster) persistable);
      } catch (Throwable throwable) {
        throw new WTRuntimeException(throwable);
      }
    }

    // Rebinds this reference to the object held by the other reference, and wraps any failure the
    // same way.
    public void inflate(CachedObjectReference coref){
      try {
        initialize((TaskFormTemplateMaster)coref.getObject());
      } catch (Throwable throwable) {
        throw new WTRuntimeException(throwable);
      }
    }

    /**
     * Reads the value stored under this version marker; the superclass state is read unless okToReadSuper is set.
     * @param input The input stream to read from
     * @param incomingVer this version marker read from the stream
     * @param okToReadSuper when true, the superclass state is not read here
     * @return always true
     */
    @Override
    boolean readVersion474185184433863156L(ObjectInput input, long incomingVer, boolean okToReadSuper) throws IOException, ClassNotFoundException {
      // The method name suffix matches the versions value in the class annotation.
      if(!okToReadSuper) { super_readExternal_TaskFormTemplateMasterReference(input);}
      return true;
    }
}
