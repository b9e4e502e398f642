/*
 * Holds the state of a serial-number effectivity: references to its context, target, and creation
 * and deletion change audits, plus a range, a type modifier, federation info, an administrative
 * lock and persistence info. Each attribute setter first passes the value to a package-private
 * validate method, which throws WTPropertyVetoException on a null or wrongly typed value before
 * anything is assigned. State travels two ways: as a stream headed by EXTERNALIZATION_VERSION_UID
 * and read back in the same field order, or as named columns through PersistentStoreIfc and
 * PersistentRetrieveIfc. Equality and hashing come from PersistenceHelper rather than from the
 * fields.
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
import wt.eff.form.SerialEffForm;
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
 * Abstract; the stream readExternal casts this to ProductSerialNumberEffectivity, so only
 * instances of that type can be restored from a stream.
 */
public abstract class _ProductSerialNumberEffectivity implements SerialEffForm
, Eff, Externalizable
{
  /**
   * Stays at 1; field-layout compatibility is checked separately against
   * EXTERNALIZATION_VERSION_UID when reading.
   */
  static final long serialVersionUID = 1L;
  static final String RESOURCE = "wt.part.partResource";
  /**
   * Serves as the conceptual class name, as the owner name in every veto's PropertyDisplayName,
   * and in the InvalidClassException message.
   */
  static final String CLASSNAME = ProductSerialNumberEffectivity.class.getName();

  // -------------------------------------------------------------------------
  // Attribute: effContext
  // -------------------------------------------------------------------------

  ObjectReference effContextReference;


  /**
   * Returns the effectivity context the effectivity is associated to.
   * @return The effectivity context.
   *
   **/
  public EffContext getEffContext() {
    // Resolves the reference on each call; a null reference yields null instead of an exception.
    return effContextReference != null ? (EffContext)effContextReference.getObject() : null;
  }

  /**
   * Gets the object reference to the effectivity context.
   * @return The effectivity context reference.
   *
   **/
  public ObjectReference getEffContextReference() {
    return effContextReference;
  }
  public void setEffContext(EffContext newEffContext)
     throws WTPropertyVetoException, WTException {
    // The context is cast to WTPartMaster before the reference is built, so any other EffContext
    // throws ClassCastException here; passing null reaches the setter with null and is vetoed.
    setEffContextReference(newEffContext == null ? null : ObjectReference.newObjectReference ((WTPartMaster)newEffContext));
  }
  /**
   * Sets the reference to the effectivity context this effectivity applies to.
   * @param newEffContextReference must not be null and must reference an effectivity context.
   * @throws WTPropertyVetoException
   *
   **/
  public void setEffContextReference (ObjectReference newEffContextReference)
     throws WTPropertyVetoException {
    // Validation runs before assignment, so a vetoed value leaves the old reference in place.
    effContextReferenceValidate(newEffContextReference);
    this.effContextReference = newEffContextReference;
  }
  void effContextReferenceValidate(ObjectReference newEffContextReference)
     throws WTPropertyVetoException {
    // Rejects a missing reference or one whose referenced class is unknown, using message key 22;
    // the event carries the current value as both old and new value.
    if (newEffContextReference == null || newEffContextReference.getReferencedClass() == null)
          throw new WTPropertyVetoException(
            "wt.introspection.introspectionResource", "22",
            new Object[] { new PropertyDisplayName(CLASSNAME, "effContextReference") },
            new PropertyChangeEvent(this, "effContextReference", effContextReference, effContextReference)
          );
    // Only reached with a known referenced class; rejects classes not assignable to EffContext,
    // using message key 35.
    if (newEffContextReference != null && newEffContextReference.getReferencedClass() != null && !EffContext.class.isAssignableFrom(newEffContextReference.getReferencedClass()))
          throw new WTPropertyVetoException(
            "wt.introspection.introspectionResource", "35",
            new Object[] { new PropertyDisplayName(CLASSNAME, "effContextReference"), 
                          "ObjectReference"},
            new PropertyChangeEvent(this, "effContextReference", effContextReference, effContextReference)
          );
  }


  // -------------------------------------------------------------------------
  // Attribute: range
  // -------------------------------------------------------------------------
  LeftFilledStringEffRange range;



  /**
   * Range of the effectivity, never null.
   * @return the effectivity range.
   *
   **/
  public EffRange getRange() {
    // Null until setRange or a read fills it; setRange refuses null.
    return range;
  }

  /**
   * Sets the range of the effectivity.
   * @param newRange must not be null.
   * @throws WTPropertyVetoException
   *
   **/
  public void setRange(EffRange newRange)
     throws WTPropertyVetoException {
    rangeValidate(newRange);
    // The validator only checks for null, so a range of another EffRange type passes it but fails
    // this cast with ClassCastException, leaving the field unchanged.
    this.range = (LeftFilledStringEffRange) newRange;
  }
  void rangeValidate(EffRange newRange)
     throws WTPropertyVetoException {
    // Unlike the reference checks, this uses the fc resource and reports both the current and the
    // proposed range in the event.
    if (newRange == null)
        throw new WTPropertyVetoException("wt.fc.fcResource",
                            "22",
                            new Object[] { new PropertyDisplayName(CLASSNAME, "range") },
                            new PropertyChangeEvent(this, "range", range, newRange));
  }

  // -------------------------------------------------------------------------
  // implementation of retrieval interface field #1:
  // -------------------------------------------------------------------------
  PersistInfo thePersistInfo = new PersistInfo();

  @Override
  public PersistInfo getPersistInfo() {
    return thePersistInfo;
  }

  @Override
  public void setPersistInfo(PersistInfo persistInfo) {
    // No validation here, so null is accepted.
    thePersistInfo = persistInfo;
  }

  // -------------------------------------------------------------------------
  // implementation of retrieval interface field #2:
  // -------------------------------------------------------------------------
  VersionReference targetReference;

  /**
   * Retrieves the target of the effectivity.
   *
   **/
  public EffRecordable getTarget() {
    // Resolves the version reference to its object; null when no target is set.
    return targetReference != null ? (EffRecordable)targetReference.getObject() : null;
  }


  /**
   * Retrieves the version reference to the target of the effectivity.
   *
   **/
  public WTReference getTargetReference() {
    return targetReference;
  }
  public void setTarget(EffRecordable newTarget)
     throws WTPropertyVetoException, WTException {
    // newTarget must also be an EffManagedVersion, or the cast throws ClassCastException before
    // any reference is built; null is passed on and vetoed.
    setTargetReference(newTarget == null ? null : VersionReference.newVersionReference(
      (EffManagedVersion)(Object)newTarget));
  }

  /**
   * Sets the version reference to the target of the effectivity.
   * @param newTargetReference a version reference to an EffRecordable; must not be null.
   * @throws WTPropertyVetoException
   *
   **/
  public void setTargetReference(WTReference newTargetReference)
     throws WTPropertyVetoException {
    targetReferenceValidate(newTargetReference);
    // Any WTReference whose referenced class is an EffRecordable passes validation, but only a
    // VersionReference survives this cast.
    this.targetReference = (VersionReference) newTargetReference;
  }
  void targetReferenceValidate(WTReference newTargetReference)
     throws WTPropertyVetoException {
    // Same two-step check as the context reference: a null reference or unknown class gets key 22,
    // a class that is not an EffRecordable gets key 35.
    if (newTargetReference == null || newTargetReference.getReferencedClass() == null)
          throw new WTPropertyVetoException(
            "wt.introspection.introspectionResource", "22",
            new Object[] { new PropertyDisplayName(CLASSNAME, "targetReference") },
            new PropertyChangeEvent(this, "targetReference", targetReference, targetReference)
          );
    if (newTargetReference != null && newTargetReference.getReferencedClass() != null && !EffRecordable.class.isAssignableFrom(newTargetReference.getReferencedClass()))
          throw new WTPropertyVetoException(
            "wt.introspection.introspectionResource", "35",
            new Object[] { new PropertyDisplayName(CLASSNAME, "targetReference"), 
                          "VersionReference"},
            new PropertyChangeEvent(this, "targetReference", targetReference, targetReference)
          );
  }


  // -------------------------------------------------------------------------
  // Attribute: effTypeModifier
  // -------------------------------------------------------------------------

   EffTypeModifier effTypeModifier;

  /**
   * The type of modifier used for this effectivity definition.
   * @return Effectivity type
   *
   **/
  public EffTypeModifier getEffTypeModifier() {
    return effTypeModifier;
 }
  /**
   * Sets the effectivity type modifier value.
   * @param newEffTypeModifier new value for the effectivity type modifier.
   * @throws WTPropertyVetoException
   *
   **/
  public void setEffTypeModifier(EffTypeModifier newEffTypeModifier)
     throws WTPropertyVetoException {
    // The validator has an empty body, so any value, null included, is stored.
    effTypeModifierValidate(newEffTypeModifier);
    this.effTypeModifier = newEffTypeModifier;
 }
  @SuppressWarnings(value = { "unused" })
  void effTypeModifierValidate(EffTypeModifier newEffTypeModifier)
      throws WTPropertyVetoException {
 }

  // -------------------------------------------------------------------------
  // Attribute: creation
  // -------------------------------------------------------------------------

  ObjectReference creationReference;


  /**
   * Returns the change audit recorded at the creation of the effectivity.
   *
   **/
  public EffChangeAudit getCreation() {
    // Null when no creation audit is referenced.
    return creationReference != null ? (EffChangeAudit)creationReference.getObject() : null;
  }

  /**
   * Retrieves the reference to the change audit recorded at the creation of the effectivity.
   *
   **/
  public ObjectReference getCreationReference() {
    return creationReference;
  }
  public void setCreation(EffChangeAudit newCreation)
     throws WTPropertyVetoException, WTException {
    // Null clears the reference, which this attribute permits.
    setCreationReference(newCreation == null ? null : ObjectReference.newObjectReference(newCreation));
  }
  /**
   * Sets the reference to the change audit recorded at the creation of the effectivity.
   * @throws WTPropertyVetoException
   *
   **/
  public void setCreationReference(ObjectReference newCreationReference)
     throws WTPropertyVetoException {
    creationReferenceValidate(newCreationReference);
    this.creationReference = newCreationReference;
  }
  void creationReferenceValidate(ObjectReference newCreationReference)
     throws WTPropertyVetoException {
    // Null is allowed here, and so is a reference with an unknown class; only a known class that
    // is not an EffChangeAudit is vetoed.
    if (newCreationReference != null && newCreationReference.getReferencedClass() != null && !EffChangeAudit.class.isAssignableFrom(newCreationReference.getReferencedClass()))
          throw new WTPropertyVetoException(
            "wt.introspection.introspectionResource", "35",
            new Object[] { new PropertyDisplayName(CLASSNAME, "creationReference"), 
                          "ObjectReference"},
            new PropertyChangeEvent(this, "creationReference", creationReference, creationReference)
          );
  }


  // -------------------------------------------------------------------------
  // Attribute: deletion
  // -------------------------------------------------------------------------

  ObjectReference deletionReference;


  /**
   * Returns the change audit recorded at the deletion of the effectivity.
   * @return the deletion change audit
   *
   **/
  public EffChangeAudit getDeletion() {
    // Null when no deletion audit is referenced.
    return deletionReference != null ? (EffChangeAudit)deletionReference.getObject() : null;
  }

  /**
   * Retrieves the reference to the change audit recorded at the deletion of the effectivity.
   *
   **/
  public ObjectReference getDeletionReference() {
    return deletionReference;
  }
  public void setDeletion(EffChangeAudit newDeletion)
     throws WTPropertyVetoException, WTException {
    // Null clears the reference; the validator lets it through.
    setDeletionReference(newDeletion == null ? null : ObjectReference.newObjectReference(newDeletion));
  }
  /**
   * Sets the reference to the change audit recorded at the deletion of the effectivity.
   * @param newDeletionReference reference to the deletion change audit
   * @throws WTPropertyVetoException
   *
   **/
  public void setDeletionReference (ObjectReference newDeletionReference)
     throws WTPropertyVetoException {
    deletionReferenceValidate(newDeletionReference);
    this.deletionReference = newDeletionReference;
  }
  void deletionReferenceValidate(ObjectReference newDeletionReference)
     throws WTPropertyVetoException {
    // Same rule as for creation: only a known referenced class outside EffChangeAudit is rejected.
    if (newDeletionReference != null && newDeletionReference.getReferencedClass() != null && !EffChangeAudit.class.isAssignableFrom(newDeletionReference.getReferencedClass()))
          throw new WTPropertyVetoException(
            "wt.introspection.introspectionResource", "35",
            new Object[] { new PropertyDisplayName(CLASSNAME, "deletionReference"), 
                          "ObjectReference"},
            new PropertyChangeEvent(this, "deletionReference", deletionReference, deletionReference)
          );
  }


   // -------------------------------------------------------------------------
   // Attribute: federatableInfo
   // -------------------------------------------------------------------------

   FederatableInfo federatableInfo;

   /**
    * Federatable information of this object; never null once set.
    * @return federatableInfo.
    *
    **/
   public FederatableInfo getFederatableInfo() {
     // Null until set; the setter refuses null, but the stream read can also assign it.
     return federatableInfo;
   }

  /**
   * Sets the federatable information.
   * @param newFederatableInfo federatableInfo, must not be null.
   * @throws WTPropertyVetoException
   *
   **/
   public void setFederatableInfo(FederatableInfo newFederatableInfo)
       throws WTPropertyVetoException {
     federatableInfoValidate(newFederatableInfo);
     this.federatableInfo = newFederatableInfo;
   }

   void federatableInfoValidate(FederatableInfo newFederatableInfo)
         throws WTPropertyVetoException {
     // Null is refused; the event reports the current and the proposed value.
     if (newFederatableInfo == null)
       throw new WTPropertyVetoException("wt.fc.fcResource",
                                                 "22",
                                                 new Object[] { new PropertyDisplayName(CLASSNAME, "federatableInfo") },
                                                 new PropertyChangeEvent(this, "federatableInfo", federatableInfo, newFederatableInfo));
   }

   // -------------------------------------------------------------------------
   // Attribute: administrativeLock
   // -------------------------------------------------------------------------

   AdministrativeLock administrativeLock;


   /**
    * Returns the administrative lock on this object.
    * @return the administrative lock.
    *
    **/
   public AdministrativeLock getAdministrativeLock() {
     return administrativeLock;
 }
   /**
    * Sets the administrative lock value.
    * @param newAdministrativeLock new value for the administrative lock.
    * @throws WTPropertyVetoException
    *
    **/
   public void setAdministrativeLock(AdministrativeLock newAdministrativeLock)
      throws WTPropertyVetoException {
     // The validator below has an empty body, so any lock value, null included, is accepted.
     administrativeLockValidate(newAdministrativeLock);
     this.administrativeLock = newAdministrativeLock;
 }
   void administrativeLockValidate(AdministrativeLock newAdministrativeLock)
       throws WTPropertyVetoException {
 }


   // -------------------------------------------------------------------------
   // standard methods for every class
   // -------------------------------------------------------------------------
   @Override
   public String toString() {
  // Returns the class name, not identifying data for the instance.
  return getConceptualClassname();
  }

   @Override
   public String getConceptualClassname() {
  return CLASSNAME;
  }

   @Override
   public ClassInfo getClassInfo()
     throws WTIntrospectionException {
  // Looks up introspection data by the conceptual class name, not by getClass().
  return WTIntrospector.getClassInfo(getConceptualClassname());
  }

   /**
    * Falls back to the text after the last dot when introspection fails, for example
    * wt.part.ProductSerialNumberEffectivity gives ProductSerialNumberEffectivity.
    */
   public String getType() {
     try {
          return getClassInfo().getDisplayName();
     }
     catch (WTIntrospectionException e) {
          return WTStringUtilities.tail(getConceptualClassname(), '.');
     }
  }

   @Override
   public boolean equals(Object t) {
     // Equality is decided by PersistenceHelper, and hashCode uses the same helper so the two stay
     // consistent.
     return PersistenceHelper.equals(this, t);
  }

   @Override
   public int hashCode() {
     return PersistenceHelper.hashCode(this);
  }

   /**
    * Written first by the stream writer and compared by readVersion; a stream carrying any other
    * value goes to readOldVersion.
    */
   public static final long EXTERNALIZATION_VERSION_UID = 1609080847215461971L;

   /* custom save */
   @Override
   public void writeExternal(ObjectOutput output)
                                                  throws IOException {
    // The writes below must stay in the same order as the reads in
    // readVersion1609080847215461971L.
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    output.writeObject(administrativeLock);
    output.writeObject(creationReference);
    output.writeObject(deletionReference);
    output.writeObject(effContextReference);
    // The modifier is written as its string value, and the reader turns it back into an
    // EffTypeModifier.
    output.writeObject(effTypeModifier == null ? null : effTypeModifier.getStringValue());
    output.writeObject(range);
    output.writeObject(targetReference);
    output.writeObject(thePersistInfo);
    // federatableInfo is written only to non-PDS streams; the reader skips it under the matching
    // PDSObjectInput check.
    if ( !(output instanceof PDSObjectOutput)) {
        output.writeObject(federatableInfo);
    }
  }

   /* custom restore */
   @Override
   public void readExternal(ObjectInput input)
         throws IOException, ClassNotFoundException {
  long readExternalizationVersion = input.readLong();
    // Passes false for both header and reading flags; the version read just before picks the read
    // routine.
    readVersion((ProductSerialNumberEffectivity) this, input, readExternalizationVersion, false, false);
  }

   @Override
   public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
    // Named-column form: federatableInfo is not stored on this path, and the modifier is stored
    // through toString() rather than getStringValue().
    output.writeObject("administrativeLock", administrativeLock, AdministrativeLock.class, false);
    output.writeObject("creationReference", creationReference, ObjectReference.class, true);
    output.writeObject("deletionReference", deletionReference, ObjectReference.class, true);
    output.writeObject("effContextReference", effContextReference, ObjectReference.class, true);
    output.setString("effTypeModifier", (effTypeModifier == null ? null : effTypeModifier.toString()));
    output.writeObject("range", range, LeftFilledStringEffRange.class, true);
    output.writeObject("targetReference", targetReference, VersionReference.class, true);
    output.writeObject("thePersistInfo", thePersistInfo, PersistInfo.class, true);
  }

   @Override
   public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
  EffTypeModifier tmpEffTypeModifier;
    // Each readObject gets the current value along with the column name, type and the same flag
    // used when writing.
    administrativeLock = (AdministrativeLock) input.readObject("administrativeLock", administrativeLock, AdministrativeLock.class, false);
    creationReference = (ObjectReference) input.readObject("creationReference", creationReference, ObjectReference.class, true);
    deletionReference = (ObjectReference) input.readObject("deletionReference", deletionReference, ObjectReference.class, true);
    effContextReference = (ObjectReference) input.readObject("effContextReference", effContextReference, ObjectReference.class, true);
    // Attribute effTypeModifier is Enumerated
    String tmpEffTypeModifier_ = (String)input.getString("effTypeModifier");
    // A null column leaves effTypeModifier as it was.
    if (tmpEffTypeModifier_ != null) {
        // Tries the constrained enumeration for this runtime class first, and falls back to the
        // general EffTypeModifier lookup if that gives null.
        tmpEffTypeModifier = (EffTypeModifier) ClassInfo.getConstrainedEnum(getClass(), "effTypeModifier", tmpEffTypeModifier_);
        if (tmpEffTypeModifier == null) {
            tmpEffTypeModifier = EffTypeModifier.toEffTypeModifier( tmpEffTypeModifier_);
        }
        effTypeModifier = tmpEffTypeModifier;
    }
    range = (LeftFilledStringEffRange) input.readObject("range", range, LeftFilledStringEffRange.class, true);
    targetReference = (VersionReference) input.readObject("targetReference", targetReference, VersionReference.class, true);
    thePersistInfo = (PersistInfo) input.readObject("thePersistInfo", thePersistInfo, PersistInfo.class, true);
  }

   // custom method
    boolean readVersion1609080847215461971L(ObjectInput input, long readExternalizationVersion, boolean externalizableInUse)
       throws IOException, ClassNotFoundException {
  Object tmpEffTypeModifier;
  // Reads fields in exactly the order writeExternal wrote them; any change to one side must be
  // mirrored on the other.
  administrativeLock = (AdministrativeLock) input.readObject();
    creationReference = (ObjectReference) input.readObject();
    deletionReference = (ObjectReference) input.readObject();
    effContextReference = (ObjectReference) input.readObject();
    //Enumerated Attribute effTypeModifier
    String fixVersionEffTypeModifier =  (String) input.readObject();
    try {
        // Converts the stored string back to an enumerated value; if EnumeratedTypeUtil rejects it
        // with WTInvalidParameterException, EffTypeModifier.toEffTypeModifier is tried instead.
        tmpEffTypeModifier = EnumeratedTypeUtil.toEnumeratedType(fixVersionEffTypeModifier);
        effTypeModifier = (EffTypeModifier) tmpEffTypeModifier;
    } catch (WTInvalidParameterException e) {
        effTypeModifier = EffTypeModifier.toEffTypeModifier( fixVersionEffTypeModifier);
    }
    range = (LeftFilledStringEffRange) input.readObject();
    targetReference = (VersionReference) input.readObject();
    thePersistInfo = (PersistInfo) input.readObject();
    // Matches the writer, which leaves federatableInfo out of PDS streams.
    if ( !(input instanceof PDSObjectInput)) {
               federatableInfo = (FederatableInfo) input.readObject();
           }
      return true;
  }

   protected boolean readVersion(ProductSerialNumberEffectivity thisObject, ObjectInput input, long readExternalizationVersion, boolean expectingConcreteExternalizableHeader, boolean isReading)
       throws IOException, ClassNotFoundException {
  int checkPointOffset = 1;

      // Current stream version: fields are read directly by the matching routine.
      if( readExternalizationVersion == EXTERNALIZATION_VERSION_UID ) {
     return readVersion1609080847215461971L(input, readExternalizationVersion, isReading);
   }
   else {
      // unknown stream version: delegate, and have blobbed objects rewritten in the current format
      boolean ret = readOldVersion( input, readExternalizationVersion, expectingConcreteExternalizableHeader, isReading );
              // Reached only if readOldVersion returns normally; for PDS input it then asks for
              // the stored object to be rewritten in the current format.
              if (input instanceof PDSObjectInput) {
          EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      }
      return ret;
  }
 }

   boolean readOldVersion(ObjectInput input, long readExternalizationVersion, boolean expectingConcreteExternalizableHeader, boolean isReading) 
       throws IOException, ClassNotFoundException 
 {
    // Always throws here, naming both versions, for example a stream version of 5 reports 5
    // against 1609080847215461971.
    throw new InvalidClassException( CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="+readExternalizationVersion+
                     " local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID);
  }

}
