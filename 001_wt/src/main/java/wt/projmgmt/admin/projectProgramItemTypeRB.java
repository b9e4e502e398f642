/*
 * Lists seven kinds of program item, from All at order 10 to ProjectActionItems at 70. Each has
 * value, display and order entries whose keys are the value text plus a suffix. The values are
 * mixed case with no spaces, unlike the upper-case values of the other bundles. The display text
 * splits them into words; for example, ProjectTasks is shown as "Project Tasks".
 */
package wt.projmgmt.admin;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Values of ProjectProgramItemType: for each, its internal value, display and order.
 */
@RBUUID("wt.projmgmt.admin.projectProgramItemTypeRB")
public class projectProgramItemTypeRB extends WTListResourceBundle {

    /**
     * All is the default and the only entry whose value and display are the same text. Its key
     * prefix is "All", not the constant name ALL, so keys must follow the value entry rather than
     * the Java name.
     */
    @RBEntry("All")
    public static final String ALL_VALUE = "All.value";

    @RBEntry("All")
    public static final String ALL_DISPLAY = "All.display";

    @RBEntry("10")
    public static final String ALL_ORDER = "All.order";

    @RBEntry("true")
    public static final String ALL_DEFAULT = "All.defaultValue";

    @RBEntry("ProjectActivities")
    public static final String PROJECT_ACTIVITIES_VALUE = "ProjectActivities.value";

    @RBEntry("Project Activities")
    public static final String PROJECT_ACTIVITIES_DISPLAY = "ProjectActivities.display";

    @RBEntry("20")
    public static final String PROJECT_ACTIVITIES_ORDER = "ProjectActivities.order";

    @RBEntry("ProjectSummaryActivities")
    public static final String PROJECT_SUMMARY_ACTIVITIES_VALUE = "ProjectSummaryActivities.value";

    @RBEntry("Project Summary Activities")
    public static final String PROJECT_SUMMARY_ACTIVITIES_DISPLAY = "ProjectSummaryActivities.display";

    @RBEntry("30")
    public static final String PROJECT_SUMMARY_ACTIVITIES_ORDER = "ProjectSummaryActivities.order";

    @RBEntry("ProjectMilestones")
    public static final String PROJECT_MILESTONES_VALUE = "ProjectMilestones.value";

    @RBEntry("Project Milestones")
    public static final String PROJECT_MILESTONES_DISPLAY = "ProjectMilestones.display";

    @RBEntry("40")
    public static final String PROJECT_MILESTONES_ORDER = "ProjectMilestones.order";

    @RBEntry("ProjectDeliverables")
    public static final String PROJECT_DELIVERABLES_VALUE = "ProjectDeliverables.value";

    @RBEntry("Project Deliverables")
    public static final String PROJECT_DELIVERABLES_DISPLAY = "ProjectDeliverables.display";

    @RBEntry("50")
    public static final String PROJECT_DELIVERABLES_ORDER = "ProjectDeliverables.order";

    /**
     * Orders step by 10 in declaration order, so ProjectTasks at 60 sorts between
     * ProjectDeliverables at 50 and ProjectActionItems at 70.
     */
    @RBEntry("ProjectTasks")
    public static final String PROJECT_TASKS_VALUE = "ProjectTasks.value";

    @RBEntry("Project Tasks")
    public static final String PROJECT_TASKS_DISPLAY = "ProjectTasks.display";

    @RBEntry("60")
    public static final String PROJECT_TASKS_ORDER = "ProjectTasks.order";

    @RBEntry("ProjectActionItems")
    public static final String PROJECT_ACTION_ITEMS_VALUE = "ProjectActionItems.value";

    @RBEntry("Project Action Items")
    public static final String PROJECT_ACTION_ITEMS_DISPLAY = "ProjectActionItems.display";

    @RBEntry("70")
    public static final String PROJECT_ACTION_ITEMS_ORDER = "ProjectActionItems.order";
}
