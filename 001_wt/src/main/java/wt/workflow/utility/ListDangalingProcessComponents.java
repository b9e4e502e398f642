/*
 * Reports every workflow process whose stored state matches the SQL pattern OPEN_% along with each
 * of its execution components and their states, appending the lines to
 * ListDangalingProcessComponents.log in the wt.logs.dir directory. main asks the method server to
 * run Server.runUtility, which takes administrator rights and calls reportObjects. reportObjects
 * reads the open processes with raw SQL in getProcesses. For each process,
 * getProcessAllExecComponents runs one query per component class and merges the results. A process
 * whose components are all closed is flagged as corrupted, and the flagged and total counts go
 * into a closing summary.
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
import java.util.Date;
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

/**
 * 
 * This utility "ListDangalingProcessComponents" - is used to list the Process Components (i.e. Execution objects) of the processes in an OPEN state,
 * and to report the processes whose execution objects are all closed.
 * This utility should be run as Administrator
 * This will write the Process Components and their states to a LOG file.
 * it will not update the process to a CLOSED state.
 * 
 */
public class ListDangalingProcessComponents {
	
	private static WTProperties properties= null;
	/**
	 * Shared JDBC connection, taken from the current MethodContext by reportObjects and again by
	 * getProcesses, so it only exists during a method-server call.
	 */
	private static Connection conn = null;
	private static String logsDir = "";
	/**
	 * Joins id, name and state into one string in getProcesses and splits them again in
	 * reportObjects; the id is cut at the first occurrence and the state after the last, so a name
	 * that itself contains this text still comes out whole.
	 */
	private static String SEPERATOR = ":#&;";
	/**
	 * Prefix for each log line: weekday, date and time, ending with a colon.
	 */
	static SimpleDateFormat sdfDate = null;
	/**
	 * Binary name of the nested Server class, e.g.
	 * wt.workflow.utility.ListDangalingProcessComponents$Server, which main passes to the method
	 * server as the target of runUtility.
	 */
	private static String CLASSNAME 		= null;

	
	static {
		// Any failure here becomes an ExceptionInInitializerError, so the class cannot be used at
		// all if the properties cannot be read.
		try {
			
		    // Obtain WT properties for later use.
			 properties = WTProperties.getLocalProperties();
			logsDir= properties.getProperty("wt.logs.dir");
		    // Obtain simple date format for any debugging messages
			sdfDate = new SimpleDateFormat("E MM/dd/yy HH:mm:ss:");
		    // Obtain classname.
			CLASSNAME = Server.class.getName();
		} catch (Throwable t) {
			System.out.println("Exception in " + ListDangalingProcessComponents.class.getName()
							+ " initializer");
			t.printStackTrace(System.err);
			throw new ExceptionInInitializerError(t);
		}
	}
	
	/**
	 * Server - Expose Static methods through a Server Instance.
	 * 
	 */
	public static class Server implements RemoteAccess {

		/**
		 * Called by name from main through RemoteMethodServer; any exception that escapes
		 * reportObjects is wrapped in a WTException and sent back to the caller, otherwise TRUE is
		 * returned.
		 */
		public static Boolean runUtility() throws WTException {
			try {
				// Set Administrator privileges.
				SessionHelper.manager.setAdministrator();
				reportObjects();
			} catch (Exception exception) {
				throw new WTException(exception);
			}
			return Boolean.TRUE;
		}
	}
	
	/**
	 * Identify the Process Components of the Open Processes, Log it to a Log file
	 * @throws Exception 
	 */
	public static void reportObjects() throws Exception {
		long startTimeMillis = System.currentTimeMillis();
		// CorruptedIN counts processes whose components are all closed; TotalRecordsIN counts
		// processes whose log block was finished.
		long CorruptedIN=0;
		long TotalRecordsIN=0;
		FileWriter fileWriter = null;
		try {
			conn = (((WTConnection)MethodContext.getContext().getConnection()).getConnection());
			 // Opened in append mode, so each run adds to the end of the existing log.
			 fileWriter = new FileWriter(logsDir+File.separator+"ListDangalingProcessComponents.log" , true);
			 
			// Iterate through the Open Processes.
			ArrayList redList = getProcesses();
			Iterator itr=redList.iterator();
			while(itr.hasNext()) {
				// Each entry looks like "12345:#&;My Process:#&;OPEN_RUNNING", which splits into
				// id 12345, name My Process and state OPEN_RUNNING.
				String StrIn=(String)itr.next();
				String obj_id =StrIn.substring(0,StrIn.indexOf(SEPERATOR));
				String ProcessName =StrIn.substring(StrIn.indexOf(SEPERATOR)+SEPERATOR.length(),StrIn.lastIndexOf(SEPERATOR));
				String ProcessState=StrIn.substring(StrIn.lastIndexOf(SEPERATOR)+SEPERATOR.length());
				fileWriter.write("\n"+sdfDate.format(new Date())+"PROCESS NAME : "+ProcessName +", STATE : "+ProcessState);
				
				QueryResult qr = getProcessAllExecComponents(Long.valueOf(obj_id));
				
				// The size is taken before enumerating, so it is the full number of components
				// merged for this process.
				int cnt=qr.size();
				int streamlineallCount=0;
				
				while (qr.hasMoreElements()) {
					 WfExecutionObject exe = (WfExecutionObject) qr.nextElement();
					fileWriter.write("\n"+sdfDate.format(new Date())+" execObject =  "+exe.getConceptualClassname()+":"+ exe.getIdentity()+", STATE : "+exe.getState()); 
					
					// Matches on substring, so any state whose text contains the text of
					// WfState.CLOSED counts as closed.
					if(exe.getState().toString().indexOf(WfState.CLOSED.toString())!= -1 )
						streamlineallCount++;	
				}
				
				// A process with no components is never flagged; with 3 components it is flagged
				// only when all 3 are closed, not when 2 are.
				if(cnt != 0 && cnt ==streamlineallCount ){
					CorruptedIN++;
					fileWriter.write("\n"+sdfDate.format(new Date())+"CORRUPTION :: Please set process state manually as all execution objects of this process are completed.    ---------");
				}
				fileWriter.write("\n"+sdfDate.format(new Date())+"------------------------------------------------------------------------------------------------------------------------");				
				// Incremented only after the whole block is written, so a process whose handling
				// throws is left out of the total.
				TotalRecordsIN++;
			}
			System.out.println("Utility ListDangalingProcessComponents completed Successfully.");

		} catch (Exception e) {
				e.printStackTrace();
		}
		// fileWriter is null only when opening the log failed, in which case no summary is
		// written.
		if(fileWriter!= null){
			fileWriter.write("\n"+sdfDate.format(new Date())+" ======================================================================== SUMMARY ======================================================================");
			fileWriter.write("\n"+sdfDate.format(new Date())+" "+ CorruptedIN +"  :: Corrupted out of Total Records :: "+ TotalRecordsIN );
			fileWriter.write("\n"+sdfDate.format(new Date())+" Time taken for ListDangalingProcessComponents = "+(System.currentTimeMillis()-startTimeMillis) +" ms");
			fileWriter.close();
		}
	}
	

	/** returns all the components (work items, robots, timer activities) of a WFProcess. */
	public static QueryResult getProcessAllExecComponents(long processObjId) throws WTException {
		// The one vector that collects every component; assembleAllComponent appends to it and
		// returns it, so assembledVector always refers to this same object.
		ObjectVector retVal = new ObjectVector();
		QueryResult qr;
		ObjectVector assembledVector;
		
		try {
			// One query per component class; this order sets the log order: assigned activities
			// first, then the robots, the timer activities and the URL robots last.
			qr = getProcessExecComponent(processObjId, WfAssignedActivity.class);
			assembledVector= assembleAllComponent(qr,  retVal);
			qr = getProcessExecComponent(processObjId, WfExpressionRobot.class);
			assembledVector= assembleAllComponent(qr, assembledVector);
			qr = getProcessExecComponent(processObjId, WfApplicationRobot.class);
			assembledVector= assembleAllComponent(qr, assembledVector);
			qr = getProcessExecComponent(processObjId, WfInternalMethod.class);
			assembledVector= assembleAllComponent(qr, assembledVector);
			qr = getProcessExecComponent(processObjId,WfSynchRobot.class);
			assembledVector= assembleAllComponent(qr, assembledVector);
			qr = getProcessExecComponent(processObjId, WfTimerActivity.class);
			assembledVector= assembleAllComponent(qr, assembledVector);
			qr = getProcessExecComponent(processObjId, WfURLRobot.class);
			assembledVector= assembleAllComponent(qr, assembledVector);
			
			qr = new QueryResult(assembledVector);
			return qr;
		} catch (QueryException qe) {
			throw new WfException(qe, null);
		}
		
	}

	/**
	 * Appends just the WfExecutionObject elements of qr to the given vector and returns that same
	 * vector.
	 */
	private static ObjectVector assembleAllComponent(QueryResult qr, ObjectVector assembleAllWFExeComponentsVector)throws WTException {
		Object obj;
		for (Enumeration enumn = qr.getEnumeration(); enumn.hasMoreElements();) {
			obj = enumn.nextElement();
			if ((obj instanceof WfExecutionObject))
				assembleAllWFExeComponentsVector.addElement((WfExecutionObject)obj);
		}
		return assembleAllWFExeComponentsVector;
	}

	/**fetch the objects of a single WfExecutionObject subclass that belong to the given process.  */
	private static QueryResult getProcessExecComponent(long processObjId, Class classToSearch) throws WTException {
	
		QuerySpec qs = null;
		QueryResult qr;

		qs = new QuerySpec(classToSearch);
		qs.setAdvancedQueryEnabled(true);
		
		// Restricts the query to objects of classToSearch whose parent process reference points at
		// the given process id.
		qs.appendWhere(new SearchCondition(classToSearch, "parentProcessRef.key", "=", 
				new ObjectIdentifier(classToSearch,processObjId)));
		qr = PersistenceServerHelper.manager.query(qs);
		return qr;
	}

	/**fetch OPEN state process details */
	private static ArrayList getProcesses() throws WTException, WTPropertyVetoException, Exception  {
		
		// Declaration.
		Object[] idA2A2=null,  name=null, state=null;
		Statement stmt=null;
		String SQL = "";
		ResultSet rs=null; 
		String plantStr="";
		String processName="";
		String objClass="";
		ArrayList redList = new ArrayList();
			
		if(plantStr != null ){
			conn = (((WTConnection)MethodContext.getContext().getConnection()).getConnection());
			// Plain SQL on the WfProcess table; in LIKE the underscore matches any single
			// character, so 'OPEN_%' takes states starting with OPEN followed by at least one more
			// character.
			SQL = "SELECT idA2A2,name,state from " +"WfProcess" + " where state like 'OPEN_%'" ;

			stmt = conn.createStatement();
			rs = stmt.executeQuery(SQL);
			
			while (rs != null && rs.next()) {
				try {
					String Bidid = rs.getString("idA2A2") ;
					String Bname = rs.getString("name") ;
					String Bstate = rs.getString("state") ;
					
					// String.valueOf turns a null column into the text "null", so a missing value
					// still yields three parts.
					redList.add(String.valueOf(Bidid)+SEPERATOR+String.valueOf(Bname)+SEPERATOR+String.valueOf(Bstate));
					} 
				catch (SQLException sqlex) {
					sqlex.printStackTrace();
					}
				}
			rs.close();
			stmt.close();
			
		}
	return redList;
	}
	
	/** Entry point: invokes the utility on the method server. */
		public static void main(String[] args) {
		try {
			
			// This is required to login the user from the Administrator group.
			System.out.println("\n You must login as a user from the Administrator group.");
			//Invoke the Server
			RemoteMethodServer.getDefault().invoke("runUtility",CLASSNAME,null,null,null);
			System.out.println("\n You are successfully logged in. ");

		} catch( Exception e ) {
			System.out.println("\n Exception : ListDangalingProcessComponents failed with following stacktrace :: ");
			e.printStackTrace();
		}
		System.exit(0);
	}
}
