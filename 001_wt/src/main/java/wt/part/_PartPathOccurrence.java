/*
 * Holds the state of a part path occurrence: a name, a required context reference, an optional
 * sub-path reference, a required uses-occurrence reference and persist info. It also carries
 * working fields (two Vectors, an occurrence ID sequence, a path ID and ID string, a
 * sub-path-to-occurrence and a uses object) that the database store does not save. Each setter
 * runs a validate hook and only then assigns the field; the hooks for usesReference,
 * contextReference, subPathReference and name enforce null, type and length rules, and the others
 * accept anything. Java streams write the five persisted fields after a version long and add the
 * working fields only for non-PDS streams. Equality and hashing are delegated to
 * PersistenceHelper.
 */
package wt.part;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.util.Vector;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.PersistInfo;
import wt.fc.PersistenceHelper;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.occurrence.PathOccurrence;
import wt.occurrence.PathOccurrenceMasterContext;
import wt.occurrence.PathToOccurrence;
import wt.occurrence.UsesOccurrence;
import wt.occurrence.UsesOccurrenceReference;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public abstract class _PartPathOccurrence
    implements PathOccurrence, Externalizable
{
    static final long serialVersionUID = 1L;
    static final String RESOURCE = "wt.part.partResource";
    static final String CLASSNAME = PartPathOccurrence.class.getName();
    public static final String PATH_IDSTRING = "pathIDString";

    /**
     * Package-private; its validate hook is empty, so any string including null is accepted.
     */
    void setPathIDString(String _pathIDString)
        throws WTPropertyVetoException
    {
        pathIDStringValidate(_pathIDString);
        pathIDString = _pathIDString;
    }

    void pathIDStringValidate(String _pathIDString)
        throws WTPropertyVetoException
    {
    }

    static int PATH_IDSTRING_UPPER_LIMIT = -1;
    /**
     * Written only to non-PDS streams; writeExternal(PersistentStoreIfc) does not store it.
     */
    String pathIDString;
    public static final String OCC_IDSEQUENCE = "occIDSequence";

    void setOccIDSequence(String _occIDSequence[])
        throws WTPropertyVetoException
    {
        occIDSequenceValidate(_occIDSequence);
        // The caller's array is kept as given, so later changes to it show through here.
        occIDSequence = _occIDSequence;
    }

    void occIDSequenceValidate(String _occIDSequence[])
        throws WTPropertyVetoException
    {
    }

    String occIDSequence[];

    public Vector getCombinedPathOccurrenceVector()
    {
        // Returns the held Vector itself, so changes made by the caller alter this object's state.
        return combinedPathOccurrenceVector;
    }

    public void setCombinedPathOccurrenceVector(Vector _combinedPathOccurrenceVector)
        throws WTPropertyVetoException
    {
        combinedPathOccurrenceVectorValidate(_combinedPathOccurrenceVector);
        combinedPathOccurrenceVector = _combinedPathOccurrenceVector;
    }

    void combinedPathOccurrenceVectorValidate(Vector _combinedPathOccurrenceVector)
        throws WTPropertyVetoException
    {
    }

    /**
     * Carried only by non-PDS streams, like the other working fields.
     */
    Vector combinedPathOccurrenceVector;

    public UsesOccurrence getUses()
    {
        return uses;
    }

    public void setUses(UsesOccurrence _uses)
        throws WTPropertyVetoException
    {
        usesValidate(_uses);
        uses = _uses;
    }

    void usesValidate(UsesOccurrence _uses)
        throws WTPropertyVetoException
    {
    }

    /**
     * Held independently of usesReference; setting one does not update the other.
     */
    UsesOccurrence uses;

    public UsesOccurrenceReference getUsesReference()
    {
        return usesReference;
    }

    public void setUsesReference(UsesOccurrenceReference _usesReference)
        throws WTPropertyVetoException
    {
        usesReferenceValidate(_usesReference);
        usesReference = _usesReference;
    }

    void usesReferenceValidate(UsesOccurrenceReference _usesReference)
        throws WTPropertyVetoException
    {
        // A null reference is vetoed, and the event records both the current and the rejected
        // value.
        if(_usesReference == null)
            throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] {
                new PropertyDisplayName(CLASSNAME, "usesReference")
            }, new PropertyChangeEvent(this, "usesReference", usesReference, _usesReference));
        else
            return;
    }

    /**
     * Required: setUsesReference never accepts null, and both stream and database writes persist
     * it.
     */
    UsesOccurrenceReference usesReference;

    public String getUsesName()
    {
        try
        {
            // Any NullPointerException along the chain, such as an unset usesReference or a
            // reference with no loaded object, yields null instead of an exception.
            return ((UsesOccurrence)getUsesReference().getObject()).getName();
        }
        catch(NullPointerException ex)
        {
            return null;
        }
    }

    /**
     * Renames the referenced UsesOccurrence itself, not this object, and has no null guard, so it
     * needs a usesReference whose object is present.
     */
    public void setUsesName(String _usesName)
        throws WTPropertyVetoException
    {
        ((UsesOccurrence)getUsesReference().getObject()).setName(_usesName);
    }

    public String getPathName()
    {
        try
        {
            // The path name is the name field, read through getName.
            return getName();
        }
        catch(NullPointerException ex)
        {
            return null;
        }
    }

    public void setPathName(String _pathName)
        throws WTPropertyVetoException
    {
        // Routed through setName, so the name length limit applies to path names as well.
        setName(_pathName);
    }

    public PathOccurrence getSubPath()
    {
        // Resolves through the reference on each call; a null reference gives null.
        return subPathReference == null ? null : (PathOccurrence)subPathReference.getObject();
    }

    public ObjectReference getSubPathReference()
    {
        return subPathReference;
    }

    public void setSubPath(PathOccurrence _subPath)
        throws WTPropertyVetoException, WTException
    {
        // Wraps the occurrence in a new ObjectReference, which can raise WTException; null clears
        // the sub-path.
        setSubPathReference(_subPath == null ? null : ObjectReference.newObjectReference(_subPath));
    }

    public void setSubPathReference(ObjectReference _subPathReference)
        throws WTPropertyVetoException
    {
        subPathReferenceValidate(_subPathReference);
        subPathReference = _subPathReference;
    }

    void subPathReferenceValidate(ObjectReference _subPathReference)
        throws WTPropertyVetoException
    {
        // Null and references of unknown class pass; only a known class that is not a
        // PathOccurrence is vetoed (key 35).
        if(_subPathReference != null && _subPathReference.getReferencedClass() != null && !PathOccurrence.class.isAssignableFrom(_subPathReference.getReferencedClass()))
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object[] {
                new PropertyDisplayName(CLASSNAME, "subPathReference"), "ObjectReference"
            }, new PropertyChangeEvent(this, "subPathReference", subPathReference, _subPathReference));
    }

    ObjectReference subPathReference;

    public PathOccurrenceMasterContext getContext()
    {
        return contextReference == null ? null : (PathOccurrenceMasterContext)contextReference.getObject();
    }

    public ObjectReference getContextReference()
    {
        return contextReference;
    }

    public void setContext(PathOccurrenceMasterContext _context)
        throws WTPropertyVetoException, WTException
    {
        setContextReference(_context == null ? null : ObjectReference.newObjectReference(_context));
    }

    public void setContextReference(ObjectReference _contextReference)
        throws WTPropertyVetoException
    {
        contextReferenceValidate(_contextReference);
        contextReference = _contextReference;
    }

    void contextReferenceValidate(ObjectReference _contextReference)
        throws WTPropertyVetoException
    {
        // The context is mandatory: a null reference, or one with no referenced class, is vetoed
        // with key 22 before the type check runs.
        if(_contextReference == null || _contextReference.getReferencedClass() == null)
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", new Object[] {
                new PropertyDisplayName(CLASSNAME, "contextReference")
            }, new PropertyChangeEvent(this, "contextReference", contextReference, _contextReference));
        // The first check has already ensured a non-null class, so this rejects only classes that
        // are not PathOccurrenceMasterContext.
        if(_contextReference != null && _contextReference.getReferencedClass() != null && !PathOccurrenceMasterContext.class.isAssignableFrom(_contextReference.getReferencedClass()))
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object[] {
                new PropertyDisplayName(CLASSNAME, "contextReference"), "ObjectReference"
            }, new PropertyChangeEvent(this, "contextReference", contextReference, _contextReference));
        else
            return;
    }

    ObjectReference contextReference;

    public String getName()
    {
        return name;
    }

    public void setName(String _name)
        throws WTPropertyVetoException
    {
        nameValidate(_name);
        name = _name;
    }

    void nameValidate(String _name)
        throws WTPropertyVetoException
    {
        // The limit is static and shared. The first validation looks up the UpperLimit property
        // value through introspection, and if introspection throws, it uses 200.
        if(NAME_UPPER_LIMIT < 1)
            try
            {
                NAME_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("name").getValue("UpperLimit")).intValue();
            }
            catch(WTIntrospectionException _ex)
            {
                NAME_UPPER_LIMIT = 200;
            }
        // A null name is allowed. For an oversized name, the message reports the smaller of the
        // configured limit and the characters the database string size allows, so a 200 limit
        // against a cap of 1333 characters reports 200.
        if(_name != null && !PersistenceHelper.checkStoredLength(_name.toString(), NAME_UPPER_LIMIT, true))
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] {
                new PropertyDisplayName(CLASSNAME, "name"), String.valueOf(Math.min(NAME_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))
            }, new PropertyChangeEvent(this, "name", name, _name));
        else
            return;
    }

    static int NAME_UPPER_LIMIT = -1;
    String name;

    public Vector getOccurrenceDataVector()
    {
        return occurrenceDataVector;
    }

    public void setOccurrenceDataVector(Vector _occurrenceDataVector)
        throws WTPropertyVetoException
    {
        occurrenceDataVectorValidate(_occurrenceDataVector);
        occurrenceDataVector = _occurrenceDataVector;
    }

    void occurrenceDataVectorValidate(Vector _occurrenceDataVector)
        throws WTPropertyVetoException
    {
    }

    Vector occurrenceDataVector;

    public PersistInfo getPersistInfo()
    {
        return thePersistInfo;
    }

    public void setPersistInfo(PersistInfo _thePersistInfo)
    {
        thePersistInfo = _thePersistInfo;
    }

    /**
     * Each instance starts with its own PersistInfo; setPersistInfo replaces it without
     * validation.
     */
    PersistInfo thePersistInfo = new PersistInfo();

    public long getPathID()
    {
        return pathID;
    }

    public PathToOccurrence getSubPathToOccurrence()
    {
        return subPathToOccurrence;
    }

    /**
     * Returns only the class name, with no instance data.
     */
    public String toString()
    {
        return getConceptualClassname();
    }

    public String getConceptualClassname()
    {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo()
        throws WTIntrospectionException
    {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public String getType()
    {
        try
        {
            return getClassInfo().getDisplayName();
        }
        catch(WTIntrospectionException _ex)
        {
            return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }

    /**
     * Equality and hashCode both defer to PersistenceHelper, which keeps them consistent with each
     * other.
     */
    public boolean equals(Object obj)
    {
        return PersistenceHelper.equals(this, obj);
    }

    public int hashCode()
    {
        return PersistenceHelper.hashCode(this);
    }

    /**
     * Compared with the leading long of each stream; readVersion dispatches on it.
     */
    public static final long EXTERNALIZATION_VERSION_UID = -5719362486591232042L;

    long pathID;
    PathToOccurrence subPathToOccurrence;

    public void writeExternal(ObjectOutput output)
        throws IOException
    {
        // This literal must stay equal to EXTERNALIZATION_VERSION_UID, or readExternal would
        // reject what this method writes.
        long JVMVersionUID = -5719362486591232042L;
        output.writeLong(JVMVersionUID);
        // The write order must match readVersion_5719362486591232042L field for field, because
        // fields are read back by position.
        output.writeObject(contextReference);
        output.writeObject(name);
        output.writeObject(subPathReference);
        output.writeObject(thePersistInfo);
        output.writeObject(usesReference);
        // PDS outputs get only the five persisted fields; other streams also carry the working
        // state, and the read side makes the same check.
        if(!(output instanceof PDSObjectOutput))
        {
            output.writeObject(combinedPathOccurrenceVector);
            output.writeObject(occIDSequence);
            output.writeObject(occurrenceDataVector);
            output.writeLong(pathID);
            output.writeObject(pathIDString);
            output.writeObject(subPathToOccurrence);
            output.writeObject(uses);
        }
    }

    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        long JVMVersionUID = input.readLong();
        // The cast requires this object to be a PartPathOccurrence.
        readVersion((PartPathOccurrence)this, input, JVMVersionUID, false, false);
    }

    public void writeExternal(PersistentStoreIfc store)
        throws SQLException, DatastoreException
    {
        // Stores the same five fields as the PDS stream path, keyed by field name;
        // readExternal(PersistentRetrieveIfc) reads those same keys.
        store.writeObject("contextReference", contextReference, ObjectReference.class, true);
        store.setString("name", name);
        store.writeObject("subPathReference", subPathReference, ObjectReference.class, true);
        store.writeObject("thePersistInfo", thePersistInfo, PersistInfo.class, true);
        store.writeObject("usesReference", usesReference, UsesOccurrenceReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc retrieve)
        throws SQLException, DatastoreException
    {
        contextReference = (ObjectReference)retrieve.readObject("contextReference", contextReference, ObjectReference.class, true);
        name = retrieve.getString("name");
        subPathReference = (ObjectReference)retrieve.readObject("subPathReference", subPathReference, ObjectReference.class, true);
        thePersistInfo = (PersistInfo)retrieve.readObject("thePersistInfo", thePersistInfo, PersistInfo.class, true);
        usesReference = (UsesOccurrenceReference)retrieve.readObject("usesReference", usesReference, UsesOccurrenceReference.class, true);
    }

    /**
     * The minus sign of the version UID cannot appear in an identifier, so the name carries an
     * underscore in its place.
     */
    boolean readVersion_5719362486591232042L(ObjectInput input, long JVMVersionUID, boolean _readingSuper)
        throws IOException, ClassNotFoundException
    {
        contextReference = (ObjectReference)input.readObject();
        name = (String)input.readObject();
        subPathReference = (ObjectReference)input.readObject();
        thePersistInfo = (PersistInfo)input.readObject();
        usesReference = (UsesOccurrenceReference)input.readObject();
        // Must mirror the write-side PDSObjectOutput test, so that working fields are read only
        // when they were written.
        if(!(input instanceof PDSObjectInput))
        {
            combinedPathOccurrenceVector = (Vector)input.readObject();
            occIDSequence = (String[])input.readObject();
            occurrenceDataVector = (Vector)input.readObject();
            pathID = input.readLong();
            pathIDString = (String)input.readObject();
            subPathToOccurrence = (PathToOccurrence)input.readObject();
            uses = (UsesOccurrence)input.readObject();
        }
        return true;
    }

    protected boolean readVersion(PartPathOccurrence _this, ObjectInput input, long JVMVersionUID, boolean _readingSubClass, boolean _readingSuper)
        throws IOException, ClassNotFoundException
    {
        int state = 1;
        // The current-format reader runs only on an exact version match.
        if(JVMVersionUID == EXTERNALIZATION_VERSION_UID)
            return readVersion_5719362486591232042L(input, JVMVersionUID, _readingSuper);
        if(JVMVersionUID == EXTERNALIZATION_VERSION_UID)
            return ((PartPathOccurrence)this).readVersion_5719362486591232042L(input, JVMVersionUID, _readingSuper);
        // Unknown versions go to readOldVersion; the rewrite request below is reached only if that
        // call returns for a PDS input.
        boolean value = readOldVersion(input, JVMVersionUID, _readingSubClass, _readingSuper);
        if(input instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return value;
    }

    boolean readOldVersion(ObjectInput input, long JVMVersionUID, boolean _readingSubClass, boolean _readingSuper)
        throws IOException, ClassNotFoundException
    {
        // The message reports the stream's UID beside the local one.
        throw new InvalidClassException(CLASSNAME, (new StringBuilder()).append("Local class not compatible: stream classdesc externalizationVersionUID=").append(JVMVersionUID).append(" local class externalizationVersionUID=").append(EXTERNALIZATION_VERSION_UID).toString());
    }
}
