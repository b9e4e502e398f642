package wt.introspection;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * A role of a link: its name, the class of the objects that play it, and the link it belongs to.
 */
public class RoleDescriptor implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String linkClassname;
    /**
     * Transient, so only the role name and the link class name are serialized. readResolve looks
     * the role up again in the receiving VM.
     */
    private final transient Class<?> validClass;
    private final transient LinkInfo linkInfo;
    private final boolean roleA;
    private final boolean autoNavigate;
    private final boolean cascade;
    private final boolean owner;

    RoleDescriptor(String name, Class<?> validClass, LinkInfo linkInfo, boolean roleA, boolean autoNavigate,
            boolean cascade, boolean owner) {
        this.name = name;
        // The link's class name is read here, so the LinkInfo must exist before its roles;
        // LinkInfo.setRoles fills it in afterwards.
        this.linkClassname = linkInfo.getClassname();
        this.validClass = validClass;
        this.linkInfo = linkInfo;
        this.roleA = roleA;
        this.autoNavigate = autoNavigate;
        this.cascade = cascade;
        this.owner = owner;
    }

    public String getName() {
        return name;
    }

    /** @return the role's display name in the locale (role names have no translations here: the name) */
    public String getDisplayName(java.util.Locale locale) {
        return name;
    }

    /** @return the class of the objects that play this role */
    public Class getValidClass() {
        return validClass;
    }

    public ClassInfo getValidClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(validClass);
    }

    public LinkInfo getLinkInfo() {
        return linkInfo;
    }

    public boolean isRoleA() {
        return roleA;
    }

    /** @return the other role of the same link */
    public RoleDescriptor getOtherRole() {
        // Decided by this role's own flag, not by name as in LinkInfo.getOtherRole.
        return roleA ? linkInfo.getRoleB() : linkInfo.getRoleA();
    }

    public boolean isAutoNavigate() {
        return autoNavigate;
    }

    /** @return whether the link can be navigated to this role: its objects are stored ones (persistables) */
    public boolean isNavigable() {
        // A role with no valid class is not navigable.
        return validClass != null && wt.fc.Persistable.class.isAssignableFrom(validClass);
    }

    public boolean isCascade() {
        return cascade;
    }

    public boolean isOwner() {
        return owner;
    }

    /** A deserialized role is replaced by the role of the link info in this VM. */
    protected Object readResolve() throws ObjectStreamException {
        try {
            // Returns null when the local link has no role of this name. A link class that cannot
            // be found becomes an InvalidObjectException with the cause attached.
            return WTIntrospector.getLinkInfo(linkClassname).getRole(name);
        } catch (WTIntrospectionException e) {
            InvalidObjectException ex = new InvalidObjectException(linkClassname + "." + name);
            ex.initCause(e);
            throw ex;
        }
    }

    @Override
    public String toString() {
        return linkClassname + "." + name;
    }
}
