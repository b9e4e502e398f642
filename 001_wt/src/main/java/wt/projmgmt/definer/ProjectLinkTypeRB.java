/*
 * Lists the two link types, FINISH_START and START_START, as a resource bundle; each type has
 * value, display and order keys, and the RBEntry text above each constant is what its key looks
 * up.
 */
package wt.projmgmt.definer;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Values of ProjectLinkType: for each, its internal value, display and order.
 */
@RBUUID("wt.projmgmt.definer.ProjectLinkTypeRB")
public class ProjectLinkTypeRB extends WTListResourceBundle {

    @RBEntry("FINISH_START")
    public static final String FINISH_START_VALUE = "FINISH_START.value";

    @RBEntry("Finish to Start")
    public static final String FINISH_START_DISPLAY = "FINISH_START.display";

    @RBEntry("10")
    public static final String FINISH_START_ORDER = "FINISH_START.order";

    /**
     * FINISH_START alone has a defaultValue entry, so it is the type marked as the default.
     */
    @RBEntry("true")
    public static final String FINISH_START_DEFAULT = "FINISH_START.defaultValue";

    @RBEntry("START_START")
    public static final String START_START_VALUE = "START_START.value";

    @RBEntry("Start to Start")
    public static final String START_START_DISPLAY = "START_START.display";

    @RBEntry("20")
    public static final String START_START_ORDER = "START_START.order";
}
