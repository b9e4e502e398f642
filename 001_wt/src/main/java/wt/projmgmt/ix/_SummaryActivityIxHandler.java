package wt.projmgmt.ix;

/**
 * Base of SummaryActivityIxHandler; all it does is inherited from ExecObjIxHandler.
 */
public abstract class _SummaryActivityIxHandler extends ExecObjIxHandler {
}
