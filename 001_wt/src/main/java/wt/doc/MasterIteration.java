package wt.doc;

import wt.fc.ForeignKeyLink;

/**
 * The foreign key link between a document master and its iterations, navigated from the master by the
 * "iteration" role.
 */
public class MasterIteration extends ForeignKeyLink {
    static final long serialVersionUID = 1;
}
