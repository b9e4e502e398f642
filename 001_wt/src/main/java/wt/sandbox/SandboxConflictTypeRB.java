/*
 * Resource bundle for SandboxConflictType, which has one value here. That value has its stored
 * value, display text and order keys.
 */
package wt.sandbox;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of SandboxConflictType.
 */
@RBUUID("wt.sandbox.SandboxConflictTypeRB")
public class SandboxConflictTypeRB extends WTListResourceBundle {

    @RBEntry("SANDBOX_BASELINE_MEMBER_DELETE")
    public static final String SANDBOX_BASELINE_MEMBER_DELETE_VALUE = "SANDBOX_BASELINE_MEMBER_DELETE.value";

    @RBEntry("Sandbox Baseline Member Delete")
    public static final String SANDBOX_BASELINE_MEMBER_DELETE_DISPLAY = "SANDBOX_BASELINE_MEMBER_DELETE.display";

    /**
     * As the only entry, it takes order 0.
     */
    @RBEntry("0")
    public static final String SANDBOX_BASELINE_MEMBER_DELETE_ORDER = "SANDBOX_BASELINE_MEMBER_DELETE.order";
}
