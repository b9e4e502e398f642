/*
 * Adds a description, a replicate flag, an access-control entry set and a container reference to
 * WTPrincipal's state, and serializes them both to a version-prefixed Java stream and to named
 * persistent-store columns. The container reference is guarded: setContainerReference rejects null
 * references and references whose class is not a WTContainer, and setContainer wraps a container
 * before passing it through that same check. The stream writer emits the version, the WTPrincipal
 * fields, then containerReference, description, entrySet and replicate. readVersion dispatches on
 * the version to a reader that consumes the fields in that order.
 */
package wt.org;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;

import wt.access.AclEntrySet;
import wt.access.AdHocControlled;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.introspection.PropertyDisplayName;
import wt.type.ConstraintFilterable;
import wt.util.WTPropertyVetoException;

public abstract class _WTGroup extends WTPrincipal implements AdHocControlled, WTContained, ConstraintFilterable, Externalizable
{
  static final long serialVersionUID = 1;
  static final String RESOURCE = "wt.org.orgResource";
  static final String CLASSNAME = WTGroup.class.getName();
  
  /** 
   *  Bundled Property description key */
  public static final String DESCRIPTION = "description";
  static int DESCRIPTION_UPPER_LIMIT  = -1;
  String  description;
  
  /** 
   *  Bundled Property replicate key */
  public static final String REPLICATE = "replicate";
  /** 
   *  replicate description: Whether or not the group is replicate-able. */
  boolean replicate = false;
  
  /** 
   *  entrySet description: The set of Access Control entries for this principal. */
  AclEntrySet entrySet;
  
  /** 
   *  containerReference description: Reference to this object&apos;s container. */
  WTContainerRef containerReference;
  
  
  public boolean isReplicate()
  {
    return replicate;
  }
  
  
  public void setReplicate(boolean newReplicate) throws wt.util.WTPropertyVetoException
  {
    replicateValidate(newReplicate);
    this.replicate = newReplicate;
  }
  
  
  /**
   * Accepts every value; it is called before the field is assigned, so a same-package override can
   * block a change by throwing WTPropertyVetoException.
   */
  void replicateValidate(boolean newReplicate) throws wt.util.WTPropertyVetoException
  {
  }
  
  
  public AclEntrySet getEntrySet()
  {
    return entrySet;
  }
  
  
  public void setEntrySet(AclEntrySet newEntrySet)
  {
    // Assigned without any validation, unlike replicate and containerReference.
    entrySet = newEntrySet;
  }
  
  
  /** 
   *  Returns the name of the associated WTContainer object.
   *  Implements the wt.inf.container.WTContained method.
   */
  public String getContainerName()
  {
    try {
      // A null containerReference makes the getName call throw NullPointerException, which is
      // caught, so a group without a container yields null.
      return getContainerReference().getName();
    } catch (NullPointerException e) {
      return null;
    }
  }
  
  
  /** 
   *  Returns the WTContainer reference object.
   *  Implements the wt.inf.container.WTContained method.
   */
  public WTContainer getContainer()
  {
    // Resolves the reference through getObject on each call; with no reference it returns null
    // instead of failing.
    return (containerReference != null) ? (WTContainer) containerReference.getObject() : null;
  }
  
  
  /** 
   *  Returns a ContainerReference object to the container.
   *  Implements the wt.inf.container.WTContained method.
   */
  public WTContainerRef getContainerReference()
  {
    return containerReference;
  }
  
  
  public void setContainer(WTContainer wtc) throws wt.util.WTPropertyVetoException, wt.util.WTException
  {
    // A null container becomes a null reference, which the validator then rejects, so
    // setContainer(null) throws WTPropertyVetoException rather than clearing the field.
    setContainerReference(wtc == null ? null : WTContainerRef.newWTContainerRef(wtc));
  }
  
  
  public void setContainerReference(WTContainerRef newContainerReference) throws wt.util.WTPropertyVetoException
  {
    // Validation comes first, so a rejected reference leaves the previous containerReference in
    // place.
    containerReferenceValidate(newContainerReference);
    this.containerReference = newContainerReference;
  }
  
  
  /**  Asserts that the container can be set
    */
  void containerReferenceValidate(WTContainerRef newContainerReference) throws WTPropertyVetoException
  {
    // Resource key 22 is raised for a missing reference or for one whose referenced class is null;
    // the event carries the current value as both old and new, since nothing changed.
    if ((newContainerReference == null) || (newContainerReference.getReferencedClass() == null))
    {
      throw new WTPropertyVetoException(
      "wt.introspection.introspectionResource", "22",
      new Object[]
      { new PropertyDisplayName(
      "wt.org.WTGroup",
      "containerReference") },
      new PropertyChangeEvent(this, "containerReference", this.containerReference, this.containerReference));
    }
    
    // Resource key 35 is raised when the referenced class is neither WTContainer nor a subtype of
    // it, and the type name WTContainerRef is passed as an extra message argument.
    if ((newContainerReference != null)
    &&
    (newContainerReference.getReferencedClass() != null)
    &&
    (! WTContainer.class.isAssignableFrom(newContainerReference.getReferencedClass())))
    {
      throw new WTPropertyVetoException(
      "wt.introspection.introspectionResource", "35",
      new Object[]
      { new PropertyDisplayName(
      "wt.org.WTGroup",
      "containerReference"),
      "WTContainerRef" },
      new PropertyChangeEvent(this, "containerReference", this.containerReference, this.containerReference));
    }
    
  }
  
  
  /** 
   *  Returns the conceptual classname of this object.
   */
  public String getConceptualClassname()
  {
    return CLASSNAME;
  }
  
  
  /** 
   *  Returns the WTIntrospector ClassInfo for this class.
   */
  public wt.introspection.ClassInfo getClassInfo() throws wt.introspection.WTIntrospectionException
  {
    return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
  }
  
  
  /** 
   *  Return the report/display type of this class.
   */
  public String getType()
  {
    try
    {
      return getClassInfo().getDisplayName();
    }
    
    catch (wt.introspection.WTIntrospectionException e) { }
    return wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
  }
  
  
  public static final long EXTERNALIZATION_VERSION_UID = 8929811468740089592L;
  
  
  public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException
  {
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    // writeObject is used for the three object fields so that null values round-trip; only
    // replicate is written as a primitive.
    super.writeExternal(output);
    output.writeObject(containerReference);
    output.writeObject(description);
    output.writeObject(entrySet);
    output.writeBoolean(replicate);
  }
  
  
  /**
   * Gives subclasses direct access to WTPrincipal's stream writer, without this class's version
   * number and fields.
   */
  protected void super_writeExternal_WTGroup(java.io.ObjectOutput output) throws java.io.IOException
  {
    super.writeExternal(output);
  }
  
  
  public void readExternal(java.io.ObjectInput input) throws java.io.IOException, ClassNotFoundException
  {
    long readExternalVersionUID = input.readLong();
    // Both flags are false, so the version is checked and the WTPrincipal fields are read before
    // this class's fields.
    readVersion((WTGroup) this, input, readExternalVersionUID, false, false);
  }
  
  
  protected void super_readExternal_WTGroup(java.io.ObjectInput input) throws java.io.IOException, ClassNotFoundException
  {
    super.readExternal(input);
  }
  
  
  public void writeExternal(wt.pds.PersistentStoreIfc input) throws java.sql.SQLException, wt.pom.DatastoreException
  {
    // Parent columns go first; the store path carries no version number, since each attribute is
    // addressed by name.
    super.writeExternal(input);
    
    // containerReference goes through writeObject with its declared type rather than a scalar
    // setter; the reader below calls readObject with the same name, type and flag.
    input.writeObject("containerReference", containerReference, wt.inf.container.WTContainerRef.class, true);
    
    /** 
     *  description attribute */
    input.setString(DESCRIPTION, description);
    
    /** 
     *  entrySet attribute */
    input.setInlineObject("entrySet", "blob$entrySet", entrySet);
    
    /** 
     *  replicate attribute */
    input.setBoolean(REPLICATE, replicate);
  }
  
  
  public void readExternal(wt.pds.PersistentRetrieveIfc input) throws java.sql.SQLException, wt.pom.DatastoreException
  {
    super.readExternal(input);
    
    // The current field value is passed in alongside the name and type, and the returned object
    // replaces it.
    containerReference = (WTContainerRef) input.readObject("containerReference", containerReference, wt.inf.container.WTContainerRef.class, true);
    
    /** 
     *  description attribute */
    description = input.getString(DESCRIPTION);
    
    /** 
     *  entrySet attribute */
    entrySet = (AclEntrySet) input.getInlineObject("entrySet", "blob$entrySet");
    
    /** 
     *  replicate attribute */
    replicate = input.getBoolean(REPLICATE);
  }
  
  
  /** 
   *  Reads local versions of instance variables from the given input.
   *
   *  @param input contains the source for the externalization.
   *  skipSuper For internal use only.
   */
  boolean readVersion8929811468740089592L(java.io.ObjectInput input, long readExternalVersionUID, boolean skipSuper) throws java.io.IOException, java.lang.ClassNotFoundException
  {
    // When skipSuper is true the WTPrincipal fields are not read, so the stream must already be
    // positioned at containerReference.
    if (! skipSuper)
    {
      super.readExternal(input);
    }
    
    // Each cast assumes the stream holds the types writeExternal wrote; any other object there
    // fails with ClassCastException.
    containerReference = (WTContainerRef) input.readObject();
    
    /** 
     *  description attribute */
    description = (String) input.readObject();
    
    /** 
     *  entrySet attribute */
    entrySet = (AclEntrySet) input.readObject();
    
    /** 
     *  replicate attribute */
    replicate = input.readBoolean();
    
    return true;
  }
  
  /** 
   *  Reads an object given the version number read from the stream.
   *
   *  @param input contains the source for the externalization.
   *  skipSuperRead Boolean indicating whether to skip reading super class
   */
  protected boolean readVersion(WTGroup this_object, java.io.ObjectInput input, long readExternalVersionUID, boolean skipInitialVersionCheck, boolean skipSuperRead) throws java.io.IOException, java.lang.ClassNotFoundException
  {
    // The current version goes straight to its reader, a second recognized value is delegated to a
    // reader on WTGroup, and any other value falls to readOldVersion.
    if (readExternalVersionUID == 8929811468740089592L)
    {
      return readVersion8929811468740089592L(input, readExternalVersionUID, skipSuperRead);
    }
    
    if(readExternalVersionUID == 8929811468740089592L)
    {
      return ((WTGroup) this).readVersion8929811468740089592L(input, readExternalVersionUID, skipSuperRead);
    }
    
    if (readExternalVersionUID == 1254554970577068071L)
    {
      return ((WTGroup) this).readVersion1254554970577068071L(input, readExternalVersionUID, skipSuperRead);
    }
    
    // This class's readOldVersion always throws InvalidClassException naming both version values,
    // so the rewrite request below is reached only if a same-package override returns.
    boolean extendersDidRead = readOldVersion(input, readExternalVersionUID, skipInitialVersionCheck, skipSuperRead);
    if( input instanceof wt.pds.PDSObjectInput )
      wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    return extendersDidRead;
    
  }
  
  /**
   * Exposes WTPrincipal's readVersion so that a subclass overriding readVersion can still reach
   * the parent's dispatch.
   */
  protected boolean super_readVersion_WTGroup(_WTGroup this_object, java.io.ObjectInput input, long readExternalVersionUID, boolean skipInitialVersionCheck, boolean skipSuperRead) throws java.io.IOException, java.lang.ClassNotFoundException
  {
    return super.readVersion(this_object, input, readExternalVersionUID, skipInitialVersionCheck, skipSuperRead);
  }
  
  boolean readOldVersion(java.io.ObjectInput input, long readExternalVersionUID, boolean skipInitialVersionCheck, boolean skipSuperRead) throws java.io.IOException, java.lang.ClassNotFoundException
  {
    throw new java.io.InvalidClassException(CLASSNAME,
    "Local class not compatible: stream classdesc externalizationVersionUID=" + readExternalVersionUID +
    " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }
}
