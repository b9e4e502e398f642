/*
 * Removes principals from process routing teams when they are not members of the owning project's
 * team. main asks the method server to run Server.cleanProjects, which calls performTask. That
 * method walks every Project2 inside one transaction, and for each project reads the container
 * team's members. For each WfProcess in the project it reads the Team held in the
 * PJL_Distribution_List process variable and deletes every outside principal from all roles of
 * that team. Progress and a summary are appended to a log file under the configured logs
 * directory; the static fields set in the initializer are shared by all these steps.
 */
package wt.workflow.engine;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.inf.team.ContainerTeam;
import wt.method.MethodContext;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.org.WTPrincipalReference;
import wt.pds.StatementSpec;
import wt.pom.Transaction;
import wt.pom.WTConnection;
import wt.project.Role;
import wt.projmgmt.admin.Project2;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.team.Team;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 *  This utility removes users who are not members of the project team from the routing team
 *  of every WfProcess in each project.
 */
public class CleanupInvalidProjectMembers {

	/**
	 * Set once in the static initializer; performTask reads the logs directory and date format
	 * from these fields, so the class is unusable if that block failed.
	 */
	private static WTProperties properties;
	private static Connection connection = null;
	private static String logsDir = "";
	static SimpleDateFormat sdfDate = null;
	private static final String ROUTING_DISLIST_VAR_NAME = "PJL_Distribution_List";
	/**
	 * Final, so it must be assigned in the static block; it defaults to true when the property is
	 * absent.
	 */
	private static final boolean PRESERVE_ROLE;

	
	
	
	static {
		/**
		 * Initialize properties file.
		 */
		try {
			properties = WTProperties.getLocalProperties();		
			logsDir = WTProperties.getLocalProperties().getProperty("wt.logs.dir");
			sdfDate = new SimpleDateFormat("E MM/dd/yy HH:mm:ss:");
			PRESERVE_ROLE= properties.getProperty("wt.team.preserveRole", true);
			
			
		} catch (Throwable initError) {
			System.out.println("Exception in " + CleanupInvalidProjectMembers.class.getName()+ " initializer");
			initError.printStackTrace(System.err);
			// Any failure while reading properties becomes an ExceptionInInitializerError, which
			// makes every later use of the class fail.
			throw new ExceptionInInitializerError(initError);
		}
	}

	/**
	 * Server method to invoke on main method
	 */
	public static class Server implements RemoteAccess {

		/**
		 * Entry point run on the method server; returns TRUE when performTask finishes and wraps
		 * any exception in a WTException so the caller sees one type.
		 */
		public static Boolean cleanProjects() throws WTException {

			try {
				performTask();
			} catch (Exception e) {
				throw new WTException(e);
			}

			return (Boolean.TRUE);
		}
	}

	/**
	 * Perform Task
	 * @throws WTException
	 * @throws IOException
	 * @throws SQLException
	 * @throws Exception
	 */
	public static void performTask() throws WTException, IOException, SQLException, Exception {
		long start = System.currentTimeMillis();
		long successCount = 0;
		long failCount = 0;
		FileWriter logger = null;
		String WfProcessOID ="";
		
		
		// The raw JDBC connection is only used here to log the database URL.
		connection = ((WTConnection) MethodContext.getContext().getConnection()).getConnection();
		// Built once per run, so every log line carries the run's start time, with a leading
		// newline, rather than the time of that entry.
		String timestamp = "\n" + sdfDate.format(new Date());
	
		// Opens in append mode, so repeated runs add to the same CleanupInvalidProjectMembers.log.
		logger = new FileWriter(logsDir + File.separator+ "CleanupInvalidProjectMembers.log", true);
		logger.write("\n " + timestamp+ " : : : : Got connection  : : : : : To :: "  + connection.getMetaData().getURL());
	
		/**
		 *  Iterate over all the Projects 
		 */
		StatementSpec qsProject = new QuerySpec(Project2.class);
		qsProject.setAdvancedQueryEnabled(false);
		QueryResult qResultProjects = PersistenceHelper.manager.find(qsProject);
		Enumeration projectsEnum = qResultProjects.getEnumeration();
	
		Transaction trx = new Transaction();
		try {
			// One transaction covers all projects, so their changes are committed together after
			// the loop.
			trx.start();
			while (projectsEnum.hasMoreElements())
			{
				try {

					Project2 project = (Project2) projectsEnum.nextElement();
					ContainerTeam containerTeam = (ContainerTeam) project.getContainerTeamReference().getObject();
					logger.write("\n " + timestamp+ " -------------------------------- Project :: " + project);
					logger.write("\n " + timestamp+ " ------------------- ContainerTeam :: " + containerTeam.getAllMembers());
					
					// The keys of the all-members map form the project membership set that routing
					// team entries are checked against.
					Set EPLMMembers = containerTeam.getAllMembers().keySet();
					
					QueryResult qrWfProcess = getAllProcessesInProject(project);
					Enumeration processes = qrWfProcess.getEnumeration();
					while (processes.hasMoreElements()) {
						WfProcess process = (WfProcess) processes.nextElement();
						logger.write("\n " + timestamp+ " ---- Processing WfProcess :: " + process.getName());
						
						/**
						 * Get Process context
						 */
						ProcessData context = process.getContext();
						if (context == null) {continue;}
						
						// get the PJL_Distribution_List variable
						WfVariable distListVariable = context.getVariable(ROUTING_DISLIST_VAR_NAME);
						// Processes without a context or without the distribution list variable
						// are skipped; a value that is not a Team is skipped as well.
						if (distListVariable == null) {continue;}
						Object value = distListVariable.getValue();
						if (value instanceof Team) {
							Team routingTeam =((Team) value);
							logger.write("\n " + timestamp+ " ---- RoutingTeam :: " + routingTeam );
							
							/**
							 * Create Set of Routing team members 
							 */
							Set RoutingTeamMembers = new HashSet(routingTeam.getMembers());
							
							
							/**
							 * Compare routing team members with Project members and get the external users not included in Project team
							 * then remove them from roleprincipalmap
							 */
							
							if(EPLMMembers !=null && RoutingTeamMembers !=null ){
								Iterator<WTPrincipalReference> itrRoutingTeamMembers = RoutingTeamMembers.iterator();
								while(itrRoutingTeamMembers.hasNext()){
									WTPrincipalReference princRef = itrRoutingTeamMembers.next();
									// A routing member counts as outside when its principal
									// reference is not a key of the project members map.
									if(!EPLMMembers.contains(princRef)){
										
										/**
										 *   Delete external user not included in the project from all roles of the routing team
										 */
										
										logger.write("\n " + timestamp+ " ---- External user found... Update team's roleprincipalmap...");
										// The principal is removed from every role in the team's
										// role map, not only from the roles it actually holds.
										Set<Role> roles = routingTeam.getRolePrincipalMap().keySet();
										Iterator iterroles = roles.iterator();
										while(iterroles.hasNext()){
											Role r = (Role) iterroles.next();
											routingTeam.deletePrincipalTarget(r, princRef.getPrincipal());// delete user from all roles
											logger.write("\n " + timestamp+ " ---- Deleting user : "+princRef +"  from Role : "+r );
										}
										
										
										logger.write("\n " + timestamp+ " ---- Team updated successfully.");
										
									}
								}
							}
						}
					}
					// Counts projects, not processes; a project is a success only when all of its
					// processes were handled without an exception.
					successCount++;
				} catch (Exception e) {
					logger.write("\n " + timestamp+ "   ERROR while processing: Exception Trace follows ");
					logger.write("\n " + timestamp
									+ " ======================================================================================================================================================");
					failCount ++;
					e.printStackTrace();
				
				}
			}
			trx.commit();
			trx = null;
		} finally {
			// Rollback happens only when an exception escapes the loop, for example from a log
			// write or from the project enumeration.
			if (trx != null) {
				trx.rollback();
			}
		}
		logger.write("\n " + timestamp+ " ======================================================================== SUMMARY ======================================================================");
		// Example: 2 failed projects and 8 successful ones log "2 :: Corrupted out of Total
		// Records :: 10".
		logger.write("\n " + timestamp + " " +failCount+ "  :: Corrupted out of Total Records :: " + (failCount+successCount));
		logger.write("\n " + timestamp+ " Time taken for utilty  = " +(System.currentTimeMillis() - start) +" ms");

		logger.close();
		
		
		}
	
	
	
	
	
	private static QueryResult getAllProcessesInProject(	Project2 proj) throws WTException, WTPropertyVetoException {

		// Selects WfProcess rows only, without subclasses, whose container reference key equals
		// the project's object identifier; index 0 refers to the single class in the spec.
		QuerySpec qsProcesses = new QuerySpec(WfProcess.class);
		qsProcesses.setAdvancedQueryEnabled(false);
		qsProcesses.setDescendantQuery(false);
		ClassAttribute containerAttr = new ClassAttribute(WfProcess.class, "containerReference.key.id");
		SearchCondition containerCond = new SearchCondition(WfProcess.class, "containerReference.key", "=", proj.getPersistInfo().getObjectIdentifier());
		qsProcesses.appendWhere(containerCond, 0);
		return PersistenceHelper.manager.find(qsProcesses);
		
		
	}	
	
	
	
	
	
	/**
	 * Calls cleanProjects on the nested Server class with no arguments; the process always exits
	 * with status 0, even after an exception.
	 */
	public static void main(String args[]) {
		try {
			System.out.println("\n You must login as a user from the Administrator group.");
			RemoteMethodServer.getDefault().invoke("cleanProjects", "wt.workflow.engine.CleanupInvalidProjectMembers$Server", null, null, null);
			System.out.println("\n You are successfully logged in. ");
		} catch (Exception e) {
			System.out.println("\n Exception : CleanupInvalidProjectMembers failed with following stacktrace :: ");
			e.printStackTrace();
		}
		System.exit(0);		
	}
}
