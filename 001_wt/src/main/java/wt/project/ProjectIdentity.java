/*
 * Holds only a project name as an identification object, used to read or change a project's
 * identity. The factory sets the name through initialize, getIdentity returns it, and setToObject
 * copies it onto a Project. Project creates these objects in setProjectIdentity and
 * getIdentificationObject.
 */
package wt.project;

import com.ptc.windchill.annotations.metadata.GenAsUnPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;

import wt.fc.IdentificationObject;
import wt.fc.Identified;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Provides an alternate identification for the Project class.
 */
@GenAsUnPersistable(
    superClass = IdentificationObject.class,
    interfaces = { Externalizable.class },
    properties = {
        @GeneratedProperty(name = "name", type = String.class,
            javaDoc = "Project name")
},
    versions = { 2438185513296908203L })
public class ProjectIdentity extends _ProjectIdentity {
    static final long serialVersionUID = 1;

    // The name goes through setName, so any constraint check on it happens here, and a veto
    // reaches the caller as a WTException.
    public static ProjectIdentity newProjectIdentity(String name) throws WTException {
        ProjectIdentity id_object = new ProjectIdentity();
        id_object.initialize(name);
        return id_object;
    }

/**
     * initialize method for this class
     @param name the name parameter
     @exception wt.util.WTException if the name cannot be set
     */
    protected void initialize(String name) throws WTException {
        try {
            setName(name);
        } catch(WTPropertyVetoException wptve) {
            throw new WTException(wptve);
        }
    }

    @Override
    public String getIdentity() {
        // Returns the bare name, with no domain path added as Project.getIdentity does.
        return this.name;
    }

    // The target must be a Project, or the cast throws ClassCastException. A veto from setName is
    // reported as a WTException.
    protected void setToObject(Identified id_object) throws WTException {
        try {
            ((Project) id_object).setName(this.name);
        } catch(WTPropertyVetoException wptve) {
            throw new WTException();
        }
    }

    @Override
    boolean readVersion2438185513296908203L(ObjectInput input, long localVersion, boolean isSuper) throws IOException, ClassNotFoundException {
        if (!isSuper)
            super_readExternal_ProjectIdentity(input);
        name = (String) input.readObject();
        return true;
    }
}
