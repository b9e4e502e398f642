/*
 * Defines a ForeignKeyLink between two DiscussionForum objects, one in the definition role and one
 * in the instance role; this class declares only the role-name constants and no typed accessors
 * for them. It adds no fields: streams carry its version number and then the ForeignKeyLink
 * content, and the datastore overloads pass straight to the superclass. readExternal reads the
 * version first, readVersion accepts only the current one, and any other value ends in the
 * InvalidClassException from readOldVersion.
 */
package wt.workflow.forum;

import java.io.Externalizable;
import java.io.IOException;

public abstract class _ForumDefInstanceLink extends wt.fc.ForeignKeyLink implements Externalizable { 

    static final long serialVersionUID = 1;

    // A resource bundle base name...
    static final String RESOURCE = "wt.workflow.forum.forumResource";

    // The conceptual classname: the fully qualified name of the concrete
    // subclass
    static final String CLASSNAME = ForumDefInstanceLink.class.getName();

    // Role "definition" of type wt.workflow.forum.DiscussionForum
    public static final String DEFINITION_ROLE = "definition";

    // Role "instance" of type wt.workflow.forum.DiscussionForum
    public static final String INSTANCE_ROLE = "instance";

    /**
     * Reports the concrete ForumDefInstanceLink name, which getClassInfo then looks up.
     */
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public wt.introspection.ClassInfo getClassInfo()
            throws wt.introspection.WTIntrospectionException {
        return wt.introspection.WTIntrospector
                .getClassInfo(getConceptualClassname());
    }

    /**
     * Uses the introspected display name, or a string cut from the class name at '.' when
     * introspection throws.
     */
    public String getType() {
        try {
            return getClassInfo().getDisplayName();
        } catch (wt.introspection.WTIntrospectionException e) {
            return wt.util.WTStringUtilities.tail(getConceptualClassname(),
                    '.');
        }
    }

    /**
     * Equal in value to the number in _ForumCookieLink; each class compares it only with its own
     * streams.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

    public void writeExternal(java.io.ObjectOutput output) throws IOException {

        // Version first, then the superclass state; this class writes nothing else.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);

    }

    protected void super_writeExternal_ForumDefInstanceLink(
            java.io.ObjectOutput output) throws IOException {
        super.writeExternal(output);
    }

    public void readExternal(java.io.ObjectInput input) throws IOException,
            ClassNotFoundException {
        // Reads the version before anything else, then dispatches with skipSuper false so the
        // superclass state is read too.
        long readObjectVersion = input.readLong();
        readVersion((ForumDefInstanceLink) this, input,
                readObjectVersion, false, false);
    }

    protected void super_readExternal_ForumDefInstanceLink(
            java.io.ObjectInput input) throws IOException,
            ClassNotFoundException {
        super.readExternal(input);
    }

    /**
     * Nothing to add to the columns; the superclass stores the link's roles.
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
     * Consumes only the superclass state, matching writeExternal.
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
    protected boolean readVersion(ForumDefInstanceLink theObject,
            java.io.ObjectInput input, long readObjectVersion,
            boolean obtainedSemaphore, boolean skipSuper) throws IOException,
            ClassNotFoundException {

        boolean result = false;

        // A single accepted version; any other value falls through to readOldVersion.
        if (readObjectVersion == EXTERNALIZATION_VERSION_UID) {
            result = readVersion2454203546147727912L(input, readObjectVersion,
                    skipSuper);
        } else {
            result = readOldVersion(input, readObjectVersion,
                    obtainedSemaphore, skipSuper);

            if (input instanceof wt.pds.PDSObjectInput) {
                // Reached only if readOldVersion returns normally; in this class it always throws.
                wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
        }
        return result;

    }

    /**
     * Gives direct access to the superclass's version dispatch.
     */
    protected boolean super_readVersion_ForumDefInstanceLink(
            _ForumDefInstanceLink theObject, java.io.ObjectInput input,
            long readObjectVersion, boolean obtainedSemaphore, boolean skipSuper)
            throws IOException, ClassNotFoundException {
        return super.readVersion(theObject, input, readObjectVersion,
                obtainedSemaphore, skipSuper);
    }

    boolean readOldVersion(java.io.ObjectInput input, long readObjectVersion,
            boolean obtainedSemaphore, boolean skipSuper) throws IOException,
            ClassNotFoundException {

        // Rejects an unknown version, naming both the stream's number and this class's.
        throw new java.io.InvalidClassException(
                CLASSNAME,
                "Local class not compatible: stream classdesc externalizationVersionUID="
                        + readObjectVersion
                        + " local class externalizationVersionUID="
                        + EXTERNALIZATION_VERSION_UID);
    }
}
