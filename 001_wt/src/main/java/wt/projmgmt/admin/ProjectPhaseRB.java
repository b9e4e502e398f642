/*
 * Defines a single project phase, KICKOFF, at order 10 and marked as the default. ProjectPhase
 * builds its KICKOFF constant from the same value text, so the two must stay equal.
 */
package wt.projmgmt.admin;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Values of ProjectPhase: for each, its internal value, display and order.
 */
@RBUUID("wt.projmgmt.admin.ProjectPhaseRB")
public class ProjectPhaseRB extends WTListResourceBundle {

    @RBEntry("KICKOFF")
    public static final String KICKOFF_VALUE = "KICKOFF.value";

    @RBEntry("Kickoff")
    public static final String KICKOFF_DISPLAY = "KICKOFF.display";

    @RBEntry("10")
    public static final String KICKOFF_ORDER = "KICKOFF.order";

    @RBEntry("true")
    public static final String KICKOFF_DEFAULT = "KICKOFF.defaultValue";
}
