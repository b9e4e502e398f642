package wt.replication.unit;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the replication unit service.
 */
@RBUUID("wt.replication.unit.unitResource")
public class unitResource extends WTListResourceBundle {

    /**
     * Keys are the string values, so ERROR_0 is looked up as "0". Each value must stay unique
     * within this bundle.
     */
    @RBEntry("A new unit iteration and its source unit are both required.")
    public static final String ERROR_0 = "0";

    /** {0} is the class that reads them. */
    @RBEntry("The settings of {0} could not be read.")
    public static final String ERROR_5 = "5";

    /** {0} is the class and identity of the object. */
    @RBEntry("The object {0} was imported by replication and cannot be changed here.")
    public static final String ERROR_79 = "79";
}
