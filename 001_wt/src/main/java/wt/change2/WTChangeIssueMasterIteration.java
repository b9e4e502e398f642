package wt.change2;

/**
 * The foreign key link between a change issue master and its iterations, navigated from the master by the
 * "iteration" role.
 */
public class WTChangeIssueMasterIteration extends _WTChangeIssueMasterIteration {
    static final long serialVersionUID = 1;
}
