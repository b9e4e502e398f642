package wt.pds;

/**
 * The result builder of the select of one class of a class view. Its access control item builders
 * are the view's (added by the view expression), and its rows are built in select order like any
 * sequential result.
 */
public class ClassViewSequentialResultBuilder extends SequentialResultBuilder {

    static final long serialVersionUID = 1L;

    /**
     * All of the building is inherited; this type only marks the class view select.
     */
    public ClassViewSequentialResultBuilder() {
        super();
    }
}
