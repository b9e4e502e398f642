package wt.team;

import wt.util.WTPropertyVetoException;

/**
 * An object whose participants come from a team.
 */
public interface TeamManaged {

    TeamReference getTeamId();

    void setTeamId(TeamReference teamId) throws WTPropertyVetoException;

    TeamTemplateReference getTeamTemplateId();

    void setTeamTemplateId(TeamTemplateReference teamTemplateId) throws WTPropertyVetoException;
}
