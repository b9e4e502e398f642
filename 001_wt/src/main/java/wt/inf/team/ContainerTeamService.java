package wt.inf.team;

import java.util.Enumeration;
import java.util.List;

import wt.inf.container.OrgContainer;
import wt.org.WTGroup;
import wt.util.WTException;

/**
 * The container team service.
 */
public interface ContainerTeamService {

    /** The team of a container. */
    ContainerTeam getContainerTeam(ContainerTeamManaged container) throws WTException;

    /** The shared team of an organization container that holds the group, or null. */
    ContainerTeam findSharedContainerTeamForGroup(WTGroup group, OrgContainer container) throws WTException;

    /** The team of a container; when create is true, a container without a team gets one. */
    ContainerTeam getContainerTeam(ContainerTeamManaged container, boolean create) throws WTException;

    /** The containers (ContainerTeamManaged) that use the team. */
    List findContainersForTeam(ContainerTeam team) throws WTException;

    /** The groups of the container's team kept under the named group set (such as "roleGroups"). */
    Enumeration findContainerTeamGroups(ContainerTeamManaged container, String groupSet) throws WTException;

    /**
     * Same, given the team. In the standard service only internal groups of the team's container
     * whose description is the group set are found, and none when the team has no container.
     */
    Enumeration findContainerTeamGroups(ContainerTeam team, String groupSet) throws WTException;

    /** The group of that name in the named group set of the container's team, or null. */
    WTGroup findContainerTeamGroup(ContainerTeamManaged container, String groupSet, String name) throws WTException;

    /**
     * Same, given the team; in the standard service, when several groups match, the first one
     * found is returned.
     */
    WTGroup findContainerTeamGroup(ContainerTeam team, String groupSet, String name) throws WTException;

    /**
     * Gives the new user the roles the users play in the team; the users are removed from the team
     * when remove is true, and the change is announced when notify is true.
     */
    void replaceUsers(ContainerTeamReference team, java.util.ArrayList users, wt.org.WTUser newUser, boolean remove,
            boolean notify) throws WTException;

    /**
     * The role-principal maps (RolePrincipalMap) of the team, of the role and the principal when
     * they are given (null: any).
     */
    Enumeration findRolePrincipalMap(wt.project.Role role, wt.org.WTPrincipal principal, ContainerTeam team) throws WTException;

    /** Gives the principals (WTPrincipal) the role in the team. */
    void addMembers(ContainerTeam team, wt.project.Role role, List principals) throws WTException;

    /** Adds the principals (WTPrincipal) to the guests of the team. */
    void addGuestMembers(ContainerTeam team, List principals) throws WTException;

    /** Adds the principal to the guests of the team. */
    void addGuestMember(ContainerTeam team, wt.org.WTPrincipal principal) throws WTException;

    /** Makes the container ready for use: gives it its team; returns the container as stored. */
    ContainerTeamManaged activate(ContainerTeamManaged container) throws WTException;

    /**
     * The shared teams of the organization container (of that name when given), each as a pair
     * { ContainerTeam, List of the containers that use it }; only those some container uses when
     * usedOnly is true.
     */
    Enumeration findSharedTeams(OrgContainer container, boolean usedOnly, String name) throws WTException;
}
