package wt.change2;

import wt.fc.ForeignKeyLink;

/**
 * The foreign key link between a change request master and its change proposal iterations, navigated
 * from the master by the "iteration" role.
 */
public class WTChangeProposalMasterIteration extends ForeignKeyLink {
    /**
     * The link adds no state of its own to ForeignKeyLink.
     */
    static final long serialVersionUID = 1;
}
