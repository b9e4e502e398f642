/*
 * Keeps a binary link from a version (role A, a VersionReference) to any object (role B, an
 * ObjectReference) in two forms: a Java object stream and a datastore row. On the stream it writes
 * a long UID, then the WTObject state, then role A and role B. readExternal reads that UID back
 * and passes it to readVersion, which accepts only the UID this class writes. The datastore form
 * writes the superclass's fields first and then the two references under named keys.
 */
package wt.vc;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.BinaryLink;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.fc.WTReference;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

/**
 * Generated base of VersionToObjectLink: holds the VersionReference of role A and the ObjectReference of role B, and streams and stores
 * them.
 */
public abstract class _VersionToObjectLink extends WTObject implements BinaryLink, Externalizable {
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.vc.vcResource";
    static final String CLASSNAME = VersionToObjectLink.class.getName();

    /**
     * The value of this constant is the key that the datastore writer and reader use for role A,
     * so changing it changes which stored column is read and written.
     */
    public static final String ROLE_AOBJECT_REF = "roleAObjectRef";
    VersionReference roleAObjectRef;

    public static final String ROLE_BOBJECT_REF = "roleBObjectRef";
    ObjectReference roleBObjectRef;

    public VersionReference getRoleAObjectRef() {
        return roleAObjectRef;
    }

    /**
     * Accepts any WTReference but casts it, so a reference that is not a VersionReference throws
     * ClassCastException; null passes the cast and is stored.
     */
    public void setRoleAObjectRef(WTReference roleAObjectRef) {
        this.roleAObjectRef = (VersionReference) roleAObjectRef;
    }

    public ObjectReference getRoleBObjectRef() {
        return roleBObjectRef;
    }

    /**
     * The cast means only an ObjectReference or null can be set; any other WTReference throws
     * ClassCastException.
     */
    public void setRoleBObjectRef(WTReference roleBObjectRef) {
        this.roleBObjectRef = (ObjectReference) roleBObjectRef;
    }

    /**
     * Returns VersionToObjectLink's name even when called on a subclass that does not override it,
     * so getClassInfo looks up the introspection info of that class.
     */
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public static final long EXTERNALIZATION_VERSION_UID = -3118264412096734522L;

    /**
     * The version UID is written first; readVersion_3118264412096734522 reads the fields in the same order.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        // The UID has to come first, because readExternal reads this long before anything else in
        // order to pick the reader.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(roleAObjectRef);
        output.writeObject(roleBObjectRef);
    }

    /**
     * Lets a subclass write only WTObject's stream state, leaving out the UID and both roles that
     * writeExternal adds.
     */
    protected void super_writeExternal_VersionToObjectLink(ObjectOutput output) throws IOException {
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        // Passing superDone as false makes the reader load WTObject's state itself. The cast
        // requires this object to be a VersionToObjectLink.
        readVersion((VersionToObjectLink) this, input, version, false, false);
    }

    protected void super_readExternal_VersionToObjectLink(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.writeObject(ROLE_AOBJECT_REF, roleAObjectRef, VersionReference.class, true);
        output.writeObject(ROLE_BOBJECT_REF, roleBObjectRef, ObjectReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        // Reads the same keys and types, in the same order, that the datastore writeExternal above
        // stores.
        roleAObjectRef = (VersionReference) input.readObject(ROLE_AOBJECT_REF, roleAObjectRef, VersionReference.class, true);
        roleBObjectRef = (ObjectReference) input.readObject(ROLE_BOBJECT_REF, roleBObjectRef, ObjectReference.class, true);
    }

    boolean readVersion_3118264412096734522(ObjectInput input, long version, boolean superDone) throws IOException, ClassNotFoundException {
        if (!superDone) {
            super.readExternal(input);
        }
        // The roles are read in the order writeExternal wrote them, A then B; swapping either side
        // breaks the round trip.
        roleAObjectRef = (VersionReference) input.readObject();
        roleBObjectRef = (ObjectReference) input.readObject();
        return true;
    }

    protected boolean readVersion(VersionToObjectLink thisObject, ObjectInput input, long version, boolean superDone, boolean inPlace)
        throws IOException, ClassNotFoundException {
        if (version == EXTERNALIZATION_VERSION_UID) {
            return readVersion_3118264412096734522(input, version, superDone);
        }
        // Any other UID fails here with both values in the message. At that point only the UID has
        // been read from the stream.
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
            + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
}
