/*
 * Records one user's reading state for one discussion forum: the user, a reference to the forum,
 * when it was last read, and the postings read. newForumCookie builds it, and the getters and
 * setters expose it. The state is saved in two forms, an externalization stream and persistent
 * store columns. Both write the superclass state first and then the four fields in the same order,
 * and each read method must take them back in exactly that order.
 */
package wt.workflow.forum;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Vector;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.org.WTPrincipalReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * What a user has read in a discussion forum: the postings read and when the forum was last
 * read.
 */
@GenAsPersistable
public class ForumCookie extends WTObject {
    static final long serialVersionUID = 1;

    /**
     * Column keys shared by the persistent store write and read; renaming one changes the column
     * both methods use.
     */
    public static final String USER = "user";
    public static final String FORUM_REFERENCE = "forumReference";
    public static final String LAST_READ = "lastRead";
    public static final String READ_POSTINGS = "readPostings";

    WTPrincipalReference user;
    ObjectReference forumReference;
    Timestamp lastRead;
    Vector readPostings;

    /**
     * The caller's Vector itself is kept, so changes the caller makes to it later show in the
     * cookie; the forum is held only as an ObjectReference.
     */
    public static ForumCookie newForumCookie(WTPrincipalReference user, Vector readPostings, Timestamp lastRead, DiscussionForum forum)
        throws WTException {
        ForumCookie cookie = new ForumCookie();
        cookie.user = user;
        cookie.readPostings = readPostings;
        cookie.lastRead = lastRead;
        cookie.forumReference = ObjectReference.newObjectReference(forum);
        return cookie;
    }

    public WTPrincipalReference getUser() {
        return user;
    }

    public DiscussionForum getForum() {
        // A cookie with no forum reference yields null instead of failing; the cast throws
        // ClassCastException if the reference holds anything but a DiscussionForum.
        return (forumReference == null) ? null : (DiscussionForum) forumReference.getObject();
    }

    public Timestamp getLastRead() {
        return lastRead;
    }

    public void setLastRead(Timestamp lastRead) throws WTPropertyVetoException {
        this.lastRead = lastRead;
    }

    /**
     * Returns the postings read.
     */
    public Vector getReadPostings() {
        return readPostings;
    }

    public void setReadPostings(Vector readPostings) throws WTPropertyVetoException {
        this.readPostings = readPostings;
    }

    /**
     * Written as the first long of every stream so that readExternal can reject a stream of
     * another layout before it reads any field; change it whenever the stream field order or count
     * changes.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 3310861302318711101L;

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        // This order (user, forum reference, last read, read postings) must match the reads in
        // readExternal(ObjectInput).
        output.writeObject(user);
        output.writeObject(forumReference);
        output.writeObject(lastRead);
        output.writeObject(readPostings);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        // For example, a stream whose first long is any value other than 3310861302318711101 fails
        // here with InvalidClassException, and neither super nor any field is read.
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(getClass().getName(), "Local class not compatible: stream classdesc externalizationVersionUID="
                + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        super.readExternal(input);
        // Each cast relies on writeExternal(ObjectOutput) having written this field at this
        // position.
        user = (WTPrincipalReference) input.readObject();
        forumReference = (ObjectReference) input.readObject();
        lastRead = (Timestamp) input.readObject();
        readPostings = (Vector) input.readObject();
    }

    /**
     * The read postings are stored as a small serialized object.
     */
    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        // The user and forum reference go through writeObject with their declared class, while the
        // timestamp and vector use typed column setters.
        output.writeObject(USER, user, WTPrincipalReference.class, true);
        output.writeObject(FORUM_REFERENCE, forumReference, ObjectReference.class, true);
        output.setTimestamp(LAST_READ, lastRead);
        output.setSmallObject(READ_POSTINGS, readPostings);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        // The current field value is passed as the second argument, next to the column key and
        // class that writeExternal used.
        user = (WTPrincipalReference) input.readObject(USER, user, WTPrincipalReference.class, true);
        forumReference = (ObjectReference) input.readObject(FORUM_REFERENCE, forumReference, ObjectReference.class, true);
        lastRead = input.getTimestamp(LAST_READ);
        readPostings = (Vector) input.getSmallObject(READ_POSTINGS);
    }
}
