package wt.team;

/**
 * Links a team to the team template it was made from.
 */
public class TeamTemplateLink extends _TeamTemplateLink {

    /**
     * A fixed stream identifier; changing it makes serialized links unreadable.
     */
    static final long serialVersionUID = 1L;
}
