package wt.wrmf.delivery;

import wt.events.KeyedEvent;

/**
 * An event of the shipping service (PRE_SEND, DELIVERY_COMPLETE, DELIVERY_FAILED); its target is the item.
 */
public class DeliveryServiceEvent extends KeyedEvent {
    static final long serialVersionUID = 1;

    /**
     * The service argument is not kept; only the event type and the item reach the superclass.
     */
    public DeliveryServiceEvent(ShippingService service, String eventType, ShippingItem item) {
        super(eventType, item);
    }

    /**
     * Combines this class name with the event type, so each type has its own key.
     */
    public static String generateEventKey(String eventType) {
        return KeyedEvent.generateEventKey(DeliveryServiceEvent.class.getName(), eventType);
    }

    public ShippingItem getShippingItem() {
        return (ShippingItem) getEventTarget();
    }
}
