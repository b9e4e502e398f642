package wt.projmgmt;

import wt.projmgmt.execution.ExecutionObject;
import wt.projmgmt.monitor.ProjectEventType;
import wt.util.WTException;

/**
 * The server-side project management service: processes the events of plans, activities and deliverables.
 */
public interface ProjMgmtServiceSvr {

    /**
     * oldValue is the value that the change to obj replaced.
     */
    void processProjMgmtEvent(ProjectEventType type, ExecutionObject obj, Object oldValue) throws WTException;
}
