/*
 * Holds the roles and actor roles an activity template is assigned to, and maps each entry to and
 * from a string. formOf writes an actor role with the ACTOR_ROLE prefix and anything else as its
 * String.valueOf text. newAssignee reads that prefix back to choose between an actor role assignee
 * and a role assignee.
 */
package wt.workflow.definer;

import wt.pom.DatastoreException;
import wt.project.ActorRole;
import wt.project.Role;
import wt.workflow.work.WfActorRoleAssignee;
import wt.workflow.work.WfRoleAssignee;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.workflow.work.WfAssignee;

/**
 * The roles, or actor roles, an activity template is assigned to. Actor role entries are marked "ActorRole:".
 */
public class RoleVector extends AssigneeVector {
    static final long serialVersionUID = 1;

    private static final String ACTOR_ROLE = "ActorRole:";

    public RoleVector() {
    }

    public RoleVector(String form) throws DatastoreException {
        super(form);
    }

    WfAssignee newAssignee(String identifier) throws WTException, WTPropertyVetoException {
        // For "ActorRole:X" the text after the ten-character prefix, "X", goes to
        // ActorRole.toActorRole; any other identifier is passed whole to Role.toRole.
        if (identifier.startsWith(ACTOR_ROLE)) {
            WfActorRoleAssignee assignee = new WfActorRoleAssignee();
            assignee.setActorRole(ActorRole.toActorRole(identifier.substring(ACTOR_ROLE.length())));
            return assignee;
        }
        WfRoleAssignee assignee = new WfRoleAssignee();
        assignee.setRole(Role.toRole(identifier));
        return assignee;
    }

    String formOf(Object element) {
        // The prefix is what lets newAssignee tell an actor role from a role when the form is read
        // back; a null element gives "null".
        return (element instanceof ActorRole) ? ACTOR_ROLE + element : String.valueOf(element);
    }
}
