/*
 * Holds one block-style effectivity record and reads and writes it. The record has a required
 * context reference, a required range, a required target version reference, a type modifier,
 * optional creation and deletion audit references, federation info, an administrative lock and
 * persistence info. Each reference setter runs a package-private validator before it assigns, so a
 * vetoed value leaves the old field in place. Two storage paths exist. The Java object stream
 * writes a version UID and then the fields in a fixed order, and readExternal uses that UID to
 * choose the matching reader. The persistent store writes each field by column name and does not
 * write federatableInfo.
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
import wt.eff.form.BlockEffForm;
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
 * Base type for block effectivity, implementing the block form, the generic effectivity contract
 * and Externalizable; the fields are package-private, so same-package code can bypass the
 * validating setters.
 */
public abstract class _ProductBlockEffectivity implements BlockEffForm, Eff, Externalizable
{
  static final long serialVersionUID = 1L;

  static final String RESOURCE = "wt.part.partResource";

  // Conceptual class name of the concrete class.
  static final String CLASSNAME = ProductBlockEffectivity.class.getName();

  /**
   * Reference to the effectivity context; setEffContextReference requires it to be non-null and to
   * name an EffContext class.
   */
  ObjectReference effContextReference;

  /**
   * Retrieves the <code>effContext</code> property.
   *
   * @return The value of the <code>effContext</code> property.
   * @see EffContext
   **/
  public EffContext getEffContext()
  {
    // A null reference yields null; otherwise the result is whatever the reference's getObject
    // returns, cast to EffContext.
    return (effContextReference != null ? (EffContext)effContextReference.getObject() : null);
  }

  public ObjectReference getEffContextReference()
  {
    return effContextReference;
  }

  /**
   * Sets the <code>effContext</code> property.
   *
   * @param effContext The EffContext that is the value of this mutable property.
   * @see EffContext
   **/
  public void setEffContext(EffContext effContext)
    throws WTPropertyVetoException, WTException
  {
    // The context is cast to WTPartMaster before wrapping, so an EffContext of another class fails
    // with ClassCastException. Passing null sends a null reference to setEffContextReference,
    // which vetoes it, so the context cannot be cleared this way.
    setEffContextReference( (effContext == null ? null : ObjectReference.newObjectReference((WTPartMaster)effContext)) );
  }

  /**
   * Validates and sets the reference to the effectivity context.
   *
   * @exception wt.util.WTPropertyVetoException
   * @see #setEffContext
   **/
  public void setEffContextReference(ObjectReference effContextReference) throws WTPropertyVetoException
  {
    // Validation runs before the assignment, so a rejected reference never replaces the current
    // one.
    effContextReferenceValidate( effContextReference );
    this.effContextReference =  effContextReference;
  }

  void effContextReferenceValidate(ObjectReference effContextReference) throws WTPropertyVetoException
  {
    // The reference is required and must point to a class.
    if( effContextReference == null || effContextReference.getReferencedClass() == null )
    {
      // Rejects both a null reference and a reference that cannot report its class.
      throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", new Object[]{ new PropertyDisplayName(CLASSNAME, "effContextReference") }, new PropertyChangeEvent(this, "effContextReference", this.effContextReference, this.effContextReference));
    }

    if( (effContextReference != null && effContextReference.getReferencedClass() != null) && (!EffContext.class.isAssignableFrom(effContextReference.getReferencedClass())) )
    {
      // Rejects a reference whose class is not EffContext or a subtype of it.
      throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object[]{ new PropertyDisplayName(CLASSNAME, "effContextReference"), "ObjectReference" }, new PropertyChangeEvent(this, "effContextReference", this.effContextReference, this.effContextReference));
    }
  }
  
  /**
   * @return Value currently set on property range.
   * @see LeftFilledStringEffRange
   **/
  public EffRange getRange()
  {
    // Returned through the EffRange interface, although the stored object is always a
    // LeftFilledStringEffRange or null.
    return range;
  }

  /**
   * Validates and sets the range.
   *
   * @exception wt.util.WTPropertyVetoException
   **/
  public void setRange(EffRange range) throws WTPropertyVetoException
  {
    rangeValidate(range);
    // rangeValidate only checks for null, so a non-null EffRange of another implementation passes
    // validation and then fails here with ClassCastException.
    this.range = (LeftFilledStringEffRange) range;
  }
  
  void rangeValidate(EffRange range) throws WTPropertyVetoException
  {
    if( range == null )
          throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[]{ new PropertyDisplayName(CLASSNAME, "range") }, new PropertyChangeEvent(this, "range", this.range, range));

  }

  LeftFilledStringEffRange range;

  /**
   * Starts as a fresh PersistInfo, so a new object never returns null from getPersistInfo unless
   * setPersistInfo later stores null.
   */
  PersistInfo thePersistInfo = new PersistInfo();

  /**
   * Written as the first long of every object-stream image and compared against on read;
   * readVersion dispatches to the reader whose name ends in this number.
   */
  public static final long EXTERNALIZATION_VERSION_UID = 1609080847215461971L;

  /**
   * @return Value currently set for property thePersistInfo.
   **/
  public PersistInfo getPersistInfo()
  {
    return thePersistInfo;
  }

  /**
   * @param newValue Value to set for property thePersistInfo.
   **/
  public void setPersistInfo(PersistInfo newValue)
  {
    // No validation, so null is accepted here, unlike most other setters.
    thePersistInfo = newValue;
  }

  VersionReference targetReference;

  /**
   * Retrieves the <code>target</code> property.
   *
   * @return The value of the <code>target</code> property.
   * @see EffRecordable
   **/
  public EffRecordable getTarget()
  {
    // Same pattern as getEffContext: null for an unset reference, otherwise the referenced object
    // cast to EffRecordable.
    return (targetReference != null ? (EffRecordable)targetReference.getObject() : null);
  }

  public WTReference getTargetReference()
  {
    return targetReference;
  }

  /**
   * Sets the <code>target</code> property.
   *
   * @param target The EffRecordable that is the value of this mutable property.
   * @see EffRecordable
   **/
  public void setTarget(EffRecordable target)
    throws WTPropertyVetoException, WTException
  {
    // The target must be an EffManagedVersion, because it is wrapped in a VersionReference; any
    // other EffRecordable fails the cast. Null is vetoed downstream.
    setTargetReference( (target == null ? null : VersionReference.newVersionReference((EffManagedVersion)target)) );
  }

  /**
   * Validates and sets the reference to the target.
   *
   * @exception wt.util.WTPropertyVetoException
   * @see #setTarget
   **/
  public void setTargetReference(WTReference targetReference) throws WTPropertyVetoException
  {
    targetReferenceValidate( targetReference );
    // The parameter is typed WTReference, but only a VersionReference survives this cast; other
    // reference kinds that name an EffRecordable class pass validation and then throw
    // ClassCastException.
    this.targetReference = (VersionReference) targetReference;
  }

  void targetReferenceValidate(WTReference targetReference) throws WTPropertyVetoException
  {
    // The reference is required and must point to a class.
    if( targetReference == null || targetReference.getReferencedClass() == null )
    {
      throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", new Object[]{ new PropertyDisplayName(CLASSNAME, "targetReference") }, new PropertyChangeEvent(this, "targetReference", this.targetReference, this.targetReference));
    }

    // Requires the referenced class to be EffRecordable or a subtype.
    if( (targetReference != null && targetReference.getReferencedClass() != null) && (!EffRecordable.class.isAssignableFrom(targetReference.getReferencedClass())) )
    {
      throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object[]{ new PropertyDisplayName(CLASSNAME, "targetReference"), "VersionReference" }, new PropertyChangeEvent(this, "targetReference", this.targetReference, this.targetReference));
    }
  }
  
  /**
   * May be null; it is serialized as a string and rebuilt into the enumerated type on read.
   */
  EffTypeModifier effTypeModifier;

  /**
   * Retrieves the <code>effTypeModifier</code> property.
   *
   * @return The value of the <code>effTypeModifier</code> property.
   * @see EffTypeModifier
   **/
  public EffTypeModifier getEffTypeModifier()
  {
    return effTypeModifier;
  }

  /**
   * Sets the <code>effTypeModifier</code> property.
   *
   * @param effTypeModifier The EffTypeModifier that is the value of this mutable property.
   * @see EffTypeModifier
   **/
  public void setEffTypeModifier(EffTypeModifier effTypeModifier) throws WTPropertyVetoException
  {
    effTypeModifierValidate(effTypeModifier);
    this.effTypeModifier = effTypeModifier;
  }

  /**
   * Empty, so any value, including null, is accepted.
   */
  void effTypeModifierValidate(EffTypeModifier effTypeModifier) throws WTPropertyVetoException
  {
  }
  
  ObjectReference creationReference;

  /**
   * Retrieves the <code>creation</code> property.
   *
   * @return The value of the <code>creation</code> property.
   * @see EffChangeAudit
   **/
  public EffChangeAudit getCreation()
  {
    return (creationReference != null ? (EffChangeAudit)creationReference.getObject() : null);
  }

  public ObjectReference getCreationReference()
  {
    return creationReference;
  }

  /**
   * Sets the <code>creation</code> property.
   *
   * @param creation The EffChangeAudit that is the value of this mutable property.
   * @see EffChangeAudit
   **/
  public void setCreation(EffChangeAudit creation)
    throws WTPropertyVetoException, WTException
  {
    // Unlike setEffContext, the audit object is wrapped without a cast, and null clears the
    // reference.
    setCreationReference( (creation == null ? null : ObjectReference.newObjectReference(creation)) );
  }

  /**
   * Validates and sets the reference to the creation audit.
   *
   * @exception wt.util.WTPropertyVetoException
   * @see #setCreation
   **/
  public void setCreationReference(ObjectReference creationReference) throws WTPropertyVetoException
  {
    creationReferenceValidate( creationReference );
    this.creationReference =  creationReference;
  }

  void creationReferenceValidate(ObjectReference creationReference) throws WTPropertyVetoException
  {
    // The creation audit is optional. A null reference, or one with no class, passes; only a
    // reference to a non-EffChangeAudit class is vetoed.
    if( (creationReference != null && creationReference.getReferencedClass() != null) && (!EffChangeAudit.class.isAssignableFrom(creationReference.getReferencedClass())) )
    {
      throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object[]{ new PropertyDisplayName(CLASSNAME, "creationReference"), "ObjectReference" }, new PropertyChangeEvent(this, "creationReference", this.creationReference, creationReference));
    }
  }
  
  ObjectReference deletionReference;

  /**
   * Retrieves the <code>deletion</code> property.
   *
   * @return The value of the <code>deletion</code> property.
   * @see EffChangeAudit
   **/
  public EffChangeAudit getDeletion()
  {
    return (deletionReference != null ? (EffChangeAudit)deletionReference.getObject() : null);
  }

  public ObjectReference getDeletionReference()
  {
    return deletionReference;
  }

  /**
   * Sets the <code>deletion</code> property.
   *
   * @param deletion The EffChangeAudit that is the value of this mutable property.
   * @see EffChangeAudit
   **/
  public void setDeletion(EffChangeAudit deletion)
    throws WTPropertyVetoException, WTException
  {
    setDeletionReference( (deletion == null ? null : ObjectReference.newObjectReference(deletion)) );
  }

  /**
   * Validates and sets the reference to the deletion audit.
   *
   * @exception wt.util.WTPropertyVetoException
   * @see #setDeletion
   **/
  public void setDeletionReference(ObjectReference deletionReference) throws WTPropertyVetoException
  {
    deletionReferenceValidate( deletionReference );
    this.deletionReference =  deletionReference;
  }

  void deletionReferenceValidate(ObjectReference deletionReference) throws WTPropertyVetoException
  {
    // Same optional rule as the creation reference: only a reference to a class outside
    // EffChangeAudit is rejected.
    if( (deletionReference != null && deletionReference.getReferencedClass() != null) && (!EffChangeAudit.class.isAssignableFrom(deletionReference.getReferencedClass())) )
    {
      throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object[]{ new PropertyDisplayName(CLASSNAME, "deletionReference"), "ObjectReference" }, new PropertyChangeEvent(this, "deletionReference", this.deletionReference, deletionReference));
    }
  }
  
  /**
   * Required by its setter, but carried only by the plain object stream, not by the
   * persistent-store methods.
   */
  FederatableInfo federatableInfo;

  /**
   * Retrieves the <code>federatableInfo</code> property.
   *
   * @return The value of the <code>federatableInfo</code> property.
   * @see FederatableInfo
   **/
  public FederatableInfo getFederatableInfo()
  {
    return federatableInfo;
  }

  /**
   * Sets the <code>federatableInfo</code> property.
   *
   * @param federatableInfo The FederatableInfo that is the value of this mutable property.
   * @see FederatableInfo
   **/
  public void setFederatableInfo(FederatableInfo federatableInfo) throws WTPropertyVetoException
  {
    federatableInfoValidate(federatableInfo);
    this.federatableInfo = federatableInfo;
  }

  void federatableInfoValidate(FederatableInfo federatableInfo) throws WTPropertyVetoException
  {
    if( federatableInfo == null )
          throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[]{ new PropertyDisplayName(CLASSNAME, "federatableInfo") }, new PropertyChangeEvent(this, "federatableInfo", this.federatableInfo, federatableInfo));

  }
  
  AdministrativeLock administrativeLock;

  /**
   * @return the AdministrativeLock object currently set for property administrativeLock
   * @see AdministrativeLock
   **/
  public AdministrativeLock getAdministrativeLock()
  {
    return administrativeLock;
  }

  /**
   * @param administrativeLock the AdministrativeLock object to set for property administrativeLock
   * @see AdministrativeLock
   **/
  public void setAdministrativeLock(AdministrativeLock administrativeLock)
      throws WTPropertyVetoException
  {
    administrativeLockValidate(administrativeLock);
    this.administrativeLock = administrativeLock;
  }

  /**
   * Empty, so any lock value, null included, is accepted.
   */
  void administrativeLockValidate(AdministrativeLock administrativeLock)
      throws WTPropertyVetoException
  {
  }

  public String toString()
  {
    // Returns the conceptual class name rather than any field values, so two different records
    // print the same.
    return getConceptualClassname();
  }

  public String getConceptualClassname()
  {
    // Fixed to ProductBlockEffectivity's name, so any subclass that does not override this reports
    // that name too.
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
      // Prefers the introspected display name; the catch below handles a lookup failure, falling
      // back to the text after the last dot.
      return getClassInfo().getDisplayName();
    }
    catch ( WTIntrospectionException e )
    {
      // Fall back to the class name after the last '.' character.
      return WTStringUtilities.tail(getConceptualClassname(), '.');
    }
  }

  public boolean equals(Object obj)
  {
    // Equality and hashing both go through PersistenceHelper, which keeps the two consistent with
    // each other.
    return PersistenceHelper.equals(this, obj);
  }

  public int hashCode()
  {
    return PersistenceHelper.hashCode(this);
  }

  public void writeExternal(ObjectOutput output) throws IOException
  {
    // The UID must come first, because readExternal reads it before any field to choose the
    // reader.
    output.writeLong(EXTERNALIZATION_VERSION_UID);

    // The field order here must match readVersion1609080847215461971L exactly; a change to one
    // must be mirrored in the other.
    output.writeObject(administrativeLock);
    output.writeObject(creationReference);
    output.writeObject(deletionReference);
    output.writeObject(effContextReference);
    // The enum goes out as its string value, or null, and is turned back into an EffTypeModifier
    // on read.
    output.writeObject(effTypeModifier == null ? null : effTypeModifier.getStringValue());
    output.writeObject(range);
    output.writeObject(targetReference);
    output.writeObject(thePersistInfo);
    // federatableInfo is appended only for non-PDS streams; the reader skips it for
    // PDSObjectInput, and both checks must stay in step or later reads go out of alignment.
    if ( ! (output instanceof PDSObjectOutput) )
       output.writeObject(federatableInfo);
  }

  public void readExternal(ObjectInput input)
    throws IOException, ClassNotFoundException
  {
    // Consumes the leading UID so the rest of the stream starts at the first field.
    long storedUID = input.readLong();

    // The cast requires the runtime object to be a ProductBlockEffectivity. Both flags are false
    // for a plain stream read.
    readVersion((ProductBlockEffectivity) this,input,storedUID,false,false);
  }

  /**
   * Column-based store keyed by field name; order does not matter here, unlike the object stream.
   */
  public void writeExternal(PersistentStoreIfc output) 
    throws SQLException, DatastoreException
  {
    output.writeObject("administrativeLock", administrativeLock, AdministrativeLock.class, false);
    output.writeObject("creationReference", creationReference, ObjectReference.class, true);
    output.writeObject("deletionReference", deletionReference, ObjectReference.class, true);
    output.writeObject("effContextReference", effContextReference, ObjectReference.class, true);
    // Stored with toString, while the object stream uses getStringValue; the reader at 489 takes
    // the stored string either way.
    output.setString("effTypeModifier", effTypeModifier == null ? null : effTypeModifier.toString());
    output.writeObject("range", range, LeftFilledStringEffRange.class, true);
    output.writeObject("targetReference", targetReference, VersionReference.class, true);
    output.writeObject("thePersistInfo", thePersistInfo, PersistInfo.class, true);
  }
  
  public void readExternal(PersistentRetrieveIfc input) 
    throws SQLException, DatastoreException
  {
    // Each read passes the field's current value as an argument along with the expected class.
    administrativeLock = (AdministrativeLock)input.readObject("administrativeLock", administrativeLock, AdministrativeLock.class, false);
    creationReference = (ObjectReference)input.readObject("creationReference", creationReference, ObjectReference.class, true);
    deletionReference = (ObjectReference)input.readObject("deletionReference", deletionReference, ObjectReference.class, true);
    effContextReference = (ObjectReference)input.readObject("effContextReference", effContextReference, ObjectReference.class, true);

    String stringValue;
    // A null column leaves effTypeModifier unchanged rather than clearing it.
    if ( ( stringValue = input.getString("effTypeModifier") ) != null)
    {
      // First tries a value constrained for this class and property; when that lookup gives null,
      // the string is parsed by EffTypeModifier itself.
      effTypeModifier = (EffTypeModifier)ClassInfo.getConstrainedEnum(getClass(), "effTypeModifier", stringValue);
      if ( effTypeModifier == null )
        effTypeModifier = EffTypeModifier.toEffTypeModifier(stringValue);
    }

    range = (LeftFilledStringEffRange)input.readObject("range", range, LeftFilledStringEffRange.class, true);
    targetReference = (VersionReference)input.readObject("targetReference", targetReference, VersionReference.class, true);
    thePersistInfo = (PersistInfo)input.readObject("thePersistInfo", thePersistInfo, PersistInfo.class, true);
  }


/**
 * Reader for the current stream layout, consuming fields in the same order
 * writeExternal(ObjectOutput) wrote them, and reporting success with true.
 */
boolean readVersion1609080847215461971L(ObjectInput input, long storedUID, boolean readerReflectSymmetric)
    throws IOException, ClassNotFoundException
  {
    administrativeLock = (AdministrativeLock)input.readObject();
    creationReference = (ObjectReference)input.readObject();
    deletionReference = (ObjectReference)input.readObject();
    effContextReference = (ObjectReference)input.readObject();
    String enumStringValue = (String)input.readObject();
    try {
    // Resolves the string through the shared enumerated-type lookup; if that rejects it with
    // WTInvalidParameterException, EffTypeModifier parses it directly.
    effTypeModifier = (EffTypeModifier)EnumeratedTypeUtil.toEnumeratedType(enumStringValue);
    }catch (WTInvalidParameterException exception) {
    effTypeModifier = EffTypeModifier.toEffTypeModifier(enumStringValue);
} 

    range = (LeftFilledStringEffRange)input.readObject();
    targetReference = (VersionReference)input.readObject();
    thePersistInfo = (PersistInfo)input.readObject();
    // Mirrors the writer: the federation info is present in the stream only when it was not
    // written through PDS output.
    if ( ! (input instanceof PDSObjectInput) )
        federatableInfo = (FederatableInfo)input.readObject();

    return true;
  }


  // Reads the current version directly; any other version goes through readOldVersion.
  protected boolean readVersion(ProductBlockEffectivity superObject,ObjectInput input, long storedUID, boolean readerReflectSymmetric, boolean tryAggregatedVersion)
   throws IOException, ClassNotFoundException
  {
  int cacheLocationAndPurpose = 1;

    // Example: a stream written by this class starts with 1609080847215461971, which equals
    // EXTERNALIZATION_VERSION_UID, so the current reader handles it.
    if ( storedUID == EXTERNALIZATION_VERSION_UID )
      return readVersion1609080847215461971L(input,storedUID,tryAggregatedVersion);
    
    // Any other UID goes to readOldVersion, which as shown always throws, so the two steps that
    // follow run only if readOldVersion is overridden to return.
    boolean rewriteEvolvableObject = 
      readOldVersion(input,storedUID,readerReflectSymmetric,tryAggregatedVersion);

    // For a PDS read of an older layout, asks for the blob to be rewritten in the current form.
    if ( input instanceof PDSObjectInput )
      EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    return rewriteEvolvableObject;
  }


  boolean readOldVersion(ObjectInput input, long storedUID, boolean readerReflectSymmetric, boolean tryAggregatedVersion)
    throws IOException, ClassNotFoundException
  {
    // Example: a stored UID of 5 produces a message naming both 5 and 1609080847215461971, and the
    // read stops here with no fields restored.
    throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + storedUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }
}
