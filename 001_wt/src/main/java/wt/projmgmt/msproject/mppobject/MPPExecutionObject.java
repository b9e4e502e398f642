/*
 * Reads one execution node's fields from an MSP file through get. It turns them into start times,
 * durations, finish dates, work, cost, owner and health values, using the import time zone and the
 * plan calendar. updatePersistable is the entry point: it first writes start, priority and
 * duration onto the workflow object and saves its template. It then writes name, status, risk,
 * deadline, finish, work, cost, owner and roll-up flags onto the execution object, with project
 * proxies getting only deadline, owner, priority and a service-computed duration. Subclasses
 * supply the end-of-day and roll-up policies, the category and ownability, and doDataRollUp folds
 * the status of children added through addChild into a value computed lazily once per instance.
 */
package wt.projmgmt.msproject.mppobject;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;

import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.org.OrganizationServicesHelper;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.ownership.OwnershipServerHelper;
import wt.projmgmt.admin.ProjectCategory;
import wt.projmgmt.admin.ProjectHealthStatus;
import wt.projmgmt.admin.ProjectRiskValue;
import wt.projmgmt.admin.ProjectState;
import wt.projmgmt.execution.ExecutionConfiguration;
import wt.projmgmt.execution.ExecutionObject;
import wt.projmgmt.execution.Milestone;
import wt.projmgmt.execution.ProjExecHelper;
import wt.projmgmt.execution.ProjectPlan;
import wt.projmgmt.execution.ProjectProxy;
import wt.projmgmt.execution.SummaryActivity;
import wt.projmgmt.monitor.ProjMonitorHelper;
import wt.projmgmt.msproject.Constants;
import wt.projmgmt.msproject.ImportMode;
import wt.projmgmt.msproject.Utils;
import wt.projmgmt.resource.Currency;
import wt.projmgmt.resource.PersonResource;
import wt.projmgmt.resource.ProjResourceHelper;
import wt.projmgmt.resource.Work;
import wt.projmgmt.util.CalendarHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.workflow.definer.TimeToElapse;
import wt.workflow.definer.WfTemplateObject;
import wt.workflow.engine.WfExecutionObject;

/**
 * Wraps execution nodes from MSP files.
 */
public abstract class MPPExecutionObject extends MPPObject
{
  /**
   * Cached constraint type; -1 means not read yet, so getConstraintType parses the field only on
   * first use.
   */
  private int constraintType;
  /**
   * Worst child health status, written only through setRolledUpHealthStatus by doDataRollUp and
   * read through getRolledUpHealthStatus, which runs the roll-up first when needed.
   */
  private ProjectHealthStatus rolledUpHealthStatus;

  /**
   * Constructor.
   */
  public MPPExecutionObject()
  {
    this.constraintType = -1;
  }

  /**
   * Returns MSP constraint type.
   *
   * @return the constraint type
   */
  public final int getConstraintType()
  {
    // A missing or non-numeric ConstraintType makes parseInt throw, and that case is stored as 0,
    // which isStartComputed treats as unconstrained; the value is cached, so later changes to the
    // field are not seen.
    if(this.constraintType == -1)
    {
      try
      {
        this.constraintType = Integer.parseInt(get("ConstraintType"));
      }
      catch(NumberFormatException ex)
      {
        this.constraintType = 0;
      }
    }
    return this.constraintType;
  }

  /**
   * Returns MSP constraint date.
   *
   * @return the constraint date
   */
  public final Timestamp getConstraintDate()
  {
    return parseXSDDateTime(get("ConstraintDate"));

  }

  /**
   * Returns constraint date based on MSP constraint date and constraint type.
   *
   * @param constraintType the constraint type
   * @return the constraint date
   */
  public final Timestamp getConstraintDate(int constraintType)
  {
    Timestamp constraintDate = null;
    // Only constraint type 4 takes the explicit ConstraintDate; every other type falls back to the
    // scheduled Start, so for them this simply equals the Start field.
    if(constraintType == 4)
    {
      constraintDate = getConstraintDate();
    }
    else
    {
      constraintDate = parseXSDDateTime(get("Start"));
    }
    return constraintDate;
  }

  /**
   * Returns start time in PJL compatible form.
   *
   * @return the time to start in PJL
   */
  public final Timestamp getTimeToStart()
  {
    // Preference order is PTC.EST_START once the task has actually started, then Start when it is
    // computed, then the constraint date, then Start; an EST_START that parses to null falls
    // through to the later rules instead of returning null.
    if(get("ActualStart") != null && get("PTC.EST_START") != null)
    {
      Timestamp estStart = parseXSDDateTime(get("PTC.EST_START"));
      if(estStart != null)
      {
        if(Constants.SAVE_VERBOSE)
        {
          System.out.println("   getTimeToStart using EST_START: " + estStart);
        }
        return estStart;
      }
    }

    if(isStartComputed())
    {
      return parseXSDDateTime(get("Start"));
    }

    // Reached only for constrained tasks whose start is not computed; since non-type-4 constraint
    // dates are Start itself, the final line matters only when type 4 has no parsable
    // ConstraintDate.
    Timestamp constraintDate = getConstraintDate(getConstraintType());
    if(constraintDate != null)
    {
      return constraintDate;
    }
    return parseXSDDateTime(get("Start"));
  }

  /**
   * Aligns the chosen start in the import time zone; the subclass decides through
   * isStartAtEndOfDay whether it snaps to the end of the day.
   */
  public final Timestamp getAlignedTimeToStart()
  {
    return alignTime(getTimeToStart(), isStartAtEndOfDay());
  }

  /**
   * Returns task duration in PJL compatible form.
   *
   * @return the duration
   */
  public final TimeToElapse getDuration()
  {
    // Use EST_DURATION if Actual Finish is not null.
    TimeToElapse duration = Utils.parseXSDDuration(get("Duration"));

    // Once the task has an actual finish, PTC.EST_DURATION replaces Duration when present, so the
    // estimate rather than the recorded span drives the result.
    if(get("ActualFinish") != null)
    {
      if(Constants.SAVE_VERBOSE)
      {
        System.out.println("   Actual Finish not null, Checking for estimated duration: " + get("PTC.EST_FINISH"));
      }

      if(get("PTC.EST_DURATION") != null)
      {
        duration = Utils.parseXSDDuration(get("PTC.EST_DURATION"));
        if(Constants.SAVE_VERBOSE)
        {
          System.out.println("   Working hours using EST_DURATION: " + duration);
        }
      }
    }

    if(duration == null)
    {
      return null;
    }
    // A null parse result stays null; anything else is converted to working days.
    return Utils.toWorkingDays(duration);
  }

  /**
   * Unlike getDuration, this measures working time on the persisted object's calendar between the
   * aligned start and the aligned estimated finish, so getPersistable must resolve.
   */
  public final TimeToElapse getAlignedDuration() throws WTException
  {
    Timestamp startDate = getAlignedTimeToStart();
    Timestamp finishDate = getAlignedEstimatedFinishDate();
    return CalendarHelper.calculateDuration(getExecutionObject(), startDate, finishDate);
  }

  public final double getWorkingDays() throws WTException
  {
    TimeToElapse duration = getAlignedDuration();
    // A null duration counts as zero days rather than failing.
    if(duration == null)
    {
      return 0d;
    }
    // Fractional days are kept, e.g. one and a half days' worth of milliseconds gives 1.5.
    return duration.getTimeToElapse() / Constants.MS_PER_DAY;
  }

  /**
   * Returns task's elapsed duration in milliseconds. Does not take into account non-working days.
   *
   * @return the elapsed duration
   */
  public final long getElapsedDuration()
  {
    Timestamp startTime = parseXSDDateTime(get("Start"));
    Timestamp endTime = parseXSDDateTime(get("Finish"));

    // Use EST_DURATION plus one day if actual and estimated start/finish are all set.
    if(get("ActualStart") != null && get("ActualFinish") != null)
    {
      // ActualStart, ActualFinish, EST_START, EST_FINISH and EST_DURATION must all be present; one
      // day is added, so an estimated 3 working days yields 4 days of milliseconds, and the finish
      // computed from the start lies a day past the estimated span.
      if(get("PTC.EST_START") != null && get("PTC.EST_FINISH") != null)
      {
        if (get("PTC.EST_DURATION") != null)
        {
          TimeToElapse duration = Utils.toWorkingDays(Utils.parseXSDDuration(get("PTC.EST_DURATION")));
          if(duration != null)
          {
            if(Constants.SAVE_VERBOSE)
            {
              System.out.println("   getElapsedDuration using EST_DURATION: " + duration);
            }
            return duration.getTimeToElapse() + Constants.MS_PER_DAY;
          }
        }
      }
    }

    // Otherwise this is the raw calendar gap, weekends included: Start Monday 08:00 and Finish
    // Wednesday 17:00 give 2 days 9 hours in milliseconds; either date missing gives 0, making the
    // estimated finish equal the start.
    if(startTime != null && endTime != null)
    {
      return Utils.getMillis(endTime) - Utils.getMillis(startTime);
    }
    return 0;
  }

  /**
   * Returns estimated completion date.
   *
   * @return the estimated finish date
   */
  public final Timestamp getEstimatedFinishDate()
  {
    Timestamp startTime = getTimeToStart();
    Timestamp result = null;
    if(startTime != null)
    {
      // The start may come from EST_START or a constraint date while the span comes from
      // Start/Finish or EST_DURATION, so the finish moves with whichever start was chosen.
      result = new Timestamp(Utils.getMillis(startTime) + getElapsedDuration());
    }
    return result;
  }

  /**
   * Returns estimated completion date aligned based on the project's time zone.
   *
   * @return the estimated finish date
   */
  public final Timestamp getAlignedEstimatedFinishDate()
  {
    boolean endOfDay = true;

    TimeToElapse duration = getDuration();
    // -1 marks a missing duration so that only a real zero-length task is handled differently
    // below.
    long timeToElapse = duration != null ? duration.getTimeToElapse(): -1;

    // Zero-duration tasks align their finish like their start, so it is not pushed to the end of
    // the day; all others, including a null duration, align to the end of the day.
    if(timeToElapse == 0)
    {
      endOfDay = isStartAtEndOfDay();
    }
    return alignTime(getEstimatedFinishDate(), endOfDay);
  }

  /**
   * Returns project deadline based on deadline date.
   *
   * @return the aligned deadline
   */
  public final Timestamp getAlignedDeadline()
  {
    // Deadlines are aligned to the end of the day with the deadline flag passed to
    // Utils.alignTime.
    return alignTime(parseXSDDateTime(get("Deadline")), true, true);
  }

  /**
   * Returns task percent completion.
   *
   * @return the percent complete
   */
  public final Long getPercentComplete()
  {
    return Utils.parseXSDInteger(get("PercentComplete"));
  }

  /**
   * Returns task work completion percentage.
   *
   * @return the percent work complete
   */
  public final Long getPercentWorkComplete()
  {
    return Utils.parseXSDInteger(get("PercentWorkComplete"));
  }

  /**
   * Returns task work completion.
   *
   * @return the actual work
   */
  public final Work getActualWork()
  {
    TimeToElapse value = Utils.parseXSDDuration(get("ActualWork"));
    // When the duration parse gives null, null is returned instead of zero work, so callers can
    // tell absent data apart.
    return (value != null) ? Utils.toWork(value) : null;
  }

  /**
   * Returns task work.
   *
   * @return the work
   */
  public final Work getWork()
  {
    TimeToElapse value = Utils.parseXSDDuration(get("Work"));
    return (value != null) ? Utils.toWork(value) : null;
  }

  /**
   * Returns task actual cost.
   *
   * @return the actual cost
   */
  public final Currency getActualCost()
  {
    Double fraction = Utils.parseXSDNumber(get("ActualCost"));
    // Costs are read as plain numbers; a null parse result gives a null Currency.
    return fraction != null ? new Currency(fraction.doubleValue()) : null;
  }

  /**
   * Returns task cost.
   *
   * @return the cost
   */
  public final Currency getCost()
  {
    Double fraction = Utils.parseXSDNumber(get("Cost"));
    return fraction != null ? new Currency(fraction.doubleValue()) : null;
  }

  /**
   * Returns true if MSP is indicating calculated start date.
   *
   * @return true, if is start computed
   */
  public boolean isStartComputed()
  {
    int constraintType = getConstraintType();
    // Type 0 counts as unconstrained, and it is also the value a missing or unreadable type
    // becomes, so such tasks always count as computed.
    boolean isConstrained = constraintType != 0;
    if(!isConstrained)
    {
      return true;
    }
    // A constrained task still counts as computed when start dates are imported and its Start lies
    // after its constraint date.
    if(getImportInfo().isImportStartDate())
    {
      if(ProjMonitorHelper.afterTime(parseXSDDateTime(get("Start")), getConstraintDate(constraintType)))
      {
        return true;
      }
    }
    return false;
  }

  public abstract boolean isStartAtEndOfDay();

  public abstract boolean isRollUpFinishDate();

  /**
   * Status rolls up for containers and tasks without their own status; otherwise only when the
   * task's status already equals the children's worst status, or is UNAVAILABLE with no rolled-up
   * value. This call triggers the one-time roll-up.
   */
  public boolean isRollUpStatus()
  {
    ProjectHealthStatus status = getHealthStatus();

    if(isContainer() || status == null)
    {
      return true;
    }

    ProjectHealthStatus rolledUpStatus = getRolledUpHealthStatus();

    return (status.equals(ProjectHealthStatus.UNAVAILABLE) && rolledUpStatus == null) || status.equals(rolledUpStatus);
  }

  public final ProjectHealthStatus getRolledUpHealthStatus()
  {
    // rollUpData refuses a second run, so this guard is what keeps repeated reads from throwing.
    if(isRollUpRequired())
    {
      rollUpData();
    }
    return rolledUpHealthStatus;
  }

  protected final void setRolledUpHealthStatus(ProjectHealthStatus status)
  {
    this.rolledUpHealthStatus = status;
  }

  public abstract boolean isRollUpPercentComplete();

  public abstract boolean isRollUpWork();

  public abstract boolean isRollUpCost();

  /**
   * Set only after doDataRollUp succeeds, so a failed roll-up is attempted again on the next read.
   */
  private boolean isDataRolledUp = false;

  protected final boolean isRollUpRequired()
  {
    return !this.isDataRolledUp;
  }

  protected final void rollUpData()
  {
    // Callers must check isRollUpRequired first; a second roll-up throws instead of recomputing.
    if(this.isDataRolledUp)
    {
      throw new RuntimeException("Data is already rolled up");
    }
    try
    {
      doDataRollUp();
    }
    catch(WTException ex)
    {
      // The checked exception is wrapped so the getter, which declares none, can call this.
      throw new WTRuntimeException(ex);
    }
    this.isDataRolledUp = true;
  }

  protected void doDataRollUp() throws WTException
  {
    // Every child must be an MPPTask. Starting from the best status, each child whose status is
    // worse replaces the current value, so the result is the worst child status; with no children
    // it stays BEST_STATUS.
    Iterator iterator = getChildren().iterator();
    ProjectHealthStatus status = Constants.BEST_STATUS;
    while(iterator.hasNext())
    {
      MPPTask task = (MPPTask)iterator.next();
      ProjectHealthStatus thisStatus = task.getHealthStatus();
      if(ProjectHealthStatus.betterThan(status, thisStatus))
      {
        status = thisStatus;
      }
    }
    setRolledUpHealthStatus(status);
  }

  /**
   * Returns whether the plan configuration computes work per completion.
   *
   * @return true, if is track costs mode
   */
  protected final boolean isTrackCostsMode()
  {
    // Read from the plan configuration on each call; when true, updateWork and updateCost copy the
    // MSP work and cost fields instead of deriving them.
    return getProjectPlan().getConfiguration().isUpdateWorkComputePerComp();
  }

  /**
   * Returns whether PJL is configured for task creation.
   *
   * @return true, if is create tasks mode
   */
  protected final boolean isCreateTasksMode()
  {
    return getProjectPlan().getConfiguration().isCreateTask();
  }

  /**
   * Returns if PJL is configured to neither execute tasks, nor create tasks.
   *
   * @return true, if is manual execution mode
   */
  protected final boolean isManualExecutionMode()
  {
    ProjectPlan plan = getProjectPlan();
    boolean executeTasks = plan.getConfiguration().isAllowStateChange();
    boolean createTasks = plan.getConfiguration().isCreateTask();
    // True only when the plan neither allows state changes nor creates tasks; updateWork then
    // writes actual start and end times itself.
    return !executeTasks && !createTasks;
  }

  /**
   * Returns task category.
   *
   * @return the category
   */
  public abstract ProjectCategory getCategory();

  /**
   * Returns task owner.
   *
   * @return the owner
   * @throws WTException if an error occurred due to back end services
   */
  public WTPrincipal getOwner() throws WTException
  {
    // The Contact name is matched against the container team first, then against plan person
    // resources and finally through Utils; a missing Contact gives null from the plan lookups.
    String fullName = get("Contact");
    WTUser user = getUserFromTeam(fullName);
    if(user == null)
    {
      user = getUser(fullName);
    }
    return user;
  }

  /**
   * Returns a boolean flag indicating if owner can be set.
   *
   * @return true, if is ownable
   */
  protected abstract boolean isOwnable();

  public final ProjectRiskValue getRiskValue()
  {
    return Utils.getProjectRiskValue(get("PTC.RISK"));
  }

  public final String getRiskDescription()
  {
    return get("PTC.RISK_DESC");
  }

  public ProjectHealthStatus getHealthStatus()
  {
    return Utils.getProjectHealthStatus(get("PTC.STATUS"));
  }

  public final String getStatusDescription()
  {
    return get("PTC.STATUS_DESC");
  }

  public final ProjectState getExecutionState()
  {
    return Utils.getProjectState(get("PTC.EXEC_STATE"));
  }

  public final ExecutionObject getExecutionObject() throws WTException
  {
    return (ExecutionObject)getPersistable();
  }

  /**
   * Only DEFINED, RUNNING and SUSPENDED qualify; every other state, null included, gives false.
   */
  protected final boolean isValidUpdateState(ProjectState state)
  {
    if(ProjectState.DEFINED.equals(state) || ProjectState.RUNNING.equals(state)
                                          || ProjectState.SUSPENDED.equals(state))
    {
      return true;
    }
    return false;
  }

  /**
   * Child tasks in insertion order; getChildren returns this live list, the same one doDataRollUp
   * iterates.
   */
  private final Collection children = new LinkedList();

  public final Collection getChildren()
  {
    return children;
  }

  protected final void addChild(MPPTask child)
  {
    children.add(child);
  }

  @Override
  public Persistable updatePersistable(Persistable persistable) throws WTException, WTPropertyVetoException
  {
    // Workflow fields go first, and that step saves the template's duration before any
    // execution-object field is set.
    ExecutionObject object = (ExecutionObject)updateWfExecutionObject((WfExecutionObject)persistable);
    object = updateExecutionObject(object);

    return object;
  }

  @Override
  protected boolean isValidPersistable(Persistable persistable) throws WTException
  {
    // The object must be both an ExecutionObject and a WfExecutionObject, because
    // updatePersistable casts it to each.
    return (super.isValidPersistable(persistable)) && (persistable instanceof ExecutionObject)
                                                   && (persistable instanceof WfExecutionObject);
  }

  protected final ExecutionObject updateExecutionObject(ExecutionObject object) throws WTException
  {
    ExecutionObject result = object;

    // For proxies, name, description, category, status, risk, finish, work, cost and roll-up flags
    // are all left unchanged; deadline and owner are still written.
    boolean isProxy = (result instanceof ProjectProxy);
    if(!isProxy)
    {
      result = updateName(result);
      if(Constants.SAVE_VERBOSE)
      {
        printUpdate("Notes");
      }
      result.setDescription(get("Notes"));
      if(Constants.SAVE_VERBOSE)
      {
        printUpdate("Category", getCategory());
      }
      result.setProjectCategory(getCategory());

      ProjectHealthStatus status;
      // The rolled-up child status is used when isRollUpStatus allows it, otherwise the node's
      // own; an absent value is stored as UNAVAILABLE, never null.
      if(isRollUpStatus())
      {
        status = getRolledUpHealthStatus();
      }
      else
      {
        status = getHealthStatus();
      }
      if(status == null)
      {
        status = ProjectHealthStatus.UNAVAILABLE;
      }

      if(Constants.SAVE_VERBOSE)
      {
        printUpdate("PTC.STATUS", status);
      }

      // A plan that already has a status and is configured not to roll it up keeps that status,
      // and the MSP value is ignored.
      if(result instanceof ProjectPlan && result.getHealthStatus() != null && !result.getConfiguration().isRollUpStatus())
      {
        if (Constants.SAVE_VERBOSE) {
          System.out.println(" updateExecutionObject - status overridden");
        }
      }
      else
      {
        result.setHealthStatus(status);
      }

      if(Constants.SAVE_VERBOSE)
      {
        printUpdate("PTC.STATUS_DESC");
      }
      // Encoded newlines in the description are restored before storing.
      result.setStatusDescription(Utils.decodeNewlines(getStatusDescription()));

      ProjectRiskValue value = getRiskValue();
      if(value == null)
      {
        value = ProjectRiskValue.UNAVAILABLE;
      }
      if(Constants.SAVE_VERBOSE)
      {
        printUpdate("PTC.RISK", value);
      }
      result.setRiskValue(value);

      if(Constants.SAVE_VERBOSE)
      {
        printUpdate("PTC.RISK_DESC");
      }
      result.setRiskDescription(Utils.decodeNewlines(getRiskDescription()));
    }
    Timestamp deadline = getAlignedDeadline();
    if(Constants.SAVE_VERBOSE)
    {
      printUpdate("Deadline", deadline);
    }
    result.setDeadline(deadline);

    if(!isProxy)
    {
      // Finish, work and cost are written only for non-proxy objects, in that order.
      Timestamp finish = getAlignedEstimatedFinishDate();
      if(Constants.SAVE_VERBOSE)
      {
        printUpdate("Finish", finish);
      }
      result.setEstimatedFinishDate(finish);
      result = updateWork(result);
      result = updateCost(result);
    }
    if(isOwnable())
    {
      WTPrincipal owner = getOwner();
      if(owner != null)
      {
        if(Constants.SAVE_VERBOSE)
        {
          printUpdate("Contact", owner.getName());
        }
        // An owner that is not yet persistent is inflated through the organization service before
        // the ownership change.
        if(!PersistenceHelper.isPersistent(owner))
        {
          owner = OrganizationServicesHelper.manager.inflate(owner);
        }
        OwnershipServerHelper.service.changeOwner(result, owner, false);
        // add the user to the plan
        if(owner instanceof WTUser)
        {
          // A user owner is also added as a member of the plan.
          getPlan().addMember((WTUser)owner);
        }
      }
      else if(Constants.SAVE_VERBOSE)
      {
        printNoUpdate("Contact");
      }
    }
    else if(Constants.SAVE_VERBOSE)
    {
      printNoUpdate("Contact");
    }

    if(!isProxy)
    {
      ExecutionConfiguration config = result.getConfiguration();

      boolean rollUpStatus = isRollUpStatus();

      // Status, percent-complete and work roll-up flags are written only for non-plan objects;
      // finish and cost flags for every non-proxy object.
      if(!(result instanceof ProjectPlan))
      {
        config.setRollUpStatus(rollUpStatus);

        boolean rollUpPercentComplete = isRollUpPercentComplete();
        // A milestone at 0 percent stops rolling up percent complete when PTC.IS_OVERRIDE is
        // exactly "0"; any other or missing value keeps the subclass's choice.
        if(result instanceof Milestone && rollUpPercentComplete && ((Milestone)result).getPercentComplete() == 0)
        {
          if (get("PTC.IS_OVERRIDE") != null && get("PTC.IS_OVERRIDE").equals("0"))
          {
            rollUpPercentComplete = false;
          }
        }
        config.setRollUpPercentComplete(rollUpPercentComplete);
        config.setRollUpWork(isRollUpWork());
      }
      config.setRollUpFinishDate(isRollUpFinishDate());
      config.setRollUpCost(isRollUpCost());

      if(Constants.SAVE_VERBOSE)
      {
        if(config.isRollUpStatus())
        {
          printRollUp("PTC.STATUS");
        }
        if(config.isRollUpPercentComplete())
        {
          printRollUp("PercentWorkComplete");
        }
        if(config.isRollUpFinishDate())
        {
          printRollUp("Finish");
        }
        if(config.isRollUpWork())
        {
          printRollUp("Work");
          printRollUp("ActualWork");
        }
        if(config.isRollUpCost())
        {
          printRollUp("Cost");
          printRollUp("ActualCost");
        }
      }
    }

    return result;
  }

  protected final WfExecutionObject updateWfExecutionObject(WfExecutionObject object) throws WTException
  {
    // Proxies keep their own start; their duration is taken from the execution service instead of
    // the MSP dates.
    boolean isProxy = (object instanceof ProjectProxy);
    if(isProxy)
    {
      // skip dates
    }
    else
    {
      object = updateTimeToStart(object);
    }

    String priority = get("Priority");
    if(priority != null)
    {
      // Priority is written only when the field is present, parsed from its text as a long.
      long value = Long.parseLong(priority);
      if(Constants.SAVE_VERBOSE)
      {
        printUpdate("Priority", new Long(value));
      }
      object.setPriority(value);
    }
    else if(Constants.SAVE_VERBOSE)
    {
      printNoUpdate("Priority");
    }

    TimeToElapse duration;
    // The duration is stored on the workflow template, which is saved right here, apart from the
    // object itself.
    WfTemplateObject template = (WfTemplateObject) object.getTemplate().getObject();
    if(isProxy)
    {
      duration = ProjExecHelper.service.getDuration((ExecutionObject)object);
    }
    else
    {
      duration = getAlignedDuration();
    }
    if(Constants.SAVE_VERBOSE)
    {
      printUpdate("Duration", duration);
    }
    template.setDuration(duration);
    template = (WfTemplateObject)PersistenceHelper.manager.save(template);

    return object;
  }

  protected WfExecutionObject updateTimeToStart(WfExecutionObject object)
  {
    Timestamp start = getAlignedTimeToStart();
    if(Constants.SAVE_VERBOSE)
    {
      printUpdate("Start", start);
    }
    object.setTimeToStart(start);
    if(Constants.SAVE_VERBOSE && isStartComputed())
    {
      printRollUp("Start");
    }

    // The event configuration records the same isStartComputed test that chose the start in
    // getTimeToStart.
    object.getEventConfiguration().setStartComputed(isStartComputed());
    return object;
  }

  protected ExecutionObject updateName(ExecutionObject object) throws WTException
  {
    if(Constants.SAVE_VERBOSE)
    {
      printUpdate(getNameElement(), getName());
    }
    object.setName(getName());
    return object;
  }

  protected ExecutionObject updateWork(ExecutionObject object) throws WTException
  {
    Work totalWork = null;
    Work actualWork = null;

    Long percent = getPercentWorkComplete();

    boolean skipWork = false;
    // A plan that rolls up neither work nor percent complete keeps its percent, total and
    // performed work; only the start and end logic below still runs.
    if(object instanceof ProjectPlan)
    {
      if(!object.getConfiguration().isRollUpWork() && !object.getConfiguration().isRollUpPercentComplete())
      {
        if(Constants.SAVE_VERBOSE)
        {
          System.out.println(" updateWork - Percent done overridden");
        }
        skipWork = true;
      }
    }
    if(!skipWork)
    {
      if(isTrackCostsMode())
      {
        totalWork = getWork();
        actualWork = getActualWork();
      }
      else
      {
        // Without tracking, total work is working days times the default hours per day, and actual
        // work scales that by percent, e.g. 10 total hours at 40 percent gives 4 hours; dividing
        // by 100.0 avoids integer truncation.
        double workingDays = getWorkingDays();

        totalWork = new Work(workingDays * ProjResourceHelper.DEFAULT_HOURS_PER_DAY);
        if(percent != null)
        {
          double actualHours = totalWork.doubleValue() * (percent.intValue() / 100.0);
          actualWork = new Work(actualHours);
        }
      }

      // Milestones without work get one hour of work.
      if(object instanceof Milestone && totalWork != null && totalWork.doubleValue() == 0.0)
      {
        // The one-hour total is rescaled by percent, e.g. 50 percent gives 0.5 hours; at 0 percent
        // the earlier actual work is kept.
        totalWork = new Work(1.0d);
        if(percent != null && percent.intValue() > 0)
        {
          actualWork = new Work(totalWork.doubleValue() * (percent.intValue() / 100.0));
        }
      }

      if(Constants.SAVE_VERBOSE)
      {
        printUpdate("PercentWorkComplete", percent);
      }
      if(percent != null)
      {
        object.setPercentComplete(percent.intValue());
      }
      if(Constants.SAVE_VERBOSE)
      {
        printUpdate("Work", totalWork);
      }
      object.setTotalWork(totalWork);
      if(Constants.SAVE_VERBOSE)
      {
        printUpdate("ActualWork", actualWork);
      }
      object.setPerformedWork(actualWork);
    }

    // An actual start is written when ActualStart exists, or in manual mode once any progress is
    // reported; the aligned ActualStart is preferred, else the aligned planned start.
    if((isManualExecutionMode() && percent != null && percent.intValue() > 0) || get("ActualStart") != null)
    {
      Timestamp started = parseXSDDateTime(get("ActualStart"));
      if(started != null)
      {
        started = alignTime(started, isStartAtEndOfDay());
      }
      if(started == null)
      {
        started = getAlignedTimeToStart();
      }
      if(Constants.SAVE_VERBOSE)
      {
        printUpdate("ActualStart", started);
      }
      // In append mode a plan that already started earlier keeps its earlier start; an MPPPlan
      // writing to a SummaryActivity never sets the start.
      if(object instanceof ProjectPlan && ImportMode.APPEND.equals(getImportInfo().getImportMode()) && object.getStartTime() != null &&
         object.getStartTime().before(started))
      {
        if(Constants.SAVE_VERBOSE)
        {
          System.out.println("not setting actual start for plan");
          System.out.println("   MSP start: " + started);
          System.out.println("   PJL start: " + object.getStartTime());
        }
      }
      else if(!(this instanceof MPPPlan && object instanceof SummaryActivity))
      {
        object.setStartTime(started);
      }
    }
    // In manual mode, exactly 100 percent sets the end time from ActualFinish aligned to the end
    // of the day, else from the estimated finish; any lower or missing percent clears an existing
    // end time.
    if(isManualExecutionMode())
    {
      if(percent != null && percent.intValue() == 100)
      {
        Timestamp finished = parseXSDDateTime(get("ActualFinish"));
        if(finished != null)
        {
          finished = alignTime(finished, true);
        }
        if(finished == null)
        {
          finished = getAlignedEstimatedFinishDate();
        }
        if(Constants.SAVE_VERBOSE)
        {
          printUpdate("ActualFinish", finished);
        }
        object.setEndTime(finished);
      }
      else
      {
        if(object.getEndTime() != null)
        {
          object.setEndTime(null);
        }
      }
    }
    return object;
  }

  protected ExecutionObject updateCost(ExecutionObject object) throws WTException
  {
    Currency cost;
    Currency actualCost;

    // Tracking mode copies the MSP cost fields; otherwise costs come from the resource service,
    // with actual cost measured at the current date.
    if(isTrackCostsMode())
    {
      cost = getCost();
      actualCost = getActualCost();
    }
    else
    {
      cost = ProjResourceHelper.service.getTotalCost(object);
      actualCost = ProjResourceHelper.service.getCurrentCost(object, getCurrentDate());
    }

    if(Constants.SAVE_VERBOSE)
    {
      printUpdate("Cost", cost);
    }
    object.setTotalWorkCost(cost);
    if(Constants.SAVE_VERBOSE)
    {
      printUpdate("ActualCost", actualCost);
    }
    object.setCurrentWorkCost(actualCost);
    return object;
  }

  protected final void printNoUpdate(String name, ProjectState state)
  {
    super.printNoUpdate(name, "exec state: " + state);
  }

  protected final WTUser getUser(String fullName, String email) throws WTException
  {
    // Plan person resources are tried before the Utils lookup by name and email.
    WTUser user = getUserFromFullName(fullName);
    if(user != null)
    {
      return user;
    }
    return Utils.getUser(fullName, email);
  }

  protected final WTUser getUser(String fullName) throws WTException
  {
    WTUser user = getUserFromFullName(fullName);
    if(user != null)
    {
      return user;
    }
    return Utils.getUser(fullName);
  }

  protected final WTUser getUserFromFullName(String fullName) throws WTException
  {
    if(fullName == null)
    {
      return null;
    }

    // A person resource named after the full name is tried first, then the one registered under
    // the placeholder email built from that name; a resource without a principal reference moves
    // on to the next lookup.
    PersonResource person = Utils.getPersonResource(getProjectPlan(), fullName);
    if(person != null)
    {
      WTPrincipalReference pr = person.getPrincipalRef();
      if(pr != null)
      {
        return (WTUser)pr.getPrincipal();
      }
    }

    String placeholderEmail = Utils.getPlaceHolderUserEmail(fullName);
    PersonResource placeholder = Utils.getPersonResource(getProjectPlan(), placeholderEmail);
    if(placeholder != null)
    {
      WTPrincipalReference pr = placeholder.getPrincipalRef();
      if(pr != null)
      {
        return (WTUser)pr.getPrincipal();
      }
    }
    return null;
  }

  protected final Timestamp parseXSDDateTime(String element)
  {
    if(element == null)
    {
      return null;
    }
    // MSP dates are interpreted in the import's time zone, and null input stays null.
    return Utils.parseXSDDateTime(element, getImportInfo().getTimeZone());
  }

  protected final Timestamp alignTime(Timestamp value, boolean endOfDay, boolean deadline)
  {
    // Null passes through so optional dates can be aligned without checks at the call site.
    if(value == null)
    {
      return null;
    }
    return Utils.alignTime(value, getImportInfo().getTimeZone(), endOfDay, deadline);
  }

  protected final Timestamp alignTime(Timestamp value, boolean endOfDay)
  {
    return alignTime(value, endOfDay, false);
  }

  protected final WTUser getUserFromTeam(String fullName) throws WTException
  {
    if(fullName == null)
    {
      return null;
    }
    // Linear scan of the container team; full names must match exactly, case included, and the
    // first match wins.
    Enumeration teamMembers = getPlan().getContainerTeamMembers().elements();
    WTUser user = null;
    while(teamMembers.hasMoreElements())
    {
      user = (WTUser)teamMembers.nextElement();
      String teamMemberName = user.getFullName();
      if(fullName.equals(teamMemberName))
      {
        return user;
      }
    }

    return null;
  }
}
