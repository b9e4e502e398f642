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
import wt.clients.workflow.definer.WfApplRobotTemplateEditor;
import wt.clients.workflow.definer.WfBlockTemplateEditor;
import wt.clients.workflow.definer.WfExprRobotTemplateEditor;
import wt.clients.workflow.definer.WfExternalMethodTemplateEditor;
import wt.clients.workflow.definer.WfInternalMethodTemplateEditor;
import wt.clients.workflow.definer.WfProxyTemplateEditor;
import wt.fc.ObjectReference;
import wt.util.WTPropertyVetoException;
import wt.clients.workflow.definer.NodeTemplateLinkEditor;
import wt.clients.workflow.definer.WfConnectorTemplateEditor;
import wt.clients.workflow.definer.WfNodeTemplateEditor;
import wt.clients.workflow.definer.WfSynchRobotTemplateEditor;
import wt.clients.workflow.definer.WfTimerTemplateEditor;
import wt.clients.workflow.definer.WfURLTemplateEditor;
import wt.workflow.engine.WfConnectorFunction;
import wt.workflow.engine.WfConnectorType;
import wt.workflow.robots.WfSynchType;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.OrgContainer;
import wt.inf.container.PrincipalSpec;
import wt.inf.container.WTContainer;
import wt.org.AmbiguousPrincipalException;
import wt.org.DirectoryContextProvider;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.workflow.handlers.forclasses.WorkflowIXHelper;
import wt.workflow.work.WfActorRoleAssignee;
import wt.workflow.work.WfPrincipalAssignee;
import wt.workflow.work.WfRoleAssignee;
import wt.workflow.work.WfTeamAssignee;
import wt.org.WTPrincipalReference;
import wt.session.SessionHelper;
import wt.workflow.engine.WfExternalRecipientList;
import wt.workflow.engine.WfOverdueActionType;
import wt.workflow.engine.WfTransition;
import wt.workflow.work.WfVariableAssignee;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import wt.ixb.publicforapps.ApplicationImportHandler;
import wt.ixb.publicforapps.Importer;
import wt.session.SessionContext;
import wt.workflow.engine.WfEventAuditType;
import wt.workflow.engine.WfExceptionActionType;
import java.util.StringTokenizer;
import wt.admin.AdminDomainRef;
import wt.folder.FolderNotFoundException;
import wt.lifecycle.LoadLifeCycle;
import wt.team.Team;
import wt.team.TeamException;
import wt.team.TeamHelper;
import wt.team.TeamReference;
import wt.team.TeamTemplate;
import wt.util.WTInvalidParameterException;
import wt.workflow.engine.WfEmailAttachments;
import wt.workflow.work.WfAssignee;
import wt.workflow.work.WfCompletionPolicy;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import wt.fc.EnumeratedTypeUtil;
import wt.lifecycle.State;
import wt.query.DateHelper;
import wt.workflow.engine.WfAssigneeNotification;
import wt.workflow.engine.WfConnectorAction;
import wt.workflow.engine.WfConnectorEvent;
import wt.workflow.engine.WfDueDate;
import wt.workflow.engine.WfDuration;
import wt.workflow.engine.WfEmailAttachmentType;
import wt.workflow.engine.WfInstruction;

public class LoadWorkflow {

    /**
     * A last-in, first-out stack built on Vector: push inserts at index 0 and getTop and pop both
     * work on index 0, so the newest element is always the top despite the class name. The load
     * keeps its editor stacks as instances of this class in the LoadServerHelper cache, and
     * getContainerNameFromQ walks one from index 0, newest first.
     */
    private static class Queue extends Vector {

        public Queue(final int len) {
            super(len);
        }

        /**
         * Vector.elementAt throws ArrayIndexOutOfBoundsException when the stack is empty;
         * getNextInQueue checks the size first and raises a WTException with a printed message
         * instead.
         */
        public Object getTop() {
            return elementAt(0);
        }

        public void push(final Object obj) {
            insertElementAt(obj, 0);
        }

        /**
         * Removes the top element without returning it, so callers that need the editor read it
         * with getTop before popping.
         */
        public void pop() {
            removeElementAt(0);
        }
    }

    /**
     * private constants
     **/
    private static final String RESOURCE = "wt.workflow.definer.definerResource";

    private static final String DEFINER_CLIENT_RESOURCE = "wt.clients.workflow.definer.DefinerRB";

    /**
     * Five spaces; addVariable and setWfTemplateObjectAttributes compare against this same literal
     * and treat a column holding exactly this text as if no value had been given.
     */
    private static final String BLANK = "     ";

    private static final String FOLDER_SEPARATOR = String.valueOf('/');

    /**
     * Root folder that getFolder falls back to when a process template row gives no folder
     * location; read from wt.workflow.workflowFolder, with "/System/Workflows" when the property
     * is not set.
     */
    private static String WORKFLOW_FOLDER;

    private static boolean VERBOSE = false;

    /**
     * Task names read from the wt.clients.workflow.tasks.task.N properties; an activity row whose
     * task is not in this list only gets a warning message and is still loaded.
     */
    private static Vector validTasks = new Vector(10);

    private static final Logger logger = LogR.getLogger(LoadWorkflow.class.getName());
    /**
     * When true, which is the default, addPrincipalAssignee checks a group found by name against
     * the organization of the target container instead of taking any group of that name.
     */
    private static boolean useTargetGroupWhileImport;

    static {
        try {
            WTProperties wtproperties = WTProperties.getLocalProperties();
            WORKFLOW_FOLDER = wtproperties.getProperty("wt.workflow.workflowFolder", "/System/Workflows");

            VERBOSE = wtproperties.getProperty("wt.workflow.definer.verbose", false);

            // Reads task.1, task.2 and so on and stops at the first number with no property, so
            // with task.1, task.2 and task.4 set only the first two are kept.
            for (int i = 1; true; i++) {
                String taskName = wtproperties.getProperty("wt.clients.workflow.tasks.task" + "." + i);
                if (taskName == null) break;
                validTasks.addElement(taskName);
            }
            useTargetGroupWhileImport = wtproperties.getProperty("wt.workflow.templates.import.useTargetGroup", true);
            // Turning on the verbose property forces this logger to DEBUG, and printFailureMessage
            // then also prints the whole failing row.
            if (VERBOSE && !logger.isDebugEnabled())
                logger.setLevel(Level.DEBUG);
        } catch (Throwable t) {
            logger.error("Error reading workflow activity tasks from wt.properties.", t);
            // Any failure while reading properties makes class initialization fail, so no load
            // method of this class can run until the properties can be read.
            throw new ExceptionInInitializerError(t);
        }
    }

    /**
     * private fields
     **/
    private static int xCoordinate = 0;

    private static int yCoordinate = 0;

    /**
     * Row identifier under which each new node editor is cached, so createNodeTemplateLink can
     * find source and destination editors by the ids named in link rows.
     */
    private static String uniqueId = null;

    private static String name = null;

    private static String description = null;

    private static WfTemplateCategory category = null;

    private static String instructions = null;

    private static String iconName = null;

    /**
     * Duration, delay and deadline values are read as raw longs, 0 when the column is missing, and
     * wrapped in TimeToElapse objects by setWfTemplateObjectAttributes.
     */
    private static long duration = 0L;

    private static long processDuration = 0L;

    private static long startDelay = 0L;

    private static long startProcessDelay = 0L;

    private static boolean notifyBeforeDeadline = false;

    private static long timeToDeadline = 0L;

    private static boolean notifyAfterDeadline = false;

    private static long timePastDeadline = 0L;

    /**
     * Role read from the optional responsibleRole column; null when the column is missing or
     * getRole cannot convert it.
     */
    private static Role responsibleRole = null;

    private static WfRouterType routerType = null;

    /**
     * Parsed by getUserEvents from "/"-separated text; null when the row gives no routing events,
     * which getRouterType uses to choose a router type when none is named.
     */
    private static UserEventVector routingEvents = null;

    private static String autoRoutingExpression = null;

    private static final String CONTENT_ID = "contentID";

    private static final String CONTENT_LOCALE = "contentLocale";

    private static final String FILE_NAME = "fileName";

    private static final String FILENAME = "filename";

    /**
     * FILEPATH, ACTION and ADD are the keys and value of the overview action map that
     * performProcessOverviewAction stores on the process template, next to the literal "filename"
     * key.
     */
    private static String FILEPATH = "filepath";

    private static String ACTION = "action";

    private static String ADD = "add";

    private static final String LOADFILE_DIR = "loadFiles";

    private static final String CONTENT_DIR = "content";

    private static final String WF_DIR = "workflow";

    /**
     * Cache key of the flag that makes saveProcessTemplate run doDefaultRoleSetup;
     * defaultRoleSetup writes it under the same literal text, and createProcessTemplate resets it
     * to false.
     */
    private static final String DEFAULT_ROLE_SETUP = "roleSetup";
    // While true, the load methods below do nothing and still return true. Being static, it
    // applies to every load in this JVM until the next process template begins.
    private static boolean IS_CHECKED_OUT_CHG_WF = false;

    /**
     * Task name read from the required task column by getWfAssignedActivityTemplateAttributes and
     * set on assigned and ad hoc activities.
     */
    private static String task = null;

    private static String render = null;

    private static boolean sendNotification = false;

    /**
     * Team template named by the optional localProject column; only set on the activity when it
     * resolved to a reference.
     */
    private static TeamTemplateReference localTeam = null;

    /**
     * Name read from the optional variableProject column and set as the activity's team variable
     * name when present.
     */
    private static String variableTeam = null;

    private static boolean completionRequired = false;

    /**
     * Completion fields filled by getAssigneeAttributes and copied into a new WfCompletionPolicy
     * by setWfAssigneeAttributes for each assigned-activity assignee.
     */
    private static WfCompletionType completionPolicyType = null;

    private static int completionPolicyValue = 0;

    private static boolean signingRequired = false;

    private static String host = null;

    private static String serviceName = null;

    /**
     * Read from the methodName column; createInternalMethodTemplate chooses the editor subtype
     * from it, so an internal method row needs this column.
     */
    private static String methodName = null;

    private static String methodReturn = null;

    /**
     * Cache keys used with LoadServerHelper
     **/
    private static final String CONTAINER_QUEUE = "Container Queue";

    /**
     * Stack of template editors that add* rows such as variables, transitions, overdue actions and
     * event settings apply to; each create method pushes its editor and its save method pops it.
     */
    private static final String TEMPLATE_OBJECT_QUEUE = "Template Object Queue";

    /**
     * Holds open blocks only, so saveBlockTemplate can find the block it closes without knowing
     * what else was pushed.
     */
    private static final String BLOCK_TEMPLATE_QUEUE = "Block Template Queue";

    /**
     * Editor of the process template being loaded; read by saveProcessTemplate, addRoleResetMap
     * and the overview methods, whatever blocks are open.
     */
    private static final String CURRENT_PROCESS_TEMPLATE = "Current Process Template";

    /**
     * Assignee, role setup, resource pool, render and task form rows attach to the editor stored
     * under this key, which is set for assigned and ad hoc activities.
     */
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

    /**
     * Set by createNotification; addEmailRecipients falls back to it when no internal method
     * template is current.
     */
    private static final String CURRENT_NOTIFICATION_ACTIVITY = "Current Notification Activity";

    /**
     * Creates a workflow process template from the passed in Hashtable of parameters.
     * After a successful create, the passed in Vector 'resultVector' will contain the
     * created workflow process template.
     * Use <code>createProcessTemplate(Hashtable, Hashtable, Vector, WTContainerRef)</code> to
     * target a specific container.
     **/
    public static boolean createProcessTemplate(Hashtable parameters, Hashtable context, Vector resultVector) throws WTException {
        // Passing null makes the four-argument method take the target container from the load
        // context.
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
        // Each new process template starts with the flag cleared.
        IS_CHECKED_OUT_CHG_WF = false;

        // The container is resolved in order: the argument, then TARGET_CONTAINER_KEY in the
        // context, then LoadServerHelper.getTargetContainer with the "container" key.
        try {
            WTContainerRef targetContainerRef = containerRef;
            if (targetContainerRef == null) {
                targetContainerRef = (WTContainerRef) context.get("TARGET_CONTAINER_KEY");
                if (targetContainerRef == null) {
                    targetContainerRef = LoadServerHelper.getTargetContainer(context, "container");
                }
            }

            // Fills the shared static fields from the row; its result is checked only after the
            // folder lookup, so getFolder may already have created folders when the method returns
            // false.
            boolean getParamSuccess = getWfTemplateObjectAttributes(parameters, context, resultVector);

            boolean isEnabled = getBoolean("enabled", parameters, context, 1, false);
            boolean isQueueDedicated = getBoolean("dedicatedQueue", parameters, context, 1, false);

            Folder folder = getFolder("folderLocation", parameters, context, 1, targetContainerRef);

            if (!getParamSuccess) {
                printFailureMessage("csvWfProcessTemplateBegin", "WfProcessTemplate", "", null, getContainerNameFromQ(), parameters);
                return false;
            }

            // All edits go into a transaction container held by this editor; nothing is persisted
            // until saveProcessTemplate submits it.
            WfProcessTemplateEditor workflowEditor = new WfProcessTemplateEditor(targetContainerRef);
            workflowEditor.setTransactionContainer(BatchContainerFactory.instantiateTransactionContainer());
            workflowEditor.setSubtype("#process#");
            WfProcessTemplate workflow = (WfProcessTemplate) workflowEditor.newWfTemplate();

            /* If an iteration of the process template with this name is a checked-out
             * change management workflow, nothing is updated and the load returns here. */
            WfDefinerHelper.service.getAllTemplates(targetContainerRef, true).getEnumeration();
            // Looks up an existing definition with the row's name in the target container, so its
            // iterations can be checked before anything is changed.
            WfProcessDefinition preProcessTemplate = WfDefinerHelper.service.getProcessDefinition(name, targetContainerRef);


            if (PersistenceHelper.isPersistent(preProcessTemplate) && preProcessTemplate instanceof Mastered) {
                // Walks every iteration of the master; one checked-out iteration whose category
                // text is "CHANGE MANAGEMENT" is enough to set the flag. The method then returns
                // true with nothing added to resultVector, and rows up to the next process
                // template are skipped by their own flag checks.
                for (Enumeration master = VersionControlHelper.service.allIterationsOf((Mastered) preProcessTemplate).getEnumeration(); master != null && master.hasMoreElements(); ) {
                    WfProcessTemplate wfprocess = (WfProcessTemplate) master.nextElement();
                    if (((Workable) wfprocess).getCheckoutInfo().getState().equals(WorkInProgressState.CHECKED_OUT) && wfprocess.getCategory().toString().equals("CHANGE MANAGEMENT")) {
                        logger.debug(" This is change workflow : " + wfprocess.getName() +
                                " , Since it is checked-out skiping updating any workflow. " + "(SPR 2088755)");
                        IS_CHECKED_OUT_CHG_WF = true;
                        return true;
                    }
                }
            }


            // Applies the name, description, category, durations, deadlines and responsible role
            // read into the shared fields above.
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
            if (LoadServerHelper.getCacheValue(TEMPLATE_OBJECT_QUEUE) == null)
                LoadServerHelper.setCacheValue(TEMPLATE_OBJECT_QUEUE, new Queue(5));
            if (LoadServerHelper.getCacheValue(BLOCK_TEMPLATE_QUEUE) == null)
                LoadServerHelper.setCacheValue(BLOCK_TEMPLATE_QUEUE, new Queue(5));
            LoadServerHelper.setCacheValue(DEFAULT_ROLE_SETUP, false);
            ((Queue) LoadServerHelper.getCacheValue(CONTAINER_QUEUE)).push(workflowEditor);
            ((Queue) LoadServerHelper.getCacheValue(TEMPLATE_OBJECT_QUEUE)).push(workflowEditor);
            // Also cached under the template's own name, in the same cache namespace as node ids
            // and notification names.
            LoadServerHelper.setCacheValue(wfProcTemplate.getName(), workflowEditor);
            LoadServerHelper.setCacheValue(CURRENT_PROCESS_TEMPLATE, workflowEditor);

            resultVector.addElement(wfProcTemplate);
            return true;
        } catch (Exception e) {
            // Prints the failure and wraps the cause, so the caller sees a WTException for any
            // error raised after the method started.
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
            // With no current process template, the exchange container is passed on; the
            // four-argument method then reports failure because no editor exists.
            WfProcessTemplateEditor workflowEditor = (WfProcessTemplateEditor) LoadServerHelper.getCacheValue(CURRENT_PROCESS_TEMPLATE);
            if (workflowEditor != null) {
                obj = workflowEditor.getTransactionContainer();
                containerRef = workflowEditor.getContainerRef();
            } else {
                System.out.println("In LoadWorkflow.saveProcessTemplate for getExchangeRef");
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
            // The editor stored by createProcessTemplate carries the batch container holding every
            // edit made by the rows since then.
            WfProcessTemplateEditor workflowEditor = (WfProcessTemplateEditor) LoadServerHelper.getCacheValue(CURRENT_PROCESS_TEMPLATE);

            WfTemplateObjectEditor[] editors = new WfTemplateObjectEditor[]{workflowEditor};
            try {
                if (workflowEditor == null) {
                    printFailureMessage("csvWfProcessTemplateEnd", "WfProcessTemplate", "", null, null, parameters);
                    LoadServerHelper.printMessage(WTMessage.getLocalizedMessage(RESOURCE, "1006", null));
                    return false;
                } else {
                    TransactionContainer batchContainer = workflowEditor.getTransactionContainer();

                    // The containerRef argument is not read; the save goes to the container the
                    // editor was created with.
                    WTContainerRef workflowContainerRef = workflowEditor.getContainerRef();
                    if (logger.isDebugEnabled()) {
                        logger.debug("Container ref during save template is: " + workflowContainerRef);
                    }
                    MethodContext mc = MethodContext.getContext();
                    // The WF_IX entry is put into the current MethodContext just before the
                    // service call and removed once it returns.
                    mc.put("WF_IX", "IX");
                    TransactionResult results = WfDefinerHelper.service.saveProcessTemplate(batchContainer, workflowContainerRef);
                    mc.remove("WF_IX");
                    // A non-null TransactionResult marks a failed save: it is stored on the batch
                    // container, a failure message names the template, and the method goes on but
                    // returns false.
                    if (results != null) {
                        TransactionResult[] result = new TransactionResult[]{results};
                        batchContainer.setTransactionResults(result);
                        printFailureMessage("csvWfProcessTemplateEnd", "WfProcessTemplate", "", null, getConcatedNamesFromEditors(editors), parameters);
                        saveSuccessful = false;
                    }
                    WfProcessTemplate workflow = (WfProcessTemplate) workflowEditor.getWfTemplate();
                    // The cached Boolean was set to false by createProcessTemplate and is true
                    // only when a defaultRoleSetup row turned it on.
                    if ((Boolean) LoadServerHelper.getCacheValue(DEFAULT_ROLE_SETUP)) {
                        doDefaultRoleSetup(workflow);
                    }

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
                // Parses node, template object and activity fields; a missing task column makes
                // this return false and the row fails with a message.
                if (!getWfAssignedActivityTemplateAttributes(params, info, last)) {
                    printFailureMessage("csvWfAssignedActivityTemplateBegin", "WfAssignedActivityTemplate", "", null, getContainerNameFromQ(), params);
                    return false;
                }

                // The top of the container stack, the process or the innermost open block, becomes
                // the parent; an empty stack throws a WTException.
                WfContainerTemplateEditor editor = (WfContainerTemplateEditor) getNextInQueue(CONTAINER_QUEUE);
                WfAssignedActivityTemplateEditor activityEditor = new WfAssignedActivityTemplateEditor();
                activityEditor.setSubtype("#activity#");
                // Shares the parent's batch container and container reference, so the activity is
                // saved together with the rest of the process.
                activityEditor.setBatchContainer(editor.getBatchContainer());
                activityEditor.setContainerRef(editor.getContainerRef());

                activityEditor.newWfTemplate(editor);

                WfAssignedActivityTemplate activityTemplate = (WfAssignedActivityTemplate) setWfAssignedActivityTemplateAttributes((WfAssignedActivityTemplate) activityEditor.getWfTemplate(), editor);

                activityTemplate.removeActorRole(ActorRole.CREATOR);

                //Add to cache
                LoadServerHelper.setCacheValue(uniqueId, activityEditor);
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
            // The activity closed here is the one stored under the current key, not necessarily
            // the top of the stack.
            WfAssignedActivityTemplateEditor editor = (WfAssignedActivityTemplateEditor) LoadServerHelper.getCacheValue(CURRENT_ASSIGNED_ACTIVITY);
            WfTemplateObjectEditor[] editors = new WfTemplateObjectEditor[]{editor};

            try {
                if (editor == null) {
                    printFailureMessage("csvWfAssignedActivityTemplateEnd", "WfAssignedActivityTemplate", "", null, getContainerNameFromQ(), params);
                    LoadServerHelper.printMessage(WTMessage.getLocalizedMessage(RESOURCE, "1009", null));
                    return false;
                } else {
                    ((Queue) LoadServerHelper.getCacheValue(TEMPLATE_OBJECT_QUEUE)).pop();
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
            // Fetched before the try block, so an empty container stack throws without printing a
            // failure message.
            WfContainerTemplateEditor editor = (WfContainerTemplateEditor) getNextInQueue(CONTAINER_QUEUE);
            try {
                // Returns false without a failure message when the task column is missing.
                if (!getWfAssignedActivityTemplateAttributes(params, info, last))
                    return false;
                WfAdHocActivityTemplateEditor ahEditor = new WfAdHocActivityTemplateEditor();
                ahEditor.setSubtype("#activity#");
                ahEditor.setBatchContainer(editor.getBatchContainer());
                ahEditor.newWfTemplate(editor);
                WfAdHocActivityTemplate adHocTemplate = (WfAdHocActivityTemplate) setWfAssignedActivityTemplateAttributes((WfAdHocActivityTemplate) ahEditor.getWfTemplate(), editor);
                adHocTemplate.removeActorRole(ActorRole.CREATOR);

                LoadServerHelper.setCacheValue(uniqueId, ahEditor);
                LoadServerHelper.setCacheValue(CURRENT_ADHOC_ACTIVITY, ahEditor);
                // Also stored as the current assigned activity, so assignee, role setup and
                // resource pool rows reach the ad hoc activity too; saveAdHocActivityTemplate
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
                // Unlike createProcessTemplate, the container key is looked up in the row's own
                // attributes before falling back to the load context.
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
    }

    /**
     * Creates Wf Proxy Template.
     */
    public static boolean createProxyTemplate(final Hashtable templateInfo, final Hashtable rowValues, final Vector importedObjectVector, WTContainerRef containerRef) throws WTException {
        if (IS_CHECKED_OUT_CHG_WF) {
            logger.debug("createProxyTemplate : exiting without doing anything");
            return true;
        }

        try {
            String subTemplateName = "";

            if (!LoadWorkflow.getWfTemplateObjectAttributes(templateInfo, rowValues, importedObjectVector)) {
                LoadWorkflow.printFailureMessage("csvWfProxyTemplateBegin", "WfProxyTemplate", "", null, LoadWorkflow.getContainerNameFromQ(), templateInfo);
                return false;
            }

            try {
                // The sub-template name is required; a missing value makes getString throw, and
                // the row fails with a message instead of an exception.
                subTemplateName = LoadWorkflow.getString("subTemplate", templateInfo, rowValues, 0);
            } catch (IllegalArgumentException iaex) {
                LoadWorkflow.printFailureMessage("csvWfProxyTemplateBegin", "WfProxyTemplate", "", null, LoadWorkflow.getContainerNameFromQ(), templateInfo);
                return false;
            }

            if (containerRef == null) {
                containerRef = (WTContainerRef) rowValues.get("TARGET_CONTAINER_KEY");
                if (containerRef == null)
                    containerRef = LoadServerHelper.getTargetContainer(rowValues, "container");
            }

            // The sub-process is looked up by name in the resolved container and then referenced
            // from the proxy, so it must exist before this row is loaded.
            WfProcessDefinition subProcDef = WfDefinerHelper.service.getProcessDefinition(subTemplateName, containerRef);
            WfContainerTemplateEditor parentEditor = (WfContainerTemplateEditor) LoadWorkflow.getNextInQueue("Container Queue");

            WfProxyTemplateEditor editor = new WfProxyTemplateEditor();
            editor.setSubtype("#proxy#");
            editor.setBatchContainer(parentEditor.getBatchContainer());
            editor.newWfTemplate(parentEditor);
            WfProxyTemplate proxyTemplate = (WfProxyTemplate) editor.getWfTemplate();
            proxyTemplate = (WfProxyTemplate) LoadWorkflow.setWfTemplateObjectAttributes(proxyTemplate, parentEditor);
            // assign the subtemplate
            try {
                proxyTemplate.setDefinitionReference(ObjectReference.newObjectReference(subProcDef));
            } catch (WTPropertyVetoException wtpvex) {
                throw new WTException(wtpvex);
            }

            // add proxy to cache
            LoadServerHelper.setCacheValue(LoadWorkflow.uniqueId, editor);
            LoadServerHelper.setCacheValue("Current WfProxyTemplate", editor);

            ((Queue) LoadServerHelper.getCacheValue("Template Object Queue")).push(editor);

            importedObjectVector.addElement(proxyTemplate);

            return true;
        } catch (Exception ex) {
            LoadWorkflow.printFailureMessage("csvWfProxyTemplateBegin", "WfProxyTemplate", "", null, LoadWorkflow.getContainerNameFromQ(), templateInfo);
            throw new WTException(ex);
        }
    }

    /**
     * Saves Wf Proxy Template.
     */
    public static boolean saveProxyTemplate(final Hashtable templateInfo, final Hashtable rowValues, final Vector importedObjectVector) throws WTException {
        if (IS_CHECKED_OUT_CHG_WF) {
            logger.debug("saveProxyTemplate : exiting without doing anything");
            return true;
        }

        WfProxyTemplateEditor editor = (WfProxyTemplateEditor) LoadServerHelper.getCacheValue("Current WfProxyTemplate");
        WfTemplateObjectEditor[] editors = { editor };

        try {
            // No failure message is printed for a missing proxy editor, only the resource message.
            if (editor == null) {
                LoadServerHelper.printMessage(WTMessage.getLocalizedMessage("wt.workflow.definer.definerResource", "1009", null));
                return false;
            }

            // Remove this template from the Queue. Also, remove it from context.
            Queue templateObjQ = (Queue) LoadServerHelper.getCacheValue("Template Object Queue");
            // Pops the top editor, which must be this proxy for the stacks to stay in step.
            templateObjQ.pop();
            LoadServerHelper.removeCacheValue("Current WfProxyTemplate");
            return true;
        } catch (Exception ex) {
            LoadWorkflow.printFailureMessage("csvWfProxyTemplateEnd", "WfProxyTemplate", "", LoadWorkflow.getConcatedNamesFromEditors(editors), LoadWorkflow.getContainerNameFromQ(), templateInfo);
            throw new WTException(ex);
        }
    }

    /**
     * Creates Wf Block Template.
     */
    public static boolean createBlockTemplate(final Hashtable templateInfo, final Hashtable rowValues, final Vector importedObjectVector) throws WTException {
        if (IS_CHECKED_OUT_CHG_WF) {
            logger.debug("createBlockTemplate : exiting without doing anything");
            return true;
        }

        try {

            if (!LoadWorkflow.getWfTemplateObjectAttributes(templateInfo, rowValues, importedObjectVector)) {
                LoadWorkflow.printFailureMessage("csvWfBlockTemplateBegin", "WfBlockTemplate", "", null, LoadWorkflow.getContainerNameFromQ(), templateInfo);
                return false;
            }

            // The block's parent is the current top container, so blocks can nest inside other
            // blocks.
            WfContainerTemplateEditor parentEditor = (WfContainerTemplateEditor) LoadWorkflow.getNextInQueue("Container Queue");
            WfBlockTemplateEditor editor = new WfBlockTemplateEditor();
            editor.setSubtype("#block#");
            editor.setBatchContainer(parentEditor.getBatchContainer());
            editor.newWfTemplate(parentEditor);
            WfBlockTemplate blockTemplate = (WfBlockTemplate) editor.getWfTemplate();
            blockTemplate = (WfBlockTemplate) LoadWorkflow.setWfTemplateObjectAttributes(blockTemplate, parentEditor);

            // add block to cache
            LoadServerHelper.setCacheValue(LoadWorkflow.uniqueId, editor);

            // push this block to Block Queue, Parent Queue and Template Object Queue
            ((Queue) LoadServerHelper.getCacheValue("Block Template Queue")).push(editor);
            ((Queue) LoadServerHelper.getCacheValue("Container Queue")).push(editor);
            ((Queue) LoadServerHelper.getCacheValue("Template Object Queue")).push(editor);

            importedObjectVector.addElement(blockTemplate);

            return true;
        } catch (Exception ex) {
            LoadWorkflow.printFailureMessage("csvWfBlockTemplateBegin", "WfBlockTemplate", "", null, LoadWorkflow.getContainerNameFromQ(), templateInfo);
            throw new WTException(ex);
        }
    }

    /**
     * Saves Wf Block Template.
     */
    public static boolean saveBlockTemplate(final Hashtable templateInfo, final Hashtable rowValues, final Vector importedObjectVector) throws WTException {
        if (IS_CHECKED_OUT_CHG_WF) {
            logger.debug("saveBlockTemplate : exiting without doing anything");
            return true;
        }

        // Read outside the try block, so an empty block stack throws a WTException directly
        // without a failure message.
        WfBlockTemplateEditor editor = (WfBlockTemplateEditor) LoadWorkflow.getNextInQueue("Block Template Queue");
        WfTemplateObjectEditor[] editors = { editor };
        try {
            if (editor == null) {
                LoadWorkflow.printFailureMessage("csvWfBlockTemplateEnd", "WfBlockTemplate", "", null, LoadWorkflow.getConcatedNamesFromEditors(editors), templateInfo);
                LoadServerHelper.printMessage(WTMessage.getLocalizedMessage("wt.workflow.definer.definerResource", "1009", null));
                return false;
            }

            ((Queue) LoadServerHelper.getCacheValue("Container Queue")).pop(); // remove the Block from Parent Queue
            ((Queue) LoadServerHelper.getCacheValue("Template Object Queue")).pop();
            ((Queue) LoadServerHelper.getCacheValue("Block Template Queue")).pop();

            return true;
        } catch (Exception ex) {
            LoadWorkflow.printFailureMessage("csvWfBlockTemplateEnd", "WfBlockTemplate", "", null, LoadWorkflow.getConcatedNamesFromEditors(editors), templateInfo);
            throw new WTException(ex);
        }

    }

    /**
     * Creates ExternalMethod Template.
     */
    public static boolean createExternalMethodTemplate(final Hashtable templateInfo, final Hashtable rowValues, final Vector importedObjectVector) throws WTException {

        if (IS_CHECKED_OUT_CHG_WF) {
            logger.debug("createExternalMethodTemplate : exiting without doing anything");
            return true;
        }

        try {

            // Each get* helper first runs the helpers above it in the chain (invoked method runs
            // robot, robot runs template object, template object runs node), re-reading the same
            // row into the same fields. The three calls therefore end with the same field values
            // the last one alone would give.
            if (!LoadWorkflow.getWfTemplateObjectAttributes(templateInfo, rowValues, importedObjectVector)) {
                LoadWorkflow.printFailureMessage("csvWfExternalMethodTemplateBegin", "WfExternalMethodTemplate", "", null, LoadWorkflow.getContainerNameFromQ(), templateInfo);
                return false;
            }

            if (!LoadWorkflow.getWfRobotActivityTemplateAttributes(templateInfo, rowValues, importedObjectVector)) {
                LoadWorkflow.printFailureMessage("csvWfExternalMethodTemplateBegin", "WfExternalMethodTemplate", "", null, LoadWorkflow.getContainerNameFromQ(), templateInfo);
                return false;
            }

            if (!LoadWorkflow.getWfInvokedMethodTemplateAttributes(templateInfo, rowValues, importedObjectVector)) {
                LoadWorkflow.printFailureMessage("csvWfExternalMethodTemplateBegin", "WfExternalMethodTemplate", "", null, LoadWorkflow.getContainerNameFromQ(), templateInfo);
                return false;
            }

            // The external method is created under the current top container and shares its batch
            // container.
            WfContainerTemplateEditor parentEditor = (WfContainerTemplateEditor) LoadWorkflow.getNextInQueue("Container Queue");
            WfExternalMethodTemplateEditor editor = new WfExternalMethodTemplateEditor();
            editor.setSubtype("externalMethod");
            editor.setBatchContainer(parentEditor.getBatchContainer());
            editor.newWfTemplate(parentEditor);
            WfExternalMethodTemplate extMethodTemplate = (WfExternalMethodTemplate) editor.getWfTemplate();
            extMethodTemplate = (WfExternalMethodTemplate) LoadWorkflow.setWfTemplateObjectAttributes(extMethodTemplate, parentEditor);
            extMethodTemplate = (WfExternalMethodTemplate) LoadWorkflow.setWfRobotActivityTemplateAttributes(extMethodTemplate, parentEditor);
            // The set* helpers chain the same way, so each call re-applies the common attributes
            // with values already set before adding its own.
            extMethodTemplate = (WfExternalMethodTemplate) LoadWorkflow.setWfInvokedMethodTemplateAttributes(extMethodTemplate, parentEditor);

            // add ext method to cache
            LoadServerHelper.setCacheValue(LoadWorkflow.uniqueId, editor);
            LoadServerHelper.setCacheValue("Current WfExternalMethodTemplate", editor);

            // push this ext method to Template Object Queue
            ((Queue) LoadServerHelper.getCacheValue("Template Object Queue")).push(editor);

            importedObjectVector.addElement(extMethodTemplate);

            return true;
        } catch (Exception ex) {
            LoadWorkflow.printFailureMessage("csvWfExternalMethodTemplateBegin", "WfExternalMethodTemplate", "", null, LoadWorkflow.getContainerNameFromQ(), templateInfo);
            throw new WTException(ex);
        }
    }

    /**
     * Saves ExternalMethod Template.
     */
    public static boolean saveExternalMethodTemplate(final Hashtable templateInfo, final Hashtable rowValues, final Vector importedObjectVector) throws WTException {
        if (IS_CHECKED_OUT_CHG_WF) {
            logger.debug("saveExternalMethodTemplate : exiting without doing anything");
            return true;
        }

        // Ends the external method stored under the current key by popping the template-object
        // stack and clearing the key.
        WfExternalMethodTemplateEditor editor = (WfExternalMethodTemplateEditor) LoadServerHelper.getCacheValue("Current WfExternalMethodTemplate");
        WfTemplateObjectEditor[] editors = { editor };
        try {
            if (editor == null) {
                LoadWorkflow.printFailureMessage("csvWfExternalMethodTemplateEnd", "WfExternalMethodTemplate", "", null, LoadWorkflow.getContainerNameFromQ(), templateInfo);
                LoadServerHelper.printMessage(WTMessage.getLocalizedMessage("wt.workflow.definer.definerResource", "1009", null));
                return false;
            }

            // Remove this template from the Queue. Also, remove it from context.
            Queue templateObjQ = (Queue) LoadServerHelper.getCacheValue("Template Object Queue");
            templateObjQ.pop();
            LoadServerHelper.removeCacheValue("Current WfExternalMethodTemplate");
            return true;

        } catch (Exception ex) {
            LoadWorkflow.printFailureMessage("csvWfExternalMethodTemplateEnd", "WfExternalMethodTemplate", "", LoadWorkflow.getConcatedNamesFromEditors(editors), LoadWorkflow.getContainerNameFromQ(), templateInfo);
            throw new WTException(ex);
        }

    }

    /**
     * Creates Internal Method Template.
     */
    public static boolean createInternalMethodTemplate(final Hashtable templateInfo, final Hashtable rowValues, final Vector importedObjectVector) throws WTException {
        if (IS_CHECKED_OUT_CHG_WF) {
            logger.debug("createInternalMethodTemplate : exiting without doing anything");
            return true;
        }

        try {

            if (!LoadWorkflow.getWfTemplateObjectAttributes(templateInfo, rowValues, importedObjectVector)) {
                LoadWorkflow.printFailureMessage("csvWfInternalMethodTemplateBegin", "WfInternalMethodTemplate", "", null, LoadWorkflow.getContainerNameFromQ(), templateInfo);
                return false;
            }

            if (!LoadWorkflow.getWfRobotActivityTemplateAttributes(templateInfo, rowValues, importedObjectVector)) {
                LoadWorkflow.printFailureMessage("csvWfInternalMethodTemplateBegin", "WfInternalMethodTemplate", "", null, LoadWorkflow.getContainerNameFromQ(), templateInfo);
                return false;
            }

            if (!LoadWorkflow.getWfInvokedMethodTemplateAttributes(templateInfo, rowValues, importedObjectVector)) {
                LoadWorkflow.printFailureMessage("csvWfInternalMethodTemplateBegin", "WfInternalMethodTemplate", "", null, LoadWorkflow.getContainerNameFromQ(), templateInfo);
                return false;
            }

            WfContainerTemplateEditor parentEditor = (WfContainerTemplateEditor) LoadWorkflow.getNextInQueue("Container Queue");
            WfInternalMethodTemplateEditor editor = new WfInternalMethodTemplateEditor();

            // The container reference is copied from the parent, as for assigned activities.
            editor.setContainerRef(parentEditor.getContainerRef());

            // sendNotification gets its own subtype; other internal methods are robots
            if (LoadWorkflow.methodName.equals("sendNotification")) {
                editor.setSubtype("sendNotification");
            } else
                editor.setSubtype("Robot");

            editor.setBatchContainer(parentEditor.getBatchContainer());
            editor.newWfTemplate(parentEditor);
            // The editor is named from the row before the template attributes are applied; a
            // missing name leaves the editor's own default.
            if (LoadWorkflow.name != null)
                editor.setName(LoadWorkflow.name);
            WfInternalMethodTemplate intMethodTemplate = (WfInternalMethodTemplate) editor.getWfTemplate();
            intMethodTemplate = (WfInternalMethodTemplate) LoadWorkflow.setWfTemplateObjectAttributes(intMethodTemplate, parentEditor);
            intMethodTemplate = (WfInternalMethodTemplate) LoadWorkflow.setWfRobotActivityTemplateAttributes(intMethodTemplate, parentEditor);
            intMethodTemplate = (WfInternalMethodTemplate) LoadWorkflow.setWfInvokedMethodTemplateAttributes(intMethodTemplate, parentEditor);

            // add int method to cache
            LoadServerHelper.setCacheValue(LoadWorkflow.uniqueId, editor);
            LoadServerHelper.setCacheValue("Current WfInternalMethodTemplate", editor);

            // push this int method to Template Object Queue
            ((Queue) LoadServerHelper.getCacheValue("Template Object Queue")).push(editor);

            importedObjectVector.addElement(intMethodTemplate);

            return true;
        } catch (Exception ex) {
            LoadWorkflow.printFailureMessage("csvWfInternalMethodTemplateBegin", "WfInternalMethodTemplate", "", null, LoadWorkflow.getContainerNameFromQ(), templateInfo);
            throw new WTException(ex);
        }

    }

    /**
     * Saves Internal Method Template.
     */
    public static boolean saveInternalMethodTemplate(final Hashtable templateInfo, final Hashtable rowValues, final Vector importedObjectVector) throws WTException {
        if (IS_CHECKED_OUT_CHG_WF) {

            logger.debug("saveInternalMethodTemplate : exiting without doing anything");
            return true;
        }

        // The internal method closed here is the one under the current key; addSignature and
        // assignee rows also use this key until it is removed.
        WfInternalMethodTemplateEditor editor = (WfInternalMethodTemplateEditor) LoadServerHelper.getCacheValue("Current WfInternalMethodTemplate");
        WfTemplateObjectEditor[] editors = { editor };
        try {

            if (editor == null) {
                LoadWorkflow.printFailureMessage("csvWfInternalMethodTemplateEnd", "WfInternalMethodTemplate", "", null, LoadWorkflow.getContainerNameFromQ(), templateInfo);
                LoadServerHelper.printMessage(WTMessage.getLocalizedMessage("wt.workflow.definer.definerResource", "1009", null));
                return false;
            }

            // Remove this template from the Queue. Also, remove it from context.
            Queue templateObjQ = (Queue) LoadServerHelper.getCacheValue("Template Object Queue");
            templateObjQ.pop();
            LoadServerHelper.removeCacheValue("Current WfInternalMethodTemplate");

            return true;

        } catch (Exception ex) {
            LoadWorkflow.printFailureMessage("csvWfInternalMethodTemplateEnd", "WfInternalMethodTemplate", "", LoadWorkflow.getConcatedNamesFromEditors(editors), LoadWorkflow.getContainerNameFromQ(), templateInfo);
            throw new WTException(ex);
        }

    }

    /**
     * Creates ApplRobot Template.
     */
    public static boolean createApplRobotTemplate(final Hashtable templateInfo, final Hashtable rowValues, final Vector importedObjectVector) throws WTException {
        if (IS_CHECKED_OUT_CHG_WF) {
            logger.debug("createApplRobotTemplate : exiting without doing anything");
            return true;
        }

        try {
            if (!LoadWorkflow.getWfTemplateObjectAttributes(templateInfo, rowValues, importedObjectVector))
                return false;

            if (!LoadWorkflow.getWfRobotActivityTemplateAttributes(templateInfo, rowValues, importedObjectVector)) {
                LoadWorkflow.printFailureMessage("csvWfApplRobotTemplateBegin", "WfApplRobotTemplate", "", null, LoadWorkflow.getContainerNameFromQ(), templateInfo);
                return false;
            }

            // Command and synchronous flag are optional; a missing flag means the robot is not
            // synchronous.
            String command = LoadWorkflow.getString("command", templateInfo, rowValues, 1);
            boolean sync = LoadWorkflow.getBoolean("synchronous", templateInfo, rowValues, 1, false);

            WfContainerTemplateEditor parentEditor = (WfContainerTemplateEditor) LoadWorkflow.getNextInQueue("Container Queue");
            WfApplRobotTemplateEditor editor = new WfApplRobotTemplateEditor();
            editor.setSubtype("Application");
            editor.setBatchContainer(parentEditor.getBatchContainer());
            editor.newWfTemplate(parentEditor);
            WfApplRobotTemplate applRobotTemplate = (WfApplRobotTemplate) editor.getWfTemplate();
            applRobotTemplate = (WfApplRobotTemplate) LoadWorkflow.setWfTemplateObjectAttributes(applRobotTemplate, parentEditor);
            applRobotTemplate = (WfApplRobotTemplate) LoadWorkflow.setWfRobotActivityTemplateAttributes(applRobotTemplate, parentEditor);
            // assign the Command
            try {
                applRobotTemplate.setCommandLine(command);
                applRobotTemplate.setSynchronous(sync);
            } catch (WTPropertyVetoException wtpvex) {
                LoadWorkflow.printFailureMessage("csvWfApplRobotTemplateBegin", "WfApplRobotTemplate", "", null, LoadWorkflow.getContainerNameFromQ(), templateInfo);
                logger.error("", wtpvex);
            }

            // add applRobot to cache
            LoadServerHelper.setCacheValue(LoadWorkflow.uniqueId, editor);
            LoadServerHelper.setCacheValue("Current WfApplRobotTemplate", editor);

            // push this applRobot to Template Object Queue
            ((Queue) LoadServerHelper.getCacheValue("Template Object Queue")).push(editor);

            importedObjectVector.addElement(applRobotTemplate);

            return true;
        } catch (Exception ex) {
            LoadWorkflow.printFailureMessage("csvWfApplRobotTemplateBegin", "WfApplRobotTemplate", "", null, LoadWorkflow.getContainerNameFromQ(), templateInfo);
            throw new WTException(ex);
        }
    }

    /**
     * Saves ApplRobot Template.
     */
    public static boolean saveApplRobotTemplate(final Hashtable templateInfo, final Hashtable rowValues, final Vector importedObjectVector) throws WTException {
        if (IS_CHECKED_OUT_CHG_WF) {
            logger.debug("saveApplRobotTemplate : exiting without doing anything");
            return true;
        }

        // Ends the application robot stored under the current key; addEnvironment rows must come
        // before this.
        WfApplRobotTemplateEditor editor = (WfApplRobotTemplateEditor) LoadServerHelper.getCacheValue("Current WfApplRobotTemplate");
        WfTemplateObjectEditor[] editors = { editor };
        try {
            if (editor == null) {
                LoadWorkflow.printFailureMessage("csvWfApplRobotTemplateEnd", "WfApplRobotTemplate", "", null, LoadWorkflow.getContainerNameFromQ(), templateInfo);
                LoadServerHelper.printMessage(WTMessage.getLocalizedMessage("wt.workflow.definer.definerResource", "1009", null));
                return false;
            }

            // Remove this template from the Queue. Also, remove it from context.
            Queue templateObjQ = (Queue) LoadServerHelper.getCacheValue("Template Object Queue");
            templateObjQ.pop();
            LoadServerHelper.removeCacheValue("Current WfApplRobotTemplate");
            return true;
        } catch (Exception ex) {
            LoadWorkflow.printFailureMessage("csvWfApplRobotTemplateEnd", "WfApplRobotTemplate", "", LoadWorkflow.getConcatedNamesFromEditors(editors), LoadWorkflow.getContainerNameFromQ(), templateInfo);
            throw new WTException(ex);
        }
    }

    /**
     * Creates ExprRobot Template.
     */

    public static boolean createExprRobotTemplate(final Hashtable templateInfo, final Hashtable rowValues, final Vector importedObjectVector) throws WTException {
        if (IS_CHECKED_OUT_CHG_WF) {
            logger.debug("createExprRobotTemplate : exiting without doing anything");
            return true;
        }

        try {
            if (!LoadWorkflow.getWfTemplateObjectAttributes(templateInfo, rowValues, importedObjectVector)) {
                LoadWorkflow.printFailureMessage("csvWfExprRobotTemplateBegin", "WfExprRobotTemplate", "", null, LoadWorkflow.getContainerNameFromQ(), templateInfo);
                return false;
            }
            if (!LoadWorkflow.getWfRobotActivityTemplateAttributes(templateInfo, rowValues, importedObjectVector)) {
                LoadWorkflow.printFailureMessage("csvWfExprRobotTemplateBegin", "WfExprRobotTemplate", "", null, LoadWorkflow.getContainerNameFromQ(), templateInfo);
                return false;
            }

            // The expression robot is created under the current top container and shares its batch
            // container.
            WfContainerTemplateEditor parentEditor = (WfContainerTemplateEditor) LoadWorkflow.getNextInQueue("Container Queue");
            WfExprRobotTemplateEditor editor = new WfExprRobotTemplateEditor();
            editor.setSubtype("Expression");
            editor.setBatchContainer(parentEditor.getBatchContainer());
            editor.newWfTemplate(parentEditor);
            WfExprRobotTemplate exprRobotTemplate = (WfExprRobotTemplate) editor.getWfTemplate();
            // Only the robot setter is called; it runs setWfTemplateObjectAttributes itself, so
            // name, durations and deadlines are still applied.
            exprRobotTemplate = (WfExprRobotTemplate) LoadWorkflow.setWfRobotActivityTemplateAttributes(exprRobotTemplate, parentEditor);
            // add exprRobot to cache
            LoadServerHelper.setCacheValue(LoadWorkflow.uniqueId, editor);
            LoadServerHelper.setCacheValue("Current WfExprRobotTemplate", editor);
            // push this exprRobot to Template Object Queue
            ((Queue) LoadServerHelper.getCacheValue("Template Object Queue")).push(editor);
            importedObjectVector.addElement(exprRobotTemplate);

            return true;
        } catch (Exception ex) {
            LoadWorkflow.printFailureMessage("csvWfExprRobotTemplateBegin", "WfExprRobotTemplate", "", null, LoadWorkflow.getContainerNameFromQ(), templateInfo);
            throw new WTException(ex);
        }
    }

	
	/**
	 * Ends the current expression robot: pops the template-object stack and clears its cache key,
	 * returning false with a message when no expression robot is current.
	 */
	public static boolean saveExprRobotTemplate(Hashtable attributes,
			Hashtable otherAttributes, Vector templates) throws WTException {
		if (!IS_CHECKED_OUT_CHG_WF) {
			WfExprRobotTemplateEditor currentEditor = (WfExprRobotTemplateEditor) LoadServerHelper
					.getCacheValue("Current WfExprRobotTemplate");
			WfTemplateObjectEditor[] editors = { currentEditor };
			try {
				if (currentEditor == null) {
					LoadWorkflow.printFailureMessage(
							"csvWfExprRobotTemplateEnd", "WfExprRobotTemplate",
							"", null, getContainerNameFromQ(), attributes);
					LoadServerHelper
							.printMessage(WTMessage
									.getLocalizedMessage(
											"wt.workflow.definer.definerResource",
											"1009", null));
					return false;
				}
				((Queue) LoadServerHelper.getCacheValue("Template Object Queue"))
						.pop();

				LoadServerHelper.removeCacheValue("Current WfExprRobotTemplate");

				return true;
			} catch (Exception e) {
				LoadWorkflow.printFailureMessage("csvWfExprRobotTemplateEnd",
						"WfExprRobotTemplate", "", getConcatedNamesFromEditors(editors),
						getContainerNameFromQ(), attributes);
				throw new WTException(e);
			}
		} else {
			logger
					.debug("saveExprRobotTemplate : exiting without doing anything");
			return true;
		}

	}

	/**
	 * Creates a synchronization robot in the current container: common and robot fields come from
	 * the shared fields, then the event key, target class, synch type and target variable name
	 * from the row are set. The editor is cached under the row's uniqueId and as the current synch
	 * robot and pushed on the template-object stack.
	 */
	public static boolean createSynchRobotTemplate(Hashtable attributes,
			Hashtable otherAttributes, Vector templates) throws WTException {
		if (!IS_CHECKED_OUT_CHG_WF) {
			try {
				if (!getWfTemplateObjectAttributes(attributes, otherAttributes,
						templates)) {
					LoadWorkflow.printFailureMessage(
							"csvWfSynchRobotTemplateBegin",
							"WfSynchRobotTemplate", "", null,
							getContainerNameFromQ(), attributes);

					return false;
				}
				if (!getWfRobotActivityTemplateAttributes(attributes,
						otherAttributes, templates)) {
					LoadWorkflow.printFailureMessage(
							"csvWfSynchRobotTemplateBegin",
							"WfSynchRobotTemplate", "", null,
							getContainerNameFromQ(), attributes);

					return false;
				}
				// All four synch columns are optional; a missing column leaves a null value that
				// is set on the template as is.
				String eventKey = getString("eventKey", attributes,
						otherAttributes, 1);
				String targetClassName = getString("targetClass", attributes,
						otherAttributes, 1);
				// An unknown synch type name prints a message and yields null rather than failing
				// the row.
				WfSynchType synchType = getSynchType("synchType", attributes,
						otherAttributes, 1);
				String targetVariableName = getString("targetVariableName",
						attributes, otherAttributes, 1);

				WfContainerTemplateEditor editor0 = (WfContainerTemplateEditor) getNextInQueue("Container Queue");

				WfSynchRobotTemplateEditor editor = new WfSynchRobotTemplateEditor();
				editor.setSubtype("Synchronize");
				editor.setBatchContainer(editor0.getBatchContainer());

				editor.newWfTemplate(editor0);

				// The robot setter already applies the template object fields, so the inner call
				// applies them a second time with the same values.
				WfSynchRobotTemplate template = (WfSynchRobotTemplate) setWfRobotActivityTemplateAttributes(
						(WfSynchRobotTemplate) setWfTemplateObjectAttributes(
								(WfSynchRobotTemplate) editor.getWfTemplate(),
								editor0), editor0);
				try {
					template.setEventKey(eventKey);
				} catch (WTPropertyVetoException e) {
					throw new WTException(e);
				}
				try {
					template.setTargetClassName(targetClassName);
				} catch (WTPropertyVetoException e) {
					throw new WTException(e);
				}
				try {
					template.setSynchType(synchType);
				} catch (WTPropertyVetoException e) {
					throw new WTException(e);
				}
				try {
					template.setTargetVariableName(targetVariableName);
				} catch (WTPropertyVetoException e) {
					throw new WTException(e);
				}
				LoadServerHelper.setCacheValue(uniqueId, editor);
				LoadServerHelper.setCacheValue(
						"Current WfSynchRobotTemplate", editor);
				((Queue) LoadServerHelper.getCacheValue("Template Object Queue"))
						.push(editor);
				templates.addElement(template);

				return true;
			} catch (Exception e) {
				LoadWorkflow.printFailureMessage(
						"csvWfSynchRobotTemplateBegin", "WfSynchRobotTemplate",
						"", null, getContainerNameFromQ(), attributes);
				throw new WTException(e);
			}
		} else {
			logger
					.debug("createSynchRobotTemplate : exiting without doing anything");
			return true;
		}

	}

	/**
	 * Ends the current synchronization robot by popping the template-object stack and clearing its
	 * cache key; fails with a message when none is current.
	 */
	public static boolean saveSynchRobotTemplate(Hashtable attributes,
			Hashtable otherAttributes, Vector templates) throws WTException {
		if (!IS_CHECKED_OUT_CHG_WF) {
			WfSynchRobotTemplateEditor currentEditor = (WfSynchRobotTemplateEditor) LoadServerHelper
					.getCacheValue("Current WfSynchRobotTemplate");
			WfTemplateObjectEditor[] editors = { currentEditor };
			try {
				if (currentEditor == null) {
					LoadWorkflow.printFailureMessage(
							"csvWfSynchRobotTemplateEnd",
							"WfSynchRobotTemplate", "", null,
							getContainerNameFromQ(), attributes);
					LoadServerHelper
							.printMessage(WTMessage
									.getLocalizedMessage(
											"wt.workflow.definer.definerResource",
											"1009", null));
					return false;
				}
				((Queue) LoadServerHelper.getCacheValue("Template Object Queue"))
						.pop();

				LoadServerHelper.removeCacheValue("Current WfSynchRobotTemplate");

				return true;
			} catch (Exception e) {
				LoadWorkflow.printFailureMessage(
						"csvWfSynchRobotTemplateEnd", "WfSynchRobotTemplate",
						"", getConcatedNamesFromEditors(editors),
						getContainerNameFromQ(), attributes);
				throw new WTException(e);
			}
		} else {
			logger
					.debug("saveSynchRobotTemplate : exiting without doing anything");
			return true;
		}

	}

	/**
	 * Creates a URL robot in the current container, setting the task URL and the name of the
	 * variable for the task response from optional columns, then caches, pushes and returns it
	 * like the other robots.
	 */
	public static boolean createURLRobotTemplate(Hashtable attributes,
			Hashtable otherAttributes, Vector templates) throws WTException {
		if (!IS_CHECKED_OUT_CHG_WF) {
			try {
				if (!getWfTemplateObjectAttributes(attributes, otherAttributes,
						templates)) {
					LoadWorkflow.printFailureMessage(
							"csvWfURLRobotTemplateBegin", "WfURLRobotTemplate",
							"", null, getContainerNameFromQ(), attributes);

					return false;
				}
				if (!getWfRobotActivityTemplateAttributes(attributes,
						otherAttributes, templates)) {
					LoadWorkflow.printFailureMessage(
							"csvWfURLRobotTemplateBegin", "WfURLRobotTemplate",
							"", null, getContainerNameFromQ(), attributes);

					return false;
				}
				String taskURL = getString("taskURL", attributes,
						otherAttributes, 1);
				String taskResponseVariable = getString("taskResponseVariable",
						attributes, otherAttributes, 1);

				WfContainerTemplateEditor editor0 = (WfContainerTemplateEditor) getNextInQueue("Container Queue");

				WfURLTemplateEditor editor = new WfURLTemplateEditor();
				editor.setSubtype("url");

				editor.setBatchContainer(editor0.getBatchContainer());

				editor.newWfTemplate(editor0);

				// Only the robot setter is called, which applies the template object fields
				// itself.
				WfURLRobotTemplate template = (WfURLRobotTemplate) setWfRobotActivityTemplateAttributes(
						(WfURLRobotTemplate) editor.getWfTemplate(), editor0);
				try {
					template.setTaskURL(taskURL);
				} catch (WTPropertyVetoException e) {
					throw new WTException(e);
				}
				try {
					template.setTaskResponseVariable(taskResponseVariable);
				} catch (WTPropertyVetoException e) {
					throw new WTException(e);
				}
				LoadServerHelper.setCacheValue(uniqueId, editor);
				LoadServerHelper
						.setCacheValue("Current WfURLRobotTemplate", editor);
				((Queue) LoadServerHelper.getCacheValue("Template Object Queue"))
						.push(editor);
				templates.addElement(template);

				return true;
			} catch (Exception e) {
				LoadWorkflow.printFailureMessage(
						"csvWfURLRobotTemplateBegin", "WfURLRobotTemplate",
						"", null, getContainerNameFromQ(), attributes);
				throw new WTException(e);
			}
		} else {
			logger
					.debug("createURLRobotTemplate : exiting without doing anything");
			return true;
		}

	}

	/**
	 * Ends the current URL robot by popping the template-object stack and clearing its cache key;
	 * fails with a message when none is current.
	 */
	public static boolean saveURLRobotTemplate(Hashtable attributes,
			Hashtable otherAttributes, Vector templates) throws WTException {
		if (!IS_CHECKED_OUT_CHG_WF) {
			WfURLTemplateEditor currentEditor = (WfURLTemplateEditor) LoadServerHelper
					.getCacheValue("Current WfURLRobotTemplate");
			WfTemplateObjectEditor[] editors = { currentEditor };
			try {
				if (currentEditor == null) {
					LoadWorkflow.printFailureMessage(
							"csvWfURLRobotTemplateEnd", "WfURLRobotTemplate",
							"", null, getContainerNameFromQ(), attributes);
					LoadServerHelper
							.printMessage(WTMessage
									.getLocalizedMessage(
											"wt.workflow.definer.definerResource",
											"1009", null));
					return false;
				}
				((Queue) LoadServerHelper.getCacheValue("Template Object Queue"))
						.pop();

				LoadServerHelper.removeCacheValue("Current WfURLRobotTemplate");

				return true;
			} catch (Exception e) {
				LoadWorkflow.printFailureMessage("csvWfURLRobotTemplateEnd",
						"WfURLRobotTemplate", "", getConcatedNamesFromEditors(editors),
						getContainerNameFromQ(), attributes);
				throw new WTException(e);
			}
		} else {
			logger
					.debug("saveURLRobotTemplate : exiting without doing anything");
			return true;
		}

	}

	/**
	 * Creates a timer robot in the current container with a timer delay and a process delay read
	 * from the row, then caches, pushes and returns it like the other robots.
	 */
	public static boolean createTimerTemplate(Hashtable attributes,
			Hashtable otherAttributes, Vector templates) throws WTException {
		if (!IS_CHECKED_OUT_CHG_WF) {
			try {
				if (!getWfTemplateObjectAttributes(attributes, otherAttributes,
						templates)) {
					LoadWorkflow.printFailureMessage(
							"csvWfTimerTemplateBegin", "WfTimerTemplate", "",
							null, getContainerNameFromQ(), attributes);

					return false;
				}
				if (!getWfRobotActivityTemplateAttributes(attributes,
						otherAttributes, templates)) {
					LoadWorkflow.printFailureMessage(
							"csvWfTimerTemplateBegin", "WfTimerTemplate", "",
							null, getContainerNameFromQ(), attributes);

					return false;
				}
				// Both delays are optional; a missing value gives 0, wrapped in a TimeToElapse
				// like the other durations, and a non-numeric value makes getLong throw.
				long timerDelay = getLong("timerDelay", attributes,
						otherAttributes, 1);
				long timerProcessDelay = getLong("timerProcessDelay",
						attributes, otherAttributes, 1);

				WfContainerTemplateEditor editor0 = (WfContainerTemplateEditor) getNextInQueue("Container Queue");

				WfTimerTemplateEditor editor = new WfTimerTemplateEditor();
				editor.setSubtype("timer");

				editor.setBatchContainer(editor0.getBatchContainer());

				editor.newWfTemplate(editor0);

				WfTimerTemplate template = (WfTimerTemplate) setWfRobotActivityTemplateAttributes(
						(WfTimerTemplate) setWfTemplateObjectAttributes(
								(WfTimerTemplate) editor.getWfTemplate(),
								editor0), editor0);
				try {
					template.setTimerDelay(new TimeToElapse(timerDelay));
				} catch (WTPropertyVetoException e) {
					throw new WTException(e);
				}
				try {
					template
							.setTimerProcessDelay(new TimeToElapse(
									timerProcessDelay));
				} catch (WTPropertyVetoException e) {
					throw new WTException(e);
				}
				LoadServerHelper.setCacheValue(uniqueId, editor);
				LoadServerHelper.setCacheValue("Current WfTimerTemplate",
						editor);
				((Queue) LoadServerHelper.getCacheValue("Template Object Queue"))
						.push(editor);
				templates.addElement(template);

				return true;
			} catch (Exception e) {
				LoadWorkflow.printFailureMessage("csvWfTimerTemplateBegin",
						"WfTimerTemplate", "", null, getContainerNameFromQ(),
						attributes);
				throw new WTException(e);
			}
		} else {
			logger.debug("createTimerTemplate : exiting without doing anything");
			return true;
		}

	}

	/**
	 * Ends the current timer robot by popping the template-object stack and clearing its cache
	 * key; fails with a message when none is current.
	 */
	public static boolean saveTimerTemplate(Hashtable attributes,
			Hashtable otherAttributes, Vector templates) throws WTException {
		if (!IS_CHECKED_OUT_CHG_WF) {
			WfTimerTemplateEditor currentEditor = (WfTimerTemplateEditor) LoadServerHelper
					.getCacheValue("Current WfTimerTemplate");
			
			try {
				if (currentEditor == null) {
					LoadWorkflow.printFailureMessage("csvWfTimerTemplateEnd",
							"WfTimerTemplate", "", null,
							getContainerNameFromQ(), attributes);
					LoadServerHelper
							.printMessage(WTMessage
									.getLocalizedMessage(
											"wt.workflow.definer.definerResource",
											"1009", null));
					return false;
				}
				WfTimerTemplate wfTimerTemplate = (WfTimerTemplate) currentEditor
						.getWfTemplate();
				((Queue) LoadServerHelper.getCacheValue("Template Object Queue"))
						.pop();
				LoadServerHelper.removeCacheValue("Current WfTimerTemplate");

				return true;
			} catch (Exception e) {
				LoadWorkflow.printFailureMessage("csvWfTimerTemplateEnd",
						"WfTimerTemplate", "", null, getContainerNameFromQ(),
						attributes);
				throw new WTException(e);
			}
		} else {
			logger
					.debug("saveTimerTemplate : exiting without doing anything");
			return true;
		}

	}

	/**
	 * Creates a link between two nodes already cached under their ids; the link is stored as the
	 * current link for the addEventActionPair rows that follow, and saveNodeTemplateLink clears
	 * it. Links are not pushed on any stack.
	 */
	public static boolean createNodeTemplateLink(Hashtable attributes,
			Hashtable otherAttributes, Vector templates) throws WTException {
		if (!IS_CHECKED_OUT_CHG_WF) {
			try {
				// backLoop is optional and defaults to false.
				boolean backLoop = getBoolean("backLoop", attributes,
						otherAttributes, 1, false);
				String sourceNode;
				String destNode;
				try {
					// Both ids are required and must match the uniqueId of an earlier node row or
					// the id of a connector row in this load.
					sourceNode = getString("sourceNode", attributes,
							otherAttributes, 0);
					destNode = getString("destNode", attributes,
							otherAttributes, 0);
				} catch (IllegalArgumentException e) {
					printFailureMessage("csvWfNodeTemplateLinkBegin",
							"NodeTemplateLink", "", null,
							getContainerNameFromQ(), attributes);
					logger.error("", e);
					return false;
				}
				WfNodeTemplateEditor sourceEditor = (WfNodeTemplateEditor) LoadServerHelper
						.getCacheValue(sourceNode);
				WfNodeTemplateEditor targetEditor = (WfNodeTemplateEditor) LoadServerHelper
						.getCacheValue(destNode);

				// An id that was never cached, or a typo in it, ends here with a message naming
				// both ids.
				if ((sourceEditor == null) || (targetEditor == null)) {
					printFailureMessage("csvWfNodeTemplateLinkBegin",
							"NodeTemplateLink", "", null,
							getContainerNameFromQ(), attributes);
					LoadServerHelper
							.printMessage(WTMessage
									.getLocalizedMessage(
											"wt.workflow.definer.definerResource",
											"1002", new Object[] { sourceNode,
													destNode }));
					return false;
				}

				WfContainerTemplateEditor editor0 = (WfContainerTemplateEditor) getNextInQueue("Container Queue");

				NodeTemplateLinkEditor editor = new NodeTemplateLinkEditor();

				editor.setBatchContainer(editor0.getBatchContainer());
				// The link is created inside the current top container with the source and
				// destination editors found by id.
				editor.newNodeTemplateLink(sourceEditor, targetEditor, editor0);

				NodeTemplateLink nodeTemplateLink = editor
						.getNodeTemplateLink();

				// Clears the event-action pairs the new link starts with, so it carries only the
				// pairs named by later addEventActionPair rows.
				Enumeration mappedEvents = nodeTemplateLink.getMappedEvents();
				while (mappedEvents.hasMoreElements())
					nodeTemplateLink.removeEventActionPair(mappedEvents
							.nextElement());

				NodeTemplateLink link = editor.getNodeTemplateLink();

				try {
					link.setBackLoop(backLoop);
				} catch (WTPropertyVetoException e) {
					throw new WTException(e);
				}
				LoadServerHelper.setCacheValue("Current NodeTemplateLink",
						editor);
				// The editor, not the link itself, goes into the result vector.
				templates.addElement(editor);

				return true;
			} catch (Exception e) {
				printFailureMessage("csvWfNodeTemplateLinkBegin",
						"NodeTemplateLink", "", null, getContainerNameFromQ(),
						attributes);
				throw new WTException(e);
			}
		} else {
			logger
					.debug("createNodeTemplateLink : exiting without doing anything");
			return true;
		}

	}

	/**
	 * Creates a connector node in the current container from the row's type, function, firing
	 * threshold and terminate flag, and caches its editor under the row's uniqueId for later link
	 * rows.
	 */
	public static boolean createConnectorTemplate(Hashtable attributes,
			Hashtable otherAttributes, Vector templates) throws WTException {
		if (!IS_CHECKED_OUT_CHG_WF) {
			try {
				int count = 1;
				boolean wfNodeTemplateAttributes = getWfNodeTemplateAttributes(
						attributes, otherAttributes, templates);
				// An unknown type name prints a message and yields null; the toString call below
				// then throws, and the row ends in the catch with a WTException.
				WfConnectorType connectorType = getConnectorType("type",
						attributes, otherAttributes, 1);
				WfConnectorFunction connectorFunction = getConnectorFunction(
						"function", attributes, otherAttributes, 1);
				int firingThreshold = getInteger("threshold", attributes,
						otherAttributes, 1);
				boolean terminateActivities = getBoolean(
						"terminateActivities", attributes, otherAttributes, 1,
						false);
				String connectorId;
				try {
					// The connector id is required; without it no link could name this connector.
					connectorId = getString("uniqueId", attributes,
							otherAttributes, 0);
				} catch (IllegalArgumentException e) {
					printFailureMessage("csvWfConnectorTemplate",
							"WfConnectorTemplate", "", null,
							getContainerNameFromQ(), attributes);
					logger.error("", e);
					return false;
				}
				if (!wfNodeTemplateAttributes) {
					printFailureMessage("csvWfConnectorTemplate",
							"WfConnectorTemplate", "", null,
							getContainerNameFromQ(), attributes);
					return false;
				}
				// Routing events with no routing expression cannot be loaded; the message names
				// the router type read from the row.
				if ((routingEvents != null) && (autoRoutingExpression == null)) {
					LoadWorkflow
							.printFailureMessage("csvWfConnectorTemplate",
									"WfConnectorTemplate", "", null,
									getContainerNameFromQ(), attributes);

					LoadServerHelper
							.printMessage(WTMessage
									.getLocalizedMessage(
											"wt.clients.workflow.definer.DefinerRB",
											"117",
											new Object[] { routerType }));

					return false;
				}
				WfContainerTemplateEditor editor0 = (WfContainerTemplateEditor) getNextInQueue("Container Queue");
				WfConnectorTemplateEditor wfTemplateEditor = new WfConnectorTemplateEditor();
				wfTemplateEditor.setBatchContainer(editor0.getBatchContainer());
				// A START connector reuses the container's existing start template instead of
				// creating a new node, and its type is not set again below.
				if (connectorType.toString().equals(
						WfConnectorType.START.toString()))
					wfTemplateEditor.populateWfTemplate(editor0
							.getStartWfTemplate());
				else
					wfTemplateEditor.newWfTemplate(editor0);

				WfConnectorTemplate template = (WfConnectorTemplate) setWfNodeTemplateAttributes(
						(WfConnectorTemplate) wfTemplateEditor.getWfTemplate(),
						editor0);
				template.setConnectorFunction(connectorFunction);
				if (!connectorType.toString().equals(
						WfConnectorType.START.toString())) {
					try {
						template.setConnectorType(connectorType);
					} catch (WTPropertyVetoException e) {
						throw new WTException(e);
					}
				}
				// The threshold column is optional and gives 0 when missing.
				template.setFiringThreshold(firingThreshold);
				template.setTerminateActivities(terminateActivities);

				// Cached only under its id; connectors are not pushed on any stack, so
				// template-object add* rows never reach them.
				LoadServerHelper.setCacheValue(connectorId, wfTemplateEditor);
				templates.addElement(template);

				return true;
			} catch (Exception e) {
				LoadWorkflow.printFailureMessage("csvWfConnectorTemplate",
						"WfConnectorTemplate", "", null,
						getContainerNameFromQ(), attributes);
				throw new WTException(e);
			}
		} else {
			logger.debug("createConnectorTemplate : exiting without doing anything");
			return true;
		}

	}

	/**
	 * Ends the current link by clearing its cache key and returns true even when no link is
	 * current.
	 */
	public static boolean saveNodeTemplateLink(Hashtable attributes,
			Hashtable otherAttributes, Vector templates) throws WTException {
		if (!IS_CHECKED_OUT_CHG_WF) {
			LoadServerHelper.removeCacheValue("Current NodeTemplateLink");
			return true;
		} else {
			logger.debug("saveNodeTemplateLink : exiting without doing anything");
			return true;
		}

	}

    /**
     * Reads an event name and an action name from the row and adds the pair to the current link,
     * after deriveEventActionPair has checked both against the link's source and destination
     * nodes.
     */
    public static boolean addEventActionPair(Hashtable info, Hashtable currentContext, Vector caches) throws WTException {
        String function = "csvWfEventActionPair";
        String objectName = "Object";
        NodeTemplateLinkEditor e;

        if (IS_CHECKED_OUT_CHG_WF) {
            logger.debug("addEventActionPair : exiting without doing anything");
            return true;
        } else {
            e = (NodeTemplateLinkEditor) wt.load.LoadServerHelper.
                getCacheValue("Current NodeTemplateLink");
        }
        Object pair[];
        try {
            if (e == null) {
                printFailureMessage(function, objectName, "", null, getContainerNameFromQ(),
                                info);
                wt.load.LoadServerHelper.printMessage(WTMessage.getLocalizedMessage("wt.workflow.definer.definerResource", "1009", null));
                return false;
            }

            String event = null;
            String action = null;
            // Index 0 marks both columns as required, so getString throws when either is missing
            // and the row fails with a message.
            final int EVENT = 0;

            try {
                event = getString("event", info, currentContext, EVENT);
                action = getString("action", info, currentContext, EVENT);
            } catch (final IllegalArgumentException iae) {
                printFailureMessage(function, objectName, "", null, getContainerNameFromQ(),
                                info);
                logger.error("", iae);
                return false;
            }

            pair = deriveEventActionPair(event, action, e.getSource().getWfTemplate(),
                            e.getDestination().getWfTemplate());
            e.getNodeTemplateLink().addEventActionPair(pair[0], pair[1]);
        } catch (final Exception ex) {
            printFailureMessage(function, objectName, "", null, getContainerNameFromQ(),
                            info);
            throw new WTException(ex);
        }
        return true;
    }

    /**
     * the adding principal to assignee
     */
    public static boolean addPrincipalAssignee(Hashtable info, Hashtable currentContext,
                    Vector caches) throws WTException {
        final String function = "csvWfPrincipalAssignee";
        final String objectName = "WfPrincipalAssignee";

        if (IS_CHECKED_OUT_CHG_WF) {
            logger.debug("addPrincipalAssignee : exiting without doing anything");
            return true;
        }

        // Both the assigned-activity and internal-method editors may be cached at once; each one
        // present receives the principal.
        final WfAssignedActivityTemplateEditor assignedEditor = (WfAssignedActivityTemplateEditor) wt.load.LoadServerHelper.
                        getCacheValue("Current WfAssignedActivityTemplate");

        final WfInternalMethodTemplateEditor internalEditor = (WfInternalMethodTemplateEditor) wt.load.LoadServerHelper.
                        getCacheValue("Current WfInternalMethodTemplate");

        final WfTemplateObjectEditor[] editors = {assignedEditor, internalEditor};

        try {
            if (internalEditor == null && assignedEditor == null) {
                printFailureMessage(function, objectName, "", getConcatedNamesFromEditors(editors),
                                getContainerNameFromQ(), info);
                wt.load.LoadServerHelper.printMessage(WTMessage.getLocalizedMessage("wt.workflow.definer.definerResource", "1009", null));
                return false;
            }
            String principal = null;
            boolean status = true;

            if (assignedEditor != null) {
                // Completion settings are read only when an assigned activity is current; internal
                // methods do not use them.
                status = getAssigneeAttributes(info, currentContext, caches);
            }

            if (!status) {
                printFailureMessage(function, objectName, "", getConcatedNamesFromEditors(editors),
                                getContainerNameFromQ(), info);
                return false;
            }

            final int PRINCIPAL = 0;
            try {
                // The principal name passes through
                // WorkflowIXHelper.replaceWTPrincipalNameForImport before any lookup.
                principal = WorkflowIXHelper.replaceWTPrincipalNameForImport(getString("principal", info,
                                currentContext, PRINCIPAL));
            } catch (final IllegalArgumentException iae) {
                printFailureMessage(function, objectName, "", getConcatedNamesFromEditors(editors),
                                getContainerNameFromQ(), info);
                logger.error("", iae);
                return false;
            }
            WTPrincipal wtprincipal = null;

            if (useTargetGroupWhileImport) {
                try {
                    wtprincipal = OrganizationServicesHelper.manager.getPrincipal(principal);
                    // Only groups are checked further; users and other principals found by name
                    // are used as found.
                    if (wtprincipal instanceof WTGroup) {
                        WTContainerRef tCRef = (WTContainerRef) info.get(
                                        "TARGET_CONTAINER_KEY");
                        if (tCRef == null) {
                            tCRef = LoadServerHelper.getTargetContainer(currentContext, "container");
                        }

                        //getting the target container
                        WTContainer targetContainer = null;
                        if (tCRef != null) {
                            targetContainer = tCRef.getReferencedContainerReadOnly();
                            // When the target is neither an organization nor the exchange
                            // container, its parent container is used, so the group is compared at
                            // the organization level.
                            if (!(targetContainer instanceof OrgContainer) &&
                                            !(targetContainer instanceof ExchangeContainer)) {
                                targetContainer = targetContainer.getContainer();
                            }
                        }

                        if (logger.isDebugEnabled()) {
                            logger.debug("Group \"" + principal + "\" from " + ((WTGroup) wtprincipal).getContainer() + " importing in " +
                                            targetContainer.getName());
                        }

                        // A group that has an organization but whose container differs from the
                        // resolved target is dropped, which makes the row fail below with a
                        // message naming the principal.
                        if (wtprincipal.getOrganization() != null) {
                            if (!((Object) ((WTGroup) wtprincipal).getContainer()).equals(targetContainer)) {
                                //the orgs are not the same
                                if (logger.isDebugEnabled()) {
                                    logger.debug("Organizations for group \"" + principal + "\" mismatch while import, " + "principal from " +
                                                    ((WTGroup) wtprincipal).getContainer().getName() + ", importing in " +
                                                    targetContainer.getName());
                                }
                                wtprincipal = null;
                            }
                        }
                    }
                } catch (AmbiguousPrincipalException ae) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Multipal principals found with the same name \"" + principal + "\"");
                    }
                    // manually query from the set of context providers
                    String query = "name='" + principal + "'";
                    WTContainerRef tCRef = (WTContainerRef) info.get(
                                    "TARGET_CONTAINER_KEY");
                    if (tCRef == null) {
                        tCRef = LoadServerHelper.getTargetContainer(currentContext, "container");
                    }

                    if (tCRef != null) {
                        WTContainer targetContainer = tCRef.getReferencedContainerReadOnly();
                        if (!(targetContainer instanceof OrgContainer) &&
                                        !(targetContainer instanceof ExchangeContainer)) {
                            targetContainer = targetContainer.getContainer();
                        }

                        PrincipalSpec ps = null;
                        try {
                            ps = new PrincipalSpec(tCRef, WTPrincipal.class);
                            ps.setIncludeOrganizations(true);
                            ps.setRestrictedDirectorySearchScope(false);
                        } catch (WTPropertyVetoException e) {
                            throw new WTException(e);
                        }

                        DirectoryContextProvider[] ctxtProvider = WTContainerHelper.service.getPublicContextProviders(ps);

                        Enumeration users = OrganizationServicesHelper.manager.queryPrincipals(WTPrincipal.class, query, ctxtProvider);
                        if (users.hasMoreElements()) {
                            wtprincipal = (WTPrincipal) users.nextElement();
                        }
                    }
                }
            }
            else {
                // Without target-group checking, an ambiguous name is not retried and the row
                // fails through the catch below.
                wtprincipal = OrganizationServicesHelper.manager.getPrincipal(principal);
            }

            if (wtprincipal == null) {
                printFailureMessage(function, objectName, "", getConcatedNamesFromEditors(editors),
                                getContainerNameFromQ(), info);
                wt.load.LoadServerHelper.printMessage(WTMessage.getLocalizedMessage("wt.workflow.definer.definerResource", "1005", new Object[]{principal}));
                return false;
            }

            // For an internal method, principals accumulate in a hidden, optional Vector variable
            // named principals in its context signature, created on first use. Example: two
            // principal rows for the same method leave a default value of [p1, p2].
            if (internalEditor != null) {
                final WfInternalMethodTemplate wfTemplate = (WfInternalMethodTemplate) internalEditor.getWfTemplate();
                final ProcessDataInfo ctxSignature = wfTemplate.getContextSignature();
                WfVariableInfo varInfo = ctxSignature.getVariableInfo("principals");
                if (varInfo == null) {
                    varInfo = WfVariableInfo.newWfVariableInfo();
                    varInfo.setName("principals");
                    varInfo.setTypeName(Vector.class.getName());
                    varInfo.setRequired(false);
                    varInfo.setVisible(false);
                    varInfo.setDefaultValue(new Vector());
                    ctxSignature.addVariableInfo(varInfo);
                }
                final Vector p = (Vector) varInfo.getDefaultValue();
                p.addElement(wtprincipal);
                varInfo.setDefaultValue(p);
            }

            if (assignedEditor != null) {
                final WfAssignedActivityTemplate wfTemplate = (WfAssignedActivityTemplate) assignedEditor.getWfTemplate();
                WfPrincipalAssignee wfpa = new wt.workflow.work.WfPrincipalAssignee();

                try {
                    wfpa.setPrincipal(wt.org.WTPrincipalReference.newWTPrincipalReference(wtprincipal));
                } catch (final wt.util.WTPropertyVetoException wtpve) {
                    throw new WTException(wtpve);
                }
                // Copies the completion settings read by getAssigneeAttributes onto the assignee
                // before it is added to the activity.
                wfpa = (WfPrincipalAssignee) setWfAssigneeAttributes(wfpa);
                wfTemplate.addPrincipalAssignee(wfpa);

            }
        } catch (final Exception ex) {
            printFailureMessage(function, objectName, "", getConcatedNamesFromEditors(editors),
                            getContainerNameFromQ(), info);
            throw new WTException(ex);
        }
        return true;
    }

    public static boolean addRoleAssignee(Hashtable info, Hashtable currentContext,
                    Vector caches) throws WTException {
        final String function = "csvWfRoleAssignee";
        final String objectName = "WfRoleAssignee";

        if (IS_CHECKED_OUT_CHG_WF) {
            logger.debug("addRoleAssignee : exiting without doing anything");
            return true;
        }

        final WfAssignedActivityTemplateEditor assignedEditor = (WfAssignedActivityTemplateEditor) wt.load.LoadServerHelper.
                        getCacheValue("Current WfAssignedActivityTemplate");
        final WfInternalMethodTemplateEditor internalEditor = (WfInternalMethodTemplateEditor) wt.load.LoadServerHelper.
                        getCacheValue("Current WfInternalMethodTemplate");

        final WfTemplateObjectEditor[] editors = {assignedEditor, internalEditor};

        try {
            if (internalEditor == null && assignedEditor == null) {
                printFailureMessage(function, objectName, "", getConcatedNamesFromEditors(editors),
                                getContainerNameFromQ(), info);
                wt.load.LoadServerHelper.printMessage(WTMessage.getLocalizedMessage("wt.workflow.definer.definerResource", "1009", null));
                return false;
            }
            boolean status = true;

            if (assignedEditor != null) {
                status = getAssigneeAttributes(info, currentContext, caches);
            }

            if (!status) {
                printFailureMessage(function, objectName, "", getConcatedNamesFromEditors(editors),
                                getContainerNameFromQ(), info);
                return false;
            }

            final int ROLE = 1;
            Role role = null;
            try {
                // The role column is optional; a missing value, or one getRole cannot convert,
                // yields null and the row succeeds without adding anything.
                role = getRole("role", info, currentContext, ROLE);
                if (role == null) {
                    // no role given: nothing to add
                    return true;
                }
            } catch (final IllegalArgumentException iae) {
                printFailureMessage(function, objectName, "", getConcatedNamesFromEditors(editors),
                                getContainerNameFromQ(), info);
                logger.error("", iae);
                return false;
            }
            if (internalEditor != null) {
                final WfInternalMethodTemplate wfTemplate = (WfInternalMethodTemplate) internalEditor.getWfTemplate();
                final ProcessDataInfo ctxSignature = wfTemplate.getContextSignature();
                // Roles accumulate in a hidden roles Vector, built and extended the same way as
                // principals in addPrincipalAssignee.
                WfVariableInfo varInfo = ctxSignature.getVariableInfo("roles");
                if (varInfo == null) {
                    varInfo = WfVariableInfo.newWfVariableInfo();
                    varInfo.setName("roles");
                    varInfo.setTypeName(Vector.class.getName());
                    varInfo.setRequired(false);
                    varInfo.setVisible(false);
                    varInfo.setDefaultValue(new Vector());
                    ctxSignature.addVariableInfo(varInfo);
                }
                final Vector p = (Vector) varInfo.getDefaultValue();
                p.addElement(role);
                varInfo.setDefaultValue(p);
            }

            if (assignedEditor != null) {
                final WfAssignedActivityTemplate wfTemplate = (WfAssignedActivityTemplate) assignedEditor.getWfTemplate();
                WfRoleAssignee wfrl = new wt.workflow.work.WfRoleAssignee();
                try {
                    wfrl.setRole(role);
                } catch (final wt.util.WTPropertyVetoException wtpve) {
                    throw new WTException(wtpve);
                }
                wfrl = (WfRoleAssignee) setWfAssigneeAttributes(wfrl);
                wfTemplate.addRoleAssignee(wfrl);
            }
        } catch (final Exception ex) {
            printFailureMessage(function, objectName, "", getConcatedNamesFromEditors(editors),
                            getContainerNameFromQ(), info);
            throw new WTException(ex);
        }
        return true;
    }

    public static boolean addActorAssignee(Hashtable info, Hashtable currentContext,
                    Vector caches) throws WTException {
        final String function = "csvWfActorAssignee";
        final String objectName = "WfActorRoleAssignee";

        if (IS_CHECKED_OUT_CHG_WF) {
            logger.debug("addActorAssignee : exiting without doing anything");
            return true;
        }

        final WfAssignedActivityTemplateEditor assignedEditor = (WfAssignedActivityTemplateEditor) wt.load.LoadServerHelper.
                        getCacheValue("Current WfAssignedActivityTemplate");
        final WfInternalMethodTemplateEditor internalEditor = (WfInternalMethodTemplateEditor) wt.load.LoadServerHelper.
                        getCacheValue("Current WfInternalMethodTemplate");

        final WfTemplateObjectEditor[] editors = {assignedEditor, internalEditor};

        try {
            if (internalEditor == null && assignedEditor == null) {
                printFailureMessage(function, objectName, "", getConcatedNamesFromEditors(editors),
                                getContainerNameFromQ(), info);
                wt.load.LoadServerHelper.printMessage(WTMessage.getLocalizedMessage("wt.workflow.definer.definerResource", "1009", null));
                return false;
            }

            boolean status = true;

            if (assignedEditor != null) {
                status = getAssigneeAttributes(info, currentContext, caches);
            }

            // Returns false without a failure message when completion settings could not be read.
            if (!status) {
                return false;
            }
            final int ACTOR = 0;
            ActorRole actor = null;
            try {
                // Required column; an actor name getActorRole cannot convert prints a message and
                // yields null instead of throwing.
                actor = getActorRole("actor", info, currentContext, ACTOR);
            } catch (IllegalArgumentException iae) {
                printFailureMessage(function, objectName, "", getConcatedNamesFromEditors(editors),
                                getContainerNameFromQ(), info);
                return false;
            }


            if (internalEditor != null) {
                final WfInternalMethodTemplate wfTemplate = (WfInternalMethodTemplate) internalEditor.getWfTemplate();
                final ProcessDataInfo ctxSignature = wfTemplate.getContextSignature();
                // Actor roles accumulate in a hidden actors Vector, built the same way as
                // principals in addPrincipalAssignee.
                WfVariableInfo varInfo = ctxSignature.getVariableInfo("actors");
                if (varInfo == null) {
                    varInfo = WfVariableInfo.newWfVariableInfo();
                    varInfo.setName("actors");
                    varInfo.setTypeName(Vector.class.getName());
                    varInfo.setRequired(false);
                    varInfo.setVisible(false);
                    varInfo.setDefaultValue(new Vector());
                    ctxSignature.addVariableInfo(varInfo);
                }
                final Vector p = (Vector) varInfo.getDefaultValue();
                p.addElement(actor);
                varInfo.setDefaultValue(p);
            }

            if (assignedEditor != null) {
                final WfAssignedActivityTemplate wfTemplate = (WfAssignedActivityTemplate) assignedEditor.getWfTemplate();
                WfActorRoleAssignee wfArl = new wt.workflow.work.WfActorRoleAssignee();
                try {
                    wfArl.setActorRole(actor);
                } catch (final wt.util.WTPropertyVetoException wtpve) {
                    throw new WTException(wtpve);
                }
                wfArl = (WfActorRoleAssignee) setWfAssigneeAttributes(wfArl);
                wfTemplate.addActorRoleAssignee(wfArl);
            }
        } catch (final Exception ex) {
            printFailureMessage(function, objectName, "", getConcatedNamesFromEditors(editors),
                            getContainerNameFromQ(), info);
            throw new WTException(ex);
        }
        return true;
    }

    /**
     * Accepts the row and returns true without doing anything, whatever the state of the skip
     * flag.
     */
    public static boolean addProjectAssignee(Hashtable info, Hashtable currentContext,
                    Vector caches) throws WTException {
        return true;
    }

    public static boolean addTeamAssignee(Hashtable info, Hashtable currentContext, Vector caches) throws WTException {
        final String function = "csvWfTeamAssignee";
        final String objectName = "WfTeamAssignee";

        if (IS_CHECKED_OUT_CHG_WF) {
            logger.debug("addTeamAssignee : exiting without doing anything");
            return true;
        }
        TeamTemplateReference templateRef;

        final WfAssignedActivityTemplateEditor assignedEditor = (WfAssignedActivityTemplateEditor) wt.load.LoadServerHelper.
                        getCacheValue("Current WfAssignedActivityTemplate");

        final WfInternalMethodTemplateEditor internalEditor = (WfInternalMethodTemplateEditor) wt.load.LoadServerHelper.
                        getCacheValue("Current WfInternalMethodTemplate");

        final WfTemplateObjectEditor[] editors = {assignedEditor, internalEditor};

        try {
            if (internalEditor == null && assignedEditor == null) {
                printFailureMessage(function, objectName, "", getConcatedNamesFromEditors(editors),
                                getContainerNameFromQ(), info);
                wt.load.LoadServerHelper.printMessage(WTMessage.getLocalizedMessage("wt.workflow.definer.definerResource", "1009", null));
                return false;
            }
            boolean status = true;
            if (assignedEditor != null) {
                status = getAssigneeAttributes(info, currentContext, caches);
            }

            if (!status) {
                printFailureMessage(function, objectName, "", getConcatedNamesFromEditors(editors),
                                getContainerNameFromQ(), info);
                return false;
            }

            final int TEAM_INDEX = 0;

            try {
                // Required column; a name that matches no team template in the target container
                // logs a warning and yields null.
                templateRef = getTeamTemplateReference("teamAssignee", info, currentContext, TEAM_INDEX);
            } catch (final IllegalArgumentException iae) {
                printFailureMessage(function, objectName, "", getConcatedNamesFromEditors(editors),
                                getContainerNameFromQ(), info);
                logger.error("", iae);
                return false;
            }

            if (internalEditor != null) {
                final WfInternalMethodTemplate wfTemplate = (WfInternalMethodTemplate) internalEditor.getWfTemplate();
                final ProcessDataInfo ctxSignature = wfTemplate.getContextSignature();
                WfVariableInfo varInfo = ctxSignature.getVariableInfo("teamTemplates");
                if (varInfo == null) {
                    varInfo = WfVariableInfo.newWfVariableInfo();
                    varInfo.setName("teamTemplates");
                    varInfo.setTypeName(Vector.class.getName());
                    varInfo.setRequired(false);
                    varInfo.setVisible(false);
                    varInfo.setDefaultValue(new Vector());
                    ctxSignature.addVariableInfo(varInfo);
                }
                final Vector p = (Vector) varInfo.getDefaultValue();
                // For internal methods the vector holds the TeamTemplate objects, while an
                // assigned activity gets a WfTeamAssignee holding the reference.
                p.addElement(templateRef.getObject());
                varInfo.setDefaultValue(p);
            }
            if (assignedEditor != null) {
                final WfAssignedActivityTemplate wfTemplate = (WfAssignedActivityTemplate) assignedEditor.getWfTemplate();
                WfTeamAssignee wfTeamAssignee = new WfTeamAssignee();
                try {
                    wfTeamAssignee.setTeamTemplate(templateRef);
                } catch (final wt.util.WTPropertyVetoException pve) {
                    throw new WTException(pve);
                }
                wfTeamAssignee = (WfTeamAssignee) setWfAssigneeAttributes(wfTeamAssignee);
                wfTemplate.addTeamAssignee(wfTeamAssignee);
            }
        } catch (final Exception ex) {
            printFailureMessage(function, objectName, "", getConcatedNamesFromEditors(editors),
                            getContainerNameFromQ(), info);
            throw new WTException(ex);
        }
        return true;
    }


	/**
	 * Adds a process variable as assignee: for the current internal method it is appended to a
	 * hidden variables vector, and for the current assigned activity a WfVariableAssignee is
	 * added. The variableAssignee column is required.
	 */
	public static boolean addVariableAssignee( Hashtable values, Hashtable context, Vector hints ) throws WTException {

		if (IS_CHECKED_OUT_CHG_WF) {
			logger.debug("addVariableAssignee : exiting without doing anything");
			return true;
		}

		WfAssignedActivityTemplateEditor editor = 
			(WfAssignedActivityTemplateEditor)LoadServerHelper.getCacheValue( "Current WfAssignedActivityTemplate" );
		WfInternalMethodTemplateEditor methodtemplateeditor = 
			(WfInternalMethodTemplateEditor)LoadServerHelper.getCacheValue( "Current WfInternalMethodTemplate" );
		WfTemplateObjectEditor[] templateobjecteditors = new WfTemplateObjectEditor[] { editor, methodtemplateeditor };
		try
		{
			if( methodtemplateeditor == null && editor == null )
			{
				printFailureMessage( "csvWfVariableAssignee", "WfVariableAssignee", "", getConcatedNamesFromEditors( templateobjecteditors ), getContainerNameFromQ(), values );
				return false;
			}
			boolean attributes_ok = true;
			if( editor != null )
				attributes_ok = getAssigneeAttributes( values, context, hints );
			if( !attributes_ok )
			{
				printFailureMessage( "csvWfVariableAssignee", "WfVariableAssignee", "", getConcatedNamesFromEditors( templateobjecteditors ), getContainerNameFromQ(), values );
				return false;
			}

			String variablename;
			try
			{
				variablename = getString( "variableAssignee", values, context, 0 );
			}
			catch( IllegalArgumentException e )
			{
				printFailureMessage( "csvWfVariableAssignee", "WfVariableAssignee", "", getConcatedNamesFromEditors( templateobjecteditors ), getContainerNameFromQ(), values );
				logger.error( "", e );
				return false;
			}

			if( methodtemplateeditor != null )
			{
				// For an internal method the variable is looked up in its parent container's
				// signature, and that WfVariableInfo is appended to the hidden variables Vector.
				// Example: a row naming reviewer appends the container's reviewer variable as one
				// element.
				WfVariableInfo assignee_var = ((WfContainerTemplate)methodtemplateeditor.getContainer().getWfTemplate())
						.getContextSignature().getVariableInfo( variablename );
				ProcessDataInfo context_signature =
					((WfInternalMethodTemplate)methodtemplateeditor.getWfTemplate()).getContextSignature();
				WfVariableInfo variables_var = context_signature.getVariableInfo( "variables" );
				if( variables_var == null )
				{
					variables_var = WfVariableInfo.newWfVariableInfo();
					variables_var.setName( "variables" );
					variables_var.setTypeName( "java.util.Vector" );
					variables_var.setRequired( false );
					variables_var.setVisible( false );
					variables_var.setDefaultValue( new Vector() );
					context_signature.addVariableInfo( variables_var );
				}
				Vector variables = (Vector)variables_var.getDefaultValue();
				variables.addElement( assignee_var );
				variables_var.setDefaultValue( variables );
			}
			if( editor != null )
			{
				// For an assigned activity the variable is taken from the activity's own context
				// signature rather than the container's.
				WfAssignedActivityTemplate template = (WfAssignedActivityTemplate)editor.getWfTemplate();
				template.addVariableAssignee( (WfVariableAssignee)setWfAssigneeAttributes(
						new WfVariableAssignee( template.getContextSignature().getVariableInfo( variablename ) ) ) );
			}
			return true;
		}
		catch( Exception e )
		{
			printFailureMessage( "csvWfVariableAssignee", "WfVariableAssignee", "", getConcatedNamesFromEditors( templateobjecteditors ), getContainerNameFromQ(), values );
			throw new WTException( e );
		}
	}

	/**
	 * Adds a role to the role reset map of the current process template; it uses the process
	 * editor from the cache, so it works the same inside or outside open blocks.
	 */
	public static boolean addRoleResetMap( Hashtable values, Hashtable context, Vector hints ) throws WTException {

		if (IS_CHECKED_OUT_CHG_WF) {
			logger.debug("addRoleResetMap : exiting without doing anything");
			return true;
		}

		if (logger.isTraceEnabled())
			logger.trace("addRoleResetMap : IN...");

		WfProcessTemplateEditor editor = 
			(WfProcessTemplateEditor)LoadServerHelper.getCacheValue( "Current Process Template" );
		if( editor == null ) {
			LoadServerHelper.printMessage( WTMessage.getLocalizedMessage( "wt.workflow.definer.definerResource",
								"1009", null ) );
			return false;
		}
		// reset is optional and defaults to false; the role column is required.
		boolean reset = getBoolean( "reset", values, context, 1, false );
		((WfProcessTemplate)editor.getWfTemplate()).addRoleResetMap( getRole( "role", values, context, 0 ), reset );
		return true;
	}

	/**
	 * Appends one permission entry to the current assigned activity, naming an assignee by type
	 * and name, a role and three permission flags.
	 */
	public static boolean addRoleSetup( Hashtable values, Hashtable context, Vector hints ) throws WTException {

		if (IS_CHECKED_OUT_CHG_WF) {
			logger.debug("addRoleSetup : exiting without doing anything");
			return true;
		}

		WfAssignedActivityTemplateEditor editor = 
			(WfAssignedActivityTemplateEditor)LoadServerHelper.getCacheValue( "Current WfAssignedActivityTemplate" );
		WfInternalMethodTemplateEditor methodtemplateeditor = 
			(WfInternalMethodTemplateEditor)LoadServerHelper.getCacheValue( "Current WfInternalMethodTemplate" );
		if( methodtemplateeditor == null && editor == null ) {
			LoadServerHelper.printMessage( WTMessage.getLocalizedMessage( "wt.workflow.definer.definerResource",
								"1009", null ) );
			return false;
		}
		String assigneetype = getString( "assigneeType", values, context, 0 );
		String assigneename = getString( "assigneeName", values, context, 0 );
		// Only names of type Principal are mapped through replaceWTPrincipalNameForImport; other
		// assignee names are used as given.
		if( assigneetype.equals( "Principal" ) )
			assigneename = WorkflowIXHelper.replaceWTPrincipalNameForImport( assigneename );
		Role role = getRole( "role", values, context, 0 );
		// With index 0 each flag is required: getString throws on a missing value, so the false
		// default is never used. The array is built in the order view, add, remove.
		boolean view = getBoolean( "viewPermission", values, context, 0, false );
		boolean add = getBoolean( "addPermission", values, context, 0, false );
		boolean remove = getBoolean( "removePermission", values, context, 0, false );
		Boolean[] permissions = new Boolean[] { view, add, remove };
		((WfAssignedActivityTemplate)editor.getWfTemplate()).appendPermissionMap( assigneetype, assigneename, role, permissions );
		return true;
	}

	/**
	 * Adds a resource pool string with a role to the current assigned activity; the pool string is
	 * derived from the resourcePoolType and resourcePoolName columns.
	 */
	public static boolean addResourcePool( Hashtable values, Hashtable context, Vector hints ) throws WTException {
		
		if (IS_CHECKED_OUT_CHG_WF) {
			logger.debug("addResourcePool : exiting without doing anything");
			return true;
		}
		
		if (logger.isTraceEnabled())
			logger.trace("addResourcePool : IN...");

		WfAssignedActivityTemplateEditor editor = 
			(WfAssignedActivityTemplateEditor)LoadServerHelper.getCacheValue( "Current WfAssignedActivityTemplate" );
		WfInternalMethodTemplateEditor methodtemplateeditor = 
			(WfInternalMethodTemplateEditor)LoadServerHelper.getCacheValue( "Current WfInternalMethodTemplate" );
		if( methodtemplateeditor == null && editor == null ) {
			LoadServerHelper.printMessage( WTMessage.getLocalizedMessage( "wt.workflow.definer.definerResource",
								"1009", null ) );
			return false;
		}
		// The extra true makes a missing type or name come back as an empty string instead of
		// throwing.
		String type = getString( "resourcePoolType", values, context, 0, true );
		String name = getString( "resourcePoolName", values, context, 0, true );
		String pool = "";
		// Pool value by type, matched without case: Context Team or Container Team give "Context
		// Team"; Role with a name beginning with the Role class name gives that role's string
		// value; Group gives the string form of a principal reference; Team gives the string form
		// of a team template reference. Any other type keeps the empty string. Example: type
		// "container team" yields "Context Team".
		if( type.equalsIgnoreCase( "Context Team" ) || type.equalsIgnoreCase( "Container Team" ) )
			pool = "Context Team";
		else if( type.equalsIgnoreCase( "Role" ) && name.startsWith( Role.class.getName() ) )
			pool = Role.toEnumeratedType( name ).getStringValue();
		else if( type.equalsIgnoreCase( "Group" ) )
		{
			String groupName = (String) WorkflowIXHelper.replaceWTPrincipalNameForImport(name);
               
			WTPrincipal principal = OrganizationServicesHelper.manager.getPrincipal(groupName);
			// If the group name is this_org and the group is not found directly, look it up in the
			// organization container of the session user.
			if (principal == null && groupName.equalsIgnoreCase(WTContainerHelper.THIS_ORG_NAME)) {
				WTPrincipal activeUser = (WTPrincipal) SessionHelper.getPrincipal();
				if (!WfExportImportHandler.isSessionUserHasOrganization()) {
					throw new WTException(WTMessage.getLocalizedMessage("wt.workflow.definer.definerResource",
							"THIS_ORG_EXPORTIMPORT_MSG", null));
				}
				// The path is /wt.inf.container.OrgContainer= followed by the session user's
				// organization name.
				WTContainerRef containerRef = WTContainerHelper.service.getByPath(
							"/wt.inf.container.OrgContainer=" + activeUser.getOrganization().getName());
				PrincipalSpec spec = new PrincipalSpec( containerRef, WTGroup.class );
				try {
					spec.setPerformLookup(true);
					spec.setIncludeAllServices(false);
					spec.setInternalGroupSet(new String[]{WTContainerHelper.THIS_ORG_NAME});
				} catch (WTPropertyVetoException e) {
					e.printStackTrace();
				}
				DirectoryContextProvider[] dcp = WTContainerHelper.service.getPublicContextProviders(spec);
				principal = OrganizationServicesHelper.manager.getGroup(WTContainerHelper.THIS_ORG_NAME,dcp[0]);
			}
			// A group that still cannot be found leaves pool as the empty string, and that empty
			// pool is added with the role.
			if( principal != null )
			{
				WTPrincipalReference principal_ref = WTPrincipalReference.newWTPrincipalReference( principal );
				pool = WfResourcePool.toString( principal_ref );
			}
		}
		else if( type.equalsIgnoreCase( "Team" ) )
		{
			// Reads the name column again, this time as required, and resolves it as a team
			// template in the target container.
			pool = WfResourcePool.toString( getTeamTemplateReference( "resourcePoolName", values, context, 0 ) );
		}
           
		Role role = getRole( "role", values, context, 0 );
		((WfAssignedActivityTemplate)editor.getWfTemplate()).addResourcePool( pool, role );
		return true;
	}

	public static boolean addEmailRecipients( Hashtable values, Hashtable context, Vector hints ) throws WTException {
		
		if (IS_CHECKED_OUT_CHG_WF) {
			logger.debug("addEmailRecipients : exiting without doing anything");
			return true;
		}
		
		WfInternalMethodTemplateEditor methodtemplateeditor = 
			(WfInternalMethodTemplateEditor)LoadServerHelper.getCacheValue( "Current WfInternalMethodTemplate" );
		if( methodtemplateeditor == null )
			methodtemplateeditor = (WfInternalMethodTemplateEditor)LoadServerHelper.getCacheValue( "Current Notification Activity" );
		if( methodtemplateeditor == null ) {
			LoadServerHelper.printMessage( WTMessage.getLocalizedMessage( "wt.workflow.definer.definerResource",
								"1009", null ) );
			return false;
		}

		Object templateobject = null;

		WfExternalRecipientList list;
		try {
			// Required column; a missing value returns false without any message. Addresses in it
			// are separated by "#".
			list = getEmailRecipients( "emailAddrRecipients", values, context, 0 );
		}
		catch( IllegalArgumentException e ) {
			return false;
		}

		if( methodtemplateeditor != null )
		{
			ProcessDataInfo context_signature =
				((WfInternalMethodTemplate)methodtemplateeditor.getWfTemplate()).getContextSignature();
			// Recipients collect in a hidden emailAddrs variable of type WfExternalRecipientList
			// with LOCAL destination, created on first use.
			WfVariableInfo emailaddrs_var = context_signature.getVariableInfo( "emailAddrs" );
			if( emailaddrs_var == null )
			{
				emailaddrs_var = WfVariableInfo.newWfVariableInfo();
				emailaddrs_var.setName( "emailAddrs" );
				emailaddrs_var.setTypeName( "wt.workflow.engine.WfExternalRecipientList" );
				emailaddrs_var.setRequired( false );
				emailaddrs_var.setVisible( false );
				emailaddrs_var.setDefaultValue( new WfExternalRecipientList() );
				emailaddrs_var.setDestination( WfDestination.LOCAL );
				context_signature.addVariableInfo( emailaddrs_var );
			}
			// Append the new recipients to the list already held as the variable's default value
			WfExternalRecipientList list_cum_defaultvalue = (WfExternalRecipientList)emailaddrs_var.getDefaultValue();
			// The parsed list is passed to addElement of the list already stored as default value,
			// and the result is stored back.
			list_cum_defaultvalue.addElement(list);
			emailaddrs_var.setDefaultValue(list_cum_defaultvalue);
		}
        
		return true;
	}

    /**
     * Adds an overdue notification role to the template object at the head of the queue.
     */
    public static boolean addOverdueNotificationRole(Hashtable info, Hashtable currentContext, Vector caches) 
    throws WTException {

	    if( IS_CHECKED_OUT_CHG_WF )
	    {
		    logger.debug("addOverdueNotificationRole : exiting without doing anything");
		    return true;
	    }
	    
        // Applies to the top of the template-object stack; getNextInQueue throws when that stack
        // is empty.
        WfTemplateObjectEditor wftemplateobjecteditor = (WfTemplateObjectEditor) getNextInQueue("Template Object Queue");
        WfTemplateObjectEditor awfto[] = {
            wftemplateobjecteditor
        };

        try
        {
            if(wftemplateobjecteditor == null) {
                LoadServerHelper.printMessage(WTMessage.getLocalizedMessage("wt.workflow.definer.definerResource", "1009", null));
                return false;
            }

            Object rolename = null;

            try
            {
                // Optional role; an absent or unconvertible role makes the row succeed with
                // nothing added.
                rolename = getRole("role", info, currentContext, 0);
                if(rolename == null)
                    return true;
            }
            catch(IllegalArgumentException illegalargumentexception)
            {
                printFailureMessage("csvWfOverdueNotificationRoleAssignee", "Role", "", getConcatedNamesFromEditors(awfto), getContainerNameFromQ(), info);
                logger.error("", illegalargumentexception);
                return false;
            }
            if(wftemplateobjecteditor != null)
            {
                WfTemplateObject wftemplateobject = (WfTemplateObject)wftemplateobjecteditor.getWfTemplate();
                wftemplateobject.addOverdueNotificationRole((Role)rolename);
            }
            return true;
        }
        catch(Exception exception)
        {
            printFailureMessage("csvWfOverdueNotificationRoleAssignee", "Role", "", getConcatedNamesFromEditors(awfto), getContainerNameFromQ(), info);
            throw new WTException(exception);
        }
    }

    /**
     * Defines a variable on the template at the top of the template-object stack and, for
     * templates inside a container, maps it to variables of that container.
     */
    public static boolean addVariable( Hashtable values, Hashtable context, Vector hints ) throws WTException {

		if (IS_CHECKED_OUT_CHG_WF) {
			logger.debug("addVariable : exiting without doing anything");
			return true;
		}
		
		WfTemplateObjectEditor editor = (WfTemplateObjectEditor)getNextInQueue( "Template Object Queue" );
		WfTemplateObjectEditor[] templateobjecteditors = new WfTemplateObjectEditor[] { editor };
		try
		{
			// Defaults when columns are missing: required, visible, resetable and readOnly false,
			// mutable true; a missing permissionList gives 0 and so a default PermissionSet.
			boolean value_required = getBoolean( "required", values, context, 1, false );
			boolean value_visible = getBoolean( "visible", values, context, 1, false );
			boolean value_mutable = getBoolean( "mutable", values, context, 1, true );
			boolean value_resetable = getBoolean( "resetable", values, context, 1, false);
			String initialize_from = getString( "initializeFrom", values, context, 1 );
			String copy_into = getString( "copyInto", values, context, 1 );
			String defaultvalue = getString( "defaultValue", values, context, 1 );
			PermissionSet permissionlist = getPermissionSet( "permissionList", values, context, 1 );
			boolean readonly = getBoolean( "readOnly", values, context, 1, false );
			String displayNames = getString( "displayNames", values, context, 1 );
           
			String name = "";
			String typename = "";
			try
			{
				// Name and type are required; the row fails with a message if either is missing.
				name = getString( "name", values, context, 0 );
				typename = getString( "type", values, context, 0 );
			}
			catch( IllegalArgumentException e )
			{
				printFailureMessage( "csvWfVariable", "WfVariable", "", getConcatedNamesFromEditors( templateobjecteditors ), getContainerNameFromQ(), values );
				logger.error( "", e );
				return false;
			}
            
			WfTemplateObject templateobject = (WfTemplateObject)editor.getWfTemplate();
			WfVariableInfo variableinfo = WfVariableInfo.newWfVariableInfo();
			variableinfo.setName( name );
			variableinfo.setTypeName( typename );
			variableinfo.setRequired( value_required );
			variableinfo.setVisible( value_visible );
			variableinfo.setMutable( value_mutable );
			variableinfo.setResetable( value_resetable );
			try
			{
				// The default value is converted to the declared type; a failed conversion has
				// already printed a message, and the row fails here.
				Object o = deriveDefaultVariableValue( defaultvalue, typename );
				variableinfo.setDefaultValue( o );
			}
			catch( WTException e )
			{
				printFailureMessage( "csvWfVariable", "WfVariable", "", getConcatedNamesFromEditors( templateobjecteditors ), getContainerNameFromQ(), values );
				logger.error( "", e );
				return false;
			}
			variableinfo.setPermissionList( permissionlist );
			variableinfo.setReadOnly( readonly );
			variableinfo.setDisplayNameMap( constructDisplayNameMap( displayNames ) );

			// Mapping applies only to templates inside a container; process templates just get the
			// variable in their signature. initializeFrom and copyInto name variables of the
			// parent container's signature.
			if( templateobject != null && !(templateobject instanceof WfProcessTemplate) )
			{
				WfVariableMap inmap = editor.getProcessStepTemplateLink().getInputVariableMap();
				WfVariableMap outmap = editor.getProcessStepTemplateLink().getOutputVariableMap();
				ProcessDataInfo info = ((WfContainerTemplate)editor.getContainer().getWfTemplate()).getContextSignature();
				
				// Destination of a mutable variable: LOCAL with no mapping, INPUT with
				// initializeFrom only, OUTPUT with copyInto only, INOUT with both. Immutable
				// variables keep whatever destination their WfVariableInfo already has.
				if( variableinfo.isMutable() )
					variableinfo.setDestination( WfDestination.LOCAL );
				if( initialize_from != null && !initialize_from.equals( "     " ) )
				{
					// Removing an existing pair first means loading the same row twice leaves one
					// input mapping, not two.
					boolean removeStatus = inmap.removePair( initialize_from, variableinfo.getName() );
					if( logger.isDebugEnabled() )
					{
						logger.debug( "Attempt to remove the input mapping = "+ removeStatus );
					}
					inmap.addPair( info.getVariableInfo( initialize_from ), variableinfo );
					if( variableinfo.isMutable() )
						variableinfo.setDestination( WfDestination.INPUT );
				}
				if( copy_into != null && !copy_into.equals( "     " ) )
				{
					// The same removal keeps repeated rows from adding a second output mapping.
					boolean removeStatus = outmap.removePair( variableinfo.getName(), copy_into );
					if( logger.isDebugEnabled() )
					{
						logger.debug( "Attempt to remove the output mapping = "+ removeStatus );
					}
					outmap.addPair( variableinfo, info.getVariableInfo( copy_into ) );
					if( variableinfo.isMutable() )
						if( initialize_from != null && !initialize_from.equals( "     " ) )
							variableinfo.setDestination( WfDestination.INOUT );
						else
							variableinfo.setDestination( WfDestination.OUTPUT );
				}
			}
			// Replaces an existing variable of the same name, so a repeated row updates rather
			// than duplicates.
			templateobject.getContextSignature().addOrReplaceVariableInfo( variableinfo );
			return true;
		}
		catch( Exception e )
		{
			printFailureMessage( "csvWfVariable", "WfVariable", "", getConcatedNamesFromEditors( templateobjecteditors ), getContainerNameFromQ(), values );
			throw new WTException( e );
		}
	}

    
	/**
	 * Attaches an expression for a named transition to the template at the top of the
	 * template-object stack.
	 */
	public static boolean addTransition( Hashtable values, Hashtable context, Vector hints ) throws WTException {
		
		if( IS_CHECKED_OUT_CHG_WF )
		{
			logger.debug("addTransition : exiting without doing anything");
			return true;
		}
		
		WfTemplateObjectEditor editor = (WfTemplateObjectEditor)getNextInQueue( "Template Object Queue" );
		WfTemplateObjectEditor[] templateobjecteditors = new WfTemplateObjectEditor[] { editor };
		try
		{
			// The transition column is optional; an unknown name prints a message and yields null.
			WfTransition wftransition = getTransition( "transition", values, context, 1 );
			String exprbody = getString( "exprBody", values, context, 1 );
			boolean checksyntax = getBoolean( "checkSyntax", values, context, 1, true );

			WfExpression expression = WfExpression.newWfExpression(
										(WfTemplateObject)editor.getWfTemplate(), wftransition );
			// "@" and "#" in the body become line breaks and commas before compilation.
			expression.setExprBody( replaceSpecialCharacters(exprbody) );
			// checkSyntax defaults to true; a compile failure propagates to the catch and fails
			// the row with a WTException.
			if( checksyntax )
				expression = WfDefinerHelper.service.compileExpression( expression );
			editor.setTransitionExpression( wftransition, expression );
		}
		catch( Exception e )
		{
			printFailureMessage( "csvWfExpression", "WfExpression", "", getConcatedNamesFromEditors( templateobjecteditors ), getContainerNameFromQ(), values );
			throw new WTException( e );
		}
		return true;
	}


	/**
	 * Adds a named expression for the top template to the batch container, so it is saved together
	 * with the process.
	 */
	public static boolean addExpression( Hashtable values, Hashtable context, Vector hints ) throws WTException {
		if( IS_CHECKED_OUT_CHG_WF )
		{
			logger.debug("addExpression : exiting without doing anything");
			return true;
		}
		WfTemplateObjectEditor editor = (WfTemplateObjectEditor)getNextInQueue( "Template Object Queue" );
		WfTemplateObjectEditor[] templateobjecteditors = new WfTemplateObjectEditor[] { editor };
		try
		{
			String exprname = getString( "expression", values, context, 1 );
			String exprbody = getString( "exprBody", values, context, 1 );
			boolean checksyntax = getBoolean( "checkSyntax", values, context, 1, true );

			WfExpression expression = WfExpression.newWfExpression((WfTemplateObject)editor.getWfTemplate(), exprname);
			expression.setExprBody( replaceSpecialCharacters(exprbody) );
			if( checksyntax )
				expression = WfDefinerHelper.service.compileExpression( expression );

			editor.getBatchContainer().add( expression );
		}
		catch( Exception e )
		{
			printFailureMessage( "csvWfExpression", "WfExpression", "", getConcatedNamesFromEditors( templateobjecteditors ), getContainerNameFromQ(), values );
			throw new WTException( e );
		}

		return true;
	}

	/**
	 * Sets one overdue action on the event configuration of the top template; the flag column
	 * defaults to true.
	 */
	public static boolean addOverdueAction( Hashtable values, Hashtable context, Vector hints ) throws WTException {
		if( IS_CHECKED_OUT_CHG_WF )
		{
			logger.debug("addOverdueAction : exiting without doing anything");
			return true;
		}
		WfTemplateObjectEditor editor = (WfTemplateObjectEditor)getNextInQueue( "Template Object Queue" );
		WfTemplateObjectEditor[] templateobjecteditors = new WfTemplateObjectEditor[] { editor };
		try
		{
			WfOverdueActionType action = getOverdueAction( "overdueAction", values, context, 1 );
			boolean enable = getBoolean( "overdueActionFlag", values, context, 1, true );

			WfTemplateObject template = (WfTemplateObject)editor.getWfTemplate();
			template.getEventConfiguration().setOverdueAction( action, enable );
		}
		catch( Exception e )
		{
			printFailureMessage( "csvWfOverdueAction", "WfOverdueActionType", "", getConcatedNamesFromEditors( templateobjecteditors ), getContainerNameFromQ(), values );
			throw new WTException( e );
		}
		return true;
	}

    /**
     * Sets one exception action on the event configuration of the top template; the flag defaults
     * to true when missing.
     */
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
            	printFailureMessage("csvWfExceptionAction","WfExceptionActionType","",getConcatedNamesFromEditors(editors),getContainerNameFromQ(),info);
            	throw new WTException(ex);
            }
    	}
    	else {
    		logger.debug("addExceptionAction : exiting without doing anything");
    	}
        return true;
    }

    /**
     * Sets whether one event type is recorded on the top template; the flag defaults to true. No
     * failure message is printed here, and errors propagate as thrown.
     */
    public static boolean addAuditAction(Hashtable info, Hashtable currentContext, Vector caches) throws WTException
    {
    	if(!IS_CHECKED_OUT_CHG_WF) {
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

    /**
     * Sets whether votes are recorded on the top template; votingActionFlag defaults to true when
     * missing.
     */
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

    /**
     * Sets the ignore-unresolved-role flag on the top template's event configuration; it defaults
     * to true when missing.
     */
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

    /**
     * Adds one signature name to the current external or internal method template.
     */
    public static boolean addSignature(Hashtable info, Hashtable currentContext, Vector caches) throws WTException
    {
    	if(!IS_CHECKED_OUT_CHG_WF) {
            
            WfExternalMethodTemplateEditor externalMethodTemplateEditor = (WfExternalMethodTemplateEditor) LoadServerHelper.getCacheValue("Current WfExternalMethodTemplate");
            WfInternalMethodTemplateEditor internalMethodTemplateEditor = (WfInternalMethodTemplateEditor) LoadServerHelper.getCacheValue("Current WfInternalMethodTemplate");
           
            WfTemplateObjectEditor[] editors = {externalMethodTemplateEditor, internalMethodTemplateEditor};
            
            try {
                if ((externalMethodTemplateEditor == null) && (internalMethodTemplateEditor == null)) {
	                printFailureMessage("csvWfSignature","SignatureVector","",getConcatedNamesFromEditors(editors),getContainerNameFromQ(),info);
	                LoadServerHelper.printMessage(
	                WTMessage.getLocalizedMessage("wt.workflow.definer.definerResource","1009",null));
	                return false;
	            }
	
	            String signatureValue = getString("signature", info, currentContext, 1);
	            // "projects" is stored as "teamTemplates"
	            if(signatureValue.equals("projects"))signatureValue="teamTemplates";
	            
	            // External methods are checked first; if both editors are cached only the external
	            // one is updated. External: the value is removed then appended, moving it to the
	            // end; internal: it is appended only if absent, keeping its place. Example: [a, b]
	            // plus a gives [b, a] for external and [a, b] for internal.
	            if (externalMethodTemplateEditor != null) {
	                WfExternalMethodTemplate externalMethod = (WfExternalMethodTemplate)externalMethodTemplateEditor.getWfTemplate();
	                SignatureVector signatureVector = externalMethod.getSignature();
	                
	                if(signatureVector == null) signatureVector = new SignatureVector();
	                signatureVector.removeElement(signatureValue);
	                signatureVector.addElement(signatureValue);
	                externalMethod.setSignature(signatureVector);
	                
	            }else if (internalMethodTemplateEditor != null) {
	                
	                WfInternalMethodTemplate internalMethod = (WfInternalMethodTemplate)internalMethodTemplateEditor.getWfTemplate();
	                SignatureVector signatureVector = internalMethod.getSignature();
	                
	                if(signatureVector == null) signatureVector = new SignatureVector();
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

    /**
     * Appends one environment entry to the current application robot.
     */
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
            	
            	// Appended each time, so repeated rows give repeated entries.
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
     * Copies an overview file shipped inside an import to a temporary directory and records it on
     * the current process template.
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
    	            // The temporary path is <wt.temp>/wfpt/, and each session writes into its own
    	            // subdirectory named by its session id.
    	            tempFullPath = tempDir + separator + WFPTDir + separator ; 
    	        }
            } catch (IOException e) {
                throw new WTException(e);
            }
            
            // Without an Importer in the row nothing is written or recorded.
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
                    
                    if(tempFullPath != null) {
                    	tempDir = tempFullPath + SessionContext.getContext().getSessionId(); 
                    	
                    	// Creates both directory levels, including any missing parents.
                    	createTempDir(tempFullPath);
                    	createTempDir(tempDir);
                    	
	                    newFileName = tempDir + separator + (String) info.get("fileName");  
	                    
	                    File f1 = new File(newFileName);
	                    // A file name such as ../x resolves outside the session directory and is
	                    // rejected with an IOException before anything is written.
	                    String baseDirPath = new File(tempDir).getCanonicalPath() + separator;
	                    if (!f1.getCanonicalPath().startsWith(baseDirPath)) {
	                        throw new IOException("Invalid file name: " + info.get("fileName"));
	                    }
	                    fos = new FileOutputStream(f1);
	                    
	     		int inp = -1;
                    // Copies the content one byte at a time until the stream ends.
                    while((inp = inputStream.read()) != -1) {
	                       fos.write(inp);
	                    }
                    }
                    
                    // Records the original file name and the written path on the current process
                    // template.
                    performProcessOverviewAction((String) info.get( "fileName" ), newFileName, contentLocale);
            	} catch (IOException ioex) {
                   throw new WTException(ioex);
                }
            	finally{
            		// A failure while closing the output is reported as a WTException.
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
     * Records an overview file from the load directory tree on the current process template,
     * without copying it.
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
            
            // Example: wt.home /w and fileName o.html give /w/loadFiles/content/workflow/o.html;
            // the directory names match LOADFILE_DIR, CONTENT_DIR and WF_DIR.
            fullPath = whomeDir + separator + loadFilesDir + separator + contentDirectory + separator + workflowDirectory + separator + fileName;
            
            performProcessOverviewAction (fileName, fullPath, contentLocale);
    	}
    	else {
    		logger.debug("loadProcessOverview : exiting without doing anything");
    	}
        return true;
    }

    /**
     * Sets how the current assigned activity's task form is rendered, from the required render
     * column.
     */
    public static boolean renderTemplate(Hashtable info, Hashtable currentContext, Vector caches) throws WTException 
    {
    	if(!IS_CHECKED_OUT_CHG_WF) {       
            WfAssignedActivityTemplateEditor editor = (WfAssignedActivityTemplateEditor) LoadServerHelper.getCacheValue("Current WfAssignedActivityTemplate");

            if (editor == null) 
            {
                LoadServerHelper.printMessage(WTMessage.getLocalizedMessage("wt.workflow.definer.definerResource","1009",null));
                return false;
            }
            
            render = getString("render", info, currentContext, 0);
        	WfAssignedActivityTemplate wfAct = (WfAssignedActivityTemplate) editor.getWfTemplate();
        	
        	int renderType = -1;
        	
        	// Matched with case: HTML gives 0, PDF gives 1, Native gives 2, and any other text
        	// gives -1.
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

    /**
     * Stores an optional task form template name on the current assigned activity's context
     * signature.
     */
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
     * Records one overview file per locale: the overview index names the file, and the action map
     * stores its name, path and the add action.
     */
    private static void performProcessOverviewAction (String fileName, String filePath, String contentLocale) throws WTException 
    {
        WfProcessTemplateEditor editor = (WfProcessTemplateEditor) LoadServerHelper.getCacheValue("Current Process Template");
        WfTemplateObject wfTemplate = (WfTemplateObject) editor.getWfTemplate();
        
        if( wfTemplate instanceof WfProcessTemplate ) 
        {
            WfProcessTemplate processTemplate = (WfProcessTemplate) wfTemplate;
            
            // Entries are keyed by locale, so a second overview for the same locale replaces the
            // first.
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
    	    overviewAction.put(contentLocale, actionsList);
    	    processTemplate.setOverviewAction(overviewAction);
   	}
    }

    /**
     * Resets then reads the node fields shared by all node rows: coordinates, routing events,
     * routing expression and router type; it always returns true.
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
        // Read last, because getRouterType falls back on the routing events and expression just
        // read.
        routerType = getRouterType("routerType",info,currentContext, 1,routingEvents, autoRoutingExpression);

        return success;
    }

    /**
     * Runs the node reader first, then resets and reads the common template fields; missing
     * optional columns leave them null, 0 or false.
     */
    private static boolean getWfTemplateObjectAttributes (Hashtable info, Hashtable currentContext, Vector caches) throws WTException 
    {
        int i = 1;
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
     * Runs the template object reader first, then reads the activity fields; the task column is
     * required.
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
            // A missing task returns false; a task not listed in validTasks only prints a warning.
            task = getString("task",info, currentContext,0);
        } catch( IllegalArgumentException e ) 
        {
            return false;
        }
        if (!( validTasks.contains(task) ) ) {
            LoadServerHelper.printMessage(WTMessage.getLocalizedMessage("wt.workflow.definer.definerResource",
                                            "1000",new Object[]{task}));
    	}
		
        return success;
    }

    /**
     * Runs the template object reader, then reads the optional host column.
     */
    private static boolean getWfRobotActivityTemplateAttributes(Hashtable info, Hashtable currentContext, Vector caches) throws WTException 
    {
        int i = 1;
        boolean success = getWfTemplateObjectAttributes(info,currentContext,caches);

        host = null;
        
        host = getString("host",info, currentContext,1);
 	
        return success;
    }

    /**
     * Runs the robot reader, then reads the optional service, method and return columns.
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
     * Reads completion settings for one assignee row; the policy type defaults to ANY when missing
     * or unknown, and the value to 0.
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
     * Copies the node fields onto a node template; routing events and expression are applied only
     * when read.
     */
    private static WfNodeTemplate setWfNodeTemplateAttributes(WfNodeTemplate nt, WfContainerTemplateEditor ctEditor) throws WTException 
    {
        try {
            nt.setXCoord(xCoordinate);
            nt.setYCoord(yCoordinate);
        } catch(WTPropertyVetoException wtpve) {
            throw new WTException(wtpve);
        }

        if (routingEvents != null ) {
            nt.setUserEventList(routingEvents);
        }
        // The router expression, named _ROUTER_EXPRESSION_, goes into the parent's batch container
        // rather than onto the node, and is saved with the process.
        if (autoRoutingExpression != null ) {
            WfExpression expression= createExpression(autoRoutingExpression, nt);
            ctEditor.getBatchContainer().add(expression);
        }

        nt.setRouterType(routerType);        

        return nt;
    }

    /**
     * Copies the common template fields onto a template after running the node setter; name and
     * description pass through replaceSpecialCharacters.
     */
    private static WfTemplateObject setWfTemplateObjectAttributes(WfTemplateObject wfTO,
                                                                  WfContainerTemplateEditor editor)
            throws WTException {

        WfTemplateObject template =
                (WfTemplateObject) setWfNodeTemplateAttributes(wfTO, editor);

        if (name != null) {
            template.setName(replaceSpecialCharacters(name));
        }
        if (description != null) {
            template.setDescription(replaceSpecialCharacters(description));
        }
        template.setCategory(category);
        // Instructions: skipped for proxies, set directly on assigned activities, and for other
        // templates written as the default of an existing instructions variable, or dropped when
        // there is none.
        if (instructions != null && !(template instanceof WfProxyTemplate)) {
            if (template instanceof WfAssignedActivityTemplate) {
                try {
                	((WfAssignedActivityTemplate) template).setInstructions(replaceSpecialCharacters(instructions));
				} catch (WTPropertyVetoException e) {
					throw new WTException(e);
				}
            } 
            else {
                WfVariableInfo varInfo = template.getContextSignature().getVariableInfo("instructions");
                if (varInfo != null){
                	varInfo.setDefaultValue(replaceSpecialCharacters(instructions));
                }
            }
        }
        try {
        	if (iconName != null && !iconName.equals("     ")) {
        		template.setIconName(iconName);
        	}
        } catch (WTPropertyVetoException ept) {
        	throw new WTException(ept);
        }
        // Missing durations are 0 and are still set.
        template.setDuration(new TimeToElapse(duration));
        template.setProcessDuration(new TimeToElapse(processDuration));
        template.setStartDelay(new TimeToElapse(startDelay));
        template.setStartProcessDelay(new TimeToElapse(startProcessDelay));
        
        template.getEventConfiguration().setNotifyOnApproachingDeadline(notifyBeforeDeadline);
        			
        try {
			template.setTimeToDeadline(new TimeToElapse(timeToDeadline));
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
        template.getEventConfiguration().setNotifyOnPastDeadline(notifyAfterDeadline);
        try {
			template.setTimePastDeadline(new TimeToElapse(timePastDeadline));
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
        template.setResponsibleRole(responsibleRole);

       
        return template;
    }

    /**
     * Copies the activity fields onto an assigned or ad hoc activity after the common template
     * fields.
     */
    private static WfAssignedActivityTemplate
    setWfAssignedActivityTemplateAttributes(WfAssignedActivityTemplate wfAAT,
                                            WfContainerTemplateEditor editor)
            throws WTException {
        WfAssignedActivityTemplate template = (WfAssignedActivityTemplate)
                setWfTemplateObjectAttributes(wfAAT, editor);
        template.setTaskName(task);
        template.setSendNotification(sendNotification);
        try {
			if (localTeam != null) {
			    template.setTeamTemplateReference(localTeam);
			}
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
        try {
			if (variableTeam != null) {
			    template.setTeamVariableName(variableTeam);
			}
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		} 
        
        try {
			template.setSigningRequired(signingRequired);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}       
        return template;
    }

    private static WfRobotActivityTemplate
    setWfRobotActivityTemplateAttributes(WfRobotActivityTemplate wfRAT,
                                         WfContainerTemplateEditor editor)
            throws WTException {
        WfRobotActivityTemplate template = (WfRobotActivityTemplate)
                setWfTemplateObjectAttributes(wfRAT, editor);
       
        template.setHost(host);
        return template;
    }

    private static WfInvokedMethodTemplate
    setWfInvokedMethodTemplateAttributes(WfInvokedMethodTemplate wfIMT,
                                         WfContainerTemplateEditor editor)
            throws WTException {
        WfInvokedMethodTemplate template = (WfInvokedMethodTemplate)
                setWfRobotActivityTemplateAttributes(wfIMT, editor);
       
        template.setServiceName(serviceName);
        template.setMethodName(methodName);
        template.setMethodReturn(methodReturn);
        return template;
    }

    /**
     * Builds a new WfCompletionPolicy for each assignee from the shared completion fields.
     */
    private static WfAssignee setWfAssigneeAttributes(WfAssignee wfAssignee)
            throws WTException {
        WfCompletionPolicy policy = new WfCompletionPolicy();
        
        try {
			wfAssignee.setRequired(completionRequired);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
        try {
			policy.setName(completionPolicyType);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
        try {
			policy.setValue(completionPolicyValue);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
        try {
			wfAssignee.setCompletionPolicy(policy);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
        return wfAssignee;
    }

/*****************************************************************************************
 * Return specified attribute value as a String, as resolved by LoadServerHelper.getValue().
 * Leading "&" characters of the attribute value are kept in front of the returned value,
 * and the literal "null" is returned as null.
 *
 *   If the value is missing and required is 0, an IllegalArgumentException is thrown,
 *   unless isAddResourcePool is set, in which case an empty string is returned.
 ****************************************************************************************/
   
 @SuppressWarnings("deprecation")
private static String getString(String argname, Hashtable attributes, Hashtable cmdLineArgs, int required, boolean isAddResourcePool)
            throws IllegalArgumentException {
      if(logger.isDebugEnabled())
       {
     	  logger.debug("getString : IN...");
          logger.debug("name :: " + argname);
          logger.debug("attributes :: " + attributes);
     	   logger.debug("cmdLineArgs :: " + cmdLineArgs);
     	   logger.debug("required :: " + required);
     	   logger.debug("isAddResourcePool :: " + isAddResourcePool);
       }
        // Leading ampersands are removed and remembered. Example: "&&abc" is stored back as "abc"
        // with prefix "&&", and "&&abc" is returned. Because the stripped value is written into
        // attributes, a later read of the same key no longer sees the ampersands.
        String prefix = "";
        String strValue = (String)attributes.get(argname);
        if (strValue != null && strValue.startsWith("&")) {
            while (strValue.startsWith("&")) {
                strValue = strValue.substring(1);
                prefix += "&";
            }
            attributes.put(argname, strValue);
        }
        
        strValue = LoadServerHelper.getValue(argname, attributes, cmdLineArgs, required);
        if(logger.isDebugEnabled())
        {
      	  logger.debug("LoadServerHelper.getValue() : returned strValue :: " + strValue);
        }
        if (!prefix.equals("") && strValue != null) {
            strValue = prefix.concat(strValue);
        }
        // The literal text "null" counts as missing, so for a required column it also throws.
        if (strValue != null && strValue.equals("null")) {
            strValue = null;
        }     
        
        // A missing required value (index 0) gives "" when isAddResourcePool is set and throws
        // otherwise; a missing optional value is returned as null.
        if(strValue == null && required == 0 && isAddResourcePool){
        	strValue = "";
        } 
        else if (strValue == null && required == 0 && !isAddResourcePool) {
            throw new IllegalArgumentException();
        }
        if(logger.isDebugEnabled())
        {
      	  logger.debug("getString : OUT. : strValue :: " + strValue);
        }
        return strValue;
    }

   
   /**
    * Same rules as the five-argument version without logging: leading ampersands are kept, "null"
    * counts as missing, and a missing value throws only when required is 0.
    */
   @SuppressWarnings({ "rawtypes", "deprecation" })
private static String getString(String argname, Hashtable attributes, Hashtable cmdLineArgs, int required)
           throws IllegalArgumentException {
       
       String prefix = "";
       String strValue = (String)attributes.get(argname);
       if (strValue != null && strValue.startsWith("&")) {
           while (strValue.startsWith("&")) {
               strValue = strValue.substring(1);
               prefix += "&";
           }
           attributes.put(argname, strValue);
       }
       
       strValue = LoadServerHelper.getValue(argname, attributes, cmdLineArgs, required);
      
       if (!prefix.equals("") && strValue != null) {
           strValue = prefix.concat(strValue);
       }
       if (strValue != null && strValue.equals("null")) {
           strValue = null;
       }

       if (strValue == null && required == 0) {
           throw new IllegalArgumentException();
       }
       return strValue;
   }

     
     
/****************************************************************************************
 * Return specified attribute value as a long.  The same conventions apply as those
 * indicated for method getString().
 *
 * Remaining attribute value retrieval methods follow a similar pattern.
 ****************************************************************************************/

   @SuppressWarnings("rawtypes")
private static long getLong(String argname, Hashtable attributes, Hashtable cmdLineArgs, int required)
           throws IllegalArgumentException {
       // A missing optional value gives 0; text such as "12x" makes Long.parseLong fail and is
       // rethrown as IllegalArgumentException.
       String strValue = getString(argname, attributes, cmdLineArgs, required);
       long longValue = 0;
       if (strValue != null) {
           try {
               longValue = Long.parseLong(strValue);
           } catch (NumberFormatException nfe) {
               throw new IllegalArgumentException(nfe.getMessage());
           }
       }
       return longValue;
   }

   @SuppressWarnings("rawtypes")
private static int getInteger(String argname, Hashtable attributes, Hashtable cmdLineArgs, int required)
           throws IllegalArgumentException {
       // Same as getLong for int; a value beyond int range, such as 3000000000, also fails to
       // parse and throws.
       String strValue = getString(argname, attributes, cmdLineArgs, required);
       int intValue = 0;
       if (strValue != null) {
           try {
               intValue = Integer.parseInt(strValue);
           } catch (NumberFormatException nfe) {
               throw new IllegalArgumentException(nfe.getMessage());
           }
       }
       return intValue;
   }

   @SuppressWarnings("rawtypes")
private static boolean getBoolean(String argname, Hashtable attributes, Hashtable cmdLineArgs, int required, boolean defaultValue)
           throws IllegalArgumentException {
       String strValue = getString(argname, attributes, cmdLineArgs, required);
       // Boolean(String) is true only for "true" in any case, so "yes" or "1" give false;
       // defaultValue is used only when the value is missing.
       return (strValue != null ? (new Boolean(strValue)).booleanValue()
                                : defaultValue);
   }

   @SuppressWarnings("rawtypes")
private static WfTemplateCategory getCategory(String argname, Hashtable attributes,
                                           Hashtable cmdLineArgs, int required)
           throws IllegalArgumentException {
       String strValue = getString(argname, attributes, cmdLineArgs, required);
       // DEFAULT is returned when the value is missing or names no category; the invalid case also
       // prints a message.
       WfTemplateCategory category = WfTemplateCategory.DEFAULT;
       if (strValue != null) {
           try {
               category = WfTemplateCategory.toWfTemplateCategory(strValue);
           } catch (WTInvalidParameterException wtipe) {
               LoadServerHelper.printMessage(wtipe.getLocalizedMessage());
           }
       }
       return category;
   }

   /*****************************************************************************************
    * Get WfTransition value from specified argument name.  This method's signature
    * is similar to that specified for methods getString(), getLong(), getBoolean(), and
    * getUserEvents().  For a detailed description of the behavior for each possible
    * condition, see the description for getString().
    ****************************************************************************************/

   @SuppressWarnings({ "rawtypes", "deprecation" })
private static WfTransition getTransition(String argname, Hashtable attributes, Hashtable cmdLineArgs, int required)
           throws IllegalArgumentException {
       String strValue = getString(argname, attributes, cmdLineArgs, required);
       WfTransition variable = null;
       if(strValue != null){
    	   try {
    		   variable = WfTransition.toWfTransition(strValue);
    	   }catch(WTInvalidParameterException wtipe){
    		   LoadServerHelper.printMessage(wtipe.getLocalizedMessage());
    	   }
       }
       return variable;
   }

   /*****************************************************************************************
    * Get defined Role value from specified argument name.  This method's signature is
    * similar to that specified for methods getString(), getLong(), getBoolean(), and
    * getUserEvents().  For a detailed description of the behavior for each possible
    * condition, see the description for getString().
    ****************************************************************************************/

   @SuppressWarnings({ "rawtypes", "deprecation" })
private static Role getRole(String argname, Hashtable attributes, Hashtable cmdLineArgs, int required)
           throws IllegalArgumentException {
       // Both flags passed to LoadLifeCycle.getRoleValue are true only when required is 1. A
       // WTException from it is printed and null returned, so this never throws for an unknown
       // role.
       boolean bool = false;
       if(required == 1)
       {
    	bool = true;
       }
       Role role = null;
       try
       {
	       role = LoadLifeCycle.getRoleValue(attributes, cmdLineArgs, argname, bool, bool);
       }
       catch (WTException wte)
       {
    	   LoadServerHelper.printMessage(wte.getLocalizedMessage());
       }
       return role;
   }

   /*****************************************************************************************
    * Get ActorRole value from specified argument name.  This method's signature is
    * similar to that specified for methods getString(), getLong(), getBoolean(), and
    * getUserEvents().  For a detailed description of the behavior for each possible
    * condition, see the description for getString().
    ****************************************************************************************/

    @SuppressWarnings({ "rawtypes", "deprecation" })
	private static ActorRole getActorRole(String argname, Hashtable attributes, Hashtable cmdLineArgs, int required)
           throws IllegalArgumentException {
       String strValue = getString(argname, attributes, cmdLineArgs, required);
       ActorRole variable = null;
       if (strValue != null) {
           try {
        	   // An unknown actor name prints a message and yields null.
        	   variable = ActorRole.toActorRole(strValue);
           } catch (WTInvalidParameterException wtipe) {
               LoadServerHelper.printMessage(wtipe.getLocalizedMessage());
           }
       }
       return variable;
   }

   /*****************************************************************************************
    * Get Team value from specified argument name.  This method's signature is
    * similar to that specified for methods getString(), getLong(), getBoolean(), and
    * getUserEvents().  For a detailed description of the behavior for each possible
    * condition, see the description for getString().
    ****************************************************************************************/
   @SuppressWarnings({ "rawtypes" })
private static TeamReference getTeamReference(String argname, Hashtable attributes, Hashtable cmdLineArgs, int required)
           throws IllegalArgumentException, WTException {
	   TeamReference teamref = null;
       Team variable = null;
       getString(argname, attributes, cmdLineArgs, required);
       
       try {
			if (variable != null) {
				teamref = TeamReference.newTeamReference(variable);
			}
       } catch (TeamException te) {
           throw new WTException(te);
       }
       return teamref;
   }

   /*****************************************************************************************
    * Get TeamTemplate value from specified argument name.  This method's signature is
    * similar to that specified for methods getString(), getLong(), getBoolean(), and
    * getUserEvents().  For a detailed description of the behavior for each possible
    * condition, see the description for getString().
    ****************************************************************************************/

   @SuppressWarnings({ "rawtypes" })
   private static TeamTemplateReference getTeamTemplateReference(String argname, Hashtable attributes, Hashtable cmdLineArgs, int required)
           throws IllegalArgumentException, WTException {
       TeamTemplate variable = null;
       TeamTemplateReference teamTempref = null;
       String strValue = getString(argname, attributes, cmdLineArgs, required);
       // The container is taken from the row's attributes first, then from the context's container
       // value.
       WTContainerRef containerRef = (WTContainerRef) attributes.get( "TARGET_CONTAINER_KEY" );
       if ( containerRef == null )
           containerRef = LoadServerHelper.getTargetContainer( cmdLineArgs, "container");
       try {
    	   if ( strValue != null )
    	   {
               variable = TeamHelper.service.getTeamTemplate(containerRef, strValue);
           }
         if ( variable != null )
         {
         teamTempref = TeamTemplateReference.newTeamTemplateReference( variable );
         }
         
         if(strValue != null )
         {
          if(variable==null || teamTempref==null)
          {
        	  // A name that matches no team template logs a warning and yields null.
        	  logger.warn("WARNING: LoadWorkflow.getTeamTemplateReference : TeamTemplate "+strValue+" is not available");
          }
        }
        
       } catch (TeamException te) {
           throw new WTException(te);
       } 
       return teamTempref;
   }

   
   
   @SuppressWarnings({ "rawtypes" })
private static WfExternalRecipientList getEmailRecipients(String argname, Hashtable attributes, Hashtable cmdLineArgs, int required)
           throws IllegalArgumentException {
       String strValue = getString(argname, attributes, cmdLineArgs, required);
       WfExternalRecipientList list = null;
       if (strValue != null) {
           try {
           	if (strValue.length()<=0)
           	{
           		list = new WfExternalRecipientList();
           	}else{
           		// Example: "u1#u2" gives a list of u1 and u2; an empty string gives an empty list,
           		// and a missing value null. replaceSpecialCharacters is not applied here, so "#"
           		// stays a separator.
           		StringTokenizer attachToken = new StringTokenizer( strValue, "#" );
                   
                   // The recipient list is built from a vector of the
                   // "#"-separated addresses given in strValue
                   Vector emails = new Vector();
                   while( attachToken.hasMoreElements() )
                   {
                       emails.addElement( (String)attachToken.nextElement() );
                   }
                   list = 	new WfExternalRecipientList(emails);
           	}
               
           } catch (WTInvalidParameterException wtipe) {
               LoadServerHelper.printMessage(wtipe.getLocalizedMessage());
           }
       }
       return list;
   }

   
   @SuppressWarnings({ "rawtypes" })
	private static String getMsgTemplateName(String argname, Hashtable attributes, Hashtable cmdLineArgs, int required)
	           throws IllegalArgumentException {
	       String strValue = getString(argname, attributes, cmdLineArgs, required);
	       String templateName = null;
	       if (strValue != null) {
	           try {
	               
	           	// An empty value gives the name NotificationRobot; a missing value gives null.
	           	if (strValue.length()<=0)
	           	{
	           		//Use the default template name
	           		templateName = "NotificationRobot";
	           	}else{
	           		//Use the template name specified in the attribute
	           		templateName = strValue;
	                 	           	}
	           } catch (WTInvalidParameterException wtipe) {
	               LoadServerHelper.printMessage(wtipe.getLocalizedMessage());
	           }
	       }
	       return templateName;
	   }

   
   
   @SuppressWarnings({ "rawtypes" })
	private static String getEmailAttachments(String argname, Hashtable attributes, Hashtable cmdLineArgs, int required)
	           throws IllegalArgumentException {
	       String strValue = getString(argname, attributes, cmdLineArgs, required);
	       WfEmailAttachments list = null;
	       if (strValue != null) {
	           try {
	               
	           	if (strValue.length()<=0)
	           	{
	           		list = new WfEmailAttachments();
	           	}else{
	                   list = null;
	           	}
	               
	           } catch (WTInvalidParameterException wtipe) {
	               LoadServerHelper.printMessage(wtipe.getLocalizedMessage());
	           }
	       }
	       return list.toString();
	   }

   
   @SuppressWarnings({ "rawtypes" })
private static WfCompletionType getCompletionType(String argname, Hashtable attributes,
                                              Hashtable cmdLineArgs, int required)
           throws IllegalArgumentException {
       String strValue = getString(argname, attributes, cmdLineArgs, required);
       WfCompletionType comp = null;
       if (strValue != null) {
           try {
               comp = WfCompletionType.toWfCompletionType(strValue);
           } catch (WTInvalidParameterException wtipe) {
               LoadServerHelper.printMessage(wtipe.getLocalizedMessage());
           }
       }
       // Falls back to ANY when the value is missing or not a completion type name.
       if (comp == null) {
           comp = WfCompletionType.ANY;
       }
       return comp;
   }

   /*****************************************************************************************
    * Get WfOverdueActionType value from specified argument name.  This method's signature is
    * similar to that specified for methods getString(), getLong(), getBoolean(), and
    * getUserEvents().  For a detailed description of the behavior for each possible
    * condition, see the description for getString().
    ****************************************************************************************/

   @SuppressWarnings("rawtypes")
private static WfOverdueActionType getOverdueAction(String argname, Hashtable attributes,
                                                  Hashtable cmdLineArgs, int required)
           throws IllegalArgumentException {
       String strValue = getString(argname, attributes, cmdLineArgs, required);
       // An unknown overdue action name prints a message and yields null.
       WfOverdueActionType act = null;
       if (strValue != null) {
           try {
               act = WfOverdueActionType.toWfOverdueActionType(strValue);
           } catch (WTInvalidParameterException wtipe) {
               LoadServerHelper.printMessage(wtipe.getLocalizedMessage());
           }
       }
       return act;
   }

   /*****************************************************************************************
    * Get WfConnectorType value from specified argument name.  This method's signature is
    * similar to that specified for methods getString(), getLong(), getBoolean(), and
    * getUserEvents().  For a detailed description of the behavior for each possible
    * condition, see the description for getString().
    ****************************************************************************************/

   @SuppressWarnings("rawtypes")
private static WfConnectorType getConnectorType(String argname, Hashtable attributes,
                                               Hashtable cmdLineArgs, int required)
           throws IllegalArgumentException {
       String strValue = getString(argname, attributes, cmdLineArgs, required);
       // An unknown connector type name prints a message and yields null.
       WfConnectorType con = null;
       if (strValue != null) {
           try {
               con = WfConnectorType.toWfConnectorType(strValue);
           } catch (WTInvalidParameterException wtipe) {
               LoadServerHelper.printMessage(wtipe.getLocalizedMessage());
           }
       }
       return con;
   }

   /*****************************************************************************************
    * Get WfConnectorFunction value from specified argument name.  This method's signature is
    * similar to that specified for methods getString(), getLong(), getBoolean(), and
    * getUserEvents().  For a detailed description of the behavior for each possible
    * condition, see the description for getString().
    ****************************************************************************************/

   @SuppressWarnings("rawtypes")
private static WfConnectorFunction getConnectorFunction(String argname, Hashtable attributes,
                                                      Hashtable cmdLineArgs, int required)
           throws IllegalArgumentException {
       String strValue = getString(argname, attributes, cmdLineArgs, required);
       WfConnectorFunction fun = null;
       if (strValue != null) {
           try {
               fun = WfConnectorFunction.toWfConnectorFunction(strValue);
           } catch (WTInvalidParameterException wtipe) {
               LoadServerHelper.printMessage(wtipe.getLocalizedMessage());
           }
       }
       return fun;
   }

   /*****************************************************************************************
    * Get WfExceptionActionType value from specified argument name.  This method's signature is
    * similar to that specified for methods getString(), getLong(), getBoolean(), and
    * getUserEvents().  For a detailed description of the behavior for each possible
    * condition, see the description for getString().
    ****************************************************************************************/

   @SuppressWarnings("rawtypes")
private static WfExceptionActionType getExceptionAction(String argname, Hashtable attributes,
                                                      Hashtable cmdLineArgs, int required)
           throws IllegalArgumentException {
       String strValue = getString(argname, attributes, cmdLineArgs, required);
       WfExceptionActionType act = null;
       if (strValue != null) {
           try {
               act = WfExceptionActionType.toWfExceptionActionType(strValue);
           } catch (WTInvalidParameterException wtipe) {
               LoadServerHelper.printMessage(wtipe.getLocalizedMessage());
           }
       }
       return act;
   }

   /*****************************************************************************************
    * Get WfEventAuditType value from specified argument name.  This method's signature is
    * similar to that specified for methods getString(), getLong(), getBoolean(), and
    * getUserEvents().  For a detailed description of the behavior for each possible
    * condition, see the description for getString().
    ****************************************************************************************/

   @SuppressWarnings("rawtypes")
private static WfEventAuditType getAuditAction(String argname, Hashtable attributes,
                                              Hashtable cmdLineArgs, int required)
           throws IllegalArgumentException {
       String strValue = getString(argname, attributes, cmdLineArgs, required);
       WfEventAuditType act = null;
       if (strValue != null) {
           try {
               act = WfEventAuditType.toWfEventAuditType(strValue);
           } catch (WTInvalidParameterException wtipe) {
               LoadServerHelper.printMessage(wtipe.getLocalizedMessage());
           }
       }
       return act;
   }

   /*****************************************************************************************
    * Get WfSynchType value from specified argument name.  This method's signature is
    * similar to that specified for methods getString(), getLong(), getBoolean(), and
    * getUserEvents().  For a detailed description of the behavior for each possible
    * condition, see the description for getString().
    ****************************************************************************************/

   @SuppressWarnings("rawtypes")
private static WfSynchType getSynchType(String argname, Hashtable attributes,
                                      Hashtable cmdLineArgs, int required)
           throws IllegalArgumentException {
       String strValue = getString(argname, attributes, cmdLineArgs, required);
       WfSynchType synch = null;
       if (strValue != null) {
           try {
               synch = WfSynchType.toWfSynchType(strValue);
           } catch (WTInvalidParameterException wtipe) {
               LoadServerHelper.printMessage(wtipe.getLocalizedMessage());
           }
       }
       return synch;
   }

/**
 * Retrieves the folder named by the argument, defaulting to the workflow folder.
 * If it is not found, each folder along the path is looked up and created when missing.
 */
@SuppressWarnings("rawtypes")
private static Folder getFolder(String argname, Hashtable attributes,Hashtable cmdLineArgs, int required, WTContainerRef container) throws WTException {
	
	Folder workingFolder = null;
	
	// Read through LoadServerHelper.getValue directly, so this value gets none of getString's
	// ampersand or "null" handling.
	String workingFolderName = LoadServerHelper.getValue(argname, attributes, cmdLineArgs, required);
	if ( workingFolderName == null ) 
	{
		  LoadServerHelper.printMessage("Warning:  No folder location was specified.  Defaulting to the System Workflow folder...");
		  workingFolderName = WORKFLOW_FOLDER;
	}
	WTContainer wtc = (WTContainer)container.getObject();
	try 
	{
      // The folder path always starts with one separator; the first lookup covers the whole path
      // at once.
      workingFolder = FolderHelper.service.getFolder(getFolderPath(wtc,workingFolderName), container);
      } 
    catch ( FolderNotFoundException fnfe )
        {
		if(logger.isDebugEnabled()) {
			logger.debug( "=> LoadWorkflow.getFolder: " + workingFolderName + " not found.  Creating ..." );
		}
		StringTokenizer stk = new StringTokenizer(workingFolderName, "/");
		String pathName = "";
		// New folders are created in the container's system domain.
		AdminDomainRef domain = wtc.getSystemDomainReference();
		while ( stk.hasMoreElements() )
		{
		    // Example: "/System/Workflows/Change" checks "/System", then "/System/Workflows", then
		    // the full path, creating each one missing; the last folder is returned.
		    pathName += "/" + (String)stk.nextToken();
		    if(logger.isDebugEnabled()) {
		    	logger.debug( "=> LoadWorkflow.getFolder: checking " + pathName );
		    }
		    try 
			{ 
		     workingFolder = FolderHelper.service.getFolder( pathName, container );
		    } 
		    catch( FolderNotFoundException fce2 )
			{
					workingFolder = FolderHelper.service.createSubFolder(pathName, domain, container);
			}
		}
    }
	return workingFolder;
}

	/**
	 * This method builds the folder path based on the arguments passed in
	 */
	private static String getFolderPath(WTContainer container, String folderName) throws WTException
	{
		if (logger.isDebugEnabled()) 
			logger.debug("=> getFolderPath: " + container.getName() + ", folder name = " + folderName);
		
		// Ensures exactly one leading separator: "a/b" and "/a/b" both give "/a/b". The container
		// is used only in the debug log.
		if ( folderName != null && folderName.indexOf( FOLDER_SEPARATOR) == 0) {
			folderName = folderName.substring(1);
		}
		StringBuffer path = new StringBuffer("");
		path.append(FOLDER_SEPARATOR);
		path.append(folderName);
		
		if (logger.isDebugEnabled())
			logger.debug("   getFolderPath - OUT: " + path);
		
		return path.toString();
	}

	/*****************************************************************************************
    * Parse extended attribute values to return vector representing WfProcess userEvents.  This
    * method's signature is similar to that specified for all scalar attribute retrieval
    * methods (get<scalar_attribute_name>()).  For a detailed description of the behavior for
    * each possible condition, see the description for getString().
    ****************************************************************************************/
   @SuppressWarnings({ "rawtypes" })
private static UserEventVector getUserEvents(String argname, Hashtable attributes, Hashtable cmdLineArgs,int required) throws IllegalArgumentException {

       // Read in the raw value using the same rules as getString(); a missing value
       // yields null.

       String strValue = getString(argname, attributes, cmdLineArgs, required);
       if (strValue == null) {
           return null;
       }

       // Events are separated by "/"; within an event, the sequence ":~:" stands
       // for a "/" character.

       strValue = replaceSpecialCharacters(strValue);
       UserEventVector userEvents = new UserEventVector();
       StringTokenizer st = new StringTokenizer(strValue, "/");
       while (st.hasMoreTokens()) {
           String cur = st.nextToken().replaceAll(":~:", "/");
           userEvents.addElement(cur);
       }
       return userEvents;
   }

   @SuppressWarnings({ "rawtypes", "deprecation" })
	private static WfRouterType getRouterType(String argname, Hashtable attributes, Hashtable cmdLineArgs, int required, UserEventVector events, String condition) {
               
		String strValue = getString(argname, attributes, cmdLineArgs, required);
		WfRouterType strVariable = null;
		if (strValue != null) {
		    try {
		        strVariable = WfRouterType.toWfRouterType(strValue);
		    } catch (WTInvalidParameterException wtipe) {
		    	   LoadServerHelper.printMessage(wtipe.getLocalizedMessage());
		    }
		}   
		// With no valid router type named: events and a condition give CONDITIONAL, events alone
		// give MANUAL, and no events give NONE, even when a condition is present.
		if(strVariable == null) {
			 if((events!=null) && (condition!=null))
			 {
			 strVariable = WfRouterType.CONDITIONAL;
			 }
			 else if((events  != null) && (condition==null))
			 {
			 strVariable = WfRouterType.MANUAL;
			 }
			else if (events==null)
			{
			 strVariable = WfRouterType.NONE;
			 
			}
		}
return strVariable;
}

    private static PermissionSet getPermissionSet(String value, Hashtable record, Hashtable reference, int row) {
        //retrieve initial permissions set - if not set just use default permission set
        long longPSet = getLong(value, record, reference, row);
        PermissionSet pSet = new PermissionSet();
        if (longPSet != 0) {
            pSet = new PermissionSet(longPSet);
        }
        return pSet;
    }


    /**
     * Create a WfExpression object for the specified expression of a
     * router template. If the specified expression is null,
     * then null is returned.  Before creating the
     * WfExpression, each occurrence of @ is replaced with a line break,
     * and each occurrence of # is replaced with a comma.
     *
     * @param exprBody an expression sufficient to determine the next
     * activity or activities
     *
     * @param template the template for which this expression is being created
     */
    private static WfExpression createExpression(String exprBody, WfNodeTemplate template) throws WTException {
        if (exprBody == null) {
            return null;
        } else {
            // Router expressions always use the name _ROUTER_EXPRESSION_, with "@" and "#"
            // replaced in the body.
            WfExpression expression = WfExpression.newWfExpression(template, "_ROUTER_EXPRESSION_");
            expression.setExprBody(replaceSpecialCharacters(exprBody));
            return expression;
        }
    }


    /**
     * Return an Object that represents the value of type "Class" as
     * it was before it had been persisted.
     *
     * @param stringValue the String representation of the value
     *
     * @param strClass the name of the fully qualified persistent Class of the resulting value
     *
     * @return Object that is of type "Class" whose value is represented by the String
     */
	public static Object deriveDefaultVariableValue (String stringValue, String strClass) throws WTException
		{
			Object res = null;
			try
			{
				// Type names are matched exactly, as either the primitive name or the fully
				// qualified wrapper class name.
				if(strClass.equals("Vector") || strClass.equals("java.util.Vector"))
				{
					res = new Vector();
				}
				else if(strClass.equals("boolean") || strClass.equals("java.lang.Boolean"))
				{
					// Only the exact text "true" gives true; a null value throws here and ends as
					// a WTException through the catch below.
					if (stringValue.equals("true"))
						res = new Boolean(true);
					else
						res = new Boolean(false);
				}
				else if(strClass.equals("byte") || strClass.equals("java.lang.Byte"))
				{
					if (stringValue == null)
						res = null;
					else
						res = new Byte(stringValue);
				}
				else if(strClass.equals("char") || strClass.equals("java.lang.Character"))
				{
					if (stringValue == null)
						res = null;
					else
						res = new Character(stringValue.charAt(0));
				}
				else if(strClass.equals("double") || strClass.equals("java.lang.Double"))
				{
					if (stringValue == null)
						res = null;
					else
						res = new Double(stringValue);
				}
				else if(strClass.equals("float") || strClass.equals("java.lang.Float"))
				{
					if (stringValue == null)
						res = null;
					else
						res = new Float(stringValue);
				}
				else if(strClass.equals("int") || strClass.equals("java.lang.Integer"))
				{
					if (stringValue == null)
						res = null;
					else
						res = new Integer(stringValue);
				}
				else if(strClass.equals("long") || strClass.equals("java.lang.Long"))
				{
					if (stringValue == null)
						res = null;
					else
						res = new Long(stringValue);
				}
				else if(strClass.equals("short") || strClass.equals("java.lang.Short"))
				{
					if (stringValue == null)
						res = null;
					else
						res = new Short(stringValue);
				}
				else if(strClass.equals("java.lang.String"))
				{
					// Strings pass through replaceSpecialCharacters; a null value stays null.
					res = replaceSpecialCharacters(stringValue);
				}
				else if(strClass.equals("java.net.URL"))
				{
					if (stringValue == null)
						res = null;
					else
						res = new URL(replaceSpecialCharacters(stringValue));
				}
				else if(strClass.equals("Date"))
				{
					// The short name Date is parsed by DateHelper, while java.util.Date uses the
					// Date(String) constructor.
					res = new DateHelper(stringValue).getDate();
				}
				else if(strClass.equals("java.util.Date"))
				{
					if (stringValue == null)
						res = null;
					else
						res = new Date(stringValue);
				}
				else if(strClass.equals("wt.lifecycle.State"))
				{
					if (stringValue == null)
						res = null;
					else
						res = State.toState(stringValue);
				}
				else if(strClass.equals("wt.project.Role"))
				{
					if (stringValue == null)
						res = null;
					else
						res = Role.toRole(stringValue);
				}
				else if(strClass.equals("wt.org.WTPrincipalReference"))
				{
					if (stringValue == null)
						res = null;
					else
						res = WTPrincipalReference.newWTPrincipalReference(OrganizationServicesHelper.manager.getPrincipal(stringValue));
				}
				else if(strClass.equals("wt.project.ActorRole"))
				{
					if (stringValue == null)
						res = null;
					else
						res = ActorRole.toActorRole(stringValue);
				}
				else if(strClass.equals("wt.workflow.engine.WfDueDate"))
				{
					if (stringValue == null)
						res = null;
					else
						res = new WfDueDate(replaceSpecialCharacters(stringValue));
				}
				else if(strClass.equals("wt.workflow.engine.WfDuration"))
				{
					if (stringValue == null)
						res = null;
					else
					       res = new WfDuration(stringValue);
				}
				else if(strClass.equals("wt.workflow.engine.WfAssigneeNotification"))
				{
					if (stringValue == null)
						res = null;
					else
						res = new WfAssigneeNotification(replaceSpecialCharacters(stringValue));
				}
				else if (strClass.equals("wt.workflow.engine.WfInstruction")) {
					if (stringValue == null)
						res = null;
					else
						res = new WfInstruction(replaceSpecialCharacters(stringValue));
				}				
				//external email recipients, given as [a,b,...]
				else if (strClass.equals("wt.workflow.engine.WfExternalRecipientList")) {
					if (stringValue == null) {
						res = null;
					} else {
						String[] recipientList = null;
						String processedValue = replaceSpecialCharacters(stringValue);
						// Example: "[u1#u2]" becomes "[u1,u2]" after replacement and gives u1 and
						// u2; a value without brackets builds the list from a null array.
						if (processedValue != null && processedValue.contains("[") && processedValue.contains("]")) {
							processedValue = processedValue.substring(processedValue.indexOf("[") + 1, processedValue.indexOf("]"));
							StringTokenizer stringTokenizer = new StringTokenizer(processedValue, ",");
						    int tokenCount = stringTokenizer.countTokens();
						    recipientList = new String[tokenCount];
							for (int i=0; i < tokenCount; i++) {
								recipientList[i] = stringTokenizer.nextToken();
							}
						} 
						res = new WfExternalRecipientList(recipientList);	
					}
				}
				else if(strClass.equals("wt.workflow.engine.WfEmailAttachments")){
					// An empty value gives an empty attachment set; otherwise parseString reads
					// each {name=[types]} entry.
					res = new WfEmailAttachments();
					String processedValue = replaceSpecialCharacters(stringValue);
					if (processedValue != null && processedValue.length() > 0) {
						 res = parseString((WfEmailAttachments)res, processedValue);
					}
								
				}
				else
				{
					// Any other type name: blank names fail, and a class that can be loaded
					// converts the value through EnumeratedTypeUtil; a class that cannot be loaded
					// fails.
					if(strClass.trim().equals(""))
					{
						throw new IllegalArgumentException();
					}
					else
					{
						Class c = loadClass (strClass);
						if (c != null)
							res = stringValue == null ? null : EnumeratedTypeUtil.toEnumeratedType(strClass, stringValue);
						else if (c == null)
							throw new IllegalArgumentException();
					}
				}
			}
			catch(Exception throwable)
			{
                // Every failure prints the resource message, logs the cause and rethrows it
                // wrapped in a WTException.
                String msg = WTMessage.getLocalizedMessage ( "wt.workflow.definer.definerResource", "1007", null );
                LoadServerHelper.printMessage ( msg );
                logger.error("",throwable);
				throw new WTException(throwable);
			}
			return res;
		}

    /**
     * This method replaces special characters in the specified property string
     * value: @ becomes a line break and # becomes a comma, unless escaped
     * with a backslash.
     *
     * @param orig_str the property value to be processed
     */
    public static String replaceSpecialCharacters(String orig_str) {
        // "@" is handled before "#". Example: "a@b#c" gives "a", a line break, "b,c"; "a\#b" gives
        // "a#b" because the backslash escapes the character.
        String processed_str = orig_str;
        if (processed_str != null) {
            processed_str = unmangleCharacters(processed_str, '@', '\n');
            processed_str = unmangleCharacters(processed_str, '#', ',');
        }
        return processed_str;
    }

    private static String unmangleCharacters(String input, char mcharacter, char rcharacter) {
        String result = "";
        while (input.indexOf(mcharacter) > -1) {
            int pos = input.indexOf(mcharacter);
            // A character at position 0 cannot be escaped and is always replaced. Trace for
            // "x\#y#z" with '#' to ',': first "x#" with "y#z" left, then "x#y," with "z" left,
            // giving "x#y,z".
            if (pos > 0) {
                if (input.charAt(pos - 1) == '\\') { //Escaped: drop the backslash, keep the character
                    result = result.concat(input.substring(0, pos - 1) + input.charAt(pos));
                } else { //Otherwise replace
                    result = result.concat(input.substring(0, pos) + rcharacter);
                }
            } else {
                result = result.concat(String.valueOf(rcharacter));
            }
            if (pos != input.length()) {
                input = input.substring(pos + 1, input.length());
            } else {
                input = "";
            }
        }
        return result.concat(input);
    }


    /** Returns the hash map containing localized names of an object */
    private static HashMap constructDisplayNameMap(String disp_name) {
        // Entries are separated by ";;;qqq" and split at the first colon. Example:
        // "en:Review;;;qqqfr:Revue" gives {en=Review, fr=Revue}; names also pass through
        // replaceSpecialCharacters.
        if ((disp_name == null) || (disp_name.equals(""))) {
            return null;
        }

		String prms = disp_name;
		String[] localizedNameTable = prms.split(";;;qqq");
        HashMap map = new HashMap(localizedNameTable.length);

		for (int i = 0; i < localizedNameTable.length; i++) {
            String[] pairs = localizedNameTable[i].split(":",2);
            map.put(pairs[0], replaceSpecialCharacters(pairs[1]));
        }
        return map;
    }

    /**
     * Grab the current object from the given Queue from the cache
     */
    private static Object getNextInQueue(String queueName) throws WTException {
    	// Reads the top without removing it; an empty stack prints a message and throws a
    	// WTException.
    	Queue queue = (Queue) LoadServerHelper.getCacheValue(queueName);
        if (queue.size() == 0) {	// throw exception
           String message = WTMessage.getLocalizedMessage ( "wt.workflow.definer.definerResource", "1009", null );
           LoadServerHelper.printMessage(message);
           throw new WTException(message);
    	}
        return queue.getTop();
    }

    private static String deriveConnectorSubType(String connectorType) {
    	String subtype;
        // Matched with case: null and OR give OR, CONDITIONAL gives "Conditional Router", and
        // unknown text gives null.
        if (connectorType == null) {
             subtype = WfConnectorTemplateEditor.OR;
        } else if (connectorType.equals("AND")) {
             subtype = WfConnectorTemplateEditor.AND;
        } else if (connectorType.equals("OR")) {
             subtype = WfConnectorTemplateEditor.OR;
        } else if (connectorType.equals("START")) {
             subtype = WfConnectorTemplateEditor.START;
        } else if (connectorType.equals("END")) {
             subtype = WfConnectorTemplateEditor.END;
        } else if (connectorType.equals("GROUND")) {
             subtype = WfConnectorTemplateEditor.GROUND;
        } else if (connectorType.equals("THRESHOLD")) {
             subtype = WfConnectorTemplateEditor.THRESHOLD;
        } else if (connectorType.equals("CONDITIONAL")) {
                subtype = "Conditional Router";
        } else {
        	 subtype = null;
        }
		return subtype;
    }

    private static File createTempDir(String temp_dirname) throws IOException
	{
		// mkdirs also creates any missing parent directories.
		File file = new File(temp_dirname);
		if (!file.exists())
			file.mkdirs();
		return file;
	}

 /**
     * Take the event/action strings and return the corresponding
     * event action pair. This method will determine
     * the type of source and destination nodes, then return the event/action pair
     * that is of the correct type. If either the source event or the
     * destination action is not compatible with both source and
     * destination nodes, then a WTException is thrown.
     *
     * @param event The name of a WfConnectorEvent or WfTransition object;
     * as a String
     *
     * @param action The name of a WfConnectorAction or WfTransition object;
     * as a String
     *
     * @param source The source node of the transition
     *
     * @param destination The destination node of the transition
     */
        private static Object[] deriveEventActionPair(String event, String action,
                WfNodeTemplate source, WfNodeTemplate destination) throws WTException {

    		Object source_event = null, destination_action = null; // Entry Level template

            Object rtn_event_action_pair[] = new Object[2];
            boolean event_exists = false;
            boolean action_exists = false;

    		// For a template node the event is read as a WfTransition, otherwise as a
    		// WfConnectorEvent.
    		if(source instanceof WfTemplateObject) {
    			//entry level template
    			try {
    				source_event = WfTransition.toWfTransition (event);
    			}
    			catch (WTInvalidParameterException wip) {
    				// An event name that is neither value is kept as the raw string and still
    				// matched against the source's events below.
    				source_event = event;
    			}
    		}
    		else {
    			try {
    				source_event = WfConnectorEvent.toWfConnectorEvent (event);
    			}
    			catch (WTInvalidParameterException wip) {
    				source_event = event;
    			}
    		}
    		// Unlike events, an action must convert: WfTransition for template nodes,
    		// WfConnectorAction for connectors, or the message is printed and the exception
    		// rethrown.
    		if(destination instanceof WfTemplateObject) {
    			//entry level template
    			try {
    				destination_action = WfTransition.toWfTransition (action);
    			}
    			catch (WTInvalidParameterException wip) {
    				//Invalid action for this node.
    				LoadServerHelper.printMessage(wip.getLocalizedMessage());
                    throw (WTInvalidParameterException) wip.fillInStackTrace();
    			}
    		}
    		else {
    			try {
    				destination_action = WfConnectorAction.toWfConnectorAction (action);
    			}
    			catch (WTInvalidParameterException wip) {
    				//Invalid action for this node.
    				LoadServerHelper.printMessage(wip.getLocalizedMessage());
                    throw (WTInvalidParameterException) wip.fillInStackTrace();
    			}
    		}
            // Events and actions are compared by their string forms against what the source and
            // destination nodes offer.
            Enumeration e = source.getSourceEvents();
            while(e.hasMoreElements()){
                  Object event1 = e.nextElement();
                  if(source_event.toString ().equals(event1.toString ())){
                       event_exists = true;
                       break;
                    }
              }

            e = destination.getDestinationActions();
            while(e.hasMoreElements()){
                  Object action1 = e.nextElement();
                  if(((Object)destination_action).toString ().equals(action1.toString ())){
                       action_exists = true;
                       break;
                }
            }

    		if (!event_exists || !action_exists) {
    			String message = WTMessage.getLocalizedMessage ( "wt.workflow.definer.definerResource", "1008", new Object[]{event, action} );
    			LoadServerHelper.printMessage(message);
    			throw new WTException (message);
    		}
    		else {
    	        rtn_event_action_pair[0] = source_event;
    	        rtn_event_action_pair[1] = destination_action;
    			return rtn_event_action_pair;
    		}
        }


    /**
     * Method that starts a Notification in the cache. A sendNotification
     * internal method template is created in the current container and
     * cached as the current notification activity and under its name.
     *
     */
    public static boolean createNotification(Hashtable record,Hashtable reference,Vector errors) throws WTException
    {
    	if(!IS_CHECKED_OUT_CHG_WF){
			try{
				int row = 1;
				// Body, subject and coordinates are optional; missing coordinates give 0.
				String nBody = getString("body",record,reference,row);
		        String nSubject = getString("subject",record,reference,row);
				int xcoord = getInteger("xCoordinate",record,reference,row);
				int ycoord = getInteger("yCoordinate",record, reference, row);
				//get the template edit values off the queue
		        WfContainerTemplateEditor cEditor = (WfContainerTemplateEditor) getNextInQueue("Container Queue");

				WfInternalMethodTemplateEditor mEditor = new WfInternalMethodTemplateEditor();
				mEditor.setBatchContainer( cEditor.getBatchContainer());
				//set the sub-type
				mEditor.setSubtype( "sendNotification");
				//create the method
		        mEditor.newWfTemplate(cEditor);
		        WfInternalMethodTemplate mCurrentMethod =
			                 (WfInternalMethodTemplate) mEditor.getWfTemplate();

		        // The subject names both the editor and the template; without it the editor's
		        // default name is kept.
		        if (nSubject != null) {
					mEditor.setName(nSubject);
					mCurrentMethod.setName(nSubject);
				}
		        // The body becomes the default of the message variable, and is dropped when the
		        // sendNotification subtype gives no such variable.
		        WfVariableInfo varInfo = mCurrentMethod.getContextSignature().getVariableInfo("message");
		        if (varInfo != null) {
					varInfo.setDefaultValue(nBody);
				}
				try {
					mCurrentMethod.setXCoord(xcoord);
					mCurrentMethod.setYCoord(ycoord);
				}
				catch (WTPropertyVetoException ex) {
		         	logger.error("",ex);
		        }
				// Not pushed on the template-object stack; addEmailRecipients finds it through
				// this key, and the name entry stays after saveNotification.
				LoadServerHelper.setCacheValue("Current Notification Activity", mEditor);
				// Also cache the editor under the notification's name
				LoadServerHelper.setCacheValue(mCurrentMethod.getName(), mEditor);

		        //store in vector that we send back up
		        errors.addElement(mCurrentMethod);

			}catch (Exception e) {
					printFailureMessage ( "csvWfNotificationBegin", "WfInternalMethodTemplate",
										  "", null, getContainerNameFromQ ( ), record );
				throw new WTException (e);
			}
		} else {
			logger.debug("createTimerTemplate : exiting without doing anything");
		}
		return true;
    }

    /**
     * Method that ends a Notification. This method removes the current
     * Notification from the cache.
     *
     */
    public static boolean saveNotification(Hashtable record,Hashtable reference,Vector errors) throws WTException    {
    	// Only the current key is removed; the entry under the notification's name stays.
    	if(!IS_CHECKED_OUT_CHG_WF){
			//remove the current notification from the cache
			LoadServerHelper.removeCacheValue("Current Notification Activity");
		} else {
			logger.debug("createTimerTemplate : exiting without doing anything");
		}
		return true;
    }

    /**
     * Method that stores the "value" flag of the record in the cache
     * under "roleSetup".
     *
     */
    public static boolean defaultRoleSetup(Hashtable record,Hashtable reference,Vector errors) throws WTException
    {
    	if(!IS_CHECKED_OUT_CHG_WF){
			int row = 0;
		    // The value column is required, so a missing value throws; the flag is read by
		    // saveProcessTemplate.
		    LoadServerHelper.setCacheValue("roleSetup", getBoolean("value", record, reference, row, false));
		} else {
			logger.debug("createTimerTemplate : exiting without doing anything");
		}
		return true;
    }



    /**
     * Method that loads the class for the given String but doesn't throw an error if it isn't found
     */
    private static Class loadClass (String strClass) throws WTException
    {
    	// Returns null instead of throwing when no class of that name can be loaded.
    	try {
    		return Class.forName (strClass);
		} catch(ClassNotFoundException cfne) {
			return null;
		}
    }


	protected static void printFailureMessage ( String methodName, String className,
												String subtypeStr, String templateName,
												String containerName, Hashtable record ) {
		// print message
		String message;
		// With a template name the message names it; otherwise only the class, subtype and
		// container names are given.
		if ( templateName != null ) {
			String[] args = new String[] { className, subtypeStr, templateName, containerName };
			message = wt.util.WTMessage.getLocalizedMessage
				( "wt.workflow.definer.definerResource", "1015", args);
		}
		else {
			String[] args = new String[] { className, subtypeStr, containerName };
			message = wt.util.WTMessage.getLocalizedMessage
				( "wt.workflow.definer.definerResource", "1016", args);
		}
		message = "LoadWorkflow:" + methodName + ". " + message;
        LoadServerHelper.printMessage(message);
		// print verbose message
		if ( VERBOSE && (record != null) ) {
			String[] args2 = new String[] { methodName, record.toString() };
			String message2 = wt.util.WTMessage.getLocalizedMessage
								( "wt.workflow.definer.definerResource", "1017", args2);
			message2 = "LoadWorkflow:" + methodName + ". " + message2;
            LoadServerHelper.printMessage(message2);
		}
	}

	/**
	* Gets the names of the containers in the container queue, separated by "$".
	*
	* @return String
	*/
		private static String getContainerNameFromQ (){
			String names = null;
			String separator = "$";
			try {
				StringBuffer theNameBuffer = new StringBuffer();

				// Names run from the top of the stack down, joined by "$". Example: block B1 over
				// process P gives "B1$P"; with no stack in the cache the result is null.
				Queue aBatchQ = (Queue) LoadServerHelper.getCacheValue( "Container Queue" );
				if (aBatchQ != null) {
					int x = aBatchQ.size ();
					for ( int i =0; i < x; i++ ) {
						Object name = ((WfContainerTemplateEditor) aBatchQ.elementAt(i)).getWfTemplate();
						String theName = ((WfTemplateObject)name).getName();
						if(theName != null){
							theNameBuffer.append(theName);
							if(i != (x - 1)){
								theNameBuffer.append(separator);
							}
						}
					}
					names = theNameBuffer.toString();
				}
			} catch (WTException ex ){
				names = null;
			}
			return names;
		}

	/**
	* Gets the name of the current nodeTemplate in the Queue of the given name.
	*
	* @return String
	*/
		private static String getNodeNameFromQ (String qName){
			String theName = null;
			try {
					// Returns the top template's name, or null when the stack is empty.
					Object name = ((WfTemplateObjectEditor) getNextInQueue(qName)).getWfTemplate();
					theName = ((WfTemplateObject)  name).getName();
			} catch (WTException ex ){
				theName = null;
			}
			return theName;
		}

	/**
	* Gets the names of the templates of the given editors, joined with " & ".
	*
	* @return String
	*/
		private static String getConcatedNamesFromEditors (WfTemplateObjectEditor[] wfteArray){
			WfTemplateObjectEditor wfte;
			String theName = null;
			WfTemplateObject wfto;
			String tempName;
			// Null editors and null names are skipped. Example: templates named A and B give "A &
			// B"; all null gives an empty string.
			int x = wfteArray.length;
			StringBuffer theNameBuffer = new StringBuffer();
			for ( int i =0; i < x; i++ ) {
				wfte = wfteArray[i];
				if(wfte != null){
					wfto = (WfTemplateObject) wfte.getWfTemplate();
					tempName = wfto.getName();
					if(tempName != null){
						theNameBuffer.append(tempName);
						if(i != (x - 1)){
							theNameBuffer.append(" & ");
						}
					}
				}
			}
			theName = theNameBuffer.toString();
			return theName;
		}


	private static void doDefaultRoleSetup (WfProcessTemplate procTemplate) throws WTException
    {
        // For each assigned activity of the process, every principal, role and actor role assignee
        // gets default permissions over the process roles, and one Context Team pool is added per
        // role.
        Vector assignedActs = procTemplate.getAssignedActivities();
        Vector procRoles = procTemplate.getRoles();
        for (int i = 0; i < assignedActs.size(); i++) //loop through its activities
        {
            //set default permissions
            WfAssignedActivityTemplate assignedActTemplate = (WfAssignedActivityTemplate) assignedActs.get(i);
            Enumeration princAssignEnum = assignedActTemplate.getPrincipalAssignees();
            while (princAssignEnum.hasMoreElements()) {
                WfAssignee assignee = (WfAssignee) princAssignEnum.nextElement();
                assignDefaultPermissions(assignedActTemplate, assignee, procRoles);
            }
            Enumeration roleAssignEnum = assignedActTemplate.getRoleAssignees();
            while (roleAssignEnum.hasMoreElements()) {
                WfAssignee assignee = (WfAssignee) roleAssignEnum.nextElement();
                assignDefaultPermissions(assignedActTemplate, assignee, procRoles);
            }
            Enumeration actorRoleAssignEnum = assignedActTemplate.getActorRoleAssignees();
            while (actorRoleAssignEnum.hasMoreElements()) {
                WfAssignee assignee = (WfAssignee) actorRoleAssignEnum.nextElement();
                assignDefaultPermissions(assignedActTemplate, assignee, procRoles);
            }
            //set default resource pool
            assignDefaultResourcePool(assignedActTemplate, procRoles);
            // Each activity is saved on its own, after the batch save of the process has already
            // run.
            PersistenceHelper.manager.save(assignedActTemplate);
        }
    }



    private static void assignDefaultPermissions(WfAssignedActivityTemplate assignedActTemplate, WfAssignee assignee, Vector procRoles) throws WTException
    {
        HashMap permMap = null;
        for (int i = 0; i < procRoles.size(); i++)
        {
            Role role = (Role) procRoles.get(i);
            //first two permissions granted by default, third not
            Boolean[] permissions = {true, true, false};
            if (assignee instanceof WfActorRoleAssignee)
            {
                  //this is a role assignment to an actor role
                Object actorRole = ((WfActorRoleAssignee) assignee).getActorRole();
                // An actor role assignee for CREATOR also gets the third permission.
                if (actorRole == ActorRole.CREATOR)
                {
                    //the creator also gets the third permission
                    permissions[2] = true;
                }
            }
            if (permMap == null)
            {
                  permMap = new HashMap();
            }
            permMap.put(role, permissions);
        }
        // With no process roles no map is set for this assignee.
        if (permMap != null)
        {
            assignedActTemplate.setPermissionMap(assignee, permMap);
        }
    }


    private static void assignDefaultResourcePool(WfAssignedActivityTemplate assignedActTemplate, Vector procRoles)
    {
        for (int i = 0; i < procRoles.size(); i++)
        {
            // One Context Team pool is added for each process role.
            assignedActTemplate.addResourcePool("Context Team", (Role) procRoles.get(i));
        }
    }

    /**
     *Parse entries of the form {name=[type,...]} into the given attachments
     */
	private static WfEmailAttachments parseString(WfEmailAttachments attachments, String value){
		String name;
		String typeString;
		HashSet s;
		// Reads one {name=[T1, T2]} entry: the types are trimmed and converted to
		// WfEmailAttachmentType values and added under that name; an entry without "=" or brackets
		// adds nothing.
		if(value.startsWith("{") 
				&& value.endsWith("}")){
			String entry = value.substring(value.indexOf("{")+1, value.indexOf("}"));
			if(entry.contains("=")){
				name = entry.substring(0, entry.indexOf("="));
				typeString = "";				
				if(entry.contains("[")
						&& entry.contains("]")){
					String types = entry.substring(entry.indexOf("[") + 1, entry.indexOf("]"));
					StringTokenizer stringTokenizer = new StringTokenizer(types, ",");
					s = new HashSet();
					while(stringTokenizer.hasMoreElements()){
						typeString = ((String)stringTokenizer.nextElement()).trim();
						s.add(WfEmailAttachmentType.toWfEmailAttachmentType(typeString));
					}								
					attachments.addAttachment(name, s);
				}
			}
		}
		// Whatever follows the first "}" is parsed again, so "{n1=[T1]}{n2=[T2]}" adds both
		// entries.
		if(value.indexOf("}") > -1 && value.substring(value.indexOf("}") + 1).length() > 0){
			attachments = parseString(attachments, value.substring(value.indexOf("}") + 1));
		}
		return attachments;
	}
}
