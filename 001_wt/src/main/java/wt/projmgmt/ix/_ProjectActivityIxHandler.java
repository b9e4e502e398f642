package wt.projmgmt.ix;

/**
 * Base of ProjectActivityIxHandler; all it does is inherited from ExecObjIxHandler.
 */
public abstract class _ProjectActivityIxHandler extends ExecObjIxHandler {
}
