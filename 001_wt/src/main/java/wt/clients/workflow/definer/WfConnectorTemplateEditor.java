package wt.clients.workflow.definer;

import wt.inf.container.WTContainerRef;
import wt.util.WTException;
import wt.workflow.definer.WfConnectorTemplate;
import wt.workflow.definer.WfContainerTemplate;
import wt.workflow.definer.WfNodeTemplate;

/**
 * Edits a connector template (an AND, OR or threshold join, or the start, end or ground of a
 * container) of a container template. The constants name the subtypes of connectors.
 */
public class WfConnectorTemplateEditor extends WfNodeTemplateEditor {
    static final long serialVersionUID = 1;

    public static final String AND = "AND";

    public static final String OR = "OR";

    public static final String THRESHOLD = "THRESHOLD";

    public static final String START = "START";

    public static final String END = "END";

    public static final String GROUND = "GROUND";

    /**
     * Unlike the steps, a connector is made from its parent template, and the container reference
     * is ignored. No connector type is set here, and the subtype field is not read.
     */
    protected WfNodeTemplate createTemplate(WfContainerTemplate parent, WTContainerRef containerRef) throws WTException {
        return WfConnectorTemplate.newWfConnectorTemplate(parent);
    }
}
