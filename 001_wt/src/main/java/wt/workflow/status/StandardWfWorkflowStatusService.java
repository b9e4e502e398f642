/*
 * Finds workflow processes under a container tree, tests them against named health conditions, and
 * reports health as a code and as localized text. getProcesseses turns search parameters into one
 * query over WfProcess restricted to a set of container ids. filterProcesses then passes each
 * process to isProcessMatchFilter, which evaluates one named condition, after first checking the
 * child processes reached through requester activities. getProcessHealthStatus reuses that
 * filtering for every error name and then every warning name, yielding 3, 2 or 1, and
 * getProcessManagerHealthStatus turns the matches into comma-separated messages. Orphaned work
 * items are those sourced from an activity but not linked from any of its assignments.
 */
package wt.workflow.status;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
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
import wt.method.MethodServerException;
import wt.org.WTUser;
import wt.pdmlink.PDMLinkProduct;
import wt.pds.StatementSpec;
import wt.projmgmt.admin.Project2;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.queue.WtQueue;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.util.WTException;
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
 * This class provides default implementations for methods that return
 * WfProcess objcts based
 * on filtering or reporting criteria.
 */
public class StandardWfWorkflowStatusService extends StandardManager implements WfWorkflowStatusService, Serializable
{
	private final static String CLASSNAME = StandardWfWorkflowStatusService.class.getName();
	/**
	 * Trace output covers query building and component assembly; debug output covers work item
	 * lookups, orphan cleanup and cache creation failures.
	 */
	private final static Logger logger = LogR.getLogger("wt.workflow.status");

	/**
	 * Static, so one search cache is shared by every instance; it is created lazily by
	 * getWfWorkflowProcessSearchCache, and clearWfWorkflowStatusCache removes entries from it.
	 */
	private static WfWorkflowProcessSearchCache processSearchCache = null;

	/**
	 * Static child-process cache, created lazily by getWfWorkflowProcessChildCache and emptied per
	 * object by clearWfWorkflowStatusChildCache.
	 */
	private static WfWorkflowProcessChildSearchCache processChildCache = null;

	private static final boolean useCache = false;

	/**
	 * Returns a new instance with no further setup; the locale field stays null until hasErrors or
	 * hasWarnings runs on it.
	 */
	public static StandardWfWorkflowStatusService newStandardWfWorkflowStatusService() throws WTException
	{
		StandardWfWorkflowStatusService instance = new StandardWfWorkflowStatusService();
		return instance;
	}

	/**
	 * Builds one QuerySpec over WfProcess from the map: the container id IN list, then optional
	 * AND-ed clauses for template, business object, creator, state group and creation or
	 * modification time. FILTER_OPTION must be present because toString is called on it, and
	 * EXCLUDE_CLOSED must be present unless the filter is PROC_WITH_ERROR or ALL. Only the
	 * database query is applied here; the health conditions named by FILTER_OPTION are left to
	 * filterProcesses.
	 */
	public List<Object> getProcesseses(WTContainerRef containerRef, HashMap<Object, Object> parameters, boolean isIncludeSubProcesses) throws WTException
	{
		if (logger.isTraceEnabled())
			logger.trace("=> StandardWfWorkflowStatusService.getProcesses( WTContainerRef, HashMap, boolean ) - IN: ");

		List<Object> list = new ArrayList<Object>();

		// The flag only widens the container set (a site to its organizations and their products,
		// projects and libraries; an organization to its products, projects and libraries); it
		// adds no child processes by itself.
		long[] containerref = getAllContiners(containerRef, isIncludeSubProcesses);

		QuerySpec spec = new QuerySpec(WfProcess.class);

		if (containerref.length != 0)
		{
			// The index 0 in each int[] refers to WfProcess, the only class in this spec, so every
			// condition below targets the process row.
			ClassAttribute ca = new wt.query.ClassAttribute(WfProcess.class, "containerReference.key.id");
			spec.appendWhere(new SearchCondition(ca, "IN",
					new ArrayExpression(containerref)),
					new int[] { 0 });

			WfProcessTemplate template = null;
			// A template is used only when the value is a WfProcessTemplate; anything else,
			// including null from the criteria wrapper, leaves the template unconstrained.
			if (parameters.containsKey("SEARCH_ON_PROCESSTEMPLATE") && parameters.get("SEARCH_ON_PROCESSTEMPLATE") instanceof WfProcessTemplate)
			{
				template = (WfProcessTemplate) parameters.get("SEARCH_ON_PROCESSTEMPLATE");
			}
			if (template != null)
			{
				spec.appendAnd();
				spec.appendWhere(new SearchCondition(WfProcess.class, "template.key",

						"=", getOid(template)), new int[] { 0 });

			}

			String pbrReference = null;
			if (parameters.containsKey("SEARCH_ON_PBO"))
			{
				pbrReference = (String) parameters.get("SEARCH_ON_PBO");
			}
			// The business object clause is wrapped in parentheses so its inner OR stays inside
			// the surrounding AND chain; an empty string is treated the same as an absent key.
			if ((pbrReference != null) && !pbrReference.equals(""))
			{
				spec.appendAnd();
				String pbrRef = pbrReference;
				spec.appendOpenParen();
				// If the reference resolves to a Versioned object, a second reference string built
				// from its class name and branch identifier is OR-ed in, so processes stored
				// against that branch form also match; if resolution throws, only the exact string
				// comparison below remains.
				try
				{
					WTReference obj = new ReferenceFactory().getReference(pbrReference);
					Persistable pbo = obj.getObject();
					if (pbo instanceof Versioned)
					{
						String versionedRef = "VR:" + pbo.getClass().getName();
						versionedRef = versionedRef + ":" + ((Versioned) pbo).getBranchIdentifier();
						spec.appendWhere(new SearchCondition(WfProcess.class, "businessObjReference", "=", versionedRef), new int[] { 0 });
						spec.appendOr();
					}
				}
				catch (Exception e)
				{ }

				// This exact comparison is always present inside the parentheses and completes the
				// OR opened above when the object was versioned.
				spec.appendWhere(new SearchCondition(WfProcess.class, "businessObjReference", "=", pbrRef), new int[] { 0 });
				spec.appendCloseParen();
			}

			String creatorName = null;
			if (parameters.containsKey("SEARCH_ON_USER"))
			{
				creatorName = (String) parameters.get("SEARCH_ON_USER");
			}
			// Each user with this name returned by the lookup adds its own AND-ed condition on
			// creator.key.
			if ((creatorName != null) && !creatorName.equals(""))
			{
				QuerySpec searchUserSpec = new QuerySpec(WTUser.class);
				searchUserSpec.appendWhere(new SearchCondition(WTUser.class, "name", "=", creatorName), new int[] { 0 });
				QueryResult qr_users = PersistenceHelper.manager.find((StatementSpec) searchUserSpec);
				while (qr_users.hasMoreElements())
				{
					Persistable userPer = (Persistable) qr_users.nextElement();
					spec.appendAnd();
					spec.appendOpenParen();

					spec.appendWhere(new SearchCondition(WfProcess.class, "creator.key", "IN", getOid(userPer)), new int[] { 0 });
					spec.appendCloseParen();
				}
			}

			// For PROC_WITH_ERROR and ALL the closed states stay in the query even when
			// EXCLUDE_CLOSED is set, because filterProcesses later decides which closed processes
			// to keep.
			boolean enableClosedFilter = false;
			if (parameters.get("FILTER_OPTION").toString().equalsIgnoreCase("PROC_WITH_ERROR") || parameters.get("FILTER_OPTION").toString().equalsIgnoreCase("ALL"))
			{
				enableClosedFilter = false;
			}
			else
			{
				enableClosedFilter = Boolean.parseBoolean(parameters.get("EXCLUDE_CLOSED").toString());
			}

			String state = null;
			if (parameters.containsKey("SEARCH_ON_STATE"))
			{
				state = (String) parameters.get("SEARCH_ON_STATE");
			}
			// The state conditions are OR-ed inside one pair of parentheses, and each later block
			// prepends OR only when an earlier block has already written a condition. For CLOSED
			// the group is CLOSED_ABORTED OR CLOSED OR CLOSED_COMPLETED OR
			// CLOSED_COMPLETED_EXECUTED OR CLOSED_COMPLETED_NOT_EXECUTED OR CLOSED_TERMINATED. For
			// ALL with enableClosedFilter true only the four open and three suspended states
			// remain.
			if ((state != null) && !state.equals(""))
			{
				spec.appendAnd();
				spec.appendOpenParen();
				if (state.equals("OPEN_RUNNING") || state.equals("ALL"))
				{
					spec.appendWhere(new SearchCondition(WfProcess.class, "state", "=", WfState.OPEN_RUNNING),
							new int[] { 0 });
					spec.appendOr();
					spec.appendWhere(new SearchCondition(WfProcess.class, "state", "=", WfState.OPEN_NOT_RUNNING),
							new int[] { 0 });
					spec.appendOr();
					spec.appendWhere(new SearchCondition(WfProcess.class, "state", "=", WfState.OPEN_NOT_RUNNING_NOT_STARTED),
							new int[] { 0 });
					spec.appendOr();
					spec.appendWhere(new SearchCondition(WfProcess.class, "state", "=", WfState.OPEN),
							new int[] { 0 });
				}
				if (state.equals("SUSPENDED") || state.equals("ALL"))
				{
					if (state.equals("ALL"))
					{
						spec.appendOr();
					}
					spec.appendWhere(new SearchCondition(WfProcess.class, "state", "=", WfState.OPEN_NOT_RUNNING_SUSPENDED),
							new int[] { 0 });
					spec.appendOr();
					spec.appendWhere(new SearchCondition(WfProcess.class, "state", "=", WfState.OPEN_NOT_RUNNING_SUSPENDED_DISABLED),
							new int[] { 0 });
					spec.appendOr();
					spec.appendWhere(new SearchCondition(WfProcess.class, "state", "=", WfState.OPEN_NOT_RUNNING_SUSPENDED_INTERMITTED),
							new int[] { 0 });

				}
				// ABORTED alone yields only CLOSED_ABORTED; CLOSED_EXECUTED alone yields the four
				// completed states, and CLOSED_TERMINATED alone yields only the terminated state,
				// each without a leading OR.
				if (state.equals("ABORTED") || state.equals("CLOSED") || (state.equals("ALL") && !enableClosedFilter))
				{
					if (state.equals("ALL"))
					{
						spec.appendOr();
					}
					spec.appendWhere(new SearchCondition(WfProcess.class, "state", "=", WfState.CLOSED_ABORTED),
							new int[] { 0 });
				}
				if (state.equals("CLOSED_EXECUTED") || state.equals("CLOSED") || (state.equals("ALL") && !enableClosedFilter))
				{
					if (state.equals("ALL") || state.equals("CLOSED"))
					{
						spec.appendOr();
					}
					spec.appendWhere(new SearchCondition(WfProcess.class, "state", "=", WfState.CLOSED), new int[] { 0 });
					spec.appendOr();
					spec.appendWhere(new SearchCondition(WfProcess.class, "state", "=", WfState.CLOSED_COMPLETED), new int[] { 0 });
					spec.appendOr();
					spec.appendWhere(new SearchCondition(WfProcess.class, "state", "=", WfState.CLOSED_COMPLETED_EXECUTED),
							new int[] { 0 });
					spec.appendOr();
					spec.appendWhere(new SearchCondition(WfProcess.class, "state", "=", WfState.CLOSED_COMPLETED_NOT_EXECUTED), new int[] { 0 });
				}

				if (state.equals("CLOSED_TERMINATED") || state.equals("CLOSED") || (state.equals("ALL") && !enableClosedFilter))
				{
					if (state.equals("ALL") || state.equals("CLOSED"))
					{
						spec.appendOr();
					}
					spec.appendWhere(new SearchCondition(WfProcess.class, "state", "=", WfState.CLOSED_TERMINATED), new int[] { 0 });
				}

				spec.appendCloseParen();
			}

			// Each time bound is applied only when its value is a Timestamp. The from and to
			// bounds are inclusive limits on the creation stamp, and the modified bound is an
			// inclusive lower limit on the modify stamp.
			Timestamp initiatedFrom = null;
			if (parameters.containsKey("SEARCH_ON_INITIATEDFROM") && parameters.get("SEARCH_ON_INITIATEDFROM") instanceof Timestamp)
			{
				initiatedFrom = (Timestamp) parameters.get("SEARCH_ON_INITIATEDFROM");
			}

			Timestamp initiatedTo = null;
			if (parameters.containsKey("SEARCH_ON_INITIATEDTO") && parameters.get("SEARCH_ON_INITIATEDTO") instanceof Timestamp)
			{
				initiatedTo = (Timestamp) parameters.get("SEARCH_ON_INITIATEDTO");
			}

			Timestamp lastUpDateTime = null;
			if (parameters.containsKey("SEARCH_ON_MODIFIED") && parameters.get("SEARCH_ON_MODIFIED") instanceof Timestamp)
			{
				lastUpDateTime = (Timestamp) parameters.get("SEARCH_ON_MODIFIED");
			}

			if (initiatedFrom != null)
			{
				spec.appendAnd();
				spec.appendWhere(new SearchCondition(WfProcess.class, "thePersistInfo.createStamp", ">=", initiatedFrom), new int[] { 0 });
			}

			if (initiatedTo != null)
			{
				spec.appendAnd();
				spec.appendWhere(new SearchCondition(WfProcess.class, "thePersistInfo.createStamp", "<=", initiatedTo), new int[] { 0 });
			}

			if (lastUpDateTime != null)
			{
				spec.appendAnd();
				spec.appendWhere(new SearchCondition(WfProcess.class, "thePersistInfo.modifyStamp", ">=", lastUpDateTime), new int[] { 0 });
			}

			if (logger.isTraceEnabled())
			{
				logger.trace("=> StandardWfWorkflowStatusService.getProcesses() ---> Query - " + spec);
				logger.trace("=> StandardWfWorkflowStatusService.getProcesses( WTContainerRef, HashMap,boolean ) - OUT: ");
			}

			// Every row is a WfProcess because the spec selects only that class.
			QueryResult qr_workflows = PersistenceHelper.manager.find((StatementSpec) spec);
			while (qr_workflows.hasMoreElements())
			{
				WfProcess process = (WfProcess) qr_workflows.nextElement();
				list.add(process);

			}

			return list;
		}

		return new ArrayList<Object>();
	}

	/**
	 * Collects the given container reference and, when the flag is set, the containers below it,
	 * then returns their numeric object ids for the IN clause. The HashSet drops duplicate
	 * references, so the array has one slot per distinct reference and its order is unspecified. A
	 * container that is neither an ExchangeContainer nor an OrgContainer contributes only itself.
	 */
	private long[] getAllContiners(WTContainerRef containerRef, boolean isIncludeSubProcesses) throws WTException
	{
		HashSet hs = new HashSet();
		Vector containers = new Vector();
		hs.add(containerRef);
		if (isIncludeSubProcesses)
		{
			// The container is loaded so that its type decides how far to expand.
			WTContainer container = (WTContainer) containerRef.getObject();
			if (container instanceof ExchangeContainer)
			{
				containers = getOrgContainersOfSite(containerRef);
			}
			else if (container instanceof OrgContainer)
			{
				containers = getContainersOfOrg(containerRef);
			}
			hs.addAll(containers);
		}

		long[] containerref = new long[hs.size()];
		Iterator itera = hs.iterator();
		int i = 0;

		while (itera.hasNext())
		{
			WTContainerRef contRef = (WTContainerRef) itera.next();
			ObjectIdentifier oid = (ObjectIdentifier) contRef.getKey();
			containerref[i] = oid.getId();
			i++;
		}
		return containerref;
	}

	/**
	 * Returns references to every OrgContainer whose containerReference is the given site,
	 * followed by the products, projects and libraries of each such organization. A null reference
	 * removes the condition, so all OrgContainers are queried.
	 */
	private Vector getOrgContainersOfSite(WTContainerRef wtRef) throws WTException
	{
		Vector containerListVec = new Vector();
		QuerySpec query = new QuerySpec(OrgContainer.class);
		if (wtRef != null)
		{
			query.appendWhere(new SearchCondition(OrgContainer.class, "containerReference.key", "=", (ObjectIdentifier) wtRef.getKey()), new int[] { 0 });
		}
		QueryResult result = PersistenceHelper.manager.find(query);
		while (result != null && result.hasMoreElements())
		{
			WTContainer containerNew = (WTContainer) result.nextElement();
			WTContainerRef ref = WTContainerRef.newWTContainerRef(containerNew);
			containerListVec.add(ref);
		}
		Vector containerList = new Vector();
		// Child containers go into a separate vector and are appended after the loop, so the loop
		// visits only the organizations and not the containers it finds.
		for (int conCount = 0; conCount < containerListVec.size(); conCount++)
		{
			WTContainerRef containerRef = (WTContainerRef) containerListVec.elementAt(conCount);
			Vector productContainerList = getContainersOfOrg(containerRef);
			containerList.addAll(productContainerList);
		}
		containerListVec.addAll(containerList);
		return containerListVec;
	}

	/**
	 * Runs three queries, for PDMLinkProduct, Project2 and WTLibrary containers whose
	 * containerReference is the given one, and returns their references in that order. Only direct
	 * children are found; containers nested below them are not queried. A null reference drops the
	 * condition from all three queries.
	 */
	private Vector getContainersOfOrg(WTContainerRef containerRef) throws WTException
	{
		Vector containerListVec = new Vector();
		QuerySpec pdmLinkProductQc = new QuerySpec(PDMLinkProduct.class);

		if (containerRef != null)
		{
			pdmLinkProductQc.appendWhere(new SearchCondition(PDMLinkProduct.class, "containerReference.key", "=", (ObjectIdentifier) containerRef.getKey()), new int[] { 0 });
		}
		QueryResult result = PersistenceHelper.manager.find(pdmLinkProductQc);
		while (result != null && result.hasMoreElements())
		{
			WTContainer container = (WTContainer) result.nextElement();
			WTContainerRef ref = WTContainerRef.newWTContainerRef(container);
			containerListVec.add(ref);
		}

		QuerySpec projectQc = new QuerySpec(Project2.class);
		if (containerRef != null)
		{
			projectQc.appendWhere(new SearchCondition(Project2.class, "containerReference.key", "=", (ObjectIdentifier) containerRef.getKey()), new int[] { 0 });
		}
		QueryResult result1 = PersistenceHelper.manager.find(projectQc);
		while (result1 != null && result1.hasMoreElements())
		{
			WTContainer container = (WTContainer) result1.nextElement();
			WTContainerRef ref = WTContainerRef.newWTContainerRef(container);
			containerListVec.add(ref);
		}

		QuerySpec libraryQc = new QuerySpec(WTLibrary.class);
		if (containerRef != null)
		{
			libraryQc.appendWhere(new SearchCondition(WTLibrary.class, "containerReference.key", "=", (ObjectIdentifier) containerRef.getKey()), new int[] { 0 });
		}
		QueryResult result2 = PersistenceHelper.manager.find(libraryQc);
		while (result2 != null && result2.hasMoreElements())
		{
			WTContainer container = (WTContainer) result2.nextElement();
			WTContainerRef ref = WTContainerRef.newWTContainerRef(container);
			containerListVec.add(ref);
		}
		return containerListVec;
	}

	/**
	 * Returns the key of an ObjectReference directly and otherwise asks PersistenceHelper for the
	 * identifier of a Persistable. Null in gives null out, and any other type fails the
	 * Persistable cast with a ClassCastException.
	 */
	private static ObjectIdentifier getOid(Object someObject)
	{
		if (someObject == null)
		{
			return null;
		}

		if (someObject instanceof ObjectReference)
		{
			return (ObjectIdentifier) ((ObjectReference) someObject).getKey();
		}
		else
		{
			return PersistenceHelper.getObjectIdentifier((Persistable) someObject);
		}
	}

	/**
	 * Reports whether any process-related queue of the process holds an entry for the given waiter
	 * (the process itself, an execution object or a connector) with status SEVERE, or failing that
	 * FAILED. Queue names come from the helper service and the first hit returns true. A missing
	 * queue is skipped, and an exception on one queue is traced before the next queue is tried, so
	 * an exception never makes this return true.
	 */
	private boolean isCulpritEntryFound(WfProcess process, WTObject waiter) throws WTException
	{
		String[] processQueueList = WfWorkflowStatusHelper.service.getAllPossibleProcessRelatedQueue();
		for (int j = 0; j < processQueueList.length; j++)
		{
			try
			{
				WtQueue wtQ = WfEngineHelper.service.getProcessQueue(process, processQueueList[j]);

				if (wtQ == null)
				{
					continue;
				}

				boolean isCulpritEntryFound = false;
				Object culpirtPQE = WfEngineHelper.service.getProcessQueueEntry(wtQ, processQueueList[j], waiter, "SEVERE", true);
				if (culpirtPQE != null)
				{
					isCulpritEntryFound = true;
				}
				else
				{
					culpirtPQE = WfEngineHelper.service.getProcessQueueEntry(wtQ, processQueueList[j], waiter, "FAILED", true);
					if (culpirtPQE != null)
					{
						isCulpritEntryFound = true;
					}
				}
				if (isCulpritEntryFound)
					return true;
			}
			catch (Exception e)
			{
				if (logger.isTraceEnabled())
					logger.trace(e.getLocalizedMessage(), e);
			}

		}
		return false;
	}

	/**
	 * Evaluates one named condition against a process or block and returns a list holding proc
	 * when it matches, or an empty list otherwise. Conditions met by the container itself set the
	 * parent flag; conditions met only through a component set the child flag and switch to the
	 * node-level name, for example PROC_OVERDUE_NODE_STATE when OVERDUE matched through an
	 * activity. ALL, null and any unrecognized name fall to the final else and always match.
	 */
	private List<Object> isProcessMatchFilter(WfContainer proc, String filterOption, boolean isIncludeSubProcess) throws WTException
	{
		boolean isParentProcessNeedsToBeCached = false;
		boolean isChildProcessNeedsToBeCached = false;
		String childProcMatchingFilter = filterOption;
		List<Object> arrMatchedProcess = new ArrayList<Object>();

		ReferenceFactory refFac = new ReferenceFactory();

		// invalid process business object reference i.e PBO is deleted!
		if (filterOption != null && filterOption.equals("INVALID_PBO"))
		{
			// A match here means resolving the business object threw; for a WfBlock the parent
			// process's reference is used. A null reference is never resolved and so does not
			// match.
			try
			{
				Object obj = null;
				WfProcess process = null;
				if (proc instanceof WfProcess)
				{
					process = (WfProcess) proc;
				}
				else
				{
					process = (WfProcess) ((WfBlock) proc).getParentProcessReadOnly();
				}
				WTReference pbrReference = process.getBusinessObjectReference(refFac);
				if (pbrReference != null)
					obj = pbrReference.getObject();
			}
			catch (Exception e)
			{
				arrMatchedProcess.add(proc);
				isParentProcessNeedsToBeCached = true;
			}
		}
		else if (filterOption != null && filterOption.equals("PROC_INVALID_TEAM"))
		{
			// A match means loading the team failed; a null team id also matches, because calling
			// getObject on null throws a NullPointerException that this catch takes.
			try
			{
				Object obj = null;
				WTReference teamRef = (WTReference) proc.getTeamId();
				obj = teamRef.getObject();
			}
			catch (Exception e)
			{
				arrMatchedProcess.add(proc);
				isParentProcessNeedsToBeCached = true;
			}
		}
		else if (filterOption != null && filterOption.equals("PROC_INVALID_TEMPLATE"))
		{
			// The same rule applies to the template: a null template reference, or one that cannot
			// be loaded, matches.
			try
			{
				Object obj = null;
				WTReference reference = (WTReference) proc.getTemplate();
				obj = reference.getObject();
			}
			catch (Exception e)
			{
				arrMatchedProcess.add(proc);
				isParentProcessNeedsToBeCached = true;
			}
		}

		else if (filterOption != null && filterOption.equals("STALLED"))
		{
			// First checks the queues for entries against the process itself, then against each
			// execution component including connectors, stopping at the first component with a
			// SEVERE or FAILED entry. For a block, queues are looked up on its parent process.
			WfProcess process = null;

			Object obj = null;
			if (proc instanceof WfProcess)
			{
				process = (WfProcess) proc;
			}
			else
			{
				process = (WfProcess) ((WfBlock) proc).getParentProcessReadOnly();
			}

			boolean isCulpritEntryFound = isCulpritEntryFound(process, (WTObject) process);
			if (isCulpritEntryFound)
			{
				arrMatchedProcess.add(proc);
				isParentProcessNeedsToBeCached = true;
			}

			QueryResult result = getProcessAllExecComponents(proc, true);
			while (result.hasMoreElements())
			{
				obj = result.nextElement();
				if (obj instanceof WfExecutionObject)
				{
					WfExecutionObject waiter = (WfExecutionObject) obj;
					isCulpritEntryFound = isCulpritEntryFound(process, waiter);
				}
				else if (obj instanceof WfConnector)
				{
					WTObject waiter = (WfConnector) obj;
					isCulpritEntryFound = isCulpritEntryFound(process, waiter);
				}
				if (isCulpritEntryFound)
				{
					if (!arrMatchedProcess.contains(proc))
					{
						arrMatchedProcess.add(proc);
						isChildProcessNeedsToBeCached = true;
					}
					break;
				}
			}
		}

		else if (filterOption != null && (filterOption.equals("OVERDUE") || filterOption.equals("PROC_OVERDUE_NODE_STATE")))
		{
			// The container's own overdue flag counts only for OVERDUE. Activities are scanned for
			// PROC_OVERDUE_NODE_STATE, and for OVERDUE only when isIncludeSubProcess is false. The
			// health checks pass true, so there OVERDUE looks at the container alone, while
			// getProcessesesAfterFiltering passes false and also catches an overdue activity.
			if (proc.isOverdue() && filterOption.equals("OVERDUE"))
			{
				arrMatchedProcess.add(proc);
				isParentProcessNeedsToBeCached = true;
			}
			Object obj = null;

			if (filterOption.equals("PROC_OVERDUE_NODE_STATE") || (filterOption.equals("OVERDUE") && !isIncludeSubProcess))
			{
				QueryResult result = getProcessAllExecComponents(proc, false);
				while (result.hasMoreElements())
				{
					obj = result.nextElement();
					if (obj instanceof WfActivity)
					{
						if (((WfActivity) obj).isOverdue())
						{
							if (!arrMatchedProcess.contains(proc))
							{
								arrMatchedProcess.add(proc);
								isChildProcessNeedsToBeCached = true;
								childProcMatchingFilter = "PROC_OVERDUE_NODE_STATE";
							}
							break;
						}
					}
				} // end while()
			}
		}
		else if (filterOption != null && filterOption.equals("PROC_WORKITEM_ORPHANED"))
		{
			// Matches as soon as one assigned activity of the container has a work item that none
			// of its assignments links to.
			QueryResult qr = getProcessExecComponent(proc, WfAssignedActivity.class);
			while (qr.hasMoreElements())
			{
				Object obj = qr.nextElement();
				if (obj instanceof WfAssignedActivity)
				{
					ArrayList orphanArr = getOrphanedWorkItems((WfAssignedActivity) obj);
					if (orphanArr != null && orphanArr.size() > 0)
					{
						if (!arrMatchedProcess.contains(proc))
						{
							arrMatchedProcess.add(proc);
							isParentProcessNeedsToBeCached = true;
						}
						break;
					}
				}
			}
		}
		else if (filterOption != null && filterOption.equals("PROC_INVALID_RUNNING_COMPONENT"))
		{
			// Matches a closed container that still has an activity whose state lies outside the
			// CLOSED state group.
			WfState state = proc.getState();
			if (WfState.CLOSED.includes(state))
			{
				QueryResult result = getProcessAllExecComponents(proc, false);
				while (result.hasMoreElements())
				{
					Object obj = result.nextElement();
					if (obj instanceof WfActivity)
					{
						WfState compState = ((WfActivity) obj).getState();
						if (!WfState.CLOSED.includes(compState))
						{
							if (!arrMatchedProcess.contains(proc))
							{
								arrMatchedProcess.add(proc);
								isParentProcessNeedsToBeCached = true;
							}
							break;
						}
					}
				}// end while()
			}
		}
		else if (filterOption != null && (filterOption.equals("PROC_LARGEUPDATECOUNT") || filterOption.equals("PROC_LARGEUPDATECOUNT_NODE_WARNING")))
		{
			// A container matches PROC_LARGEUPDATECOUNT when its persisted update count exceeds
			// 2000. An activity with a count above 500, for example 501, matches
			// PROC_LARGEUPDATECOUNT_NODE_WARNING, and also PROC_LARGEUPDATECOUNT when
			// isIncludeSubProcess is false.
			if (filterOption.equals("PROC_LARGEUPDATECOUNT") && (proc.getPersistInfo().getUpdateCount() > 2000))
			{
				arrMatchedProcess.add(proc);
				isParentProcessNeedsToBeCached = true;
			}

			Object obj = null;
			if (filterOption.equals("PROC_LARGEUPDATECOUNT_NODE_WARNING") || (filterOption.equals("PROC_LARGEUPDATECOUNT") && !isIncludeSubProcess))
			{
				QueryResult result = getProcessAllExecComponents(proc, false);
				while (result.hasMoreElements())
				{
					obj = result.nextElement();
					if (obj instanceof WfActivity)
					{
						if (((WfActivity) obj).getPersistInfo().getUpdateCount() > 500)
						{
							if (!arrMatchedProcess.contains(proc))
							{
								arrMatchedProcess.add(proc);
								isChildProcessNeedsToBeCached = true;
								childProcMatchingFilter = "PROC_LARGEUPDATECOUNT_NODE_WARNING";
							}
							break;
						}
					}
				}
			}
		}
		else if (filterOption != null && filterOption.equals("PROC_WITH_NO_ERROR_WARNING"))
		{
			// getProcessHealthStatus returns 1 only when no error name and no warning name
			// matched.
			if (getProcessHealthStatus(proc) == 1)
			{
				arrMatchedProcess.add(proc);
			}
		}
		else if (filterOption != null && filterOption.equals("PROC_WITH_ERROR"))
		{
			// The health code is 3, 2 or 1, so this is true only for 3: only processes with an
			// error match, not those with just a warning.
			int healthStatus = getProcessHealthStatus(proc);

			boolean isErrorOrWarning = !(healthStatus == 1 || healthStatus == 2);

			if (isErrorOrWarning)
			{
				arrMatchedProcess.add(proc);
			}
		}
		else if (filterOption != null && filterOption.equals("PROC_WITH_WARNING"))
		{
			// Only warning names are checked, so the code is 1 or 2, and a match means 2.
			int healthStatus = getProcessWarningsHealthStatus(proc, "ALL");

			boolean hasWarning = !(healthStatus == 1 || healthStatus == 3);

			if (hasWarning)
			{
				arrMatchedProcess.add(proc);
			}
		}

		else if (filterOption != null && filterOption.equals("CLOSED_TERMINATED"))
		{
			// This is an exact state comparison. CLOSED_TERMINATED is also a warning name, so a
			// terminated process without errors gets health code 2.
			Object obj = null;
			if (proc.getState() == WfState.CLOSED_TERMINATED)
			{
				arrMatchedProcess.add(proc);
				isParentProcessNeedsToBeCached = true;
			}
		}
		else if (filterOption != null && (filterOption.equals("ABORTED") || filterOption.equals("PROC_ABORTED_NODE_STATE")))
		{
			// ABORTED matches an aborted container, and also an aborted activity when
			// isIncludeSubProcess is false; PROC_ABORTED_NODE_STATE matches only through an
			// aborted activity.
			if ((proc.getState() == WfState.CLOSED_ABORTED) && filterOption.equals("ABORTED"))
			{
				arrMatchedProcess.add(proc);
				isParentProcessNeedsToBeCached = true;
			}
			Object obj = null;
			if (filterOption.equals("PROC_ABORTED_NODE_STATE") || (filterOption.equals("ABORTED") && !isIncludeSubProcess))
			{
				QueryResult result = getProcessAllExecComponents(proc, false);
				while (result.hasMoreElements())
				{
					obj = result.nextElement();
					if (obj instanceof WfActivity)
					{
						if (((WfActivity) obj).getState() == WfState.CLOSED_ABORTED)
						{
							if (!arrMatchedProcess.contains(proc))
							{
								arrMatchedProcess.add(proc);
								isChildProcessNeedsToBeCached = true;
								childProcMatchingFilter = "PROC_ABORTED_NODE_STATE";
							}
							break;
						}
					}
				}
			}
		}
		else if (filterOption != null && (filterOption.equals("SUSPENDED") || filterOption.equals("PROC_SUSPENDED_NODE_STATE")))
		{
			// The three suspended states are tested on the container for SUSPENDED, and on each
			// activity under the same isIncludeSubProcess rule as OVERDUE and ABORTED.
			if ((proc.getState() == WfState.OPEN_NOT_RUNNING_SUSPENDED || proc.getState() == WfState.OPEN_NOT_RUNNING_SUSPENDED_DISABLED
					|| proc.getState() == WfState.OPEN_NOT_RUNNING_SUSPENDED_INTERMITTED) && filterOption.equals("SUSPENDED"))
			{
				arrMatchedProcess.add(proc);
				isParentProcessNeedsToBeCached = true;
			}
			Object obj = null;
			if (filterOption.equals("PROC_SUSPENDED_NODE_STATE") || (filterOption.equals("SUSPENDED") && !isIncludeSubProcess))
			{
				QueryResult result = getProcessAllExecComponents(proc, false);
				while (result.hasMoreElements())
				{
					obj = result.nextElement();
					if (obj instanceof WfActivity)
					{
						if ((((WfActivity) obj).getState() == WfState.OPEN_NOT_RUNNING_SUSPENDED || ((WfActivity) obj).getState() == WfState.OPEN_NOT_RUNNING_SUSPENDED_DISABLED
								|| ((WfActivity) obj).getState() == WfState.OPEN_NOT_RUNNING_SUSPENDED_INTERMITTED))
						{
							if (!arrMatchedProcess.contains(proc))
							{
								arrMatchedProcess.add(proc);
								isChildProcessNeedsToBeCached = true;
								childProcMatchingFilter = "PROC_SUSPENDED_NODE_STATE";
							}
							break;
						}
					}
				}
			}
		}

		else if (filterOption != null && filterOption.equals("PROC_LARGE_NUMBERS_SYNCROBOTS"))
		{
			// The loop stops at the first synch robot in the OPEN state group, so the count is 0
			// or 1 and a single open robot is enough to match.
			int ActiveSyncRobotCount = 0;
			QueryResult result = getProcessAllExecComponents(proc, false);
			while (result.hasMoreElements())
			{
				Object obj = result.nextElement();
				if (obj instanceof WfSynchRobot)
				{
					WfSynchRobot syncRobot = (WfSynchRobot) obj;
					WfState compState = syncRobot.getState();

					if (WfState.OPEN.includes(compState))
					{
						ActiveSyncRobotCount++;
						break;
					}
				}
			}// end while()

			if (ActiveSyncRobotCount > 0)
			{
				arrMatchedProcess.add(proc);
				isParentProcessNeedsToBeCached = true;
			}
		}

		else
		{
			arrMatchedProcess.add(proc);
		}

		if (isParentProcessNeedsToBeCached)
			this.putStatusInCache((WTObject) proc, filterOption);

		if (isChildProcessNeedsToBeCached)
			this.putStatusInCache((WTObject) proc, childProcMatchingFilter);

		return arrMatchedProcess;
	}

	/**
	 * Returns the processes from processList that match FILTER_OPTION, or an empty list when that
	 * option is absent or empty. Processes whose getRequester is non-null are skipped unless
	 * isCheckingForErrorOrWarning is true; the health checks pass true so that they can test a
	 * single child. A match found in any child process makes the listed process itself match,
	 * because validateProcessOnFilter checks the children first.
	 */
	public List<Object> filterProcesses(List<Object> processList, HashMap<Object, Object> parameters, boolean isIncludeSubProcess, boolean isCheckingForErrorOrWarning) throws WTException
	{
		List<Object> arrMatchedProcess = new ArrayList<Object>();

		Iterator procItr = processList.iterator();
		String filterOption = null;

		if (parameters.containsKey("FILTER_OPTION"))
		{
			filterOption = (String) parameters.get("FILTER_OPTION");
		}

		// null check!
		if (filterOption == null)
		{
			return arrMatchedProcess;
		}
		else if (filterOption.equals(""))
		{
			return arrMatchedProcess;
		}

		while (procItr.hasNext())
		{
			// Each element must be a WfContainer, or this cast throws.
			WfContainer proc = (WfContainer) procItr.next();
			if (isCheckingForErrorOrWarning || proc.getRequester() == null)
			{
				List<Object> arr = validateProcessOnFilter(proc, filterOption, isIncludeSubProcess);
				if (arr != null && arr.size() > 0)
				{
					// For PROC_WITH_ERROR and ALL, EXCLUDE_CLOSED defaults to true and must hold a
					// Boolean here. With it set, an open process is kept, but a closed one only
					// when PROC_INVALID_RUNNING_COMPONENT or ABORTED reports an error, for example
					// a closed process with an activity still outside the closed states.
					if (filterOption != null && (filterOption.equalsIgnoreCase("PROC_WITH_ERROR") || filterOption.equalsIgnoreCase("ALL")))
					{
						Boolean enableClosedFilter = new Boolean(true);
						if (parameters.containsKey("EXCLUDE_CLOSED"))
						{
							enableClosedFilter = (Boolean) parameters.get("EXCLUDE_CLOSED");
						}
						if (enableClosedFilter)
						{
							WfState state = proc.getState();
							if (WfState.CLOSED.includes(state))
							{
								int invalidRunningComponentHealthStatus = getProcessErrorsHealthStatus(proc, "PROC_INVALID_RUNNING_COMPONENT");
								int closed_AbortedHealthStatus = getProcessErrorsHealthStatus(proc, "ABORTED");
								boolean hasInvalidHaningComponents = (invalidRunningComponentHealthStatus == 3 || closed_AbortedHealthStatus == 3);
								if (hasInvalidHaningComponents)
								{
									arrMatchedProcess.add(proc);
								}
							}
							else
							{
								arrMatchedProcess.add(proc);
							}
						}
						else
						{

							arrMatchedProcess.add(proc);
						}
					}
					else
					{
						arrMatchedProcess.add(proc);
					}
				}
			}
		}// end while

		return arrMatchedProcess;
	}

	/**
	 * Copies the criteria into the same keys the map version reads and delegates to it.
	 * SEARCH_ON_MODIFIED is not set, and FILTER_OPTION comes from getFilterOption1.
	 */
	public List<Object> filterProcesses(List<Object> processList, WfWorkflowStatusCriteria wfWPStatusCriteria, boolean isIncludeSubProcess, boolean isCheckingForErrorOrWarning) throws WTException
	{
		HashMap parameters = new HashMap();
		parameters.put("SEARCH_ON_PROCESSTEMPLATE", wfWPStatusCriteria.getProcessTemplate());
		parameters.put("SEARCH_ON_PBO", wfWPStatusCriteria.getPrimaryBussinessObject());
		parameters.put("SEARCH_ON_USER", wfWPStatusCriteria.getCreator());
		parameters.put("SEARCH_ON_STATE", wfWPStatusCriteria.getState());
		parameters.put("SEARCH_ON_INITIATEDFROM", wfWPStatusCriteria.getInitiatedFrom());
		parameters.put("SEARCH_ON_INITIATEDTO", wfWPStatusCriteria.getInitiatedTo());
		parameters.put("EXCLUDE_CLOSED", wfWPStatusCriteria.isExcludeCompleted());
		parameters.put("FILTER_OPTION", wfWPStatusCriteria.getFilterOption1());

		return filterProcesses(processList, parameters, isIncludeSubProcess, isCheckingForErrorOrWarning);
	}

	private void putStatusInCache(WTObject process, String filterOption) throws WTException
	{
	}

	/**
	 * Collects the work items linked to each assignment of the activity by navigating WorkItemLink
	 * to its workItem role. An activity with no assignments gives an empty list.
	 */
	public ArrayList getWorkItems(WfAssignedActivity receivedObj) throws WTException
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("=> StandardWfWorkflowStatusService.getWorkItems(WfAssignedActivity) IN ");
			logger.debug("=> obj: " + receivedObj);
		}
		ArrayList nodes = new ArrayList();

		Enumeration enumObjs = receivedObj.getAllAssignments();
		Enumeration enumWorkItemLink = null;

		WfAssignment obj = null;

		while (enumObjs.hasMoreElements())
		{
			obj = (WfAssignment) enumObjs.nextElement();
			enumWorkItemLink = PersistenceHelper.manager.navigate((WTObject) obj, "workItem", WorkItemLink.class, true);

			while (enumWorkItemLink.hasMoreElements())
			{
				nodes.add((WorkItem) enumWorkItemLink.nextElement());
			}
		}
		if (logger.isDebugEnabled())
		{
			logger.debug("=> nodes.size : " + nodes.size());
			logger.debug("=> StandardWfWorkflowStatusService.getWorkItems() OUT ");
		}
		return nodes;
	}

	/**
	 * Gathers the orphaned work items of every assigned activity whose parent is the container and
	 * deletes them in a single call; the WTHashSet removes duplicates first. It returns true
	 * whenever it does not throw, including when nothing was deleted.
	 */
	public boolean cleanOrphanedWorkItems(WfContainer receivedObj) throws WTException
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("=> StandardWfWorkflowStatusService.cleanOrphanedWorkItems(WfContainer, ArrayList) IN ");
			logger.debug("=> obj: " + receivedObj);
		}
		QueryResult result = null;
		WTSet allOrphanedWorkItems = new WTHashSet();

		result = getProcessExecComponent((WfContainer) receivedObj, WfAssignedActivity.class);

		if (result != null)
		{
			while (result.hasMoreElements())
			{
				ArrayList orphanedWorkItems = getOrphanedWorkItems((WfAssignedActivity) result.nextElement());

				if (orphanedWorkItems != null && orphanedWorkItems.size() > 0)
				{
					allOrphanedWorkItems.addAll(orphanedWorkItems);
				}
			}
			if (logger.isDebugEnabled())
				logger.debug("=> allOrphanedWorkItems.size : " + allOrphanedWorkItems.size());

			if (!allOrphanedWorkItems.isEmpty())
			{
				PersistenceHelper.manager.delete(allOrphanedWorkItems);
			}
		}
		if (logger.isDebugEnabled())
		{
			logger.debug("=> StandardWfWorkflowStatusService.cleanOrphanedWorkItems(WfContainer) OUT ");
		}
		return true;
	}

	/**
	 * Queries every WorkItem whose source id equals the activity's id and keeps those missing from
	 * the list getWorkItems builds from the assignments. For example, three work items sourced
	 * from the activity, two of them reachable through assignment links, give a list of one. The
	 * contains check depends on WorkItem equality.
	 */
	public ArrayList<WorkItem> getOrphanedWorkItems(WfAssignedActivity receivedObj) throws WTException
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("=> StandardWfWorkflowStatusService.getOrphanedWorkItems(WfAssignedActivity, ArrayList) IN ");
			logger.debug("=> obj: " + receivedObj);
		}
		ArrayList assignedWorkItemList = getWorkItems(receivedObj);

		WorkItem workItem = null;
		ArrayList orphanedWorkItemList = new ArrayList();

		QuerySpec spec_userwork = new QuerySpec(WorkItem.class);
		spec_userwork.setAdvancedQueryEnabled(true);
		ObjectIdentifier woid = PersistenceHelper.getObjectIdentifier(receivedObj);
		spec_userwork.appendWhere(new SearchCondition(WorkItem.class, "source.key.id", "=", woid.getId()),
				new int[] { 0 });
		QueryResult qr_userWork = PersistenceServerHelper.manager.query(spec_userwork);

		while (qr_userWork.hasMoreElements())
		{
			workItem = (WorkItem) qr_userWork.nextElement();

			if (!assignedWorkItemList.contains(workItem))
			{
				orphanedWorkItemList.add(workItem);
			}
		}
		if (logger.isDebugEnabled())
		{
			logger.debug("=> orphanedWorkitemList.size : " + orphanedWorkItemList.size());
			logger.debug("=> StandardWfWorkflowStatusService.getOrphanedWorkItems() OUT ");
		}
		return orphanedWorkItemList;
	}

	/**
	 * Maps each process to its health code. getProcessHealthStatus returns only 1, 2 or 3, so
	 * every process in the list gets an entry; elements must be WfContainer instances.
	 */
	public HashMap<Object, Object> getProcessHealthStatus(List<Object> list) throws WTException
	{
		HashMap<Object, Object> statusHM = new HashMap<Object, Object>();

		int healthStatus = 0;
		for (WfContainer proc : (List<WfContainer>) (List) list)
		{
			healthStatus = getProcessHealthStatus(proc);

			if (healthStatus != 0)
			{
				statusHM.put(proc, healthStatus);
			}

		}

		return statusHM;
	}

	/**
	 * Validate the process for data integrity or encountered hidden error.
	 * 
	 * @param proc
	 * @param filterName
	 *            - refer array - arrProcessErrors[]
	 * @return 1 - Not enable for errors
	 *         3 - Has Error
	 * @throws WTException
	 */
	private int getProcessErrorsHealthStatus(WfContainer proc, String filterName) throws WTException
	{
		// Runs each error name, or only the one equal to filterName ignoring case, through
		// filterProcesses with a one-element list and both flags true. Child processes are
		// therefore not skipped, and activity scans follow the isIncludeSubProcess=true rules. The
		// first name that matches returns 3; a filterName that is not an error name returns 1.
		ArrayList arr = new ArrayList();
		arr.add(proc);

		// One map is reused and FILTER_OPTION is overwritten for each name. EXCLUDE_CLOSED is
		// never read on this path because no error name is PROC_WITH_ERROR or ALL.
		HashMap parameters = new HashMap();
		for (int g = 0; g < arrProcessErrors.length; g++)
		{
			if (filterName.equalsIgnoreCase("ALL") || filterName.equalsIgnoreCase(arrProcessErrors[g]))
			{
				parameters.put("FILTER_OPTION", arrProcessErrors[g]);

				// processes matching the current error filter
				ArrayList results = (ArrayList) filterProcesses(arr, parameters, true, true);

				if (results != null && results.size() > 0)
				{
					return 3;
				}
			}
		}

		return 1;
	}

	/**
	 * Validate the process for data integrity or encountered hidden warning.
	 * 
	 * @param proc
	 * @param filterName
	 *            - refer array - arrProcessWarnings[]
	 * @return 1 - Not enable for warnings
	 *         2 - Has Warnings
	 * @throws WTException
	 */
	private int getProcessWarningsHealthStatus(WfContainer proc, String filterName) throws WTException
	{
		// Uses the same scheme as the error check over the warning names, returning 2 on the first
		// match and 1 otherwise.
		ArrayList arr = new ArrayList();
		arr.add(proc);

		HashMap parameters = new HashMap();
		for (int g = 0; g < arrProcessWarnings.length; g++)
		{
			if (filterName.equalsIgnoreCase("ALL") || filterName.equalsIgnoreCase(arrProcessWarnings[g]))
			{
				parameters.put("FILTER_OPTION", arrProcessWarnings[g]);

				// processes matching the current warning filter
				ArrayList results = (ArrayList) filterProcesses(arr, parameters, true, true);

				if (results != null && results.size() > 0)
				{
					return 2;
				}
			}
		}

		return 1;
	}

	/**
	 * Checks every error name and every warning name.
	 */
	public int getProcessHealthStatus(WfContainer proc) throws WTException
	{
		return getProcessHealthStatus(proc, "ALL");
	}

	/**
	 * Errors take priority: the warning names run only when no error name matched. A filterName
	 * from only one array is not found in the other; for example, OVERDUE gives 1 from the error
	 * check, then 2 if the process or one of its child processes is overdue.
	 */
	public int getProcessHealthStatus(WfContainer proc, String filterName) throws WTException
	{
		if (getProcessErrorsHealthStatus(proc, filterName) != 1)
		{
			return 3;
		}
		else if (getProcessWarningsHealthStatus(proc, filterName) != 1)
		{
			return 2;
		}
		return 1;
	}

	/**
	 * Copies the criteria into the parameter map and runs only the database query; no health
	 * filter is applied.
	 */
	public List<Object> getProcesseses(WTContainerRef containerRef, WfWorkflowStatusCriteria wfWPStatusCriteria, boolean includeSubProcesses) throws WTException
	{
		HashMap parameters = new HashMap();
		parameters.put("SEARCH_ON_PROCESSTEMPLATE", wfWPStatusCriteria.getProcessTemplate());
		parameters.put("SEARCH_ON_PBO", wfWPStatusCriteria.getPrimaryBussinessObject());
		parameters.put("SEARCH_ON_USER", wfWPStatusCriteria.getCreator());
		parameters.put("SEARCH_ON_STATE", wfWPStatusCriteria.getState());
		parameters.put("SEARCH_ON_INITIATEDFROM", wfWPStatusCriteria.getInitiatedFrom());
		parameters.put("SEARCH_ON_INITIATEDTO", wfWPStatusCriteria.getInitiatedTo());
		parameters.put("EXCLUDE_CLOSED", wfWPStatusCriteria.isExcludeCompleted());

		parameters.put("FILTER_OPTION", wfWPStatusCriteria.getFilterOption1());

		return getProcesseses(containerRef, parameters, includeSubProcesses);
	}

	/**
	 * Queries and then filters with isIncludeSubProcess and isCheckingForErrorOrWarning both
	 * false. Processes with a requester are therefore dropped, and OVERDUE, ABORTED, SUSPENDED and
	 * PROC_LARGEUPDATECOUNT also scan activities.
	 */
	public List<Object> getProcessesesAfterFiltering(WTContainerRef containerRef, WfWorkflowStatusCriteria wfWPStatusCriteria, boolean includeSubProcesses) throws WTException
	{
		HashMap parameters = new HashMap();
		parameters.put("SEARCH_ON_PROCESSTEMPLATE", wfWPStatusCriteria.getProcessTemplate());
		parameters.put("SEARCH_ON_PBO", wfWPStatusCriteria.getPrimaryBussinessObject());
		parameters.put("SEARCH_ON_USER", wfWPStatusCriteria.getCreator());
		parameters.put("SEARCH_ON_STATE", wfWPStatusCriteria.getState());
		parameters.put("SEARCH_ON_INITIATEDFROM", wfWPStatusCriteria.getInitiatedFrom());
		parameters.put("SEARCH_ON_INITIATEDTO", wfWPStatusCriteria.getInitiatedTo());
		parameters.put("EXCLUDE_CLOSED", wfWPStatusCriteria.isExcludeCompleted());
		parameters.put("FILTER_OPTION", wfWPStatusCriteria.getFilterOption1());

		List<Object> list = getProcesseses(containerRef, parameters, includeSubProcesses);
		List<Object> mathedList = filterProcesses(list, parameters, false, false);

		return mathedList;
	}

	/*
	* An Object to track the Cache mecahanism.
	*/
	protected WfWorkflowProcessSearchCache getWfWorkflowProcessSearchCache()
	{

		// Creates the shared cache on first use; a RemoteException from its constructor is
		// rethrown as a MethodServerException, which this method does not declare.
		if (processSearchCache == null)
		{

			try
			{
				processSearchCache = new WfWorkflowProcessSearchCache();
			}
			catch (java.rmi.RemoteException e)
			{
				if (logger.isDebugEnabled())
					logger.debug(e.getLocalizedMessage(), e);
				throw new MethodServerException("Unable to create WfWorkflowProcessSearchCache", e);
			}
		}

		return processSearchCache;
	}

	protected WfWorkflowProcessChildSearchCache getWfWorkflowProcessChildCache()
	{
		// Creates the shared child cache lazily, with the same handling of a RemoteException.
		if (processChildCache == null)
		{
			try
			{
				processChildCache = new WfWorkflowProcessChildSearchCache();
			}
			catch (java.rmi.RemoteException e)
			{
				if (logger.isDebugEnabled())
					logger.debug(e.getLocalizedMessage(), e);
				throw new MethodServerException("Unable to create getWfWorkflowProcessChildCache", e);
			}
		}
		return processChildCache;
	}

	public void clearWfWorkflowStatusCache(List processes) throws WTException
	{
		// Removes each listed object from the search cache; any exception is printed and not
		// rethrown, so the caller sees no failure.
		try
		{
			Iterator iterator = processes.iterator();
			while (iterator.hasNext())
			{
				Object object = iterator.next();
				this.getWfWorkflowProcessSearchCache().remove(object);
			}
		}
		catch (Exception e)
		{

			e.printStackTrace();
		}
	}

	public void clearWfWorkflowStatusChildCache(List processes) throws WTException
	{
		// Removes each listed object from the child cache; exceptions are printed and not
		// rethrown.
		try
		{
			Iterator iterator = processes.iterator();
			while (iterator.hasNext())
			{
				Object object = iterator.next();
				this.getWfWorkflowProcessChildCache().remove(object);
			}
		}
		catch (Exception e)
		{

			e.printStackTrace();
		}
	}

	/**
	 * Returns the container's execution components of seven kinds. For each kind it also returns
	 * the templates that no existing component was created from, matched by name ignoring case, so
	 * nodes not yet instantiated appear too. Each kind's components come before its leftover
	 * templates, and the kinds follow the order of the calls below.
	 */
	public QueryResult getProcessComponents(WfContainer proc) throws WTException
	{
		if (logger.isTraceEnabled())
			logger.trace("=> StandardWfWorkflowStatusService.getAllComponents - IN: " + "source = " + proc.getPersistInfo().getObjectIdentifier());

		final ObjectVector assembleComponents = new ObjectVector();

		try
		{
			ObjectVector master = assembleAllComponent(getProcessExecComponent(proc, WfAssignedActivity.class), getProcessTemplateComponent(proc, WfAssignedActivityTemplate.class),
					assembleComponents);
			master = assembleAllComponent(getProcessExecComponent(proc, WfExpressionRobot.class), getProcessTemplateComponent(proc, WfExprRobotTemplate.class),
					master);
			master = assembleAllComponent(getProcessExecComponent(proc, WfApplicationRobot.class), getProcessTemplateComponent(proc, WfApplRobotTemplate.class),
					master);
			master = assembleAllComponent(getProcessExecComponent(proc, WfInternalMethod.class), getProcessTemplateComponent(proc, WfInternalMethodTemplate.class),
					master);

			master = assembleAllComponent(getProcessExecComponent(proc, WfSynchRobot.class), getProcessTemplateComponent(proc, WfSynchRobotTemplate.class), master);
			master = assembleAllComponent(getProcessExecComponent(proc, WfTimerActivity.class), getProcessTemplateComponent(proc, WfTimerTemplate.class), master);

			master = assembleAllComponent(getProcessExecComponent(proc, WfURLRobot.class), getProcessTemplateComponent(proc, WfURLRobotTemplate.class), master);

			QueryResult qr = new QueryResult(master);
			return qr;

		}

		catch (QueryException ex)
		{
			throw new WfException(ex, null);
		}
	}

	public QueryResult getProcessAllExecComponents(WfContainer proc) throws WTException
	{
		return getProcessAllExecComponents(proc, false);
	}

	/**
	 * Collects execution objects of the seven component kinds whose parentProcessRef is the
	 * container, in the order of the calls below. Connectors are appended last when
	 * includeConnectors is true. No templates are added because rb is null in each call.
	 */
	public QueryResult getProcessAllExecComponents(WfContainer proc, boolean includeConnectors) throws WTException
	{
		if (logger.isTraceEnabled())
			logger.trace("=> StandardWfWorkflowStatusService.getProcessAllExecComponents - IN: " + "source = " + proc.getPersistInfo().getObjectIdentifier());

		final ObjectVector assembleComponents = new ObjectVector();

		try
		{
			ObjectVector master = assembleAllComponent(getProcessExecComponent(proc, WfAssignedActivity.class), null, assembleComponents);
			master = assembleAllComponent(getProcessExecComponent(proc, WfExpressionRobot.class), null, master);
			master = assembleAllComponent(getProcessExecComponent(proc, WfApplicationRobot.class), null, master);
			master = assembleAllComponent(getProcessExecComponent(proc, WfInternalMethod.class), null, master);

			master = assembleAllComponent(getProcessExecComponent(proc, WfSynchRobot.class), null, master);
			master = assembleAllComponent(getProcessExecComponent(proc, WfTimerActivity.class), null, master);

			master = assembleAllComponent(getProcessExecComponent(proc, WfURLRobot.class), null, master);

			if (includeConnectors)
				master = assembleAllComponent(getProcessExecComponent(proc, WfConnector.class), null, master);

			QueryResult qr = new QueryResult(master);
			return qr;

		}

		catch (QueryException ex)
		{
			throw new WfException(ex, null);
		}
	}

	private QueryResult getProcessExecComponent(WfContainer parentProc, Class compClass) throws WTException
	{
		// The child's parentProcessRef must be the same with associated activity

		QuerySpec a_qs = new QuerySpec(compClass);
		// Matches components whose parentProcessRef key is the container's object identifier, so
		// only direct components of this process or block are returned.
		a_qs.setAdvancedQueryEnabled(true);
		a_qs.appendWhere(new SearchCondition(compClass, "parentProcessRef.key", "=", //
				getOid(parentProc)));

		return PersistenceServerHelper.manager.query(a_qs);
	}

	private QueryResult getProcessTemplateComponent(WfContainer parentProc, Class templateClass) throws WTException
	{

		// Component template
		// The parentTemplate must be the same with process template

		QuerySpec a_qs = new QuerySpec();

		// Joins three classes: the component template (the only selected class, index 0 of each
		// row), the parent process or block, and the parent's template. The conditions require the
		// component template's parentTemplate to be the parent's template and the parent's id to
		// equal proc's id, which gives the template nodes defined for that container.
		int componentTemplate_index = a_qs.appendClassList(templateClass, true); // activityTemplate

		Class parentProcess_class = null;
		Class parentProcessTemplate_class = null;

		if (parentProc instanceof WfProcess)
		{
			parentProcess_class = WfProcess.class;
			parentProcessTemplate_class = WfProcessTemplate.class;

		}
		else if (parentProc instanceof WfBlock)
		{
			parentProcess_class = WfBlock.class;
			parentProcessTemplate_class = WfBlockTemplate.class;
		}

		int parentProcess_index = a_qs.appendClassList(parentProcess_class, false);
		int parentProcessTemplate_index = a_qs.appendClassList(parentProcessTemplate_class, false);

		a_qs.appendWhere(new SearchCondition(templateClass, "parentTemplate.key.id", //
				parentProcessTemplate_class, "thePersistInfo.theObjectIdentifier.id"), new int[] { componentTemplate_index, parentProcessTemplate_index });

		a_qs.appendAnd();

		a_qs.appendWhere(new SearchCondition(parentProcessTemplate_class, "thePersistInfo.theObjectIdentifier.id", //
				parentProcess_class, "template.key.id"), new int[] { parentProcessTemplate_index, parentProcess_index });

		a_qs.appendAnd(); // has to and the parent parameter

		a_qs.appendWhere(new SearchCondition(parentProcess_class, "thePersistInfo.theObjectIdentifier.id", //
				"=", getId(parentProc)), new int[] { parentProcess_index });

		return PersistenceServerHelper.manager.query(a_qs);
	}

	/**
	 * @param ra
	 *            QueryResult of component
	 * @param rb
	 *            QueryResult of componentTemplate
	 */
	private ObjectVector assembleAllComponent(QueryResult ra, QueryResult rb, ObjectVector ov) throws WTException
	{
		// Appends every component from ra to ov. Then, for each template row in rb, it appends the
		// template only when no component in ra has a template with the same name ignoring case.
		// For example, templates A, B and C with components made from A and c add only B. ov is
		// changed in place and returned so the calls can chain.
		Enumeration i = ra.getEnumeration();
		while (i.hasMoreElements())
		{
			ov.addElement(i.nextElement());
		}

		if (rb != null)
		{
			i = rb.getEnumeration();
			while (i.hasMoreElements())
			{
				Object r = i.nextElement();
				// joined query rows come back as Persistable arrays
				if (r instanceof Persistable[])
				{
					// Only index 0 is read because the template class is the only selected class
					// in the join.
					WfTemplateObject comTemplate = (WfTemplateObject) ((Persistable[]) r)[0];
					String comTemplateName = comTemplate.getName();

					boolean isComExists = false;

					Enumeration ii = ra.getEnumeration();
					while (ii.hasMoreElements())
					{
						Object aThing = ii.nextElement();

						// Only WfExecutionObject components are compared; other elements never
						// count as a match.
						if (aThing instanceof WfExecutionObject)
						{
							WfExecutionObject aExecComponent = (WfExecutionObject) aThing;

							String aComTemplate = ((WfTemplateObject) aExecComponent.getTemplate().getObject()).getName();

							// Element quality via it's name
							if (aComTemplate.equalsIgnoreCase(comTemplateName))
							{
								isComExists = true;
								break;
							}
						}
					}

					if (!isComExists)
					{
						ov.addElement(comTemplate);
					}
				}
			}
		}

		return ov;
	}

	/**
	 * Returns 0 for null, otherwise the numeric id of the object identifier from getOid.
	 */
	private static long getId(Object obj)
	{
		if (obj == null)
			return 0;
		return getOid(obj).getId();
	}

	/**
	 * To retrieve process overall health status
	 */
	public String getProcessManagerHealthStatus(WfContainer receivedObj) throws WTException
	{
		// Builds a comma-separated string: error messages first, then warning messages, then the
		// terminated message. When nothing was added, a process in OPEN_RUNNING gets one fixed
		// message and a closed process another; other states with no findings give an empty
		// string. A null container gives a single fixed message.
		String processHealthStatus = "";
		StringBuffer warningsERrors = new StringBuffer();

		if (receivedObj != null)
		{
			// hasErrors fills the buffer first and its result is passed to hasWarnings, which puts
			// errors before warnings. Both also set the locale field that the messages below use.
			warningsERrors = hasWarnings((WfContainer) receivedObj, hasErrors((WfContainer) receivedObj, warningsERrors));
			WfState state = receivedObj.getState();

			if (state == WfState.CLOSED_TERMINATED)
			{
				appendProcessHealthMessage(warningsERrors,
						(new wt.util.WTMessage(RESOURCE, "220", null)).getLocalizedMessage(locale));
			}

			if (warningsERrors.length() == 0 && state == WfState.OPEN_RUNNING)
			{
				appendProcessHealthMessage(warningsERrors,
						(new wt.util.WTMessage(RESOURCE, "222", null)).getLocalizedMessage(locale));
			}
			else if (warningsERrors.length() == 0 && WfState.CLOSED.includes(state))
			{
				appendProcessHealthMessage(warningsERrors,
						(new wt.util.WTMessage(RESOURCE, "227", null)).getLocalizedMessage(locale));
			}
		}
		else
		{
			appendProcessHealthMessage(warningsERrors,
					(new wt.util.WTMessage(RESOURCE, "223", null)).getLocalizedMessage(locale));
		}

		processHealthStatus = warningsERrors.toString();

		return processHealthStatus;
	}

	private StringBuffer hasWarnings(WfContainer proc, StringBuffer warningsERrors) throws WTException
	{
		// The session locale is stored in the shared field so that later messages in
		// getProcessManagerHealthStatus use it too.
		locale = SessionHelper.getLocale();

		int healthStatus = 0;
		// Each warning name triggers its own full health check. The error check finds no warning
		// name in its array, so each result is 2 or 1. CLOSED_TERMINATED is reported from the
		// container state in getProcessManagerHealthStatus instead of here.
		for (int i = 0; i < arrProcessWarnings.length; i++)
		{
			healthStatus = getProcessHealthStatus(proc, arrProcessWarnings[i]);

			if (healthStatus == 2)
			{
				if (arrProcessWarnings[i].equals("PROC_LARGEUPDATECOUNT"))
				{
					appendProcessHealthMessage(warningsERrors,
							(new wt.util.WTMessage(RESOURCE, "214", null)).getLocalizedMessage(locale));
				}
				if (arrProcessWarnings[i].equals("PROC_LARGEUPDATECOUNT_NODE_WARNING"))
				{
					appendProcessHealthMessage(warningsERrors,
							(new wt.util.WTMessage(RESOURCE, "224", null)).getLocalizedMessage(locale));
				}
				if (arrProcessWarnings[i].equals("OVERDUE"))
				{
					appendProcessHealthMessage(warningsERrors,
							(new wt.util.WTMessage(RESOURCE, "212", null)).getLocalizedMessage(locale));
				}
				if (arrProcessWarnings[i].equals("PROC_OVERDUE_NODE_STATE"))
				{
					appendProcessHealthMessage(warningsERrors,
							(new wt.util.WTMessage(RESOURCE, "213", null)).getLocalizedMessage(locale));
				}
				if (arrProcessWarnings[i].equals("SUSPENDED"))
				{
					appendProcessHealthMessage(warningsERrors,
							(new wt.util.WTMessage(RESOURCE, "218", null)).getLocalizedMessage(locale));
				}
				if (arrProcessWarnings[i].equals("PROC_SUSPENDED_NODE_STATE"))
				{
					appendProcessHealthMessage(warningsERrors,
							(new wt.util.WTMessage(RESOURCE, "225", null)).getLocalizedMessage(locale));
				}
				if (arrProcessWarnings[i].equals("PROC_LARGE_NUMBERS_SYNCROBOTS"))
				{
					appendProcessHealthMessage(warningsERrors,
							(new wt.util.WTMessage(RESOURCE, "215", null)).getLocalizedMessage(locale));
				}
			}
		}
		return warningsERrors;
	}

	private StringBuffer hasErrors(WfContainer proc, StringBuffer warningsERrors) throws WTException
	{
		locale = SessionHelper.getLocale();

		int healthStatus = 0;

		// Each error name is checked on its own, so every matching error adds a message, not only
		// the first.
		for (int i = 0; i < arrProcessErrors.length; i++)
		{
			healthStatus = getProcessHealthStatus(proc, arrProcessErrors[i]);

			if (healthStatus == 3)
			{
				if (arrProcessErrors[i].equals("INVALID_PBO"))
				{
					appendProcessHealthMessage(warningsERrors,
							(new wt.util.WTMessage(RESOURCE, "209", null)).getLocalizedMessage(locale));

				}
				if (arrProcessErrors[i].equals("PROC_INVALID_TEAM"))
				{
					appendProcessHealthMessage(warningsERrors,
							(new wt.util.WTMessage(RESOURCE, "210", null)).getLocalizedMessage(locale));

				}
				if (arrProcessErrors[i].equals("PROC_INVALID_TEMPLATE"))
				{
					appendProcessHealthMessage(warningsERrors,
							(new wt.util.WTMessage(RESOURCE, "211", null)).getLocalizedMessage(locale));

				}
				if (arrProcessErrors[i].equals("STALLED"))
				{
					appendProcessHealthMessage(warningsERrors,
							(new wt.util.WTMessage(RESOURCE, "217", null)).getLocalizedMessage(locale));

				}
				if (arrProcessErrors[i].equals("ABORTED"))
				{
					appendProcessHealthMessage(warningsERrors,
							(new wt.util.WTMessage(RESOURCE, "221", null)).getLocalizedMessage(locale));

				}
				if (arrProcessErrors[i].equals("PROC_ABORTED_NODE_STATE"))
				{
					appendProcessHealthMessage(warningsERrors,
							(new wt.util.WTMessage(RESOURCE, "226", null)).getLocalizedMessage(locale));
				}
				if (arrProcessErrors[i].equals("PROC_WORKITEM_ORPHANED"))
				{
					appendProcessHealthMessage(warningsERrors,
							(new wt.util.WTMessage(RESOURCE, "216", null)).getLocalizedMessage(locale));
				}
				if (arrProcessErrors[i].equals("PROC_INVALID_RUNNING_COMPONENT"))
				{
					appendProcessHealthMessage(warningsERrors,
							(new wt.util.WTMessage(RESOURCE, "219", null)).getLocalizedMessage(locale));
				}
			}
		}

		return warningsERrors;
	}

	/**
	 * Adds a comma only when the buffer already holds text, so two messages give "a,b" and a
	 * single message stands alone.
	 */
	private StringBuffer appendProcessHealthMessage(StringBuffer warningsERrors, String msg)
	{

		if (warningsERrors.length() > 0)
		{
			warningsERrors.append(",");
		}

		warningsERrors.append(msg);
		return warningsERrors;
	}

	/**
	 * Warning names in the order that hasWarnings and getProcessWarningsHealthStatus test them;
	 * getProcessWarningsHealthStatus stops at the first match.
	 */
	private static final String[] arrProcessWarnings = { "PROC_LARGEUPDATECOUNT", //
			"PROC_LARGEUPDATECOUNT_NODE_WARNING", //
			"OVERDUE", "PROC_OVERDUE_NODE_STATE", //
			"SUSPENDED", "PROC_SUSPENDED_NODE_STATE", //
			"PROC_LARGE_NUMBERS_SYNCROBOTS", //
			"CLOSED_TERMINATED", //
	};

	/**
	 * Error names in the order that hasErrors and getProcessErrorsHealthStatus test them;
	 * getProcessErrorsHealthStatus stops at the first match and returns 3.
	 */
	private static final String[] arrProcessErrors = { "INVALID_PBO", //
			"PROC_INVALID_TEAM", //
			"PROC_INVALID_TEMPLATE", //
			"STALLED", //
			"PROC_INVALID_RUNNING_COMPONENT", //
			"PROC_WORKITEM_ORPHANED", //
			"ABORTED", "PROC_ABORTED_NODE_STATE", //
	};

	/**
	 * These are the node-level names; isProcessMatchFilter assigns each one to
	 * childProcMatchingFilter when a match came from an activity.
	 */
	private static final String[] arrProcessNodeWarningsErrors = {//
			"PROC_LARGEUPDATECOUNT_NODE_WARNING", //
			"PROC_OVERDUE_NODE_STATE", //
			"PROC_SUSPENDED_NODE_STATE", //
			"PROC_ABORTED_NODE_STATE", };

	/**
	 * Checks child processes depth-first before the container. The first child whose own subtree
	 * matches ends the search, and its list, which holds that child rather than proc, is returned.
	 * For PROC_WITH_NO_ERROR_WARNING child matches are ignored and the container's own result
	 * decides, since that check already reaches the children through getProcessHealthStatus.
	 */
	private List<Object> validateProcessOnFilter(WfContainer proc, String filterOption, boolean isIncludeSubProcess) throws WTException
	{
		ArrayList childProcesses = (ArrayList) getChildProcesses(proc);
		if (childProcesses != null && childProcesses.size() > 0)
		{
			ArrayList arr = null;
			Iterator chldProcItrr = childProcesses.iterator();
			while (chldProcItrr.hasNext())
			{
				WfContainer chldProc = (WfContainer) chldProcItrr.next();
				arr = (ArrayList) validateProcessOnFilter(chldProc, filterOption, isIncludeSubProcess);
				if (arr != null && arr.size() > 0)
				{
					if (!filterOption.equals("PROC_WITH_NO_ERROR_WARNING"))
					{
						return arr;
					}
				}
			}
		}

		return isProcessMatchFilter(proc, filterOption, isIncludeSubProcess);
	}

	/**
	 * Finds requester activities whose parentProcessRef is proc and returns each one's performer,
	 * refreshed from the database; requesters without a performer are skipped. Only one level is
	 * returned, and validateProcessOnFilter recurses for deeper levels.
	 */
	public List<Object> getChildProcesses(WfContainer proc) throws WTException
	{
		QueryResult qrChild = null;
		WfRequesterActivity requester = null;
		WfContainer perfoormerProcess = null;
		ArrayList childProcesses = new ArrayList();

		WfContainer parentProcess = proc;
		QuerySpec spec = new QuerySpec(WfRequesterActivity.class);
		spec.appendWhere(new SearchCondition(WfRequesterActivity.class, "parentProcessRef.key", "=", getOid(parentProcess)), 0);
		qrChild = PersistenceHelper.manager.find(spec);

		while (qrChild.hasMoreElements())
		{
			requester = (WfRequesterActivity) qrChild.nextElement();
			perfoormerProcess = requester.getPerformer();
			if (perfoormerProcess == null)
				continue;
			perfoormerProcess = (WfContainer) PersistenceHelper.manager.refresh(perfoormerProcess);
			childProcesses.add(perfoormerProcess);
		}
		return childProcesses;
	}

	/**
	 * Uses the same three-class join as getProcessTemplateComponent and returns rows of the given
	 * template type whose parentTemplate is this process's template. Only a WfProcess sets the
	 * join classes. Elements are added as the query returns them, with the template first in each
	 * row.
	 */
	public List<Object> getChildProcessesTemplates(WfContainer process, Class type) throws WTException
	{
		QuerySpec spec = new QuerySpec();
		java.util.List<Object> childTemplates = new java.util.ArrayList<Object>();

		// child template
		int subTemplate_index = spec.appendClassList(type, true);

		Class parentProcess_class = null;
		Class parentProcessTemplate_class = null;

		if (process instanceof WfProcess)
		{
			parentProcess_class = WfProcess.class;
			parentProcessTemplate_class = WfProcessTemplate.class;

		}
		int parentProcess_index = spec.appendClassList(parentProcess_class, false);
		int parentProcessTemplate_index = spec.appendClassList(parentProcessTemplate_class, false);

		spec.appendWhere(new SearchCondition(type, "parentTemplate.key.id", //
				parentProcessTemplate_class, "thePersistInfo.theObjectIdentifier.id"), new int[] { subTemplate_index, parentProcessTemplate_index });

		spec.appendAnd();

		spec.appendWhere(new SearchCondition(parentProcessTemplate_class, "thePersistInfo.theObjectIdentifier.id", //
				parentProcess_class, "template.key.id"), new int[] { parentProcessTemplate_index, parentProcess_index });

		spec.appendAnd();

		spec.appendWhere(new SearchCondition(parentProcess_class, "thePersistInfo.theObjectIdentifier.id", //
				"=", getId(process)), new int[] { parentProcess_index });

		QueryResult qr = PersistenceServerHelper.manager.query(spec);
		while (qr.hasMoreElements())
		{
			childTemplates.add(qr.nextElement());
		}
		return childTemplates;
	}

	/**
	 * Returns a new array of four queue names on each call; isCulpritEntryFound requests a list
	 * under this method name from the helper service.
	 */
	public String[] getAllPossibleProcessRelatedQueue() throws WTException
	{
		return new String[] { "PROPAGATION", "USERWORK", "SCHEDULE", "NOTIFICATION", };
	}

	/**
	 * Resource bundle whose keys are passed to WTMessage for the health messages.
	 */
	private final static String RESOURCE = "wt.workflow.work.ProcessManagerResource";

	/**
	 * Instance state written by hasErrors and hasWarnings and read by
	 * getProcessManagerHealthStatus, so those calls share the session locale of the latest check.
	 */
	private Locale locale = null;
}
