/*
 * Captures a project's budget, category, health, progress, phase, risk and other attributes at the
 * moment it is built, next to the base event data. For a project that is already stored, it also
 * records the priority and execution state of a project plan found by a datastore query on the
 * project's id. All values are read once in the constructor, and the getters return them
 * unchanged.
 */
package wt.events.eventNotificationDelegates;

import java.sql.Timestamp;

import wt.events.KeyedEvent;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.inf.container.WTContained;
import wt.projmgmt.admin.Project2;
import wt.projmgmt.admin.ProjectCategory;
import wt.projmgmt.admin.ProjectHealthStatus;
import wt.projmgmt.admin.ProjectPhase;
import wt.projmgmt.admin.ProjectRiskValue;
import wt.projmgmt.admin.ProjectState;
import wt.projmgmt.execution.ProjectPlan;
import wt.projmgmt.resource.Currency;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

/**
 * What the notification service is told of an event on a project: its attributes as they were at
 * the event, with the state and priority of the project's plan.
 */
public class ProjectEventNotificationDelegate extends StandardEventNotificationDelegate
{
	private static final long serialVersionUID = 1L;

	private final Currency budget;
	private final String businessUnit;
	private final ProjectCategory category;
	private final String healthDescription;
	private final ProjectHealthStatus healthStatus;
	private final int percentComplete;
	private final ProjectPhase phase;
	private final String projectNumber;
	private final String riskDescription;
	private final ProjectRiskValue riskValue;
	private final String site;
	private final Timestamp startDate;
	/**
	 * These two are not final because they are set only when a plan is found; otherwise priority
	 * stays 0 and projectState stays null.
	 */
	private long priority;
	private ProjectState projectState;

	public ProjectEventNotificationDelegate(KeyedEvent event, Project2 target, DelegateInitializeOperation operation)
			throws WTException
	{
		super(event, target, operation);
		budget = target.getBudget();
		businessUnit = target.getBusinessUnit();
		category = target.getCategory();
		// Several fields come from project attributes with different names: the health description
		// from the status description, percent complete from the completion status, site from the
		// business location and start date from the actual start.
		healthDescription = target.getStatusDescription();
		healthStatus = target.getHealthStatus();
		percentComplete = target.getCompletionStatus();
		phase = target.getPhase();
		projectNumber = target.getProjectNumber();
		riskDescription = target.getRiskDescription();
		riskValue = target.getRiskValue();
		site = target.getBusinessLocation();
		startDate = target.getActualStart();
		// The plan lookup runs only for a stored project, whose object id serves as the plans'
		// container id.
		if (PersistenceHelper.isPersistent(target))
		{
			QuerySpec qs = new QuerySpec(ProjectPlan.class);
			qs.appendWhere(new SearchCondition(ProjectPlan.class, WTContained.CONTAINER_ID, SearchCondition.EQUAL,
					PersistenceHelper.getObjectIdentifier(target).getId()), new int[] { 0 });
			QueryResult plans = PersistenceHelper.manager.find(qs);
			// Only the first plan returned is used; if there are several, which one comes first
			// depends on the query's order, and no order is set here.
			if (plans.hasMoreElements())
			{
				ProjectPlan plan = (ProjectPlan) plans.nextElement();
				priority = plan.getPriority();
				projectState = plan.getExecutionState();
			}
		}
	}

	public Currency getBudget()
	{
		return budget;
	}

	public String getBusinessUnit()
	{
		return businessUnit;
	}

	public ProjectCategory getCategory()
	{
		return category;
	}

	public String getHealthDescription()
	{
		return healthDescription;
	}

	public ProjectHealthStatus getHealthStatus()
	{
		return healthStatus;
	}

	public int getPercentComplete()
	{
		return percentComplete;
	}

	public ProjectPhase getPhase()
	{
		return phase;
	}

	public long getPriority()
	{
		return priority;
	}

	public String getProjectNumber()
	{
		return projectNumber;
	}

	public ProjectState getProjectState()
	{
		return projectState;
	}

	public String getRiskDescription()
	{
		return riskDescription;
	}

	public ProjectRiskValue getRiskValue()
	{
		return riskValue;
	}

	public String getSite()
	{
		return site;
	}

	public Timestamp getStartDate()
	{
		return startDate;
	}
}
