/*
 * Adds to a workflow activity the reference to the container that performs it, and persists that
 * reference after all WfActivity data. Object streams carry this class's version, then the
 * WfActivity data, then performerRef; readExternal takes the version first and lets readVersion
 * accept only its own number before reading the rest in that order. Database columns go the same
 * way: the inherited columns come first, then PERFORMER_REF. The super_ methods expose the
 * WfActivity versions to subclasses without this class's step.
 */
package wt.workflow.engine;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Vector;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.pom.Transaction;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;
import wt.workflow.WfException;

/**
 * Generated base of WfRequesterActivity: its performerRef.
 */
public abstract class _WfRequesterActivity extends WfActivity implements WfRequester, Externalizable {
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.workflow.engine.engineResource";
    static final String CLASSNAME = WfRequesterActivity.class.getName();

    public static final String PERFORMER_REF = "performerRef";
    /**
     * The stream and database readers set this field directly, bypassing performerRefValidate, so
     * a value read back is never checked.
     */
    WfContainerReference performerRef;

    public WfContainerReference getPerformerRef() {
        return performerRef;
    }

    public void setPerformerRef(WfContainerReference performerRef) {
        // Validation comes before the assignment, so a rejecting check would keep the previous
        // reference; the check shown accepts any value, null included.
        performerRefValidate(performerRef);
        this.performerRef = performerRef;
    }

    void performerRefValidate(WfContainerReference performerRef) {
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public static final long EXTERNALIZATION_VERSION_UID = 9185927545572799892L;

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        // Written last, after the inherited data, and readVersion9185927545572799892L reads it in
        // that same last position; the order on both sides must agree.
        output.writeObject(performerRef);
    }

    protected void super_writeExternal_WfRequesterActivity(ObjectOutput output) throws IOException {
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        readVersion((WfRequesterActivity) this, input, version, false, false);
    }

    protected void super_readExternal_WfRequesterActivity(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        // The PERFORMER_REF name and the WfContainerReference class used here must match the read
        // below, or the value would not be found when reading.
        output.writeObject(PERFORMER_REF, performerRef, WfContainerReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        performerRef = (WfContainerReference) input.readObject(PERFORMER_REF, performerRef, WfContainerReference.class, true);
    }

    boolean readVersion9185927545572799892L(ObjectInput input, long version, boolean superDone) throws IOException, ClassNotFoundException {
        if (!superDone) {
            // Callers that have already consumed the WfActivity data pass superDone true;
            // otherwise it is read here, ahead of performerRef.
            super.readExternal(input);
        }
        performerRef = (WfContainerReference) input.readObject();
        return true;
    }

    protected boolean readVersion(WfRequesterActivity thisObject, ObjectInput input, long version, boolean superDone, boolean inPlace)
        throws IOException, ClassNotFoundException {
        // Only a stream carrying exactly this class's version number is read; any other number,
        // for example 1, raises InvalidClassException naming both numbers, and the inPlace flag is
        // ignored.
        if (version == EXTERNALIZATION_VERSION_UID) {
            return ((WfRequesterActivity) this).readVersion9185927545572799892L(input, version, superDone);
        }
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
            + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

    protected boolean super_readVersion_WfRequesterActivity(_WfRequesterActivity thisObject, ObjectInput input, long version, boolean superDone, boolean inPlace)
        throws IOException, ClassNotFoundException {
        return super.readVersion(thisObject, input, version, superDone, inPlace);
    }
}
