/*
 * Gives persistable forum objects their externalization readers for two legacy layouts and the
 * current one, and their event notification. notifyObjectEvent walks up the getParent chain,
 * gathering composite subscriptions through addUserSubscription, which fills three index-aligned
 * vectors of subscriptions, resolved distribution lists and single targets. It then keeps only
 * recipients with read access to the subject of the top-most object. When Flex integration is
 * installed and the event target belongs to a topic, it also applies vendor, participant and
 * view-permission checks. Finally it creates and sends one notification per subscription. A static
 * block reads the verbose flag and the sender address from the local properties.
 */
package wt.workflow.forum;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GetAccess;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.admin.AdminDomainRef;
import wt.admin.DomainAdministered;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.WTObject;
import wt.fc.WTStringSet;
import wt.fc.collections.WTCollection;
import wt.index.Indexable;
import wt.index.IndexerSet;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.inf.library.WTLibrary;
import wt.log4j.LogR;
import wt.notify.CompositeNotificationSubscription;
import wt.notify.DistributionList;
import wt.notify.NotificationHelper;
import wt.notify.NotificationSubscription;
import wt.notify.NotifySubscriptionRecipient;
import wt.notify.ObjectSubscriptionListener;
import wt.notify.WTDistributionList;
import wt.org.WTPrincipalReference;
import wt.ownership.Ownable;
import wt.ownership.Ownership;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.workflow.collaboration.CollaborationContainer;

@GenAsPersistable(
	superClass = WTObject.class,

	interfaces = {
    Ownable.class,
    CollaborationContainer.class,
    ObjectSubscriptionListener.class,
    WTContained.class,
    Indexable.class,
    DomainAdministered.class
}
	,
	versions = -1286026204727058357L,
	properties = {
	    @GeneratedProperty(name = "state", type = Integer.class, accessors = @PropertyAccessors( getAccess = GetAccess.PROTECTED )  )
}
)
/**
 * The class <CODE>Discussion</CODE> is an abstract base
 * class for <CODE>DiscussionForum</CODE>,
 * <CODE>DiscussionTopic</CODE> and <CODE>DiscussionPosting</CODE>.
 * <CODE>Discussion</CODE> implements the shared functionality
 * that is used by these classes.
 */
public abstract class Discussion extends _Discussion {
    static final long serialVersionUID = 1L;

    /**
     * old format
     **/
    protected final static long OLD_FORMAT_VERSION_UID = -7846718433165629428L;
    private static final Logger logger = LogR.getLogger(Discussion.CLASSNAME);
    private final static long R60_EXTERNALIZATION_VERSION_UID = 8746699587125483351L;
    // Read from wt.workflow.forum.verbose, default true; when set, the class logger is raised to
    // DEBUG if debug is not already enabled.
    private static boolean VERBOSE;
    // Taken from wt.notify.notificationSenderEmail, with the default given in the static block
    // when the property is absent.
    public static final String SENDER_EMAIL;
    // Equals the name of the generated state property declared in the annotation above.
    protected static final String STATE_ATTRIBUTE_NAME = "state";
    public static final int OPEN_TOPIC = 0;
    public static final int CLOSED_TOPIC = 1;
    public static final int DRAFT_POSTING = 2;
    public static final int POSTED_POSTING = 3;

    static {
        // Any failure here is logged and turned into ExceptionInInitializerError, so the class
        // fails to load and later uses of it raise NoClassDefFoundError.
        try {
            WTProperties wtproperties = WTProperties.getLocalProperties();
            VERBOSE = wtproperties.getProperty("wt.workflow.forum.verbose", true);
            SENDER_EMAIL = wtproperties.getProperty("wt.notify.notificationSenderEmail", "WindchillAdministrator");
            if (VERBOSE && !logger.isDebugEnabled()) {
                logger.setLevel(Level.DEBUG);
            }
        } catch (Throwable throwable) {
            logger.error("Error initializing " + wt.workflow.forum.Discussion.class.getName(), throwable);
            throw new ExceptionInInitializerError(throwable);
        }
    }

    // Reads two legacy stream layouts by their externalization UIDs. The R60 layout holds only
    // definitionReference, eventSet and ownership, after the superclass state unless local is set.
    // The old layout holds all fields in the same order as readVersion_1286026204727058357L, but
    // with no superclass read. Any other UID while local is set throws InvalidClassException.
    // Otherwise it is passed to the superclass reader and, unless withRecursion is set or the UID is
    // -5219849194104465754L, the next long in the stream is read as a nested version.
    boolean readOldVersion(ObjectInput objectinput, long readExternalSerialVersionUID,
            boolean withRecursion, boolean local)
            throws IOException, ClassNotFoundException {
        boolean result = true;
        if (readExternalSerialVersionUID == R60_EXTERNALIZATION_VERSION_UID) {
            if (!local) {
                super_readExternal_Discussion(objectinput);
            }
            definitionReference = (ObjectReference) objectinput
                    .readObject();
            eventSet = (WTStringSet) objectinput.readObject();
            ownership = (Ownership) objectinput.readObject();

        } else if (readExternalSerialVersionUID == OLD_FORMAT_VERSION_UID) {
            containerReference = (WTContainerRef) objectinput.readObject();
            definitionReference = (ObjectReference) objectinput
                    .readObject();
            domainRef = (AdminDomainRef) objectinput.readObject();
            eventSet = (WTStringSet) objectinput.readObject();
            indexerSet = (IndexerSet) objectinput.readObject();
            inheritedDomain = objectinput.readBoolean();
            ownership = (Ownership) objectinput.readObject();
            state = (Integer) objectinput.readObject();

        } else if (local) {
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" +
                    readExternalSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        } else {
            result = super_readVersion_Discussion(this, objectinput, readExternalSerialVersionUID, false, false);
            if (result && !withRecursion && readExternalSerialVersionUID != EXTERNALIZATION_VERSION_UID) {
                readVersion(this, objectinput, objectinput.readLong(), false, true);
            }
        }
        return result;

    }

    // Returning the object itself marks a root. notifyObjectEvent stops its upward walk at the
    // first object whose getParent returns itself, and skips the walk when this object is its own
    // parent.
    public CollaborationContainer getParent() throws WTException {
        return (this);
    }

    // Adds nothing to a subscription and returns null for every input.
    public NotificationSubscription populateSubscription(NotificationSubscription notificationsubscription) throws WTException {
        return null;
    }

    // Notifies subscribers of eventKey on the ancestors of this object. targetId is resolved only
    // in integrated mode, where it decides which topic, forum subject and container drive the
    // extra recipient checks. Without integration, every resolved recipient with read access is
    // notified.
    public void notifyObjectEvent(ObjectIdentifier targetId, String eventKey) throws WTException {

        logger.debug("Discussion.notifyObjectEvent : IN ");
        logger.debug("#### Inside Discussion.notifyObjectEvent");
        // Without Flex, discussiontopic, subjectofforum, wtcontainer and flexProxyIntf all stay
        // null and both integrated checks below are skipped.
        boolean isIntegratedMode = ForumUtil.isFlexInstalled();
        DiscussionTopic discussiontopic = null;
        SubjectOfForum subjectofforum = null;
        WTContainer wtcontainer = null;
        FlexProxyIntf flexProxyIntf = null;
        if (isIntegratedMode) {
            ObjectReference objectreference = ObjectReference.newObjectReference(targetId);
            Persistable target = objectreference.getObject();
            // Only a posting or a topic yields a topic. Any other target leaves discussiontopic
            // null, which turns off the library-forum lookup and the integrated recipient filters.
            if (target instanceof DiscussionPosting) {
                discussiontopic = ((DiscussionPosting) target).getDiscussionTopic();
            } else if (target instanceof DiscussionTopic) {
                discussiontopic = (DiscussionTopic) target;
            }
            
            if (discussiontopic != null) {
                DiscussionForum df = discussiontopic.getForum();
                subjectofforum = df.getSubject();
                wtcontainer = discussiontopic.getContainer();
            }
            flexProxyIntf = ForumUtil.getFlexImpl();
        }
        CollaborationContainer parent = getParent();
        java.util.Vector subsVec = new java.util.Vector();
        java.util.Vector distListVector = new java.util.Vector();
        java.util.Vector subObjRefs = new java.util.Vector();

        /* Collect subscriptions up the parent chain */
        if (!equals(parent)) {

            ObjectIdentifier prvObjId = null;
            ObjectIdentifier curObjId = ((Persistable) parent).getPersistInfo().getObjectIdentifier();

            // Stops when getParent returns the object it was called on. Example: for a posting
            // whose topic's forum returns itself, the topic and then the forum are each queried
            // once, and parent ends as the forum.
            while (!curObjId.equals(prvObjId)) {
                ObjectReference parentRef = ObjectReference.newObjectReference((Persistable) parent);
                Collection collection = NotificationHelper.manager.getNotificationSubscriptions(parentRef, null, eventKey);

                addUserSubscription(collection, subsVec, distListVector, subObjRefs);

                prvObjId = ((Persistable) parent).getPersistInfo().getObjectIdentifier();
                parent = ((Discussion) parent).getParent();
                curObjId = ((Persistable) parent).getPersistInfo().getObjectIdentifier();
            }

            if (isIntegratedMode && discussiontopic != null) {
                // Also collect the subscriptions of the library container's forum
                if (wtcontainer instanceof WTLibrary && !(subjectofforum instanceof WTLibrary)) {
                    Enumeration forums = ForumHelper.service.getForums((WTObject) wtcontainer); 

                    Object firstForum = null;
                    if (forums != null && forums.hasMoreElements()) {
                        firstForum = forums.nextElement();

                    }

                    if (firstForum instanceof DiscussionForum) {
                        Collection collection = NotificationHelper.manager.getNotificationSubscriptions((DiscussionForum) firstForum, null, eventKey);
                        addUserSubscription(collection, subsVec, distListVector, subObjRefs);
                    }
                }
            }

        }

        /* Send Notifications */
        logger.debug("#### Size of Sub Vector: " + subsVec.size());
        // Sends one notification per collected subscription. distListVector and subObjRefs are
        // read at the same index, which holds because addUserSubscription appends to all three
        // vectors together.
        for (int i = 0; i < subsVec.size(); i++) {
            NotificationSubscription sub = (NotificationSubscription) subsVec.elementAt(i);
            ObjectReference subObjRef = null;
            if (isIntegratedMode && discussiontopic != null) {
                // subObjRefs is read by the same index as subsVec. addUserSubscription appends one
                // entry per subscription: its single consolidated target, or null when there are several.
                subObjRef = (ObjectReference) subObjRefs.elementAt(i);
            }
            logger.debug("#### Inside subsVector for Loop: " + sub.getName());
            DistributionList distList = (DistributionList) distListVector.elementAt(i);
            // Each subscription gets a fresh list, so one subscription's recipients never reach
            // another's notification.
            DistributionList tempDistList = new WTDistributionList();
            Enumeration enm = distList.getResolvedUsers();
            logger.debug("#### distListVector size: " + distListVector.size());
            while (enm.hasMoreElements()) {
                Object users = enm.nextElement();
                if (users instanceof WTPrincipalReference) {
                    WTPrincipalReference principle = (WTPrincipalReference) users;
                    // parent is the object the walk stopped at, or this object when it is its own
                    // parent. Read access is therefore checked on the subject of that top-most
                    // object, not on the event target.
                    Object accessTarget = parent;
                    if (parent instanceof DiscussionTopic) {
                        accessTarget = ((DiscussionTopic) parent).getForum().getSubject();
                    } else if (parent instanceof DiscussionForum) {
                        accessTarget = ((DiscussionForum) parent).getSubject();
                    } else if (parent instanceof DiscussionPosting) {
                        accessTarget = ((DiscussionPosting) parent).getDiscussionTopic().getForum().getSubject();
                    }
                    
                    logger.debug("#### Inside users loop: " + "Object: " + accessTarget);
                    // Users who cannot read the access target are dropped before any
                    // integrated-mode check.
                    if (AccessControlHelper.manager.hasAccess(principle.getPrincipal(), accessTarget, AccessPermission.READ)) { 
                        logger.debug("#### Inside users loop: " + "Email: " + principle.getEMail() + "Name: " + principle.getDisplayName());
                        if (isIntegratedMode && discussiontopic != null) {
                            // A subscription on a single object other than a forum admits every
                            // reader. A forum subscription, or one spanning several targets
                            // (stored as null), goes through the vendor and participant checks
                            // below.
                            if (subObjRef != null && !(subObjRef.getObject() instanceof DiscussionForum)) {
                                tempDistList.addPrincipal(principle);
                            } else {
                                // Non-vendor users must be topic participants when both the
                                // container and the forum's subject are libraries. Otherwise they
                                // must have view permission on the subject through the Flex proxy,
                                // and with no proxy they are left out. Vendor users are admitted
                                // only as topic participants.
                                if (!ForumUtil.isUserVendor(principle)) {
                                    if (wtcontainer instanceof WTLibrary && subjectofforum instanceof WTLibrary) {

                                        if (ForumUtil.isUserParticipantForTopic(principle.getPrincipal(), discussiontopic)) {
                                            tempDistList.addPrincipal(principle);
                                        }
                                    } else {
                                        if (flexProxyIntf != null) {
                                            java.util.Vector subjectList = new java.util.Vector();
                                            subjectList.add((WTObject) subjectofforum);
                                            if (flexProxyIntf.filterObjectsWithViewPermission(subjectList, principle).contains(subjectofforum)) {
                                                tempDistList.addPrincipal(principle);
                                            } 
                                        } 
                                    }
                                } else {
                                    if (ForumUtil.isUserParticipantForTopic(principle.getPrincipal(), discussiontopic)) {
                                        tempDistList.addPrincipal(principle);
                                    }
                                }
                            }
                        } else {
                            tempDistList.addPrincipal(principle);
                        }
                    }
                }

            }
            logger.debug("#### Outside users loop: " + "Object: ");
            // A notification goes out only when at least one user passed the filters, so a
            // subscription without an eligible reader produces no message.
            if (tempDistList != null && tempDistList.getResolvedUsers() != null &&
                    tempDistList.getResolvedUsers().hasMoreElements()) {

                logger.debug("#### Inside Newly added If " + tempDistList.getResolvedUsers());
                // The notification names this object as its subject and carries this object's
                // ownership, not the event target's.
                ForumHelper.service.createNotification(sub, tempDistList, this, eventKey, this.getOwnership()).send();
            }
            logger.debug("#### Outside Newly added If ");

        }
        logger.debug("#### Outside subsVector for Loop: ");
        logger.debug("Discussion.notifyObjectEvent : OUT ");
    }

    public abstract Vector getOnlyImmediateChildren()
            throws WTException;

    public abstract Vector getChildren(boolean showDeleted)
            throws WTException;

    public abstract String getEventKey();

    // Reads the current layout in a fixed order that must match the write order; local skips the
    // superclass fields. A stream field of an unexpected type fails with ClassCastException, and
    // the method otherwise always returns true.
    boolean readVersion_1286026204727058357L(ObjectInput objectinput, long readExternalSerialVersionUID, boolean local) throws IOException,
            ClassNotFoundException {
        if (!local) {
            super_readExternal_Discussion(objectinput);
        }
        containerReference = (WTContainerRef) objectinput.readObject();
        definitionReference = (ObjectReference) objectinput.readObject();
        domainRef = (AdminDomainRef) objectinput.readObject();
        eventSet = (WTStringSet) objectinput.readObject();
        indexerSet = (IndexerSet) objectinput.readObject();
        inheritedDomain = objectinput.readBoolean();
        ownership = (Ownership) objectinput.readObject();
        state = (Integer) objectinput.readObject();
        return true;
    }

    // For each composite subscription, resolves the recipients into one distribution list. The
    // subscription, the list and one target entry are appended only if at least one user
    // resolved, so subsVec and distListVector always stay the same length.
    protected static void addUserSubscription(Collection subscriptions, java.util.Vector subsVec, java.util.Vector distListVector, java.util.Vector subObjRefs) throws WTException {
        if (logger.isDebugEnabled()) {
            logger.debug("=> addSubscription - IN: subsVec = " + subsVec + ", distribution lists = " + distListVector);
        }

        for (Object obj : subscriptions) {
            CompositeNotificationSubscription cns = (CompositeNotificationSubscription) obj;
            // The targets are read before recipients are resolved, so the single-target entry
            // appended below belongs to this composite subscription.
            WTCollection subjects = cns.getConsolidatedTargets().getTargets();
            WTDistributionList tempDistribution = new WTDistributionList();
            Iterator iterator = cns.getNotifySubscriptionRecipients().persistableIterator();
            while (iterator.hasNext()) {
                // One recipient may resolve to several principals, and all of them are merged into
                // one list per composite subscription.
                ArrayList col = (ArrayList) ((NotifySubscriptionRecipient) iterator.next()).resolveSubscriptionRecipient();
                for (Object prinObj : col) {
                    WTPrincipalReference prin = (WTPrincipalReference) prinObj;
                    tempDistribution.addPrincipal(prin);
                }
            }
            // A composite whose recipients resolve to nobody is skipped and adds to none of the
            // three vectors.
            if (tempDistribution != null && tempDistribution.getResolvedUsers() != null && tempDistribution.getResolvedUsers().hasMoreElements()) {
                distListVector.addElement(tempDistribution);
                subsVec.addElement(cns.getNotificationSubscription());
                // A single consolidated target is kept so notifyObjectEvent can tell a
                // subscription on one object from a broader one; several targets store null.
                subObjRefs.addElement(subjects.size() == 1 ? subjects.iterator().next() : null);

            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("=> addSubscription - OUT: created new message: subsVec = " + subsVec + ", distribution lists = " + distListVector);
        }
    }

}
