/*
 * The four delivery states of a confirmable item. Each is built from the name that
 * DeliveryStatusRB lists as its value.
 */
package wt.wrmf.delivery;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * The state of the delivery of a confirmable item.
 */
@GenAsEnumeratedType
public final class DeliveryStatus extends _DeliveryStatus {
    static final long serialVersionUID = 1;

    /**
     * The bundle marks NOT_SENT as the default. PerDestinationOutbox sets an item to IN_TRANSPORT
     * before saving it.
     */
    public static final DeliveryStatus NOT_SENT = toDeliveryStatus("NOT_SENT");

    public static final DeliveryStatus IN_TRANSPORT = toDeliveryStatus("IN_TRANSPORT");

    public static final DeliveryStatus DELIVERED = toDeliveryStatus("DELIVERED");

    public static final DeliveryStatus FAILED = toDeliveryStatus("FAILED");
}
