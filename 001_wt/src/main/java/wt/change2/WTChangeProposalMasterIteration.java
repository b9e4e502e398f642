package wt.change2;

/**
 * The foreign key link between a change request master and its change proposal iterations, navigated
 * from the master by the "iteration" role.
 */
public class WTChangeProposalMasterIteration extends _WTChangeProposalMasterIteration {
    static final long serialVersionUID = 1;
}
