package wt.wrmf.delivery;

import wt.services.ServiceFactory;
import wt.util.WTPropertyVetoException;

/**
 * A box that sends items to other sites. An item sent with an immediate label gives back the
 * stream the site answered with; any other item gives back its tracking ID.
 */
public abstract class Outbox extends _Outbox {
    static final long serialVersionUID = 1;

    /** The time the last send started (milliseconds), for timing the transfer. */
    public static long startSendManifestToNetwork;

    public abstract Object send(ShippingItem item) throws WTDeliveryException;

    /** Gives the item a new tracking ID when it has none yet. */
    protected TrackingID track(ShippingItem item) throws WTDeliveryException {
        try {
            // An item that already has an ID keeps it, so sending it again does not renumber it.
            if (item.getId() == null) {
                // createTrackingNumber is on StandardShippingService, not the interface, so this
                // needs the service implementation in this server.
                item.setId(((StandardShippingService) ServiceFactory.getManagerImpl(ShippingHelper.service)).createTrackingNumber());
            }
            return item.getId();
        }
        catch (WTPropertyVetoException e) {
            throw new WTDeliveryException(e);
        }
    }
}
