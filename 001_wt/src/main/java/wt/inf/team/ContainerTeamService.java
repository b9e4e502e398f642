package wt.inf.team;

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
}
