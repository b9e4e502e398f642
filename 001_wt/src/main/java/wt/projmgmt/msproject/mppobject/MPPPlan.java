/*
 * Represents the root of an imported plan and writes it, with its tasks, resources and
 * assignments, into a workflow container. A caller hands it the task and resource maps once each,
 * plus any number of assignments, before saving. updatePersistable then drives the save. It
 * validates the start, updates and saves the container, and saves resources, then tasks, then
 * assignments. Next it propagates changes, re-applies the start and optionally rolls values up
 * again. The id offset is only known after that save has begun, and team membership is managed
 * through a lazily loaded member cache tied to the project plan's container.
 */
package wt.projmgmt.msproject.mppobject;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.team.ContainerTeam;
import wt.inf.team.ContainerTeamHelper;
import wt.inf.team.ContainerTeamManaged;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.project.Role;
import wt.projmgmt.admin.ProjectCategory;
import wt.projmgmt.execution.ExecutionConfiguration;
import wt.projmgmt.execution.ExecutionObject;
import wt.projmgmt.execution.Milestone;
import wt.projmgmt.execution.ProjExecHelper;
import wt.projmgmt.execution.ProjectNode;
import wt.projmgmt.execution.ProjectPlan;
import wt.projmgmt.execution.SummaryActivity;
import wt.projmgmt.monitor.ProjMonitorHelper;
import wt.projmgmt.monitor.ProjMonitorServerHelper;
import wt.projmgmt.monitor.SchedulerHelper;
import wt.projmgmt.msproject.Constants;
import wt.projmgmt.msproject.ImportInfo;
import wt.projmgmt.msproject.ImportMode;
import wt.projmgmt.msproject.Utils;
import wt.team.WTRoleHolder2;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfExecutionObject;

public class MPPPlan extends MPPExecutionObject {

    private static final String RESOURCE = "wt.projmgmt.msproject.msprojectResource";

    /**
     * Captures the construction instant once, so every fallback in getCurrentDate yields the same
     * timestamp instead of drifting with each call.
     */
    public MPPPlan() {
        now = new Timestamp(System.currentTimeMillis());
    }

    protected final String getGenericName() {
        return "Plan";
    }

    protected final String getNameElement() {
        return "Title";
    }

    /**
     * A plan is its own plan, so code that walks up from any object through getPlan stops here.
     */
    public final MPPPlan getPlan() {
        return this;
    }

    /**
     * The plan link is fixed to this object, and any attempt to reassign it throws.
     */
    public final void setPlan(MPPPlan plan) {
        throw new WTRuntimeException(RESOURCE, "10", null);
    }

    public final boolean isContainer() {
        return true;
    }

    /**
     * Lazily filled cache of users on the container team; null means not yet loaded, and
     * setContainerTeam can replace it.
     */
    private Vector containerTeamMembers = null;
    private final Timestamp now;
    private Timestamp currentDate;

    /**
     * Builds the cache on first call from the team of the project plan's container, so the project
     * plan must already be set. Direct user members are added. For each group, only its immediate
     * members that are users are taken, and members of nested groups are not expanded. A container
     * that is not team-managed yields an empty list, which is still cached.
     */
    protected final Vector getContainerTeamMembers() throws WTException {
        if (containerTeamMembers == null) {
            containerTeamMembers = new Vector();

            WTContainer wtContainer = getWTContainer();
            if ((wtContainer instanceof ContainerTeamManaged)) {
                ContainerTeamManaged container = (ContainerTeamManaged) wtContainer;
                ContainerTeam containerTeam = (ContainerTeam) container
                        .getContainerTeamReference().getObject();
                Enumeration enumeration = containerTeam.getMembers().elements();
                Object unusedMember = null;

                while (enumeration.hasMoreElements()) {
                    WTPrincipal principal = ((WTPrincipalReference) enumeration
                            .nextElement()).getPrincipal();
                    if ((principal instanceof WTUser)) {
                        containerTeamMembers.add((WTUser) principal);
                    } else if ((principal instanceof WTGroup)) {
                        Enumeration groupMembers = ((WTGroup) principal)
                                .members();
                        Object unusedGroupMember = null;

                        while (groupMembers.hasMoreElements()) {
                            Object groupMember = groupMembers
                                    .nextElement();
                            if ((groupMember instanceof WTUser)) {
                                containerTeamMembers
                                        .add((WTUser) groupMember);
                            }
                        }
                    }
                }
            }
        }

        return containerTeamMembers;
    }

    protected final void setContainerTeam(Vector containerTeamMembers) {
        this.containerTeamMembers = containerTeamMembers;
    }

    /**
     * Parses the CurrentDate element once. When parsing yields null, the construction instant is
     * used instead, and the result is cached for later calls.
     */
    public Timestamp getCurrentDate() {
        if (currentDate == null) {
            currentDate = parseXSDDateTime(get("CurrentDate"));
            if (currentDate == null) {
                currentDate = now;
            }
        }
        return currentDate;
    }

    /**
     * When the imported start date is to be applied, the start counts as explicit and never
     * computed; otherwise the inherited rule decides.
     */
    public final boolean isStartComputed() {
        if (getImportInfo().isImportStartDate()) {
            return false;
        }
        return super.isStartComputed();
    }

    public final boolean isStartAtEndOfDay() {
        return false;
    }

    /**
     * The plan always rolls up finish date, percent complete, work and cost from its children.
     */
    public final boolean isRollUpFinishDate() {
        return true;
    }

    public final boolean isRollUpPercentComplete() {
        return true;
    }

    public final boolean isRollUpWork() {
        return true;
    }

    public final boolean isRollUpCost() {
        return true;
    }

    /**
     * Minus one marks the offset as not yet computed; updatePersistable sets it after the
     * inherited update of the container.
     */
    private int idOffset = -1;

    private ProjectPlan projectPlan;

    /**
     * Throws until updatePersistable has run computeIdOffset, so makeRoomForChildren, which reads
     * it, can only run after that point.
     */
    public final int getIdOffset() {
        if (idOffset < 0) {
            throw new WTRuntimeException(RESOURCE, "11", null);
        }

        return idOffset;
    }

    /**
     * Starts from the container's own node id when the container is itself a project node,
     * otherwise from zero. It then adds one for each node the enumeration yields. For example, a
     * container node with id 5 and three nodes gives 8.
     */
    private final int computeIdOffset() throws WTException {
        int i = 0;

        WfContainer wfContainer = getContainer();
        if ((wfContainer instanceof ProjectNode)) {
            i = ((ProjectNode) wfContainer).getId();
        }

        Enumeration enumeration = Utils.getProjectNodes(wfContainer);
        while (enumeration.hasMoreElements()) {
            enumeration.nextElement();
            i++;
        }

        return i;
    }

    public final ProjectPlan getProjectPlan() {
        return projectPlan;
    }

    /**
     * Null is rejected; the plan is needed by getWTContainer, validatePlannedStart and
     * makeRoomForChildren.
     */
    public final void setProjectPlan(ProjectPlan plan) {
        if (plan == null) {
            throw new WTRuntimeException(RESOURCE, "12", null);
        }
        projectPlan = plan;
    }

    /**
     * Import options start with defaults and are consulted throughout saving. Examples are whether
     * to apply the imported start date and whether the mode is APPEND.
     */
    private ImportInfo importInfo = new ImportInfo();
    private ProjectCategory category;
    /**
     * Tasks and resources are keyed by their UID as a Long, and both stay null until set once
     * through their setters; sortedTasks holds the same tasks in the order fixed by setTasks.
     */
    private Map tasks;
    private List sortedTasks;
    private Map resources;

    public ImportInfo getImportInfo() {
        return importInfo;
    }

    public void setImportInfo(ImportInfo newImportInfo) {
        if (importInfo == null) {
            throw new NullPointerException();
        }
        importInfo = newImportInfo;
    }

    /**
     * Looks the category up from the Category element on first use; a null lookup result is not
     * cached, so it is retried on the next call.
     */
    public final ProjectCategory getCategory() {
        if (category == null) {
            category = Utils.getProjectCategory(get("Category"));
        }
        return category;
    }

    protected final boolean isOwnable() {
        return Constants.SET_PLAN_OWNER;
    }

    /**
     * Resolves the Manager element to a user through the inherited getUser; updateProjectPlan
     * relies on it.
     */
    public final WTUser getManager() throws WTException {
        return getUser(get("Manager"), null);
    }

    protected Persistable createPersistable() throws WTException {
        if (Constants.SAVE_VERBOSE) {
            System.out.println("  create project plan: " + get("Title"));
        }
        return ProjExecHelper.service.createProjectPlan(null, null);
    }

    /**
     * Saves the whole import in a fixed order so that change propagation and the refresh that
     * follows run only after every child has been saved. The container's time to start is then
     * re-applied. Depending on configuration and import mode, values are rolled up once more.
     */
    public Persistable updatePersistable(Persistable persistable)
            throws WTException, WTPropertyVetoException {
        WfExecutionObject obj = (WfExecutionObject) persistable;

        obj = validatePlannedStart(obj);

        Timestamp timeToStart = obj.getTimeToStart();

        persistable = super.updatePersistable(obj);

        // Must come before saveTasks, because makeRoomForChildren reads the offset through
        // getIdOffset.
        idOffset = computeIdOffset();

        if ((persistable instanceof ProjectPlan)) {
            persistable = updateProjectPlan((ProjectPlan) persistable);
        }

        // The saved copy, not the argument, is used from here on.
        Persistable savedPersistable = PersistenceHelper.manager
                .save(persistable);

        saveResources();

        saveTasks();

        saveAssignments();

        // Propagates from the saved container after all children exist, then refreshes it so the
        // following steps work on its persisted state.
        ProjMonitorServerHelper.service.propagateChange(
                (ExecutionObject) savedPersistable, null);

        savedPersistable = PersistenceHelper.manager.refresh(savedPersistable);

        // For a container that is not a project plan in manual execution mode, the ActualStart
        // element is aligned using isStartAtEndOfDay, which is false here, and applied through the
        // scheduler.
        if (!(savedPersistable instanceof ProjectPlan)) {
            if (isManualExecutionMode()) {
                String actualStartString = get("ActualStart");
                Timestamp actualStart = parseXSDDateTime(actualStartString);
                actualStart = alignTime(actualStart, isStartAtEndOfDay());

                savedPersistable = SchedulerHelper.changeActualStart(
                        (ExecutionObject) savedPersistable, actualStart);
            }
        }

        // The recorded start time is cleared while the scheduler re-applies the current time to
        // start. It is then put back and saved, so the call runs as for an object without a start
        // time while the stored value is kept.
        Timestamp forceDate = ((WfExecutionObject) savedPersistable)
                .getTimeToStart();
        if (Constants.SAVE_VERBOSE) {
            System.out.println("  set time to start: " + forceDate);
        }
        Timestamp savedStart = ((ExecutionObject) savedPersistable)
                .getStartTime();
        if (savedStart != null) {
            ((ExecutionObject) savedPersistable).setStartTime(null);
        }
        savedPersistable = SchedulerHelper.changeTimeToStart(
                (ExecutionObject) savedPersistable, null, forceDate, 2);
        if (savedStart != null) {
            ((ExecutionObject) savedPersistable).setStartTime(savedStart);
            savedPersistable = PersistenceHelper.manager.save(savedPersistable);
        }

        // A summary activity takes the deliverables roll-up setting from its plan's configuration,
        // other containers from their own, and when it is on the adjustment covers nested nodes.
        // APPEND mode always adjusts, but only the container itself.
        boolean shouldAdjust = false;
        boolean adjustNested = false;

        if ((savedPersistable instanceof SummaryActivity)) {
            if (((ExecutionObject) savedPersistable).getPlan()
                    .getConfiguration().isRollUpDeliverables()) {
                adjustNested = true;
                shouldAdjust = true;
            }
        } else if (((ExecutionObject) savedPersistable).getConfiguration()
                .isRollUpDeliverables()) {
            adjustNested = true;
            shouldAdjust = true;
        }

        if (ImportMode.APPEND.equals(getImportInfo().getImportMode())) {
            shouldAdjust = true;
            adjustNested = false;
        }

        if (shouldAdjust) {
            if (Constants.SAVE_VERBOSE) {
                System.out.println("Plan is calling adjustment... nested: "
                        + adjustNested);
            }
            savedPersistable = fixRollup((WfContainer) savedPersistable,
                    adjustNested);
        }

        return savedPersistable;
    }

    /**
     * Does nothing unless the imported start is to be applied and the object is not a project
     * plan.
     */
    protected final WfExecutionObject validatePlannedStart(
            WfExecutionObject executionObject) throws WTException {
        if (!importInfo.isImportStartDate()) {
            return executionObject;
        }
        if ((executionObject instanceof ProjectPlan)) {
            return executionObject;
        }

        Timestamp earliest = SchedulerHelper
                .getEarliestTimeToStart((ExecutionObject) executionObject);
        // With no earliest start from the scheduler and a computed plan start, the plan's start is
        // only moved back to the imported start when the plan starts later, and the object is
        // returned unchanged. Otherwise the plan's own start serves as the earliest allowed start.
        if (earliest == null) {
            ProjectPlan projectPlan = getProjectPlan();
            if (projectPlan.getEventConfiguration().isStartComputed()) {
                Timestamp projectStart = getTimeToStart();
                if (ProjMonitorHelper.afterTime(projectPlan.getTimeToStart(),
                        projectStart)) {
                    if (Constants.SAVE_VERBOSE) {
                        printMsg("setting project plan Start: " + projectStart);
                    }
                    projectPlan.setTimeToStart(projectStart);
                    PersistenceHelper.manager.save(projectPlan);
                }
                return executionObject;
            }
            earliest = projectPlan.getTimeToStart();
        }

        Timestamp plannedStart = getTimeToStart();
        // An imported start before the earliest is replaced. For example, earliest day 10 and
        // imported day 5 gives day 10, and the start is then marked computed.
        if (ProjMonitorHelper.afterTime(earliest, plannedStart)) {
            if ((Constants.WARNING_VERBOSE) || (Constants.SAVE_VERBOSE)) {
                System.out.print("  Imported start date (" + plannedStart);
                System.out.print(") violates earliest start date (" + earliest);
                System.out.println(") - will use earliest instead of imported");
            }
            // Turning the flag off affects later calls to updateTimeToStart and isStartComputed
            // during this save.
            importInfo.setImportStartDate(false);
            if (Constants.SAVE_VERBOSE) {
                printUpdate("Start", earliest);
            }
            executionObject.setTimeToStart(earliest);
            if (Constants.SAVE_VERBOSE) {
                printRollUp("Start");
            }

            executionObject.getEventConfiguration().setStartComputed(
                    true);
        }
        return executionObject;
    }

    protected final ProjectPlan updateProjectPlan(ProjectPlan projectPlan)
            throws WTException, WTPropertyVetoException {
        // The manager is set only when the SET_PLAN_MANAGER switch is on and the Manager element
        // resolves to a user, who is then also given the container's administrator role.
        if (Constants.SET_PLAN_MANAGER) {
            WTUser manager = getManager();
            if (manager != null) {
                if (Constants.SAVE_VERBOSE) {
                    printUpdate("Manager");
                }
                projectPlan.setManagerRef(WTPrincipalReference
                        .newWTPrincipalReference(manager));
                addAdministrator(manager);
            } else if (Constants.SAVE_VERBOSE) {
                printNoUpdate("Manager");
            }
        } else if (Constants.SAVE_VERBOSE) {
            printNoUpdate("Manager");
        }

        return projectPlan;
    }

    /**
     * The imported start is applied only when the import options ask for it; otherwise the current
     * value is kept.
     */
    protected final WfExecutionObject updateTimeToStart(
            WfExecutionObject executionObject) {
        if (getImportInfo().isImportStartDate()) {
            return super.updateTimeToStart(executionObject);
        }
        if (Constants.SAVE_VERBOSE) {
            printNoUpdate("Start");
        }
        return executionObject;
    }

    /**
     * The name is never overwritten from the import, so an existing container keeps its title.
     */
    protected ExecutionObject updateName(ExecutionObject executionObject)
            throws WTException {
        if (Constants.SAVE_VERBOSE) {
            printNoUpdate(getNameElement());
        }
        return executionObject;
    }

    private final void saveResources() throws WTException,
            WTPropertyVetoException {
        if (resources != null) {
            saveWithFeedback(resources.values());
        }
    }

    /**
     * Saves tasks in the order fixed by setTasks. When the container is a project node, existing
     * nodes are first renumbered so the new tasks have room.
     */
    private final void saveTasks() throws WTException, WTPropertyVetoException {
        if (tasks != null) {
            List list = getSortedTasks();

            if ((getContainer() instanceof ProjectNode)) {
                makeRoomForChildren(list.size());
            }

            saveWithFeedback(list);
        }
    }

    // Shifts the IDs of existing nodes past the offset so the imported tasks fit in between
    private final void makeRoomForChildren(int childCount) throws WTException {
        if ((Constants.SAVE_VERBOSE) || (Constants.TIMING_VERBOSE)) {
            System.out.println("Move Tasks Start: " + new Date());
        }

        // Example: offset 8 and four tasks leave ids 9 to 12 free, and the nodes above 8 are
        // renumbered in sorted order from 13.
        int offset = getIdOffset();
        ProjectPlan projectPlan = getProjectPlan();
        Enumeration enumeration = ProjExecHelper.service.getProjectNodes(
                projectPlan, null, null);
        ArrayList nodesToMove = new ArrayList();

        while (enumeration.hasMoreElements()) {
            ProjectNode node = (ProjectNode) enumeration.nextElement();
            if (node.getId() > offset) {
                nodesToMove.add(node);
            }
        }

        // Sorting by the nodes' natural order keeps their relative order after renumbering.
        Collections.sort(nodesToMove);

        int nextId = offset + childCount + 1;

        for (Iterator iterator = nodesToMove.iterator(); iterator
                .hasNext();) {
            ProjectNode node = (ProjectNode) iterator.next();
            if (Constants.SAVE_VERBOSE) {
                System.out.println("  Change ID:  " + node + " ["
                        + node.getId() + " -> " + nextId + "]");
            }
            node.setId(nextId);
            nextId++;
            node = (ProjectNode) PersistenceHelper.manager.save(node);
        }

        if ((Constants.SAVE_VERBOSE) || (Constants.TIMING_VERBOSE)) {
            System.out.println("Move Tasks End:   " + new Date());
        }
    }

    private final void saveAssignments() throws WTException,
            WTPropertyVetoException {
        Collection assignments = getAssignments();

        if (assignments != null) {
            saveWithFeedback(assignments);
        }
    }

    protected boolean isValidPersistable(Persistable persistable)
            throws WTException {
        return (super.isValidPersistable(persistable))
                && ((persistable instanceof WfContainer));
    }

    public final WfContainer getContainer() throws WTException {
        return (WfContainer) getPersistable();
    }

    public final void setContainer(WfContainer container) {
        super.setPersistable(container);
    }

    /**
     * Calling this before setTasks throws NullPointerException because the map is still null; an
     * unknown UID returns null.
     */
    public MPPTask getTask(long taskUid) {
        return (MPPTask) tasks.get(new Long(taskUid));
    }

    public Map getTasks() {
        return Collections.unmodifiableMap(tasks);
    }

    /**
     * May be called only once and rejects null. The map is copied, and its tasks are sorted by
     * their natural order and renumbered from 1 without gaps, so ids 2, 5 and 9 become 1, 2 and 3.
     * The renumbering changes the task objects shared with the caller's map.
     */
    public void setTasks(Map tempTasks) {
        if (tasks != null) {
            throw new WTRuntimeException(RESOURCE, "13", null);
        }
        if (tempTasks == null) {
            throw new NullPointerException();
        }
        tasks = new HashMap(tempTasks);
        ArrayList arrayList = new ArrayList(tasks.values());
        sortTasksAndRemoveIdGaps(arrayList);
        sortedTasks = arrayList;
    }

    /**
     * Read-only view over the renumbered list; before setTasks the list is null and this throws
     * NullPointerException.
     */
    public final List getSortedTasks() {
        return Collections.unmodifiableList(sortedTasks);
    }

    public MPPResource getResource(long resourceUid) {
        return (MPPResource) resources.get(new Long(resourceUid));
    }

    public Map getResources() {
        return Collections.unmodifiableMap(resources);
    }

    /**
     * One-time setter like setTasks; the map is copied, but resource ids are left as they are.
     */
    public void setResources(Map tempResources) {
        if (resources != null) {
            throw new WTRuntimeException(RESOURCE, "14", null);
        }

        if (tempResources == null) {
            throw new NullPointerException();
        }

        resources = new HashMap(tempResources);
    }

    /**
     * Assignments accumulate in insertion order and are saved last in updatePersistable.
     */
    private final Collection assignments = new LinkedList();

    public Collection getAssignments() {
        return Collections.unmodifiableCollection(assignments);
    }

    /**
     * Duplicates are not filtered, so each call adds one more entry to save.
     */
    public void addAssignment(MPPAssignment assignment) {
        if (Constants.BUILDER_VERBOSE) {
            System.out.println("  Add assignment: " + assignment);
        }
        assignments.add(assignment);
    }

    private final WTContainer getWTContainer() {
        ProjectPlan plan = getProjectPlan();
        return plan.getContainer();
    }

    /**
     * Returns null when the container is not team-managed, which turns adding a member into a
     * no-op.
     */
    private final WTRoleHolder2 getTeam() {
        WTContainer container = getWTContainer();
        WTRoleHolder2 team = null;
        if ((container instanceof ContainerTeamManaged)) {
            ContainerTeamManaged teamManaged = (ContainerTeamManaged) container;
            team = (WTRoleHolder2) teamManaged.getContainerTeamReference()
                    .getObject();
        }
        return team;
    }

    /**
     * Adds the user with the default role only when they are not already in the cached member
     * list. It then records them there, so a repeat call does nothing.
     */
    public final WTUser addMember(WTUser user) throws WTException {
        Vector members = getContainerTeamMembers();
        WTUser addedUser = user;
        if (!members.contains(user)) {
            addedUser = addMember(user,
                    ContainerTeamHelper.getDefaultRole());
            members.add(addedUser);
            setContainerTeam(members);
        }
        return addedUser;
    }

    /**
     * A null user or a missing team skips the change; the user is returned either way.
     */
    private final WTUser addMember(WTUser user, Role role)
            throws WTException {
        if (user != null) {
            WTRoleHolder2 team = getTeam();
            if (team != null) {
                team.addPrincipal(role, user);
            }
        }
        return user;
    }

    /**
     * Uses the administrator role defined for the container's class and does not touch the cached
     * member list.
     */
    public final WTUser addAdministrator(WTUser user)
            throws WTException {
        WTContainer container = getWTContainer();
        return addMember(user, WTContainerHelper
                .getAdminRole(container.getClass()));
    }

    private static final void sortTasksAndRemoveIdGaps(List list) {
        Collections.sort(list);
        int id = 1;

        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            MPPTask task = (MPPTask) iterator.next();
            task.setID(id);
            id++;
        }
    }

    /**
     * Saves each element through savePersistable in iteration order; a null collection is skipped,
     * and the first exception stops the loop and propagates.
     */
    private static final void saveWithFeedback(Collection collection)
            throws WTException, WTPropertyVetoException {
        if (collection != null) {
            Iterator iterator = collection.iterator();
            int index = 0;
            int size = collection.size();

            while (iterator.hasNext()) {
                MPPObject mppObject = (MPPObject) iterator.next();
                mppObject.savePersistable();
            }
        }
    }

    /**
     * Rolls up work with a fresh configuration, adding status and percent complete in manual
     * execution mode. With doNested, summary activities are handled recursively first and
     * milestones rolled up directly, while other nodes are left as they are. The container itself
     * is rolled up last, after its children.
     */
    private ExecutionObject fixRollup(WfContainer wfContainer, boolean doNested)
            throws WTException {
        Enumeration enumeration = Utils.getProjectNodes(wfContainer);

        ExecutionObject eObj = (ExecutionObject) wfContainer;

        double work = 0.0D;
        double cost = 0.0D;

        ExecutionConfiguration conf = new ExecutionConfiguration(0L);
        conf.setRollUpWork(true);
        if (isManualExecutionMode()) {
            conf.setRollUpStatus(true);
            conf.setRollUpPercentComplete(true);
        }
        if (doNested) {
            while (enumeration.hasMoreElements()) {
                ProjectNode projectNode = (ProjectNode) enumeration.nextElement();
                if ((projectNode instanceof SummaryActivity)) {
                    projectNode = (ProjectNode) fixRollup(
                            (WfContainer) projectNode, doNested);
                } else if ((projectNode instanceof Milestone)) {
                    ProjMonitorHelper.service.rollUpValues(
                            projectNode, conf);
                }
            }
        }

        eObj = ProjMonitorHelper.service.rollUpValues(eObj, conf);

        return eObj;
    }
}
