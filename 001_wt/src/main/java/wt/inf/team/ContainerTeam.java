package wt.inf.team;

/**
 * The team of a container: its roles and the principals that play them.
 */
public abstract class ContainerTeam extends wt.team.WTActorRoleHolder2 {

    static final long serialVersionUID = 1L;

    public abstract String getName();

    public abstract String getIdentity();

    /** The principals playing the role, groups being expanded to their members at any depth. */
    public abstract java.util.ArrayList getAllPrincipalsForTarget(wt.project.Role role) throws wt.util.WTException;

    /** The members of the team: each principal (a WTPrincipalReference) mapped to the roles it plays. */
    public abstract java.util.Map getAllMembers() throws wt.util.WTException;
}
