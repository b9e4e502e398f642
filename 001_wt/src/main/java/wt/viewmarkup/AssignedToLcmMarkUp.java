package wt.viewmarkup;

/**
 * Concrete class of the link from a markup under life cycle to the principal it is assigned to.
 */
public class AssignedToLcmMarkUp extends _AssignedToLcmMarkUp {

    /**
     * Fixed at 1, so the UID does not change with each edit of the class.
     */
    static final long serialVersionUID = 1L;
}
