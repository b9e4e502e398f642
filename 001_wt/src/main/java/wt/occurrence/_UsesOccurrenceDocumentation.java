/*
 * Holds a link between a WTDocument reference and a data occurrence reference, plus persistence
 * info, and moves those three values through two serialization paths. The setters validate before
 * they assign. The document reference must be non-null and must point to a WTDocument-compatible
 * class, and the occurrence reference must be non-null. Java stream serialization writes a version
 * long followed by the three objects, and reading dispatches on that long. The persistent-store
 * path reads and writes the same fields by name, without a version header.
 */
package wt.occurrence;

import java.beans.PropertyChangeEvent;

import wt.doc.WTDocument;
import wt.fc.ObjectReference;
import wt.fc.PersistInfo;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.util.WTPropertyVetoException;

public abstract class _UsesOccurrenceDocumentation implements wt.occurrence.DocumentationOccurrenceData, wt.occurrence.UsesOccurrenceData, java.io.Externalizable
{
  static final long serialVersionUID = 1L;

  static final String RESOURCE = "wt.occurrence.occurrenceResource";

  /**
   * Names the concrete subclass rather than this abstract class; toString, introspection lookup
   * and the veto messages' display names all use this value.
   */
  static final String CLASSNAME = UsesOccurrenceDocumentation.class.getName();

  /**
   * Holds only a reference; getDoc resolves it through getObject on every call.
   */
  ObjectReference docReference;
  public WTDocument getDoc()
  {
    // Null when no reference is set; the cast relies on the referenced-class check that
    // docReferenceValidate applies when the value comes through setDocReference.
    return (docReference != null)
           ? (WTDocument) docReference.getObject()
           : null;
  }

  public ObjectReference getDocReference()
  {
    return docReference;
  }
  /**
   * Wraps the document in a new ObjectReference; a null document becomes a null reference, which
   * setDocReference then vetoes, so this setter cannot clear the field.
   */
  public void setDoc( WTDocument doc ) throws WTPropertyVetoException, wt.util.WTException
  {
    setDocReference((doc == null)
                    ? null
                    : ObjectReference.newObjectReference(doc));
  }
  public void setDocReference( ObjectReference docReference ) throws WTPropertyVetoException
  {
    // Validation runs before assignment, so a vetoed value leaves the previous reference in place.
    docReferenceValidate(docReference);
    this.docReference = docReference;
  }
  /**
   * Runs two checks in order: first it rejects a null reference or one with no referenced class,
   * then it rejects a referenced class outside the WTDocument hierarchy.
   */
  void docReferenceValidate( ObjectReference docReference)
          throws WTPropertyVetoException
  {
    if (docReference == null ||
        docReference.getReferencedClass() == null)
      throw new WTPropertyVetoException("wt.introspection.introspectionResource",
                                        "22",
                                        new Object[]
                                        { new PropertyDisplayName(CLASSNAME,
        "docReference") },
                                        new PropertyChangeEvent(this,
        "docReference",
        this.docReference,
        this.docReference));
    // Reached only after the first check passed, so the null tests here always hold and only the
    // assignability test decides.
    if (docReference != null &&
        docReference.getReferencedClass() != null &&
        !(WTDocument.class.isAssignableFrom(docReference.getReferencedClass())))
      throw new WTPropertyVetoException("wt.introspection.introspectionResource",
                                        "35", new Object[]
                                        { new PropertyDisplayName(CLASSNAME,
        "docReference"), "ObjectReference" }, new PropertyChangeEvent(this,
        "docReference", this.docReference, this.docReference));
  }

  /**
   * Created eagerly, so getPersistInfo returns a non-null object until setPersistInfo or a read
   * replaces it.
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
    // Only null is rejected; the parameter type already limits what can be passed.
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

  public java.lang.String toString()
  {
    // Returns the conceptual class name, so every instance prints the same text whatever its
    // fields hold.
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
      // If introspection fails, getType falls back to WTStringUtilities.tail of the class name on
      // '.', so the exception never reaches the caller.
      return wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
    }
  }

  public boolean equals( Object other )
  {
    // Equality and hashing both delegate to PersistenceHelper, which keeps them consistent; change
    // them together.
    return wt.fc.PersistenceHelper.equals(this, other);
  }

  public int hashCode()
  {
    return wt.fc.PersistenceHelper.hashCode(this);
  }

  /**
   * Written first on the Java stream and compared on read; changing the field order in
   * writeExternal needs a new value and a matching reader.
   */
  public static final long EXTERNALIZATION_VERSION_UID = 4766408935657049753L;

  public void writeExternal( java.io.ObjectOutput output ) throws java.io.IOException
  {
    output.writeLong( EXTERNALIZATION_VERSION_UID );

    // Order is document, occurrence, persist info; readVersion4766408935657049753L must read in
    // exactly this order.
    output.writeObject( docReference );
    output.writeObject( occReference );
    output.writeObject( thePersistInfo );
  }

  public void readExternal( java.io.ObjectInput input ) throws java.io.IOException,
                                                               java.lang.ClassNotFoundException
  {
    long version = input.readLong();
    // The cast requires the instance to be a UsesOccurrenceDocumentation; the boolean result is
    // discarded.
    readVersion( (UsesOccurrenceDocumentation) this, input, version, false, false );
  }

  public void writeExternal( wt.pds.PersistentStoreIfc store ) throws java.sql.SQLException,
                                                                      wt.pom.DatastoreException
  {
    // Field names here must match those used in the store-path readExternal below.
    store.writeObject( "docReference", docReference, ObjectReference.class, true );
    store.writeObject( "occReference", occReference, DataOccurrenceReference.class, true );
    store.writeObject( "thePersistInfo", thePersistInfo, PersistInfo.class, true );
  }

  public void readExternal( wt.pds.PersistentRetrieveIfc input ) throws java.sql.SQLException,
                                                                        wt.pom.DatastoreException
  {
    docReference = (ObjectReference) input.readObject( "docReference", docReference, ObjectReference.class, true );
    occReference = (DataOccurrenceReference) input.readObject( "occReference", occReference, DataOccurrenceReference.class, true );
    thePersistInfo = (PersistInfo) input.readObject( "thePersistInfo", thePersistInfo, PersistInfo.class, true );
  }

  boolean readVersion4766408935657049753L( java.io.ObjectInput input, long version, boolean passThru ) throws java.io.IOException,
                                                                                                             java.lang.ClassNotFoundException
  {
    // Reads the three objects in the order writeExternal wrote them, bypassing setter validation.
    docReference = (ObjectReference) input.readObject();
    occReference = (DataOccurrenceReference) input.readObject();
    thePersistInfo = (PersistInfo) input.readObject();
    return true;
  }

  protected boolean readVersion( UsesOccurrenceDocumentation obj, java.io.ObjectInput input, long version, boolean passThru, boolean retVal ) throws java.io.IOException, java.lang.ClassNotFoundException
  {
    // The current version goes to its reader; any other value falls through to readOldVersion.
    if (version == EXTERNALIZATION_VERSION_UID)
      return readVersion4766408935657049753L( input, version, retVal );

    if (version == EXTERNALIZATION_VERSION_UID)
      return ((UsesOccurrenceDocumentation) this).readVersion4766408935657049753L( input, version, retVal );

    boolean returnedSomething = readOldVersion( input, version, passThru, retVal );
    // The rewrite request is reached only if readOldVersion returns normally, which the version in
    // this class never does.
    if (input instanceof wt.pds.PDSObjectInput)
    {
      wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    }
    return returnedSomething;
  }

  boolean readOldVersion( java.io.ObjectInput input, long version, boolean passThru, boolean retVal ) throws java.io.IOException,
                                                                                                              java.lang.ClassNotFoundException
  {
    // Any stream version other than the current one ends here, and the message names both the
    // stream's value and the local value.
    throw new java.io.InvalidClassException( CLASSNAME,
        "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }
}
