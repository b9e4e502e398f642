/*
 * Pairs a coding system with an identifier that is unique inside it, and carries both strings
 * through a version-prefixed Java stream and through named persistent-store columns. Each setter
 * runs a validator that enforces a stored-length limit. The limit is loaded lazily from the
 * introspected property's UpperLimit value into a static field shared by every instance, and 200
 * is used when introspection fails. No superclass state is involved, so the stream holds only the
 * version number and the two strings.
 */
package wt.org;

import wt.fc.ObjectMappable;

/** 
 *  Identifies an Organization.
 *
 */
public abstract class _WTOrganizationIdentifier implements ObjectMappable, wt.util.Evolvable
{
  static final long serialVersionUID = 1;
  static final String RESOURCE = "wt.org.orgResource";
  static final String CLASSNAME = WTOrganizationIdentifier.class.getName();
  
  /** 
   *  Bundled Property codingSystem key */
  public static final String CODING_SYSTEM = "codingSystem";
  /** 
   *  codingSystem description: The coding system that is being applied to uniquely identify an organization. */
  static int CODING_SYSTEM_UPPER_LIMIT  = -1;
  /**
   * The validator accepts null; only non-null values are length-checked.
   */
  String  codingSystem;
  
  /** 
   *  Bundled Property uniqueIdentifier key */
  public static final String UNIQUE_IDENTIFIER = "uniqueIdentifier";
  /** 
   *  uniqueIdentifier description: The unique identifier of an Organization within its coding system. */
  static int UNIQUE_IDENTIFIER_UPPER_LIMIT = -1;
  String  uniqueIdentifier;
  
  
  public String getCodingSystem()
  {
    return codingSystem;
  }
  
  
  public void setCodingSystem(String newCodingSystem) throws wt.util.WTPropertyVetoException
  {
    // A rejected value throws before the assignment, leaving the old codingSystem in place.
    codingSystemValidate(newCodingSystem);
    this.codingSystem = newCodingSystem;
  }
  
  
  void codingSystemValidate(String newCodingSystem) throws wt.util.WTPropertyVetoException
  {
    
    // Any value below 1 means the limit has not been loaded yet; the initial -1 forces a lookup on
    // the first validation, and the loaded limit is then reused by all instances.
    if (CODING_SYSTEM_UPPER_LIMIT < 1) {
        try {
            
            
            // Reads the UpperLimit value from the codingSystem property descriptor; the cast
            // assumes that value is an Integer.
            CODING_SYSTEM_UPPER_LIMIT = ((Integer) wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(CODING_SYSTEM).getValue("UpperLimit")).intValue();
        } catch (wt.introspection.WTIntrospectionException e) {
            
            // Only WTIntrospectionException falls back to 200; other failures propagate out of the
            // validator.
            CODING_SYSTEM_UPPER_LIMIT = 200;
        }
    }
    
    // checkStoredLength judges the value against the limit; a failure raises resource key 20 with
    // the property name and the allowed size.
    if( ( newCodingSystem != null ) &&!wt.fc.PersistenceHelper.checkStoredLength(newCodingSystem.toString(),CODING_SYSTEM_UPPER_LIMIT,true)) {
        // The reported size is the smaller of the limit and DB_MAX_SQL_STRING_SIZE /
        // DB_MAX_BYTES_PER_CHAR; with a limit of 200 and a quotient of, say, 1000, the message
        // shows 200.
        throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource","20",new java.lang.Object[]{
            new wt.introspection.PropertyDisplayName(CLASSNAME, CODING_SYSTEM),
            java.lang.String.valueOf(java.lang.Math.min(CODING_SYSTEM_UPPER_LIMIT,
            wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))},
        new java.beans.PropertyChangeEvent(this, CODING_SYSTEM, this.codingSystem, newCodingSystem));
    } 
  }
  
  
  public String getUniqueIdentifier()
  {
    return uniqueIdentifier;
  }
  
  
  public void setUniqueIdentifier(String newUniqueIdentifier) throws wt.util.WTPropertyVetoException
  {
    uniqueIdentifierValidate(newUniqueIdentifier);
    // The old uniqueIdentifier survives when the validator throws.
    this.uniqueIdentifier = newUniqueIdentifier;
  }
  
  
  void uniqueIdentifierValidate(String newUniqueIdentifier) throws wt.util.WTPropertyVetoException
  {
    
    // Uses the same lazy load as codingSystem but with its own static field and descriptor, so the
    // two limits are loaded separately and can differ.
    if (UNIQUE_IDENTIFIER_UPPER_LIMIT < 1) {
        try {
            
            
            UNIQUE_IDENTIFIER_UPPER_LIMIT = ((Integer) wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(UNIQUE_IDENTIFIER).getValue("UpperLimit")).intValue();
        } catch (wt.introspection.WTIntrospectionException e) {
            
            UNIQUE_IDENTIFIER_UPPER_LIMIT = 200;
        }
    }
    
    // The veto's PropertyChangeEvent carries the current value as the old value and the rejected
    // value as the new one.
    if( ( newUniqueIdentifier != null ) &&!wt.fc.PersistenceHelper.checkStoredLength(newUniqueIdentifier.toString(),UNIQUE_IDENTIFIER_UPPER_LIMIT,true)) {
        throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource","20",new java.lang.Object[]{
            new wt.introspection.PropertyDisplayName(CLASSNAME, UNIQUE_IDENTIFIER),
            java.lang.String.valueOf(java.lang.Math.min(UNIQUE_IDENTIFIER_UPPER_LIMIT,
            wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))},
        new java.beans.PropertyChangeEvent(this, UNIQUE_IDENTIFIER, this.uniqueIdentifier, newUniqueIdentifier));
    } 
  }
  
  
  public String toString()
  {
    // Returns the class name, not the field values, so two identifiers with different contents
    // print the same.
    return getConceptualClassname();
  }
  
  
  public String getConceptualClassname()
  {
    return CLASSNAME;
  }
  
  
  public wt.introspection.ClassInfo getClassInfo() throws wt.introspection.WTIntrospectionException
  {
    return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
  }
  
  
  public static final long EXTERNALIZATION_VERSION_UID = 8701932983489926291L;
  
  
  /**
   * There is no super call because there is no superclass stream state, so the version is followed
   * directly by codingSystem, then uniqueIdentifier.
   */
  public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException
  {
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    output.writeObject(codingSystem);
    output.writeObject(uniqueIdentifier);
  }
  
  
  public void readExternal(java.io.ObjectInput input) throws java.io.IOException, ClassNotFoundException
  {
    long readExternalVersionUID = input.readLong();
    // Reads the version before any field so that readVersion can choose the matching reader.
    readVersion((WTOrganizationIdentifier) this, input, readExternalVersionUID, false, false);
  }
  
  
  /**
   * Writes named columns with no version number, in contrast to the stream path.
   */
  public void writeExternal(wt.pds.PersistentStoreIfc input) throws java.sql.SQLException, wt.pom.DatastoreException
  {
    /** 
     *  codingSystem attribute */
    input.setString(CODING_SYSTEM, codingSystem);
    
    /** 
     *  uniqueIdentifier attribute */
    input.setString(UNIQUE_IDENTIFIER, uniqueIdentifier);
  }
  
  
  public void readExternal(wt.pds.PersistentRetrieveIfc input) throws java.sql.SQLException, wt.pom.DatastoreException
  {
    /** 
     *  codingSystem attribute */
    codingSystem = input.getString(CODING_SYSTEM);
    
    /** 
     *  uniqueIdentifier attribute */
    uniqueIdentifier = input.getString(UNIQUE_IDENTIFIER);
  }
  
  
  /** 
   *  Reads local versions of instance variables from the given input.
   *
   *  @param input contains the source for the externalization.
   *  skipSuper For internal use only.
   */
  boolean readVersion8701932983489926291L(java.io.ObjectInput input, long readExternalVersionUID, boolean skipSuper) throws java.io.IOException, java.lang.ClassNotFoundException
  {
    /** 
     *  codingSystem attribute */
    codingSystem = (String) input.readObject();
    
    /** 
     *  uniqueIdentifier attribute */
    uniqueIdentifier = (String) input.readObject();
    
    // skipSuper is ignored because there is no superclass data to read.
    return true;
  }
  
  /** 
   *  Reads an object given the version number read from the stream.
   *
   *  @param input contains the source for the externalization.
   *  skipSuperRead Boolean indicating whether to skip reading super class
   */
  protected boolean readVersion(WTOrganizationIdentifier this_object, java.io.ObjectInput input, long readExternalVersionUID, boolean skipInitialVersionCheck, boolean skipSuperRead) throws java.io.IOException, java.lang.ClassNotFoundException
  {
    // A match reads the two strings in the order writeExternal wrote them; any other value goes to
    // readOldVersion.
    if (readExternalVersionUID == 8701932983489926291L)
    {
      return readVersion8701932983489926291L(input, readExternalVersionUID, skipSuperRead);
    }
    
    if(readExternalVersionUID == 8701932983489926291L)
    {
      return ((WTOrganizationIdentifier) this).readVersion8701932983489926291L(input, readExternalVersionUID, skipSuperRead);
    }
    
    boolean extendersDidRead = readOldVersion(input, readExternalVersionUID, skipInitialVersionCheck, skipSuperRead);
    if( input instanceof wt.pds.PDSObjectInput )
      wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    return extendersDidRead;
    
  }
  
  
  /**
   * Always throws InvalidClassException with both version values, so a stream with another version
   * is rejected unless a same-package subclass overrides this method.
   */
  boolean readOldVersion(java.io.ObjectInput input, long readExternalVersionUID, boolean skipInitialVersionCheck, boolean skipSuperRead) throws java.io.IOException, java.lang.ClassNotFoundException
  {
    throw new java.io.InvalidClassException(CLASSNAME,
    "Local class not compatible: stream classdesc externalizationVersionUID=" + readExternalVersionUID +
    " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }
}
