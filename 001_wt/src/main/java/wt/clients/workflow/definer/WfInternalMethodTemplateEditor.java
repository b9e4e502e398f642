package wt.clients.workflow.definer;

import wt.inf.container.WTContainerRef;
import wt.util.WTException;
import wt.workflow.definer.WfDestination;
import wt.workflow.definer.WfInternalMethodTemplate;
import wt.workflow.definer.WfContainerTemplate;
import wt.workflow.definer.WfNodeTemplate;
import wt.workflow.definer.WfVariableInfo;

/**
 * Edits an internal method robot template (such as a notification) of a container template.
 */
public class WfInternalMethodTemplateEditor extends WfTemplateObjectEditor {
    static final long serialVersionUID = 1;

    /**
     * A notification (subtype "sendNotification") names that method and keeps its message as the
     * default of its hidden, local "message" variable; its name is the subject.
     */
    protected WfNodeTemplate createTemplate(WfContainerTemplate parent, WTContainerRef containerRef) throws WTException {
        WfInternalMethodTemplate template = WfInternalMethodTemplate.newWfInternalMethodTemplate(containerRef);
        // subtype must be set before newWfTemplate. With any other subtype, or null (the literal
        // comes first), no method name or variable is set.
        if ("sendNotification".equals(subtype)) {
            template.setMethodName(subtype);
            WfVariableInfo message = WfVariableInfo.newWfVariableInfo();
            message.setName("message");
            message.setTypeName("java.lang.String");
            // The variable is not visible and is local to the step. Its default value is where the
            // notification message is kept.
            message.setVisible(false);
            message.setDestination(WfDestination.LOCAL);
            template.getContextSignature().addVariableInfo(message);
        }
        return template;
    }
}
