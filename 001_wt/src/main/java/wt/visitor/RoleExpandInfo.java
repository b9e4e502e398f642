package wt.visitor;

import java.io.Serializable;

import wt.util.WTPropertyVetoException;

/**
 * A role to expand a node along, and the class of the link or reference that carries it.
 */
public class RoleExpandInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String role;
    private final Class linkClass;

    public RoleExpandInfo(String role, Class linkClass) throws WTPropertyVetoException {
        // The role is required and a null role is vetoed, but the link class may be null.
        if (role == null)
            throw new WTPropertyVetoException("A role to expand along is required", new java.beans.PropertyChangeEvent(this, "role", null, role));
        this.role = role;
        this.linkClass = linkClass;
    }

    public String getRole() {
        return role;
    }

    public Class getLinkClass() {
        return linkClass;
    }

    public String toString() {
        // A null link class prints as empty parentheses, for example "uses ()".
        return role + " (" + (linkClass == null ? "" : linkClass.getName()) + ")";
    }
}
