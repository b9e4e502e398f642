package wt.projmgmt.ix;

/**
 * Base of DeliverableIxHandler; all it does is inherited from ExecObjIxHandler.
 */
public abstract class _DeliverableIxHandler extends ExecObjIxHandler {
}
