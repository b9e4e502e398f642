/*
 * Resource bundle of delivery error messages. Each constant is the key under which a
 * WTDeliveryException built with this bundle, a key and args finds its message in the RBEntry
 * annotation. The {0} and {1} placeholders are filled from args in order. Keys are plain strings,
 * so their numbers need not be contiguous.
 */
package wt.wrmf.delivery;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the delivery framework.
 */
@RBUUID("wt.wrmf.delivery.deliveryResource")
public final class deliveryResource extends WTListResourceBundle {

    /**
     * The item messages (keys 0, 4, 5, 7, 11 and 14) take the item as {0}.
     */
    @RBEntry("The delivery type of the label of item {0} is not valid.")
    public static final String ERROR_0 = "0";

    @RBEntry("Object of class {0} cannot be processed: {1}")
    public static final String ERROR_1 = "1";

    @RBEntry("No shipping item found for tracking ID {0}.")
    public static final String ERROR_2 = "2";

    @RBEntry("The object {0} received is not a shipping item.")
    public static final String ERROR_3 = "3";

    @RBEntry("No inbox is named on the label of item {0}.")
    public static final String ERROR_4 = "4";

    @RBEntry("Item {0} has no tracking ID.")
    public static final String ERROR_5 = "5";

    @RBEntry("The answer {0} cannot be processed.")
    public static final String ERROR_6 = "6";

    @RBEntry("Item {0} has no shipping label.")
    public static final String ERROR_7 = "7";

    @RBEntry("No outbox is named, or the outbox is not found, for item {0}.")
    public static final String ERROR_11 = "11";

    @RBEntry("The inbox named on the label of item {0} is not found.")
    public static final String ERROR_14 = "14";

    @RBEntry("The receiving site reported a failure: {0}")
    public static final String ERROR_15 = "15";

    /**
     * In keys 16 to 18, {0} is the class and {1} the method.
     */
    @RBEntry("Method {1} of class {0} cannot be accessed.")
    public static final String ERROR_16 = "16";

    @RBEntry("Class {0} (method {1}) is not found.")
    public static final String ERROR_17 = "17";

    @RBEntry("Method {1} of class {0} failed.")
    public static final String ERROR_18 = "18";

    /**
     * The order is reversed here: {0} is the method and {1} the class, so callers must pass the
     * args in that order.
     */
    @RBEntry("Method {0} of class {1} is not found.")
    public static final String ERROR_19 = "19";

    @RBEntry("Pulling from URL {0} failed.")
    public static final String ERROR_20 = "20";

    /**
     * Key 21 covers any box and key 22 an inbox, and both take the box name and then the class it
     * already has.
     */
    @RBEntry("The box {0} exists with another class ({1}).")
    public static final String ERROR_21 = "21";

    @RBEntry("The inbox {0} exists with another class ({1}).")
    public static final String ERROR_22 = "22";
}
