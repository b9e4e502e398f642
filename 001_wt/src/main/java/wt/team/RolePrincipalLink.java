package wt.team;

/**
 * Links a role-to-principal map to its role holder.
 */
public class RolePrincipalLink extends _RolePrincipalLink {

    /**
     * A fixed stream identifier; changing it makes serialized links unreadable.
     */
    static final long serialVersionUID = 1L;
}
