/*
 * Terminates one workflow process by running plain SQL against the given connection. It removes
 * the work item links, work items and assignments of its open assigned and ad hoc activities. Then
 * it marks open activities and robots of each listed kind, and the process itself,
 * CLOSED_TERMINATED, and disables connectors. The deletes must run before the state updates,
 * because their subqueries select activities by an OPEN state. terminateProcess reports success as
 * a boolean rather than throwing.
 */
package wt.workflow.engine;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.pom.Transaction;
import wt.util.WTException;

/**
 * TerminateWfProcessHelper uses the given database connection to delete the WORKITEMLINKS,
 * WORKITEMS and ASSIGNMENTS of OPEN activities of a process and to set the
 * PROCESS and its ACTIVITIES which are in OPEN[-RUNNING,-PENDING, etc.] states
 * to CLOSED_TERMINATED state (connectors to DISABLED)
 *
 */
public class TerminateWfProcessHelper {

    /**
     * The logger uses a fixed category name rather than the class name, so its output is
     * configured under that category.
     */
    private static final Logger logger = LogR.getLogger("wt.workflow.winru");


	/**
	 * This method sets all the states related to a process which is in OPEN[-RUNNING,-PENDING,..] and set it to CLOSED_TERMINATED state
	 * and set the process to CLOSED_TERMINATED state
	 * 
	 * @return
	 * @throws WTException
	 */
	public static  boolean terminateProcess(String processKey, Connection conn) throws WTException  {

		boolean isSuccess=false;
		// The id is the text after the last colon. For example,
		// "wt.workflow.engine.WfProcess:12345" yields "12345". A key with no colon is used whole,
		// since lastIndexOf returns -1 and substring starts at 0.
		String processId=processKey.substring(processKey.lastIndexOf(":")+1);
		PreparedStatement pstLinkDelete = null;
		PreparedStatement pstWorkItemDelete = null;
		PreparedStatement pstAssignmentDelete = null;
		PreparedStatement pstAssignedActivityUpdate = null;
		PreparedStatement pstAdHocActivityUpdate = null;
		PreparedStatement pstApplicationRobotUpdate = null;
        PreparedStatement pstConnectorUpdate = null;
        PreparedStatement pstExpressionRobotUpdate = null;
        PreparedStatement pstExternalMethodUpdate = null;
        PreparedStatement pstInternalMethodUpdate = null;
        PreparedStatement pstRequesterActivity = null;
        PreparedStatement pstSynchRobot = null;
        PreparedStatement pstTimerActivity = null;
        PreparedStatement pstURLRobot = null;
        PreparedStatement pstProjectProxy = null;
        PreparedStatement pstProjectActivityUpdate = null;
        PreparedStatement pstSummaryActivity = null;
        PreparedStatement pstRequesterAct = null;
        PreparedStatement pstWfProcessUpdate = null ;
        logger.debug("TerminateWfProcessHelper terminateProcess:The process IDA2A2 is"+processId);

        // The statements run on the caller's connection inside this transaction. An exception from
        // any step skips every later step and the commit.
        Transaction transaction = new Transaction();
        try {
            transaction.start();
       
            /*
			 * Delete statements assigned to work item link
			 */
			pstLinkDelete = conn
					.prepareStatement("Delete from WorkItemLink where idA3A5 in" +
							"(select idA2A2 from WfAssignment where" +
							" idA3A4 in (select idA2A2 from WfAdHocActivity where" +
							" idA3parentProcessRef=? and state like '%OPEN%'))");
			// A non-numeric id makes Long.valueOf throw NumberFormatException here. The catch
			// below absorbs it, so the method returns false.
			pstLinkDelete.setLong(1, Long.valueOf(processId));
			pstLinkDelete.execute();
			if (pstLinkDelete != null) {
				pstLinkDelete.close();
			}
			// Links are deleted for both activity kinds before the work items and assignments they
			// point to. Both subqueries still find the activities because the activities are
			// marked closed only later.
			PreparedStatement lnkDelete1 = conn
					.prepareStatement("Delete from WorkItemLink where idA3A5 in" +
							"(select idA2A2 from WfAssignment where" +
							" idA3A4 in (select idA2A2 from WfAssignedActivity where" +
							" idA3parentProcessRef=? and state like '%OPEN%'))");
			lnkDelete1.setLong(1, Long.valueOf(processId));
			lnkDelete1.execute();
			if (lnkDelete1 != null) {
				lnkDelete1.close();
			}
			
			/*
			 * Delete statements assigned to work item
			 */
			pstWorkItemDelete = conn
					.prepareStatement("Delete from WorkItem where idA3A4 in " +
							"(select idA2A2 from WfAssignedActivity where" +
							" idA3parentProcessRef=? and state like '%OPEN%')");
			// The LIKE pattern matches any state containing OPEN, so every open sub-state of the
			// activity is included.
			pstWorkItemDelete.setLong(1, Long.valueOf(processId));
			pstWorkItemDelete.execute();
			if (pstWorkItemDelete != null) {
				pstWorkItemDelete.close();
			}
			
			// Work items of open ad hoc activities are removed here, the same way as for assigned
			// activities above.
			PreparedStatement pstWorkItemDelete1 = conn
					.prepareStatement("Delete from WorkItem where idA3A4 in " +
							"(select idA2A2 from WfAdHocActivity where" +
							" idA3parentProcessRef=? and state like '%OPEN%')");
			pstWorkItemDelete1.setLong(1, Long.valueOf(processId));
			pstWorkItemDelete1.execute();
			if (pstWorkItemDelete1 != null) {
				pstWorkItemDelete1.close();
			}
			/*
			 * Delete statements assigned to assignment
			 */
			pstAssignmentDelete = conn
					.prepareStatement("Delete from WfAssignment where idA3A4 in " +
							"(select idA2A2 from WfAssignedActivity where" +
							" idA3parentProcessRef=? and state like '%OPEN%')");
			// Assignments are deleted after the links that reference them through idA3A5, and
			// before the activities are closed, since the subquery depends on the OPEN state.
			pstAssignmentDelete.setLong(1, Long.valueOf(processId));
			pstAssignmentDelete.execute();
			if (pstAssignmentDelete != null) {
				pstAssignmentDelete.close();
			}
			
			PreparedStatement pstAssignmentDelete1 = conn
					.prepareStatement("Delete from WfAssignment where idA3A4 in " +
							"(select idA2A2 from WfAdHocActivity where" +
							" idA3parentProcessRef=? and state like '%OPEN%')");
			pstAssignmentDelete1.setLong(1, Long.valueOf(processId));
			pstAssignmentDelete1.execute();
			if (pstAssignmentDelete1 != null) {
				pstAssignmentDelete1.close();
			}
			
			/*
			 * Update statements assigned to assigned activity
			 */
			pstAssignedActivityUpdate = conn
					.prepareStatement("Update WfAssignedActivity set " +
							"state = 'CLOSED_TERMINATED' where " +
							"idA3parentProcessRef=? and state like '%OPEN%'");
			// Only rows still in an OPEN state are changed, so activities already completed or
			// terminated keep their state.
			pstAssignedActivityUpdate.setLong(1,Long.valueOf(processId));
			pstAssignedActivityUpdate.executeUpdate();
			if (pstAssignedActivityUpdate != null)
				pstAssignedActivityUpdate.close();
			
			/*
			 * Update statements assigned to Ad hoc activity
			 */
			pstAdHocActivityUpdate = conn
					.prepareStatement("Update WfAdHocActivity set " +
							"state = 'CLOSED_TERMINATED' where " +
							"idA3parentProcessRef=? and state like '%OPEN%'");
			pstAdHocActivityUpdate.setLong(1, Long.valueOf(processId));
			pstAdHocActivityUpdate.executeUpdate();
			if (pstAdHocActivityUpdate != null)
				pstAdHocActivityUpdate.close();
			
			/*
			 * Update statements assigned to applicationrobot
			 */
			pstApplicationRobotUpdate = conn
					.prepareStatement("Update WfApplicationRobot set " +
							"state = 'CLOSED_TERMINATED' where " +
							"idA3parentProcessRef=? and state like '%OPEN%'");
			pstApplicationRobotUpdate.setLong(1,Long.valueOf(processId));
			pstApplicationRobotUpdate.executeUpdate();
			if (pstApplicationRobotUpdate != null)
				pstApplicationRobotUpdate.close();
			/*
			 * Update statements assigned to connector
			 */
            pstConnectorUpdate = conn
                    .prepareStatement("Update WfConnector set " +
                            "state = 'DISABLED' where " +
                            " idA3parentProcessRef=? and state not like '%DISABLED%'");
            // Connectors are not closed. Any connector of the process not already disabled is set
            // to 'DISABLED'.
            pstConnectorUpdate.setLong(1, Long.valueOf(processId));
            pstConnectorUpdate.executeUpdate();
            if (pstConnectorUpdate != null)
                pstConnectorUpdate.close();
            /*
			 * Update statements assigned to expressionrobot
			 */
            pstExpressionRobotUpdate = conn
                    .prepareStatement("Update WfExpressionRobot set " +
                            "state = 'CLOSED_TERMINATED' where " +
                            "idA3parentProcessRef=? and state like '%OPEN%'");
            pstExpressionRobotUpdate.setLong(1, Long.valueOf(processId));
            pstExpressionRobotUpdate.executeUpdate();
            if (pstExpressionRobotUpdate != null)
                pstExpressionRobotUpdate.close();
            /*
			 * Update statements assigned to ExternalMethod
			 */
            pstExternalMethodUpdate = conn
                    .prepareStatement("Update WfExternalMethod set " +
                            "state = 'CLOSED_TERMINATED' " +
                            "where idA3parentProcessRef=? and state like '%OPEN%'");
            pstExternalMethodUpdate.setLong(1,Long.valueOf(processId));
            pstExternalMethodUpdate.executeUpdate();
            if (pstExternalMethodUpdate != null)
                pstExternalMethodUpdate.close();
            /*
			 * Update statements assigned to InternalMethod
			 */
            pstInternalMethodUpdate = conn
                    .prepareStatement("Update WfInternalMethod set " +
                            "state = 'CLOSED_TERMINATED' where" +
                            " idA3parentProcessRef=? and state like '%OPEN%'");
            // Internal method rows, which the checkpoint timing code reads, are also moved to
            // CLOSED_TERMINATED here if still open.
            pstInternalMethodUpdate.setLong(1,Long.valueOf(processId));
            pstInternalMethodUpdate.executeUpdate();
            if (pstInternalMethodUpdate != null)
                pstInternalMethodUpdate.close();
            /*
			 * Update statements assigned to RequesterActivity
			 */
            pstRequesterActivity = conn
                    .prepareStatement("Update WfRequesterActivity set " +
                            "state = 'CLOSED_TERMINATED' where " +
                            "idA3parentProcessRef=? and state like '%OPEN%'");
            pstRequesterActivity.setLong(1,Long.valueOf(processId));
            pstRequesterActivity.executeUpdate();
            if (pstRequesterActivity != null)
            	pstRequesterActivity.close();
            /*
			 * Update statements assigned to SynchRobot
			 */
            pstSynchRobot = conn.prepareStatement("Update WfSynchRobot set " +
            		"state = 'CLOSED_TERMINATED' where " +
            		"idA3parentProcessRef=? and state like '%OPEN%'");
            pstSynchRobot.setLong(1,Long.valueOf(processId));
            pstSynchRobot.executeUpdate();
            if (pstSynchRobot != null)
            	pstSynchRobot.close();
            /*
			 * Update statements assigned to TimerActivity
			 */
            pstTimerActivity = conn
                    .prepareStatement("Update WfTimerActivity set " +
                            "state = 'CLOSED_TERMINATED' where " +
                            "idA3parentProcessRef=? and state like '%OPEN%'");
            pstTimerActivity.setLong(1,Long.valueOf(processId));
            pstTimerActivity.executeUpdate();
            if (pstTimerActivity != null)
            	pstTimerActivity.close();
            /*
			 * Update statements assigned to URLRobot
			 */
            pstURLRobot = conn
                    .prepareStatement("Update WfURLRobot set " +
                            "state = 'CLOSED_TERMINATED' where idA3parentProcessRef=? and state like '%OPEN%'");
            pstURLRobot.setLong(1,Long.valueOf(processId));
            pstURLRobot.executeUpdate();
            if (pstURLRobot != null)
                pstURLRobot.close();
          
            /*
			 * Update statements assigned to ProjectProxy
			 */
            pstProjectProxy = conn
                    .prepareStatement("Update ProjectProxy set " +
                            "state = 'CLOSED_TERMINATED' where" +
                            " idA3parentProcessRef=? and state like '%OPEN%'");
            pstProjectProxy.setLong(1,Long.valueOf(processId));
            pstProjectProxy.executeUpdate();
            if (pstProjectProxy != null)
                pstProjectProxy.close();
            /*
			 * Update statements assigned to ProjectActivity
			 */
            pstProjectActivityUpdate = conn
                    .prepareStatement("Update ProjectActivity set " +
                            "state = 'CLOSED_TERMINATED' where" +
                            " idA3parentProcessRef=? and state like '%OPEN%'");
            pstProjectActivityUpdate.setLong(1,Long.valueOf(processId));
            pstProjectActivityUpdate.executeUpdate();
            if (pstProjectActivityUpdate != null)
            	pstProjectActivityUpdate.close();
            /*
			 * Update statements assigned to SummaryActivity
			 */
            pstSummaryActivity = conn
                    .prepareStatement("Update SummaryActivity set " +
                            "state = 'CLOSED_TERMINATED' where " +
                            "idA3parentProcessRef=? and state like '%OPEN%'");
            pstSummaryActivity.setLong(1,Long.valueOf(processId));
            pstSummaryActivity.executeUpdate();
            if (pstSummaryActivity != null)
            	pstSummaryActivity.close();
            /*
			 * Update statements assigned to Requester Activity
			 */
            pstRequesterAct = conn
                    .prepareStatement("Update WfRequesterActivity set " +
                            "state = 'CLOSED_TERMINATED' where " +
                            "idA3performerRef=? and state like '%OPEN%'");
            // This update matches on the performer reference rather than the parent process. It
            // closes open requester activities whose performer is this process.
            pstRequesterAct.setLong(1,Long.valueOf(processId));
            pstRequesterAct.executeUpdate();
            if (pstRequesterAct != null)
            	pstRequesterAct.close();
            /*
			 * Update statements assigned to WfProcess
			 */
            logger.debug("update WfProcess statement"+processId);
            // The process row itself is matched by its own id, and it is updated last, after all
            // its dependent rows.
            pstWfProcessUpdate = conn.prepareStatement("Update WfProcess set " +
                            "state = 'CLOSED_TERMINATED' where idA2A2=? and state like '%OPEN%'");
            pstWfProcessUpdate.setLong(1,Long.valueOf(processId));
            pstWfProcessUpdate.executeUpdate();
            if (pstWfProcessUpdate != null)
            	pstWfProcessUpdate.close();
       
            // The success flag is set after commit, so it stays false if commit throws. The
            // exception is still caught and printed.
            transaction.commit();
            isSuccess=true;
            logger.debug("TerminateWfProcessHelper terminateProcess:Completed terminating process with IDA2A2:"+processId);
        } catch (Exception e) {
            // The exception is printed and not rethrown, so callers learn of the failure only from
            // the false return value.
            e.printStackTrace();
        } 
        finally{
            if ( transaction !=null )
                transaction.rollback();
        }
        
      
       
        if(logger.isDebugEnabled()){
            logger.debug("terminateProcess:OUT");
        }
        // This returns true only when every statement and the commit completed without an
        // exception.
        return isSuccess;

    }





}
