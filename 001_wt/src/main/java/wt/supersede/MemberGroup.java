package wt.supersede;

/**
 * The link of a supersede link (role A, "member") to its supersede group (role B, "group"), held
 * as the group reference of the supersede link.
 */
public class MemberGroup extends _MemberGroup {

    /**
     * Changing this value makes streams written with the old value unreadable.
     */
    static final long serialVersionUID = 1L;
}
