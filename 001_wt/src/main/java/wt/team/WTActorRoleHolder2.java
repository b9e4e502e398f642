package wt.team;

/**
 * A role holder that also maps roles to actor roles (such as the creator of an object), resolved
 * when the holder is used.
 */
public abstract class WTActorRoleHolder2 extends WTIndirectRoleHolder2 {

    static final long serialVersionUID = 1L;
}
