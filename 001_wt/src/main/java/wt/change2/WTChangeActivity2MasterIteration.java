package wt.change2;

/**
 * The foreign key link between a change activity master and its iterations, navigated from the master by the
 * "iteration" role.
 */
public class WTChangeActivity2MasterIteration extends _WTChangeActivity2MasterIteration {
    static final long serialVersionUID = 1;
}
