package wt.workflow.definer;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import wt.container.batch.TransactionContainer;
import wt.container.batch.TransactionResult;
import wt.content.ApplicationData;
import wt.fc.ObjectReference;
import wt.fc.QueryResult;
import wt.fc.collections.WTHashSet;
import wt.inf.container.WTContainerRef;
import wt.method.RemoteInterface;
import wt.org.WTUser;
import wt.project.ProjectReference;
import wt.team.TeamReference;
import wt.team.TeamTemplateReference;
import wt.util.WTException;
import wt.workflow.WfException;
import wt.workflow.engine.WfConnectorFunction;
import wt.workflow.engine.WfConnectorType;
import wt.workflow.engine.WfNode;

/**
 * The <code>WfDefinerService</code> is a service used to support the
 * creation of process templates. When you create a process template, you
 * graphically define its network of connector, routers and process
 * activities. You also define the logic of that network through links
 * between nodes.
 */
@RemoteInterface
public interface WfDefinerService {
	/**
	 * Assigns a connector function to the Connector Template
	 * either Start-type or End-type. One suitable function is
	 * assigned per template within a single container.
	 **/
	public WfConnectorTemplate addConnectorTemplate(WfContainerTemplate process,
			WfConnectorFunction function,
			WfConnectorType type)
			throws WTException;

	/**
	 * Adds a link template that runs from the source node template to the destination node
	 * template. Only the signature is declared here, so what happens on a duplicate or self link
	 * rests with the implementation.
	 */
	public NodeTemplateLink addLinkTemplate(WfNodeTemplate src,
			WfNodeTemplate dest)
			throws WTException;

	/**
	 * Inserts a template (either activity or connector-type) into
	 * designated working container. Responsibilities include enforcing
	 * correct number of connector templates per container.
	 *
	 * @param process   WfContainerTemplate in which to insert the object
	 * @param object	WfTemplateObject to be inserted
	 * @return			TemplateObject that has been inserted
	 **/
	public WfTemplateObject addStepTemplate(WfContainerTemplate process,
											WfTemplateObject object)
			throws WTException;

	/**
	 * Determines whether the given user is allowed to create a workflow
	 * template in the given container.
	 *
	 * @param user  the active user for the current session.
	 * @param container the container in which the template would be created.
	 *
	 * @return      true if the user is allowed to create a workflow template.
	 * @exception WTException general Windchill exception.
	 **/
	boolean canCreateWorkflowTemplate(WTUser user, WTContainerRef container)
			throws WTException;


	/**
	 * This is a convenience method for the routines which compile the
	 * TemplateExpression objects.
	 *
	 * Compiling an expression serves two purposes:
	 *  1. It catches mismatches between the data type that a given
	 *     expression generates (say in a conditional transition or robot
	 *     synchronization expression) and the expected type.  This saves
	 *     the expense of multiple compilations and failing to discover the
	 *     problem till runtime.
	 *  2. It allows the expression evaluation to be more optimal when the
	 *     testing is made multiple times.  After compilation the evaluation
	 *     check of the compiled class can be much faster than the
	 *     evaluation check of the uncompiled class.
	 *
	 * At the end of this method the provided expression will contain the
	 * compiled class without modification of any other fields of the
	 * expression object.
	 *
	 * @param expression The expression to compile.
	 *
	 * @return   the compiled version of expression.
	 *
	 * @exception WTException
	 *
	 **/
	public WfExpression compileExpression(WfExpression expression)
			throws WTException;
	/**
	 * This is a convenience method for the routines which compile the TemplateExpression objects.
	 * Compiling an expression serves two purposes:
	 *
	 * 1. it catches mismatches between the data type that a given 
	 * expression generates (say in a conditional transition or robot
	 * synchronization expression) and the expected type. 
	 * This saves the expense of multiple compilations and failing 
	 * to discover the problem till runtime. 
	 *
	 * 2. it allows the expression evaluation to be more optimal when
	 * the testing is made multiple times. After compilation, the 
	 * evaluation check of the compiled class can be much faster than
	 * the evaluation check of the uncompiled class.
	 *
	 * At the end of this method, the provided expression will contains 
	 * the compiled class without modification of any other fields of
	 * the expression object.
	 *
	 * @param expression the expression to compile
	 * @param processData the process data object
	 * @return the compiled version of the expression
	 */
	public WfExpression compileExpression(WfExpression expression, ProcessDataInfo processData)
			throws WTException;

	/**
	 * Copies a template object under the given name. Unlike the overload that takes a target, no
	 * container is passed, so the copy's container is chosen by the implementation.
	 */
	public WfTemplateObject copyTemplateObject(WfTemplateObject source,
			String name)
			throws WTException;

	/**
	 * Do a DEEP copy of a TemplateObject into a separate container.
	 *
	 * @param source		The source WfTemplateObject
	 * @param name		The new name
	 * @param target		The container into which the copied object is put
	 * @return <code>TemplateObject</code>
	 **/
	public WfTemplateObject copyTemplateObject(WfTemplateObject source,
			String name, WTContainerRef target)
			throws WTException;

	/**
	 * Creates a block template with the given name from the objects in the vector. The vector is
	 * raw, so the element type is not checked when compiling.
	 */
	public WfBlockTemplate createBlockTemplate(String name, Vector objects)
			throws WTException;

	/**
	 * Creates a router expression for the given node template.
	 */
	public WfExpression createRouterExpression(WfNodeTemplate src)
			throws WTException;

	/**
	 * <p>Creates an expression to operate between a source node and
	 * a destination, or activity.  If the <code>dest</code> in not
	 * an activity then the <code>event</code> parameter is ignored.
	 *
	 * @param   dest   destination node (can be <code>null</code>).
	 * @param   event this value is ignored if <code>dest</code> is
	 * not an activity otherwise it is fed into the expression as
	 * variable <code>EVENT</code>.
	 *
	 * @return  <code>WfExpression</code> object.
	 *
	 * @exception WTException indicates some general Windchill error.
	 */
	public WfExpression createTransitionExpression(WfTemplateObject dest, Object event)
			throws WTException;

	/**
	 *  Give all the templates in the provide container.
	 *  if <code>inPublishedState</code> is set to <code>true</code>
	 *  only return the templates that are in the <code>PUBLISHED</code>
	 *  state.
	 */
	public QueryResult getAllTemplates(WTContainerRef container, boolean inPublishedState)
			throws WTException;

	/**
	 * Deletes the expression for the given destination and event.
	 */
	public void deleteExpression(WfTemplateObject dest, Object event)
			throws WTException;

	/**
	 * Deletes a Process Template (Utility object)
	 *
	 * @param process process template to delete
	 */
	public void deleteProcessTemplate(WfProcessTemplate process)
			throws WTException;

	/**
	 * Demotes a BlockTemplate.
	 *
	 * @param blockTemplate working BlockTemplate to be demoted
	 */
	public void demoteBlockTemplate(WfBlockTemplate blockTemplate)
			throws WTException;

	/**
	 * Executes an Expression using Object[] argument.
	 *
	 * @param expr Expression to be executed
	 * @param args Array of objects to be passed to Expression
	 * @return	Object returned from Expression execution
	 **/
	public Object executeExpression(WfExpression expr, Object[] args)
			throws WTException;

	/**
	 * Creates list of Activity Templates accessible
	 * from given Activity.
	 *
	 * A user selects an activity from which all other nodes
	 * are displayed that are reachable. The user can then
	 * identify them via formatting styles or grouping
	 * techniques.
	 **/
	public Vector getAccessibleNodes(WfContainerTemplate container,
			WfNodeTemplate node)
			throws WTException;

	/**
	 * Given a WfTemplateCategory, returns an enumeration of
	 * WfActivityTemplate objects. If no WfTemplateCategory is
	 * given (parameter is null) all top-level WfActivityTemplate objects
	 * are returned. Otherwise, only those WfActivityTemplate objects that
	 * are categorized in the category passed in are returned.
	 *
	 * @param category   the category to start from.
	 *
	 * @return  the enumeration of WfActivityTemplate objects.
	 *
	 * @exception WTException
	 * @see wt.workflow.definer.WfTemplateObject
	 **/
	public Enumeration getActivityTemplates(WfTemplateCategory category)
			throws WTException;

	/**
	 * This method returns a list of WfExpression objects for the provided WfNodeTemplate
	 *
	 * @param template WfNodeTemplate object which could be a router or
	 *				   an activity template. This template is the owner
	 *				   of the returned expression
	 * @return   the enumeration of WfExpression objects
	 * @exception WTException
	 */
	public Enumeration getAllExpressions(WfNodeTemplate template)
			throws WTException;

	/**
	 * Gives you all the roots of all the process templates
	 *
	 * @return Enumeration
	 * @exception <code>WTException</code>
	 */
	public Enumeration getAllTemplates() throws WTException;

	/**
	 * Gives you all the templates in the provided container
	 * which can be of type <code>WfContainerTemplateMaster</code> or
	 * <code>WfProcessTemplateMaster</code>.
	 *
	 * @param container <code>WTContainerRef</code> - the container
	 * object (e.g. <code>PDMLinkProduct</code>).
	 *
	 * @return QueryResult of <code>WfContainerTemplateMaster</code>
	 * or <code>WfProcessTemplateMaster</code> objects .
	 *
	 * @exception <code>WTException</code>
	 */
	public QueryResult getAllTemplates(WTContainerRef container)
			throws WTException;

	/**
	 * Given a WfBlockTemplate, returns the top-level expression of that
	 * WfBlockTemplate.
	 *
	 * @param blockTemplate   the WfBlockTemplate to get source expression for.
	 * @return  the source expression to the block template given.
	 *
	 * @exception WTException
	 * @see wt.workflow.definer.WfExpression
	 */
	public WfExpression getBlockExpression(WfBlockTemplate blockTemplate)
			throws WTException;

	/**
	 * Returns list of ConnectorTemplates associated to Process
	 *
	 * @param process   WfContainerTemplate
	 * @return			ConnectorTemplates in process
	 **/
	public Enumeration getConnectorTemplates(WfContainerTemplate process)
			throws WTException;

	/**
	 * Shows which containers are directly referencing the given
	 * WfProcessTemplate.
	 *
	 **/
	public Enumeration getDirectlyUsedByTemplates(WfProcessTemplate findTemplate)
			throws WTException;

	/**
	 * Returns an enumeration of only directly used templates. Directly
	 * used templates are templates that are the scopes of TemplateContainerObjects
	 * currently in use by the provided template.
	 *
	 * In other words, these templates are one level below the provided
	 * template.
	 *
	 * @param template   the WfProcessTemplate to start the search from.
	 * @return   an enumeration of WfProcessTemplate objects which are used by
	 * the provided template
	 * @exception WTException
	 * @see wt.workflow.definer.WfProcessTemplate
	 * @see wt.workflow.definer.WfTemplateContainerObject
	 */
	public Enumeration getDirectlyUsedTemplates(WfProcessTemplate template)
			throws WTException;

	/**
	 * Gives you all the enabled templates in the  system
	 * which can be of type <code>WfContainerTemplateMaster</code> or
	 * <code>WfProcessTemplateMaster</code>.
	 *
	 * @return <code>Enumeration</code> of <code>WfContainerTemplateMaster</code> or
	 * <code>WfProcessTemplateMaster</code> objects .
	 */
	public Enumeration getEnabledTemplates()
			throws WTException;

    /**
     * Retrieve all the enabled process definitions for the given container.
     *
     * Return a QueryResult of <code>WfProcessDefinition</code>
     **/
	public QueryResult getEnabledTemplates(WTContainerRef container)
			throws WTException;

	/**
	 * Returns the templates selected under the given link name as a raw List.
	 */
	public List getSelectedTemplates(String linkName)
			throws WTException;

	/**
	 * Returns list of End ConnectorTemplates associated to Process
	 *
	 * @param process   WfContainerTemplate
	 * @return			End ConnectorTemplates in process
	 **/
	public Enumeration getEndConnectorTemplates(WfContainerTemplate process)
			throws WTException;

    /**
     * Get the latest iteration of a WfProcessTemplateMaster
     *
     * @param master The WfProcessTemplateMaster for which the iteration is requested.
     *
     * @return WfProcessTemplate A latest iteration of the template master; null if none exists.
     *
     * @exception <code> WTException </code>
     */
	public WfProcessTemplate getLatestIteration(WfProcessTemplateMaster master)
			throws WTException;

    /**
     * Get the latest iteration of a WfProcessTemplateMaster
     *
	 * @param masterRef a reference to the WfProcessTemplateMaster for which
	 * the iteration is requested.
     *
     * @return WfProcessTemplateReference A latest reference iteration of the template
	 * master; null if none exists.
     *
     * @exception <code> WTException </code>
     */
	public WfProcessTemplateReference getLatestIteration(WfProcessTemplateMasterReference masterRef)
			throws WTException;

	/**
	 * Returns all link templates for template graph.
	 *
	 * @param node   parent container template
	 * @return	the enumeration of link templates.
	 *
	 * @exception WTException
	 **/
	public Enumeration getLinkTemplates(WfContainerTemplate node)
			throws WTException;

	/**
	 * Returns the link templates that run between two runtime nodes. This overload takes WfNode,
	 * not WfNodeTemplate, unlike the other link methods.
	 */
	public Enumeration getLinkTemplates(WfNode src, WfNode dest)
			throws WTException;

	/**
	 * Returns the WfProcessDefinition object corresponding to the latest iteration
	 * of the WfProcessTemplateMaster that has the provided name.
	 *
	 * @param name   the name of WfProcessTemplateMaster.
	 *
	 * @return  the WfProcessDefinition object corresponding to the master.
	 *
	 * @exception <code>WTException</code>
	 */
	public WfProcessDefinition getProcessDefinition(String name)
			throws WTException;

	/**
	 * Returns the WfProcessDefinition object corresponding to the latest iteration
	 * of the WfProcessTemplateMaster that has the provided name.
	 *
	 * @param name   the name of WfProcessTemplateMaster
	 * @param container the container that defines the scope for this query
	 *
	 * @return  the WfProcessDefinition object corresponding to the master.
	 *
	 * @exception <code>WTException</code>
	 */
	public WfProcessDefinition getProcessDefinition(String name,
			WTContainerRef container)
			throws WTException;


	/**
	 * list the roles associated with the container.
	 *  @param container  the container template whose roles are listed
	 */
	public Vector getProcessRoles(WfContainerTemplate container)
			throws WTException;

	/**
	 * Retrieves the mapping between the activity and steps
   	 * from the container.
	 *
	 * If there are multiple activities have the same name, it will try to
	 * return the first one.
	 *
	 * @param containerTemplate   the container that defines the scope for
	 * this query.
	 * @param activity the activity to be searched.
	 *
	 * @return  if a match found, return the ProcessStepTemplateLink
	 * object; otherwise, null.
	 *
	 * @exception <code>WTException</code> .
	 *
	 */
	public ProcessStepTemplateLink getProcessStepTemplateLink(
			WfContainerTemplate containerTemplate,
			WfTemplateObject activity)
			throws WTException;

	/**
	 * Retrieves the mapping between the activity and steps.
	 *
	 * @param activity   the activity to be searched.
	 *
	 * @return  if a match found, return the ProcessStepTemplateLink
	 * object; otherwise, null.
	 *
	 * @exception <code>WTException</code>.
	 *
	 */
	public ProcessStepTemplateLink getProcessStepTemplateLink(WfTemplateObject activity)
			throws WTException;


	/**
	 * This is a convenience method for users of the business layer to
	 * decide if the robot activity has the name provided in the given
	 * container.
	 */
	public boolean isRobotPresentByName(
			WfContainerTemplate containerTemplate,
			String name)
			throws WTException;

	/**
	 * This is a convenience method for users of the business objects
	 * to get at the source expression for a robot activity.
	 */
	public WfExpression getRobotExpression(WfRobotActivityTemplate robot)
			throws WTException;

	/**
	 * Returns the router expression of the given node template.
	 */
	public WfExpression getRouterExpression(WfNodeTemplate node)
			throws WTException;

	/**
	 * Returns Start Connector associated to Process
	 *
	 * @param process   WfContainerTemplate
	 * @return			Start ConnectorTemplate in process
	 **/
	public WfConnectorTemplate getStartConnectorTemplate(WfContainerTemplate process)
			throws WTException;

	/**
	 * Gets all the step templates in a container.
	 *
	 * <p>The type of step templates can be selected using the
	 * <code> type </code> argument. <code>null</code> means
	 * that all step templates should be returned. The type of enumerated
	 * objects should be a WfTemplateObject.
	 *
	 * @param   type   type of the objects to return. (note that
	 * WfBlockTemplates are not a separate type, they show up as
	 * being of activity type because they have to be assigned).
	 * @return     enumeration of WfTemplateObject objects.
	 **/
	public Enumeration getStepTemplates(WfContainerTemplate container,
			WfTemplateObjectType type)
			throws WTException;

	/**
	 * Returns the synchronization expression of the given robot
	 * activity template.
	 */

	public WfExpression getSynchExpression(WfRobotActivityTemplate activity)
			throws WTException;

	/**
	 * Give all the template objects that are compatible with with type and category provided
	 *
	 * @param type the type of templates that we search.
	 * @param category the category of templates that we search.
	 *
	 * @exception <code>WTException</code>.
	 *
	 */
	public Enumeration getTemplateObjects(WfTemplateObjectType type,
			WfTemplateCategory category)
			throws WTException;

	/**
	 * This is a convenience method for the routines to get the
	 * transition expression which belongs to the specified WfNodeTemplate
	 * for the given target.
	 */
	public WfExpression getTransitionExpression(WfNodeTemplate node,
			Object target)
			throws WTException;

	/**
	 * Shows which containers are using the given
	 * WfProcessTemplate as part of their tree.
	 *
	 **/
	public Enumeration getUsedByTemplates(WfProcessTemplate findTemplate)
			throws WTException;

	/**
	 * Return an enumeration of all the templates that are used by the provided template.
	 * In other words, these are all the sub-processes at any level of execution.
	 *
	 * @param template   the WfProcessTemplate to start the search from.
	 * @return  an enumeration of WfProcessTemplate objects which are used by the provided template
	 * @exception WTException
	 * @see WfProcessTemplate
	 * @see WfTemplateContainerObject
	 */
	public Enumeration getUsedTemplates(WfProcessTemplate template)
			throws WTException;

    /**
     * Return true if the template is being used in a running or paused process.
     * Otherwise, return false.
     *
     * @param ref The template reference.
     *
     * @return boolean True if the template is used, or false otherwise.
     *
     * @exception <code> WTException </code>
     */
	boolean isTemplateInUse(ObjectReference ref)
			throws WTException;

	/**
	 * Removes link from graph.
	 **/
	public int removeLinkTemplate(WfNodeTemplate src, WfNodeTemplate dest)
			throws WTException;

	/**
	 * Removes the template object from the Process and Datastore.
	 *
	 * @param step   The step template to delete
	 * @return   the remove template object
	 * @exception <code>WTException</code>
	 */
	public WfTemplateObject removeStepTemplate(WfTemplateObject step)
			throws WTException;

	/**
	 * Given a transaction container saves it, its constituents and its
	 * links.
	 *
	 * @param  transactions   the WfTemplateObjects to be saved.
	 *
	 * @return   the result object for the save operation
	 *
	 * @see wt.container.batch.TransactionContainer
	 * @see wt.container.batch.TransactionResult
	 *
	 * @exception WTException
	 **/
	public TransactionResult saveProcessTemplate(TransactionContainer transactions)
			throws WTException, WfException;

	/**
	 * Given a transaction container saves it, its constituents and its
	 * links.
	 *
	 * @param  transactions   the WfTemplateObjects to be saved.
	 * @param location the location container in which the process template will be saved
	 *
	 * @return   the result object for the save operation
	 *
	 * @see wt.container.batch.TransactionContainer
	 * @see wt.container.batch.TransactionResult
	 *
	 * @exception WTException
	 **/
	public TransactionResult saveProcessTemplate(TransactionContainer transactions, WTContainerRef location)
			throws WTException, WfException;

	/**
	 * Saves changes and returns new copy
	 *
	 * @param   template   WfProcessTemplate to save
	 * @exception   WTException
	 * @see WfProcessTemplate
	 **/
	public WfProcessTemplate saveProcessTemplate(WfProcessTemplate template)
			throws WTException;

	/**
	 * Saves the template into the given location container. This mirrors the TransactionContainer
	 * overload that also takes a location.
	 */
	public WfProcessTemplate saveProcessTemplate(WfProcessTemplate template, WTContainerRef location)
			throws WTException;

    /**
     * Makes available for use an object with the <code>WfProcessDefinition</code>
     * interface. This places the <code>WfProcessDefinition</code> object in an state
     * where it can be started.
     *
     * @param object the definition to enable
     * @param enabled whether the definition is enabled
     */
	public void setEnabled(WfProcessDefinition object, boolean enabled)
			throws WTException;

	/**
	 * Makes a WfProcessTemplate enabled.
	 */
	public void setEnabled(WfProcessDefinition definition, boolean enabled, boolean keepState)
			throws WTException;

	/**
	 * Sets ignore delete bit on the container template.
	 *
	 **/
	public void setIgnoreDelete(Object object)
			throws WTException;

	/**
	 * Given a template object and a container template, set the
	 * template object to have the given container template as
	 * its parent container template.
	 */
	public WfNodeTemplate setParentTemplate(WfNodeTemplate activity,
			WfContainerTemplate template)
			throws WTException;

	/**
	 * Verifies the template and returns a Vector of results. When skipRobotVerification is true,
	 * the checks on robot activities are passed over.
	 */
	public Vector verifyTemplate(WfProcessTemplate template, boolean skipRobotVerification)
			throws WTException;

	/**
	 * this method looks for the instances of ProcessTemplate where the project is used.
	 *
	 * @param projectMaster    the project to search for.
	 * @param skipMask   skip the OWNER mask for the search.
	 *
	 * @return     the Vector of all the processes where the given project is used.
	 *
	 * @exception <code>WTException</code>
	 */
	public Vector whereUsed(ProjectReference projectMaster, boolean skipMask)
			throws WTException;

	/**
	 * this method looks for the instances of ProcessTemplate where the team is used.
	 *
	 * @param teamRef    the teams to search for.
	 * @param skipMask   skip the OWNER mask for the search.
	 *
	 * @return     the Vector of all the processes where the given team is used.
	 *
	 * @exception <code>WTException</code>
	 */
	public Vector whereUsed(TeamReference teamRef, boolean skipMask)
			throws WTException;

	/**
	 * this method looks for the instances of ProcessTemplate where the
	 * teamTemplate is used.
	 *
	 * @param teamTemplateRef    the teamTemplate to search for.
	 * @param skipMask   skip the OWNER mask for the search.
	 *
	 * @return     the Vector of all the processes where the given
	 * teamTemplate is used.
	 *
	 * @exception <code>WTException</code>
	 */
	public Vector whereUsed(TeamTemplateReference teamTemplateRef, boolean skipMask)
			throws WTException;

	/**
	 * Returns the process definition with the given name in the given
	 * container, for use through remote interfaces.
	 */
	public WfProcessDefinition getProcessDefinition(String name, WTContainerRef container, boolean returnMaster)
			throws WTException;

	/**
	 *
	 * Removes files from the overview of the process template.
	 *
	 * @param wfProcessTemplate the process template
	 * @param hashtable the overview files to remove
	 * @param flag update flag
	 *
	 * @return WfProcessTemplate
	 * @exception <code>WTException</code>
	 */
	public WfProcessTemplate deleteProcessOverview(WfProcessTemplate wfProcessTemplate, Hashtable hashtable, boolean flag)
			throws WTException;

	/**
	 *
	 * Adds or replaces files in the overview of the process template.
	 *
	 * @param wfProcessTemplate the process template
	 * @param hashtable the overview files to add or replace
	 * @param flag update flag
	 *
	 * @return WfProcessTemplate
	 * @exception <code>WTException</code>
	 */
	public WfProcessTemplate updateProcessOverview(WfProcessTemplate wfProcessTemplate, Hashtable hashtable, boolean flag)
			throws WTException;

	/**
	 *
	 * Return a filename's contents as an ApplicationData object
	 *
	 * @param wfProcessTemplate the process template
	 * @param filename the overview file name
	 *
	 * @return ApplicationData
	 */
	public ApplicationData getProcessOverview(WfProcessTemplate wfProcessTemplate, String filename)
			throws WTException;

	/**
	 *
	 * Removes files from the overview of the process template.
	 *
	 * @param wfProcessTemplate the process template
	 * @param hashtable the overview files to remove
	 *
	 * @return WfProcessTemplate
	 * @exception <code>WTException</code>
	 */
	public WfProcessTemplate deleteProcessOverview(WfProcessTemplate wfProcessTemplate, Hashtable hashtable)
			throws WTException;

	/**
	 *
	 * Adds or replaces files in the overview of the process template.
	 *
	 * @param wfProcessTemplate the process template
	 * @param hashtable the overview files to add or replace
	 *
	 * @return WfProcessTemplate
	 * @exception <code>WTException</code>
	 */
	public WfProcessTemplate updateProcessOverview(WfProcessTemplate wfProcessTemplate, Hashtable hashtable)
			throws WTException;

	/**
	 *
	 * Registers the process overview of the template.
	 *
	 * @param wfProcessTemplate the process template
	 *
	 * @return WfProcessTemplate
	 * @exception <code>WTException</code>
	 */
	public WfProcessTemplate processOverviewAction(WfProcessTemplate wfProcessTemplate)
			throws WTException;

	/**
	 * get html templates for notification
     *
     * @return Vector
     */
	public Vector getNotificationHTMLTemplates()
			throws WTException;

	/**
	 * Returns the URL of an overview file of the process template.
	 *   @param wfProcessTemplate - the process template object
	 *   @param filename - name of file. file name should not contain path info
	 *
	 *   @return URL object
	 */
	public URL getOverViewContentURL(WfProcessTemplate wfProcessTemplate, String filename)
			throws WTException;

	/*
	 * verifyTemplates will verify all the templates and will return the list of failed process to the caller
	 */
	public List verifyTemplates(List taskList, List failedProcesses, List failedReasons)
			throws WTException;
	/**
	 * Returns the expressions tied to transitions removed from the assigned activity template.
	 * This method has package-private access, like isTemplateInUse and canCreateWorkflowTemplate;
	 * in an interface that still means public.
	 */
	WTHashSet getExprsForRemovedTransitions(WfAssignedActivityTemplate template) throws WTException;
}
