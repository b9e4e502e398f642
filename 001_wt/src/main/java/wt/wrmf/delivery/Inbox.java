package wt.wrmf.delivery;

import java.io.InputStream;

/**
 * A box that takes in items from other sites (and the answers to items this site sent).
 */
public abstract class Inbox extends TransportBox {
    static final long serialVersionUID = 1;

    public abstract void receive(ShippingItem item, InputStream in) throws WTDeliveryException;

    /**
     * Takes the answers to items this site sent; receive takes new items.
     */
    public abstract void receiveFeedBack(ShippingItem item, InputStream in) throws WTDeliveryException;
}
