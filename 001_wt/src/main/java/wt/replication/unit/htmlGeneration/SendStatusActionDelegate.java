package wt.replication.unit.htmlGeneration;

import wt.replication.unit.WTUnit;

/**
 * Shows the sendings of a unit to other sites; enabled for every unit.
 */
public class SendStatusActionDelegate extends UnitActionDelegate {

    protected boolean isEnabled(WTUnit unit) {
        // This is not tied to any status; enableable still returns false for anything but a unit.
        return true;
    }
}
