/*
 * Keeps a persistable record that bars publishing for one target object. It holds a free-text
 * description, a thumbnail-only flag and a required reference to a RepresentablesAndMasters
 * target. Each setter runs a validate method before it stores the value, and the description check
 * resolves its length limit through introspection once and caches it in a static field. The object
 * is saved in two ways: a versioned object stream (a long version id, then description, flag,
 * reference and persist info) and a named-column persistent store. On a stream read the version id
 * picks the reader; here readOldVersion throws for any id other than the current one.
 */
package wt.viewmarkup;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.PersistInfo;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.representation.RepresentablesAndMasters;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public abstract class _PublishingProhibition
    implements Persistable, Externalizable
{

    final static long serialVersionUID = 1;
    final static String RESOURCE = "wt.viewmarkup.viewmarkupResource";
    /**
     * Names the concrete subclass, so toString, getType and every introspection lookup report and
     * use PublishingProhibition's metadata, not this base class's.
     */
    final static String CLASSNAME = PublishingProhibition.class.getName();

    // Property Name.
    public final static String PROHIBIT_THUMBNAIL_ONLY = "prohibitThumbnailOnly";

    // Property Value.
    boolean prohibitThumbnailOnly;

    public boolean isProhibitThumbnailOnly()
    {
        return prohibitThumbnailOnly;
    }

    /**
     * Validation runs first, so a vetoed value leaves the old description or flag in place.
     */
    public void setProhibitThumbnailOnly(boolean arg) throws WTPropertyVetoException
    {
        prohibitThumbnailOnlyValidate(arg);
        prohibitThumbnailOnly = arg;
    }

    void prohibitThumbnailOnlyValidate(boolean arg) throws WTPropertyVetoException
    {
        // No constraints placed on property so no default processing is performed.
    }

    // Property Name.
    public final static String DESCRIPTION = "description";

    /**
     * -1 marks the limit as not yet resolved; the first descriptionValidate call replaces it, and
     * because the field is static every instance shares the result.
     */
    static int DESCRIPTION_UPPER_LIMIT = -1;

    // Property Value.
    String description;

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String arg) throws WTPropertyVetoException
    {
        descriptionValidate(arg);
        description = arg;
    }

    void descriptionValidate(String arg) throws WTPropertyVetoException
    {
        // Any value below 1 triggers the lookup, so introspection is consulted once unless it
        // returns a limit below 1.
        if (DESCRIPTION_UPPER_LIMIT < 1)
        {
            // Retrieve the upper-limit through introspection,
            // If the value cannot be determined then use a reasonable default.
            try
            {
                ClassInfo classInfo = WTIntrospector.getClassInfo(CLASSNAME);
                DESCRIPTION_UPPER_LIMIT = ((Integer)classInfo.getPropertyDescriptor(DESCRIPTION).getValue("UpperLimit")).intValue();
            }
            catch (WTIntrospectionException intE)
            {
                // Only a WTIntrospectionException falls back to 200; once set, 200 stays cached
                // for all later checks.
                DESCRIPTION_UPPER_LIMIT = 200;
            }
        }

        // A null description always passes. On failure the message reports the smaller of the
        // cached limit and DB_MAX_SQL_STRING_SIZE / DB_MAX_BYTES_PER_CHAR, and the event carries
        // the old and new text.
        if (arg != null && !PersistenceHelper.checkStoredLength(arg.toString(), DESCRIPTION_UPPER_LIMIT, true))
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] { new PropertyDisplayName(CLASSNAME, DESCRIPTION), String.valueOf(Math.min(DESCRIPTION_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))}, new PropertyChangeEvent(this, DESCRIPTION, description, arg));
    }

    // Property Name.
    public final static String TARGET = "target";

    // Property Name.
    public final static String TARGET_REFERENCE = "targetReference";

    // Property Value.
    ObjectReference targetReference;

    public RepresentablesAndMasters getTarget()
    {
        // Resolves the target by dereferencing the stored reference, so the result depends on
        // getObject; a null reference yields null.
        return targetReference != null ? (RepresentablesAndMasters)targetReference.getObject() : null;
    }

    public ObjectReference getTargetReference()
    {
        return targetReference;
    }

    public void setTarget(RepresentablesAndMasters arg) throws WTPropertyVetoException, WTException
    {
        // A null target becomes a null reference, which targetReferenceValidate vetoes, so the
        // target can be replaced but never cleared.
        setTargetReference(arg == null ? null : ObjectReference.newObjectReference(arg));
    }

    public void setTargetReference(ObjectReference arg) throws WTPropertyVetoException
    {
        targetReferenceValidate(arg);
        targetReference = arg;
    }

    void targetReferenceValidate(ObjectReference arg) throws WTPropertyVetoException
    {
        // The reference is required and must point to a known class.
        if (arg == null || arg.getReferencedClass() == null)
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", new Object[] { new PropertyDisplayName(CLASSNAME, TARGET_REFERENCE)}, new PropertyChangeEvent(this, TARGET_REFERENCE, targetReference, targetReference));

        // The referenced class must be RepresentablesAndMasters or a subtype. In both vetoes the
        // event carries the current reference as old and new value, not the rejected argument.
        if (arg.getReferencedClass() != null && !(RepresentablesAndMasters.class.isAssignableFrom(arg.getReferencedClass())))
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object[] { new PropertyDisplayName(CLASSNAME, TARGET_REFERENCE), "ObjectReference"}, new PropertyChangeEvent(this, TARGET_REFERENCE, targetReference, targetReference));
    }

    // Persistable Interface
    PersistInfo thePersistInfo = new PersistInfo();

    /**
     * Starts as a fresh PersistInfo from the field initializer; setPersistInfo swaps it without
     * any check.
     */
    public PersistInfo getPersistInfo()
    {
        return thePersistInfo;
    }

    public void setPersistInfo(PersistInfo info)
    {
        thePersistInfo = info;
    }

    public String toString()
    {
        // Returns the class name rather than any identity or field values, so two records print
        // alike.
        return getConceptualClassname();
    }

    public String getConceptualClassname()
    {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException
    {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * Falls back to the last dotted segment, e.g. "wt.viewmarkup.PublishingProhibition" gives
     * "PublishingProhibition".
     */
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

    public boolean equals(Object other)
    {
        // Equality and hashCode both delegate to PersistenceHelper, so they stay consistent with
        // each other.
        return PersistenceHelper.equals(this, other);
    }

    public int hashCode()
    {
        return PersistenceHelper.hashCode(this);
    }

    // Externalizable Interface
    public static final long EXTERNALIZATION_VERSION_UID = -8623071228485450117L;

    public void writeExternal(ObjectOutput output) throws IOException
    {
        // The version id is written first; readExternal reads it back before any field and uses it
        // to pick the reader.
        output.writeLong(EXTERNALIZATION_VERSION_UID);  // Version#.

        // Field order here must match readVersion_8623071228485450117L exactly: description, flag,
        // reference, persist info.
        output.writeObject(description);
        output.writeBoolean(prohibitThumbnailOnly);
        output.writeObject(targetReference);
        output.writeObject(thePersistInfo);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
    {
        long version = input.readLong(); // Version#.
        // The cast requires this object to be a PublishingProhibition, so only subclass instances
        // can be read.
        readVersion( (PublishingProhibition)this , input, version, false, false);
    }

    /**
     * Columns are keyed by the property name constants, except persist info, which uses the
     * literal "thePersistInfo"; readExternal must use the same keys.
     */
    public void writeExternal(PersistentStoreIfc pstore) throws SQLException, DatastoreException
    {
        // Store description.
        pstore.setString(DESCRIPTION, description);
        // Store prohibitThumbnailOnly.
        pstore.setBoolean(PROHIBIT_THUMBNAIL_ONLY, prohibitThumbnailOnly);
        // Store targetReference.
        pstore.writeObject(TARGET_REFERENCE, targetReference, ObjectReference.class, true);
        // Store persistInfo.
        pstore.writeObject("thePersistInfo", thePersistInfo, PersistInfo.class, true);
    }

    public void readExternal(PersistentRetrieveIfc pstore) throws SQLException, DatastoreException
    {
        // Retrieve description.
        description = pstore.getString(DESCRIPTION);
        // Retrieve prohibitThumbnailOnly.
        prohibitThumbnailOnly = pstore.getBoolean(PROHIBIT_THUMBNAIL_ONLY);
        // Retrieve targetReference.
        targetReference = (ObjectReference)pstore.readObject(TARGET_REFERENCE, targetReference, ObjectReference.class, true);
        // Retrieve persistInfo.
        thePersistInfo = (PersistInfo)pstore.readObject("thePersistInfo", thePersistInfo, PersistInfo.class, true);
    }

    /**
     * @param input the object stream containing the serialized persistent data
     * @param version the externalization version read from the stream
     * @param dryRun not used by this version
     * @exception java.io.IOException error reading object
     */
    boolean readVersion_8623071228485450117L(ObjectInput input, long version, boolean dryRun)
        throws IOException, ClassNotFoundException
    {
        // Reads in the same order writeExternal wrote, with no validation, so setter rules are not
        // applied to stream data.
        description = (String)input.readObject();
        prohibitThumbnailOnly = input.readBoolean();
        targetReference = (ObjectReference)input.readObject();
        thePersistInfo = (PersistInfo)input.readObject();

        return true;
    }

    /**
     * Reads the externalized object.  Orchestrates the process for reading previous
     * externalization versions.
     * 
     * @param input the object stream containing the serialized persistent data
     */
    protected boolean readVersion(PublishingProhibition thisObj, ObjectInput input, long version, boolean dryRun, boolean validate) throws IOException, ClassNotFoundException
    {
        /*******************************
         * There are no prior external
         * representations of the obj.
         * So nothing to deal with.
         *******************************/

        if (version == EXTERNALIZATION_VERSION_UID)
        {
            // The current version goes straight to its reader, which ignores the dryRun argument.
            return readVersion_8623071228485450117L(input, version, validate);
        }
        else if (version == EXTERNALIZATION_VERSION_UID)
        {
            return ((PublishingProhibition)this).readVersion_8623071228485450117L(input, version, validate);
        }
        else
        {
            // Any other version goes to readOldVersion; if that returns and the input is a
            // PDSObjectInput, EvolvableHelper is asked to rewrite the evolved blobbed object.
            boolean readStatus = readOldVersion(input, version, dryRun, validate);
            if (input instanceof PDSObjectInput)
            {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
            return readStatus;
        }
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
