/*
 * Defines the link that puts a DiscussionForum in role A and a ForumCookie in role B on top of
 * ForeignKeyLink, which holds both roles. The typed accessors only cast or forward to the role
 * methods. The class adds no fields, so its stream form is its version number followed by whatever
 * ForeignKeyLink writes, and the datastore overloads pass straight to the superclass. Stream reads
 * accept only the current version; any other number reaches readOldVersion, which throws
 * InvalidClassException.
 */
package wt.workflow.forum;

import java.io.Externalizable;
import java.io.IOException;

@SuppressWarnings("serial")
public abstract class _ForumCookieLink extends wt.fc.ForeignKeyLink implements Externalizable { 

    static final long serialVersionUID = 1;

    // A resource bundle base name...
    static final String RESOURCE = "wt.workflow.forum.forumResource";

    // The conceptual classname: the fully qualified name of the concrete
    // subclass
    static final String CLASSNAME = ForumCookieLink.class.getName();

    // Role "forum" of type wt.workflow.forum.DiscussionForum
    public static final String FORUM_ROLE = "forum";

    /**
     * Casts whatever role A holds; an object of another type in role A makes this throw
     * ClassCastException.
     */
    public DiscussionForum getForum() {
        return (DiscussionForum) getRoleAObject();
    }

    /**
     * Stores the forum as role A; any veto comes from setRoleAObject.
     */
    public void setForum(DiscussionForum theRoleAObject)
            throws wt.util.WTPropertyVetoException {
        setRoleAObject(theRoleAObject);
    }

    // Role "cookie" of type wt.workflow.forum.ForumCookie
    public static final String COOKIE_ROLE = "cookie";

    /**
     * Same cast pattern as getForum, for role B.
     */
    public ForumCookie getCookie() {
        return (ForumCookie) getRoleBObject();
    }

    public void setCookie(ForumCookie theRoleBObject)
            throws wt.util.WTPropertyVetoException {
        setRoleBObject(theRoleBObject);
    }

    /**
     * Reports the concrete ForumCookieLink name so introspection describes the concrete class.
     */
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public wt.introspection.ClassInfo getClassInfo()
            throws wt.introspection.WTIntrospectionException {
        return wt.introspection.WTIntrospector
                .getClassInfo(getConceptualClassname());
    }

    public String getType() {
        try {
            return getClassInfo().getDisplayName();
        } catch (wt.introspection.WTIntrospectionException e) {
            return wt.util.WTStringUtilities.tail(getConceptualClassname(),
                    '.');
        }
    }

    /**
     * The same number appears in _ForumDefInstanceLink; each class checks it only against its own
     * streams.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

    public void writeExternal(java.io.ObjectOutput output) throws IOException {

        // The version goes first so readExternal can check it before reading the superclass state.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);

    }

    protected void super_writeExternal_ForumCookieLink(
            java.io.ObjectOutput output) throws IOException {
        super.writeExternal(output);
    }

    public void readExternal(java.io.ObjectInput input) throws IOException,
            ClassNotFoundException {
        long readObjectVersion = input.readLong();
        // Starts with skipSuper false, so the superclass state is read after the version check.
        readVersion((ForumCookieLink) this, input,
                readObjectVersion, false, false);
    }

    protected void super_readExternal_ForumCookieLink(
            java.io.ObjectInput input) throws IOException,
            ClassNotFoundException {
        super.readExternal(input);
    }

    /**
     * No columns of its own; the role keys are stored by the superclass.
     */
    public void writeExternal(wt.pds.PersistentStoreIfc store)
            throws java.sql.SQLException,
            wt.pom.DatastoreException {

        super.writeExternal(store);

    }

    public void readExternal(wt.pds.PersistentRetrieveIfc retrieve)
            throws java.sql.SQLException,
            wt.pom.DatastoreException {

        super.readExternal(retrieve);

    }

    /**
     * Reads nothing of its own, since writeExternal adds only the version before the superclass
     * data.
     */
    boolean readVersion2454203546147727912L(java.io.ObjectInput input,
            long readObjectVersion, boolean skipSuper) throws IOException,
            ClassNotFoundException {
        if (!skipSuper) {
            super.readExternal(input);
        }
        return true;
    }

    // Picks the reader matching the stream's externalization version
    protected boolean readVersion(ForumCookieLink theObject,
            java.io.ObjectInput input, long readObjectVersion,
            boolean obtainedSemaphore, boolean skipSuper) throws IOException,
            ClassNotFoundException {

        boolean result = false;

        // Only the current version is accepted; every other value goes to readOldVersion.
        if (readObjectVersion == EXTERNALIZATION_VERSION_UID) {
            result = readVersion2454203546147727912L(input, readObjectVersion,
                    skipSuper);
        } else {
            result = readOldVersion(input, readObjectVersion,
                    obtainedSemaphore, skipSuper);

            if (input instanceof wt.pds.PDSObjectInput) {
                // Runs only if readOldVersion returns instead of throwing, as it does in this
                // class.
                wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
        }
        return result;

    }

    protected boolean super_readVersion_ForumCookieLink(
            _ForumCookieLink theObject, java.io.ObjectInput input,
            long readObjectVersion, boolean obtainedSemaphore, boolean skipSuper)
            throws IOException, ClassNotFoundException {
        return super.readVersion(theObject, input, readObjectVersion,
                obtainedSemaphore, skipSuper);
    }

    boolean readOldVersion(java.io.ObjectInput input, long readObjectVersion,
            boolean obtainedSemaphore, boolean skipSuper) throws IOException,
            ClassNotFoundException {

        // Rejects the stream with both version numbers in the message.
        throw new java.io.InvalidClassException(
                CLASSNAME,
                "Local class not compatible: stream classdesc externalizationVersionUID="
                        + readObjectVersion
                        + " local class externalizationVersionUID="
                        + EXTERNALIZATION_VERSION_UID);
    }
}
