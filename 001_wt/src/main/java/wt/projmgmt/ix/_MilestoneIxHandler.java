package wt.projmgmt.ix;

/**
 * Base of MilestoneIxHandler; all it does is inherited from ExecObjIxHandler.
 */
public abstract class _MilestoneIxHandler extends ExecObjIxHandler {
}
