package wt.supersede;

/**
 * The link of a supersede group (role A) to its histories (role B), held as the group reference
 * of each history.
 */
public class SupersedeGroupSupersedeHistories extends _SupersedeGroupSupersedeHistories {

    /**
     * Changing this value makes streams written with the old value unreadable.
     */
    static final long serialVersionUID = 1L;
}
