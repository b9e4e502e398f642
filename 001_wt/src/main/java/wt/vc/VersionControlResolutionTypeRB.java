/*
 * Resource entries for the one VersionControlResolutionType value. The code here must match the
 * string passed to toVersionControlResolutionType.
 */
package wt.vc;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of VersionControlResolutionType.
 */
@RBUUID("wt.vc.VersionControlResolutionTypeRB")
public class VersionControlResolutionTypeRB extends WTListResourceBundle {

    @RBEntry("ALLOW_LATEST_ITERATION_DELETE")
    public static final String ALLOW_LATEST_ITERATION_DELETE_VALUE = "ALLOW_LATEST_ITERATION_DELETE.value";

    @RBEntry("Allow Latest Iteration Delete")
    public static final String ALLOW_LATEST_ITERATION_DELETE_DISPLAY = "ALLOW_LATEST_ITERATION_DELETE.display";

    /**
     * Order 0 makes this value sort first among resolution types.
     */
    @RBEntry("0")
    public static final String ALLOW_LATEST_ITERATION_DELETE_ORDER = "ALLOW_LATEST_ITERATION_DELETE.order";
}
