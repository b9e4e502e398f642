package wt.projmgmt.definer;

import wt.inf.container.WTContainerRef;
import wt.util.WTException;
import wt.workflow.definer.WfTemplateObject;

/**
 * The template of a project plan.
 */
public class ProjectPlanTemplate extends _ProjectPlanTemplate {

    /**
     * Kept at 1L, so a template stored under this version still deserializes after compatible
     * changes to the class.
     */
    static final long serialVersionUID = 1L;

    /** A new template in the container. */
    public static ProjectPlanTemplate newProjectPlanTemplate(WTContainerRef container) throws WTException {
        ProjectPlanTemplate template = new ProjectPlanTemplate();
        template.initialize(container);
        return template;
    }

    /** A copy of the template in the same container. */
    public WfTemplateObject copy() throws WTException {
        return copy(getContainerReference());
    }

    /** A copy of the template in the container. */
    public WfTemplateObject copy(WTContainerRef container) throws WTException {
        // The copy is built through the factory, so it is a plan template placed in the given
        // container before any attribute is copied onto it.
        ProjectPlanTemplate template = newProjectPlanTemplate(container);
        copyAttributes(template);
        return template;
    }

    /** The class of the objects executed from this template. */
    public Class getExecObjClass() {
        // Plans run from this template are ProjectPlan objects.
        return wt.projmgmt.execution.ProjectPlan.class;
    }
}
