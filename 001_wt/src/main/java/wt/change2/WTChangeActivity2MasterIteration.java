package wt.change2;

import wt.fc.ForeignKeyLink;

/**
 * The foreign key link between a change activity master and its iterations, navigated from the master by the
 * "iteration" role.
 */
public class WTChangeActivity2MasterIteration extends ForeignKeyLink {
    /**
     * Named by the foreign key in the GenAsPersistable annotation of WTChangeActivity2.
     */
    static final long serialVersionUID = 1;
}
