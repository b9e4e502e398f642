package wt.workflow.definer;

import wt.inf.container.WTContainerRef;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.workflow.engine.WfAdHocActivity;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfNode;

/**
 * The template of an ad hoc activity: an assigned activity whose participants define, while it
 * runs, further activities to be done.
 */
public class WfAdHocActivityTemplate extends WfAssignedActivityTemplate {
    static final long serialVersionUID = 1;

    public static WfAdHocActivityTemplate newWfAdHocActivityTemplate() throws WTException {
        WfAdHocActivityTemplate template = new WfAdHocActivityTemplate();
        template.initialize();
        return template;
    }

    public static WfAdHocActivityTemplate newWfAdHocActivityTemplate(WTContainerRef containerReference) throws WTException {
        WfAdHocActivityTemplate template = new WfAdHocActivityTemplate();
        template.initialize(containerReference);
        return template;
    }

    /**
     * Makes the ad hoc activity that runs this template, as the assigned activity template makes
     * its assigned activity.
     */
    @Override
    public WfNode createWfNode(WfContainer container) throws WTException {
        WfAdHocActivity node = WfAdHocActivity.newWfAdHocActivity(container);
        // The common attributes are set first. Instructions are then set separately, and a veto on
        // them is rethrown as WTException.
        setAttributes(node);
        try {
            node.setInstructions(getInstructions());
            return node;
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }
}
