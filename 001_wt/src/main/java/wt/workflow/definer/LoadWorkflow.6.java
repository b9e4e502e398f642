package wt.workflow.definer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import org.apache.log4j.Logger;
import wt.clients.workflow.definer.WfApplRobotTemplateEditor;
import wt.clients.workflow.definer.WfAssignedActivityTemplateEditor;
import wt.clients.workflow.definer.WfContainerTemplateEditor;
import wt.clients.workflow.definer.WfExternalMethodTemplateEditor;
import wt.clients.workflow.definer.WfInternalMethodTemplateEditor;
import wt.clients.workflow.definer.WfProcessTemplateEditor;
import wt.clients.workflow.definer.WfTemplateObjectEditor;
import wt.ixb.publicforapps.ApplicationImportHandler;
import wt.ixb.publicforapps.Importer;
import wt.load.LoadServerHelper;
import wt.project.Role;
import wt.session.SessionContext;
import wt.team.TeamTemplateReference;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.workflow.engine.WfEventAuditType;
import wt.workflow.engine.WfExceptionActionType;
import wt.workflow.engine.WfRouterType;
import wt.workflow.work.WfCompletionType;

/**
 * Loader entry points all take the row values, the current context and the caches, and return a
 * boolean; per-row values are held in static fields, so two loads in one JVM share them and must
 * not run at once.
 */
public class LoadWorkflow
{
    private static Vector validTasks;
	
	private static final Logger logger;

    private static int xCoordinate;
    private static int yCoordinate;
    private static String uniqueId;
    private static String name;
    private static String description;
    private static WfTemplateCategory category;
    private static String instructions;
    private static String iconName;
    private static long duration;
    private static long processDuration;
    private static long startDelay;
    private static long startProcessDelay;
    private static boolean notifyBeforeDeadline;
    private static long timeToDeadline;
    private static boolean notifyAfterDeadline;
    private static long timePastDeadline;
    private static Role responsibleRole;
    private static WfRouterType routerType;
    private static UserEventVector routingEvents;
    private static String autoRoutingExpression; 
    private static String FILEPATH;
    private static String ACTION;  
    private static String ADD;
    /**
     * When set, every public loader method here only logs a debug line and returns true, changing
     * nothing.
     */
    private static boolean IS_CHECKED_OUT_CHG_WF;

    private static String task;
    private static String render;
    private static boolean sendNotification;
    private static TeamTemplateReference localTeam;
    private static String variableTeam;   
    private static boolean completionRequired;
    private static WfCompletionType completionPolicyType;
    private static int completionPolicyValue;
    private static boolean signingRequired;

    private static String host;

    private static String serviceName;
    private static String methodName;
    private static String methodReturn;

    public static boolean addExceptionAction(Hashtable info, Hashtable currentContext, Vector caches) throws WTException
    {
    	if(!IS_CHECKED_OUT_CHG_WF) {
            WfTemplateObjectEditor editor = (WfTemplateObjectEditor) getNextInQueue("Template Object Queue");  	
            WfTemplateObjectEditor[] editors = {editor};
            try {
            	WfExceptionActionType exception = getExceptionAction("exceptionAction", info, currentContext, 1);
            	boolean exceptionValue = getBoolean("exceptionActionFlag", info, currentContext, 1, true);
            	(( WfTemplateObject)editor.getWfTemplate()).getEventConfiguration().setExceptionAction(exception, exceptionValue);
            } catch(Exception ex) {
            	// The failure message names the editor and container before the original exception
            	// is rethrown wrapped.
            	printFailureMessage("csvWfExceptionAction","WfExceptionActionType","",getConcatedNamesFromEditors(editors),getContainerNameFromQ(),info);
            	throw new WTException(ex);
            }
    	}
    	else {
    		logger.debug("addExceptionAction : exiting without doing anything");
    	}
        return true;
    }

    public static boolean addAuditAction(Hashtable info, Hashtable currentContext, Vector caches) throws WTException
    {
    	if(!IS_CHECKED_OUT_CHG_WF) {
            // Unlike the exception action, failures here propagate without a failure message.
            WfTemplateObjectEditor editor = (WfTemplateObjectEditor)getNextInQueue("Template Object Queue");
            WfEventAuditType audit = getAuditAction("auditAction", info, currentContext, 1);
            boolean auditValue = getBoolean("auditActionFlag", info, currentContext, 1, true);
            (( WfTemplateObject)editor.getWfTemplate()).getEventConfiguration().setEventRecorded(audit,auditValue);
    	}
    	else {
    		logger.debug("addAuditAction : exiting without doing anything");
    	}            
        return true;
    }

    public static boolean addVotingAction(Hashtable info, Hashtable currentContext, Vector caches) throws WTException
    {
    	if(!IS_CHECKED_OUT_CHG_WF) {
            WfTemplateObjectEditor editor = (WfTemplateObjectEditor)getNextInQueue("Template Object Queue");
            getString(name, info, currentContext, 1);
            boolean votingValue = getBoolean("votingActionFlag", info, currentContext, 1, true);
            (( WfTemplateObject)editor.getWfTemplate()).getEventConfiguration().setVotingRecorded(votingValue);
    	}
    	else {
    		logger.debug("addVotingAction : exiting without doing anything");
    	}            
        return true;
    }

    public static boolean addIgnoreUnresolvedRoleAction(Hashtable info, Hashtable currentContext, Vector caches) throws WTException
    {
    	if(!IS_CHECKED_OUT_CHG_WF) {
            WfTemplateObjectEditor editor = (WfTemplateObjectEditor)getNextInQueue("Template Object Queue");
            getString(name, info, currentContext, 1);
            boolean unresolvedRoleActionValue = getBoolean("ignoreUnresolvedRoleActionFlag", info, currentContext, 1, true);
            (( WfTemplateObject)editor.getWfTemplate()).getEventConfiguration().setIgnoreUnresolvedRole(unresolvedRoleActionValue);
    	}
    	else {
    		logger.debug("addIgnoreUnresolvedRoleAction : exiting without doing anything");
    	}
        return true;
    }

    public static boolean addSignature(Hashtable info, Hashtable currentContext, Vector caches) throws WTException
    {
    	if(!IS_CHECKED_OUT_CHG_WF) {
            
            WfExternalMethodTemplateEditor externalMethodTemplateEditor = (WfExternalMethodTemplateEditor) LoadServerHelper.getCacheValue("Current WfExternalMethodTemplate");
            WfInternalMethodTemplateEditor internalMethodTemplateEditor = (WfInternalMethodTemplateEditor) LoadServerHelper.getCacheValue("Current WfInternalMethodTemplate");
           
            WfTemplateObjectEditor[] editors = {externalMethodTemplateEditor, internalMethodTemplateEditor};
            
            try {
                // Fails with a message and returns false when neither method template editor is
                // cached.
                if ((externalMethodTemplateEditor == null) && (internalMethodTemplateEditor == null)) {
	                printFailureMessage("csvWfSignature","SignatureVector","",getConcatedNamesFromEditors(editors),getContainerNameFromQ(),info);
	                LoadServerHelper.printMessage(
	                WTMessage.getLocalizedMessage("wt.workflow.definer.definerResource","1009",null));
	                return false;
	            }
	
	            String signatureValue = getString("signature", info, currentContext, 1);
	            // "projects" is stored as "teamTemplates"
	            if(signatureValue.equals("projects"))signatureValue="teamTemplates";
	            
	            // If both editors are cached, only the external method template is updated.
	            if (externalMethodTemplateEditor != null) {
	                WfExternalMethodTemplate externalMethod = (WfExternalMethodTemplate)externalMethodTemplateEditor.getWfTemplate();
	                SignatureVector signatureVector = externalMethod.getSignature();
	                
	                if(signatureVector == null) signatureVector = new SignatureVector();
	                // Removing before adding keeps one copy and moves the value to the end of the
	                // vector.
	                signatureVector.removeElement(signatureValue);
	                signatureVector.addElement(signatureValue);
	                externalMethod.setSignature(signatureVector);
	                
	            }else if (internalMethodTemplateEditor != null) {
	                
	                WfInternalMethodTemplate internalMethod = (WfInternalMethodTemplate)internalMethodTemplateEditor.getWfTemplate();
	                SignatureVector signatureVector = internalMethod.getSignature();
	                
	                if(signatureVector == null) signatureVector = new SignatureVector();
	                // The internal method keeps an existing entry in place and adds only a missing
	                // value.
	                if(!signatureVector.contains(signatureValue)) {
	                    signatureVector.addElement(signatureValue);
	                }
	                internalMethod.setSignature(signatureVector);
	            }
	
	            return true;
            }catch(Exception ex) {
             	printFailureMessage("csvWfSignature","SignatureVector","",getConcatedNamesFromEditors(editors),getContainerNameFromQ(),info);          
             	throw new WTException(ex);
            }
    	}
    	else {
    		logger.debug("addSignature : exiting without doing anything");
    	}          	
        return true;
    }

    public static boolean addEnvironment(Hashtable info, Hashtable currentContext, Vector caches) throws WTException
    {
    	if(!IS_CHECKED_OUT_CHG_WF) {        
            WfApplRobotTemplateEditor applRobotTemplateEditor = (WfApplRobotTemplateEditor) LoadServerHelper.getCacheValue("Current WfApplRobotTemplate");

            WfTemplateObjectEditor[] editors = {applRobotTemplateEditor};

            try {
            	if (applRobotTemplateEditor == null) {
                    printFailureMessage("csvWfEnvironment","SignatureVector","",getConcatedNamesFromEditors(editors),getContainerNameFromQ(),info);
                    LoadServerHelper.printMessage(WTMessage.getLocalizedMessage("wt.workflow.definer.definerResource","1009",null));
                    return false;
            	}
            	
            	String environmentValue = getString("environment", info, currentContext, 1);
            	WfApplRobotTemplate applRobotTemplate = (WfApplRobotTemplate) applRobotTemplateEditor.getWfTemplate();
            	SignatureVector environmentVector = applRobotTemplate.getEnvironment();
            	
            	if(environmentVector == null) {environmentVector = new SignatureVector();}
            	
            	// Added without a duplicate check, so loading the same value twice stores it
            	// twice.
            	environmentVector.addElement(environmentValue);
            	
            	try {
            		applRobotTemplate.setEnvironment(environmentVector);
            	} catch( WTPropertyVetoException wtprocve ) {
                     throw new WTException(wtprocve);
                }
            } catch (Exception ex) {
              	printFailureMessage("csvWfEnvironment","SignatureVector","",getConcatedNamesFromEditors(editors),getContainerNameFromQ(),info);          
             	throw new WTException(ex); 
            }
    	}
    	else {
    		logger.debug("addEnvironment : exiting without doing anything");
    	}            
        return true;
    }

    /**
     * Copies the imported content into a per-session temp folder, then records it as the process
     * overview.
     */
    public static boolean createProcessOverview(Hashtable info, Hashtable currentContext, Vector caches) throws WTException
    {
    	if(!IS_CHECKED_OUT_CHG_WF) {
            String separator = File.separator;
            String WFPTDir = "wfpt";
            String tempProperty = "wt.temp";
            String tempDir = null;
            String tempFullPath = null;
            
            try {
                WTProperties wtproperties = WTProperties.getLocalProperties();
                
    	        if (wtproperties != null) {
    	            tempDir = wtproperties.getProperty(tempProperty);
    	            tempFullPath = tempDir + separator + WFPTDir + separator ; 
    	        }
            } catch (IOException e) {
                throw new WTException(e);
            }
            
            // Without an importer in the row nothing is copied or recorded, and the method still
            // returns true.
            Importer importer = (Importer) info.get( "IMPORTER" );
            if ( importer != null ) 
            {
                String schema = "";
                String form = "";
                ApplicationImportHandler applicationImportHandler = importer.getApplicationImportHandler( );
                String contentID = (String) info.get( "contentID" );
                String contentLocale = (String) info.get( "contentLocale" );
                FileOutputStream fos=null;
            	try {
                    InputStream inputStream = applicationImportHandler.getContentAsInputStream( contentID );
                    
                    String newFileName = ""; 
                    
                    // With no local properties there is no temp path, so nothing is written and
                    // newFileName stays "" when passed on below.
                    if(tempFullPath != null) {
                    	// Each session gets its own folder, e.g. wt.temp "/opt/tmp" and session
                    	// "S1" give "/opt/tmp/wfpt/S1".
                    	tempDir = tempFullPath + SessionContext.getContext().getSessionId(); 
                    	
                    	// The parent folder is created before the session folder inside it.
                    	createTempDir(tempFullPath);
                    	createTempDir(tempDir);
                    	
	                    newFileName = tempDir + separator + (String) info.get("fileName");  
	                    
	                    File f1 = new File(newFileName);
	                    String baseDirPath = new File(tempDir).getCanonicalPath() + separator;
	                    // The canonical path must lie under the session directory; names such as
	                    // "../x" that resolve outside it are refused. The trailing separator keeps
	                    // a sibling like "/tmp/wfpt/abcd/x" from matching a base of
	                    // "/tmp/wfpt/abc".
	                    if (!f1.getCanonicalPath().startsWith(baseDirPath)) {
	                        throw new IOException("Invalid file name: " + info.get("fileName"));
	                    }
	                    fos = new FileOutputStream(f1);
	                    
	     		int inp = -1;
                    // Copies byte by byte until read() returns -1 at end of stream.
                    while((inp = inputStream.read()) != -1) {
	                       fos.write(inp);
	                    }
                    }
                    
                    performProcessOverviewAction((String) info.get( "fileName" ), newFileName, contentLocale);
            	} catch (IOException ioex) {
                   throw new WTException(ioex);
                }
            	finally{
            		// Closes the file even when copying failed; a failure while closing is
            		// rethrown as a WTException.
            		if(null != fos){
            			try{
            				fos.close();
            			}
            			catch (java.io.IOException ioEx)
						{
							Object[] obj = new Object[1];
                            obj[0] = ioEx;
							throw new WTException("Exception while closing Output Stream",obj);
						}
            			
            		}
		}	
            }
    	}
    	else {
    		logger.debug("createProcessOverview : exiting without doing anything");
    	}            
        return true;
    }


    /**
     * Points the overview at a file already shipped under the load files folder instead of copying
     * imported content.
     */
    public static boolean loadProcessOverview(Hashtable info, Hashtable currentContext, Vector caches) throws WTException
    {
    	if(!IS_CHECKED_OUT_CHG_WF) {
            String separator = File.separator;
            String contentDirectory = "content";
            String workflowDirectory = "workflow";
            String loadFilesDir = "loadFiles";
            String whomeProperty = "wt.home";
            String whomeDir = null;
            String fullPath = null;
       
            String contentLocale = (String) info.get("contentLocale");
            String fileName = (String) info.get("fileName");
            
            try {
                WTProperties wtproperties = WTProperties.getLocalProperties();
                
                if (wtproperties != null ) {
                   whomeDir = wtproperties.getProperty(whomeProperty);
                }
            } catch (IOException e) {
                throw new WTException(e);
            }
            
            // Example: wt.home "/w" and file "a.zip" give "/w/loadFiles/content/workflow/a.zip".
            fullPath = whomeDir + separator + loadFilesDir + separator + contentDirectory + separator + workflowDirectory + separator + fileName;
            
            performProcessOverviewAction (fileName, fullPath, contentLocale);
    	}
    	else {
    		logger.debug("loadProcessOverview : exiting without doing anything");
    	}
        return true;
    }

    public static boolean renderTemplate(Hashtable info, Hashtable currentContext, Vector caches) throws WTException 
    {
    	if(!IS_CHECKED_OUT_CHG_WF) {       
            WfAssignedActivityTemplateEditor editor = (WfAssignedActivityTemplateEditor) LoadServerHelper.getCacheValue("Current WfAssignedActivityTemplate");

            if (editor == null) 
            {
                LoadServerHelper.printMessage(WTMessage.getLocalizedMessage("wt.workflow.definer.definerResource","1009",null));
                return false;
            }
            
            // A missing "render" value makes render null and the equals call below throws.
            render = getString("render", info, currentContext, 0);
        	WfAssignedActivityTemplate wfAct = (WfAssignedActivityTemplate) editor.getWfTemplate();
        	
        	int renderType = -1;
        	
        	// Any value other than "HTML", "PDF" or "Native" leaves renderType at -1, and that is
        	// passed to setRenderer unchanged.
        	if (render.equals("HTML")) 
        	{
        		renderType = 0;
        	}
        	else if (render.equals("PDF")) 
        	{
        		renderType = 1;
        	}
        	else if (render.equals("Native")) 
        	{
        		renderType = 2;
        	}
        	
        	wfAct.getContextSignature().setRenderer(renderType);
    	}
    	else {
    		logger.debug("renderTemplate : exiting without doing anything");
    	}          
        return true;
    }

    public static boolean saveTaskFormTemplate(Hashtable info, Hashtable currentContext, Vector caches) throws WTPropertyVetoException, WTException
    {
    	if(!IS_CHECKED_OUT_CHG_WF) {       
            WfAssignedActivityTemplateEditor editor =(WfAssignedActivityTemplateEditor) LoadServerHelper.getCacheValue("Current WfAssignedActivityTemplate");
            if (editor == null) 
            {
                LoadServerHelper.printMessage(WTMessage.getLocalizedMessage("wt.workflow.definer.definerResource","1009",null));
                return false;
            }
            String templateName = getString("TemplateName", info, currentContext, 1);
            WfAssignedActivityTemplate aTemplate = (WfAssignedActivityTemplate)editor.getWfTemplate();
            aTemplate.getContextSignature().setTaskTemplateName(templateName);
    	}
    	else {
    		logger.debug("saveTaskFormTemplate : exiting without doing anything");
    	}        
        return true;
    }

    /**
     * Records the overview file for one locale on the process template held in "Current Process
     * Template". Templates of other types are left untouched.
     */
    private static void performProcessOverviewAction (String fileName, String filePath, String contentLocale) throws WTException 
    {
        WfProcessTemplateEditor editor = (WfProcessTemplateEditor) LoadServerHelper.getCacheValue("Current Process Template");
        WfTemplateObject wfTemplate = (WfTemplateObject) editor.getWfTemplate();
        
        if( wfTemplate instanceof WfProcessTemplate ) 
        {
            WfProcessTemplate processTemplate = (WfProcessTemplate) wfTemplate;
            
            // The overview index and the action map both use the same locale key.
            processTemplate.setOverviewIndex(contentLocale, fileName);
            Hashtable actionsList = new Hashtable();
            
            actionsList.put("filename",fileName);
            actionsList.put(FILEPATH, filePath);
            actionsList.put(ACTION,ADD);
    	    Hashtable overviewAction = processTemplate.getOverviewAction();
    	    
    	    if (overviewAction == null) 
    	    {
    	        overviewAction = new Hashtable();
    	    }
    	    // Keyed by locale, so a second overview for the same locale replaces the first.
    	    overviewAction.put(contentLocale, actionsList);
    	    processTemplate.setOverviewAction(overviewAction);
   	}
    }

    /**
     * Fills the node fields shared by all node templates; always returns true.
     */
    private static boolean getWfNodeTemplateAttributes (Hashtable info, Hashtable currentContext, Vector caches) throws WTException 
    {
        boolean success = true;

        // reset before reading
        xCoordinate = 0;
        yCoordinate = 0;
        routerType = null;
        routingEvents = null;
        autoRoutingExpression = null;

        xCoordinate = getInteger("xCoordinate",info,currentContext,1);
        yCoordinate = getInteger("yCoordinate",info,currentContext,1);
        routingEvents = getUserEvents("routingEvents",info,currentContext, 1);
        autoRoutingExpression = getString("autoRoutingExpression", info, currentContext, 1);
        // Read last, because the router type is derived from the routing events and the
        // auto-routing expression read just above.
        routerType = getRouterType("routerType",info,currentContext, 1,routingEvents, autoRoutingExpression);

        return success;
    }

    /**
     * Reads the node fields first, then the template object fields on top of them.
     */
    private static boolean getWfTemplateObjectAttributes (Hashtable info, Hashtable currentContext, Vector caches) throws WTException 
    {
        int i = 1;
        // The node read runs before the reset below, so its fields are kept.
        boolean success = getWfNodeTemplateAttributes(info, currentContext, caches);

        // reset before reading
        uniqueId = null;
        name = null;
        description = null;
        category = null; 
        instructions = null;
        iconName = null; 
        duration = 0;
        processDuration = 0;
        startDelay = 0; 
        startProcessDelay = 0;
        notifyBeforeDeadline = false;
        timeToDeadline = 0;
        notifyAfterDeadline = false;
        timePastDeadline = 0;
        responsibleRole = null;
        
        uniqueId = getString("uniqueId",info, currentContext,1);
        name = getString("name",info, currentContext,1);
        description = getString("description",info, currentContext,1);
        category = getCategory("category",info, currentContext,1);
        instructions = getString("instructions", info, currentContext, 1);
        iconName = getString("iconName", info, currentContext, 1);
        duration = getLong("duration",info, currentContext,1);
        processDuration = getLong("processDuration", info, currentContext, 1);
        startDelay = getLong("startDelay", info, currentContext, 1);
        startProcessDelay = getLong("startProcessDelay", info, currentContext, 1);
        notifyBeforeDeadline = getBoolean("notifyBeforeDeadline", info, currentContext, 1, false);
        timeToDeadline = getLong("timeToDeadline", info, currentContext, 1);
        notifyAfterDeadline = getBoolean("notifyAfterDeadline", info, currentContext, 1, false);
        timePastDeadline = getLong("timePastDeadline", info, currentContext,1);
        responsibleRole = getRole("responsibleRole", info, currentContext, 1);
	
        return success;
    }

    /**
     * Builds on the template object fields; the result is false only when reading "task" throws
     * IllegalArgumentException.
     */
    private static boolean getWfAssignedActivityTemplateAttributes(Hashtable info, Hashtable currentContext, Vector caches) throws WTException 
    {
        int i = 1;
        boolean success = getWfTemplateObjectAttributes(info,currentContext,caches);

        // reset before reading
        task = null;
        sendNotification = false;
        localTeam = null;
        variableTeam = null;
        signingRequired = false;
	
        sendNotification = getBoolean("sendNotification",info, currentContext, 1, false);
        localTeam = getTeamTemplateReference("localProject",info,currentContext,1);
        variableTeam = getString("variableProject", info, currentContext,1);
        signingRequired = getBoolean("signingRequired", info, currentContext, 1, false);

        // test valid Task
        try {
            // Any other exception from this read propagates instead of returning false.
            task = getString("task",info, currentContext,0);
        } catch( IllegalArgumentException e ) 
        {
            return false;
        }
        // An unknown task only prints a message; the returned result is not changed.
        if (!( validTasks.contains(task) ) ) {
            LoadServerHelper.printMessage(WTMessage.getLocalizedMessage("wt.workflow.definer.definerResource",
                                            "1000",new Object[]{task}));
    	}
		
        return success;
    }

    private static boolean getWfRobotActivityTemplateAttributes(Hashtable info, Hashtable currentContext, Vector caches) throws WTException 
    {
        int i = 1;
        boolean success = getWfTemplateObjectAttributes(info,currentContext,caches);

        host = null;
        
        host = getString("host",info, currentContext,1);
 	
        return success;
    }

    /**
     * Chain of reads: node, template object, robot activity, then the invoked method fields.
     */
    private static boolean getWfInvokedMethodTemplateAttributes(Hashtable info, Hashtable currentContext, Vector caches) throws WTException 
    {
        int i = 1;
        boolean success = getWfRobotActivityTemplateAttributes(info,currentContext,caches);

        // reset before reading
        serviceName = null;        
        methodName = null;
        methodReturn = null;       
	
        serviceName = getString("serviceName",info, currentContext,1);
        methodName = getString("methodName",info, currentContext,1);
        methodReturn = getString("methodReturn", info, currentContext, 1);
 	
        return success;
    }

    /**
     * Reads the completion settings for an assignee; always returns true unless a read throws.
     */
    private static boolean getAssigneeAttributes(Hashtable info, Hashtable currentContext, Vector caches) throws WTException 
    {
        boolean success = true;

        // reset before reading
        completionRequired = false;
        completionPolicyType = null;
        completionPolicyValue = 0;

        completionRequired = getBoolean("required", info, currentContext, 1, false);

        completionPolicyType = getCompletionType("completionPolicyType", info, currentContext, 1);

        completionPolicyValue = getInteger("completionPolicyValue",info, currentContext,1); 

        return success;
    }

    /**
     * Writes the node fields read last by getWfNodeTemplateAttributes onto nt, so that read must
     * come first.
     */
    private static WfNodeTemplate setWfNodeTemplateAttributes(WfNodeTemplate nt, WfContainerTemplateEditor ctEditor) throws WTException 
    {
        try {
            nt.setXCoord(xCoordinate);
            nt.setYCoord(yCoordinate);
        } catch(WTPropertyVetoException wtpve) {
            throw new WTException(wtpve);
        }

        // Without routing events the node keeps its existing user event list.
        if (routingEvents != null ) {
            nt.setUserEventList(routingEvents);
        }
        // The expression goes into the container editor's batch container rather than onto the
        // node itself.
        if (autoRoutingExpression != null ) {
            WfExpression expression= createExpression(autoRoutingExpression, nt);
            ctEditor.getBatchContainer().add(expression);
        }

        // Set even when null, so a row without a router type clears any earlier value.
        nt.setRouterType(routerType);        

        return nt;
    }

}
