/*
 * Writes one project execution container as a schedule XML document, driven by export: a header,
 * then a Project element holding the plan attributes, the extended-attribute definitions, one
 * standard calendar, the tasks, the resources and the assignments, in that order. Most methods
 * open an element, raise the indent, write children, then lower the indent and close the element,
 * so the nesting depends on those pairs staying matched. Values with no standard field are written
 * as ExtendedAttribute rows, and their field IDs must equal the ones declared in
 * exportExtendedAttributeDefs. Shared state is the now timestamp, used by every current cost and
 * unit query, and the task and resource counters, which nothing here resets between export calls.
 */
package wt.projmgmt.msproject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import wt.access.NotAuthorizedException;
import wt.fc.EnumeratedType;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistInfo;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.WTObject;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.team.ContainerTeamHelper;
import wt.inf.team.ContainerTeamManaged;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.ownership.OwnershipHelper;
import wt.projmgmt.admin.Project2;
import wt.projmgmt.admin.ProjectHealthStatus;
import wt.projmgmt.admin.ProjectRiskValue;
import wt.projmgmt.admin.ProjectState;
import wt.projmgmt.definer.ProjDefinerHelper;
import wt.projmgmt.definer.ProjectLinkType;
import wt.projmgmt.execution.ExecutionObject;
import wt.projmgmt.execution.Milestone;
import wt.projmgmt.execution.ProjExecHelper;
import wt.projmgmt.execution.ProjExecServerHelper;
import wt.projmgmt.execution.ProjectActivity;
import wt.projmgmt.execution.ProjectNode;
import wt.projmgmt.execution.ProjectPlan;
import wt.projmgmt.execution.ProjectProxy;
import wt.projmgmt.execution.SummaryActivity;
import wt.projmgmt.resource.CostResource;
import wt.projmgmt.resource.Currency;
import wt.projmgmt.resource.Deliverable;
import wt.projmgmt.resource.InformationResource;
import wt.projmgmt.resource.PersonResource;
import wt.projmgmt.resource.ProjResourceHelper;
import wt.projmgmt.resource.ProjectResource;
import wt.projmgmt.resource.ResourceAssignmentLink;
import wt.projmgmt.resource.ResourceHolder;
import wt.projmgmt.resource.TimeResource;
import wt.projmgmt.resource.Work;
import wt.projmgmt.util.CalendarHelper;
import wt.util.WTException;
import wt.util.WTRuntimeException;
import wt.workflow.definer.TimeToElapse;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfExecutionObject;
import wt.workflow.notebook.Notebook;
import wt.workflow.notebook.NotebookHelper;

public class MPPXMLExporter extends Exporter {

    private final static Currency ZERO_CURRENCY = new Currency(0.0);

    /**
     * Compared with equals in exportActualWork for links, to spot an assignment that has no
     * current units recorded.
     */
    private final static Work ZERO_WORK = new Work(0.0);
    /**
     * Resource bundle name for the WTException messages thrown by exportStatusInfo, with key "21"
     * for an overlong risk description and "20" for an overlong status description.
     */
    private final static String MSPROJ_RESOURCE = "wt.projmgmt.msproject.msprojectResource";

    public MPPXMLExporter(OutputStream out, ExportInfo info) throws UnsupportedEncodingException {
        super(out, info);
    }

    /**
     * Captured once, when the exporter is created rather than when export runs, so every current
     * cost and current unit query in one export uses the same cutoff instant and task and
     * assignment figures agree.
     */
    private final Timestamp now = new Timestamp(System.currentTimeMillis());

    protected final Timestamp getNow() {
        return now;
    }

    /**
     * Casts the info given to the constructor back to ExportInfo; its only reader here is
     * exportServerInfo, which writes codebase and import action rows only in edit mode.
     */
    public final boolean isEdit() {
        return ((ExportInfo)getInfo()).isEdit();
    }

    /**
     * The call order fixes the order of child elements under Project, and tasks are written before
     * resources and assignments. The container is cast to ExecutionObject in exportPlanAttributes
     * and exportTasks, so a container that is not one fails with a ClassCastException.
     */
    public void export(WfContainer container) throws WTException, IOException {
        writeHeader();
        startElement("Project", Constants.SCHEMA_NAME, Constants.SCHEMA_LOCATION);
        increaseIndent();
        exportPlanAttributes((ExecutionObject)container);
        exportExtendedAttributeDefs();
        exportCalendars();
        exportTasks(container);
        exportResources(container);
        exportAssignments(container);
        decreaseIndent();
        endElement("Project");
    }

    /**
     * We need at least 1 calendar - this is it.
     */
    private void exportCalendars() {
        // One base calendar is written with UID 1 and the name "Standard", and its WeekDays hold
        // exactly seven WeekDay entries.
        startElement("Calendars");
        startElement("Calendar");
        exportInt(1, "UID");
        exportString("Standard", "Name");
        exportInt(1, "IsBaseCalendar");
        exportInt(-1, "BaseCalendarUID");

        startElement("WeekDays");

        // Days listed in Constants.NON_WORKING_DAYS get DayWorking 0 and no WorkingTimes; every
        // other day gets DayWorking 1 and two WorkingTime spans taken from the DEFAULT_FROMTIME
        // and DEFAULT_TOTIME constants.
        Vector v = getNonWorkingDays();

        // The loop counter is written as DayType and is the same number that getNonWorkingDays
        // matched against the constant, so the two must use the same day numbering.
        for (int loop = 1; loop <= 7; loop++) {
            startElement("WeekDay");

            exportInt(loop, "DayType");

            if (v.contains(new Integer(loop))) {
                exportInt(0, "DayWorking");
            } else {
                exportInt(1, "DayWorking");
                startElement("WorkingTimes");

                startElement("WorkingTime");
                exportString(Constants.DEFAULT_FROMTIME1,"FromTime");
                exportString(Constants.DEFAULT_TOTIME1,"ToTime");
                endElement("WorkingTime");

                startElement("WorkingTime");
                exportString(Constants.DEFAULT_FROMTIME2,"FromTime");
                exportString(Constants.DEFAULT_TOTIME2,"ToTime");
                endElement("WorkingTime");

                endElement("WorkingTimes");
            }
            endElement("WeekDay");
        }

        endElement("WeekDays");
        endElement("Calendar");
        endElement("Calendars");
    }

    /**
     * Looks for each digit 1 to 7 anywhere in the constant string with indexOf, so "1,7" gives [1,
     * 7] and any other characters are ignored. A null constant gives an empty vector, which makes
     * all seven days working days.
     */
    private Vector getNonWorkingDays() {
        Vector v = new Vector();
        if (Constants.NON_WORKING_DAYS != null) {
            for (int i = 1; i <= 7; i++) {
                if ((Constants.NON_WORKING_DAYS.indexOf(String.valueOf(i)) > -1)) {
                    v.addElement(new Integer(i));
                }
            }
        }
        return v;
    }

    /**
     * Project Plan Attributes
     *
     * @param exec
     * @throws WTException
     * @throws IOException
     */
    private void exportPlanAttributes(ExecutionObject exec) throws WTException, IOException {
        ProjectPlan plan = exec.getPlan();

        // The plan object's own UID is written here, while its Task entry in exportTask is written
        // with UID 0.
        exportUID(exec, "UID");

        String title = Utils.getTitle(exec);
        // Name comes from Utils.getFilenameBase applied to the title, with "project_plan" passed
        // as its last argument, while Title keeps the unaltered title.
        String name = Utils.getFilenameBase(title, null, "project_plan");
        exportString(name, "Name");
        exportString(title, "Title");

        exportEnumeratedType(exec.getProjectCategory(), "Category");

        // When reading the organization container is not authorized, an XML comment is written in
        // place of the Company element.
        exportOrgContainer(exec, "Company");

        exportPrincipal(plan.getManagerRef(), "Manager");

        // Author is the owner when the object is owned; otherwise the plan creator's principal is
        // written.
        if (OwnershipHelper.isOwned(exec)) {
            exportOwner(exec, "Author");
        } else {
            exportPrincipal(plan.getCreator(), "Author");
        }
        exportDateTime(PersistenceHelper.getCreateStamp(exec), "CreationDate");

        // The value stays -1 when there is no persist info; how exportNonNegInt writes it is
        // decided there.
        int updateCount = -1;
        PersistInfo pi = exec.getPersistInfo();
        if (pi != null) {
            updateCount = pi.getUpdateCount();
        }
        exportNonNegInt(updateCount, "Revision");
        exportDateTime(PersistenceHelper.getModifyStamp(exec), "LastSaved");

        exportBoolean(true, "ScheduleFromStart");

        exportDateTime(Utils.getPlannedStart(exec), "StartDate");

        exportFinishDate(exec, "FinishDate");

        // The same configuration test chooses Type for each task in exportTask: 2 when work is
        // computed per completion, otherwise 0.
        if (plan.getConfiguration().isUpdateWorkComputePerComp()) {
            exportNonNegInt(2.0, "DefaultTaskType");
        } else {
            exportNonNegInt(0.0, "DefaultTaskType");
        }
        exportNonNegInt(3.0, "DefaultFixedCostAccrual");

        // The same DurationFormat value 7 is written on every task, and 7 is also written as
        // LagFormat on every predecessor link.
        exportNonNegInt(7.0, "DurationFormat");
        exportNonNegInt(2.0, "WorkFormat");
        exportBoolean(true, "HonorConstraints");
        exportBoolean(true, "NewTasksEffortDriven");
    }

    /**
     * Extended attribute definitions exported as a cover for those we use
     *
     * FieldIDs for resources are the resource offsets for Extended Attributes.
     * FieldIDs for tasks are the offsets for normal task extended attributes
     */
    private void exportExtendedAttributeDefs() {
        // Each definition writes its field ID as both UID and FieldID. The task IDs starting 18874
        // are reused by exportOID, exportStatusInfo, exportMiscFields and the other value writers,
        // and the resource IDs starting 20552 by exportOID, so a changed number must be changed in
        // both places.
        startElement("ExtendedAttributes");
        increaseIndent();

        // Task-specific EA's
        exportExtendedAttributeDef(188743996L, "Number20", 5, "PTC.ID");
        exportExtendedAttributeDef(188744006L, "Text20", 7, "PTC.CLASS");
        exportExtendedAttributeDef(188744016L, "Text30", 7, "PTC.CODEBASE");
        exportExtendedAttributeDef(188744015L, "Text29", 7, "PTC.ACTION");
        exportExtendedAttributeDef(188744007L, "Text21", 7, "PTC.PROJECT");
        exportExtendedAttributeDef(188744005L, "Text19", 7, "PTC.LOCATION");
        exportExtendedAttributeDef(188744014L, "Text28", 7, "PTC.DELIVERABLES");
        exportExtendedAttributeDef(188744004L, "Text18", 7, "PTC.MISC");
        exportExtendedAttributeDef(188744013L, "Text27", 7, "PTC.OWNER_EMAIL");
        exportExtendedAttributeDef(188744012L, "Text26", 7, "PTC.RISK");
        exportExtendedAttributeDef(188744011L, "Text25", 7, "PTC.RISK_DESC");
        exportExtendedAttributeDef(188744010L, "Text24", 7, "PTC.STATUS");
        exportExtendedAttributeDef(188744009L, "Text23", 7, "PTC.STATUS_DESC");
        exportExtendedAttributeDef(188744008L, "Text22", 7, "PTC.EXEC_STATE");
        exportExtendedAttributeDef(188743970L, "Start10", 1, "PTC.EST_START");
        exportExtendedAttributeDef(188743971L, "Finish10", 1, "PTC.EST_FINISH");
        exportExtendedAttributeDef(188743961L, "Duration10", 5, "PTC.EST_DURATION");
        exportExtendedAttributeDef(188744001L, "Text15", 5, "PTC.IS_OVERRIDE");

        // Resource-specific EA's
        exportExtendedAttributeDef(205521115L, "Number20", 5, "PTC.ID");
        exportExtendedAttributeDef(205521130L, "Text20", 7, "PTC.CLASS");

        decreaseIndent();
        endElement("ExtendedAttributes");
    }

    /**
     * The root is written first with UID 0 and ID 0, then each node from Utils.getProjectNodes in
     * enumeration order, which numbers them 1, 2, 3 and so on through taskCounter.
     */
    private void exportTasks(WfContainer con) throws WTException, IOException {
        Enumeration projectNodes = Utils.getProjectNodes(con);
        ExecutionObject root = (ExecutionObject)con;
        startElement("Tasks");
        increaseIndent();
        exportTask(root, true);
        while (projectNodes.hasMoreElements()) {
            ProjectNode node = (ProjectNode)projectNodes.nextElement();
            exportTask(node, false);
        }
        decreaseIndent();
        endElement("Tasks");
    }

    private void exportResources(WfContainer con) throws WTException,
            IOException {
        ExecutionObject root = (ExecutionObject)con;
        ProjectPlan plan = root.getPlan();
        Enumeration resources = ProjResourceHelper.service.getAllProjectResources(plan);
        // The Resources element is left out only when the plan has no resources at all; if every
        // resource is skipped below, an empty Resources element is still written.
        if (resources.hasMoreElements()) {
            startElement("Resources");
            increaseIndent();
            while (resources.hasMoreElements()) {
                ProjectResource resource = (ProjectResource)resources.nextElement();
                //InformationResources should not be exported
                if(resource instanceof InformationResource ) {
                    continue;
                }
                //we dont want to export disabled resources
                if (!resource.isEnabled())
                    continue;
                exportResource(resource);
            }
            decreaseIndent();
            endElement("Resources");
        }
    }

    private void exportAssignments(WfContainer con) throws WTException {
        Enumeration assignLinks = Utils.getResourceAssignments(con);
        // As with resources, the element is written whenever any link exists, even if
        // exportAssignment then skips every link because its resource is an information resource.
        if (assignLinks.hasMoreElements()) {
            startElement("Assignments");
            increaseIndent();
            while (assignLinks.hasMoreElements()) {
                ResourceAssignmentLink link = (ResourceAssignmentLink)assignLinks.nextElement();
                exportAssignment(link);
            }
            decreaseIndent();
            endElement("Assignments");
        }
    }

    /**
     * The type number is checked by exportExtendedAttributeType, which writes it only when it lies
     * from 0 to 7 and otherwise leaves an XML comment.
     */
    public void exportExtendedAttributeDef(long fid, String ea, int type,
            String alias) {
        /**
         * @todo QUESTION: What about localization?
         */
        startElement("ExtendedAttribute");
        increaseIndent();

        exportString(Long.toString(fid), "UID");
        exportString(Long.toString(fid), "FieldID");
        exportString(alias, "Alias");
        exportExtendedAttributeType(type, "Type");
        decreaseIndent();
        endElement("ExtendedAttribute");
    }

    /**
     * Pre-incremented before it is written, so the first non-root task gets ID 1; the root does
     * not use the counter.
     */
    private int taskCounter = 0;

    public void exportTask(ExecutionObject task, boolean isRoot) throws WTException {
        startElement("Task");
        increaseIndent();

        // The root plan takes UID 0 and ID 0 instead of its own values, and the extended-attribute
        // writers below pass a null owner for the root so that their rows also carry UID 0 and
        // attach to this task.
        if (isRoot) {
            exportNonNegInt(0.0, "UID");
            exportNonNegInt(0.0, "ID");
        } else {
            exportUID(task, "UID");
            exportNonNegInt(++taskCounter, "ID");
        }

        exportString(Utils.getTitle(task), "Name");

        exportBoolean((task == null), "IsNull");

        // Same Type rule as DefaultTaskType in exportPlanAttributes, read from this task's own
        // plan configuration.
        if ((task != null) && (task.getPlan().getConfiguration().isUpdateWorkComputePerComp())) {
            exportNonNegInt(2.0, "Type");
        } else {
            exportNonNegInt(0.0, "Type");
        }

        exportDateTime(PersistenceHelper.getCreateStamp(task), "CreateDate");

        exportOwner(task, "Contact");

        exportNonNegInt(Utils.getOutlineLevel(task), "OutlineLevel");

        exportPriority(task);

        Timestamp plannedStart = Utils.getPlannedStart(task);
        Timestamp start = null;
        // An actual start is looked up only when state changes are allowed, progress is above 0 or
        // a start time is recorded. If the lookup is skipped or returns null, start stays null and
        // the planned start is written, and that null also decides ActualStart, ActualDuration and
        // RemainingDuration below.
        if (Utils.isAllowStateChange(task) || (task.getPercentComplete() > 0) || task.getStartTime() != null) {
            start = Utils.getActualStart(task, null);
        }
        if (start != null) {
            exportDateTime(start, "Start");
        } else {
            exportDateTime(plannedStart, "Start");
        }
        // The returned duration is already converted to working hours and is the planned value
        // that RemainingDuration is computed from.
        TimeToElapse planDuration = exportPlannedDuration(task, "Duration");

        exportNonNegInt(7.0, "DurationFormat");

        exportWork(task, "Work");

        exportBoolean(true, "EffortDriven");
        exportBoolean(false, "Recurring");
        // Estimated is true unless isCompleted holds, that is unless the state is completed or a
        // manually run plan reports 100 percent.
        exportBoolean((!isCompleted(task)), "Estimated");
        exportBoolean((task instanceof Milestone), "Milestone");
        // A summary activity counts as a summary only when it contains at least one node, so an
        // empty one is written as an ordinary task; the plan itself is a summary in every case.
        boolean isSummary = false;
        if (task instanceof SummaryActivity && (((Enumeration)ProjExecHelper.service.getContainedNodes((SummaryActivity)task)).hasMoreElements()))
            isSummary = true;
        if (task instanceof ProjectPlan)
            isSummary = true;

        exportBoolean(isSummary, "Summary");
        exportBoolean((task instanceof ProjectProxy), "IsSubproject");

        // Milestones record the roll-up percent complete setting as 1 or 0 in the Text15 field,
        // under field ID 188744001.
        if (task instanceof Milestone) {
            if ((task.getConfiguration()).isRollUpPercentComplete())
                exportExtendedAttribute(task, 188744001L, 1L, "Text15");
            else
                exportExtendedAttribute(task, 188744001L, 0L, "Text15");

        }

        //XXX allow user to specify default
        exportNonNegInt(3.0, "FixedCostAccrual");

        // Read once and reused for PercentWorkComplete and for the 100 percent test that decides
        // whether an actual finish is sought.
        int percentComplete = task.getPercentComplete();
        exportNonNegInt(percentComplete, "PercentWorkComplete");

        exportCurrency(ProjResourceHelper.service.getTotalCost(task), "Cost");

        /**
         * Actual start - When work started on the task
         * Actual finish - When the task was completed
         * Actual duration - Used for progress update so it is the work done
         * Remaining duration - Used for progress update to move task to
         *                    finish date.  Similar to Remaining work.
         * Percent complete - MP note that percent complete is linear work
         * Duration - Used for planning only - can leave task open ended but
         *            then end date would be calculated from this duration.
         * Milestone - is a planning value
         * Priority - is a planning value
         */
        exportDateTime(start, "ActualStart");

        Timestamp actualFinish = null;

        // An actual finish is sought only at exactly 100 percent; otherwise Finish gets the
        // planned finish and ActualFinish receives null.
        if (percentComplete == 100) {
            actualFinish = Utils.getActualFinish(task);
        }
        if (actualFinish != null) {
            exportDateTime(actualFinish, "Finish");
        } else {
            exportPlannedFinish(task, "Finish");
        }
        exportDateTime(actualFinish, "ActualFinish");

        TimeToElapse actualDuration = null;
        long actualDurationElapsed = 0;
        // For a finished task, ActualDuration is the computed duration converted to working hours.
        // For a task in progress, it is the to-date duration. That duration's raw elapsed value is
        // kept before conversion.
        if ((start != null) && (actualFinish != null)) {
            actualDuration = Utils.toWorkingHours(
                    ProjExecServerHelper.service.computeDuration(task));
            exportDuration(actualDuration, "ActualDuration");
        } else if (start != null) {
            actualDuration = ProjExecHelper.service.getToDateDuration(task);
            actualDurationElapsed = actualDuration.getTimeToElapse();
            actualDuration = Utils.toWorkingHours(actualDuration);
            exportDuration(actualDuration, "ActualDuration");
        }

        // Current cost is measured at the exporter's fixed now, the same instant used for
        // assignment costs and units.
        exportCurrency(ProjResourceHelper.service.getCurrentCost(task, getNow()), "ActualCost");

        exportActualWork(task, "ActualWork");

        /**
         * Work - Needs to match Microsoft Project internal computations.
         * Used for scheduling while ActualWork is just a reporting value.
         */

        exportWork(task, "RegularWork");

        /** @todo validate work and remaining work - may get exported together
         *        or one field may match planned work.
         *  @todo Can only schedule work based the planned work, estimate actual
         *        and overtime work by looking at elapsed time at the various
         *        levels of information we can retrieve
         *  @todo -overtime candidates are assignments and tasks, use the overtime
         *        data if they are present, else compute overtime work for it
         */

        //Remaining work is the total work minus the performed work
        exportRemainingWork(task, "RemainingWork");

        /**
         * We must calc this by taking planned values and subtracting actual
         * values since our system does not use/track a remaining duration.
         */
        if ((start != null) && (actualFinish != null)) {
            exportRemainingDuration(planDuration, actualDuration, "RemainingDuration");
        } else if ((start != null)) {
            // The planned duration is already in working hours, and it is compared against the
            // converted actual duration, which the subtraction also uses.
            // When the plan is shorter, 0 is written so the remaining duration is never negative.
            if (planDuration.longValue() >= actualDuration.getTimeToElapse()) {
                // With a planned 40 and a to-date 16, in the same units, the remaining duration
                // written is 24.
                exportDuration(planDuration.getTimeToElapse() - actualDuration.getTimeToElapse(), "RemainingDuration");
            } else {
                exportDuration(0L, "RemainingDuration");
            }
        } else {
            // Not started: the whole planned duration remains.
            exportDuration(planDuration.longValue(), "RemainingDuration");
        }
        exportNonNegInt(task.getPercentComplete(), "PercentComplete");
        exportConstraint(task);
        exportDateTime(Utils.getDeadline(task), "Deadline");

        // A plan linked to a project takes the project's description as its Notes; other tasks,
        // and a plan without a project, use their own description.
        String desc = task.getDescription();
        if (task instanceof ProjectPlan) {
            Project2 parent = ((ProjectPlan)task).getProject();
            if (parent != null) {
                desc = parent.getDescription();
            }
        }
        exportString(desc, "Notes");

        // Writes the PTC.ID and PTC.CLASS rows that tie this task back to its stored object.
        exportOID(task, isRoot);

        // The codebase and import action rows are written only for the root, and only in edit
        // mode, as checked inside exportServerInfo.
        if (isRoot) {
            // Server and container info is only exported at the top level
            exportServerInfo(task, isRoot);
            exportWTContainer(task, isRoot);
        }

        // Only activities and milestones carry a deliverables row.
        if ((task instanceof ProjectActivity) || (task instanceof Milestone)) {
            exportDeliverables(task);
        }

        exportMiscFields(task);
        exportPTCOwner(task, isRoot);

        // Status info
        exportStatusInfo(task, isRoot);

        // The estimated start, finish and duration rows hold the planned values, whatever actual
        // values were written above.
        exportEaEstimatedStart(task);
        exportEaEstimatedFinish(task);
        exportEaEstimatedDuration(task);

        if (task instanceof ProjectProxy) {
            exportSubPlanId((ProjectProxy)task);
        }

        // Predecessor links are nested inside the successor's Task element, each naming the
        // predecessor by UID.
        if (task instanceof ProjectNode) {
            exportPredecessors((ProjectNode)task);
        }

        decreaseIndent();
        endElement("Task");
    }

    /**
     * Counts only resources that reach exportResource, so skipped information and disabled
     * resources leave no gaps in the IDs.
     */
    private int resourceCounter = 0;

    private void exportResource(ProjectResource resource) throws WTException {
        startElement("Resource");
        increaseIndent();
        exportUID(resource, "UID");
        exportNonNegInt(++resourceCounter, "ID");
        exportName(resource, "Name");
        // Type is written as a boolean that is true for time resources.
        exportBoolean((resource instanceof TimeResource), "Type");

        exportInitials(resource);
        exportEmailAddress(resource);
        exportMaxUnits(resource);

        // The cost and time resource checks are independent, so a resource that passes both gets
        // StandardRate, OvertimeRate and CostPerUse.
        if (resource instanceof CostResource) {
            exportRate(((CostResource)resource).getStandardRate(), "StandardRate");
        }

        if (resource instanceof TimeResource) {
            exportRate(((TimeResource)resource).getOvertimeRate(), "OvertimeRate");
        }

        if (resource instanceof CostResource) {
            exportCurrency(((CostResource)resource).getCostPerUse(), "CostPerUse");
        }

        exportString(resource.getDescription(), "Notes");
        exportOID(resource, false);
        decreaseIndent();
        endElement("Resource");
    }

    /**
     * Links to information resources return before anything is written, matching their omission
     * from the Resources element.
     */
    public void exportAssignment(ResourceAssignmentLink link) throws WTException {

        ResourceHolder holder = link.getHolder();
        ProjectResource resource = link.getResource();
        if(resource instanceof InformationResource ) {
            return;
        }
        startElement("Assignment");
        increaseIndent();

        exportUID(link, "UID");
        exportUID(holder, "TaskUID");
        exportUID(resource, "ResourceUID");
        exportPercentComplete(link, "PercentWorkComplete");
        exportActualCost(link, "ActualCost");

        // Holds the holder as an execution object, or null for any other kind of holder.
        ExecutionObject ActualFinishObject = null;

        if (holder instanceof ExecutionObject) {
            ActualFinishObject = (ExecutionObject)holder;
        }

        // ActualFinish is written only when the holding task is at exactly 100 percent.
        if ((ActualFinishObject != null) && (ActualFinishObject.getPercentComplete() == 100)) {
            exportActualFinish(link, "ActualFinish");
        }

        // The holder's actual start feeds both ActualStart and Start; when it is null, Start falls
        // back to the planned start of the holder.
        Timestamp start = Utils.getActualStart(ActualFinishObject, null);

        exportDateTime(start, "ActualStart");
        exportActualWork(link, "ActualWork");
        exportConfirmed(resource, "Confirmed");
        exportCost(link, "Cost");

        // Finish follows the same 100 percent rule as ActualFinish, and otherwise uses the
        // holder's planned finish.
        if ((ActualFinishObject != null) && (ActualFinishObject.getPercentComplete() == 100)) {
            exportActualFinish(link, "Finish");
        } else {
            exportPlannedFinish(link, "Finish");
        }

        exportRemainingWork(link, "RemainingWork");

        exportResponsePending(resource, "ResponsePending");

        if (start != null) {
            exportDateTime(start, "Start");
        } else {
            exportPlannedStart(link, "Start");
        }

        double totalResources = link.getTotalResources();

        // Time resources below 10 are exported as zero units
        double exportUnits = totalResources;

        // A time resource with total resources below 10 is written as 0 units, for example 8 gives
        // 0; at 10 or more, the link's computed allocation is written instead. Other resource
        // kinds write totalResources unchanged.
        if (resource instanceof TimeResource) {
            if (totalResources < 10) {
                exportUnits = 0;
            } else {
                exportUnits = link.computeResourceAllocationDouble();
            }
        }
        // exportResourceUnits writes a percent for time resources and a non-negative number for
        // others, replacing infinite or NaN values with 0.
        exportResourceUnits(resource, exportUnits, "Units");

        // Both Work and RegularWork are the resource's total units on the holding activity, and
        // they are null for a holder that is not a ProjectActivity.
        exportWork(link, "Work");
        exportWork(link, "RegularWork");

        decreaseIndent();
        endElement("Assignment");
    }

    public void exportPredecessors(ProjectNode proj)
            throws WTException {
        // Predecessors that are not project nodes cannot be written as links and are recorded only
        // as an XML comment.
        Enumeration preds = ProjExecHelper.service.getPredecessors(proj);
        while (preds.hasMoreElements()) {
            Object pred = preds.nextElement();
            if(pred instanceof ProjectNode ) {
                exportPredecessorLink((ProjectNode)pred, proj);
            } else {
              comment("PredecessorLink is not a ProjectNode");
            }
        }
    }

    /**
     * Each link writes the predecessor UID, the mapped link type, CrossProject false, the lag from
     * getLag and LagFormat 7.
     */
    public void exportPredecessorLink(ProjectNode pred, ProjectNode succ) throws WTException {
        startElement("PredecessorLink");
        increaseIndent();
        exportUID(pred, "PredecessorUID");

        ProjectLinkType type = ProjDefinerHelper.service.getLinkType(pred, succ);
        exportProjectLinkType(type, "Type");

        long linkLag = getLag(pred, succ);

        writeElement("CrossProject", false);   // TODO: CrossProject could be true
        writeElement("LinkLag", linkLag);
        writeElement("LagFormat", 7);

        decreaseIndent();
        endElement("PredecessorLink");
    }

    /**
     * The lag is non-zero only when the successor has started before the predecessor ended, taking
     * the predecessor's actual end or else its planned finish. It is then negative: (days + 1)
     * times DEFAULT_HOURS_PER_DAY times 60 times 10. For 2 days at 8 hours that gives (2 + 1) * 8
     * * 60 * 10 = 14400, written as -14400. A gap between the tasks, or an unstarted successor,
     * gives 0.
     */
    private long getLag(ProjectNode pred, ProjectNode succ) throws WTException {
        long daysHoursMinutes;
        long multiplier = 10;
        long linkLag = 0;

        if (succ.getStartTime() != null) {
            Timestamp st1 = succ.getStartTime();
            Timestamp st2 = null;
            if (pred.getEndTime() != null)
                st2 = pred.getEndTime();
            else
                st2 = Utils.getPlannedFinish(pred);

            //normally st1 is alway bfr st2; consider overlap first
            if (st1.before(st2)) {
                daysHoursMinutes = (CalendarHelper.calculateDuration(
                        succ, st1, st2).getDays() + 1) * ProjResourceHelper.DEFAULT_HOURS_PER_DAY
                        * 60 * multiplier;
                if (daysHoursMinutes > 0) {
                    linkLag = -1 * daysHoursMinutes;
                }
            }
        }
        return linkLag;
    }

    /**
     * Finish-to-start maps to 1 and start-to-start to 3; any other link type gives -1, which is
     * passed to exportNonNegInt as it is.
     */
    public void exportProjectLinkType(ProjectLinkType orgType, String exportAs) {
        int mpType = -1;
        if (ProjectLinkType.FINISH_START.equals(orgType)) {
            mpType = 1;
        } else if (ProjectLinkType.START_START.equals(orgType)) {
            mpType = 3;
        }
        exportNonNegInt(mpType, "Type");
    }

    /**
     * The organization container's name is written, or null when there is none. A runtime
     * exception whose nested cause is NotAuthorizedException becomes an XML comment, and any other
     * runtime exception is rethrown.
     */
    public void exportOrgContainer(ExecutionObject exec, String exportType) throws WTException {
        try {
            WTContainer orgContainer = WTContainerHelper.service.getOrgContainer(exec);
            String value = null;
            if (orgContainer != null) {
                value = orgContainer.getName();
            }
            exportString(value, exportType);
        } catch (WTRuntimeException re) {
            Throwable cause = re.getNestedThrowable();
            if (cause instanceof NotAuthorizedException) {
                comment(exportType + " is secured information");
            } else
                throw re;
        }
    }

    /**
     * A defined state or a missing state writes the planned start; any other state writes the
     * recorded start time.
     */
    public void exportStartDate(ExecutionObject exec, String exportType) {
        Timestamp ts = null;

        if (ProjectState.DEFINED.equals(exec.getExecutionState()) ||
                (exec.getExecutionState() == null)) {
            exportPlannedStart(exec, exportType);
        } else {
            ts = exec.getStartTime();
            exportDateTime(ts, exportType);
        }

    }

    /**
     * Returns the planned start it wrote, so callers can reuse the value.
     */
    public Timestamp exportPlannedStart(ExecutionObject exec, String exportType) {
        Timestamp ts = Utils.getPlannedStart(exec);
        exportDateTime(ts, exportType);
        return ts;
    }

    /**
     * The recorded end time is used when the state is completed, when the state is missing or when
     * progress is 100 percent; otherwise the planned finish is written.
     */
    public void exportFinishDate(ExecutionObject exec, String exportType) {
        Timestamp ts = null;
        if (ProjectState.COMPLETED.equals(exec.getExecutionState()) ||
                (exec.getExecutionState() == null) || (exec.getPercentComplete() == 100)) {
            ts = exec.getEndTime();
            exportDateTime(ts, exportType);
        } else {
            exportPlannedFinish(exec, exportType);
        }
    }

    public Timestamp exportPlannedFinish(ExecutionObject exec, String exportType) {
        Timestamp ts;
        ts = Utils.getPlannedFinish(exec);

        exportDateTime(ts, exportType);
        return ts;
    }

    /**
     * A null planned duration writes null, a null actual duration leaves the planned value, and
     * otherwise the difference is floored at zero, so 40 minus 45 gives 0.
     */
    public void exportRemainingDuration(TimeToElapse plannedDuration,
            TimeToElapse actualDuration,
            String exportType) {
        TimeToElapse value = null;

        if (plannedDuration != null) {
            if (actualDuration == null)
                value = plannedDuration;
            else {
                value = new TimeToElapse(plannedDuration.getTimeToElapse() -
                        actualDuration.getTimeToElapse());
                if (value.longValue() < 0)
                    value = new TimeToElapse(0L);
            }
        }
        /** @todo What if actual duration se not set. Then we can bump up the planned
         *  duration some number of days to account for problems on scheduling.   For
         *  now, we just use the planned duration as the remaing duration.
         */
        exportDuration(value, exportType);
    }

    /**
     * When the start is not computed, type 4 with the planned start is written, as start no
     * earlier than that date. Non-workflow objects and computed starts get type 0 and a comment in
     * place of a date.
     */
    public void exportConstraint(ExecutionObject exec) {
        if ((exec instanceof WfExecutionObject) &&
                !((WfExecutionObject)exec).getEventConfiguration().isStartComputed()) {
            Timestamp ts = Utils.getPlannedStart(exec);
            exportNonNegInt(4.0, "ConstraintType"); //MS start no earlier then
            exportDateTime(ts, "ConstraintDate");
        } else {
            exportNonNegInt(0.0, "ConstraintType"); //as soon as possible
            comment("ConstraintDate not required");
        }
    }

    /**
     * Converts the service duration to working hours, leaving null as null, and returns it;
     * exportTask relies on this value for the remaining-duration arithmetic.
     */
    public TimeToElapse exportPlannedDuration(ExecutionObject exec, String exportType) throws
            WTException {
        TimeToElapse value = ProjExecHelper.service.getDuration(exec);

        if (value != null) {
            value = Utils.toWorkingHours(value);
        }

        exportDuration(value, "Duration");
        return value;
    }

    public void exportPriority(ExecutionObject exec) {
        if (exec instanceof WfExecutionObject) {
            // The priority is cast to int before it is written; objects that are not workflow
            // execution objects get a comment instead.
            int priority = (int) ((WfExecutionObject)exec).getPriority();
            writeElement("Priority", priority);
        } else {
            comment("Priority is undefined");
        }
    }

    public void exportEmailAddress(ProjectResource res) {
        String emailId = null;

        if (res instanceof PersonResource) {
            WTPrincipalReference ref = ((PersonResource)res).getPrincipalRef();
            // Only person resources with a principal reference yield an address; all other cases
            // pass null to exportString.
            emailId = (ref == null) ? null : ref.getEMail();
        }
        exportString(emailId, "EmailAddress");
    }

    /**
     * Initials are the first character of each token, split on space and the characters #,;-:_&.
     * For example, "Ann-Lee Roe" gives "ALR". A person resource without a principal reference
     * gets no initials.
     */
    public void exportInitials(ProjectResource res) {
        String name = null, initials = null;
        StringTokenizer st;

        if (res instanceof PersonResource) {
            WTPrincipalReference ref = ((PersonResource)res).getPrincipalRef();
            name = (ref == null) ? null : ref.getFullName();
        } else {
            name = res.getName();
        }

        if (name != null) {
            st = new StringTokenizer(name, " #,;-:_&");
            initials = "";
            while (st.hasMoreElements()) {
                String word = st.nextToken();
                // StringTokenizer does not return empty tokens, so each word has at least one
                // character; a name made only of delimiter characters gives an empty string rather
                // than null.
                String initial = word.substring(0, 1);
                initials = initials + initial;
            }
        }
        exportString(initials, "Initials");
    }

    /**
     * A person resource is confirmed when it maps to a user in a
     * team-managed container.
     */
    public void exportConfirmed(ProjectResource resource, String tag) throws WTException {
        boolean confirmed = false;
        if (resource instanceof PersonResource) {
            WTContainer con = resource.getContainer();
            if (con instanceof ContainerTeamManaged) {
                WTPrincipalReference ref = ((PersonResource)resource).getPrincipalRef();
                WTPrincipal pal = (ref == null) ? null : ref.getPrincipal();
                // Group and other non-user principals leave confirmed false.
                if ((pal != null) && (pal instanceof WTUser)) {
                    confirmed = true;
                }
            }
        }
        exportBoolean(confirmed, tag);
    }

    public void exportResponsePending(ProjectResource resource, String tag) throws WTException {
        boolean accepted = false;

        boolean responsePending = false;
        if (resource instanceof PersonResource) {
            WTContainer con = resource.getContainer();
            if (con instanceof ContainerTeamManaged) {
                WTPrincipalReference ref = ((PersonResource)resource).getPrincipalRef();
                WTPrincipal pal = (ref == null) ? null : ref.getPrincipal();
                if ((pal != null) && (pal instanceof WTUser)) {
                    // Membership is checked in the container team's group named "INVITED" under
                    // "membershipGroups", only for a person resource whose container is
                    // team-managed and whose principal is a user.
                    accepted = ContainerTeamHelper.service.findContainerTeamGroup(
                            (ContainerTeamManaged)con, "membershipGroups",
                            "INVITED").isMember(pal);
                    if (accepted) {
                        responsePending = true;
                    }
                }
            }
        }
        exportBoolean((accepted && !responsePending), tag);
    }

    public void exportMaxUnits(ProjectResource resource) {
        // The maximum comes from Utils.getMaxUnits and is written through the same
        // percent-or-number rule as assignment units.
        double maxUnits = Utils.getMaxUnits(resource);
        exportResourceUnits(resource, maxUnits, "MaxUnits");
    }

    public void exportResourceUnits(ProjectResource resource, double exportUnits, String normal) {
        if (resource instanceof TimeResource) {
            // check for infinities and NANs.
            if (Double.isInfinite(exportUnits) || Double.isNaN(exportUnits)) {
                exportPercent(0.0, normal);
            }
            else {
                exportPercent(exportUnits, normal);
            }
        } else {
            // check for infinities and NANs.
            if (Double.isInfinite(exportUnits) || Double.isNaN(exportUnits)) {
                exportNonNegInt(0.0, normal);
            }
            else {
                exportNonNegInt(exportUnits, normal);
            }
        }
    }

    /**
     * Milestones get an XML comment and return null; other objects write and return their total
     * work.
     */
    public Work exportWork(ExecutionObject exec, String exportType) throws WTException {
        Work value = null;
        if(exec instanceof Milestone) {
            comment(exportType + " is not exported for milestones");
        } else {
            value = exec.getTotalWork();
            exportWork(value, exportType);
        }
        return value;
    }

    public Work exportRemainingWork(ExecutionObject exec, String exportType) throws WTException {
        Work value = null;
        if (exec instanceof Milestone) {
            comment(exportType + " is not exported for milestones");
        } else {
            // Remaining work is total minus performed, with no floor, so 40 and 15 give 25, while
            // 15 and 40 would give -25.
            value = new Work(
                    exec.getTotalWork().doubleValue() -
                    exec.getPerformedWork().doubleValue());
            exportWork(value, exportType);
        }
        return value;
    }

    public void exportRemainingWork(ResourceAssignmentLink link, String exportType)
            throws WTException {
        ProjectResource resource = link.getResource();
        ResourceHolder holder = link.getHolder();
        Work actualWork = null;
        Work totalWork = null;
        ProjectActivity activity = null;
        // Only ProjectActivity holders get figures; for any other holder both values stay null and
        // null is written.
        if (holder instanceof ProjectActivity) {
            activity = (ProjectActivity)holder;
            double actualWorkUnits = ProjResourceHelper.service.getCurrentUnits(resource,
                    activity, getNow());
            actualWork = new Work(actualWorkUnits);
            double totalWorkUnits = ProjResourceHelper.service.getTotalUnits(resource, activity);
            totalWork = new Work(totalWorkUnits);
        }
        exportRemainingWork(totalWork, actualWork, "RemainingWork");
    }

    public Work exportWork(ProjectResource resource, String exportType) throws WTException {
        // Sums the resource's units across all its work through the resource service.
        double totalWorkUnits = ProjResourceHelper.service.getTotalResourceUnits(resource);
        Work value = new Work(totalWorkUnits);
        exportWork(value, exportType);
        return value;
    }

    public Work exportWork(ResourceAssignmentLink link, String exportType) throws WTException {
        ProjectResource resource = link.getResource();
        ResourceHolder holder = link.getHolder();
        Work value = null;

        ProjectActivity activity = null;
        // Work for an assignment is the resource's total units on the holding activity; other
        // holders write and return null.
        if (holder instanceof ProjectActivity) {
            activity = (ProjectActivity)holder;
            double val = ProjResourceHelper.service.getTotalUnits(resource, activity);
            value = new Work(val);
        }
        exportWork(value, exportType);
        return value;
    }

    public Work exportActualWork(ExecutionObject exec, String exportType) throws WTException {
        Work value = null;
        if (exec instanceof Milestone) {
            comment(exportType + " is not exported for milestones");
        } else {
            // Milestones again get a comment; other objects write their performed work.
            value = exec.getPerformedWork();
            exportWork(value, exportType);
        }
        return value;
    }

    public Work exportActualWork(ProjectResource resource, String exportType) throws WTException {
        // Current units are measured at the exporter's fixed now.
        double actualWorkUnits = ProjResourceHelper.service.getCurrentResourceUnits(resource,
                getNow());
        Work value = new Work(actualWorkUnits);
        exportWork(value, exportType);
        return value;
    }

    public Work exportActualWork(ResourceAssignmentLink link, String exportType) throws WTException {
        ProjectResource resource = link.getResource();
        ResourceHolder holder = link.getHolder();
        Work value = null;
        ProjectActivity activity = null;
        if (holder instanceof ProjectActivity) {
            activity = (ProjectActivity)holder;
            double actualWorkUnits = ProjResourceHelper.service.getCurrentUnits(resource, activity,
                    getNow());
            value = new Work(actualWorkUnits);
            // When no current units are recorded but the activity is at 100 percent, the whole
            // activity's total work is written, for example 0 units on a finished 40-unit activity
            // gives 40.
            if ((value != null) && value.equals(ZERO_WORK) &&
                (activity.getPercentComplete() == 100))
                value = activity.getTotalWork();
        }
        exportWork(value, exportType);
        return value;
    }

    public void exportRemainingWork(Work totalWork, Work actualWork, String exportType) throws
            WTException {
        Work value = null;
        // A null total writes null, a null actual leaves the total, and otherwise the difference
        // is written without a floor, unlike remaining duration.
        if (totalWork != null) {
            if (actualWork == null) {
                value = totalWork;
            } else {
                value = new Work(totalWork.doubleValue() -
                        actualWork.doubleValue());
            }
        }
        exportWork(value, exportType);
    }

    public Currency exportCost(ProjectResource resource, String exportType) throws WTException {
        // Total cost of the resource across everything it is assigned to.
        Currency value = ProjResourceHelper.service.getTotalResourceCost(resource);
        exportCurrency(value, exportType);
        return value;
    }

    public Currency exportCost(ResourceAssignmentLink link, String exportType) throws WTException {
        ProjectResource resource = link.getResource();
        ResourceHolder holder = link.getHolder();
        Currency value = null;

        ProjectActivity activity = null;
        // Cost is counted only for ProjectActivity holders; for other holders null is written and
        // returned.
        if (holder instanceof ProjectActivity) {
            activity = (ProjectActivity)holder;
            value = ProjResourceHelper.service.getTotalCost(resource, activity);
        }
        exportCurrency(value, exportType);
        return value;
    }

    public Currency exportActualCost(ProjectResource resource, String exportType) throws
            WTException {
        // Current cost is measured at the exporter's fixed now.
        Currency value = ProjResourceHelper.service.getCurrentResourceCost(resource, getNow());
        exportCurrency(value, exportType);
        return value;
    }

    public Currency exportActualCost(ResourceAssignmentLink link, String exportType) throws
            WTException {
        ProjectResource resource = link.getResource();
        ResourceHolder holder = link.getHolder();
        Currency value = null;

        ProjectActivity activity = null;
        if (holder instanceof ProjectActivity) {
            activity = (ProjectActivity)holder;
            // Current cost of this resource on the activity at now; non-activity holders give
            // null.
            value = ProjResourceHelper.service.getCurrentCost(resource, activity, getNow());
        }

        exportCurrency(value, exportType);
        return value;
    }

    public void exportRemainingCost(Currency totalCost, Currency actualCost, String exportType) {
        Currency value = null;

        // Same null rules as exportRemainingWork: a null total writes null, a null actual leaves
        // the total, and the difference is not floored.
        if (totalCost != null) {
            if (actualCost == null) {
                value = totalCost;
            } else {
                value = new Currency(totalCost.doubleValue() -
                        actualCost.doubleValue());
            }
        }
        exportCurrency(value, exportType);
    }

    public void exportPlannedStart(ResourceAssignmentLink link, String exportType) throws
            WTException {
        ResourceHolder holder = link.getHolder();
        ExecutionObject exec = null;
        // A holder that is not an execution object leaves exec null, and that null is passed on to
        // the planned start lookup.
        if (holder instanceof ExecutionObject) {
            exec = (ExecutionObject)holder;
        }
        exportPlannedStart(exec, exportType);
    }

    public void exportPercentComplete(ResourceAssignmentLink link, String exportType) throws
            WTException {
        ResourceHolder holder = link.getHolder();
        ExecutionObject exec = null;

        if (holder instanceof ExecutionObject) {
            exec = (ExecutionObject)holder;
        }

        // Only an execution object holder has a percent complete; any other holder writes no
        // value.
        if (exec != null) {
            exportNonNegInt(exec.getPercentComplete(), exportType);
        }
    }

    public void exportActualStart(ResourceAssignmentLink link, String exportType) throws
            WTException {
        // A null execution object writes nothing at all. A start is written when state changes are
        // allowed or progress is above 0; otherwise only a comment is written.
        ExecutionObject exec = Utils.getExecutionObject(link);
        if (exec != null) {
            if (Utils.isAllowStateChange(exec)) {
                exportDateTime(Utils.getActualStart(exec, null), exportType);
            } else if (exec.getPercentComplete() > 0) {
                exportDateTime(Utils.getActualStart(exec, null), exportType);
            } else {
                comment(exportType + " is not defined");
            }
        }
    }

    public void exportPlannedFinish(ResourceAssignmentLink link, String exportType) throws
            WTException {
        // Resolves the link's execution object through Utils and writes its planned finish.
        ExecutionObject exec = Utils.getExecutionObject(link);
        exportPlannedFinish(exec, exportType);
    }

    public void exportActualFinish(ResourceAssignmentLink link, String exportType) throws
            WTException {
        // A finish is written when state changes are allowed or progress is exactly 100 percent;
        // exportAssignment calls this only after its own 100 percent test.
        ExecutionObject exec = Utils.getExecutionObject(link);
        if (exec != null) {
            if (Utils.isAllowStateChange(exec)) {
                exportDateTime(Utils.getActualFinish(exec), exportType);
            } else if (exec.getPercentComplete() == 100) {
                exportDateTime(Utils.getActualFinish(exec), exportType);
            } else {
                comment(exportType + " is not defined");
            }
        }
    }

    public void exportName(ProjectResource resource, String exportType) {
        String value = resource.getName();
        if (value != null) {
            // Commas become periods and square brackets become braces, so "Lab [A], North" is
            // written as "Lab {A}. North".
            value = value.replace(',','.'); // revise string for MSProj
            value = value.replace('[','{');
            value=  value.replace(']','}');
        }
        exportString(value, exportType);
    }

    public void exportExtendedAttributeType(int type, String exportType) {
        // Types 0 to 7 inclusive are written; any other value, such as 9, produces the comment
        // "illegal Type value (9)".
        if ((type < 0) || (type > 7)) {
            comment("illegal " + exportType + " value (" + type + ")");
        } else {
            writeElement(exportType, type);
        }
    }

    public void exportOID(Persistable persist, boolean isRoot) {
        long eaId = -1;
        long eaClassId = -1;

        // Nodes and plans use the task ID and class field IDs, resources use the resource field
        // IDs, and any other object returns without writing.
        if ((persist instanceof ProjectNode) || (persist instanceof ProjectPlan)) {
            eaId = 188743996;
            eaClassId = 188744006;
        } else if (persist instanceof ProjectResource) {
            eaId = 205521115;
            eaClassId = 205521130;
        } else {
            return;
        }

        // The root is exported with UID 0, but its own id and class
        Persistable owner = isRoot ? null : persist;
        // The value is the object's id from Utils.getId, and the class row holds the fully
        // qualified runtime class name.
        exportExtendedAttribute(owner, eaId, Utils.getId(persist), "Number20");
        exportExtendedAttribute(owner, eaClassId, persist.getClass().getName(), "Text20");
    }

    public void exportServerInfo(Persistable persist, boolean isRoot) {
        // Outside edit mode nothing is written; the root's rows use UID 0.
        if (!isEdit())
            return;
        if (isRoot)
            persist = null;

        exportExtendedAttribute(persist, 188744016L, Constants.SERVER_CODEBASE, "Text30");
        exportExtendedAttribute(persist, 188744015L, getInfo().getImportAction(), "Text29");
    }

    public void exportWTContainer(ExecutionObject root, boolean isRoot) throws WTException {
        Persistable persist = (isRoot) ? null : root;

        WTContainer con = root.getContainer();
        // Text21 holds the container name, or no row when there is no container; Text19 holds "Top
        // level" for a plan and the object's name otherwise.
        exportExtendedAttribute(persist, 188744007L,
                                (con == null) ? null : con.getName(), "Text21");

        exportExtendedAttribute(persist, 188744005L,
                                (root instanceof ProjectPlan) ? "Top level" : root.getName(),
                                "Text19");

    }

    public void exportDeliverables(ExecutionObject exec) throws WTException {
        Enumeration deliverables = ProjResourceHelper.service.getDeliverables(exec);
        StringBuffer buffer = new StringBuffer();
        // Deliverable ids are joined with ":", so 12 and 15 give "12:15". With no deliverables an
        // empty string is written, because only a null value suppresses the row.
        while (deliverables.hasMoreElements()) {
            buffer.append(Utils.getId((Deliverable)
                                      deliverables.nextElement()));
            if (deliverables.hasMoreElements()) {
                buffer.append(":");
            }
        }
        exportExtendedAttribute(exec, 188744014L, buffer.toString(), "Text28");
    }

    public void exportMiscFields(ExecutionObject exec) throws WTException {
        StringBuffer buffer = new StringBuffer();

        // Notebook ids are collected only for activities and milestones; other objects start the
        // value directly with "-".
        if ((exec instanceof ProjectActivity) ||
            (exec instanceof Milestone)) {
            Enumeration notebooks =
                    NotebookHelper.service.getNotebooks((WTObject)exec);
            while (notebooks.hasMoreElements()) {
                buffer.append(Utils.getId((Notebook)
                                          notebooks.nextElement()));
                if (notebooks.hasMoreElements()) {
                    buffer.append(":");
                }
            }
        }

        // The value is the notebook ids, "-", the configuration number, "|", the days before the
        // deadline, "|" and the days after it, so notebooks 7 and 9, configuration 5 and 2 and 1
        // days give "7:9-5|2|1".
        buffer.append("-");
        buffer.append(exec.getConfiguration().longValue());
        buffer.append("|");
        buffer.append(exec.getBeforeDeadline().getDays());
        buffer.append("|");
        buffer.append(exec.getAfterDeadline().getDays());

        exportExtendedAttribute(exec, 188744004L, buffer.toString(), "Text18");
    }

    public void exportPTCOwner(ExecutionObject exec, boolean isRoot) throws WTException {
        WTPrincipal owner = OwnershipHelper.getOwner(exec);

        // Only an owner that is a user has an address written; any other owner writes no row.
        if (owner instanceof WTUser) {
            exportExtendedAttribute(isRoot ? null : exec, 188744013L,
                                    ((WTUser)owner).getEMail(), "Text27");
        }
    }

    public void exportStatusInfo(ExecutionObject exec, boolean isRoot) throws WTException {
        ProjectRiskValue risk = exec.getRiskValue();

        // Descriptions have their newlines encoded before the 255-character check, so the limit
        // applies to the encoded length.
        String riskDescription = Utils.encodeNewlines(exec.getRiskDescription());
        ProjectHealthStatus health = exec.getHealthStatus();
        String status = Utils.encodeNewlines(exec.getStatusDescription());
        ProjectState executionState = exec.getExecutionState();

        Persistable persist = (isRoot) ? null : exec;
        // The risk value row is already written when the length check below throws, and the
        // exception ends the whole export.
        exportExtendedAttribute(persist, 188744012L, risk, "Text26");

        if (riskDescription != null) {
            if (riskDescription.length() > 255) {
                Object[] args = new Object[1];
                args[0] = exec.getName();
                throw new WTException(MSPROJ_RESOURCE, "21", args);
            }
        }

        exportExtendedAttribute(persist, 188744011L, riskDescription, "Text25");
        exportExtendedAttribute(persist, 188744010L, health, "Text24");

        // Same 255-character limit for the status description, reported with key "20" and the
        // object's name.
        if (status != null) {
            if (status.length() > 255) {
                Object[] args = new Object[1];
                args[0] = exec.getName();
                throw new WTException(MSPROJ_RESOURCE, "20", args);
            }
        }
        exportExtendedAttribute(persist, 188744009L, status, "Text23");

        exportExtendedAttribute(persist, 188744008L, executionState, "Text22");
    }

    private void exportSubPlanId(ProjectProxy proxy) {
        ProjectPlan plan = null;
        try {
            // The proxy's performer is refreshed from its stored key; a WTException is swallowed
            // and printed only when WARNING_VERBOSE is set, leaving plan null so no row is
            // written.
            if (proxy.getPerformerRef() != null)
                plan = (ProjectPlan)(PersistenceHelper.manager.refresh(
                        (ObjectIdentifier)proxy.getPerformerRef().getKey()));
        } catch (WTException ex) {
            if (Constants.WARNING_VERBOSE) {
                System.out.println(" Error exporting subPlan id for proxy: " + proxy);
            }
        }

        if (plan != null)
            exportExtendedAttribute(plan, 188744007L, Utils.getId(plan), "Text21");
    }

    public void exportExtendedAttribute(Persistable persist, long fid, String value, String exportType) {
        // A null value writes nothing, which is how callers skip optional rows; a null owner
        // writes UID 0, which ties the row to the root task.
        if (value != null) {
            startElement("ExtendedAttribute");
            increaseIndent();
            exportString(Long.toString(fid), "ValueID");
            if (persist == null) {
                exportNonNegInt(0.0, "UID");
            } else {
                exportUID(persist, "UID");
            }
            exportString(value, "Value");
            exportString(String.valueOf(fid), "FieldID");
            decreaseIndent();
            endElement("ExtendedAttribute");
        }
    }

    public void exportExtendedAttribute(Persistable persist, long fid, long value, String exportType) {
        // Converts the number to its decimal string, so a value is always written for this
        // overload.
        exportExtendedAttribute(persist, fid, Long.toString(value), exportType);
    }

    public void exportExtendedAttribute(Persistable persist, long fid, EnumeratedType enumtype, String exportType) {
        // A null enumerated value becomes null and so writes no row; otherwise its string form is
        // written.
        String value = (enumtype == null) ? null: enumtype.toString();
        exportExtendedAttribute(persist, fid, value, exportType);
    }

    /** @todo Report Needs to have a link to see these fields that is correctly set up
     *        for publication.
     */

    public void exportEaEstimatedStart(ExecutionObject node) {
        Timestamp timestamp = Utils.getPlannedStart(node);
        ImportExportInfo info = getInfo();
        // The planned start is not null-checked here; the row is skipped only when
        // Utils.toXSDDateTime returns null. The export's time zone settings shape the date text.
        exportExtendedAttribute(
                node,
                188743970L,
                Utils.toXSDDateTime(timestamp, info.getTimeZone(),
                                    info.isIncludeTimeZone()), "Start10");
    }

    public void exportEaEstimatedFinish(ExecutionObject node) {
        Timestamp timestamp = Utils.getPlannedFinish(node);
        ImportExportInfo info = getInfo();
        // A null planned finish writes no estimated finish row.
        if (timestamp != null) {
            exportExtendedAttribute(
                    node,
                    188743971L,
                    Utils.toXSDDateTime(timestamp, info.getTimeZone(),
                                        info.isIncludeTimeZone()), "Finish10");
        }
    }

    /**
     * This is written with Duration10's field ID. Nothing is written when the service returns
     * null.
     */
    public void exportEaEstimatedDuration(ExecutionObject exec) throws WTException {
        TimeToElapse duration = ProjExecHelper.service.getPlannedDuration(exec);
        if( duration != null) {
          duration = Utils.toWorkingHours(duration);
        }
        // The planned duration is converted to working hours and then to an XSD duration string
        // from its elapsed value.
        exportExtendedAttribute(exec, 188743961L,
                                (duration == null) ? null : Utils.toXSDDuration(duration.getTimeToElapse()), "Finish10");
    }

    private boolean isCompleted(ExecutionObject exec) throws WTException {
        // Completed means the completed state, or a plan run manually that reports exactly 100
        // percent.
        if (ProjectState.COMPLETED.equals(exec.getExecutionState()))
            return true;
        if (isManual(exec) && (exec.getPercentComplete() == 100))
            return true;
        return false;
    }

    private boolean isManual(ExecutionObject exec) throws WTException {
        // Manual means the plan configuration does not allow state changes, so progress there
        // comes only from the recorded percent complete.
        return !exec.getPlan().getConfiguration().isAllowStateChange();
    }
}
