/*
 * Adds class identity and externalization to Profile on top of WTGroup, contributing no fields of
 * its own. writeExternal prefixes the group's serialized state with a version UID. readExternal
 * reads that UID back and accepts only an exact match, otherwise rejecting the stream through
 * readOldVersion. The database store and retrieve overloads pass straight through to WTGroup. The
 * super_* helpers expose the WTGroup behavior to subclasses that override these methods.
 */
package wt.org;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTStringUtilities;

@SuppressWarnings("serial")
public abstract class _Profile extends WTGroup
        implements Externalizable {

    /**
     * @serial
     */
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.org.orgResource";
    static final String CLASSNAME = Profile.class.getName();

    @Override
    public String getConceptualClassname() {
        // Returns the Profile name, not this base class's, so introspection lookups resolve the
        // concrete type.
        return CLASSNAME;
    }

    @Override
    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    @Override
    public String getType() {
        try {
            return getClassInfo().getDisplayName();
        } catch (WTIntrospectionException e) {
            // Used if the introspection lookup throws. The label is then cut from the class name
            // at '.' instead of coming from metadata.
            return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }

    // id for serialized form
    public static final long EXTERNALIZATION_VERSION_UID = -8751202527058571205L;

    /**
     * Writes this object out to a stream (i.e., serializes it).
     * @serialData externalization version identifier
     *             super,
     **/
    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        // Writing the UID before the group data is what lets readExternal reject a mismatched
        // stream before reading anything else.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
    }

    protected void super_writeExternal_Profile(ObjectOutput output) throws IOException {
        super.writeExternal(output);
    }

    /**
     * Reads this object in from a stream (i.e., deserializes it)
     **/
    @Override
    public void readExternal(ObjectInput input)
            throws IOException, ClassNotFoundException {
        long version = input.readLong();
        // Both blob flags are false on plain stream reads, so a current stream also restores the
        // WTGroup state.
        readVersion((Profile) this, input, version, false, false);
    }

    protected void super_readExternal_Profile(ObjectInput input)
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

    boolean readVersion_8751202527058571205L(ObjectInput input, long version, boolean blobStream) throws IOException, ClassNotFoundException {
        // Blob reads skip the superclass restore and return success directly.
        if (!blobStream)
            super.readExternal(input);
        return true;
    }

    protected boolean readVersion(Profile obj, ObjectInput input, long version,
            boolean readFromBlob, boolean blobStream) throws IOException, ClassNotFoundException {
        int baseVersion = 1;
        // Only an exact UID match is read as current. baseVersion (1) cannot equal that UID, so
        // the blob flag forwarded is the caller's blobStream.
        if (version == EXTERNALIZATION_VERSION_UID) {
            return readVersion_8751202527058571205L(input, version, baseVersion == version || blobStream);
        }
        // Mismatched UIDs go to readOldVersion; this class's version throws, so the rewrite
        // request after it depends on a subclass override returning normally.
        boolean success = readOldVersion(input, version, readFromBlob, blobStream);
        if(input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return success;
    }

    protected boolean super_readVersion_Profile(_Profile obj, ObjectInput input,
            long version, boolean readFromBlob, boolean blobStream) throws IOException, ClassNotFoundException {
        return super.readVersion(obj, input, version, readFromBlob, blobStream);
    }

    // Called for any stream version other than the current one; such versions are rejected.
    boolean readOldVersion(final ObjectInput input, final long version, final boolean isSuper, final boolean isBlob) throws IOException, ClassNotFoundException {
        // Both UIDs appear in the exception text so the incompatible side can be identified.
        InvalidClassException ice = new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        throw ice;
    }
}
