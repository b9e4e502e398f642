/*
 * Defines the seventeen monitored event kinds as shared constants, each made by toProjectEventType
 * from an internal string. Every string here equals a .value entry in ProjectEventTypeRB, which
 * also supplies that kind's display text and order.
 */
package wt.projmgmt.monitor;

/**
 * The kinds of events of plans, activities and deliverables that are monitored.
 */
public class ProjectEventType extends _ProjectEventType {

    static final long serialVersionUID = 1L;

    /**
     * The constants are created in declaration order during class initialization. Renaming one of
     * these strings without changing the matching ProjectEventTypeRB entries would put it out of
     * step with that bundle.
     */
    public static final ProjectEventType DEADLINE = toProjectEventType("DEADLINE");
    public static final ProjectEventType DEADLINE_CHANGE = toProjectEventType("DEADLINE_CHANGE");
    public static final ProjectEventType FINISH_CHANGE = toProjectEventType("FINISH_CHANGE");
    public static final ProjectEventType NODE_CREATION = toProjectEventType("NODE_CREATION");
    public static final ProjectEventType OBJECT_DELETION = toProjectEventType("OBJECT_DELETION");
    public static final ProjectEventType OWNER_CHANGE = toProjectEventType("OWNER_CHANGE");
    public static final ProjectEventType PERCENT_CHANGE = toProjectEventType("PERCENT_CHANGE");
    public static final ProjectEventType RISK_CHANGE = toProjectEventType("RISK_CHANGE");
    public static final ProjectEventType STATE_CHANGE = toProjectEventType("STATE_CHANGE");
    public static final ProjectEventType STATUS_CHANGE = toProjectEventType("STATUS_CHANGE");
    public static final ProjectEventType TIME_PAST_DEADLINE = toProjectEventType("TIME_PAST_DEADLINE");
    public static final ProjectEventType TIME_TO_DEADLINE = toProjectEventType("TIME_TO_DEADLINE");
    /**
     * These last five also follow the first twelve in the bundle's order, taking the order values
     * 130 to 170.
     */
    public static final ProjectEventType CONTAINMENT_CHANGE = toProjectEventType("CONTAINMENT_CHANGE");
    public static final ProjectEventType DEPENDENCY_CHANGE = toProjectEventType("DEPENDENCY_CHANGE");
    public static final ProjectEventType NODE_ID_CHANGE = toProjectEventType("NODE_ID_CHANGE");
    public static final ProjectEventType TASK_COMPLETION = toProjectEventType("TASK_COMPLETION");
    /**
     * The string passed must equal the bundle key prefix, as with VIEW_CONTENT.value.
     */
    public static final ProjectEventType VIEW_CONTENT = toProjectEventType("VIEW_CONTENT");
}
