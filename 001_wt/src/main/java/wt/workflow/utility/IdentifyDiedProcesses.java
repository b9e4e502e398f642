/*
 * Finds closed workflow processes that still have an activity or robot in an open state and
 * appends a report to a log file. The main method asks the method server to run Server.runUtility,
 * which switches to the administrator and calls reportObjects. That method gets every closed
 * process row from getProcesses, fetches the process's components through
 * getProcessAllExecComponents, logs each component, and flags any component whose state contains
 * OPEN. A summary of the counts and the elapsed time ends each run.
 */
package wt.workflow.utility;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectVector;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.method.MethodContext;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.pom.WTConnection;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.workflow.WfException;
import wt.workflow.engine.WfExecutionObject;
import wt.workflow.engine.WfState;
import wt.workflow.robots.WfApplicationRobot;
import wt.workflow.robots.WfExpressionRobot;
import wt.workflow.robots.WfInternalMethod;
import wt.workflow.robots.WfSynchRobot;
import wt.workflow.robots.WfTimerActivity;
import wt.workflow.robots.WfURLRobot;
import wt.workflow.work.WfAssignedActivity;

public class IdentifyDiedProcesses
{
	private static WTProperties properties = null;		
  	private static Connection connection = null;
	private static String logsDir ="";
	/**
	 * Joins id, name and state into one string per process; reportObjects splits on its first and
	 * last occurrence.
	 */
	private static String SEPERATOR = ":#&;";
	private static SimpleDateFormat sdfDate = null;
	private static String CLASSNAME = null;


static
  {
    try
    {
    	properties = WTProperties.getLocalProperties() ;
    	logsDir = properties.getLocalProperties().getProperty("wt.logs.dir");
    	// The pattern ends with a colon, so each log line's text follows the timestamp directly.
    	sdfDate = new SimpleDateFormat("E MM/dd/yy HH:mm:ss:");
		// The nested Server class, not the outer class, is what main names for the remote call,
		// since only Server implements RemoteAccess.
		CLASSNAME= IdentifyDiedProcesses.Server.class.getName();
    }
    catch (Throwable t)
    {
      	System.out.println("Exception in " + IdentifyDiedProcesses.class.getName() + " initializer");
  		t.printStackTrace(System.err);
      	throw new ExceptionInInitializerError(t);
    }
  }

	/**
	 * Runs on the method server; any failure in reportObjects is wrapped in a WTException,
	 * otherwise TRUE is returned.
	 */
	public static class Server implements RemoteAccess
	{

		public static Boolean runUtility() throws WTException
		{
			try
			{
				SessionHelper.manager.setAdministrator();
				IdentifyDiedProcesses.reportObjects();
			}
			catch(Exception e)
			{
				throw new WTException(e);
			}
            return Boolean.TRUE;
		}

	}


	public static void reportObjects()throws Exception
	{
		long l_start_time = System.currentTimeMillis();
		long totalProcesses = 0;
		long CorruptObjects = 0;
		FileWriter logfile_writer = null;
		try
		{			
			connection = ((WTConnection)MethodContext.getContext().getConnection()).getConnection();
			// Opened in append mode, so each run adds to the same IdentifyDiedProcesses.log under
			// wt.logs.dir.
			logfile_writer = new FileWriter(logsDir + File.separator +"IdentifyDiedProcesses.log", true);
			ArrayList processes = getProcesses();
			String process="";
			String idA2A2="";
			String processName="";
			String processState="";
			QueryResult qResult;
			WfExecutionObject execObj;
			for(Iterator itr=processes.iterator();itr.hasNext();)
			{
				process = (String)itr.next();
				// For "42:#&;Review:#&;CLOSED_COMPLETED_EXECUTED" this yields id 42, name Review
				// and state CLOSED_COMPLETED_EXECUTED; a name containing the separator stays whole
				// because the name runs from the first to the last occurrence.
				idA2A2 = process.substring(0,process.indexOf(SEPERATOR));
				processName = process.substring(process.indexOf(SEPERATOR)+SEPERATOR.length(), process.lastIndexOf(SEPERATOR));
				processState = process.substring(process.lastIndexOf(SEPERATOR)+SEPERATOR.length());

				logfile_writer.write("\n"+sdfDate.format(new java.util.Date())+"PROCESS IDA2A2 : "+idA2A2+", NAME : "+processName+", STATE : "+processState);				
				
				qResult = getProcessAllExecComponents(Long.valueOf(idA2A2).longValue()); 
				while(qResult.hasMoreElements())
				{
					execObj = (WfExecutionObject)qResult.nextElement();
					logfile_writer.write("\n"+sdfDate.format(new java.util.Date())+" execObject =  "+execObj.getConceptualClassname()+":"+execObj.getIdentity()+", STATE : "+execObj.getState());
					// A component counts as corrupt when its state text contains the OPEN state's
					// text, which matches any state starting with it.
					if ((execObj.getState().toString().indexOf(WfState.OPEN.toString()) != -1))
					{
						logfile_writer.write("\n"+sdfDate.format(new java.util.Date())+" CORRUPTION :: "+execObj.getPersistInfo().getObjectIdentifier()+":"+execObj.getIdentity());
						CorruptObjects=CorruptObjects+1;
					}
				}
				logfile_writer.write("\n"+sdfDate.format(new java.util.Date())+"------------------------------------------------------------------------------------------------------------------------");
				totalProcesses=totalProcesses+1;
			}
			System.out.println("Utility IdentifyDiedProcesses completed Successfully.");
		 }
		 catch(Exception e)
		 {
			// Failures are only printed, so the summary below still reports the counts reached
			// before the error.
			e.printStackTrace();
		 }		 
		 if(logfile_writer!=null)
		 {
		 logfile_writer.write("\n "+sdfDate.format(new java.util.Date())+" ======================================================================== SUMMARY ======================================================================");
		 logfile_writer.write("\n "+sdfDate.format(new java.util.Date())+" "+CorruptObjects+"  :: Corrupted out of Total Records :: "+totalProcesses);
		 logfile_writer.write("\n "+sdfDate.format(new java.util.Date())+" Time taken for IdentifyDiedProcesses = "+(System.currentTimeMillis()-l_start_time)+" ms");
		 logfile_writer.close();
		 }
	}

	  private static ObjectVector assembleAllComponent(QueryResult qr, ObjectVector ov)throws WTException
	  {
		// Adds only WfExecutionObject results to the shared vector passed in and returns that same
		// vector.
		for(Enumeration enum2 = qr.getEnumeration(); enum2.hasMoreElements();)
		{
			Object obj = enum2.nextElement();
			if(obj instanceof WfExecutionObject)
			{
				ov.addElement((WfExecutionObject)obj);
			}
		}
		return ov;
	  }

	  public static QueryResult getProcessAllExecComponents(long contextId)throws WTException
	  {
		ObjectVector ov  = new ObjectVector();
		try
		{
			// Components are collected from these seven classes only; any other execution object
			// type under the process is not checked.
			ov = assembleAllComponent(getProcessExecComponent(contextId, WfAssignedActivity.class), ov);
			ov = assembleAllComponent(getProcessExecComponent(contextId, WfExpressionRobot.class), ov);
			ov = assembleAllComponent(getProcessExecComponent(contextId, WfApplicationRobot.class), ov);
			ov = assembleAllComponent(getProcessExecComponent(contextId, WfInternalMethod.class), ov);
			ov = assembleAllComponent(getProcessExecComponent(contextId, WfSynchRobot.class), ov);
			ov = assembleAllComponent(getProcessExecComponent(contextId, WfTimerActivity.class), ov);
			ov = assembleAllComponent(getProcessExecComponent(contextId, WfURLRobot.class), ov);
		}
		catch(QueryException qex2)
		{
			// Query errors are rethrown as a WfException, so one bad class aborts the collection
			// for this process.
			throw new WfException(qex2, null);
		}
		return new QueryResult(ov);
	  }

	  private static QueryResult getProcessExecComponent(long process_oid, Class componentClass)throws WTException
	  {
		QuerySpec qs = new QuerySpec(componentClass);
		qs.setAdvancedQueryEnabled(true);
		// Matches components whose parent process key equals an identifier built from the given
		// object id.
		qs.appendWhere(new SearchCondition(componentClass, "parentProcessRef.key", "=", new ObjectIdentifier(componentClass,process_oid)));
		return PersistenceServerHelper.manager.query(qs);
	}

	private static ArrayList getProcesses()throws WTException, WTPropertyVetoException, Exception
	{
		Statement statement = null;
		ResultSet resultSet = null;

		String query ="";
		String idA2A2 ="";
		String processName="";
		String processState="";
		ArrayList processDetails = new ArrayList();

		if (query != null)
		{
			  connection = ((WTConnection)MethodContext.getContext().getConnection()).getConnection();
			  // The prefix match picks up every closed state of a process.
			  query = "SELECT idA2A2,name,state from WfProcess where state like 'CLOSED_%'";
			  statement = connection.createStatement();
			  resultSet = statement.executeQuery(query);
			  while(resultSet !=null && resultSet.next())
			  {
				  try
				  {
					  idA2A2 = resultSet.getString("idA2A2");
					  processName = resultSet.getString("name");
					  processState = resultSet.getString("state");

					  processDetails.add(idA2A2+SEPERATOR+processName+SEPERATOR+processState);
				  }
				  catch(SQLException sqle)
				  {
					  // A row that fails to read is printed and left out, and the remaining rows
					  // are still collected.
					  sqle.printStackTrace();
				  }
			}
			resultSet.close();
			resultSet=null;
			statement.close();			
		 }
		 return processDetails;
	}

	public static void main(String[] p)
    {
		try
		{
			System.out.println("\n You must login as a user from the Administrator group.");
			// Runs Server.runUtility on the method server with no arguments; its Boolean result is
			// ignored.
			RemoteMethodServer.getDefault().invoke("runUtility", CLASSNAME, null, null, null);
			System.out.println("\n You are successfully logged in. ");
		}
		catch (Exception e)
		{
			System.out.println("\n Exception : IdentifyDiedProcesses failed with following stacktrace :: ");
			e.printStackTrace();
		}
		// The process exits with status 0 whether or not the remote call succeeded.
		System.exit(0);
    }

}
