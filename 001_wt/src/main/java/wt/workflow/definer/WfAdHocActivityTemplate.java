package wt.workflow.definer;

import wt.inf.container.WTContainerRef;
import wt.util.WTException;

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
}
