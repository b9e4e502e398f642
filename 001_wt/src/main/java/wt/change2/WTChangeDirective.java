package wt.change2;

import wt.fc.WTObject;

/**
 * A change directive: an order to apply a change to product configurations already in use.
 */
public class WTChangeDirective extends WTObject implements ChangeItemIfc {
    /**
     * Not versioned: unlike the other change objects it extends WTObject and has no master.
     */
    static final long serialVersionUID = 1;
}
