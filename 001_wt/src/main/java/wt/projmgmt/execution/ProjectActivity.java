/*
 * Implements a project-plan activity on top of an assigned workflow activity. It maps workflow
 * states to project states and back, and it creates one project assignment with work items for the
 * people assigned. Its state changes realign start and end times, update resource allocation and
 * pass the new state to the plan monitor. Most methods that change assignments, work items or
 * state run in a Transaction that is committed on success and rolled back in a finally block
 * otherwise. Navigation and cost data are held in session-only fields set by callers. The
 * externalization readers restore persisted fields from the current stream format and two older
 * ones.
 */
package wt.projmgmt.execution;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.IconProperties;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.sql.Timestamp;
import java.util.Enumeration;

import wt.calendar.CalendarService;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.index.IndexerSet;
import wt.meeting.actionitem.SubjectOfActionItem;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.ownership.Ownership;
import wt.ownership.OwnershipHelper;
import wt.pom.Transaction;
import wt.projmgmt.ProjMgmtServerHelper;
import wt.projmgmt.admin.ProjectCategory;
import wt.projmgmt.admin.ProjectHealthStatus;
import wt.projmgmt.admin.ProjectRiskValue;
import wt.projmgmt.admin.ProjectState;
import wt.projmgmt.definer.ProjectActivityTemplate;
import wt.projmgmt.monitor.ProjMonitorServerHelper;
import wt.projmgmt.monitor.SchedulerHelper;
import wt.projmgmt.msproject.Utils;
import wt.projmgmt.resource.Currency;
import wt.projmgmt.resource.Deliverable;
import wt.projmgmt.resource.DeliverableHolder;
import wt.projmgmt.resource.PersonResource;
import wt.projmgmt.resource.ProjResourceHelper;
import wt.projmgmt.resource.ProjResourceServerHelper;
import wt.projmgmt.resource.ResourceHolder;
import wt.projmgmt.resource.Work;
import wt.projmgmt.util.CalendarHelper;
import wt.services.ServiceFactory;
import wt.type.TypeManaged;
import wt.util.EnumeratorVector;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.workflow.WfException;
import wt.workflow.definer.TimeToElapse;
import wt.workflow.definer.WfTemplateObject;
import wt.workflow.engine.ProcessData;
import wt.workflow.engine.WfConnector;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfContainerReference;
import wt.workflow.engine.WfEventConfiguration;
import wt.workflow.engine.WfExecutionObject;
import wt.workflow.engine.WfRouterType;
import wt.workflow.engine.WfTransition;
import wt.workflow.forum.SubjectOfForum;
import wt.workflow.work.ActivityAssignmentLink;
import wt.workflow.work.WfAssignedActivity;
import wt.workflow.work.WfAssignee;
import wt.workflow.work.WfAssignment;
import wt.workflow.work.WfAssignmentState;
import wt.workflow.work.WfCompletionPolicy;
import wt.workflow.work.WfCompletionType;
import wt.workflow.work.WfPrincipalAssignee;

/**
 * An activity that needs work on it in order to function.
 */
@GenAsPersistable(
        superClass= WfAssignedActivity.class,
        versions = -3838171420565220054L,
        tableProperties = @TableProperties(compositeIndex1 = "inConnectorRef.key.id", compositeIndex2 = "planReference.key.id", compositeIndex3 = "template.key.id", compositeIndex4 = "parentProcessRef.key.id + enabled", compositeIndex5 = "ownership.owner.key.id"),
        iconProperties = @IconProperties(standardIcon = "wtcore/images/projactivity.gif", openIcon = "wtcore/images/projactivity.gif"),
        interfaces = { DeliverableHolder.class, ProjectNode.class, ResourceHolder.class, SubjectOfActionItem.class, SubjectOfForum.class, TypeManaged.class } )
public class ProjectActivity extends _ProjectActivity {

    // Java serialization UID; which field layout is read from a stream is chosen separately by the
    // externalization version constants near the end of the class.
    static final long serialVersionUID = 1;
    // Turns on the console trace lines printed by the methods here; read once when the class loads
    // from the local property wt.projmgmt.execution.verbose, defaulting to false.
    private static final boolean VERBOSE;

    static {
        // Any failure reading local properties is printed and rethrown as
        // ExceptionInInitializerError, so the class cannot be loaded at all rather than running
        // with an unset VERBOSE.
        try {
            VERBOSE = WTProperties.getLocalProperties().getProperty("wt.projmgmt.execution.verbose", false);
        } catch (Throwable t) {
            System.err.println("Error initializing " + ProjectActivity.class.getName());
            t.printStackTrace(System.err);
            throw new ExceptionInInitializerError(t);
        }
    }

    // Gives a user a work item on this activity, reusing its first project assignment. Nothing
    // happens unless task creation is enabled and the activity is RUNNING or SUSPENDED.
    public void addAssignee(WTPrincipalReference assignee) throws WTException {
        if (VERBOSE) System.out.println("=> addAssignee: " + this.getName() + ", assignee = " + assignee.getName());
        // This check guarantees createProjectAssignment below returns a real assignment, since
        // that method returns null only when createTask is off.
        if (!this.getConfiguration().isCreateTask()) {
            if (VERBOSE) System.out.println("   addAssignee - OUT: not task delivery mode or not running");
            return;
        }
        else if (!this.getExecutionState().equals(ProjectState.RUNNING) &&
                !this.getExecutionState().equals(ProjectState.SUSPENDED)) {
            if (VERBOSE) System.out.println("   addAssignee - OUT: not task delivery mode or not running");
            return;
        }
        ProjectWorkItem wi = null;
        // The reference must resolve to a WTUser; a reference to any other principal type makes
        // this cast throw ClassCastException before the transaction starts.
        WTUser user = (WTUser) assignee.getObject();
        Transaction trx = new Transaction();
        try {
            trx.start();

            //  the user already has a work item on this activity
            Enumeration en = ProjExecHelper.service.getWorkItems(this, user);
            // Returning here exits the try with trx still set, so the finally block rolls the
            // empty transaction back; a user never gets a second work item on the same activity.
            if (en.hasMoreElements()) return;

            Enumeration e = null;
            ProjectAssignment pa = null;
            // Only the first assignment is used; an activity is expected to carry a single project
            // assignment, created on demand when none exists.
            e = getAssignments();
            if (e.hasMoreElements())
                pa = (ProjectAssignment) e.nextElement();
            else
                pa = this.createProjectAssignment();
            if (VERBOSE) System.out.println("   assignment = " + getIdString(pa));
            pa.setActivity(this);
            wi = (ProjectWorkItem) pa.addProjectWorkItem(assignee);
            // A newly added assignee starts with zero work; both the current and total cost are
            // seeded with the person resource's cost per use in this plan, and the finish date
            // with the activity's estimate.
            wi.setTotalWork(new Work(0.0));

            PersonResource pr = ProjResourceHelper.service.getPersonResource(this.getPlan(), user);
            wi.setCurrentWorkCost(pr.getCostPerUse());
            wi.setTotalWorkCost(pr.getCostPerUse());
            wi.setEstimatedFinishDate(this.getEstimatedFinishDate());

            // The saved copy replaces wi so the trace line below and later steps refer to the
            // persisted object.
            wi = (ProjectWorkItem) PersistenceHelper.manager.save(wi);

            // Notification is controlled by the activity's template. If the assignee has a
            // delegate, the work item is first delegated and the delegate, not the assignee, is
            // notified.
            if (((ProjectActivityTemplate)this.getTemplateObject()).isSendNotification()) {
                WTPrincipalReference delegate = pa.checkDelegation(assignee);
                if (delegate == null)
                    pa.sendNotification(wi, assignee);
                else {
                    pa.delegate(wi, (WTPrincipal) delegate.getObject(),
                            this);
                    pa.sendNotification(wi, delegate);
                }
            }

            trx.commit();
            // Clearing trx after commit is what tells the finally block not to roll back.
            trx = null;

        }
        finally {
            if (trx != null) trx.rollback();
        }

        if (VERBOSE) System.out.println("   addAssignee - OUT: " + getIdString(wi));

        return;
    }

    // Neither this overload nor the two-argument one forces the transition; both pass force=false
    // to the three-argument version below.
    public WfExecutionObject changeState(WfTransition transition)
    throws WTException {
        // set propagate to true -- default is traverse over the whole network
        return changeState(transition, false, true);
    }

    public WfExecutionObject changeState(WfTransition transition, boolean passingThru)
    throws WTException {
        return changeState(transition, false, passingThru);
    }

    // Applies a workflow transition and then adds project-specific follow-up inside one
    // transaction. Time alignment, the save, resource reallocation and monitor propagation run
    // only when the workflow state actually changed. The returned activity is the locked, saved
    // and propagated copy, so callers should use it instead of this instance.
    public WfExecutionObject changeState(WfTransition transition, boolean force, boolean passingThru)
    throws WTException {

        if (VERBOSE)
            System.out.println("=> ProjectActivity.changeState: " + this.getName() + ", start computed = "
                    + this.getEventConfiguration().isStartComputed() + ", allow state change = " + this.getConfiguration().isAllowStateChange() + "\n      transition = " + transition + ", immediate = "
                    + force + ", propagate = " + passingThru + ", old state = " + this.getExecutionState());

        // When state changes are disabled in the configuration, the transition is ignored and this
        // unchanged instance is returned without opening a transaction.
        if (!this.getConfiguration().isAllowStateChange()) {
            if (VERBOSE)
                System.out.println("   ProjectActivity.changeState - OUT: no state change allowed");
            return this;
        }

        ProjectActivity pa = null;
        boolean didCommit = false;
        ProjectState oldState = this.getExecutionState();

        Transaction tx = new Transaction();
        try {

            tx.start();

            //  A defined activity of a suspended plan is not started.
            pa = this;
            // Starting a DEFINED activity while its plan is SUSPENDED is skipped. The early return
            // leaves tx set, so the finally block rolls the transaction back.
            if (ProjectState.SUSPENDED.equals(pa.getPlan().getExecutionState()) &&
                    ProjectState.DEFINED.equals(oldState) &&
                    WfTransition.START.equals(transition)) {
                return pa;
            }

            // The superclass performs the workflow transition; the result is then locked so the
            // updates below are made on the locked copy.
            pa = (ProjectActivity) super.changeState(transition, force, passingThru);
            pa = (ProjectActivity) ProjMgmtServerHelper.lock(pa);

            // Comparing with the state captured before the transition tells whether anything
            // happened; when it did not, only the finish date is propagated to dependents.
            if (oldState.equals(pa.getExecutionState())) {
                //  If the transitional state didn't change, the activity
                //  wasn't started by the changeState.
                SchedulerHelper.propagateFinishDate(pa, null);
            }
            else {
                boolean update = false;
                boolean rollUp = false;
                WTUser owner = (WTUser) OwnershipHelper.getOwner(pa);

                // On START, rolling up percent complete, work, cost and finish date is switched on
                // when the plan creates tasks. The trip count is reset to 1, and the start time is
                // aligned using the owner's settings.
                if (transition.equals(WfTransition.START)) {
                    if (pa.getPlan().getConfiguration().isCreateTask()) {
                        pa.getConfiguration().setRollUpPercentComplete(true);
                        pa.getConfiguration().setRollUpWork(true);
                        pa.getConfiguration().setRollUpCost(true);
                        pa.getConfiguration().setRollUpFinishDate(true);
                    }
                    if (pa.getTripCount() != 1) {
                        pa.setTripCount(1);
                    }

                    update = true;
                    Timestamp tst = pa.getStartTime();
                    // The false flag here and the true flag on the end time below select how
                    // Utils.alignTime aligns a start time versus an end time.
                    tst = Utils.alignTime(tst, owner, false);
                    pa.setStartTime(tst);
                }

                // Any end time present after the transition is aligned the same way and also
                // requests a resource-allocation update. A START that leaves no end time saves the
                // activity but does not reallocate resources.
                if (pa.getEndTime() != null) {
                    Timestamp tst = pa.getEndTime();
                    tst = Utils.alignTime(tst, owner, true);
                    pa.setEndTime(tst);
                    update = true;
                    rollUp = true;
                }

                // The activity is saved before the resource allocation is recomputed, so
                // updateResourceAllocation works on the stored times.
                if (update) {
                    pa = (ProjectActivity) PersistenceHelper.manager.save(pa);
                    if (rollUp)
                        ProjResourceServerHelper.service.updateResourceAllocation(pa);
                }


                // propagateNewState is skipped when the activity lands back in DEFINED, but
                // propagateStateChange always runs, and its return value becomes the method's
                // result.
                if (!pa.getExecutionState().equals(ProjectState.DEFINED))
                    ProjMonitorServerHelper.service.propagateNewState(pa, oldState);

                pa = (ProjectActivity) ProjMonitorServerHelper.service.propagateStateChange(
                        pa, transition, oldState);
            }
            tx.commit();
            tx = null;

        }
        catch (WTPropertyVetoException vx) {
            // Property vetoes from the setters above are wrapped so the method keeps its
            // WTException signature; the finally block still rolls back.
            throw new WTException(vx);
        }
        finally {
            if (tx != null)
                tx.rollback();
        }

        if (VERBOSE)
            System.out.println("   ProjectActivity.changeState - OUT");
        return pa;
    }
    // Overrides the inherited deadline computation with an empty body, so no deadline is computed
    // through this hook for project activities.
    protected void computeDeadline(long currentTime) throws WTException {
        //  do nothing
    }

    /* (non-Javadoc)
     * @see wt.workflow.engine.WfExecutionObject#createTemplateObject()
     */
    public WfTemplateObject createTemplateObject() throws WTException {
        // Builds a new template in this activity's container from its current settings; the
        // template is returned without being saved here.
        ProjectActivityTemplate result;
        try {
            result = ProjectActivityTemplate.newProjectActivityTemplate(getContainerReference());
            result.setName(getName());
            result.setEventConfiguration(getEventConfiguration());
            result.setProjectCategory(getProjectCategory());
            // Note the name mapping: the activity's after-deadline interval becomes the template's
            // time past deadline, and its before-deadline interval the time to deadline.
            result.setTimePastDeadline(getAfterDeadline());
            result.setTimeToDeadline(getBeforeDeadline());
            result.setConfiguration(getConfiguration());
        } catch(WTPropertyVetoException vx) {
            throw new WTException(vx);
        }
        return result;
    }

    // Creates the project assignment for an assignee, under the plan. When task creation is off,
    // the bare unsaved assignment is returned with no assignee, no status and no link.
    protected WfAssignment createWfAssignment(WfAssignee assignee)
    throws WTException {
        if (VERBOSE) System.out.println("=> ProjectActivity.createWfAssignment: " + this.getName() + ", assignee = " + assignee);
        ProjectAssignment assign = ProjectAssignment.newProjectAssignment(this.getPlan());
        if (!this.getConfiguration().isCreateTask()) {
            if (VERBOSE) System.out.println("   createWfAssignment - OUT: don't create tasks");
            return assign;
        }

        Transaction trx = new Transaction();
        try {
            trx.start();

            assign.setAssignee(assignee);
            assign.setTripCount(getTripCount());
            assign.setSource(ObjectReference.newObjectReference(this));
            assign.setActivity(this);
            assign.setStatus(WfAssignmentState.POTENTIAL);

            // The assignment is saved before createWorkItems runs, so it is already persistent
            // when work items are built from it. The update afterwards stores any changes
            // createWorkItems made to it.
            assign = (ProjectAssignment) PersistenceHelper.manager.save(assign);
            assign.createWorkItems(this);
            PersistenceServerHelper.manager.update(assign);

            // The ActivityAssignmentLink is what createProjectAssignment navigates through the
            // assignment role to find this assignment again.
            ActivityAssignmentLink aal =
                ActivityAssignmentLink.newActivityAssignmentLink(this, assign);
            PersistenceHelper.manager.save(aal);
            trx.commit();
            trx = null;
        } catch (WTPropertyVetoException wx) {
            throw new WTException(wx);
        } finally {
            if (trx != null)
                trx.rollback();
        }
        if (VERBOSE) System.out.println("   createWfAssignment - OUT: " + getIdString(assign));
        return assign;
    }

    /* (non-Javadoc)
     * Return a process data populated with information for the activity execution object
     */
    public ProcessData getContext() {
        // A fresh ProcessData is built on every call, holding only a self reference to this
        // activity; setContext stores null, so there is no stored context to return instead.
        try {
            ProcessData process = ProcessData.newProcessData(ProjExecHelper.getVariableSignature());
            ObjectReference ref = ObjectReference.newObjectReference(this);
            process.setValue("self", ref);
            return process;
        }
        catch (WTException e) {
            // getContext cannot declare checked exceptions, so a failure building the process data
            // surfaces as WTRuntimeException.
            throw new WTRuntimeException(e);
        }
    }

    /**
     * This method gets the default participants for the project activity
     */
    public Enumeration getDefaultParticipants() throws WTException {
        // The activity's owner is the sole default participant; the inherited participant list is
        // used only when the activity has no owner.
        WTUser owner = (WTUser) OwnershipHelper.getOwner(this);
        if (owner == null)
            return super.getDefaultParticipants();

        EnumeratorVector vector = new EnumeratorVector();
        vector.addElement(WTPrincipalReference.newWTPrincipalReference(owner));
        return vector;
    }

    // Caches the first linked deliverable on this instance. A null result is not cached, so
    // lookups that find nothing are repeated on every call.
    private Deliverable linkedDeliverable = null;
    public Deliverable getLinkedDeliverable() throws WTException {
        if (linkedDeliverable != null)
            return linkedDeliverable;

        // No query is made unless the activity has deliverables and its plan links deliverables;
        // otherwise the result is null.
        if (!this.getConfiguration().isHasDeliverables()
                || !this.getPlan().getConfiguration().isLinkDeliverables())
            return null;

        QueryResult result = ProjResourceHelper.service.getDeliverables(this);
        // Only the first deliverable returned is kept; any others are ignored.
        if (result.hasMoreElements())
            linkedDeliverable = (Deliverable) result.nextElement();

        return linkedDeliverable;
    }

    /**
     * Create an execution unit for a project container.
     */
    public static ProjectActivity newProjectActivity(WfContainer plan) throws WTException {
        // Factory for a new, unsaved activity; initialize sets its defaults from the hosting plan
        // and rejects a null plan with WTRuntimeException.
        ProjectActivity obj = new ProjectActivity();
        obj.initialize(plan);
        return obj;
    }

    // Deletes the user's work item on this activity while it is RUNNING or SUSPENDED. Unlike
    // addAssignee, it does not check the task creation setting.
    public void removeAssignee(WTPrincipalReference assignee) throws WTException {
        if (VERBOSE) System.out.println("=> removeAssignee: " + this.getName() + ", assignee = "
                + assignee.getName());
        if (!this.getExecutionState().equals(ProjectState.RUNNING) &&
                !this.getExecutionState().equals(ProjectState.SUSPENDED)) {
            if (VERBOSE) System.out.println("   removeAssignee - OUT: not running");
            return;
        }

        Transaction trx = new Transaction();
        WTPrincipal user = (WTPrincipal) assignee.getObject();
        try {
            trx.start();

            Enumeration en = ProjExecHelper.service.getWorkItems(this, (WTUser) user);
            // Only the first work item found for the user is deleted; if the user has none, the
            // transaction commits with no change.
            if (en.hasMoreElements()) {
                Persistable wi = (Persistable) en.nextElement();
                PersistenceHelper.manager.delete(wi);
            }

            trx.commit();
            trx = null;
        }
        finally {
            if (trx != null) trx.rollback();
        }
        if (VERBOSE) System.out.println("   removeAssignee - OUT");
        return;
    }


    // Ensures work items exist for the current assignees. It runs only while the activity is
    // RUNNING and the plan, not the activity, has task creation enabled.
    public void setAssignees() throws WTException {
        if (VERBOSE) System.out.println("=> setAssignees: " + this.getName());
        if (!this.getExecutionState().equals(ProjectState.RUNNING) ||
                !this.getPlan().getConfiguration().isCreateTask()) {
            if (VERBOSE) System.out.println("   setAssignees - OUT: not running or no tasks");
            return;
        }

        Transaction trx = new Transaction();
        try {
            trx.start();

            Enumeration e = null;
            ProjectAssignment pa = null;
            e = getAssignments();
            if (e.hasMoreElements())
                pa = (ProjectAssignment) e.nextElement();
            else
                pa = this.createProjectAssignment();
            // Work items are built on the first existing assignment, or on one created here when
            // the activity has none.
            pa.createWorkItems(this);

            trx.commit();
            trx = null;

        }
        finally {
            if (trx != null) trx.rollback();
        }
        if (VERBOSE) System.out.println("   setAssignees - OUT");
        return;
    }

    /**
     * @param context the Process Data
     */
    public void setContext(ProcessData context) {
        // the given context is ignored; the stored context is always cleared
        super.setContext(null);
    }

    /**
     * Get the string representation of this activity.
     *
     * @return The string representation of this activity
     */
    public String toString() {
        return "PROJECT ACTIVITY: " + this.getName();
    }

    /**
     * Whether this activity is overdue or not.
     *
     * @return True if the activity is overdue, false otherwise
     */
    public boolean isOverdue() {
        // For manual activities, a completed activity is checked at its end time and any other at
        // the current time. Example: a deadline on day 10 and completion on day 12 make the
        // activity overdue, and it stays overdue after completion.
        if (ProjExecHelper.isManual(this)) {
            Timestamp testTime = ProjExecHelper.isCompleted(this) ? getEndTime() :
                new Timestamp(System.currentTimeMillis());

            // A missing deadline, or a completed activity with no end time, counts as not overdue.
            if (getDeadline() == null || testTime == null)
                return false;

            long now = testTime.getTime();
            return getDeadline().before(testTime);
        }
        else {
            return super.isOverdue();
        }
    }
    // The reassigned flag lives in the execution configuration, not in a field of its own, so it
    // is persisted with the configuration.
    public boolean isReassigned() { return configuration.isReassigned(); }
    public void setReassigned(boolean trueFalse) { configuration.setReassigned(trueFalse); }
    // Workflow hook for creating assignments; it delegates to createProjectAssignment and discards
    // the returned assignment.
    protected void createWorkAssignment() throws WfException {
        createProjectAssignment();
    }
    // Returns the activity's project assignment, creating it if needed, or null when task creation
    // is off.
    protected ProjectAssignment createProjectAssignment() throws WfException {
        if (VERBOSE) System.out.println("=> ProjectActivity.createProjectAssignment");
        try {
            if (!this.getConfiguration().isCreateTask()) {
                if (VERBOSE)
                    System.out.println("   createProjectAssignment - OUT: no tasks");
                return null;
            }


            ProjectAssignment pa = null;
            // An assignment already linked through ActivityAssignmentLink is reused after reset()
            // rather than creating a second one.
            Enumeration en = PersistenceHelper.manager.navigate(
                    this, "assignment", ActivityAssignmentLink.class);
            if (en.hasMoreElements())
                pa = ((ProjectAssignment) en.nextElement()).reset();
            else {
                // A new assignment goes to the activity's owner as a required assignee. The
                // completion policy is ALL, so every principal of the assignee counts toward
                // completion.
                WfPrincipalAssignee assignee = new WfPrincipalAssignee();
                assignee.setPrincipal(WTPrincipalReference.
                        newWTPrincipalReference(OwnershipHelper.getOwner(this)));
                WfCompletionPolicy policy = new WfCompletionPolicy();
                policy.setName(WfCompletionType.ALL);
                assignee.setCompletionPolicy(policy);
                assignee.setRequired(true);
                pa = (ProjectAssignment) this.createWfAssignment(assignee);
            }
            if (VERBOSE) System.out.println("   ProjectActivity.createProjectAssignment - OUT: " + getIdString(pa));
            return pa;
        }
        catch (WTPropertyVetoException vx) {
            // Both veto and general failures are rethrown as WfException to match the
            // createWorkAssignment signature.
            throw new WfException(vx);
        }
        catch (WTException x) {
            throw new WfException(x);
        }
    }

    /**
     * @param plan The hosting process
     */
    protected void initialize(WfContainer plan) throws WTException {
        // Sets the defaults of a new activity. The execution configuration is replaced with a
        // fresh one, and the creation and state-change settings are copied from the hosting
        // ProjectPlan.
        super.initialize(plan);

        if (plan == null)
            throw new WTRuntimeException("Host plan can't be null");
        try {
            this.setParentProcessRef(WfContainerReference.newWfContainerReference(plan));
            this.setConfiguration(new ExecutionConfiguration());
            // A new activity starts outside the timeline.
            this.getConfiguration().setInTimeline(false);

            if (plan instanceof ProjectPlan) {
                setPlanReference(WfContainerReference.newWfContainerReference(plan));
                ProjectPlan plan2 = (ProjectPlan) plan;

                // When the plan's start is not computed, the activity inherits the plan's time to
                // start; otherwise it starts at the current time, aligned as a start time.
                if (!plan2.getEventConfiguration().isStartComputed())
                    this.setTimeToStart(plan2.getTimeToStart());
                else
                    this.setTimeToStart(
                            Utils.alignTime(new Timestamp(System.currentTimeMillis()), false));

                this.getConfiguration().setCreateTask(plan2.getConfiguration().isCreateTask());
                this.getConfiguration().setAllowStateChange(plan2.getConfiguration().isAllowStateChange());
            }
            // Non-plan hosts still get a parent reference, router type, inherited deadline, health
            // status, DEFINED state and start-computed event configuration. They get no plan
            // reference and keep the configuration defaults for task creation and state changes.
            this.setRouterType(WfRouterType.NONE);
            this.setInheritedDeadline(plan.getDeadline());
            this.setHealthStatus(ProjectHealthStatus.UNAVAILABLE);
            this.setContext(ProcessData.newProcessData(ProjExecHelper.getVariableSignature()));
            this.setExecutionState(ProjectState.DEFINED);
            this.setEventConfiguration(new WfEventConfiguration());
            this.getEventConfiguration().setStartComputed(true);
            // Total work starts at 1.0 rather than zero.
            this.setTotalWork(new Work(1.0));
        } catch(WTPropertyVetoException vx) {
            throw new WTException(vx);
        }
    }

    //////////////////////////////////////////////////////////////////////
    ///        Implements ProjectNode
    //////////////////////////////////////////////////////////////////////

    public WfConnector getInConnector() {
        // Null when no incoming connector is referenced; otherwise the reference is resolved to
        // its object.
        if (getInConnectorRef() == null)
            return null;
        else
            return (WfConnector) getInConnectorRef().getObject();
    }

    // Orders project nodes by ascending id. A non-node argument throws WTRuntimeException, and a
    // null argument throws NullPointerException when the message is built.
    public int compareTo(Object obj) {
        if (!(obj instanceof ProjectNode))
            throw new WTRuntimeException(obj.getClass().getName() + " is not a project node");

        // Example: an activity with id 7 compared to a node with id 3 returns 4, so it sorts after
        // that node.
        return this.getId() - ((ProjectNode) obj).getId();
    }

    // The requested project state is turned into a workflow transition from the current state;
    // when no transition exists, the activity is returned unchanged and nothing is persisted.
    public ExecutionObject changeState(ProjectState newState) throws WTException {
        WfTransition transition = ProjExecHelper.getWfTransition(this.getExecutionState(), newState);
        if (transition == null)
            return this;
        return (ProjectActivity) this.changeState(transition, false, true);
    }

    // reset() rewinds the cached result, so every caller iterates from the first node; null means
    // the cache was never set.
    public QueryResult getContainedNodes() {
        if (containedNodes == null)
            return null;
        else
            return containedNodes.reset();
    }

    public Double getCurrentCost() {
        return currentCost;
    }

    /**
     * This method returns the deadline date
     *
     * @return A Timestamp object representing the deadline date for the activity
     */
    public Timestamp getDeadline() {
        return super.getDeadline();
    }

    public String getDescription() {
        return super.getDescription();
    }

    public Timestamp getEstimatedFinishDateForDisplay() {
        return Utils.getPlannedFinish(this);
    }

    public TimeToElapse getDuration() throws WTException {
        return duration;
    }

    public Timestamp getEndTime() {
        return super.getEndTime();
    }

    public Timestamp getEndTimeForDisplay() {
        return Utils.getActualFinish(this);
    }

    public Timestamp getEstimatedFinish() {
        return estimatedFinish;
    }

    // The project state is not stored separately; it is derived from the inherited workflow state,
    // and setExecutionState writes back through the reverse mapping.
    public ProjectState getExecutionState() {
        return ProjExecHelper.getProjectState(super.getState());
    }

    /**
     * Finish date for the given duration, counted from the start time (or the
     * time to start); with assignees, the latest finish over their calendars.
     */
    public Timestamp getFinishDate(TimeToElapse duration) throws WTException {

        // Without a start time, the planned time to start is used; with neither, no finish date
        // can be computed.
        Timestamp start = getStartTime();
        if (start == null) {
            start = this.getTimeToStart();
            if (start == null)
                return null;
        }
        // A zero duration finishes at the start itself, with no calendar lookup.
        if (duration.getTimeToElapse() == 0) return start;

        QueryResult qr = ProjResourceHelper.service.getAssignees(this);
        // With no assignees, the finish comes from the activity's own calendar.
        if (!qr.hasMoreElements()) {
            return CalendarHelper.calculateFinish(this, start, duration);
        }

        CalendarService delegator = ServiceFactory.getService(
                CalendarService.class);

        Timestamp result = null;
        long startTime = start.getTime();
        // The window used for delegate lookup is raw elapsed time; for example, a start at 09:00
        // and an 8-hour duration (28,800,000 ms) give a window ending at 17:00, whatever working
        // calendar applies.
        long endTime = startTime + duration.getTimeToElapse();
        while (qr.hasMoreElements()) {
            WTPrincipalReference assignee = (WTPrincipalReference) qr.nextElement();

            // An assignee who has delegated work within that window is replaced by the delegate,
            // so the delegate's calendar decides that finish.
            WTPrincipalReference delegate = delegator.getDelegate(assignee, startTime, endTime);
            if (delegate != null)
                assignee = delegate;

            Timestamp test = CalendarHelper.calculateUserFinish(
                    (WTPrincipal) assignee.getObject(), start, duration);

            // The latest finish over all assignees wins; for example, if one finishes on Tuesday
            // and another on Wednesday, the result is Wednesday.
            if (result == null || result.before(test))
                result = test;
        }
        return result;
    }

    public String getName() {
        return super.getName();
    }

    public int getOverdueDaysForDisplay() {
        return Utils.getOverdueDaysForDisplay(this);
    }


    public Timestamp getPlannedStartForDisplay() {
        return Utils.getPlannedStart((ExecutionObject) this);
    }


    public QueryResult getPredecessors() {
        if (predecessors == null)
            return null;
        else
            return predecessors.reset();
    }

    public Timestamp getStartTime() {
        return super.getStartTime();
    }

    public Timestamp getStartTimeForDisplay() {
        return Utils.getActualStart(this, null);
    }

    public QueryResult getSuccessors() {
        if (successors == null)
            return null;
        else
            return successors.reset();
    }

    // Resolves the stored template reference; callers such as addAssignee cast the result further
    // to ProjectActivityTemplate.
    public WfTemplateObject getTemplateObject() throws WTException {
        return (WfTemplateObject) this.getTemplate().getObject();
    }

    public Double getTotalCost() {
        return totalCost;
    }

    public Timestamp getDeadlineForDisplay(){
        return Utils.getDeadline(this);
    }

    public int getDurationForDisplay(){
        return Utils.getDurationForDisplay(this);
    }



    public void setContainedNodes(QueryResult containedNodes) {
        this.containedNodes = containedNodes;
    }

    public void setCurrentCost(Double currentCost) {
        this.currentCost = currentCost;
    }

    /**
     * Does nothing; the deadline is not updated here.
     */
    public void updateDeadline(Timestamp currentTime) {
    }

    /**
     * This method sets the deadline date
     *
     * @param deadline The Timestamp object representing the deadline date for the activity
     */
    public void setDeadline(Timestamp deadline) {
        super.setDeadline(deadline);
    }

    public void setDescription(String description) {
        super.setDescription(description);
    }

    public void setDuration(TimeToElapse duration) {
        this.duration = duration;
    }

    public void setEndTime(Timestamp endTime) {
        super.setEndTime(endTime);
    }

    public void setEstimatedFinish(Timestamp estimatedFinish) {
        this.estimatedFinish = estimatedFinish;
    }

    // Stores the project state by converting it to the matching workflow state.
    public void setExecutionState(ProjectState newState) {
        this.setState(ProjExecHelper.getWfState(newState));
    }

    public void setName(String name) {
        super.setName(name);
    }

    public void setPredecessors(QueryResult predecessors) {
        this.predecessors = predecessors;
    }

    public void setStartTime(Timestamp startTime) {
        super.setStartTime(startTime);
    }

    public void setSuccessors(QueryResult successors) {
        this.successors = successors;
    }

    public void setTotalCost(Double totalCost) {
        this.totalCost = totalCost;
    }


    // session only cache

    protected QueryResult predecessors = null;
    // These session-only fields are filled by callers through the setters above and are not read
    // by the externalization code below.
    protected QueryResult successors = null;
    protected TimeToElapse duration = null;
    protected QueryResult containedNodes = null;
    protected Timestamp estimatedFinish = null;
    protected Double totalCost = null;
    protected Double currentCost = null;

    // Null input gives a null identifier; any other object must be Persistable or the cast fails.
    private ObjectIdentifier getOid(Object obj) {
        return (obj == null) ? null :  PersistenceHelper.getObjectIdentifier((Persistable) obj);
    }
    // Builds a short id for the trace lines. References use their key, persistables their object
    // identifier, and anything else its toString; an unsaved persistable without an identifier
    // yields "null".
    private String getIdString(Object obj) {
        if (obj == null) return "null";
        ObjectIdentifier oid = null;
        String id;
        if (obj instanceof ObjectReference) {
            id = ((ObjectReference) obj).getKey().toString();
        }
        else if (obj instanceof Persistable) {
            oid = getOid(obj);
            if (oid == null) return "null";
            id = oid.toString();
        }
        else
            id = obj.toString();
        // Keeps the text after the last dot, so "a.b.C:42" becomes "C:42"; a string without a dot
        // is kept whole, because lastIndexOf returns -1.
        return id.substring(id.lastIndexOf('.') + 1);
    }

    ////////////////////////////////////////////////////////////////////////////
    //    externalizable stuff
    ////////////////////////////////////////////////////////////////////

    protected static final long OLD_FORMAT_VERSION_UID = -1668752704859919559L;
    // Identifier of the older stream format handled in readOldVersion, alongside
    // OLD_FORMAT_VERSION_UID.
    private static final long R60_EXTERNALIZATION_VERSION_UID = 4273001985513697414L;
    // Restores fields from the older stream formats. Each branch must read the fields in exactly
    // the order they were written, or every later read lands on the wrong data.
    boolean readOldVersion(ObjectInput in, long version, boolean nested, boolean skipSuper)
    throws IOException, ClassNotFoundException {
    	boolean loadRefs = true;
    	// This format may carry superclass state, which is read first unless skipSuper says a
    	// caller has already read it; it has no indexerSet entry.
    	if (version == R60_EXTERNALIZATION_VERSION_UID) {
            if (!skipSuper) {
                super.super_readExternal_ProjectActivity(in);
            }
            afterDeadline = (TimeToElapse) in.readObject();
            beforeDeadline = (TimeToElapse) in.readObject();
            configuration = (ExecutionConfiguration) in.readObject();
            currentWorkCost = (Currency)in.readObject();
            enabled = in.readBoolean();
            estimatedFinishDate = (Timestamp)in.readObject();
            // Enumerated values are stored as strings. EnumeratedTypeUtil is tried first, and on
            // WTInvalidParameterException the type's own converter is used instead; the same
            // pattern repeats for category and risk value.
            String readString = (String) in.readObject();
            try {
               healthStatus = (ProjectHealthStatus) EnumeratedTypeUtil.toEnumeratedType(readString);
            } catch (WTInvalidParameterException wtipx) {
               healthStatus = ProjectHealthStatus.toProjectHealthStatus(readString);
            }
            id = in.readInt();
            inConnectorRef = (ObjectReference)in.readObject();
            inheritedDeadline = (Timestamp)in.readObject();
            ownership = (Ownership)in.readObject();
            percentComplete = in.readInt();
            performedWork = (Work)in.readObject();
            planReference = (ObjectReference)in.readObject();
            readString = (String) in.readObject();
            try {
               projectCategory = (ProjectCategory) EnumeratedTypeUtil.toEnumeratedType(readString);
            } catch (WTInvalidParameterException wtipx) {
               projectCategory = ProjectCategory.toProjectCategory(readString);
            }
            riskDescription = (String)in.readObject();
            readString = (String) in.readObject();
            try {
               riskValue = (ProjectRiskValue) EnumeratedTypeUtil.toEnumeratedType(readString);
            } catch (WTInvalidParameterException wtipx) {
               riskValue = ProjectRiskValue.toProjectRiskValue(readString);
            }
            statusDescription = (String)in.readObject();
            totalWork = (Work)in.readObject();
            totalWorkCost = (Currency)in.readObject();
        }
    	else if (version == OLD_FORMAT_VERSION_UID) {
            // This older format reads no superclass state, and it includes indexerSet between
            // inConnectorRef and inheritedDeadline.
            afterDeadline = (TimeToElapse) in.readObject();
            beforeDeadline = (TimeToElapse) in.readObject();
            configuration = (ExecutionConfiguration) in.readObject();
            currentWorkCost = (Currency)in.readObject();
            enabled = in.readBoolean();
            estimatedFinishDate = (Timestamp)in.readObject();
            String readString = (String) in.readObject();
            try {
               healthStatus = (ProjectHealthStatus) EnumeratedTypeUtil.toEnumeratedType(readString);
            } catch (WTInvalidParameterException wtipx) {
               healthStatus = ProjectHealthStatus.toProjectHealthStatus(readString);
            }
            id = in.readInt();
            inConnectorRef = (ObjectReference)in.readObject();
            indexerSet = (IndexerSet)in.readObject();
            inheritedDeadline = (Timestamp)in.readObject();
            ownership = (Ownership)in.readObject();
            percentComplete = in.readInt();
            performedWork = (Work)in.readObject();
            planReference = (ObjectReference)in.readObject();
            readString = (String) in.readObject();
            try {
               projectCategory = (ProjectCategory) EnumeratedTypeUtil.toEnumeratedType(readString);
            } catch (WTInvalidParameterException wtipx) {
               projectCategory = ProjectCategory.toProjectCategory(readString);
            }
            riskDescription = (String)in.readObject();
            readString = (String) in.readObject();
            try {
               riskValue = (ProjectRiskValue) EnumeratedTypeUtil.toEnumeratedType(readString);
            } catch (WTInvalidParameterException wtipx) {
               riskValue = ProjectRiskValue.toProjectRiskValue(readString);
            }
            statusDescription = (String)in.readObject();
            totalWork = (Work)in.readObject();
            totalWorkCost = (Currency)in.readObject();
        }
        else {
            // An unknown version met while re-reading with skipSuper set cannot be handed to the
            // superclass again, so it is rejected as an incompatible class.
            if (skipSuper) {
                throw new InvalidClassException(this.CLASSNAME, "Local class not compatible:"
                        + " stream classdesc externalizationVersionUID=" + version
                        + " local class externalizationVersionUID="
                        + EXTERNALIZATION_VERSION_UID);
            }
            // Unknown versions are handed to the superclass reader, which reports whether
            // references should be loaded.
            loadRefs = super.super_readVersion_ProjectActivity(this, in, version, false, false);
            // When the stream version belongs to another class, the next long is that class's
            // nested version. Reading is repeated with skipSuper true, so this class does not load
            // its superclass fields twice.
            if (loadRefs && !nested && version != EXTERNALIZATION_VERSION_UID) {
                long nestedversion = in.readLong();
                //found a version of a different class, check its ancestors, skip redundant loading for myself
                this.readVersion(this, in, nestedversion, false, true);
            }
        }
        return loadRefs;
    }
    // Reads the current field layout: superclass state unless skipSuper, then this class's fields
    // in written order, including indexerSet between inConnectorRef and inheritedDeadline.
    boolean readVersion_3838171420565220054L(ObjectInput in, long version, boolean skipSuper)
    throws IOException, ClassNotFoundException {

        if (!skipSuper) {
            super.super_readExternal_ProjectActivity(in);
        }
        afterDeadline = (TimeToElapse) in.readObject();
        beforeDeadline = (TimeToElapse) in.readObject();
        configuration = (ExecutionConfiguration) in.readObject();
        currentWorkCost = (Currency)in.readObject();
        enabled = in.readBoolean();
        estimatedFinishDate = (Timestamp)in.readObject();
        String readString = (String) in.readObject();
        try {
           healthStatus = (ProjectHealthStatus) EnumeratedTypeUtil.toEnumeratedType(readString);
        } catch (WTInvalidParameterException wtipx) {
           // Same string-to-enumeration fallback as in readOldVersion, so both spellings of a
           // stored value load.
           healthStatus = ProjectHealthStatus.toProjectHealthStatus(readString);
        }
        id = in.readInt();
        inConnectorRef = (ObjectReference)in.readObject();
        indexerSet = (IndexerSet)in.readObject();
        inheritedDeadline = (Timestamp)in.readObject();
        ownership = (Ownership)in.readObject();
        percentComplete = in.readInt();
        performedWork = (Work)in.readObject();
        planReference = (ObjectReference)in.readObject();
        readString = (String) in.readObject();
        try {
           projectCategory = (ProjectCategory) EnumeratedTypeUtil.toEnumeratedType(readString);
        } catch (WTInvalidParameterException wtipx) {
           projectCategory = ProjectCategory.toProjectCategory(readString);
        }
        riskDescription = (String)in.readObject();
        readString = (String) in.readObject();
        try {
           riskValue = (ProjectRiskValue) EnumeratedTypeUtil.toEnumeratedType(readString);
        } catch (WTInvalidParameterException wtipx) {
           riskValue = ProjectRiskValue.toProjectRiskValue(readString);
        }
        statusDescription = (String)in.readObject();
        totalWork = (Work)in.readObject();
        totalWorkCost = (Currency)in.readObject();

        // The current format always asks the caller to load references.
        return true;
    }
}
