/*
 * Outbox that sends each item directly. It tracks the item and marks a confirmable item as in
 * transport. It then pushes the item down the pipe for the label's transport type to the label's
 * destination. Finally it either returns the answer stream or passes the answer to the receiver
 * service and returns the tracking ID.
 */
package wt.wrmf.delivery;

import java.io.InputStream;

import wt.util.WTPropertyVetoException;
import wt.wrmf.transport.GTSHelper;

/**
 * An outbox that keeps nothing: each item goes out at once over the transport its label names.
 */
public class TransparentOutbox extends _TransparentOutbox {
    static final long serialVersionUID = 1;

    public Object send(ShippingItem item) throws WTDeliveryException {
        TrackingID id = track(item);
        ShippingLabel label = item.getItemLabel();
        if (item instanceof ConfirmableShippingItem) {
            try {
                ((ConfirmableShippingItem) item).setStatus(DeliveryStatus.IN_TRANSPORT);
            }
            catch (WTPropertyVetoException e) {
                throw new WTDeliveryException(e);
            }
        }
        // The start time of the network push is recorded in an inherited field just before the
        // push.
        startSendManifestToNetwork = System.currentTimeMillis();
        InputStream answer = GTSHelper.getPipe(label.getRequestedTransportType()).push(item, label.getDestination());
        // For immediate delivery the caller gets the raw answer stream, and the receiver service
        // never sees it.
        if (label.getDeliveryType() == DeliveryType.IMMEDIATE) {
            return answer;
        }
        // Otherwise the answer is processed here, and the caller only gets the tracking ID.
        ReceiverHelper.service.pickUpMessage(answer);
        return id;
    }
}
