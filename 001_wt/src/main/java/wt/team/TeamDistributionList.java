package wt.team;

/**
 * A named list of principals kept with the teams, used to notify them: a team that no object
 * is managed by.
 */
public class TeamDistributionList extends Team {

    static final long serialVersionUID = 1L;

    /** The key of the list, which its references carry as their identity: its name. */
    public String getKey() {
        // The key follows the name, so two lists with the same name share a key.
        return getName();
    }
}
