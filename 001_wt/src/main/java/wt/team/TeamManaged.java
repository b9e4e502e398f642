package wt.team;

import wt.fc.Persistable;
import wt.util.WTPropertyVetoException;

/**
 * An object whose participants come from a team.
 */
public interface TeamManaged extends Persistable {

    TeamReference getTeamId();

    /** The name of the team of the object. */
    String getTeamName();

    void setTeamId(TeamReference teamId) throws WTPropertyVetoException;

    TeamTemplateReference getTeamTemplateId();

    /**
     * A null reference means no template; TeamHelper.setTeamTemplate passes null for a null
     * template.
     */
    void setTeamTemplateId(TeamTemplateReference teamTemplateId) throws WTPropertyVetoException;
}
