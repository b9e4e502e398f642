package wt.projmgmt.execution;

import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.IconProperties;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.SupportedAPI;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.IOException;
import java.io.ObjectInput;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Vector;

import wt.admin.AdministrativeDomainHelper;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.index.IndexerSet;
import wt.inf.container.WTContainerRef;
import wt.inf.team.ContainerTeam;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.ownership.OwnershipHelper;
import wt.pom.Transaction;
import wt.project.Role;
import wt.projmgmt.ProjMgmtServerHelper;
import wt.projmgmt.admin.Project2;
import wt.projmgmt.admin.ProjectCategory;
import wt.projmgmt.admin.ProjectHealthStatus;
import wt.projmgmt.admin.ProjectPhase;
import wt.projmgmt.admin.ProjectRiskValue;
import wt.projmgmt.admin.ProjectState;
import wt.projmgmt.definer.ProjectPlanTemplate;
import wt.projmgmt.monitor.MonitorInfo;
import wt.projmgmt.monitor.ProjMonitorHelper;
import wt.projmgmt.monitor.ProjMonitorServerHelper;
import wt.projmgmt.monitor.ProjectEventType;
import wt.projmgmt.monitor.ProjectNotification;
import wt.projmgmt.monitor.SchedulerHelper;
import wt.projmgmt.msproject.Utils;
import wt.projmgmt.resource.Currency;
import wt.projmgmt.resource.ResourceHolder;
import wt.projmgmt.resource.Work;
import wt.projmgmt.util.CalendarHelper;
import wt.session.SessionHelper;
import wt.util.EnumeratorVector;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.workflow.definer.ProcessDataInfo;
import wt.workflow.definer.TimeToElapse;
import wt.workflow.definer.WfTemplateObject;
import wt.workflow.definer.WfVariableInfo;
import wt.workflow.engine.ProcessData;
import wt.workflow.engine.WfActivity;
import wt.workflow.engine.WfConnector;
import wt.workflow.engine.WfConnectorAction;
import wt.workflow.engine.WfEngineHelper;
import wt.workflow.engine.WfEventConfiguration;
import wt.workflow.engine.WfExecutionObject;
import wt.workflow.engine.WfNode;
import wt.workflow.engine.WfProcess;
import wt.workflow.engine.WfState;
import wt.workflow.engine.WfTransition;

/**
 * <p>Workflow process that drives the execution of a project.</p>
 * 
 * <p>Normally a project plan will be attached directly to a project using {@link #newProjectPlan(Project2)}.
 * {@link #newProjectPlan(WTContainerRef)} does not associate the plan with a project.
 * </p>
 *
 * <H1>Attribute Management</H1>
 *
 * <p>
 * When the plan is associated with a {@link Project2}, the following attributes are taken from the project:
 * <ul>
 * <li> {@link #getProject}</li>
 * <li> {@link #getPhase()}</li>
 * <li> {@link #getScope()}</li>
 * </ul>
 * </p>
 */


@GenAsPersistable(
	superClass=WfProcess.class,
	interfaces={ExecutionObject.class,ResourceHolder.class},
	versions=5965534347884278877L,
	foreignKeys={				
		@GeneratedForeignKey	(name="ProjectPlanLink",
								myRoleIsRoleA=false,
								foreignKeyRole=@ForeignKeyRole(name="project",type=Project2.class),
								myRole=@MyRole(name="plan"))
	},
	tableProperties=@TableProperties(	compositeIndex1="projectReference.key.id"),
	iconProperties=@IconProperties(standardIcon="wtcore/images/projplan.gif",openIcon="wtcore/images/projplan.gif"),
	properties={
		@GeneratedProperty(	name="managerRef" , 
							type=WTPrincipalReference.class, 
							javaDoc="Reference to a group or a user that acts as project managers.  If the project plan is associated with a Project2 object this attribute is ignored, otherwise it is initialized as the user that created the project plan.  @see wt.org.WTPrincipalReference @see wt.projmgmt.admin.Project2"
			
		),
		@GeneratedProperty(	name="phase" , 
							type=ProjectPhase.class, 
							supportedAPI=SupportedAPI.PUBLIC, 
							javaDoc="Description of project's stage in its execution.  If the project plan is associated with a Project2 object this attribute is ignored, otherwise it can be set and retrieved using the attribute's accessors.  @see wt.projmgmt.admin.ProjectPhase @see wt.projmgmt.admin.Project2"
		),

		@GeneratedProperty( name="scope" , 
							type=String.class, 
							supportedAPI=SupportedAPI.PUBLIC, 
							javaDoc="Description of project's scope.  If the project plan is associated with a Project2 object this attribute is ignored, otherwise it can be set and retrieved using the attribute's accessors.  @see wt.projmgmt.admin.Project2",
			                constraints=@PropertyConstraints(upperLimit=4000)
		)

	}		
)
public class ProjectPlan extends _ProjectPlan
{

	static final long serialVersionUID =1;

	private static final boolean	USE_QUEUE;
	private static final boolean	VERBOSE;
	private static final boolean DELETE_QUEUE_WHEN_CLOSING;
	protected Timestamp estimatedFinish = null;



	protected QueryResult predecessors = null;
	protected QueryResult successors = null;
	protected TimeToElapse duration = null;
	protected QueryResult containedNodes = null;
	protected Double totalCost = null;
	protected Double currentCost = null;



	// The flags are read once per JVM. Changing the properties takes effect only after a restart.
	// Any failure here leaves the class unusable.
	static
	{
		try
		{
			WTProperties	props = WTProperties.getLocalProperties();
			// Off by default; when on, traces are written to standard output.
			VERBOSE = props.getProperty("wt.projmgmt.execution.verbose", false);
			// On by default. When off, changeState refreshes the plan after propagating the new
			// state.
			USE_QUEUE = props.getProperty("wt.projmgmt.useQueue", true);
			DELETE_QUEUE_WHEN_CLOSING = props.getProperty("wt.workflow.engine.deleteQueueWhenClosing",false);
		}
		catch (Throwable t)
		{
			System.err.println("Error initializing "+ProjectPlan.class.getName());
			t.printStackTrace(System.err);
			throw new ExceptionInInitializerError(t);
		}
	}
	public ProjectPlan()
	{
	}

	/**
	 * Return the phase of the project associated with the project plan.
	 * The phase is only stored in this class if the project plan is not
	 * associated with a project.
	 */
	@Override
	public ProjectPhase getPhase()
	{
		Project2	project = getProject();
		if (project != null)
			return project.getPhase();
		return phase;
	}

	/**
	 * Return the scope of the project associated with the project plan.
	 * The scope is only stored in this class if the project plan is not
	 * associated with a project.
	 */
	@Override
	public String getScope()
	{
		Project2	project = getProject();
		if (project != null)
			return project.getScope();
		return scope;
	}

	/**
	 * Return the project associated with the project plan.
	 */
	@Override
	public Project2	getProject()
	{
		if (projectReference == null)
			return null;
		// The conversion uses only the key. A reference with a null key yields null, so this
		// returns null rather than failing.
		WTContainerRef wRef = getContainerRef(projectReference);
		if (wRef == null)
			return null;
		// The cast assumes the referenced container is a Project2. Any other container type throws
		// ClassCastException here.
		return (Project2)wRef.getObject();
	}

	@Override
	public void setProject(Project2 project)
		throws WTPropertyVetoException, WTException
	{
		// A null project clears the link. Any other project is always stored as a WTContainerRef.
		setProjectReference((project == null) ? (WTContainerRef)null : WTContainerRef.newWTContainerRef(project));
	}

	@Override
	public ObjectReference getProjectReference()
	{
		/*
		 * Normalize reference to a WTContainerRef
		 */
		if ((projectReference != null) && !(projectReference instanceof WTContainerRef))
			projectReference = getContainerRef(projectReference);
		return projectReference;
	}

	/**
	 * @param projectRef WTContainerRef for project.
	 */
	@Override
	public void setProjectReference(ObjectReference projectRef)
		throws WTPropertyVetoException
	{
		// Validation runs on the reference as passed, before it is converted to a WTContainerRef.
		projectReferenceValidate(projectRef);
		/*
		 * Project references are stored as WTContainerRefs
		 */
		if ((projectRef != null) && !(projectRef instanceof WTContainerRef))
		{
			projectReference = getContainerRef(projectRef);
			return;
		}
		projectReference = projectRef;
	}

	/*****************************************************************
	 * Workflow overrides
	 *****************************************************************/

	@Override
	public WfExecutionObject changeState(WfTransition transition)
		throws WTException
	{
		return changeState(transition, false);
	}



	/**
	 * Do a workflow state transition on the plan.  If the plan's configuration does not allow
	 * state changes, the plan is returned unchanged.
	 * <p>A START transition on a cancelled plan resumes the plan and restarts it at its
	 * start time, or at the current time if no start time is set.
	 * </p>
	 * <p>Start and end times are aligned to the owner's working time.
	 * </p>
	 *
	 * @return The updated project plan.
	 */

	@Override
	public WfExecutionObject changeState(WfTransition transition, boolean wait)
		throws WTException
	{
		if (VERBOSE)
		{
			System.out.println("=> ProjectPlan.changeState: " + getName()
				+ ", allow state change = " + getConfiguration().isAllowStateChange()
				+ ", transition = " + transition
				+ ", immediate = " + wait
			);
		}

		if (!getConfiguration().isAllowStateChange())
		{
			if (VERBOSE)
				System.out.println("   ProjectPlan.changeState - OUT: no state change allowed");
			return this;
		}

		ProjectState	priorState = getExecutionState();
		Transaction	trx = new Transaction();
		try
		{
			trx.start();
			// The lock is taken before the owner is read and before any state change, so the
			// owner, transition and date realignment all act on the locked copy rather than on
			// this instance.
			ProjectPlan		wfProcess = (ProjectPlan)ProjMgmtServerHelper.lock(this);
			WTUser		owner = (WTUser)OwnershipHelper.getOwner(wfProcess);
			boolean		didSave = false;

			/*
			 * Starting a cancelled plan: reactivate it via resume.
			 */
			if (transition.equals(WfTransition.START)
				&& getExecutionState().equals(ProjectState.CANCELLED))
			{
				/*
				 * Plan is cancelled. Mark it suspended so it can be resumed.
				 */
				wfProcess.setState(WfState.OPEN_NOT_RUNNING_SUSPENDED_INTERMITTED);
				ProjectPlan	updStartPlan = (ProjectPlan)PersistenceHelper.manager.save(wfProcess);
				/*
				 * Reset plan to RUNNING!
				 */
				ProjectPlan	updPlan = (ProjectPlan)super.changeState(WfTransition.RESUME, wait);

				Timestamp		startDate = updPlan.getStartTime();
				// With no recorded start, the plan is rescheduled from now, aligned to the owner's
				// working time. Passing false aligns it as a start time; the end time below passes
				// true.
				if (startDate == null)
					startDate = Utils.alignTime(new Timestamp(System.currentTimeMillis()), owner, false);

				/*
				 * Reschedule the plan from the start date
				 */
				wfProcess = (ProjectPlan)SchedulerHelper.changeStart(updPlan, startDate);
			}
			else
			{
				wfProcess = (ProjectPlan)super.changeState(transition, wait);
			}
			/*
			 * Adjust changed dates as appropriate
			 */
			if (transition.equals(WfTransition.START))
			{
				wfProcess.setStartTime(Utils.alignTime(wfProcess.getStartTime(), owner, false));
				didSave = true;
			}

			/*
			 * Don't realign the end time when completing a cancelled plan.
			 */
			if (wfProcess.getEndTime() != null
				&& (
					(!transition.equals(WfTransition.COMPLETE))
					|| (!priorState.equals(ProjectState.CANCELLED))
				)
			)
			{
				wfProcess.setEndTime(Utils.alignTime(wfProcess.getEndTime(), owner, true));
				didSave = true;
			}

			// The plan is locked again because wfProcess may now be a different instance, returned
			// by the superclass or the scheduler, than the one locked at the start.
			wfProcess = (ProjectPlan)ProjMgmtServerHelper.lock(wfProcess);

			/*
			 * Save any modified attributes
			 */
			if (didSave)
				wfProcess = (ProjectPlan)PersistenceHelper.manager.save(wfProcess);

			// This receives the state from before the transition so monitors can compare old and
			// new. priorState was read before the lock and before any change.
			ProjMonitorServerHelper.service.propagateNewState(wfProcess, priorState);
			// With queueing off, propagation may already have updated the stored plan, so a
			// refresh keeps later steps from working on a stale copy.
			if (!USE_QUEUE)
				wfProcess = (ProjectPlan)PersistenceHelper.manager.refresh(wfProcess);
			if (transition.equals(WfTransition.START))
			{
				// Default subscriptions and the deadline are set up only on START, after the start
				// time is aligned and saved, so the deadline is queued against the final dates.
				wfProcess = (ProjectPlan)ProjectNotification.createDefaultSubscriptions(wfProcess);
				ProjMonitorServerHelper.service.queueDeadline(wfProcess);
			}
			else
			{
				if (transition.equals(WfTransition.TERMINATE)
					|| transition.equals(WfTransition.ABORT))
				{
					// On TERMINATE or ABORT, null is passed for the change and finish-date
					// propagation so that dependants are recalculated without this plan's values.
					ProjMonitorServerHelper.service.propagateChange(wfProcess, null);
					SchedulerHelper.propagateFinishDate(wfProcess, null);
				}
				else
				{
					if (transition.equals(WfTransition.COMPLETE))
					{
						// If the completed plan's percent complete is not 100%, 
						// automatically update it to 100%
						if (wfProcess.getPercentComplete() != 100)
						{
							// The snapshot is taken before percent complete and work change, so
							// the PERCENT_CHANGE event carries the old values.
							MonitorInfo mInfo = MonitorInfo.newMonitorInfo(wfProcess);
							wfProcess.setPercentComplete(100);
							wfProcess.setPerformedWork(wfProcess.getTotalWork());
							// No rollup of percent complete once the plan is completed; it has already been set to 100.
							wfProcess.getConfiguration().setRollUpPercentComplete(false); 
							wfProcess = (ProjectPlan)PersistenceHelper.manager.save(wfProcess);
							ProjMgmtServerHelper.service.processProjMgmtEvent(ProjectEventType.PERCENT_CHANGE, wfProcess, mInfo);

						}
					}
				}
			}
			/*
			 * Send notice of transition to any objects that
			 * requested an activity view
			 */
			QueryResult qr = ProjExecHelper.service.getRequesters(wfProcess);
			// Every proxy that requested a view of the plan gets the same transition, inside the
			// same transaction, so a failure in one rolls back the whole state change.
			while (qr.hasMoreElements())
			{
				ProjectProxy	proxy = (ProjectProxy)qr.nextElement();
				if (VERBOSE)
					System.out.println("   requester = " + getOid(proxy));
				proxy.receiveEvent(transition);
			}

			ProjMgmtServerHelper.service.processProjMgmtEvent(ProjectEventType.STATE_CHANGE, wfProcess, priorState);

			// Setting trx to null after the commit keeps the finally block from rolling back. Any
			// exception before this point, including a runtime one, rolls everything back.
			trx.commit();
			trx = null;

			if (VERBOSE)
				System.out.println("   ProjectPlan.changeState - OUT: " + wfProcess.getExecutionState());

			return wfProcess;
		}
		catch (WTPropertyVetoException wtpve)
		{
			// A veto from any setter above is wrapped so callers only deal with WTException. The
			// rollback still runs in finally.
			throw new WTException(wtpve);
		}
		finally
		{
			if (trx != null)
				trx.rollback();

		}
	}

	public WfTemplateObject	createTemplateObject()
		throws WTException
	{
		// The template is created in the same container as the plan, so a plan that has no
		// container cannot produce one.
		WTContainerRef	container = getContainerReference();
		if (container == null)
			throw new WTRuntimeException("Null container reference for "+getName());
		ProjectPlanTemplate	tpl = ProjectPlanTemplate.newProjectPlanTemplate(container);
		tpl.setName(getName());

		WfVariableInfo	selfVar = WfVariableInfo.newWfVariableInfo();
		// The name "self" must match the variable that getContext fills in and that
		// setInitialAttributes declares.
		selfVar.setName("self");
		selfVar.setTypeName(ObjectReference.class.getName());

		ProcessDataInfo	sig = ProcessDataInfo.newProcessDataInfo();
		sig.addVariableInfo(selfVar);
		tpl.setContextSignature(sig);
		tpl.setEventConfiguration(getPlan().getEventConfiguration());
		return tpl;
	}


	@Override
	public ProcessData	getContext()
	{
		try
		{
			// The data is rebuilt on every call from the helper's signature and is not stored, so
			// changes to the returned object are not kept.
			ProcessData	processData = ProcessData.newProcessData(ProjExecHelper.getVariableSignature());
			processData.setValue("self", ObjectReference.newObjectReference(this));
			return processData;
		}
		catch (WTException wte)
		{
			throw new WTRuntimeException(wte);
		}
	}

	public Enumeration getManagers()
	throws WTException
	{
		if (VERBOSE)
			System.out.println("=> getManagers: " + getName());

		EnumeratorVector	managers = new EnumeratorVector();
		WTGroup			managerGroup = null;
		Project2			project = getProject();
		if (VERBOSE)
			System.out.println("   project = " + project);
		// When a project is linked, its administrators are the managers and managerRef is ignored,
		// as the property's documentation states.
		if (project != null)
		{
			managerGroup = project.getAdministrators();
		}
		else
		{
			if (managerRef != null)
			{
				Persistable		manager = managerRef.getObject();
				if (manager != null)
				{
					// A single user as manager is returned on its own. Any other principal is
					// assumed to be a group, and the cast fails otherwise.
					if (manager instanceof WTUser)
					{
						managers.addElement(manager);
						return managers;
					}
					managerGroup = (WTGroup)manager;
				}
			}
		}
		if (VERBOSE)
			System.out.println("   managerGroup = " + getOid(managerGroup));
		if (managerGroup != null)
		{
			// Only direct members are returned, each inflated. Nested groups come back as they are
			// and would fail the WTUser cast.
			Enumeration	mems = managerGroup.members();
			while (mems.hasMoreElements())
			{
				WTUser	user = (WTUser)mems.nextElement();
				managers.add((WTUser)OrganizationServicesHelper.manager.inflate(user));
			}
		}
		if (VERBOSE)
			System.out.println("   getManagers - OUT");
		return managers;
	}
	/**
		 * Create a project plan for a project with default attributes.
		 *
		 * @param project A persistable Project2 object.
		 *
		 * @return A new ProjectPlan object.  It is not yet stored in the database.
		 *
		 * @exception wt.util.WTException Produces errors.
		 */

	public static ProjectPlan newProjectPlan(Project2 project)
		throws WTException
	{
		ProjectPlan	plan = new ProjectPlan();  // persistable object constructor
		plan.initialize(project);  //  Personalize data
		return plan;
	}

	/* 
	 *  Personalize methods
		*/
	protected void initialize(Project2 project)
		throws WTException
	{
		// The project itself is the workflow container, and the project reference is set from it
		// as well.
		super.initialize(WTContainerRef.newWTContainerRef(project));  // workflow initializer
		setInitialAttributes(ObjectReference.newObjectReference(project));
	}
	/**
		 * Create a project plan in a container with default attributes.  The plan is not associated with a project.
		 *
		 * @param aWTContainerRef A reference to the container.
		 *
		 * @return A new ProjectPlan object.  It is not yet stored in the database.
		 *
		 * @exception wt.util.WTException Produces errors.
		 */

	public static ProjectPlan newProjectPlan(WTContainerRef aWTContainerRef)
		throws WTException
	{
		ProjectPlan	plan = new ProjectPlan();  // persistable object constructor
		plan.initialize(aWTContainerRef);  //  Personalize data
		return plan;
	}

	/* 
	 *  Personalize methods
		*/
	@Override
	protected void initialize(WTContainerRef aWTContainerRef)
		throws WTException
	{
		super.initialize(aWTContainerRef);  // workflow initializer
		setInitialAttributes(null);
	}
	/**
		 * readable representation
		 */
	@Override
	public String toString()
	{
		return "PROJECT PLAN: " + getName();
	}

	@Override
	public ExecutionObject changeState(ProjectState target)
		throws WTException
	{
		// If the helper finds no transition from the current state to the target, the plan is
		// returned unchanged, without an error.
		WfTransition	transition = ProjExecHelper.getWfTransition(getExecutionState(), target);
		if (transition == null)
			return this;
		return (ProjectPlan)changeState(transition, false);
	}

	@Override
	public QueryResult getContainedNodes()
	{
		if (containedNodes == null)
			return null;
		// The result is rewound before it is returned, so every caller iterates from the first
		// element. The same holds for predecessors and successors.
		return containedNodes.reset();
	}

	@Override
	public Double getCurrentCost()
	{
		return currentCost;
	} /**
		* Absolute deadline date for this plan.
	 */
	@Override
	public Timestamp getDeadline()
	{
		return super.getDeadline();
	}
	@Override
	public boolean isReassigned()
	{
		return configuration.isReassigned();
	}
	/**
		* Description of the object.
	 */
	@Override
	public String getDescription()
	{
		return super.getDescription();
	}

	/**
		* Planned finish date for this plan, for display.
	 */
	@Override
	public Timestamp getEstimatedFinishDateForDisplay()
	{
		return Utils.getPlannedFinish(this);
	}
	@Override
	public TimeToElapse	getDuration()
	throws WTException
	{
		return duration;
	}

	/**
		* Date and time when the project was finished.
	 */
	@Override
	public Timestamp getEndTime()
	{
		return super.getEndTime();
	}

	/**
		* Actual finish date of the project, for display.
	 */
	@Override
	public Timestamp getEndTimeForDisplay()
	{
		return Utils.getActualFinish(this);
	}

	@Override
	public Timestamp getEstimatedFinish()
	{
		return estimatedFinish;
	}
	/**
		* Maps the workflow state of the plan to a project execution state.
	 */
	@Override
	public ProjectState getExecutionState()
	{
		// Every WfState must be mapped here. Any state that is not listed, such as other suspended
		// or closed variants, throws at runtime.
		WfState state = super.getState();
		// A disabled suspended plan reads as DEFINED, not SUSPENDED, so it does not round-trip
		// through setExecutionState.
		if (state.equals(WfState.OPEN_NOT_RUNNING_NOT_STARTED)
			|| state.equals(WfState.OPEN_NOT_RUNNING_SUSPENDED_DISABLED)
		)
		{
			return ProjectState.DEFINED;
		}
		else if (state.equals(WfState.CLOSED_COMPLETED_EXECUTED)
			|| state.equals(WfState.CLOSED_COMPLETED_NOT_EXECUTED))
		{
			return ProjectState.COMPLETED;
		}
		else if (state.equals(WfState.OPEN_RUNNING))
		{
			return ProjectState.RUNNING;
		}
		else if (state.equals(WfState.OPEN_NOT_RUNNING_SUSPENDED_INTERMITTED))
		{
			return ProjectState.SUSPENDED;
		}
		else if (state.equals(WfState.CLOSED_TERMINATED)
			|| state.equals(WfState.CLOSED_ABORTED))
		{
			return ProjectState.CANCELLED;
		}
		throw new WTRuntimeException("State not handled: " + state);
	}
	@Override
	public Timestamp	getFinishDate(TimeToElapse ttl)
	throws WTException
	{
		Timestamp	startTime = getStartTime();
		if (startTime == null)
		{
			// An unstarted plan falls back to its scheduled start. If neither is set, no finish
			// date can be computed.
			startTime = getTimeToStart();
			if (startTime == null)
				return null;
		}
		// A null or zero duration means the plan finishes at its start, for example a
		// milestone-like plan.
		if (ttl == null || ttl.getTimeToElapse() == 0L)
			return startTime;

		return CalendarHelper.calculateFinish(this, startTime, ttl);
	}

	/**
	 * The name of the Project Plan.
	 */
	@Override
	public String getName()
	{
		return super.getName();
	}


	/**
	* Actual start date for this plan, for display.
	 */
	@Override
	public Timestamp getStartTimeForDisplay()
	{
		return Utils.getActualStart(this, null);
	}

	/**
	 * Returns self
	 * @return this plan
	 */
	@Override
	public ProjectPlan getPlan()
	throws WTException
	{
		return this;
	}

	@Override
	public Timestamp getPlannedStartForDisplay()
	{
		return Utils.getPlannedStart((ExecutionObject)this);
	}
	@Override
	public QueryResult getPredecessors()
	{
		if (predecessors == null)
			return null;
		return predecessors.reset();
	}
	/**
		* Start date for this plan.
	 */
	@Override
	public Timestamp getStartTime()
	{
		return super.getStartTime();
	}

	@Override
	public QueryResult getSuccessors()
	{
		if (successors == null)
			return null;
		return successors.reset();
	}
	@Override
	public WfTemplateObject	getTemplateObject()
	throws WTException
	{
		return (WfTemplateObject)getTemplate().getObject();
	}

	@Override
	public Double getTotalCost()
	{
		return totalCost;
	}
	@Override
	public void setContainedNodes(QueryResult containedNodes)
	{
		this.containedNodes = containedNodes;
	}
	@Override
	public void setCurrentCost(Double currentCost)
	{
		this.currentCost = currentCost;
	}

	@Override
	public void setDeadline(Timestamp deadline)
	{
		super.setDeadline(deadline);
	}
	/**
		* Description of the object.
	 */
	@Override
	public void setDescription(String description)
	{
		super.setDescription(description);
	}

	@Override
	public void setDuration(TimeToElapse duration)
	{
		this.duration = duration;
	}
	@Override
	public void setEndTime(Timestamp endTime)
	{
		super.setEndTime(endTime);
	}
	@Override
	public void setEstimatedFinish(Timestamp estimatedFinish)
	{
		this.estimatedFinish = estimatedFinish;
	}
	@Override
	public void setExecutionState(ProjectState executionState)
	{
		// A null state throws NullPointerException here, before the mapping is reached.
		if (executionState.equals(ProjectState.DEFINED))
			setState(WfState.OPEN_NOT_RUNNING_NOT_STARTED);
		else if (executionState.equals(ProjectState.COMPLETED))
			setState(WfState.CLOSED_COMPLETED_EXECUTED);
		else if (executionState.equals(ProjectState.RUNNING))
			setState(WfState.OPEN_RUNNING);
		else if (executionState.equals(ProjectState.SUSPENDED))
			setState(WfState.OPEN_NOT_RUNNING_SUSPENDED_INTERMITTED);
		else if (executionState.equals(ProjectState.CANCELLED))
			setState(WfState.CLOSED_TERMINATED);
		else
			throw new WTRuntimeException("State not handled: " + executionState);
	}
	/**
		* The name of the Project Plan.
	 */
	@Override
	public void setName(String planName)
	{
		super.setName(planName);
	}
	@Override
	public void setPredecessors(QueryResult predecessors)
	{
		this.predecessors = predecessors;
	}
	@Override
	public void setReassigned(boolean reassigned)
	{
		configuration.setReassigned(reassigned);
	}
	@Override
	public void setStartTime(Timestamp startTime)
	{
		super.setStartTime(startTime);
	}
	@Override
	public void setSuccessors(QueryResult successors)
	{
		this.successors = successors;
	}
	@Override
	public void setTotalCost(Double totalCost)
	{
		this.totalCost = totalCost;
	}
	// This is intentionally a no-op for plans; the deadline is changed only through setDeadline.
	@Override
	public void updateDeadline(Timestamp deadline)
	{
	}

	/**
	 * Deadline date for this plan, for display.
	 */
	@Override
	public Timestamp getDeadlineForDisplay()
	{
		return Utils.getDeadline(this);
	}

	@Override
	public int getDurationForDisplay()
	{
		return Utils.getDurationForDisplay(this);
	}

	/**
	 * Deserialize version 5965534347884278877L of this class.
	 */
	@Override
	boolean	readVersion5965534347884278877L(ObjectInput aObjectInput, long aOID, boolean isRandomAccess)
		throws IOException, ClassNotFoundException
	{
		// Random-access reads skip the superclass fields, so the read order below must match
		// exactly the order these fields were written for this version.
		if (!isRandomAccess)
			super_readExternal_ProjectPlan(aObjectInput);

		afterDeadline = (TimeToElapse) aObjectInput.readObject();
		beforeDeadline = (TimeToElapse) aObjectInput.readObject();
		configuration = (ExecutionConfiguration) aObjectInput.readObject();
		currentWorkCost = (Currency) aObjectInput.readObject();
		enabled = aObjectInput.readBoolean();
		estimatedFinishDate = (Timestamp) aObjectInput.readObject();
		// Enumerated values are stored as strings. If the stored string is not a full enumerated
		// form, it is read as a plain value of that type.
		String strHealthStatus = (String) aObjectInput.readObject();
		try
		{
			healthStatus = (ProjectHealthStatus) EnumeratedTypeUtil.toEnumeratedType(strHealthStatus);
		}
		catch (WTInvalidParameterException winvExc)
		{
			// Fall back to the plain value string
			healthStatus = ProjectHealthStatus.toProjectHealthStatus(strHealthStatus);
		}
	
		indexerSet = (IndexerSet) aObjectInput.readObject();
		inheritedDeadline = (Timestamp) aObjectInput.readObject();
		managerRef = (WTPrincipalReference) aObjectInput.readObject();
		percentComplete = aObjectInput.readInt();
		performedWork = (Work) aObjectInput.readObject();
		String strPhase = (String) aObjectInput.readObject();
		try
		{
			phase = (ProjectPhase) EnumeratedTypeUtil.toEnumeratedType(strPhase);
		}
		catch (WTInvalidParameterException winvExc)
		{
			// Fall back to the plain value string
			phase = ProjectPhase.toProjectPhase(strPhase);
		}
	
		String strProjectCategory = (String) aObjectInput.readObject();
		try
		{
			projectCategory = (ProjectCategory) EnumeratedTypeUtil.toEnumeratedType(strProjectCategory);
		}
		catch (WTInvalidParameterException winvExc)
		{
			// Fall back to the plain value string
			projectCategory = ProjectCategory.toProjectCategory(strProjectCategory);
		}
	
		projectReference = (ObjectReference) aObjectInput.readObject();
		riskDescription = (String) aObjectInput.readObject();
		String strRiskValue = (String) aObjectInput.readObject();
		try
		{
			riskValue = (ProjectRiskValue) EnumeratedTypeUtil.toEnumeratedType(strRiskValue);
		}
		catch (WTInvalidParameterException winvExc)
		{
			// Fall back to the plain value string
			riskValue = ProjectRiskValue.toProjectRiskValue(strRiskValue);
		}
	
		scope = (String) aObjectInput.readObject();
		statusDescription = (String) aObjectInput.readObject();
		totalWork = (Work) aObjectInput.readObject();
		totalWorkCost = (Currency) aObjectInput.readObject();
		return true;
	}

	@Override
	protected void resumeContainedActivities()
		throws WTException
	{
		if (VERBOSE)
			System.out.println("=> resumeContainedActivities: " + getName());
		Enumeration	nodes = getContainerNodes();
		while (nodes.hasMoreElements())
		{
			WfNode	node = (WfNode)nodes.nextElement();
			if (!(node instanceof WfExecutionObject))
				continue;
			WfExecutionObject	execObj = (WfExecutionObject)node;
			if (VERBOSE)
				System.out.println("      resuming: " + execObj.getName() + ", state = " + execObj.getState());
			// Only direct nodes are handled here. Summary activities recurse through their own
			// resumeContainedActivities.
			if (WfState.OPEN_NOT_RUNNING_SUSPENDED_INTERMITTED.equals(execObj.getState()))
			{
				/*
				 * Resume suspended top level objects.
				 */
				if (execObj instanceof WfActivity)
					((WfActivity)execObj).changeState(WfTransition.RESUME, false);
				else
					execObj.changeState(WfTransition.RESUME);
			}
			else if (WfState.OPEN_NOT_RUNNING_NOT_STARTED.equals(execObj.getState()))
			{
				/*
				 * Start nodes that are not started if their predecessors are complete.
				 */
				if (shouldStart((ProjectNode)execObj))
				{
					if (execObj instanceof WfActivity)
						((WfActivity)execObj).changeState(WfTransition.START, false);
					else
						execObj.changeState(WfTransition.START);
				}
			}
			else if (WfState.CLOSED_TERMINATED.equals(execObj.getState()))
			{
				// A cancelled summary is reopened directly rather than reset, so its children can
				// be handled one by one by the recursive call.
				if (execObj instanceof SummaryActivity)
				{
					if (shouldStart((ProjectNode)execObj))
					{
						execObj.setState(WfState.OPEN_RUNNING);
						((SummaryActivity)execObj).setEndTime(null);
						execObj = (WfExecutionObject)PersistenceHelper.manager.save(execObj);
						((SummaryActivity)execObj).resumeContainedActivities();
						
						// Roll up values of the summary activity.
						SummaryActivity summary = (SummaryActivity)ProjMonitorHelper.service.rollUpValues((SummaryActivity)execObj);
					}
					else
					{
						execObj.setState(WfState.OPEN_NOT_RUNNING_NOT_STARTED);
						// The saved copy is kept so the recursion works on the persisted summary.
						execObj = (WfExecutionObject)PersistenceHelper.manager.save(execObj);
						((SummaryActivity)execObj).resumeContainedActivities();
					}
				}
				else
				{
					// Other cancelled nodes are RESET back to not-started, then started only when
					// every predecessor has completed.
					execObj = execObj.changeState(WfTransition.RESET);
					if (shouldStart((ProjectNode)execObj))
					{
						if (execObj instanceof WfActivity)
							((WfActivity)execObj).changeState(WfTransition.START, false);
						else
							execObj.changeState(WfTransition.START);
					}
				}
			}
			/*
			 * Don't do anything to completed activities.
			 */
		}
		if (VERBOSE)
			System.out.println("   resumeContainedActivities - OUT");
	}

	/**
	 * Used when resuming a node in a plan.  A node should start only if
	 * all of its predecessors are completed.
	 */

	private boolean shouldStart(ProjectNode node)
		throws WTException
	{
		QueryResult	qr = ProjExecHelper.service.getPredecessors(node);
		while (qr.hasMoreElements())
		{
			Object	obj = qr.nextElement();
			// Predecessors that are not ProjectNodes are ignored. With no predecessors at all, the
			// node starts.
			if (obj instanceof ProjectNode)
			{
				if (!((ProjectNode)obj).getExecutionState().equals(ProjectState.COMPLETED))
					return false;
			}
		}
		return true;
	}

	/**
	    * Project plans are not moved between folders; returns the process unchanged.
	    */
	protected WfProcess changeProcessFolder(WfProcess process, WfTransition transition)
	throws WTException
	{
		return process;
	}

	/**
	    * Return a folder to use during initialization: the system domain folder.
	 */
		
	protected Folder getInitialFolder()
		throws WTException
	{
		// Every plan starts in the system domain's root folder, and changeProcessFolder never
		// moves it.
		return FolderHelper.service.getFolder("/" + AdministrativeDomainHelper.SYSTEM_DOMAIN);
	}

	/**
	    * Role to Principal mapping.  If there is a Project2 associated with the Project Plan,
	    * the project's container team will be used.  Otherwise defaults to standard implementation.
	 */


	@Override
	protected Vector getPrincipalsForRole(Role role)
		throws WTException
	{
		if (VERBOSE)
			System.out.println("=> ProjectPlan.getPrincipalsForRole: " + getName() + ", role = " + role);
		Project2	project = getProject();
		if (project == null)
			return super.getPrincipalsForRole(role);

		/*
		 * Given role in project, return all principals for that role in the
		 * project's container team.
		 */
		ContainerTeam	team = (ContainerTeam)project.getContainerTeamReference().getObject();
		// The principals come straight from the team, with no inflating despite the variable name.
		// An empty role gives an empty Vector, not the superclass default.
		Enumeration	targets = team.getPrincipalTarget(role);
		Vector	inflated = new Vector();
		while (targets.hasMoreElements())
			inflated.add(targets.nextElement());
		if (VERBOSE)
			System.out.println("   getPrincipalsForRole: " + inflated.size());
		return inflated;
	}

	/*****************************************************************
	 * Private methods
	 *****************************************************************/

	private void suspendCancelledNodes(ProjectPlan wfProcess)
		throws WTException
	{
		if (VERBOSE)
			System.out.println("=> resetCancelledNodes: " + wfProcess.getName());
		Enumeration	nodes = wfProcess.getContainerNodes();
		while (nodes.hasMoreElements())
		{
			WfNode	node = (WfNode)nodes.nextElement();
			if (!(node instanceof WfExecutionObject))
				continue;

			WfExecutionObject	execObj = (WfExecutionObject)node;
			// Only terminated nodes are marked suspended, so a later resume restarts them. Aborted
			// nodes are left as they are.
			if (execObj.getState().equals(WfState.CLOSED_TERMINATED))
			{
				if (VERBOSE)
					System.out.println("   resetting " + execObj.getName());
				execObj.setState(WfState.OPEN_NOT_RUNNING_SUSPENDED_INTERMITTED);
				PersistenceHelper.manager.save(execObj);
			}
		}

		/*
		 * Re-enable process connectors on the plan level.
		 */

		Enumeration	connectors = WfEngineHelper.service.getProcessConnectors(wfProcess);
		while (connectors.hasMoreElements())
		{
			WfConnector	conn = (WfConnector)connectors.nextElement();
			conn.changeState(WfConnectorAction.ENABLE);
		}
		if (VERBOSE)
			System.out.println("   resetCancelledNodes - OUT");
	}

		/**
			     * Set the initial attributes of a new plan.
			     * @param ref A reference to a project, or null.
			     * @exception wt.util.WTException Produces errors
			     */

	private void setInitialAttributes(ObjectReference ref)
		throws WTException
	{
		try
		{
			// The project reference is set first; getProject depends on it, and so do the derived
			// phase and scope.
			setProjectReference(ref);
			setCreator(WTPrincipalReference.newWTPrincipalReference(SessionHelper.manager.getPrincipal()));
			setConfiguration(new ExecutionConfiguration());
			getConfiguration().setForceComplete(false);
			setEventConfiguration(new WfEventConfiguration());
			getEventConfiguration().setStartComputed(true);
			
			setHealthStatus(ProjectHealthStatus.UNAVAILABLE);
			// The manager starts as the creator, so setCreator must run first. The value is
			// ignored once a project is linked.
			setManagerRef(getCreator());
			ProcessDataInfo	signature = ProcessDataInfo.newProcessDataInfo();
			WfVariableInfo	selfVar = WfVariableInfo.newWfVariableInfo();
			selfVar.setName("self");
			selfVar.setTypeName(ObjectReference.class.getName());
			signature.addVariableInfo(selfVar);
			// The context and event configuration are set twice. The final state is a fresh event
			// configuration with start computed, and a null context.
			setContext(ProcessData.newProcessData(signature));
			// The planned start is now, aligned to working time without a specific owner, and the
			// estimated finish equals it until scheduling runs.
			setTimeToStart(Utils.alignTime(new Timestamp(System.currentTimeMillis()), false));
			setEstimatedFinishDate(getTimeToStart());
			setEventConfiguration(new WfEventConfiguration());
			getEventConfiguration().setStartComputed(true);
			// A total work of one unit keeps roll-ups from starting at zero work.
			setTotalWork(new Work(1.0D));
			setContext(null);
		}
		catch (WTPropertyVetoException e)
		{
			throw new WTException(e);
		}
	}

	private WTContainerRef getContainerRef(ObjectReference projectRef)
	{
		// A null key, as on an unsaved object, gives null instead of a reference.
		if ((projectRef == null) || (projectRef.getKey() == null))
			return null;
		try
		{
			return WTContainerRef.newWTContainerRef((ObjectIdentifier)projectRef.getKey());
		}
		catch (WTException we)
		{
			throw new WTRuntimeException(we);
		}
	}

	private ObjectIdentifier	getOid(Object obj)
	{
		if (obj == null)
			return null;
		return PersistenceHelper.getObjectIdentifier((Persistable)obj);
	}

	@Override
	public int getOverdueDaysForDisplay()
	{
		return Utils.getOverdueDaysForDisplay(this);
	}

}
