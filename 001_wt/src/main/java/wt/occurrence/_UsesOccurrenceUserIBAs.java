/*
 * Carries an occurrence reference, persist info, a type definition reference, a type-info object
 * and an attribute container for a typed occurrence. The setters for the occurrence and type
 * definition references veto null, while the other setters accept anything. Java streams write
 * four fields, plus the attribute container only when the output is not a PDS stream. The store
 * path never persists the container. Reading recognises the current version and two further
 * version values, and any other value raises InvalidClassException.
 */
package wt.occurrence;

import java.beans.PropertyChangeEvent;

import wt.fc.PersistInfo;
import wt.iba.value.AttributeContainer;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.type.TypeDefinitionReference;
import wt.util.WTPropertyVetoException;

public abstract class _UsesOccurrenceUserIBAs implements wt.occurrence.UserIBAOccurrenceData, wt.occurrence.UsesOccurrenceData, wt.type.Typed,
                                                         UsesOccurrenceUserIBAsTypeInterface,
                                                         java.io.Externalizable
{
  static final long serialVersionUID = 1L;

  static final String RESOURCE = "wt.occurrence.occurrenceResource";

  /**
   * Names the concrete subclass; used for toString, introspection and veto display names.
   */
  static final String CLASSNAME = UsesOccurrenceUserIBAs.class.getName();

  /**
   * Not written by the store path or to PDS streams, so after those reads it keeps whatever value
   * it had.
   */
  AttributeContainer theAttributeContainer;
  public AttributeContainer getAttributeContainer()
  {
  return theAttributeContainer;
}

  /**
   * No validation; null is accepted.
   */
  public void setAttributeContainer( AttributeContainer attrContainer )
  {
  this.theAttributeContainer = attrContainer;
}

  DataOccurrenceReference occReference;
  public DataOccurrenceReference getOccReference()
  {
    return occReference;
  }

  public void setOccReference( DataOccurrenceReference occReference )
  throws WTPropertyVetoException
  {
    occReferenceValidate(occReference);
    this.occReference = occReference;
  }
  void occReferenceValidate( DataOccurrenceReference occReference)
          throws WTPropertyVetoException
  {
    // Only null is vetoed; the event carries the current field as the old value and the argument
    // as the new one.
    if (occReference == null)
      throw new WTPropertyVetoException("wt.fc.fcResource",
                                        "22",
                                        new Object[]
                                        { new PropertyDisplayName(CLASSNAME,
        "occReference") },
                                        new PropertyChangeEvent(this,
        "occReference",
        this.occReference,
        occReference));
  }

  /**
   * Created eagerly, so persist info is non-null until replaced by a setter or a read.
   */
  PersistInfo thePersistInfo = new PersistInfo();

  public PersistInfo getPersistInfo()
  {
    return thePersistInfo;
  }

  public void setPersistInfo( PersistInfo thePersistInfo )
  {
    this.thePersistInfo = thePersistInfo;
  }

  TypeDefinitionReference typeDefinitionReference;
  public TypeDefinitionReference getTypeDefinitionReference()
  {
    return typeDefinitionReference;
  }

  public void setTypeDefinitionReference( TypeDefinitionReference typeDefinitionReference )
  throws WTPropertyVetoException
  {
    typeDefinitionReferenceValidate(typeDefinitionReference);
    this.typeDefinitionReference = typeDefinitionReference;
  }
  void typeDefinitionReferenceValidate( TypeDefinitionReference typeDefinitionReference)
          throws WTPropertyVetoException
  {
    // Same rule as the occurrence reference: null is vetoed and the field keeps its previous
    // value.
    if (typeDefinitionReference == null)
      throw new WTPropertyVetoException("wt.fc.fcResource",
                                        "22",
                                        new Object[]
                                        { new PropertyDisplayName(CLASSNAME,
        "typeDefinitionReference") },
                                        new PropertyChangeEvent(this,
        "typeDefinitionReference",
        this.typeDefinitionReference,
        typeDefinitionReference));
  }

   //# begin UsesOccurrenceUserIBAs.typeInfo.instance.variable
  UsesOccurrenceUserIBAsTypeInfo typeInfoUsesOccurrenceUserIBAs = new UsesOccurrenceUserIBAsTypeInfo();
  //# end UsesOccurrenceUserIBAs.typeInfo.instance.variable
  //# begin UsesOccurrenceUserIBAs.typeInfo property getter

  public UsesOccurrenceUserIBAsTypeInfo
      getTypeInfoUsesOccurrenceUserIBAs()
  {
    // Returns the instance created at construction unless it was replaced; it is written by both
    // serialization paths.
    return typeInfoUsesOccurrenceUserIBAs;
  }
  //# end UsesOccurrenceUserIBAs.typeInfo property getter

  //# begin UsesOccurrenceUserIBAs.typeInfo standard property setter

  public void setTypeInfoUsesOccurrenceUserIBAs(
      UsesOccurrenceUserIBAsTypeInfo newTypeInfoUsesOccurrenceUserIBAs )
  {
    // Accepts null without validation, and a null value is then written as null on both paths.
    this.typeInfoUsesOccurrenceUserIBAs = newTypeInfoUsesOccurrenceUserIBAs;
  }
  //# end UsesOccurrenceUserIBAs.typeInfo standard property setter


  public java.lang.String toString()
  {
    return getConceptualClassname();
  }

  public java.lang.String getConceptualClassname()
  {
    return CLASSNAME;
  }

  public ClassInfo getClassInfo() throws WTIntrospectionException
  {
    return WTIntrospector.getClassInfo( getConceptualClassname());
  }

  public java.lang.String getType()
  {
    try
    {
      return getClassInfo().getDisplayName();
    }
    catch (WTIntrospectionException wie)
    {
      // Falls back to WTStringUtilities.tail of the class name on '.' when introspection fails, so
      // getType does not throw.
      return wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
    }
  }

  public boolean equals( Object other )
  {
    // Equality and hashing both go through PersistenceHelper; keep them paired.
    return wt.fc.PersistenceHelper.equals(this, other);
  }

  public int hashCode()
  {
    return wt.fc.PersistenceHelper.hashCode(this);
  }

  /**
   * Written first on the Java stream; it selects readVersion2155843246461434108L on read.
   */
  public static final long EXTERNALIZATION_VERSION_UID = 2155843246461434108L;

  public void writeExternal( java.io.ObjectOutput output ) throws java.io.IOException
  {
    output.writeLong( EXTERNALIZATION_VERSION_UID );

    // Order is occurrence, persist info, type definition, type info; the reader must follow it
    // exactly.
    output.writeObject( occReference );
    output.writeObject( thePersistInfo );
    output.writeObject( typeDefinitionReference );
    output.writeObject( typeInfoUsesOccurrenceUserIBAs );
    // This PDS test must mirror the PDSObjectInput test in the reader, or the stream falls out of
    // step by one object.
    if (!(output instanceof wt.pds.PDSObjectOutput))
    {
    output.writeObject( theAttributeContainer );
  }
  }

  public void readExternal( java.io.ObjectInput input ) throws java.io.IOException,
                                                               java.lang.ClassNotFoundException
  {
    long version = input.readLong();
    readVersion( (UsesOccurrenceUserIBAs) this, input, version, false, false );
  }

  public void writeExternal( wt.pds.PersistentStoreIfc store ) throws java.sql.SQLException,
                                                                      wt.pom.DatastoreException
  {
    // Four named fields and no attribute container; the names must match the store-path
    // readExternal.
    store.writeObject( "occReference", occReference, DataOccurrenceReference.class, true );
    store.writeObject( "thePersistInfo", thePersistInfo, PersistInfo.class, true );
    store.writeObject( "typeDefinitionReference", typeDefinitionReference, TypeDefinitionReference.class, true );
    store.writeObject( "typeInfoUsesOccurrenceUserIBAs", typeInfoUsesOccurrenceUserIBAs, UsesOccurrenceUserIBAsTypeInfo.class, true );
  }

  public void readExternal( wt.pds.PersistentRetrieveIfc input ) throws java.sql.SQLException,
                                                                        wt.pom.DatastoreException
  {
    occReference = (DataOccurrenceReference) input.readObject( "occReference", occReference, DataOccurrenceReference.class, true );
    thePersistInfo = (PersistInfo) input.readObject( "thePersistInfo", thePersistInfo, PersistInfo.class, true );
    typeDefinitionReference = (TypeDefinitionReference) input.readObject( "typeDefinitionReference", typeDefinitionReference, TypeDefinitionReference.class, true );
    typeInfoUsesOccurrenceUserIBAs = (UsesOccurrenceUserIBAsTypeInfo) input.readObject( "typeInfoUsesOccurrenceUserIBAs", typeInfoUsesOccurrenceUserIBAs, UsesOccurrenceUserIBAsTypeInfo.class, true );
  }

  boolean readVersion2155843246461434108L( java.io.ObjectInput input, long version, boolean passThru ) throws java.io.IOException,
                                                                                                             java.lang.ClassNotFoundException
  {
    // Reads in writeExternal's order and bypasses the setters' null checks.
    occReference = (DataOccurrenceReference) input.readObject();
    thePersistInfo = (PersistInfo) input.readObject();
    typeDefinitionReference = (TypeDefinitionReference) input.readObject();
    typeInfoUsesOccurrenceUserIBAs = (UsesOccurrenceUserIBAsTypeInfo) input.readObject();
    // Reads the container only for non-PDS input, matching what writeExternal wrote.
    if (!(input instanceof PDSObjectInput))
    {
    theAttributeContainer = (AttributeContainer) input.readObject();
  }
  return true;
  }

  protected boolean readVersion( UsesOccurrenceUserIBAs obj, java.io.ObjectInput input, long version, boolean passThru, boolean retVal ) throws java.io.IOException, java.lang.ClassNotFoundException
  {
    // The current version uses this class's reader, and the second and third listed values are
    // routed to readVersion methods named after them on UsesOccurrenceUserIBAs. Once a branch
    // matches, its result is returned without reaching readOldVersion.
    if (version == EXTERNALIZATION_VERSION_UID)
      return readVersion2155843246461434108L( input, version, retVal ); else
      if (version == -1381485521853513321L)
      return ((UsesOccurrenceUserIBAs) this).readVersion_1381485521853513321L( input, version, retVal ); else
      if (version == -4058132530801851257L)
      return ((UsesOccurrenceUserIBAs) this).readVersion_4058132530801851257L( input, version, retVal );

    boolean returnedSomething = readOldVersion( input, version, passThru, retVal );
    // Reached only if readOldVersion returns normally; the version here always throws first.
    if (input instanceof wt.pds.PDSObjectInput)
    {
      wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    }
    return returnedSomething;
  }

  boolean readOldVersion( java.io.ObjectInput input, long version, boolean passThru, boolean retVal ) throws java.io.IOException,
                                                                                                              java.lang.ClassNotFoundException
  {
    // Any version not matched in readVersion ends here, with both values in the message.
    throw new java.io.InvalidClassException( CLASSNAME,
        "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
  }
}
