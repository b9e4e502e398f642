package wt.org;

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

/**
 * Generated link base. Role A holds the OrganizationOwnedMaster and role B holds one
 * OrganizationOwnedVersion of it.
 */
@SuppressWarnings("serial")
public abstract class _MasterIteration extends ForeignKeyLink
        implements Externalizable {

    /**
     * @serial
     */
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.org.orgResource";
    static final String CLASSNAME = MasterIteration.class.getName();
    /**
     * These role names identify the two ends of the link when it is navigated or queried by role.
     */
    public static final String MASTER_ROLE = "master";
    public static final String ITERATION_ROLE = "iteration";

    /**
     * Gets the Master{@link OrganizationOwnedMaster} part of this MasterIteration.
     *
     * @return master part
     */
    public OrganizationOwnedMaster getMaster() {
        // The cast assumes role A holds an OrganizationOwnedMaster. Any other object there throws
        // ClassCastException.
        return (OrganizationOwnedMaster) getRoleAObject();
    }

    /**
     * Sets the Master{@link OrganizationOwnedMaster} part of this MasterIteration.
     *
     * @param master new iteration master
     */
    public void setMaster(OrganizationOwnedMaster master) throws WTPropertyVetoException {
        setRoleAObject(master);
    }

    /**
     * Gets the Iteration{@link OrganizationOwnedVersion} part of this MasterIteration.
     *
     * @return iteration part
     */
    public OrganizationOwnedVersion getIteration() {
        // The cast assumes role B holds an OrganizationOwnedVersion.
        return (OrganizationOwnedVersion) getRoleBObject();
    }

    /**
     * Sets the Iteration{@link OrganizationOwnedVersion} part of this MasterIteration.
     *
     * @param iteration new iteration part
     */
    protected void setIteration(OrganizationOwnedVersion iteration) throws WTPropertyVetoException {
        // Unlike setMaster, this setter is protected, so only subclasses and this package can
        // repoint the iteration end.
        setRoleBObject(iteration);
    }

    @Override
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    @Override
    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public String getType() {
        try {
            return getClassInfo().getDisplayName();
        } catch (WTIntrospectionException e) {
            // If introspection fails, "wt.org.MasterIteration" gives "MasterIteration".
            return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }

    // id for serialized form
    public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

    /**
     * Writes this object out to a stream (i.e., serializes it).
     * @serialData externalization version identifier
     *             super,
     **/
    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        // The version id is written ahead of the ForeignKeyLink state. readExternal expects it in
        // that position.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
    }

    protected void super_writeExternal_MasterIteration(ObjectOutput output) throws IOException {
        super.writeExternal(output);
    }

    /**
     * Reads this object in from a stream (i.e., deserializes it)
     **/
    @Override
    public void readExternal(ObjectInput input)
            throws IOException, ClassNotFoundException {
        long version = input.readLong();
        // Both flags are false because this is a plain stream read, not a blob read.
        readVersion((MasterIteration) this, input, version, false, false);
    }

    protected void super_readExternal_MasterIteration(ObjectInput input)
            throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    // If we're persisting this object, then we'll persist the state of the superclass super.
    @Override
    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
    }

    // By symmetry with the fact that we would persist our superclass state if we had any, we read using the same principle.
    @Override
    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
    }

    /**
     * The method name carries the version id it reads. A new id needs its own reader and a
     * matching branch in readVersion.
     */
    boolean readVersion2454203546147727912L(ObjectInput input, long version, boolean blobStream) throws IOException, ClassNotFoundException {
        if (!blobStream)
            super.readExternal(input);
        return true;
    }

    protected boolean readVersion(MasterIteration obj, ObjectInput input, long version,
            boolean readFromBlob, boolean blobStream) throws IOException, ClassNotFoundException {
        int baseVersion = 1;
        if (version == EXTERNALIZATION_VERSION_UID) {
            // The current id never equals baseVersion 1, so the ForeignKeyLink state is read
            // unless blobStream is true.
            return readVersion2454203546147727912L(input, version, baseVersion == version || blobStream);
        }
        // Every other version reaches readOldVersion and fails there with InvalidClassException,
        // which names both ids.
        boolean success = readOldVersion(input, version, readFromBlob, blobStream);
        if(input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return success;
    }

    protected boolean super_readVersion_MasterIteration(_MasterIteration obj, ObjectInput input,
            long version, boolean readFromBlob, boolean blobStream) throws IOException, ClassNotFoundException {
        return super.readVersion(obj, input, version, readFromBlob, blobStream);
    }

    // Called for any stream version other than the current one; such versions are rejected.
    boolean readOldVersion(final ObjectInput input, final long version, final boolean isSuper, final boolean isBlob) throws IOException, ClassNotFoundException {
        InvalidClassException ice = new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        throw ice;
    }
}
