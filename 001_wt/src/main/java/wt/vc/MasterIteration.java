package wt.vc;

/**
 * The foreign key link between a master and its iterations, navigated from the master by the
 * "iteration" role.
 */
public class MasterIteration extends _MasterIteration {

    static final long serialVersionUID = 1;
}
