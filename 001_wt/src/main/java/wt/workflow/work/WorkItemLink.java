package wt.workflow.work;

import wt.fc.ObjectToObjectLink;
import wt.util.WTException;

/**
 * Links an assignment (role A) to one of the work items made for it (role B).
 */
public class WorkItemLink extends ObjectToObjectLink {
    static final long serialVersionUID = 1;

    public static WorkItemLink newWorkItemLink(WfAssignment roleA, WorkItem roleB) throws WTException {
        WorkItemLink link = new WorkItemLink();
        link.initialize(roleA, roleB);
        return link;
    }
}
