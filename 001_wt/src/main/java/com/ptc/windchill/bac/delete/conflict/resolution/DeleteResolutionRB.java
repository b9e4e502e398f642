/*
 * Supplies, for each DeleteResolution value, its key, its display text and its sort order: retry
 * 10, force 20, skip 30.
 */
package com.ptc.windchill.bac.delete.conflict.resolution;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Values of DeleteResolution: for each, its internal value, display and order.
 */
@RBUUID("com.ptc.windchill.bac.delete.conflict.resolution.DeleteResolutionRB")
public class DeleteResolutionRB extends WTListResourceBundle {

    /**
     * Each value entry must equal the string that DeleteResolution passes to toDeleteResolution,
     * or the constant cannot be found.
     */
    @RBEntry("RETRY")
    public static final String RETRY_VALUE = "RETRY.value";

    @RBEntry("Retry")
    public static final String RETRY_DISPLAY = "RETRY.display";

    @RBEntry("10")
    public static final String RETRY_ORDER = "RETRY.order";

    @RBEntry("FORCE")
    public static final String FORCE_VALUE = "FORCE.value";

    @RBEntry("Force delete")
    public static final String FORCE_DISPLAY = "FORCE.display";

    @RBEntry("20")
    public static final String FORCE_ORDER = "FORCE.order";

    @RBEntry("SKIP")
    public static final String SKIP_VALUE = "SKIP.value";

    @RBEntry("Skip")
    public static final String SKIP_DISPLAY = "SKIP.display";

    @RBEntry("30")
    public static final String SKIP_ORDER = "SKIP.order";
}
