package wt.replication.unit.htmlGeneration;

import wt.replication.unit.WTUnit;

/**
 * Shows the imports of a unit; enabled once the unit has been imported or scheduled for import.
 */
public class ImportStatusActionDelegate extends UnitActionDelegate {

    protected boolean isEnabled(WTUnit unit) {
        // Null, EMPTY and NOT_APPLICABLE disable it; any other status enables it.
        return hasRecords(unit.getImportStatus());
    }
}
