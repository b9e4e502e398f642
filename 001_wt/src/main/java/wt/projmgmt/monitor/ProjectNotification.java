/*
 * Creates and removes notification subscriptions on project execution objects, and serializes
 * itself as nothing but a version number. createSubscriptions collects a plan's nodes and
 * deliverables and passes each to createDefaultSubscriptions. For every object that is not a
 * ProjectPlan, createDefaultSubscriptions runs in one transaction with access enforcement off,
 * gathers the managers and the owner, and calls createSubscription for each event type the
 * object's configuration enables. createSubscription drops subscribers who already hold an
 * equivalent subscription (filterSubscribers with isTheSame), then registers one subscription
 * whose message encodes the object name and its plan reference. unsubscribe finds subscriptions by
 * the same event key and role key, optionally narrowed by an attribute value.
 */
package wt.projmgmt.monitor;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.WTStringMap;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.inf.container.WTContainerHelper;
import wt.inf.team.ContainerTeam;
import wt.inf.team.ContainerTeamHelper;
import wt.notify.CompositeNotificationSubscription;
import wt.notify.NotificationHelper;
import wt.notify.NotificationSubscription;
import wt.notify.NotifySubscriptionRecipient;
import wt.notify.NotifySubscriptionTarget;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.ownership.Ownable;
import wt.ownership.OwnershipHelper;
import wt.pds.PDSObjectInput;
import wt.pom.Transaction;
import wt.projmgmt.ProjMgmtServiceEvent;
import wt.projmgmt.admin.Project2;
import wt.projmgmt.admin.ProjectHealthStatus;
import wt.projmgmt.admin.ProjectState;
import wt.projmgmt.execution.ExecutionObject;
import wt.projmgmt.execution.Milestone;
import wt.projmgmt.execution.ProjExecHelper;
import wt.projmgmt.execution.ProjectPlan;
import wt.projmgmt.resource.Deliverable;
import wt.projmgmt.resource.ProjResourceHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

/**
 * Holds no instance fields, so its externalized form is just the version long; every other member
 * is static.
 */
public class ProjectNotification implements Externalizable {

    private static final String RESOURCE = "wt.projmgmt.monitor.monitorResource";
    private static final String CLASSNAME = ProjectNotification.class.getName();

    /**
     * Static variable for serializing this <code>Serializable</code> class.
     */
    static final long serialVersionUID = 1;

    /**
     * Version written by writeExternal and checked by readExternal.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

    /**
     * Earlier stream version that readOldVersion still accepts, flagging the stored data for
     * rewriting in the current format.
     */
    protected static final long OLD_FORMAT_VERSION_UID = -6018601863386778422L;

    /**
     * Joins the object name and the plan reference string in the subscription message built by
     * encodeObjInfo.
     */
    public static final String MSG_SEPARATOR = "!";

    /**
     * Read once at class load; when true, the methods trace their arguments and outcomes to the
     * console.
     */
    private static final boolean VERBOSE;
    private static final String EXECUTION_STATE = "executionState";
    private static final String DEADLINE_TEMPLATE_NAME = "deadlineNotification";
    private static final String DEADLINE_CHANGE_TEMPLATE_NAME = "deadlineChangeNotification";
    private static final String STATE_CHANGE_TEMPLATE_NAME = "stateChangeNotification";
    private static final String STATUS_CHANGE_TEMPLATE_NAME = "statusChangeNotification";
    private static final String OBJECT_DELETION_TEMPLATE_NAME = "objectDeletionNotification";
    private static final String OWNER_CHANGE_TEMPLATE_NAME = "ownerChangeNotification";
    /**
     * MANAGER_KEY and OWNER_KEY are stored as the subscription key, so unsubscribe can target one
     * role's subscriptions through its attrKey argument.
     */
    private static final String MANAGER_KEY = "MANAGER";
    private static final String OWNER_KEY = "OWNER";

    static {
        try {
            // Defaults to false when the property is absent; any failure here aborts class
            // initialization through ExceptionInInitializerError.
            VERBOSE = WTProperties.getLocalProperties().getProperty("wt.projmgmt.monitor.notification.verbose", false);
        } catch (Throwable e) {
            System.err.println("Error initializing " + CLASSNAME);
            e.printStackTrace(System.err);
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Only the version marker is written, because the class carries no state to save.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long externalizationVersionUID = input.readLong();
        // Plain deserialization is neither persistent nor tolerant, so an unknown version fails in
        // readOldVersion.
        readVersion(this, input, externalizationVersionUID, false, false);
    }

    /**
     * The current version goes straight to its reader; any other version goes through
     * readOldVersion and, when it came from a PDSObjectInput, a rewrite of the stored blob is
     * requested so it gets saved in the current format.
     */
    protected boolean readVersion(ProjectNotification eo, ObjectInput input, long serialVersionUID, boolean persistent, boolean tolerant)
            throws IOException, ClassNotFoundException {
        if (serialVersionUID == EXTERNALIZATION_VERSION_UID) {
            return this.readVersion957977401221134810L(input, serialVersionUID, tolerant);
        }
        boolean doesBlobRequireRewriting = this.readOldVersion(input, serialVersionUID, persistent, tolerant);
        if (input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return doesBlobRequireRewriting;
    }

    /**
     * Nothing is read past the version: OLD_FORMAT_VERSION_UID returns true, meaning the data
     * needs rewriting, and every other value throws InvalidClassException naming both the stream
     * and local versions.
     */
    private boolean readOldVersion(ObjectInput in, long old_eouid, boolean repository, boolean blob_version)
            throws IOException, ClassNotFoundException {
        boolean doesBlobRequireRewriting = true;
        if (old_eouid == OLD_FORMAT_VERSION_UID) {
            return doesBlobRequireRewriting;
        }
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + old_eouid + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

    /**
     *  Create default notification subscriptions for specified execution object.<br>
     *
     *  @param eo - execution object for which default subscriptions are to be created.
     *  @return ExecutionObject - The object for which the default subscriptions were created. Could be refreshed ExecutionObject.
     *  @exception WTException
     */
    public static ExecutionObject createDefaultSubscriptions(ExecutionObject eo) throws WTException {
        if (VERBOSE) {
            System.out.println("=> ProjectNotification.createDefaultSubscriptions: " + eo.getName());
        }

        // Project plans get no default subscriptions and are returned as passed in, without a
        // refresh.
        if (!(eo instanceof ProjectPlan)) {
            // Access checks are switched off so the manager, owner and subscription lookups and
            // writes do not depend on the caller's rights; the previous setting is restored in the
            // finally block.
            boolean isAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
            // Every subscription for this object is created inside one transaction, so a failure
            // part way leaves none of them behind.
            Transaction trx = new Transaction();

            try {
                trx.start();

                // create subscriptions for managers
                ProjectEventType[] eventArray = ProjectEventType.getProjectEventTypeSet();
                Vector v = getManagers(eo);
                // With no managers, all manager subscriptions are skipped, including the
                // red-status and completion ones.
                if (v.size() > 0) {
                    for (int i = 0; i < eventArray.length; i++) {
                        // Each event type the object's configuration enables for managers gets its
                        // own subscription with no attribute condition.
                        if (eo.getConfiguration().isNotifyManagerOfEvent(eventArray[i])) {
                            if (VERBOSE) {
                                System.out.println("   managers: event = " + eventArray[i]);
                            }
                            createSubscription(eo, eventArray[i], v, null, null, null, MANAGER_KEY);
                        }
                    }

                    if (eo.getConfiguration().isNotifyManagerStatusTurnsRed()) {
                        // Restricts the status-change subscription to targets where healthStatus
                        // equals RED, so managers hear only about that transition.
                        createSubscription(eo, ProjectEventType.STATUS_CHANGE, v, null, "healthStatus", ProjectHealthStatus.RED.toString(), MANAGER_KEY);
                    }

                    if (eo.getConfiguration().isNotifyManagerObjectCompletes()) {
                        // The same pattern for state changes, limited to executionState equal to
                        // COMPLETED.
                        createSubscription(eo, ProjectEventType.STATE_CHANGE, v, null, EXECUTION_STATE, ProjectState.COMPLETED.toString(), MANAGER_KEY);
                    }
                }

                // create subscriptions for owner
                Vector owner = new Vector();

                // Owner subscriptions apply only to Ownable objects that actually have an owner.
                if (eo instanceof Ownable) {
                    WTPrincipal principal = OwnershipHelper.getOwner(eo);
                    if (principal != null) {
                        v.contains(principal);
                        // The owner gets a one-element vector of its own because
                        // createSubscription takes a vector of subscribers.
                        owner.add(principal);
                        for (int i = 0; i < eventArray.length; i++) {
                            if (eo.getConfiguration().isNotifyOwnerOfEvent(eventArray[i])) {
                                if (VERBOSE) {
                                    System.out.println("ProjectNotification.createDefaultSubscriptions owner = " + principal + ", event = " + eventArray[i]);
                                }
                                createSubscription(eo, eventArray[i], owner, null, null, null, OWNER_KEY);
                            }
                        }
                    }
                }

                trx.commit();
                // Clearing the reference after commit means the finally block rolls back only when
                // an exception escaped before the commit.
                trx = null;
            } finally {
                if (trx != null)
                    trx.rollback();

                SessionServerHelper.manager.setAccessEnforced(isAccessEnforced);
            }
        } else {
            if (VERBOSE) {
                System.out.println("   createDefaultSubscriptions - OUT: no default subscriptions for project plans");
            }

            return eo;
        }

        if (VERBOSE) {
            System.out.println("   ProjectNotification.createDefaultSubscriptions - OUT");
        }

        // The object is re-read after the subscriptions are written, and that refreshed copy is
        // what callers receive.
        return (ExecutionObject) PersistenceHelper.manager.refresh(eo);
    }

    /**
     *  Creates default subscriptions for the project plan and all the execution objects that belong to it.<p>
     */
    public static void createSubscriptions(ProjectPlan plan) throws WTException {
        if (VERBOSE) {
            System.out.println("=> createSubscriptions: " + plan.getName());
        }

        // Project nodes come first, then the plan's deliverables are appended to the same result,
        // so both kinds are handled in one pass.
        QueryResult qr = ProjExecHelper.service.getProjectNodes(plan, null, null);

        qr.append(ProjResourceHelper.service.getDeliverables(plan).getObjectVectorIfc());

        while (qr.hasMoreElements()) {
            // Each element is cast to ExecutionObject; any ProjectPlan among them is passed
            // through by createDefaultSubscriptions without changes.
            createDefaultSubscriptions((ExecutionObject) qr.nextElement());
        }

        if (VERBOSE) {
            // The size reported is the combined count of nodes and deliverables.
            System.out.println("   createSubscriptions - OUT: " + qr.size());
        }
    }

    //----------------------------------------------------------------------
    // createSubscription
    //----------------------------------------------------------------------
    public static void createSubscription(ExecutionObject eo, ProjectEventType eventType, Vector subscribers, String message, String attrName, String attrValue, String attrKey) throws WTException {

        // The event key derived from the type is used both for the duplicate check and as the
        // parameter key, and unsubscribe derives the same key to find these subscriptions again.
        String key = ProjMgmtServiceEvent.generateEventKey(eventType);

        // Subscribers who already hold a subscription with the same message and attribute
        // condition are removed, so repeated calls do not create duplicates.
        Vector vSubscribers = filterSubscribers(eo, key, subscribers, message, attrName, attrValue);

        // When every subscriber is filtered out, no subscription is created at all.
        if (vSubscribers != null && vSubscribers.size() > 0) {
            try {
                NotificationSubscription notificationSubscription = NotificationSubscription.newNotificationSubscription();
                notificationSubscription.setSendImmediate(true);
                notificationSubscription.setMutable(false);
                // The role key (MANAGER or OWNER) becomes the subscription key, and the object
                // name becomes its name.
                notificationSubscription.setSubscriptionKey(attrKey);
                notificationSubscription.setName(eo.getName());

                WTCollection recipients = new WTArrayList();
                for (Object subscriber : vSubscribers) {
                    // Each remaining subscriber is wrapped in its own recipient, all sharing one
                    // subscription.
                    NotifySubscriptionRecipient notificationSubscriptionRecipient = NotifySubscriptionRecipient.newNotifySubscriptionRecipient(subscriber, 0);
                    recipients.add(notificationSubscriptionRecipient);
                }

                // Sets the message to "name!plan reference", as built by encodeObjInfo.
                encodeObjInfo(notificationSubscription, eo);

                HashMap params = new HashMap();
                WTStringMap attrMap = null;
                // An attribute condition is recorded only when both the name and the value are
                // given; otherwise the event key maps to null.
                if (attrName != null && attrValue != null) {
                    attrMap = new WTStringMap();
                    attrMap.put(attrName, attrValue);
                }

                params.put(key, attrMap);

                NotificationHelper.manager.createObjectSubscription(notificationSubscription, recipients, eo, params, false);

                if (VERBOSE) {
                    System.out.println("   createSubscription - OUT.");
                }
            } catch (WTPropertyVetoException wte) {
                throw new WTException(wte);
            }
        } else {
            if (VERBOSE) {
                System.out.println("   createSubscription - OUT. No subscribers.");
            }
        }
    }

    /**
     * Remove specified notification subscription.
     */
    public static void unsubscribe(ExecutionObject eo, ProjectEventType eventType, Vector subscribers, String message, String attrName, String attrValue, String attrKey) throws WTException {
        if (VERBOSE) {
            System.out.println("=> ProjectNotification.unsubscribe: " + eo.getName());
            System.out.println("   event: " + eventType);
            System.out.println("   subscribers: " + subscribers);
            System.out.println("   msg: " + message);
            System.out.println("   attr_name: " + attrName);
            System.out.println("   attr_value: " + attrValue);
            System.out.println("   key: " + attrKey);
        }

        String key = ProjMgmtServiceEvent.generateEventKey(eventType);

        Collection subscriptions = new ArrayList();

        // Finds this object's subscriptions for the event key and role key without narrowing by
        // subscriber; the subscribers are passed only to the final unsubscribe call.
        Collection tmpSubscriptions = NotificationHelper.manager.getNotificationSubscriptions(eo, null, key, attrKey);
        if (attrName == null && attrValue == null) {
            subscriptions.addAll(tmpSubscriptions);
        } else {
            // When just one of attrName and attrValue is given, no subscription is selected and
            // nothing is removed.
            if ((attrName != null) && (attrValue != null)) {
                for (Iterator i = tmpSubscriptions.iterator(); i.hasNext();) {
                    CompositeNotificationSubscription cns = (CompositeNotificationSubscription) i.next();
                    NotifySubscriptionTarget subTarget;
                    for (Iterator j = cns.getNotifySubscriptionTargets().persistableIterator(); j.hasNext();) {
                        subTarget = (NotifySubscriptionTarget) j.next();
                        // A subscription is kept when any of its targets holds attrValue for
                        // attrName, e.g. healthStatus=RED for the red-status subscription.
                        if (attrValue.equals(subTarget.getAttributeValue(attrName))) {
                            if (VERBOSE) {
                                System.out.println("         subAttrName=subAttrValue: " + attrName + "=" + subTarget.getAttributeValue(attrName));
                                System.out.println("         attr_name=attr_value: " + attrName + "=" + attrValue);
                            }
                            subscriptions.add(cns);
                        }
                    }
                }
            }
        }

        if (subscriptions != null && subscriptions.size() > 0) {
            if (VERBOSE) {
                System.out.println("   subscriptions.size: " + subscriptions.size());
            }

            // Removes the given subscribers from the selected subscriptions, passing true as the
            // final flag.
            NotificationHelper.manager.unsubscribe(subscriptions, subscribers, true);
        }
    }

    private boolean readVersion957977401221134810L(ObjectInput in, long old_eouid, boolean blob_version)
            throws IOException, ClassNotFoundException {
        // The current format has no fields beyond the version, so nothing more is read.
        return true;
    }

    /**
     * Encode/tokenize information about execution object in message string.
     */
    private static void encodeObjInfo(NotificationSubscription ns, ExecutionObject eo) throws WTException, WTPropertyVetoException {
        // generate a string "obj name!plan ref string"
        StringBuilder objInfo = new StringBuilder();
        // For an object named "Design Review" the message becomes "Design Review!" followed by the
        // plan's reference string from ReferenceFactory.
        objInfo.append(eo.getName());
        objInfo.append(MSG_SEPARATOR);
        objInfo.append(new ReferenceFactory().getReferenceString(eo.getPlan()));
        if (VERBOSE) {
            System.out.println("   encodeInfoObj: " + objInfo.toString());
        }
        ns.setMessage(objInfo.toString());
    }

    /**
     * Return attribute value key for event type given specified state.
     */
    private static String getStateChangeKey(ProjectState state) {
        // Maps each of five states to a fixed string; any other state throws WTRuntimeException.
        if (state.equals(ProjectState.RUNNING)) {
            return "5";
        } else if (state.equals(ProjectState.SUSPENDED)) {
            return "6";
        } else if (state.equals(ProjectState.COMPLETED)) {
            return "8";
        } else if (state.equals(ProjectState.CANCELLED)) {
            return "9";
        } else if (state.equals(ProjectState.DEFINED)) {
            return "30";
        } else {
            throw new WTRuntimeException("Unimplemented state: " + state);
        }
    }

    private static String getExecObjName(ExecutionObject eo) {
        // Prefixes the name by object type; an unrecognized type gets "Unknown object " in front
        // of the name.
        if (eo instanceof ProjectPlan) {
            return "Project: " + eo.getName();
        } else if (eo instanceof Milestone) {
            return "Milestone: " + eo.getName();
        } else if (eo instanceof Deliverable) {
            return "Deliverable: " + eo.getName();
        } else {
            return "Unknown object " + eo.getName();
        }
    }

    /**
    Note: this is parsing for the event type name 
    */
    private static String getEventTypeString(String eventType) {
        // Returns the text after the last slash, e.g. "a/b/Done" gives "Done"; no slash, or a
        // slash at the very end, gives an empty string.
        int index = eventType.lastIndexOf("/");
        if (index == -1 || eventType.length() == index + 1) {
            return "";
        }
        return eventType.substring(index + 1);
    }

    /**
     * Return the subscribers that do not yet have a matching subscription for the event key.
     */
    private static Vector filterSubscribers(ExecutionObject eo, String key, Vector subscribers, String message, String attrName, String attrValue) throws WTException {
        // Collects, in input order, the subscribers that have no equivalent subscription yet for
        // this key.
        Vector v = new Vector();

        for (int i = 0; i < subscribers.size(); i++) {
            Object subscriber = subscribers.elementAt(i);
            Collection subscriptions;

            // Principal references are queried through object references; any other subscriber
            // must be Persistable, or the cast throws ClassCastException.
            if (subscriber instanceof WTPrincipalReference) {

                subscriptions = NotificationHelper.manager.getNotificationSubscriptions(ObjectReference.newObjectReference(eo), (ObjectReference) subscriber,  key,  (String) null);

            } else {

                subscriptions = NotificationHelper.manager.getNotificationSubscriptions(eo, (Persistable) subscriber, key, (String) null);

            }

            boolean found = false;

            // One equivalent subscription is enough to drop the subscriber, so the scan stops at
            // the first match.
            for (Iterator j = subscriptions.iterator(); j.hasNext();) {
                CompositeNotificationSubscription cns = (CompositeNotificationSubscription) j.next();

                if (isTheSame(cns, message, attrName, attrValue)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                v.addElement(subscriber);
            }
        }

        return v;
    }

    /**
     * Get list of managers for the execution object.
     * IF plan is part of the project -- use project managers ELSE use plan managers.
     */
    private static Vector getManagers(ExecutionObject eo) throws WTException {
        Vector v = new Vector();

        ProjectPlan plan = eo.getPlan();
        // A plan tied to a project takes its managers from the project team; a standalone plan
        // uses its own manager list.
        Project2 project = plan.getProject();

        if (project == null) {
            // use plan managers
            Enumeration managers = plan.getManagers();
            while (managers.hasMoreElements()) {
                WTPrincipal manager = (WTPrincipal) managers.nextElement();
                v.add(manager);
            }
        } else {
            // use project managers
            ContainerTeam team = ContainerTeamHelper.service.getContainerTeam(project);
            // Managers here are the principals holding the container admin role for the project's
            // class on the project's team.
            ArrayList list = team.getAllPrincipalsForTarget(WTContainerHelper.getAdminRole(project.getClass()));
            for (int i = 0; i < list.size(); i++) {
                WTPrincipalReference ref = (WTPrincipalReference) list.get(i);
                // filter out disabled users
                if (!ref.isDisabled()) {
                    WTPrincipal manager = (WTPrincipal) ref.getObject();
                    v.add(manager);
                }
            }
        }

        return v;
    }

    /**
     * Compare user supplied fields to the ones in the subscription.
     * If any subscription target matches, return true, otherwise return false.
     */
    private static boolean isTheSame(CompositeNotificationSubscription cns, String msg, String attrName, String attrValue) throws WTException {
        NotificationSubscription ns = cns.getNotificationSubscription();

        // continue only when no message is given or it equals the subscription message
        if (msg != null && !msg.equals(ns.getMessage())) {
            return false;
        }

        // for each subscription target
        for (Iterator i = cns.getNotifySubscriptionTargets().persistableIterator(); i.hasNext();) {
            NotifySubscriptionTarget target = (NotifySubscriptionTarget) i.next();

            // if target has attributes
            if (target.getAttributeNames().hasMoreElements()) {
                // if the value of attr_name equals attr_value
                if (attrName != null && target.getAttributeValue(attrName).equals(attrValue)) {
                    if (VERBOSE) {
                        System.out.println("ProjectNotification.isTheSame returning True for: ");
                        System.out.println("     msg: " + msg);
                        System.out.println("     attr_name: " + attrName);
                        System.out.println("     attr_value: " + attrValue);
                    }

                    return true;
                }
            } else {
                if (attrName == null) {
                    if (VERBOSE) {
                        System.out.println("ProjectNotification.isTheSame returning True for: ");
                        System.out.println("     msg: " + msg);
                        System.out.println("     attr_name: " + attrName);
                        System.out.println("     attr_value: " + attrValue);
                    }

                    return true;
                }
            }
        }

        return false;
    }

    private static String getIdString(Object aObject) {
        // Returns the literal "null" for null input, so callers can always print the result.
        if (aObject == null) {
            return "null";
        }

        String idString = null;
        if (aObject instanceof ObjectReference) {
            idString = ((ObjectReference) aObject).getKey().toString();
        } else if (aObject instanceof Persistable) {
            idString = getOid(aObject).toString();
        } else {
            idString = aObject.toString();
        }

        // Keeps the text after the last dot, e.g. "wt.x.Foo:12" gives "Foo:12"; with no dot,
        // lastIndexOf gives -1 and the whole string is kept.
        idString = idString.substring(idString.lastIndexOf('.') + 1);

        return idString;
    }

    private static ObjectIdentifier getOid(Object aPersistable) {
        if (aPersistable != null) {
            // Non-null input must be Persistable, or the cast throws ClassCastException; null
            // input returns null.
            return PersistenceHelper.getObjectIdentifier((Persistable) aPersistable);
        }
        return null;
    }

    private static Vector getVector(Object obj) {
        // Wraps one object in a new single-element vector, the shape createSubscription expects
        // for its subscribers.
        Vector v = new Vector();

        v.add(obj);
        return v;
    }
}
