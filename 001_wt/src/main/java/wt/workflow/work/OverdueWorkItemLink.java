package wt.workflow.work;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.TableProperties;

import wt.fc.ObjectToObjectLink;
import wt.util.WTException;

/**
 * Links an assigned activity (role A) to a work item made for it when it went past its deadline (role B, the overdue work item).
 */
@GenAsBinaryLink(superClass = ObjectToObjectLink.class,
        roleA = @GeneratedRole(name = "activity", type = WfAssignedActivity.class),
        roleB = @GeneratedRole(name = "overdueWorkItem", type = WorkItem.class),
        tableProperties = @TableProperties(tableName = "OverdueWorkItemLink"))
public class OverdueWorkItemLink extends ObjectToObjectLink {
    static final long serialVersionUID = 1;

    /**
     * The name of role B as given in the annotation; queries by role use this string.
     */
    public static final String OVERDUE_WORK_ITEM_ROLE = "overdueWorkItem";

    public static OverdueWorkItemLink newOverdueWorkItemLink(WfAssignedActivity activity, WorkItem overdueWorkItem) throws WTException {
        OverdueWorkItemLink link = new OverdueWorkItemLink();
        // Not stored here; the workflow service inserts it in the same transaction as its work
        // item.
        link.initialize(activity, overdueWorkItem);
        return link;
    }

    public WfAssignedActivity getActivity() {
        // Role A is declared a WfAssignedActivity in the annotation, so links made by the factory
        // always cast.
        return (WfAssignedActivity) getRoleAObject();
    }

    public WorkItem getOverdueWorkItem() {
        return (WorkItem) getRoleBObject();
    }
}
