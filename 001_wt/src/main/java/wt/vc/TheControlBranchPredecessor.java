package wt.vc;

/**
 * The foreign key link between a control branch and the branch it was made from.
 */
public class TheControlBranchPredecessor extends _TheControlBranchPredecessor {

    static final long serialVersionUID = 1;
}
