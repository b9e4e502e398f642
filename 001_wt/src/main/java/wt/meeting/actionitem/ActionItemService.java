package wt.meeting.actionitem;

import wt.fc.collections.WTList;
import wt.inf.team.ContainerTeamManaged;
import wt.org.WTUser;
import wt.util.WTException;

/**
 * The action item service: the action items of meetings and their owners.
 */
public interface ActionItemService {

    /**
     * Gives the action items of the container owned by the removed users (references) to the new
     * owner.
     */
    void replaceUserActionItems(ContainerTeamManaged container, WTList removedUsers, WTUser newOwner) throws WTException;
}
