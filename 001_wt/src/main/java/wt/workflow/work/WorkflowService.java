package wt.workflow.work;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

import wt.clients.beans.table.WTTableModel;
import wt.clients.workflow.worklist.WfWorkListModel;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.method.RemoteInterface;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.project.ActorRole;
import wt.project.Role;
import wt.projmgmt.admin.Project2;
import wt.team.TeamReference;
import wt.util.WTException;
import wt.workflow.WfException;
import wt.workflow.engine.ProcessData;
import wt.workflow.engine.WfActivity;
import wt.workflow.engine.WfEmailAttachments;
import wt.workflow.engine.WfExecutionObject;
import wt.workflow.engine.WfExternalRecipientList;
import wt.workflow.engine.WfProcess;

/**
 ** Services required to manage the 'work' involved in the execution
 ** of a {@link wt.workflow.engine.WfProcess WfProcess}. A
 ** {@link wt.workflow.engine.WfProcess WfProcess} is created by
 ** instantiating a template, which may contain one or more activities
 ** which require "human effort" in order to complete them. A
 ** WorkflowService is the access mechanism to enable these activities
 ** to be viewed and assigned for actual processing.
 **
 @see wt.workflow.engine.WfProcess
 **/
@RemoteInterface
public interface WorkflowService {

	/**
	for all ".work.WorkItem"s for the specified principal.
	@throws WTException for an application error.
	@throws WfException for a workflow engine error.
	@see wt.workflow.work.WorkItem
	**/
	public QueryResult getWorkItems(
		WTPrincipal principal)
		throws WTException, WfException;

	/**
	for all uncompleted ".work.WorkItem"s for the specified principal.
	@throws WTException for an application error.
	@throws WfException for a workflow engine error.
	@see wt.workflow.work.WorkItem
	**/
	public QueryResult getUncompletedWorkItems(
		WTPrincipal principal)
		throws WTException, WfException;

	/**
	for all ".work.WorkItem"s for the specified principal
	and the given role.
	@throws WTException for an application error.
	@throws WfException for a workflow engine error.
	@see wt.workflow.work.WorkItem
	**/
	public QueryResult getWorkItems(
		WTPrincipal principal,
		Role role)
		throws WTException, WfException;

	/**
	for all work items for the current user matching the filter key.
	@param filterKey key of the location to filter by.
	@throws WTException for an application error.
	@throws WfException for a workflow engine error.
	@see wt.workflow.work.WorkflowServiceHelper
	**/
	public QueryResult getWorkItems(
		String filterKey)
		throws WTException, WfException;

	/**
	for all ".work.WorkItem"s for the primary business object
	attached to the associated process.
	@param subject the primary business object whose
	template-associated workflow instances provide
	the ".work.WorkItem"s.
	@throws WTException for an application error.
	@throws WfException for a workflow engine error.
	@see wt.workflow.work.WorkItem
	**/
	public QueryResult getWorkItems(
		Persistable subject)
		throws WTException, WfException;

	/**
	for all work items for the given location
	and the primary business object attached to the
	associated process.
	@param subject the primary business object whose
	template-associated workflow instances provide
	the work items.
	@param filterKey key of the location to filter by.
	@throws WTException for an application error.
	@throws WfException for a workflow engine error.
	@see wt.workflow.work.WorkflowServiceHelper
	**/
	public QueryResult getWorkItems(
		Persistable subject,
		String filterKey)
		throws WTException, WfException;

	/**
	for all ".work.WorkItem"s for the given principal
	and role and the primary business object attached
	to the associated process.
	@param principal the user established as the filter
	for this query.
	@param role the user's role established as the
	filter for this query.
	@see wt.workflow.work.WorkItem
	**/
	public QueryResult getWorkItems(
		Persistable subject,
		WTPrincipal principal,
		Role role)
		throws WTException, WfException;

	/**
	for all work items for the given principal
	at the given location and the primary business
	object attached to the associated process.
	@param subject the primary business object whose
	template-associated workflow instances provide
	the work items.
	@param filterKey key of the location to filter by.
	@throws WTException for an application error.
	@throws WfException for a workflow engine error.
	@see wt.workflow.work.WorkflowServiceHelper
	**/
	public QueryResult getWorkItems(
		Persistable subject,
		WTPrincipal principal,
		String filterKey)
		throws WTException, WfException;

	/**
	for all ".work.WorkItem"s for given user and
	the primary business object attached to the associated process.
	@param subject the primary business object whose
	template-associated workflow instances provide
	the ".work.WorkItem"s.
	@throws WTException for an application error.
	@throws WfException for a workflow engine error.
	@see wt.workflow.work.WorkItem
	**/
	public QueryResult getWorkItems(
		Persistable subject,
		WTPrincipal principal)
		throws WTException, WfException;

	/**
	for all ".work.WorkItem"s associated to the given
	role and the primary business object attached to
	the associated process
	@param subject the primary business object whose
	template-associated workflow instances provide
	the ".work.WorkItem"s.
	@throws WTException for an application error.
	@throws WfException for a workflow engine error.
	@see wt.workflow.work.WorkItem
	**/
	public QueryResult getWorkItems(
		Persistable subject,
		Role role)
		throws WTException, WfException;

	/**
	for all uncompleted ".work.WorkItem"s associated to the given
	role and the primary business object attached to
	the associated process.
	@throws WTException for an application error.
	@throws WfException for a workflow engine error.
	@see wt.workflow.work.WorkItem
	**/
	public QueryResult getUncompletedWorkItems(
		Persistable subject,
		Role role)
		throws WTException, WfException;

	/**
	for all ".work.WorkItem"s for the current user.
	@throws WTException for an application error.
	@throws WfException for a workflow engine error.
	@see wt.workflow.work.WorkItem
	**/
	public QueryResult getWorkItems()
		throws WTException, WfException;

	/**
	for all uncompleted ".work.WorkItem"s for the current user.
	@throws WTException for an application error.
	@throws WfException for a workflow engine error.
	@see wt.workflow.work.WorkItem
	**/
	public QueryResult getUncompletedWorkItems()
		throws WTException, WfException;

	/**
	for all uncompleted ".work.WorkItem"s for the given location and
	the primary business object attached to the associated process.
	@param subject the primary business object whose
	template-associated workflow instances provide
	the ".work.WorkItem"s.
	@throws WTException for an application error.
	@throws WfException for a workflow engine error.
	@see wt.workflow.work.WorkItem
	**/
	public QueryResult getUncompletedWorkItems(
		Persistable subject,
		String filterKey)
		throws WTException, WfException;

	/**
	for the assignees on a given activity.
	@throws WTException for an application error.
	@throws WfException for a workflow engine error.
	@see wt.workflow.work.WfAssignedActivity
	**/
	public Vector getAssignees(
		WfAssignedActivity activity)
		throws WTException, WfException;

	/**
	@param workItem for the current user.
	@param action the principal completing the work.
	@param results list of ".engine.WfVotingEventAudit"s
	for the activity being processed.
	@throws WTException for an application error.
	@throws WfException for a workflow engine error.
	@see wt.workflow.work.WorkItem
	@see wt.workflow.engine.WfVotingEventAudit
	**/
	public void workComplete(
		WorkItem workItem,
		WTPrincipalReference action,
		Vector results)
		throws WTException, WfException;

	/**
	@param objectRef reference to the object whose work is complete.
	@param action the principal completing the work.
	@param results list of ".engine.WfVotingEventAudit"s
	for the activity being processed.
	@throws WTException for an application error.
	@throws WfException for a workflow engine error.
	@see wt.workflow.engine.WfVotingEventAudit
	**/
	public void workComplete(
		ObjectReference objectRef,
		WTPrincipalReference action,
		Vector results)
		throws WTException, WfException;

	/**
	Marks the work item complete.
	@param workItem the work item to mark complete.
	@param principalRef the principal completing the work item.
	@throws WTException for an application error.
	@throws WfException for a workflow engine error.
	**/
	public void markWorkItemComplete(
		WorkItem workItem,
		WTPrincipalReference principalRef)
		throws WTException, WfException;

	/**
 * Marks a work item complete.
	@param subject primary business object associated with the process identified as
 * the ancestor of the ".work.WorkItem" whose status
 * is to be set to complete
	@param principal user that owns the WorkItem whose status is to be set to complete
	@param role role associated with the WorkItem that is to be set to complete
	@throws WTException for an application error.
	@throws WfException for a workflow engine error.
	@see wt.workflow.work.WorkItem
	**/
	public void markWorkItemComplete(
		Persistable subject,
		WTPrincipal principal,
		Role role)
		throws WTException, WfException;

	/**
 * Marks a work item complete.
	@param subject primary business object associated with the process identified as
 * the ancestor of the ".work.WorkItem" whose status
 * is to be set to complete
	@param principal user that owns the WorkItem whose status is to be set to complete
	@param roleName name of the role associated with the WorkItem that is to be set to complete
	@throws WTException for an application error.
	@throws WfException for a workflow engine error.
	@see wt.workflow.work.WorkItem
	**/
	public void markWorkItemComplete(
		Persistable subject,
		WTPrincipal principal,
		String roleName)
		throws WTException, WfException;

	/**
 * Marks a work item incomplete.
	@param subject primary business object associated with the process identified as
 * the ancestor of the ".work.WorkItem" whose status
 * is to be set to incomplete
	@param principal user that owns the WorkItem whose status is to be set to incomplete
	@param role role associated with the WorkItem that is to be set to incomplete
	@throws WTException for an application error.
	@throws WfException for a workflow engine error.
	@see wt.workflow.work.WorkItem
	**/
	public void markWorkItemIncomplete(
		Persistable subject,
		WTPrincipal principal,
		Role role)
		throws WTException, WfException;

	/**
	@param workItem the work item whose assignment is accepted
	@param principal the user accepting the assignment
	@throws WTException for an application error.
	@throws WfException for a workflow engine error.
	@see wt.workflow.work.WfAssignmentTally
	@see wt.workflow.work.WorkItem
	@see wt.workflow.engine.WfAssignee
	@see wt.workflow.work.WfAssignedActivity
	**/
	public void acceptAssignment(
		WorkItem workItem,
		WTUser principal)
		throws WTException, WfException;

	/**
	@param workItem the work item to delegate
	@param principal the principal the work item is delegated to
	@throws WTException for an application error.
	@throws WfException for a workflow engine error.
	@see wt.workflow.work.WorkItem
	**/
	public void delegate(
		WorkItem workItem,
		WTPrincipal principal)
		throws WTException, WfException;

	/**
	@param p_workItem the work item to delegate
	@param p_principal the principal the work item is delegated to
	@param p_message message to go in email
	@see wt.workflow.work.WorkItem
	@exception throws WTException for workflow errors
	**/
	public void delegate(
		WorkItem p_workItem,
		WTPrincipal p_principal,
		String p_message)
		throws WTException;

	/**
	@param notificationObjectName
	@param recipients of notification.
	@param copyRecipients to receive a copy of notification.
	@param blindCopyRecipients (names) to receive a hidden copy of
	the notification.
	@param context ".fc.ObjectReference"
	of the object for which the notification is being sent.
	@throws WTException for an application error.
	@see wt.fc.ObjectReference
	**/
	public void sendNotification(
		String notificationObjectName,
		Vector recipients,
		Vector copyRecipients,
		Vector blindCopyRecipients,
		ObjectReference context)
		throws WTException;

	/**
	@param recipients of notification.
	@param copyRecipients to receive a copy of notification.
	@param blindCopyRecipients (names) to receive a hidden copy of
	the notification.
	@param context object related to notification
	@throws WTException for an application error.
	@see wt.fc.ObjectReference
	**/
	public void sendNotification(
		String locator,
		String basicSubject,
		Vector bodyArgs,
		Vector recipients,
		Vector copyRecipients,
		Vector blindCopyRecipients,
		Vector toReplace,
		ObjectReference context)
		throws WTException;

	/**
	@param businessObject object to be added to work list
	@param recipient of notification
	@param role for which WorkItem is to be created
	@param actorRole the actor role to use
	@param context object to associate with notification
	@throws WTException for an application error.
	@see wt.org.WTPrincipal
	@see wt.project.Role
	@see wt.workflow.work.WorkItem
	@see wt.fc.ObjectReference
	@see wt.project.ActorRole
	**/
	public void checkoutTo(
		WTObject businessObject,
		WTPrincipalReference recipient,
		Role role,
		ActorRole actorRole,
		ObjectReference context)
		throws WTException;

	/**
	 * Builds the work list model for one filter key. The overload below adds two column Vectors,
	 * and both are raw, so passing them in the wrong order still compiles.
	 */
	public WfWorkListModel createWorkListModel(
		String filterKey)
		throws WTException;

	/**
	 * showColumns and showListColumns have the same raw Vector type, so the compiler cannot catch
	 * a swap. Keep the argument order as declared.
	 */
	public WfWorkListModel createWorkListModel(
		String filterKey,
		Vector showColumns,
		Vector showListColumns)
		throws WTException;

	/**
	for the specified WfExecution object.
	@param executionObject the overdue execution object
	@throws WTException for an application error.
	@see wt.workflow.engine.WfExecutionObject
	**/
	public void createOverdueWorkItem(
		WfExecutionObject executionObject)
		throws WTException;

	/**
	@param activity of type ".work.WfAssignedActivity"
	@throws WTException for an application error.
	@see wt.workflow.work.WfAssignedActivity
	**/
	public void reassignActivity(
		WfAssignedActivity activity)
		throws WTException;

	/**
	@param activity of type ".work.WfAssignedActivity"
	@param to the principal the activity is reassigned to
	@throws WTException for an application error.
	@see wt.workflow.work.WfAssignedActivity
	@see wt.org.WTPrincipal
	**/
	public void reassignActivity(
		WfAssignedActivity activity,
		WTPrincipal to)
		throws WTException;

	/**
	 * Table model keyed only by the generic field type string. The overloads below add column
	 * Vectors and, in the last one, a WTObject.
	 */
	public WTTableModel createTableModel(
		String genericFieldType)
		throws WTException;

	/**
	 * Same raw-Vector pair as createWorkListModel, checked only by position.
	 */
	public WTTableModel createTableModel(
		String genericFieldType,
		Vector showColumns,
		Vector showListColumns)
		throws WTException;

	/**
	 * Here the two Vectors are named shown and hidden rather than showColumns and showListColumns.
	 * Callers must follow this overload's own order.
	 */
	public WTTableModel createTableModel(
		String genericFieldType,
		Vector shown,
		Vector hidden,
		WTObject object)
		throws WTException;

	/**
	@param p_assignedActivity ".work.WfAssignedActivity" to tally
	@param p_activityIfier the type of tally
	@param votingValue any value placed on the tally
	@return boolean to indicate whether the activity is ready to
	complete.
	@throws WTException for an application error.
	@see wt.workflow.work.WfAssignmentTally
	@see wt.workflow.work.WfAssignedActivity
	**/
	public boolean tally(
		WfAssignedActivity p_assignedActivity,
		WfTallyType p_activityIfier,
		String processKey,
		int result,
		String votingValue)
		throws WTException;

	/**
	 * Two-argument form. The overload near the end of this interface adds a Boolean named
	 * bParseContainerName.
	 */
	public String replaceVariables(
		String source,
		ProcessData data)
		throws WTException;

	/**
	@param container unwrapped reference in which to search
	@return results query results
	@exception WTException Class Not Found or server error
	**/
	public QueryResult getUncompletedWorkItems(
		WTContainerRef container)
		throws WTException, WfException;

	/**
	 * Unlike the WTContainerRef overload above, this declares only WTException. Switching a call
	 * between the two changes the checked exceptions a caller must handle.
	 */
	public QueryResult getUncompletedWorkItems(
		Project2 project)
		throws WTException;

	/**
	Get all work items for the input user, given they belong to the container specified
	@param user user for which to find work items
	@param container to look in for work items
	@return results query results
	@exception WTException Class Not Found or server error
	**/
	public QueryResult getUncompletedWorkItems(
		WTPrincipal user,
		WTContainerRef container)
		throws WTException, WfException;

	/**
	Get all work items for the input user, given they belong to the project specified
	@param user user for which to find work items
	@param project to look in for work items
	@return results query results
	@exception WTException Class Not Found or server error
	**/
	public QueryResult getUncompletedWorkItems(
		WTPrincipal user,
		Project2 project)
		throws WTException;

	/**
	 * Overloaded on TeamReference and on WfProcess. A bare null argument matches both equally, so
	 * it does not compile without a cast.
	 */
	public void doDynamicUpdate(
		TeamReference teamRef)
		throws WTException;

	/**
	 * See the TeamReference overload: pass a typed variable or a cast when the value may be null.
	 */
	public void doDynamicUpdate(
		WfProcess process)
		throws WTException;

	/**
	 * Answers with a primitive boolean, so the result can never be null, unlike
	 * canSetupParticipants.
	 */
	public boolean isOffered(
		WorkItem workItem)
		throws WTException;

	/**
	for .work.WorkItems belonging to 'principal' for the container
	@param principal user for which to find work items
	@param container to look in for work items
	@return results query results
	@param maxWorkItems max number of work items to include in query
	@param filterKey filter key
	@exception WTException Class Not Found or server error
	**/
	public QueryResult getUncompletedWorkItems(
		WTPrincipal principal,
		WTContainerRef container,
		Integer maxWorkItems,
		String filterKey)
		throws WTException, WfException;

	/**
	for .work.WorkItems belonging to 'principal'
	@param principal user for which to find work items
	@param maxWorkItems maximum number of work items to return in the QueryResult
	@param filterKey by which to select .work.WorkItems matching filterKey
	@exception WTException Class Not Found or server error
	**/
	public QueryResult getUncompletedWorkItems(
		WTPrincipal principal,
		Integer maxWorkItems,
		String filterKey)
		throws WTException, WfException;

	/**
	for .work.WorkItems belonging to the current user
	@param maxWorkItems max number of work items to include in query
	@param filterKey by which to select .work.WorkItems matching filterKey
	@exception WTException Class Not Found or server error
	**/
	public QueryResult getUncompletedWorkItems(
		Integer maxWorkItems,
		String filterKey)
		throws WTException, WfException;

	/**
	for completed .work.WorkItems belonging to 'principal' for the container
	@param principal user for which to find work items
	@param container to look in for work items
	@return results query results
	@exception WTException Class Not Found or server error
	**/
	public QueryResult getCompletedWorkItems(
		WTPrincipal principal,
		WTContainerRef container,
		boolean show)
		throws WTException, WfException;

	/**
	 * Two-argument form of the overload above, which adds a boolean named show. This throws clause
	 * lists the same two exceptions in the other order, which does not change what callers must
	 * catch.
	 */
	public QueryResult getCompletedWorkItems(
		WTPrincipal principal,
		WTContainerRef containerRef)
		throws WfException, WTException;

	/**
	for .work.WorkItems belonging to 'principal' for container closed since 'afterWhen'
	@param principal user for which to find work items
	@param container to look in for work items
	@param afterWhen optional Timestamp from which to begin searching for closed processes
	@return results query results
	@exception WTException Class Not Found or server error
	**/
	public QueryResult getCompletedWorkItemsOfClosedProcesses(
		WTPrincipal principal,
		WTContainerRef container,
		Timestamp afterWhen)
		throws WTException, WfException;

	/**
	delete complete work items for 'principal' in container
	@param principalRef user for which to find work items
	@param container to look in for work items
	@exception WTException Class Not Found or server error
	**/
	public void deleteCompletedWorkItems(
		WTPrincipalReference principalRef,WTContainerRef container)
		throws WTException, WfException;

	/**
	 * There are three getPoolMembers overloads: by work item; by work item and role; and by work
	 * item, role, group flag and a set of processed groups.
	 */
	public Vector< WTPrincipalReference > getPoolMembers(WorkItem workItem)
		throws WTException, WfException;

	/**
	 * Returns a boxed Boolean. Unboxing it into a boolean throws NullPointerException if the value
	 * is null.
	 */
	public Boolean canSetupParticipants(WorkItem workItem)
		throws WTException;

	/**
	 * Same boxed-Boolean return as canSetupParticipants, with the same unboxing rule.
	 */
	public Boolean canSetupParticipantsWithModify(WorkItem workItem)
		throws WTException;

	/**
	 * Maps each Role to a Boolean array. The elements are boxed, so unboxing a null element throws
	 * NullPointerException.
	 */
	public HashMap< Role, Boolean[] > getPermissionMap(WorkItem workItem)
		throws WTException, WfException;

	/**
	 * Declares only WTException, while the single-argument overload also declares WfException.
	 */
	public Vector< WTPrincipalReference > getPoolMembers(WorkItem workItem, Role role)
		throws WTException;

	/**
	 * alreadyProcessedGroups is supplied by the caller and typed Set<Object>, so its contents are
	 * not type-checked. A caller that reuses one set across calls shares that state with every
	 * call.
	 */
	public Vector< WTPrincipalReference > getPoolMembers(WorkItem workItem, Role role, boolean addGroups, Set<Object> alreadyProcessedGroups)
		throws WTException;

	/**
	 * Eleven parameters. The twelve-parameter overload below puts svcClass in the slot of itemName
	 * and adds Boolean bccOriginator. The recipient, copy and blind-copy Vectors are raw and
	 * positional, so a swap compiles.
	 */
	public abstract void sendNotification(
		String notificationObjectName,
		String basicSubject,
		Vector bodyArgs,
		Vector recipients,
		Vector copyRecipients,
		Vector blindCopyRecipients,
		Vector toReplace,
		ObjectReference context,
		String itemName,
		WfExternalRecipientList externalRecipients,
		WfEmailAttachments emailAttachments)
		throws WTException;

	/**
	 * public abstract is redundant on an interface method, so these behave like the other
	 * declarations. Accepted, reassigned and delegated items each come as (user, maxWorkItems,
	 * filterKey), (container) and (user).
	 */
	public abstract QueryResult getAcceptedWorkItems(WTPrincipal user, Integer maxWorkItems, String filterKey)
					throws WTException, WfException;

	public abstract QueryResult getAcceptedWorkItems(WTContainerRef container) throws WTException, WfException;

	public abstract QueryResult getAcceptedWorkItems(WTPrincipal user) throws WTException, WfException;

	/**
	 * Same three shapes as getAcceptedWorkItems. maxWorkItems is a boxed Integer, so null can be
	 * passed where a primitive int could not.
	 */
	public abstract QueryResult getReassignedWorkItems(WTPrincipal user, Integer maxWorkItems, String filterKey)
					throws WTException, WfException;

	public abstract QueryResult getReassignedWorkItems(WTContainerRef container) throws WTException, WfException;

	public abstract QueryResult getReassignedWorkItems(WTPrincipal user) throws WTException, WfException;

	/**
	 * Same three shapes again, for delegated items.
	 */
	public abstract QueryResult getDelegatedWorkItems(WTPrincipal user, Integer maxWorkItems, String filterKey)
					throws WTException, WfException;

	public abstract QueryResult getDelegatedWorkItems(WTContainerRef container) throws WTException, WfException;

	public abstract QueryResult getDelegatedWorkItems(WTPrincipal user) throws WTException, WfException;

	/**
	 * Single-user form. Together with the forms above there are four getCompletedWorkItems
	 * overloads.
	 */
	public abstract QueryResult getCompletedWorkItems(WTPrincipal user) throws WTException, WfException;

	public abstract QueryResult getCompletedWorkItems(WTPrincipal user, Integer maxWorkItems, String filterKey)
					throws WTException, WfException;

	/**
	 * Takes a WTContainer, not a WTContainerRef like the other container queries. Every flag is a
	 * boxed Boolean and maxRows is a plain Object, so nothing here stops null or a wrongly typed
	 * value at compile time.
	 */
	public abstract QueryResult getWorkItemsForTable(WTContainer container, WTPrincipal user, Boolean showAssigned, Boolean showAccepted,
					Boolean showReassigned, Boolean showDelegated, Boolean showCompleted, Boolean restrictToContainer,
					Object maxRows) throws WTException, WfException;

	/**
	 * restrictToOwner is a primitive boolean while the other flags are boxed, so only it can never
	 * be null. maxWorkItems and maxRows are separate limits of different types.
	 */
	public abstract QueryResult getUserWorkItemsForTable(WTPrincipal user, Boolean showAssigned, Boolean showAccepted,
					Boolean showReassigned, Boolean showDelegated, Boolean showCompleted, boolean restrictToOwner,
					Integer maxWorkItems, Object maxRows) throws WTException, WfException;

	/**
	 * Counterpart of acceptAssignment, taking the same WorkItem and WTUser parameters.
	 */
	public abstract void unacceptAssignment(WorkItem workItem, WTUser user) throws WTException, WfException;

	/**
	 * Twelve parameters. It differs from the eleven-parameter overload by the trailing Boolean
	 * bccOriginator and names its ninth argument svcClass where that one says itemName. Both are
	 * String, so only the argument count picks the overload.
	 */
	public abstract void sendNotification(String locator, String basicSubject, Vector bodyArgs,
					Vector recipients, Vector copyRecipients, Vector blindCopyRecipients, Vector replacements,
					ObjectReference context, String svcClass, WfExternalRecipientList externalRecipients, WfEmailAttachments emailAttachments, Boolean bccOriginator)
					throws WTException;

	/**
	 * Same as the two-argument form plus a boxed Boolean flag, so a null flag compiles.
	 */
	public abstract String replaceVariables(String source, ProcessData data, Boolean bParseContainerName)
					throws WTException;

	/**
     * Returns the groups in the pool of the given work item for the given role.
     */
	public abstract Vector< WTGroup > getPoolGroupObjects(WorkItem workItem,Role role)
		throws WTException;

	/**
	 * result and vote are both Strings, separated by the user reference. Keep them in the declared
	 * order.
	 */
	public void completeActivity(WfActivity activity, WfProcess process, String result,
			WTPrincipalReference user, String vote) throws WTException;

	/**
	 * Identifies the activity only by an ObjectReference and a result string, without the process
	 * or user of the overload above.
	 */
	public void completeActivity(ObjectReference orNode, String activityResult) throws WTException;

}
