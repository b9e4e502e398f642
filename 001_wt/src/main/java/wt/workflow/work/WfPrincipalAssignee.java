/*
 * Assignee that holds one principal reference and identifies itself by the string form of that
 * reference's object id.
 */
package wt.workflow.work;

import wt.org.WTPrincipalReference;
import wt.util.WTPropertyVetoException;

/**
 * An assignee that is a principal (a user, group or organization).
 */
public class WfPrincipalAssignee extends WfAssignee {
    static final long serialVersionUID = 1;

    private WTPrincipalReference principal;

    public WfPrincipalAssignee() {
    }

    public WTPrincipalReference getPrincipal() {
        return principal;
    }

    public void setPrincipal(WTPrincipalReference principal) throws WTPropertyVetoException {
        this.principal = principal;
    }

    public String getIdentifier() {
        // Returns null when no principal is set or the reference has no object id, so callers must
        // handle a null identifier.
        return (principal == null || principal.getObjectId() == null) ? null : principal.getObjectId().getStringValue();
    }
}
