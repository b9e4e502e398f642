/*
 * Persists one forum-to-subject association as a link object in the ForumSubjectLink table. Role A
 * is the forum and role B the subject, and primary is the only state the class holds itself. The
 * factory sets both roles, and the getters cast the role objects back to their types. Both
 * serialization forms write the superclass state first and then the primary flag.
 */
package wt.workflow.forum;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.TableProperties;

import wt.fc.ObjectToObjectLink;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Links a discussion forum (role A) to a subject of it (role B); one subject is the primary one.
 */
@GenAsBinaryLink(superClass = ObjectToObjectLink.class, interfaces = ForumSubject.class,
        roleA = @GeneratedRole(name = "discussion", type = DiscussionForum.class),
        roleB = @GeneratedRole(name = "subject", type = SubjectOfForum.class),
        properties = @GeneratedProperty(name = "primary", type = boolean.class),
        tableProperties = @TableProperties(tableName = "ForumSubjectLink"))
public class ForumSubjectLink extends ObjectToObjectLink implements ForumSubject {
    static final long serialVersionUID = 1;

    /**
     * Only the roles are set here, so a new link is not primary until setPrimary(true) is called.
     */
    public static ForumSubjectLink newForumSubjectLink(DiscussionForum roleA, SubjectOfForum roleB) throws WTException {
        ForumSubjectLink link = new ForumSubjectLink();
        link.initialize(roleA, roleB);
        return link;
    }

    private boolean primary;

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) throws WTPropertyVetoException {
        this.primary = primary;
    }

    /**
     * Returns the forum of the link.
     */
    public DiscussionForum getDiscussion() {
        // The cast throws ClassCastException if role A holds anything other than a
        // DiscussionForum.
        return (DiscussionForum) getRoleAObject();
    }

    public SubjectOfForum getSubject() {
        return (SubjectOfForum) getRoleBObject();
    }

    public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException {
        super.writeExternal(output);
        // Written after the superclass state, which is the order readExternal(ObjectInput) reads
        // it in.
        output.writeBoolean(primary);
    }

    public void readExternal(java.io.ObjectInput input) throws java.io.IOException, ClassNotFoundException {
        super.readExternal(input);
        primary = input.readBoolean();
    }

    public void writeExternal(wt.pds.PersistentStoreIfc output) throws java.sql.SQLException, wt.pom.DatastoreException {
        super.writeExternal(output);
        // The column name "primary" is a literal that must stay equal to the one read in
        // readExternal(PersistentRetrieveIfc).
        output.setBoolean("primary", primary);
    }

    public void readExternal(wt.pds.PersistentRetrieveIfc input) throws java.sql.SQLException, wt.pom.DatastoreException {
        super.readExternal(input);
        primary = input.getBoolean("primary");
    }
}
