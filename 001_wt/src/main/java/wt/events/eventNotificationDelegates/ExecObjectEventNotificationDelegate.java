/*
 * Captures the schedule, state, health, progress and owner of a project execution object at the
 * moment it is built, next to the event data set by the base class. The values are held in final
 * fields, so later assignments on the target do not show in the delegate.
 */
package wt.events.eventNotificationDelegates;

import java.sql.Timestamp;

import wt.events.KeyedEvent;
import wt.org.WTPrincipalReference;
import wt.ownership.OwnershipHelper;
import wt.projmgmt.admin.ProjectHealthStatus;
import wt.projmgmt.admin.ProjectState;
import wt.projmgmt.execution.ExecutionObject;
import wt.util.WTException;

/**
 * What the notification service is told of an event on a project execution object (plan, activity,
 * milestone ...): its schedule, state, health, progress and owner as they were at the event.
 */
public class ExecObjectEventNotificationDelegate extends StandardEventNotificationDelegate
{
	private static final long serialVersionUID = 1L;

	private final Timestamp deadline;
	private final Timestamp estimatedFinish;
	private final ProjectState executionState;
	private final ProjectHealthStatus healthStatus;
	private final int percentComplete;
	private final WTPrincipalReference ownerRef;

	public ExecObjectEventNotificationDelegate(KeyedEvent event, ExecutionObject target, DelegateInitializeOperation operation)
			throws WTException
	{
		// The base constructor runs first and fills in the event type, key, time and description
		// according to the operation.
		super(event, target, operation);
		deadline = target.getDeadline();
		estimatedFinish = target.getEstimatedFinish();
		executionState = target.getExecutionState();
		healthStatus = target.getHealthStatus();
		percentComplete = target.getPercentComplete();
		// The owner is looked up through OwnershipHelper rather than read from the target. A
		// WTException from the lookup fails the construction, so no half-filled delegate is handed
		// out.
		ownerRef = OwnershipHelper.getOwnerReference(target);
	}

	public Timestamp getDeadline()
	{
		return deadline;
	}

	public Timestamp getEstimatedFinish()
	{
		return estimatedFinish;
	}

	public ProjectState getExecutionState()
	{
		return executionState;
	}

	public ProjectHealthStatus getHealthStatus()
	{
		return healthStatus;
	}

	public int getPercentComplete()
	{
		return percentComplete;
	}

	public WTPrincipalReference getOwnerRef()
	{
		return ownerRef;
	}
}
