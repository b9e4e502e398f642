/*
 * Server-side project-management manager: it sends vetoable project events through the manager
 * service, stores selected ones as ProjMgmtEvent rows, and keeps project plans, person resources
 * and deliverables in step with changes made elsewhere. At startup performStartupProcess calls
 * registerAsListener, which attaches anonymous listeners for delete, team-membership,
 * state-change, sharing and sandbox check-in events. Most handlers switch off access enforcement
 * and restore the previous setting in a finally block. They wrap their writes in a Transaction
 * that is rolled back unless commit was reached. copyContainer and isSaveAsNewProject share a flag
 * kept in the per-call MethodContext, and processProjMgmtEvent works out event types from monitor
 * changes before handing them to processEvents.
 */
package wt.projmgmt;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.enterprise.RevisionControlled;
import wt.events.KeyedEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryKey;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.fc.batch.UpdateBatchSpec;
import wt.fc.batch.UpdateColumnExpression;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;
import wt.fc.delete.DeleteManagerEvent;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.sharing.DataSharingServiceEvent;
import wt.inf.sharing.SharedContainerMap;
import wt.inf.team.ContainerTeam;
import wt.inf.team.ContainerTeamHelper;
import wt.inf.team.ContainerTeamManaged;
import wt.inf.team.ContainerTeamManagedState;
import wt.inf.team.ContainerTeamReference;
import wt.inf.team.ContainerTeamServiceEvent;
import wt.inf.team.ContainerTeamServiceMultiObjectEvent;
import wt.inf.template.ContainerCopyInstanceAttributes;
import wt.inf.template.ContainerCopyWorklist;
import wt.inf.template.ContainerTemplateHelper;
import wt.meeting.actionitem.ActionItemServiceHelper;
import wt.method.MethodContext;
import wt.org.DirectoryContextProvider;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.pds.StatementSpec;
import wt.pom.Transaction;
import wt.project.Role;
import wt.projmgmt.admin.Project2;
import wt.projmgmt.admin.ProjectState;
import wt.projmgmt.execution.ExecutionObject;
import wt.projmgmt.execution.ProjExecHelper;
import wt.projmgmt.execution.ProjExecServerHelper;
import wt.projmgmt.execution.ProjectActivity;
import wt.projmgmt.execution.ProjectPlan;
import wt.projmgmt.execution.ProjectProxy;
import wt.projmgmt.monitor.MonitorInfo;
import wt.projmgmt.monitor.ProjMgmtEvent;
import wt.projmgmt.monitor.ProjMonitorHelper;
import wt.projmgmt.monitor.ProjMonitorServerHelper;
import wt.projmgmt.monitor.ProjectEventType;
import wt.projmgmt.monitor.ProjectNotification;
import wt.projmgmt.resource.Deliverable;
import wt.projmgmt.resource.InformationResource;
import wt.projmgmt.resource.PersonResource;
import wt.projmgmt.resource.ProjResourceHelper;
import wt.projmgmt.resource.ProjectResource;
import wt.projmgmt.resource.ResourceAssignmentLink;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.ConstantExpression;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SubSelectExpression;
import wt.sandbox.SandboxServiceCheckinEvent;
import wt.services.ManagerException;
import wt.services.ManagerService;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.Iterated;
import wt.vc.VersionForeignKey;
import wt.workflow.notebook.WfFolderedBookmark;

/**
 * Instances come from newStandardProjMgmtService, which runs initialize before returning the
 * manager; startup then registers the event branches and listeners defined below.
 */
public class StandardProjMgmtService extends StandardManager implements
		ProjMgmtService, ProjMgmtServiceSvr, Serializable {
	private final static String RESOURCE = "wt.projmgmt.projmgmtResource";

	/**
	 * Returned by getConceptualClassname, which every listener adapter built in registerAsListener
	 * also passes to its constructor.
	 */
	private final static String CLASSNAME = StandardProjMgmtService.class
			.getName();

	/**
	 * Read once when the class loads and never changed; it gates all System.out tracing in this
	 * class, including timing output and dumps of queries and targets.
	 */
	private final static boolean VERBOSE;

	static {
		// Any failure while reading local properties is printed to stderr and rethrown as
		// ExceptionInInitializerError, so the class fails to load instead of running with the
		// final flag unassigned.
		try {
			VERBOSE = WTProperties.getLocalProperties().getProperty(
					"wt.projmgmt.verbose", false);
		} catch (Throwable e) {
			System.err.println("Error initializing "
					+ StandardProjMgmtService.class.getName());
			e.printStackTrace(System.err);
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Private identity key for the MethodContext entry; because it is a fresh Object, no other
	 * code can reach the entry unless it holds this exact instance.
	 */
	private static final Object IS_SAVE_AS_NEW_PROJECT = new Object();

	/**
	 * Returns the conceptual classname for use by managers loading and getting
	 * descriptions.
	 * 
	 * @return String
	 */
	public String getConceptualClassname() {
		return CLASSNAME;
	}

	/**
	 * Tracing happens first, then the base startup, then listener registration, so the listeners
	 * are attached only after the inherited startup has completed without throwing.
	 */
	protected void performStartupProcess() throws ManagerException {
		if (VERBOSE)
			System.out.println("PROJECT MANAGEMENT STARTED");
		super.performStartupProcess();
		registerAsListener();
	}

	/**
	 * Registers events to be handled. It is called during service startup after
	 * the basic initialization is performed. Subclasses of the Standard*
	 * implementation should override this method to register service's events.
	 * 
	 * @param service
	 *            the manager service object of this service.
	 **/
	public void registerEvents(ManagerService service) {
		// One event branch is added for each defined ProjectEventType, keyed by generateEventKey
		// of the type's string, so listeners can subscribe per type and emitEvent and
		// processEvents have a branch to dispatch to.
		ProjectEventType[] eventTypes = ProjectEventType
				.getProjectEventTypeSet();
		for (int i = 0; i < eventTypes.length; i++) {
			service.addEventBranch(ProjMgmtServiceEvent
					.generateEventKey(eventTypes[i].toString()),
					ProjMgmtServiceEvent.class.getName(), eventTypes[i]
							.toString());
		}
	}

	/**
	 * Returns an instance of StandardProjMgmtService.
	 */
	public static StandardProjMgmtService newStandardProjMgmtService()
			throws WTException {
		StandardProjMgmtService instance = new StandardProjMgmtService();
		instance.initialize();
		return instance;
	}

	/**
	 * The type string is checked against the known event types before any event is built; dispatch
	 * is vetoable, so a WTException thrown by any listener propagates to the caller of emitEvent.
	 */
	public void emitEvent(String type, Object source, Object emitter)
			throws WTException {
		if (VERBOSE)
			System.out.println("=> emitEvent: " + type + ", object = "
					+ getOidString(source) + ", emitter = " + emitter);
		ProjMgmtServiceEvent.checkEventType(type);

		ProjMgmtServiceEvent event = new ProjMgmtServiceEvent(type.toString(),
				source);
		event.setEmitter(emitter);
		ManagerService ms = getManagerService();
		ms.dispatchVetoableEvent(event, event.getEventKey());
		if (VERBOSE)
			System.out.println("   emitEvent - OUT");
	}

	/**
	 * Resolves a reference string, trimmed first, and emits VIEW_CONTENT for the object it points
	 * to. A string that cannot be parsed, or a WTRuntimeException while loading or emitting, ends
	 * the call quietly. A WTException from emitEvent, including a listener veto, still reaches the
	 * caller.
	 */
	public void emitViewContentEvent(String objectreference)
			throws WTException {
		if (VERBOSE)
			System.out.println("=> emitViewContentEvent: '" + objectreference
					+ "'");
		Object deliverable = null;
		WTReference ref = null;
		try {
			ref = new ReferenceFactory()
					.getReference(objectreference.trim());
		} catch (WTException e) {
			if (VERBOSE) {
				e.printStackTrace();
			}
			return;
		}

		try {
			deliverable = ref.getObject();
			emitEvent("VIEW_CONTENT", deliverable, null);
		} catch (WTRuntimeException rte) {
			if (VERBOSE) {
				rte.printStackTrace();
			}
			return;
		}
	}

	/**
	 * The flag is set around the template copy so that code running inside that copy on the same
	 * method context can call isSaveAsNewProject and tell a save-as-new-project copy from an
	 * ordinary container copy.
	 */
	public WTContainerRef copyContainer(WTContainerRef oldContainer,
			ContainerCopyInstanceAttributes containerInstance,
			ContainerCopyWorklist wl, String extensionVariant)
			throws WTException {
		MethodContext.getContext().put(IS_SAVE_AS_NEW_PROJECT, Boolean.TRUE);
		WTContainerRef newcontainer = ContainerTemplateHelper.service
				.copyContainer(oldContainer, containerInstance, wl,
						extensionVariant);
		MethodContext.getContext().remove(IS_SAVE_AS_NEW_PROJECT);
		return newcontainer;
	}

	/**
	 * Yields true only while copyContainer has Boolean.TRUE stored under the private key; an
	 * absent entry gives false.
	 */
	public boolean isSaveAsNewProject() throws WTException {
		Boolean savingAsNewProject = (Boolean) (MethodContext.getContext()
				.get(IS_SAVE_AS_NEW_PROJECT));
		return savingAsNewProject != null ? savingAsNewProject
				.equals(Boolean.TRUE) : false;

	}

	/**
	 * Looks up the program flag with access enforcement off; the finally block restores whatever
	 * setting was active before, not simply true, even if the lookup throws.
	 */
	public boolean isProgramContainer(WTContainerRef container)
			throws WTException {
		Boolean isProgram = Boolean.valueOf(false);

		boolean enforcedAccess = SessionServerHelper.manager
				.setAccessEnforced(false);
		try {
			isProgram = Project2.isProgram(container);
		} finally {
			SessionServerHelper.manager.setAccessEnforced(enforcedAccess);
		}
		return isProgram.booleanValue();
	}

	/**
	 * With a null type the event types are worked out by comparing the object against oldValue,
	 * which must then be a MonitorInfo. For example, a changed health status plus percent complete
	 * going from 40 to 60 yields STATUS_CHANGE and PERCENT_CHANGE. With a non-null type exactly
	 * that one type is processed.
	 */
	public void processProjMgmtEvent(ProjectEventType type, ExecutionObject obj,
			Object oldValue) throws WTException {
		if (VERBOSE)
			System.out.println("=> processProjMgmtEvent: " + type
					+ ", source = "
					+ wt.fc.PersistenceHelper.getObjectIdentifier(obj)
					+ "\n      old value = " + oldValue);
		Timestamp eventTime = new Timestamp(System.currentTimeMillis());
		ProjectEventType forcedEvent = null;
		ArrayList actualTypes = null;

		if (type == null) {
			actualTypes = getActualTypes(obj, (MonitorInfo) oldValue);
		} else {
			actualTypes = new ArrayList();
			actualTypes.add(type);
		}
		processEvents(actualTypes, eventTime, obj, oldValue);
		if (VERBOSE)
			System.out.println("   processProjMgmtEvent - OUT");
	}

	/**
	 * Searches the given container's directory context, including its subtree, for the group named
	 * "Project Synchronization Users". If the container is null or the group is not found there,
	 * it repeats the search in the exchange container's context. The result is null when neither
	 * context holds the group.
	 */
	public WTGroup getProjSyncUsersGroup(WTContainerRef container)
			throws WTException {
		WTGroup projSyncGroup = null;
		if (container != null) {
			DirectoryContextProvider dcp = OrganizationServicesHelper.manager
					.newDirectoryContextProvider(WTContainerHelper.service
							.getContextProvider(container),
							new String[] { "subtree" });
			projSyncGroup = OrganizationServicesHelper.manager.getGroup(
					"Project Synchronization Users", dcp);
		}
		if (projSyncGroup == null) {
			DirectoryContextProvider dcpOrg = ((WTContainer) WTContainerHelper
					.getExchangeRef().getObject()).getContextProvider();
			projSyncGroup = OrganizationServicesHelper.manager.getGroup(
					"Project Synchronization Users", dcpOrg);
		}
		return projSyncGroup;
	}

	/**
	 * Builds the list of changes between the live object and the stored monitor snapshot. Health
	 * status uses the null-tolerant equals below; percent complete is compared by value. An empty
	 * list means neither value changed, and oldInfo must not be null.
	 */
	private ArrayList getActualTypes(ExecutionObject obj, MonitorInfo oldInfo)
			throws WTException {
		if (VERBOSE)
			System.out.println("=> getActualTypes:\n      source = "
					+ MonitorInfo.newMonitorInfo(obj) + "\n      old    = "
					+ oldInfo);
		ArrayList actualTypes = new ArrayList();
		if (!equals(obj.getHealthStatus(), oldInfo.getExecStatus())) {
			actualTypes.add(ProjectEventType.STATUS_CHANGE);
		}
		if (oldInfo.getPercentComplete() != obj.getPercentComplete()) {
			actualTypes.add(ProjectEventType.PERCENT_CHANGE);
		}
		if (VERBOSE) {
			System.out.println("   getActualTypes - OUT: " + actualTypes.size());
		}
		return actualTypes;
	}

	/**
	 * Each event is dispatched as the administrator, and the caller's effective principal is put
	 * back in the finally block whether or not a listener vetoes.
	 */
	private void processEvents(ArrayList actualTypes, Timestamp eventTime,
			ExecutionObject obj, Object oldValue) throws WTException {
		// emit events using elevated privileges
		WTPrincipal orig = SessionContext.setEffectivePrincipal(SessionHelper.manager.getAdministrator());
		try {
			// For each type, the event is dispatched first and then, only if the object's
			// configuration records that type, persisted with the event's own time. A veto thrown
			// for one type stops the types after it in the list.
			for (int i = 0; i < actualTypes.size(); i++) {
				ProjectEventType currentType = (ProjectEventType) actualTypes
						.get(i);
				ProjMgmtServiceEvent event = new ProjMgmtServiceEvent(
						currentType.toString(), obj);
				event.setOldValue(oldValue);
				event.setEmitter(this);
				getManagerService().dispatchVetoableEvent(event,
						event.getEventKey());
				// check for recording
				if (obj.getConfiguration().isEventRecorded(currentType)) {
					ProjMgmtEvent pEvent = ProjMgmtEvent.createProjMgmtEvent(
							currentType, obj, event.getEventTime(), oldValue);
					PersistenceServerHelper.manager.insert(pEvent);
				}
			}
		} finally {
			SessionContext.setEffectivePrincipal(orig);
		}
	}

	/**
	 * Turns a collection of business objects into database ids. When the collection's key mask
	 * equals 1, toIdArray answers directly. Otherwise each element from persistableIterator is
	 * either an ObjectIdentifier, read as is, or a Persistable, whose identifier is looked up. The
	 * array keeps the iteration order.
	 */
	@SuppressWarnings( { "rawtypes", "unchecked" })
	private long[] extractDbIds(WTCollection primaryBusinessObjects)
			throws WTException {
		if (primaryBusinessObjects.getKeyMask() == 1) {
			return primaryBusinessObjects.toIdArray();
		}
		long[] ids = new long[primaryBusinessObjects.size()];
		Iterator itor = primaryBusinessObjects.persistableIterator();
		for (int i = 0; i < ids.length; i++) {
			Object o = itor.next();
			if (o instanceof ObjectIdentifier) {
				ids[i] = ((ObjectIdentifier) o).getId();
			} else {
				ids[i] = PersistenceHelper.getObjectIdentifier(((Persistable) o))
						.getId();
			}
		}

		return ids;
	}

	/**
	 * Deletes every WfFolderedBookmark whose objectReference id is among the given objects' ids.
	 * The empty check avoids running a query with an empty IN list, and the delete is skipped when
	 * nothing matches.
	 */
	private void deleteWfFolderedBookmarkes(WTCollection primaryBusinessObjects)
			throws WTException {
		if (primaryBusinessObjects.size() == 0)
			return;

		long[] ids = extractDbIds(primaryBusinessObjects);

		QuerySpec qs = new QuerySpec();
		qs.appendClassList(WfFolderedBookmark.class, true);
		SearchCondition sc = new SearchCondition(new ClassAttribute(
				WfFolderedBookmark.class, "objectReference.key.id"), "IN",
				new ArrayExpression(ids));
		qs.appendWhere(sc, new int[0]);

		QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);

		WTSet deleteSet = new WTHashSet();
		deleteSet.addAll(qr);
		if (deleteSet.size() > 0) {
			PersistenceHelper.manager.delete(deleteSet);
		}

	}

	private void registerAsListener() throws ManagerException {
		// Runs after objects are marked for delete: if the target is a project plan, every
		// ProjectProxy that requests it has its attributes refreshed, all in one transaction with
		// access enforcement off.
		getManagerService().addEventListener(
				new ServiceEventListenerAdapter(getConceptualClassname()) {
					public void notifyVetoableEvent(Object o)
							throws WTException {
						if (VERBOSE) {
							System.out.println("   * StandardProjMgmtService: "
									+ o);
						}
						KeyedEvent event = (KeyedEvent) o;
						Object target = event.getEventTarget();

						if (target instanceof ProjectPlan) {
							Transaction trx = new Transaction();
							boolean enf = SessionServerHelper.manager
									.setAccessEnforced(false);
							try {
								trx.start();
								ProjectPlan plan = (ProjectPlan) target;
								QueryResult qr = ProjExecHelper.service
										.getRequesters(plan);
								while (qr.hasMoreElements()) {
									ProjectProxy proxy = (ProjectProxy) qr
											.nextElement();
									// refresh the proxy's attributes
									proxy.updateAttributes(null);
								}
								// Clearing trx after commit tells the finally block not to roll
								// back work that is already committed; the same pattern is used by
								// every transaction in this class.
								trx.commit();
								trx = null;
							} finally {
								if (trx != null) {
									trx.rollback();
								}
								SessionServerHelper.manager
										.setAccessEnforced(enf);
							}
						}
					}
				}, DeleteManagerEvent.generateEventKey("POST_MARK_FOR_DELETE"));

		ManagerService ms = getManagerService();
		// On container login, renames the user's person resource in the project plan from the
		// e-mail address to the last-name-first form. Projects without a plan are skipped.
		ms.addEventListener(
				new ServiceEventListenerAdapter(getConceptualClassname()) {
					public void notifyVetoableEvent(Object o)
							throws WTException {
						KeyedEvent event = (KeyedEvent) o;
						Object target = event.getEventTarget();

						if (target instanceof Project2) {

							boolean enf = SessionServerHelper.manager
									.setAccessEnforced(false);
							try {
								Project2 project = (Project2) target;
								ProjectPlan plan = project.getProjectPlan();
								if (plan == null)
									return;

								ContainerTeamServiceEvent cte = (ContainerTeamServiceEvent) o;
								WTUser changedUser = cte.getUser();
								PersonResource person = ProjResourceHelper.service
										.getPersonResource(plan, changedUser);
								// The rename applies only while the resource name still equals the
								// user's e-mail, which is the form the ADD_MEMBER listener writes.
								// Any other name, a missing resource, or a missing user or e-mail
								// leaves the resource untouched, and the early returns still pass
								// through the finally that restores enforcement.
								if (changedUser == null
										|| changedUser.getEMail() == null
										|| person == null
										|| !changedUser.getEMail().equals(
												person.getName())) {
									return;
								}
								Transaction trx = new Transaction();
								try {
									trx.start();
									person.setName(OrganizationServicesHelper
											.getLastNameFirstName(changedUser));
									PersistenceHelper.manager.save(person);
									trx.commit();
									trx = null;
								} finally {
									if (trx != null) {
										trx.rollback();
									}
								}

							} finally {
								SessionServerHelper.manager
										.setAccessEnforced(enf);
							}

							return;
						}
					}
				}, ContainerTeamServiceEvent.generateEventKey("CONTAINER_LOGIN"));

		// Before a multi-object delete, clears data that depends on the doomed objects. It removes
		// the contained objects of project plans, the information resources of contained
		// revisions, activity assignments of project resources, and workflow bookmarks.
		getManagerService()
				.addEventListener(
						new ServiceEventListenerAdapter(getConceptualClassname()) {
							public void notifyVetoableMultiObjectEvent(Object o)
									throws WTException {
								if (VERBOSE) {
									System.out
											.println("   * StandardProjMgmtService: "
													+ o);
								}
								KeyedEvent event = (KeyedEvent) o;
								WTCollection primaryBusinessObjects = 
										(WTCollection) event
										.getEventTarget();

								if (primaryBusinessObjects.size() > 0) {

									ArrayList infoResources = new ArrayList();
									WTCollection projPlans = primaryBusinessObjects
											.subCollection(ProjectPlan.class);
									// Only objects that are both revision-controlled and contained
									// are kept, since retainAll narrows the revision subset to
									// those also present in the contained subset.
									WTCollection iterated = primaryBusinessObjects
											.subCollection(RevisionControlled.class);
									WTCollection containedObjs = primaryBusinessObjects
											.subCollection(WTContained.class);
									iterated.retainAll(containedObjs);
									WTCollection resources = primaryBusinessObjects
											.subCollection(ProjectResource.class);

									// Plan ids are passed as decimal strings taken from each
									// reference's ObjectIdentifier, to both the execution and the
									// monitoring services.
									if (projPlans.size() > 0) {
										ArrayList containerRefs = new ArrayList();
										for (Iterator itor = projPlans
												.iterator(); itor.hasNext();) {
											ObjectReference ref = (ObjectReference) itor
													.next();
											containerRefs
													.add(((ObjectIdentifier) ref
															.getKey())
															.idAsString());
										}
										ProjExecServerHelper.service
												.deleteContainedObjects(containerRefs);
										ProjMonitorServerHelper.service
												.deleteContainedObjects(containerRefs);
									}

									if (iterated.size() > 0) {

										for (Iterator itor = iterated
												.iterator(); itor.hasNext();) {
											ObjectReference ref = (ObjectReference) itor
													.next();
											infoResources
													.add(((ObjectIdentifier) ref
															.getKey())
															.idAsString());
										}

										if (!infoResources.isEmpty()) {
											processInfoResources(infoResources);
										}
									}
									// Each project resource being deleted is removed from every
									// activity that has an assignment link to it within its own
									// plan, one activity at a time.
									for (Iterator itor = resources.iterator(); itor
											.hasNext();) {
										ObjectReference ref = (ObjectReference) itor
												.next();
										ProjectResource resource = (ProjectResource) ref
												.getObject();

										Vector removedResources = new Vector();
										removedResources.add(resource);

										QueryResult qr = ProjResourceHelper.service
												.getResourceAssignments(
														resource.getPlan(),
														null, resource);

										while (qr.hasMoreElements()) {
											ProjectActivity activity = (ProjectActivity) ((ResourceAssignmentLink) qr
													.nextElement()).getHolder();
											ProjResourceHelper.service
													.removeResources(activity,
															removedResources);
										}

									}

									// Bookmarks are handled last and for every persistable in the
									// event, not only for the categories treated above.
									deleteWfFolderedBookmarkes(primaryBusinessObjects
											.subCollection(Persistable.class));

								}

							}
						}, PersistenceManagerEvent.generateEventKey("PRE_DELETE"));

		// On a member replacement, swaps the old user for the new one in the resources and
		// execution data of each project that uses the team and has a plan.
		getManagerService().addEventListener(
				new ServiceEventListenerAdapter(getConceptualClassname()) {
					public void notifyVetoableEvent(Object o)
							throws WTException {
						if (VERBOSE) {
							System.out.println("   * StandardProjMgmtService: "
									+ o);
						}
						KeyedEvent event = (KeyedEvent) o;
						ContainerTeam ct = (ContainerTeam) event
								.getEventTarget();
						List results = ContainerTeamHelper.service
								.findContainersForTeam(ct);
						// The MODIFY check on the team runs while enforcement is still in its
						// normal state, so a caller without that right is stopped before
						// enforcement is switched off.
						AccessControlHelper.manager.checkAccess(ct,
								AccessPermission.MODIFY);

						boolean enforce = SessionServerHelper.manager
								.setAccessEnforced(false);
						try {
							int n = results.size();
							for (int i = 0; i < n; i++) {
								ContainerTeamManaged team = (ContainerTeamManaged) results
										.get(i);
								if (team instanceof Project2) {
									Project2 project = (Project2) team;
									boolean linked = project.getProjectPlan() != null;
									if (linked) {
										WTUser user = ((ContainerTeamServiceEvent) o)
												.getUser();
										WTUser oldUser = ((ContainerTeamServiceEvent) o)
												.getRemovedUser();
										ProjResourceHelper.service.replaceUser(
												project, oldUser, user);
										ProjExecHelper.service.replaceUser(
												project, oldUser, user);
									}
								}
							}
						} finally {
							SessionServerHelper.manager
									.setAccessEnforced(enforce);
						}
					}
				}, ContainerTeamServiceEvent.generateEventKey("REPLACE_MEMBER"));

		// When users are added to a team, each project using that team that has a plan gets, for
		// every added user, a person resource that is enabled and named by the user's e-mail
		// address.
		getManagerService()
				.addEventListener(
						new ServiceEventListenerAdapter(getConceptualClassname()) {
							public void notifyVetoableMultiObjectEvent(Object o)
									throws WTException {

								KeyedEvent event = (KeyedEvent) o;
								// The event target is a list whose first element is taken as the
								// team reference; any further elements are not read.
								ContainerTeamReference ref = (ContainerTeamReference) ((WTArrayList) event
										.getEventTarget()).get(0);
								ContainerTeam team = (ContainerTeam) ref
										.getObject();

								List results = ContainerTeamHelper.service
										.findContainersForTeam(team);
								if (VERBOSE) {
									System.out
											.println("=> StandardProjMgmtService: ADD_MEMBER event, target = "
													+ getOid(team));
								}
								WTList users = ((ContainerTeamServiceMultiObjectEvent) o)
										.getUsers();
								int n = results.size();
								for (int i = 0; i < n; i++) {
									ContainerTeamManaged ctm = (ContainerTeamManaged) results
											.get(i);
									if (ctm instanceof Project2) {
										Project2 project = (Project2) ctm;
										ProjectPlan plan = project.getProjectPlan();
										if (plan != null) {
											Transaction trx = new Transaction();
											boolean enforced = SessionServerHelper.manager
													.setAccessEnforced(false);
											try {
												trx.start();
												WTList resources = new WTArrayList();
												int len = users.size();
												for (int j = 0; j < len; j++) {
													WTUser user = (WTUser) ((ObjectReference) users
															.get(j)).getObject();
													PersonResource resource = ProjResourceHelper.service
															.getPersonResource(
																	plan, user);
													if (VERBOSE) {
														System.out
																.println("   resource = "
																		+ resource
																				.getName()
																		+ ", id = "
																		+ getOid(resource));
													}
													resource.setEnabled(true);
													resource.setName(user
															.getEMail());
													resources.add(resource);
												}

												// All resources for one project are saved in one
												// call inside that project's transaction, so a
												// failure rolls back every added user for that
												// project.
												PersistenceHelper.manager
														.save(resources);
												trx.commit();
												trx = null;
											} finally {
												if (trx != null) {
													trx.rollback();
												}
												SessionServerHelper.manager
														.setAccessEnforced(enforced);
											}
										}
									}
								}
							}
						}, ContainerTeamServiceMultiObjectEvent
								.generateEventKey("ADD_MEMBER"));

		// Before users are removed from a team, reassigns their action items and project work
		// items. It then hands their team roles to a primary manager, and vetoes the removal when
		// no manager other than the remover can be found.
		getManagerService()
				.addEventListener(
						new ServiceEventListenerAdapter(getConceptualClassname()) {
							public void notifyVetoableMultiObjectEvent(Object o)
									throws WTException {
								if (VERBOSE) {
									System.out
											.println("   * StandardProjMgmtService: "
													+ o);
								}
								KeyedEvent event = (KeyedEvent) o;
								ContainerTeamReference ref = (ContainerTeamReference) ((WTArrayList) event
										.getEventTarget()).get(0);
								ContainerTeam team = (ContainerTeam) ref
										.getObject();
								WTList removed = ((ContainerTeamServiceMultiObjectEvent) o)
										.getRemovedUsers();
								WTPrincipal current = SessionHelper
										.getPrincipal();
								// A user removing themselves skips the MODIFY check on the team;
								// any other removal needs MODIFY rights.
								boolean removingSelf = removed
										.contains(current);
								if (!removingSelf) {
									AccessControlHelper.manager.checkAccess(
											team, AccessPermission.MODIFY);
								}
								boolean enforce = SessionServerHelper.manager
										.setAccessEnforced(false);
								try {

									// priMgr is shared across all containers of the team, so once
									// one project supplies a manager, later projects skip the
									// search and cannot throw.
									WTUser priMgr = null;
									List results = ContainerTeamHelper.service
											.findContainersForTeam(team);
									int n = results.size();
									for (int i = 0; i < n; i++) {
										ContainerTeamManaged team_ = (ContainerTeamManaged) results
												.get(i);
										// Action items of the removed users go to the current
										// user, for every container of the team, whether or not it
										// is a project.
										ActionItemServiceHelper.service
												.replaceUserActionItems(team_,
														removed,
														(WTUser) current);
										if (team_ instanceof Project2) {
											Project2 project = (Project2) team_;
											WTGroup managers = project
													.getAdministrators();

											if (VERBOSE) {
												System.out
														.println("   managers = "
																+ (managers == null ? "null"
																		: getOidString(managers))
																+ ", current = "
																+ current
																		.getName()
																+ ", replacing self = "
																+ removingSelf);
											}
											// The current user is chosen when they are not among
											// those being removed and belong to the project's
											// administrators group. Otherwise the first
											// administrator other than the current user is taken.
											if (!removingSelf
													&& OrganizationServicesHelper.manager
															.isMember(managers,
																	current)) {
												priMgr = (WTUser) current; // self
											} else {
												// find any other manager we can
												// use
												Enumeration managerEnum = managers
														.members();
												while (managerEnum
														.hasMoreElements()
														&& priMgr == null) {
													WTUser user = (WTUser) managerEnum
															.nextElement();
													if (!user.equals(current)) {
														priMgr = user;
													}
												}

												if (priMgr == null) // no other
												// manager available
												{
													Object[] msg = {
															Role
																	.toRole(
																			managers
																					.getName())
																	.getDisplay(
																			SessionHelper
																					.getLocale()),
															team_.getName() };
													// This exception propagates to the caller,
													// so the removal itself is vetoed.
													throw new WTException(
															"wt.inf.team.teamResource",
															"3", msg);
												}
											}
											// Work items are reassigned for each removed user,
											// within each project container.
											int size = removed.size();
											for (int k = 0; k < size; k++) {
												WTUser u = (WTUser) ((ObjectReference) removed
														.get(k)).getObject();
												ProjExecServerHelper.service
														.reassignWorkitems(
																team_, u);
											}
										}
									}
									// Only after every container is processed is replaceUsers
									// called once on the team, with all removed users mapped to
									// the chosen manager.
									if (priMgr != null) {
										ContainerTeamReference teamref_ = ContainerTeamReference
												.newContainerTeamReference(team);
										ArrayList removed_ = new ArrayList();
										int n_ = removed.size();
										for (int i = 0; i < n_; i++) {
											removed_
													.add((WTUser) ((ObjectReference) removed
															.get(i))
															.getObject());
										}
										ContainerTeamHelper.service
												.replaceUsers(teamref_,
														removed_, priMgr, true,
														true);
									}
								} catch (WTException we) {
									throw we;
								} finally {
									SessionServerHelper.manager
											.setAccessEnforced(enforce);
								}

							}
						},
						ContainerTeamServiceMultiObjectEvent
								.generateEventKey("REMOVE_MEMBER"));
		// When a project's state changes, brings its plan into line. It creates subscriptions on
		// the move from defined to running, and either copies the new state into the plan's
		// execution state or marks the work as complete.
		getManagerService().addEventListener(
				new ServiceEventListenerAdapter(getConceptualClassname()) {
					public void notifyVetoableEvent(Object o)
							throws WTException {
						if (VERBOSE) {
							System.out.println("   * StandardProjMgmtService: "
									+ o);
						}
						KeyedEvent event = (KeyedEvent) o;
						Object target = event.getEventTarget();

						if (!(target instanceof Project2))
							return;

						Project2 project = (Project2) target;
						ProjectPlan plan = project.getProjectPlan();
						if (plan == null) {
							return;
						}
						// Subscriptions are created only for a DEFINED to RUNNING move when the
						// plan configuration does not allow state changes to drive execution.
						ContainerTeamManagedState prevState = ((ContainerTeamServiceEvent) o)
								.getPreviousState();

						// if project was in Defined state and is now in
						// running state, then
						// subscribe users to project plan
						if (prevState
								.equals(ContainerTeamManagedState.DEFINED)
								&& project
										.getCtmState()
										.equals(
												ContainerTeamManagedState.RUNNING)
								&& !plan.getConfiguration()
										.isAllowStateChange()) {
							ProjectNotification.createSubscriptions(plan);
						}

						// Execution state is synchronized only for projects whose active flag is
						// false. With state changes allowed and validStateChange passing, the plan
						// takes the project's state; otherwise a COMPLETED project only gets its
						// work totals updated.
						if (!project.isActiveFlag()) {
							ProjectState ctmState = ProjectState
									.getProjectState(project.getCtmState());
							if (plan.getConfiguration().isAllowStateChange()
									&& validStateChange(plan, ctmState,
											ProjectState
													.getProjectState(prevState))) {
								ProjMonitorHelper.service
										.changeExecutionState(plan, ctmState);
							} else if (ctmState
									.equals(ProjectState.COMPLETED)) {

								// Total work is set equal to performed work, so a plan with 80
								// units performed gets a total of 80 and nothing remains
								// outstanding.
								MonitorInfo info = MonitorInfo
										.newMonitorInfo();
								info.setTotalWork(plan.getPerformedWork());
								info.setPerformedWork(plan.getPerformedWork());
								ProjMonitorHelper.service.changeMonitorInfo(
										plan, info);
							}

						}
					}
				},
				ContainerTeamServiceEvent.generateEventKey("STATE_CHANGE"));

		// When shares are removed, detaches deliverables from information resources that point at
		// the shared objects. It does this through one batch update rather than loading each
		// deliverable.
		getManagerService()
				.addEventListener(
						new ServiceEventListenerAdapter(getConceptualClassname()) {
							public void notifyVetoableEvent(Object o)
									throws WTException {
								if (VERBOSE) {
									System.out
											.println("   * StandardProjMgmtService: "
													+ o);
								}
								KeyedEvent event = (KeyedEvent) o;
								List target = (List) event.getEventTarget();
								if (target == null || target.size() == 0) {
									return;
								}
								Iterator itor = target.iterator();

								long[] ids = new long[target.size()];
								int index = 0;
								Persistable master;
								WTReference ref;
								// A share with a version reference contributes the branch id from
								// its VersionForeignKey; otherwise the shared object's own id is
								// used, and entries with no shared object are skipped.
								while (itor.hasNext()) {
									SharedContainerMap map = (SharedContainerMap) itor
											.next();
									master = map.getShared();
									if (master == null)
										continue;
									if ((ref = map.getSharedVersionRef()) != null) {
										QueryKey qk = ref.getKey();
										if (qk instanceof VersionForeignKey) {
											ids[index++] = ((VersionForeignKey) qk)
													.getBranchId();
										}
									} else {
										// get the oid
										ObjectIdentifier oid = getOid(master);
										ids[index++] = oid.getId();

									}
								}
								Transaction trx = null;
								try {
									// The batch update targets Deliverable rows whose resourceRef
									// id is among the information resources selected by the
									// subquery. That subquery joins InformationResource to
									// Iterated and keeps the iterations whose branch id is in the
									// collected ids.
									UpdateBatchSpec spec = new UpdateBatchSpec();
									spec
											.setTarget(new ClassTableExpression(
													Deliverable.class));
									QuerySpec qs = new QuerySpec();
									qs.setAdvancedQueryEnabled(true);

									int resourceIdx = qs.appendClassList(
											InformationResource.class, false);
									int iteratedIdx = qs.appendClassList(
											Iterated.class, false);
									qs.appendSelect(
											new ClassAttribute(
													InformationResource.class,
													"thePersistInfo.theObjectIdentifier.id"),
											false);
									qs.appendWhere(
											new SearchCondition(
													InformationResource.class,
													"infoObjectRef.key.id",
													Iterated.class,
													"thePersistInfo.theObjectIdentifier.id"),
											new int[] { resourceIdx,
													iteratedIdx });
									qs.appendAnd();
									qs.appendWhere(
											new SearchCondition(
													new ClassAttribute(
															Iterated.class,
															"iterationInfo.branchId"),
													SearchCondition.IN,
													new ArrayExpression(ids)),
											new int[] { iteratedIdx });

									SearchCondition sc = new SearchCondition(
											new ClassAttribute(
													Deliverable.class,
													"resourceRef.key.id"),
											SearchCondition.IN,
											new SubSelectExpression(qs));

									spec.setWhere(sc);
									// The matched rows have their resourceRef id column
									// overwritten with the constant 0 in a single statement,
									// inside its own transaction.
									UpdateColumnExpression updateExpr = new UpdateColumnExpression();
									ClassAttribute attr = new ClassAttribute(
											Deliverable.class,
											"resourceRef.key.id");
									attr.setAdvancedQueryEnabled(true);
									updateExpr.setAttribute(attr);
									updateExpr
											.setValue(new ConstantExpression(
													new Long(0)));

									spec
											.setUpdateColumns(new UpdateColumnExpression[] { updateExpr });
									trx = new Transaction();
									trx.start();
									PersistenceServerHelper.manager
											.execute(spec);
									trx.commit();
									trx = null;
								} catch (WTPropertyVetoException we) {
									throw new WTException(we);
								} finally {
									if (trx != null) {
										trx.rollback();
									}
								}

							}
						},
						DataSharingServiceEvent.generateEventKey("REMOVE_SHARE"));

		// After a sandbox check-in, repoints deliverables that targeted a working copy to the
		// checked-in copy, using the map from working-copy references to checked-in references.
		getManagerService()
				.addEventListener(
						new ServiceEventListenerAdapter(getConceptualClassname()) {
							public void notifyVetoableMultiObjectEvent(Object o)
									throws WTException {
								if (VERBOSE) {
									System.out
											.println("   * StandardProjMgmtService: "
													+ o);
								}
								SandboxServiceCheckinEvent event = (SandboxServiceCheckinEvent) o;

								// get the target references
								WTValuedMap targetMap = event
										.getWorkingCopyToCheckedInCopyMap();
								if (VERBOSE) {
									System.out.println("   target map = "
											+ targetMap);
								}
								if (targetMap == null || targetMap.size() == 0)
									return;

								// collect the targets so we can lookup the
								// deliverables.
								long[] branchIds = new long[targetMap.size()];
								// Every key of the map is cast to a VersionForeignKey, and its
								// branch id is collected for the deliverable query.
								int index = 0;
								Iterator itor = targetMap.keySet().iterator();
								while (itor.hasNext()) {
									WTReference targetRef = (WTReference) itor
											.next();
									VersionForeignKey vfk = (VersionForeignKey) targetRef
											.getKey();
									branchIds[index++] = vfk.getBranchId();

									if (VERBOSE) {
										System.out
												.println("   ref = "
														+ targetRef
														+ ", target branch id = "
														+ vfk.getBranchId());
									}
								}

								// Rows come back as Deliverable, branch id and iteration class
								// name, in the select order set up by buildDeliverableQS.
								QuerySpec qs = buildDeliverableQS(branchIds);
								if (VERBOSE) {
									System.out
											.println("query string = "
													+ qs.toString());
								}
								QueryResult qr = PersistenceServerHelper.manager
										.query((StatementSpec) qs);
								if (VERBOSE) {
									System.out
											.println("   found: " + qr.size());
								}

								// with the results, update the target for each
								// deliverable.
								Object[] objs = null;
								Deliverable d = null;
								long targetId;
								WTReference newRef;
								Transaction trx = new Transaction();
								try {
									trx.start();
									while (qr.hasMoreElements()) {
										objs = (Object[]) qr.nextElement();
										d = (Deliverable) objs[0];
										targetId = ((BigDecimal) objs[1])
												.longValue();
										// The map key is rebuilt from the class name and branch
										// id, so lookup works only if the map's keys compare equal
										// to a freshly built VersionForeignKey for the same class
										// and branch.
										newRef = (WTReference) targetMap
												.get(VersionForeignKey
														.newVersionForeignKey(
																Class
																		.forName((String) objs[2]),
																targetId));

										if (VERBOSE) {
											System.out
													.println("   deliverable = "
															+ d.getName()
															+ ", oid = "
															+ getOid(d));
											System.out
													.println("   target = "
															+ newRef);
										}
										// Every deliverable is retargeted within one transaction,
										// so any failure rolls back all of them.
										ProjResourceHelper.service.setTarget(
												d, newRef.getObject(), false);

									}
									trx.commit();
									trx = null;
								} catch (ClassNotFoundException e) {
									throw new WTException(e);
								} finally {
									if (trx != null) {
										trx.rollback();
									}
								}
							}
						},
						SandboxServiceCheckinEvent
								.generateEventKey("POST_SB_CHECKIN_EVENT"));

	}

	/**
	 * Rejects two moves when the plan's execution state is already COMPLETED or CANCELLED: a move
	 * to SUSPENDED, and a move from SUSPENDED back to RUNNING. For example, suspending a plan
	 * whose execution is COMPLETED gives false; every other combination gives true.
	 */
	private boolean validStateChange(ProjectPlan plan, ProjectState state,
			ProjectState prevState) {
		if (state.equals(ProjectState.SUSPENDED)) {
			if (plan.getExecutionState().equals(ProjectState.COMPLETED)
					|| plan.getExecutionState().equals(ProjectState.CANCELLED)) {
				return false;
			}
		}
		// if we were suspended and are now running and the project
		// is already complete or cancelled then the change is not valid
		else if (state.equals(ProjectState.RUNNING)
				&& prevState.equals(ProjectState.SUSPENDED)) {
			if (plan.getExecutionState().equals(ProjectState.COMPLETED)
					|| plan.getExecutionState().equals(ProjectState.CANCELLED)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Null-tolerant equality: two nulls are equal, a single null is never equal, otherwise the
	 * first object's equals decides.
	 */
	private boolean equals(Object o1, Object o2) {
		if (o1 == null) {
			if (o2 == null) {
				return true;
			}
			return false;
		}
		return o1.equals(o2);
	}

	/**
	 * Gives null for null; any other argument is cast to Persistable before its identifier is
	 * looked up.
	 */
	private ObjectIdentifier getOid(Object o) {
		return (o == null ? null : PersistenceHelper
				.getObjectIdentifier((Persistable) o));
	}

	/**
	 * Used only for trace output; it keeps the text after the last dot, so a string like "a.b.C:7"
	 * becomes "C:7", and a string with no dot is kept whole.
	 */
	private String getOidString(Object o) {
		if (o == null) {
			return "null";
		}
		ObjectIdentifier id = null;
		String cns = null;
		if (o instanceof ObjectReference)
		{
			id = getOid(o);
			cns = id.toString();
		} else if (o instanceof Persistable) {
			id = getOid(o);
			cns = id.toString();
		} else {
			cns = o.toString();
		}
		return cns.substring(cns.lastIndexOf('.') + 1);
	}

	/**
	 * Builds a distinct query over Iterated, InformationResource and Deliverable that selects only
	 * the Deliverable plus the iteration's branch id and class name. It finds deliverables whose
	 * information resource points at an iteration either directly or through its master, limited
	 * to the given branch ids.
	 */
	private QuerySpec buildDeliverableQS(long[] branchIds) throws WTException {
		long start = System.currentTimeMillis();
		QuerySpec qs = new QuerySpec();
		int i = qs.appendClassList(Iterated.class, false);
		int k = qs.appendClassList(InformationResource.class, false);
		int j = qs.appendClassList(Deliverable.class, true);
		qs
				.appendSelect(new ClassAttribute(Iterated.class,
						"iterationInfo.branchId"), new int[] { i }, false);
		qs
				.appendSelect(
						new ClassAttribute(Iterated.class,
								"thePersistInfo.theObjectIdentifier.classname"),
						new int[] { i }, false);

		try {
			qs.setDistinct(true);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}

		qs.appendWhere(new SearchCondition(Deliverable.class,
				"resourceRef.key.id", InformationResource.class,
				"thePersistInfo.theObjectIdentifier.id"), new int[] { j, k });
		qs.appendAnd();
		// The parentheses keep the OR between the direct-iteration and master-reference joins from
		// escaping into the surrounding AND conditions.
		qs.appendOpenParen();
		qs.appendWhere(new SearchCondition(InformationResource.class,
				"infoObjectRef.key.id", Iterated.class,
				"thePersistInfo.theObjectIdentifier.id"), new int[] { k, i });
		qs.appendOr();
		qs.appendWhere(new SearchCondition(InformationResource.class,
				"infoObjectRef.key.id", Iterated.class, "masterReference.key.id"),
				new int[] { k, i });
		qs.appendCloseParen();
		qs.appendAnd();

		qs.appendWhere(new SearchCondition(new ClassAttribute(Iterated.class,
				"iterationInfo.branchId"), SearchCondition.IN,
				new ArrayExpression(branchIds)), new int[] { i });

		// The elapsed time is divided as a long, so any build faster than one second prints 0.
		if (VERBOSE) {
			System.out
					.println("Total Time taken by StandardProjMgmtService.buildDeliverableQS()="
							+ (System.currentTimeMillis() - start)
							/ 1000
							+ " (Secs)");
		}
		return qs;
	}

	/**
	 * Given iteration ids as decimal strings, finds each information resource that points at one
	 * of those iterations, directly or through its master, together with the deliverables using
	 * it. It then removes the resources and clears each deliverable's resource reference in one
	 * transaction.
	 */
	private void processInfoResources(ArrayList infoResources)
			throws WTException {
		QuerySpec qs = new QuerySpec();
		int i = qs.appendClassList(Iterated.class, false);
		// Both InformationResource and Deliverable are selected here, so each row starts with the
		// resource at index 0 and the deliverable at index 1.
		int k = qs.appendClassList(InformationResource.class, true);
		int j = qs.appendClassList(Deliverable.class, true);

		qs
				.appendSelect(new ClassAttribute(Iterated.class,
						"iterationInfo.branchId"), new int[] { i }, false);
		qs
				.appendSelect(
						new ClassAttribute(Iterated.class,
								"thePersistInfo.theObjectIdentifier.classname"),
						new int[] { i }, false);

		try {
			qs.setDistinct(true);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}

		long[] ids = new long[infoResources.size()];
		int index = 0;
		// Each string is parsed with Long.valueOf, so a non-numeric entry throws
		// NumberFormatException before any query runs.
		for (Iterator i2 = infoResources.iterator(); i2.hasNext();) {
			ids[index++] = Long.valueOf((String) i2.next()).longValue();
		}

		qs.appendWhere(new SearchCondition(Deliverable.class,
				"resourceRef.key.id", InformationResource.class,
				"thePersistInfo.theObjectIdentifier.id"), new int[] { j, k });
		qs.appendAnd();
		qs.appendOpenParen();
		qs.appendWhere(new SearchCondition(InformationResource.class,
				"infoObjectRef.key.id", Iterated.class,
				"thePersistInfo.theObjectIdentifier.id"), new int[] { k, i });
		qs.appendOr();
		qs.appendWhere(new SearchCondition(InformationResource.class,
				"infoObjectRef.key.id", Iterated.class, "masterReference.key.id"),
				new int[] { k, i });
		qs.appendCloseParen();
		qs.appendAnd();

		// Unlike buildDeliverableQS, this filters on the iteration's own object id rather than its
		// branch id.
		qs.appendWhere(new SearchCondition(new ClassAttribute(Iterated.class,
				"thePersistInfo.theObjectIdentifier.id"), SearchCondition.IN,
				new ArrayExpression(ids)), new int[] { i });

		QueryResult qr = PersistenceServerHelper.manager.query(qs);
		if (VERBOSE) {
			System.out.println("   found: " + qr.size());
		}
		InformationResource infor = null;
		Deliverable d_ = null;
		Object[] objs = null;
		// A set collects the resources, so one shared by several deliverables is removed once; the
		// deliverables go into a list for a single batch update.
		WTSet deleteSet = new WTHashSet();
		WTCollection updateSet = new WTArrayList();
		Transaction trx = new Transaction();
		try {
			trx.start();
			while (qr.hasMoreElements()) {
				objs = (Object[]) qr.nextElement();
				infor = (InformationResource) objs[0];
				d_ = (Deliverable) objs[1];
				if (VERBOSE) {
					System.out.println("   InfoResource oid = "
							+ getOid(infor));
					System.out.println("   Deliverable oid = " + getOid(d_));
				}
				deleteSet.add(infor);
				d_.setResourceRef(null);
				updateSet.add(d_);
			}
			// Resources are removed before the deliverables whose references were cleared are
			// updated, and both steps are skipped when the query found nothing.
			if (!deleteSet.isEmpty()) {
				PersistenceServerHelper.manager.remove(deleteSet);
			}
			if (!updateSet.isEmpty()) {
				PersistenceServerHelper.manager.update(updateSet);
			}
			trx.commit();
			trx = null;

		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		} finally {
			if (trx != null) {
				trx.rollback();
			}
		}
	}

}
