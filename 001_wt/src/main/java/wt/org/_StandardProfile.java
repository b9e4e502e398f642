/*
 * Holds one boolean, profileEnabled, on top of Profile's state and moves it through two
 * serialization paths: a Java Externalizable stream prefixed with a version number, and a
 * persistent-store path that uses the named column PROFILE_ENABLED. Writes emit the version, then
 * the Profile fields, then the flag. Reads take the version first and dispatch through
 * readVersion, which must consume fields in that same order. Type reporting asks WTIntrospector
 * for the display name of the conceptual class.
 */
package wt.org;

public abstract class _StandardProfile extends Profile implements java.io.Externalizable
{
  static final long serialVersionUID = 1;
  static final String RESOURCE = "wt.org.orgResource";
  static final String CLASSNAME = StandardProfile.class.getName();
  
  /** 
   *  Bundled Property profileEnabled key */
  public static final String PROFILE_ENABLED = "profileEnabled";
  /** 
   *  profileEnabled description: Boolean indicating whether or not this Profile is enabled */
  boolean profileEnabled = false;
  
  
  public boolean isProfileEnabled()
  {
    return profileEnabled;
  }
  
  
  public void setProfileEnabled(boolean newProfileEnabled) throws wt.util.WTException, wt.util.WTPropertyVetoException
  {
    // The validator runs before the assignment, so if it throws WTPropertyVetoException the field
    // keeps its old value.
    profileEnabledValidate(newProfileEnabled);
    this.profileEnabled = newProfileEnabled;
  }
  
  
  /**
   * Accepts every value here; because it is package-private and non-final, a same-package subclass
   * can override it to veto a change by throwing.
   */
  void profileEnabledValidate(boolean newProfileEnabled) throws wt.util.WTPropertyVetoException
  {
  }
  
  
  public String getConceptualClassname()
  {
    return CLASSNAME;
  }
  
  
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
    catch (wt.introspection.WTIntrospectionException e) { }
    
    // Reached only when introspection fails, so a lookup error yields a name built from the
    // conceptual class name instead of an exception.
    return wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
  }
  
  
  public static final long EXTERNALIZATION_VERSION_UID = 3849314915135069578L;
  
  
  public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException
  {
    // The version number goes first so readExternal can pick a matching reader before touching any
    // field data.
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    super.writeExternal(output);
    output.writeBoolean(profileEnabled);
  }
  
  
  /**
   * Lets a subclass that overrides writeExternal still call Profile's writer directly, without
   * this class's version number and flag.
   */
  protected void super_writeExternal_StandardProfile(java.io.ObjectOutput output) throws java.io.IOException
  {
    super.writeExternal(output);
  }
  
  
  public void readExternal(java.io.ObjectInput input) throws java.io.IOException, ClassNotFoundException
  {
    long readExternalVersionUID = input.readLong();
    // Both flags are false, so the version is checked and the Profile fields are read before the
    // flag.
    readVersion((StandardProfile) this, input, readExternalVersionUID, false, false);
  }
  
  
  protected void super_readExternal_StandardProfile(java.io.ObjectInput input) throws java.io.IOException, ClassNotFoundException
  {
    super.readExternal(input);
  }
  
  
  public void writeExternal(wt.pds.PersistentStoreIfc input) throws java.sql.SQLException, wt.pom.DatastoreException
  {
    // Parent columns are stored before this class's column; unlike the stream path, no version
    // number is written.
    super.writeExternal(input);
    
    /** 
     *  profileEnabled attribute */
    input.setBoolean(PROFILE_ENABLED, profileEnabled);
  }
  
  
  public void readExternal(wt.pds.PersistentRetrieveIfc input) throws java.sql.SQLException, wt.pom.DatastoreException
  {
    super.readExternal(input);
    
    /** 
     *  profileEnabled attribute */
    profileEnabled = input.getBoolean(PROFILE_ENABLED);
  }
  
  
  /** 
   *  Reads local versions of instance variables from the given input.
   *
   *  @param input contains the source for the externalization.
   *  skipSuper For internal use only.
   */
  boolean readVersion3849314915135069578L(java.io.ObjectInput input, long readExternalVersionUID, boolean skipSuper) throws java.io.IOException, java.lang.ClassNotFoundException
  {
    if (! skipSuper)
    {
      super.readExternal(input);
    }
    
    /** 
     *  profileEnabled attribute */
    profileEnabled = input.readBoolean();
    
    return true;
  }
  
  /** 
   *  Reads an object given the version number read from the stream.
   *
   *  @param input contains the source for the externalization.
   *  skipSuperRead Boolean indicating whether to skip reading super class
   */
  protected boolean readVersion(StandardProfile this_object, java.io.ObjectInput input, long readExternalVersionUID, boolean skipInitialVersionCheck, boolean skipSuperRead) throws java.io.IOException, java.lang.ClassNotFoundException
  {
    // On a match the stream was written by this class's writeExternal, so fields are read in the
    // same order; any other value goes to readOldVersion.
    if (readExternalVersionUID == EXTERNALIZATION_VERSION_UID)
    {
      return readVersion3849314915135069578L(input, readExternalVersionUID, skipSuperRead);
    }
    
    // readOldVersion here always throws InvalidClassException, so the lines after it run only when
    // a same-package override returns instead.
    boolean extendersDidRead = readOldVersion(input, readExternalVersionUID, skipInitialVersionCheck, skipSuperRead);
    if( input instanceof wt.pds.PDSObjectInput )
      wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    return extendersDidRead;
    
  }
  
  protected boolean super_readVersion_StandardProfile(_StandardProfile this_object, java.io.ObjectInput input, long readExternalVersionUID, boolean skipInitialVersionCheck, boolean skipSuperRead) throws java.io.IOException, java.lang.ClassNotFoundException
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
