package wt.workflow.work;

import wt.fc.ObjectToObjectLink;
import wt.util.WTException;

/**
 * Links an assigned activity (role A) to one of its assignments (role B).
 */
public class ActivityAssignmentLink extends ObjectToObjectLink {
    static final long serialVersionUID = 1;

    public static ActivityAssignmentLink newActivityAssignmentLink(WfAssignedActivity roleA, WfAssignment roleB) throws WTException {
        ActivityAssignmentLink link = new ActivityAssignmentLink();
        link.initialize(roleA, roleB);
        return link;
    }
}
