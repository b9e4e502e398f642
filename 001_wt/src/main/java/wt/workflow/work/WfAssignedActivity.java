package wt.workflow.work;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.OracleTableSize;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.IOException;
import java.io.ObjectInput;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.admin.AdministrativeDomainHelper;
import wt.change2.WTChangeActivity2;
import wt.change2.WTChangeInvestigation;
import wt.change2.WTChangeIssue;
import wt.change2.WTChangeOrder2;
import wt.change2.WTChangeProposal;
import wt.change2.WTChangeRequest2;
import wt.doc.WTDocument;
import wt.enterprise.Managed;
import wt.epm.EPMDocument;
import wt.facade.netmarkets.NetmarketsHref;
import wt.fc.Named;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.WTObject;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.htmlutil.HtmlUtil;
import wt.identity.IdentityFactory;
import wt.inf.library.WTLibrary;
import wt.log4j.LogR;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.part.WTPart;
import wt.pdmlink.PDMLinkProduct;
import wt.pom.PersistenceException;
import wt.pom.Transaction;
import wt.project.ActorRole;
import wt.project.Role;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.team.Team;
import wt.team.TeamHelper;
import wt.team.TeamReference;
import wt.team.TeamServerHelper;
import wt.team.TeamTemplateReference;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.VersionReference;
import wt.workflow.WfException;
import wt.workflow.definer.WfAssignedActivityTemplate;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.engine.ProcessData;
import wt.workflow.engine.WfActivity;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfEngineHelper;
import wt.workflow.engine.WfProcess;
import wt.workflow.engine.WfRouterType;
import wt.workflow.engine.WfState;
import wt.workflow.engine.WfTransition;
import wt.workflow.engine.WfVariable;

/**
 *
 * WfAssignedActivity is responsible for resolving assignee definitions and
 * managing assignments. WfAssignments maintain WorkItems, tally votes, set
 * routing events and finalize work.
 *
 * When the activity transitions into running state, the assignment creation
 * methods are called to hydrate WfAssignments and related WorkItems.
 *
 */
@GenAsPersistable(superClass = WfActivity.class, versions = -210792417006619464L,
        properties = @GeneratedProperty(name = "instructions", type = String.class, javaDoc = "Holds "
                + "instructions to the participant of how to perform task.  The actual "
                + "instructions are generated through variable substitution in every place a "
                + "variable name occurs within curly brackets ('{' and '}').  Also HTML "
                + "formatting is also allowed.", constraints = @PropertyConstraints(upperLimit = 4000)),
        tableProperties = @TableProperties(compositeIndex1 = "parentProcessRef.key.id",
                compositeIndex2 = "domainRef.key.id", oracleTableSize = OracleTableSize.LARGE))
public class WfAssignedActivity extends _WfAssignedActivity {

    static final long serialVersionUID = 1;
    private static final Logger logger = LogR.getLogger(WfAssignedActivity.CLASSNAME);
    public static final String INSTRUCTIONS_VARIABLE_NAME = "instructions";

    // Used during variable substitution for instructions.
    private static final char START_VARIABLE;
    private static final char END_VARIABLE;
    private static final char ESCAPE_CHARACTER = '\\';

    private static final String PRIMARY_BUS_OBJ = "primaryBusinessObject";

    // Used for PBO check
    protected static final String ACCESS_RESOURCE = "wt.access.accessResource";

    // ------ Static properties ------------------------------------------
    private static final boolean VERBOSE;
    private static final String SERVICE_NAME = "WorkflowService";

    static {
        try {
            WTProperties localProperties = WTProperties.getLocalProperties();
            VERBOSE = localProperties.getProperty("wt.workflow.verbose", true);
            // Only the first character of each property value is used. An empty property value
            // makes charAt(0) throw, and the static block then fails class initialization.
            START_VARIABLE = localProperties.getProperty("wt.workflow.startVariableChar", "{").charAt(0);
            END_VARIABLE = localProperties.getProperty("wt.workflow.endVariableChar", "}").charAt(0);
            // When the verbose property is set, the logger level is forced to DEBUG even if
            // logging is configured otherwise. The property defaults to true when it is absent.
            if (VERBOSE && !logger.isDebugEnabled()) {
                // Properties say to log DEBUG messages and we're not configured for DEBUG
                logger.setLevel(Level.DEBUG);
            }
        } catch (Throwable t) {
            logger.error(SERVICE_NAME + ": Error reading wt.workflow.* properties", t);
            // If the properties cannot be read, class initialization fails and the class cannot be
            // used, since the final static fields would stay unset.
            throw new ExceptionInInitializerError(t);
        }
    }

    // --- End static properties ----------------------------------------

    /**
     * description of activity to participant explaining task to perform.
     */
    @Override
    public String getInstructions() {
        // This returns null only when substitution throws; the exception is logged and not
        // propagated.
        String instructions = null;
        try {
            instructions = replaceVariables(this.instructions, getContext());
        } catch (WTException wte) {
            logger.error(" The Exception in getInstructions() method is " + wte);
        }

        return instructions;
    }

    /**
     * Creates an instance of WfAssignedActivity.
     */
    public static WfAssignedActivity newWfAssignedActivity(WfContainer container) throws WTException {
        WfAssignedActivity assignedActivity = new WfAssignedActivity();
        assignedActivity.initialize(container);
        return assignedActivity;
    }

    /* (non-Javadoc)
     * @see wt.workflow.engine._WfActivity#toString()
     */
    @Override
    public String toString() {
        return new StringBuffer("WfAssignedActivity\n" + super.toString()).toString();
    }

    /**
     * Transitions activity from the OPEN state to ACTIVE state. At this point WfAssignments are created to hydrate the
     * assignee information and generate the work items. Assignment routing events are also generated.
     *
     */
    @Override
    public void doStartTransition() throws WTException {

        if (logger.isDebugEnabled()) {
            logger.debug("=> WfAssignedActivity.doStartTransition: " + this.getName() + ", trip count = "
                    + this.getTripCount());
        }

        // The superclass transition runs first so the trip count is already up to date when this
        // method checks it.
        super.doStartTransition();

        // On a loop-back, the previous trip's assignments are finalized before new ones are
        // created for the current trip.
        if (getTripCount() > 1) {
            // If WfAssignedActivity is looping back...
            cleanUpFromLastTrip();
        }

        try {
            // The substituted text replaces the stored template text, so the variable values in
            // effect when the activity starts are frozen into the instructions.
            this.setInstructions(this.getInstructions());
        } catch (WTPropertyVetoException wtpve) {
            // unlikely
        }

        createWorkAssignment();

        // See if all assignments completed trivially
        int assignmentCount = 0;
        int assignmentCompletedCount = 0;
        boolean absolveActivity = false;
        Enumeration e = getAssignments();
        while (e.hasMoreElements()) {
            if ((((WfAssignment) e.nextElement()).isComplete())) {
                assignmentCompletedCount++;
            }
            assignmentCount++;
        }
        if (assignmentCompletedCount == assignmentCount) {
            absolveActivity = true;
        }
        // The activity completes itself only when every assignment is already complete and the
        // event configuration ignores unresolved roles.
        if (absolveActivity && this.getEventConfiguration().isIgnoreUnresolvedRole()) {
            // Complete this activity ourselves, since the engine won't be able to.
            boolean isEnforced = false;
            try {
                // Access enforcement is switched off so completion can run regardless of the
                // session user's permissions, and it is restored in the finally block.
                isEnforced = SessionServerHelper.manager.setAccessEnforced(false);
                if (isComplete()) {
                    WfAssignedActivityTemplate template = (WfAssignedActivityTemplate) getTemplate().getObject();
                    WfRouterType routerType = template.getRouterType();
                    // A manual router without an expression never completes the activity on its
                    // own, so the collected events are passed in explicitly. Every other router
                    // type goes through a plain COMPLETE state change.
                    if ((WfDefinerHelper.service.getRouterExpression(template) == null)
                            && (routerType.equals(WfRouterType.MANUAL) || (routerType
                                    .equals(WfRouterType.MANUAL_EXCLUSIVE)))) {
                        // manual router with no expression to evaluate does not complete the
                        // activity -- generate a completed event ourselves for trivial completions
                        Vector events = getAllEvents();
                        wt.workflow.engine.WfEngineHelper.service.complete(this, events);
                    } else {
                        wt.workflow.engine.WfEngineHelper.service.changeState(this, WfTransition.COMPLETE);
                    }
                }
            } // Restore Access Enforced value.
            finally {
                SessionServerHelper.manager.setAccessEnforced(isEnforced);
            }
        }

        logger.debug("   WfAssignedActivity.doStartTransition _ OUT");
    }

    /**
     * Performs post complete operations. Finalizes all assignments.
     *
     */
    @Override
    public void doCompleteTransition() throws WTException {
        logger.debug("=> WfAssignedActivity.doCompleteTransition");
        super.doCompleteTransition();
        this.finalizeAssignments();
        logger.debug("   WfAssignedActivity.doCompleteTransition - OUT");
    }

    /**
     * Performs post terminate operations. Finalizes all assignments.
     *
     */
    @Override
    public void doTerminateTransition() throws WTException {
        logger.debug("=> WfAssignedActivity.doTerminateTransition");
        super.doTerminateTransition();
        this.finalizeAssignments();
        logger.debug("   WfAssignedActivity.doTerminateTransition - OUT");
    }

    /**
     * Performs post abort operations. Finalizes all assignments.
     *
     */
    @Override
    public void doAbortTransition() throws WTException {
        logger.debug("=> WfAssignedActivity.doAbortTransition");
        super.doAbortTransition();
        this.finalizeAssignments();
        logger.debug("   WfAssignedActivity.doAbortTransition - OUT");
    }

    @Override
    public void doResetTransition() throws WTException {
        logger.debug("=> WfAssignedActivity.doResetTransition");
        super.doResetTransition();
        this.finalizeAssignments();
        logger.debug("   WfAssignedActivity.doResetTransition - OUT");
    }

    /**
     * Resolves the assignee information for this WfAssignedActivity, creating and persisting WfAssignment objects.
     *
     * @exception WfException
     *                if any error occurs during the resolution process or while persisting the assignments.
     */
    protected void createWorkAssignment() throws WfException {
        if (logger.isDebugEnabled()) {
            logger.debug("=> WfAssignedActivity.createWorkAssignment: trip count = " + getTripCount());
        }

        WfAssignedActivityTemplate template = (WfAssignedActivityTemplate) getTemplate().getObject();
        Enumeration assignees = null;
        // All assignments for one start are created inside one transaction; any failure rolls back
        // every assignment created for this trip.
        Transaction trx = new Transaction();
        try {

            trx.start();

            // resolveAssignees never returns an empty list, so at least one assignment is always
            // created.
            assignees = resolveAssignees(template).elements();
            while (assignees.hasMoreElements()) {
                WfAssignee assignee = (WfAssignee) assignees.nextElement();
                createWfAssignment(assignee);
            }

            trx.commit();
            // Setting trx to null after commit stops the finally block from rolling back a
            // transaction that has already been committed.
            trx = null;
        } catch (PersistenceException pe) {
            throw new WfException(pe);
        } catch (WTException wte) {
            throw new WfException(wte);
        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }

        logger.debug("   WfAssignedActivity.createAssignment - OUT");
    }

    /**
     * accept an assignment
     *
     */
    public void acceptAssignment(WorkItem item, WTUser user) throws WTException {
        WfAssignment assignment = (WfAssignment) item.getParentWA().getObject();
        assignment.accept(item, user);
    }

    /**
     * Finalize all of this activities assignments.
     *
     * @exception WfException
     *                Usually is a propagation of a WTException during transaction processing.
     */
    protected void finalizeAssignments() throws WTException {
        logger.debug("=> WfAssignedActivity.finalizeAssignments");
        // Finalizing and updating every current-trip assignment is all-or-nothing; a failure part
        // way through rolls back the earlier updates.
        Transaction trx = new Transaction();
        try {
            trx.start();

            Enumeration e = getAssignments();

            while (e.hasMoreElements()) {
                WfAssignment a = (WfAssignment) e.nextElement();
                a.finalizeAssignment(this);
                PersistenceServerHelper.manager.update(a);
            }

            trx.commit();
            trx = null;
        } catch (WTException wte) {
            throw new WfException(wte);
        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }
        logger.debug("   WfAssignedActivity.finalizeAssignments - OUT");
    }

    /**
     * Tallies the ballots of the current trip by activity.
     *
     */
    public boolean tally(WfAssignedActivity assignedActivity, WfTallyType tallyType, String tallyValue,
            int operatorCode, String customCode) throws WfException {
        return this.tallyByActivity(tallyType, tallyValue, operatorCode, customCode);
    }

    /**
     * Returns true if activity is complete, otherwise returns false and leaves the assignments incomplete as a side
     * effect
     */
    public boolean isComplete() throws WfException {
        if (logger.isDebugEnabled()) {
            logger.debug("=> WfAssignedActivity.isComplete");
        }
        boolean requiredAssigneeComplete = false;
        boolean anyIncompleteAnyPolicy = false;

        try {
            WfAssignment a = null;
            Enumeration assignments = getAssignments();
            // Keep a list of the assignments to close down, if required
            Vector assignmentsToClose = new Vector();
            while (assignments.hasMoreElements()) {
                a = (WfAssignment) assignments.nextElement();
                // Check state to see if we can drop out as fast as possible
                if (!a.isComplete()) {
                    WfAssignee assignee = a.getAssignee();
                    if (assignee.isRequired()) {
                        // Any incomplete required assignee makes the activity incomplete, whatever
                        // the policies of the other assignees.
                        return false;
                    }
                    // The policy name is compared by reference, which relies on the names being
                    // the shared constant instances.
                    if (assignee.getCompletionPolicy().getName() == WfCompletionType.ALL) {
                        anyIncompleteAnyPolicy = true;
                    }
                    // Assignment is not complete, store it in the collection
                    assignmentsToClose.addElement(a);
                } else// check for required activity so if any is not incomplete, then overall activity is not complete
                {
                    if (a.getAssignee().isRequired()) {
                        requiredAssigneeComplete = true;
                    }
                }
            }
            // An incomplete assignee with the ALL policy blocks completion unless some required
            // assignee has already completed.
            if (!requiredAssigneeComplete && anyIncompleteAnyPolicy) {
                return false;
            }
            // Incomplete assignments are finalized only after the whole list has been checked, so
            // an early false return leaves them untouched.
            if (!assignmentsToClose.isEmpty()) {
                // Close down the incomplete assignments
                int size = assignmentsToClose.size();
                for (int iCount = 0; iCount < size; iCount++) {
                    a = (WfAssignment) assignmentsToClose.elementAt(iCount);
                    a.finalizeAssignment(this);
                }
            }
            return true;
        } catch (WTException wte) {
            throw new WfException(wte);
        }
    }

    /**
     * Return a vector of WfEvents for all assignments completed in the activity's current trip.
     *
     * @return Vector Collection of terminated, completed or aborted transition events
     */
    public Vector getAllEvents() throws WfException {
        Vector events = new Vector();
        Enumeration assignments = null;
        try {
            assignments = getAssignments();
            while (assignments.hasMoreElements()) {
                WfAssignment wfAssignment = (WfAssignment) assignments.nextElement();
                Vector paticipantEvents = wfAssignment.getAllEvents();
                if (!paticipantEvents.isEmpty()) {
                    addElementsNoDup(events, paticipantEvents.elements());
                }
            }
        } catch (WTException wte) {
            throw new WfException(wte);
        }
        return events;
    }

    /**
     * This method creates a new WfAssignment and causes the activity to be restarted.
     *
     */
    public void restartActivity() throws WTException {
        // first complete the activity
        this.doCompleteTransition();
        this.doStartTransition();
    }

    /*
     * (non-Javadoc)
     *
     * @see wt.workflow.engine._WfActivity#readValues()
     */
    @Override
    public void readValues() throws WTException {
        super.readValues();
    }

    /**
     * Return the default participants as resolved in the current activity context.
     */
    public Enumeration getDefaultParticipants() throws WTException {
        return WfEngineHelper.service.getResponsibleParticipants(this);
    }

    /**
     * Any assignment based on a team role bindings will be recalculated from the new roles.
     */
    public void recreateWorkAssignment() throws WTException {
        logger.debug("=> WfAssignedActivity.recreateWorkAssignment");

        WfAssignedActivityTemplate template = (WfAssignedActivityTemplate) getTemplate().getObject();
        Enumeration assignmentEnum = null;
        Transaction trx = new Transaction();
        try {

            trx.start();

            assignmentEnum = getAssignments();
            boolean teamUpdate = false;
            while (assignmentEnum.hasMoreElements()) {
                WfAssignment a = (WfAssignment) assignmentEnum.nextElement();
                // Only interested in the following
                if ((a.getStatus() != WfAssignmentState.COMPLETED) && (a.getAssignee() instanceof WfRoleAssignee)) {

                    // If it is role based....recalculate work items
                    a.recalculateWorkItems(this);
                    if (a.checkComplete()) {
                        logger.debug("   WfAssignedActivity.recreateWorkAssignment: Team update completed an "
                                + "assignment");
                        // The team update caused this assignment to be completed
                        teamUpdate = true;
                    }
                    PersistenceServerHelper.manager.update(a);
                }
            }
            // The activity can complete only when a recalculation completed an assignment, and the
            // check happens inside the same transaction, so everything rolls back together.
            if (teamUpdate && this.isComplete()) {
                logger.debug("   WfAssignedActivity.recreateWorkAssignment: completing activity");
                WfRouterType routerType = template.getRouterType();
                if ((WfDefinerHelper.service.getRouterExpression(template) == null)
                        && (routerType.equals(WfRouterType.MANUAL) || (routerType
                                .equals(WfRouterType.MANUAL_EXCLUSIVE)))) {
                    // manual router with no expression to evaluate does not complete the
                    // activity -- generate a completed event ourselves for trivial completions
                    Vector events = getAllEvents();
                    wt.workflow.engine.WfEngineHelper.service.complete(this, events);
                } else {
                    wt.workflow.engine.WfEngineHelper.service.changeState(this, WfTransition.COMPLETE);
                }
            }

            trx.commit();
            trx = null;
        } catch (PersistenceException pe) {
            throw new WfException(pe);
        } catch (WTException wte) {
            throw new WfException(wte);
        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }

        logger.debug("   WfAssignedActivity.recreateWorkAssignment - OUT");
    }

    public void unacceptAssignment(WorkItem item, WTUser user) throws WTException {
        WfAssignment assignment = (WfAssignment) item.getParentWA().getObject();
        assignment.unaccept(item, user);
    }

    /**
     * deserialize
     */
    @Override
    boolean readVersion_210792417006619464L(ObjectInput input, long readSerialVersionUID, boolean passThruVersion)
            throws IOException, ClassNotFoundException {
        // With passThruVersion set, the superclass state is not read from this stream. The
        // instructions field is always read last, so the order must match the writer.
        if (!passThruVersion) {
            super_readExternal_WfAssignedActivity(input);
        }
        instructions = (String) input.readObject();

        return true;
    }

    // -----------------------------------------------------------------------------
    // Ballot methods
    // -----------------------------------------------------------------------------

    /**
     * Returns the ballots of all assignments in the current trip.
     *
     * @return Vector of ballots
     */
    protected Vector getAllBallots() throws WfException {

        Vector votes = new Vector();
        try {
            Enumeration assignments = getAssignments();
            while (assignments.hasMoreElements()) {
                WfAssignment wfAssignment = (WfAssignment) assignments.nextElement();
                Enumeration e = wfAssignment.getBallots();
                addElementsNoDup(votes, e);
            }
            return votes;
        } catch (WTException wte) {
            throw new WfException(wte);
        }
    }

    private void addElementsNoDup(Vector v, Enumeration e) {
        while (e.hasMoreElements()) {
            addElementNoDup(v, e.nextElement());
        }
    }

    // A null vector on either side makes this a no-op instead of throwing.
    private void addElementsNoDup(Vector v1, Vector v2) {
        if ((v1 == null) || (v2 == null)) {
            return;
        }
        for (int i = 0; i < v2.size(); i++) {
            addElementNoDup(v1, v2.elementAt(i));
        }
    }

    private void addElementNoDup(Vector v, Object o) {
        if (v.indexOf(o) < 0) {
            v.addElement(o);
        }
    } // end addElementNoDup

    // -----------------------------------------------------------------------------
    // Private methods
    // -----------------------------------------------------------------------------

    private Vector resolveAssignees(WfAssignedActivityTemplate activityTemplate) throws WfException {
        logger.debug("=> WfAssignedActivity.resolveAssignees");
        Vector assignees = new Vector();

        Enumeration e = activityTemplate.getPrincipalAssignees();
        while (e.hasMoreElements()) {
            assignees.addElement((WfPrincipalAssignee) e.nextElement());
        }

        e = activityTemplate.getRoleAssignees();
        while (e.hasMoreElements()) {
            assignees.addElement((WfRoleAssignee) e.nextElement());
        }

        e = activityTemplate.getActorRoleAssignees();
        while (e.hasMoreElements()) {
            assignees.addElement((WfActorRoleAssignee) e.nextElement());
        }

        e = activityTemplate.getTeamAssignees();
        while (e.hasMoreElements()) {
            assignees.addElement((WfTeamAssignee) e.nextElement());
        }

        e = activityTemplate.getVariableAssignees();
        while (e.hasMoreElements()) {
            assignees.addElement((WfVariableAssignee) e.nextElement());
        }

        int assigneeCount = assignees.size();
        // A template with no assignees gets a single ASSIGNEE role assignee and a localized note
        // appended to the instructions, so work items are still created.
        if (assigneeCount <= 0) {
            // Treat empty assignment lists to ensure work items are created for an "ASSIGNEE"
            // role.
            WfRoleAssignee _assignee = new WfRoleAssignee();
            try {
                // getInstructions returns the text after substitution, so the appended note is
                // added to text that has already been resolved.
                setInstructions(getInstructions()
                        + "\n"
                        + WTMessage.getLocalizedMessage("wt.workflow.work.workResource", "33", null));
                _assignee.setRole(Role.toRole("ASSIGNEE"));
            } catch (WTPropertyVetoException wtpve) {
                throw new WfException(wtpve);
            }
            assignees.addElement(_assignee);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("   resolveAssignees: " + assignees.size());
        }
        return assignees;
    }

    /**
     * Deletes this object. Also deletes all assignments (and their associated work items) as well as deleting all
     * assignment events targetted at this activity.
     */
    @Override
    public void deleteActivity() throws wt.util.WTException {
        if (logger.isDebugEnabled()) {
            logger.debug("=> WfAssignedActivity.deleteActivity: " + getName());
        }

        Transaction trx = new Transaction();
        try {
            trx.start();

            // Deletion covers assignments from every trip, not only the current one.
            Enumeration assignments = getAllAssignments();
            while (assignments.hasMoreElements()) {
                // delete all assignments
                WfAssignment assignment = (WfAssignment) assignments.nextElement();

                // delete all workitems
                assignment.deleteWorkItems();
                // delete all ballots
                assignment.deleteBallots();
                // The links are looked up before the assignment is deleted, then deleted as one
                // set afterwards.
                Enumeration enuLinks = PersistenceHelper.manager.find(ActivityAssignmentLink.class,
                        this.getPersistInfo().getObjectIdentifier(), "activity", assignment.getPersistInfo()
                                .getObjectIdentifier());

                PersistenceHelper.manager.delete(assignment);
                if (logger.isDebugEnabled()) {
                    logger.debug("=> WfAssignedActivity.deleteActivity: deleting Wfassignment"
                            + assignment.getDisplayIdentifier());
                }
                WTSet linkSet = new WTHashSet();
                while (enuLinks.hasMoreElements()) {
                    ActivityAssignmentLink activityAssignmentLink = (ActivityAssignmentLink) enuLinks.nextElement();
                    linkSet.add(activityAssignmentLink);
                }
                PersistenceHelper.manager.delete(linkSet);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("=> WfAssignedActivity.deleteActivity: deleting AssignmentEvents");
            }
            // Assignment events are deleted before the superclass deletes the activity itself, all
            // inside one transaction.
            WTCollection events = WfEngineHelper.service.getAssignmentEvents(this, null, null, null);
            PersistenceHelper.manager.delete(new WTHashSet(events));
            if (logger.isDebugEnabled()) {
                logger.debug("=> WfAssignedActivity.deleteActivity: deleting AssignmentEvents");
            }
            super.deleteActivity();

            trx.commit();
            trx = null;
        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("   deleteActivity - OUT");
        }
    }

    /**
     * Performs necessary housekeeping prior to looping back to a previously completed assignment.
     *
     * @exception WfException
     *                if one is thrown during one of the internal assignment method calls.
     */
    private void cleanUpFromLastTrip() throws WTException {
        if (logger.isDebugEnabled()) {
            logger.debug("=> WfAssignedActivity.cleanUpFromLastTrip: " + this.getName());
        }
        // Trip numbers start at 1 here, so the previous trip is the current count minus one.
        Enumeration e = getAssignments(getTripCount() - 1);
        while (e.hasMoreElements()) {
            WfAssignment a = (WfAssignment) e.nextElement();
            a.finalizeAssignment(this);
        }
        logger.debug("   WfAssignedActivity.cleanUpFromLastTrip - OUT");
    }

    /**
     * Tallies each assignment of the current trip. For ANY, true is returned if any assignment's tally succeeds;
     * otherwise the result follows the tally of the last assignment.
     *
     * @param p_tallyType
     *            The type of WfTallyPolicy to apply. Can be ANY, ALL, PLURALITY, !PLURALITY, PERCENT, NUMBER.
     * @param p_ballotCount
     *            The value to compare to the total or percentage of voting participants who posted a matching event.
     * @param p_oper
     *            The comparison operator for PERCENT and NUMBER tally types.
     * @param p_event
     *            The event posted by the last completing WorkItem that completes this assignment. The comparison is done
     *            using this event. If this event is null, then the number of WorkItems that have completed posting every
     *            possible event is compared.
     */
    protected boolean tallyByAssignment(WfTallyType p_tallyType, String p_oper, int p_ballotCount, String p_event)
            throws WfException {

        if (logger.isDebugEnabled()) {
            logger.debug("=> WfAssignedActivity.tallyByAssignment: operator = " + p_oper + ", value = "
                    + p_ballotCount + ", event = " + p_event);
        }
        Enumeration assignments = null;
        WfAssignment assignment = null;
        boolean rc = false;
        try {
            assignments = getAssignments();
            while (assignments.hasMoreElements()) {
                assignment = (WfAssignment) assignments.nextElement();
                if (assignment.tally(p_tallyType, p_oper, p_ballotCount, p_event)) {
                    // tally completed in at least one assignment
                    rc = true;
                } else {
                    // For ANY, a failing assignment never clears a success recorded earlier.
                    if (p_tallyType != WfTallyType.ANY) {
                        rc = false; // ANY Assignment causes Activity to complete
                    }
                }
            }
        } catch (WTException wte) {
            throw new WfException(wte);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("   WfAssignedActivity.tallyByAssignment - OUT: " + rc);
        }
        return rc;
    }

    /**
     * Returns true if Activity meets the completion criteria specified by the p_tallyType parameter, otherwise it
     * returns false.
     *
     * @param p_tallyType
     *            ANY, ALL, PLURALITY, !PLURALITY, PERCENT, NUMBER
     * @param p_oper
     *            optional comparison operator for NUMBER and PERCENT tallying
     * @param p_ballotCount
     *            optional value for NUMBER and PERCENT tallying
     * @param p_event
     *            optional event for specifying a particular vote type
     */
    protected boolean tallyByActivity(WfTallyType p_tallyType, String p_oper, int p_ballotCount, String p_event)
            throws WfException {

        if (logger.isDebugEnabled()) {
            logger.debug("=> WfAssignedActivity.tallyByActivity: operator = " + p_oper + ", value = " + p_ballotCount
                    + ", event = " + p_event);
        }
        boolean rc = false;

        // The tally runs over the combined, de-duplicated ballots of every current-trip
        // assignment, so the outcome is activity-wide.
        WfTallyPolicy tallyPolicy = WfTallyPolicy.newWfTallyPolicy();

        try {
            Vector ballotList = this.getAllBallots();
            tallyPolicy.setName(p_tallyType);
            tallyPolicy.setBallotList(ballotList);

            // A tally type not listed here leaves rc false.
            if (p_tallyType == WfTallyType.ANY) {
                rc = tallyPolicy.tallyAny(p_event);
            } else if (p_tallyType == WfTallyType.ALL) {
                rc = tallyPolicy.tallyAll(p_event);
            } else if (p_tallyType == WfTallyType.PLURALITY) {
                rc = tallyPolicy.tallyPlurality(p_event);
            } else if (p_tallyType == WfTallyType.notPLURALITY) {
                rc = tallyPolicy.tallyNotPlurality(p_event);
            } else if (p_tallyType == WfTallyType.PERCENT) {
                rc = tallyPolicy.tallyPercent(p_oper, p_ballotCount, p_event);
            } else if (p_tallyType == WfTallyType.NUMBER) {
                rc = tallyPolicy.tallyNumber(p_oper, p_ballotCount, p_event);
            }

        } catch (WTPropertyVetoException wtpve) {
            throw new WfException(wtpve);
        } catch (WTException wte) {
            throw new WfException(wte);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("   WfAssignedActivity.tallyByActivity - OUT: " + rc);
        }
        return rc;
    }

    /**
     * Returns the assignments relative to the current trip count.
     */
    public Enumeration getAssignments() throws WTException {
        return getAssignments(getTripCount());
    }

    /**
     * Returns the assignments relative to a particular trip.
     *
     * @param p_tripNbr
     *            The particular trip used as a filter for retrieving WfAssignments.
     * @return Enumeration of zero or more WfAssignment objects.
     */
    public Enumeration getAssignments(int p_tripNbr) throws WTException {
        if (logger.isDebugEnabled()) {
            logger.debug("=> WfAssignedActivity.getAssignments: trip = " + p_tripNbr);
        }
        // check to see if tripCount is valid
        if (p_tripNbr > getTripCount()) {
            throw new WfException("tripNbr exceeds tripCount!");
        }

        QuerySpec spec = new QuerySpec(WfAssignment.class, ActivityAssignmentLink.class);
        spec.appendWhere(new SearchCondition(WfAssignment.class, "tripCount", "=", p_tripNbr));
        // Only assignments linked to this activity whose tripCount equals the requested trip are
        // returned.
        return PersistenceServerHelper.manager.expand(this, "assignment", spec, true);
    }

    /**
     * Returns an Enumeration of all assignments including all trips. This call should be used only for deletion (not
     * used ala getAssignments(n).. this gets ALL).
     */
    public Enumeration getAllAssignments() throws WTException {
        logger.debug("=> WfAssignedActivity.getAllAssignments");
        return PersistenceServerHelper.manager.expand(this, "assignment", ActivityAssignmentLink.class, true);
    }

    /**
     * Transitions activity from OPEN_RUNNING to OPEN_RUNNING. This state happens with a loop back rule has completed a
     * series of activities contained in a loop back set.
     *
     */
    @Override
    public void doSkipTransition() throws WTException {
        logger.debug("=> WfAssignedActivity.doSkipTransition");
        // Assignments are finalized only when the activity is not in OPEN_NOT_RUNNING state.
        if (!this.getState().equals(WfState.OPEN_NOT_RUNNING)) {
            /*
             * When an activity is always loopback to the same container/process, there may be a concurrency problem on
             * "group" models that converges on one particular activity. The jump from activity A to activity B in one
             * branch may cause finalizeAssignments to executed on another path which should be completed after A is
             * re-executed -- so we must check to see if we are in OPEN_NOT_RUNNING state prior.
             */
            this.finalizeAssignments();
        }
        logger.debug("   WfAssignedActivity.doSkipTransition - OUT");
    }

    // Returns a merged list of principal references with duplicates removed. Unlike
    // resolveAssignees, it adds no ASSIGNEE fallback, so it can be empty.
    public Vector resolveAssigneesToPRefs() throws WfException {
        logger.debug("=> WfAssignedActivity.resolveAssignees");
        WfAssignedActivityTemplate activityTemplate = (WfAssignedActivityTemplate) getTemplate().getObject();
        Enumeration e = null;
        Vector assignees = new Vector();

        Vector assigneeList = new Vector();

        e = activityTemplate.getPrincipalAssignees();
        while (e.hasMoreElements()) {
            assignees.addElement((WfPrincipalAssignee) e.nextElement());
        }

        e = activityTemplate.getRoleAssignees();
        while (e.hasMoreElements()) {
            assignees.addElement((WfRoleAssignee) e.nextElement());
        }

        e = activityTemplate.getActorRoleAssignees();
        while (e.hasMoreElements()) {
            assignees.addElement((WfActorRoleAssignee) e.nextElement());
        }

        e = activityTemplate.getTeamAssignees();
        while (e.hasMoreElements()) {
            assignees.addElement((WfTeamAssignee) e.nextElement());
        }

        e = activityTemplate.getVariableAssignees();
        while (e.hasMoreElements()) {
            assignees.addElement((WfVariableAssignee) e.nextElement());
        }
        int assigneeCount = assignees.size();
        for (int i = 0; i < assigneeCount; i++) {
            WfAssignee element = (WfAssignee) assignees.elementAt(i);
            Vector resolvedAssignees = resolveAssignee(element, activityTemplate);
            addElementsNoDup(assigneeList, resolvedAssignees);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("   resolveAssignees: " + assignees.size());
        }
        return assigneeList;
    }

    // Each assignee kind is expanded into principal references. Groups are expanded only one
    // level, through their direct members.
    private Vector resolveAssignee(WfAssignee assignee, WfAssignedActivityTemplate template) throws WfException {
        if (logger.isDebugEnabled()) {
            logger.debug("=> WfAssignment.resolveAssignee: " + template.getName());
        }
        Vector assignees = new Vector();
        Enumeration principals = null;
        WTPrincipalReference principalRef = null;
        WfPrincipalAssignee pAssignee = null;
        WfRoleAssignee rAssignee = null;
        WfActorRoleAssignee arAssignee = null;
        WfTeamAssignee tAssignee = null;
        WfVariableAssignee vAssignee = null;

        try {
            WfProcess parentProc = getParentProcess();
            Team localTeam = getLocalTeam(template);

            if ((assignee instanceof WfPrincipalAssignee)) {
                pAssignee = (WfPrincipalAssignee) assignee;
                principalRef = pAssignee.getPrincipal();
                WTPrincipal principal = (WTPrincipal) principalRef.getObject();
                // Groups are expanded into their members
                if (principal instanceof WTGroup) {
                    principals = resolveGroup((WTGroup) principal);
                    addPrincipals(assignees, principals);
                } else {
                    addPrincipal(assignees, principalRef);
                }
            } else if ((assignee instanceof WfRoleAssignee)) {
                rAssignee = (WfRoleAssignee) assignee;
                if ((principals = resolveRole(template, parentProc, localTeam, rAssignee.getRole())) != null) {
                    addPrincipals(assignees, principals);
                }
            } else if ((assignee instanceof WfActorRoleAssignee)) {
                arAssignee = (WfActorRoleAssignee) assignee;
                if ((principalRef = resolveActorRole(parentProc, arAssignee.getActorRole())) != null) {
                    addPrincipal(assignees, principalRef);
                }
            } else if ((assignee instanceof WfTeamAssignee)) {
                tAssignee = (WfTeamAssignee) assignee;
                TeamReference teamRef = tAssignee.getTeam();
                // A team assignee without a team gets a team created from its template in the
                // system domain, and the reference is stored back on the assignee.
                if (teamRef == null) {
                    // Create team instance based on template
                    String teamDomain = "/" + AdministrativeDomainHelper.SYSTEM_DOMAIN;
                    TeamTemplateReference ttr = tAssignee.getTeamTemplate();
                    teamRef = TeamHelper.service.createTeam(ttr, null, teamDomain, this);
                    try {
                        tAssignee.setTeam(teamRef);
                    } catch (WTPropertyVetoException wtpve) {
                        throw new WfException(wtpve);
                    }
                }
                Vector members = null;
                if (teamRef != null) {
                    members = TeamHelper.service.getMembers((Team) teamRef.getObject());
                }
                if (members != null) {
                    addPrincipals(assignees, members.elements());
                }
            } else if ((assignee instanceof WfVariableAssignee)) {
                vAssignee = (WfVariableAssignee) assignee;
                // based on a process variable.. range of values depends on the type of
                // the local process variable
                resolveFromVariable(vAssignee.getVarName(), template, parentProc, localTeam, assignees);
            }
        } catch (java.lang.ClassCastException cce) {
            // Ignore values that are not of the expected types.
            if (logger.isDebugEnabled()) {
                logger.debug("   Ignoring ClassCastException of type: " + assignee.getClass().getName());
            }
        } catch (wt.util.WTException wte) {
            throw new WfException(wte);
        }
        // check for disabled ones.....
        WTPrincipalReference pRef = null;
        // The loop runs backwards so removing an element does not shift entries that have not been
        // checked yet.
        for (int i = assignees.size() - 1; i >= 0; i--) {
            pRef = (WTPrincipalReference) assignees.elementAt(i);
            if (pRef.isDisabled()) {
                assignees.removeElementAt(i);
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("   resolveAssignee - OUT: " + assignees.size());
        }
        return assignees;
    }

    /**
     * Resolves the assignee by looking up the value pointed to by the indicated process variable. If the variable value
     * maps to a WTPrincipal it is added to the principal list, otherwise if it maps to a Role then the role is looked
     * up in the local team (if defined) or the process (if not defined).
     *
     * @param activityTemplate
     *            The template containing the assignee def.
     * @param localProcess
     *            The process context of the activity.
     * @param localTeam
     *            The team instance in which role assignee's are resolved.
     * @param varName
     *            The name of the variable substituted for the assignee.
     * @exception WTException
     *                if there is some error attempting to look up the variable in the process context object.
     */
    private Vector resolveFromVariable(String varName, WfAssignedActivityTemplate activityTemplate,
            WfProcess localProcess, Team localTeam, Vector principals) throws WTException {
        if (logger.isDebugEnabled()) {
            logger.debug("=> WfAssignment.resolveFromVariable: variable = " + varName + ", activity template = "
                    + activityTemplate.getName() + ", process = " + localProcess.getName() + ", team = " + localTeam);
        }
        WTPrincipal p = null;
        Object newTeamObj = null;
        TeamReference teamRef = null;
        Vector teamMembers = null;

        // Before attempting to do a getValue against the variable name, try to get the class type of the name
        // need to get the variable first, then get the class of the variable
        String templateVarName = varName;
        // The declared type of the variable, not its runtime value, decides how it is resolved. A
        // name missing from the signature fails on the lookup before the try block.
        Class varClass = activityTemplate.getContextSignature().getVariableInfo(templateVarName).getVariableClass();
        try {
            if (WTPrincipal.class.isAssignableFrom(varClass)) {
                p = (WTPrincipal) getContext().getValue(varName);
                if (p != null) {
                    addPrincipal(principals, WTPrincipalReference.newWTPrincipalReference(p));
                }
            } else if (Role.class.isAssignableFrom(varClass)) {
                Enumeration e = null;
                if ((e = resolveRole(activityTemplate, localProcess, localTeam, (Role) getContext().getValue(varName))) != null) {
                    addPrincipals(principals, e);
                }
            } else if (ActorRole.class.isAssignableFrom(varClass)) { // Look up principals in team/process
                WTPrincipalReference ref = null;
                if ((ref = resolveActorRole(localProcess, (ActorRole) getContext().getValue(varName))) != null) {
                    addPrincipal(principals, ref);
                }
            } else if (Team.class.isAssignableFrom(varClass)) {
                newTeamObj = getContext().getValue(varName);
                // For a Team-typed variable, a Team value is wrapped in a TeamReference and a
                // TeamReference value is used as is; any other runtime type is caught below and ignored.
                if (newTeamObj instanceof Team) {
                    newTeamObj = TeamReference.newTeamReference((Team) newTeamObj);
                }
                teamRef = (TeamReference) newTeamObj;
                if (teamRef != null) {
                    Team new_team = (Team) teamRef.getObject();
                    if ((teamMembers = TeamHelper.service.getMembers(new_team)) != null) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Add team members:" + teamRef.getName() + " Count=" + teamMembers.size());
                        }
                        addPrincipals(principals, teamMembers.elements());
                    }
                }
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("   IGNORING variable assignment:" + varClass.getName());
                }
            }
        } catch (java.lang.ClassCastException cce) {
            // Ignore variable values that are not of the expected types.
            if (logger.isDebugEnabled()) {
                logger.debug("    Ignoring ClassCastException of type: " + varClass.getName());
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("   resolveFromVariable - OUT: count = " + principals.size());
        }
        return principals;
    }

    /**
     * Attempts to resolve the indicated role in the team (if not null) and if there are no principals assigned to the
     * role, then the process is checked.
     */
    private Enumeration resolveRole(WfAssignedActivityTemplate activityTemplate, WfProcess localProcess, Team localTeam,
            Role role) throws WTException {
        Enumeration principals = null;

        if (localTeam != null) {
            principals = localTeam.getPrincipalTarget(role);
        }

        // If role unassigned in local team, then...
        if (principals == null) {
            // Look up principals in process
            principals = localProcess.getPrincipals(role);
        }

        return principals;
    }

    /**
     * Expands required principal assignee group membership into a Vector of WTPrincipalReferences.
     *
     * @exception WTException
     *                if error enumerating group memberships.
     */
    private Enumeration resolveGroup(WTGroup g) throws WTException {
        WTPrincipal p = null;
        Enumeration groups = g.members();
        Vector members = new Vector();
        while (groups.hasMoreElements()) {
            p = (WTPrincipal) groups.nextElement();
            members.addElement(WTPrincipalReference.newWTPrincipalReference(p));
        }
        return members.elements();
    }

    private WTPrincipalReference resolveActorRole(WfProcess parentProcess, ActorRole actorRole) throws WTException {
        WTPrincipalReference actor = TeamServerHelper.service.resolveActorRole(actorRole, parentProcess);
        return actor;
    }

    /**
     * Adds each of the new principals that is not already in the list.
     */
    private void addPrincipals(Vector principals, Enumeration newPrincipals) {
        WTPrincipalReference p = null;
        while (newPrincipals.hasMoreElements()) {
            p = (WTPrincipalReference) newPrincipals.nextElement();
            addPrincipal(principals, p);
        }
    }

    /**
     * If the principal is not already in the list then it is added, no dups allowed..
     */
    private void addPrincipal(Vector principals, WTPrincipalReference ref) {
        // Duplicates are detected with equals through Vector.indexOf, so the first occurrence
        // keeps its position.
        if (principals.indexOf(ref) < 0) {
            principals.addElement(ref);
        }
    }

    /**
     * Attempts to resolve and return a Team object from the template's team reference or, failing that, from the
     * process variable named by the template's team variable name.
     */
    private Team getLocalTeam(WfAssignedActivityTemplate activityTemplate) throws WTException {
        if (logger.isDebugEnabled()) {
            logger.debug("=> getLocalTeam: " + activityTemplate.getName());
        }
        Team t = null;
        String varName;
        TeamReference ref;

        // A template team reference takes precedence over the team variable; if neither is set,
        // the result is null.
        if ((ref = activityTemplate.getTeamReference()) != null) {
            t = (Team) ref.getObject();
        } else {
            if ((varName = activityTemplate.getTeamVariableName()) != null) {
                t = (Team) getContext().getValue(varName);
            }
        }

        if (logger.isDebugEnabled()) {
            if (t == null) {
                logger.debug("   getLocalTeam - OUT: NO local team");
            } else {
                logger.debug("   getLocalTeam - OUT: " + t.getName());
            }
        }
        return t;
    }

    /**
     * Creates and persists a WfAssignment for the given assignee in the current trip, creates its work items and links
     * it to this activity.
     *
     * @exception WTException
     *                if there is an error during the creation of the WfAssignment and associated objects.
     */
    protected WfAssignment createWfAssignment(WfAssignee assignee) throws WTException {
        Transaction trx = new Transaction();
        try {
            // This nests inside the caller's transaction when there is one, so a failure here
            // rolls back the caller's work as well.
            trx.start();
            WfAssignment assignment = WfAssignment.newWfAssignment();
            assignment.setAssignee(assignee);
            assignment.setTripCount(getTripCount());
            assignment.setAssignee(assignee);
            assignment.setSource(ObjectReference.newObjectReference(this));
            assignment.setActivity(this);
            assignment.setStatus(WfAssignmentState.POTENTIAL);
            // The assignment is inserted before its work items are created and is updated
            // afterwards to persist the changes those items make.
            PersistenceServerHelper.manager.insert(assignment);
            assignment.createWorkItems(this);

            PersistenceServerHelper.manager.update(assignment);

            // Create a link between the activity that created this assignment and the assignment
            // itself
            ActivityAssignmentLink link = ActivityAssignmentLink.newActivityAssignmentLink(this, assignment);
            PersistenceServerHelper.manager.insert(link);

            trx.commit();
            trx = null;

            return assignment;
        } catch (WTPropertyVetoException wtpve) {
            throw new WTException(wtpve);
        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }
    }

    /**
     * Replaces the variable names substrings in str with the corresponding values. To prevent a variable name
     * substring, precede the instance with the ESCAPE_CHARACTER and to denote the entire escaped string as delimited by
     * characters use the start and end variable characters (read from the wt.workflow.startVariableChar and
     * wt.workflow.endVariableChar properties).
     */
    public String replaceVariables(String str, ProcessData data) throws WTException {
        if (logger.isDebugEnabled()) {
            logger.debug("=> WfAssignedActivity.replaceVariables - IN: '" + str + "'");
        }
        // A null string produces an empty string rather than null, so callers such as
        // getInstructions never receive null from this method.
        if (str == null) {
            logger.debug("   null text, returning...");
            return "";
        }

        StringBuffer tempStr = new StringBuffer();
        char c = 0;

        for (int charPos = 0; charPos < str.length(); ) {
            c = str.charAt(charPos);

            // An unescaped start character opens a variable; a start character preceded by the
            // escape character is copied as literal text, and the escape character itself is kept
            // in the output.
            if ((c == START_VARIABLE)
                    && ((charPos == 0) || (str.charAt(charPos - 1) != ESCAPE_CHARACTER))) {
                StringBuffer delimiTxt = new StringBuffer();
                // The scan starts on the start character itself, so delimiTxt begins with it; that
                // is why the variable name is taken with substring(1).
                while ((charPos < str.length())
                        && ((c = str.charAt(charPos)) != END_VARIABLE)) {
                    delimiTxt.append(str.charAt(charPos));
                    ++charPos;
                }

                // Didn't find an end delimiter. Assume there's no substitution needed.
                if (charPos >= str.length()) {
                    tempStr.append(delimiTxt);
                    continue;
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("   delimited text found: " + delimiTxt.toString().substring(1));
                }

                String varName = delimiTxt.toString().substring(1);

                String replaceValue = null;
                Object valueObj = null;
                // Variable values are read with access enforcement turned off; the previous
                // setting is restored in the finally block even if the lookup throws.
                boolean accessVal = SessionServerHelper.manager.setAccessEnforced(false);
                try {
                    valueObj = getValue(data, varName);
                } finally {
                    SessionServerHelper.manager.setAccessEnforced(accessVal);
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("   replacing value: " + varName + " = '" + valueObj + "'");
                }

                // A null here means no variable with that name exists, so the text is written back
                // unchanged, closing character included. A variable that exists but has a null
                // value comes back from getValue as an empty string and is substituted as empty.
                if (valueObj != null) {
                    // The primary business object is the only variable whose substitution is
                    // checked for READ access; every other variable is rendered without an access
                    // check.
                    if (varName.equals(PRIMARY_BUS_OBJ)) {
                        //
                        // First check if the current user can read.
                        //
                        WTUser pwUser = (WTUser) SessionHelper.manager.getPrincipal();
                        WTPrincipal pwPrincipal = SessionContext.getEffectivePrincipal();

                        if (logger.isDebugEnabled()) {
                            logger.debug("=> WfAssignedActivity.replaceVariables effPrincipal::" + pwPrincipal
                                    + "user::" + pwUser);
                        }

                        // The effective principal takes precedence; the session user is used only
                        // when no effective principal is set.
                        if (pwPrincipal == null) {
                            pwPrincipal = pwUser;
                        }

                        try {
                            // Enforcement is switched on for the access check and the caller's
                            // previous setting is restored afterwards. A value that is not a
                            // Persistable throws ClassCastException, which is rethrown here as a
                            // WTException.
                            accessVal = SessionServerHelper.manager.setAccessEnforced(true);
                            Persistable persistable = (Persistable) valueObj;
                            if (!AccessControlHelper.manager.hasAccess(pwPrincipal, persistable, AccessPermission.READ)) {
                                replaceValue = WTMessage.getLocalizedMessage(ACCESS_RESOURCE, "18");
                            } else {
                                replaceValue = getStringRepresentation(valueObj);
                            }
                        } catch (Exception e) {
                            throw new WTException(e);
                        } finally {
                            SessionServerHelper.manager.setAccessEnforced(accessVal);
                        }
                    } else {
                        replaceValue = getStringRepresentation(valueObj);
                    }
                    tempStr.append(replaceValue);
                    // charPos still points at the closing character, so this step skips over it.
                    // For "a{x}b" with x = 5, the output is "a5b".
                    charPos += 1; // Pass over the ending delimiter character
                    continue;
                } else {
                    // The closing character is appended as well, so an unknown "{y}" stays "{y}"
                    // in the output.
                    delimiTxt.append(str.charAt(charPos));
                    ++charPos;
                    tempStr.append(delimiTxt);
                    continue;
                }

            }

            tempStr.append(str.charAt(charPos));
            ++charPos;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("   replaceVariables - OUT: '" + tempStr + "'");
        }
        return tempStr.toString();
    }

    /**
     * Performs a linear search for the indicated variable name in the contextData parameter.
     */
    private Object getValue(ProcessData contextData, String varName) {
        WfVariable[] variableList = contextData.getVariableList();
        for (int i = 0, size = variableList.length; i < size; ++i) {
            if (varName.equals(variableList[i].getName())) {
                Object valueObj = variableList[i].getValue();
                // A variable that exists but holds null is mapped to an empty string, which lets
                // replaceVariables tell it apart from a name that is missing (null).
                if (valueObj == null) {
                    return "";
                }
                return valueObj;
            }
        }

        return null;
    }

    /*--------------------------------------------------------------------------
     * Get the string representation of an object, for substitution in workflow instructions.
     *
     * parameters:	obj		object to get string representation of
     *
     * returns: 		string representation of the object
     *
     *-------------------------------------------------------------------------*/
    private String getStringRepresentation(Object obj) {
        // Values that are not WTObjects use toString. Users become mailto links and other
        // persisted objects become info-page links.
        if (!(obj instanceof WTObject)) {
            return obj.toString();
        }

        try {
            if (obj instanceof WTUser) {
                return getMailToLink((WTUser) obj);
            } else {
                return getObjectLink((WTObject) obj);
            }
        } catch (WTException e) {
            // A failure becomes visible text in the instructions instead of an exception.
            return "*** error: " + e.getLocalizedMessage();
        }
    }

    /*--------------------------------------------------------------------------
     * Get an HTML link to the object, for substitution in workflow instructions.
     *
     * parameters:	obj		object to get the link of
     *
     * returns: 		HTML link to the object, or its display identifier if the link cannot be created
     *
     * @ throws: wt.util.WTException - if error getting the display identifier.
     *-------------------------------------------------------------------------*/
    private String getObjectLink(WTObject obj) throws WTException {
        if (logger.isDebugEnabled()) {
            logger.debug("IN WfAssignedActivity.getObjectLink");
        }
        String downloadLink = "";
        Locale locale = WTContext.getContext().getLocale();
        String objIdentifier = IdentityFactory.getDisplayIdentifier(obj).getLocalizedMessage(locale);
        try {
            if (obj instanceof Iterated) {
                if (logger.isDebugEnabled()) {
                    logger.debug("[WfAssignedActivity.getObjectLink] Object is instanceof Iterated ");
                }

                VersionReference vr = VersionReference.newVersionReference((Iterated) obj);
                downloadLink = new NetmarketsHref(vr).getHref();
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("[WfAssignedActivity.getObjectLink] Object is not instanceof Iterated ");
                }

                // Using Netmarkets URL to get the info page link.
                ObjectReference objrf = ObjectReference.newObjectReference(obj);
                downloadLink = new NetmarketsHref(objrf).getHref();

            }
            if (logger.isDebugEnabled()) {
                logger.debug("[WfAssignedActivity.getObjectLink] download link is:" + downloadLink);
            }

            // The checks run in order and the first match supplies the link text; Managed and
            // Named come after the specific types, and the display identifier is used last.
            if (obj instanceof WTPart) {
                return HtmlUtil
                        .createInlineLink(downloadLink, null, ((WTPart) (Object) obj).getName()).toString();
            } else if (obj instanceof WTDocument) {
                return HtmlUtil
                        .createInlineLink(downloadLink, null, ((WTDocument) (Object) obj).getName()).toString();
            } else if (obj instanceof EPMDocument) {
                return HtmlUtil
                        .createInlineLink(downloadLink, null, ((EPMDocument) (Object) obj).getName()).toString();
            } else if (obj instanceof PDMLinkProduct) {
                return HtmlUtil.createInlineLink(downloadLink, null, ((PDMLinkProduct) obj).getName())
                        .toString();
            } else if ((Object) obj instanceof WTLibrary) {
                return HtmlUtil.createInlineLink(downloadLink, null, ((WTLibrary) (Object) obj).getName()).toString();
            }
            // Change objects
            else if ((Object) obj instanceof WTChangeIssue) {
                return HtmlUtil.createInlineLink(downloadLink, null, ((WTChangeIssue) (Object) obj).getName())
                        .toString();
            } else if ((Object) obj instanceof WTChangeOrder2) {
                return HtmlUtil.createInlineLink(downloadLink, null, ((WTChangeOrder2) (Object) obj).getName())
                        .toString();
            } else if ((Object) obj instanceof WTChangeRequest2) {
                return HtmlUtil
                        .createInlineLink(downloadLink, null, ((WTChangeRequest2) (Object) obj).getName())
                        .toString();
            } else if ((Object) obj instanceof WTChangeActivity2) {
                return HtmlUtil
                        .createInlineLink(downloadLink, null, ((WTChangeActivity2) (Object) obj).getName())
                        .toString();
            } else if ((Object) obj instanceof WTChangeProposal) {
                return HtmlUtil
                        .createInlineLink(downloadLink, null, ((WTChangeProposal) (Object) obj).getName())
                        .toString();
            } else if ((Object) obj instanceof WTChangeInvestigation) {
                return HtmlUtil
                        .createInlineLink(downloadLink, null, ((WTChangeInvestigation) (Object) obj).getName())
                        .toString();
            } else if ((Object) obj instanceof Managed) {
                return HtmlUtil.createInlineLink(downloadLink, null, ((Managed) (Object) obj).getName()).toString();
            } else if (obj instanceof Named) {
                return HtmlUtil.createInlineLink(downloadLink, null, ((Named) obj).getName()).toString();
            } else {
                return HtmlUtil.createInlineLink(downloadLink, null, objIdentifier).toString();
            }
        } catch (Exception e) {
            logger.error("WfHtmlFormat.createOBjectLinkNoImage failure - Exception follows: ", e);
            // If building the link fails, the plain display identifier is returned, so the
            // instructions still name the object.
            return objIdentifier;
        }
    }

    private String getMailToLink(WTUser user) {
        String emailLink = "";
        try {
            // Users without an email address appear as their plain name, with no link.
            if ((user.getEMail() != null) && !user.getEMail().isEmpty()) {
                emailLink = HtmlUtil.createLink("mailto:" + user.getEMail(), null, user.getName());
            } else {
                emailLink = user.getName();

            }
        } catch (Exception exc) {
            emailLink = user.getName();
        }

        return emailLink;
    }

    /**
     * Return the assignment of the Activity for assignees assigned to role assignee which is specified in the activity
     * template..
     */
    protected WfAssignment getAssignmentForRole(String assigneeRole, Locale assigneeLocale) throws WTException {
        if (logger.isDebugEnabled()) {
            logger.debug("IN WfAssignedActivity.getAssignmentForRole assignedActivity:" + this + "assigneeRole::"
                    + assigneeRole + "locale::" + assigneeLocale);
        }
        Enumeration assignments = this.getAssignments();
        WfAssignment assignment, reqdAssignment = null;
        while (assignments.hasMoreElements()) {
            assignment = (WfAssignment) assignments.nextElement();
            WfAssignee assignee = assignment.getAssignee();
            if (assignee instanceof WfRoleAssignee) {
                Role role = ((WfRoleAssignee) assignee).getRole();
                if (logger.isDebugEnabled()) {
                    logger.debug("WfAssignedActivity.getAssignmentForRole Role" + role
                            + "role.getDisplay(locale):" + role.getDisplay(assigneeLocale));
                }
                String roleDisplayName = role.getDisplay(assigneeLocale);

                if (roleDisplayName.equals(assigneeRole)) {
                    reqdAssignment = assignment;
                    if (logger.isDebugEnabled()) {
                        logger.debug("WfAssignedActivity.getAssignmentForRole matching assignment found.");
                    }
                    break;
                } else {
                    continue;
                }
            } else {
                continue;
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("OUT WfAssignedActivity.getAssignmentForRole:" + reqdAssignment);
        }
        return reqdAssignment;
    }
}
