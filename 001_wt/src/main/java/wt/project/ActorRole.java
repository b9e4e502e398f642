package wt.project;

/**
 * A role played by a participant because of what he did with the object (creator, ...), rather
 * than by team membership. The values are read from the actor role resource bundle.
 */
public class ActorRole extends _ActorRole {

    static final long serialVersionUID = 1L;

    /**
     * Built when the class loads; the string must match the CREATOR value of ActorRoleRB.
     */
    public static final ActorRole CREATOR = toActorRole("CREATOR");
}
