package wt.replication.unit;

import java.sql.Timestamp;

import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.folder.FolderHelper;
import wt.lifecycle.LifeCycleHelper;
import wt.lifecycle.State;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.queue.StatusInfo;
import wt.replication.export.ReplicationProductStruct;
import wt.replication.export.ReplicationWTPartStruct;
import wt.replication.export.UnitExportRecord;
import wt.replication.imp.UnitImportRecord;
import wt.replication.receiver.UnitReceiveRecord;
import wt.replication.sender.UnitSendRecord;
import wt.scheduler.SchedStatusInfo;
import wt.services.ServiceFactory;
import wt.team.TeamHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Mastered;
import wt.vc.VersionControlHelper;
import wt.vc.config.ConfigHelper;
import wt.vc.config.LatestConfigSpec;

/**
 * Access to the replication unit service, and the status changes of units and their operation
 * records: each sets the record's status (and its start or finish time) and the unit's status for
 * that kind of operation, and stores both.
 */
public class WTUnitHelper {

    /**
     * Looked up once when the class loads; all callers share this one service instance.
     */
    public static final WTUnitService service = (WTUnitService) ServiceFactory.getService(WTUnitService.class);

    /**
     * changeStatus also stamps the start time for IN_PROCESS and the finish time for COMPLETE or
     * FAILED, then stores the record and the unit.
     */
    public static void ExportScheduled(UnitExportRecord record) throws WTException {
        changeStatus(record, UnitReplicationStatus.SCHEDULED);
    }

    public static void ExportSuccessful(UnitExportRecord record) throws WTException {
        changeStatus(record, UnitReplicationStatus.COMPLETE);
    }

    public static void ExportFailed(UnitExportRecord record) throws WTException {
        changeStatus(record, UnitReplicationStatus.FAILED);
    }

    public static void ImportScheduled(UnitImportRecord record) throws WTException {
        changeStatus(record, UnitReplicationStatus.SCHEDULED);
    }

    public static void ImportStarted(UnitImportRecord record) throws WTException {
        changeStatus(record, UnitReplicationStatus.IN_PROCESS);
    }

    public static void ImportSuccessful(UnitImportRecord record) throws WTException {
        changeStatus(record, UnitReplicationStatus.COMPLETE);
    }

    public static void ImportFailed(UnitImportRecord record) throws WTException {
        changeStatus(record, UnitReplicationStatus.FAILED);
    }

    public static void SendScheduled(UnitSendRecord record) throws WTException, WTPropertyVetoException {
        // A send record changes no unit status. store updates the unit only for export, import and
        // receive records.
        changeStatus(record, UnitReplicationStatus.SCHEDULED);
    }

    public static void SendStarted(UnitSendRecord record) throws WTException, WTPropertyVetoException {
        changeStatus(record, UnitReplicationStatus.IN_PROCESS);
    }

    public static void SendSuccessful(UnitSendRecord record) throws WTException, WTPropertyVetoException {
        changeStatus(record, UnitReplicationStatus.COMPLETE);
    }

    public static void SendFailed(UnitSendRecord record) throws WTException, WTPropertyVetoException {
        changeStatus(record, UnitReplicationStatus.FAILED);
    }

    public static void ReceiveScheduled(UnitReceiveRecord record) throws WTException, WTPropertyVetoException {
        changeStatus(record, UnitReplicationStatus.SCHEDULED);
    }

    public static void ReceiveSuccessful(UnitReceiveRecord record) throws WTException, WTPropertyVetoException {
        changeStatus(record, UnitReplicationStatus.COMPLETE);
    }

    /** Sets the receiver status of the unit itself (its contents are being downloaded) and stores it. */
    public static void ReceiveStarted(WTUnit unit) throws WTException, WTPropertyVetoException {
        // Only the unit is changed here. No operation record is touched.
        setReceiverStatus(unit, UnitReplicationStatus.IN_PROCESS);
    }

    public static void ReceiveFailed(WTUnit unit) throws WTException {
        // The unit is reread neither here nor before the update, unlike a failed record in
        // changeStatus.
        setReceiverStatus(unit, UnitReplicationStatus.FAILED);
    }

    public static void ReceiveEmpty(WTUnit unit) throws WTException, WTPropertyVetoException {
        setReceiverStatus(unit, UnitReplicationStatus.EMPTY);
    }

    /**
     * Creates a received unit in the folder: a new version of the latest iteration of the unit
     * of that number when one exists, else a new unit. It is put on the named life cycle (in the
     * named state, when given) and on the team template named "name (/domain)", gets the given
     * export (sender), receiver and import (unit operation) statuses, and is stored.
     */
    public static WTUnit createWTUnitLatestVersion(String number, String name, String description, String folderPath,
        String lifeCycleTemplate, String lifeCycleState, String fullTeamTemplateName,
        UnitReplicationStatus senderStatus, UnitReplicationStatus receiverStatus, UnitReplicationStatus unitOpStatus)
        throws WTException, WTPropertyVetoException {
        WTUnit unit = null;
        QuerySpec qs = new QuerySpec(WTUnitMaster.class);
        // The number must match exactly. The index 0 points to WTUnitMaster, the only class in the
        // query.
        qs.appendWhere(new SearchCondition(WTUnitMaster.class, WTUnitMaster.NUMBER, SearchCondition.EQUAL, number), new int[] { 0 });
        QueryResult masters = PersistenceHelper.manager.find(qs);
        // Only the first master with that number is used.
        if (masters.hasMoreElements()) {
            QueryResult latest = ConfigHelper.service.filteredIterationsOf((Mastered) masters.nextElement(), new LatestConfigSpec());
            if (latest.hasMoreElements()) {
                // The new version keeps the existing master, so its number and name stay, and the
                // name argument is not applied.
                unit = (WTUnit) VersionControlHelper.service.newVersion((WTUnit) latest.nextElement());
            }
        }
        // No master with that number, or no iteration that passes the latest config spec, gives a
        // new unit with a new number and name.
        if (unit == null) {
            unit = WTUnit.newWTUnit();
            unit.setNumber(number);
            unit.setName(name);
        }
        // A null description keeps the one carried over from the previous version.
        if (description != null) {
            unit.setDescription(description);
        }
        // Location, life cycle and team are all assigned before the single save at the end.
        FolderHelper.assignLocation(unit, folderPath);
        if (lifeCycleTemplate != null) {
            LifeCycleHelper.setLifeCycle(unit, LifeCycleHelper.service.getLifeCycleTemplate(lifeCycleTemplate));
            // The state is applied only together with a template. A state given without a template
            // is ignored.
            if (lifeCycleState != null) {
                unit.getState().setState(State.toState(lifeCycleState));
            }
        }
        // For "Default (/Site/Org)", paren is 7, the template is "Default" and the domain is
        // "Site/Org", without its leading slash. A null name, an empty name before " (/", or a
        // missing closing ")" leaves the team unset.
        int paren = (fullTeamTemplateName == null) ? -1 : fullTeamTemplateName.indexOf(" (/");
        if (paren > 0 && fullTeamTemplateName.endsWith(")")) {
            TeamHelper.service.setTeamTemplate(unit, fullTeamTemplateName.substring(0, paren),
                fullTeamTemplateName.substring(paren + " (/".length(), fullTeamTemplateName.length() - 1));
        }
        // The caller's three statuses replace any that were carried over from the previous
        // version.
        unit.setExportStatus(senderStatus);
        unit.setReceiverStatus(receiverStatus);
        unit.setImportStatus(unitOpStatus);
        return (WTUnit) PersistenceHelper.manager.save(unit);
    }

    /**
     * Copies the outcome of a run of the record's schedule item onto the record and its unit.
     */
    public static void setStatus(UnitOperationRecord record, SchedStatusInfo info, Timestamp completionTime)
        throws WTException, WTPropertyVetoException {
        // READY and RESCHEDULE both count as SCHEDULED. Any code not listed counts as FAILED.
        String code = info.getCode();
        UnitReplicationStatus status;
        if (StatusInfo.COMPLETED.equals(code)) {
            status = UnitReplicationStatus.COMPLETE;
        }
        else if (StatusInfo.EXECUTING.equals(code)) {
            status = UnitReplicationStatus.IN_PROCESS;
        }
        else if (StatusInfo.READY.equals(code) || StatusInfo.RESCHEDULE.equals(code)) {
            status = UnitReplicationStatus.SCHEDULED;
        }
        else if (StatusInfo.SUSPENDED.equals(code)) {
            status = UnitReplicationStatus.SUSPENDED;
        }
        else {
            status = UnitReplicationStatus.FAILED;
        }
        record.setStatus(status);
        // A null completion time keeps the finish time already on the record. Unlike changeStatus,
        // this neither sets a start time nor rereads the record.
        if (completionTime != null) {
            record.setFinishTime(completionTime);
        }
        store(record, status);
    }

    /**
     * The product structure class that exports and imports the unit's seeds: the one the unit
     * names, else the part structure.
     */
    public static ReplicationProductStruct getReplicationProdStructClass(WTUnit unit) throws WTException {
        String name = (unit == null) ? null : unit.getRepProdStructClass();
        try {
            // A null or empty class name falls back to the part structure. A named class needs an
            // accessible no-argument constructor, and any failure, including a class of the wrong
            // type, becomes a WTException.
            Class structClass = (name == null || name.length() == 0) ? ReplicationWTPartStruct.class : Class.forName(name);
            return (ReplicationProductStruct) structClass.getDeclaredConstructor().newInstance();
        }
        catch (Exception e) {
            throw new WTException(e);
        }
    }

    /** True when the unit lies in a personal cabinet (whose units are not replicated). */
    public static boolean isUnitInPersonalCabinet(WTUnit unit) {
        // A unit without a cabinet counts as not in a personal cabinet.
        return unit.getCabinet() != null && unit.getCabinet().isPersonalCabinet();
    }

    static void changeStatus(UnitOperationRecord record, UnitReplicationStatus status) throws WTException {
        // One timestamp serves as either the start or the finish time.
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // a failure is marked after the operation's transaction was rolled back: the record (and
        // its unit) are read again, the copy in hand may carry the undone changes
        if (status == UnitReplicationStatus.FAILED && PersistenceHelper.isPersistent(record)) {
            record = (UnitOperationRecord) PersistenceHelper.manager.refresh(record);
        }
        try {
            record.setStatus(status);
            // SCHEDULED and SUSPENDED leave both times as they are.
            if (status == UnitReplicationStatus.IN_PROCESS) {
                record.setStartTime(now);
            }
            else if (status == UnitReplicationStatus.COMPLETE || status == UnitReplicationStatus.FAILED) {
                record.setFinishTime(now);
            }
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        store(record, status);
    }

    private static void setReceiverStatus(WTUnit unit, UnitReplicationStatus status) throws WTException {
        unit.setReceiverStatus(status);
        // An unstored unit is changed only in memory.
        if (PersistenceHelper.isPersistent(unit)) {
            PersistenceServerHelper.manager.update(unit);
        }
    }

    private static void store(UnitOperationRecord record, UnitReplicationStatus status) throws WTException {
        // The record is written before the unit, and each only if it is already stored.
        if (PersistenceHelper.isPersistent(record)) {
            PersistenceServerHelper.manager.update(record);
        }
        // A record without a unit still gets its own status stored.
        WTUnit unit = record.getUnit();
        if (unit == null) {
            return;
        }
        if (record instanceof UnitExportRecord) {
            unit.setExportStatus(status);
        }
        else if (record instanceof UnitImportRecord) {
            unit.setImportStatus(status);
        }
        else if (record instanceof UnitReceiveRecord) {
            unit.setReceiverStatus(status);
        }
        else {
            // Send records, and any other kind, change no unit status.
            return;
        }
        if (PersistenceHelper.isPersistent(unit)) {
            PersistenceServerHelper.manager.update(unit);
        }
    }
}
