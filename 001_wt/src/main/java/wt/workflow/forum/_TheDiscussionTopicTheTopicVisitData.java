/*
 * Typed base for a foreign-key link that ties a DiscussionTopic in role A to a TopicVisitData in
 * role B, and externalizes it with a version check. Getters cast ForeignKeyLink's role objects,
 * and setters forward to its role setters. On Java streams, writeExternal prefixes a long version
 * stamp to the superclass data. readExternal reads the stamp and calls readVersion, which accepts
 * only the current stamp and otherwise raises InvalidClassException through readOldVersion.
 * Persistent datastore reads and writes go straight to the superclass.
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

public abstract class _TheDiscussionTopicTheTopicVisitData extends ForeignKeyLink implements Externalizable
{
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.workflow.forum.forumResource";
    /**
     * Uses the concrete TheDiscussionTopicTheTopicVisitData name, so getClassInfo resolves
     * metadata for the subclass and not for this abstract base.
     */
    static final String CLASSNAME = TheDiscussionTopicTheTopicVisitData.class.getName();
    /**
     * The getter and setter pair for this role works on role A, and TOPIC_VISIT_DATA_ROLE's pair
     * works on role B.
     */
    public static final String DISCUSSION_TOPIC_ROLE = "theDiscussionTopic";
    public static final String TOPIC_VISIT_DATA_ROLE = "theTopicVisitData";
	
    public DiscussionTopic getDiscussionTopic()
    {
        return (DiscussionTopic)getRoleAObject();
    }

    public void setDiscussionTopic(DiscussionTopic topic)
        throws WTPropertyVetoException
    {
        setRoleAObject(topic);
    }

    public TopicVisitData getTopicVisitData()
    {
        // A role B object of any other type makes this cast throw ClassCastException.
        return (TopicVisitData)getRoleBObject();
    }

    public void setTopicVisitData(TopicVisitData visitData)
        throws WTPropertyVetoException
    {
        setRoleBObject(visitData);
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
     * Tries the introspected display name first; on WTIntrospectionException it falls back to the
     * text WTStringUtilities.tail takes from the class name at '.'.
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

    /**
     * Kept equal to the literals in writeExternal, readVersion, the name of
     * readVersion2454203546147727912L and the readOldVersion message; change one and the others
     * must follow.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

    public void writeExternal(ObjectOutput output)
        throws IOException
    {
        // The long must precede the superclass state, since readExternal consumes exactly one long
        // first.
        output.writeLong(2454203546147727912L);
        super.writeExternal(output);
    }

    protected void super_writeExternal_TheDiscussionTopicTheTopicVisitData(ObjectOutput output)
        throws IOException
    {
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        long versionUid = input.readLong();
        // The passThrough and superDone flags both start false, so the current-layout reader still
        // reads the superclass state.
        readVersion((TheDiscussionTopicTheTopicVisitData)this, input, versionUid, false, false);
    }

    protected void super_readExternal_TheDiscussionTopicTheTopicVisitData(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        super.readExternal(input);
    }

    public void writeExternal(PersistentStoreIfc store)
        throws SQLException, DatastoreException
    {
        // No data of its own is stored; the superclass handles the datastore row.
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
        // Skipping the read when superDone is true keeps a caller that already consumed the
        // superclass state from reading it twice.
        if(!superDone)
            super.readExternal(input);
        return true;
    }

    protected boolean readVersion(TheDiscussionTopicTheTopicVisitData data, ObjectInput input, long versionUid, boolean passThrough, boolean superDone)
        throws IOException, ClassNotFoundException
    {
        if(versionUid == 2454203546147727912L)
            return readVersion2454203546147727912L(input, versionUid, superDone);
        boolean result = readOldVersion(input, versionUid, passThrough, superDone);
        // A successful read of an older layout from a PDSObjectInput requests that the blob be
        // rewritten in the current layout.
        if(input instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return result;
    }

    protected boolean super_readVersion_TheDiscussionTopicTheTopicVisitData(_TheDiscussionTopicTheTopicVisitData data, ObjectInput input, long versionUid, boolean passThrough, boolean superDone)
        throws IOException, ClassNotFoundException
    {
        return super.readVersion(data, input, versionUid, passThrough, superDone);
    }

    boolean readOldVersion(ObjectInput input, long versionUid, boolean passThrough, boolean superDone)
        throws IOException, ClassNotFoundException
    {
        // Every unrecognised stamp ends here, so a stream from an incompatible layout fails
        // instead of being misread.
        throw new InvalidClassException(CLASSNAME, (new StringBuilder()).append("Local class not compatible: stream classdesc externalizationVersionUID=").append(versionUid).append(" local class externalizationVersionUID=").append(2454203546147727912L).toString());
    }
}
