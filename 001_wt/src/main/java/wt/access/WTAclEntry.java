/*
 * Holds one access entry (the owning list's reference, the principal's reference and the
 * permission set) and moves it in and out of two forms: a Java object stream and the persistent
 * store. In both forms the superclass's state goes first, then the three fields. The permission
 * set is never stored as an object: it is written as its string form and rebuilt with
 * AccessPermissionSet.parse on read, so that string form must stay parseable.
 */
package wt.access;

import wt.pom.DatastoreException;
import wt.pds.PersistentStoreIfc;
import wt.pds.PersistentRetrieveIfc;
import java.sql.SQLException;
import java.io.ObjectOutput;
import java.io.ObjectInput;
import java.io.IOException;
import wt.fc.ObjectReference;
import wt.org.WTPrincipalReference;

/**
 * A stored ad hoc access control entry: the permissions granted to a principal on the object
 * whose access control list the entry belongs to.
 */
public class WTAclEntry extends wt.fc.WTObject {

    /**
     * Fixed stream version for Java serialization; changing it makes streams written earlier
     * unreadable.
     */
    static final long serialVersionUID = 1L;

    private ObjectReference aclReference;
    private WTPrincipalReference principalReference;
    /**
     * Kept in memory as an object but carried as text in both storage forms.
     */
    private AccessPermissionSet permissionSet;

    /** The access control list (the object) this entry belongs to. */
    public ObjectReference getAclReference() {
        return aclReference;
    }

    public void setAclReference(ObjectReference aclReference) {
        this.aclReference = aclReference;
    }

    /** The principal the permissions are granted to. */
    public WTPrincipalReference getPrincipalReference() {
        return principalReference;
    }

    public void setPrincipalReference(WTPrincipalReference principalReference) {
        this.principalReference = principalReference;
    }

    /** The entry as text: the principal and the permissions granted. */
    public String getDisplay(java.util.Locale locale) {
        // A missing principal, or a principal whose name is null, shows as "null"; with no
        // permission set either, the result is "null: []".
        String who = (principalReference == null) ? "null" : String.valueOf(principalReference.getName());
        return who + ": " + ((permissionSet == null) ? "[]" : permissionSet.getDisplay());
    }

    /** The permissions granted. */
    public AccessPermissionSet getPermissionSet() {
        return permissionSet;
    }

    public void setPermissionSet(AccessPermissionSet permissionSet) {
        this.permissionSet = permissionSet;
    }

    /**
     * Order of writes here must match the order of reads in readExternal(ObjectInput), or fields
     * land in the wrong variables.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(aclReference);
        output.writeObject(principalReference);
        // A null set is written as a null string, which readExternal passes straight to parse.
        output.writeObject(permissionSet == null ? null : permissionSet.toString());
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        aclReference = (ObjectReference) input.readObject();
        principalReference = (WTPrincipalReference) input.readObject();
        // The string written at writeExternal is turned back into a set here.
        permissionSet = AccessPermissionSet.parse((String) input.readObject());
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.writeObject("aclReference", aclReference, ObjectReference.class, true);
        output.writeObject("principalReference", principalReference, WTPrincipalReference.class, true);
        // The column name "permissionSet" must match the one read in
        // readExternal(PersistentRetrieveIfc).
        output.setString("permissionSet", permissionSet == null ? null : permissionSet.toString());
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        aclReference = (ObjectReference) input.readObject("aclReference", aclReference, ObjectReference.class, true);
        principalReference = (WTPrincipalReference) input.readObject("principalReference", principalReference, WTPrincipalReference.class, true);
        permissionSet = AccessPermissionSet.parse(input.getString("permissionSet"));
    }
}
