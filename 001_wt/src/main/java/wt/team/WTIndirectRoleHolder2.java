package wt.team;

/**
 * A role holder whose roles can also be filled by the players of other roles.
 */
public abstract class WTIndirectRoleHolder2 extends WTRoleHolder2 {

    static final long serialVersionUID = 1L;
}
