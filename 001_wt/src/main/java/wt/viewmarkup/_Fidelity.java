/*
 * Holds a persistent object's link to a MultiFidelityDerivedImage and its type definition, plus
 * content and attribute fields that are not stored, and access-control state (domain reference,
 * inherited-domain flag, administrative lock). Each setter except setAttributeContainer and
 * setDomainRef runs its field's validate method before assigning, and only the image-reference and
 * type-definition validators reject values. The stream form writes a version UID, the superclass
 * state, then the stored fields in a fixed order, and the unstored fields only when the output is
 * not a PDSObjectOutput. Reading must follow that same order. The datastore form reads and writes
 * named columns for the stored fields only.
 */
package wt.viewmarkup;

import java.io.Externalizable;

public abstract class _Fidelity extends wt.fc.WTObject implements wt.content.ContentHolder, wt.type.Typed, wt.access.PolicyAccessControlled, Externalizable
{
  static final long serialVersionUID =1;

  static final String RESOURCE = "wt.viewmarkup.viewmarkupResource";
  static final String CLASSNAME = wt.viewmarkup.Fidelity.class.getName();
  public static final String MULTI_FIDELITY_DERIVED_IMAGE = "multiFidelityDerivedImage";
  public static final String MULTI_FIDELITY_DERIVED_IMAGE_REFERENCE = "multiFidelityDerivedImageReference";


  // --- Attribute Definitions ---
  wt.fc.ObjectReference multiFidelityDerivedImageReference;   // Obvious Persistence Case
  /**
   * The next five fields are transient in the sense used by writeExternal: they go to plain object
   * streams but never to a PDSObjectOutput or to datastore columns.
   */
  java.util.Vector contentVector;   // transient
  boolean hasContents;   // transient
  wt.content.HttpContentOperation operation;   // transient
  java.util.Vector httpVector;   // transient
  /**
   * Required: the setter's validator rejects null.
   */
  wt.type.TypeDefinitionReference typeDefinitionReference;   // Obvious Persistence Case
  wt.iba.value.AttributeContainer theAttributeContainer;   // transient


// ---------------------------------------------------------------------------
// Methods to get/set properties
// ---------------------------------------------------------------------------
/**
 * Gets the Obvious Persistence Case referenced Object
 *
 * @return Object MultiFidelityDerivedImage
 * @see #getMultiFidelityDerivedImageReference
 * @see #setMultiFidelityDerivedImageReference
 */
public MultiFidelityDerivedImage getMultiFidelityDerivedImage()
{
  // Returns null when no reference is set; otherwise resolves the reference with getObject and
  // casts the result.
  MultiFidelityDerivedImage value = null;
  if (multiFidelityDerivedImageReference != null)
  {
    value = (MultiFidelityDerivedImage)multiFidelityDerivedImageReference.getObject();
  }
  return value;
}

/**
 * Gets the ObjectReference for the MultiFidelityDerivedImage object
 *
 * @return ObjectReference
 * @see #getMultiFidelityDerivedImage
 * @see #setMultiFidelityDerivedImage
 */
public wt.fc.ObjectReference getMultiFidelityDerivedImageReference()
{
  return multiFidelityDerivedImageReference;
}

/**
 * Sets the Obvious Persistence Case referenced Object
 *
 * @param  value of Object MultiFidelityDerivedImage
 * @throws wt.util.WTPropertyVetoException
 * @see #getMultiFidelityDerivedImage
 * @see #getMultiFidelityDerivedImageReference
 * @see #setMultiFidelityDerivedImageReference
 */
public void setMultiFidelityDerivedImage(MultiFidelityDerivedImage value)
    throws wt.util.WTPropertyVetoException, wt.util.WTException
{
  // A null image becomes a null reference, which the reference setter's validator then rejects; a
  // non-null image is wrapped in a new ObjectReference.
  setMultiFidelityDerivedImageReference(((value == null) ? null : ((wt.fc.ObjectReference) wt.fc.ObjectReference.newObjectReference(value))));
}

/**
 * Sets the ObjectReference for the MultiFidelityDerivedImage object
 *
 * @param  value of ObjectReference
 * @throws wt.util.WTPropertyVetoException
 * @see #getMultiFidelityDerivedImage
 * @see #getMultiFidelityDerivedImageReference
 * @see #setMultiFidelityDerivedImage
 */
public void setMultiFidelityDerivedImageReference(wt.fc.ObjectReference value)
  throws wt.util.WTPropertyVetoException
{
  // Validation runs before assignment, so a vetoed value leaves the earlier reference in place.
  multiFidelityDerivedImageReferenceValidate(value);
  this.multiFidelityDerivedImageReference  = value;
}

void multiFidelityDerivedImageReferenceValidate(wt.fc.ObjectReference value)
  throws wt.util.WTPropertyVetoException
{
  // A null reference, or one whose referenced class is null, falls through to the else branch and
  // is vetoed with resource key "22". A reference to a class that cannot be assigned to
  // MultiFidelityDerivedImage is vetoed with key "35". Both events carry the current field value
  // as both the old and the new value.
  if (value != null && value.getReferencedClass() != null) 
  {
    if (value != null && value.getReferencedClass() != null && !(wt.viewmarkup.MultiFidelityDerivedImage.class.isAssignableFrom(value.getReferencedClass())))
      throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource",
        "35",
        new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "multiFidelityDerivedImageReference"), "ObjectReference" },
        new java.beans.PropertyChangeEvent(this, "multiFidelityDerivedImageReference", multiFidelityDerivedImageReference, multiFidelityDerivedImageReference));
  }
  else
    throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource",
        "22", 
        new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "multiFidelityDerivedImageReference") },
        new java.beans.PropertyChangeEvent(this, "multiFidelityDerivedImageReference", multiFidelityDerivedImageReference, multiFidelityDerivedImageReference));
}

public java.util.Vector getContentVector()
{
  return contentVector;
}

public void setContentVector(java.util.Vector value)
  throws wt.util.WTPropertyVetoException
{
  contentVectorValidate(value);
  this.contentVector  = value;
}

/**
 * Empty validators like this one accept every value, null included, so their setters always
 * assign.
 */
void contentVectorValidate(java.util.Vector value)
  throws wt.util.WTPropertyVetoException
{
}

public boolean isHasContents()
{
  return hasContents;
}

public void setHasContents(boolean value)
  throws wt.util.WTPropertyVetoException
{
  hasContentsValidate(value);
  this.hasContents  = value;
}

void hasContentsValidate(boolean value)
  throws wt.util.WTPropertyVetoException
{
}

public wt.content.HttpContentOperation getOperation()
{
  return operation;
}

public void setOperation(wt.content.HttpContentOperation value)
  throws wt.util.WTPropertyVetoException
{
  operationValidate(value);
  this.operation  = value;
}

void operationValidate(wt.content.HttpContentOperation value)
  throws wt.util.WTPropertyVetoException
{
}

public java.util.Vector getHttpVector()
{
  return httpVector;
}

public void setHttpVector(java.util.Vector value)
  throws wt.util.WTPropertyVetoException
{
  httpVectorValidate(value);
  this.httpVector  = value;
}

void httpVectorValidate(java.util.Vector value)
  throws wt.util.WTPropertyVetoException
{
}

public wt.type.TypeDefinitionReference getTypeDefinitionReference()
{
  return typeDefinitionReference;
}

public void setTypeDefinitionReference(wt.type.TypeDefinitionReference value)
  throws wt.util.WTPropertyVetoException
{
  typeDefinitionReferenceValidate(value);
  this.typeDefinitionReference  = value;
}

void typeDefinitionReferenceValidate(wt.type.TypeDefinitionReference value)
  throws wt.util.WTPropertyVetoException
{
  // Only null is vetoed; the event carries the current value as old and the rejected null as new.
  if (value == null) 
    throw new wt.util.WTPropertyVetoException("wt.fc.fcResource",
        "22", 
        new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "typeDefinitionReference") },
        new java.beans.PropertyChangeEvent(this, "typeDefinitionReference", typeDefinitionReference, value));
}

public wt.iba.value.AttributeContainer getAttributeContainer()
{
  return theAttributeContainer;
}

/**
 * Assigns directly, with no validator and no veto.
 */
public void setAttributeContainer(wt.iba.value.AttributeContainer value)
{
  this.theAttributeContainer  = value;
}

public boolean isInheritedDomain()
{
  return inheritedDomain;
}

public void setInheritedDomain(boolean value)
  throws wt.util.WTPropertyVetoException
{
  inheritedDomainValidate(value);
  this.inheritedDomain  = value;
}

/**
 * Declared after its accessors; it starts as false until set or read back.
 */
boolean inheritedDomain;   // Cascading Access Control Domain Flag

void inheritedDomainValidate(boolean value)
  throws wt.util.WTPropertyVetoException
{
}

public wt.admin.AdminDomainRef getDomainRef()
{
  return domainRef;
}

public void setDomainRef(wt.admin.AdminDomainRef value)
{
  this.domainRef  = value;
}

wt.admin.AdminDomainRef domainRef;   // Cascading Access Control Domain Reference

public wt.fc.adminlock.AdministrativeLock getAdministrativeLock()
{
  return administrativeLock;
}

public void setAdministrativeLock(wt.fc.adminlock.AdministrativeLock value)
  throws wt.util.WTPropertyVetoException
{
  administrativeLockValidate(value);
  this.administrativeLock  = value;
}

void administrativeLockValidate(wt.fc.adminlock.AdministrativeLock value)
  throws wt.util.WTPropertyVetoException
{
}

wt.fc.adminlock.AdministrativeLock administrativeLock;   // Administrative lock

// ---------------------------------------------------------------------------
// Introspection Extension
// ---------------------------------------------------------------------------
public String getConceptualClassname() { return CLASSNAME; }
public wt.introspection.ClassInfo getClassInfo() throws wt.introspection.WTIntrospectionException
{
  return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
}

public String getType()
{
  try
  {
    return getClassInfo().getDisplayName();
  }
  catch (wt.introspection.WTIntrospectionException e)
  {
    return wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
  }
}
    
// ---------------------------------------------------------------------------
// Externalization 
// ---------------------------------------------------------------------------
public static final long EXTERNALIZATION_VERSION_UID = -156229578627435035L;

public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException
{
  // The UID is written before anything else; readExternal reads it first to pick the read path.
  output.writeLong(EXTERNALIZATION_VERSION_UID);

  super.writeExternal(output);
  // Stored fields go in this order: lock, domain, flag, image reference, type reference;
  // readVersion_156229578627435035L reads them in the same order.
  output.writeObject(administrativeLock);
  output.writeObject(domainRef);
  output.writeBoolean(inheritedDomain);
  output.writeObject(multiFidelityDerivedImageReference);
  output.writeObject(typeDefinitionReference);
  // Datastore streams skip the unstored fields, and the read side tests PDSObjectInput the same
  // way, so writer and reader stay aligned; changing one check without the other would shift every
  // later read.
  if (!(output instanceof wt.pds.PDSObjectOutput)) {
    output.writeObject(contentVector);
    output.writeBoolean(hasContents);
    output.writeObject(httpVector);
    output.writeObject(operation);
    output.writeObject(theAttributeContainer);
  }
}

protected void super_writeExternal_Fidelity(java.io.ObjectOutput output) throws java.io.IOException
{
  super.writeExternal(output);
}

public void readExternal(java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException
{
  long version = input.readLong();

  readVersion((wt.viewmarkup.Fidelity)this, input, version, false, false);
}

protected void super_readExternal_Fidelity(java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException
{
  super.readExternal(input);
}

public void writeExternal(wt.pds.PersistentStoreIfc output) throws java.sql.SQLException, wt.pom.DatastoreException
{
  super.writeExternal(output);
  // Column names match the field names, and readExternal(PersistentRetrieveIfc) uses the same
  // names, classes and flags; administrativeLock alone passes false as the last argument.
  output.writeObject("administrativeLock", administrativeLock, wt.fc.adminlock.AdministrativeLock.class, false);
  output.writeObject("domainRef", domainRef, wt.admin.AdminDomainRef.class, true);

  output.setBoolean("inheritedDomain", inheritedDomain);
  output.writeObject("multiFidelityDerivedImageReference", multiFidelityDerivedImageReference, wt.fc.ObjectReference.class, true);
  output.writeObject("typeDefinitionReference", typeDefinitionReference, wt.type.TypeDefinitionReference.class, true);
}

public void readExternal(wt.pds.PersistentRetrieveIfc input) throws java.sql.SQLException, wt.pom.DatastoreException
{
  super.readExternal(input);
  // Each read passes the field's current value along with the column name and class, and the
  // result replaces the field.
  administrativeLock = (wt.fc.adminlock.AdministrativeLock) input.readObject("administrativeLock", administrativeLock, wt.fc.adminlock.AdministrativeLock.class, false);
  domainRef = (wt.admin.AdminDomainRef) input.readObject("domainRef", domainRef, wt.admin.AdminDomainRef.class, true);

  inheritedDomain = input.getBoolean("inheritedDomain");
  multiFidelityDerivedImageReference = (wt.fc.ObjectReference) input.readObject("multiFidelityDerivedImageReference", multiFidelityDerivedImageReference, wt.fc.ObjectReference.class, true);
  typeDefinitionReference = (wt.type.TypeDefinitionReference) input.readObject("typeDefinitionReference", typeDefinitionReference, wt.type.TypeDefinitionReference.class, true);
}


boolean readVersion_156229578627435035L(java.io.ObjectInput input, long version, boolean localOnly) throws java.io.IOException, java.lang.ClassNotFoundException
{
  // When the caller passes true, the superclass state counts as already read and is skipped, and
  // reading starts with this class's fields.
  if (!localOnly)
  {
    super.readExternal(input);
  }    
  administrativeLock = (wt.fc.adminlock.AdministrativeLock) input.readObject();
  domainRef = (wt.admin.AdminDomainRef)  input.readObject();
  inheritedDomain = input.readBoolean();
  multiFidelityDerivedImageReference = (wt.fc.ObjectReference) input.readObject();
  typeDefinitionReference = (wt.type.TypeDefinitionReference) input.readObject();
  // Unstored fields are read only from non-datastore streams, mirroring writeExternal.
  if (!(input instanceof wt.pds.PDSObjectInput)) {
    contentVector = (java.util.Vector) input.readObject();
    hasContents = input.readBoolean();
    httpVector = (java.util.Vector) input.readObject();
    operation = (wt.content.HttpContentOperation) input.readObject();
    theAttributeContainer = (wt.iba.value.AttributeContainer) input.readObject();
  }
  return true;
}

protected boolean readVersion(wt.viewmarkup.Fidelity instance, java.io.ObjectInput input, long version, boolean localOnly, boolean superComplete) throws java.io.IOException, java.lang.ClassNotFoundException
{
  int data = 1;
  boolean ret = true;

  // Only a stream UID equal to the current one is read normally; any other goes to readOldVersion,
  // which throws as defined here.
  if (version == EXTERNALIZATION_VERSION_UID)
  {
    ret = readVersion_156229578627435035L(input, version, superComplete);
  }
  else
  {
    ret = readOldVersion(input, version, localOnly, superComplete);

    if (input instanceof wt.pds.PDSObjectInput)
    {
      // For datastore input, asks for the stored blob of an older version to be rewritten.
      wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    }
  }
  return ret;

}
/**
 * Gives subclasses access to the superclass readVersion, past this class's override.
 */
protected boolean super_readVersion_Fidelity(wt.viewmarkup._Fidelity instance, java.io.ObjectInput input, long version, boolean localOnly, boolean superComplete) throws java.io.IOException, java.lang.ClassNotFoundException
{
  boolean ret = false;
  ret = super.readVersion(instance, input, version, localOnly, superComplete);
  return ret;
}

boolean readOldVersion(java.io.ObjectInput input, long version, boolean localOnly, boolean superComplete) throws java.io.IOException, java.lang.ClassNotFoundException
{
  // The message names both UIDs, e.g. "stream classdesc externalizationVersionUID=7 local class
  // externalizationVersionUID=-156229578627435035".
  throw new java.io.InvalidClassException(CLASSNAME,
        "Local class not compatible: stream classdesc externalizationVersionUID=" + version + 
        " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID); 
}

}
