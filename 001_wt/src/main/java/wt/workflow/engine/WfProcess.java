/*
 * Models one workflow process as a persisted object, from creation through start and each later
 * state transition. newWfProcess places a new instance in a container and domain, and
 * setProcessAttributes then copies template settings, the creator, the team and the container and
 * domain info onto it. start loads input values into the process context and records the primary
 * business object reference string, then either runs the START transition at once or queues it
 * with the engine service. changeState does the main work: it refreshes the process, handles start
 * delays, locks the process inside a transaction, applies the transition, evaluates the router and
 * transition expressions, and passes the result on to contained activities, summary events and the
 * requesting activity. Role methods resolve participants through the process team, and getName
 * hides the real name from users who cannot read the primary business object.
 */
package wt.workflow.engine;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import java.io.IOException;
import java.io.ObjectInput;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import wt.access.AccessControlHelper;
import wt.access.AccessControlServerHelper;
import wt.access.AccessPermission;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomainHelper;
import wt.admin.DomainAdministered;
import wt.content.HttpContentOperation;
import wt.events.summary.ChangeWfProcessStateSummaryEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.WTObject;
import wt.fc.WTReference;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.LifeCycleManaged;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.notify.Notifiable;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.ownership.Ownership;
import wt.pom.Transaction;
import wt.project.Role;
import wt.project.RoleHolder;
import wt.project.RolePrincipalTable;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.team.RolePrincipalMap;
import wt.team.Team;
import wt.team.TeamHelper;
import wt.team.TeamReference;
import wt.team.TeamTemplateReference;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.workflow.WfException;
import wt.workflow.definer.NotEnabledException;
import wt.workflow.definer.WfContainerTemplate;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.definer.WfExpression;
import wt.workflow.definer.WfProcessTemplate;
import wt.workflow.definer.WfTemplateObject;
import wt.workflow.definer.WfTemplateObjectReference;
import wt.workflow.definer.definerResource;
import wt.workflow.forum.SubjectOfForum;
import wt.workflow.notebook.SubjectOfNotebook;

/**
 * Declares the persisted properties, table indexes and icons of this class. The listed properties,
 * such as creator, projectRef, businessObjReference, the two queue references and teamId, are
 * inherited fields that the methods below read and assign directly, without accessors.
 */
@GenAsPersistable(properties = {
    @com.ptc.windchill.annotations.metadata.GeneratedProperty(name = "projectRef", type = ObjectReference.class, javaDoc = "Reference to the project that the workflow uses to resolve roles onto actual participants.  May be null."),
    @com.ptc.windchill.annotations.metadata.GeneratedProperty(name = "creator", type = WTPrincipalReference.class, supportedAPI = com.ptc.windchill.annotations.metadata.SupportedAPI.PUBLIC, javaDoc = "Reference to the user whoc initiated the process."),
    @com.ptc.windchill.annotations.metadata.GeneratedProperty(name = "businessObjReference", type = String.class, javaDoc = "String containing reference to primary business object.  This reference is set at process start and is accessible only through the process\' context (\'primaryBusinessObject\' variable).  @see ProcessData @see WfVariable", accessors = @com.ptc.windchill.annotations.metadata.PropertyAccessors(getAccess = com.ptc.windchill.annotations.metadata.GetAccess.PUBLIC, setExceptions = {}), columnProperties = @com.ptc.windchill.annotations.metadata.ColumnProperties(index = true)),
    @com.ptc.windchill.annotations.metadata.GeneratedProperty(name = "userWorkQueueReference", type = ObjectReference.class, javaDoc = "Reference to queue that holds user work requests.  The queue is only associated with at most one process. This happens if dedicatedQueue attribute is set to true. <p>The queue is created when process is started for the first time and deleted when the process is deleted.", accessors = @com.ptc.windchill.annotations.metadata.PropertyAccessors(getAccess = com.ptc.windchill.annotations.metadata.GetAccess.PROTECTED, setExceptions = {})),
    @com.ptc.windchill.annotations.metadata.GeneratedProperty(name = "propagationQueueReference", type = ObjectReference.class, javaDoc = "Reference to queue that holds internal work requests.  The queue is only associated with at most one process. This happens if dedicatedQueue attribute is set to true. <p>The queue is created when process is started for the first time and deleted when the process is deleted.", accessors = @com.ptc.windchill.annotations.metadata.PropertyAccessors(getAccess = com.ptc.windchill.annotations.metadata.GetAccess.PROTECTED, setExceptions = {})),
    @com.ptc.windchill.annotations.metadata.GeneratedProperty(name = "teamId", type = TeamReference.class) }, superClass = WfContainer.class, interfaces = { RoleHolder.class,
        wt.ownership.Ownable.class, wt.content.ContentHolder.class, SubjectOfForum.class,
        SubjectOfNotebook.class, wt.team.TeamManaged.class, LWWfProcessIfc.class }, tableProperties = @com.ptc.windchill.annotations.metadata.TableProperties(compositeIndex4 = "creator.key.id", compositeIndex8 = "+ state + businessObjReference", compositeIndex11 = "+UPPER(PREFIX(name))", compositeIndex12 = "thePersistInfo.markForDelete", compositeIndex16 = "template.key.id + state", compositeIndex20 = "template.key.id", oracleTableSize = com.ptc.windchill.annotations.metadata.OracleTableSize.LARGE), iconProperties = @com.ptc.windchill.annotations.metadata.IconProperties(standardIcon = "wt/clients/images/process.gif", openIcon = "wt/clients/images/process.gif"), versions = 4095058676939613564L)
public class WfProcess extends _WfProcess {

    // Standard Java serialization identifier; the externalized field layouts are instead chosen by
    // the identifiers checked in readOldVersion and readVersion4095058676939613564L.
    static final long serialVersionUID = 1L;

    // CLASSNAME is inherited; the static initializer below can raise this logger to DEBUG, which
    // turns on every isDebugEnabled guard in the class.
    private static final org.apache.log4j.Logger logger = LogR.getLogger(CLASSNAME);

    /**
     * Name of the context variable that holds the primary business object.
     */
    private static final String PRIM_BUS_OBJ_VAR_NAME = "primaryBusinessObject";

    /**
     * Verbose logging flag.
     */
    private static final boolean VERBOSE;

    /**
     * Determine whether the queue should be deleted when the process is
     * completed, terminated or aborted.
     */
    private static final boolean DELETE_QUEUE_WHEN_CLOSING;

    /**
     * Whether domain based workflow is enabled or not.
     */
    private static final boolean DOMAIN_BASED_WORKFLOW;

    /**
     * Resource bundle for access messages, used to set the display name when
     * user doesn't have access.
     */
    private static final String ACCESS_RESOURCE = "wt.access.accessResource";

    static {
        // Read engine properties and set up logging
        try {
            // Read once when the class loads, and each flag defaults to false when its property is
            // absent: by default logging stays at its configured level, changeState does not
            // delete dedicated queues on closing transitions, and domains are not chosen by the
            // engine service.
            WTProperties serviceProperties = WTProperties.getLocalProperties();
            VERBOSE = serviceProperties.getProperty("wt.workflow.engine.verbose", false);
            DELETE_QUEUE_WHEN_CLOSING = serviceProperties.getProperty("wt.workflow.engine.deleteQueueWhenClosing", false);
            DOMAIN_BASED_WORKFLOW = serviceProperties.getProperty("wt.workflow.engine.domainBasedWorkflow", false);

            // Verbose mode forces DEBUG only when the logger is not already debug-enabled, so an
            // existing finer configuration is left alone.
            if (VERBOSE && !logger.isDebugEnabled()) {
                logger.setLevel(org.apache.log4j.Level.DEBUG);
            }
        } catch (Throwable t) {
            // The failure is logged before rethrowing because ExceptionInInitializerError leaves
            // the class unusable for the rest of the JVM, and later uses fail with
            // NoClassDefFoundError that no longer shows the cause.
            logger.error("Error initializing " + WfProcess.class.getName(), t);
            throw new ExceptionInInitializerError(t);
        }
    }

    // Reads one of three older externalized layouts, chosen by versionID, and rejects any other
    // identifier with InvalidClassException. Each branch must read fields in exactly the order
    // they were written, and the reads whose result is discarded consume values the class does not
    // keep, so dropping one would shift every later field. The result is what the superclass read
    // reported in the middle branch and true otherwise.
    @Override
    boolean readOldVersion(ObjectInput input, long versionID, boolean localOnly, boolean skipSuperClass)
            throws IOException, ClassNotFoundException {
        boolean success = true;
        // This layout carries content, creator, ownership, project and role map only; no
        // superclass data is read in this branch, and fields it lacks, such as teamId and the
        // queue references, keep their current values.
        if (versionID == -5933580876446963398L) {
            contentVector = (Vector) input.readObject();
            creator = (WTPrincipalReference) input.readObject();
            input.readObject(); // discarded
            hasContents = input.readBoolean();
            httpVector = (Vector) input.readObject();
            operation = (HttpContentOperation) input.readObject();
            ownership = (Ownership) input.readObject();
            projectRef = (ObjectReference) input.readObject();
            input.readObject(); // discarded
            rolePrincipalMap = (RolePrincipalTable) input.readObject();
        } else if (!skipSuperClass && versionID == -6376031090230390108L) {
            success = super_readVersion_WfProcess(this, input, versionID, true, false);
            readExternal(input);
        } else if (versionID == 1089804626196735495L) {
            // Superclass fields come first in the stream, so they are consumed before this class's
            // fields unless the caller has already read them.
            if (!skipSuperClass) {
                super_readExternal_WfProcess(input);
            }
            businessObjReference = (String) input.readObject();
            creator = (WTPrincipalReference) input.readObject();
            input.readObject(); // discarded
            ownership = (Ownership) input.readObject();
            projectRef = (ObjectReference) input.readObject();
            propagationQueueReference = (ObjectReference) input.readObject();
            rolePrincipalMap = (RolePrincipalTable) input.readObject();
            teamId = (TeamReference) input.readObject();
            teamTemplateId = (TeamTemplateReference) input.readObject();
            userWorkQueueReference = (ObjectReference) input.readObject();
            // For a wt.pds.PDSObjectInput the four content fields are not read at all and keep
            // their current values; for any other input they follow the team and queue references.
            if (!(input instanceof wt.pds.PDSObjectInput)) {
                contentVector = (Vector) input.readObject();
                hasContents = input.readBoolean();
                httpVector = (Vector) input.readObject();
                operation = (HttpContentOperation) input.readObject();
            }
        } else {
            // The message carries both identifiers, so a layout mismatch can be traced from the
            // log alone.
            throw new java.io.InvalidClassException(CLASSNAME,
                    "Local class not compatible: stream classdesc externalizationVersionUID=" + versionID
                            + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        return success;
    }

    /**
     * Set the project.
     */
    @Override
    public void setProjectRef(ObjectReference projectRef) throws WTPropertyVetoException {
        // Validation runs before assignment, so a vetoed reference leaves the current projectRef
        // unchanged and the WTPropertyVetoException reaches the caller.
        projectRefValidate(projectRef);
        this.projectRef = projectRef;
    }

    /**
     * Convenience method to change process state.
     *
     * The actual changing of process states depends on the current state and
     * the event.
     *
     * @param event
     *            The event.
     */
    @Override
    public WfExecutionObject changeState(WfTransition event) throws WTException {
        // Delegates with isImmediate false, so a START through this entry point may be deferred by
        // the template start delay rather than run now; see the start-delay branch in the
        // two-argument changeState.
        return changeState(event, false);
    }

    /**
     * Returns a string representation of the process.
     */
    @Override
    public String toString() {

        // Builds a multi-line summary on top of the superclass text. The creator line appears only
        // when a creator is set, while requester, project and role map are printed even when null.
        // changeState also puts this text into the processinfo entry of its summary event maps.
        StringBuffer sb = new StringBuffer();
        sb.append("PROCESS: " + super.toString());
        if (getCreator() != null) {
            sb.append("\n creator = " + getCreator().getFullName());
        }
        sb.append("\n requester = " + getRequesterRef());
        sb.append("\n project = " + getProjectRef());
        sb.append("\n roleHolder = " + getRolePrincipalMap());
        return sb.toString();

    }

    /**
     * Starts the process.
     *
     * The startup data is a list of context values, indexed by name, to be set
     * in the process's context before it is started.
     *
     * @param input
     *            Start data to be loaded into the process's context.
     * @param priority
     *            Priority to set on the process.
     * @param immediate
     *            Flag instructing engine to process request immediately.
     * @return The process.
     */
    public WfProcess start(ProcessData input, long priority, boolean immediate) throws WTException {
        // Start the process
        this.setPriority(priority);
        // Priority is set on this instance before delegating, so it is part of what start saves
        // when input is given; the process's own container reference is passed as the context.
        return (start(input, immediate, this.getContainerReference()));
    }

    // Loads start data, then either runs START synchronously or queues it with the engine service
    // and returns at once. The returned process can be a different instance from this one, because
    // save and changeState hand back fresh copies, so callers should keep using the return value.
    // Checked failures from either path come back as CannotStartException.
    public WfProcess start(ProcessData input, boolean immediate, WTContainerRef contextRef) throws WTException {

        if (logger.isDebugEnabled()) {
            logger.debug("=> WfProcess.start: " + getName() + ", input =\n" + input + ", is immediate = " + immediate);
        }

        WfProcess process = this;

        try {
            // Set start data, if any, into the process context.
            if (input != null) {
                // Context values and the business object reference are set and then saved
                // together, because changeState works on a refreshed copy of the process and would
                // not otherwise see them.
                process.getContext().readValues(input, null);

                // extract the PBO out of the context
                //
                process.setPrimaryBusinessObject(input);

                // Save now, and re-get the saved process.
                process = (WfProcess) PersistenceHelper.manager.save(process);
            }

            // If client requested immediate execution, return when it
            // completes.

            if (immediate) {
                // With immediate true, changeState also bypasses the start-delay check and hands
                // the flag on to the start connector when it fires.
                return (WfProcess) process.changeState(WfTransition.START, immediate);
            }

            // Otherwise ask the engine to queue the state change.
            WfEngineServerHelper.service.queueStateChange(process, WfTransition.START, false, true);

            // The queued START has not touched the returned instance, so its state is still the
            // one it had before this call.
            return process;
        } catch (WfException ex) {
            // A WfException that has already raised an error event is only wrapped, so one failure
            // is not reported twice; otherwise it is reported against this process and the wrapper
            // is marked registered for outer handlers.
            CannotStartException cannotStart = new CannotStartException(ex);
            if (!ex.isRegistered()) {
                WfEngineServerHelper.service.executionErrorEvent(this, ex);
                cannotStart.setRegistered(true);
            }
            throw cannotStart;
        } catch (WTException ex) {
            // Other WTExceptions carry no registered flag to check, so each one is reported before
            // being wrapped, and the wrapper is marked registered.
            CannotStartException cannotStart = new CannotStartException(ex);
            WfEngineServerHelper.service.executionErrorEvent(this, ex);
            cannotStart.setRegistered(true);
            throw cannotStart;
        }
    }

    /**
     * Get the roles defined on the process template.
     */
    public Vector getProcessRoles() throws WTException {
        // Reads the roles through the template reference; the referenced template must be a
        // WfProcessTemplate for this cast to succeed.
        WfProcessTemplate processTemplate = (WfProcessTemplate) getTemplate().getObject();
        return WfDefinerHelper.service.getProcessRoles(processTemplate);
    }

    /////////////////////////////////
    // Workflow management operations
    /////////////////////////////////

    protected void setProcessAttributes(WfContainerTemplate processTemplate, WTPrincipalReference creator, Object contextObject, WTContainerRef containerRef) throws WTException {
        // Prepares a new process from its template in a fixed order: refuse a disabled process
        // template, copy basic attributes and event configuration, then set domain inheritance,
        // creator, team and finally container and domain, which reads the team set just before.
        // processTemplate must not be null, while creator is only dereferenced by the debug log.
        if (logger.isDebugEnabled()) {
            logger.debug("=> WfProcess.setProcessAttributes: " + processTemplate.getName() + ", creator = " + creator.getFullName() + ", team spec = "
                    + getOid(contextObject) + ", context = " + (containerRef == null ? "null" : containerRef.getName()));
        }

        // Disabled templates cannot be instantiated
        if ((processTemplate instanceof WfProcessTemplate) && !((WfProcessTemplate) processTemplate).isEnabled()) {
            Object args[] = { processTemplate.getName() };
            throw new NotEnabledException(definerResource.class.getName(), "8", args);
        }
        processTemplate.setBasicAttributes(this);
        this.setEventConfiguration(processTemplate.getEventConfiguration());

        try {
            // With domain-based workflow on, the process is marked to inherit its domain, and
            // setContainerInfo later asks the engine service for the domain instead of taking the
            // container's or business object's domain.
            if (DOMAIN_BASED_WORKFLOW) {
                this.setInheritedDomain(true);
            }

            // Add creator as a process participant
            this.setCreator(creator);

            // setTeam has to run first, because the team it stores in teamId is read back on the
            // next line.
            this.setTeam(contextObject, containerRef);

            // The team object takes the place of the primary business object here: if it passes
            // isValidPbo its container and domain can be adopted, otherwise the container
            // reference decides.
            this.setContainerInfo(this, (Team) this.getTeamId().getObject(), containerRef);

        } catch (WTPropertyVetoException ex) {
            // Vetoes from the property setters are rethrown as WTException, which keeps the method
            // to one checked exception type.
            throw new WTException(ex);
        }
        logger.debug("   WfProcess.setProcessAttributes OUT");
        return;
    }

    /**
     * Returns true if this process is nested, false otherwise.
     */
    public boolean isNested() {
        // A requester reference with a null key counts as no requester, so the process is treated
        // as top-level.
        if (this.getRequesterRef() == null || this.getRequesterRef().getKey() == null) {
            return false;
        }
        return true;
    }

    /**
     * Computes time to start based on the actual start time (now) and on the
     * template time to start setting.
     *
     * Will return a time to start only if the start delay has been set on the
     * process via the template.
     *
     * @param now
     *            The time the process starts.
     */
    protected Timestamp computeTimeToStart(long now) throws WTException {

        // The delay comes from the template's start-delay setting. For example, now 10000 with a
        // delay of 3000 gives a time to start of 13000, while a delay of zero or less gives null,
        // meaning no deferred start.
        long timeToStart = ((WfTemplateObject) this.getTemplate().getObject()).getStartDelay().getTimeToElapse();

        if (timeToStart > 0) {
            return new Timestamp(now + timeToStart);
        } else {
            return null;
        }
    }

    /**
     * Computes deadline based on the actual start time (now) and on the
     * template durations (process and execution object).
     *
     * A deadline will be constructed only if a duration has been set on the
     * process or execution object via the template.
     *
     * @param now
     *            The time the process starts.
     */
    @Override
    protected void computeDeadline(long now) throws WTException {

        if (logger.isDebugEnabled()) {
            logger.debug("=> WfProcess.computeDeadline - IN: " + new java.sql.Timestamp(now) + ", deadline = " + this.getDeadline());
        }

        // If deadline already assigned, no need to re-compute it.
        if (this.getDeadline() != null) {
            // An assigned deadline is kept, so repeated calls never move it.
            return;
        }

        Timestamp computedDeadline = null;

        WfTemplateObject theTemplate = (WfTemplateObject) getTemplate().getObject();
        // A template duration of zero or less leaves computedDeadline null unless the parent limit
        // below supplies one; for example, now 5000 with a duration of 1000 gives 6000.
        long processDuration = theTemplate.getDuration().getTimeToElapse();
        if (processDuration > 0) {
            computedDeadline = new Timestamp(now + processDuration);
        }

        // Check if the parent process has a deadline that is less
        // than this process's deadline.
        if (this.isNested()) {
            // For a nested process the template's process duration, counted from the parent
            // process's start time, caps the deadline; zero or less means no cap.
            long parentDuration = theTemplate.getProcessDuration().getTimeToElapse();
            if (parentDuration > 0) {
                WfRequester requester = getRequester();
                // Only an activity requester is handled; any other requester type raises
                // WTRuntimeException once a positive process duration is set.
                if (requester instanceof WfActivity) {
                    long startTime = ((WfActivity) requester).getParentProcess().getStartTime().getTime();
                    // The deadline becomes the earlier of this process's own deadline and the
                    // parent's limit, or the parent's limit when the process has no own duration.
                    // For example, with parent start 1000, parent duration 5000, now 2000 and
                    // process duration 6000, 6000 is before 8000, so the deadline is 6000.
                    if (processDuration <= 0 || startTime + parentDuration < now + processDuration) {
                        computedDeadline = new Timestamp(startTime + parentDuration);
                    }
                } else {
                    throw new WTRuntimeException("Process requesters not implemented yet");
                }
            }
        }

        // Time to deadline and time past deadline are recomputed right after, so they follow the
        // deadline just set, including a null one.
        this.setDeadline(computedDeadline);
        this.computeTimeToDeadline();
        this.computeTimePastDeadline();

        if (logger.isDebugEnabled()) {
            logger.debug("   WfProcess.computeDeadline - OUT: computedDeadline = " + computedDeadline);
        }
    }

    /**
     * Changes the state of the process.
     *
     * The process is locked within a transaction before its state and the
     * state of its contained execution objects are changed.
     *
     * @param event
     *            The event.
     *
     * @param isImmediate
     *            Flag instructing engine to process request immediately.
     */
    protected WfExecutionObject changeState(WfTransition event, boolean isImmediate) throws WTException {

        // Applies one transition in stages: quick checks, an optional deferred start, then all
        // remaining work in one transaction that holds the process lock. Each return inside the
        // transaction commits and clears tran first, so the finally block rolls back only when an
        // exception escapes, including the WTRuntimeException for an unknown transition. Checked
        // failures are converted by getWfException and reported once, by the same registered-flag
        // rule as start.
        if (logger.isDebugEnabled()) {
            logger.debug("=> WfProcess.changeState - IN: " + "process = " + getName() + ", transition = " + event + ", is immediate = " + isImmediate);
        }

        // Later reads and writes go through this refreshed copy, while the closed and running
        // checks below and the oldState value read the state of this instance.
        WfProcess process = (WfProcess) PersistenceHelper.manager.refresh(this);

        boolean isCorrupted = false;
        if (logger.isDebugEnabled()) {
            logger.debug("=> WfProcess.changeState - Process State :: " + (this.getState()) + " >> Transition :: " + event);
        }

        // If the process has already been closed, we cannot change its state.

        if (this.getState().equals(WfState.CLOSED_TERMINATED)) {
            if (logger.isDebugEnabled()) {
                Object args[] = { event.getDisplay(), getState().getDisplay() };
                logger.debug(WTMessage.getLocalizedMessage(engineResource.class.getName(), "1", args));
            }
            return this;
        }

        // A START on a process that is already running is ignored, so repeated START requests do
        // not restart it.
        if (event.equals(WfTransition.START) && this.getState().equals(WfState.OPEN_RUNNING)) {
            if (logger.isDebugEnabled()) {
                Object args[] = { event.getDisplay(), getState().getDisplay() };
                logger.debug(WTMessage.getLocalizedMessage(engineResource.class.getName(), "1", args));
            }
            return this;
        }

        // If this is a "start", and the process has not had its start time
        // calculated, check if delay timer needs to be set.
        if (event.equals(WfTransition.START) && !process.getEventConfiguration().isStartComputed() && !isNested() && !isImmediate) {

            long now = System.currentTimeMillis();

            if (logger.isDebugEnabled()) {
                logger.debug("   WfProcess.changeState - START: " + this.getName() + ", time to start = " + getTimeToStart() + ", now = " + new java.sql.Timestamp(now));
            }

            // The time to start is computed and saved only while none is stored, so a later START
            // reuses it instead of adding the delay again. For example, a first START at 10000
            // with delay 3000 stores 13000, and a START arriving at 13500 finds 13000 not after
            // 13500 and proceeds.
            if (process.getTimeToStart() == null) {
                Timestamp timeToStart = process.computeTimeToStart(now);
                if (timeToStart != null) {
                    process.setTimeToStart(timeToStart);
                    process = (WfProcess) PersistenceHelper.manager.save(process);
                }
            }
            if (process.getTimeToStart() != null && process.getTimeToStart().after(new java.sql.Timestamp(now))) {
                // Queue a time event to start the process at the
                // requested time
                WfEngineServerHelper.service.queueTimeEvent(process, process.getTimeToStart(), WfTransition.START);
                // The time event is queued outside any transaction and the state is left
                // unchanged; the transition itself is left to the queued time event.
                return process;
            }
        }

        WfState oldState = this.getState();
        // The state seen before locking is kept as oldState for the change-state event and for the
        // summary event maps.
        Transaction tran = new wt.pom.Transaction();

        try {
            tran.start();

            // Acquire lock on process before proceeding with any
            // changes to the process or any of the other execution objects.
            process = (WfProcess) WfEngineServerHelper.lock(process);

            // The process may have been terminated while waiting for the lock.
            if (process.getState().equals(WfState.CLOSED_TERMINATED)) {
                // Rechecking after the lock covers a terminate that committed while this call
                // waited; nothing has been written yet at this point, so the commit ends the
                // transaction with no changes.
                if (logger.isDebugEnabled()) {
                    Object args[] = { event.getDisplay(), getState().getDisplay() };
                    logger.debug(WTMessage.getLocalizedMessage(engineResource.class.getName(), "1", args));
                }
                tran.commit();
                tran = null;
                return process;
            }

            // Routing defaults to the transition itself.
            Object routing = event;

            if (logger.isDebugEnabled()) {
                logger.debug("   WfProcess.changeState: lock acquired on " + this.getName());
            }

            // changeStateAttributes returns null when the transition is not allowed from the
            // current state; otherwise its result replaces process for every later step.
            process = (WfProcess) process.changeStateAttributes(event);

            // A null result means the transition is not allowed from the
            // current state; just return.
            if (process == null) {
                logger.debug("   WfProcess.changeState: transition not ok, returning...");
                tran.commit();
                tran = null;
                return this;
            } else {
                // Process has a valid transition; update database and
                // continue.
                if (event.equals(WfTransition.START)) {
                    try {
                        // START prepares the team before any activity runs: template roles are
                        // added, flagged roles are emptied, the process stores a reference to
                        // itself in the self variable, and checkDataMissing checks required
                        // inputs. A WTRuntimeException from any of these terminates the process
                        // instead of failing the transition.
                        process.initializeRolePrincipalMap();
                        process.resetProcessTeamRoles();
                        // Set a handle on the running instance into
                        // the process context.
                        process.getContext().setValue("self", ObjectReference.newObjectReference(process));

                        // Check whether data is present for all required
                        // input variables
                        process.getContext().checkDataMissing(process.getName());
                    } catch (WTRuntimeException wtre) {
                        if (logger.isDebugEnabled()) {
                            logger.error(" Exception " + wtre);
                        }
                        // The terminated state is saved by the update below, and isCorrupted makes
                        // the method commit and return before any expression or activity work.
                        process.setState(WfState.CLOSED_TERMINATED);
                        isCorrupted = true;
                    }
                }
                // The update happens inside the transaction, so a later exception rolls this state
                // change back along with everything else.
                PersistenceServerHelper.manager.update(process);
            }

            // if Process is corrupted than do not process anything for this.
            if (isCorrupted) {
                logger.debug("   WfProcess.changeState: Process Currupted, returning...");
                tran.commit();
                tran = null;
                return process;
            } else {
                // Evaluate the router expression if present and use its
                // result as the routing.
                if (event.equals(WfTransition.COMPLETE)) {
                    // Routing stays the transition unless the router gives a non-null output; the
                    // process is updated after evaluation because the expression can write values
                    // back into the context.
                    Object routerOutput = null;
                    if (process.hasRouterExpression()) {
                        routerOutput = process.evaluateRouterExpression();
                        PersistenceServerHelper.manager.update(process);
                    }
                    // Tests whether the router expression produced an output
                    boolean testForGreatness = (routerOutput != null);
                    if (testForGreatness) {
                        routing = routerOutput;
                    } else {
                        routing = event;
                    }
                    // A String routing is evaluated as a single event and a Vector as a series of
                    // events in element order; any other output type is not evaluated here but
                    // still counts as routing for the successor notification below.
                    if (routing instanceof String) {
                        process = (WfProcess) process.evaluateExpression(routing);
                    } else if (routing instanceof Vector) {
                        Enumeration events = ((Vector) routing).elements();
                        while (events.hasMoreElements()) {
                            // process only holds the result of the last
                            // evaluated expression
                            process = (WfProcess) process.evaluateExpression(events.nextElement());
                        }
                    }
                }

                // Evaluate the expression for the transition itself.

                process = (WfProcess) process.evaluateExpression(event);
                // Broadcast event to any listener
                WfEngineServerHelper.service.changeStateEvent(process, oldState, new Vector());

                // The business object is resolved from the stored reference string only after the
                // change-state event is broadcast; with no reference string it stays null and no
                // business object summary is sent.
                WTReference objectReference = process.getBusinessObjectReference(new ReferenceFactory());
                Persistable business = null;

                // Read the business object without access enforcement
                boolean checkAccessFlag = SessionServerHelper.manager.setAccessEnforced(false);
                // Access enforcement is switched off only around the read and restored in finally
                // to its previous value, so the caller's setting survives an exception.
                try {
                    if (objectReference != null) {
                        business = objectReference.getObject();
                    }

                } catch (WTRuntimeException wtre) {
                    if (logger.isDebugEnabled()) {
                        logger.error(" Exception " + wtre);
                    }
                    if (business != null) {
                        isCorrupted = false;
                    } else {
                        isCorrupted = true;
                    }
                } finally {
                    SessionServerHelper.manager.setAccessEnforced(checkAccessFlag);
                }

                // If the business object could not be read, treat the
                // process as corrupted.
                if (isCorrupted) {

                    // The corrupted status is also put into the current method context under
                    // PROCESS_STATUS when one exists, so other code running in that context can
                    // read it; the contained activities are then terminated and the transaction
                    // committed.
                    logger.debug(" WfProcess.changeState: Process Currupted, returning...");

                    // Flag the process as corrupted in the MethodContext
                    MethodContext mthdContext = MethodContext.getContext();
                    if (mthdContext != null) {
                        logger.debug("WfProcess.changeState: Adding PROCESS_STATUS:CORRUPTED in MethodContext");
                        mthdContext.put("PROCESS_STATUS", "CORRUPTED");
                    }

                    // Terminate all the activities of the process
                    terminateContainedActivities();

                    tran.commit();
                    tran = null;
                    return process;
                }

                // Apply the transition to the contained activities.
                if (event.equals(WfTransition.START)) {
                    // START fires the start connector with the immediate flag, while the other
                    // branches act on all contained activities and, for closing transitions, on
                    // dedicated queues and summary events.
                    WfConnector connector = getStartConnector();
                    connector.fire(isImmediate);
                } else if (event.equals(WfTransition.COMPLETE)) {
                    // Completing terminates the contained activities, deletes dedicated queues
                    // when configured to, and contributes to the complete summary event before the
                    // per-object state summaries.
                    terminateContainedActivities();
                    if (DELETE_QUEUE_WHEN_CLOSING) {
                        WfEngineServerHelper.service.deleteDedicatedQueues(process);
                    }
                    // Contribute to the complete summary event.
                    wt.events.summary.CompleteSummaryEvent completeEvent =
                            wt.events.summary.CompleteSummaryEvent.getSummaryEvent();
                    completeEvent.contribute(this);

                    // The same map is built for a notifiable business object and then for the
                    // process itself, recording old state, the closed state being entered, the
                    // transition name, the process name and the toString text.
                    if (business != null && business instanceof Notifiable) {
                        HashMap infoMap = new HashMap();
                        infoMap.put("oldState", oldState);
                        infoMap.put("newState", WfState.CLOSED_COMPLETED);
                        infoMap.put("eventType", WfTransition.COMPLETE.toString());
                        infoMap.put("process", process.getName());
                        infoMap.put("processinfo", process.toString());
                        if (logger.isDebugEnabled()) {
                            logger.debug("--Called ChangeWfProcessStateSummaryEvent for ---" + WfTransition.COMPLETE.toString());
                        }
                        ChangeWfProcessStateSummaryEvent evt = ChangeWfProcessStateSummaryEvent
                                .getSummaryEvent();
                        evt.contribute((Notifiable) business, infoMap);
                    }
                    // Sending event for the Process
                    if (process != null && process instanceof Notifiable) {
                        HashMap infoMap = new HashMap();
                        infoMap.put("oldState", oldState);
                        infoMap.put("newState", WfState.CLOSED_COMPLETED);
                        infoMap.put("eventType", WfTransition.COMPLETE.toString());
                        infoMap.put("process", process.getName());
                        infoMap.put("processinfo", process.toString());
                        if (logger.isDebugEnabled()) {
                            logger.debug("--Called ChangeWfProcessStateSummaryEvent for Process---" + WfTransition.COMPLETE.toString());
                        }
                        // Subscriptions are found through a fresh reference to the process, and
                        // the update call is skipped when there are none.
                        Collection subscription = wt.notify.NotificationHelper.manager
                                .getNotificationSubscriptions(ObjectReference.newObjectReference(process), null, null);
                        if (subscription.size() > 0) {
                            StandardWfEngineService.updateSubscription(subscription, process, false);
                        }
                        ChangeWfProcessStateSummaryEvent evt = ChangeWfProcessStateSummaryEvent
                                .getSummaryEvent();
                        evt.contribute(process, infoMap);
                    }
                } else if (event.equals(WfTransition.SUSPEND)) {
                    suspendContainedActivities();
                } else if (event.equals(WfTransition.RESUME)) {
                    resumeContainedActivities();
                } else if (event.equals(WfTransition.TERMINATE)) {
                    // Terminate takes the same steps as complete except that it contributes no
                    // complete summary event and reports CLOSED_TERMINATED as the new state.
                    terminateContainedActivities();
                    if (DELETE_QUEUE_WHEN_CLOSING) {
                        WfEngineServerHelper.service.deleteDedicatedQueues(process);
                    }
                    if (business != null && business instanceof Notifiable) {
                        HashMap infoMap = new HashMap();
                        infoMap.put("oldState", oldState);
                        infoMap.put("newState", WfState.CLOSED_TERMINATED);
                        infoMap.put("eventType", WfTransition.TERMINATE.toString());
                        infoMap.put("process", process.getName());
                        infoMap.put("processinfo", process.toString());
                        if (logger.isDebugEnabled()) {
                            logger.debug("--Called ChangeWfProcessStateSummaryEvent for ---" + WfTransition.TERMINATE.toString());
                        }
                        ChangeWfProcessStateSummaryEvent evt = ChangeWfProcessStateSummaryEvent
                                .getSummaryEvent();
                        evt.contribute((Notifiable) business, infoMap);
                    }
                    // Sending event for the Process
                    if (process != null && process instanceof Notifiable) {
                        HashMap infoMap = new HashMap();
                        infoMap.put("oldState", oldState);
                        infoMap.put("newState", WfState.CLOSED_TERMINATED);
                        infoMap.put("eventType", WfTransition.TERMINATE.toString());
                        infoMap.put("process", process.getName());
                        infoMap.put("processinfo", process.toString());
                        if (logger.isDebugEnabled()) {
                            logger.debug("--Called ChangeWfProcessStateSummaryEvent for process---" + WfTransition.TERMINATE.toString());
                        }
                        Collection subscription = wt.notify.NotificationHelper.manager
                                .getNotificationSubscriptions(ObjectReference.newObjectReference(process), null, null);
                        if (subscription.size() > 0) {
                            StandardWfEngineService.updateSubscription(subscription, process, false);
                        }
                        ChangeWfProcessStateSummaryEvent evt = ChangeWfProcessStateSummaryEvent
                                .getSummaryEvent();
                        evt.contribute(process, infoMap);
                    }
                } else if (event.equals(WfTransition.ABORT)) {
                    // Abort calls abortContainedActivities instead of terminating activities and
                    // reports CLOSED_ABORTED; otherwise its steps match the terminate branch.
                    abortContainedActivities();
                    if (DELETE_QUEUE_WHEN_CLOSING) {
                        WfEngineServerHelper.service.deleteDedicatedQueues(process);
                    }
                    if (business != null && business instanceof Notifiable) {
                        HashMap infoMap = new HashMap();
                        infoMap.put("oldState", oldState);
                        infoMap.put("newState", WfState.CLOSED_ABORTED);
                        infoMap.put("eventType", WfTransition.ABORT.toString());
                        infoMap.put("process", process.getName());
                        infoMap.put("processinfo", process.toString());
                        if (logger.isDebugEnabled()) {
                            logger.debug("--Called ChangeWfProcessStateSummaryEvent for ---" + WfTransition.ABORT.toString());
                        }
                        ChangeWfProcessStateSummaryEvent evt = ChangeWfProcessStateSummaryEvent
                                .getSummaryEvent();
                        evt.contribute((Notifiable) business, infoMap);
                    }
                    // Sending event for the Process
                    if (process != null && process instanceof Notifiable) {
                        HashMap infoMap = new HashMap();
                        infoMap.put("oldState", oldState);
                        infoMap.put("newState", WfState.CLOSED_ABORTED);
                        infoMap.put("eventType", WfTransition.ABORT.toString());
                        infoMap.put("process", process.getName());
                        infoMap.put("processinfo", process.toString());
                        Collection subscription = wt.notify.NotificationHelper.manager
                                .getNotificationSubscriptions(ObjectReference.newObjectReference(process), null, null);
                        if (subscription.size() > 0) {
                            StandardWfEngineService.updateSubscription(subscription, process, false);
                        }
                        if (logger.isDebugEnabled()) {
                            logger.debug("--Called ChangeWfProcessStateSummaryEvent for process---" + WfTransition.ABORT.toString());
                        }
                        ChangeWfProcessStateSummaryEvent evt = ChangeWfProcessStateSummaryEvent
                                .getSummaryEvent();
                        evt.contribute(process, infoMap);
                    }
                } else if (event.equals(WfTransition.RESET)) {
                    // Reset resets the contained activities only; DISABLE, SKIP and ENABLE change
                    // no activities here.
                    resetContainedActivities();
                } else if (event.equals(WfTransition.DISABLE)
                        || event.equals(WfTransition.SKIP) || event.equals(WfTransition.ENABLE)) {
                    // Nothing to do for these transitions
                } else {
                    // This runtime exception is not caught below, so the finally block rolls back
                    // everything this transaction has done.
                    Object args[] = { event.getDisplay() };
                    throw new WTRuntimeException(engineResource.class.getName(), "10", args);
                }

                // Propagate the routing event to the successors of the
                // requester.
                if (!routing.equals(event) && process.getRequester() != null) {
                    // Successors of the requesting activity hear only a routing that differs from
                    // the transition, which needs a non-null router output on COMPLETE; a plain
                    // transition sends nothing here.
                    WfEngineServerHelper.service
                            .sendEventToSuccessors(ObjectReference.newObjectReference((Persistable) (process.getRequester())), routing, false);
                }

                // If this is a nested process, notify the requester that we
                // are changing the process state.
                process.sendEventToRequester(event);
            }
            // Clearing tran after the commit tells the finally block not to roll back.
            tran.commit();
            tran = null;
            return process;
        } catch (WfException ex) {
            // The exception type follows the transition through getWfException, and the error
            // event is raised against the locked copy only when the cause is not already
            // registered.
            WfException wfException = getWfException(ex,event);
            if (!ex.isRegistered()) {
                WfEngineServerHelper.service.executionErrorEvent(process, ex);
                wfException.setRegistered(true);
            }
            throw wfException;
        } catch (WTException ex) {
            // Other checked failures have no registered flag to consult, so each is reported
            // before the converted exception is thrown.
            WfException wfException = getWfException(ex,event);
            WfEngineServerHelper.service.executionErrorEvent(process, ex);
            wfException.setRegistered(true);
            throw wfException;
        } finally {
            // Rollback runs only when an exception left the transaction open; every normal return
            // has already committed and cleared tran.
            if (tran != null) {
                tran.rollback();
            }
            if (logger.isDebugEnabled()) {
                logger.debug("   WfProcess.changeState, lock released on process " + this.getName());
            }
        }
    }

    /**
     * Checks if this process has a router expression
     *
     * @return True if an expression with a non-empty body exists, false
     *         otherwise.
     */
    protected boolean hasRouterExpression() throws WTException {

        // A missing expression, a missing body or a body of only whitespace such as "  " gives
        // false; evaluateRouterExpression applies the same test, so both agree on when a router
        // exists.
        WfTemplateObject tempObj = (WfTemplateObject) getTemplate().getObject();
        WfExpression exp = WfDefinerHelper.service.getRouterExpression(tempObj);

        if (exp != null && exp.getExprBody() != null && exp.getExprBody().trim().length() != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Evaluates a runtime expression that generates the routing WfEvent (or
     * routing vector)
     *
     * @return The result of the router expression, or null if there is none.
     */
    protected Object evaluateRouterExpression() throws WTException {

        if (logger.isDebugEnabled()) {
            logger.debug("=> WfProcess.evaluateRouterExpression - IN");
        }

        WfTemplateObject tempObj = (WfTemplateObject) getTemplate().getObject();
        WfExpression exp = WfDefinerHelper.service.getRouterExpression(tempObj);
        if (exp == null || exp.getExprBody() == null || exp.getExprBody().trim().length() == 0) {
            logger.debug("   WfProcess.evaluateRouterExpression - OUT: expression not found or was empty");
            return null;
        }

        // Get all the defined context variables.
        Object expressionInput[] = getContext().getObjects();

        // Execute the expression with the context variables and write
        // the values back to the context.
        Object output = exp.execute(expressionInput);
        // The expression receives the context values as an array it can change, and writing the
        // array back lets its assignments reach the context, which changeState then persists.
        getContext().setValues(expressionInput);

        if (logger.isDebugEnabled()) {
            logger.debug("WfProcess.evaluateRouterExpression - OUT: " + output);
        }
        return output;
    }

    /**
     * Returns a new WfProcess initialized in the exchange container.
     */
    public static WfProcess newWfProcess() throws WTException {
        // The exchange container is the starting context; setContainerInfo can later move the
        // process to another container and domain.
        WfProcess process = new WfProcess();
        process.initialize(WTContainerHelper.service.getExchangeRef());
        return process;
    }

    /**
     * Returns a new WfProcess initialized in the given container.
     */
    public static WfProcess newWfProcess(WTContainerRef context) throws WTException {
        // Same as the no-argument form, but with the given container as the initialization
        // context.
        WfProcess process = new WfProcess();
        process.initialize(context);
        return process;
    }

    @Override
    protected void initialize(WTContainerRef context) throws WTException {

        if (logger.isDebugEnabled()) {
            logger.debug("=> initialize: " + this.getName() + ", context = " + getOid(context));
        }

        // The superclass initialization runs first with the container, then the domain comes from
        // getInitialDomain with no business object passed.
        super.initialize(context);
        AdminDomainRef domainRef = getInitialDomain(null, context);
        setDomainRef(domainRef);
        logger.debug("   initialize - OUT");
    }

    @Override
    public void addPrincipal(Role role, WTPrincipal principal) throws WTException {
        // Entries are keyed by the role's string form. A role gets an empty Vector on first use
        // even when principal is null, and a principal already listed for the role, judged by the
        // references' equals, is not added again.
        String roleName = role.toString();
        Vector vec = (Vector) rolePrincipalMap.get(roleName);
        if (vec == null) {
            vec = new Vector();
            rolePrincipalMap.put(roleName, vec);
        }

        if (principal != null) {
            WTPrincipalReference tmprf = WTPrincipalReference.newWTPrincipalReference(principal);
            if (!vec.contains(tmprf)) {
                vec.addElement(tmprf);
            }
        }
    }

    @Override
    public Enumeration getPrincipals(Role role) throws WTException {
        Enumeration enumeration = null;
        // Principals are resolved through the team by getPrincipalsForRole rather than read from
        // rolePrincipalMap; a null result would become an empty enumeration.
        Vector vec = this.getPrincipalsForRole(role);
        if (vec == null) {
            vec = new Vector();
        }
        return vec.elements();
    }

    @Override
    public void deletePrincipal(Role role, WTPrincipal principal) throws WTException {
        // Removal goes by an equal principal reference under the role's string key; a role with no
        // entry or a principal not listed leaves the map unchanged.
        String roleName = role.toString();
        WTPrincipalReference princRef = WTPrincipalReference.newWTPrincipalReference(principal);
        Vector vec = (Vector) rolePrincipalMap.get(roleName);
        if (vec == null) {
            return;
        }
        if (vec.contains(princRef)) {
            vec.removeElement(princRef);
        }
        return;
    }

    @Override
    public Enumeration getRoles() throws WTException {
        // Roles come from the process team, so teamId must refer to a team when this is called.
        Team team = (Team) this.getTeamId().getObject();
        return team.getRoles().elements();
    }

    @Override
    public void deleteRole(Role role) throws WTException {
        return;
    }

    @Override
    public String rolePrincipalMapAsString() {
        // Concatenates, for every team role, each role-principal map TeamHelper finds for that
        // role in the team, each written as "Map:", a newline and its toString. A WTException is
        // rethrown unchecked because the method declares none.
        StringBuffer value = new StringBuffer();
        Team team = (Team) this.getTeamId().getObject();
        Enumeration roles = null;
        RolePrincipalMap rpm = null;
        QueryResult qr = null;
        try {
            roles = team.getRoles().elements();
            while (roles.hasMoreElements()) {
                Role role = (Role) roles.nextElement();
                qr = TeamHelper.service.findRolePrincipalMap(role, null, team);
                while (qr.hasMoreElements()) {
                    rpm = (RolePrincipalMap) qr.nextElement();
                    value.append(this.mapAsString(rpm));
                }
            }
        } catch (WTException wte) {
            throw new WTRuntimeException(wte);
        }
        return value.toString();
    }

    /**
     * Read the contents of this object in a format specific for this version.
     *
     * @param in
     *            The stream from which the object should be read.
     * @param suid
     *            The version identifier of the corresponding format.
     * @param superAlreadyRead
     *            If true, this object's superclass has already been read.
     * @return True.
     * @exception java.io.IOException
     *                Data may not be in the stream.
     * @exception java.lang.ClassNotFoundException
     *                An object we are dependent on could not be loaded by the
     *                stream.
     **/
    @Override
    boolean readVersion4095058676939613564L(ObjectInput in, long suid, boolean superAlreadyRead) throws IOException, ClassNotFoundException {

        // Reads the current layout: superclass fields unless already read, then this class's
        // fields in the fixed order they are written, with the content fields only for inputs
        // other than wt.pds.PDSObjectInput. It matches the last layout in readOldVersion minus the
        // discarded value, and reordering any read would misassign every field after it.
        if (superAlreadyRead == false) {
            super_readExternal_WfProcess(in);
        }
        businessObjReference = (String) in.readObject();
        creator = (WTPrincipalReference) in.readObject();
        ownership = (Ownership) in.readObject();
        projectRef = (ObjectReference) in.readObject();
        propagationQueueReference = (ObjectReference) in.readObject();
        rolePrincipalMap = (RolePrincipalTable) in.readObject();
        teamId = (TeamReference) in.readObject();
        teamTemplateId = (TeamTemplateReference) in.readObject();
        userWorkQueueReference = (ObjectReference) in.readObject();
        if (!(in instanceof wt.pds.PDSObjectInput)) {
            contentVector = (Vector) in.readObject();
            hasContents = in.readBoolean();
            httpVector = (Vector) in.readObject();
            operation = (HttpContentOperation) in.readObject();
        }
        return true;
    }

    /**
     * Returns string representation of a map.
     */
    private String mapAsString(java.util.Hashtable map) {
        return "Map: \n" + map.toString();
    }

    /**
     * Returns a string representation fo a RPM
     */
    private String mapAsString(RolePrincipalMap rpm) {
        // Used by rolePrincipalMapAsString for each map it finds.
        return "Map: \n" + rpm.toString();
    }

    /**
     * Adds to the team the roles defined on the process template that the
     * team does not have yet.
     */
    private void initializeRolePrincipalMap() throws WTException {
        // Adds each template role that the team lacks, with no principal, and leaves roles already
        // present untouched; nothing happens when the process has no stored team.
        if (logger.isDebugEnabled()) {
            logger.debug("=> initializeRolePrincipalMap - IN: " + this.getName());
        }
        TeamReference tmpTeam = getTeamId();
        if (tmpTeam != null && tmpTeam.getKey() != null) {
            Team team = (Team) tmpTeam.getObject();
            WfContainerTemplate processTemplate = (WfContainerTemplate) getTemplate().getObject();
            Enumeration roles = WfDefinerHelper.service.getProcessRoles(processTemplate).elements();
            Vector defaultRoles = TeamHelper.service.findRoles(team);
            Role role = null;
            while (roles.hasMoreElements()) {
                role = (Role) roles.nextElement();
                if (!defaultRoles.contains(role)) {
                    TeamHelper.service.addRolePrincipalMap(role, null, team);
                }
            }
        }

        logger.debug("   initializeRolePrincipalMap - OUT");
    }

    /**
     * This method removes participants for team roles that are designated for
     * reset in the context signature.
     *
     */
    private void resetProcessTeamRoles() throws WTException {
        if (logger.isDebugEnabled()) {
            logger.debug("=> resetProcessTeamRoles - IN: " + this.getName());
        }

        // Only roles flagged true in the template's role reset map and already present in the team
        // are reset: deleteRole followed by addRolePrincipalMap with a null principal leaves the
        // role in the team with no principal. changeState calls this after
        // initializeRolePrincipalMap, so template roles are present by then.
        TeamReference tmpTeam = getTeamId();
        if (tmpTeam != null && tmpTeam.getKey() != null) {

            Team team = (Team) tmpTeam.getObject();
            Vector defaultRoles = TeamHelper.service.findRoles(team);

            // Unlike initializeRolePrincipalMap, this casts the template to WfProcessTemplate,
            // because the reset map is read from its context signature.
            WfProcessTemplate processTemplate = (WfProcessTemplate) getTemplate().getObject();
            HashMap roleResetMap = processTemplate.getContextSignature().getRoleResetMap();

            if (roleResetMap == null || roleResetMap.isEmpty()) {
                return;
            }

            Role role = null;
            for (Iterator keys = roleResetMap.keySet().iterator(); keys.hasNext();) {
                role = (Role) keys.next();
                Boolean resetFlag = (Boolean) roleResetMap.get(role);

                if (resetFlag && defaultRoles.contains(role)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("resetProcessTeamRoles - Removing participants from role (internal value): " + role.getStringValue());
                    }

                    TeamHelper.service.deleteRole(role, team);
                    TeamHelper.service.addRolePrincipalMap(role, null, team);
                }
            }
        }

        logger.debug("   resetProcessTeamRoles - OUT");
    }

    /**
     * Extracts and sets the primary business object from the start data.
     *
     * The PBO is sent in as the value of the context variable
     * "primaryBusinessObject".
     */
    protected void setPrimaryBusinessObject(ProcessData input) throws WTException {

        // Null start data leaves the stored reference unchanged; otherwise the
        // primaryBusinessObject value is cast to String, so it must be a reference string, which
        // getBusinessObjectReference later resolves.
        if (input == null) {
            return;
        }

        Object pbo = input.getValueObject(PRIM_BUS_OBJ_VAR_NAME);
        setBusinessObjReference((String) pbo);
        return;
    }

    public void buildRoleMap(RoleHolder roleHolder) throws WTException {
    }

    // Checks the given roles, or the team roles when null, in enumeration order and returns the
    // first whose principals include the reference by equals; a principal in several roles yields
    // only the first, and null means no match.
    public Role getRoleFor(WTPrincipalReference reference, Enumeration roles) throws WTException {
        Role rt = null;
        Vector vec = new Vector();
        Enumeration enumeration = roles;
        if (enumeration == null) {
            enumeration = this.getRoles();
        }
        while (enumeration.hasMoreElements()) {
            rt = (Role) enumeration.nextElement();
            vec = getPrincipalsForRole(rt);
            if (vec != null && vec.contains(reference)) {
                return rt;
            }
        }
        return null;
    }

    protected Vector getPrincipalsForRole(Role role) throws WTException {
        Vector vec = new Vector();
        Team team = null;
        // With no stored team, a nested process uses its parent process's team through the
        // requesting activity; otherwise, or when the parent has none, a team is created from the
        // team template, passing this process.
        if (this.getTeamId() == null) {
            // Use the parent process's team for nested processes;
            // otherwise create a default team.
            //
            if (this.isNested()) {
                WfRequesterActivity requester = (WfRequesterActivity) getRequester();
                TeamReference parentTeam = (requester.getParentProcess()).getTeamId();
                if (parentTeam != null) {
                    team = (Team) parentTeam.getObject();
                }
            }
            if (team == null) {
                team = (Team) TeamHelper.service.createTeam(getTeamTemplateId(), null, null, this).getObject();
            }
        } else {
            team = (Team) this.getTeamId().getObject();
        }

        // Each principal target of the role is copied into a new Vector, so callers can change the
        // result without changing the team.
        Enumeration enumeration = team.getPrincipalTarget(role);
        WTPrincipalReference rf = null;
        while (enumeration.hasMoreElements()) {
            rf = (WTPrincipalReference) enumeration.nextElement();
            vec.addElement(rf);
        }
        return vec;
    }

    /**
     * Returns the domain to allocate the process in.
     */
    protected AdminDomainRef getInitialDomain(WTObject pbo, WTContainerRef contextRef) throws WTException {

        // The engine service picks the domain; pbo may be null, as it is when initialize calls
        // this.
        return WfEngineHelper.service.getWfDomain(pbo, contextRef);
    }

    protected WfException getWfException(WTException wte,WfTransition trans){
        // START, RESUME and COMPLETE map to their own exception types and any other transition to
        // a plain WfException, each wrapping the original cause.
        if (trans.equals(WfTransition.START)) {
            return new CannotStartException(wte);
        }
        if (trans.equals(WfTransition.RESUME)) {
            return new CannotResumeException(wte);
        }
        if (trans.equals(WfTransition.COMPLETE)) {
            return new CannotCompleteException(wte);
        }

        return new WfException(wte);
    }

    @Override
    public WTReference getBusinessObjectReference(ReferenceFactory refFac) {
        WTReference businessObjectRef = null;
        try {
            // No stored reference string gives null rather than an error, while a string the
            // factory cannot resolve raises WTRuntimeException wrapping the WTException.
            if (this.businessObjReference != null) {
                businessObjectRef = refFac.getReference(this.businessObjReference);
            }
        } catch (WTException wte) {
            throw new WTRuntimeException(wte);
        }
        return businessObjectRef;
    }

    // Chooses container and domain: with a context, take the business object's container and
    // domain when the object is valid and already in that context, else the context and its system
    // domain; without a context, take a valid object's values, else the exchange container and its
    // system domain. Domain-based workflow then replaces the domain. The process is saved only
    // when either value changed, and the possibly new instance is returned.
    private WfProcess setContainerInfo(WfProcess process, Object pbo, WTContainerRef contextRef) throws WTException {
        if (logger.isDebugEnabled()) {
            logger.debug("=> setContainerInfo: " + process.getName() + "\n      obj = " + getOid(pbo) + ", context = " + getOid(contextRef));
        }

        WTContainerRef containerRef = null;
        AdminDomainRef domainRef = null;

        try {
            WTContained primaryBusinessObject = null;
            WTContainer context = null;
            if (contextRef != null) {
                // If given context coincides with PBO, tap into its domain
                //
                if (isValidPbo(pbo) && contextRef.equals(((WTContained) pbo).getContainerReference())) {
                    containerRef = ((WTContained) pbo).getContainerReference();
                    domainRef = ((DomainAdministered) pbo).getDomainRef();
                } else {
                    containerRef = contextRef;
                    domainRef = ((WTContainer) contextRef.getObject()).getSystemDomainReference();
                }
            } else {
                if (isValidPbo(pbo)) {
                    logger.debug("   valid pbo");
                    containerRef = ((WTContained) pbo).getContainerReference();
                    domainRef = ((DomainAdministered) pbo).getDomainRef();
                } else {
                    logger.debug("   getting default");
                    containerRef = getDefaultContainer();
                    domainRef = ((WTContainer) containerRef.getObject()).getSystemDomainReference();
                }
            }
            if (DOMAIN_BASED_WORKFLOW) {
                domainRef = getInitialDomain((WTObject) pbo, containerRef);
            }

            if (logger.isDebugEnabled()) {
                logger.debug("   contextRef = " + containerRef + ", domain ref = " + domainRef);
            }

            // If did anything to modify the process, need to save
            // back to database.

            if (!containerRef.equals(process.getContainerReference()) || !domainRef.equals(process.getDomainRef())) {
                process.setContainerReference(containerRef);
                process.setDomainRef(domainRef);
                process = (WfProcess) PersistenceHelper.manager.save(process);
            }

            logger.debug("   setContainerInfo");
            return process;
        } catch (WTPropertyVetoException pve) {
            throw new WTException(pve);
        }
    }

    /**
     * Returns the process name, or a secured name if the current user has no
     * read access to the primary business object.
     */
    @Override
    public String getName() {
        // Returns the stored name unless the session user lacks READ on the primary business
        // object, in which case getSecuredName builds a name from the template name, the process
        // id and a localized access-denied message. Not-authorized auditing is turned off for the
        // whole lookup and turned back on in finally.
        if (logger.isDebugEnabled()) {
            logger.debug("WfProcess : getName() : IN...");
        }
        WfProcess process = this;
        // Suppress auditing of access denials while resolving the name
        AccessControlServerHelper.disableNotAuthorizedAudit();

        try {
            Persistable business = null;
            WTUser user = null;
            ReferenceFactory refFac = new ReferenceFactory();
            // The session principal is cast to WTUser and is the subject of both the administrator
            // test and the access check below.
            user = (WTUser) SessionHelper.manager.getPrincipal();

            String persistState = process.getBusinessObjReference();
            // A process with no business object reference skips every check and falls through to
            // the stored name.
            if (persistState != null) {
                WTReference objectReference = refFac.getReference(persistState);
                // Read the business object without access enforcement
                boolean checkAccessFlag = SessionServerHelper.manager.setAccessEnforced(false);
                try {
                    business = (Persistable) objectReference.getObject();
                } catch (WTRuntimeException wtre) {
                    if (logger.isDebugEnabled()) {
                        wtre.printStackTrace();
                    }
                    // When the business object no longer exists, an administrator of the exchange
                    // container gets the stored name directly; for anyone else the exception is
                    // rethrown and, since its cause is not NotAuthorizedException, the outer
                    // handler also returns the stored name.
                    if (wtre.getNestedThrowable() instanceof wt.fc.ObjectNoLongerExistsException) {
                        //The user whose session is active should be compared with the administrator.
                        if (WTContainerHelper.service.isAdministrator(WTContainerHelper.getExchangeRef(), user)) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("WfProcess : getName() : Returning name since active user is Administrator. Name = " + this.name);
                            }
                            return this.name;
                        }
                        throw wtre;
                    }
                } finally {
                    SessionServerHelper.manager.setAccessEnforced(checkAccessFlag);
                }
                // The access check runs after enforcement is restored and uses the object read
                // with enforcement off; a null secured name falls back to the stored name.
                if (!AccessControlHelper.manager.hasAccess(user, business, AccessPermission.READ)) {
                    String securedName = getSecuredName(process);
                    if (securedName != null) {
                        return securedName;
                    } else {
                        return this.name;
                    }
                }
            }

        } catch (WTRuntimeException wtre) {
            if (logger.isDebugEnabled()) {
                logger.debug("WfProcess : getName() :  WTRuntimeException ...");
            }
            // A NotAuthorizedException nested in a runtime failure is treated like a failed access
            // check and also produces the secured name.
            if (wtre.getNestedThrowable() instanceof wt.access.NotAuthorizedException) {
                if (logger.isDebugEnabled()) {
                    logger.debug("WfProcess : getName() :  NotAuthorizedException ...");
                }
                if (logger.isDebugEnabled()) {
                    wtre.printStackTrace();
                }

                String securedName = getSecuredName(process);
                if (securedName != null) {
                    return securedName;
                } else {
                    return this.name;
                }
            } else {
                if (logger.isDebugEnabled()) {
                    wtre.printStackTrace();
                }
                return this.name;
            }

        } catch (WTException wte) {
            // Checked failures, such as a reference string the factory cannot resolve, return the
            // stored name.
            if (logger.isDebugEnabled()) {
                logger.debug("WfProcess : getName() :  WTException ...");
                wte.printStackTrace();
            }
            return this.name;
        } finally {
            AccessControlServerHelper.reenableNotAuthorizedAudit();
        }

        if (logger.isDebugEnabled()) {
            logger.debug("WfProcess : getName() : OUT...");
        }
        // Reached when the user may read the business object or the process has no business object
        // reference.
        return this.name;

    }

    /**
     * This method constructs a name based on the process template name and the
     * OID of this process instance as well as the localized access denied
     * message.
     *
     */
    private static String getSecuredName(WfProcess processObj) {

        if (logger.isDebugEnabled()) {
            logger.debug("WfProcess : getSecuredName() : IN...");
        }
        String accessDeniedMsg = "";
        String processName = "";

        try {
            // Get the localized access denied message
            accessDeniedMsg = WTMessage.getLocalizedMessage(ACCESS_RESOURCE, "18", null, SessionHelper.getLocale());

            // This is needed to generate process template name
            WfTemplateObjectReference processTemplateRef = processObj.getTemplate();
            // The process id is the text of a fresh object reference after its last colon, so
            // "a:b:42" gives "42"; text without a colon is kept whole, because lastIndexOf returns
            // -1 and substring(0) returns the full string.
            String tmpStr1 = ObjectReference.newObjectReference(processObj).toString();
            if (tmpStr1 == null) {
                //the next methods on the output of this will fail.
                return null;
            }

            // Keep the part after the last colon
            int index = tmpStr1.lastIndexOf(":");
            String processOID = tmpStr1.substring(index + 1);

            String processTemplateName = "";
            // Read the template with access enforcement turned off.
            boolean checkAccessFlag = SessionServerHelper.manager.setAccessEnforced(false);
            // The template is read with enforcement off, so its name can be included even when the
            // user cannot read the template; a runtime failure is rethrown after the flag is
            // restored.
            try {
                processTemplateName = ((WfProcessTemplate) processTemplateRef.getObject()).getName();
            } catch (WTRuntimeException wtre) {
                if (logger.isDebugEnabled()) {
                    logger.debug("WfProcess : getSecuredName() :  Exception while retriving  WfProcessTemplate...");
                }
                throw wtre;
            } finally {
                SessionServerHelper.manager.setAccessEnforced(checkAccessFlag);
            }
            // For example, template "Approve", id "42" and message M give "Approve-42-M".
            processName = processTemplateName + "-" + processOID + "-" + accessDeniedMsg;
        } catch (WTException wse) {
            if (logger.isDebugEnabled()) {
                logger.debug("WfProcess : getSecuredName() :  WTException ...");
            }
            wse.printStackTrace();
            // On a checked failure only the access-denied message is returned, holding its initial
            // value if the message lookup itself failed, so no process or template name is
            // returned.
            return accessDeniedMsg;
        }
        return processName;
    }

    private boolean isValidPbo(Object pbo) {
        // An object qualifies only if it implements CabinetBased, DomainAdministered and
        // WTContained, which setContainerInfo relies on before casting to WTContained and
        // DomainAdministered; null never qualifies.
        if (pbo == null) {
            return false;
        }
        if (pbo instanceof wt.folder.CabinetBased && pbo instanceof wt.admin.DomainAdministered && pbo instanceof wt.inf.container.WTContained) {
            return true;
        }
        return false;
    }

    private void setTeam(Object contextObject, WTContainerRef contextRef) throws WTException {
        if (logger.isDebugEnabled()) {
            logger.debug("=> setTeam: " + getOid(contextObject));
        }
        try {
            // Types are checked in this order: a RoleHolder supplies a project reference and role
            // map but leaves teamId unset, a TeamReference is stored as is, a LifeCycleManaged
            // object shares its team, and anything else, including null, gets a newly created
            // team.
            if (contextObject instanceof RoleHolder) {
                setProjectRef(ObjectReference.newObjectReference((Persistable) contextObject));
                setRolePrincipalMap(((RoleHolder) contextObject).getRolePrincipalMap());
            } else if (contextObject instanceof TeamReference) {
                setTeamId((TeamReference) contextObject);
            } else if (contextObject instanceof LifeCycleManaged) {
                setTeamId(((LifeCycleManaged) contextObject).getTeamId());
            } else {
                // context is TeamTemplateReference, template, or
                // null
                TeamTemplateReference tTR = null;
                // Only a TeamTemplateReference is passed on as the template for the new team; any
                // other object leaves it null but can still decide the folder path.
                if (contextObject instanceof TeamTemplateReference) {
                    tTR = (TeamTemplateReference) contextObject;
                }
                // Pass along the file path for the default team, built
                // from the container's system cabinet.

                String path = getTeamFilePath(contextObject, contextRef);
                setTeamId(TeamHelper.service.createTeam(tTR, null, path, this));
            }
        } catch (WTPropertyVetoException pve) {
            throw new WTException(pve);
        }
        logger.debug("   setTeam - OUT:");
    }

    private String getTeamFilePath(Object pbo, WTContainerRef contextRef) throws WTException {
        // The container comes from the context reference first, then from a WTContained object,
        // then the exchange container; the path is its system cabinet folder path followed by "/"
        // and the system domain name.
        WTContainer ctx = null;
        if (contextRef != null) {
            ctx = (WTContainer) contextRef.getObject();
        } else if (pbo instanceof WTContained) {
            ctx = ((WTContained) pbo).getContainer();
        } else {
            ctx = WTContainerHelper.service.getExchangeContainer();
        }
        return ctx.getSystemCabinet().getFolderPath() + "/" + AdministrativeDomainHelper.SYSTEM_DOMAIN;
    }

    /**
     * Returns OID if input is an instance of persistable or ObjectReference.
     */
    private static ObjectIdentifier getOid(Object obj) {
        // Used only in debug messages: null gives null, an ObjectReference gives its key, and any
        // other object is treated as a Persistable.
        if (obj == null) {
            return null;
        }
        if (obj instanceof ObjectReference) {
            return (ObjectIdentifier) ((ObjectReference) obj).getKey();
        } else {
            return PersistenceHelper.getObjectIdentifier((Persistable) obj);
        }
    }

    private static WTContainerRef getDefaultContainer() throws WTException {
        // The exchange container is the fallback when neither a context nor a valid business
        // object supplies one.
        return WTContainerHelper.service.getExchangeRef();
    }

    public String getNameForNotification() {
        String processName = "";
        if (logger.isDebugEnabled()) {
            logger.debug("WfProcess : getNameForNotification() : IN...");
        }

        // Reads the name field directly, so unlike getName it applies no access check and never
        // gives a secured name.
        processName = this.name;

        if (logger.isDebugEnabled()) {
            logger.debug("WfProcess : getNameForNotification() : out...");
        }
        return processName;
    }
}
