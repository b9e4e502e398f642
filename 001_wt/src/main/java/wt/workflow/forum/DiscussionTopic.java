package wt.workflow.forum;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import java.io.IOException;
import java.io.ObjectInput;
import java.util.Enumeration;
import java.util.Vector;

import wt.events.KeyedEvent;
import wt.fc.PersistenceHelper;
import wt.notify.NotificationSubscription;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.workflow.collaboration.CollaborationContainer;

/**
 * A topic of a discussion forum: it holds postings and may have sub topics.
 */
@GenAsPersistable
public class DiscussionTopic extends _DiscussionTopic {
    static final long serialVersionUID = 1;

    /**
     * Returns a new (unsaved) topic of the given name under the parent: a forum, or a topic for a
     * subtopic (which then belongs to its parent's forum).
     */
    public static DiscussionTopic newDiscussionTopic(String name, Discussion parent) throws WTException {
        DiscussionTopic topic = new DiscussionTopic();
        topic.initialize();
        try {
            topic.setName(name);
            // A topic parent makes a subtopic that shares the parent's forum. A forum parent makes
            // a top topic with no parent topic. Any other parent sets neither.
            if (parent instanceof DiscussionTopic) {
                topic.setParentTopic((DiscussionTopic) parent);
                topic.setForum(((DiscussionTopic) parent).getForum());
            } else if (parent instanceof DiscussionForum) {
                topic.setForum((DiscussionForum) parent);
            }
            // container and domain come from the parent, as a posting's do
            if (parent != null) {
                // With a null parent, the container and domain are left unset.
                topic.setContainerReference(parent.getContainerReference());
                topic.setDomainRef(parent.getDomainRef());
            }
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return topic;
    }

    /**
     * Returns all the postings of the topic, at every level.
     */
    public Vector getChildren() throws WTException {
        QuerySpec query = new QuerySpec(DiscussionPosting.class);
        // ".key" compares the stored object identifier of the posting's topic reference with this
        // topic's identifier.
        query.appendWhere(new SearchCondition(DiscussionPosting.class, DiscussionPosting.DISCUSSION_TOPIC_REFERENCE + ".key",
            SearchCondition.EQUAL, PersistenceHelper.getObjectIdentifier(this)), 0);
        // The result holds replies at every depth, not only the postings that answer the topic
        // itself.
        return PersistenceHelper.manager.find(query).getObjectVectorIfc().getVector();
    }

    /**
     * Returns the postings of the topic that answer no other posting.
     */
    public Vector getOnlyImmediateChildren() throws WTException {
        Vector immediate = new Vector();
        Vector postings = getChildren();
        // All postings are loaded and filtered in memory, so the cost grows with the whole topic.
        for (int i = 0; i < postings.size(); i++) {
            // A posting with a parent posting is a reply and is left out.
            if (((DiscussionPosting) postings.elementAt(i)).getParentPosting() == null) {
                immediate.addElement(postings.elementAt(i));
            }
        }
        return immediate;
    }

    /**
     * Returns all the postings of the topic; deleted postings are not kept, so the flag changes
     * nothing.
     */
    public Vector getChildren(boolean showDeleted) throws WTException {
        // The flag is ignored, so both overloads return the same postings.
        return getChildren();
    }

    /**
     * Returns the topic this one is filed under, else its forum.
     */
    public CollaborationContainer getParent() throws WTException {
        // A parent topic takes precedence over the forum, so subtopics report their topic, not the
        // forum.
        return getParentTopic() != null ? getParentTopic() : getForum();
    }

    public String getEventKey() {
        // This key must match the one built for NEW_DISCUSSION events on ForumServiceEvent, or
        // subscriptions will not receive them.
        return KeyedEvent.generateEventKey(ForumServiceEvent.class, "NEW_DISCUSSION");
    }

    /**
     * Names the subscription made when the topic is saved after the topic, as a posting and a
     * forum name theirs; it is sent at once and cannot be changed.
     */
    public NotificationSubscription populateSubscription(NotificationSubscription subscription) throws WTException {
        Object[] args = { getName() };
        try {
            // Keys "7" and "8" of the forum bundle each receive the topic name as {0}.
            subscription.setSubject(WTMessage.getLocalizedMessage("wt.workflow.forum.forumResource", "7", args));
            subscription.setMessage(WTMessage.getLocalizedMessage("wt.workflow.forum.forumResource", "8", args));
            subscription.setName(getName());
            subscription.setSendImmediate(true);
            subscription.setMutable(false);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return subscription;
    }

    /**
     * Reads the older layout, written before topics were typed: the same fields without the type
     * definition reference.
     */
    boolean readVersion_1786950736534187579L(ObjectInput input, long readObjectVersion, boolean skipSuper)
        throws IOException, ClassNotFoundException {
        // skipSuper lets a caller that has already read the superclass fields avoid reading them
        // twice.
        if (!skipSuper) {
            super_readExternal_DiscussionTopic(input);
        }
        // These fields are read in the order that layout wrote them, and any change of order
        // misreads the stream.
        description = (String) input.readObject();
        forumReference = (wt.fc.ObjectReference) input.readObject();
        name = (String) input.readObject();
        parentTopicReference = (wt.fc.ObjectReference) input.readObject();
        // The attribute container is read only from streams that are not PDS streams.
        if (!(input instanceof wt.pds.PDSObjectInput)) {
            theAttributeContainer = (wt.iba.value.AttributeContainer) input.readObject();
        }
        return true;
    }

    /**
     * Whether the topic has been closed; a closed topic takes no more postings.
     */
    public boolean isTopicClosed() {
        Integer state = getState();
        // A null state counts as open.
        return state != null && state.intValue() == CLOSED_TOPIC;
    }

    /**
     * Topics keep no type information beyond their type definition reference, so this and the
     * other typing methods below answer nothing.
     */
    public wt.type.TypeDefinitionInfo getTypeDefinitionInfo() {
        // This returns null, so callers must accept a topic without type information.
        return null;
    }

    public Object getValue() {
        return null;
    }

    public void setValue(String name, String value) {
    }

    public String getFlexTypeIdPath() {
        return null;
    }

    /**
     * Returns the topics filed under this topic.
     */
    public Enumeration getTopics() throws WTException {
        QuerySpec query = new QuerySpec(DiscussionTopic.class);
        // Only topics directly under this one are found, not deeper subtopics.
        query.appendWhere(new SearchCondition(DiscussionTopic.class, PARENT_TOPIC_REFERENCE + ".key",
            SearchCondition.EQUAL, PersistenceHelper.getObjectIdentifier(this)), 0);
        return PersistenceHelper.manager.find(query);
    }

    /**
     * Returns the postings that answer the topic directly.
     */
    public Enumeration getPostings() throws WTException {
        // The enumeration is a snapshot taken at the time of the call.
        return getOnlyImmediateChildren().elements();
    }
}
