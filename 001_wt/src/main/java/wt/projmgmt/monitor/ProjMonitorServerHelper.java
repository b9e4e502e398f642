/*
 * Server-side guard checks and dependency navigation for project-management execution objects. The
 * guard methods throw a localized ProjectManagementException or NotAuthorizedException, built from
 * RESOURCE message keys, when an object is disabled, closed or not running, when a duration is too
 * long, or when the session user is not a plan manager. getHolders walks up from an object to what
 * holds, contains or requests it, and getComponents walks down to what it contains, and both
 * switch on the plan's link-deliverables setting. VERBOSE and MAX_DURATION are read from local
 * properties once at class load, and a static map caches unbound deliverables per plan. The
 * instance carries no data: externalization writes and checks only a version id.
 */
package wt.projmgmt.monitor;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.NotAuthorizedException;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.ObjectVectorIfc;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.method.MethodContext;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.pds.PDSObjectInput;
import wt.projmgmt.admin.ProjectState;
import wt.projmgmt.execution.ExecutionObject;
import wt.projmgmt.execution.Milestone;
import wt.projmgmt.execution.ProjExecHelper;
import wt.projmgmt.execution.ProjectActivity;
import wt.projmgmt.execution.ProjectNode;
import wt.projmgmt.execution.ProjectPlan;
import wt.projmgmt.execution.ProjectProxy;
import wt.projmgmt.execution.ProjectWorkItem;
import wt.projmgmt.execution.SummaryActivity;
import wt.projmgmt.resource.Deliverable;
import wt.projmgmt.resource.DeliverableLink;
import wt.projmgmt.resource.ProjResourceHelper;
import wt.projmgmt.resource.ProjResourceServerHelper;
import wt.projmgmt.util.CalendarHelper;
import wt.projmgmt.util.ProjectManagementException;
import wt.services.ManagerServiceFactory;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;
import wt.workflow.definer.TimeToElapse;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfExecutionObject;
import wt.workflow.engine.WfNode;
import wt.workflow.engine.WfRequester;

public class ProjMonitorServerHelper implements Externalizable
{
    // static keys
    private static final String RESOURCE = "wt.projmgmt.monitor.monitorResource";
    private static final String CLASSNAME = ProjMonitorServerHelper.class.getName();

    public static final int BOTH = 2;
    public static final int DOWN = 0;
    public static final int UP = 1;
    
    // service
    public static final ProjMonitorServiceSvr service = (ProjMonitorServiceSvr) ManagerServiceFactory.getDefault().getManager(ProjMonitorService.class);

    /**
     * Stays fixed at 1; stream compatibility is decided by EXTERNALIZATION_VERSION_UID instead.
     */
    static final long serialVersionUID  = 1;
    /**
     * The single long in the serialized form; readVersion compares it with the stream value to
     * choose the current reader.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
    /**
     * The one older stream id still accepted; when it is read from a PDSObjectInput, a rewrite of
     * the stored blob is requested.
     */
    protected static final long OLD_FORMAT_VERSION_UID = 7642577420075521856L;

    /**
     * When true, getHolders and getComponents print their inputs and results to standard output;
     * read from wt.projmgmt.monitor.verbose, default false.
     */
    private static final boolean VERBOSE;

    /**
     * Longest allowed TimeToElapse in milliseconds: wt.calendar.delta years of 365 days each, so
     * the default 10 gives 3650 days times MILLIS_IN_DAY, with leap days ignored.
     */
    private static final long MAX_DURATION;

    /**
     * Shared by all threads and keyed by the ProjectPlan object; getComponents stores each plan's
     * unbound deliverables here, and every access in this class synchronizes on the map itself.
     */
    public static HashMap unboundProjectPlanDeliverableMap = new HashMap();

    static
    {
        try {
            WTProperties wtp = WTProperties.getLocalProperties();
            VERBOSE = wtp.getProperty("wt.projmgmt.monitor.verbose", false);
            // The property is cast to long before multiplying, so years times 365 times
            // milliseconds per day is computed in long arithmetic and cannot overflow int.
            MAX_DURATION = ((long) wtp.getProperty("wt.calendar.delta", 10)) * 365L * CalendarHelper.MILLIS_IN_DAY;
        }
        catch (Throwable e)
        {
            System.err.println ("Error initializing " + CLASSNAME);
            e.printStackTrace(System.err);
            // Rethrowing as ExceptionInInitializerError fails the class load rather than leaving
            // the final fields unset.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * A public no-argument constructor is required by Externalizable so the object can be
     * recreated before readExternal runs.
     */
    public ProjMonitorServerHelper ()
    {
    }

    /**
     * Serialize this object.
     **/
    public void writeExternal (ObjectOutput output) throws IOException
    {
        // Only the version id is written, because the class has no fields to save.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    /**
     * Reinitialize this object from its serialized form.
     **/
    public void readExternal (ObjectInput input) throws IOException, ClassNotFoundException
    {
        // The stream id is read first and passed on, with skipHier and forceBinary both false.
        readVersion(this, input, input.readLong(), false, false);
    }

    /**
     * Dispatches on the stream id: the current id reads nothing and returns true, and any other id
     * goes to readOldVersion, which throws InvalidClassException unless it equals
     * OLD_FORMAT_VERSION_UID.
     */
    protected boolean readVersion (ProjMonitorServerHelper obj, ObjectInput input, long readEVUID, boolean skipHier, boolean forceBinary)
            throws IOException, ClassNotFoundException
    {
        boolean rewrite = true;

        if (readEVUID == EXTERNALIZATION_VERSION_UID)
            return readVersion957977401221134810L(input, readEVUID, forceBinary);

        rewrite = readOldVersion(input, readEVUID, skipHier, forceBinary);

        // an old format was read, so ask for the blob to be rewritten
        if (input instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();

        return(rewrite);
    }

    private boolean readVersion957977401221134810L (ObjectInput input, long readEVUID, boolean forceBinary) throws IOException, ClassNotFoundException
    {
        // no attributes to read
        return (true);
    }

    private boolean readOldVersion (ObjectInput input, long readEVUID, boolean rewrite, boolean forceBinary) throws IOException, ClassNotFoundException
    {
        // only the old format version is accepted; it carries no attributes
        if (readEVUID == OLD_FORMAT_VERSION_UID) {
            // The incoming flag is overwritten, so an accepted old stream always returns true.
            rewrite = true;
        } else {
            // class version not compatible
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: " + "stream classdesc externalizationVersionUID=" + readEVUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        return(rewrite);
    }

    /**
     * checks the interval and puts up error message if it's too long.<p>
     *
     * The max interval is "wt.calendar.delta" years (10 by default).
     **/
    public static void checkDuration (TimeToElapse elapse) throws WTException
    {
        // Example: with the default delta of 10, any elapse over 3650 days fails, and the message
        // argument is the string "3650", the limit converted back to whole days.
        if (elapse.longValue() > MAX_DURATION) {
            long delta = MAX_DURATION / CalendarHelper.MILLIS_IN_DAY;  // in days
            Object[] args = new Object[] { Long.toString(delta) };
            throw new ProjectManagementException(RESOURCE, "62", args);
        }
    }

    /**
     * Raises message 55 with the object's name as its only argument when isEnabled is false.
     */
    public static void checkEnabled(ExecutionObject object) throws WTException
    {
        if (object.isEnabled() != true)
        {
            Object[] args = new Object[1];
            args[0] = object.getName();
            throw new ProjectManagementException(RESOURCE, "55", args);
        }
    }

    /**
     * Checks that the session user is a manager of the object's plan.
     * Emits an access event and throws otherwise.
     *
     * @param object assumes the object is not null.
     * @param key the context of the error: create, edit, delete
     * @exception wt.util.WTException
     */
    public static void checkManagerAccess(ExecutionObject object, String key) throws WTException
    {
        // Precondition: the session principal must be a WTUser, or this cast throws
        // ClassCastException.
        WTUser user = (WTUser)SessionHelper.manager.getPrincipal();

        // Manager status is judged against the object's plan, not against the object itself.
        boolean bManagerRole = ProjMonitorHelper.service.isManager(object.getPlan(), user);

        if (bManagerRole == false) {
            // The caller's key selects a localized word for the attempted action, which fills the
            // middle slot of message 32 between the user's full name and the object's name.
            String accesspermission = WTMessage.getLocalizedMessage(RESOURCE, key, null);
            Object[] args = new Object[] { user.getFullName(), accesspermission, object.getName() };
            // The denial is emitted as a MODIFY access event before the throw, so it is recorded
            // even though the caller only sees NotAuthorizedException.
            AccessControlHelper.manager.emitAccessEvent("NOT_AUTHORIZED", object, AccessPermission.MODIFY, new WTMessage(RESOURCE, "32", args));
            throw new NotAuthorizedException(null, RESOURCE, "32", args);
        }
    }

    /**
     * checks that the object is neither completed nor cancelled.
     *
     * @param object to check
     **/
    public static void checkNotClosed (ExecutionObject object) throws WTException
    {
        ProjectState state = object.getExecutionState();
        // Calls equals on the state, so the object must have a non-null execution state.
        if (state.equals(ProjectState.COMPLETED) || state.equals(ProjectState.CANCELLED)) {
            Object[] args = new Object[1];
            args[0] = object.getName();
            throw new ProjectManagementException(RESOURCE, "37", args);
        }
    }

    /**
     * checks that the execution state is running, if a state change is allowed
     * by the object's configuration.
     *
     * @param object to check
     **/
    public static void checkRunning (ExecutionObject object) throws WTException
    {
        // When the configuration forbids state changes, every state passes; otherwise only RUNNING
        // passes.
        if (object.getConfiguration().isAllowStateChange() == true &&
            object.getExecutionState().equals(ProjectState.RUNNING) == false)
        {
            Object[] args = new Object[1];
            args[0] = object.getName();
                throw new ProjectManagementException(RESOURCE, "38", args);
        }
    }

    /**
     * Computes the deadline plus the after-deadline interval.<p>
     *
     * Returns null if there is no deadline or the interval is unset or zero.
     *
     * @param object to get deadline from
     **/
    public static Timestamp computeTimePastDeadline (ExecutionObject object) throws WTException
    {
        Timestamp timePastDeadline = null;
        // Example: a deadline at noon with a one-day after-deadline gives noon the next day; a
        // zero or missing interval returns null, not the deadline itself.
        if (object.getDeadline() != null && object.getAfterDeadline() != null && object.getAfterDeadline().longValue() != 0)
        {
            long timeToStart = object.getDeadline().getTime() + object.getAfterDeadline().longValue();
            timePastDeadline = new Timestamp(timeToStart);
        }
        return timePastDeadline;
    }

    /**
     * Computes the deadline minus the before-deadline interval.<p>
     *
     * Example: a deadline february 2 with 1 day before deadline will
     *     return february 1.
     *
     * @param object to get deadline from
     **/
    public static Timestamp computeTimeToDeadline (ExecutionObject object) throws WTException
    {
        Timestamp timeBeforeDeadline = null;
        // As with the after-deadline case, a missing deadline or a missing or zero interval gives
        // null.
        if (object.getDeadline() != null && object.getBeforeDeadline() != null && object.getBeforeDeadline().longValue() != 0)
        {
            long timeToStart = object.getDeadline().getTime() - object.getBeforeDeadline().longValue();
            timeBeforeDeadline = new Timestamp(timeToStart);
        }
        return timeBeforeDeadline;
    }

    //--------------- begin dependency support

    public static QueryResult getHolders (ExecutionObject object) throws WTException
    {
        // Results are gathered in a Vector and returned as a new QueryResult; no duplicates are
        // removed, so a holder reached by two paths appears twice.
        if (VERBOSE) System.out.println("=> ProjMonitor.getHolders: " + object.getName() + ", oid = " + getOidString(object));

        // Deliverable: its holders (activity holders resolved recursively when linking deliverables),
        //   or its plan if it has none and is a project deliverable.
        // Work item: its source activity.
        // Node: its parent container, plus the holders of a linked deliverable.
        // Plan: its requesters.

        Vector collection = new Vector();
        if (object instanceof Deliverable)
        {
            Deliverable deliverable = (Deliverable)object;

            // holder activities and holder plans.
            Enumeration holders = PersistenceHelper.manager.navigate(deliverable, "holder", DeliverableLink.class);
            while (holders.hasMoreElements())
            {
                Object holder = holders.nextElement();
                if (VERBOSE) System.out.println("      holder = " + getOidString(holder));

                // With linked deliverables, an activity holder is replaced by that activity's own
                // holders, which are its parent container and the holders of its linked
                // deliverable; without linking, the activity itself is added.
                if (holder instanceof ProjectActivity &&
                    object.getPlan().getConfiguration().isLinkDeliverables() == true)
                {
                    // The recursion goes only one level, because a ProjectActivity takes the
                    // ProjectNode branch, which reads deliverable holders directly and does not
                    // call getHolders again.
                    QueryResult qr = getHolders((ProjectActivity)holder);
                    while (qr.hasMoreElements())
                    {
                        collection.add(qr.nextElement());
                    }
                }

                else {
                    collection.add(holder);
                }
            }

            // if the deliverable has no holders and is a project deliverable, then
            // return the plan.
            if (collection.size() == 0 && deliverable.isProjectDeliverable())
            {
                // Only a project deliverable whose collection is still empty after the loop falls
                // back to its plan; any other deliverable with no holders returns an empty result.
                collection.add(deliverable.getPlan());
            }
        }

        else if (object instanceof ProjectWorkItem)
        {
            // The work item's source reference is resolved and cast, so the source must be a
            // ProjectActivity.
            collection.add((ProjectActivity)((ProjectWorkItem)object).getSource().getObject());
        }

        else if (object instanceof ProjectNode)
        {
            // Every node adds its parent process container first, before any linked-deliverable
            // holders.
            collection.add((WfContainer)((WfNode)object).getParentProcessRef().getObject());

            // if linking, then add the linked deliverable's holders
            // to this object's list of holders.
            if (object instanceof ProjectActivity &&
                object.getPlan().getConfiguration().isLinkDeliverables() == true)
            {
                ProjectActivity projectActivity = (ProjectActivity)object;
                Deliverable deliverable = projectActivity.getLinkedDeliverable();
                if (deliverable != null)
                {
                    Enumeration holders = PersistenceHelper.manager.navigate(deliverable, "holder", DeliverableLink.class);
                    while (holders.hasMoreElements())
                    {
                        Object holder = holders.nextElement();

                        if (VERBOSE) System.out.println("      holder = " + getOidString(holder));

                        // skip the activity itself
                        if (getOid(holder).equals(getOid(object)) == false) {
                            collection.add(holder);
                        }
                    }
                }
            }
        }

        else if (object instanceof ProjectPlan)
        {
            // A plan's holders are its workflow requesters, as returned by the execution service.
            QueryResult qr = ProjExecHelper.service.getRequesters((ProjectPlan)object);
            while (qr.hasMoreElements())
            {
                WfRequester requester = (WfRequester)qr.nextElement();
                if (VERBOSE)   System.out.println("   requester = " + getOidString(requester));
                collection.add(requester);
            }
        }

        else {
            // Any other ExecutionObject type raises an unchecked exception, not a WTException.
            throw new WTRuntimeException("...getHolders: class not handled: " + object.getClass().getName());
        }

        if (VERBOSE) System.out.println("   getHolders - OUT: " + showVector(collection));
        return new QueryResult(new ObjectVector(collection));
    }

    /**
     * Returns the objects directly below the given one: none for deliverables and work items, the
     * performer for a proxy, deliverables for a milestone, contained nodes for a summary activity,
     * work items and possibly deliverables for an activity, and contained nodes plus unbound
     * deliverables for a plan. The proxy case returns a Vector enumeration; the other cases return
     * a QueryResult.
     */
    public static Enumeration getComponents (ExecutionObject object) throws WTException
    {
        if (VERBOSE) System.out.println("=> ProjMonitor.getComponents: " + object.getName());

        // Leaf objects return an empty QueryResult rather than throwing.
        if (object instanceof Deliverable || object instanceof ProjectWorkItem)
        {
            System.out.println("*********** getComponents - 1: shouldn't be getting here");
            return new QueryResult();
        }

        else if (object instanceof ProjectProxy)
        {
            Vector collection = new Vector(1);
            WfContainer performer = ((ProjectProxy)object).getPerformer();
            // A proxy with no performer returns an empty enumeration.
            if (performer != null) collection.addElement(performer);

            if (VERBOSE) System.out.println("  getComponents - OUT: " + showVector(collection));
            return collection.elements();
        }

        else
        {
            QueryResult qr = null;

            // Milestone and SummaryActivity are tested before ProjectActivity, so if either is
            // also a ProjectActivity it still takes its own branch.
            if (object instanceof Milestone)
            {
                qr = ProjResourceHelper.service.getDeliverables(object);
            }

            else if (object instanceof SummaryActivity)
            {
                qr = ProjExecHelper.service.getContainedNodes((SummaryActivity)object);
            }

            // work items, plus deliverables unless deliverables are linked
            else if (object instanceof ProjectActivity)
            {
                // workitems
                qr = ProjExecHelper.service.getWorkItems((ProjectActivity)object, null);

                // deliverables
                if (object.getPlan().getConfiguration().isLinkDeliverables() == false)
                {
                    QueryResult deliverables = ProjResourceHelper.service.getDeliverables(object);
                    // append adds to qr in place, so the returned result holds the work items
                    // followed by the deliverables.
                    qr.append(deliverables.getObjectVectorIfc());
                }
            }

            else if (object instanceof ProjectPlan)
            {
                qr = ProjExecHelper.service.getContainedNodes((ProjectPlan)object);

                // get unbound deliverables, reusing the cached ones during a create action
                ObjectVectorIfc deliverables = null;
                // The plan object itself is the map key, so a cache hit depends on the plan's
                // equals and hashCode.
                Object planKey = object;
                boolean cached = false;
                // The cache is read only when the method context carries fromCreateAction. Outside
                // that context the query always runs, and its result still replaces the map entry,
                // so a later create action reuses the latest read.
                if (MethodContext.getContext().get("fromCreateAction") != null)
                {
                    synchronized (unboundProjectPlanDeliverableMap)
                    {
                        // containsKey and get run under one lock so a hit always returns the entry
                        // that was tested.
                        cached = unboundProjectPlanDeliverableMap.containsKey(planKey);
                        if (cached) deliverables = (ObjectVectorIfc) unboundProjectPlanDeliverableMap.get(planKey);
                    }
                }
                if (!cached)
                {
                    // The query runs outside the lock, so concurrent callers may each query and
                    // store, and the later put replaces the earlier one.
                    QueryResult unboundResult = ProjResourceServerHelper.service.getUnboundProjectPlanDeliverables((ProjectPlan)object);
                    deliverables = unboundResult.getObjectVectorIfc();
                    synchronized (unboundProjectPlanDeliverableMap)
                    {
                        unboundProjectPlanDeliverableMap.put(planKey, deliverables);
                    }
                }

                qr.append(deliverables);
            }

            else {
                throw new WTRuntimeException("Class not handled: " + object.getClass().getName());
            }

            // The trace prints the combined contents, nodes first and then deliverables.
            if (VERBOSE) System.out.println("   getComponents - OUT: " + showVector(qr.getObjectVectorIfc().getVector()));
            return qr;
        }
    }

    /**
     * Builds a short label for trace output: "null", the class name for a non-persistable, or the
     * identifier text after its last dot, so "a.b.C:5" becomes "C:5".
     */
    private static String getOidString (Object obj)
    {
        String str;
        if (obj == null)
        {
            str = "null";
        }
        else if (obj instanceof Persistable == false) {
            str = obj.getClass().getName();
        }
        else
        {
            str = getOid(obj).toString();
            str = str.substring(str.lastIndexOf('.') + 1);
        }
        return str;
    }

    /**
     * Renders a vector as "{a, b}", using the first matching label: an execution object's name, a
     * principal or principal reference name, a reference key, or the oid label as a fallback.
     */
    private static String showVector (Vector collection)
    {
        StringBuffer buffer = new StringBuffer("{");
        int size = collection.size();
        for (int i = 0; i < size; i++)
        {
            Object object = collection.get(i);
            if (object instanceof ExecutionObject) {
                buffer.append(((ExecutionObject)object).getName());
            }
            else if (object instanceof WTPrincipal) {
                buffer.append(((WTPrincipal)object).getName());
            }
            else if (object instanceof WTPrincipalReference) {
                buffer.append(((WTPrincipalReference)object).getName());
            }
            else if (object instanceof ObjectReference) {
                // A reference is shown by its key's text, without resolving the object it refers
                // to.
                buffer.append(((ObjectReference)object).getKey().toString());
            }
            else {
                buffer.append(getOidString(object));
            }

            if (i < size - 1) buffer.append(", ");
        }
        buffer.append("}");
        return buffer.toString();
    }

    private static ObjectIdentifier getOid (Object object)
    {
        // Null maps to null; any other argument must be Persistable, or the cast throws
        // ClassCastException.
        return (object == null) ? null : PersistenceHelper.getObjectIdentifier((Persistable)object);
    }

    private static Timestamp getTimeToStart (Object object)
    {
        // The argument must be a WfExecutionObject; the time to start is read straight from it.
        return ((WfExecutionObject)object).getTimeToStart();
    }
}
