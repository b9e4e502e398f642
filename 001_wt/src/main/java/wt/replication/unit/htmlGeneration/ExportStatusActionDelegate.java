package wt.replication.unit.htmlGeneration;

import wt.replication.unit.WTUnit;

/**
 * Shows the exports of a unit; enabled once the unit has been exported or scheduled for export.
 */
public class ExportStatusActionDelegate extends UnitActionDelegate {

    protected boolean isEnabled(WTUnit unit) {
        // Null, EMPTY and NOT_APPLICABLE disable it; any other status enables it.
        return hasRecords(unit.getExportStatus());
    }
}
