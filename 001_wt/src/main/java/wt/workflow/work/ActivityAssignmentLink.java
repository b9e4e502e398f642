/*
 * Declares a generated binary link that stores an assigned activity as role A and one of its
 * assignments as role B, in the table ActivityAssignmentLink.
 */
package wt.workflow.work;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.TableProperties;

import wt.fc.ObjectToObjectLink;
import wt.util.WTException;

/**
 * Links an assigned activity (role A) to one of its assignments (role B).
 */
@GenAsBinaryLink(superClass = ObjectToObjectLink.class,
        roleA = @GeneratedRole(name = "activity", type = WfAssignedActivity.class),
        roleB = @GeneratedRole(name = "assignment", type = WfAssignment.class),
        tableProperties = @TableProperties(tableName = "ActivityAssignmentLink"))
public class ActivityAssignmentLink extends ObjectToObjectLink {
    static final long serialVersionUID = 1;

    /**
     * The argument order fixes the roles: the activity becomes role A and the assignment role B,
     * as the annotation declares.
     */
    public static ActivityAssignmentLink newActivityAssignmentLink(WfAssignedActivity roleA, WfAssignment roleB) throws WTException {
        ActivityAssignmentLink link = new ActivityAssignmentLink();
        link.initialize(roleA, roleB);
        return link;
    }
}
