/*
 * Holds the persistent state of a lot-number effectivity: a required context reference, a required
 * range, a required versioned target, an optional type modifier, optional creation and deletion
 * audit references, federation info and an administrative lock. Each reference or value setter
 * first calls a package-private validate method and assigns the field only if that method does not
 * throw WTPropertyVetoException; the object-taking setters wrap the object in a reference and
 * delegate to the reference setter. State leaves and returns by two paths: stream externalization,
 * which writes a version marker and then the fields in a fixed order that the version reader must
 * mirror, and the named-column persistent store, which never carries federatableInfo.
 */
package wt.part;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.eff.Eff;
import wt.eff.EffChangeAudit;
import wt.eff.EffContext;
import wt.eff.EffManagedVersion;
import wt.eff.EffRange;
import wt.eff.EffRecordable;
import wt.eff.EffTypeModifier;
import wt.eff.LeftFilledStringEffRange;
import wt.eff.form.LotEffForm;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.PersistInfo;
import wt.fc.PersistenceHelper;
import wt.fc.WTReference;
import wt.fc.adminlock.AdministrativeLock;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.ufid.FederatableInfo;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;
import wt.vc.VersionReference;

/**
 * Abstract, with no constructor shown; readExternal casts this to ProductLotNumberEffectivity, so
 * every instance must be of that subclass.
 */
public abstract class _ProductLotNumberEffectivity implements LotEffForm, Eff, Externalizable
{
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.part.partResource";
    /**
     * Holds the subclass name, not this class's; it is used for property display names in vetoes,
     * for toString and for introspection lookups.
     */
    static final String CLASSNAME = ProductLotNumberEffectivity.class.getName();
    /**
     * Required: effContextReferenceValidate vetoes null, so once set through the setter it cannot
     * be cleared.
     */
    ObjectReference effContextReference;
    /**
     * Declared as the concrete LeftFilledStringEffRange although the accessors use the EffRange
     * interface.
     */
    LeftFilledStringEffRange range;

    public  ObjectReference getEffContextReference()
    {
        return effContextReference;
    }

    /**
     * Resolves the referenced object on each call through getObject; returns null only when no
     * reference has been stored yet.
     */
    public  EffContext getEffContext()
    { 
        return effContextReference == null ?
            null :
            (EffContext)effContextReference.getObject();
    }

    /**
     * The context is cast to WTPartMaster before wrapping, so any other EffContext type fails with
     * ClassCastException; a null context becomes a null reference, which the validator then
     * vetoes.
     */
    public  void setEffContext(EffContext effContext)
        throws WTPropertyVetoException, WTException
    {
        setEffContextReference(effContext == null ? 
            null :  
            ObjectReference.newObjectReference((WTPartMaster)effContext));
    }

    public  void setEffContextReference(ObjectReference effContextReference)
        throws WTPropertyVetoException
    {
        effContextReferenceValidate(effContextReference);
        this.effContextReference = effContextReference;
    }

    /**
     * Runs two checks in order: the first vetoes a null reference or one without a referenced
     * class, the second vetoes a referenced class not assignable to EffContext. Both events carry
     * the current field as old and new value, so the rejected value is not in the event.
     */
    void effContextReferenceValidate(ObjectReference effContextReference)
         throws WTPropertyVetoException
    {
        if (effContextReference == null ||
            effContextReference.getReferencedClass() == null)
        {
            throw new WTPropertyVetoException(
                "wt.introspection.introspectionResource",
                "22",
                new Object[] 
                {
                    new PropertyDisplayName(CLASSNAME, "effContextReference")
                },
                new PropertyChangeEvent(
                    this,
                    "effContextReference",
                    this.effContextReference,
                    this.effContextReference));
        }

        if (effContextReference == null ||
            effContextReference.getReferencedClass() == null ||
            !EffContext.class.isAssignableFrom(effContextReference.getReferencedClass()))
        {
            throw new WTPropertyVetoException(
                "wt.introspection.introspectionResource",
                "35",
                new Object[]
                {
                    new PropertyDisplayName(CLASSNAME, "effContextReference"),
                    "ObjectReference"
                },
                new PropertyChangeEvent(
                    this,
                    "effContextReference",
                    this.effContextReference,
                    this.effContextReference));
        }
    }

    public EffRange getRange()
    {
        return this.range;
    }

    /**
     * Validation only rejects null; a non-null EffRange that is not a LeftFilledStringEffRange
     * passes validation and then fails the cast with ClassCastException, leaving the field
     * unchanged.
     */
    public void setRange(EffRange range)
        throws WTPropertyVetoException 
    {
        rangeValidate(range);
        this.range = (LeftFilledStringEffRange) range;
    }

    /**
     * Uses the fcResource bundle and, unlike the reference validators, puts the rejected value in
     * the event as the new value.
     */
    void rangeValidate(EffRange range)
         throws WTPropertyVetoException
    {
        if (range == null)
        {
            throw new WTPropertyVetoException(
                "wt.fc.fcResource",
                "22",
                new Object[] 
                {
                    new PropertyDisplayName(CLASSNAME, "range")
                },
                new PropertyChangeEvent(
                    this, 
                    "range", 
                    this.range, 
                    range));
        }
    }


    /**
     * Created with the object, so getPersistInfo returns non-null unless setPersistInfo is given
     * null, which it accepts without any check.
     */
    PersistInfo thePersistInfo = new PersistInfo();
    public  PersistInfo getPersistInfo()
    {
        return thePersistInfo;
    }

    public  void setPersistInfo(PersistInfo newPersistInfo)
    {
        thePersistInfo = newPersistInfo;
    }


    /**
     * Kept as a VersionReference, pointing at a specific version of the target rather than a
     * master.
     */
    VersionReference targetReference;
    public  WTReference getTargetReference()
    {
        return targetReference;
    }

    public  EffRecordable getTarget()
    {
        return targetReference == null ?
            null :
            (EffRecordable)targetReference.getObject();
    }

    /**
     * Casts the target to EffManagedVersion to build the reference, so an EffRecordable that is
     * not also an EffManagedVersion throws ClassCastException; null becomes a null reference,
     * which is vetoed.
     */
    public  void setTarget(EffRecordable target)
        throws WTPropertyVetoException, WTException
    {
        setTargetReference(target == null ? 
            null :  
            VersionReference.newVersionReference((EffManagedVersion)target));
    }

    /**
     * The cast happens after validation, so a WTReference that passes the EffRecordable check but
     * is not a VersionReference throws ClassCastException and the field stays unchanged.
     */
    public  void setTargetReference(WTReference targetReference)
        throws WTPropertyVetoException
    {
        targetReferenceValidate(targetReference);
        this.targetReference = (VersionReference)targetReference;
    }

    /**
     * Same two-step check as the context validator, here against EffRecordable: a missing
     * reference or referenced class is vetoed first, then an incompatible class.
     */
    void targetReferenceValidate(WTReference targetReference)
         throws WTPropertyVetoException
    {
        if (targetReference == null ||
            targetReference.getReferencedClass() == null)
        {
            throw new WTPropertyVetoException(
                "wt.introspection.introspectionResource",
                "22",
                new Object[] 
                {
                    new PropertyDisplayName(CLASSNAME, "targetReference")
                },
                new PropertyChangeEvent(
                    this,
                    "targetReference",
                    this.targetReference,
                    this.targetReference));
        }

        if (targetReference == null ||
            targetReference.getReferencedClass() == null ||
            !EffRecordable.class.isAssignableFrom(targetReference.getReferencedClass()))
        {
            throw new WTPropertyVetoException(
                "wt.introspection.introspectionResource",
                "35",
                new Object[]
                {
                    new PropertyDisplayName(CLASSNAME, "targetReference"),
                    "VersionReference"
                },
                new PropertyChangeEvent(
                    this,
                    "targetReference",
                    this.targetReference,
                    this.targetReference));
        }
    }


    /**
     * Optional: its validator has an empty body, so any value, including null, is accepted.
     */
    EffTypeModifier effTypeModifier;
    public EffTypeModifier getEffTypeModifier()
    {
        return this.effTypeModifier;
    }

    public void setEffTypeModifier(EffTypeModifier effTypeModifier)
        throws WTPropertyVetoException 
    {
        effTypeModifierValidate(effTypeModifier);
        this.effTypeModifier = effTypeModifier;
    }

    void effTypeModifierValidate(EffTypeModifier effTypeModifier)
         throws WTPropertyVetoException
    {}


    /**
     * Optional: a null reference passes validation, so the creation audit may be cleared.
     */
    ObjectReference creationReference;
    public  ObjectReference getCreationReference()
    {
        return creationReference;
    }

    public  EffChangeAudit getCreation()
    {
        return creationReference == null ?
            null :
            (EffChangeAudit)creationReference.getObject();
    }

    public  void setCreation(EffChangeAudit creation)
        throws WTPropertyVetoException, WTException
    {
        setCreationReference(creation == null ? 
            null :  
            ObjectReference.newObjectReference(creation));
    }

    public  void setCreationReference(ObjectReference creationReference)
        throws WTPropertyVetoException
    {
        creationReferenceValidate(creationReference);
        this.creationReference = creationReference;
    }

    /**
     * Vetoes only a reference whose class is known and not assignable to EffChangeAudit; a null
     * reference or one with no referenced class passes.
     */
    void creationReferenceValidate(ObjectReference creationReference)
         throws WTPropertyVetoException
    {

        if (creationReference != null &&
            creationReference.getReferencedClass() != null &&
            !EffChangeAudit.class.isAssignableFrom(creationReference.getReferencedClass()))
        {
            throw new WTPropertyVetoException(
                "wt.introspection.introspectionResource",
                "35",
                new Object[]
                {
                    new PropertyDisplayName(CLASSNAME, "creationReference"),
                    "ObjectReference"
                },
                new PropertyChangeEvent(
                    this,
                    "creationReference",
                    this.creationReference,
                    this.creationReference));
        }
    }


    /**
     * Optional, validated the same way as creationReference.
     */
    ObjectReference deletionReference;
    public  ObjectReference getDeletionReference()
    {
        return deletionReference;
    }

    public  EffChangeAudit getDeletion()
    {
        return deletionReference == null ?
            null :
            (EffChangeAudit)deletionReference.getObject();
    }

    public  void setDeletion(EffChangeAudit deletion)
        throws WTPropertyVetoException, WTException
    {
        setDeletionReference(deletion == null ? 
            null :  
            ObjectReference.newObjectReference(deletion));
    }

    public  void setDeletionReference(ObjectReference deletionReference)
        throws WTPropertyVetoException
    {
        deletionReferenceValidate(deletionReference);
        this.deletionReference = deletionReference;
    }

    /**
     * Same rule as creationReferenceValidate: only a known class that is not an EffChangeAudit is
     * vetoed.
     */
    void deletionReferenceValidate(ObjectReference deletionReference)
         throws WTPropertyVetoException
    {

        if (deletionReference != null &&
            deletionReference.getReferencedClass() != null &&
            !EffChangeAudit.class.isAssignableFrom(deletionReference.getReferencedClass()))
        {
            throw new WTPropertyVetoException(
                "wt.introspection.introspectionResource",
                "35",
                new Object[]
                {
                    new PropertyDisplayName(CLASSNAME, "deletionReference"),
                    "ObjectReference"
                },
                new PropertyChangeEvent(
                    this,
                    "deletionReference",
                    this.deletionReference,
                    this.deletionReference));
        }
    }


    /**
     * Starts null and is never touched by the persistent store path; only the setter and non-PDS
     * stream reads assign it.
     */
    FederatableInfo federatableInfo;
    public  FederatableInfo getFederatableInfo()
    {
        return federatableInfo;
    }

    public  void setFederatableInfo(FederatableInfo federatableInfo)
         throws WTPropertyVetoException
    {

        federatableInfoValidate(federatableInfo);
        this.federatableInfo = federatableInfo;
    }

    /**
     * Rejects null, so after a successful set the field is non-null, although a freshly built
     * object still holds null until then.
     */
    void federatableInfoValidate(FederatableInfo federatableInfo)
         throws WTPropertyVetoException
    {
        if (federatableInfo == null)
        {
            throw new WTPropertyVetoException(
                "wt.fc.fcResource",
                "22",
                new Object[] 
                {
                    new PropertyDisplayName(CLASSNAME, "federatableInfo")
                },
                new PropertyChangeEvent(
                    this, 
                    "federatableInfo", 
                    this.federatableInfo, 
                    federatableInfo));
        }
    }


    /**
     * No constraint: its validator is empty, so null and any lock value are accepted.
     */
    AdministrativeLock administrativeLock;
    public AdministrativeLock getAdministrativeLock()
    {
        return this.administrativeLock;
    }

    public void setAdministrativeLock(AdministrativeLock administrativeLock)
        throws WTPropertyVetoException 
    {
        administrativeLockValidate(administrativeLock);
        this.administrativeLock = administrativeLock;
    }

    void administrativeLockValidate(AdministrativeLock administrativeLock)
         throws WTPropertyVetoException
    {}


    /**
     * Returns the conceptual class name only; no field values appear in the text.
     */
    public String toString()
    {
        return getConceptualClassname();
    }

    public  String getConceptualClassname()
    {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo()throws WTIntrospectionException
    {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * Uses the introspected display name; if introspection throws, it falls back to
     * WTStringUtilities.tail of the class name on '.', so a display name is still returned.
     */
    public  String getType()
    {
        String result;

        try
        {
           result = getClassInfo().getDisplayName();
        }
        catch (WTIntrospectionException wte)
        {
           result = WTStringUtilities.tail(getConceptualClassname(), '.');
        }

        return result;
    }

    /**
     * Equality and hashCode both defer to PersistenceHelper, which keeps the two consistent with
     * each other for hashed collections.
     */
    public boolean equals(Object other)
    {
        return PersistenceHelper.equals(this, other);
    }

    public int hashCode()
    {
        return PersistenceHelper.hashCode(this);
    }


    /**
     * Written first by the stream writer and compared by readVersion to pick the reader; any
     * change to the stream field order needs a new value here and a matching reader.
     */
    public static final long EXTERNALIZATION_VERSION_UID =
            1609080847215461971L;
    /**
     * Field order here is the contract for readVersion1609080847215461971L: lock, creation,
     * deletion, context, modifier string, range, target, persist info, then optionally federation
     * info. Reordering either side corrupts every field that follows.
     */
    public void writeExternal(ObjectOutput output)
        throws IOException
    {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        output.writeObject(administrativeLock);
        output.writeObject(creationReference);
        output.writeObject(deletionReference);
        output.writeObject(effContextReference);
        // The modifier goes out as its string value, or null, and is turned back into an enum on
        // read.
        output.writeObject(effTypeModifier == null ? null : effTypeModifier.getStringValue());
        output.writeObject(range);
        output.writeObject(targetReference);
        output.writeObject(thePersistInfo);
        // PDS outputs skip federatableInfo; the reader checks PDSObjectInput the same way, so the
        // two must stay symmetric or the stream shifts by one object.
        if(!(output instanceof PDSObjectOutput))
        {
            output.writeObject(federatableInfo);
        }
    }

    /**
     * Reads the version marker first and hands the rest of the stream to readVersion with both
     * metadata flags false.
     */
    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        long version = input.readLong();
        readVersion((ProductLotNumberEffectivity) this, input, version, false, false);
    }

    /**
     * Writes each field under its own name; federatableInfo is not written here, and the modifier
     * is stored through toString rather than getStringValue as in the stream path.
     */
    public void writeExternal(PersistentStoreIfc store)
        throws SQLException, DatastoreException
    {
        store.writeObject("administrativeLock", administrativeLock, AdministrativeLock.class, false);
        store.writeObject("creationReference", creationReference, ObjectReference.class, true);
        store.writeObject("deletionReference", deletionReference, ObjectReference.class, true);
        store.writeObject("effContextReference", effContextReference, ObjectReference.class, true);
        store.setString("effTypeModifier", effTypeModifier == null ? null : effTypeModifier.toString());
        store.writeObject("range", range, LeftFilledStringEffRange.class, true);
        store.writeObject("targetReference", targetReference, VersionReference.class, true);
        store.writeObject("thePersistInfo", thePersistInfo, PersistInfo.class, true);
    }

    /**
     * Reads back the same names written by the store writer; each readObject call is given the
     * current field value as its second argument.
     */
    public void readExternal(PersistentRetrieveIfc store)
        throws SQLException, DatastoreException
    {
        administrativeLock = (AdministrativeLock) store.readObject("administrativeLock", administrativeLock, AdministrativeLock.class, false);
        creationReference = (ObjectReference) store.readObject("creationReference", creationReference, ObjectReference.class, true);
        deletionReference = (ObjectReference) store.readObject("deletionReference", deletionReference, ObjectReference.class, true);
        effContextReference = (ObjectReference) store.readObject("effContextReference", effContextReference, ObjectReference.class, true);
        String effTypeModifierString = store.getString("effTypeModifier");
        // A null modifier column leaves the existing field value in place instead of clearing it.
        if(effTypeModifierString!=null)
        {
            // Looks the string up first as a constrained enum for this class's effTypeModifier
            // property and falls back to the EffTypeModifier conversion only when that lookup
            // returns null.
            effTypeModifier = (EffTypeModifier) ClassInfo.getConstrainedEnum(getClass(), "effTypeModifier", effTypeModifierString);
            if(effTypeModifier==null)
                effTypeModifier = EffTypeModifier.toEffTypeModifier(effTypeModifierString);
        }
        range = (LeftFilledStringEffRange) store.readObject("range", range, LeftFilledStringEffRange.class, true);
        targetReference = (VersionReference) store.readObject("targetReference", targetReference, VersionReference.class, true);
        thePersistInfo = (PersistInfo) store.readObject("thePersistInfo", thePersistInfo, PersistInfo.class, true);
    }

    /**
     * Reads fields in exactly the order writeExternal wrote them and returns true whenever it
     * completes without an exception.
     */
    boolean readVersion1609080847215461971L(ObjectInput input, long version, boolean passedOverMetadata)
        throws IOException, ClassNotFoundException
    {
        administrativeLock = (AdministrativeLock) input.readObject();
        creationReference = (ObjectReference) input.readObject();
        deletionReference = (ObjectReference) input.readObject();
        effContextReference = (ObjectReference) input.readObject();
        String effTypeModifierString = (String) input.readObject();
        try
        {
            // Conversion goes first through EnumeratedTypeUtil; if that rejects the string with
            // WTInvalidParameterException, EffTypeModifier's own converter is tried instead.
            effTypeModifier = (EffTypeModifier) EnumeratedTypeUtil.toEnumeratedType(effTypeModifierString);
        }
        catch(WTInvalidParameterException wtinvalidparameterexception)
        {
            effTypeModifier = EffTypeModifier.toEffTypeModifier(effTypeModifierString);
        }
        range = (LeftFilledStringEffRange) input.readObject();
        targetReference = (VersionReference) input.readObject();
        thePersistInfo = (PersistInfo) input.readObject();
        // Mirrors the writer: federatableInfo is read only when the stream is not a PDS stream.
        if(!(input instanceof PDSObjectInput))
        {
            federatableInfo = (FederatableInfo) input.readObject();
        }
        return true;
    }

    /**
     * A matching version is read directly and returned without any rewrite request; any other
     * version goes to readOldVersion. Note that classChanged is what reaches the current reader's
     * passedOverMetadata parameter.
     */
    protected boolean readVersion(ProductLotNumberEffectivity theProductLotNumberEffectivity, ObjectInput staticInput, long version, boolean passedOverMetadata, boolean classChanged)
        throws IOException, ClassNotFoundException
    {
        boolean readSomeData = false;
        int loadedVersions = 1;
        if(version == EXTERNALIZATION_VERSION_UID)
        {
            readSomeData |= readVersion1609080847215461971L(staticInput, version, classChanged);
            return readSomeData;
        }
        readSomeData |= readOldVersion(staticInput, version, passedOverMetadata, classChanged);
        // Reached only when readOldVersion returns instead of throwing; for a PDS stream it asks
        // for the stored blob to be rewritten in the current format.
        if(staticInput instanceof PDSObjectInput)
        {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return readSomeData;
    }

    /**
     * Throws InvalidClassException naming both the stream's version and the local
     * EXTERNALIZATION_VERSION_UID, so reading a stream written with any other marker stops here
     * unless a subclass in this package overrides the method.
     */
    boolean readOldVersion(ObjectInput staticInput, long version, boolean passedOverMetadata, boolean classChanged)
        throws IOException, ClassNotFoundException
    {
        throw new InvalidClassException(CLASSNAME, (new StringBuilder()).append("Local class not compatible: stream classdesc externalizationVersionUID=").append(version).append(" local class externalizationVersionUID=").append(EXTERNALIZATION_VERSION_UID).toString());
    }
}
