package wt.projmgmt.admin;

/**
 * A reference to a project (a Project2 container).
 */
public class Project2Reference extends _Project2Reference {

    /**
     * Kept fixed so serialized references still read after compatible class changes.
     */
    static final long serialVersionUID = 1L;
}
