package wt.doc;

/**
 * The foreign key link between a document master and its iterations, navigated from the master by the
 * "iteration" role.
 */
public class MasterIteration extends _MasterIteration {
    static final long serialVersionUID = 1;
}
