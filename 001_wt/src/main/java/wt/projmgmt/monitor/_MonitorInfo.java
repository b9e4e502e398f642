/*
 * Holds a monitored object's health status, finish date, work amounts and work costs, and carries
 * them through two persistence paths. One is a stream form handled by writeExternal and
 * readExternal on ObjectOutput and ObjectInput. The other is a datastore column map handled
 * through PersistentStoreIfc and PersistentRetrieveIfc. The stream form starts with
 * EXTERNALIZATION_VERSION_UID and then six values in a fixed order, which
 * readVersion_1695089375335486921L reads back in the same sequence. In the column map, work and
 * cost values are stored as doubles and the status as text that is resolved back to an enum on
 * read.
 */
package wt.projmgmt.monitor;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.projmgmt.admin.ProjectHealthStatus;
import wt.projmgmt.resource.Currency;
import wt.projmgmt.resource.Work;
import wt.util.Evolvable;
import wt.util.WTInvalidParameterException;

/**
 * <CODE>MonitorInfo</CODE> holds the status, finish date, work and cost information of a monitored object.
 */
public abstract class _MonitorInfo implements ObjectMappable, Evolvable {
    static final long serialVersionUID = 1L;

    static final String RESOURCE = "wt.projmgmt.monitor.monitorResource";

    /**
     * Names the concrete MonitorInfo class, so toString, introspection and exception messages
     * report that class rather than this abstract base.
     */
    static final String CLASSNAME = wt.projmgmt.monitor.MonitorInfo.class.getName();

    /**
     * Constant for <CODE>execStatus</CODE> member field
     */
    public static final String EXEC_STATUS = "execStatus";

    /**
     * Kept as text in both paths: getStringValue in the stream and toString in the column map.
     */
    ProjectHealthStatus execStatus;

    /**
     * Constant for <CODE>finishDate</CODE> member field
     */
    public static final String FINISH_DATE = "finishDate";
    /**
     * The only field stored as a timestamp rather than a double, so a null finish date stays null
     * through the column map.
     */
    Timestamp finishDate; /* Timestamp */

    /**
     * Constant for <CODE>performedWork</CODE> member field
     */
    public static final String PERFORMED_WORK = "performedWork";
    /**
     * Stored as a double column. A null value is written as 0.0 and read back as a Work of 0.0, so
     * null does not survive a datastore round trip; the other work and cost fields follow the same
     * rule.
     */
    Work performedWork;

    /**
     * Constant for <CODE>totalWork</CODE> member field
     */
    public static final String TOTAL_WORK = "totalWork";
    Work totalWork;

    /**
     * Constant for <CODE>totalWorkCost</CODE> member field
     */
    public static final String TOTAL_WORK_COST = "totalWorkCost";
    Currency totalWorkCost;

    /**
     * Constant for <CODE>currentWorkCost</CODE> member field
     */
    public static final String CURRENT_WORK_COST = "currentWorkCost";
    Currency currentWorkCost;

    /** Sets the execution status of this information object. */
    public void setExecStatus(ProjectHealthStatus newExecStatus) {
        this.execStatus = newExecStatus;
    }

    public ProjectHealthStatus getExecStatus() {
        return execStatus;
    }

    /**
     * Sets the finish date of this information object.
     */
    public void setFinishDate(Timestamp newFinishDate) {
        this.finishDate = newFinishDate;
    }

    /**
     * Returns the finish date of this information object.
     */
    public Timestamp getFinishDate() {
        return finishDate;
    }

    public void setPerformedWork(Work newPerformedWork) {
        this.performedWork = newPerformedWork;
    }

    public Work getPerformedWork() {
        return performedWork;
    }

    /** Sets the total work in the monitored object. */
    public void setTotalWork(Work newTotalWork) {
        this.totalWork = newTotalWork;
    }

    public Work getTotalWork() {
        return totalWork;
    }

    public void setTotalWorkCost(Currency newTotalWorkCost) {
        this.totalWorkCost = newTotalWorkCost;
    }

    public Currency getTotalWorkCost() {
        return totalWorkCost;
    }

    public void setCurrentWorkCost(Currency newCurrentWorkCost) {
        this.currentWorkCost = newCurrentWorkCost;
    }

    public Currency getCurrentWorkCost() {
        return currentWorkCost;
    }

    /**
     * Returns the conceptual class name only; no field values appear.
     */
    @Override
    public String toString() {
        return getConceptualClassname();
    }

    @Override
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    /**
     * Looks up introspection data by the conceptual class name, that is, by MonitorInfo rather
     * than by this base.
     */
    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    @Override
    public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException {
        // The order here is the stream contract: marker, currentWorkCost, status string,
        // finishDate, performedWork, totalWork, totalWorkCost. readVersion_1695089375335486921L
        // must read them back in exactly that order.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        output.writeObject(this.currentWorkCost);
        // The status is reduced to its string value so the stream carries no enum object; a null
        // status is written as null.
        output.writeObject(execStatus == null ? null : execStatus.getStringValue());
        output.writeObject(this.finishDate);
        output.writeObject(this.performedWork);
        output.writeObject(this.totalWork);
        output.writeObject(this.totalWorkCost);
    }

    @Override
    public void readExternal(java.io.ObjectInput input) throws java.io.IOException, ClassNotFoundException {
        long diskVersion = input.readLong();
        // The cast requires the runtime object to be a MonitorInfo.
        readVersion((wt.projmgmt.monitor.MonitorInfo) this, input, diskVersion, false, false);
    }

    public static final long EXTERNALIZATION_VERSION_UID = -1695089375335486921L;

    @Override
    public void writeExternal(PersistentStoreIfc ioMap) throws SQLException, DatastoreException {
        // Example: a null currentWorkCost is stored as 0.0, and
        // readExternal(PersistentRetrieveIfc) rebuilds it as new Currency(0.0).
        ioMap.setDouble(CURRENT_WORK_COST, (currentWorkCost == null) ? 0.0 : currentWorkCost.doubleValue());
        ioMap.setString(EXEC_STATUS, (execStatus == null) ? null : execStatus.toString());
        ioMap.setTimestamp(FINISH_DATE, finishDate);
        ioMap.setDouble(PERFORMED_WORK, (performedWork == null) ? 0.0 : performedWork.doubleValue());
        ioMap.setDouble(TOTAL_WORK, (totalWork == null) ? 0.0 : totalWork.doubleValue());
        ioMap.setDouble(TOTAL_WORK_COST, (totalWorkCost == null) ? 0.0 : totalWorkCost.doubleValue());
    }

    @Override
    public void readExternal(PersistentRetrieveIfc ioMap) throws SQLException, DatastoreException {
        this.currentWorkCost = new Currency(ioMap.getDouble(CURRENT_WORK_COST));

        String rawstring_execStatus = ioMap.getString(EXEC_STATUS);
        if (rawstring_execStatus != null) {
            // The constrained enum lookup for this class and column is tried first, and the plain
            // ProjectHealthStatus conversion is used only when that yields null. A null column
            // leaves execStatus at whatever value it already had.
            this.execStatus = (ProjectHealthStatus) ClassInfo.getConstrainedEnum(this.getClass(), EXEC_STATUS, rawstring_execStatus);

            if (this.execStatus == null) {
                this.execStatus = ProjectHealthStatus.toProjectHealthStatus(rawstring_execStatus);
            }
        }

        this.finishDate = ioMap.getTimestamp(FINISH_DATE);
        this.performedWork = new Work(ioMap.getDouble(PERFORMED_WORK));
        this.totalWork = new Work(ioMap.getDouble(TOTAL_WORK));
        this.totalWorkCost = new Currency(ioMap.getDouble(TOTAL_WORK_COST));
    }

    /**
     * The olderThanDiskFormat flag is not consulted. The six objects are read in write order and
     * each is cast to its field type, so a stream in another order fails with ClassCastException.
     */
    boolean readVersion_1695089375335486921L(ObjectInput input, long diskVersion, boolean olderThanDiskFormat) throws IOException, ClassNotFoundException {
        this.currentWorkCost = (wt.projmgmt.resource.Currency) input.readObject();
        String rawstring_execStatus = (String) input.readObject();
        try {
            // The general enumerated-type conversion is tried first. ProjectHealthStatus's own
            // conversion is used when that conversion rejects the string with
            // WTInvalidParameterException.
            this.execStatus = (ProjectHealthStatus) EnumeratedTypeUtil.toEnumeratedType(rawstring_execStatus);
        } catch (WTInvalidParameterException ex) {
            this.execStatus = ProjectHealthStatus.toProjectHealthStatus(rawstring_execStatus);
        }

        this.finishDate = (java.sql.Timestamp) input.readObject();
        this.performedWork = (wt.projmgmt.resource.Work) input.readObject();
        this.totalWork = (wt.projmgmt.resource.Work) input.readObject();
        this.totalWorkCost = (wt.projmgmt.resource.Currency) input.readObject();
        return true;
    }

    /**
     * The current marker reads the six values. Every other marker goes to readOldVersion, which in
     * this class throws InvalidClassException.
     */
    protected boolean readVersion(wt.projmgmt.monitor.MonitorInfo thisObj, ObjectInput input, long thisVersion, boolean passThrough, boolean thisIsSubObj) throws IOException, ClassNotFoundException {
        boolean successful = true;
        boolean localSuccessful = true;

        if (thisVersion == EXTERNALIZATION_VERSION_UID) {
            localSuccessful = this.readVersion_1695089375335486921L(input, thisVersion, thisIsSubObj);
            successful = successful && localSuccessful;
        } else if (thisVersion == EXTERNALIZATION_VERSION_UID) {
            localSuccessful = thisObj.readVersion_1695089375335486921L(input, thisVersion, thisIsSubObj);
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

    /**
     * Rejects the marker and reports both the stream value and the local
     * EXTERNALIZATION_VERSION_UID in the message.
     */
    boolean readOldVersion(ObjectInput input, long thisVersion, boolean passThrough, boolean thisIsSubObj) throws IOException, ClassNotFoundException {
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc " + "externalizationVersionUID=" + thisVersion + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
}
