/*
 * Finds workflow processes that are still OPEN_RUNNING although an END connector of theirs is
 * ENABLED, then either logs them (report mode) or moves each one to completed (execute mode). main
 * runs the work in the method server, either directly or through a remote call to Server, which
 * checks for an administrator and then calls doAction. doAction reads a properties file and
 * validates the mode. It then resolves the search container, and only after that validates the
 * template name, because that lookup needs the container. The three fields carry these settings
 * into getAffectedProcesses, whose query drives both report and repair.
 */
package wt.workflow.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.utility.UtilityLogger;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.pds.StatementSpec;
import wt.pom.PersistenceException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.definer.WfProcessDefinition;
import wt.workflow.definer.WfProcessTemplate;
import wt.workflow.definer.WfProcessTemplateMaster;
import wt.workflow.engine.WfConnector;
import wt.workflow.engine.WfProcess;
import wt.workflow.engine.WfTransition;

public class CompleteRunningProcessesWithMultiplePathsToEnd {
	
	protected UtilityLogger logger = null;
	/**
	 * Defaults to report. processExecutionMode overwrites it with the trimmed value from the
	 * properties file.
	 */
	private String mode = "report";
	/**
	 * An empty string means no template filter. It is set only after processWFTemplateName has
	 * found a matching template; the local of the same name in doAction does not change it.
	 */
	private String wfTemplateName = "";
	/**
	 * Set in doAction before the template lookup. When it is non-null, the query is limited to
	 * template masters in this container.
	 */
	private WTContainerRef containerRef = null;
	
	public CompleteRunningProcessesWithMultiplePathsToEnd(){
		logger = new UtilityLogger();
    }
    
    public static class Server implements RemoteAccess {
        public static void serveRemoteCall() throws WTException {
            try {
            	CompleteRunningProcessesWithMultiplePathsToEnd wfProcessCorrectionUtility = new CompleteRunningProcessesWithMultiplePathsToEnd();
    			//Check if the logged in user is Administrator 
    			WorkflowTemplateCheckIn.Server.	_server_checkAdminUser();
    			//run the rest of the session with administrator privileges
    			SessionHelper.manager.setAdministrator();
    			wfProcessCorrectionUtility.doAction();
            } catch(Exception e) {
                // Exceptions are printed and not rethrown, so a remote caller returns normally
                // even when the utility fails.
                e.printStackTrace();
            }
        }
    }
    
    private void doAction() throws WTException, IOException {
		try {
			
			Properties property = getPropertiesFile();
			WTContainerRef orgRef = null;
			
			
			String uMode = property.getProperty("mode");
			String wfTemplateName = property.getProperty("WorkFlowTemplateName");
			String organizationName = property.getProperty("organizationName");
			String containerClass = property.getProperty("containerClass");
			String containerName = property.getProperty("containerName");
			
			// Used only to name the log, so an invalid mode still gets its own log before
			// validation rejects it.
			String todaysMode = mode;
			if (uMode != null && !"".equals(uMode)) {
				todaysMode = uMode;
			}
			
			logger.startLogging("CompleteRunningProcessesWithMultiplePathsToEnd_"+todaysMode);
			System.out.println("CompleteRunningProcessesWithMultiplePathsToEnd : Starting utility");
			logger.output("----------- Utility input parameters ----------- ");
			logger.output("mode = " + uMode);
			logger.output("Workflow Template Name = " + wfTemplateName);
			logger.output("organizationName = " + organizationName);
			logger.output("containerClass = " + containerClass);
			logger.output("containerName = " + containerName);
			logger.output("------------------------------------------------ ");
			
			if(!processExecutionMode(uMode)){
				System.out.println("CompleteRunningProcessesWithMultiplePathsToEnd : Exiting from the utility");
				return;
			}
			
			// A null organization leaves orgRef null, which selects the site (exchange) container
			// below. A bad name aborts the run.
			if (organizationName != null){
				try {
					orgRef = WTContainerHelper.service.getByPath("/wt.inf.container.OrgContainer=" + organizationName);
				} catch (Exception e) {
					logger.output("ERROR: Invalid Organization name specified."
							+ organizationName);
					throw new WTException(e);
				}
			}

			// Example: organizationName=Org1, containerClass=wt.pdmlink.PDMLinkProduct,
			// containerName=P1 gives the path
			// "/wt.inf.container.OrgContainer=Org1/wt.pdmlink.PDMLinkProduct=P1". Without the
			// organization, containerClass and containerName are ignored. With the organization
			// and only one of the two, the organization container is used.
			if (orgRef == null) {
				containerRef = WTContainerHelper.service.getExchangeRef();
				System.out
						.println("CompleteRunningProcessesWithMultiplePathsToEnd : Using Site Container for Searching........");
			} else if (containerName != null && containerClass != null) {
				try {
					containerRef = (WTContainerRef) (WTContainerHelper.service
							.getByPath("/wt.inf.container.OrgContainer="
									+ organizationName + "/" + containerClass
									+ "=" + containerName));
					System.out.println("CompleteRunningProcessesWithMultiplePathsToEnd : Using " + (containerRef == null ? null : containerRef.getName()) + " "
							+ "Container");
				} catch (Exception e) {
					logger.output("ERROR: Invalid Container Name specified "
							+ containerName + "or Container Class specified "
							+ containerClass);
					throw new WTException(e);
				}
			} else {
				containerRef = orgRef;
				logger.output("Using Org Container for Searching........");
			}

			// Must run after containerRef is set, since the template definition is looked up in
			// that container.
			if(!processWFTemplateName(wfTemplateName)){
				System.out.println("CompleteRunningProcessesWithMultiplePathsToEnd : Exiting from the utility");
				return;
			}

			System.out.println("CompleteRunningProcessesWithMultiplePathsToEnd : ------------------------------------------------ ");
			System.out.println("CompleteRunningProcessesWithMultiplePathsToEnd : ----------- Utility input parameters ----------- ");
			System.out.println("CompleteRunningProcessesWithMultiplePathsToEnd : mode = " + uMode);
			System.out.println("CompleteRunningProcessesWithMultiplePathsToEnd : Workflow Template Name = " + wfTemplateName);
			System.out.println("CompleteRunningProcessesWithMultiplePathsToEnd : Container searching in = " + containerRef);
			System.out.println("CompleteRunningProcessesWithMultiplePathsToEnd : ------------------------------------------------ ");
			
			execute();

		} catch (Exception e) {
			logger.output("ERROR: Error in doAction()" + e);
			throw new WTException(e);
		} finally {
			System.out.println("CompleteRunningProcessesWithMultiplePathsToEnd : Utility processing is completed.");
			logger.stopLogging();
		}
	}
    
    private void execute() throws SQLException, IOException, PersistenceException, Exception{
		try {
			// A case-insensitive match, so a mode stored as "Execute" still repairs. Anything else
			// reports.
			if ("execute".equalsIgnoreCase(mode)) { // check the utility mode and call corresponding method
				repairAffectedProcesses();
			} else {
				report();
			}
		} catch (Exception e) {
			logger.output("Error in execution..." + e.getMessage());
			throw new Exception(e);
		}
	}
    
    private void report() throws SQLException, IOException, PersistenceException, Exception {
 	 	System.out.println("CompleteRunningProcessesWithMultiplePathsToEnd : Entering in report()");

		WfProcess wfProcess = null;
		Object currentValue = null;

		QueryResult queryResult = getAffectedProcesses();
		
		if(queryResult != null && queryResult.hasMoreElements()){
			logger.output("Following workflow processes are in running state where workflow process has reached to END.");
			logger.output("================================================================================");
			logger.output("Process ID(ida2a2)" + "\t\t" + "Process State" + "\t\t" + "Process Name");
			logger.output("================================================================================");
			while (queryResult.hasMoreElements()) {
				currentValue = null;
				// Only WfProcess is selected, so each row's first element is the process. A
				// process with several matching END connectors can come back once per connector
				// from the join.
				Object obj[] = (Object[]) queryResult.nextElement();
				currentValue = obj[0];
				if (currentValue != null && currentValue instanceof WfProcess) {
					wfProcess = (WfProcess) currentValue;
					logger.output(wfProcess.getPersistInfo().getObjectIdentifier()
							.getId()
							+ "\t\t"
							+ "\t\t"
							+ wfProcess.getState()
							+ "\t\t" + wfProcess.getName());
				}
			}
			logger.output("================================================================================");
		}else{
			logger.output("No eligible workflow processes found.");
		}
		System.out.println("CompleteRunningProcessesWithMultiplePathsToEnd : Leaving from report()");
		
 	}
    
    private void repairAffectedProcesses() throws SQLException, IOException, PersistenceException, Exception{
    	System.out.println("CompleteRunningProcessesWithMultiplePathsToEnd : Entering in repairAffectedProcesses()");

		WfProcess wfProcess = null;
		Object currentValue = null;

		QueryResult queryResult = getAffectedProcesses();
		
		if(queryResult != null && queryResult.hasMoreElements()){
			logger.output("Following workflow processes are in running state where workflow process has reached to END. Completing these processes.");
			logger.output("================================================================================");
			logger.output("Process ID(ida2a2)       Process State       Process Name");
			logger.output("================================================================================");
			while (queryResult.hasMoreElements()) {
				wfProcess = null;
				boolean flag = false;
				WfProcess processObj = null;
				currentValue = null;
				Object obj[] = (Object[]) queryResult.nextElement();
				currentValue = obj[0];
				if (currentValue != null && currentValue instanceof WfProcess) {
					wfProcess = (WfProcess) currentValue;
				}
				logger.output(wfProcess.getPersistInfo().getObjectIdentifier().getId()
								+ "\t\t" + "\t\t"
								+ wfProcess.getState() + "\t\t" + wfProcess.getName());
				System.out.println("CompleteRunningProcessesWithMultiplePathsToEnd : Processing Process ID(ida2a2): " + wfProcess.getPersistInfo()
						.getObjectIdentifier().getId() + " with Process name: " + wfProcess.getName());
				// Each process is completed separately; a failure is logged and the loop moves on
				// to the next row.
				try {
					//changing state
					processObj = (WfProcess) wfProcess.changeState(WfTransition.COMPLETE);
				} catch (Exception e) {
					logger.output("Exception raised for process :" + wfProcess.getIdentity() + " and state is : " + wfProcess.getState());
					e.printStackTrace();
					flag = true;
				}
				// processObj is only assigned when changeState succeeds, so the flag guards its
				// use.
				if (!flag) {
					// report the new state
					System.out
							.println("CompleteRunningProcessesWithMultiplePathsToEnd : Successfully updated process to state : "
									+ processObj.getState());

				}
			
			}
			logger.output("================================================================================");
		}else{
			logger.output("No eligible workflow processes found.");
		}
		System.out.println("CompleteRunningProcessesWithMultiplePathsToEnd : Leaving from repairAffectedProcesses()");
 	}
    
    private QueryResult getAffectedProcesses() throws SQLException, IOException,
	PersistenceException, Exception {

		// Only WfProcess is selected; the template, master and connector classes are in the FROM
		// list only so they can be joined and filtered.
		QuerySpec querySpec = new QuerySpec();
		int WfProcessIndex = querySpec.appendClassList(WfProcess.class, true);
		int WfProcessTemplateIndex = querySpec.appendClassList(
				WfProcessTemplate.class, false);
		int WfProcessTemplateMasterIndex = querySpec.appendClassList(
				WfProcessTemplateMaster.class, false);
		int WfConnectorIndex = querySpec.appendClassList(WfConnector.class,
				false);

		// Each row needs an ENABLED END connector whose parent is the process, and the process
		// must be OPEN_RUNNING.
		querySpec.appendWhere(new SearchCondition(WfConnector.class, "state",
				"=", "ENABLED"), new int[] { WfConnectorIndex });
		querySpec.appendAnd();
		querySpec.appendWhere(new SearchCondition(WfConnector.class,
				"connectorType", "=", "END"), new int[] { WfConnectorIndex });

		querySpec.appendAnd();
		querySpec.appendWhere(new SearchCondition(WfConnector.class,
				"parentProcessRef.key.id", WfProcess.class,
				"thePersistInfo.theObjectIdentifier.id"), new int[] {
				WfConnectorIndex, WfProcessIndex });

		querySpec.appendAnd();
		querySpec.appendWhere(new SearchCondition(WfProcess.class, "state",
				"=", "OPEN_RUNNING"), new int[] { WfProcessIndex });

		// Links the process to its template and the template to its master, so name and container
		// filters can apply to the master.
		querySpec.appendAnd();
		querySpec.appendWhere(new SearchCondition(WfProcess.class,
				"template.key.id", WfProcessTemplate.class,
				"thePersistInfo.theObjectIdentifier.id"), new int[] {
				WfProcessIndex, WfProcessTemplateIndex });

		querySpec.appendAnd();
		querySpec.appendWhere(new SearchCondition(WfProcessTemplate.class,
				"masterReference.key.id", WfProcessTemplateMaster.class,
				"thePersistInfo.theObjectIdentifier.id"), new int[] {
				WfProcessTemplateIndex, WfProcessTemplateMasterIndex });

		// Only added once processWFTemplateName has stored a name; the name must match exactly.
		if (!"".equals(wfTemplateName)) {
			querySpec.appendAnd();
			querySpec.appendWhere(new SearchCondition(
					WfProcessTemplateMaster.class, "name", "=", wfTemplateName),
					new int[] { WfProcessTemplateMasterIndex });

		}
		if (containerRef != null) {
			querySpec.appendAnd();
			querySpec.appendWhere(WTContainerHelper
					.getWhereContainerIs(containerRef),
					WfProcessTemplateMasterIndex);
		}

		System.out.println("CompleteRunningProcessesWithMultiplePathsToEnd : QuerySpec" + querySpec);

		QueryResult queryResult = PersistenceHelper.manager
				.find((StatementSpec) querySpec);
		return queryResult;
	}

    public static void main( String args[] )  throws Exception, IOException
    {
    	// Any argument that contains "help" in any case prints the usage. Other arguments only
    	// print an error, and the utility runs only when no arguments are given.
    	if(args.length > 0)  {
    		boolean helpflag = false;
    		for (String arg : args) {
    			if (arg.toUpperCase().contains("HELP")) {
    				helpflag = true;
    			}
    		}
    		
    		if (helpflag) {
    			System.out.println("Utility to complete running processes with multiple paths to END flag. ");
        		System.out.println("Usage : ");
    			System.out.println("\twindchill wt.workflow.utility.CompleteRunningProcessesWithMultiplePathsToEnd ");
                System.out.println("Parameters needs to be specified in <Windchill>/codebase/wt/workflow/utility/CompleteRunningProcessesParams.properties ");
                System.out.println("Parameters as below: ");
                System.out.println("\tmode= Optional. Values may be \"report\" or \"execute\". \"report\" mode will inform details of all the affected workflow processes. \"execute\" mode will repair/complete all the affected workflow processes. Default value is \"report\". ");
                System.out.println("\tWorkFlowTemplateName= Optional. It will specify the workflow template name of which the associated affected workflow process will get processed by the utility. If not specified (by default), all the affected workflow processes in the system will get processed. ");
                System.out.println("\torganizationName= Optional. Specify name of the organization where workflow processes are to be searched. If not specified, the workflow processes at site level only will be considered. ");
                System.out.println("\tcontainerClass= Optional. Specify class name of container (wt.pdmlink.PDMLinkProduct for product). \"organizationName\" is required while using this parameter. ");
                System.out.println("\tcontainerName= Optional. Specify name of the container where workflow processes are to be searched. \"containerClass\" is required while using this parameter. ");
    		} else {
    			System.out.println("Incorrect arguments specified. Use \"-help\" for help.");
    		}
    	} else {
            try {
            	System.out.println("Starting utility : CompleteRunningProcessesWithMultiplePathsToEnd");
                // Inside the method server the work runs directly; otherwise
                // Server.serveRemoteCall is invoked remotely.
                if(RemoteMethodServer.ServerFlag) {
                    Server.serveRemoteCall();
                } else {
                    RemoteMethodServer.getDefault().invoke("serveRemoteCall",
                    		"wt.workflow.utility.CompleteRunningProcessesWithMultiplePathsToEnd$Server", null, null, null);
                }
                
                System.out.println("Utility processing is completed. Please check the logs file details at method server.");
            } catch(Exception e) {
            	System.out.println("ERROR: CompleteRunningProcessesWithMultiplePathsToEnd execution failed");
                e.printStackTrace();
            }
    	}
        // Exits only outside the method server, so a server-side call does not stop the server
        // process.
        if(!RemoteMethodServer.ServerFlag) {
            System.exit(0);
        }
    }
    
    /**
	 * Get properties file from
	 * <windchill>/codebase/wt/workflow/utility/CompleteRunningProcessesParams.properties file
	 * 
	 * @return property object
	 * @throws IOException
	 */
	private static Properties getPropertiesFile() throws IOException {
		// The file is read from wt.home/codebase/wt/workflow/utility, not from the working
		// directory. A missing file rethrows the IOException, which aborts doAction.
		String wt_home = WTProperties.getLocalProperties().getProperty("wt.home");
		String properiespath = wt_home + File.separator + "codebase" + File.separator + "wt" + File.separator
				+ "workflow" + File.separator + "utility" + File.separator
				+ "CompleteRunningProcessesParams.properties";
		Properties prop = new Properties();
		try {
			prop.load(new FileInputStream(properiespath));
		} catch (IOException ioe) {
			System.out.println(".............................................");
			System.out.println("Error while reading properties file.");
			System.out.println("Please create CompleteRunningProcessesParams.properties file in current working directory");
			System.out.println(".............................................");
			throw ioe;
		}
		return prop;
	}
	
	/**
	 * Null or empty input selects report. "report" or "execute" in any case, with surrounding
	 * spaces, is stored trimmed. Any other value returns false, which makes doAction exit.
	 */
	private boolean processExecutionMode(String mode) throws Exception {
		try {
			if (mode == null || (mode != null && "".equals(mode))) {
				System.out.println("CompleteRunningProcessesWithMultiplePathsToEnd : You have not provided utility mode. Executing utility in default mode : report");
				this.mode = "report";
				return true;
			} else if (mode == null || mode.trim().equalsIgnoreCase("report") || mode.trim().equalsIgnoreCase("execute")) {
				this.mode = mode.trim();
				return true;
			} else {
				logger.output("The utility mode is incorrect. The utility mode must be report or execute");
				return false;
			}
		} catch (Exception e) {
			logger.output("Error while validating utility mode");
		}
		return true;
	}
	
	private boolean processWFTemplateName(String wfTemplateName) throws WTException, IOException {
		boolean flag = true;
		try {
			if (wfTemplateName == null) {
				System.out.println("CompleteRunningProcessesWithMultiplePathsToEnd : You have not provided workflow template name. Executing utility for all available workflow templates.");
			} else if ("".equals(wfTemplateName)) {
				System.out.println("CompleteRunningProcessesWithMultiplePathsToEnd : You have not provided correct workflow template name. Executing utility for all available workflow templates.");
			} else {
				// Trimmed before the lookup and comparison, so " T1 " searches for "T1".
				wfTemplateName = wfTemplateName.trim();
				System.out.println("CompleteRunningProcessesWithMultiplePathsToEnd : Searching for workflow template \"" + wfTemplateName + "\", in \""
						+ containerRef + "\"");
				// A null definition means the name is not found in containerRef, so the run stops.
				WfProcessDefinition wfProcessDef = WfDefinerHelper.service
						.getProcessDefinition(wfTemplateName, containerRef);
				if (wfProcessDef == null) {
					logger.output("Provided workflow template does not exist. Please provide valid workflow template name");
					flag = false;
				} else {

					WfProcessTemplate template = wfProcessDef
							.getProcessTemplate();
					// The template must exist and its name must equal the trimmed input exactly;
					// only then does the field used by the query filter get set.
					if (template != null
							&& template.getName().equals(wfTemplateName)) {
						this.wfTemplateName = template.getName();
						System.out.println("CompleteRunningProcessesWithMultiplePathsToEnd : Found provided workflow template in the system. Executing utility for \"" + this.wfTemplateName + "\" workflow template");
					} else {
						logger.output("Provided workflow template does not exists. Please provide valid workflow template name");
						flag = false;
					}
				}
			}
			return flag;
		} catch (Exception ex) {
			boolean errFlag = false;
			logger.output("ERROR: Error while processing provided workflow template name");
			throw new WTException(ex);
		}
	}

}
