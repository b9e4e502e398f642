package wt.workflow.definer;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import wt.inf.container.WTContainerRef;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfNode;
import wt.workflow.robots.WfSynchRobot;

/**
 * The template of a synchronization robot: an activity that waits for an event, an event on an
 * object, or an expression to become true.
 */
@GenAsPersistable
public class WfSynchRobotTemplate extends _WfSynchRobotTemplate {
    /**
     * Fixed at 1. The stored form is defined in the generated _WfSynchRobotTemplate.
     */
    static final long serialVersionUID = 1;

    public static WfSynchRobotTemplate newWfSynchRobotTemplate(WTContainerRef containerReference) throws WTException {
        WfSynchRobotTemplate template = new WfSynchRobotTemplate();
        template.initialize(containerReference);
        return template;
    }

    public WfTemplateObject copy() throws WTException {
        return copy(getContainerReference());
    }

    /**
     * Copies the template attributes and what the robot waits for.
     */
    public WfTemplateObject copy(WTContainerRef containerRef) throws WTException {
        // copyAttributes fills the shared template attributes first. The four fields below then
        // carry over what the robot waits for.
        WfSynchRobotTemplate copy = newWfSynchRobotTemplate(containerRef);
        copyAttributes(copy);
        try {
            copy.setEventKey(getEventKey());
            copy.setTargetClassName(getTargetClassName());
            copy.setTargetVariableName(getTargetVariableName());
            copy.setSynchType(getSynchType());
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return copy;
    }

    public Class getExecObjClass() {
        return WfSynchRobot.class;
    }

    /**
     * Builds the robot of the container from this template, with what it waits for; it is not
     * saved here.
     */
    public WfNode createWfNode(WfContainer container) throws WTException {
        // setAttributes copies the shared template attributes to the robot before the
        // synchronization fields are set on it.
        WfSynchRobot robot = WfSynchRobot.newWfSynchRobot(container);
        setAttributes(robot);
        try {
            robot.setSynchType(getSynchType());
            robot.setEventKey(getEventKey());
            robot.setTargetClassName(getTargetClassName());
            robot.setTargetVariableName(getTargetVariableName());
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return robot;
    }
}
