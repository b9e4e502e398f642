package wt.wrmf.delivery;

import wt.fc.PersistenceHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * An outbox that stores each item (status IN_TRANSPORT) before sending it to its destination, so
 * that its delivery status can be asked for later.
 */
public class PerDestinationOutbox extends TransparentOutbox {
    static final long serialVersionUID = 1;

    public Object send(ShippingItem item) throws WTDeliveryException {
        // Tracks first so that the stored item already carries its ID.
        track(item);
        if (item instanceof ConfirmableShippingItem) {
            try {
                ((ConfirmableShippingItem) item).setStatus(DeliveryStatus.IN_TRANSPORT);
                // Saved before sending, so if the save fails the item is not sent.
                PersistenceHelper.manager.save((ConfirmableShippingItem) item);
            }
            catch (WTPropertyVetoException e) {
                throw new WTDeliveryException(e);
            }
            catch (WTException e) {
                throw new WTDeliveryException(e);
            }
        }
        // The superclass calls track and sets IN_TRANSPORT again; both leave the item unchanged
        // here.
        return super.send(item);
    }
}
