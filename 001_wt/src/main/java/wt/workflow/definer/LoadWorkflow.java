package wt.workflow.definer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import wt.clients.workflow.definer.WfAdHocActivityTemplateEditor;
import wt.clients.workflow.definer.WfAssignedActivityTemplateEditor;
import wt.clients.workflow.definer.WfContainerTemplateEditor;
import wt.clients.workflow.definer.WfProcessTemplateEditor;
import wt.clients.workflow.definer.WfTemplateObjectEditor;
import wt.container.batch.BatchContainerFactory;
import wt.container.batch.TransactionContainer;
import wt.container.batch.TransactionResult;
import wt.fc.PersistenceHelper;
import wt.folder.Folder;
import wt.folder.FolderEntry;
import wt.folder.FolderHelper;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.load.LoadServerHelper;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.project.ActorRole;
import wt.project.Role;
import wt.team.TeamTemplateReference;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.vc.Mastered;
import wt.vc.VersionControlHelper;
import wt.vc.wip.WorkInProgressState;
import wt.vc.wip.Workable;
import wt.workflow.engine.WfRouterType;
import wt.workflow.work.WfCompletionType;

public class LoadWorkflow {

    /**
     * Queue utility class
     **/
    private static class Queue extends Vector {

        public Queue(int capacity) {
            super(capacity);
        }

        //Return the top (first) element
        public Object getTop() {
            return (Object) elementAt(0);
        }

        //Push object element at the top
        public void push(Object element) {
            insertElementAt(element, 0);
        }

        //Pop the top element
        public void pop() {
            removeElementAt(0);
        }
    }

    /**
     * private constants
     **/
    private static final String RESOURCE = "wt.workflow.definer.definerResource";

    private static final String DEFINER_CLIENT_RESOURCE = "wt.clients.workflow.definer.DefinerRB";

    private static final String BLANK = "     ";

    private static final String FOLDER_SEPARATOR = String.valueOf('/');

    private static String WORKFLOW_FOLDER;

    private static boolean VERBOSE;

    private static Vector validTasks = new Vector(10);

    private static final Logger logger = LogR.getLogger(LoadWorkflow.class.getName());

    private static boolean useTargetGroupWhileImport;

    static {
        try {
            WTProperties wtproperties = WTProperties.getLocalProperties();
            WORKFLOW_FOLDER = wtproperties.getProperty("wt.workflow.workflowFolder", "/System/Workflows");

            VERBOSE = wtproperties.getProperty("wt.workflow.definer.verbose", false);

            // Task names are read as wt.clients.workflow.tasks.task.1, .2, and so on, stopping at
            // the first missing index, so a gap in the numbering hides every later entry.
            for (int i = 1; true; i++) {
                String taskName = wtproperties.getProperty("wt.clients.workflow.tasks.task" + "." + i);
                if (taskName == null) break;
                validTasks.addElement(taskName);
            }
            // Defaults to true when the property is absent.
            useTargetGroupWhileImport = wtproperties.getProperty("wt.workflow.templates.import.useTargetGroup", true);
            // The verbose property only raises the logger to DEBUG; it never lowers a level that
            // is already more detailed.
            if (VERBOSE && !logger.isDebugEnabled())
                logger.setLevel(Level.DEBUG);
        } catch (Throwable t) {
            logger.error("Error reading workflow activity tasks from wt.properties.", t);
            // Any failure here makes the class unusable, because every later use of it fails with
            // NoClassDefFoundError.
            throw new ExceptionInInitializerError(t);
        }
    }

    /**
     * private fields
     **/
    private static int xCoordinate = 0;

    private static int yCoordinate = 0;

    private static String uniqueId = null;

    private static String name = null;

    private static String description = null;

    private static WfTemplateCategory category = null;

    private static String instructions = null;

    private static String iconName = null;

    private static long duration = 0L;

    private static long processDuration = 0L;

    private static long startDelay = 0L;

    private static long startProcessDelay = 0L;

    private static boolean notifyBeforeDeadline = false;

    private static long timeToDeadline = 0L;

    private static boolean notifyAfterDeadline = false;

    private static long timePastDeadline = 0L;

    private static Role responsibleRole = null;

    private static WfRouterType routerType = null;

    private static UserEventVector routingEvents = null;

    private static String autoRoutingExpression = null;

    private static final String CONTENT_ID = "contentID";

    private static final String CONTENT_LOCALE = "contentLocale";

    private static final String FILE_NAME = "fileName";

    private static final String FILENAME = "filename";

    private static String FILEPATH = "filepath";

    private static String ACTION = "action";

    private static String ADD = "add";

    private static final String LOADFILE_DIR = "loadFiles";

    private static final String CONTENT_DIR = "content";

    private static final String WF_DIR = "workflow";

    private static final String DEFAULT_ROLE_SETUP = "roleSetup";

    /**
     * While true, every create and save method below returns true without doing anything.
     */
    private static boolean IS_CHECKED_OUT_CHG_WF = false;

    private static String task = null;

    private static String render = null;

    private static boolean sendNotification = false;

    private static TeamTemplateReference localTeam = null;

    private static String variableTeam = null;

    private static boolean completionRequired = false;

    private static WfCompletionType completionPolicyType = null;

    private static int completionPolicyValue = 0;

    private static boolean signingRequired = false;

    private static String host = null;

    private static String serviceName = null;

    private static String methodName = null;

    private static String methodReturn = null;

    /**
     * Cache keys used with LoadServerHelper
     **/
    private static final String CONTAINER_QUEUE = "Container Queue";

    private static final String TEMPLATE_OBJECT_QUEUE = "Template Object Queue";

    private static final String BLOCK_TEMPLATE_QUEUE = "Block Template Queue";

    private static final String CURRENT_PROCESS_TEMPLATE = "Current Process Template";

    private static final String CURRENT_ASSIGNED_ACTIVITY = "Current WfAssignedActivityTemplate";

    private static final String CURRENT_ADHOC_ACTIVITY = "Current WfAdHocActivityTemplate";

    private static final String CURRENT_PROXY_TEMPLATE = "Current WfProxyTemplate";

    private static final String CURRENT_TIMER_TEMPLATE = "Current WfTimerTemplate";

    private static final String CURRENT_INTERNAL_METHOD_TEMPLATE = "Current WfInternalMethodTemplate";

    private static final String CURRENT_EXTERNAL_METHOD_TEMPLATE = "Current WfExternalMethodTemplate";

    private static final String CURRENT_APPL_ROBOT_TEMPLATE = "Current WfApplRobotTemplate";

    private static final String CURRENT_EXPR_ROBOT_TEMPLATE = "Current WfExprRobotTemplate";

    private static final String CURRENT_SYNCH_ROBOT_TEMPLATE = "Current WfSynchRobotTemplate";

    private static final String CURRENT_URL_ROBOT_TEMPLATE = "Current WfURLRobotTemplate";

    private static final String CURRENT_NODE_TEMPLATE_LINK = "Current NodeTemplateLink";

    private static final String CURRENT_NOTIFICATION_ACTIVITY = "Current Notification Activity";

    /**
     * Creates a workflow process template from the passed in Hashtable of parameters.
     * After a successful create, the passed in Vector 'resultVector' will contain the
     * created workflow process template.
     * Use <code>createProcessTemplate(Hashtable, Hashtable, Vector, WTContainerRef)</code> to
     * target a specific container.
     **/
    public static boolean createProcessTemplate(Hashtable parameters, Hashtable context, Vector resultVector) throws WTException {
        return createProcessTemplate(parameters, context, resultVector, null);
    }

    /**
     * Creates a workflow process template from the passed in Hashtable of parameters.
     * After a successful create, the passed in Vector 'resultVector' will contain the
     * created workflow process template.
     * The template is created in the container given by the containerRef argument, or,
     * when it is null, in the target container of the load.
     **/
    public static boolean createProcessTemplate(Hashtable parameters, Hashtable context, Vector resultVector, WTContainerRef containerRef) throws WTException {

        try {
            WTContainerRef targetContainerRef = containerRef;
            // Container lookup order: the argument, then TARGET_CONTAINER_KEY from the context,
            // then the load's target container.
            if (targetContainerRef == null) {
                targetContainerRef = (WTContainerRef) context.get("TARGET_CONTAINER_KEY");
                if (targetContainerRef == null) {
                    targetContainerRef = LoadServerHelper.getTargetContainer(context, "container");
                }
            }

            // Attributes, flags and the folder are all read before the failure check, so getFolder
            // runs even when attribute reading failed.
            boolean getParamSuccess = getWfTemplateObjectAttributes(parameters, context, resultVector);

            boolean isEnabled = getBoolean("enabled", parameters, context, 1, false);
            boolean isQueueDedicated = getBoolean("dedicatedQueue", parameters, context, 1, false);

            Folder folder = getFolder("folderLocation", parameters, context, 1, targetContainerRef);

            if (!getParamSuccess) {
                printFailureMessage("csvWfProcessTemplateBegin", "WfProcessTemplate", "", null, getContainerNameFromQ(), parameters);
                return false;
            }

            WfProcessTemplateEditor workflowEditor = new WfProcessTemplateEditor(targetContainerRef);
            workflowEditor.setTransactionContainer(BatchContainerFactory.instantiateTransactionContainer());
            workflowEditor.setSubtype("#process#");
            WfProcessTemplate workflow = (WfProcessTemplate) workflowEditor.newWfTemplate();

            /* If an iteration of the process template with this name is a checked-out
             * change management workflow, nothing is updated and the load returns here. */
            WfDefinerHelper.service.getAllTemplates(targetContainerRef, true).getEnumeration();
            WfProcessDefinition preProcessTemplate = WfDefinerHelper.service.getProcessDefinition(name, targetContainerRef);


            // Only a persistent, mastered definition is checked. Every iteration is scanned, and a
            // match needs both the CHECKED_OUT state and the category text "CHANGE MANAGEMENT".
            if (PersistenceHelper.isPersistent(preProcessTemplate) && preProcessTemplate instanceof Mastered) {
                for (Enumeration master = VersionControlHelper.service.allIterationsOf((Mastered) preProcessTemplate).getEnumeration(); master != null && master.hasMoreElements(); ) {
                    WfProcessTemplate wfprocess = (WfProcessTemplate) master.nextElement();
                    if (((Workable) wfprocess).getCheckoutInfo().getState().equals(WorkInProgressState.CHECKED_OUT) && wfprocess.getCategory().toString().equals("CHANGE MANAGEMENT")) {
                        logger.debug(" This is change workflow : " + wfprocess.getName() +
                                " , Since it is checked-out skiping updating any workflow. " + "(SPR 2088755)");
                        IS_CHECKED_OUT_CHG_WF = true;
                        // Returns true without adding anything to resultVector. The flag it sets
                        // makes the later activity and save rows no-ops as well.
                        return true;
                    }
                }
            }


            WfProcessTemplate wfProcTemplate = (WfProcessTemplate) setWfTemplateObjectAttributes(workflow, workflowEditor);
            wfProcTemplate.setEnabled(isEnabled);
            wfProcTemplate.getEventConfiguration().setDedicatedQueue(isQueueDedicated);
            FolderHelper.assignLocation(wfProcTemplate, folder);

            if (logger.isDebugEnabled()) {
                logger.debug("WfPT Location: " + FolderHelper.getFolderPath((FolderEntry) wfProcTemplate));
            }

            //prepare cache
            if (LoadServerHelper.getCacheValue(CONTAINER_QUEUE) == null)
                LoadServerHelper.setCacheValue(CONTAINER_QUEUE, new Queue(5));
            // The queues are created once per load cache and reused by later process templates.
            // The process editor goes on both the container queue and the template object queue.
            if (LoadServerHelper.getCacheValue(TEMPLATE_OBJECT_QUEUE) == null)
                LoadServerHelper.setCacheValue(TEMPLATE_OBJECT_QUEUE, new Queue(5));
            if (LoadServerHelper.getCacheValue(BLOCK_TEMPLATE_QUEUE) == null)
                LoadServerHelper.setCacheValue(BLOCK_TEMPLATE_QUEUE, new Queue(5));
            // Cleared for each new process. saveProcessTemplate runs doDefaultRoleSetup only if it
            // has been set to true before the save.
            LoadServerHelper.setCacheValue(DEFAULT_ROLE_SETUP, false);
            ((Queue) LoadServerHelper.getCacheValue(CONTAINER_QUEUE)).push(workflowEditor);
            ((Queue) LoadServerHelper.getCacheValue(TEMPLATE_OBJECT_QUEUE)).push(workflowEditor);
            // The editor is also cached under the template's own name, as well as under
            // CURRENT_PROCESS_TEMPLATE.
            LoadServerHelper.setCacheValue(wfProcTemplate.getName(), workflowEditor);
            LoadServerHelper.setCacheValue(CURRENT_PROCESS_TEMPLATE, workflowEditor);

            resultVector.addElement(wfProcTemplate);
            return true;
        } catch (Exception e) {
            printFailureMessage("csvWfProcessTemplateBegin", "WfProcessTemplate", "", null, getContainerNameFromQ(), parameters);
            throw new WTException(e);
        }
    }

    /**
     * Saves the current process template, using the container of its editor, or the
     * exchange container when there is no current process template.
     * Use <code>saveProcessTemplate(Hashtable, Hashtable, Vector, WTContainerRef)</code> instead.
     **/
    public static boolean saveProcessTemplate(Hashtable parameters, Hashtable context, Vector resultVector) throws WTException {
        if (IS_CHECKED_OUT_CHG_WF == false) {
            Object obj = null;
            WTContainerRef containerRef = null;
            WfProcessTemplateEditor workflowEditor = (WfProcessTemplateEditor) LoadServerHelper.getCacheValue(CURRENT_PROCESS_TEMPLATE);
            if (workflowEditor != null) {
                obj = workflowEditor.getTransactionContainer();
                containerRef = workflowEditor.getContainerRef();
            } else {
                System.out.println("In LoadWorkflow.saveProcessTemplate for getExchangeRef");
                // With no current editor, the overload below finds no editor either and reports
                // failure with a false return.
                containerRef = WTContainerHelper.service.getExchangeRef();
            }
            return saveProcessTemplate(parameters, context, resultVector, containerRef);
        } else {
            logger.debug("saveProcessTemplate : exiting without doing anything");
            return true;
        }
    }

    /**
     * Saves the current process template through its WfProcessTemplateEditor, into the
     * container of that editor. After the save, the passed in Vector resultVector will contain
     * the workflow process template.
     **/
    public static boolean saveProcessTemplate(Hashtable parameters, Hashtable context, Vector resultVector, WTContainerRef containerRef) throws WTException {
        if (IS_CHECKED_OUT_CHG_WF == false) {
            boolean saveSuccessful = true;
            WfProcessTemplateEditor workflowEditor = (WfProcessTemplateEditor) LoadServerHelper.getCacheValue(CURRENT_PROCESS_TEMPLATE);

            // Used only to name the template in failure messages.
            WfTemplateObjectEditor[] editors = new WfTemplateObjectEditor[]{workflowEditor};
            try {
                if (workflowEditor == null) {
                    printFailureMessage("csvWfProcessTemplateEnd", "WfProcessTemplate", "", null, null, parameters);
                    LoadServerHelper.printMessage(WTMessage.getLocalizedMessage(RESOURCE, "1006", null));
                    return false;
                } else {
                    TransactionContainer batchContainer = workflowEditor.getTransactionContainer();

                    WTContainerRef workflowContainerRef = workflowEditor.getContainerRef();
                    if (logger.isDebugEnabled()) {
                        logger.debug("Container ref during save template is: " + workflowContainerRef);
                    }
                    MethodContext mc = MethodContext.getContext();
                    // The WF_IX entry is present in the method context only around the
                    // saveProcessTemplate call.
                    mc.put("WF_IX", "IX");
                    TransactionResult results = WfDefinerHelper.service.saveProcessTemplate(batchContainer, workflowContainerRef);
                    mc.remove("WF_IX");
                    // A non-null result signals a failed save. The result is stored on the batch
                    // container and the failure is printed, but processing continues, and the
                    // method returns false at the end.
                    if (results != null) {
                        TransactionResult[] result = new TransactionResult[]{results};
                        batchContainer.setTransactionResults(result);
                        printFailureMessage("csvWfProcessTemplateEnd", "WfProcessTemplate", "", null, getConcatedNamesFromEditors(editors), parameters);
                        saveSuccessful = false;
                    }
                    WfProcessTemplate workflow = (WfProcessTemplate) workflowEditor.getWfTemplate();
                    // Unboxes the cache value; createProcessTemplate always sets it, so it is
                    // non-null for a process started there.
                    if ((Boolean) LoadServerHelper.getCacheValue(DEFAULT_ROLE_SETUP)) {
                        doDefaultRoleSetup(workflow);
                    }

                    // The template is returned even after a failed save. The process editor is
                    // then popped off the template object queue, while its container queue entry
                    // stays.
                    resultVector.addElement(workflowEditor.getWfTemplate());

                    ((Queue) LoadServerHelper.getCacheValue(TEMPLATE_OBJECT_QUEUE)).pop();
                    return saveSuccessful;
                }
            } catch (Exception e) {
                printFailureMessage("csvWfProcessTemplateEnd", "WfProcessTemplate", "", null, getConcatedNamesFromEditors(editors), parameters);
                throw new WTException(e);
            }
        } else {
            logger.debug("saveProcessTemplate : exiting without doing anything");
            return true;
        }
    }

    /**
     * This method will create a WfAssignedActivityTemplate in the current container
     * template. If no exception is thrown, the new template of type
     * WfAssignedActivityTemplate will be placed into last.
     **/
    public static boolean createAssignedActivityTemplate(Hashtable params, Hashtable info, Vector last) throws WTException {

        if (IS_CHECKED_OUT_CHG_WF == false) {
            try {
                // Reads the row into the static fields first; on failure nothing is created and no
                // editor is pushed.
                if (!getWfAssignedActivityTemplateAttributes(params, info, last)) {
                    printFailureMessage("csvWfAssignedActivityTemplateBegin", "WfAssignedActivityTemplate", "", null, getContainerNameFromQ(), params);
                    return false;
                }

                WfContainerTemplateEditor editor = (WfContainerTemplateEditor) getNextInQueue(CONTAINER_QUEUE);
                WfAssignedActivityTemplateEditor activityEditor = new WfAssignedActivityTemplateEditor();
                activityEditor.setSubtype("#activity#");
                // The activity shares the batch container and container ref of the enclosing
                // container template's editor.
                activityEditor.setBatchContainer(editor.getBatchContainer());
                activityEditor.setContainerRef(editor.getContainerRef());

                activityEditor.newWfTemplate(editor);

                WfAssignedActivityTemplate activityTemplate = (WfAssignedActivityTemplate) setWfAssignedActivityTemplateAttributes((WfAssignedActivityTemplate) activityEditor.getWfTemplate(), editor);

                // Created activities never keep the CREATOR actor role.
                activityTemplate.removeActorRole(ActorRole.CREATOR);

                //Add to cache
                LoadServerHelper.setCacheValue(uniqueId, activityEditor);
                // The editor is cached under uniqueId and as the current assigned activity, and
                // pushed onto the template object queue. The matching save pops it.
                LoadServerHelper.setCacheValue(CURRENT_ASSIGNED_ACTIVITY, activityEditor);
                ((Queue) LoadServerHelper.getCacheValue(TEMPLATE_OBJECT_QUEUE)).push(activityEditor);

                last.addElement(activityTemplate);
                return true;
            } catch (Exception e) {
                printFailureMessage("csvWfAssignedActivityTemplateBegin", "WfAssignedActivityTemplate", "", null, getContainerNameFromQ(), params);
                throw new WTException(e);
            }
        } else {
            logger.debug("createAssignedActivityTemplate : exiting without doing anything");
            return true;
        }
    }

    /**
     * This method ends the current WfAssignedActivityTemplate: it removes its editor from the
     * template object queue and from the cache. No objects are placed into last.
     **/
    public static boolean saveAssignedActivityTemplate(Hashtable params, Hashtable info, Vector last) throws WTException {
        if (IS_CHECKED_OUT_CHG_WF == false) {
            WfAssignedActivityTemplateEditor editor = (WfAssignedActivityTemplateEditor) LoadServerHelper.getCacheValue(CURRENT_ASSIGNED_ACTIVITY);
            WfTemplateObjectEditor[] editors = new WfTemplateObjectEditor[]{editor};

            try {
                if (editor == null) {
                    printFailureMessage("csvWfAssignedActivityTemplateEnd", "WfAssignedActivityTemplate", "", null, getContainerNameFromQ(), params);
                    LoadServerHelper.printMessage(WTMessage.getLocalizedMessage(RESOURCE, "1009", null));
                    return false;
                } else {
                    ((Queue) LoadServerHelper.getCacheValue(TEMPLATE_OBJECT_QUEUE)).pop();
                    // The pop assumes this activity's editor is still on top of the template
                    // object queue. The entry cached under uniqueId is left in place.
                    LoadServerHelper.removeCacheValue(CURRENT_ASSIGNED_ACTIVITY);
                    return true;
                }
            } catch (Exception e) {
                printFailureMessage("csvWfAssignedActivityTemplateEnd", "WfAssignedActivityTemplate", "", getConcatedNamesFromEditors(editors), getContainerNameFromQ(), params);
                throw new WTException(e);
            }
        } else {
            logger.debug("saveAssignedActivityTemplate : exiting without doing anything");
            return true;
        }
    }

    /**
     * This method will create a WfAdHocActivityTemplate in the current container
     * template. If no exception is thrown, the new template of type
     * WfAdHocActivityTemplate will be placed into last.
     **/
    public static boolean createAdHocActivityTemplate(Hashtable params, Hashtable info, Vector last) throws WTException {
        if (IS_CHECKED_OUT_CHG_WF == false) {
            // Fetched outside the try, so a failure here propagates without a failure message.
            WfContainerTemplateEditor editor = (WfContainerTemplateEditor) getNextInQueue(CONTAINER_QUEUE);
            try {
                // Unlike the assigned activity path, a failed attribute read returns false without
                // printing a failure message.
                if (!getWfAssignedActivityTemplateAttributes(params, info, last))
                    return false;
                WfAdHocActivityTemplateEditor ahEditor = new WfAdHocActivityTemplateEditor();
                ahEditor.setSubtype("#activity#");
                // Only the batch container is copied from the parent editor, not its container
                // ref.
                ahEditor.setBatchContainer(editor.getBatchContainer());
                ahEditor.newWfTemplate(editor);
                WfAdHocActivityTemplate adHocTemplate = (WfAdHocActivityTemplate) setWfAssignedActivityTemplateAttributes((WfAdHocActivityTemplate) ahEditor.getWfTemplate(), editor);
                adHocTemplate.removeActorRole(ActorRole.CREATOR);

                LoadServerHelper.setCacheValue(uniqueId, ahEditor);
                LoadServerHelper.setCacheValue(CURRENT_ADHOC_ACTIVITY, ahEditor);
                // Also registered as the current assigned activity, so code reading
                // CURRENT_ASSIGNED_ACTIVITY sees the ad hoc editor. saveAdHocActivityTemplate
                // clears both keys.
                LoadServerHelper.setCacheValue(CURRENT_ASSIGNED_ACTIVITY, ahEditor);
                ((Queue) LoadServerHelper.getCacheValue(TEMPLATE_OBJECT_QUEUE)).push(ahEditor);

                last.addElement(adHocTemplate);
                return true;
            } catch (Exception e) {
                printFailureMessage("csvWfAdHocActivityTemplateBegin", "WfAdHocActivityTemplate", "", null, getContainerNameFromQ(), params);
                throw new WTException(e);
            }
        } else {
            logger.debug("createAdHocActivityTemplate : exiting without doing anything");
            return true;
        }
    }

    /**
     * This method ends the current WfAdHocActivityTemplate: it removes its editor from the
     * template object queue and from the cache. No objects are placed into last.
     **/
    public static boolean saveAdHocActivityTemplate(Hashtable params, Hashtable info, Vector last) throws WTException {
        if (IS_CHECKED_OUT_CHG_WF == false) {
            WfAdHocActivityTemplateEditor ahEditor = (WfAdHocActivityTemplateEditor) LoadServerHelper.getCacheValue(CURRENT_ADHOC_ACTIVITY);
            WfTemplateObjectEditor[] editors = new WfTemplateObjectEditor[]{ahEditor};
            try {
                if (ahEditor == null) {
                    printFailureMessage("csvWfAdHocActivityTemplateEnd", "WfAdHocActivityTemplate", "", null, getContainerNameFromQ(), params);
                    LoadServerHelper.printMessage(WTMessage.getLocalizedMessage(RESOURCE, "1009", null));
                    return false;
                } else {
                    ((Queue) LoadServerHelper.getCacheValue(TEMPLATE_OBJECT_QUEUE)).pop();
                    LoadServerHelper.removeCacheValue(CURRENT_ADHOC_ACTIVITY);
                    LoadServerHelper.removeCacheValue(CURRENT_ASSIGNED_ACTIVITY);
                    return true;
                }
            } catch (Exception e) {
                printFailureMessage("csvWfAdHocActivityTemplateEnd", "WfAdHocActivityTemplate", "", getConcatedNamesFromEditors(editors), getContainerNameFromQ(), params);
                throw new WTException(e);
            }
        }
        else {
            logger.debug("saveAdHocActivityTemplate : exiting without doing anything");
        }
        return true;
    }

    /**
     * This method will create a WfProxyTemplate in the target container of the load.
     **/
    public static boolean createProxyTemplate(Hashtable params, Hashtable info, Vector last) throws WTException {

        if (IS_CHECKED_OUT_CHG_WF == false) {
            try {
                // Here TARGET_CONTAINER_KEY is read from params, not from info, before falling
                // back to the load's target container.
                WTContainerRef containerRef = (WTContainerRef) params.get("TARGET_CONTAINER_KEY");
                if (containerRef == null) {
                    containerRef = LoadServerHelper.getTargetContainer(info, "container");
                }
                return (createProxyTemplate(params, info, last, containerRef));
            } catch (Exception e) {
                printFailureMessage("csvWfProxyTemplateBegin", "WfProxyTemplate", "", null, getContainerNameFromQ(), params);
                throw new WTException(e);
            }
        } else {
            logger.debug("createProxyTemplate : exiting without doing anything");
            return true;
        }
    }                                                             //createProxyTemplate

}
