/*
 * Answers resource questions by querying persistence on each call and keeps no state of its own
 * beyond constants. Resources are found by their plan reference. Assignments are
 * ResourceAssignmentLink objects reached by navigating from either end, and the private links
 * helper gathers them for the assignment operations and for most work and cost sums. Hours come
 * from an activity's duration turned into full-time hours and scaled by each link's units. Costs
 * price those hours at a cost resource's rates, and a container's cost is summed recursively over
 * its nodes. Some lookups create and save a missing person resource, so a read can write.
 */
package wt.projmgmt.resource;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.log4j.LogR;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.ownership.Ownership;
import wt.projmgmt.admin.Project2;
import wt.projmgmt.execution.ExecutionObject;
import wt.projmgmt.execution.Milestone;
import wt.projmgmt.execution.ProjExecHelper;
import wt.projmgmt.execution.ProjectActivity;
import wt.projmgmt.execution.ProjectPlan;
import wt.projmgmt.execution.ProjectWorkItem;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.workflow.definer.TimeToElapse;
import wt.workflow.engine.WfContainer;

/**
 * The project resource service: the resources of a plan, their assignments to activities and
 * work items (resource assignment links, whose units are percent of full time for a time
 * resource), the work and cost these give, and the deliverables of plans, activities and
 * milestones.
 * <p>
 * Work is in hours: an activity of one day (24 hours of duration) gives a resource assigned at
 * 100 percent DEFAULT_HOURS_PER_DAY hours of work. Its cost is the hours at the resource's
 * standard rate, plus the resource's cost per use.
 */
public class StandardProjResourceService extends StandardManager implements ProjResourceService, ProjResourceServiceSvr, Serializable {

    static final long serialVersionUID = 1L;
    private static final String CLASSNAME = StandardProjResourceService.class.getName();
    private static final Logger logger = LogR.getLogger(CLASSNAME);
    /**
     * Milliseconds in a day (24 × 60 × 60 × 1000), the divisor that turns a duration in
     * milliseconds into days; it is a double so that the division keeps fractions.
     */
    private static final double DAY_MILLIS = 86400000.0;

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    /**
     * Runs the manager's initialize() before handing out the instance, which a plain constructor
     * call would skip.
     */
    public static StandardProjResourceService newStandardProjResourceService() throws WTException {
        StandardProjResourceService instance = new StandardProjResourceService();
        instance.initialize();
        return instance;
    }

    /* ---------------- resources ---------------- */

    private static QueryResult toQueryResult(Vector v) {
        // Wraps an in-memory filtered list so that callers get the same QueryResult type as from a
        // database query.
        return new QueryResult(new ObjectVector(v));
    }

    private static QuerySpec planSpec(Class c, ProjectPlan plan) throws WTException {
        QuerySpec qs = new QuerySpec(c);
        // Matches rows of class c whose plan reference key equals the plan's object identifier;
        // index 0 points the condition at the only class in the spec. getPersonResource and
        // replaceUser append further conditions to this with appendAnd.
        qs.appendWhere(new SearchCondition(c, "planReference.key", "=", PersistenceHelper.getObjectIdentifier(plan)), new int[] { 0 });
        return qs;
    }

    public Enumeration getAllProjectResources(ProjectPlan plan) throws WTException {
        return PersistenceHelper.manager.find(planSpec(ProjectResource.class, plan));
    }

    public Enumeration getProjectResources(ProjectPlan plan) throws WTException {
        Vector used = new Vector();
        for (Enumeration e = getAllProjectResources(plan); e.hasMoreElements();) {
            ProjectResource r = (ProjectResource) e.nextElement();
            // Costs one navigation query per resource of the plan. A resource counts as used when
            // at least one assignment link reaches it, whatever holds it.
            if (PersistenceHelper.manager.navigate(r, ResourceAssignmentLink.HOLDER_ROLE, ResourceAssignmentLink.class, false).hasMoreElements())
                used.add(r);
        }
        return used.elements();
    }

    /**
     * Looks up the user's person resource in the plan. When there is none, it creates one named
     * after the user and saves it, so a call that looks like a read can add a row. With several
     * matches, the first one returned is used.
     */
    public PersonResource getPersonResource(ProjectPlan plan, WTUser user) throws WTException {
        QuerySpec qs = planSpec(PersonResource.class, plan);
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(PersonResource.class, "principalRef.key", "=", PersistenceHelper.getObjectIdentifier(user)), new int[] { 0 });
        QueryResult qr = PersistenceHelper.manager.find(qs);
        if (qr.hasMoreElements())
            return (PersonResource) qr.nextElement();
        PersonResource r = PersonResource.newPersonResource(plan);
        r.setName(user.getName());
        r.setPrincipalRef(WTPrincipalReference.newWTPrincipalReference(user));
        return (PersonResource) PersistenceHelper.manager.save(r);
    }

    /* ---------------- assignments ---------------- */

    /** The assignment links of the holder (or of the resource, or of the plan's resources). */
    private Vector links(ProjectPlan plan, ResourceHolder holder, ProjectResource resource) throws WTException {
        Vector result = new Vector();
        // There are three modes. A holder lists its own links, narrowed to one resource when one
        // is given. A resource alone lists every link that reaches it. With neither, each resource
        // of the plan is run through the second mode, so plan must then be given. Navigating with
        // false yields link objects, not the objects at the other end.
        if (holder != null || resource != null) {
            QueryResult qr = holder != null
                    ? PersistenceHelper.manager.navigate(holder, ResourceAssignmentLink.RESOURCE_ROLE, ResourceAssignmentLink.class, false)
                    : PersistenceHelper.manager.navigate(resource, ResourceAssignmentLink.HOLDER_ROLE, ResourceAssignmentLink.class, false);
            while (qr.hasMoreElements()) {
                ResourceAssignmentLink link = (ResourceAssignmentLink) qr.nextElement();
                // Resources are compared by isEquivalent rather than by identity, because the
                // link's resource and the argument can be separate objects for the same stored
                // row.
                if (resource == null || PersistenceHelper.isEquivalent(resource, link.getResource()))
                    result.add(link);
            }
        } else {
            for (Enumeration e = getAllProjectResources(plan); e.hasMoreElements();)
                result.addAll(links(plan, null, (ProjectResource) e.nextElement()));
        }
        return result;
    }

    /**
     * Either holder or resource may be null; with both null the result is every assignment of
     * every resource in the plan.
     */
    public QueryResult getResourceAssignments(ProjectPlan plan, ResourceHolder activity, ProjectResource resource) throws WTException {
        return toQueryResult(links(plan, activity, resource));
    }

    /**
     * Gives the same result as getResourceAssignments; here the holder is typed as an activity.
     */
    public QueryResult getAllResourceAssignments(ProjectPlan plan, ProjectActivity activity, ProjectResource resource) throws WTException {
        return toQueryResult(links(plan, activity, resource));
    }

    public void addResources(ProjectActivity activity, Vector resources, Vector units) throws WTException {
        for (int i = 0; i < resources.size(); i++) {
            ProjectResource r = (ProjectResource) resources.get(i);
            ResourceAssignmentLink link = ResourceAssignmentLink.newResourceAssignmentLink(activity, r);
            // Units are read from the parallel list by position; a null list, a shorter list or a
            // null entry leaves the new link's units as they are. Assigning a resource that is
            // already assigned saves another link, and the unit and cost sums then count both.
            if (units != null && i < units.size() && units.get(i) != null)
                link.setTotalResources(((Number) units.get(i)).intValue());
            PersistenceHelper.manager.save(link);
            // A person resource also makes its principal an assignee of the activity; other kinds
            // of resource only get the link.
            if (r instanceof PersonResource)
                activity.addAssignee(((PersonResource) r).getPrincipalRef());
        }
    }

    public void removeResources(ProjectActivity activity, Vector resources) throws WTException {
        for (int i = 0; i < resources.size(); i++) {
            // Deletes every link between the activity and each listed resource, duplicates
            // included; a resource with no link is passed over.
            for (Enumeration e = links(null, activity, (ProjectResource) resources.get(i)).elements(); e.hasMoreElements();)
                PersistenceHelper.manager.delete((Persistable) e.nextElement());
        }
    }

    public void changeResource(ProjectActivity activity, PersonResource oldResource, PersonResource newResource) throws WTException {
        // Repoints each link in place rather than deleting and recreating it, so the link's units
        // carry over to the new resource.
        for (Enumeration e = links(null, activity, oldResource).elements(); e.hasMoreElements();) {
            ResourceAssignmentLink link = (ResourceAssignmentLink) e.nextElement();
            link.setResource(newResource);
            PersistenceHelper.manager.save(link);
        }
    }

    public void delegate(ProjectWorkItem workItem, WTUser newUser) throws WTException {
        // Gets or creates the new user's person resource first. Every assignment link of the work
        // item then moves to it, whichever resource the link held, and after that the work item's
        // owner becomes the new user.
        PersonResource newResource = getPersonResource(workItem.getPlan(), newUser);
        for (Enumeration e = links(null, workItem, null).elements(); e.hasMoreElements();) {
            ResourceAssignmentLink link = (ResourceAssignmentLink) e.nextElement();
            link.setResource(newResource);
            PersistenceHelper.manager.save(link);
        }
        workItem.setOwnership(Ownership.newOwnership(newUser));
        PersistenceHelper.manager.save(workItem);
    }

    public void replaceUser(Project2 project, WTUser oldUser, WTUser newUser) throws WTException {
        ProjectPlan plan = project.getProjectPlan();
        // A project without a plan has no resources to update.
        if (plan == null)
            return;
        QuerySpec qs = planSpec(PersonResource.class, plan);
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(PersonResource.class, "principalRef.key", "=", PersistenceHelper.getObjectIdentifier(oldUser)), new int[] { 0 });
        // Only the principal reference changes; the resource keeps its name, such as the old
        // user's name given to it by getPersonResource.
        for (QueryResult qr = PersistenceHelper.manager.find(qs); qr.hasMoreElements();) {
            PersonResource r = (PersonResource) qr.nextElement();
            r.setPrincipalRef(WTPrincipalReference.newWTPrincipalReference(newUser));
            PersistenceHelper.manager.save(r);
        }
    }

    public QueryResult getActivityResources(ProjectActivity activity) throws WTException {
        // Navigating without the false flag yields the resources at the other end of the links
        // rather than the links, which is why callers cast the elements to ProjectResource.
        return PersistenceHelper.manager.navigate(activity, ResourceAssignmentLink.RESOURCE_ROLE, ResourceAssignmentLink.class);
    }

    public QueryResult getAssignees(ProjectActivity activity) throws WTException {
        Vector users = new Vector();
        for (QueryResult qr = getActivityResources(activity); qr.hasMoreElements();) {
            Object r = qr.nextElement();
            // Skips other kinds of resource and person resources without a principal, so role or
            // equipment assignments never appear as assignees.
            if (r instanceof PersonResource && ((PersonResource) r).getPrincipalRef() != null)
                users.add(((PersonResource) r).getPrincipalRef().getPrincipal());
        }
        return toQueryResult(users);
    }

    /* ---------------- deliverables ---------------- */

    public QueryResult getDeliverables(ExecutionObject holder) throws WTException {
        // A plan's deliverables are found by their plan reference rather than by link, so the
        // result includes deliverables that no activity or milestone holds.
        if (holder instanceof ProjectPlan)
            return getProjectPlanDeliverables((ProjectPlan) holder);
        return PersistenceHelper.manager.navigate(holder, DeliverableLink.DELIVERABLE_ROLE, DeliverableLink.class);
    }

    public ProjectActivity getActivityHolder(Deliverable deliverable) throws WTException {
        for (QueryResult qr = PersistenceHelper.manager.navigate(deliverable, DeliverableLink.HOLDER_ROLE, DeliverableLink.class); qr.hasMoreElements();) {
            Object h = qr.nextElement();
            // The first activity among the holders is returned; with only milestones or no holders
            // linked, the result is null.
            if (h instanceof ProjectActivity)
                return (ProjectActivity) h;
        }
        return null;
    }

    public QueryResult getMilestoneHolders(Deliverable deliverable) throws WTException {
        Vector v = new Vector();
        for (QueryResult qr = PersistenceHelper.manager.navigate(deliverable, DeliverableLink.HOLDER_ROLE, DeliverableLink.class); qr.hasMoreElements();) {
            Object h = qr.nextElement();
            if (h instanceof Milestone)
                v.add(h);
        }
        return toQueryResult(v);
    }

    public QueryResult getProjectPlanDeliverables(ProjectPlan plan) throws WTException {
        return PersistenceHelper.manager.find(planSpec(Deliverable.class, plan));
    }

    public QueryResult getUnboundProjectPlanDeliverables(ProjectPlan plan) throws WTException {
        Vector v = new Vector();
        for (QueryResult qr = getProjectPlanDeliverables(plan); qr.hasMoreElements();) {
            Deliverable d = (Deliverable) qr.nextElement();
            // Kept only when no deliverable link reaches it from any holder.
            if (!PersistenceHelper.manager.navigate(d, DeliverableLink.HOLDER_ROLE, DeliverableLink.class, false).hasMoreElements())
                v.add(d);
        }
        return toQueryResult(v);
    }

    /** Gives the deliverable an information resource of its plan that refers to the target. */
    public Deliverable setTarget(Deliverable deliverable, Persistable target, boolean copyPerformer) throws WTException {
        InformationResource info = null;
        // Reuses the information resource the deliverable already refers to, so repeated calls
        // update one record. No reference, or a reference to anything else, leads to a new one in
        // the deliverable's plan.
        if (deliverable.getResourceRef() != null && deliverable.getResourceRef().getObject() instanceof InformationResource)
            info = (InformationResource) deliverable.getResourceRef().getObject();
        if (info == null)
            info = InformationResource.newInformationResource(deliverable.getPlan());
        // A null target clears the reference on the information resource; the resource itself
        // stays attached to the deliverable.
        info.setInfoObjectRef(target == null ? null : ObjectReference.newObjectReference(target));
        // The information resource is saved first, so the reference built from it points at a
        // stored object.
        info = (InformationResource) PersistenceHelper.manager.save(info);
        try {
            deliverable.setResourceRef(ObjectReference.newObjectReference(info));
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        // A deliverable not yet stored is only given the reference here, and saving it is left to
        // the caller.
        if (PersistenceHelper.isPersistent(deliverable))
            deliverable = (Deliverable) PersistenceHelper.manager.save(deliverable);
        return deliverable;
    }

    /* ---------------- work and cost ---------------- */

    /** Hours of full-time work over the duration of the object. */
    private static double fullTimeHours(ExecutionObject eo) throws WTException {
        TimeToElapse d = eo.getDuration();
        // Turns the duration into days and then into hours at the default hours per day. For
        // example, 172,800,000 ms is 2.0 days, which gives 2 × DEFAULT_HOURS_PER_DAY hours. No
        // duration gives 0.
        return d == null ? 0.0 : d.getTimeToElapse() / DAY_MILLIS * ProjResourceHelper.DEFAULT_HOURS_PER_DAY;
    }

    /** The part of the object's duration gone by at the time: 0 before its start, 1 after its end. */
    private static double doneFraction(ExecutionObject eo, Timestamp time) throws WTException {
        // The end time is checked first. A time at or after the end counts as complete, and so
        // does a null time when an end exists.
        if (eo.getEndTime() != null && (time == null || !time.before(eo.getEndTime())))
            return 1.0;
        Timestamp start = eo.getStartTime();
        TimeToElapse d = eo.getDuration();
        // With no start or no time, or with a time before the start, nothing is done yet.
        if (start == null || time == null || time.before(start))
            return 0.0;
        // A zero or negative duration cannot be divided by, so a started object with no length
        // counts as complete.
        if (d == null || d.getTimeToElapse() <= 0)
            return 1.0;
        // Elapsed clock time over the duration, capped at 1. For example, an object started at
        // midnight with a four-day duration gives 0.5 two days later.
        return Math.min(1.0, (time.getTime() - start.getTime()) / (double) d.getTimeToElapse());
    }

    private static double units(ResourceAssignmentLink link) {
        // A material link counts its raw total quantity; any other resource uses the link's
        // computed allocation.
        return link.getResource() instanceof MaterialResource ? link.getTotalResources() : link.computeResourceAllocationDouble();
    }

    private static Currency cost(ProjectResource r, double hours, boolean used) {
        // Only cost resources have rates, so any other resource costs nothing.
        if (!(r instanceof CostResource))
            return new Currency(0.0);
        CostResource cr = (CostResource) r;
        double rate = cr.getStandardRate() == null ? 0.0 : cr.getStandardRate().doubleValue();
        double perUse = cr.getCostPerUse() == null || !used ? 0.0 : cr.getCostPerUse().doubleValue();
        // Null rates count as zero, and the cost per use is added only when used is true. For
        // example, 16 hours at a rate of 50 with a cost per use of 100 gives 900, or 800 when not
        // used.
        return new Currency(hours * rate + perUse);
    }

    public double getTotalUnits(ProjectResource resource, ProjectActivity activity) throws WTException {
        double hours = 0.0;
        for (Enumeration e = links(null, activity, resource).elements(); e.hasMoreElements();)
            hours += units((ResourceAssignmentLink) e.nextElement()) * fullTimeHours(activity);
        return hours;
    }

    public double getCurrentUnits(ProjectResource resource, ProjectActivity activity, Timestamp time) throws WTException {
        // Scales the total work by the part of the activity's duration gone by at the time.
        return getTotalUnits(resource, activity) * doneFraction(activity, time);
    }

    public double getTotalResourceUnits(ProjectResource resource) throws WTException {
        return getResourceUnits(resource, null, false);
    }

    public double getCurrentResourceUnits(ProjectResource resource, Timestamp time) throws WTException {
        return getResourceUnits(resource, time, true);
    }

    private double getResourceUnits(ProjectResource resource, Timestamp time, boolean current) throws WTException {
        double hours = 0.0;
        for (Enumeration e = links(null, null, resource).elements(); e.hasMoreElements();) {
            ResourceAssignmentLink link = (ResourceAssignmentLink) e.nextElement();
            // Only activity holders count, so links to work items or other holders add no hours.
            if (link.getHolder() instanceof ProjectActivity) {
                ProjectActivity a = (ProjectActivity) link.getHolder();
                hours += current ? getCurrentUnits(resource, a, time) : getTotalUnits(resource, a);
            }
        }
        return hours;
    }

    public Currency getTotalCost(ProjectResource resource, ProjectActivity activity) throws WTException {
        return cost(resource, getTotalUnits(resource, activity), true);
    }

    public Currency getCurrentCost(ProjectResource resource, ProjectActivity activity, Timestamp time) throws WTException {
        double fraction = doneFraction(activity, time);
        // The per-use charge applies once any part of the activity is done. Before its start, both
        // the hours and the charge are zero.
        return cost(resource, getTotalUnits(resource, activity) * fraction, fraction > 0);
    }

    public Currency getTotalResourceCost(ProjectResource resource) throws WTException {
        return getResourceCost(resource, null, false);
    }

    public Currency getCurrentResourceCost(ProjectResource resource, Timestamp time) throws WTException {
        return getResourceCost(resource, time, true);
    }

    private Currency getResourceCost(ProjectResource resource, Timestamp time, boolean current) throws WTException {
        double sum = 0.0;
        for (Enumeration e = links(null, null, resource).elements(); e.hasMoreElements();) {
            ResourceAssignmentLink link = (ResourceAssignmentLink) e.nextElement();
            if (link.getHolder() instanceof ProjectActivity) {
                ProjectActivity a = (ProjectActivity) link.getHolder();
                sum += (current ? getCurrentCost(resource, a, time) : getTotalCost(resource, a)).doubleValue();
            }
        }
        return new Currency(sum);
    }

    public Currency getTotalCost(ExecutionObject object) throws WTException {
        return getCost(object, null, false);
    }

    public Currency getCurrentCost(ExecutionObject object, Timestamp time) throws WTException {
        return getCost(object, time, true);
    }

    /** The cost of the activity's resources, or the sum of the costs of the nodes a container holds. */
    private Currency getCost(ExecutionObject object, Timestamp time, boolean current) throws WTException {
        double sum = 0.0;
        // An activity sums its resources' costs. A container recurses into each node it holds, so
        // nested containers add up through every level. Any other object costs 0, and an object
        // that is an activity takes the first branch.
        if (object instanceof ProjectActivity) {
            ProjectActivity a = (ProjectActivity) object;
            for (QueryResult qr = getActivityResources(a); qr.hasMoreElements();) {
                ProjectResource r = (ProjectResource) qr.nextElement();
                sum += (current ? getCurrentCost(r, a, time) : getTotalCost(r, a)).doubleValue();
            }
        } else if (object instanceof WfContainer) {
            for (QueryResult qr = ProjExecHelper.service.getContainedNodes((WfContainer) object); qr.hasMoreElements();)
                sum += getCost((ExecutionObject) qr.nextElement(), time, current).doubleValue();
        }
        return new Currency(sum);
    }

    /* ---------------- server side ---------------- */

    /**
     * Sets the units of the activity's time resources so that the work they give matches the
     * work performed, shared evenly among them.
     */
    public void updateResourceAllocation(ExecutionObject object) throws WTException {
        // Only objects that hold resources have assignment links to adjust.
        if (!(object instanceof ResourceHolder))
            return;
        Vector links = links(null, (ResourceHolder) object, null);
        Vector timeLinks = new Vector();
        for (int i = 0; i < links.size(); i++) {
            // Material and other resources that are not time resources keep their units.
            if (((ResourceAssignmentLink) links.get(i)).getResource() instanceof TimeResource)
                timeLinks.add(links.get(i));
        }
        double full = fullTimeHours(object);
        Work performed = object.getPerformedWork();
        // Returns without change when there are no time links, the duration is not positive or no
        // work has been performed.
        if (timeLinks.isEmpty() || full <= 0 || performed == null)
            return;
        // Splits the performed work evenly across the time links as a percent of full time. For
        // example, 30 hours performed on a 40-hour activity with two time links gives round(100 ×
        // 30 / 80) = round(37.5) = 38. The value has no upper bound, so work beyond full time
        // gives more than 100.
        int percent = (int) Math.round(100.0 * performed.doubleValue() / (full * timeLinks.size()));
        for (int i = 0; i < timeLinks.size(); i++) {
            ResourceAssignmentLink link = (ResourceAssignmentLink) timeLinks.get(i);
            link.setTotalResources(percent);
            PersistenceHelper.manager.save(link);
        }
        logger.debug("updateResourceAllocation: " + object.getName() + " -> " + percent + "%");
    }

    /** The cost of the work on the activity, shared among its resources by their units. */
    public Currency computeActivityCost(ProjectActivity activity, Work work) throws WTException {
        Vector links = links(null, activity, null);
        double totalUnits = 0.0;
        for (int i = 0; i < links.size(); i++)
            totalUnits += units((ResourceAssignmentLink) links.get(i));
        double sum = 0.0;
        // When the total units are zero, including the case of no links, the loop does not run and
        // the cost is zero, which also keeps the division from dividing by zero.
        for (int i = 0; i < links.size() && totalUnits > 0; i++) {
            ResourceAssignmentLink link = (ResourceAssignmentLink) links.get(i);
            // Each link gets a share of the work in proportion to its units: 30 hours over units
            // of 1.0 and 0.5 gives 20 and 10 hours. A null work still charges each cost resource
            // its cost per use.
            double hours = work == null ? 0.0 : work.doubleValue() * units(link) / totalUnits;
            sum += cost(link.getResource(), hours, true).doubleValue();
        }
        return new Currency(sum);
    }

    /** The work at the standard rate and the extra work at the overtime rate of the owner's resource. */
    public Currency computeWorkItemCost(ProjectWorkItem workItem, Work work, Work extraWork) throws WTException {
        WTPrincipalReference owner = workItem.getOwnership() == null ? null : workItem.getOwnership().getOwner();
        // Only a user owner has a person resource here. No ownership, no owner, or an owner that
        // is another kind of principal costs nothing.
        if (owner == null || !(owner.getPrincipal() instanceof WTUser))
            return new Currency(0.0);
        // Creates and saves the owner's person resource in the plan if there is none.
        PersonResource r = getPersonResource(workItem.getPlan(), (WTUser) owner.getPrincipal());
        double rate = r.getStandardRate() == null ? 0.0 : r.getStandardRate().doubleValue();
        double overtime = r.getOvertimeRate() == null ? 0.0 : r.getOvertimeRate().doubleValue();
        // Regular hours use the standard rate and extra hours the overtime rate, with null taken
        // as zero and no cost per use added. For example, 10 hours at 40 plus 2 hours at 60 gives
        // 520.
        return new Currency((work == null ? 0.0 : work.doubleValue()) * rate + (extraWork == null ? 0.0 : extraWork.doubleValue()) * overtime);
    }

    public Currency computeInitialWorkCost(ProjectActivity activity) throws WTException {
        // Prices the activity's total work with the same sharing by units as computeActivityCost.
        return computeActivityCost(activity, activity.getTotalWork());
    }
}
