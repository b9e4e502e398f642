/*
 * Adds one timestamp, timeToComplete, to a robot activity and persists it in two ways. In Java
 * streams it follows the version number and the superclass data. In the datastore it is stored
 * under the TIME_TO_COMPLETE name. Reading uses the same version scheme as the robot base:
 * readExternal reads the version, and readVersion accepts only this class's number. The setter
 * passes each new value through a validation hook before storing it.
 */
package wt.workflow.robots;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import wt.fc.PersistenceHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.workflow.definer.WfTimerTemplate;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfEngineServerHelper;
import wt.workflow.engine.WfTransition;

/**
 * Generated base of WfTimerActivity: its timeToComplete.
 */
public abstract class _WfTimerActivity extends WfRobotActivity implements Externalizable {
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.workflow.robots.robotsResource";
    static final String CLASSNAME = WfTimerActivity.class.getName();

    /**
     * This is the attribute name used both to store and to retrieve the value in the datastore.
     */
    public static final String TIME_TO_COMPLETE = "timeToComplete";
    /**
     * A null value round-trips through Java streams, since writeObject and readObject accept null.
     */
    Timestamp timeToComplete;

    public Timestamp getTimeToComplete() {
        return timeToComplete;
    }

    /**
     * The value is assigned only after validation returns; a veto exception leaves the old value
     * in place.
     */
    protected void setTimeToComplete(Timestamp timeToComplete) throws WTPropertyVetoException {
        timeToCompleteValidate(timeToComplete);
        this.timeToComplete = timeToComplete;
    }

    /**
     * The body is empty, so every value, including null, is accepted.
     */
    void timeToCompleteValidate(Timestamp timeToComplete) throws WTPropertyVetoException {
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public static final long EXTERNALIZATION_VERSION_UID = -6655310394253950876L;

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        // The write order is version, superclass data, then the timestamp.
        // readVersion_6655310394253950876L reads them back in the same order.
        output.writeObject(timeToComplete);
    }

    protected void super_writeExternal_WfTimerActivity(ObjectOutput output) throws IOException {
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        readVersion((WfTimerActivity) this, input, version, false, false);
    }

    protected void super_readExternal_WfTimerActivity(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        // The superclass columns are written first, then this one.
        output.setTimestamp(TIME_TO_COMPLETE, timeToComplete);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        timeToComplete = input.getTimestamp(TIME_TO_COMPLETE);
    }

    /**
     * The superclass read is skipped when superDone is true, but the timestamp is always read.
     */
    boolean readVersion_6655310394253950876L(ObjectInput input, long version, boolean superDone) throws IOException, ClassNotFoundException {
        if (!superDone) {
            super.readExternal(input);
        }
        // If the stream holds anything other than a Timestamp or null at this point, the cast
        // throws ClassCastException.
        timeToComplete = (Timestamp) input.readObject();
        return true;
    }

    protected boolean readVersion(WfTimerActivity thisObject, ObjectInput input, long version, boolean superDone, boolean inPlace)
        throws IOException, ClassNotFoundException {
        if (version == EXTERNALIZATION_VERSION_UID) {
            return ((WfTimerActivity) this).readVersion_6655310394253950876L(input, version, superDone);
        }
        // A stream carrying any other version number is rejected, and the message reports both
        // numbers.
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
            + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

    protected boolean super_readVersion_WfTimerActivity(_WfTimerActivity thisObject, ObjectInput input, long version, boolean superDone, boolean inPlace)
        throws IOException, ClassNotFoundException {
        return super.readVersion(thisObject, input, version, superDone, inPlace);
    }
}
