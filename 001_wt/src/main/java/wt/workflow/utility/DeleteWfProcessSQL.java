/*
 * Deletes workflow processes and blocks from the database with plain SQL. It works through their
 * child tables in dependency order and ends with the WfBlock and WfProcess rows themselves.
 * deleteProcesses splits the caller's id array into batches and hands each one to
 * deleteProcessesBatch, which runs a fixed sequence of queries through getResult and deletes
 * through delete. Nested blocks and subprocesses, found through ad hoc and requester activities,
 * are removed by recursive batch calls before their parent rows go. The static logger is assigned
 * by each batch call and is shared by print and delete, so it must be set before either helper
 * runs.
 */
package wt.workflow.utility;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import wt.util.WTProperties;
import wt.util.WTRuntimeException;

/**
 * This class is used to delete all children objects of WfProcesses,
 * using SQL deletion syntax. WfProcess contains a number of child tables that
 * must be deleted first before the WfProcess can be successfully deleted.
 */
public final class DeleteWfProcessSQL {

    /**
     * Starts as null and is assigned only at the top of deleteProcessesBatch, so print and delete
     * work only once a batch has begun.
     */
    private static WfLogger logger;

	   //! Get result.
		private static final Object[][] getResult(Long[] processId,
					  Connection dbCon,
					  StringBuffer sqlToRun)
		throws SQLException
		{
		    // Binds each id to its positional placeholder and returns the values column-major,
		    // indexed [column][row], so callers read the first selected column as result[0]. For
		    // example, two rows of "SELECT idA3performerRef,idA2A2" give a 2x2 array whose [0]
		    // holds both performer ids.
		    Object[][] tempObj = (Object[][]) null;
		    PreparedStatement stmt = null;
		    ResultSet rslts = null;
		    try {
		      // Needs the scrollable statement because the row count is found by jumping to the
		      // last row and then rewinding.
		      stmt = getPrepareStatement(dbCon, sqlToRun);
		      // Binds processId[i] to placeholder i+1, so the SQL must contain exactly
		      // processId.length placeholders.
		      for (int i = 0;	i < processId.length;	i++) {
		        stmt.setObject(i+1, processId[i]);
		      }
		      rslts = stmt.executeQuery();
		      int colCnt = rslts.getMetaData().getColumnCount();
		      int rowCnt = 0;
		      // With no rows, last() returns false and rowCnt stays 0, so every column array has
		      // length 0 and the callers' loops do nothing.
		      if (rslts.last()) rowCnt = rslts.getRow();
		      tempObj = new Object[colCnt][rowCnt];
		      int rowNbr = 0;
		      // Rewinds so that next() starts again from the first row.
		      rslts.beforeFirst();
		      Object value = null;
		      while (rslts.next()) {
		        for (int i=0; i<colCnt; i++){
							int columnType = rslts.getMetaData().getColumnType( i+1 );
							// The codes are java.sql.Types values. NUMERIC and BIGINT are read as
							// Long, where an SQL NULL becomes 0 through getLong. VARCHAR is read
							// as a String and NVARCHAR through getNString, and any other column
							// type aborts the query.
							if (2 == columnType ||
									-5 == columnType)
							{
								value = new Long ( rslts.getLong(i+1) );
							}
							else if (12 == columnType)
							{
								value = rslts.getString(i+1);
							}
              else if (-9 == columnType)
              {
                value = rslts.getNString(i+1);
              }
							else
							{
								// Thrown inside the try, so the catch below wraps it in
								// WTRuntimeException just like an SQL error.
								throw new Exception("No handler for columnType " + columnType  + " in SQL " + sqlToRun);
							}
							tempObj[i][rowNbr] = value;
		        }
		        rowNbr++;
		      }
		    } catch (Exception e) {
		      throw new WTRuntimeException(e);
		    } finally {
		      // Closes the result set before its statement, on failure as well as on success.
		      if (rslts != null) rslts.close();
		      if (stmt != null)
		        stmt.close();
		    }
		    return tempObj;
		}// end getResult()

	//! Delete record.
	private static boolean delete(Connection dbCon,
				      StringBuffer sqlToRun,
				      String message,
				      Long[] processId)
	throws SQLException, IOException
	{
	 // Executes one DELETE with the ids bound positionally, logging the message before and the
	 // affected row count after. The statement is closed whether or not the update succeeds; the
	 // result is always true and exceptions pass to the caller.
	 boolean retVal = true;
	 PreparedStatement stmt = null;
	   try {
		 print(message);
		 // A plain forward-only statement is enough here because no rows are read back.
		 stmt = prepareStatement(dbCon, sqlToRun);
		   for (int i = 0;	i < processId.length;	i++) {
			   stmt.setObject(i+1, processId[i]);
		   }
		   int rowCnt = stmt.executeUpdate();
		   logger.print("DeleteWfProcessSQL.deleted - " +rowCnt+" from " +sqlToRun);
	   } catch (Exception e) {
	       throw e;
	   } finally {
	       if (stmt != null)
		   stmt.close();
	   }
	   return retVal;
	}// end delete()


	//! Delete WfProcess.
	private static final void deleteProcessesBatch ( Connection dbCon, Long[] processIds, WfLogger logger, boolean originalCall )
								throws IOException
	{
	  	       // Deletes one batch of ids, each of which may be a WfProcess or a WfBlock.
	  	       // Statements run in reference order: links and work items before the assignments
	  	       // they point to, assignments before activities, nested blocks and subprocesses
	  	       // before the activities that name them, and block and process rows last. With
	  	       // originalCall false, as in recursive calls, ids that match nothing are not an
	  	       // error.
	  	       try {
	  	    	 String name 		= null;
	  	    	 // s holds the literal id list only for messages, while qMarks holds one "?" per
	  	    	 // id. For example, ids 7 and 9 give "(7,9)" and "(?,?)"; every query below embeds
	  	    	 // qMarks exactly once, so the same array binds to it.
	  	    	 String s 			= "(";
	  	    	 String qMarks 		= "(";
	  	    	 
	  	    	 for( int i = 0; i < processIds.length; i++ ) {
	  	    		if( i > 0 ) {
	  	    			s += ",";
	  	    			qMarks += ",";
	  	    		}
	  	    		s += processIds[i].toString();
	  	    		qMarks += "?";
	  	    	 }
	  	    	 s += ")";
	  	    	 qMarks += ")";	  	

	  	    	 Object[][] currProcess;
	  	    	 // Set before any print or delete so that both helpers write to this call's
	  	    	 // logger.
	  	    	 DeleteWfProcessSQL.logger = logger;

	  	    	 currProcess = getResult( processIds,
	    							dbCon,
	    							new StringBuffer("SELECT name FROM WfBlock WHERE idA2A2 IN "+qMarks))	;
	    	// Blocks are looked up first, and name ends as the name from the last returned row.
	    	// The process table is queried only when no block name was found.
	    	for( int idx = 0; idx < currProcess[0].length; idx++ ) {
	    	   	name = currProcess[0][idx].toString(); 
	    		print( "Starting deleting subelements of WfBlock \""+name+"\"");
	    		print( "------------------------------------------------------------------------------------------");
	    	}
	    	if( name == null || name.length() < 1 ){
	    		currProcess = getResult( processIds,
		    							dbCon,
		    							new StringBuffer("SELECT name FROM WfProcess WHERE idA2A2 IN "+qMarks))	;
		    	for( int idx = 0; idx < currProcess[0].length; idx++ ) {
		    	   	name = currProcess[0][idx].toString(); 
		    		print( "\n\n =========================================================================================");
		    		print( "Starting deleting subelements of WfProcess \""+name+"\"");
		    		print( "------------------------------------------------------------------------------------------");
		    	}
	    	}
	    	// For a top-level batch, ids matching neither table abort before anything is deleted.
	    	// This RuntimeException is not an SQLException, so it passes the catch below
	    	// unchanged.
	    	if( originalCall && (name == null || name.length() < 1) ) {
    			print( "No WfProcess or WfBlock exists with idA2A2 \""+s+"\"");
				throw new RuntimeException( "No WfProcess or WfBlock exists with idA2A2 \""+s+"\"");
	    	}
	    	
			// WorkItemLink rows hang off the assignments of assigned and ad hoc activities, so
			// they are removed while those assignments still exist for the subqueries to find.
			delete(dbCon,
				new StringBuffer("DELETE FROM WorkItemLink WHERE idA3A5 IN (SELECT idA2A2 FROM WfAssignment WHERE idA3A4 IN " +
						"(SELECT idA2A2 FROM WfAssignedActivity WHERE idA3parentProcessRef IN " +qMarks+" ))"),
				"Deleting from WorkItemLink for WfAssignedActivity",
				processIds);
			
			delete(dbCon,
				new StringBuffer("DELETE FROM WorkItemLink WHERE idA3A5 IN (SELECT idA2A2 FROM WfAssignment WHERE idA3A4 IN " +
						"(SELECT idA2A2 FROM WfAdHocActivity WHERE idA3parentProcessRef IN " +qMarks+" ))"),
				"Deleting from WorkItemLink for WfAdHocActivity",
				processIds);
				
			delete(dbCon,
				new StringBuffer("DELETE FROM WorkItem WHERE idA3A4 IN (SELECT idA2A2 FROM WfAssignedActivity WHERE idA3parentProcessRef IN " +
						" "+qMarks+" )"),
				"Deleting from WorkItem for WfAssignedActivity",
				processIds);
			delete(dbCon,
				new StringBuffer("DELETE FROM WorkItem WHERE idA3A4 IN (SELECT idA2A2 FROM WfAdHocActivity WHERE idA3parentProcessRef IN " +
						""+qMarks+")"),
				"Deleting from WorkItem for WfAdHocActivity",
				processIds);
			
			delete(dbCon,
					new StringBuffer("DELETE FROM ActivityAssignmentLink WHERE idA3B5 IN (SELECT idA2A2 FROM WfAssignment WHERE idA3A4 IN " +
							"(SELECT idA2A2 FROM WfAssignedActivity WHERE idA3parentProcessRef IN " +qMarks+" ))"),				
					"Deleting from ActivityAssignmentLink for WfAssignedActivity",
					processIds);
			delete(dbCon,
					new StringBuffer("DELETE FROM ActivityAssignmentLink WHERE idA3B5 IN (SELECT idA2A2 FROM WfAssignment WHERE idA3A4 IN " +
							"(SELECT idA2A2 FROM WfAdHocActivity WHERE idA3parentProcessRef IN " +qMarks+" ))"),				
					"Deleting from ActivityAssignmentLink for WfAssignedActivity",
					processIds);
							
			// Must run while the WfProcess row still exists, since the audit rows are found
			// through its wtkey.
			delete(dbCon,
				new StringBuffer("DELETE FROM WfAssignmentEventAudit WHERE processKey IN " +
						"(SELECT wtkey FROM WfProcess WHERE idA2A2 IN "+qMarks+")"),
				"Deleting from WfAssignmentEventAudit for WfProcess",
				processIds);
				
			// Assignments are removed only after their work items, work item links and activity
			// links are gone.
			delete(dbCon,
				new StringBuffer("DELETE FROM WfAssignment WHERE idA3A4 IN (SELECT idA2A2 FROM WfAssignedActivity WHERE idA3parentProcessRef IN " +
						" "+qMarks+" )"),
				"Deleting from WfAssignment for WfAssignedActivity",
				processIds);
			delete(dbCon,
				new StringBuffer("DELETE FROM WfAssignment WHERE idA3A4 IN (SELECT idA2A2 FROM WfAdHocActivity WHERE idA3parentProcessRef IN " +
						""+qMarks+")"),
				"Deleting from WfAssignment for WfAdHocActivity",
				processIds);
			delete(dbCon,
				new StringBuffer("DELETE FROM WfAssignedActivity WHERE idA3parentProcessRef IN "+qMarks+""),
				"Deleting from WfAssigedActivity",
				processIds);

			// For ad hoc activities performed by a WfBlock, the block ids in column 0 are
			// collected and deleted recursively. This happens before the WfAdHocActivity rows that
			// reveal them are removed.
			Object[][] adhocs = getResult(processIds,
										dbCon,
						                new StringBuffer("SELECT idA3performerRef from WfAdHocActivity where idA3parentProcessRef IN "+qMarks+" " +
												"AND classnamekeyperformerRef = 'wt.workflow.engine.WfBlock'"));
			ArrayList adhocList = new ArrayList();
				for(int idx=0; idx<adhocs[0].length; idx++) {
					Object value = adhocs[0][idx];
					// Values that are not numbers are skipped, and numbers are stored as Long for
					// the recursive call's array.
					if (value instanceof Number) {
						adhocList.add(( (Number) value).longValue()); 
					} 
				}
			if( !adhocList.isEmpty() ) {
				deleteProcessesBatch( dbCon, ((Long[]) adhocList.toArray(new Long[adhocList.size()])), logger, false);
			}

			delete(dbCon,
				      new StringBuffer("DELETE FROM WfAdHocActivity WHERE idA3parentProcessRef IN "+qMarks+""),
						"Deleting from WfAdHocActivity",
				processIds);
			delete(dbCon,
			      new StringBuffer("DELETE FROM WfApplicationRobot WHERE idA3parentProcessRef IN "+qMarks+""),
					"Deleting from WfApplicationRobot",
			processIds);
			delete(dbCon,
			      new StringBuffer("DELETE FROM WfConnector WHERE idA3parentProcessRef IN "+qMarks+""),
					"Deleting from WfConnector",
			processIds);
			delete(dbCon,
			      new StringBuffer("DELETE FROM WfExpressionRobot WHERE idA3parentProcessRef IN "+qMarks+""),
					"Deleting from WfExpressionRobot",
			processIds);
			delete(dbCon,
			      new StringBuffer("DELETE FROM WfExternalMethod WHERE idA3parentProcessRef IN "+qMarks+""),
					"Deleting from WfExternalMethod",
			processIds);
			delete(dbCon,
			      new StringBuffer("DELETE FROM WfInternalMethod WHERE idA3parentProcessRef IN "+qMarks+""),
					"Deleting from WfInternalMethod",
			processIds);
			// Both the process and the block variants run because any id in the batch may be
			// either kind.
			delete(dbCon,
			      new StringBuffer("DELETE FROM WfVotingEventAudit WHERE processKey IN " +
			      		"(SELECT wtkey FROM WfProcess WHERE idA2A2 IN "+qMarks+" )"),
					"Deleting from WfVotingEventAudit for WfProcess",
			processIds);
			delete(dbCon,
				new StringBuffer("DELETE FROM WfVotingEventAudit WHERE processKey IN " +
							"(SELECT wtkey FROM WfBlock WHERE idA2A2 IN "+qMarks+")"),
						"Deleting from WfVotingEventAudit for WfBlock",
			processIds);
			delete(dbCon,
			      new StringBuffer("DELETE FROM WfSynchRobot WHERE idA3parentProcessRef IN "+qMarks+""),
					"Deleting from WfSynchRobot",
			processIds);
			delete(dbCon,
			      new StringBuffer("DELETE FROM WfTimerActivity WHERE idA3parentProcessRef IN "+qMarks+""),
					"Deleting from WfTimerActivity",
			processIds);
			delete(dbCon,
			      new StringBuffer("DELETE FROM WfURLRobot WHERE idA3parentProcessRef IN"+qMarks+""),
					"Deleting from WfURLRobot",
			processIds);
			delete(dbCon,
			      new StringBuffer("DELETE FROM ProjectProxy WHERE idA3parentProcessRef IN "+qMarks+""),
					"Deleting from ProjectProxy",
			processIds);
			delete(dbCon,
			      new StringBuffer("DELETE FROM ProjectActivity WHERE idA3parentProcessRef IN "+qMarks+""),
					"Deleting from ProjectActivity",
			processIds);
			delete(dbCon,
			      new StringBuffer("DELETE FROM SummaryActivity WHERE idA3parentProcessRef IN "+qMarks+""),
					"Deleting from SummaryActivity",
			processIds);
			delete(dbCon,
			      new StringBuffer("DELETE FROM NotebookSubjectLink WHERE idA3B5 IN "+qMarks+""),
					"Deleting from NotebookSubjectLink",
			processIds);
			delete(dbCon,
			      new StringBuffer("DELETE FROM ForumSubjectLink WHERE idA3B5 IN "+qMarks+""),
					"Deleting from ForumSubjectLink",
			processIds);
			
			// Requester activities performed by a WfBlock: delete those blocks recursively
			Object[] findAdhocList = getResult(processIds,
								  dbCon,
								  new StringBuffer("SELECT idA3performerRef,idA2A2 FROM WfRequesterActivity WHERE idA3parentProcessRef IN "+qMarks+"  " +
												   "AND classnamekeyperformerRef = 'wt.workflow.engine.WfBlock'"))[0];
							
			// Only column 0, the performer id, is used; the activity's own id selected alongside
			// it is ignored.
			ArrayList deleteAdhocList = new ArrayList();
			for (int i=0; i<findAdhocList.length; i++) {
				Object value = findAdhocList[i];
				if (value instanceof Number) {
					deleteAdhocList.add( ((Number)value).longValue());
				}
			}
			if (!deleteAdhocList.isEmpty()) {
				deleteProcessesBatch( dbCon, ((Long[]) deleteAdhocList.toArray(new Long[deleteAdhocList.size()])), logger, false);
			}

				// Requester activities performed by a WfProcess: delete those processes recursively
				Object[] findProcessList = getResult(processIds,
	   dbCon,
	   new StringBuffer("SELECT idA3performerRef,idA2A2 FROM WfRequesterActivity WHERE idA3parentProcessRef IN "+qMarks+"  " +
	"AND classnamekeyperformerRef = 'wt.workflow.engine.WfProcess'"))[0];

				// Subprocesses started by requester activities are deleted in a recursive batch,
				// children included, before the requester activity rows that point to them are
				// removed.
				ArrayList deleteProcessList = new ArrayList();
			for (int i=0; i<findProcessList.length; i++) {
				Object value = findProcessList[i];
				if (value instanceof Number) {
					deleteProcessList.add( ((Number)value).longValue()); 
				}
			}

			if( !deleteProcessList.isEmpty() ) {
				deleteProcessesBatch( dbCon, ((Long[]) deleteProcessList.toArray(new Long[deleteProcessList.size()])), logger, false);
			}

			delete(dbCon,
				      new StringBuffer("DELETE FROM WfRequesterActivity WHERE idA3parentProcessRef IN "+qMarks+""),
						"Deleting from WfRequesterActivity",
				processIds);

			// Removes the ids that are blocks; for ids that are processes it deletes nothing, and
			// the next statement handles them.
			delete(dbCon,
				      new StringBuffer("DELETE FROM WfBlock WHERE idA2A2 IN "+qMarks+""),
						"Deleting from WfBlock",
				processIds);

			
			// Allow innermost object WfProcess to be deleted last
			delete(dbCon,
			      new StringBuffer("DELETE FROM WfProcess WHERE idA2A2 IN "+qMarks),
					"Deleting from WfProcess",
			processIds);

			print("\n =========================================================================================");
	       	} catch( SQLException sqle ) {
	       		// SQL errors end this batch and are rethrown unchecked; earlier deletes stay and any
	       		// commit or rollback is left to the connection's owner.
	       		sqle.printStackTrace();
	       		throw new WTRuntimeException(sqle);
	       	}
	}

	/**
	 * Splits processIds into consecutive batches of at most batchSize ids and deletes each with
	 * originalCall true, so every batch must name existing processes or blocks. All batches use
	 * the caller's connection, and nothing here commits or rolls back.
	 */
	public static final void deleteProcesses( Connection dbCon,
											Long[] processIds,
											WfLogger logger )
								throws IOException	{
		Long processId[]	= null;
		int initialRecords 	= 0;
		int idx				= 0;
		int batchIdx		= 0;
		int cnt				= 0;
		// Read from the local property with a default of 1000 and capped at 1000, which keeps each
		// IN list to at most 1000 placeholders.
		int batchSize		= WTProperties.getLocalProperties().getProperty( "wt.workflow.DeleteWfProcessSQL.batchSize", 1000 );
		if( batchSize > 1000 ) {
			batchSize		= 1000;
		}

	
		while ( idx < processIds.length ) {
			ArrayList tmpIdList 	= new ArrayList();
			for( cnt=idx; cnt < processIds.length; cnt++ ) {
				tmpIdList.add( processIds[cnt] );
				// The break test uses the absolute index, so batches end at multiples of
				// batchSize. With 2500 ids and a size of 1000, the batches cover indexes 0–999,
				// 1000–1999 and 2000–2499.
				if( (cnt+1)%batchSize == 0 ){
					break;
				}
			}
			// After a break, cnt is the batch's last index. When the loop runs off the end, cnt
			// equals the array length, and idx = length+1 still ends the while loop.
			idx = cnt+1;
			deleteProcessesBatch( dbCon, ((Long[]) tmpIdList.toArray(new Long[tmpIdList.size()])), logger, true );
		}
	}


	//! Print text.
	private static final void print(String msg) throws IOException
	{
		// Prefixes a newline so each message starts its own line in the log.
		logger.print("\n"+msg);
	}


	//!  Prepare statement.
	private static PreparedStatement prepareStatement(Connection dbCon,
													  StringBuffer sqlStmt)
	throws SQLException
	{
		return dbCon.prepareStatement(sqlStmt.toString());
	}// end prepareStatement()

	//! Get prepare statement.
	private static PreparedStatement getPrepareStatement(Connection dbCon,
								       StringBuffer sqlStmt)
	throws SQLException
	{
	// Scroll-insensitive, read-only statements let getResult call last() and beforeFirst().
	return dbCon.prepareStatement(sqlStmt.toString(),
			ResultSet.TYPE_SCROLL_INSENSITIVE,
			ResultSet.CONCUR_READ_ONLY);
	}//end getPrepareStatement()
	 
}
