/*
 * Holds the data of a part path occurrence: a transform matrix, a reference to the part path, a
 * numeric path ID, a sub-path to the occurrence, cached string forms, an occurrence sequence and a
 * uses-occurrence reference. Each setter runs a package-private validate hook before assigning,
 * and only the usesReference hook rejects anything. writeExternal writes the version UID and then
 * eight fields in a fixed order. readExternal reads the version, and readVersion routes to the
 * reader for that version; unrecognised versions reach readOldVersion, which throws.
 */
package wt.part;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.vecmath.Matrix4d;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.occurrence.PathToOccurrence;
import wt.occurrence.UsesOccurrenceReference;
import wt.pds.PDSObjectInput;

public abstract class _RTPartPathOccurrence implements wt.occurrence.UsesPathToOccurrence, wt.util.Evolvable, Externalizable
{
    static final long serialVersionUID = 1;

    static final String RESOURCE = "wt.part.partResource";

    static final String CLASSNAME = RTPartPathOccurrence.class.getName();

    /**
     * Transformation matrix.
     */
    public static final String TRANSFORM = "transform";

    /**
     * Stored and returned as the same Matrix4d object with no copy, so a caller that changes the
     * returned matrix changes this occurrence.
     */
    Matrix4d transform;

    public Matrix4d getTransform()
    {
        return transform;
    }

    public void setTransform(Matrix4d matrix4d) throws wt.util.WTPropertyVetoException
    {
        transformValidate(matrix4d);
        this.transform = matrix4d;
    }

    /**
     * Empty hook that accepts any value, null included. Being package-private and non-final, it
     * can be overridden within wt.part to veto a value by throwing WTPropertyVetoException.
     */
    void transformValidate(Matrix4d matrix4d) throws wt.util.WTPropertyVetoException
    {
    }

    /**
     * Reference to the part path.
     */
    public static final String PART_PATH_REFERENCE = "partPathReference";

    ObjectReference partPathReference;

    public ObjectReference getPartPathReference()
    {
        return partPathReference;
    }

    public void setPartPathReference(ObjectReference objectReference) throws wt.util.WTPropertyVetoException
    {
        partPathReferenceValidate(objectReference);
        this.partPathReference = objectReference;
    }

    /**
     * Accepts every reference, null included.
     */
    void partPathReferenceValidate(ObjectReference objectreference) throws wt.util.WTPropertyVetoException
    {
    }

    /**
     * Path-ID of the Uses Part-Path
     */
    public static final String PATH_ID = "pathID";

    long pathID;

    public long getPathID()
    {
        return pathID;
    }

    public void setPathID(long value) throws wt.util.WTPropertyVetoException
    {
        pathIDValidate(value);
        this.pathID = value;
    }

    /**
     * Any long passes, including zero and negatives.
     */
    void pathIDValidate(long value) throws wt.util.WTPropertyVetoException
    {
    }

    /**
     * The subpath to occurrence of the part.
     */
    public static final String SUB_PATH_TO_OCCURRENCE = "subPathToOccurrence";

    PathToOccurrence subPathToOccurrence;

    public PathToOccurrence getSubPathToOccurrence()
    {
        return subPathToOccurrence;
    }

    public void setSubPathToOccurrence(PathToOccurrence pathToOccurrence) throws wt.util.WTPropertyVetoException
    {
        subPathToOccurrenceValidate(pathToOccurrence);
        this.subPathToOccurrence = pathToOccurrence;
    }

    void subPathToOccurrenceValidate(PathToOccurrence pathToOccurrence) throws wt.util.WTPropertyVetoException
    {
    }

    /**
     * The string value of this path occurrence.
     */
    public static final String TO_STRING_VALUE = "toStringValue";

    static int TO_STRING_VALUE_UPPER_LIMIT = -1;

    /**
     * Has no setter here; this field, pathIdString and occSequence are filled from the stream by
     * readVersion8607368292896461178L or by code in this package.
     */
    String toStringValue;

    /**
     * The occurrence Sequence of ids as a string.
     */
    public static final String PATH_ID_STRING = "pathIdString";

    static int PATH_ID_STRING_UPPER_LIMIT = -1;

    String pathIdString;

    /**
     * The occurrence sequence as a string array.
     */
    public static final String OCC_SEQUENCE = "occSequence";

    /**
     * The whole array goes onto the stream as one object, so a null array comes back as null.
     */
    String occSequence[];

    /**
     * Unlike the other properties, its setter refuses null, yet the field itself starts as null
     * until set.
     */
    UsesOccurrenceReference usesReference;

    public UsesOccurrenceReference getUsesReference()
    {
        return usesReference;
    }

    public void setUsesReference(wt.occurrence.UsesOccurrenceReference uoRef) throws wt.util.WTPropertyVetoException
    {
        usesReferenceValidate(uoRef);
        usesReference = uoRef;
    }

    void usesReferenceValidate(UsesOccurrenceReference uoRef) throws wt.util.WTPropertyVetoException
    {
        // The veto carries a message key from wt.fc.fcResource, the property's display name, and a
        // PropertyChangeEvent from the current value to the rejected null. Because the throw comes
        // before the assignment, the field is left unchanged.
        if (uoRef == null)
            throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", "22", new Object[]
                { new PropertyDisplayName(CLASSNAME, "usesReference") }, new PropertyChangeEvent(this, "usesReference", usesReference, uoRef));
    }

    public String toString()
    {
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
     * Compared with the long at the head of each stream; a stream written under another value goes
     * to an older reader or fails.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 8607368292896461178L;

    public void writeExternal(ObjectOutput output) throws IOException
    {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        // Fields follow alphabetical name order, and readVersion8607368292896461178L reads them
        // back in exactly this order, so both lists must change together.
        output.writeObject(occSequence);
        output.writeObject(partPathReference);
        output.writeLong(pathID);
        output.writeObject(pathIdString);
        output.writeObject(subPathToOccurrence);
        output.writeObject(toStringValue);
        output.writeObject(transform);
        output.writeObject(usesReference);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
    {
        long version = input.readLong();
        readVersion((RTPartPathOccurrence) this, input, version, false, false);
    }

    /**
     * Each cast assumes the stream holds the type that writeExternal wrote at that position; a
     * mismatch ends in ClassCastException.
     */
    boolean readVersion8607368292896461178L(ObjectInput input, long version, boolean skipIt) throws IOException, ClassNotFoundException
    {
        occSequence = (String[]) input.readObject();
        partPathReference = (ObjectReference) input.readObject();
        pathID = input.readLong();
        pathIdString = (String) input.readObject();
        subPathToOccurrence = (PathToOccurrence) input.readObject();
        toStringValue = (String) input.readObject();
        transform = (Matrix4d) input.readObject();
        usesReference = (UsesOccurrenceReference) input.readObject();
        return true;
    }

    /**
     * Reads and sets this object's state from the input stream.
     */
    protected boolean readVersion(RTPartPathOccurrence obj, ObjectInput input, long version, boolean forceReadObject, boolean forceJustReadIt) throws IOException,
            ClassNotFoundException
    {
        if (version == EXTERNALIZATION_VERSION_UID)
            return readVersion8607368292896461178L(input, EXTERNALIZATION_VERSION_UID, forceJustReadIt);

        // Streams tagged with earlier version UIDs are read by version-specific readers on
        // RTPartPathOccurrence, reached through the cast on this.
        if (version == 4825478354499343167L)
        {
            return ((RTPartPathOccurrence) this).readVersion4825478354499343167L(input, 4825478354499343167L, forceJustReadIt);
        }

        if (version == -1429169842886405L)
        {
            return ((RTPartPathOccurrence) this).readVersion_1429169842886405L(input, -1429169842886405L, forceJustReadIt);
        }

        if (version == 366651729301632652L)
        {
            return ((RTPartPathOccurrence) this).readVersion366651729301632652L(input, 366651729301632652L, forceJustReadIt);
        }

        if (version == 8607368292896461178L)
        {
            return ((RTPartPathOccurrence) this).readVersion8607368292896461178L(input, 8607368292896461178L, forceJustReadIt);
        }

        // readOldVersion here always throws, so the rewrite request follows only when a subclass
        // overrides it and returns normally.
        boolean read;
        read = readOldVersion(input, version, forceReadObject, forceJustReadIt);
        if (input instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return read;
    }

    boolean readOldVersion(ObjectInput input, long version, boolean forceReadObject, boolean forceJustReadIt) throws IOException, ClassNotFoundException
    {
        // Reports both the stream's version and the local EXTERNALIZATION_VERSION_UID; any version
        // not matched above ends here.
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID="
                + EXTERNALIZATION_VERSION_UID);
    }

}
