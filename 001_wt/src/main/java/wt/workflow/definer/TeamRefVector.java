/*
 * Holds the teams an activity template is assigned to. newAssignee turns a stored identifier into
 * a team assignee whose team reference is keyed by that identifier.
 */
package wt.workflow.definer;

import wt.pom.DatastoreException;
import wt.fc.ObjectIdentifier;
import wt.team.TeamReference;
import wt.workflow.work.WfTeamAssignee;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.workflow.work.WfAssignee;

/**
 * The teams an activity template is assigned to.
 */
public class TeamRefVector extends AssigneeVector {
    static final long serialVersionUID = 1;

    public TeamRefVector() {
    }

    public TeamRefVector(String form) throws DatastoreException {
        super(form);
    }

    /**
     * Only the key is set from the identifier; this method does not check that a team with that
     * key exists.
     */
    WfAssignee newAssignee(String identifier) throws WTException, WTPropertyVetoException {
        WfTeamAssignee assignee = new WfTeamAssignee();
        TeamReference team = new TeamReference();
        team.setKey(ObjectIdentifier.newObjectIdentifier(identifier));
        assignee.setTeam(team);
        return assignee;
    }
}
