package wt.replication.unit.htmlGeneration;

import wt.replication.unit.WTUnit;

/**
 * Lists the parts of a unit's seeds; enabled for every unit.
 */
public class ListPartsActionDelegate extends UnitActionDelegate {

    protected boolean isEnabled(WTUnit unit) {
        // The unit's state is not consulted; enableable still returns false for anything but a
        // unit.
        return true;
    }
}
