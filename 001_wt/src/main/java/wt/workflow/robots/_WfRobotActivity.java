/*
 * Provides the serialization and persistence plumbing for robot activities. It reports the
 * concrete WfRobotActivity class name for introspection and passes datastore reads and writes
 * straight to WfActivity, because it adds no fields. Java stream serialization writes a version
 * number first. readExternal reads that number and hands it to readVersion, which accepts only the
 * one known value. The super_ methods let subclasses reach the WfActivity implementations
 * directly.
 */
package wt.workflow.robots;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.workflow.engine.WfActivity;
import wt.workflow.engine.WfEngineServerHelper;
import wt.workflow.engine.WfExecutionObject;
import wt.workflow.engine.WfTransition;

/**
 * Generated base of WfRobotActivity: it adds no fields of its own; it dispatches the stream versions.
 */
public abstract class _WfRobotActivity extends WfActivity implements Externalizable {
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.workflow.robots.robotsResource";
    /**
     * This holds the name of WfRobotActivity rather than this base class, so introspection looks
     * up the concrete class.
     */
    static final String CLASSNAME = WfRobotActivity.class.getName();

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * This value is written at the head of every stream. Changing it makes previously written
     * streams unreadable, because readVersion rejects any other number.
     */
    public static final long EXTERNALIZATION_VERSION_UID = -3969772285737390732L;

    public void writeExternal(ObjectOutput output) throws IOException {
        // The version must come before the superclass data, since readExternal reads it first.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
    }

    protected void super_writeExternal_WfRobotActivity(ObjectOutput output) throws IOException {
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        // Passing superDone as false tells the versioned reader that the superclass data has not
        // been read yet.
        readVersion((WfRobotActivity) this, input, version, false, false);
    }

    protected void super_readExternal_WfRobotActivity(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
    }

    /**
     * When superDone is true, the caller has already read the superclass data. Nothing else is
     * read because this class stores no fields.
     */
    boolean readVersion_3969772285737390732L(ObjectInput input, long version, boolean superDone) throws IOException, ClassNotFoundException {
        if (!superDone) {
            super.readExternal(input);
        }
        return true;
    }

    protected boolean readVersion(WfRobotActivity thisObject, ObjectInput input, long version, boolean superDone, boolean inPlace)
        throws IOException, ClassNotFoundException {
        if (version == EXTERNALIZATION_VERSION_UID) {
            return ((WfRobotActivity) this).readVersion_3969772285737390732L(input, version, superDone);
        }
        // A stream written with any other version number fails here, and the message carries both
        // numbers.
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
            + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

    /**
     * Forwards to the superclass readVersion, so subclasses can have WfActivity read its part.
     */
    protected boolean super_readVersion_WfRobotActivity(_WfRobotActivity thisObject, ObjectInput input, long version, boolean superDone, boolean inPlace)
        throws IOException, ClassNotFoundException {
        return super.readVersion(thisObject, input, version, superDone, inPlace);
    }
}
