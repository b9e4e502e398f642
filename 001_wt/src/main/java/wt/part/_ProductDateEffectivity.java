/*
 * Holds the persisted state of a dated effectivity record: the context it applies under, a
 * DateEffRange, the versioned target it governs, optional creation and deletion audits, a type
 * modifier, federation info and an administrative lock. Each reference property has an
 * object-level setter that wraps the object in a reference and then calls the reference setter.
 * The reference setter runs a package-private validator before assigning, so both paths enforce
 * the same rules. State moves by two routes: Java externalization, which writes a version UID and
 * then the fields in a fixed order that the read method must mirror, and a named-column route
 * through PersistentStoreIfc. Equality and hashing are delegated to PersistenceHelper.
 */
package wt.part;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.ObjectInput;

import wt.eff.DateEffRange;
import wt.eff.Eff;
import wt.eff.EffChangeAudit;
import wt.eff.EffContext;
import wt.eff.EffManagedVersion;
import wt.eff.EffRange;
import wt.eff.EffRecordable;
import wt.eff.EffTypeModifier;
import wt.eff.form.DateEffForm;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.PersistInfo;
import wt.fc.PersistenceHelper;
import wt.fc.WTReference;
import wt.fc.adminlock.AdministrativeLock;
import wt.introspection.PropertyDisplayName;
import wt.ufid.FederatableInfo;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionReference;

/**
 * Implements functionality required for dated effectivity on product structures.
 * 
 */

public abstract class _ProductDateEffectivity implements DateEffForm, Eff, Externalizable 
{
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.part.partResource";
    /**
     * Names the concrete ProductDateEffectivity subclass, not this abstract base; it is used by
     * toString, introspection lookups, veto messages and the InvalidClassException text.
     */
    static final String CLASSNAME = ProductDateEffectivity.class.getName();
    /**
     * ObjectReference to the application context for the effectivity.  This is
     * the larger context under which the effectivity is defined.
     **/
    ObjectReference effContextReference;
    

    /**
     * Returns the context for the effectivity.  This is the larger context
     * under which the effectivity is defined.
     * 
     * @return EffContext The effectivity context.
     * 
     **/
    public EffContext getEffContext() {
        // A null reference yields null; a referenced object that is not an EffContext fails the
        // cast with ClassCastException.
        return ( effContextReference != null ?
                 ((EffContext) effContextReference.getObject() ) : null );
    }
    

    /**
     * Returns the context reference for the effectivity.  The effectivity context 
     * is the larger context under which the effectivity is defined.
     * 
     */
    public ObjectReference getEffContextReference() {
        return effContextReference;
    }
    

    /**
     * Sets the context object for the effectivity.  The effectivity context is 
     * the larger object under which the effectivity is defined.
     * 
     */
    public void setEffContext(EffContext effContext) throws WTPropertyVetoException, WTException {
        // A non-null context that is not a WTPartMaster fails the cast with ClassCastException
        // before any validation. A null context becomes a null reference, which
        // effContextReferenceValidate vetoes, so the context cannot be cleared through this
        // setter.
        setEffContextReference(effContext == null ? 
                                (ObjectReference) null : 
                                ObjectReference.newObjectReference((WTPartMaster) effContext));
    }


    /**
     * Sets the context reference for the effectivity.  The effectivity context 
     * is the larger context under which the effectivity is defined.
     * 
     */
    public void setEffContextReference(ObjectReference effContextReference) throws WTPropertyVetoException {
        // Validation runs before assignment, so a vetoed value leaves the previous reference in
        // place.
        effContextReferenceValidate(effContextReference);
        this.effContextReference = effContextReference;
    }
    
    
    /**
     * @exception WTPropertyVetoException wt.introspection.introspectionResource
     *           22 effContextReference
     **/
    void effContextReferenceValidate(ObjectReference newvalue) throws WTPropertyVetoException {
        // The context is mandatory: a null reference, or one whose referenced class is unknown, is
        // vetoed with resource key "22".
        if ( (newvalue == null) || (newvalue.getReferencedClass() == null) ) {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", new Object[] { new PropertyDisplayName(CLASSNAME, "effContextReference") }, new PropertyChangeEvent(this, "effContextReference", effContextReference, effContextReference));
        }
        // A reference that passes the first check but points at a class not assignable to
        // EffContext is vetoed with key "35", which names ObjectReference as the expected type.
        if ( (newvalue != null) &&
             (newvalue.getReferencedClass() != null) &&
             (!EffContext.class.isAssignableFrom(newvalue.getReferencedClass()))  ) {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object[] { new PropertyDisplayName(CLASSNAME, "effContextReference"), "ObjectReference" }, new PropertyChangeEvent(this, "effContextReference", effContextReference, effContextReference));
        }
    }
    
    
    /**
     * The range of the dated effectivity.
     *
     **/
    DateEffRange range;

    /**
     * Returns the range for the effectivity.  Note that the range is of
     * type DateEffRange.
     * 
     * @return EffRange The effectivity range.
     **/
    public EffRange getRange() {
        // Returned as EffRange to satisfy the interface; the field's declared type means the value
        // is a DateEffRange or null.
        return range;
    }

    /**
     * Sets the effectivity range to the specified DateEffRange instance.
     * 
     *@param range the new value.
     *@exception WTPropertyVetoException due to range being null.
     **/
    public void setRange(EffRange range) throws WTPropertyVetoException {
        // Null is vetoed first. A non-null range of any other EffRange type then fails the cast on
        // the next line with ClassCastException, and the old range stays in place.
        rangeValidate(range);
        this.range = (DateEffRange) range;
    }
    
    void rangeValidate(EffRange newvalue) throws WTPropertyVetoException {
        if ((newvalue == null)) {
            throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] { new PropertyDisplayName(CLASSNAME, "range") }, new PropertyChangeEvent(this, "range", range, newvalue));
        }
    }
    
    /**
     * Starts as a fresh PersistInfo, so a new instance returns a non-null value from
     * getPersistInfo until setPersistInfo replaces it; setPersistInfo does no null check.
     */
    PersistInfo thePersistInfo = new PersistInfo();
    
    /**
     * The target is kept as a VersionReference; setTargetReference casts whatever WTReference it
     * receives to this type.
     */
    VersionReference targetReference;
    EffTypeModifier effTypeModifier;
    ObjectReference creationReference;
    ObjectReference deletionReference;
    FederatableInfo federatableInfo;
    AdministrativeLock administrativeLock;


    /**
     * Returns the PersistInfo for this persistent object.
     *
     **/
    public PersistInfo getPersistInfo() {
        return thePersistInfo;
    }

    /**
     * Sets the PersistInfo for this persistent object.
     *
     **/
    public void setPersistInfo(PersistInfo persistInfo) {
        thePersistInfo =  persistInfo;
    }
    
    /**
     * Returns the target of this effectivity record.
     * 
     * @return the target of the object.
     * 
     **/
    public EffRecordable getTarget() {
        // A null reference yields null; otherwise the resolved object is cast to EffRecordable.
        return ( targetReference != null ?
                 ((EffRecordable) targetReference.getObject()) : null);
    }

    public WTReference getTargetReference() {
        return (WTReference) targetReference;
    }

    /**
     * Sets the target of this effectivity record.
     *
     *@param effRecordable The target of this effectivity.
     *@exception WTPropertyVetoException If the target is null.
     */
    public void setTarget(EffRecordable effRecordable)
            throws WTPropertyVetoException, WTException {
        // A non-null target must be an EffManagedVersion or the cast throws ClassCastException. A
        // null target becomes a null reference that targetReferenceValidate vetoes, so a target is
        // mandatory.
        setTargetReference(( effRecordable == null ?
                             (VersionReference) null : 
                             VersionReference.newVersionReference((EffManagedVersion) effRecordable)));
    }

    public void setTargetReference(WTReference wTReference) throws WTPropertyVetoException {
        targetReferenceValidate(wTReference);
        // This cast runs after validation, so a WTReference that passes the checks but is not a
        // VersionReference fails here with ClassCastException.
        targetReference = (VersionReference) wTReference;
    }
    
    /**
     * @exception WTPropertyVetoException wt.introspection.introspectionResource
     *           22 targetReference
     **/
    void targetReferenceValidate(WTReference newvalue) throws WTPropertyVetoException {
        // A null reference, or one with an unknown referenced class, is vetoed with key "22".
        if ( (newvalue == null) || (newvalue.getReferencedClass() == null) ) {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", new Object[] { new PropertyDisplayName(CLASSNAME, "targetReference") }, new PropertyChangeEvent(this, "targetReference", targetReference, targetReference));
        }
        // A reference to a class not assignable to EffRecordable is vetoed with key "35", which
        // names VersionReference as the expected type.
        if ( (newvalue != null) &&
             (newvalue.getReferencedClass() != null) &&
             (!EffRecordable.class.isAssignableFrom(newvalue.getReferencedClass()))  ) {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object[] { new PropertyDisplayName(CLASSNAME, "targetReference"), "VersionReference" }, new PropertyChangeEvent(this, "targetReference", targetReference, targetReference));
        }
    }
    
    
    /**
     *Returns the effectivity type modifier.
     * 
     *@return The effectivity type modifier.
     * 
     **/
    public EffTypeModifier getEffTypeModifier() {
        return effTypeModifier;
    }

    /**
     *Sets the effectivity type modifier.
     * 
     *@param effTypeModifier the new value.
     * 
     **/
    public void setEffTypeModifier(EffTypeModifier effTypeModifier) throws WTPropertyVetoException {
        effTypeModifierValidate(effTypeModifier);
        this.effTypeModifier = effTypeModifier;
    }
    
    /**
     * Has an empty body, so any modifier is accepted, including null.
     */
    void effTypeModifierValidate(EffTypeModifier newvalue) throws WTPropertyVetoException {
    }
    
    
    /**
     * The audit for the effectivity creation.
     * 
     **/
    public EffChangeAudit getCreation() {
        // A creation audit is optional; a null reference simply yields null.
        return ( (creationReference == null) ? 
                 (EffChangeAudit) null : 
                 ((EffChangeAudit) creationReference.getObject()) );
    }

    /**
     * Returns the reference to the audit object for the effectivity creation.
     *
     **/
    public ObjectReference getCreationReference() {
        return creationReference;
    }

    /**
     * Sets the audit object associated with the effectivity creation.
     *
     *@param creation The new value.
     **/
    public void setCreation(EffChangeAudit creation)
            throws WTPropertyVetoException, WTException {
        // Unlike the context and target setters, this wraps any EffChangeAudit with no narrowing
        // cast.
        setCreationReference(creation == null
                             ? (ObjectReference) null : ObjectReference.newObjectReference(creation));
    }

    public void setCreationReference(ObjectReference creationReference) throws WTPropertyVetoException {
        creationReferenceValidate(creationReference);
        this.creationReference = creationReference;
    }
    
    /**
     * @exception WTPropertyVetoException wt.introspection.introspectionResource
     *           35 creationReference
     **/
    void creationReferenceValidate(ObjectReference newvalue) throws WTPropertyVetoException {

        // Null is allowed here. Only a non-null reference with a known class that is not
        // assignable to EffChangeAudit is vetoed, so a reference whose referenced class is unknown
        // passes.
        if ( (newvalue != null) &&
             (newvalue.getReferencedClass() != null) &&
             (!EffChangeAudit.class.isAssignableFrom(newvalue.getReferencedClass()))  ) {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object[] { new PropertyDisplayName(CLASSNAME, "creationReference"), "ObjectReference" }, new PropertyChangeEvent(this, "creationReference", creationReference, creationReference));
        }
    }
    
    
    /**
     * The audit for the effectivity deletion.
     * 
     **/
    public EffChangeAudit getDeletion() {
        // A deletion audit is optional, like the creation audit; a null reference yields null.
        return ( (deletionReference == null) ? 
                 (EffChangeAudit) null : 
                 ((EffChangeAudit) deletionReference.getObject()) );
    }

    /**
     * Returns the reference to the audit object for the effectivity deletion.
     *
     **/
    public ObjectReference getDeletionReference() {
        return deletionReference;
    }

    /**
     * Sets the audit object associated with the effectivity deletion.
     *
     *@param deletion The new value.
     *
     **/
    public void setDeletion(EffChangeAudit deletion)
            throws WTPropertyVetoException, WTException {
        setDeletionReference(deletion == null
                             ? (ObjectReference) null : ObjectReference.newObjectReference(deletion));
    }

    public void setDeletionReference(ObjectReference deletionReference) throws WTPropertyVetoException {
        deletionReferenceValidate(deletionReference);
        this.deletionReference = deletionReference;
    }
    
    /**
     * @exception WTPropertyVetoException wt.introspection.introspectionResource
     *           35 deletionReference
     **/
    void deletionReferenceValidate(ObjectReference newvalue) throws WTPropertyVetoException {

        // Applies the same rule as creationReferenceValidate: null passes, and only a known class
        // that is not an EffChangeAudit is vetoed.
        if ( (newvalue != null) &&
             (newvalue.getReferencedClass() != null) &&
             (!EffChangeAudit.class.isAssignableFrom(newvalue.getReferencedClass()))  ) {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object[] { new PropertyDisplayName(CLASSNAME, "deletionReference"), "ObjectReference" }, new PropertyChangeEvent(this, "deletionReference", deletionReference, deletionReference));
        }
    }
    
    
    /**
     * The federatableInfo for this persistent object.
     * 
     **/
    public FederatableInfo getFederatableInfo() {
        return federatableInfo;
    }

    /**
     * Sets the federatableInfo for this persistent object.
     * 
     *@param federatableInfo the new value.
     *@exception WTPropertyVetoException FederatableInfo must not be
     *           null
     * 
     **/
    public void setFederatableInfo(FederatableInfo federatableInfo) throws WTPropertyVetoException {
        federatableInfoValidate(federatableInfo);
        this.federatableInfo = federatableInfo;
    }
    
    void federatableInfoValidate(FederatableInfo newvalue) throws WTPropertyVetoException {
        // FederatableInfo is mandatory; null is vetoed with the fcResource key "22".
        if ((newvalue == null)) {
            throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] { new PropertyDisplayName(CLASSNAME, "federatableInfo") }, new PropertyChangeEvent(this, "federatableInfo", federatableInfo, newvalue));
        }
    }
    
    
    
    /**
     * Returns the administrative lock.
     *
     * @return the value of administrativeLock
     * 
     **/
    public AdministrativeLock getAdministrativeLock() {
        return administrativeLock;
    }

    /**
     * Sets a value to administrativeLock
     *
     *@param administrativeLock the new value.
     * 
     **/
    public void setAdministrativeLock(AdministrativeLock administrativeLock) throws WTPropertyVetoException {
        administrativeLockValidate(administrativeLock);
        this.administrativeLock = administrativeLock;
    }
    
    /**
     * Has an empty body, so any lock value is accepted, including null.
     */
    void administrativeLockValidate(AdministrativeLock newvalue) throws WTPropertyVetoException {
    }
    
    
    
    public String toString() {
        // Reports the conceptual class name rather than field values, e.g.
        // "wt.part.ProductDateEffectivity".
        return( getConceptualClassname() );
    }


    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public wt.introspection.ClassInfo getClassInfo()
            throws wt.introspection.WTIntrospectionException {
         return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
    }
    public String getType()
    {
        try
        {
            // Prefers the display name from introspection metadata.
            return getClassInfo().getDisplayName();
        }

        catch (wt.introspection.WTIntrospectionException e)
        {
            // If introspection fails, falls back to the last dot-separated segment, e.g.
            // "wt.part.ProductDateEffectivity" becomes "ProductDateEffectivity".
            return wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
        }

    }



    public boolean equals(Object another)
    {
        // Identity is decided by PersistenceHelper, not by comparing range, target or context, and
        // hashCode uses the same helper to keep the two consistent.
        return PersistenceHelper.equals(this, another);
    }



    public int hashCode()
    {
        return PersistenceHelper.hashCode(this);
    }

    /**
     * readVersion compares the stream's leading long to this value to choose a reader; a stream
     * carrying any other value is sent to readOldVersion.
     */
    public static final long EXTERNALIZATION_VERSION_UID = -4609886018810502633L;



    public void writeExternal(java.io.ObjectOutput output)
            throws java.io.IOException {
        // The UID goes first so that readExternal can take it with readLong before any objects are
        // read.
        output.writeLong(EXTERNALIZATION_VERSION_UID);


        // This order is the stream layout. readVersion_4609886018810502633L reads the same objects
        // in the same order, so reordering either side misaligns every later field.
        output.writeObject(administrativeLock);
        output.writeObject(creationReference);
        output.writeObject(deletionReference);
        output.writeObject(effContextReference);
        // The modifier is written as its string value rather than as an object, and a null
        // modifier is written as a null String; the reader rebuilds it from the string.
        output.writeObject(effTypeModifier == null ? (String) null : effTypeModifier.getStringValue());
        output.writeObject(range);
        output.writeObject(targetReference);
        output.writeObject(thePersistInfo);
        // FederatableInfo is written only to non-PDS streams. The reader applies the matching
        // PDSObjectInput test, so writer and reader must be of the same kind.
        if (!( output instanceof wt.pds.PDSObjectOutput ))
        {
            output.writeObject(federatableInfo);
        }
    }



    public void readExternal(java.io.ObjectInput input)
            throws java.io.IOException, ClassNotFoundException {

        // The leading long is the writer's EXTERNALIZATION_VERSION_UID, and it selects the field
        // layout in readVersion.
        long readUID = input.readLong();
        readVersion((ProductDateEffectivity) this, input, readUID, false, false);
    }


/**
 * Generic interface implementation method is to provide blob implementation for externalization
**/

    public void writeExternal(wt.pds.PersistentStoreIfc pStore) throws java.sql.SQLException, wt.pom.DatastoreException {

        // The store route writes named entries, so their order does not matter as it does in the
        // stream, and federatableInfo is not written on this route.
        pStore.writeObject("administrativeLock", administrativeLock, wt.fc.adminlock.AdministrativeLock.class, false);

        pStore.writeObject("creationReference", creationReference, wt.fc.ObjectReference.class, true);

        pStore.writeObject("deletionReference", deletionReference, wt.fc.ObjectReference.class, true);

        pStore.writeObject("effContextReference", effContextReference, wt.fc.ObjectReference.class, true);

        // This route stores the modifier via toString(), whereas the stream route uses
        // getStringValue().
        pStore.setString("effTypeModifier", effTypeModifier == null ? (String) null : effTypeModifier.toString());

        pStore.writeObject("range", range, wt.eff.DateEffRange.class, true);

        pStore.writeObject("targetReference", targetReference, wt.vc.VersionReference.class, true);

        pStore.writeObject("thePersistInfo", thePersistInfo, wt.fc.PersistInfo.class, true);
    }

/**
 * The converse of the function above.
**/

    public void readExternal(wt.pds.PersistentRetrieveIfc pStore) throws java.sql.SQLException, wt.pom.DatastoreException {

            administrativeLock = (wt.fc.adminlock.AdministrativeLock) pStore.readObject("administrativeLock", administrativeLock, wt.fc.adminlock.AdministrativeLock.class, false);

            creationReference = (wt.fc.ObjectReference) pStore.readObject("creationReference", creationReference, wt.fc.ObjectReference.class, true);

            deletionReference = (wt.fc.ObjectReference) pStore.readObject("deletionReference", deletionReference, wt.fc.ObjectReference.class, true);

            effContextReference = (wt.fc.ObjectReference) pStore.readObject("effContextReference", effContextReference, wt.fc.ObjectReference.class, true);

            // A null entry leaves effTypeModifier unchanged.
            String effTypeModifier_Str = pStore.getString("effTypeModifier");
            if (effTypeModifier_Str != null)
            {
                // The string is first resolved as a constrained enum of this class's
                // effTypeModifier property; when that yields null,
                // EffTypeModifier.toEffTypeModifier is tried.
                effTypeModifier = (wt.eff.EffTypeModifier) wt.introspection.ClassInfo.getConstrainedEnum(getClass(), "effTypeModifier", effTypeModifier_Str);
                if (effTypeModifier == null)
                    effTypeModifier = wt.eff.EffTypeModifier.toEffTypeModifier(effTypeModifier_Str);
            }
            range = (DateEffRange) pStore.readObject("range", range, wt.eff.DateEffRange.class, true);

            targetReference = (wt.vc.VersionReference) pStore.readObject("targetReference", targetReference, wt.vc.VersionReference.class, true);

            thePersistInfo = (wt.fc.PersistInfo) pStore.readObject("thePersistInfo", thePersistInfo, wt.fc.PersistInfo.class, true);

    }


    boolean readVersion_4609886018810502633L(ObjectInput input, long serialVersionUID, boolean skipped)
            throws java.io.IOException, ClassNotFoundException {

        // Reads the objects in exactly the order writeExternal wrote them.
        administrativeLock = (AdministrativeLock) input.readObject();
        creationReference = (ObjectReference) input.readObject();
        deletionReference = (ObjectReference) input.readObject();
        effContextReference = (ObjectReference) input.readObject();
        String tempStringValue = (String) input.readObject();
        try
        {
            // The string is first resolved by EnumeratedTypeUtil; a WTInvalidParameterException
            // makes it fall back to EffTypeModifier.toEffTypeModifier.
            effTypeModifier = (EffTypeModifier) wt.fc.EnumeratedTypeUtil.toEnumeratedType(tempStringValue);
        }
        catch (wt.util.WTInvalidParameterException e)
        {
             effTypeModifier = EffTypeModifier.toEffTypeModifier(tempStringValue);
        }
        range = (DateEffRange) input.readObject();
        targetReference = (VersionReference) input.readObject();
        thePersistInfo = (PersistInfo) input.readObject();
        // Mirrors the writer: federatableInfo is present only in non-PDS streams.
        if (!( input instanceof wt.pds.PDSObjectInput ))
        {
            federatableInfo = (FederatableInfo) input.readObject();
        }
        return true;
    }


    protected boolean readVersion(ProductDateEffectivity classtoberead, ObjectInput input, long serialVersionUID, boolean useNative, boolean skipped)
            throws java.io.IOException, ClassNotFoundException {
        // Only an exact UID match reads with the current layout.
        if (serialVersionUID == EXTERNALIZATION_VERSION_UID) {
            return readVersion_4609886018810502633L(input, serialVersionUID, skipped);
        }
        // read version failed to find match
        boolean parentResult = readOldVersion(input, serialVersionUID, useNative, skipped);
                if (input instanceof wt.pds.PDSObjectInput) {
                    EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
                }
       return parentResult;
    }


    boolean readOldVersion(ObjectInput input, long serialVersionUID, boolean useNative, boolean skipped)
            throws java.io.IOException, ClassNotFoundException {

        // Any UID other than the current one ends here, and the read fails with
        // InvalidClassException reporting both values, e.g. a stream UID of 1 against the local
        // -4609886018810502633.
        throw new java.io.InvalidClassException(CLASSNAME, "Local class not compatible:" +
                                                " stream classdesc externalizationVersionUID=" + serialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);

    }

}
