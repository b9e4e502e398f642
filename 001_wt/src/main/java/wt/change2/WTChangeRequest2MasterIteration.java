package wt.change2;

/**
 * The foreign key link between a change request master and its iterations, navigated from the master by the
 * "iteration" role.
 */
public class WTChangeRequest2MasterIteration extends _WTChangeRequest2MasterIteration {
    static final long serialVersionUID = 1;
}
