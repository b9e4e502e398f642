package wt.projmgmt.ix;

/**
 * Base of ProjectProxyIxHandler; all it does is inherited from ExecObjIxHandler.
 */
public abstract class _ProjectProxyIxHandler extends ExecObjIxHandler {
}
