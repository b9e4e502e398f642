/*
 * Answers workflow process administration queries: it finds processes in a container tree by
 * search criteria, sorts them against numbered filter options, rates each one 1 (healthy), 2
 * (warnings) or 3 (errors), and deletes orphaned work items. Searches start from getAllContainers,
 * which expands a site or organization into its child containers. getProcesseses turns that id set
 * plus the criteria into one process query, and filterProcesses passes each hit through
 * validateProcessOnFilter and isProcessMatchFilter. getProcessHealthStatus runs its error checks
 * before its warning checks and returns on the first hit, reading id lists that are cached per
 * filter option in a static search cache until clearWfWorkflowStatusCache drops them.
 * getProcessManagerHealthStatus relies on hasErrors storing the session locale in the locale field
 * before any message is looked up.
 */
package wt.workflow.status;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.WTObject;
import wt.fc.WTReference;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.inf.library.WTLibrary;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.method.MethodServerException;
import wt.org.WTUser;
import wt.pdmlink.PDMLinkProduct;
import wt.pds.StatementSpec;
import wt.pds.WTResultSet;
import wt.pom.WTConnection;
import wt.projmgmt.admin.Project2;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SubSelectExpression;
import wt.queue.QueueHyperLinker;
import wt.queue.WtQueue;
import wt.queue.WtQueueEntry;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.team.Team;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.Versioned;
import wt.workflow.WfException;
import wt.workflow.definer.WfApplRobotTemplate;
import wt.workflow.definer.WfAssignedActivityTemplate;
import wt.workflow.definer.WfBlockTemplate;
import wt.workflow.definer.WfExprRobotTemplate;
import wt.workflow.definer.WfInternalMethodTemplate;
import wt.workflow.definer.WfProcessTemplate;
import wt.workflow.definer.WfSynchRobotTemplate;
import wt.workflow.definer.WfTemplateObject;
import wt.workflow.definer.WfTimerTemplate;
import wt.workflow.definer.WfURLRobotTemplate;
import wt.workflow.engine.WfActivity;
import wt.workflow.engine.WfBlock;
import wt.workflow.engine.WfConnector;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfEngineHelper;
import wt.workflow.engine.WfExecutionObject;
import wt.workflow.engine.WfProcess;
import wt.workflow.engine.WfRequesterActivity;
import wt.workflow.engine.WfState;
import wt.workflow.robots.WfApplicationRobot;
import wt.workflow.robots.WfExpressionRobot;
import wt.workflow.robots.WfInternalMethod;
import wt.workflow.robots.WfSynchRobot;
import wt.workflow.robots.WfTimerActivity;
import wt.workflow.robots.WfURLRobot;
import wt.workflow.work.WfAssignedActivity;
import wt.workflow.work.WfAssignment;
import wt.workflow.work.WorkItem;
import wt.workflow.work.WorkItemLink;

/**
 * 
 * Perform Process Manager Maintenance Task
 * 
 */
public class StandardWfProcessAdminService extends StandardManager implements
		WfProcessAdminService, Serializable {

	private static final String CLASSNAME = StandardWfProcessAdminService.class
			.getName();
	/**
	 * Log category for the trace and debug output of every method here; each call is guarded, so
	 * message strings are built only when that level is on.
	 */
	private static final Logger logger = LogR
			.getLogger("wt.workflow.status");
	/**
	 * Static, so one search cache serves every instance; getWfWorkflowProcessSearchCache creates
	 * it lazily. Keys are filter option integers: 12 maps to the stalled process list, and each
	 * other option that getProcesses caches maps to a HashMap from container reference to a list
	 * of process ids.
	 */
	private static WfWorkflowProcessSearchCache processSearchCache = null;
	/**
	 * Static child cache, created lazily by getWfWorkflowProcessChildCache; the methods here only
	 * remove entries from it, through clearWfWorkflowStatusChildCache.
	 */
	private static WfWorkflowProcessChildSearchCache processChildCache = null;

	private static final boolean useCache = false;
	/**
	 * Resource bundle whose keys hasErrors, hasWarnings and getProcessManagerHealthStatus look up
	 * to build localized status texts.
	 */
	private static final String PROCESSMANAGER_RESOURCE = "wt.workflow.work.ProcessManagerResource";
	/**
	 * Locale for status messages; null until hasErrors or hasWarnings copies the session locale
	 * into it. As an instance field it keeps the locale of whichever session last ran those
	 * methods on this instance.
	 */
	private Locale locale = null;

	/**
	 * Factory for the service; it only runs the default constructor and does no further setup.
	 */
	public static StandardWfProcessAdminService newStandardWfProcessAdminService()
			throws WTException {
		StandardWfProcessAdminService serviceobject = new StandardWfProcessAdminService();
		return serviceobject;
	}

	/**
	 * Get list of process/block based on filter option
	 * 
	 * @return List
	 */
	public List<Object> getProcesseses(WTContainerRef container,
			HashMap<Object, Object> fiterOptions, boolean fetchChildren)
			throws WTException {
		// Builds one QuerySpec on WfProcess: the container-id IN list comes first, and each filter
		// key that is present adds an AND-ed condition, so keys that are absent, or whose values
		// have the wrong type, add nothing. fetchChildren only widens the container set. The
		// method returns the persisted process objects, not ids; FILTER_OPTION and EXCLUDE_CLOSED
		// are left to filterProcesses.
		if (logger.isTraceEnabled())
			logger
					.trace("=> StandardWfProcessAdminService.getProcesses( WTContainerRef, HashMap, boolean ) - IN: ");

		List<Object> result = new ArrayList<Object>();

		// find all containers
		Long[] obids = getAllContainers(container, fetchChildren)
				.toArray(new Long[0]);

		// Find the processes that are created using the above containers
		QuerySpec qs = new QuerySpec(WfProcess.class);
		// getAllContainers puts the root container's id in first, so for a real container the id
		// array holds at least one entry.
		if (obids.length != 0) {

			// constrain by container
			ClassAttribute ca = new ClassAttribute(WfProcess.class,
					"containerReference.key.id");
			// Limits the query to processes whose containerReference id is in the collected ids.
			// Index 0 is the WfProcess class that QuerySpec(WfProcess.class) placed first in the
			// from list, and every later condition targets it as well.
			qs.appendWhere(new SearchCondition(ca, "IN", new ArrayExpression(
					obids)), new int[] { 0 });

			// -----------------------------------------
			// If ProcessTemplate is specified
			//
			WfProcessTemplate processTemplate = null;
			// The template filter applies only when the value is a WfProcessTemplate; any other
			// value under this key, including null, adds no condition.
			if (fiterOptions.containsKey("SEARCH_ON_PROCESSTEMPLATE")
					&& fiterOptions.get("SEARCH_ON_PROCESSTEMPLATE") instanceof WfProcessTemplate)
				processTemplate = (WfProcessTemplate) fiterOptions
						.get("SEARCH_ON_PROCESSTEMPLATE");

			if (processTemplate != null) {
				// constrain by process template
				qs.appendAnd();

				qs.appendWhere(new SearchCondition(WfProcess.class,
						"template.key", SearchCondition.EQUAL,
						getOid(processTemplate)), new int[] { 0 });
			}

			// -----------------------------------------
			// If artifact (Primary business object) is specified
			// find all Process with PBO = artifact
			//
			String artifact = null;
			// The value is cast to String, so a non-String value under SEARCH_ON_PBO throws
			// ClassCastException. A null or empty string adds no condition.
			if (fiterOptions.containsKey("SEARCH_ON_PBO"))
				artifact = (String) fiterOptions.get("SEARCH_ON_PBO");
			if ((artifact != null) && (!artifact.equals(""))) {

				qs.appendAnd();

				String artifactStr = artifact;
				// The parentheses keep the optional version-reference match and the exact match
				// together as one OR group under the preceding AND.
				qs.appendOpenParen();

				// If versioned, also search by the version reference
				try {
					// For a versioned object the stored reference may be a version reference, so
					// the query also matches VR:<class name>:<branch id>. For example, an object
					// of class C on branch 42 matches businessObjReference VR:C:42. If the string
					// fails to resolve, the exception is swallowed and only the exact match below
					// remains.
					ReferenceFactory referenceFactory = new ReferenceFactory();
					WTReference ref = referenceFactory.getReference(artifact);
					Persistable obj = (Persistable)ref.getObject();
					if (obj instanceof Versioned) {
					String tmp = "VR:"+obj.getClass().getName();
					tmp += ":"+((Versioned)obj).getBranchIdentifier();
					qs.appendWhere(new SearchCondition(WfProcess.class, "businessObjReference",
						"=", tmp), new int[] { 0 });
					qs.appendOr();
					}
				}
				catch (Exception e) {
					
				}
				// Exact match on the reference string as given. It is added whether or not the
				// version branch above added its OR.
				qs.appendWhere(new SearchCondition(WfProcess.class,
						"businessObjReference", SearchCondition.EQUAL,
						artifactStr), new int[] { 0 });

				qs.appendCloseParen();
			}

			// -----------------------------------------
			// If user is specified
			// find all process created by the user
			//
			String user = null;
			// Cast to String like the business object key; a null or empty name leaves the creator
			// unconstrained.
			if (fiterOptions.containsKey("SEARCH_ON_USER"))
				user = (String) fiterOptions.get("SEARCH_ON_USER");

			if ((user != null) && (!user.equals(""))) {

				// first find out the user object
				QuerySpec uqs = new QuerySpec(WTUser.class);
				// Looks the user up by name. The creator condition is built from the object
				// identifier of each user found.
				uqs.appendWhere(new SearchCondition(WTUser.class, "name",
						SearchCondition.EQUAL, user), new int[] { 0 });
				QueryResult qr_user = PersistenceHelper.manager.find((StatementSpec) uqs);

				Persistable obj = null;
				// Each user found adds its own AND-ed creator condition in parentheses. With one
				// match the query is limited to that user's processes; a name that matches nobody
				// adds nothing.
				while (qr_user.hasMoreElements()) {
					obj = (Persistable) qr_user.nextElement();
					qs.appendAnd();
					qs.appendOpenParen();
					qs.appendWhere(new SearchCondition(WfProcess.class,
							"creator.key", SearchCondition.IN, getOid(obj)),
							new int[] { 0 });
					qs.appendCloseParen();
				}
			}

			// -----------------------------------------
			// If initiated or modified dates are specified
			// constrain by creation and modification time
			//
			Timestamp initiatedFrom = null;
			// Dates are used only when they are Timestamps. initiatedFrom and initiatedTo bound
			// createStamp inclusively. Here modifiedOn is only a lower bound on modifyStamp,
			// unlike the criteria-based overload, which widens both ends to a whole day.
			if (fiterOptions.containsKey("SEARCH_ON_INITIATEDFROM")
					&& fiterOptions.get("SEARCH_ON_INITIATEDFROM") instanceof Timestamp)
				initiatedFrom = (Timestamp) fiterOptions
						.get("SEARCH_ON_INITIATEDFROM");

			Timestamp initiatedTo = null;
			if (fiterOptions.containsKey("SEARCH_ON_INITIATEDTO")
					&& fiterOptions.get("SEARCH_ON_INITIATEDTO") instanceof Timestamp)
				initiatedTo = (Timestamp) fiterOptions
						.get("SEARCH_ON_INITIATEDTO");

			Timestamp modifiedOn = null;
			if (fiterOptions.containsKey("SEARCH_ON_MODIFIED")
					&& fiterOptions.get("SEARCH_ON_MODIFIED") instanceof Timestamp)
				modifiedOn = (Timestamp) fiterOptions.get("SEARCH_ON_MODIFIED");

			if ((initiatedFrom != null)) {
				qs.appendAnd();
				qs.appendWhere(new SearchCondition(WfProcess.class,
						"thePersistInfo.createStamp",
						SearchCondition.GREATER_THAN_OR_EQUAL, initiatedFrom),
						new int[] { 0 });
			}
			if (initiatedTo != null) {
				qs.appendAnd();
				qs.appendWhere(new SearchCondition(WfProcess.class,
						"thePersistInfo.createStamp",
						SearchCondition.LESS_THAN_OR_EQUAL, initiatedTo),
						new int[] { 0 });
			}
			if (modifiedOn != null) {
				qs.appendAnd();
				qs.appendWhere(new SearchCondition(WfProcess.class,
						"thePersistInfo.modifyStamp",
						SearchCondition.GREATER_THAN_OR_EQUAL, modifiedOn),
						new int[] { 0 });
			}

			// The query text is logged only at trace level. The OUT marker is written before the
			// query actually runs.
			if (logger.isTraceEnabled()) {
				logger
						.trace("=> StandardWfProcessAdminService.getProcesses() ---> Query - "
								+ qs);
				logger.trace("=> StandardWfProcessAdminService.getProcesses( WTContainerRef, HashMap,boolean ) - OUT: ");
			}
			// Hits are added in the order the persistence layer returns them; no sort is applied.
			QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
			while (qr.hasMoreElements()) {
				result.add((WfContainer) qr.nextElement());
			}
		} else {
			return new ArrayList<Object>();
		}
		return result;
	}

	/**
	 * Get the ids of the container and, if requested, of the containers
	 * below it (orgs of a site, products/projects/libraries of an org)
	 * 
	 * @return Vector<Long>
	 * @throws WTException
	 * 
	 */
	@Override
	public Vector<Long> getAllContainers(WTContainerRef container,
			boolean fetchChilds) throws WTException {

		// Collected in a HashSet, so references that are equal collapse into one, and the order of
		// the returned ids follows the set's iteration rather than the query order.
		HashSet<WTContainerRef> containers = new HashSet<WTContainerRef>();
		Vector v = new Vector();

		containers.add(container);
		// Only a site or an organization has children here. A site expands to its organizations
		// plus their products, projects and libraries; an organization expands to its own
		// products, projects and libraries; any other container yields only its own id. Example:
		// an organization with two products and one library gives four ids.
		if (fetchChilds) {

			// find children of container
			WTContainer c = (WTContainer) container.getObject();
			if (c instanceof ExchangeContainer) { // Site
				v.addAll(getOrgContainersOfSite(container));
			} else if (c instanceof OrgContainer) { // Org
				v.addAll(getContainersOfOrg(container));
			}
			containers.addAll(v);
		}

		Vector<Long> containersOids = new Vector<Long>();

		int i = 0;
		// Each reference key is cast to ObjectIdentifier and only its numeric id is kept, which is
		// what the containerReference.key.id conditions compare against.
		for (WTContainerRef cntnr : containers) {
			containersOids.add(((ObjectIdentifier) cntnr.getKey()).getId());
		}
		return containersOids;
	}

	/**
	 * Get the org containers of the site together with their product,
	 * project and library containers
	 * 
	 * @param SiteReference
	 *            site container reference
	 * 
	 * @exception WTException
	 */
	private Vector getOrgContainersOfSite(WTContainerRef SiteReference)
			throws WTException {

		// Works in two passes: first every organization whose container is the site, then the
		// containers that getContainersOfOrg finds for each of them. The organizations come first
		// in the returned Vector, followed by their children.
		Vector containerRefs = new Vector();
		QueryResult orgResult = null;
		QuerySpec orgQuery = new QuerySpec(OrgContainer.class);
		// With a null site no condition is added, so every OrgContainer is returned.
		if (SiteReference != null) {
			orgQuery.appendWhere(new SearchCondition(OrgContainer.class,
					"containerReference.key", SearchCondition.EQUAL,
					(ObjectIdentifier) SiteReference.getKey()), new int[] { 0 });
		}
		orgResult = PersistenceHelper.manager.find(orgQuery);
		while ((orgResult != null) && orgResult.hasMoreElements()) {
			containerRefs.add(WTContainerRef
					.newWTContainerRef((WTContainer) orgResult
							.nextElement()));
		}

		Vector childOrgs = new Vector();
		for (int i = 0; i < containerRefs.size(); i++) {
			childOrgs.addAll(getContainersOfOrg((WTContainerRef) containerRefs
					.elementAt(i)));
		}
		containerRefs.addAll(childOrgs);

		return containerRefs;
	}

	/**
	 * Get the product, project and library containers of the org
	 * 
	 * @param OrgReference
	 *            org container reference
	 * 
	 * @exception WTException
	 */
	private Vector getContainersOfOrg(WTContainerRef OrgReference)
			throws WTException {

		// Runs three separate queries, for products, then projects, then libraries, each limited
		// to containers whose parent container is the organization. Results are appended in that
		// order as new WTContainerRef objects.
		Vector containerRefs = new Vector();
		QueryResult productResult = null;

		QuerySpec productQuery = new QuerySpec(PDMLinkProduct.class);
		// A null organization reference leaves this query unconstrained, returning every product;
		// the project and library queries below follow the same rule.
		if (OrgReference != null) {
			productQuery.appendWhere(new SearchCondition(
					PDMLinkProduct.class, "containerReference.key",
					SearchCondition.EQUAL, (ObjectIdentifier) OrgReference
							.getKey()), new int[] { 0 });
		}

		productResult = PersistenceHelper.manager.find(productQuery);

		while ((productResult != null) && productResult.hasMoreElements()) {
			containerRefs.add(WTContainerRef
					.newWTContainerRef((WTContainer) productResult
							.nextElement()));
		}

		QuerySpec projectQuery = new QuerySpec(Project2.class);
		if (OrgReference != null) {
			projectQuery.appendWhere(new SearchCondition(Project2.class,
					"containerReference.key", SearchCondition.EQUAL,
					(ObjectIdentifier) OrgReference.getKey()), new int[] { 0 });
		}

		QueryResult projectResult = PersistenceHelper.manager
				.find(projectQuery);

		while ((projectResult != null) && projectResult.hasMoreElements()) {
			containerRefs.add(WTContainerRef
					.newWTContainerRef((WTContainer) projectResult
							.nextElement()));
		}

		QuerySpec libraryQuery = new QuerySpec(WTLibrary.class);
		if (OrgReference != null) {
			libraryQuery.appendWhere(new SearchCondition(WTLibrary.class,
					"containerReference.key", SearchCondition.EQUAL,
					(ObjectIdentifier) OrgReference.getKey()), new int[] { 0 });
		}

		QueryResult libraryResult = PersistenceHelper.manager
				.find(libraryQuery);

		while ((libraryResult != null) && libraryResult.hasMoreElements()) {
			containerRefs.add(WTContainerRef
					.newWTContainerRef((WTContainer) libraryResult
							.nextElement()));
		}

		return containerRefs;
	}

	/**
	 * Resolves the identifier used in query conditions: null gives null and a reference gives its
	 * key. Anything else is cast to Persistable, so any other object throws ClassCastException.
	 */
	private static ObjectIdentifier getOid(Object obj) {
		if (obj == null)
			return null;
		if (obj instanceof ObjectReference) {
			return ((ObjectIdentifier) (((ObjectReference) obj).getKey()));
		}
		return PersistenceHelper.getObjectIdentifier((Persistable) obj);
	}

	/**
	 * Reports whether obj has a SEVERE or FAILED entry in any process-related queue of this
	 * process. Queue names are tried in the order getAllPossibleProcessRelatedQueue returns them,
	 * and a queue the process lacks is skipped. Within each queue SEVERE is looked up before
	 * FAILED, and the first hit returns true.
	 */
	private boolean isCulpritEntryFound(WfProcess process, WTObject obj)
			throws WTException {
		// The names come through the helper service rather than this instance, so they are
		// whatever that service's implementation returns.
		String possibleRelatedQueues[] = WfWorkflowStatusHelper.service
				.getAllPossibleProcessRelatedQueue();

		for (int i = 0; i < possibleRelatedQueues.length; i++) {
			WtQueue definedQueue = WfEngineHelper.service.getProcessQueue(
					process, possibleRelatedQueues[i]);

			if (definedQueue != null) {
				boolean wtqueueEntryFound = false;
				if (WfEngineHelper.service.getProcessQueueEntry(definedQueue,
						possibleRelatedQueues[i], obj, "SEVERE") != null) {
					wtqueueEntryFound = true;
				} else if (WfEngineHelper.service.getProcessQueueEntry(
						definedQueue, possibleRelatedQueues[i], obj, "FAILED") != null) {
					wtqueueEntryFound = true;
				}
				if (wtqueueEntryFound) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns a one-element list holding the container when it matches filterOption, and an empty
	 * list otherwise; callers only test the size. initialize true limits options 21, 22, 16 and 24
	 * to the container's own attributes and skips the activity scans; the health-status helpers
	 * rely on this. Options without a branch below, such as 0, 9, 14 and 15, return the container
	 * unchanged.
	 */
	private List<Object> isProcessMatchFilter(WfContainer container,
			Integer filterOption, boolean initialize) throws WTException {

		boolean processFound = false;
		int count = 0;
		Integer cachedFilterOption = filterOption;

		List<Object> result = new ArrayList<Object>();

		ReferenceFactory factory = new ReferenceFactory();
		
		// invalid primary business object
		if (filterOption.intValue() == 13) {
			// Option 13 delegates to isInvalidPboProcess, which treats any failure to resolve the
			// business object as invalid.
			if (isInvalidPboProcess(container)) {
				result.add(container);
			}
		}

		// queue entries in SEVERE or FAILED state
		else if (filterOption.intValue() == 12) {

			// Option 12, process case: the process itself is checked first, then each activity and
			// connector (getProcessAllExecComponents with connectors). The scan stops at the first
			// component with a SEVERE or FAILED entry, and the contains test keeps the container
			// from being added twice when the process itself already matched.
			if (container instanceof WfProcess) {
				WfProcess process = (WfProcess) container;
				if (isCulpritEntryFound(process, process)) {
					result.add(container);
					processFound = true;
				}
				QueryResult qr = getProcessAllExecComponents(container, true);
				while (qr.hasMoreElements()) {
					Object obj = (Object) qr.nextElement();
					// Connectors are not WfExecutionObjects, so they get their own branch; both
					// branches run the same queue lookup against the process's queues.
					if( obj instanceof WfExecutionObject )
					{
						if (isCulpritEntryFound(process, (WfExecutionObject) obj)) {
							if (!result.contains(container)) {
								result.add(container);
								processFound = true;
							}
							break;
						}
					}
					else if( obj instanceof WfConnector )
					{
						if (isCulpritEntryFound(process, (WTObject) obj)) {
							if (!result.contains(container)) {
								result.add(container);
								processFound = true;
							}
							break;
						}
					}
				}
			}

			else if (container instanceof WfBlock) {
				// Block case: lookups use the parent process's queues, and an entry on the parent
				// process itself also flags the block, so a block matches whenever its parent
				// process has such an entry.
				WfProcess process = ((WfBlock) container)
				.getParentProcessReadOnly();
				if (isCulpritEntryFound(process, process)) {
					result.add(container);
					processFound = true;
				}
				QueryResult qr = getProcessAllExecComponents(container, true);
				while (qr.hasMoreElements()) {
					Object obj = (Object) qr.nextElement();
					if( obj instanceof WfExecutionObject )
					{
						if (isCulpritEntryFound(process, (WfExecutionObject) obj)) {
							if (!result.contains(container)) {
								result.add(container);
								processFound = true;
							}
							break;
						}
					}
					else if( obj instanceof WfConnector )
					{
						if (isCulpritEntryFound(process, (WTObject) obj)) {
							if (!result.contains(container)) {
								result.add(container);
								processFound = true;
							}
							break;
						}
					}
				}

			}
		}

		else if (filterOption.intValue() == 21) {
			// filter process with overdue attribute as true
			if (container.isOverdue()
					&& (filterOption.intValue() == 21)) {
				// Option 21: an overdue container matches on its own flag, even during
				// initialization.
				result.add(container);
				processFound = true;
			}

			// get all components
			// if atleast ONE component has overdue true
			// add parent to result
			if ((filterOption.intValue() == 21)
					&& (!initialize)) {
				// Runs only when not initializing: one overdue WfActivity is enough to add the
				// container, and the scan stops there. Components that are not WfActivity
				// instances are ignored.
				QueryResult qrcomps = getProcessAllExecComponents(container,
						false);
				while (qrcomps.hasMoreElements()) {
					Object obj = (Object) qrcomps.nextElement();
					if (obj instanceof WfActivity) {
						if (((WfActivity) obj).isOverdue()) {
							if (!result.contains(container)) {
								result.add(container);
								processFound = true;
								cachedFilterOption = Integer.valueOf(26);
							}
							break;
						}
					}
				}
			}
		}

		// activities with orphaned work items
		else if (filterOption.intValue() == 18) {
			// Option 18: scans assigned activities and stops at the first one whose orphaned work
			// items, as computed by getOrphanedWorkItems, are not empty.
			QueryResult qr = getProcessExecComponent(container,
					WfAssignedActivity.class);
			while (qr.hasMoreElements()) {
				Object obj = (Object) qr.nextElement();
				if (obj instanceof WfAssignedActivity) {

					ArrayList workItems = getOrphanedWorkItems((WfAssignedActivity) obj);
					if (workItems != null && workItems.size() > 0) {
						if (!result.contains(container)) {
							result.add(container);
							processFound = true;
						}
						break;
					}
				}
			}
		}

		else if (filterOption.intValue() == 17) {
			// closed process:
			// if atleast ONE component is not closed
			// add parent to result
			if (WfState.CLOSED.includes(container.getState())) {
				// Option 17 applies only to a container in a CLOSED state. It matches when any of
				// its activities is still outside CLOSED, for example a finished process with one
				// activity still OPEN_RUNNING. The closed state alone does not make it match, and
				// initialize has no effect here.
				QueryResult qrcomps = getProcessAllExecComponents(container,
						false);
				while (qrcomps.hasMoreElements()) {
					Object obj = (Object) qrcomps.nextElement();
					if (obj instanceof WfActivity) {
						if (!WfState.CLOSED.includes(((WfActivity) obj)
								.getState())) {
							if (!result.contains(container)) {
								result.add(container);
								processFound = true;
							}
							break;
						}
					}
				}
			}
		}

		else if (filterOption.intValue() == 22) {

			// filter process with updateCount > 2000
			if ((filterOption.intValue() == 22)
					&& (container.getPersistInfo().getUpdateCount() > 2000)) {
				// Option 22: the container matches when its update count exceeds 2000; when
				// scanning, one activity above 500 updates is enough. Example: a process at 1500
				// updates with one activity at 501 matches only when initialize is false.
				result.add(container);
				processFound = true;
			}
			// get all components
			// if atleast ONE component has obj updateCount > 500
			// add parent to result
			if ((filterOption.intValue() == 22)
					&& (!initialize)) {
				QueryResult qrcomps = getProcessAllExecComponents(container,
						false);
				while (qrcomps.hasMoreElements()) {
					Object obj = (Object) qrcomps.nextElement();
					if (obj instanceof WfActivity) {
						if (((WfActivity) obj).getPersistInfo()
								.getUpdateCount() > 500) {
							if (!result.contains(container)) {
								result.add(container);
								processFound = true;
								cachedFilterOption = Integer.valueOf(25);
							}
							break;
						}
					}
				}
			}
		}
		else if (filterOption.intValue() == 10) {

			// Option 10 matches healthy containers: getProcessHealthStatus runs every check under
			// option 0, and a result of 1 means none of them fired.
			if ((getProcessHealthStatus(container) == 1)) {
				result.add(container);
				processFound = true;
			}
		}
		else if (filterOption.intValue() == 11) {

			// Option 11 matches containers whose full health status is 3, the only value
			// getProcessHealthStatus returns besides 1 and 2.
			int status = getProcessHealthStatus(container);
			if (!((status == 1)
					|| (status == 2))) {
				result.add(container);
				processFound = true;
			}
		}
		else if (filterOption.intValue() == 20) {

			// Option 20: getProcessWarningsHealthStatus returns only 1 or 2, so this matches
			// exactly when some warning option keeps the container.
			int status = getProcessWarningsHealthStatus(container,0);
			if (!((status == 1)
					|| (status == 3))) {
				result.add(container);
				processFound = true;
			}
		}
		else if (filterOption.intValue() == 16) {
			// filter process with closed_aborted = true

			if (container.getState() == WfState.CLOSED_ABORTED
					&& (filterOption.intValue() == 16)) {
				// Option 16: a container in CLOSED_ABORTED matches on its own state; the
				// comparison is by identity against the WfState constant.
				result.add(container);
				processFound = true;
			}
			// if atleast ONE component has closed_aborted = true
			// add parent to result
			if ((filterOption.intValue() == 16)
					&& (!initialize)) {
				// When not initializing, any activity in CLOSED_ABORTED also makes the container
				// match.
				QueryResult qrcomps = getProcessAllExecComponents(container,
						false);
				while (qrcomps.hasMoreElements()) {
					Object obj = (Object) qrcomps.nextElement();
					if (obj instanceof WfActivity) {
						if (((WfActivity) obj).getState() == WfState.CLOSED_ABORTED) {
							if (!result.contains(container)) {
								result.add(container);
								processFound = true;
								cachedFilterOption = Integer.valueOf(28);
							}
							break;
						}
					}
				}
			}
		}
		else if (filterOption.intValue() == 24) {
			if( container.getState() == WfState.OPEN_NOT_RUNNING_SUSPENDED || 
					container.getState() == WfState.OPEN_NOT_RUNNING_SUSPENDED_DISABLED ||
					container.getState() == WfState.OPEN_NOT_RUNNING_SUSPENDED_INTERMITTED
			 ){
						if((filterOption.intValue() == 24)) {
							// Option 24: the container matches in any of the three suspended
							// states listed; the activity scan below checks the same three states.
							result.add(container);
							processFound = true;
						}
			}
			// if atleast ONE component is suspended
			// add parent to result
			if ((filterOption.intValue() == 24) && (!initialize)) {
				QueryResult qrcomps = getProcessAllExecComponents(container,
						false);
				while (qrcomps.hasMoreElements()) {
					Object obj = (Object) qrcomps.nextElement();
					if (obj instanceof WfActivity) {
						WfActivity act = (WfActivity)obj;
						if ( (act.getState() == WfState.OPEN_NOT_RUNNING_SUSPENDED ||
								  act.getState()  == WfState.OPEN_NOT_RUNNING_SUSPENDED_DISABLED  ||
								      act.getState() == WfState.OPEN_NOT_RUNNING_SUSPENDED_INTERMITTED)) {
			
							if (!result.contains(container)) {
								result.add(container);
								processFound = true;
								cachedFilterOption = Integer.valueOf(27);
							}
							break;
						}
					}
				}
			}
			
		}
		// suspended synchronization robots
		else if (filterOption.intValue() == 23) {
			// Option 23: walks all activities and stops at the first synchronization robot in one
			// of the suspended states, so count ends at 0 or 1. Robots in any other state, and
			// other activity types, are ignored.
			QueryResult qr = getProcessAllExecComponents(container, false);
			count = 0;
			while (qr.hasMoreElements()) {
				Object obj = (Object) qr.nextElement();
				if (obj instanceof WfSynchRobot) {
					WfActivity activity = (WfActivity) obj;
					if( activity.getState() == WfState.OPEN_NOT_RUNNING_SUSPENDED || activity.getState() == WfState.OPEN_NOT_RUNNING_SUSPENDED_DISABLED || activity.getState() == WfState.OPEN_NOT_RUNNING_SUSPENDED_INTERMITTED )
						{
							count++;
							break;
						}
				}
			}
			if (count > 0) {
				result.add(container);
				processFound = true;

			}
		}
		else {
			result.add(container);
		}
		return result;
	}

	private boolean isInvalidPboProcess(WfContainer container)
	{
		// The business object is resolved only to see whether that throws; the fetched object is
		// discarded. Any exception, from a failed lookup or from a container that is neither a
		// process nor a block, marks the process invalid, while a null reference counts as valid.
		boolean	isInvalidPbo = false;
		ReferenceFactory rf = new ReferenceFactory();
		WTReference goReference = null;

		try {

		WfProcess process = null;
		if( container instanceof WfProcess )
		process = (WfProcess)container;
		else
		process = ((WfBlock)container).getParentProcessReadOnly();

		goReference = process.getBusinessObjectReference(rf);

		if ( goReference != null ) {
			Object pbo = goReference.getObject();
		}
		}
		catch( Exception e )
		{
			isInvalidPbo = true;
		}

		return isInvalidPbo;
	}

	/**
	 * Validate WfProcessContainer against the filter conditions and returns
	 * the list of matching containers.
	 * 
	 * @param list
	 *            List of WfProcess objectss to validate
	 * @param fiterOptions
	 *            HashMap of filter options and their values
	 * @return List
	 */
	public List<Object> filterProcesses(List<Object> list, HashMap<Object, Object> fiterOptions,boolean initialize, boolean includeSubProcess)
			throws WTException {

		// Applies FILTER_OPTION to each container in list and returns the matches in list order.
		// Without the key the result is empty. The value goes through String.valueOf and
		// Integer.valueOf, so an Integer or a numeric String both work, and a null or non-numeric
		// value throws NumberFormatException.
		List<Object> result = new ArrayList<Object>();

		Integer filterOption = null;
		if (fiterOptions.containsKey("FILTER_OPTION")) {
			filterOption = Integer.valueOf(String.valueOf(fiterOptions.get("FILTER_OPTION")));
		}
		if (filterOption == null)
			return result;

		if (filterOption.equals("")) {
			return result;
		}
		boolean validProcess = true;

		ArrayList matchList = null;
		// The list is cast to WfContainer without a check, so an element of another type throws
		// ClassCastException when the loop reaches it.
		for (WfContainer container : (List<WfContainer>)(Object)list) {
			validProcess = true;
			// With includeSubProcess false, containers that have a requester, meaning another
			// process's activity started them, are skipped before any filtering.
			if (!includeSubProcess )
				if (container.getRequester() != null) {
					validProcess = false;
				}

			matchList = null;
			if (validProcess) {
				// validateProcessOnFilter also visits child processes. The container is added once
				// the returned match list is non-empty; for option 10 that list may come from a
				// child.
				matchList = (ArrayList) validateProcessOnFilter(container,
						filterOption, initialize);
				
				if (matchList != null && matchList.size() > 0) {

					// Options 11 and 0 give closed containers a second test. The local named
					// includeClosed actually holds the EXCLUDE_CLOSED value, and it defaults to
					// true when the key is absent.
					if( (filterOption.intValue() == 11) ||  (filterOption.intValue() == 0) )
					{
						Boolean includeClosed = new Boolean(true);
						if ( fiterOptions.containsKey("EXCLUDE_CLOSED") )
							includeClosed = (Boolean)fiterOptions.get("EXCLUDE_CLOSED");
						if( includeClosed ){
		  				    // A closed container is kept only when the error check limited to
		  				    // option 17, or the one limited to option 16, returns 3, meaning
		  				    // filterProcesses with that option kept it. If neither check fires,
		  				    // the container is skipped; containers that are not closed are kept
		  				    // without this test.
		  				    if( WfState.CLOSED.includes(container.getState()) ){
								
								int closedStatus = getProcessErrorsHealthStatus(container, 17);
								int abortedStatus =  getProcessErrorsHealthStatus(container, 16);
								if( (closedStatus == 3) || (abortedStatus == 3)  )
								{
									// add the container in return status list
									result.add(container);
								}else{
									continue;
								}
		  				    }else {
		  				    	result.add(container);
		  				    }
						}
						else{
							result.add(container);
						}
					}
					else{
						result.add(container);
					}
				}
			}
		}

		return result;
	}

	public List<Object> filterProcesses(List<Object> list, WfWorkflowStatusCriteria criteria,boolean initialize,boolean includeSubProcess)
			throws WTException {

		// Translates the criteria into the keys the map-based overload reads. Only FILTER_OPTION
		// and EXCLUDE_CLOSED affect filtering there; the search keys matter only when the same map
		// also goes to getProcesseses.
		HashMap<Object, Object> queryClause = new HashMap<Object, Object>();			
		queryClause.put("SEARCH_ON_PROCESSTEMPLATE", criteria
				.getProcessTemplate());
		queryClause.put("SEARCH_ON_PBO", criteria.getPrimaryBussinessObject());
		queryClause.put("SEARCH_ON_USER", criteria.getCreator());
		queryClause.put("SEARCH_ON_STATE", criteria.getState());
		queryClause.put("SEARCH_ON_INITIATEDFROM", criteria.getInitiatedFrom());
		queryClause.put("SEARCH_ON_INITIATEDTO", criteria.getInitiatedTo());
		queryClause.put("EXCLUDE_CLOSED", criteria.isExcludeCompleted() );

		queryClause.put("FILTER_OPTION", criteria.getFilterOption());

		return filterProcesses(list, queryClause, initialize, includeSubProcess);
	
	}

	private void putStatusInCache(ArrayList result,Integer filterOption) throws WTException
	{
	}
	
	/**
	 * Get the work items linked to the assignments of the activity
	 */
	@Override
	public ArrayList getWorkItems(WfAssignedActivity obj) throws WTException {

		if (logger.isDebugEnabled()) {
			logger
					.debug("=> StandardWfProcessAdminService.getWorkItems(WfAssignedActivity) IN ");
			logger.debug("=> obj: " + obj);
		}

		// Follows each assignment of the activity over WorkItemLink to its workItem role, so only
		// work items reachable from one of its assignments are returned. An activity without
		// assignments gives an empty list.
		ArrayList result = new ArrayList();

		Enumeration<WfAssignment> assignments = obj.getAllAssignments();
		WfAssignment assignment = null;
		Enumeration workItems = null;
		while (assignments.hasMoreElements()) {
			assignment = assignments.nextElement();
			workItems = PersistenceHelper.manager.navigate(
					assignment, "workItem", WorkItemLink.class, true);
			while (workItems.hasMoreElements()) {
				result.add((WorkItem) workItems.nextElement());
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("=> nodes.size : " + result.size());
			logger.debug("=> StandardWfProcessAdminService.getWorkItems() OUT ");
		}
		return result;
	}

	/**
	 * Delete the orphaned work items of all assigned activities of the process
	 */
	@Override
	public boolean cleanOrphanedWorkItems(WfContainer obj) throws WTException {

		if (logger.isDebugEnabled()) {
			logger
					.debug("=> StandardWfProcessAdminService.cleanOrphanedWorkItems(WfContainer, ArrayList) IN ");
			logger.debug("=> obj: " + obj);
		}

		// A WTSet gathers the orphans of all assigned activities so they are deleted in one call.
		// The delete runs only when the set is not empty, and the method returns true whether or
		// not anything was deleted; a failing delete propagates its WTException.
		WTSet allOrphanedWorkItems = new WTHashSet();
		QueryResult qr = getProcessExecComponent(obj, WfAssignedActivity.class);

		ArrayList workItems = null;
		if (qr != null) {
			while (qr.hasMoreElements()) {

				// The query asked only for WfAssignedActivity objects, which is why this cast
				// holds.
				workItems = getOrphanedWorkItems((WfAssignedActivity) qr
						.nextElement());
				if (workItems != null && workItems.size() > 0) { // Let's add workitems into the list
					allOrphanedWorkItems.addAll(workItems);					
				}
			}

			if (logger.isDebugEnabled()) {
				logger.debug("=> allOrphanedWorkItems.size : "
						+ allOrphanedWorkItems.size());
			}

			// delete the set of workitem
			if( !allOrphanedWorkItems.isEmpty() )
			PersistenceHelper.manager.delete(allOrphanedWorkItems);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("=> StandardWfProcessAdminService.cleanOrphanedWorkItems(WfContainer) OUT ");
		}

		return true;
	}

	@Override
	public ArrayList<WorkItem> getOrphanedWorkItems(WfAssignedActivity obj)
			throws WTException {

		if (logger.isDebugEnabled()) {
			logger.debug("=> StandardWfProcessAdminService.getOrphanedWorkItems(WfAssignedActivity, ArrayList) IN ");
			logger.debug("=> obj: " + obj);
		}

		// Orphans are the work items whose source is this activity, minus those reachable through
		// its assignments. Example: items A, B and C name the activity as source and the
		// assignments link to A and B, so the result is [C].
		ArrayList workItems = getWorkItems(obj);
		ArrayList<WorkItem> result = new ArrayList<WorkItem>();

		QuerySpec qs = new QuerySpec(WorkItem.class);
		qs.setAdvancedQueryEnabled(true);
		ObjectIdentifier mascoid = PersistenceHelper.getObjectIdentifier(obj);

		qs.appendWhere(new SearchCondition(WorkItem.class, "source.key.id",
				SearchCondition.EQUAL, mascoid.getId()), new int[] { 0 });

		QueryResult qr = PersistenceServerHelper.manager.query(qs);
		while (qr.hasMoreElements()) {
			WorkItem obj_wi = (WorkItem) qr.nextElement();
			// Membership uses the list's contains, that is, equals on the fetched work item
			// objects.
			if (!workItems.contains(obj_wi)) {
				result.add(obj_wi);
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("=> orphanedWorkitemList.size : " + result.size());
			logger
					.debug("=> StandardWfProcessAdminService.getOrphanedWorkItems() OUT ");
		}
		return result;
	}

	/**
	 * Get the health status of each process in the list
	 */
	@Override
	public HashMap<Object,Object> getProcessHealthStatus(List<Object> list)
			throws WTException {

		// Maps each container to its full health status. getProcessHealthStatus(container) returns
		// 1, 2 or 3 and never 0, so every container in the list gets an entry.
		HashMap<Object,Object> result = new HashMap<Object,Object>();

		for (WfContainer container : (List<WfContainer>) (Object)list) {

			int status = getProcessHealthStatus(container);

			if (status != 0) {
				result.put(container, status);
			}
		}
		return result;
	}

	private int getProcessErrorsHealthStatus(WfContainer container,
			Integer filterOption) throws WTException {
		// Runs filterProcesses on a one-element list for each error option: every option when
		// filterOption is 0, otherwise only the one equal to it. The first option that keeps the
		// container returns 3, otherwise 1. initialize true skips the activity scans, and
		// includeSubProcess true keeps containers that have a requester.
		List<Object> objArray = new ArrayList<Object>();
		objArray.add(container);

		HashMap<Object, Object> map = new HashMap<Object, Object>();

		for( int i=0;i<WfProcessAdminConstants.WfProcessErrors.length;i++)
		{
			if( filterOption.intValue() == 0 || filterOption == WfProcessAdminConstants.WfProcessErrors[i] )
			{
				// The same map is reused and each put replaces FILTER_OPTION. No EXCLUDE_CLOSED
				// key is set, so filterProcesses takes it as true.
				map.put("FILTER_OPTION", WfProcessAdminConstants.WfProcessErrors[i]);
				List<Object> filteredProcesses = filterProcesses(objArray, map,true,true );
				if (filteredProcesses != null && filteredProcesses.size() > 0) {
					return 3;
				}
			}
		}
		return 1;
	}

	private int getProcessWarningsHealthStatus(WfContainer container,Integer filterOption) throws WTException {
		// Same loop over the warning options, except that a hit returns 2; 1 means no warning
		// option kept the container.
		List<Object> objArray = new ArrayList<Object>();
		objArray.add(container);

		HashMap<Object, Object> map = new HashMap<Object, Object>();

		for( int i=0;i<WfProcessAdminConstants.WfProcessWarnings.length;i++)
		{
			if( filterOption.intValue() == 0 || filterOption == WfProcessAdminConstants.WfProcessWarnings[i] )
			{
				map.put("FILTER_OPTION", WfProcessAdminConstants.WfProcessWarnings[i]);
				List<Object> filteredProcesses = filterProcesses(objArray, map,true,true );
				if (filteredProcesses != null && filteredProcesses.size() > 0) {
					return 2;
				}
			}
		}
		return 1;

	}


	/**
	 * Get the health status of the process checking all conditions
	 */
	@Override
	public int getProcessHealthStatus(WfContainer container) throws WTException {

		// Option 0 runs every check block of the two-argument overload.
		return getProcessHealthStatus( container, new Integer(0) );
	}
	
	/**
	 * Get the health status of the process for the given filter option:
	 * 1 healthy, 2 with warnings, 3 with errors. Filter option 0 checks all
	 * conditions.
	 */
	@Override
	public int getProcessHealthStatus(WfContainer container,Integer filterOption) throws WTException {

		// Checks run in a fixed order and return on the first hit. The error checks for 14, 15,
		// 18, 12 and 16 return 3; the terminated check returns 3 or 2; 13 returns 3; the warning
		// checks for 21, 22, 24 and 23 return 2; 1 means nothing fired. Each block runs for its
		// own option and for 0 or 9, option 11 selects the error blocks and option 20 the warning
		// blocks. A process with both an error and a warning therefore reports 3.
		List<Long> result = new ArrayList<Long>();

		// The container's own id is what the cached and per-process queries are matched against.
		// orgContRef is the container the process lives in, and it keys the cache lookups.
		long containerID = container.getPersistInfo().getObjectIdentifier().getId();
		WTContainerRef orgContRef = container.getContainerReference();

		if( filterOption.intValue() == 0 || filterOption.intValue() == 9 || filterOption.intValue() == 11 || filterOption.intValue() == 14 )
		{
		// Served from the process id cache of the option and the process's context when filled,
		// narrowed to this container's id.
		result = getProcesses( Integer.valueOf(14), containerID , orgContRef);
		if (result != null && result.size() > 0) {
			return 3;
		}
		}

		if( filterOption.intValue() == 0 || filterOption.intValue() == 9 || filterOption.intValue() == 11 || filterOption.intValue() == 15 ){
		// Same cached lookup for option 15. The first call for a given context container queries
		// the ids for that container and, for a site or organization, its children; later calls
		// reuse that list.
		result = getProcesses( Integer.valueOf(15), containerID, orgContRef );
		if (result != null && result.size() > 0) {
			return 3;
		}
		}
		
		if( filterOption.intValue() == 0 || filterOption.intValue() == 9 || filterOption.intValue() == 11 || filterOption.intValue() == 18 ){
		result = getProcesses( Integer.valueOf(18), containerID, orgContRef );
		if (result != null && result.size() > 0) {
			return 3;
		}
		}
		
		if( filterOption.intValue() == 0 || filterOption.intValue() == 9 || filterOption.intValue() == 11 || filterOption.intValue() == 12 ){
		// Option 12 compares against the stalled list from getStalledProcesses, which covers all
		// queue entries and is cached under key 12. A null list from a failed lookup skips the
		// check, and each element is cast to WfProcess for the id comparison.
		List<Object> stalledProcesses = getStalledProcesses( );
		if (stalledProcesses != null && stalledProcesses.size() > 0) {
			Iterator itr = stalledProcesses.iterator();
			while( itr.hasNext() ){
				WfProcess proc = (WfProcess)itr.next();
				if( proc.getPersistInfo().getObjectIdentifier().getId() == containerID )
				return 3;
			}
		}
		}

		if( filterOption.intValue() == 0 || filterOption.intValue() == 9 || filterOption.intValue() == 11 || filterOption.intValue() == 16 )
		{
		// Option 16: the container's own aborted state returns 3 without a query; otherwise any
		// CLOSED_ABORTED activity of this process does.
		if( container.getState().equals(WfState.CLOSED_ABORTED)){
			return 3;
		}
		
		result = getProcessIdsForNodesForStateFilter( Integer.valueOf(16), containerID );
		if (result != null && result.size() > 0) {
			return 3;
		}
		}

		if( (filterOption.intValue() == 0) || (filterOption.intValue() == 9 ) || (filterOption.intValue() == 11 ) || (filterOption.intValue() == 20) || (filterOption.intValue() == 17)  )
		{
			// When this block runs, a terminated container ends the evaluation: 3 if some activity
			// is still OPEN_RUNNING, 2 otherwise. Example: under option 11, a terminated process
			// with no running activity reports 2, and the later checks are never reached.
			if( container.getState().equals(WfState.CLOSED_TERMINATED ))
			{
				result = getProcessIdsForTerminatedWithRunningNodes( new Long[]{new Long(containerID)} );
				if( result.size() > 0 )
				{
					return 3;
				}
				else
				{
					return 2;
				}
			}
		}
		
		if( filterOption.intValue() == 0 || filterOption.intValue() == 9 || filterOption.intValue() == 11 || filterOption.intValue() == 13 ){

			// Option 13: the business object reference is resolved only to test whether that
			// throws, and any exception returns 3.
			try {
				ReferenceFactory rf = new ReferenceFactory();
				WTReference goReference = null;
				WfProcess process = null;
				if( container instanceof WfProcess )
				process = (WfProcess)container;
				else
				process = ((WfBlock)container).getParentProcessReadOnly();

				goReference = process.getBusinessObjectReference(rf);

				if ( goReference != null ) {
					Object pbo = goReference.getObject();
				}
			}
			catch( Exception e )
			{
				return 3;
			}
		}

		if( (filterOption.intValue() == 0) || (filterOption.intValue() == 9) || (filterOption.intValue() == 20) 
				|| (filterOption.intValue() == 21)  ){
			
			// Option 21: an overdue container returns 2 directly; otherwise the process gets 2
			// when one of its assigned activities has a deadline before now.
			if( container.isOverdue()){
				return 2;
			}
		else{
			
		result = getProcessIdsForNodesForStateFilter( Integer.valueOf(21),
				containerID );
		if (result != null && result.size() > 0) {
			return 2;
		}
		}
		}
		if( (filterOption.intValue() == 0) || (filterOption.intValue() == 9) || (filterOption.intValue() == 20)||(filterOption.intValue() == 22)  ){
		
			// Option 22: the container needs more than 2000 updates, but the activity query behind
			// it uses updateCount >= 500. Example: an activity at exactly 500 updates counts here,
			// while isProcessMatchFilter needs more than 500.
			if( container.getPersistInfo().getUpdateCount() > 2000 ){
				return 2;
			}else{
		result = getProcessIdsForNodesForStateFilter(
				Integer.valueOf(22),
				containerID);
		if (result != null && result.size() > 0) {
			return 2;
		}
			}
		}

		if( (filterOption.intValue() == 0) || (filterOption.intValue() == 9) || (filterOption.intValue() == 20)||(filterOption.intValue() == 24)  ){
			// Option 24 tests the container with OPEN_NOT_RUNNING_SUSPENDED.includes, then falls
			// back to activities in any state listed in WFPROCESS_SUSPENDED_STATES.
			if( WfState.OPEN_NOT_RUNNING_SUSPENDED.includes( container.getState())){
				return 2;
			}else{
				result = getProcessIdsForNodesForStateFilter(
						Integer.valueOf(24),
							containerID);
				if (result != null && result.size() > 0) {
					return 2;
				}
			}
		}

		if( (filterOption.intValue() == 0) || (filterOption.intValue() == 9) ||(filterOption.intValue() == 20)|| (filterOption.intValue() == 23)  ){
		// Option 23 uses the cached query for synchronization robots whose state contains OPEN,
		// matched against this container's id.
		result = getProcesses(
				Integer.valueOf(23),
				containerID, orgContRef);
		if (result != null && result.size() > 0) {
			return 2;
		}
		}

		return 1;
	}

	@Override
	public List<Object> getProcesseses(WTContainerRef container,
				WfWorkflowStatusCriteria criteria, boolean fetchChildren, Integer filterOption)
				throws WTException {
	if (logger.isTraceEnabled())
		logger
				.trace("=> StandardWfProcessAdminService.getProcesses( WTContainerRef, HashMap, boolean ) - IN: ");

	// Variant of the map-based search that selects only the WfProcess id column and returns the
	// ids as Long values. The criteria supply the search values. filterOption, when not null, can
	// turn on the same option-specific conditions as criteria.getFilterOption(), so either source
	// enabling 21, 22, 17, 16 or 24 adds that condition.
	List<Object> result = new ArrayList<Object>();

	// find all containers
	Vector<Long> obidVector = null;
	
	obidVector = getAllContainers(container, fetchChildren);
	
	// The Vector of Long ids is copied into a long[] for the ArrayExpression.
	long[] obids = new long[obidVector.size()];
	int counter=0;
	for(Long obid : obidVector)
	{
		obids[counter]=obid.longValue();
		counter++;
	}

	// Find the processes that are created using the above containers
	QuerySpec qs = new QuerySpec();
	// false makes the class non-selectable, so each result row carries only the id selected next;
	// the index returned here is the one every condition below refers to.
	int wfProcessClassIdx = qs.appendClassList(WfProcess.class, false);
	qs.appendSelect(new ClassAttribute(WfProcess.class, "thePersistInfo.theObjectIdentifier.id"), false);
	if (obids.length != 0) {

		// constrain by container
		ClassAttribute ca = new ClassAttribute(WfProcess.class,
				"containerReference.key.id");
		qs.appendWhere(new SearchCondition(ca, "IN", new ArrayExpression(
				obids)), new int[] { wfProcessClassIdx });

		// -----------------------------------------
		// If ProcessTemplate is specified
		//
		WfProcessTemplate processTemplate = null;
		processTemplate = criteria.getProcessTemplate();

		if (processTemplate != null) {
			// constrain by process template
			qs.appendAnd();

			qs.appendWhere(new SearchCondition(WfProcess.class,
					"template.key", SearchCondition.EQUAL,
					getOid(processTemplate)), new int[] { wfProcessClassIdx });
		}

		// -----------------------------------------
		// If artifact (Primary business object) is specified
		// find all Process with PBO = artifact
		//
		String artifact = criteria.getPrimaryBussinessObject();
		if ((artifact != null) && (!artifact.equals(""))) {

			qs.appendAnd();

			String artifactStr = artifact;
			qs.appendOpenParen();

			// If versioned, also search by the version reference
			try {
				ReferenceFactory referenceFactory = new ReferenceFactory();
				WTReference ref = referenceFactory.getReference(artifact);
				Persistable obj = (Persistable)ref.getObject();
				if (obj instanceof Versioned) {
				String tmp = "VR:"+obj.getClass().getName();
				tmp += ":"+((Versioned)obj).getBranchIdentifier();
				qs.appendWhere(new SearchCondition(WfProcess.class, "businessObjReference",
					"=", tmp), new int[] { wfProcessClassIdx });
				qs.appendOr();
				}
			}
			catch (Exception e) {
				
			}
			qs.appendWhere(new SearchCondition(WfProcess.class,
					"businessObjReference", SearchCondition.EQUAL,
					artifactStr), new int[] { wfProcessClassIdx });

			qs.appendCloseParen();
		}

		// -----------------------------------------
		// If user is specified
		// find all process created by the user
		//
		String user = criteria.getCreator();
		if ((user != null) && (!user.equals(""))) {

			// first find out the user object
			QuerySpec uqs = new QuerySpec(WTUser.class);
			uqs.appendWhere(new SearchCondition(WTUser.class, "name",
					SearchCondition.EQUAL, user), new int[] { 0 });
			QueryResult qr_user = PersistenceHelper.manager.find((StatementSpec) uqs);

			Persistable obj = null;
			while (qr_user.hasMoreElements()) {
				obj = (Persistable) qr_user.nextElement();
				qs.appendAnd();
				qs.appendOpenParen();
				ca = new ClassAttribute(WfProcess.class,"creator.key.id");

				// Here the creator is matched by numeric id through a one-element IN list, whereas
				// the map-based overload compares the full creator key.
				qs.appendWhere(new SearchCondition(ca, "IN", new ArrayExpression(new Object[]{getOid(obj).getId()})), new int[] { wfProcessClassIdx });
				qs.appendCloseParen();
			}
		}

		// -----------------------------------------
		// If InitiatedFrom/ InitiatedTo /Modified date is specified
		// find all process that has the between given dates
		//
		Timestamp initiatedFrom = criteria.getInitiatedFrom();
		Timestamp initiatedTo = criteria.getInitiatedTo();
		Timestamp modifiedOn = criteria.getModifiedOn();

		if ((initiatedFrom != null)) {
			qs.appendAnd();
			qs.appendWhere(new SearchCondition(WfProcess.class,
					"thePersistInfo.createStamp",
					SearchCondition.GREATER_THAN_OR_EQUAL, initiatedFrom),
					new int[] { wfProcessClassIdx });
		}

		// initiatedTo is widened by 86399000 ms, which is 23 h 59 min 59 s, so a date given at
		// midnight covers that whole day: 00:00:00 becomes 23:59:59 on the same day.
		if (initiatedTo != null) {
			qs.appendAnd();

			// include the whole end day
			initiatedTo = new Timestamp(initiatedTo.getTime()+86399000); 
			
			qs.appendWhere(new SearchCondition(WfProcess.class,
					"thePersistInfo.createStamp",
					SearchCondition.LESS_THAN_OR_EQUAL, initiatedTo),
					new int[] { wfProcessClassIdx });
		}

		// modifiedOn becomes a one-day window: modifyStamp from the given time up to 86399000 ms
		// later, for example midnight to 23:59:59 on the same day.
		if (modifiedOn != null) {
			qs.appendAnd();
			qs.appendWhere(new SearchCondition(WfProcess.class,
					"thePersistInfo.modifyStamp",
					SearchCondition.GREATER_THAN_OR_EQUAL, modifiedOn),
					new int[] { wfProcessClassIdx });

			qs.appendAnd();

			// include the whole day
			modifiedOn = new Timestamp(modifiedOn.getTime()+86399000); 
			
			qs.appendWhere(new SearchCondition(WfProcess.class,
					"thePersistInfo.modifyStamp",
					SearchCondition.LESS_THAN_OR_EQUAL, modifiedOn),
					new int[] { wfProcessClassIdx });

		}
		// ---------------------------------

		// Get all process that has deadline before now
		if ( criteria.getFilterOption().intValue() == 21 ||
				( filterOption != null && filterOption.intValue() == 21 )) {
			// Option 21 keeps only processes whose deadline lies before the current server time at
			// the moment the query is built.
			qs.appendAnd();
			qs.appendWhere(new SearchCondition(WfProcess.class, "deadline",
					SearchCondition.LESS_THAN,
					new Timestamp(System.currentTimeMillis())), new int[] { wfProcessClassIdx });
		}

		if ( criteria.getFilterOption().intValue() == 22 ||
				( filterOption != null && filterOption.intValue() == 22 )) {
			// Option 22 here uses updateCount >= 2000, while getProcessHealthStatus tests the
			// container with > 2000.
			qs.appendAnd();
			qs.appendWhere(new SearchCondition(WfProcess.class,
						"thePersistInfo.updateCount", SearchCondition.GREATER_THAN_OR_EQUAL,
						2000 ),
						new int[] { wfProcessClassIdx });
		}

		if( criteria.getFilterOption().intValue() == 17 ||
				( filterOption != null && filterOption.intValue() == 17 ) ){
				// The state filters form an else-if chain: options 17, 16 and 24 each take the
				// place of the open-states restriction, so isExcludeCompleted applies only when
				// none of them is active.
				qs.appendAnd();
				ca = new ClassAttribute(WfProcess.class,"state");
				qs.appendWhere(new SearchCondition(ca, "IN",
				new ArrayExpression( WfProcessAdminConstants.WFPROCESS_INVALID_RUNNING_STATES )), new int[] { wfProcessClassIdx });
		}
		
		else if( criteria.getFilterOption().intValue() == 16 ||
				( filterOption != null && filterOption.intValue() == 16 ) ){
				qs.appendAnd();
				qs.appendWhere(new SearchCondition(WfProcess.class, "state", SearchCondition.EQUAL, WfState.CLOSED_ABORTED ),new int[]{ wfProcessClassIdx });
		}
		
		// --------------------------------
		// Get all process that has state OPEN_NOT_RUNNING_SUSPENDED
		else if( criteria.getFilterOption().intValue() == 24 ||
				( filterOption != null && filterOption.intValue() == 24) ){
				qs.appendAnd();
				ca = new ClassAttribute(WfProcess.class,"state");
				qs.appendWhere(new SearchCondition(ca, "IN",
					new ArrayExpression( WfProcessAdminConstants.WFPROCESS_SUSPENDED_STATES )), new int[] { wfProcessClassIdx });
		}

		else if (criteria.isExcludeCompleted()) {
			ca = new ClassAttribute(WfProcess.class,"state");
			qs.appendAnd();
			qs.appendWhere(new SearchCondition(ca, "IN",
					new ArrayExpression(WfProcessAdminConstants.WFPROCESS_OPEN_STATES)), new int[] { wfProcessClassIdx });
		}
		
		if (logger.isTraceEnabled()) {
			logger
					.trace("=> StandardWfProcessAdminService.getProcesses() ---> Query - "
							+ qs);
			logger.trace("=> StandardWfProcessAdminService.getProcesses( WTContainerRef, HashMap,boolean ) - OUT: ");
		}

		Object[] objArray = null;
		QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
		while (qr.hasMoreElements()) {
			// Each row is an Object[] whose first element is the selected id; it is turned into a
			// Long through its string form.
			objArray = (Object[]) qr.nextElement();
			   String str =objArray[0].toString();
			     result.add(Long.valueOf(str));
		}
	} else {
		return new ArrayList<Object>();
	}
	return result;
	}

	
	/**
	 * Get the processes matching the criteria, filtered by the criteria's
	 * filter option
	 * 
	 * @return List
	 * @throws WTException
	 * 
	 */
	public List<Object> getProcessesesAfterFiltering(WTContainerRef container, WfWorkflowStatusCriteria criteria, boolean fetchChildren) throws WTException {
		// Works in two stages: getProcesseses loads the process objects for the container tree and
		// criteria, then filterProcesses applies the filter option. initialize false lets the
		// activity scans run, and includeSubProcess false drops processes that have a requester.
		HashMap<Object, Object> queryClause = new HashMap<Object, Object>();
		queryClause.put("SEARCH_ON_PROCESSTEMPLATE", criteria
				.getProcessTemplate());
		queryClause.put("SEARCH_ON_PBO", criteria.getPrimaryBussinessObject());
		queryClause.put("SEARCH_ON_USER", criteria.getCreator());
		queryClause.put("SEARCH_ON_STATE", criteria.getState());
		queryClause.put("SEARCH_ON_INITIATEDFROM", criteria.getInitiatedFrom());
		queryClause.put("SEARCH_ON_INITIATEDTO", criteria.getInitiatedTo());
		queryClause.put("EXCLUDE_CLOSED", criteria.isExcludeCompleted() );
		queryClause.put("FILTER_OPTION", criteria.getFilterOption());
		return filterProcesses(getProcesseses(container, queryClause, fetchChildren), queryClause,false,false);
	}

	protected WfWorkflowProcessSearchCache getWfWorkflowProcessSearchCache() {
		// Creates the shared static cache on first use. A RemoteException from its constructor
		// becomes an unchecked MethodServerException, so callers see no checked exception.
		if (processSearchCache == null) {
			try {
				processSearchCache = new WfWorkflowProcessSearchCache();
			} catch (RemoteException rex) {
				if (logger.isDebugEnabled()) {
					logger.debug(rex.getLocalizedMessage(), rex);
				}
				throw new MethodServerException(
						"Unable to create WfWorkflowProcessSearchCache", rex);
			}
		}
		return processSearchCache;
	}

	protected WfWorkflowProcessChildSearchCache getWfWorkflowProcessChildCache() {
		// Same lazy creation for the child cache, with the same exception wrapping.
		if (processChildCache == null) {
			try {
				processChildCache = new WfWorkflowProcessChildSearchCache();
			} catch (RemoteException rex) {
				if (logger.isDebugEnabled()) {
					logger.debug(rex.getLocalizedMessage(), rex);
				}
				throw new MethodServerException(
						"Unable to create getWfWorkflowProcessChildCache", rex);
			}
		}
		return processChildCache;
	}

	@Override
	public void clearWfWorkflowStatusCache(List objects) throws WTException {
		   // A non-null list removes exactly those keys. null clears the option entries 14, 15,
		   // 18, 23 and 12, the keys that getProcesses, getProcessesBySQLs and getStalledProcesses
		   // fill. Any failure is printed and swallowed, so the caller gets no signal.
		   try{
		      if(objects!=null){
		      for(Object obj:objects){
		          getWfWorkflowProcessSearchCache().remove(obj);
		      }
		      }else{
	      	      getWfWorkflowProcessSearchCache().remove(14);
	      	      getWfWorkflowProcessSearchCache().remove(15);
	      	      getWfWorkflowProcessSearchCache().remove(18);
	      	      getWfWorkflowProcessSearchCache().remove(23);
	      	      getWfWorkflowProcessSearchCache().remove(12);
		      }
		   }catch(Exception e){
		      e.printStackTrace();
		   }
	}

	@Override
	public void clearWfWorkflowStatusChildCache(List objects) throws WTException{
	   try{
	       // The loop runs inside the try, so a null list raises a NullPointerException that the
	       // catch prints and swallows, and nothing is removed.
	       for(Object obj:objects){
	           getWfWorkflowProcessChildCache().remove(obj);
	       }
	   }catch(Exception e){
	       e.printStackTrace();
	   }
	}
	
	/**
	 * Get all execution objects of the process/block together with the
	 * templates that have no execution object of the same name
	 * 
	 * @param container
	 *            process or block
	 * @return QueryResult
	 * 
	 */
	@Override
	public QueryResult getProcessComponents(WfContainer container)
			throws WTException {
		if (logger.isTraceEnabled()) {
			logger
					.trace("=> StandardWfProcessAdminService.getAllComponents - IN: source = "
							+ container.getPersistInfo().getObjectIdentifier());
		}

		// One ObjectVector is passed through every assembleAllComponent call, so the result lists
		// execution objects and leftover templates grouped by activity kind in the order below;
		// connectors are not included.
		ObjectVector result = new ObjectVector();

		try {

			// WfAssignedActivity
			ObjectVector components = assembleAllComponent(
					getProcessExecComponent(container,
							WfAssignedActivity.class),
					getProcessTemplateComponent(container,
							WfAssignedActivityTemplate.class), result);

			// WfExpressionRobot
			components = assembleAllComponent(getProcessExecComponent(container,
					WfExpressionRobot.class),
					getProcessTemplateComponent(container,
							WfExprRobotTemplate.class), components);

			// WfApplicationRobot
			components = assembleAllComponent(getProcessExecComponent(container,
					WfApplicationRobot.class),
					getProcessTemplateComponent(container,
							WfApplRobotTemplate.class), components);

			// WfInternalMethod
			components = assembleAllComponent(getProcessExecComponent(container,
					WfInternalMethod.class),
					getProcessTemplateComponent(container,
							WfInternalMethodTemplate.class), components);

			// WfSynchRobot
			components = assembleAllComponent(getProcessExecComponent(container,
					WfSynchRobot.class),
					getProcessTemplateComponent(container,
							WfSynchRobotTemplate.class), components);

			// WfTimerActivity
			components = assembleAllComponent(getProcessExecComponent(container,
					WfTimerActivity.class),
					getProcessTemplateComponent(container, WfTimerTemplate.class),
					components);

			// WfURLRobot
			components = assembleAllComponent(getProcessExecComponent(container,
					WfURLRobot.class),
					getProcessTemplateComponent(container,
							WfURLRobotTemplate.class), components);

			// Wraps the assembled vector in a QueryResult so callers can enumerate it like a query
			// result; a QueryException from any step becomes a WfException.
			QueryResult qr = new QueryResult(components);
			return qr;

		} catch (QueryException e) {
			throw new WfException(e, null);
		}
	}
	/**
	 * Get all execution objects of the process/block
	 * 
	 * @param container
	 *            process or block
	 * @return QueryResult
	 * @throws WTException
	 * 
	 */
	public QueryResult getProcessAllExecComponents(WfContainer container)
			throws WTException {
		  // Delegates without connectors, returning only the seven activity kinds.
		  return getProcessAllExecComponents( container,false );
	}
	   public QueryResult getProcessAllExecComponents(WfContainer container,boolean includeConnector)
		       throws WTException
		   {
		     if(logger.isTraceEnabled()) {
		       logger.trace("=> StandardWfProcessAdminService.getProcessAllExecComponents - IN: source = " + 
		           container.getPersistInfo().getObjectIdentifier());
		     }

		     // Same seven activity kinds as getProcessComponents, but with no templates (null
		     // second argument), plus WfConnector objects when includeConnector is true; option 12
		     // in isProcessMatchFilter is the caller that asks for connectors.
		     ObjectVector result = new ObjectVector();

		     try
		     {
		       ObjectVector components = assembleAllComponent(getProcessExecComponent(container, WfAssignedActivity.class), null, result);

		       components = assembleAllComponent(getProcessExecComponent(container, WfExpressionRobot.class), null, components);

		       components = assembleAllComponent(getProcessExecComponent(container, WfApplicationRobot.class), null, components);

		       components = assembleAllComponent(getProcessExecComponent(container, WfInternalMethod.class), null, components);

		       components = assembleAllComponent(getProcessExecComponent(container, WfSynchRobot.class), null, components);

		       components = assembleAllComponent(getProcessExecComponent(container, WfTimerActivity.class), null, components);

		       components = assembleAllComponent(getProcessExecComponent(container, WfURLRobot.class), null, components);

		       if( includeConnector )
		       components = assembleAllComponent(getProcessExecComponent(container, WfConnector.class), null, components);

		       QueryResult qr = new QueryResult(components);
		       return qr;
		     }
		     catch (QueryException e)
		     {
		       throw new WfException(e, null);
		     }
		   }

	
	/**
	 * Get all execution objects of the given class in the process/block
	 * 
	 * @param container
	 *            process or block
	 * @param aClass
	 *            execution object class
	 * @return QueryResult
	 * @throws WTException
	 * 
	 */
	private QueryResult getProcessExecComponent(WfContainer container,
			Class aClass) throws WTException {
		// Selects objects of aClass whose parentProcessRef points at the container, whether
		// process or block, through the server-side query API.
		QuerySpec qs = new QuerySpec(aClass);
		qs.setAdvancedQueryEnabled(true);

		qs.appendWhere(new SearchCondition(aClass, "parentProcessRef.key", "=",
				getOid(container)));

		return PersistenceServerHelper.manager.query(qs);
	}
	
	/**
	 * Get all template objects of the given class in the template of the
	 * process/block
	 * 
	 * @param container
	 *            process or block
	 * @param aClass
	 *            template object class
	 * @return QueryResult
	 * @throws WTException
	 * 
	 */
	private QueryResult getProcessTemplateComponent(WfContainer container,
			Class aClass) throws WTException {

		// Joins three classes: objects of aClass whose parentTemplate is the template that the
		// container's template.key.id points to. Only aClass is selectable (true);
		// assembleAllComponent reads each row as a Persistable[] with the template object first.
		QuerySpec qs = new QuerySpec();
		int aClassIdx = qs.appendClassList(aClass, true);
		Class containerClass = null;
		Class templateClass = null;

		// A process pairs with WfProcessTemplate and a block with WfBlockTemplate; any other
		// container leaves both classes null.
		if (container instanceof WfProcess) {
			containerClass = WfProcess.class;
			templateClass = WfProcessTemplate.class;
		} else if (container instanceof WfBlock) {
			containerClass = WfBlock.class;
			templateClass = WfBlockTemplate.class;
		}

		int containerClassIdx = qs.appendClassList(containerClass, false);
		int templateClassIdx = qs.appendClassList(templateClass, false);

		qs.appendWhere(new SearchCondition(aClass,
				"parentTemplate.key.id", templateClass,
				"thePersistInfo.theObjectIdentifier.id"), new int[] {
				aClassIdx, templateClassIdx });

		qs.appendAnd();

		qs.appendWhere(new SearchCondition(templateClass,
				"thePersistInfo.theObjectIdentifier.id", containerClass,
				"template.key.id"), new int[] { templateClassIdx,
				containerClassIdx });

		qs.appendAnd();

		// The last condition pins the container row to this container's numeric id from getId.
		qs.appendWhere(new SearchCondition(containerClass,
				"thePersistInfo.theObjectIdentifier.id",
				SearchCondition.EQUAL, getId(container)),
				new int[] { containerClassIdx });

		return PersistenceServerHelper.manager.query(qs);
	}
	
	
	/**
	 * Appends every execution object to result, then each template whose name matches no execution
	 * object's template name, ignoring case. Example: executions built from templates Review and
	 * Approve, plus templates Review, Approve and Notify, add only Notify. Each comparison
	 * resolves an execution object's template, so the work grows with executions times templates.
	 */
	private ObjectVector assembleAllComponent(QueryResult quenesult,
			QueryResult quetempres, ObjectVector result) throws WTException {

		// process exec
		Enumeration enm = quenesult.getEnumeration();

		while (enm.hasMoreElements()) {
			result.addElement(enm.nextElement());
		}

		if (quetempres != null) {
			// add templates that have no execution object with the same name
			enm = quetempres.getEnumeration();
			while (enm.hasMoreElements()) {
				Object procTemp = (Object) enm.nextElement();

				// Rows that are not Persistable[] are skipped.
				if (procTemp instanceof Persistable[]) {
					WfTemplateObject template = (WfTemplateObject) ((Persistable[]) procTemp)[0];
					String templName = template.getName();

					boolean templateProcessFound = false;
					Enumeration enm2 = quenesult.getEnumeration();
					while (enm2.hasMoreElements()) {
						Object common = enm2.nextElement();
						if (common instanceof WfExecutionObject) {
							WfExecutionObject exec = ((WfExecutionObject) common);
							WfTemplateObject execTemplate = (WfTemplateObject) exec.getTemplate().getObject();
							String execName = execTemplate.getName();
							if (execName.equalsIgnoreCase(templName)) {
								templateProcessFound = true;
								break;
							}
						}
					}
					if (!templateProcessFound) {
						result.addElement(template);
					}

				}
			}
		}
		return result;
	}
	
	/**
	 * null gives 0; otherwise the numeric part of getOid, with the same ClassCastException for an
	 * object that is not persistable.
	 */
	private static  long getId(Object obj) {
		if (obj == null)
			return 0;
		return (getOid(obj).getId());
	}
	@Override
	public String getProcessManagerHealthStatus(WfContainer process) throws WTException { 
		
		// Builds a comma-separated list of localized messages: each error found, then each
		// warning, then the terminated message for a CLOSED_TERMINATED process. Only when nothing
		// was added does it add the running or the closed message, chosen by state; a process in
		// any other state with no findings yields an empty string, and a null process yields the
		// single message for key 223.
		String processStatus ="";
		StringBuffer statusMessage = new StringBuffer();
		if( process != null ) {
			// hasErrors runs first because it sets the locale field that the later lookups in this
			// method read.
			statusMessage = hasErrors( process, statusMessage );
			statusMessage = hasWarnings( process, statusMessage );
			if( process.getState()== WfState.CLOSED_TERMINATED ) {
				statusMessage =  appendProcessHealthMessage( statusMessage, new WTMessage(PROCESSMANAGER_RESOURCE,"220", null ).getLocalizedMessage( locale ) );
			} 
		
			if( statusMessage.length() == 0  && process.getState() == WfState.OPEN_RUNNING ) {
				statusMessage = appendProcessHealthMessage( statusMessage, new WTMessage( PROCESSMANAGER_RESOURCE,"222", null ).getLocalizedMessage( locale ) );
			} else if( statusMessage.length() == 0  && WfState.CLOSED.includes(process.getState()) ) {
				statusMessage = appendProcessHealthMessage( statusMessage, new WTMessage( PROCESSMANAGER_RESOURCE,"227", null ).getLocalizedMessage( locale ) );				
			}			
		} else {
			statusMessage = appendProcessHealthMessage( statusMessage, new WTMessage( PROCESSMANAGER_RESOURCE,"223", null ).getLocalizedMessage( locale ) );
		}

		processStatus = statusMessage.toString();
		
		return processStatus;
	}
		
	private StringBuffer hasWarnings( WfContainer process, StringBuffer statusMessage ) throws WTException {

		// Calls getProcessHealthStatus once per warning option and appends that option's message
		// when the result is exactly 2; a 1 or 3 from the same call adds nothing here.
		String labelAlert = null;
        locale = SessionHelper.getLocale();
    
		for( int i=0; i<WfProcessAdminConstants.WfProcessWarnings.length; i++) {
			if( getProcessHealthStatus( process, WfProcessAdminConstants.WfProcessWarnings[i] ) == 2 ) {
				labelAlert = null;
				// Maps the option code to a message key in PROCESSMANAGER_RESOURCE; an option
				// without a case leaves the key null.
				switch(WfProcessAdminConstants.WfProcessWarnings[i]) 
				{
					case 21:
						labelAlert = "212";
						break;
					case 26:
						labelAlert = "213";
						break;
					case 22:
						labelAlert = "214";
						break;
					case 23:
						labelAlert = "215";
						break;
					case 25:
						labelAlert = "224";
						break;
					case 24:
						labelAlert = "218";
						break;
					case 27:
						labelAlert = "225";
						break;
					default:
						break;
				}        
				statusMessage = appendProcessHealthMessage( statusMessage, new WTMessage( PROCESSMANAGER_RESOURCE, labelAlert, null ).getLocalizedMessage( locale ) );
			}
		}

		return statusMessage;
	}   

	
	private StringBuffer hasErrors( WfContainer process, StringBuffer statusMessage ) throws WTException {

		// Same pattern for the error options, appending a message when the status for that option
		// is exactly 3. Each option triggers its own checks, although the cached options reuse
		// earlier query results.
		String labelAlert = null;
       locale = SessionHelper.getLocale();
    
		for( int i=0; i<WfProcessAdminConstants.WfProcessErrors.length; i++) {
			if( getProcessHealthStatus( process, WfProcessAdminConstants.WfProcessErrors[i] ) == 3 ) {
				labelAlert = null;
				switch(WfProcessAdminConstants.WfProcessErrors[i]) 
				{
					case 14:
						labelAlert =  "210";
						break;
					case 13:
						labelAlert =  "209";
						break;
					case 15:
						labelAlert =  "211";
						break;
					case 18:
						labelAlert =  "216";
						break;
					case 17:
						labelAlert =  "219";
						break;
					case 16:
						labelAlert =  "221";
						break;
					case 12:
						labelAlert =  "217";
						break;
					default:
						break;
				}
				statusMessage =  appendProcessHealthMessage(statusMessage,new WTMessage( PROCESSMANAGER_RESOURCE, labelAlert, null ).getLocalizedMessage( locale ) );
			}
		}

		return statusMessage;
	}   

	private StringBuffer appendProcessHealthMessage( StringBuffer inputBuff , String inputStr ) {
		// Adds a comma only between entries: an empty buffer plus A gives A, and adding B then
		// gives A,B. The same buffer object is returned.
		if( inputBuff.length()  > 0) 
			inputBuff.append(",");
		inputBuff.append( inputStr );
		return inputBuff;
	}
	
	private List<Object> validateProcessOnFilter(WfContainer container,Integer filterOption,boolean initialize) throws WTException
	{
		// Recursively visits every child process before testing the container. Only option 10 lets
		// a child decide the result: when a child matches and the container itself also matches,
		// the child's list is returned. For other options the children are still visited, but
		// their results are discarded and the container's own match list is returned.
		ArrayList childWithStatus = (ArrayList) getChildProcesses(container);
		
		// check the child processes before their parent
		if (childWithStatus != null && childWithStatus.size() > 0) {
			boolean foundChildProcess = false;
			for (WfContainer child : (ArrayList<WfContainer>) childWithStatus) {

				ArrayList matchList = (ArrayList) validateProcessOnFilter(
						child, filterOption, initialize);

				// The container's own isProcessMatchFilter call sits inside the loop, so it is
				// repeated for each matching child until one call returns a non-empty list.
				if( matchList != null && matchList.size() > 0 && filterOption.intValue() == 10
						&& isProcessMatchFilter(container, filterOption, initialize).size() > 0 )
				{
					return matchList;
				}
			}
		}

		return isProcessMatchFilter(container, filterOption, initialize);
	}

	@Override
	public List<Object> getChildProcesses(WfContainer container)
			throws WTException {

		QueryResult qr = null;
		List<Object> result = new ArrayList<Object>();

		// Finds requester activities whose parent is the container and returns each one's
		// performer, reloaded with refresh so the persisted state is used; requesters without a
		// performer are skipped.
		QuerySpec qs = new QuerySpec(WfRequesterActivity.class);
		int wfRequesterActivityClassIdx = 0;
		
		qs.appendWhere(new SearchCondition(WfRequesterActivity.class,"parentProcessRef.key", "=", getOid(container)),wfRequesterActivityClassIdx);
		
		qr = PersistenceHelper.manager.find(qs);

		while (qr.hasMoreElements()) {
			WfRequesterActivity requesterActivity = (WfRequesterActivity) qr.nextElement();
			
			WfContainer childProcess = requesterActivity.getPerformer();
			if (childProcess == null)
				continue;
			childProcess = (WfContainer) PersistenceHelper.manager.refresh(childProcess);
			result.add(childProcess);
		}
		return result;
	}
	
	@Override
	public List<Object> getChildProcessesTemplates(WfContainer container,
			Class aClass) throws WTException {

		// Same three-class join as getProcessTemplateComponent, for processes only, returning each
		// query row as it comes without unpacking it.
		QuerySpec qs = new QuerySpec();
		List<Object> result = new ArrayList<Object>();

		int aClassIdx = qs.appendClassList(aClass, true);
		Class containerClass = null;
		Class templateClass = null;

		if (container instanceof WfProcess) {
			containerClass = WfProcess.class;
			templateClass = WfProcessTemplate.class;
		}

		int containerClassIdx = qs.appendClassList(containerClass, false);
		int templateClassIdx = qs.appendClassList(templateClass, false);

		qs.appendWhere(new SearchCondition(aClass,
				"parentTemplate.key.id", templateClass,
				"thePersistInfo.theObjectIdentifier.id"), new int[] {
				aClassIdx, templateClassIdx });

		qs.appendAnd();

		qs.appendWhere(new SearchCondition(templateClass,
				"thePersistInfo.theObjectIdentifier.id", containerClass,
				"template.key.id"), new int[] { templateClassIdx,
				containerClassIdx });

		qs.appendAnd();

		qs.appendWhere(new SearchCondition(containerClass,
				"thePersistInfo.theObjectIdentifier.id",
				SearchCondition.EQUAL, getId(container)),
				new int[] { containerClassIdx });

		QueryResult qr = PersistenceServerHelper.manager.query(qs);

		// convert queryresult to List
		while (qr.hasMoreElements()) {
			result.add(((Object) qr.nextElement()));
		}
		return result;
	}
	
	@Override
	public String[] getAllPossibleProcessRelatedQueue() throws WTException	 {
		// Builds a new array on each call, so a caller that changes it does not affect the next
		// caller; isCulpritEntryFound looks these names up among the process's queues.
		String[] PossibleQueue =  { "PROPAGATION",
				"USERWORK",
				"SCHEDULE",
				"NOTIFICATION" };
		return PossibleQueue;
	}
	   /**
	    * Get the ids of the processes matching the filter option
	    * 
	    * @param filterOption
	    * @param container
	    * @return
	    */
	   @Override
	   public List<Long> getProcesses( Integer filterOption, WTContainerRef container )
	   {

	     if( logger.isDebugEnabled() )
	     {
	       logger.debug("getProcesses IN");
	       logger.debug("filterOption = "+filterOption);
	     }

	     // Runs the getQuerySpec query for the option over the container and its children and
	     // parses the first column of each row as a process id. A WTException is printed, and the
	     // ids collected so far are returned, possibly none.
	     List<Long> updatedProcess = new ArrayList<Long>();
	     try
	     {
	       QuerySpec qs = getQuerySpec( filterOption, container );

	       Object[] objArray = null;
	       QueryResult qr = PersistenceServerHelper.manager.query(qs);
	       while (qr.hasMoreElements()) {
	           objArray = (Object[]) qr.nextElement();
	           String str =objArray[0].toString();
	           // The id arrives as an Object and is parsed from its string form.
	           updatedProcess.add(Long.parseLong(str));
	         }
	       putStatusInCache((ArrayList)updatedProcess, filterOption);
	     }
	     catch( WTException e )
	     {
	       e.printStackTrace();
	       return updatedProcess;
	     }
	     finally
	     {
	       if( logger.isDebugEnabled() )
	       {
	         logger.debug("getProcesses OUT");
	       }
	     }

	     return updatedProcess;
	   }

	   @Override
	   @Deprecated
	   public List<Long> getProcessesBySQLs( Integer filterOption, WTContainerRef container )
	   {

	     if( logger.isDebugEnabled() )
	     {
	       logger.debug("getProcessesBySQLs IN");
	       logger.debug("filterOption = "+filterOption);
	     }

	     // JDBC variant of getProcesses: runs the text from getSQLQuery on the method context's
	     // connection. A failure of any kind is printed and yields null rather than an empty list.
	     Statement statement = null;
	     ResultSet resultset = null;
	     List<Long> processes = null;
	     
	     try
	     {
	       statement = ((WTConnection)MethodContext.getContext().getConnection()).getConnection().createStatement();

	       resultset = statement.executeQuery( getSQLQuery( filterOption, container ) );

	       Hashtable table = new Hashtable(1);

	       // Registers the column name IDA2A2 at position 1; convertToList reads values by that
	       // name.
	       table.put("IDA2A2",new Integer(1));
	       processes = convertToList(new WTResultSet(resultset,table));
	       
	       if( processes != null ) {
	    	   putStatusInCache((ArrayList)processes, filterOption);
	       }
	     }
	     catch( Exception e )
	     {
	       e.printStackTrace();
	       return null;
	     }
	     finally
	     {
	       if( logger.isDebugEnabled() )
	       {
	         logger.debug("getProcessesBySQLs OUT");
	       }
	     }

	     return processes;
	   }
	   
	   @Deprecated
	   public List<Long> getProcessesBySQLs( Integer filterOption, long containerId, WTContainerRef container )
	   {

	     if( logger.isDebugEnabled() )
	     {
	       logger.debug("getProcessesBySQLs IN");
	       logger.debug("filterOption = "+filterOption);
	     }

	     try
	     {
	    	 // Uses the same per-option cache as the private getProcesses, but fills it from the
	    	 // SQL path; a cache entry is the container-to-list map for the option.
	    	 HashMap containerProcesses = (HashMap) getWfWorkflowProcessSearchCache().get(
						filterOption);
	    	 ArrayList processes = containerProcesses == null ? null : (ArrayList) containerProcesses.get(container);
				if (processes != null) {
				return isMatchingProcess(processes,containerId);
			}
			processes = (ArrayList) getProcessesBySQLs(filterOption, container);
			if (processes == null) {
				return null;
			}
			containerProcesses = containerProcesses == null ? new HashMap() : new HashMap(containerProcesses);
			containerProcesses.put(container, processes);
			getWfWorkflowProcessSearchCache().put(filterOption, containerProcesses);
			return isMatchingProcess(processes,containerId);
	     }
	     catch( Exception e )
	     {
	       e.printStackTrace();
	     }
	     finally
	     {
	       if( logger.isDebugEnabled() )
	         logger.debug("getProcessesBySQLs OUT");
	     }

	     return null;
	   }

	   /**
	    * Results are cached per filter option, one list for each container asked for. The cache
	    * holds until clearWfWorkflowStatusCache removes that option. Returns null if anything fails.
	    */
	   private List<Long> getProcesses( Integer filterOption, long containerId, WTContainerRef container )
	   {

	     if( logger.isDebugEnabled() )
	     {
	       logger.debug("getProcesses IN");
	       logger.debug("filterOption = "+filterOption);
	     }

	     try
	     {
	    	 // The option key gives a map from container reference to ids, and a hit is answered
	    	 // from memory. Example: the first health check for a process in a given context
	    	 // queries all matching ids of that context and stores them, and later processes in
	    	 // the same context are matched against that list without a query.
	    	 HashMap containerProcesses = (HashMap) getWfWorkflowProcessSearchCache().get(
						filterOption);
	    	 ArrayList processes = containerProcesses == null ? null : (ArrayList) containerProcesses.get(container);
				if (processes != null) {
				return isMatchingProcess(processes,containerId);
			}
			processes = (ArrayList) getProcesses(filterOption, container);
			if (processes == null) {
				return null;
			}
			// The map is copied before the new entry is added and the copy is put back, so a map
			// the cache already handed out is not changed in place.
			containerProcesses = containerProcesses == null ? new HashMap() : new HashMap(containerProcesses);
			containerProcesses.put(container, processes);
			getWfWorkflowProcessSearchCache().put(filterOption, containerProcesses);
			// The result is [containerId] when the id is in the list, else empty; callers only
			// test whether it is empty.
			return isMatchingProcess(processes,containerId);
	     }
	     catch( Exception e )
	     {
	       e.printStackTrace();
	     }
	     finally
	     {
	       if( logger.isDebugEnabled() )
	         logger.debug("getProcesses OUT");
	     }

	     return null;
	   }
public List<Long> isMatchingProcess(ArrayList values, long processId){
	// Returns a list holding processId when values contains it, else an empty list, and stops at
	// the first match. Elements are cast to Long and unboxed, so a null or non-Long element throws
	// inside the try; the method prints that and returns what it has found.
	List<Long> searchResult = new ArrayList<Long>(); 
	try{

	Iterator itr = values.iterator();
	while(itr.hasNext()){
		Long value = (Long)itr.next();
		if(processId==value) {
			searchResult.add(value);
			break;
		}
	  } 
	}catch(Exception e){
		e.printStackTrace();
	}
	  return searchResult;
}
	   /**
	    * Build the query for the filter option
	    * 
	    * @param filterOption
	    * @param container
	    * @return
	    */
	   private QuerySpec getQuerySpec( Integer filterOption, WTContainerRef container )
	     throws WTException
	   {
	     // Builds an id-returning query for options 14, 15, 18 and 23, each limited to the
	     // container and its children; any other option gets a QuerySpec with no class, condition
	     // or select added.
	     QuerySpec qs = new QuerySpec();
	     qs.setAdvancedQueryEnabled(true);

	     Vector containerVector = getAllContainers( container, true);
	     // Holds at least one id, since getAllContainers adds the root container first. The length
	     // checks below tie the trailing appendAnd to the presence of the container condition.
	     Long containersArray[] = (Long[])(Long[])containerVector.toArray(new Long[containerVector.size()]);

	     switch( filterOption.intValue() )
	     {
	     case 14:
	       // processes whose team no longer exists
	       int wfProcessQueueQSIdx = qs.appendClassList(WfProcess.class, false);

	       qs.appendSelect(new ClassAttribute(WfProcess.class, "thePersistInfo.theObjectIdentifier.id"), new int[] { wfProcessQueueQSIdx }, false);

	       if( (containersArray.length != 0) )
	       {
	         ClassAttribute ca = new ClassAttribute(WfProcess.class, "containerReference.key.id");
	         qs.appendWhere(new SearchCondition(ca, "IN", new ArrayExpression(containersArray)), new int[] { 0 });
	         qs.appendAnd();
	       }

		   // Option 14 subquery selects all Team ids; a process whose teamId key is among none of
		   // them is selected.
		   QuerySpec teamQuery = new QuerySpec();
		   int teamQSIdx = teamQuery.appendClassList(Team.class, false);
		   teamQuery.appendSelect(new ClassAttribute(Team.class, "thePersistInfo.theObjectIdentifier.id"), new int[] { teamQSIdx }, false);

	       qs.appendWhere(new SearchCondition(new ClassAttribute(WfProcess.class,"teamId.key.id"), SearchCondition.NOT_IN, new SubSelectExpression(teamQuery)), new int[] { 0 });

	       return qs;
		   
	     case 15:
		       // processes whose template no longer exists
		       wfProcessQueueQSIdx = qs.appendClassList(WfProcess.class, false);
		       qs.appendSelect(new ClassAttribute(WfProcess.class, "thePersistInfo.theObjectIdentifier.id"), new int[] { wfProcessQueueQSIdx }, false);

		       if( (containersArray.length != 0) )
		       {
		         ClassAttribute ca = new ClassAttribute(WfProcess.class, "containerReference.key.id");
		         qs.appendWhere(new SearchCondition(ca, "IN", new ArrayExpression(containersArray)), new int[] { 0 });
		         qs.appendAnd();
		       }

		     QuerySpec templateQuery = new QuerySpec();
			 int templateQSIdx = templateQuery.appendClassList(WfProcessTemplate.class, false);
			 templateQuery.appendSelect(new ClassAttribute(WfProcessTemplate.class, "thePersistInfo.theObjectIdentifier.id"), new int[] { templateQSIdx }, false);

			 // Option 15 selects processes whose template key is not among the ids of existing
			 // WfProcessTemplate objects.
			 qs.appendWhere(new SearchCondition(new ClassAttribute(WfProcess.class,"template.key.id"), SearchCondition.NOT_IN, new SubSelectExpression(templateQuery)), new int[] { 0 });

		     return qs;		       
		       
	     case 18:
	       // processes with work items not linked to any assignment
	       try
	       {
	       // Option 18 nests two subqueries: work items whose id is not role B of any
	       // WorkItemLink, then the source ids of those items, then the parent processes of the
	       // assigned activities among those sources.
	       int wfActivityQSIdx = qs.appendClassList(WfAssignedActivity.class, false);

	       qs.appendSelect(new ClassAttribute(WfAssignedActivity.class, "parentProcessRef.key.id"), new int[] { wfActivityQSIdx }, false);

	       // Distinct, so a process with several such work items appears once.
	       qs.setDistinct(true);

	       if( (containersArray.length != 0) )
	       {
	         ClassAttribute ca0 = new ClassAttribute(WfAssignedActivity.class, "containerReference.key.id");
	         qs.appendWhere(new SearchCondition(ca0, "IN", new ArrayExpression(containersArray)), new int[] { 0 });
	         qs.appendAnd();
	       }

	       QuerySpec internalQuery = new QuerySpec();

	       int workItemLinkQSIdx = internalQuery.appendClassList(WorkItemLink.class, false);
	       internalQuery.appendSelect(new ClassAttribute(WorkItemLink.class, "roleBObjectRef.key.id"), new int[] { workItemLinkQSIdx }, false);

	       QuerySpec superQuery = new QuerySpec();
	       int superQuerySeIdx = superQuery.appendClassList(WorkItem.class, false);
	       superQuery.appendSelect(new ClassAttribute(WorkItem.class, "source.key.id"), new int[] { superQuerySeIdx }, false);

	       superQuery.appendWhere(new SearchCondition(new ClassAttribute(WorkItem.class, "thePersistInfo.theObjectIdentifier.id"), SearchCondition.NOT_IN, new SubSelectExpression(internalQuery)), new int[] { 0 });

	       qs.appendWhere(new SearchCondition(new ClassAttribute(WfAssignedActivity.class, "thePersistInfo.theObjectIdentifier.id"), SearchCondition.IN, new SubSelectExpression(superQuery)), new int[] { 0 });

	       break;
	       }
	       catch( WTPropertyVetoException e )
	       {
	         // A veto from setDistinct is printed, and the query built up to that point is
	         // returned.
	         e.printStackTrace();
	         break;
	       }

	     case 23:
	       // processes with open synchronization robots
	       try
	       {
	        	 int wfProcessBlockSyncSubQSIdx = qs.appendClassList(WfSynchRobot.class, false);
	        	 qs.appendSelect(new ClassAttribute(WfSynchRobot.class, "parentProcessRef.key.id"), new int[] { wfProcessBlockSyncSubQSIdx }, false);
	        	 qs.setDistinct(true);

	        	 if( (containersArray.length != 0) )
	        	 {
	        		 ClassAttribute ca1 = new ClassAttribute(WfSynchRobot.class, "containerReference.key.id");
	        		 qs.appendWhere(new SearchCondition(ca1, "IN", new ArrayExpression(containersArray)), new int[] { 0 });
	        		 qs.appendAnd();
	        	 }

	        	 // LIKE %OPEN% matches every state name containing OPEN, for example OPEN_RUNNING
	        	 // as well as the suspended OPEN_NOT_RUNNING states.
	        	 qs.appendWhere(new SearchCondition(WfSynchRobot.class, "state", SearchCondition.LIKE, "%OPEN%" ));
	        	 break;
	       }
	       catch( WTPropertyVetoException e )
	       {
	         e.printStackTrace();
	         break;
	       }

	     default:
	       break;
	     }

	     return qs;
	   }

	   /**
	    * Build the SQL statement for the filter option
	    * 
	    * @param filterOption
	    * @param container
	    * @return
	    */
	  public String getSQLQuery( Integer filterOption, WTContainerRef container )
	     throws WTException
	   {
	     // Text forms of the getQuerySpec filters for options 14, 15, 18 and 23, with the
	     // container list from getAllContinersString inserted; other options return null.
	     String result = null;
	     String containers = getAllContinersString( container, true);

	     switch( filterOption.intValue() )
	     {
	     case 14:
	       result = "select idA2A2 from WfProcess where (idA3containerReference in "+containers+") and (idA3teamId not in (select idA2A2 from Team))";
	       break;
	     case 15:
	       result = "select idA2A2 from WfProcess where (idA3containerReference in "+containers+") and (idA3A5 not in (select idA2A2 from WfProcessTemplate))";
	       break;
	     case 18:
	       result = "select distinct(idA3parentProcessRef) from WfAssignedActivity where (idA3containerReference in "+containers+") and idA2A2 in (select idA3A4 from WorkItem where idA2A2 not in (select idA3B5 from WorkItemLink))";
	       break;
	     case 23:
	       result = "select distinct(idA3parentProcessRef) from WfSynchRobot where (idA3containerReference in "+containers+") and state like '%OPEN%'";
	       break;
	     default:
	       break;
	     }

	     return result;
	   }

	   
	   private String getAllContinersString( WTContainerRef container, boolean fetchChilds )
		       throws WTException
		   {
		     // Same container set as getAllContainers, rendered as an SQL list: ids 5 and 7 give
		     // "( 5, 7 ) ". A separator goes before every id after the first, and the order
		     // follows the HashSet.
		     HashSet<WTContainerRef> containers = new HashSet<WTContainerRef>();
		     Vector v = new Vector();

		     WTContainerRef loginUserOrg = container;
		     containers.add(loginUserOrg);
		     if (fetchChilds)
		     {
		       WTContainer c = (WTContainer)loginUserOrg.getObject();
		       if ((c instanceof ExchangeContainer))
		       {
		         v.addAll(getOrgContainersOfSite(loginUserOrg));
		       }
		       else if ((c instanceof OrgContainer))
		       {
		         v.addAll(getContainersOfOrg(loginUserOrg));
		       }
		       containers.addAll(v);
		     }

		     long containersOids[] = new long[containers.size()];
		     Iterator constIterator = containers.iterator();
		     int i = 0;
			  StringBuffer sb = new StringBuffer("( ");

		     for (; constIterator.hasNext(); i++)
		     {
		       WTContainerRef cntnr = (WTContainerRef)constIterator.next();
		       containersOids[i] = ((ObjectIdentifier)cntnr.getKey()).getId();
			   	if(i>0){
			   		sb.append(", ");
			   	}
				sb.append(String.valueOf(containersOids[i]));

		     }
			sb.append(" ) ");
		     return sb.toString();
		   }
	   private long[] getAllContiners( WTContainerRef container, boolean fetchChilds )
		       throws WTException
		   {
		     // Same container set as getAllContainers, returned as a long[] for ArrayExpression
		     // conditions.
		     HashSet<WTContainerRef> containers = new HashSet<WTContainerRef>();
		     Vector v = new Vector();

		     WTContainerRef loginUserOrg = container;
		     containers.add(loginUserOrg);
		     if (fetchChilds)
		     {
		       WTContainer c = (WTContainer)loginUserOrg.getObject();
		       if ((c instanceof ExchangeContainer))
		       {
		         v.addAll(getOrgContainersOfSite(loginUserOrg));
		       }
		       else if ((c instanceof OrgContainer))
		       {
		         v.addAll(getContainersOfOrg(loginUserOrg));
		       }
		       containers.addAll(v);
		     }

		     long containersOids[] = new long[containers.size()];
		     Iterator constIterator = containers.iterator();
		     int i = 0;

		     for (; constIterator.hasNext(); i++)
		     {
		       WTContainerRef cntnr = (WTContainerRef)constIterator.next();
		       containersOids[i] = ((ObjectIdentifier)cntnr.getKey()).getId();
		     }

		     return containersOids;
		   }
	   
	   public List<Long> convertToList(WTResultSet rs)
	   {
	     // Reads IDA2A2 from each row. An SQLException ends the loop and is printed, and the ids
	     // read so far are returned.
	     List<Long> result = new ArrayList<Long>();
	     try
	     {
	       while (rs.next()) {
	         result.add(rs.getLong("IDA2A2"));
	       }
	     }
	     catch( SQLException sqlException )
	     {
	       sqlException.printStackTrace();
	     }
	     return result;
	   }

	   public Object getWfProcess( long rid )
	   {
	     // Resolves rid first as a WfProcess id, returning the process or, if the object is
	     // something else, the reference itself. When that throws, rid is retried as a WfBlock id
	     // and the block's parent process is returned. If both attempts throw, the last reference
	     // that was built is returned.
	     ObjectReference baseobjref = null;
	     try
	     {
	       baseobjref = ObjectReference.newObjectReference(new ObjectIdentifier(WfProcess.class, rid));
	       if (baseobjref.getObject() instanceof WfProcess )
	         return (WfProcess)baseobjref.getObject();
	       else
	         return baseobjref;
	     }
	     catch( Exception e )
	     {
	       try
	       {
	         baseobjref = ObjectReference.newObjectReference(new ObjectIdentifier(WfBlock.class, rid));
	         if (baseobjref.getObject() instanceof WfBlock )
	           return ((WfBlock)baseobjref.getObject()).getParentProcess();
	         else
	           return baseobjref;
	       }
	       catch( Exception e2 )
	       {
	         e2.printStackTrace();
	       }
	     }
	     return baseobjref;
	   }
	   
	   /**
	    * Get the ids of the processes in the containers having activities
	    * matching the filter option
	    * 
	    * @param filterOption
	    * @param container
	    * @return
	    */
	   @Override
	   public List<Long> getProcessIdsForNodesForStateFilter( Integer filterOption, WTContainerRef container )
	   {

	     if( logger.isDebugEnabled() )
	         logger.debug("getProcessIdsForNodesForStateFilter IN");

	     // Finds the distinct parent process ids of activities in the container tree that meet the
	     // option: 16 is aborted, 22 is at least 500 updates, 24 is a suspended state, and 21
	     // delegates to getProcessIdsForOverdueTasks. Any failure is printed and returns null,
	     // which getProcessHealthStatus treats as no match.
	     List<Long> processIds = new ArrayList<Long>();
	     int wfActivityQSIdx;
		try {
			long[] containersVector = getAllContiners(container, true);

		     QuerySpec qs = new QuerySpec();
		     wfActivityQSIdx = qs.appendClassList(WfActivity.class, false);
		     
		     qs.appendSelect(new ClassAttribute(WfActivity.class, "parentProcessRef.key.id"), new int[] { wfActivityQSIdx }, false);
		     
		     switch( filterOption.intValue() )
		     {
			     case 16:
			    	 qs.appendWhere(new SearchCondition(WfActivity.class, "state", SearchCondition.EQUAL, "CLOSED_ABORTED"), new int[] { wfActivityQSIdx });
					 break;
					 
			     case 21:
					 return getProcessIdsForOverdueTasks(containersVector);
					 
			     case 22:
					qs.appendWhere(new SearchCondition(WfActivity.class, "thePersistInfo.updateCount", SearchCondition.GREATER_THAN_OR_EQUAL, 500 ), new int[] { wfActivityQSIdx });
					break;
						 
			     case 24:
						ClassAttribute ca2 = new ClassAttribute(WfActivity.class, "state");
						qs.appendWhere(new SearchCondition(ca2, "IN",
								new ArrayExpression( WfProcessAdminConstants.WFPROCESS_SUSPENDED_STATES )),
								new int[] { wfActivityQSIdx });
						break;

			     default:
						break;
			}
					 
			// The container condition is appended after the option's own condition.
			qs.appendAnd();
			ClassAttribute ca = new ClassAttribute(WfActivity.class, "containerReference.key.id");
			qs.appendWhere(new SearchCondition(ca, "IN", new ArrayExpression(containersVector)), new int[] { 0 });
			QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);

			if( logger.isDebugEnabled() ) {
				logger.debug("QS = "+qs);
				logger.debug("result size = "+qr.size());
				}	      

		     Long processId = null;
		     while (qr.hasMoreElements()) {
			       Object aa[] = (Object[]) qr.nextElement();
			       processId = Long.parseLong(aa[0].toString());
			       // Duplicates are removed with contains, so a process with many matching
			       // activities is listed once.
			       if( !processIds.contains(processId) )
			       processIds.add( processId );
			     }
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally{
	         if( logger.isDebugEnabled() ) 
	    	 	 logger.debug("getProcessIdsForNodesForStateFilter OUT");
		}
		  return processIds;
	   }
	   
	   /**
	    * Get the id of the process if it has activities matching the filter
	    * option
	    * 
	    * @param filterOption
	    * @param containerId
	    * @return
	    */
	   public List<Long> getProcessIdsForNodesForStateFilter( Integer filterOption, long containerId )
	   {

	     if( logger.isDebugEnabled() )
	         logger.debug("getProcessIdsForNodesForStateFilter IN");

	     // Same option conditions, but limited to activities whose parent is containerId, so the
	     // result is either [containerId] or empty; getProcessHealthStatus uses it as a yes-or-no
	     // answer per process.
	     List<Long> processIds = new ArrayList<Long>();
	     int wfActivityQSIdx;
		try {

		     QuerySpec qs = new QuerySpec();
		     wfActivityQSIdx = qs.appendClassList(WfActivity.class, false);
		     
		     qs.appendSelect(new ClassAttribute(WfActivity.class, "parentProcessRef.key.id"), new int[] { wfActivityQSIdx }, false);
		     
		     switch( filterOption.intValue() )
		     {
			     case 16:
			    	 qs.appendWhere(new SearchCondition(WfActivity.class, "state", SearchCondition.EQUAL, "CLOSED_ABORTED"), new int[] { wfActivityQSIdx });
					 break;
					 
			     case 21:
					 return getProcessIdsForOverdueTasks(containerId);
					 
			     case 22:
					qs.appendWhere(new SearchCondition(WfActivity.class, "thePersistInfo.updateCount", SearchCondition.GREATER_THAN_OR_EQUAL, 500 ), new int[] { wfActivityQSIdx });
					break;
						 
			     case 24:
						ClassAttribute ca2 = new ClassAttribute(WfActivity.class, "state");
						qs.appendWhere(new SearchCondition(ca2, "IN",
								new ArrayExpression( WfProcessAdminConstants.WFPROCESS_SUSPENDED_STATES )),
								new int[] { wfActivityQSIdx });
						break;

			     default:
						break;
			}
					 
			qs.appendAnd();
			// A one-element array, so the IN list matches exactly this parent.
			long[] medeaSetVector = new long[1];
			medeaSetVector[0] = containerId;
		     ClassAttribute ca = new ClassAttribute(WfActivity.class, "parentProcessRef.key.id");
			qs.appendWhere(new SearchCondition(ca, "IN", new ArrayExpression(medeaSetVector)), new int[0]);
			QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);

			if( logger.isDebugEnabled() ) {
				logger.debug("QS = "+qs);
				logger.debug("result size = "+qr.size());
				}	      

			Long processId = null;
		     while (qr.hasMoreElements()) {
			       Object aa[] = (Object[]) qr.nextElement();
			       processId = Long.parseLong(aa[0].toString());
			       if( !processIds.contains(processId) )
			       processIds.add( processId );
			     }
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally{
	         if( logger.isDebugEnabled() ) 
	    	 	 logger.debug("getProcessIdsForNodesForStateFilter OUT");
		}
		  return processIds;
	   }

	   public List<Long> getProcessIdsForOverdueTasks( long[] oids )
	   {

	     if( logger.isDebugEnabled() )
	         logger.debug("getProcessIdsForOverdueTasks IN");

	     // Returns the parent process ids of assigned activities in the given containers whose
	     // deadline is before the current time. The clock is read when the query is built, so
	     // repeated calls can give different results. A failure returns null.
	     List<Long> processIds = new ArrayList<Long>();
	     int wfAssignedActivityQSIdx;
	     try
	     {
	       QuerySpec qs = new QuerySpec();
	       wfAssignedActivityQSIdx = qs.appendClassList(WfAssignedActivity.class, false);

	       qs.appendSelect(new ClassAttribute(WfAssignedActivity.class, "parentProcessRef.key.id"), new int[] { wfAssignedActivityQSIdx }, false);

	       qs.appendWhere(new SearchCondition(WfAssignedActivity.class, "deadline", SearchCondition.LESS_THAN, new Timestamp(System.currentTimeMillis())), new int[] { wfAssignedActivityQSIdx });

	       qs.appendAnd();

	       ClassAttribute ca = new ClassAttribute(WfAssignedActivity.class, "containerReference.key.id");
	       qs.appendWhere(new SearchCondition(ca, "IN", new ArrayExpression(oids)), new int[] { 0 });
	       QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);

	       Long processId = null;
	       while (qr.hasMoreElements()) {
		       Object aa[] = (Object[]) qr.nextElement();
		       processId = Long.parseLong(aa[0].toString());
		       if( !processIds.contains(processId) )
		       processIds.add( processId );
		     }
	     }
	     catch( Exception e )
	     {
	       e.printStackTrace();
	       return null;
	     }
	     finally
	     {
	         if( logger.isDebugEnabled() )
	    	 	 logger.debug("getProcessIdsForOverdueTasks OUT");
	     }
	     return processIds;
	   }
	   
	   public List<Long> getProcessIdsForOverdueTasks( long oid )
	   {

	     if( logger.isDebugEnabled() )
	         logger.debug("getProcessIdsForOverdueTasks IN");

	     // Same overdue test, restricted to activities whose parent is oid; the result is [oid] or
	     // empty.
	     List<Long> processIds = new ArrayList<Long>();
	     int wfAssignedActivityQSIdx;
	     try
	     {
	       QuerySpec qs = new QuerySpec();
	       wfAssignedActivityQSIdx = qs.appendClassList(WfAssignedActivity.class, false);

	       qs.appendSelect(new ClassAttribute(WfAssignedActivity.class, "parentProcessRef.key.id"), new int[] { wfAssignedActivityQSIdx }, false);

	       qs.appendWhere(new SearchCondition(WfAssignedActivity.class, "deadline", SearchCondition.LESS_THAN, new Timestamp(System.currentTimeMillis())), new int[] { wfAssignedActivityQSIdx });

	       qs.appendAnd();

			long[] medeaSetVector = new long[1];
			medeaSetVector[0] = oid;
		     ClassAttribute ca = new ClassAttribute(WfAssignedActivity.class, "parentProcessRef.key.id");
			qs.appendWhere(new SearchCondition(ca, "IN", new ArrayExpression(medeaSetVector)), new int[0]);
	       
	       QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);

	       Long processId = null;
	       while (qr.hasMoreElements()) {
		       Object aa[] = (Object[]) qr.nextElement();
		       processId = Long.parseLong(aa[0].toString());
		       if( !processIds.contains(processId) )
		       processIds.add( processId );
		     }
	     }
	     catch( Exception e )
	     {
	       e.printStackTrace();
	       return null;
	     }
	     finally
	     {
	         if( logger.isDebugEnabled() )
	    	 	 logger.debug("getProcessIdsForOverdueTasks OUT");
	     }
	     return processIds;
	   }
	   
	   
	   @Override
	   public List<Long> getProcessIdsForTerminatedWithRunningNodes( Object[] oids )
	   {

	     if( logger.isDebugEnabled() )
	         logger.debug("getProcessIdsForTerminatedWithRunningNodes IN");

	     // Returns the ids among oids that have at least one activity in OPEN_RUNNING. The
	     // parent's own state is not tested here; getProcessHealthStatus calls this only after
	     // finding the container terminated. A failure returns null.
	     List<Long> processIds = new ArrayList<Long>();
	     try
	     {
	       QuerySpec qs = new QuerySpec();
	       int wfActivityQSIdx = qs.appendClassList(WfActivity.class, false);

	       qs.appendSelect(new ClassAttribute(WfActivity.class, "parentProcessRef.key.id"), new int[] { wfActivityQSIdx }, false);

	       ClassAttribute ca = new ClassAttribute(WfActivity.class, "parentProcessRef.key.id");
	       qs.appendWhere(new SearchCondition(ca, "IN", new ArrayExpression(oids)), new int[0]);

	       qs.appendAnd();
	       
	       qs.appendWhere(new SearchCondition(WfActivity.class, "state", SearchCondition.EQUAL, "OPEN_RUNNING"), new int[] { wfActivityQSIdx });
	       QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);

	       Long processId = null;
	       while (qr.hasMoreElements()) {
		       Object aa[] = (Object[]) qr.nextElement();
		       processId = Long.parseLong(aa[0].toString());
		       if( !processIds.contains(processId) )
		    	   processIds.add( processId );
		     }
	       
	     }
	     catch(Exception e )
	     {
	       e.printStackTrace();
	       return null;
	     }
	     finally
	     {
	         if( logger.isDebugEnabled() )
	    	 	 logger.debug("getProcessIdsForTerminatedWithRunningNodes OUT");
	     }
	     return processIds;
	   }


	   @Override
	   public List<Object> getStalledProcesses()
	   {
	     if( logger.isDebugEnabled() ) {
	    	 logger.debug("getStalledProcessIds IN ");
	     	}

	     // Gathers the objects referenced by queue entries whose status code and target class are
	     // in the stalled lists, across all containers, and caches the list under key 12 until
	     // clearWfWorkflowStatusCache removes it.
	     List<Object> processes = new ArrayList<Object>();
	     ReferenceFactory rf = null;
	     SessionContext preSession = SessionContext.newContext();

	     try
	     {
	       // Switches to administrator before reading queue entries; the finally block restores
	       // the context saved in preSession on every exit, including the cached early return.
	       SessionHelper.manager.setAdministrator();
			ArrayList cachedList = (ArrayList) getWfWorkflowProcessSearchCache()
					.get(12);
			// A cached list is returned as is, the same instance that other callers receive.
			if (cachedList != null) {
				return cachedList;
			}

		   	QuerySpec qs = new QuerySpec(WtQueueEntry.class);
		   
			ClassAttribute stateCA = new ClassAttribute(WtQueueEntry.class, "statusInfo.code");
			qs.appendWhere(new SearchCondition(stateCA,"IN",new ArrayExpression(WfProcessAdminConstants.WFPROCESS_STALLED_STATES)),new int[0]);
			qs.appendAnd();

			ClassAttribute targetClassCA = new ClassAttribute(WtQueueEntry.class, "targetClass");
			qs.appendWhere(new SearchCondition(targetClassCA,"IN",new ArrayExpression(WfProcessAdminConstants.WFPROCESS_STALLED_TARGET_CLASSES)),new int[0]);
											
			QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
			
			rf = new ReferenceFactory();
		    while (qr.hasMoreElements()) {
			   // Only the first argument that QueueHyperLinker resolves to a non-null object is
			   // used, through its string form as a reference. An exception on an argument is
			   // printed and stops the scan of that entry, which then adds nothing.
			   Iterator objsItr = ((WtQueueEntry)qr.nextElement()).getArgs().iterator();

				   // take the first argument of the queue entry that references an object
				   QueueHyperLinker qh = new QueueHyperLinker();

				   while( objsItr.hasNext() )
				   {
				     try
				     {
				       Object linkerObj = qh.checkQueueEntryArg(objsItr.next());
				       if( linkerObj != null )
				       {
				         processes.add( rf.getReference(linkerObj.toString()).getObject() );
				         break;
				       }
				     }
				     catch( Exception e )
				     {
				       e.printStackTrace();
				       break;
				     }
				   }
		   }
		    // Stored only after a complete pass; if an exception escapes, the method returns null
		    // and nothing is cached under key 12.
		    getWfWorkflowProcessSearchCache().put(
					12, processes);
		 }
	     catch( Exception e )
	     {
	       e.printStackTrace();
	       return null;
	     }
	     finally
	     {
	         SessionContext.setContext( preSession );

	         if( logger.isDebugEnabled() )
			 	 logger.debug("getStalledProcessIds OUT");
	     }
	     return processes;
	   }
}
