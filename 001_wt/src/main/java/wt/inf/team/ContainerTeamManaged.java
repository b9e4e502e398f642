package wt.inf.team;

import wt.inf.container.WTContainer;

/**
 * A container whose participants are given by a container team.
 */
public interface ContainerTeamManaged extends WTContainer {

    /** The state of the container (defined, running, ...). */
    ContainerTeamManagedState getCtmState();

    /** The team information of the container. */
    ContainerTeamManagedInfo getContainerTeamManagedInfo();

    /**
     * Set through ContainerTeamHelper.teamInfo when a container has none; the information is
     * stored in line with the container.
     */
    void setContainerTeamManagedInfo(ContainerTeamManagedInfo containerTeamManagedInfo) throws wt.util.WTPropertyVetoException;

    /** The reference to the container's team. */
    ContainerTeamReference getContainerTeamReference();

    /** The reference to the shared team the container uses, or null. */
    ContainerTeamReference getSharedTeamReference();
}
