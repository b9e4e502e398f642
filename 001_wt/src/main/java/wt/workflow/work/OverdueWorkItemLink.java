package wt.workflow.work;

import wt.fc.ObjectToObjectLink;
import wt.util.WTException;

/**
 * Links an assigned activity (role A) to a work item made for it when it went past its deadline (role B, the overdue work item).
 */
public class OverdueWorkItemLink extends ObjectToObjectLink {
    static final long serialVersionUID = 1;

    public static final String OVERDUE_WORK_ITEM_ROLE = "overdueWorkItem";

    public static OverdueWorkItemLink newOverdueWorkItemLink(WfAssignedActivity activity, WorkItem overdueWorkItem) throws WTException {
        OverdueWorkItemLink link = new OverdueWorkItemLink();
        link.initialize(activity, overdueWorkItem);
        return link;
    }

    public WfAssignedActivity getActivity() {
        return (WfAssignedActivity) getRoleAObject();
    }

    public WorkItem getOverdueWorkItem() {
        return (WorkItem) getRoleBObject();
    }
}
