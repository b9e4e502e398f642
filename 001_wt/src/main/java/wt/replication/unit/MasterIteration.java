package wt.replication.unit;

/**
 * The foreign key link between a unit master and its iterations (the units), navigated from the
 * master by the "iteration" role.
 */
public class MasterIteration extends _MasterIteration {
    /**
     * Fixed at 1; the link's fields come from _MasterIteration.
     */
    static final long serialVersionUID = 1;
}
