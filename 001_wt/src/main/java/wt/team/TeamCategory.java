package wt.team;

/**
 * The category of a team. The values are read from the team category resource bundle.
 */
public class TeamCategory extends _TeamCategory {

    /**
     * A fixed stream identifier; changing it makes serialized categories unreadable.
     */
    static final long serialVersionUID = 1L;
}
