package wt.replication.unit.htmlGeneration;

import wt.enterprise.ActionDelegate;
import wt.replication.unit.UnitReplicationStatus;
import wt.replication.unit.WTUnit;
import wt.util.WTException;

/**
 * An action on units (export, import, send, receive, their status pages, the parts list): it is
 * enabled for a unit whose replication state allows it, and for nothing else.
 */
public abstract class UnitActionDelegate implements ActionDelegate {

    public Boolean enableable(Object object) throws WTException {
        // A null or non-unit object gives FALSE instead of a cast failure, so isEnabled only ever
        // sees a unit.
        return Boolean.valueOf(object instanceof WTUnit && isEnabled((WTUnit) object));
    }

    protected abstract boolean isEnabled(WTUnit unit);

    /** True while an operation of that status is waiting or running. */
    static boolean isBusy(UnitReplicationStatus status) {
        // The constants come first, so a null status counts as not busy.
        return UnitReplicationStatus.SCHEDULED.equals(status) || UnitReplicationStatus.IN_PROCESS.equals(status);
    }

    /** True once an operation of that kind has been scheduled for the unit. */
    static boolean hasRecords(UnitReplicationStatus status) {
        // Without the null check, a null status would count as having records, because
        // EMPTY.equals(null) is false.
        return status != null && !UnitReplicationStatus.EMPTY.equals(status) && !UnitReplicationStatus.NOT_APPLICABLE.equals(status);
    }
}
