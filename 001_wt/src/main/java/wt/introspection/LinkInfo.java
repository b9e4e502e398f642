package wt.introspection;

/**
 * The metadata of a link class: a class with a role A and a role B. A link stored in its own link
 * table is a binary link; a foreign key link is stored as a reference held by the object of one
 * role, and its reference name is the name of the role that the reference points to.
 */
public class LinkInfo extends ClassInfo {

    private static final long serialVersionUID = 1L;

    private RoleDescriptor roleA;
    private RoleDescriptor roleB;
    private final boolean linkTable;
    private final String referenceName;

    LinkInfo(Class<?> businessClass, boolean linkTable, String referenceName) {
        super(businessClass);
        this.linkTable = linkTable;
        this.referenceName = referenceName;
    }

    /**
     * Set after construction because each RoleDescriptor reads this link's class name when it is
     * built. Until then both roles are null, and isRoleA and isRoleB are false for every name.
     */
    void setRoles(RoleDescriptor roleA, RoleDescriptor roleB) {
        this.roleA = roleA;
        this.roleB = roleB;
    }

    public RoleDescriptor getRoleA() {
        return roleA;
    }

    public RoleDescriptor getRoleB() {
        return roleB;
    }

    /** @return the role of this link at the other end from the given one */
    public RoleDescriptor getOtherRole(RoleDescriptor role) {
        // Only names are compared: a role whose name is not role A's, even a role of another link,
        // gets role A back.
        return isRoleA(role.getName()) ? roleB : roleA;
    }

    /** @return the role of the given name, or null if the link has none */
    public RoleDescriptor getRole(String name) {
        if (isRoleA(name)) {
            return roleA;
        }
        return isRoleB(name) ? roleB : null;
    }

    public boolean isRoleA(String name) {
        // Null-safe so that lookups made before setRoles answer false rather than throwing.
        return roleA != null && roleA.getName().equals(name);
    }

    public boolean isRoleB(String name) {
        return roleB != null && roleB.getName().equals(name);
    }

    /** @return true if the link is stored in its own table, false for a foreign key link */
    public boolean isLinkTable() {
        return linkTable;
    }

    /** @return for a foreign key link, the name of the referenced role; null for a binary link */
    public String getReferenceName() {
        return referenceName;
    }
}
