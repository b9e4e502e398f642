/*
 * Typed base for a foreign-key link from a DiscussionPosting in role A to the DiscussionTopic it
 * belongs to in role B, with versioned externalization. The role accessors cast or forward
 * ForeignKeyLink's role objects. writeExternal writes a long version stamp and then the superclass
 * state. readExternal reads the stamp and dispatches it through readVersion, which reads the
 * superclass state only when the stamp matches; readOldVersion rejects every other stamp. The
 * datastore store and retrieve overloads simply call the superclass.
 */
package wt.workflow.forum;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ForeignKeyLink;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public abstract class _TopicPostingLink extends ForeignKeyLink implements Externalizable
{
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.workflow.forum.forumResource";
    /**
     * The concrete TopicPostingLink name, used for introspection, for getType's fallback and in
     * the incompatibility message.
     */
    static final String CLASSNAME = TopicPostingLink.class.getName();
    public static final String POSTING_ROLE = "posting";
    /**
     * This role shares its string with the topic role in the topic visit data link, but here the
     * topic sits in role B, not role A.
     */
    public static final String DISCUSSION_TOPIC_ROLE = "theDiscussionTopic";

    public DiscussionPosting getPosting()
    {
        return (DiscussionPosting)getRoleAObject();
    }

    public void setPosting(DiscussionPosting posting)
        throws WTPropertyVetoException
    {
        setRoleAObject(posting);
    }

    public DiscussionTopic getDiscussionTopic()
    {
        // The cast fails with ClassCastException if role B holds a non-topic object; a null role
        // yields null.
        return (DiscussionTopic)getRoleBObject();
    }

    public void setDiscussionTopic(DiscussionTopic topic)
        throws WTPropertyVetoException
    {
        setRoleBObject(topic);
    }

    public String getConceptualClassname()
    {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo()
        throws WTIntrospectionException
    {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * Never throws on introspection failure; it returns a name derived from the class name
     * instead.
     */
    public String getType()
    {
        try
        {
            return getClassInfo().getDisplayName();
        }
        catch(WTIntrospectionException e)
        {
            return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }
	
    public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

    public void writeExternal(ObjectOutput output)
        throws IOException
    {
        // Read order mirrors this write order: readExternal takes one long, then hands off to the
        // superclass reader.
        output.writeLong(2454203546147727912L);
        super.writeExternal(output);
    }

    /**
     * Lets subclasses write only ForeignKeyLink's state, skipping the version stamp.
     */
    protected void super_writeExternal_TopicPostingLink(ObjectOutput output)
        throws IOException
    {
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        long versionUid = input.readLong();
        // The cast to TopicPostingLink fails for any other subclass of this base, before any state
        // is read.
        readVersion((TopicPostingLink)this, input, versionUid, false, false);
    }

    protected void super_readExternal_TopicPostingLink(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        super.readExternal(input);
    }

    public void writeExternal(PersistentStoreIfc store)
        throws SQLException, DatastoreException
    {
        // The datastore path carries no version stamp; only the Java stream path writes one.
        super.writeExternal(store);
    }

    public void readExternal(PersistentRetrieveIfc retrieve)
        throws SQLException, DatastoreException
    {
        super.readExternal(retrieve);
    }

    boolean readVersion2454203546147727912L(ObjectInput input, long versionUid, boolean superDone)
        throws IOException, ClassNotFoundException
    {
        // superDone true means a caller already read the superclass state, so it is not read
        // again.
        if(!superDone)
            super.readExternal(input);
        return true;
    }

    protected boolean readVersion(TopicPostingLink link, ObjectInput input, long versionUid, boolean passThrough, boolean superDone)
        throws IOException, ClassNotFoundException
    {
        // For example, a stream written by this class's writeExternal matches here, while a stamp
        // of 1 is sent to readOldVersion.
        if(versionUid == 2454203546147727912L)
            return readVersion2454203546147727912L(input, versionUid, superDone);
        boolean result = readOldVersion(input, versionUid, passThrough, superDone);
        if(input instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return result;
    }

    protected boolean super_readVersion_TopicPostingLink(_TopicPostingLink link, ObjectInput input, long versionUid, boolean passThrough, boolean superDone)
        throws IOException, ClassNotFoundException
    {
        // Forwards to the superclass readVersion so subclasses can bypass this class's version
        // check.
        return super.readVersion(link, input, versionUid, passThrough, superDone);
    }

    boolean readOldVersion(ObjectInput input, long versionUid, boolean passThrough, boolean superDone)
        throws IOException, ClassNotFoundException
    {
        // Reports both the stream's stamp and the local one, since no older layouts can be read.
        throw new InvalidClassException(CLASSNAME, (new StringBuilder()).append("Local class not compatible: stream classdesc externalizationVersionUID=").append(versionUid).append(" local class externalizationVersionUID=").append(2454203546147727912L).toString());
    }

}
