package wt.projmgmt.execution;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the project execution package.
 */
@RBUUID("wt.projmgmt.execution.executionResource")
public class executionResource extends WTListResourceBundle {

    /**
     * The string value is the message key; keep each value unique within this bundle.
     */
    @RBEntry("A summary activity cannot be placed inside one of the activities it contains.")
    public static final String SUMMARY_CYCLE = "3";

    /**
     * {0} is the predecessor and {1} the successor.
     */
    @RBEntry("\"{1}\" cannot depend on \"{0}\": the dependency would make a cycle.")
    public static final String DEPENDENCY_CYCLE = "5";

    @RBEntry("Activity \"{0}\" already has a deliverable.")
    public static final String ONE_DELIVERABLE = "6";

    /**
     * {0} is the deliverable and {1} the activity holding it.
     */
    @RBEntry("Deliverable \"{0}\" is already linked to activity \"{1}\".")
    public static final String DELIVERABLE_HELD = "7";

    @RBEntry("The plan does not link deliverables to activities.")
    public static final String NO_LINK_DELIVERABLES = "8";

    /**
     * The subject of an assignment's notification: {0} is the project and {1} the activity.
     */
    @RBEntry("{0}: assignment of activity \"{1}\"")
    public static final String ASSIGNMENT_SUBJECT = "9";
}
