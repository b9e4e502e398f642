/*
 * Inbox that stores nothing. An incoming action item is handed at once to the standard receiver
 * service implementation with a new alert item, and any other kind of item is ignored.
 */
package wt.wrmf.delivery;

import java.io.IOException;
import java.io.InputStream;

import wt.services.ServiceFactory;
import wt.util.WTException;

/**
 * An inbox that keeps nothing: an action item is run as it comes in.
 */
public class TransparentInbox extends _TransparentInbox {
    static final long serialVersionUID = 1;

    /**
     * Both IO and WT failures from processing are rethrown wrapped in WTDeliveryException.
     */
    public void receive(ShippingItem item, InputStream in) throws WTDeliveryException {
        if (item instanceof ActionShippingItem) {
            try {
                ((StandardReceiverService) ServiceFactory.getManagerImpl(ReceiverHelper.service)).processActionShippingItem((ActionShippingItem) item, in, AlertItem.newAlertItem());
            }
            catch (IOException e) {
                throw new WTDeliveryException(e);
            }
            catch (WTException e) {
                throw new WTDeliveryException(e);
            }
        }
    }

    /**
     * Feedback takes exactly the same path as an ordinary receive.
     */
    public void receiveFeedBack(ShippingItem item, InputStream in) throws WTDeliveryException {
        receive(item, in);
    }
}
