package wt.change2;

import wt.fc.ForeignKeyLink;

/**
 * The foreign key link between a change issue master and its iterations, navigated from the master by the
 * "iteration" role.
 */
public class WTChangeIssueMasterIteration extends ForeignKeyLink {
    /**
     * Named by the foreign key in the GenAsPersistable annotation of WTChangeIssue.
     */
    static final long serialVersionUID = 1;
}
