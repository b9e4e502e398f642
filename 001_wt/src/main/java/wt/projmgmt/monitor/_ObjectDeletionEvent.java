/*
 * Adds no state to ProjMgmtEvent. Its persistence methods either delegate straight to the parent
 * or wrap the parent's stream data in this class's own version marker. writeExternal writes
 * EXTERNALIZATION_VERSION_UID and then the parent's data. readExternal reads that marker and lets
 * readVersion either read the parent's data or reject the stream. The super_ prefixed methods
 * expose the parent's implementations so callers can reach them past this class's overrides.
 */
package wt.projmgmt.monitor;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTStringUtilities;

/**
 * <CODE>ObjectDeletionEvent</CODE> is the project management event for the deletion of an object.
 */
public abstract class _ObjectDeletionEvent extends ProjMgmtEvent implements Externalizable {
    static final long serialVersionUID = 1L;

    static final String RESOURCE = "wt.projmgmt.monitor.monitorResource";

    /**
     * Refers to the concrete ObjectDeletionEvent, which getConceptualClassname and the
     * InvalidClassException message report.
     */
    static final String CLASSNAME = wt.projmgmt.monitor.ObjectDeletionEvent.class
            .getName();

    @Override
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    @Override
    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * Prefers the introspected display name. If introspection fails, it returns
     * WTStringUtilities.tail of the class name on '.' instead, so WTIntrospectionException never
     * leaves this method.
     */
    @Override
    public String getType() {
        try {
            return getClassInfo().getDisplayName();
        } catch (WTIntrospectionException e) {
            return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }

    @Override
    public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException {
        // The marker must come before the parent's data, matching the order readExternal expects.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
    }

    /**
     * Lets subclasses call ProjMgmtEvent.writeExternal directly, without the marker this class
     * writes.
     */
    protected void super_writeExternal_ObjectDeletionEvent(ObjectOutput output) throws IOException {
        super.writeExternal(output);
    }

    @Override
    public void readExternal(java.io.ObjectInput input) throws java.io.IOException, ClassNotFoundException {
        long diskVersion = input.readLong();
        // The cast requires the runtime object to be an ObjectDeletionEvent.
        readVersion((wt.projmgmt.monitor.ObjectDeletionEvent) this, input, diskVersion, false, false);
    }

    /**
     * Lets subclasses call ProjMgmtEvent.readExternal directly, bypassing the marker dispatch.
     */
    protected void super_readExternal_ObjectDeletionEvent(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    public static final long EXTERNALIZATION_VERSION_UID = -6129245156106874900L;

    @Override
    public void writeExternal(PersistentStoreIfc ioMap) throws SQLException, DatastoreException {
        // There are no columns of its own, so datastore writing and reading are entirely the
        // parent's.
        super.writeExternal(ioMap);
    }

    @Override
    public void readExternal(PersistentRetrieveIfc ioMap) throws SQLException, DatastoreException {
        super.readExternal(ioMap);
    }

    /**
     * The sub-object flag arrives here as olderThanDiskFormat. When it is true, the parent's data
     * is not read by this method.
     */
    boolean readVersion_6129245156106874900L(ObjectInput input, long diskVersion, boolean olderThanDiskFormat) throws IOException, ClassNotFoundException {
        if (!olderThanDiskFormat) {
            super.readExternal(input);
        }

        return true;
    }

    /**
     * Only the current marker leads to reading data. Every other marker goes to readOldVersion,
     * which this class overrides to throw InvalidClassException.
     */
    protected boolean readVersion(wt.projmgmt.monitor.ObjectDeletionEvent thisObj, ObjectInput input, long thisVersion, boolean passThrough, boolean thisIsSubObj) throws IOException, ClassNotFoundException {
        boolean successful = true;
        boolean localSuccessful = true;

        if (thisVersion == EXTERNALIZATION_VERSION_UID) {
            localSuccessful = this.readVersion_6129245156106874900L(input, thisVersion, thisIsSubObj);
            successful = successful && localSuccessful;
        } else if (thisVersion == EXTERNALIZATION_VERSION_UID) {
            localSuccessful = thisObj.readVersion_6129245156106874900L(input, thisVersion, thisIsSubObj);
            successful = successful && localSuccessful;
        } else {
            localSuccessful = this.readOldVersion(input, thisVersion, passThrough, thisIsSubObj);
            successful = successful && localSuccessful;
            if (input instanceof PDSObjectInput) {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
        }

        return successful;
    }

    protected boolean super_readVersion_ObjectDeletionEvent(_ObjectDeletionEvent thisObj, ObjectInput input, long thisVersion,
            boolean passThrough, boolean thisIsSubObj) throws IOException, ClassNotFoundException {
        // Calls ProjMgmtEvent's readVersion directly, skipping this class's marker check.
        return super.readVersion(thisObj, input, thisVersion, passThrough, thisIsSubObj);
    }

    /**
     * Overrides the parent's fallback so that any unrecognized marker ends reading with
     * InvalidClassException naming this class.
     */
    @Override
    boolean readOldVersion(ObjectInput input, long thisVersion, boolean passThrough, boolean thisIsSubObj) throws IOException, ClassNotFoundException {
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc " + "externalizationVersionUID=" + thisVersion + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
}
