package wt.replication.unit.htmlGeneration;

import wt.replication.unit.WTUnit;

/**
 * Exports a unit; enabled unless an export of it is waiting or running.
 */
public class ExportActionDelegate extends UnitActionDelegate {

    protected boolean isEnabled(WTUnit unit) {
        // Only SCHEDULED and IN_PROCESS disable it; a null status leaves the action enabled.
        return !isBusy(unit.getExportStatus());
    }
}
