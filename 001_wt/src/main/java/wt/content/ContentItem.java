/*
 * Shared state of a stored content item: its role in the holder, a display identity and a
 * reference to its holder. The two writeExternal/readExternal pairs copy these fields after the
 * superclass's, in the same order, one for Java object streams and one for the datastore. The role
 * travels as its key string and is turned back into the shared ContentRoleType constant on read.
 * createdBy is outside both pairs, so it is lost when the item is stored or serialized.
 */
package wt.content;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

/**
 * A piece of content held by a content holder (a file, a URL, ...), stored as an object of its
 * own: its role in the holder (primary, secondary, ...) and its identity as shown to users.
 */
public abstract class ContentItem extends WTObject {

    static final long serialVersionUID = 1L;

    /**
     * New items default to SECONDARY, so a primary item must have its role set.
     */
    private ContentRoleType role = ContentRoleType.SECONDARY;
    private String contentIdentity;

    public ContentRoleType getRole() {
        return role;
    }

    public void setRole(ContentRoleType role) {
        this.role = role;
    }

    /** The user who added the item (not stored). */
    private wt.org.WTPrincipalReference createdBy;

    public wt.org.WTPrincipalReference getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(wt.org.WTPrincipalReference createdBy) {
        this.createdBy = createdBy;
    }

    public String getContentIdentity() {
        return contentIdentity;
    }

    public void setContentIdentity(String contentIdentity) {
        this.contentIdentity = contentIdentity;
    }

    public static final String HOLDER_REFERENCE = "holderReference";
    private ObjectReference holderReference;

    /** The content holder the item belongs to. */
    public ObjectReference getHolderReference() {
        return holderReference;
    }

    public void setHolderReference(ObjectReference holderReference) {
        this.holderReference = holderReference;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        // A null role is written as null and read back as null, not as the SECONDARY default.
        output.writeObject(role == null ? null : role.toString());
        output.writeObject(contentIdentity);
        output.writeObject(holderReference);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        String r = (String) input.readObject();
        // toContentRoleType gives null for an unknown key, so a role name not among the constants
        // reads back as no role.
        role = (r == null) ? null : ContentRoleType.toContentRoleType(r);
        contentIdentity = (String) input.readObject();
        holderReference = (ObjectReference) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString("role", role == null ? null : role.toString());
        output.setString("contentIdentity", contentIdentity);
        // Written and read with the same name, class and flag, which the two calls must keep in
        // step.
        output.writeObject(HOLDER_REFERENCE, holderReference, ObjectReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        String r = input.getString("role");
        role = (r == null) ? null : ContentRoleType.toContentRoleType(r);
        contentIdentity = input.getString("contentIdentity");
        holderReference = (ObjectReference) input.readObject(HOLDER_REFERENCE, holderReference, ObjectReference.class, true);
    }
}
