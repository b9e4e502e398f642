package wt.projmgmt.msproject.mppobject;

import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.projmgmt.execution.ProjectActivity;
import wt.projmgmt.execution.ProjectPlan;
import wt.projmgmt.msproject.Constants;
import wt.projmgmt.msproject.Utils;
import wt.projmgmt.resource.PersonResource;
import wt.projmgmt.resource.ProjResourceHelper;
import wt.projmgmt.resource.ProjResourceServerHelper;
import wt.projmgmt.resource.ProjectResource;
import wt.projmgmt.resource.ResourceAssignmentLink;
import wt.projmgmt.resource.ResourceHolder;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

/**
 * An assignment of a resource to a task.
 **/
public class MPPAssignment extends MPPObject
{
	private final static String RESOURCE = "wt.projmgmt.msproject.msprojectResource";

	protected final String getGenericName() { return "Assignment"; }
	protected final String getNameElement() { return "Name"; }

	/**
	 * Refresh the persistable.
	 *
	 * @return the persistable for this object, or <CODE>null</CODE> if it is
	 * unable to refresh it.
	 **/
	protected Persistable refreshPersistable()
		throws WTException
	{
		ProjectPlan       plan = getProjectPlan();
		ProjectResource     pr = (ProjectResource) getResource().getPersistable();
		Persistable         taskObject = getTask().getPersistable();

		// Only a ResourceHolder task can carry resource assignments; any other task persistable
		// ends the import with an error.
		if (taskObject instanceof ResourceHolder) {
			ResourceHolder task = (ResourceHolder) taskObject;

			// The lookup is keyed by plan, task and resource together, so at most one link is
			// expected; several matches leave it unclear which link to update, and the import
			// stops instead of picking one.
			QueryResult xa = ProjResourceHelper.service.getResourceAssignments(plan, task, pr);
			if (xa.size() > 1) {
				throw new WTRuntimeException(RESOURCE, "9", new Object[] { task });
			} else if (xa.size() == 0) {
				// The caller will create the assignment
				return null;
			} else {
				return (Persistable) xa.nextElement();
			}
		} else {
			throw new WTRuntimeException(RESOURCE, "8", null);
		}
	}

	/**
	 * Create the persistable.
	 *
	 * @return the persistable for this object, or <CODE>null</CODE> if it is
	 * unable to create it.
	 **/
	protected Persistable createPersistable()
		throws WTException
	{
		if (Constants.SAVE_VERBOSE)
			System.out.println("  create resource assignment link: "  + getTask() + " <=> " + getResource());

		// This link goes to the database straight away, so getTask() and getResource() must each
		// resolve to a ResourceHolder and a ProjectResource, or the casts fail first.
		ResourceAssignmentLink xa = ResourceAssignmentLink.newResourceAssignmentLink(
			(ResourceHolder) getTask().getPersistable(),
			(ProjectResource) getResource().getPersistable()
		);

		return PersistenceHelper.manager.save(xa);
	}

	/**
	 * Update the persistable with the values from this object.
	 *
	 * @param persistable the existing persistable.
	 * @return the persistable.
	 **/
	protected Persistable updatePersistable(Persistable persistable)
		throws WTException, WTPropertyVetoException
	{
		ResourceAssignmentLink xa = (ResourceAssignmentLink) persistable;

		if (Constants.SAVE_VERBOSE)
			printUpdate("TaskUID");
		ResourceHolder h = (ResourceHolder) getTask().getPersistable();
		xa.setHolder(h);

		if (Constants.SAVE_VERBOSE)
			printUpdate("ResourceUID");
		ProjectResource p = (ProjectResource) getResource().getPersistable();
		xa.setResource(p);

		// Units from the file are turned into the unit scale of the resource's concrete class
		// before being stored.
		int units = Utils.getResourceUnits(p.getClass(), get("Units"));
		if (Constants.SAVE_VERBOSE)
			printUpdate("Units", new Integer(units));

		MPPTask t = getTask();
		// When the task is not in track-costs mode, the file's units are thrown away and the
		// resource's maximum units are used instead.
		if (!t.isTrackCostsMode()) {
			units = Utils.getMaxUnits(p);
			if (Constants.SAVE_VERBOSE)
				System.out.println("   Project not tracking cost, set units to maxUnits: " + units);
		}
		xa.setTotalResources(units);

		// Only a person on a project activity becomes an assignee; other holder or resource types
		// keep just the link fields set above.
		if (h instanceof ProjectActivity && p instanceof PersonResource) {
			ProjectActivity activity = (ProjectActivity) h;
			activity.addAssignee(((PersonResource)p).getPrincipalRef());
			// Reallocating resources changes this link in the database, so xa is refreshed
			// afterwards; otherwise the stale copy would be saved over the new allocation.
			if (!t.isTrackCostsMode() && activity.getPercentComplete() == 100) {
				// completed activity: update its resource allocation
				ProjResourceServerHelper.service.updateResourceAllocation(activity);
				// persistable is now out of date
				xa = (ResourceAssignmentLink) PersistenceHelper.manager.refresh(xa);
			}
		}

		return xa;
	}

	/**
	 * Check whether there is a valid persistable.
	 *
	 * @param persistable a persistable, may be <CODE>null</CODE>.
	 * @return whether <CODE>persistable</CODE> could be the persistable for
	 * this object.
	 **/
	protected boolean isValidPersistable(Persistable persistable)
		throws WTException
	{
		// Any ResourceAssignmentLink is accepted, skipping the base class check that it belongs to
		// this project plan.
		return persistable instanceof ResourceAssignmentLink;
	}

	/**
	 * The resource assignment's resource.
	 **/
	MPPResource resource;		
	/**
	 * The resource assignment's resource.
	 **/
	public MPPResource getResource()
	{
		if (resource == null) {
			// The resource is looked up lazily from the ResourceUID text and cached; a missing or
			// non-numeric value throws NumberFormatException.
			long id = Long.parseLong(get("ResourceUID"));
			return resource = getPlan().getResource(id);
		}

		return resource;
	}
	/**
	 * The resource assignment's resource.
	 **/
	public final void setResource(MPPResource res)
	{
		resource = res;
	}

	/**
	 * The resource assignment's task.
	 **/
	MPPTask task;
	/**
	 * The resource assignment's task.
	 **/
	public final MPPTask getTask()
	{
		if (task == null) {
			// The task is looked up lazily from the TaskUID text and cached, so a later setTask
			// replaces it.
			long id = Long.parseLong(get("TaskUID"));
			return task = getPlan().getTask(id);
		}

		return task;
	}
	/**
	 * The resource assignment's task.
	 **/
	public final void setTask(MPPTask task)
	{
		this.task = task;
	}

	/**
	 * A comprehensible name of this object.
	 **/
	public String getName()
	{
		// Assignments have no name element of their own, so the UID tells them apart, for example
		// "Assignment 12".
		return getGenericName() + " " + getUID();
	}
}
