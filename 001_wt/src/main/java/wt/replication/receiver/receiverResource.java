package wt.replication.receiver;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the unit receiver.
 */
@RBUUID("wt.replication.receiver.receiverResource")
public final class receiverResource extends WTListResourceBundle {

    /**
     * Each constant's value is the key a caller passes with this bundle's name to get the message.
     * Numbers 4, 6, 7, 9 and 24 have no entry here, so those keys find nothing.
     */
    @RBEntry("Unit {0} cannot be received: its folder {1} is not found.")
    public static final String MSG_0 = "0";

    /**
     * Placeholders are filled by position from the argument array, so callers must pass the
     * arguments in the order the text numbers them.
     */
    @RBEntry("Unit {0} ({1}) has no manifest.")
    public static final String MSG_1 = "1";

    @RBEntry("Content {0} has role {1}, which a received unit may not have.")
    public static final String MSG_2 = "2";

    @RBEntry("The unit cannot be received.")
    public static final String MSG_3 = "3";

    @RBEntry("Unit {0} ({1}) has no site that it came from.")
    public static final String MSG_5 = "5";

    @RBEntry("The {0} is not set.")
    public static final String MSG_8 = "8";

    @RBEntry("Unit {0} ({1}) cannot be created.")
    public static final String MSG_10 = "10";

    @RBEntry("Content {0} of unit {1} has no data.")
    public static final String MSG_11 = "11";

    @RBEntry("The manifest {0} is not found.")
    public static final String MSG_12 = "12";

    @RBEntry("The folder {0} is not found.")
    public static final String MSG_13 = "13";

    @RBEntry("The file {0} cannot be read.")
    public static final String MSG_14 = "14";

    @RBEntry("Site {0} is not allowed to send units to {1}.")
    public static final String MSG_15 = "15";

    @RBEntry("Unit {0} ({1}) for team template {2} cannot be received at {3}.")
    public static final String MSG_16 = "16";

    @RBEntry("Site {0} is not known at {1}.")
    public static final String MSG_17 = "17";

    @RBEntry("Receiving started at {0}.")
    public static final String MSG_18 = "18";

    @RBEntry("Receiving ended at {0}.")
    public static final String MSG_19 = "19";

    @RBEntry("The federation identifier {0} of a content is not valid.")
    public static final String MSG_20 = "20";

    @RBEntry("The content with stream {0} is not found.")
    public static final String MSG_21 = "21";

    @RBEntry("Unit {0} is already {1}.")
    public static final String MSG_22 = "22";

    @RBEntry("The content cannot be fetched from {0} ({1}).")
    public static final String MSG_23 = "23";

    @RBEntry("Unit {0} for team template {1} is received from folder {2}.")
    public static final String MSG_25 = "25";
}
