package wt.workflow.work;

import wt.project.Role;
import wt.util.WTPropertyVetoException;

/**
 * An assignee that is a role, resolved into principals by the team of the process.
 */
public class WfRoleAssignee extends WfAssignee {
    static final long serialVersionUID = 1;

    private Role role;

    public WfRoleAssignee() {
    }

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) throws WTPropertyVetoException {
        this.role = role;
    }

    public String getIdentifier() {
        // Plain role text with no prefix, unlike WfActorRoleAssignee. Null when no role is set.
        return (role == null) ? null : role.toString();
    }
}
