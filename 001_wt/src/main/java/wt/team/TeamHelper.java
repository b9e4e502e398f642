package wt.team;

import wt.services.ServiceFactory;

/**
 * Entry point to the team service.
 */
public class TeamHelper {

    /** The team service. */
    public static final TeamService service = ServiceFactory.getService(TeamService.class);

    /** Gives the object the team template, and returns it. */
    public static TeamManaged setTeamTemplate(TeamManaged managed, TeamTemplate template) throws wt.util.WTException {
        try {
            // A null template clears the object's template reference. The veto exception is
            // rethrown as a WTException.
            managed.setTeamTemplateId(template == null ? null : TeamTemplateReference.newTeamTemplateReference(template));
        }
        catch (wt.util.WTPropertyVetoException e) {
            throw new wt.util.WTException(e);
        }
        return managed;
    }
}
