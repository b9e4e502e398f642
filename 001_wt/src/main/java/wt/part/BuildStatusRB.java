/*
 * Gives each BuildStatus value its stored form, display label and sort order, under keys of the
 * form VALUE.suffix. The .value entries match the strings BuildStatus passes to toBuildStatus.
 */
package wt.part;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of BuildStatus.
 */
@RBUUID("wt.part.BuildStatusRB")
public class BuildStatusRB extends WTListResourceBundle {

    @RBEntry("BUILT")
    public static final String BUILT_VALUE = "BUILT.value";

    @RBEntry("Built")
    public static final String BUILT_DISPLAY = "BUILT.display";

    @RBEntry("0")
    public static final String BUILT_ORDER = "BUILT.order";

    @RBEntry("NOT_BUILT")
    public static final String NOT_BUILT_VALUE = "NOT_BUILT.value";

    @RBEntry("Not built")
    public static final String NOT_BUILT_DISPLAY = "NOT_BUILT.display";

    /**
     * The orders 0, 10 and 20 list Built, Not built and To be built in that sequence.
     */
    @RBEntry("10")
    public static final String NOT_BUILT_ORDER = "NOT_BUILT.order";

    /**
     * Only NOT_BUILT has a defaultValue entry, which makes it the default status.
     */
    @RBEntry("true")
    public static final String NOT_BUILT_DEFAULT = "NOT_BUILT.defaultValue";

    @RBEntry("TO_BE_BUILT")
    public static final String TO_BE_BUILT_VALUE = "TO_BE_BUILT.value";

    @RBEntry("To be built")
    public static final String TO_BE_BUILT_DISPLAY = "TO_BE_BUILT.display";

    @RBEntry("20")
    public static final String TO_BE_BUILT_ORDER = "TO_BE_BUILT.order";
}
