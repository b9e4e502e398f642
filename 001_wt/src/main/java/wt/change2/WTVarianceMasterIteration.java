package wt.change2;

/**
 * The foreign key link between a variance master and its iterations, navigated from the master by the
 * "iteration" role.
 */
public class WTVarianceMasterIteration extends _WTVarianceMasterIteration {
    static final long serialVersionUID = 1;
}
