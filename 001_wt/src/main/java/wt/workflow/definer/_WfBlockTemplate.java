/*
 * Supplies the externalization frame of WfBlockTemplate, which stores nothing beyond the state of
 * WfContainerTemplate. The object-stream form is a version marker followed by the superclass
 * state. Reading checks that marker through readVersion before it hands on to the superclass. The
 * datastore form passes straight through to the superclass.
 */
package wt.workflow.definer;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import wt.fc.PersistenceHelper;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.project.Role;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfEngineHelper;
import wt.workflow.engine.WfEventConfiguration;
import wt.workflow.engine.WfNode;
import wt.workflow.engine.WfRequesterActivity;
import wt.workflow.engine.WfRouterType;

/**
 * Generated base of WfBlockTemplate: it adds no fields of its own; it dispatches the stream versions.
 */
public abstract class _WfBlockTemplate extends WfContainerTemplate implements Externalizable {
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.workflow.definer.definerResource";
    /**
     * Names the concrete subclass, used for introspection and in the version-mismatch message.
     */
    static final String CLASSNAME = WfBlockTemplate.class.getName();

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public static final long EXTERNALIZATION_VERSION_UID = -4495629714707301947L;

    /**
     * The marker is written even though no fields of this class follow, so a stream written with a
     * different layout is caught when it is read.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
    }

    protected void super_writeExternal_WfBlockTemplate(ObjectOutput output) throws IOException {
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        // superDone false means the selected reader must read the superclass state itself.
        readVersion((WfBlockTemplate) this, input, version, false, false);
    }

    protected void super_readExternal_WfBlockTemplate(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
    }

    /**
     * With no fields of its own, this reader only reads the superclass state, and only when the
     * caller has not already read it.
     */
    boolean readVersion_4495629714707301947L(ObjectInput input, long version, boolean superDone) throws IOException, ClassNotFoundException {
        if (!superDone) {
            super.readExternal(input);
        }
        return true;
    }

    protected boolean readVersion(WfBlockTemplate thisObject, ObjectInput input, long version, boolean superDone, boolean inPlace)
        throws IOException, ClassNotFoundException {
        // Any marker other than the current one is rejected before the superclass state is read,
        // so a mismatched stream leaves the object untouched.
        if (version == EXTERNALIZATION_VERSION_UID) {
            return ((WfBlockTemplate) this).readVersion_4495629714707301947L(input, version, superDone);
        }
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
            + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

    /**
     * Lets subclasses reach the superclass's readVersion without this class's marker check.
     */
    protected boolean super_readVersion_WfBlockTemplate(_WfBlockTemplate thisObject, ObjectInput input, long version, boolean superDone, boolean inPlace)
        throws IOException, ClassNotFoundException {
        return super.readVersion(thisObject, input, version, superDone, inPlace);
    }
}
