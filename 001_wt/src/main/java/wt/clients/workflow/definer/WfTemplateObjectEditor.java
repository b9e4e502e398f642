package wt.clients.workflow.definer;

import java.util.Hashtable;

import wt.util.WTException;
import wt.workflow.definer.ProcessStepTemplateLink;
import wt.workflow.definer.WfContainerTemplate;
import wt.workflow.definer.WfExpression;
import wt.workflow.definer.WfNodeTemplate;
import wt.workflow.definer.WfTemplateObject;
import wt.workflow.engine.WfTransition;

/**
 * Edits a step template (an activity, robot, proxy or block) of a container template: a new step
 * is recorded together with the link that embeds it in its container, and the expressions of its
 * transitions.
 */
public abstract class WfTemplateObjectEditor extends WfNodeTemplateEditor {
    static final long serialVersionUID = 1;

    protected ProcessStepTemplateLink processStepTemplateLink;

    /**
     * Keyed by transition, so each transition of this step holds at most one current expression.
     */
    private final Hashtable transitionExpressions = new Hashtable();

    public WfNodeTemplate newWfTemplate(WfContainerTemplateEditor parent) throws WTException {
        super.newWfTemplate(parent);
        // Recorded after the template, so in the batch the template comes before the link that
        // refers to it.
        processStepTemplateLink = ProcessStepTemplateLink.newProcessStepTemplateLink((WfContainerTemplate) parent.getWfTemplate(), (WfTemplateObject) wfTemplate);
        batchContainer.add(processStepTemplateLink);
        return wfTemplate;
    }

    public ProcessStepTemplateLink getProcessStepTemplateLink() {
        return processStepTemplateLink;
    }

    public void setName(String name) {
        ((WfTemplateObject) wfTemplate).setName(name);
    }

    /**
     * Sets the expression run on the transition of the step; one that was set before for the
     * transition is recorded as removed.
     */
    public void setTransitionExpression(WfTransition transition, WfExpression expression) {
        // Hashtable rejects nulls, so a null transition or expression throws before anything is
        // recorded. Setting the same expression again records it as removed, then added.
        WfExpression old = (WfExpression) transitionExpressions.put(transition, expression);
        if (old != null) {
            batchContainer.remove(old);
        }
        batchContainer.add(expression);
    }
}
