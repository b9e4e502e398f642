/*
 * Models a summary activity in a project plan: a workflow block that holds other plan nodes and
 * acts as its own performer. The public changeState runs a transition through the superclass
 * inside a transaction, aligns start and end dates to the owner's work time, saves, and has the
 * monitor service propagate the change; a START whose start time is still in the future is queued
 * as a time event instead. receiveEvent turns an incoming transition into a workflow state, writes
 * it, records the change, and forwards the event to successors. The readers restore stored fields
 * from older and current stream formats, and resumeContainedActivities restarts or resets the
 * contained nodes when this block runs again.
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
import java.util.Vector;

import wt.fc.EnumeratedTypeUtil;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.index.IndexerSet;
import wt.org.WTUser;
import wt.ownership.Ownership;
import wt.ownership.OwnershipHelper;
import wt.pom.Transaction;
import wt.projmgmt.ProjMgmtServerHelper;
import wt.projmgmt.admin.ProjectCategory;
import wt.projmgmt.admin.ProjectHealthStatus;
import wt.projmgmt.admin.ProjectRiskValue;
import wt.projmgmt.admin.ProjectState;
import wt.projmgmt.definer.SummaryActivityTemplate;
import wt.projmgmt.monitor.ProjMonitorHelper;
import wt.projmgmt.monitor.ProjMonitorServerHelper;
import wt.projmgmt.msproject.Utils;
import wt.projmgmt.resource.Currency;
import wt.projmgmt.resource.Work;
import wt.type.TypeManaged;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.workflow.WfException;
import wt.workflow.definer.TimeToElapse;
import wt.workflow.definer.WfTemplateObject;
import wt.workflow.engine.ProcessData;
import wt.workflow.engine.WfActivity;
import wt.workflow.engine.WfBlock;
import wt.workflow.engine.WfConnector;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfContainerReference;
import wt.workflow.engine.WfEngineServerHelper;
import wt.workflow.engine.WfEventConfiguration;
import wt.workflow.engine.WfExecutionObject;
import wt.workflow.engine.WfNode;
import wt.workflow.engine.WfProcess;
import wt.workflow.engine.WfRequester;
import wt.workflow.engine.WfState;
import wt.workflow.engine.WfTransition;
import wt.workflow.forum.SubjectOfForum;

/**
 * Declares the persistent base that this class extends: a WfBlock subclass implementing the listed
 * interfaces, with composite table indexes on the connector, plan, template, owner and performer
 * reference ids and on the parent process id together with the enabled flag.
 */
@GenAsPersistable(

        superClass = WfBlock.class,
        interfaces = {ProjectNode.class, WfRequester.class, SubjectOfForum.class, TypeManaged.class},
        versions = -5027187295184605648L,
        tableProperties = @TableProperties(
                compositeIndex1 = "inConnectorRef.key.id",
                compositeIndex2 = "planReference.key.id",
                compositeIndex3 = "template.key.id",
                compositeIndex4 = "parentProcessRef.key.id + enabled",
                compositeIndex5 = "ownership.owner.key.id",
                compositeIndex6 = "performerRef.key.id"),
        iconProperties = @IconProperties(standardIcon = "wtcore/images/summaryactivity.gif",
                openIcon = "wtcore/images/summaryactivity.gif")
)



public class SummaryActivity extends _SummaryActivity {

    // Applies only to plain Java serialization; externalized streams are checked against the
    // separate version constants read in readOldVersion.
    static final long serialVersionUID = 1L;

    /**
     * Utility flag that is set by reading the property
     * <blockquote><pre>wt.workflow.engine.verbose = true | false
     * </pre></blockquote>
     * from the local properties file.
     */
    private static final boolean VERBOSE;

    static {
        // A blank final must be assigned on every path, so any failure here has to end in a throw
        // rather than a fallback value.
        try {
            // Reads the local property and falls back to false when it is absent; when true, the
            // diagnostic println calls throughout this class are enabled.
            VERBOSE = WTProperties.getLocalProperties().getProperty("wt.workflow.engine.verbose", false);
        } catch (Throwable exception) {
            System.err.println("Error initializing " + SummaryActivity.class.getName());
            exception.printStackTrace(System.err);
            // Rethrowing as ExceptionInInitializerError makes the class fail to load instead of
            // running with VERBOSE unset.
            throw new ExceptionInInitializerError(exception);
        }
    }


    /**
     * ******************************
     * Object variables (data model) *
     * ******************************
     */

    protected Timestamp estimatedFinish = null;

    // Predecessor, successor and contained-node results are held only in memory and are not read
    // by the externalization code here; their getters reset the cursor before returning them.
    protected QueryResult predecessors = null;

    protected QueryResult successors = null;

    // Stays null until setDuration is called; getDuration returns it as is and does not compute a
    // value.
    protected TimeToElapse duration = null;

    protected QueryResult containedNodes = null;

    // Total and current cost are caller-supplied holders with no default, so both getters return
    // null until set.
    protected Double totalCost = null;

    protected Double currentCost = null;


    /**
     * **********************
     * java.io.Externalizable implementation *
     * **********************
     */

    private static final long R60_EXTERNALIZATION_VERSION_UID = -6653065374845629675L;
    // Protected, unlike the private R6.0 constant, so code outside this class can also compare a
    // stream version against this old format.
    protected static final long OLD_FORMAT_VERSION_UID = 7038014126240846736L;

    // Picks a reader by stream version. For the R6.0 version, superclass fields are read first
    // unless reading is true; for the old format, only this class's fields are read. An unknown
    // version throws InvalidClassException when reading is true, and otherwise goes to the
    // superclass reader.
    boolean readOldVersion(ObjectInput in, long version, boolean infoOnly,
                           boolean reading) throws IOException, ClassNotFoundException {
        // Both known-format branches return this value unchanged, so a matched version always
        // reports that the read is done.
        boolean done = true;
        // R6.0 externalization format
        if (version == R60_EXTERNALIZATION_VERSION_UID) {
            if (!reading) {
                // When reading is false, the caller has not yet consumed the superclass fields, so
                // they must come off the stream before this class's fields.
                super_readExternal_SummaryActivity(in);
            }
            // Each field is read by position, so the order of these reads must match the writer
            // exactly; moving one line shifts every later field.
            afterDeadline = (TimeToElapse) in.readObject();
            beforeDeadline = (TimeToElapse) in.readObject();
            configuration = (ExecutionConfiguration) in.readObject();
            currentWorkCost = (Currency) in.readObject();
            enabled = in.readBoolean();
            estimatedFinishDate = (Timestamp) in.readObject();
            // Enumerated values are stored as strings. The generic lookup is tried first, and on
            // WTInvalidParameterException the type's own toProjectHealthStatus conversion is used
            // instead.
            String _healthStatus = (String) in.readObject();
            try {
                healthStatus = (ProjectHealthStatus) EnumeratedTypeUtil.toEnumeratedType(_healthStatus);
            } catch (WTInvalidParameterException wtipe) {
                healthStatus = ProjectHealthStatus.toProjectHealthStatus(_healthStatus);
            }
            // The node id is stored as a primitive int, read with readInt rather than readObject.
            id = in.readInt();
            inConnectorRef = (ObjectReference) in.readObject();
            inheritedDeadline = (Timestamp) in.readObject();
            ownership = (Ownership) in.readObject();
            parentProcessRef = (WfContainerReference) in.readObject();
            percentComplete = in.readInt();
            performedWork = (Work) in.readObject();
            performerRef = (WfContainerReference) in.readObject();
            planReference = (ObjectReference) in.readObject();
            String _projectCategory = (String) in.readObject();
            try {
                projectCategory = (ProjectCategory) EnumeratedTypeUtil.toEnumeratedType(_projectCategory);
            } catch (WTInvalidParameterException wtipe) {
                projectCategory = ProjectCategory.toProjectCategory(_projectCategory);
            }
            riskDescription = (String) in.readObject();
            String _riskValue = (String) in.readObject();
            try {
                riskValue = (ProjectRiskValue) EnumeratedTypeUtil.toEnumeratedType(_riskValue);
            } catch (WTInvalidParameterException wtipe) {
                riskValue = ProjectRiskValue.toProjectRiskValue(_riskValue);
            }
            statusDescription = (String) in.readObject();
            totalWork = (Work) in.readObject();
            totalWorkCost = (Currency) in.readObject();
            return done;
        }

        // old externalization format, which includes the indexer set
        if (version == OLD_FORMAT_VERSION_UID) {
            // Old format: unlike the R6.0 branch, no superclass data is read here, and the stream
            // carries an indexer set.
            afterDeadline = (TimeToElapse) in.readObject();
            beforeDeadline = (TimeToElapse) in.readObject();
            configuration = (ExecutionConfiguration) in.readObject();
            currentWorkCost = (Currency) in.readObject();
            enabled = in.readBoolean();
            estimatedFinishDate = (Timestamp) in.readObject();
            String _healthStatus = (String) in.readObject();
            try {
                healthStatus = (ProjectHealthStatus) EnumeratedTypeUtil.toEnumeratedType(_healthStatus);
            } catch (WTInvalidParameterException wtipe) {
                healthStatus = ProjectHealthStatus.toProjectHealthStatus(_healthStatus);
            }
            id = in.readInt();
            inConnectorRef = (ObjectReference) in.readObject();
            // The indexer set sits between the incoming connector and the inherited deadline; the
            // R6.0 branch has no such entry.
            indexerSet = (IndexerSet) in.readObject();

            inheritedDeadline = (Timestamp) in.readObject();
            ownership = (Ownership) in.readObject();
            parentProcessRef = (WfContainerReference) in.readObject();
            percentComplete = in.readInt();
            performedWork = (Work) in.readObject();
            performerRef = (WfContainerReference) in.readObject();
            planReference = (ObjectReference) in.readObject();
            String _projectCategory = (String) in.readObject();
            try {
                projectCategory = (ProjectCategory) EnumeratedTypeUtil.toEnumeratedType(_projectCategory);
            } catch (WTInvalidParameterException wtipe) {
                projectCategory = ProjectCategory.toProjectCategory(_projectCategory);
            }
            riskDescription = (String) in.readObject();
            String _riskValue = (String) in.readObject();
            try {
                riskValue = (ProjectRiskValue) EnumeratedTypeUtil.toEnumeratedType(_riskValue);
            } catch (WTInvalidParameterException wtipe) {
                riskValue = ProjectRiskValue.toProjectRiskValue(_riskValue);
            }
            statusDescription = (String) in.readObject();
            totalWork = (Work) in.readObject();
            totalWorkCost = (Currency) in.readObject();
            return done;
        }

        // Only the unknown-version path gets here; with reading true the stream cannot be
        // interpreted, so the error reports both the stream and local externalization version ids.
        if (reading) {
            throw new InvalidClassException(CLASSNAME,
                    "Local class not compatible: stream classdesc externalizationVersionUID=" + version
                            + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }

        // read super first
        done = super_readVersion_SummaryActivity(this, in, version,
                false, false);
        // When the superclass read succeeds, this is not an info-only read and the version is not
        // the current one, the next long in the stream is taken as this class's own version and
        // the read is dispatched again with reading set to true.
        if (done && !infoOnly && version != EXTERNALIZATION_VERSION_UID) {
            readVersion(this, in, in.readLong(), false, true);
        }
        return done;
    }

    /**
     * ******************
     * Interface methods *
     * ******************
     */

    /**
     * Transitions this instance of <code>summary activity</code> to the new
     * state specified in the transition event.
     *
     * @param transition - The state transition.
     * @return The transformed summary activity instance.
     * @exception wt.util.WTException           General Windchill exception
     */

    public WfExecutionObject changeState(WfTransition transition) throws WTException {

        // Tracing only; printing the configuration assumes getConfiguration is non-null here, as
        // the next check also does.
        if (VERBOSE) {
            System.out.println("=> SummaryActivity.changeState: " + this.getName() +
                    ", allow state change = " + this.getConfiguration().isAllowStateChange() + ", transition = " + transition);
        }

        // A configuration that forbids state changes makes this a no-op: the instance comes back
        // unchanged, with no transaction, save or propagation.
        if (!this.getConfiguration().isAllowStateChange()) {
            if (VERBOSE) {
                System.out.println("   SummaryActivity.changeState - OUT: no state change allowed");
            }
            return this;
        }

        // If the summary activity represents an action that should start in
        // the future, then we queue <transition> for later invocation.

        if (transition.equals(WfTransition.START) &&
                getTimeToStart() != null &&
                !getEventConfiguration().isStartComputed()) {
            // START is deferred only when a start time is set and the event configuration says the
            // start is not computed; newly initialized activities have startComputed true, so they
            // are never deferred until that flag is cleared.
            Timestamp current = new Timestamp(System.currentTimeMillis());
            // If the start time is still after now, a time event carrying START is queued for that
            // time and this call returns without changing state.
            if (ProjMonitorHelper.afterTime(getTimeToStart(), current)) {
                if (VERBOSE) {
                    System.out.println("   queuing time to start = " + getTimeToStart() +
                            ", now = " + current);
                }
                WfEngineServerHelper.service.queueTimeEvent(this, getTimeToStart(),
                        WfTransition.START);
                return this;
            }
        }

        // Get this activity's state prior to this transition.
        ProjectState priorExecutionState = this.getExecutionState();

        // The superclass transition, the lock, the date save and the propagation all run in this
        // one transaction, so a failure in any step rolls back all of them.
        Transaction trx = new Transaction();

        try {

            trx.start();

            // Call super to get the updated instance.
            SummaryActivity self = (SummaryActivity) super.changeState(transition);

            // Lock it while we modify it
            self = (SummaryActivity) ProjMgmtServerHelper.lock(self);

            // Tracks whether any date was rewritten, so the extra save only happens when something
            // actually changed.
            boolean changed = false;

            // The owner is cast to WTUser because date alignment works from that user's work time.
            WTUser owner = (WTUser) OwnershipHelper.getOwner(self);

            // Align the start and end dates to the owner's work time.

            if (transition.equals(WfTransition.START)) {
                // Only a START transition realigns the start time; the flag false is passed for
                // the start and true for the end time below.
                self.setStartTime(Utils.alignTime(self.getStartTime(), owner, false));
                changed = true;
            }

            // The end time is realigned on any transition that leaves one set, not only on
            // completion.
            if (self.getEndTime() != null) {
                self.setEndTime(Utils.alignTime(self.getEndTime(), owner, true));
                changed = true;
            }

            // Save it if we changed it now.
            if (changed) {
                // The saved instance replaces self, so propagation below works on the persisted
                // copy.
                self = (SummaryActivity) PersistenceHelper.manager.save(self);
            }

            // Propagate the state change of this instance.

            self = (SummaryActivity) ProjMonitorServerHelper.service.propagateStateChange(self, transition, priorExecutionState);

            // Clearing trx after commit stops the finally block from rolling back a committed
            // transaction.
            trx.commit();
            trx = null;

            if (VERBOSE) {
                System.out.println("   SummaryActivity.changeState - OUT");
            }

            return self;
        } finally {
            // Rolls back on any exception, checked or runtime, that left the transaction open.
            if (trx != null) {
                trx.rollback();
            }
        }
    }


    /**
     * Creates an instance of <code>SummaryActivityTemplate</code> based on
     * this summary activity. The name, the plan's event configuration, the
     * project category, the deadline offsets and the configuration are
     * copied over to the template instance.
     *
     * @return A new instance of <code>SummaryActivityTemplate</code>
     * based on this summary activity
     * @exception wt.util.WTException           General Windchill exception
     */

    public WfTemplateObject createTemplateObject() throws WTException {

        // The template is created in this activity's container; the event configuration is taken
        // from the plan, not from this activity.
        try {
            SummaryActivityTemplate template = SummaryActivityTemplate.newSummaryActivityTemplate(this.getContainerReference());
            template.setName(this.getName());
            template.setEventConfiguration(this.getPlan().getEventConfiguration());
            template.setProjectCategory(this.getProjectCategory());
            template.setTimePastDeadline(this.getAfterDeadline());
            template.setTimeToDeadline(this.getBeforeDeadline());
            template.setConfiguration(this.getConfiguration());
            return template;
        } catch (WTPropertyVetoException wtpve) {
            // A property veto from any setter is wrapped, so callers only have to handle
            // WTException.
            throw new WTException(wtpve);
        }
    }


    /**
     * Returns the internal instance of the process context specific to
     * this activity.
     *
     * @return The process context <code>ProcessData</code> for the activity.
     */

    public ProcessData getContext() {
        try {
            // A fresh context is built on every call from the execution variable signature, with
            // "self" bound to a reference to this activity; nothing is cached, because setContext
            // always stores null.
            ProcessData context = ProcessData.newProcessData(ProjExecHelper.getVariableSignature());
            context.setValue("self", ObjectReference.newObjectReference(this));
            return context;
        } catch (WTException exception) {
            throw new WTRuntimeException(exception);
        }
    }

    // Factory method: the no-argument constructor leaves the object unset, so initialize must run
    // before it is used.
    public static SummaryActivity newSummaryActivity(WfContainer container) throws WTException {
        SummaryActivity self = new SummaryActivity();
        self.initialize(container);
        return self;
    }

    protected void initialize(WfContainer container) throws WTException {

        // A null host fails with a runtime exception rather than a WTException, before any field
        // is touched.
        if (container == null) {
            throw new WTRuntimeException(
                    "Host plan can't be null");
        }
        // The superclass is initialized with the host's container reference, while the host itself
        // becomes the parent process below.
        super.initialize(container.getContainerReference());

        try {
            this.setParentProcessRef(WfContainerReference.newWfContainerReference(container));
            this.setConfiguration(new ExecutionConfiguration());
            // Summary activities start outside the timeline by default.
            this.getConfiguration().setInTimeline(false);

            // Only a ProjectPlan host supplies the plan reference, the start time and the
            // allow-state-change flag; for any other container these stay at the defaults of the
            // new configuration.
            if (container instanceof ProjectPlan) {
                this.setPlanReference(WfContainerReference.newWfContainerReference(container));
                ProjectPlan plan = (ProjectPlan) container;

                // If the plan's start is not computed, this activity inherits the plan's fixed
                // start time; otherwise it starts from the current time, aligned with the start
                // flag false.
                if (!plan.getEventConfiguration().isStartComputed()) {
                    this.setTimeToStart(plan.getTimeToStart());
                } else {
                    this.setTimeToStart(Utils.alignTime(new Timestamp(System.currentTimeMillis()), false));
                }

                this.getConfiguration().setAllowStateChange(plan.getConfiguration().isAllowStateChange());
            }

            // The deadline is copied from the host at creation time; later changes to the host's
            // deadline are not applied by this code.
            this.setInheritedDeadline(container.getDeadline());

            this.setHealthStatus(ProjectHealthStatus.UNAVAILABLE);

            // Setting the execution state writes the mapped workflow state, so a new activity
            // begins in the workflow state that DEFINED maps to.
            this.setExecutionState(ProjectState.DEFINED);

            this.setEventConfiguration(new WfEventConfiguration());
            // With startComputed true, changeState will not queue a START for this activity as a
            // future time event.
            this.getEventConfiguration().setStartComputed(true);

            // Every new summary activity starts with a total work of 1.0.
            this.setTotalWork(new Work(1.0d));

            // Calls the superclass directly; this class's own setContext also stores null whatever
            // it receives.
            super.setContext(null);

        } catch (WTPropertyVetoException wtpve) {
            throw new WTException(wtpve);
        }
    }

    public String toString() {
        return "SUMMARY ACTIVITY: " + getName();
    }

    // Any context passed in is discarded; getContext always rebuilds one on demand.
    public void setContext(ProcessData context) {
        super.setContext(null);
    }


    /**
     * Returns this node's incoming connector.
     *
     * @return The incoming connector of this node if it exists; A null
     * otherwise.
     */
    public WfConnector getInConnector() {

        // A missing connector reference yields null; otherwise the reference is dereferenced and
        // cast to WfConnector.
        ObjectReference ref = this.getInConnectorRef();
        return (ref == null) ? null : (WfConnector) ref.getObject();
    }

    // Implementation methods

    /**
     * Compares the ids of two <code>ProjectNode</code> objects.
     * @param obj    The <code>ProjectNode</code> object that will have its
     *               <code>id</code> compared to ours.
     * @return       An integer indicating the result of the comparison:
     *               <blockquote>
     *               <code>0</code> if the ids are the same<br>
     *               <code>&gt;0</code> if this <code>id</code> is greater
     *                  than the passed in <code>id</code><br>
     *               <code>&lt;0</code> if this <code>id</code> is less than
     *                  the passed in <code>id</code>
     *               </blockquote>
     * @throws WTRuntimeException if unknown object type is passed in.
     */

    public int compareTo(Object obj) {

        // Any object that is not a ProjectNode is rejected; a null argument fails this test and
        // then throws NullPointerException at getClass.
        if (!(obj instanceof ProjectNode)) {
            throw new WTRuntimeException(obj.getClass().getName() +
                    " is not a project node");
        }
        // The result is the plain difference of the ids, for example ids 7 and 3 give 4, so only
        // its sign is meaningful to callers.
        return this.getId() - ((ProjectNode) obj).getId();
    }

    public ExecutionObject changeState(ProjectState newState) throws WTException {
        // Maps the current and target project states to a single workflow transition; a null
        // result means there is no transition between them, and the call returns this unchanged.
        WfTransition transition = ProjExecHelper.getWfTransition(getExecutionState(), newState);
        if (transition == null) {
            return this; // nothing to do
        }
        return (SummaryActivity) this.changeState(transition);
    }

    public QueryResult getContainedNodes() {
        // Resetting rewinds the shared QueryResult to its first element on each call; callers get
        // the same object, not a copy.
        return containedNodes == null ? null : containedNodes.reset();
    }

    public Double getCurrentCost() {
        return currentCost;
    }

    public Timestamp getDeadline() {
        return super.getDeadline();
    }

    public boolean isReassigned() {
        // The reassigned flag is kept in the execution configuration, not in a field of its own.
        return configuration.isReassigned();
    }

    public String getDescription() {
        return super.getDescription();
    }

    // The display getters compute their dates and counts through Utils on each call rather than
    // returning stored values.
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

    public ProjectState getExecutionState() {
        // The project state has no field of its own; it is derived from the workflow state on
        // every call, and setExecutionState writes back through the reverse mapping.
        return ProjExecHelper.getProjectState(super.getState());
    }

    public Timestamp getFinishDate(TimeToElapse ttr) throws WTException {
        // The finish time is computed by the execution service from this node and the given time
        // to elapse.
        return ProjExecServerHelper.service.computeFinishTime(this, ttr);
    }

    public String getName() {
        return super.getName();
    }

    public Timestamp getStartTimeForDisplay() {
        return Utils.getActualStart(this, null);
    }

    public Timestamp getPlannedStartForDisplay() {
        return Utils.getPlannedStart((ExecutionObject) this);
    }

    public QueryResult getPredecessors() {
        return predecessors == null ? null : predecessors.reset();
    }

    public Timestamp getStartTime() {
        return super.getStartTime();
    }

    public QueryResult getSuccessors() {
        return successors == null ? null : successors.reset();
    }

    public WfTemplateObject getTemplateObject() throws WTException {
        // Dereferences the stored template reference and casts the result to WfTemplateObject.
        return (WfTemplateObject) getTemplate().getObject();
    }

    public Double getTotalCost() {
        return totalCost;
    }

    public void setContainedNodes(QueryResult containedNodes) {
        this.containedNodes = containedNodes;
    }

    public void setCurrentCost(Double currentCost) {
        this.currentCost = currentCost;
    }

    public void setDeadline(Timestamp deadline) {
        super.setDeadline(deadline);
    }

    public void setDescription(String description) {
        super.setDescription(description);
    }

    public void setDuration(TimeToElapse ttr) {
        this.duration = ttr;
    }

    public void setEndTime(Timestamp endTime) {
        super.setEndTime(endTime);
    }

    public void setEstimatedFinish(Timestamp estimatedFinish) {
        this.estimatedFinish = estimatedFinish;
    }

    public void setExecutionState(ProjectState executionState) {
        setState(ProjExecHelper.getWfState(executionState));
    }

    public void setName(String name) {
        super.setName(name);
    }

    public void setPredecessors(QueryResult predecessors) {
        this.predecessors = predecessors;
    }

    public void setReassigned(boolean reassigned) {
        configuration.setReassigned(reassigned);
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

    // The argument is ignored; the deadline changes only through setDeadline or the value
    // inherited at initialize.
    public void updateDeadline(Timestamp deadline) {
        // Do nothing
    }

    public Timestamp getDeadlineForDisplay() {
        return Utils.getDeadline(this);
    }

    public int getDurationForDisplay() {
        return Utils.getDurationForDisplay(this);
    }

    public int getOverdueDaysForDisplay() {
        return Utils.getOverdueDaysForDisplay(this);
    }

    public ObjectReference getTemplateReference() {
        return getTemplate();
    }

    // Applies a transition event to this block's own state, then records it and forwards the same
    // event to successors in one transaction; on a WTException an execution error event is raised
    // at most once.
    public void receiveEvent(Object object) throws WTException {
        if (VERBOSE) {
            System.out.println("=> SummaryActivity.receiveEvent - IN: " + this.getName() + ", event = " + object);
        }

        // Only WfTransition events are accepted; anything else throws before a transaction is
        // opened.
        if (!(object instanceof WfTransition)) {
            throw new WTRuntimeException("Unsupported event: " + object.getClass());
        }

        WfTransition transition = (WfTransition) object;
        SummaryActivity self = this;
        // The state is captured before the lock and the change, so registerEvent can record where
        // the transition came from.
        WfState stateBeforeTransition = this.getState();

        Transaction trx = new Transaction();

        try {
            trx.start();

            // Acquire lock to self here
            self = (SummaryActivity) ProjMgmtServerHelper.lock(self);


            // Map the transition to the new state of this summary activity.
            if (transition.equals(WfTransition.COMPLETE)) {
                // Each transition sets a fixed target state: for example SUSPEND gives
                // OPEN_NOT_RUNNING_SUSPENDED_INTERMITTED, START and RESUME both give OPEN_RUNNING,
                // and ENABLE and RESET both give OPEN_NOT_RUNNING_NOT_STARTED.
                self.setState(WfState.CLOSED_COMPLETED_EXECUTED);
            } else {
                if (transition.equals(WfTransition.START)) {
                    self.setState(WfState.OPEN_RUNNING);
                } else {
                    if (transition.equals(WfTransition.DISABLE)) {
                        self.setState(WfState.OPEN_NOT_RUNNING_SUSPENDED_DISABLED);
                    } else {
                        if (transition.equals(WfTransition.ENABLE)) {
                            self.setState(WfState.OPEN_NOT_RUNNING_NOT_STARTED);
                        } else {
                            if (transition.equals(WfTransition.SUSPEND)) {
                                self.setState(WfState.OPEN_NOT_RUNNING_SUSPENDED_INTERMITTED);
                            } else {
                                if (transition.equals(WfTransition.RESUME)) {
                                    self.setState(WfState.OPEN_RUNNING);
                                } else if (transition.equals(WfTransition.SKIP)) {
                                    self.setState(WfState.CLOSED_COMPLETED_NOT_EXECUTED);
                                } else if (transition.equals(WfTransition.TERMINATE)) {
                                    self.setState(WfState.CLOSED_TERMINATED);
                                } else if (transition.equals(WfTransition.ABORT)) {
                                    self.setState(WfState.CLOSED_ABORTED);
                                } else {
                                    if (transition.equals(WfTransition.RESET)) {
                                        self.setState(WfState.OPEN_NOT_RUNNING_NOT_STARTED);
                                    } else {
                                        // An unmatched transition throws a runtime exception,
                                        // which the WTException handler does not catch; the
                                        // finally block still rolls back.
                                        throw new WTRuntimeException("Unknown transition: " + transition);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The new state is written first, then the change is recorded and the event forwarded
            // to successors, all inside the same transaction.
            PersistenceServerHelper.manager.update(self);
            self.registerEvent(object, stateBeforeTransition);
            self.propagateEvent(object);

            if (VERBOSE) {
                System.out.println("   SummaryActivity.receiveEvent - OUT");
            }
            trx.commit();
            trx = null;

        } catch (WTException e) {
            if (VERBOSE) {
                e.printStackTrace();
            }
            // A WfException already marked as registered has been reported, so the error event is
            // raised only for exceptions not yet reported.
            boolean wasRegistered = (e instanceof WfException &&
                    ((WfException) e).isRegistered());
            if (!wasRegistered) {
                WfEngineServerHelper.service.executionErrorEvent(self, e);
            }
            if (e instanceof WfException) {
                throw (WfException) e;
            } else {
                // Other WTExceptions are wrapped and marked registered, since the error event was
                // just raised for them, so outer handlers do not report them again.
                WfException we = new WfException(e);
                we.setRegistered(true);
                throw we;
            }
        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }

    }

    // Transparent subprocess: performer is the summary activity itself.
    //--------------------------------------------------------------------------

    public WfContainer getPerformer() throws WTException {
        // The block is its own performer, so contained nodes run directly under this summary
        // activity.
        return this;  // itself
    }

    // Reads the same fields in the same order as the old format, indexer set included; when
    // reading is false, the superclass fields are consumed first, as in the R6.0 branch.
    boolean readVersion_5027187295184605648L(ObjectInput in, long version, boolean reading) throws IOException, ClassNotFoundException {
        if (!reading) {
            super_readExternal_SummaryActivity(in);
        }
        afterDeadline = (TimeToElapse) in.readObject();
        beforeDeadline = (TimeToElapse) in.readObject();
        configuration = (ExecutionConfiguration) in.readObject();
        currentWorkCost = (Currency) in.readObject();
        enabled = in.readBoolean();
        estimatedFinishDate = (Timestamp) in.readObject();
        String _healthStatus = (String) in.readObject();
        try {
            healthStatus = (ProjectHealthStatus) EnumeratedTypeUtil.toEnumeratedType(_healthStatus);
        } catch (WTInvalidParameterException wtipe) {
            healthStatus = ProjectHealthStatus.toProjectHealthStatus(_healthStatus);
        }
        id = in.readInt();
        inConnectorRef = (ObjectReference) in.readObject();
        indexerSet = (IndexerSet) in.readObject();
        inheritedDeadline = (Timestamp) in.readObject();
        ownership = (Ownership) in.readObject();
        parentProcessRef = (WfContainerReference) in.readObject();
        percentComplete = in.readInt();
        performedWork = (Work) in.readObject();
        performerRef = (WfContainerReference) in.readObject();
        planReference = (ObjectReference) in.readObject();
        String _projectCategory = (String) in.readObject();
        try {
            projectCategory = (ProjectCategory) EnumeratedTypeUtil.toEnumeratedType(_projectCategory);
        } catch (WTInvalidParameterException wtipe) {
            projectCategory = ProjectCategory.toProjectCategory(_projectCategory);
        }
        riskDescription = (String) in.readObject();
        String _riskValue = (String) in.readObject();
        try {
            riskValue = (ProjectRiskValue) EnumeratedTypeUtil.toEnumeratedType(_riskValue);
        } catch (WTInvalidParameterException wtipe) {
            riskValue = ProjectRiskValue.toProjectRiskValue(_riskValue);
        }
        statusDescription = (String) in.readObject();
        totalWork = (Work) in.readObject();
        totalWorkCost = (Currency) in.readObject();
        return true;
    }

    // Methods invoked when this (zoomed) subproces resumes execution.
    //--------------------------------------------------------------------------

    protected void resumeContainedActivities() throws WTException {
        if (VERBOSE) {
            System.out.println("=> resumeContainedActivities: " + getName());
        }

        // Whether this block is running is decided once, before the loop, and gates every start
        // below.
        boolean running = WfState.OPEN_RUNNING.equals(getState());
        for (Enumeration e = getContainerNodes(); e.hasMoreElements(); ) {
            WfNode node = (WfNode) e.nextElement();
            // Contained nodes that are not execution objects have no state to restore and are
            // skipped.
            if (!(node instanceof WfExecutionObject)) {
                continue;
            }

            WfExecutionObject obj = (WfExecutionObject) node;


            if (VERBOSE) {
                System.out.println("      resuming: " + obj.getName() + ", state = " + obj.getState());
            }

            // Suspended nodes are resumed whatever the state of this block or of their
            // predecessors; WfActivity nodes use the two-argument changeState with false.
            if (WfState.OPEN_NOT_RUNNING_SUSPENDED_INTERMITTED.equals(obj.getState())) {
                // resume the suspended node
                if (obj instanceof WfActivity) {
                    ((WfActivity) obj).changeState(WfTransition.RESUME, false);
                } else {
                    obj.changeState(WfTransition.RESUME);
                }
            } else if (WfState.OPEN_NOT_RUNNING_NOT_STARTED.equals(obj.getState())) {
                // Nodes that have not started are started only if this block is running and every
                // predecessor has completed.
                if (running && shouldStart((ProjectNode) obj)){
                    if (obj instanceof WfActivity) {
                        ((WfActivity) obj).changeState(WfTransition.START, false);
                    } else {
                        obj.changeState(WfTransition.START);
                    }
                }
            } else if (WfState.CLOSED_TERMINATED.equals(obj.getState())) {
                // Terminated summary activities are reopened in place rather than reset, and in
                // both cases the method recurses into them so their own terminated children are
                // handled too.
                if (obj instanceof SummaryActivity) {
                    if (running && shouldStart((ProjectNode) obj)){
                        // The refreshed copy is set running, its end time is cleared and it is
                        // saved before the recursion, so its children see it running; values are
                        // rolled up afterwards.
                        WfExecutionObject activity = (WfExecutionObject) PersistenceHelper.manager.refresh(obj);
                        activity.setState(WfState.OPEN_RUNNING);
                        ((SummaryActivity)activity).setEndTime(null);
                        PersistenceHelper.manager.save(activity);
                        ((SummaryActivity) activity).resumeContainedActivities();
                        SummaryActivity newActivity = (SummaryActivity) ProjMonitorHelper.service.rollUpValues((SummaryActivity) activity);
                    } else {
                        // A terminated summary activity that cannot start yet goes back to not
                        // started, and its children are then reset by the same recursive call.
                        obj.setState(WfState.OPEN_NOT_RUNNING_NOT_STARTED);
                        WfExecutionObject activity= (WfExecutionObject) PersistenceHelper.manager.save(obj);
                        ((SummaryActivity) activity).resumeContainedActivities();
                    }
                }
                else {
                    // Other terminated nodes are reset through a RESET transition and then started
                    // if this block is running and their predecessors are complete.
                    WfExecutionObject activity = obj.changeState(WfTransition.RESET);
                    if (running && shouldStart((ProjectNode) activity)) {
                        // Start the reset node
                        if (activity instanceof WfActivity) {
                            ((WfActivity) activity).changeState(WfTransition.START, false);
                        } else {
                            activity.changeState(WfTransition.START);
                        }
                    }
                }
            }
        }

        if (VERBOSE) {
            System.out.println("   resumeContainedActivities - OUT");
        }
    }

    // Returns false as soon as one ProjectNode predecessor is not COMPLETED; an empty predecessor
    // list, or one holding only non-ProjectNode entries, gives true.
    private boolean shouldStart(ProjectNode node) throws WTException {
        boolean result = true;
        QueryResult qr = ProjExecHelper.service.getPredecessors(node);
        while (qr.hasMoreElements()) {
            Object obj = qr.nextElement();
            if (obj instanceof ProjectNode && !((ProjectNode) obj).getExecutionState().equals(ProjectState.COMPLETED)) {
                return false;
            }
        }

        return result;
    }

    // The parent process is the plan, not the immediate container set in parentProcessRef.
    public WfProcess getParentProcess() throws WTException {
        return getPlan();
    }

    protected void registerEvent(Object event, WfState previousState) throws WTException {
        // A Vector event is passed through as the event list; any other event becomes a
        // one-element list holding its string form, for example START becomes a list with START's
        // toString value.
        Vector events = new Vector();
        if (event instanceof Vector) {
            events = (Vector) event;
        } else {
            events.addElement(event.toString());
        }
        // Records the state change from the prior state with that event list through the engine
        // service.
        WfEngineServerHelper.service.changeStateEvent(this, previousState, events);
    }

    protected void propagateEvent(Object event) throws WTException {
        // A single event is sent to successors as the object itself; a Vector is split, and each
        // element is sent to successors separately, in order.
        if (!(event instanceof Vector)) {
            if (VERBOSE) {
                System.out.println("   change state, event to propagate = " + event);
            }
            WfEngineServerHelper.service.sendEventToSuccessors(ObjectReference.newObjectReference(this), event, false);
        } else {
            for (Enumeration e = ((Vector) event).elements(); e.hasMoreElements(); ) {
                Object toPropagate = e.nextElement();
                if (VERBOSE) {
                    System.out.println("   change state, event to propagate = " + toPropagate);
                }
                WfEngineServerHelper.service.sendEventToSuccessors(ObjectReference.newObjectReference(this), toPropagate, false);
            }
        }

    }

}
