/*
 * Keeps a binary link between two versions, with both roles held as VersionReferences, in two
 * forms: a Java object stream and a datastore row. On the stream it writes a long UID, then the
 * WTObject state, then role A and role B. readExternal reads that UID back and passes it to
 * readVersion, which accepts only the UID this class writes. The datastore form writes the
 * superclass's fields first and then the two references under named keys.
 */
package wt.vc;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.BinaryLink;
import wt.fc.WTObject;
import wt.fc.WTReference;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

/**
 * Generated base of VersionToVersionLink: holds the VersionReference of role A and the VersionReference of role B, and streams and stores
 * them.
 */
public abstract class _VersionToVersionLink extends WTObject implements BinaryLink, Externalizable {
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.vc.vcResource";
    static final String CLASSNAME = VersionToVersionLink.class.getName();

    /**
     * The value of this constant is the key that the datastore writer and reader use for role A,
     * so changing it changes which stored column is read and written.
     */
    public static final String ROLE_AOBJECT_REF = "roleAObjectRef";
    VersionReference roleAObjectRef;

    public static final String ROLE_BOBJECT_REF = "roleBObjectRef";
    VersionReference roleBObjectRef;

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

    public VersionReference getRoleBObjectRef() {
        return roleBObjectRef;
    }

    /**
     * Role B has the same type as role A, so the same cast rule applies: only a VersionReference
     * or null can be set.
     */
    public void setRoleBObjectRef(WTReference roleBObjectRef) {
        this.roleBObjectRef = (VersionReference) roleBObjectRef;
    }

    /**
     * Returns VersionToVersionLink's name even when called on a subclass that does not override
     * it, so getClassInfo looks up the introspection info of that class.
     */
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public static final long EXTERNALIZATION_VERSION_UID = -7762120761555099243L;

    /**
     * The version UID is written first; readVersion_7762120761555099243 reads the fields in the same order.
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
    protected void super_writeExternal_VersionToVersionLink(ObjectOutput output) throws IOException {
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        // Passing superDone as false makes the reader load WTObject's state itself. The cast
        // requires this object to be a VersionToVersionLink.
        readVersion((VersionToVersionLink) this, input, version, false, false);
    }

    protected void super_readExternal_VersionToVersionLink(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.writeObject(ROLE_AOBJECT_REF, roleAObjectRef, VersionReference.class, true);
        output.writeObject(ROLE_BOBJECT_REF, roleBObjectRef, VersionReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        // Reads the same keys and types, in the same order, that the datastore writeExternal above
        // stores.
        roleAObjectRef = (VersionReference) input.readObject(ROLE_AOBJECT_REF, roleAObjectRef, VersionReference.class, true);
        roleBObjectRef = (VersionReference) input.readObject(ROLE_BOBJECT_REF, roleBObjectRef, VersionReference.class, true);
    }

    boolean readVersion_7762120761555099243(ObjectInput input, long version, boolean superDone) throws IOException, ClassNotFoundException {
        if (!superDone) {
            super.readExternal(input);
        }
        // Both roles share a type, so the casts cannot catch a swap; the read order A then B must
        // match the write order exactly.
        roleAObjectRef = (VersionReference) input.readObject();
        roleBObjectRef = (VersionReference) input.readObject();
        return true;
    }

    protected boolean readVersion(VersionToVersionLink thisObject, ObjectInput input, long version, boolean superDone, boolean inPlace)
        throws IOException, ClassNotFoundException {
        if (version == EXTERNALIZATION_VERSION_UID) {
            return readVersion_7762120761555099243(input, version, superDone);
        }
        // Any other UID fails here with both values in the message. At that point only the UID has
        // been read from the stream.
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
            + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
}
