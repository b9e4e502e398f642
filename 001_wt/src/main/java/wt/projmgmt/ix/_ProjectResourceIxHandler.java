package wt.projmgmt.ix;

/**
 * Base of ProjectResourceIxHandler; all it does is inherited from ExecObjIxHandler.
 */
public abstract class _ProjectResourceIxHandler extends ExecObjIxHandler {
}
