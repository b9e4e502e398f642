package wt.team;

/**
 * A reference to a team. Name and identity are carried along for display.
 */
public class TeamReference extends _TeamReference {

    static final long serialVersionUID = 1L;

    public TeamReference() {
    }

    public static TeamReference newTeamReference(Team team) throws wt.util.WTException {
        TeamReference ref = new TeamReference();
        ref.initialize(team);
        return ref;
    }

    public static TeamReference newTeamReference(wt.fc.ObjectIdentifier oid) throws wt.util.WTException {
        TeamReference ref = new TeamReference();
        ref.initialize(oid);
        return ref;
    }

    /** Fetches the team, if not held yet, and takes its name and identity for display. */
    public void inflate() {
        // If getObject returns null, name and identity keep their earlier values.
        Team team = (Team) getObject();
        if (team != null) {
            name = team.getName();
            // The identity is set to the name as well, not to a separate identity string.
            identity = team.getName();
        }
    }

    /** A copy of another team reference. */
    public static TeamReference newTeamReference(TeamReference other) throws wt.util.WTException {
        TeamReference ref = new TeamReference();
        ref.initialize(other);
        // Name and identity are copied field by field, on top of what initialize takes from the
        // other reference.
        ref.name = other.name;
        ref.identity = other.identity;
        return ref;
    }
}
