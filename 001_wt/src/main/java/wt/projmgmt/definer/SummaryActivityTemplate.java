package wt.projmgmt.definer;

import wt.inf.container.WTContainerRef;
import wt.util.WTException;
import wt.workflow.definer.WfTemplateObject;

/**
 * The template of a summary activity: an activity made of other activities.
 */
public class SummaryActivityTemplate extends _SummaryActivityTemplate {

    static final long serialVersionUID = 1L;

    /** A new template in the container. */
    public static SummaryActivityTemplate newSummaryActivityTemplate(WTContainerRef container) throws WTException {
        SummaryActivityTemplate template = new SummaryActivityTemplate();
        template.initialize(container);
        return template;
    }

    /** A copy of the template in the same container. */
    public WfTemplateObject copy() throws WTException {
        // Copies into this template's own container; the one-argument form does the work.
        return copy(getContainerReference());
    }

    /** A copy of the template in the container. */
    public WfTemplateObject copy(WTContainerRef container) throws WTException {
        // Built through the factory, so the copy is a summary activity template in the target
        // container before attributes are copied.
        SummaryActivityTemplate template = newSummaryActivityTemplate(container);
        copyAttributes(template);
        return template;
    }

    /** The class of the objects executed from this template. */
    public Class getExecObjClass() {
        return wt.projmgmt.execution.SummaryActivity.class;
    }

    /** The connector in front of the node, or null. */
    public wt.workflow.definer.WfConnectorTemplate getInConnector() {
        // A template with no in-connector reference returns null instead of failing on getObject.
        return (getInConnectorRef() == null) ? null : (wt.workflow.definer.WfConnectorTemplate) getInConnectorRef().getObject();
    }
}
