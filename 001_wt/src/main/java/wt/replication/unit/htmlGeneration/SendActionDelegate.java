package wt.replication.unit.htmlGeneration;

import wt.replication.unit.WTUnit;

/**
 * Sends a unit to another site; enabled once its export is complete.
 */
public class SendActionDelegate extends UnitActionDelegate {

    protected boolean isEnabled(WTUnit unit) {
        // Only COMPLETE enables it; a null, scheduled or running export status disables it.
        return wt.replication.unit.UnitReplicationStatus.COMPLETE.equals(unit.getExportStatus());
    }
}
