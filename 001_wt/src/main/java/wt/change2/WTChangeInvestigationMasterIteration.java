package wt.change2;

/**
 * The foreign key link between a change request master and its change investigation iterations, navigated
 * from the master by the "iteration" role.
 */
public class WTChangeInvestigationMasterIteration extends _WTChangeInvestigationMasterIteration {
    static final long serialVersionUID = 1;
}
