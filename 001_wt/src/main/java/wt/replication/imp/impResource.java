package wt.replication.imp;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the unit import.
 */
@RBUUID("wt.replication.imp.impResource")
public class impResource extends WTListResourceBundle {

    /**
     * Progress messages, not failures; {0} is the time of the start or finish.
     */
    @RBEntry("Import started at {0}.")
    public static final String ERROR_1 = "1";

    @RBEntry("Import finished at {0}.")
    public static final String ERROR_2 = "2";
}
