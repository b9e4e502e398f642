/*
 * Resource bundle for SandboxResolutionType, which has one value here. That value has its stored
 * value, display text and order keys.
 */
package wt.sandbox;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of SandboxResolutionType.
 */
@RBUUID("wt.sandbox.SandboxResolutionTypeRB")
public class SandboxResolutionTypeRB extends WTListResourceBundle {

    @RBEntry("ALLOW_SANDBOX_BASELINE_MEMBER_DELETE")
    public static final String ALLOW_SANDBOX_BASELINE_MEMBER_DELETE_VALUE = "ALLOW_SANDBOX_BASELINE_MEMBER_DELETE.value";

    @RBEntry("Allow Sandbox Baseline Member Delete")
    public static final String ALLOW_SANDBOX_BASELINE_MEMBER_DELETE_DISPLAY = "ALLOW_SANDBOX_BASELINE_MEMBER_DELETE.display";

    /**
     * As the only entry, it takes order 0.
     */
    @RBEntry("0")
    public static final String ALLOW_SANDBOX_BASELINE_MEMBER_DELETE_ORDER = "ALLOW_SANDBOX_BASELINE_MEMBER_DELETE.order";
}
