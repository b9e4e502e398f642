package wt.replication.unit.htmlGeneration;

import wt.replication.unit.WTUnit;

/**
 * Imports a received unit; enabled unless an import of it is waiting or running.
 */
public class ImportActionDelegate extends UnitActionDelegate {

    protected boolean isEnabled(WTUnit unit) {
        // Only SCHEDULED and IN_PROCESS disable it; a null status leaves the action enabled.
        return !isBusy(unit.getImportStatus());
    }
}
