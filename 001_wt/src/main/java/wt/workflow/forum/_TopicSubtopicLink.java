/*
 * Typed base for a foreign-key link between two DiscussionTopic objects, with the sub topic in
 * role A and the parent topic in role B. Getters cast ForeignKeyLink's role objects, and setters
 * forward to its role setters, which may veto. The Java stream form is a long version stamp
 * followed by the superclass state. readExternal checks that stamp through readVersion and fails
 * with InvalidClassException through readOldVersion when it differs. Datastore store and retrieve
 * pass directly to the superclass.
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

public abstract class _TopicSubtopicLink extends ForeignKeyLink implements Externalizable
{
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.workflow.forum.forumResource";
    /**
     * Resolves to TopicSubtopicLink, so introspection and error text describe the concrete class.
     */
    static final String CLASSNAME = TopicSubtopicLink.class.getName();
	

    /**
     * Both roles are DiscussionTopic, so the direction lives only in the role slot: A is the child
     * and B is the parent; swapping setters reverses the link with no type error.
     */
    public static final String SUB_TOPIC_ROLE = "subTopic";
    public static final String PARENT_TOPIC_ROLE = "parentTopic";
    public DiscussionTopic getSubTopic()
    {
        return (DiscussionTopic)getRoleAObject();
    }

    public void setSubTopic(DiscussionTopic topic)
        throws WTPropertyVetoException
    {
        setRoleAObject(topic);
    }

    public DiscussionTopic getParentTopic()
    {
        return (DiscussionTopic)getRoleBObject();
    }

    /**
     * Any veto from the role setter propagates unchanged as WTPropertyVetoException.
     */
    public void setParentTopic(DiscussionTopic topic)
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
     * If introspection throws, the fallback name is built from the class name at '.' by
     * WTStringUtilities.tail, so a string is always returned.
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
     * Mirrors the literal written in writeExternal and compared in readVersion; these copies must
     * stay identical for stored streams to load.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

    public void writeExternal(ObjectOutput output)
        throws IOException
    {
        // The stamp comes first because readExternal reads exactly one long before any superclass
        // data.
        output.writeLong(2454203546147727912L);
        super.writeExternal(output);
    }

    protected void super_writeExternal_TopicSubtopicLink(ObjectOutput output)
        throws IOException
    {
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        long versionUid = input.readLong();
        // Starting with superDone false makes the matching-version reader consume the superclass
        // state; this object must be a TopicSubtopicLink or the cast throws.
        readVersion((TopicSubtopicLink)this, input, versionUid, false, false);
    }

    protected void super_readExternal_TopicSubtopicLink(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        super.readExternal(input);
    }

    public void writeExternal(PersistentStoreIfc store)
        throws SQLException, DatastoreException
    {
        // Nothing beyond the superclass's state is written to the datastore.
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
        // superDone true means the superclass state was already read, and reading it again would
        // misalign the stream.
        if(!superDone)
            super.readExternal(input);
        return true;
    }

    protected boolean readVersion(TopicSubtopicLink link, ObjectInput input, long versionUid, boolean passThrough, boolean superDone)
        throws IOException, ClassNotFoundException
    {
        if(versionUid == 2454203546147727912L)
            return readVersion2454203546147727912L(input, versionUid, superDone);
        boolean result = readOldVersion(input, versionUid, passThrough, superDone);
        // After an older layout is read from a PDSObjectInput, the blob is flagged to be rewritten
        // in the current layout.
        if(input instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return result;
    }

    protected boolean super_readVersion_TopicSubtopicLink(_TopicSubtopicLink link, ObjectInput input, long versionUid, boolean passThrough, boolean superDone)
        throws IOException, ClassNotFoundException
    {
        // Gives subclasses the superclass readVersion, bypassing this class's stamp check.
        return super.readVersion(link, input, versionUid, passThrough, superDone);
    }

    boolean readOldVersion(ObjectInput input, long versionUid, boolean passThrough, boolean superDone)
        throws IOException, ClassNotFoundException
    {
        // Any stamp other than the local one ends here, and the message shows both values.
        throw new InvalidClassException(CLASSNAME, (new StringBuilder()).append("Local class not compatible: stream classdesc externalizationVersionUID=").append(versionUid).append(" local class externalizationVersionUID=").append(2454203546147727912L).toString());
    }

}
