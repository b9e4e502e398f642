package wt.replication.export;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the unit export.
 */
@RBUUID("wt.replication.export.exportResource")
public class exportResource extends WTListResourceBundle {

    /**
     * Keys are numeric strings and must stay unique within this bundle.
     */
    @RBEntry("The structure to export must start at a part or a CAD document.")
    public static final String ERROR_1 = "1";

    @RBEntry("A master was found where an iteration of the structure was expected.")
    public static final String ERROR_2 = "2";

    @RBEntry("The unit has no part config spec.")
    public static final String ERROR_3 = "3";

    @RBEntry("The baseline of the config spec of the unit could not be found.")
    public static final String ERROR_4 = "4";

    /** {0} is the name of the seed master. */
    @RBEntry("Exactly one iteration of the seed {0} must match the config spec of the unit.")
    public static final String ERROR_5 = "5";

    @RBEntry("The unit has no CAD document config spec.")
    public static final String ERROR_7 = "7";

    /**
     * These two are progress lines rather than failures; {0} is the time.
     */
    @RBEntry("Export started at {0}.")
    public static final String ERROR_8 = "8";

    @RBEntry("Export finished at {0}.")
    public static final String ERROR_9 = "9";

    /** {0} is the name and {1} the number of the unit. */
    @RBEntry("The manifest of unit {0} ({1}) could not be written.")
    public static final String ERROR_10 = "10";
}
