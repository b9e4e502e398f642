/*
 * An inbox that saves each received item that is Persistable and does not read the stream passed
 * with it. Feedback goes through the same path.
 */
package wt.wrmf.delivery;

import java.io.InputStream;

import wt.fc.PersistenceHelper;
import wt.fc.Persistable;
import wt.util.WTException;

/**
 * An inbox that stores the items it takes in, to be processed later.
 */
public class PersistentInbox extends Inbox {
    static final long serialVersionUID = 1;

    public void receive(ShippingItem item, InputStream in) throws WTDeliveryException {
        try {
            // Items that are not Persistable are passed over without an error and without being
            // saved.
            if (item instanceof Persistable) {
                PersistenceHelper.manager.save((Persistable) item);
            }
        }
        catch (WTException e) {
            throw new WTDeliveryException(e);
        }
    }

    public void receiveFeedBack(ShippingItem item, InputStream in) throws WTDeliveryException {
        // Feedback is stored exactly like a new item, with nothing to tell the two apart.
        receive(item, in);
    }
}
