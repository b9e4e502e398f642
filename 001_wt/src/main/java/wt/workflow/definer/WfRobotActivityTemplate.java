package wt.workflow.definer;

/**
 * The template of an activity performed by the system rather than by people: a timer, a
 * synchronization, an expression or an application robot.
 */
public abstract class WfRobotActivityTemplate extends WfTemplateObject {
    static final long serialVersionUID = 1;
}
