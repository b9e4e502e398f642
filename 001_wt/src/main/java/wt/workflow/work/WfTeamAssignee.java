package wt.workflow.work;

import wt.team.TeamReference;
import wt.team.TeamTemplateReference;
import wt.util.WTPropertyVetoException;

/**
 * An assignee that is a team, or the team template a team is made from; the activity is assigned
 * to the team's principals.
 */
public class WfTeamAssignee extends WfAssignee {
    static final long serialVersionUID = 1;

    private TeamReference team;
    private TeamTemplateReference teamTemplate;

    public WfTeamAssignee() {
    }

    public TeamReference getTeam() {
        return team;
    }

    public void setTeam(TeamReference team) throws WTPropertyVetoException {
        this.team = team;
    }

    public TeamTemplateReference getTeamTemplate() {
        return teamTemplate;
    }

    public void setTeamTemplate(TeamTemplateReference teamTemplate) throws WTPropertyVetoException {
        this.teamTemplate = teamTemplate;
    }

    /**
     * The team's object id, or the team template's when no team is set.
     */
    public String getIdentifier() {
        // A team with an object id takes precedence and the template is then ignored. Two
        // assignees with the same team but different templates are therefore equal.
        if (team != null && team.getObjectId() != null) {
            return team.getObjectId().getStringValue();
        }
        // Null when neither the team nor the template has an object id.
        return (teamTemplate == null || teamTemplate.getObjectId() == null) ? null : teamTemplate.getObjectId().getStringValue();
    }
}
