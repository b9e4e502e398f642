package wt.part;

/**
 * The foreign key link between a part master and its iterations (the parts), navigated from the
 * master by the "iteration" role.
 */
public class MasterIteration extends _MasterIteration {

    /**
     * Fixed at 1 so serialized links stay readable while the class keeps its shape.
     */
    static final long serialVersionUID = 1;
}
