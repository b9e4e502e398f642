package com.ptc.windchill.pdmlink.change.server.impl;

import java.sql.Timestamp;
import java.util.Enumeration;

import org.apache.log4j.Logger;

import wt.change2.ChangeActivity2;
import wt.change2.ChangeItemIfc;
import wt.change2.IncludedIn2;
import wt.change2.WTChangeActivity2;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.lifecycle.LifeCycleManaged;
import wt.log4j.LogR;
import wt.util.WTException;
import wt.workflow.engine.WfEngineHelper;
import wt.workflow.engine.WfProcess;
import wt.workflow.engine.WfState;

/**
 * What the workflows of the change process call: the change order of a change activity, whether a
 * change activity may go on, and the rescheduling of a change item's running workflows.
 */
public class WorkflowProcessHelper {

    private static final Logger logger = LogR.getLogger(WorkflowProcessHelper.class.getName());

    /**
     * Returns the change order that includes the change activity, or null if none does.
     */
    public static ChangeItemIfc findChangeOrder(WTChangeActivity2 activity) throws WTException {
        QueryResult result = PersistenceHelper.manager.navigate(activity, IncludedIn2.CHANGE_ORDER_ROLE, IncludedIn2.class);
        // When several change orders include the activity, only the first one returned is used.
        return result.hasMoreElements() ? (ChangeItemIfc) result.nextElement() : null;
    }

    /**
     * A change activity is ready when a change order includes it and its life cycle is not held
     * at a gate.
     */
    public static boolean isChangeActivityReady(ChangeActivity2 activity) throws WTException {
        // An activity of another kind, or one that no change order includes yet, is never ready.
        if (!(activity instanceof WTChangeActivity2) || findChangeOrder((WTChangeActivity2) activity) == null) {
            return false;
        }
        // An activity without a life cycle cannot be at a gate, so it is ready once it is
        // included.
        return !(activity instanceof LifeCycleManaged) || !((LifeCycleManaged) activity).isLifeCycleAtGate();
    }

    /**
     * Starts the schedule of each running workflow of the change item anew: its deadline is moved
     * to now plus the span it was given (deadline less start time).
     */
    public static void rescheduleChangeItem(ChangeItemIfc changeItem) throws WTException {
        Enumeration processes = WfEngineHelper.service.getAssociatedProcesses(changeItem, WfState.OPEN_RUNNING);
        // One instant for all processes, so every deadline in this call is shifted from the same
        // now.
        long now = System.currentTimeMillis();
        while (processes.hasMoreElements()) {
            WfProcess process = (WfProcess) processes.nextElement();
            Timestamp deadline = process.getDeadline();
            Timestamp start = process.getStartTime();
            // Processes that lack a deadline or a start time are left unchanged.
            if (deadline != null && start != null) {
                // Example: a process started at 10:00 with a deadline of 14:00 has a 4 h span;
                // rescheduled at 16:00, its deadline becomes 20:00.
                process.changeDeadline(new Timestamp(now + deadline.getTime() - start.getTime()));
                if (logger.isDebugEnabled()) {
                    logger.debug("rescheduled " + process + " of " + changeItem);
                }
            }
        }
    }
}
