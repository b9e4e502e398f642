package wt.replication.unit.htmlGeneration;

import wt.replication.unit.WTUnit;

/**
 * Receives the content of a unit sent by another site; enabled unless a receipt of it is waiting or running.
 */
public class ReceiveActionDelegate extends UnitActionDelegate {

    protected boolean isEnabled(WTUnit unit) {
        // This checks the receiver status, not the import status; a null status leaves it enabled.
        return !isBusy(unit.getReceiverStatus());
    }
}
