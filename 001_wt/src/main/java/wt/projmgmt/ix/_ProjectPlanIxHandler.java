package wt.projmgmt.ix;

/**
 * Base of ProjectPlanIxHandler; all it does is inherited from ExecObjIxHandler.
 */
public abstract class _ProjectPlanIxHandler extends ExecObjIxHandler {
}
