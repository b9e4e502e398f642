package wt.change2;

/**
 * The foreign key link between a change order master and its iterations, navigated from the master by the
 * "iteration" role.
 */
public class WTChangeOrder2MasterIteration extends _WTChangeOrder2MasterIteration {
    static final long serialVersionUID = 1;
}
