package wt.wrmf.delivery;

import wt.util.WTException;

/**
 * Says where and how an item goes: destination, in- and outbox, delivery, return and transport type.
 */
public class ShippingLabel extends _ShippingLabel {
    static final long serialVersionUID = 1;

    /**
     * Returns an empty label; destination, boxes and types are set afterwards.
     */
    public static ShippingLabel newShippingLabel() throws WTException {
        return new ShippingLabel();
    }
}
