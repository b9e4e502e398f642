/*
 * Holds the state of a serial-number effectivity as an abstract base: references to a context
 * master, a target version, and creation and deletion audits, plus a left-filled string range, an
 * optional type modifier, and persistence, federation and lock data. Each setter calls a
 * package-private validate method first and assigns only if that method throws nothing. State
 * leaves and returns in two ways. Java externalization writes a version UID and then the fields in
 * a fixed order, and readExternal dispatches on that UID. The persistent-store pair writes and
 * reads named columns and leaves out federatableInfo.
 */
package wt.part;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.InvalidClassException;
import java.sql.SQLException;

import wt.eff.Eff;
import wt.eff.EffChangeAudit;
import wt.eff.EffContext;
import wt.eff.EffManagedVersion;
import wt.eff.EffRange;
import wt.eff.EffRecordable;
import wt.eff.EffTypeModifier;
import wt.eff.LeftFilledStringEffRange;
import wt.eff.form.MSNEffForm;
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

public abstract class _ProductMSNEffectivity
  implements MSNEffForm, Eff, Externalizable
{
  /**
   * Stays at 1; readVersion checks layout compatibility against EXTERNALIZATION_VERSION_UID, which
   * writeExternal puts at the head of the stream.
   */
  static final long serialVersionUID = 1;

  static final String RESOURCE = "wt.part.partResource";

  /**
   * Holds the name of the concrete subclass ProductMSNEffectivity, so veto messages,
   * introspection, toString and getType all report that class rather than this base.
   */
  static final String CLASSNAME = ProductMSNEffectivity.class.getName();


  /**
   * EffContext represents WTPartMaster referenced by this MSNEff
   **/
  ObjectReference effContextReference;

  /**
   * Resolves the referenced object on each call and casts it to EffContext; returns null only when
   * no reference is set.
   */
  public EffContext getEffContext() { return effContextReference != null ? (EffContext) effContextReference.getObject() : null; }
  public ObjectReference getEffContextReference() { return effContextReference; }
  /**
   * Casts the context to WTPartMaster before wrapping it, so any other EffContext type fails with
   * ClassCastException before validation. A null argument becomes a null reference, which the
   * validator then vetoes.
   */
  public void setEffContext(EffContext _effContext) throws WTPropertyVetoException, WTException { setEffContextReference(_effContext == null ? null   : ObjectReference.newObjectReference((WTPartMaster)_effContext)); }
  /**
   *
   * @param _effContextReference
   * @see EffContext
  **/
  public void setEffContextReference(ObjectReference _effContextReference) throws WTPropertyVetoException 
  {
    // Validation runs before the assignment, so a vetoed value leaves the current reference
    // unchanged.
    effContextReferenceValidate(_effContextReference);
    this.effContextReference = _effContextReference;
  }

  // Rejects a null reference, one without a referenced class, or one not pointing to an EffContext.
  void effContextReferenceValidate(ObjectReference _effContextReference) throws WTPropertyVetoException 
  {
    // A null reference is refused here, so once the context is set it cannot be cleared through
    // this setter.
    if (_effContextReference == null || _effContextReference.getReferencedClass() == null)
      throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", new Object[] { new PropertyDisplayName(CLASSNAME, "effContextReference") }, new PropertyChangeEvent(this, "effContextReference", effContextReference, effContextReference));
    // Reaching this test the reference is non-null and has a class, so only the assignability
    // check decides; a reference to anything not implementing EffContext is vetoed.
    if (_effContextReference != null && _effContextReference.getReferencedClass() != null && !EffContext.class.isAssignableFrom((_effContextReference).getReferencedClass()))
      throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object[] { new PropertyDisplayName(CLASSNAME, "effContextReference"), "ObjectReference" }, new PropertyChangeEvent(this, "effContextReference", effContextReference, effContextReference));
  }

  /**
   *
   * @serial string range for this msn eff.
  **/
  LeftFilledStringEffRange range;

  /**
   * Returns the stored LeftFilledStringEffRange typed as the EffRange interface.
   */
  public EffRange getRange() { return range; }
  /**
   * setRange for MSN Eff.
   * @param _range
  **/
  public void setRange(EffRange _range) throws WTPropertyVetoException 
  {
    rangeValidate(_range);
    // The cast means only LeftFilledStringEffRange can be stored. Any other non-null EffRange
    // passes rangeValidate but then throws ClassCastException, and the old range stays.
    this.range = (LeftFilledStringEffRange)_range;
  }

  /**
   * rangeValidate for MSN Eff.
   * @param _range
  **/
  void rangeValidate(EffRange _range) throws WTPropertyVetoException 
  {
    // Null is the only value vetoed; any non-null range passes to the cast in setRange.
    if (_range == null)
      throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] { new PropertyDisplayName(CLASSNAME, "range") }, new PropertyChangeEvent(this, "range", this.range, _range));
  }

  /**
   *
   * @serial information necessary per instance to manage persistance.
  **/
  PersistInfo thePersistInfo = new PersistInfo();

  public PersistInfo getPersistInfo() { return thePersistInfo; }
  public void setPersistInfo(PersistInfo _persistinfo) { this.thePersistInfo = _persistinfo; }

  /**
   *
   * @serial Reference to our target.
  **/
  VersionReference targetReference;

  /**
   * Resolves the target through the version reference on each call; returns null when none is set.
   */
  public EffRecordable getTarget() { return targetReference != null ? (EffRecordable) targetReference.getObject() : null; }
  public WTReference getTargetReference() { return targetReference; }
  /**
   * Casts to EffManagedVersion to build a VersionReference, so a target that is not a managed
   * version fails with ClassCastException before validation.
   */
  public void setTarget(EffRecordable _target) throws WTPropertyVetoException, WTException { setTargetReference(_target == null ? null   : VersionReference.newVersionReference((EffManagedVersion)_target)); }
  public void setTargetReference(WTReference _targetReference) throws WTPropertyVetoException 
  {
    targetReferenceValidate(_targetReference);
    // The validator accepts any WTReference to an EffRecordable, but the field is a
    // VersionReference, so other reference kinds fail at this cast after validation.
    this.targetReference = (VersionReference)_targetReference;
  }

  // Rejects a null reference, one without a referenced class, or one not pointing to an EffRecordable.
  void targetReferenceValidate(WTReference _targetReference) throws WTPropertyVetoException 
  {
    // As with the context, null or class-less references are vetoed, so a target cannot be cleared
    // once set.
    if (_targetReference == null || _targetReference.getReferencedClass() == null)
      throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", new Object[] { new PropertyDisplayName(CLASSNAME, "targetReference") }, new PropertyChangeEvent(this, "targetReference", targetReference, targetReference));
    if (_targetReference != null && _targetReference.getReferencedClass() != null && !EffRecordable.class.isAssignableFrom((_targetReference).getReferencedClass()))
      throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object[] { new PropertyDisplayName(CLASSNAME, "targetReference"), "VersionReference" }, new PropertyChangeEvent(this, "targetReference", targetReference, targetReference));
  }

  /**
   * flavor of modifier.  may be null.
  **/
  EffTypeModifier effTypeModifier;

  public EffTypeModifier getEffTypeModifier() { return effTypeModifier; }
  /**
   *
   * @param _effType
   * @see EffTypeModifier
  **/
  public void setEffTypeModifier(EffTypeModifier _effType) throws WTPropertyVetoException 
  {
    // effTypeModifierValidate checks nothing, so null is accepted and clears the modifier.
    effTypeModifierValidate(_effType);
    this.effTypeModifier = _effType;
  }

  void effTypeModifierValidate(EffTypeModifier _effType) throws WTPropertyVetoException 
  {
    // No default validation.
  }

  /**
   *
   * serial ObjectReference to the creation.  May be null.
  **/
  ObjectReference creationReference;

  /**
   * Returns null when no creation audit is referenced; otherwise it resolves and casts the
   * referenced object.
   */
  public EffChangeAudit getCreation() { return creationReference != null ? (EffChangeAudit) creationReference.getObject() : null; }
  public ObjectReference getCreationReference() { return creationReference; }
  /**
   * A null audit turns into a null reference, which creationReferenceValidate accepts, so this
   * clears the creation audit.
   */
  public void setCreation(EffChangeAudit _creation) throws WTPropertyVetoException, WTException { setCreationReference(_creation == null ? null   : ObjectReference.newObjectReference((EffChangeAudit)_creation)); }
  public void setCreationReference(ObjectReference _creationReference) throws WTPropertyVetoException 
  {
    creationReferenceValidate(_creationReference);
    this.creationReference = _creationReference;
  }

  void creationReferenceValidate(ObjectReference _creationReference) throws WTPropertyVetoException 
  {
    // Unlike the context and target checks, a null reference or one with no class passes; only a
    // class that does not implement EffChangeAudit is vetoed.
    if (_creationReference != null && _creationReference.getReferencedClass() != null && !EffChangeAudit.class.isAssignableFrom((_creationReference).getReferencedClass()))
      throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object[] { new PropertyDisplayName(CLASSNAME, "creationReference"), "ObjectReference" }, new PropertyChangeEvent(this, "creationReference", creationReference, creationReference));
  }

  /**
   *
   * serial ObjectReference to the deletion.  May be null.
  **/
  ObjectReference deletionReference;

  public EffChangeAudit getDeletion() { return deletionReference != null ? (EffChangeAudit) deletionReference.getObject() : null; }
  public ObjectReference getDeletionReference() { return deletionReference; }
  /**
   * Works like setCreation: null clears the deletion audit, and a non-null audit is wrapped in a
   * new ObjectReference.
   */
  public void setDeletion(EffChangeAudit _deletion) throws WTPropertyVetoException, WTException { setDeletionReference(_deletion == null ? null   : ObjectReference.newObjectReference((EffChangeAudit)_deletion)); }
  public void setDeletionReference(ObjectReference _deletionReference) throws WTPropertyVetoException 
  {
    deletionReferenceValidate(_deletionReference);
    this.deletionReference = _deletionReference;
  }

  void deletionReferenceValidate(ObjectReference _deletionReference) throws WTPropertyVetoException 
  {
    // Same rule as creation: null is allowed, and only a reference to a non-EffChangeAudit class
    // is refused.
    if (_deletionReference != null && _deletionReference.getReferencedClass() != null && !EffChangeAudit.class.isAssignableFrom((_deletionReference).getReferencedClass()))
      throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object[] { new PropertyDisplayName(CLASSNAME, "deletionReference"), "ObjectReference" }, new PropertyChangeEvent(this, "deletionReference", deletionReference, deletionReference));
  }

  /**
   *
   * @serial information necessary to manage federation of this effectivity.
  **/
  FederatableInfo federatableInfo;

  public FederatableInfo getFederatableInfo() { return federatableInfo; }
  /**
   *
   * @param _info
  **/
  public void setFederatableInfo(FederatableInfo _info) throws WTPropertyVetoException 
  {
    // The field starts as null, but once set it cannot return to null through this setter.
    federatableInfoValidate(_info);
    this.federatableInfo = _info;
  }

  /**
   *
   * @param _info
   *
  **/
  void federatableInfoValidate(FederatableInfo _info) throws WTPropertyVetoException 
  {
    // Null is vetoed; no other property of the info is checked.
    if (_info == null)
      throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] { new PropertyDisplayName(CLASSNAME, "federatableInfo") }, new PropertyChangeEvent(this, "federatableInfo", this.federatableInfo, _info));
  }

  /**
   *
   * @serial administrative lock.
  **/
  AdministrativeLock administrativeLock;

  public AdministrativeLock getAdministrativeLock() { return administrativeLock; }
  public void setAdministrativeLock(AdministrativeLock _administrativelock) throws WTPropertyVetoException 
  {
    administrativeLockValidate(_administrativelock);
    this.administrativeLock = _administrativelock;
  }

  /**
   * No check, so any lock including null is stored.
   */
  void administrativeLockValidate(AdministrativeLock _administrativelock) throws WTPropertyVetoException 
  {
    // No default validation.
  }

  /**
   * Returns the conceptual class name.
  **/
  public String toString() { return getConceptualClassname(); }
  /**
   * toString, getClassInfo and getType all derive from this name, so overriding it changes all
   * three.
   */
  public String getConceptualClassname() { return CLASSNAME; }
  public ClassInfo getClassInfo() throws WTIntrospectionException { return WTIntrospector.getClassInfo(getConceptualClassname()); }
  /**
   * Uses the introspected display name when available. If introspection throws, it falls back to
   * the text after the last '.', so "wt.part.ProductMSNEffectivity" yields
   * "ProductMSNEffectivity".
   */
  public String getType() 
  {
    try
    {
      return getClassInfo().getDisplayName();
    }
    catch (WTIntrospectionException ignorable) {}
    return WTStringUtilities.tail(getConceptualClassname(), '.');
  }

  /**
   * Equality and hashing both go through PersistenceHelper rather than comparing fields, which
   * keeps the two consistent with each other.
   */
  public boolean equals(Object other) { return PersistenceHelper.equals(this, other); }
  public int hashCode() { return PersistenceHelper.hashCode(this); }


  /**
   * The UID of the current externalization version
   */
  public static final long EXTERNALIZATION_VERSION_UID = 1609080847215461971L;

  /**
   * The UID goes first so readExternal can choose a reader before any field is read. The field
   * order below must match readVersion1609080847215461971L exactly.
   */
  public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException
  {
    output.writeLong(EXTERNALIZATION_VERSION_UID);

    // write the fields.
    
    output.writeObject( administrativeLock );
    output.writeObject( creationReference );
    output.writeObject( deletionReference );
    output.writeObject( effContextReference );
    // The modifier is written as its string value, or null, so the reader has to turn the string
    // back into an EffTypeModifier.
    output.writeObject( effTypeModifier == null ? null 
                                                : effTypeModifier.getStringValue( ) );
    output.writeObject( range );
    output.writeObject( targetReference );
    output.writeObject( thePersistInfo );
    // federatableInfo is written only to non-PDS streams. The reader applies the same instanceof
    // test, so both sides agree on how many objects follow.
    if( !(output instanceof PDSObjectOutput) )
   {
     output.writeObject(federatableInfo);
   }

  }

  public void readExternal( java.io.ObjectInput input )
    throws java.io.IOException, ClassNotFoundException
  {
    // read the externalization version UID

    long externalizationVersion = input.readLong();
    // Passes transportMode and intercepted as false and ignores the boolean that readVersion
    // returns.
    readVersion( (ProductMSNEffectivity)this, input, externalizationVersion, false /* transportMode */, false /* intercepted */ );
  }
   /**
    * Column-based store used instead of the object stream. It stores the modifier via toString()
    * rather than getStringValue() and does not store federatableInfo at all.
    */
   public void writeExternal( PersistentStoreIfc output )
   throws SQLException, DatastoreException
   {
      output.writeObject( "administrativeLock",  administrativeLock, AdministrativeLock.class, false );
      output.writeObject( "creationReference",  creationReference, ObjectReference.class, true );
      output.writeObject( "deletionReference",  deletionReference, ObjectReference.class, true );
      output.writeObject( "effContextReference",  effContextReference, ObjectReference.class, true );
      output.setString( "effTypeModifier",  effTypeModifier == null ? null : effTypeModifier.toString() );
      output.writeObject( "range",  range, LeftFilledStringEffRange.class, true );
      output.writeObject( "targetReference",  targetReference, VersionReference.class, true );
      output.writeObject( "thePersistInfo",  thePersistInfo, PersistInfo.class, true );
   }
   public void readExternal( PersistentRetrieveIfc input )
   throws SQLException, DatastoreException
   {
     // Each read passes the current field value along with the column name and type, and the
     // result replaces the field.
     administrativeLock = (AdministrativeLock)input.readObject("administrativeLock",administrativeLock,AdministrativeLock.class,false);
      creationReference = (ObjectReference)input.readObject("creationReference",creationReference,ObjectReference.class,true);
      deletionReference = (ObjectReference)input.readObject("deletionReference",deletionReference,ObjectReference.class,true);
      effContextReference = (ObjectReference)input.readObject("effContextReference",effContextReference,ObjectReference.class,true);
      String effTypeModifierStrVal = input.getString( "effTypeModifier" );
      // if effTypeModifierStrVal is null, then enumeration is left unchanged
      if( effTypeModifierStrVal != null )
      {
        // Looks first for a constrained enum declared for this class's effTypeModifier property.
        // If that yields null, it falls back to the plain EffTypeModifier conversion.
        effTypeModifier = (EffTypeModifier)ClassInfo.getConstrainedEnum(this.getClass(), "effTypeModifier",effTypeModifierStrVal);
        if( effTypeModifier == null )
          effTypeModifier = EffTypeModifier.toEffTypeModifier( effTypeModifierStrVal );
      }
      range = (LeftFilledStringEffRange)input.readObject("range",range,LeftFilledStringEffRange.class,true);
      targetReference = (VersionReference)input.readObject("targetReference",targetReference,VersionReference.class,true);
      thePersistInfo = (PersistInfo)input.readObject("thePersistInfo",thePersistInfo,PersistInfo.class,true);
   }

  /**
   * Reads in exactly the order writeExternal writes; any change to one side must be made on the
   * other.
   */
  boolean readVersion1609080847215461971L(java.io.ObjectInput input, long externalizationVersion, boolean intercepted )
    throws java.io.IOException, ClassNotFoundException
  {
    // NOTE: the intercepted flag is ignored in this version

    // read the fields.
    
    administrativeLock = (AdministrativeLock)input.readObject( );
    creationReference = (ObjectReference)input.readObject( );
    deletionReference = (ObjectReference)input.readObject( );
    effContextReference = (ObjectReference)input.readObject( );
    {
      String effTypeModifierStrVal = (String)input.readObject( );
      // falls back to EffTypeModifier lookup when the value is not a known enumerated type
      try
      {
        // Tries the generic enumerated-type conversion first; a WTInvalidParameterException sends
        // the same string through EffTypeModifier's own conversion instead.
        effTypeModifier = (EffTypeModifier) EnumeratedTypeUtil.toEnumeratedType( effTypeModifierStrVal );
      }
      catch( WTInvalidParameterException e )
      {
        effTypeModifier = EffTypeModifier.toEffTypeModifier( effTypeModifierStrVal );
      }
    }
    range = (LeftFilledStringEffRange)input.readObject( );
    targetReference = (VersionReference)input.readObject( );
    thePersistInfo = (PersistInfo)input.readObject( );
    // Mirrors the writer: PDS streams carry no federatableInfo, so reading one here would misalign
    // the stream.
    if( !(input instanceof PDSObjectInput))
    {
      federatableInfo = (FederatableInfo)input.readObject();
    }

    // Returns true in every case where no exception is thrown.
    return true;
  }

  protected boolean readVersion( ProductMSNEffectivity ths, 
                                 java.io.ObjectInput input, 
                                 long externalizationVersion, 
                                 boolean transportMode, 
                                 boolean intercepted )
    throws java.io.IOException, ClassNotFoundException
  {
    boolean doSuccessor = true;
    // Only the current UID is read directly; any other value goes to readOldVersion.
    if ( externalizationVersion == 1609080847215461971L )
    {
      doSuccessor = readVersion1609080847215461971L( input, externalizationVersion, intercepted );
          }
    else
    {
      // Hands unknown UIDs to readOldVersion, which throws InvalidClassException for every value.
      doSuccessor = readOldVersion( input, externalizationVersion, transportMode, intercepted );

      // if reading data from PDS, then specify that the blobbed object needs to be rewritten

      if ( input instanceof PDSObjectInput )
      {
        EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      }
    }
    return doSuccessor;
  }

  boolean readOldVersion( java.io.ObjectInput input, 
                          long externalizationVersion, 
                          boolean transportMode, 
                          boolean intercepted )
    throws java.io.IOException, ClassNotFoundException
  {
    // The message carries both the stream's UID and the local one, so a mismatch can be identified
    // from the exception alone.
    String eMsg = "Local class not compatible: stream classdesc externalizationVersionUID="+externalizationVersion+
                  " local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID;

    // As this version is the current version, there is no more local candidate for evolution

    throw new InvalidClassException( CLASSNAME, eMsg );
  }
}
