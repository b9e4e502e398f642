package wt.workflow.definer;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import wt.inf.container.WTContainerRef;
import wt.util.WTException;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfNode;
import wt.workflow.robots.WfInternalMethod;

/**
 * The template of a robot that invokes an internal method of the system on the process's
 * business object.
 */
@GenAsPersistable
public class WfInternalMethodTemplate extends _WfInternalMethodTemplate {
    static final long serialVersionUID = 1;

    /**
     * The template belongs to the given container.
     */
    public static WfInternalMethodTemplate newWfInternalMethodTemplate(WTContainerRef containerRef) throws WTException {
        WfInternalMethodTemplate template = new WfInternalMethodTemplate();
        template.initialize(containerRef);
        return template;
    }

    /**
     * Without a container the copy stays in this template's container.
     */
    public WfTemplateObject copy() throws WTException {
        return copy(getContainerReference());
    }

    /**
     * The container given here becomes the copy's container.
     */
    public WfTemplateObject copy(WTContainerRef containerRef) throws WTException {
        WfInternalMethodTemplate copy = newWfInternalMethodTemplate(containerRef);
        copyAttributes(copy);
        return copy;
    }

    public Class getExecObjClass() {
        return WfInternalMethod.class;
    }

    /**
     * Builds the robot of the container from this template; it is not saved here.
     */
    public WfNode createWfNode(WfContainer container) throws WTException {
        WfInternalMethod robot = WfInternalMethod.newWfInternalMethod(container);
        setAttributes(robot);
        return robot;
    }
}
