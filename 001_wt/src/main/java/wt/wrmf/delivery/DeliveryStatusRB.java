/*
 * Gives each DeliveryStatus value entries keyed by its name and a suffix: the stored value, the
 * display text and the sort order. NOT_SENT alone also has a default flag.
 */
package wt.wrmf.delivery;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of DeliveryStatus.
 */
@RBUUID("wt.wrmf.delivery.DeliveryStatusRB")
public class DeliveryStatusRB extends WTListResourceBundle {

    @RBEntry("NOT_SENT")
    public static final String NOT_SENT_VALUE = "NOT_SENT.value";

    @RBEntry("Not sent")
    public static final String NOT_SENT_DISPLAY = "NOT_SENT.display";

    /**
     * Orders are spaced by ten (0, 10, 20, 30), so a new state can go between two others without
     * renumbering.
     */
    @RBEntry("0")
    public static final String NOT_SENT_ORDER = "NOT_SENT.order";

    @RBEntry("true")
    public static final String NOT_SENT_DEFAULT = "NOT_SENT.defaultValue";

    /**
     * The value text here is the same string that DeliveryStatus passes to toDeliveryStatus for
     * its IN_TRANSPORT constant, so the two must be changed together.
     */
    @RBEntry("IN_TRANSPORT")
    public static final String IN_TRANSPORT_VALUE = "IN_TRANSPORT.value";

    @RBEntry("In transport")
    public static final String IN_TRANSPORT_DISPLAY = "IN_TRANSPORT.display";

    @RBEntry("10")
    public static final String IN_TRANSPORT_ORDER = "IN_TRANSPORT.order";

    @RBEntry("DELIVERED")
    public static final String DELIVERED_VALUE = "DELIVERED.value";

    @RBEntry("Delivered")
    public static final String DELIVERED_DISPLAY = "DELIVERED.display";

    @RBEntry("20")
    public static final String DELIVERED_ORDER = "DELIVERED.order";

    @RBEntry("FAILED")
    public static final String FAILED_VALUE = "FAILED.value";

    @RBEntry("Failed")
    public static final String FAILED_DISPLAY = "FAILED.display";

    @RBEntry("30")
    public static final String FAILED_ORDER = "FAILED.order";
}
