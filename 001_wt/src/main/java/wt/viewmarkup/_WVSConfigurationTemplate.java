/*
 * Holds a configuration template's data: a configuration type, a container reference, persistence
 * info and four content-related fields. It has no persistable superclass, so it supplies its own
 * toString, equals and hashCode, the last two delegating to PersistenceHelper. Setters validate
 * first: configurationType gets a lazily resolved length limit, and containerReference must be
 * non-null and point at a WTContainer class. Stream serialization writes a version number, then
 * type, container reference and persist info, and adds the content fields only for non-PDS
 * streams; reading applies the same test to its input. The datastore path stores only type,
 * container reference and persist info.
 */
package wt.viewmarkup;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.util.Vector;

import wt.content.ContentHolder;
import wt.content.HttpContentOperation;
import wt.fc.EvolvableHelper;
import wt.fc.PersistInfo;
import wt.fc.PersistenceHelper;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTStringUtilities;

/**
 * Extends no class, so each serialization method handles all of its own state with no parent call.
 * readExternal casts this to WVSConfigurationTemplate, so instances must be of that type.
 */
public abstract class _WVSConfigurationTemplate
  implements ContentHolder, WTContained, Externalizable
{
  static final long serialVersionUID = 1;

  static final String RESOURCE = "wt.viewmarkup.viewmarkupResource";
  /**
   * Uses the concrete WVSConfigurationTemplate name for introspection, display names, toString and
   * the version-mismatch message.
   */
  static final String CLASSNAME = WVSConfigurationTemplate.class.getName();

  /**
   * Name of 'configurationType' attribute
   */
  public static final String CONFIGURATION_TYPE = "configurationType";

  /**
   * Maximum size of 'configurationType' attribute, looked up lazily
   */
  static int CONFIGURATION_TYPE_UPPER_LIMIT = -1;

  /**
   * A null configuration type is accepted, because configurationTypeValidate only checks non-null
   * values.
   */
  String configurationType;

  public String getConfigurationType()
    
  {
    return configurationType;
  }

  /**
   * @exception wt.util.WTPropertyVetoException
   */
  public void setConfigurationType(String configurationType)
    throws wt.util.WTPropertyVetoException
  {

    configurationTypeValidate(configurationType);
    this.configurationType = configurationType;
  }

  /**
   * The limit is a static shared by all instances and resolved once. A value below 1 triggers the
   * "UpperLimit" lookup from the property descriptor, with 60 used if introspection throws.
   */
  void configurationTypeValidate(String configurationType)
    throws wt.util.WTPropertyVetoException
  {

    if (CONFIGURATION_TYPE_UPPER_LIMIT < 1)
    {

      try
      {
        CONFIGURATION_TYPE_UPPER_LIMIT =
          ((Integer) WTIntrospector
            .getClassInfo(CLASSNAME)
            .getPropertyDescriptor(CONFIGURATION_TYPE)
            .getValue("UpperLimit"))
            .intValue();
      }
      catch (wt.introspection.WTIntrospectionException ie)
      {
        CONFIGURATION_TYPE_UPPER_LIMIT = 60;
      }
    }
    // A non-null value that fails the stored-length check is vetoed. The message reports the
    // smaller of the limit and the database string size in characters, and the event carries the
    // old and rejected values.
    if (configurationType != null && !PersistenceHelper.checkStoredLength(configurationType.toString(), CONFIGURATION_TYPE_UPPER_LIMIT, true))
    {
      throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] { new PropertyDisplayName(CLASSNAME, CONFIGURATION_TYPE), String.valueOf(Math.min(WVSConfigurationTemplate.CONFIGURATION_TYPE_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) }, new java.beans.PropertyChangeEvent(this, CONFIGURATION_TYPE, this.configurationType, configurationType));
    }
  }

  /**
   * This and the other three content fields (hasContents, httpVector, operation) have empty
   * validators, so their setters accept any value, null included. None of them is written by the
   * datastore path.
   */
  Vector contentVector;

  public Vector getContentVector()
    
  {
    return contentVector;
  }

  /**
   * @exception wt.util.WTPropertyVetoException
   */
  public void setContentVector(Vector contentVector)
    throws wt.util.WTPropertyVetoException
  {

    contentVectorValidate(contentVector);
    this.contentVector = contentVector;
  }

  void contentVectorValidate(Vector contentVector)
    throws wt.util.WTPropertyVetoException
  {}

  boolean hasContents;

  public boolean isHasContents() 
    {
    return hasContents;
  }

  /**
   * @exception wt.util.WTPropertyVetoException
   */
  public void setHasContents(boolean hasContents)
    throws wt.util.WTPropertyVetoException
  {

    hasContentsValidate(hasContents);
    this.hasContents = hasContents;
  }

  void hasContentsValidate(boolean hasContents)
    throws wt.util.WTPropertyVetoException
  {}

  HttpContentOperation operation;

  public HttpContentOperation getOperation() 
    {
    return operation;
  }

  /**
   * @exception wt.util.WTPropertyVetoException
   */
  public void setOperation(HttpContentOperation operation)
    throws wt.util.WTPropertyVetoException
  {

    operationValidate(operation);
    this.operation = operation;
  }

  void operationValidate(HttpContentOperation operation)
    throws wt.util.WTPropertyVetoException
  {}

  Vector httpVector;

  public Vector getHttpVector() 
    {
    return httpVector;
  }

  /**
   * @exception wt.util.WTPropertyVetoException
   */
  public void setHttpVector(Vector httpVector)
    throws wt.util.WTPropertyVetoException
  {

    httpVectorValidate(httpVector);
    this.httpVector = httpVector;
  }

  void httpVectorValidate(Vector httpVector)
    throws wt.util.WTPropertyVetoException
  {}

  /**
   * Starts as a fresh PersistInfo, so getPersistInfo returns non-null on a new instance.
   * setPersistInfo performs no check and can replace it with null.
   */
  PersistInfo       thePersistInfo = new PersistInfo();

  public PersistInfo getPersistInfo()
  {
    return (PersistInfo) thePersistInfo;
  }

  public void setPersistInfo(PersistInfo thePersistInfo)
  {
    this.thePersistInfo = (PersistInfo) thePersistInfo;
  }

  WTContainerRef  containerReference;

  /**
   * A missing container reference raises a NullPointerException that is caught, so the name is
   * null rather than an error.
   */
  public String getContainerName()
    
  {
    String retVal;
    try {
      retVal = getContainerReference().getName();
    } catch ( NullPointerException e ) {
      retVal = null;
    }
    return retVal;
  }

  /**
   * Resolves the referenced object only when a reference is set; with none, the result is null.
   */
  public WTContainer getContainer()
  {
    WTContainer retVal = null;
    if ( containerReference != null )
      retVal = (WTContainer)containerReference.getObject();

    return retVal;
  }

  public WTContainerRef getContainerReference()
    
  {
    return containerReference;
  }

  /**
   * A null container becomes a null reference, which containerReferenceValidate rejects, so
   * setContainer(null) throws a veto exception rather than clearing the container.
   */
  public void setContainer(WTContainer container)
    throws wt.util.WTPropertyVetoException,
           wt.util.WTException
  {
    setContainerReference( container == null 
                         ? null
                         : WTContainerRef.newWTContainerRef( container ) );
  }

  /**
   * @exception wt.util.WTPropertyVetoException
   */
  public void setContainerReference(WTContainerRef containerReference)
    throws wt.util.WTPropertyVetoException
  {
    containerReferenceValidate( containerReference );
    this.containerReference = (WTContainerRef)containerReference;
  }

  /**
   * Two checks apply in order. A null reference, or one with no referenced class, is vetoed with
   * key "22". A referenced class not assignable to WTContainer is vetoed with key "35", with
   * "WTContainerRef" as an extra message argument.
   */
  void containerReferenceValidate(WTContainerRef containerReference)
    throws wt.util.WTPropertyVetoException
  {
    if ( containerReference == null || containerReference.getReferencedClass() == null )
      throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource",
                                                "22",
                                                new Object[] { new PropertyDisplayName(CLASSNAME, "containerReference") },
                                                new PropertyChangeEvent(this,"containerReference", this.containerReference, containerReference));
  
    else if ( containerReference != null && containerReference.getReferencedClass() != null && ! WTContainer.class.isAssignableFrom(containerReference.getReferencedClass()) )
      throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource",
                                                "35",
                                                new Object[] { new PropertyDisplayName(CLASSNAME, "containerReference"), "WTContainerRef" },
                                                new PropertyChangeEvent(this,"containerReference", this.containerReference, containerReference));

  }

  /**
   * Returns the class name, so two different templates print identically.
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
    throws wt.introspection.WTIntrospectionException
  {
    return WTIntrospector.getClassInfo(getConceptualClassname());
  }

  public String getType() 
  {
    try
    {
      return (getClassInfo().getDisplayName());
    }
    catch (wt.introspection.WTIntrospectionException wtie)
    {
      return (WTStringUtilities.tail(getConceptualClassname(), '.'));
    }
  }

  /**
   * Equality and hashing both delegate to PersistenceHelper so they stay consistent with each
   * other; changing one without the other would break hash-based collections.
   */
  public boolean equals(Object aWTObject)
  {
    return PersistenceHelper.equals(this, aWTObject);
  }

  public int hashCode()
  {
    return PersistenceHelper.hashCode(this);
  }

  public static final long EXTERNALIZATION_VERSION_UID = 1439420876256226059L ;

  public void writeExternal(ObjectOutput output) throws IOException {
    // The version number is written first so the reader can pick a version before reading any
    // field; the order after it must match readVersion1439420876256226059L.
    output.writeLong( EXTERNALIZATION_VERSION_UID );
    output.writeObject(configurationType);
    output.writeObject(containerReference);
    output.writeObject(thePersistInfo);
    // content fields are not stored in blobbed (PDS) streams
    if (! (output instanceof PDSObjectOutput)) {
      output.writeObject(contentVector);
      output.writeBoolean(hasContents);
      output.writeObject(httpVector);
      output.writeObject(operation);
    }
  }

  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    long version = input.readLong();
    readVersion((WVSConfigurationTemplate)this,input,version,false,false);
  }

  /**
   * The datastore path writes no version number and none of the content fields; only these three
   * columns are stored.
   */
  public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
    output.setString(CONFIGURATION_TYPE, configurationType);
    output.writeObject("containerReference", containerReference, WTContainerRef.class, true);
    output.writeObject("thePersistInfo", thePersistInfo, PersistInfo.class, true);
  }

  public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
      configurationType = input.getString(CONFIGURATION_TYPE);
      // The current field values are passed in alongside each column name and type when the
      // reference and persist info are read.
      containerReference = (WTContainerRef)input.readObject("containerReference", containerReference, WTContainerRef.class, true);
      thePersistInfo = (PersistInfo)input.readObject("thePersistInfo", thePersistInfo, PersistInfo.class, true);
  }

  /**
   * This class has no parent state to read, so superHasRead is not consulted. Fields are read in
   * writeExternal's order.
   */
  boolean readVersion1439420876256226059L(ObjectInput  input,
                                           long         localVersionID,
                                           boolean      superHasRead)
    throws IOException, ClassNotFoundException {
    configurationType = (String) input.readObject();
    containerReference = (WTContainerRef) input.readObject();
    thePersistInfo = (PersistInfo) input.readObject();
    // Content fields are skipped exactly when the input is a PDSObjectInput. The stream stays
    // aligned only if the writer used a PDSObjectOutput in the same cases.
    if (! (input instanceof PDSObjectInput)) {
      contentVector = (Vector) input.readObject();
      hasContents = input.readBoolean();
      httpVector = (Vector) input.readObject();
      operation = (HttpContentOperation) input.readObject();
    }
    return true;
  }

  protected boolean readVersion (WVSConfigurationTemplate        instance,
                                 ObjectInput   input,
                                 long          localExtVersUID,
                                 boolean       superHasRead,
                                 boolean       superHasReadVersion)
    throws IOException, ClassNotFoundException {
    boolean result = true;
    // An exact version match uses the current reader. Any other version reaches readOldVersion,
    // which throws InvalidClassException here.
    if ( localExtVersUID == EXTERNALIZATION_VERSION_UID ) {
      result = readVersion1439420876256226059L (input,
                                                localExtVersUID,
                                                superHasReadVersion);
    } else if (localExtVersUID == EXTERNALIZATION_VERSION_UID) {  
      result = ((WVSConfigurationTemplate) this).readVersion1439420876256226059L(input, localExtVersUID, superHasReadVersion);
    } else {
      result = readOldVersion (input, localExtVersUID, superHasRead, superHasReadVersion);
      // For blobbed (PDSObjectInput) input, EvolvableHelper is asked to rewrite the evolved
      // object; this runs only if readOldVersion returns normally.
      if (input instanceof PDSObjectInput) {
        EvolvableHelper.requestRewriteOfEvolvedBlobbedObject () ;
      }
    }
    return result;
  }

  boolean readOldVersion (ObjectInput input,
                                 long        localExtVersUID,
                                 boolean     superHasRead,
                                 boolean     superHasReadVersion)
    throws IOException, ClassNotFoundException {
    // The message includes both the stream's version number and this class's.
    throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="+localExtVersUID+" local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID);
  }

}
