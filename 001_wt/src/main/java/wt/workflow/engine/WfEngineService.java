package wt.workflow.engine;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import wt.admin.AdminDomainRef;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.fc.WTReference;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTValuedMap;
import wt.folder.Folder;
import wt.inf.container.WTContainerRef;
import wt.method.RemoteInterface;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.project.ProjectReference;
import wt.project.Role;
import wt.queue.WtQueue;
import wt.queue.WtQueueEntry;
import wt.team.TeamReference;
import wt.team.TeamTemplateReference;
import wt.util.WTException;
import wt.workflow.definer.WfBlockTemplate;
import wt.workflow.definer.WfContainerTemplate;
import wt.workflow.definer.WfProcessDefinition;
import wt.workflow.definer.WfProcessTemplate;
import wt.workflow.definer.WfTemplateObject;
import wt.workflow.work.WfAssignedActivity;

/**
 * Workflow engine operations, reached through WfEngineHelper.service. Every method declares
 * WTException.
 */
@RemoteInterface
public interface WfEngineService {

    public static final String QUEUE_TYPE_POOL = "Pool";

    public static final String QUEUE_TYPE_PROCESS = "Process";

    /**
     * A five-argument overload also takes start and finish timestamps, and startProcessImmediate
     * takes the same three arguments as this one.
     */
    public WfProcess startProcess(WfProcess process, ProcessData data, long eventAuditOptions) throws WTException;

    /**
     * Sets the IgnoreDelete flag on the passed in object to true. This flag is used in
     * deleteClosedProcesses() to determine if the object can be deleted.
     * If this flag is not set on the object then it will not be deleted.
     **/
    public void setIgnoreDelete(Object theObject) throws WTException;

    /**
     * Get all processes in the passed in state.
     *
     * @param state state of processes to return.
     * @return Enumeration of WfProcess
     * @exception WTException - if errors occur within the workflow engine.
     **/

    public Enumeration getProcesses(WfState state) throws WTException;

    /**
     * Get all processes in the passed in state that were created using the
     * passed in process definition.
     *
     * @param processDef the process definition used to create the processes.
     * @param state the state of processes to return.
     * @return Enumeration of WfProcess
     * @exception WTException - if errors occur within the workflow engine.
     **/

    public Enumeration getProcesses(WfProcessTemplate processDef, WfState state) throws WTException;

    /**
     * Get all execution objects that belong to the passed in container.
     * (ie.Activities, Routers, Notifiers)
     *
     * @param container the container to get execution objects from.
     * @param state the state of execution objects to return.
     * @return Enumeration of WfContainees
     * @exception WTException - if errors occur within the workflow engine.
     **/

    public Enumeration getProcessSteps(WfContainer container, WfState state) throws WTException;

    /**
     * Progressively query for wfProcesses based on the passed in parameters.
     * For any of the parameters that are null, the query result will not be
     * restricted based on that parameter.
     *
     * @param context context process owner container
     * @param aProcessTemplate process definition
     * @param processorName name of the user who owns the process
     * @param processName name of the process to search on
     * @param minStartDate earliest start date on processes to search for
     * @param maxStartDate latest start date on processes to search for
     * @param lockedName name of the user who has locked the process
     * @exception WTException - if errors occur within the workflow engine.
     **/
    public QueryResult getProcesses(WTContainerRef context, WfProcessTemplate aProcessTemplate, String processorName,
            String processName, java.sql.Timestamp minStartDate, java.sql.Timestamp maxStartDate, String lockedName)
            throws WTException;

    /**
     * Get due dates associated with all user placed nodes in the passed in process definition.
     *
     * @param aProcessTemplate process definition to return due dates for.
     * @return HashMap mapping wfNode identities to long values. Key is a Long, value is a Long.
     * @exception WTException - if errors occur within the workflow engineService.
     **/
    public java.util.HashMap getProcessNodeDueDates(WfProcessTemplate aProcessTemplate) throws WTException;

    /**
     * Get all connectors that belong to the passed in process definition.
     *
     * @param procDef container to get connectors from.
     * @return Enumeration of WfConnectors
     * @exception WTException - if errors occur within the workflow engine.
     **/
    public Enumeration getProcessConnectors(WfContainer procDef) throws WTException;

    /**
     * Returns a collection of WfRole objects associated with the passed in WfProcess.
     * The collection will contain WfRole objects of the current assignments associated with this
     * process, WfRole objects associated to the template of the process and WfRole objects assoiciated
     * with the participants of the process' container.
     *
     * @param process process to get roles from.
     * @return a Non-null Java.util.Vector object containing WfRole objects.
     * @exception WTException - if problems ocurr while performing query.
     **/
    public java.util.Vector getProcessRoles(WfProcess process) throws WTException;

    /**
     * Changes the state of the passed in executable object.
     * The execution object will be transitioned according to the passed in
     * transition.
     *
     * @param wfExecutionObject execution object to transition.
     * @param transition the transition to apply.
     * @return the updated wfExecutionObject.
     * @exception WTException - if errors occur within the workflow engine.
     **/

    public WfExecutionObject changeState(WfExecutionObject wfExecutionObject, WfTransition transition)
            throws WTException;

    /**
     * Get all of the event audits that occurred on the passed in execution object
     * of the specified auditType.
     *
     * @param wfExecutionObject the execution object to get history for.
     * @param eventType type of event to return.
     * @return Enumeration containing event audits.
     * @exception WTException - if errors within the workflow engine.
     **/

    public Enumeration getHistory(WfExecutionObject wfExecutionObject, WfEventAuditType eventType) throws WTException;

    /**
     * Delete all closed processes that match the passed in search condition.
     *
     * @param sc encapsulates the parameters for selecting processes to be deleted.
     **/

    public void deleteClosedProcesses(wt.query.SearchCondition sc) throws WTException;

    /**
     * Subscribe to the completion of the passed in workflow process.
     *
     * @param process the process to subscribe.
     * @exception WTException - if errors occur within the workflow engine.
     **/
    public void subscribeProcess(WfProcess process) throws WTException;

    /**
     * Get an Enumeration of all overdue processes.
     *
     * @return Enumeration containing overdue processes.
     **/
    public Enumeration getOverdueProcesses() throws WTException;

    /**
     * Get an Enumeration of all current activities in the passed in process that are overdue.
     *
     * @param process the process to look in.
     * @return Enumeration containing overdue activities.
     **/
    public Enumeration getOverdueActivities(WfProcess process) throws WTException;

    /**
     * Complete the passed in activity.
     *
     * Starts the post block and completes the activity. (results can be <code>null</code>)
     *
     * @param wfActivity the activity to complete.
     * @param results if there is a post block, results will be collected.
     **/
    public WfActivity complete(WfActivity wfActivity, Vector results)
            throws WTException;

    /**
     * Get the name of the associated project for the passed in container, if one exists.
     *
     * @param container the container to get associated project name from.
     * @return the name of the associated project.
     * @exception WTException if the passed in container does not exist within a project context.
     **/

    public String getProjectName(WfContainer container) throws WTException;

    /**
     * Create a new instance of the passed in WfProcessDefinition that
     * is configured to work on the business object that is passed in.
     *
     * @param processDef the process definition to instantiate.
     * @param obj the context object to configure the process to work on.
     * @return WfProcess reference to the new WfProcess.
     * @exception WTException if errors occur within the WorkFlow engine.
     **/

    public wt.workflow.engine.WfProcess createProcess(WfProcessDefinition processDef, Object obj)
            throws WTException;

    /**
     * Create a new instance of the passed in WfProcessTemplate in the context of
     * the passed in WfContainer.
     *
     * @param processTemplate the process definition to instantiate.
     * @param container the context container for this process.
     * @return WfRequesterActivity reference to the activity of the parent process.
     * @exception WTException if errors occur within the WorkFlow engine.
     **/

    public WfRequesterActivity createNestedProcess(WfProcessTemplate processTemplate, WfContainer container)
            throws WTException;

    /**
     * Get all event audits of the specified auditType.
     * (eg. getHistory(ContainerChange.class) will return all container changes)
     *
     * @param eventType type of event to return.
     * @return Enumeration containing event audits.
     * @exception WTException - if errors within the workflow engine.
     **/

    public java.util.Enumeration getHistory(WfEventAuditType eventType) throws WTException;

    /**
     * Reconfigures the event audit options on a running process.
     * Create new or delete existing event handlers.
     *
     * @param process the process to re-configure.
     * @param newOptions the event audit options to apply.
     **/

    public void changeEventConfiguration(WfProcess process, WfEventConfiguration newOptions) throws WTException;

    /**
     * Delete the passed in process.
     *
     * This method deletes the passed in process and all its associated instances.
     *
     * @param process the process to delete.
     **/

    public void deleteProcess(WfProcess process) throws WTException;

    /**
     * Immediately start the passed in process with the passed in options and
     * process data.
     *
     * @param process process to be started
     * @param data external data share by process
     * @param eventAuditOptions state change record options
     * @return a WfProcess object
     *
     */
    public WfProcess startProcessImmediate(WfProcess process, ProcessData data, long eventAuditOptions)
            throws WTException;

    /**
     * Create a new instance of the passed in WfBlockTemplate in the context of
     * the passed in WfContainer.
     *
     * @param blockTemplate the block definition to instantiate.
     * @param container the context container for this process.
     * @return WfRequesterActivity reference to the activity of the parent process.
     * @exception WTException if errors occur within the WorkFlow engine.
     **/

    public WfRequesterActivity createBlockProcess(WfBlockTemplate blockTemplate, WfContainer container)
            throws WTException;

    /**
     * Initialize a new ad-hoc process.
     *
     * @param activity the adHocActivity to link.
     * @param template the process template to instantiate.
     * @return WfContainer containing container of new process.
     **/

    public WfContainer createStartAdHocProcess(WfAdHocActivity activity, WfContainerTemplate template)
            throws WTException;

    /**
     * Start the passed in suspended process with the passed in options and
     * process data.
     *
     * @param process process to be started
     * @param data external data share by process
     * @param eventAuditOptions state change record options
     * @return a WfProcess object
     *
     */
    public WfProcess startProcess(wt.workflow.engine.WfProcess process, ProcessData data, long eventAuditOptions,
            java.sql.Timestamp startDate, java.sql.Timestamp finishDate) throws WTException;

    /**
     * Return a WTPrincipal that represents the user who is responsible for the passed in execution
     * object. The lifecycled state of the process that the wf executable belongs to will be examined
     * and the user who is responsible for the current state will be returned.
     *
     * @param obj executable object whos responsible user is sought.
     * @return WTPrincipal reference.
     **/

    public WTPrincipal getResponsible(WfExecutionObject obj) throws WTException;

    /**
     * Get a list of the wfProcesses that are associated with the passed in wt.fc.Persistable.
     *
     * @param obj object to find workflow processes for.
     * @param state the state in which the processes are sought.
     * @return Enumeration containing WfProcess objects.
     **/

    public Enumeration getAssociatedProcesses(wt.fc.Persistable obj, WfState state) throws WTException;

    /**
     * Create an unstarted ad-hoc workflow process from the passed in objects.
     *
     * @param obj the template to create a process from.
     * @param object the context object for the process.
     **/

    public wt.workflow.engine.WfProcess createAdHocProcess(wt.workflow.definer.WfTemplateObject obj, Object object)
            throws WTException;

    /**
     * Get the URL from the wf related processes action.
     *
     * @param obj the object to be passed to the action.
     **/

    public java.net.URL getRelatedProcessesURL(WTObject obj) throws WTException;

    /**
     * Find WfProcessReferences where the passed in project reference is used.
     *
     * @param teamTemplateRef reference to a project that must be used.
     * @param previousVersions if this value is true them previous versions of process definitions will be searched
     * @return Java.util.Vector containing WfProcessReferences.
     */
    public Vector whereUsed(ProjectReference teamTemplateRef, boolean previousVersions) throws WTException;

    /**
     * Returns an Enumeration of participants who are responsible for event generated
     * by the passed in object.
     *
     * @param exec process or activity to report on.
     * @return Enumeration of WTPrincipals.
     **/

    public Enumeration getResponsibleParticipants(WfExecutionObject exec) throws WTException;

    /**
     * Initiates termination of any wf processes associated with obj.
     * Has no effect is nothing is associated.
     * Anything which renders a persistent object unusable to the wf engine should call
     * this.
     *
     * @param obj wt persistence object that can be defined by wf processes
     **/

    public void terminateObjectsRunningWorkflows(Persistable obj) throws WTException;

    /**
     * Initiates termination of any wf processes associated with the passed-in objects.
     * Has no effect if nothing is located.
     * Anything which renders a persistent object unusable to the wf engine should call this.
     *
     * @param collection of objects of any type that can be defined by wf processes
     **/

    public void terminateObjectsRunningWorkflows(WTCollection collection) throws WTException;

    /**
     * Overload of createProcess(WfProcessDefinition, Object) that also takes the container
     * reference to use as the folder parent.
     */
    public WfProcess createProcess(WfProcessDefinition processDef, Object baseObject, WTContainerRef folderParent)
            throws WTException;

    /**
     * Overload of createAdHocProcess(WfTemplateObject, Object) that also takes a context container
     * reference.
     */
    public WfProcess createAdHocProcess(WfTemplateObject procDef, Object baseObject, WTContainerRef context)
            throws WTException;

    /**
     * Find WfProcessReferences where the passed in team template reference is used.
     *
     * @param teamReference reference to a team template that must be used.
     * @param previousVersions if this value is true them previous versions of process definitions will be searched
     * @return Java.util.Vector containing WfProcessReferences.
     */
    public Vector whereUsed(TeamTemplateReference teamReference, boolean previousVersions) throws WTException;

    /**
     * Third whereUsed overload, taking a TeamReference. previousVersions has the same meaning as
     * in the TeamTemplateReference and ProjectReference forms.
     */
    public Vector whereUsed(TeamReference teamReference, boolean previousVersions) throws WTException;

    /**
     * Get the name of the associated team for the passed in container, if one exists.
     *
     * @param container the container to get associated team name from.
     * @return the name of the associated team or project.
     * @throws WTException if the passed in container does not exist within a team context.
     **/

    public String getTeamName(WfContainer container) throws WTException;

    /**
     * Get a list of the wfProcesses that are associated with the passed in wt.fc.Persistable.
     *
     * @param arg object to find workflow processes for.
     * @param state the state in which the processes are sought.
     * @param folderParent container reference to search in
     * @return QueryResult containing WfProcess objects.
     */
    public QueryResult getAssociatedProcesses(Persistable arg, WfState state, WTContainerRef folderParent)
            throws WTException;

    /**
     * Get all overdue processes.
     *
     * @param context container reference to search in
     * @return QueryResult containing overdue processes.
     **/

    public QueryResult getOverdueProcesses(WTContainerRef context) throws WTException;

    /**
     * Get all processes in the passed in state.
     *
     * @param state state of processes to return.
     * @param folderParent container of processes to return.
     * @return QueryResult of WfProcess
     * @exception WTException - if errors occur within the workflow engine.
     **/

    public QueryResult getProcesses(WfState state, WTContainerRef folderParent) throws WTException;

    /**
     * Get the processes for the passed in id.
     *
     * @param bobid id of the object to search processes for.
     * @return QueryResult.
     * @exception WTException - if errors occur within the workflow engine.
     */

    public QueryResult getProcesses(long bobid) throws WTException;

    /**
     * This overload also takes a business object and a container reference as folder parent. The
     * one below takes only the folder name.
     */
    public Folder getWfFolder(String folderName, WTObject businessObject, WTContainerRef folderParent)
            throws WTException;

    public Folder getWfFolder(String folderName) throws WTException;

    /**
     * Creates a process for each entry in the passed in WTValuedMap. The WTValuedMap must contain a
     * WfProcessDefinition as a key and a WTCollection as its value. The WTCollection should contain objects
     * that are acceptable to the creation of a process by the passed in WfProcessDefinition.
     * <BR>
     * The WTKeyedMap must provide a WTKey for each entry in the WTValuedMap. This WTKey will be used
     * as the name of a Folder. Each process in the WTCollection associated with the corresponding WTKey
     * will be placed in this folder.
     *
     * @param processMap map where keys are processes and the values are collections of possible primary business objects
     * @param folderMap folders to contain all created process
     * @param contextList context containers for all processes
     * @param startParticipants specify whether this process' first activity requires its participants to be specified
     * @param eventAuditOptions the options for auditing wf state changes
     * @return WTValuedMap of the created processes
     **/

    public WTValuedMap createProcesses(WTValuedMap processMap, WTKeyedMap folderMap, WTCollection contextList,
            boolean startParticipants, long eventAuditOptions) throws WTException;

    /**
     * Same as the five-argument createProcesses, with a container reference to use as the folder
     * parent added.
     */
    public WTValuedMap createProcesses(WTValuedMap processMap, WTKeyedMap folderMap, WTCollection contextList,
            boolean startParticipants, long eventAuditOptions, WTContainerRef folderParent) throws WTException;

    /**
     * Collection form of starting processes: it takes a WTCollection of processes and returns a
     * WTCollection.
     */
    public WTCollection startProcesses(WTCollection wfProcess) throws WTException;

    /**
     * Search for all assignment events for the process and the activity and
     * that occur after the passed in date optionally restricted to
     * the passed in principal and role.
     *
     * @param process process to search for.
     * @param role role to restrict search to.
     * @param assignee possible assignee to restrict search to.
     * @param assigner possible assigner to restrict search to.
     * @param date point in past to search from.
     * @return WTCollection containing WfAssignmentEvents that meet the search criteria.
     **/

    public WTCollection getAssignmentEvents(WfProcess process, Role role, WTPrincipalReference assignee,
            WTPrincipalReference assigner, wt.fc.WTReference date) throws WTException;

    /**
     * Search for all voting events for the process and process roles that match
     * the role or assignee parameters (if passed in) and that occur after the passed
     * in date.
     *
     * @param process process to search for.
     * @param role role to restrict search to.
     * @param assignee possible assignee to restrict search to.
     * @param date point in past to search from.
     * @return WTCollection containing WfVotingEvents that meet the search criteria.
     **/

    public WTCollection getVotingEvents(WfProcess process, Role role, WTPrincipalReference assignee, WTReference date)
            throws WTException;

    /**
     * Search for all data events for the object and processes that match
     * the role or assignee parameters (if passed in) and that occur after the
     * passed in date.
     *
     * @param obj object to expect data events from.
     * @param role role to restrict search to.
     * @param assignee possible assignee to restrict search to.
     * @param date point in past to search from.
     * @return WTCollection containing WfDataEvents that meet the search criteria.
     **/

    public WTCollection getDataEvents(WfExecutionObject obj, Role role, WTPrincipalReference assignee, WTReference date)
            throws WTException;

    /**
     * Get due dates associated with all user placed nodes in the process definition of
     * the passed in process.
     *
     * @param process process to return due dates for.
     * @return HashMap mapping wfNode identities to long values. Key is a Long, value is a Long.
     * @exception WTException - if errors occur within the workflow engineService.
     **/
    public java.util.HashMap getProcessNodeDueDates(WfProcess process) throws WTException;

    /**
     * Set the due dates associated with all user placed nodes in the process definition of
     * the passed in process.
     *
     * @param processRef process to set due dates for.
     * @param newDueDates HashMap mapping node identities to new due dates.
     * @exception WTException - if errors occur within the workflow engineService.
     **/
    public void setProcessNodeDueDates(ObjectReference processRef, java.util.HashMap newDueDates) throws WTException;

    /**
     * Get instructions associated with every node of the passed in process.
     *
     * @param process process to return instructions for.
     * @return HashMap mapping wfNode identities to String. Key is a Long, value is a String.
     * @exception WTException - if errors occur within the workflow engineService.
     */
    public HashMap getProcessNodeInstructions(WfProcess process) throws WTException;

    /**
     * Get instructions associated with every node of the passed in process template.
     *
     * @param template process template to return instructions for.
     * @return HashMap mapping wfNode identities to String. Key is a Long, value is a String.
     */
    public HashMap getProcessNodeInstructions(WfProcessTemplate template) throws WTException;

    /**
     * Set the instructions associated with all user placed nodes of the passed in process.
     *
     * @param processRef process to set instructions for.
     * @param newDueDates HashMap mapping node identities to new instructions.
     * @exception WTException - if errors occur within the workflow engineService.
     */
    public void setProcessNodeInstructions(ObjectReference processRef, java.util.HashMap newDueDates)
            throws WTException;

    /**
     * Returns the administrative domain that is the context in which the passed in
     * object is expected to function.
     *
     * @param work the object whose administrative domain is sought.
     * @param context the container context.
     * @return a reference to the administrative domain.
     **/
    public AdminDomainRef getWfDomain(WTObject work, WTContainerRef context) throws WTException;

    /**
     * Gets the planned durations associated with all user placed nodes in the passed in process definition.
     *
     * @param aProcessTemplate process definition to return planned durations for.
     * @return HashMap mapping wfNode identities to 2-integer array values. Key is a Long, value is a two-element array.
     * First element is duration long in months, second element is the long in days.
     * @exception WTException - if errors occur within the workflow engineService.
     **/
    public java.util.HashMap getProcessNodeDurations(WfProcessTemplate aProcessTemplate) throws WTException;

    /**
     * Gets the planned durations associated with all user placed nodes in the passed in process.
     *
     * @param process process to return planned durations for.
     * @return array values. hashmap key is a Long, value is a two-element int array. First element is duration long
     * in months, second element is the long in days.
     **/
    public HashMap getProcessNodeDurations(WfProcess process) throws WTException;

    /**
     * Gets the email notification addresses associated with the default templates for all process nodes in the
     * passed in WfProcessTemplate.
     *
     * @param aProcessTemplate process definition to return email notification addresses for.
     * @return HashMap mapping process node identities to String arrays. Key is a Long, value is a String array.
     * Each array element is a notification email address.
     * @exception WTException - if errors occur within the workflow engine.
     **/
    public java.util.HashMap getProcessNodeNotifications(WfProcessTemplate aProcessTemplate) throws WTException;

    /**
     * Gets the email notification addresses associated with all process nodes in the running
     * instance of the passed in process.
     *
     * @param aProcess process to return email notification addresses for.
     * @return HashMap mapping process node identities to String arrays. Key is a Long, value is a String array.
     * Each array element is a notification email address.
     * @exception WTException - if errors occur within the workflow engine.
     **/
    public java.util.HashMap getProcessNodeNotifications(WfProcess aProcess) throws WTException;

    /**
     * Updates the default template for all process nodes in the passed processTemplate,
     * to the durations specified by newDurations.
     *
     * @param processTemplateRef process definition to set durations for.
     * @param newDurations HashMap mapping node identities to new 2-int array values. Key is a Long, value is a two-element int array.
     * First element is the months portion of duration, second element contains days.
     * @exception WTException - if errors occur within the workflow engine service.
     **/
    public void setProcessNodeDurations(ObjectReference processTemplateRef, java.util.HashMap newDurations)
            throws WTException;

    /**
     * Updates the default template for all process nodes in the passed processTemplate,
     * to the email notification addresses specified by newNotificationAddresses.
     *
     * @param processTemplateRef process definition to set email notification addresses for.
     * @param newNotificationAddresses HashMap mapping node identities to new String array parameters. Key is a Long, value is a String array.
     * Each array element should be a notification email address.
     * @exception WTException - if errors occur within the workflow engine service.
     **/
    public void setProcessNodeNotifications(ObjectReference processTemplateRef, java.util.HashMap newNotificationAddresses)
            throws WTException;

    /**
     * Search for all assignment events for the activity optionally restricted to
     * the passed in principals and role.
     *
     * @param activity activity to search for.
     * @param role role to restrict search to.
     * @param assignee possible assignee to restrict search to.
     * @param assigner possible assigner to restrict search to.
     * @return WTCollection containing WfAssignmentEvents that meet the search criteria.
     **/

    public WTCollection getAssignmentEvents(WfAssignedActivity activity, Role role, WTPrincipalReference assignee,
            WTPrincipalReference assigner) throws WTException;

    /**
     * Generate an HTML document with information about the passed in process.
     * Compose document from a template external to the workflow engine.
     *
     * @param process the process to generate document for.
     * @param preferredLocale Locale to use for formatting.
     * @return ApplicationData is the HTML file.
     * @exception WTException - if errors occur within the workflow engine.
     **/

    public wt.content.ApplicationData getProcessOverview(WfProcess process, java.util.Locale preferredLocale)
            throws WTException;

    /**
     * Generate an HTML document with information about the passed in process
     * reference.
     * Compose document from a template external to the workflow engine.
     *
     * @param process represents the workflow process to get information about.
     * @param preferredLocale Locale to use for formatting.
     * @return ApplicationData is the HTML file.
     * @exception WTException - if errors occur within the workflow engine.
     **/
    public wt.content.ApplicationData getProcessOverview(wt.workflow.engine.WfProcessReference process,
            java.util.Locale preferredLocale) throws WTException;

    /**
     * Third getProcessOverview form, taking a principal reference in place of a Locale.
     */
    public wt.content.ApplicationData getProcessOverview(wt.workflow.engine.WfProcessReference process,
            wt.org.WTPrincipalReference user) throws WTException;

    /**
     * Overloaded below with an extra asynch flag.
     */
    public WtQueueEntry getProcessQueueEntry(WtQueue poolQueue, String methodName, WTObject primaryBusinessObject,
            String uniqueID) throws WTException;

    public wt.queue.WtQueue getProcessQueue(wt.workflow.engine.WfProcess workingProcess, String name)
            throws WTException;

    public java.util.HashMap getAllExpressions(WTObject primaryBusinessObject) throws WTException;

    /**
     * Takes a WTCollection of WTObject and a WfState. The state is an expected state of a process associated with these objects
     * The method will find all processes in the specified state which are associated with the objects in the collection.
     * The MapKey will be the WfProcess and the MapValues will be the objects associated with the process.
     *
     * @param objCollection WTCollection
     * @param state WfState
     * @return WTKeyedMap
     * @exception WTException
     */

    public WTKeyedMap getAssociatedProcessesMap(WTCollection objCollection, WfState state) throws WTException;

    /**
     * Same as the four-argument getProcessQueueEntry, with an added asynch flag.
     */
    public WtQueueEntry getProcessQueueEntry(WtQueue poolQueue, String methodName, WTObject primaryBusinessObject,
            String uniqueID, boolean asynch) throws WTException;

    /**
     * Get the organization administrator for the passed in process.
     **/
    public WTPrincipal getOrgAdmin(WfProcess process) throws WTException;
}
