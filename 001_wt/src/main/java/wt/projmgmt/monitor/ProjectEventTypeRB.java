/*
 * Supplies three entries for each of the seventeen ProjectEventType values, keyed "<NAME>.value",
 * "<NAME>.display" and "<NAME>.order": the internal string, the English label and a sort number.
 * The Java constants hold the keys and the @RBEntry annotations hold the texts; the bundle is
 * identified by its RBUUID, which equals the class's fully qualified name.
 */
package wt.projmgmt.monitor;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Values of ProjectEventType: for each, its internal value, display and order.
 */
@RBUUID("wt.projmgmt.monitor.ProjectEventTypeRB")
public class ProjectEventTypeRB extends WTListResourceBundle {

    /**
     * The .value text must equal the string that ProjectEventType passes to toProjectEventType for
     * the same kind, here DEADLINE.
     */
    @RBEntry("DEADLINE")
    public static final String DEADLINE_VALUE = "DEADLINE.value";

    /**
     * Display labels are free text and may differ from the value, as PERCENT_CHANGE shows.
     */
    @RBEntry("Deadline")
    public static final String DEADLINE_DISPLAY = "DEADLINE.display";

    /**
     * Orders run from 10 to 170 in steps of 10, following declaration order. This leaves room for
     * a new kind between two neighbours, such as 15 between DEADLINE and DEADLINE_CHANGE.
     */
    @RBEntry("10")
    public static final String DEADLINE_ORDER = "DEADLINE.order";

    @RBEntry("DEADLINE_CHANGE")
    public static final String DEADLINE_CHANGE_VALUE = "DEADLINE_CHANGE.value";

    @RBEntry("Deadline Change")
    public static final String DEADLINE_CHANGE_DISPLAY = "DEADLINE_CHANGE.display";

    @RBEntry("20")
    public static final String DEADLINE_CHANGE_ORDER = "DEADLINE_CHANGE.order";

    @RBEntry("FINISH_CHANGE")
    public static final String FINISH_CHANGE_VALUE = "FINISH_CHANGE.value";

    @RBEntry("Finish Change")
    public static final String FINISH_CHANGE_DISPLAY = "FINISH_CHANGE.display";

    @RBEntry("30")
    public static final String FINISH_CHANGE_ORDER = "FINISH_CHANGE.order";

    /**
     * Each group repeats the same three-key pattern, and the key prefix before the dot is the name
     * shared by the three entries.
     */
    @RBEntry("NODE_CREATION")
    public static final String NODE_CREATION_VALUE = "NODE_CREATION.value";

    @RBEntry("Node Creation")
    public static final String NODE_CREATION_DISPLAY = "NODE_CREATION.display";

    @RBEntry("40")
    public static final String NODE_CREATION_ORDER = "NODE_CREATION.order";

    @RBEntry("OBJECT_DELETION")
    public static final String OBJECT_DELETION_VALUE = "OBJECT_DELETION.value";

    @RBEntry("Object Deletion")
    public static final String OBJECT_DELETION_DISPLAY = "OBJECT_DELETION.display";

    @RBEntry("50")
    public static final String OBJECT_DELETION_ORDER = "OBJECT_DELETION.order";

    @RBEntry("OWNER_CHANGE")
    public static final String OWNER_CHANGE_VALUE = "OWNER_CHANGE.value";

    @RBEntry("Owner Change")
    public static final String OWNER_CHANGE_DISPLAY = "OWNER_CHANGE.display";

    @RBEntry("60")
    public static final String OWNER_CHANGE_ORDER = "OWNER_CHANGE.order";

    @RBEntry("PERCENT_CHANGE")
    public static final String PERCENT_CHANGE_VALUE = "PERCENT_CHANGE.value";

    /**
     * Here the label is longer than the value: PERCENT_CHANGE is shown as Percent Complete Change.
     */
    @RBEntry("Percent Complete Change")
    public static final String PERCENT_CHANGE_DISPLAY = "PERCENT_CHANGE.display";

    @RBEntry("70")
    public static final String PERCENT_CHANGE_ORDER = "PERCENT_CHANGE.order";

    @RBEntry("RISK_CHANGE")
    public static final String RISK_CHANGE_VALUE = "RISK_CHANGE.value";

    @RBEntry("Risk Change")
    public static final String RISK_CHANGE_DISPLAY = "RISK_CHANGE.display";

    @RBEntry("80")
    public static final String RISK_CHANGE_ORDER = "RISK_CHANGE.order";

    @RBEntry("STATE_CHANGE")
    public static final String STATE_CHANGE_VALUE = "STATE_CHANGE.value";

    @RBEntry("State Change")
    public static final String STATE_CHANGE_DISPLAY = "STATE_CHANGE.display";

    @RBEntry("90")
    public static final String STATE_CHANGE_ORDER = "STATE_CHANGE.order";

    @RBEntry("STATUS_CHANGE")
    public static final String STATUS_CHANGE_VALUE = "STATUS_CHANGE.value";

    @RBEntry("Status Change")
    public static final String STATUS_CHANGE_DISPLAY = "STATUS_CHANGE.display";

    /**
     * Orders are stored as text, so numeric sorting relies on the reader parsing them; compared as
     * strings, "100" would sort before "20".
     */
    @RBEntry("100")
    public static final String STATUS_CHANGE_ORDER = "STATUS_CHANGE.order";

    @RBEntry("TIME_PAST_DEADLINE")
    public static final String TIME_PAST_DEADLINE_VALUE = "TIME_PAST_DEADLINE.value";

    @RBEntry("Time Past Deadline")
    public static final String TIME_PAST_DEADLINE_DISPLAY = "TIME_PAST_DEADLINE.display";

    @RBEntry("110")
    public static final String TIME_PAST_DEADLINE_ORDER = "TIME_PAST_DEADLINE.order";

    @RBEntry("TIME_TO_DEADLINE")
    public static final String TIME_TO_DEADLINE_VALUE = "TIME_TO_DEADLINE.value";

    @RBEntry("Time to Deadline")
    public static final String TIME_TO_DEADLINE_DISPLAY = "TIME_TO_DEADLINE.display";

    @RBEntry("120")
    public static final String TIME_TO_DEADLINE_ORDER = "TIME_TO_DEADLINE.order";

    /**
     * The remaining five kinds, from CONTAINMENT_CHANGE on, match the last five constants of
     * ProjectEventType in the same order.
     */
    @RBEntry("CONTAINMENT_CHANGE")
    public static final String CONTAINMENT_CHANGE_VALUE = "CONTAINMENT_CHANGE.value";

    @RBEntry("Containment Change")
    public static final String CONTAINMENT_CHANGE_DISPLAY = "CONTAINMENT_CHANGE.display";

    @RBEntry("130")
    public static final String CONTAINMENT_CHANGE_ORDER = "CONTAINMENT_CHANGE.order";

    @RBEntry("DEPENDENCY_CHANGE")
    public static final String DEPENDENCY_CHANGE_VALUE = "DEPENDENCY_CHANGE.value";

    @RBEntry("Dependency Change")
    public static final String DEPENDENCY_CHANGE_DISPLAY = "DEPENDENCY_CHANGE.display";

    @RBEntry("140")
    public static final String DEPENDENCY_CHANGE_ORDER = "DEPENDENCY_CHANGE.order";

    @RBEntry("NODE_ID_CHANGE")
    public static final String NODE_ID_CHANGE_VALUE = "NODE_ID_CHANGE.value";

    /**
     * Adding a kind takes all three entries here plus a matching constant in ProjectEventType.
     */
    @RBEntry("Node Id Change")
    public static final String NODE_ID_CHANGE_DISPLAY = "NODE_ID_CHANGE.display";

    @RBEntry("150")
    public static final String NODE_ID_CHANGE_ORDER = "NODE_ID_CHANGE.order";

    /**
     * TASK_COMPLETION keeps the pattern: its value and key prefix are identical, and its order is
     * 160.
     */
    @RBEntry("TASK_COMPLETION")
    public static final String TASK_COMPLETION_VALUE = "TASK_COMPLETION.value";

    @RBEntry("Task Completion")
    public static final String TASK_COMPLETION_DISPLAY = "TASK_COMPLETION.display";

    @RBEntry("160")
    public static final String TASK_COMPLETION_ORDER = "TASK_COMPLETION.order";

    @RBEntry("VIEW_CONTENT")
    public static final String VIEW_CONTENT_VALUE = "VIEW_CONTENT.value";

    @RBEntry("View Content")
    public static final String VIEW_CONTENT_DISPLAY = "VIEW_CONTENT.display";

    /**
     * VIEW_CONTENT has the highest order, 170, so it comes last in ascending order.
     */
    @RBEntry("170")
    public static final String VIEW_CONTENT_ORDER = "VIEW_CONTENT.order";
}
