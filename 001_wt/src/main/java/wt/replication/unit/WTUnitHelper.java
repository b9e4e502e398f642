package wt.replication.unit;

import java.sql.Timestamp;

import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.queue.StatusInfo;
import wt.replication.export.ReplicationProductStruct;
import wt.replication.export.ReplicationWTPartStruct;
import wt.replication.export.UnitExportRecord;
import wt.replication.imp.UnitImportRecord;
import wt.replication.receiver.UnitReceiveRecord;
import wt.scheduler.SchedStatusInfo;
import wt.services.ServiceFactory;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Access to the replication unit service, and the status changes of units and their operation
 * records: each sets the record's status (and its start or finish time) and the unit's status for
 * that kind of operation, and stores both.
 */
public class WTUnitHelper {

    public static final WTUnitService service = (WTUnitService) ServiceFactory.getService(WTUnitService.class);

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

    /**
     * Copies the outcome of a run of the record's schedule item onto the record and its unit.
     */
    public static void setStatus(UnitOperationRecord record, SchedStatusInfo info, Timestamp completionTime)
        throws WTException, WTPropertyVetoException {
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
            Class structClass = (name == null || name.length() == 0) ? ReplicationWTPartStruct.class : Class.forName(name);
            return (ReplicationProductStruct) structClass.getDeclaredConstructor().newInstance();
        }
        catch (Exception e) {
            throw new WTException(e);
        }
    }

    /** True when the unit lies in a personal cabinet (whose units are not replicated). */
    public static boolean isUnitInPersonalCabinet(WTUnit unit) {
        return unit.getCabinet() != null && unit.getCabinet().isPersonalCabinet();
    }

    static void changeStatus(UnitOperationRecord record, UnitReplicationStatus status) throws WTException {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        try {
            record.setStatus(status);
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

    private static void store(UnitOperationRecord record, UnitReplicationStatus status) throws WTException {
        if (PersistenceHelper.isPersistent(record)) {
            PersistenceServerHelper.manager.update(record);
        }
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
            return;
        }
        if (PersistenceHelper.isPersistent(unit)) {
            PersistenceServerHelper.manager.update(unit);
        }
    }
}
