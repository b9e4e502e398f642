/*
 * Links a PublishingProhibition in role A to a RepresentablesAndMasters target in role B, using
 * ForeignKeyLink to hold both role objects. The role getters cast whatever the base returns, and
 * the setters pass the argument straight to the base. Writing to a stream puts this class's
 * version id ahead of the ForeignKeyLink data, and reading checks that id before the base reads
 * the rest. The persistent-store methods add nothing and delegate. The super_* methods expose the
 * ForeignKeyLink implementations directly, skipping this class's version handling.
 */
package wt.viewmarkup;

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
import wt.representation.RepresentablesAndMasters;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public abstract class _ThePublishingProhibitionTarget
    extends ForeignKeyLink
    implements Externalizable
{
    final static long serialVersionUID = 1;
    final static String RESOURCE = "wt.viewmarkup.viewmarkupResource";
    /**
     * Names the concrete subclass, so introspection and getType use
     * ThePublishingProhibitionTarget's metadata.
     */
    final static String CLASSNAME = ThePublishingProhibitionTarget.class.getName();

    // Role Name.
    public final static String PUBLISHING_PROHIBITION_ROLE = "thePublishingProhibition";

    // Role Value.
    public PublishingProhibition getPublishingProhibition()
    {
        // The cast throws ClassCastException if role A holds anything other than a
        // PublishingProhibition.
        return (PublishingProhibition)getRoleAObject();
    }

    /**
     * Protected, unlike setTarget, so only subclasses and same-package code can change role A.
     */
    protected void setPublishingProhibition(PublishingProhibition arg) throws WTPropertyVetoException
    {
        setRoleAObject(arg);
    }

    // Role Name.
    public final static String TARGET_ROLE = "target";

    // Role Value.
    public RepresentablesAndMasters getTarget()
    {
        // The same cast rule applies to role B, which must be a RepresentablesAndMasters.
        return (RepresentablesAndMasters)getRoleBObject();
    }

    public void setTarget(RepresentablesAndMasters arg) throws WTPropertyVetoException
    {
        setRoleBObject(arg);
    }

    public String getConceptualClassname()
    {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException
    {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public String getType()
    {
        try
        {
            return getClassInfo().getDisplayName();
        }
        catch (WTIntrospectionException introspectionException)
        {
            return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }

    // Externalizable Interface
    public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

    public void writeExternal(ObjectOutput output) throws IOException
    {
        // The id goes before the base data, because readExternal consumes the long first and then
        // hands the stream to the version reader.
        output.writeLong(EXTERNALIZATION_VERSION_UID);  // VersionUID.
        super.writeExternal(output);
    }

    protected void super_writeExternal_ThePublishingProhibitionTarget(ObjectOutput output) throws IOException
    {
        // Writes only the ForeignKeyLink data, with no version id in front of it.
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
    {
        long version = input.readLong(); // VersionUID.
        // The cast requires this object to be a ThePublishingProhibitionTarget instance.
        readVersion((ThePublishingProhibitionTarget)this , input, version, false, false);
    }

    protected void super_readExternal_ThePublishingProhibitionTarget(ObjectInput input) throws IOException, ClassNotFoundException
    {
        // Reads ForeignKeyLink data directly; the stream must have no version id ahead of it.
        super.readExternal(input);
    }

    public void writeExternal(PersistentStoreIfc pstore) throws SQLException, DatastoreException
    {
        // This class has no columns of its own, so store and retrieve pass straight to
        // ForeignKeyLink.
        super.writeExternal(pstore);
    }

    public void readExternal(PersistentRetrieveIfc pstore) throws SQLException, DatastoreException
    {
        super.readExternal(pstore);
    }

    /**
     * @param input the object stream containing the serialized persistent data
     * @param version the externalization version read from the stream
     * @param dryRun if dryRun then nothing is read from the input stream
     * @exception java.io.IOException error reading object
     */
    boolean readVersion2454203546147727912L(ObjectInput input, long version, boolean dryRun)
        throws IOException, ClassNotFoundException
    {
        // A dry run reports success without consuming the base data, so the stream position stays
        // put.
        if (dryRun)
        {
            return true;
        }

        super.readExternal(input);
        return true;
    }

    /**
     * Reads the externalized object.  Orchestrates the process for reading previous
     * externalization versions.
     * 
     * @param input the object stream containing the serialized persistent data
     */
    protected boolean readVersion(ThePublishingProhibitionTarget thisObj, ObjectInput input, long version, boolean dryRun, boolean validate) throws IOException, ClassNotFoundException
    {
        /*******************************
         * There are no prior external
         * representations of the obj.
         * So nothing to deal with.
         *******************************/

        if (version == EXTERNALIZATION_VERSION_UID)
        {
            // The validate flag is passed as dryRun; readExternal passes false, so the base data
            // is read.
            return readVersion2454203546147727912L(input, version, validate);
        }
        else
        {
            // Any other id goes to readOldVersion, which here throws InvalidClassException with
            // both ids in the message.
            boolean readStatus = readOldVersion(input, version, dryRun, validate);
            if (input instanceof PDSObjectInput)
            {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
            return readStatus;
        }
    }

    protected boolean super_readVersion_ThePublishingProhibitionTarget(_ThePublishingProhibitionTarget thisObj, ObjectInput input, long version, boolean dryRun, boolean validate) throws IOException, ClassNotFoundException
    {
        // Calls ForeignKeyLink's readVersion with the same arguments, bypassing this class's
        // version check.
        return super.readVersion(thisObj, input, version, dryRun, validate);
    }

    /**
     * Reads all externalization versions prior to the current supported version.
     */
    boolean readOldVersion(ObjectInput input, long version, boolean dryRun, boolean strict) throws IOException, ClassNotFoundException
    {
        // This object is backwards incompatible with all previous externalization versions.
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
}
