package wt.inf.team;

/**
 * The team of a container: its roles and the principals that play them.
 */
public interface ContainerTeam extends wt.fc.Persistable, wt.team.RoleHolder2 {

    String getName();

    String getIdentity();

    /** The principals playing the role, groups being expanded to their members at any depth. */
    java.util.ArrayList getAllPrincipalsForTarget(wt.project.Role role) throws wt.util.WTException;
}
