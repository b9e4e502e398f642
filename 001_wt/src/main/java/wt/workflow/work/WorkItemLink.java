/*
 * Persistent binary link from a WfAssignment, role A, to a WorkItem, role B, stored in the
 * WorkItemLink table. Instances come from the static factory, which binds both roles.
 */
package wt.workflow.work;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.TableProperties;

import wt.fc.ObjectToObjectLink;
import wt.util.WTException;

/**
 * Links an assignment (role A) to one of the work items made for it (role B).
 */
@GenAsBinaryLink(superClass = ObjectToObjectLink.class,
        roleA = @GeneratedRole(name = "assignment", type = WfAssignment.class),
        roleB = @GeneratedRole(name = "workItem", type = WorkItem.class),
        tableProperties = @TableProperties(tableName = "WorkItemLink"))
public class WorkItemLink extends ObjectToObjectLink {
    static final long serialVersionUID = 1;

    /**
     * Builds the link in memory; initialize binds roleA as the assignment and roleB as the work
     * item, the order the annotation declares.
     */
    public static WorkItemLink newWorkItemLink(WfAssignment roleA, WorkItem roleB) throws WTException {
        WorkItemLink link = new WorkItemLink();
        link.initialize(roleA, roleB);
        return link;
    }
}
