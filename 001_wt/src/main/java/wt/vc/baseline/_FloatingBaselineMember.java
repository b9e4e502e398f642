package wt.vc.baseline;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.PersistenceHelper;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.locks.Lockable;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.type.TypeManaged;
import wt.util.WTStringUtilities;

/**
 * Base of <code>FloatingBaselineMember</code>: links a <code>Baseline</code> to the
 * <code>Mastered</code> of a member and records the member's <code>VersionReference</code>.
 *
 * @see Baseline
 * @see wt.vc.VersionReference
 **/
public abstract class _FloatingBaselineMember extends wt.fc.ObjectToObjectLink implements TypeManaged, wt.iba.value.IBAHolder, wt.vc.baseline.FloatingBaselineMemberTypeInterface, Lockable, Externalizable {

  static final long serialVersionUID = 1;  
  static final String RESOURCE = "wt.vc.baseline.baselineResource";  
  /**
   * Names the concrete FloatingBaselineMember, not this base class. Introspection lookups, veto
   * messages and getConceptualClassname all use it.
   */
  static final String CLASSNAME = FloatingBaselineMember.class.getName();

      
   /**
     * Field for which getter and setter are generated.
    **/
  public static final String MEMBER_VERSION = "memberVersion";


   /**  
     * Indicates the referenced <code>Version</code>.
     **/
  wt.vc.VersionReference memberVersion;

  /**
   * Get the value of memberVersion property of this object.
   *
   * @return value of memberVersion property.
   */
  public wt.vc.VersionReference getMemberVersion () {
    return memberVersion;
  }
  
  /**
   * Set the value of the memberVersion property of this object.
   *
   * @param memberVersion value of memberVersion property.
   * @exception wt.util.WTPropertyVetoException
   */
  public void setMemberVersion (wt.vc.VersionReference memberVersion) throws wt.util.WTPropertyVetoException {
    // Validation runs before assignment, so a vetoed value leaves the field unchanged.
    memberVersionValidate(memberVersion);
    this.memberVersion = memberVersion;
  }
  
  /**
   * Accepts every value, null included.
   */
  void memberVersionValidate(wt.vc.VersionReference memberVersion) throws wt.util.WTPropertyVetoException {
  }
       
   /**
     * Field for which getter and setter are generated.
    **/
  public static final String STATUS = "status";


  static int STATUS_UPPER_LIMIT=-1;

   /**  
     * A descriptive state of this <code>FloatingBaselineMember</code>.
     **/
  String status;

  /**
   * Get the value of status property of this object.
   *
   * @return value of status property.
   */
  public String getStatus () {
    return status;
  }
  
  /**
   * Set the value of the status property of this object.
   *
   * @param status value of status property.
   * @exception wt.util.WTPropertyVetoException
   */
  public void setStatus (String status) throws wt.util.WTPropertyVetoException {
    statusValidate(status);
    this.status = status;
  }
  
  /**
   * Validates status before it is stored. The length limit is looked up once from introspection
   * and kept in the static STATUS_UPPER_LIMIT. A value below 1 (the initial -1) means it has not
   * been looked up yet, so a looked-up limit below 1 is fetched again on every call. Concurrent
   * first calls may each do the lookup.
   */
  void statusValidate(String status) throws wt.util.WTPropertyVetoException {
    if (STATUS_UPPER_LIMIT<1) {
      try {
        Integer upperLimit =
          (Integer)WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(STATUS).getValue("UpperLimit");
        STATUS_UPPER_LIMIT = upperLimit.intValue();
      }
      catch (WTIntrospectionException wte) {
        // If the introspection lookup fails, the limit becomes 450 and is not looked up again.
        STATUS_UPPER_LIMIT=450;
      }
    }
    // A null status always passes. The veto message reports the lower of the limit and
    // DB_MAX_SQL_STRING_SIZE / DB_MAX_BYTES_PER_CHAR. For example, with a limit of 450 and a
    // larger quotient, the message shows 450. The event carries both the current value and the
    // rejected one.
    if (status!=null && !PersistenceHelper.checkStoredLength(status.toString(),STATUS_UPPER_LIMIT,true))
      throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource",
        "20",
        new Object[]{new PropertyDisplayName(CLASSNAME,STATUS),
          String.valueOf(Math.min(STATUS_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))},
        new PropertyChangeEvent(this,STATUS,this.status,status));
  }
       
   /**
     * Constant for the Baseline role of the Baseline-FloatingBaselineMember relationship.
     **/
  public static final String BASELINE_ROLE = "theBaseline";


   /**  
     * A <code>Baseline</code> of which this <code>FloatingBaselineMember</code> is a member.
     **/
  public wt.vc.baseline.Baseline getBaseline()   {
    // Role A holds the Baseline; a non-null object of another class there fails this cast.
    return (wt.vc.baseline.Baseline)getRoleAObject();
  }
  
  public void setBaseline(wt.vc.baseline.Baseline theBaseline) throws wt.util.WTPropertyVetoException {
    setRoleAObject(theBaseline);
  }
       
   /**
     * Constant for the BaselinableMember role of the FloatingBaselineMember-BaselinableMember relationship.
     **/
  public static final String BASELINABLE_MEMBER_MASTER_ROLE = "theBaselinableMemberMaster";


   /**  
     * The <code>Mastered</code> to which this <code>FloatingBaselineMember</code> refers.
     **/
  public wt.vc.Mastered getBaselinableMemberMaster()   {
    // Role B holds the Mastered, not a version; the version itself is kept in memberVersion.
    return (wt.vc.Mastered)getRoleBObject();
  }
  
  public void setBaselinableMemberMaster(wt.vc.Mastered theBaselinableMemberMaster) throws wt.util.WTPropertyVetoException {
    setRoleBObject(theBaselinableMemberMaster);
  }
       
  /**
   * Provides access to the AttributeContainer for getting or setting iba values of this
   * <code>FloatingBaselineMember</code>.
   *
   * @return  the <code>AttributeContainer</code> of this object.
   **/
  public wt.iba.value.AttributeContainer getAttributeContainer()   {
    return theAttributeContainer;
  }
  
  /**
   * Sets the value of the <code>AttributeContainer</code> of this object.
   *
   * @param theAttributeContainer the <code>AttributeContainer</code> of this object.
   **/
  public void setAttributeContainer(wt.iba.value.AttributeContainer theAttributeContainer)  {
    this.theAttributeContainer = theAttributeContainer;
  }
  
  
  /**
   * IBA container which stores the values behind the IBAs of this
   * <code>FloatingBaselineMember</code>.
   **/
  wt.iba.value.AttributeContainer theAttributeContainer;


  /**
   * Each instance starts with its own type info object; reading from a stream or store replaces
   * it.
   */
  FloatingBaselineMemberTypeInfo typeInfoFloatingBaselineMember = new FloatingBaselineMemberTypeInfo();  

  /**
   * Getter for the TypeInfo object.
   * @return The TypeInfo object of super type.
   **/       
  public FloatingBaselineMemberTypeInfo getTypeInfoFloatingBaselineMember() {
    return typeInfoFloatingBaselineMember;
  }
  
  /**
   * Setter for the TypeInfo object.
   * @param typeInfoFloatingBaselineMember The TypeInfo object of 
   * super type.
   **/       
  public void setTypeInfoFloatingBaselineMember(FloatingBaselineMemberTypeInfo typeInfoFloatingBaselineMember) {
    this.typeInfoFloatingBaselineMember = typeInfoFloatingBaselineMember;
  }

  wt.locks.Lock lock;
  
  public wt.locks.Lock getLock() {
    return lock;
  }
  
  public void setLock(wt.locks.Lock _lock) throws wt.util.WTPropertyVetoException {
    lockValidate(_lock);
    lock = _lock;
  }
  
  /**
   * Only null is rejected, so setLock(null) always throws. The lock can still be null when it was
   * never set or was read back as null.
   */
  void lockValidate(wt.locks.Lock _lock) throws wt.util.WTPropertyVetoException {    
    if (_lock == null)
      throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", 
        "22", new Object[] { new PropertyDisplayName(CLASSNAME,"lock") }, 
        new PropertyChangeEvent(this,"lock",lock,_lock));
  }
  
  /**
   * A missing lock throws NullPointerException, which is caught here so an object without a lock
   * reads as not locked. The getters below use the same catch to return null when the lock or
   * locker is missing.
   */
  public boolean isLocked() {
    try {
      return getLock().isSeized();
    }
    catch (NullPointerException npe) {
      return false;
    }
  }
  
  public java.sql.Timestamp getLockDate() {
    try {
      return getLock().getDate();
    }
    catch (NullPointerException npe) {
      return null;
    }
  }
  
  public String getLockNote() {
    try {
      return getLock().getNote();
    }
    catch (NullPointerException npe) {
      return null;
    }
  }

  public wt.org.WTPrincipalReference getLocker() {
    try {
      return getLock().getLocker();
    }
    catch (NullPointerException npe) {
      return null;
    }
  }

  public String getLockerEMail() {
    try {
      return getLock().getLocker().getEMail();
    }
    catch (NullPointerException npe) {
      return null;
    }
  }

  public String getLockerName() {
    try {
      return getLock().getLocker().getName();
    }
    catch (NullPointerException npe) {
      return null;
    }
  }

  public String getLockerFullName() {
    try {
      return getLock().getLocker().getFullName();
    }
    catch (NullPointerException npe) {
      return null;
    }
  }

  /**
   * Provides access to the conceptual class name of this object.
   *
   * @return name of conceptual class, note this is not the implementation
   *    name of the class.
   **/
  public String getConceptualClassname()  {
    return CLASSNAME;
  }
  
  /**
   * Provides access to the <code>ClassInfo</code> for this object.
   *
   * @exception wt.introspection.WTIntrospectionException
   * @return ClassInfo for this object.
   **/
  public wt.introspection.ClassInfo getClassInfo()
     throws wt.introspection.WTIntrospectionException  {
       return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
  }
      
  /**
   * Provides a localized version of the display name of this kind of attribute
   *
   * @return the String form of the display name in the current locale
   **/
  public String getType() {
    try {
      return getClassInfo().getDisplayName();
    } catch (wt.introspection.WTIntrospectionException wti) {
        // When introspection fails, the display name falls back to a name taken from the
        // conceptual class name.
        return WTStringUtilities.tail(getConceptualClassname(),'.');
    }
  }  

  /**
   * This static final long is the current serial version number
   * which is written to external form for each class of an object
   * being externalized.
   **/
  public static final long EXTERNALIZATION_VERSION_UID = -6242954035213962311L;  
  
  /**
   * Lets subclasses reach the ObjectToObjectLink write without writing this class's fields.
   */
  protected void super_writeExternal_FloatingBaselineMember(java.io.ObjectOutput output) throws IOException {
     super.writeExternal(output);
  }
  
  /**
   * Writes this object to <CODE>output</CODE>.  Subclasses
   * must call the appropriate super_writeExternal_XXX method.
   *
   * @serialData
   *
   * <UL>
   *   <LI> writeLong(EXTERNALIZATION_VERSION_UID)</BR>
   *   <LI> super.writeExternal()</BR>
   *   <LI> writeObject(lock)</BR>
   *   <LI> writeObject(memberVersion)</BR>
   *   <LI> writeObject(status)</BR>
   *   <LI> writeObject(typeInfoFloatingBaselineMember)</BR>
   *   <LI> writeObject(theAttributeContainer), unless output is a PDSObjectOutput</BR>
   * </UL>
   * @param output  The output stream to write to.
   **/
  public void writeExternal(ObjectOutput output) throws IOException {            
    // The version UID goes first so the reader can choose the matching layout. The field order
    // here must match readVersion_6242954035213962311L exactly. Reordering, adding or removing a
    // write breaks the reading of both new and stored data.
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    super.writeExternal(output);
    output.writeObject(lock);    
    output.writeObject(memberVersion);
    output.writeObject(status);
    output.writeObject(typeInfoFloatingBaselineMember);
    // The attribute container is not written to PDS streams. The read side skips it for
    // PDSObjectInput, so both checks must stay in step.
    if (!(output instanceof PDSObjectOutput))
      output.writeObject(theAttributeContainer);
  }

  /**
   * Reads this object from <CODE>input</CODE>.  The input stream
   * may contain OLD data written from previous versions of classes.
   * readVersion MUST handle reading old formats of data.
   * subclasses must call the appropriate
   * super_readVersion_XXX method which
   * will read information written by the superclass's writeExternal_XXX method.
   *
   * @serialData
   *
   * <UL>
   *   <LI> readLong(externalization version)</BR>
   *   <LI> super.readExternal()</BR>
   *   <LI> readObject(lock=(wt.locks.Lock))</BR>
   *   <LI> readObject(memberVersion=(wt.vc.VersionReference))</BR>
   *   <LI> readObject(status=(String))</BR>
   *   <LI> readObject(typeInfoFloatingBaselineMember=(FloatingBaselineMemberTypeInfo))</BR>
   *   <LI> readObject(theAttributeContainer=(wt.iba.value.AttributeContainer)), unless input is a PDSObjectInput</BR>
   * </UL>
   * @param input  The input stream to read from.
   **/
  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    long version = input.readLong();
    // Reads the header and superclass data too, since skipBase and skipSuper are false. A version
    // other than EXTERNALIZATION_VERSION_UID ends in InvalidClassException.
    readVersion((FloatingBaselineMember)this,input,version,false,false);
  }
  
  /**
   * Lets subclasses reach the ObjectToObjectLink read without reading this class's fields.
   */
  protected void super_readExternal_FloatingBaselineMember(java.io.ObjectInput input) throws IOException, ClassNotFoundException  {
     super.readExternal(input);
  }

  /**
   * Writes this object to <CODE>out</CODE>.  Subclasses
   * must call the appropriate super_writeExternal_XXX method.
   *
   * @param out PersistentStoreIfc that receives object data
   **/
  public void writeExternal(PersistentStoreIfc out) throws SQLException,DatastoreException {
    // Writes the persistent store form. The names and order must match
    // readExternal(PersistentRetrieveIfc). The attribute container is not written here.
    super.writeExternal(out);
    out.writeObject("lock",lock,wt.locks.Lock.class,true);
    out.writeObject(MEMBER_VERSION,memberVersion,wt.vc.VersionReference.class,true);
    out.setString(STATUS,status);
    out.writeObject(TYPE_INFO_FLOATING_BASELINE_MEMBER,typeInfoFloatingBaselineMember,wt.vc.baseline.FloatingBaselineMemberTypeInfo.class,true);
  }      
  
  /**
   * Reads this object from <CODE>in</CODE>.
   *
   * @param in PersistentRetrieveIfc that contains object data
   **/
  public void readExternal(PersistentRetrieveIfc in) throws SQLException,DatastoreException {
    super.readExternal(in);
    // The current field values are passed along with each name and class.
    lock = (wt.locks.Lock)in.readObject("lock",this.lock,wt.locks.Lock.class,true);
    memberVersion = (wt.vc.VersionReference)in.readObject(MEMBER_VERSION,this.memberVersion,wt.vc.VersionReference.class,true);
    status = (String)in.getString(STATUS);
    typeInfoFloatingBaselineMember = (wt.vc.baseline.FloatingBaselineMemberTypeInfo)in.readObject(TYPE_INFO_FLOATING_BASELINE_MEMBER,this.typeInfoFloatingBaselineMember,wt.vc.baseline.FloatingBaselineMemberTypeInfo.class,true);
  }  

  boolean  readVersion_6242954035213962311L(ObjectInput input,long currentExternalizationVersion,boolean skipSuper) throws IOException, ClassNotFoundException {
    if (!skipSuper) {
      // With skipSuper set, the caller must already have consumed the superclass data, or the
      // reads below are misaligned.
      super.readExternal(input);
    }
    lock = (wt.locks.Lock) input.readObject();
    memberVersion = (wt.vc.VersionReference) input.readObject();
    status = (String) input.readObject();
    typeInfoFloatingBaselineMember = (FloatingBaselineMemberTypeInfo) input.readObject();     
    if (!(input instanceof PDSObjectInput))
      theAttributeContainer = (wt.iba.value.AttributeContainer) input.readObject();     
    return true;
  }
    
  /**
   * Lets subclasses reach the superclass readVersion, bypassing this class's version check.
   */
  protected boolean super_readVersion_FloatingBaselineMember(_FloatingBaselineMember obj,java.io.ObjectInput input,long currentExternalizationVersion,boolean skipHeader,boolean skipSuper) throws IOException, ClassNotFoundException  {
     return super.readVersion(obj,input,currentExternalizationVersion,skipHeader,skipSuper);
  }
    
  /**
   * Reads this object from <code>input</code>.  The input stream
   * may contain OLD data written from previous versions of classes.
   * readVersion MUST handle reading old formats of data.
   * Subclasses must call the appropriate
   * <code>super_readVersion_XXX</code> method which
   * will read information written by the superclass's
   * <code>writeExternal_XXX</code> method.
   *
   * @serialData
   *
   * <ul>
   * <li> super.readExternal(), unless skipSuper is set</BR>
   * <li> readObject(lock=(wt.locks.Lock))</BR>
   * <li> readObject(memberVersion=(wt.vc.VersionReference))</BR>
   * <li> readObject(status=(String))</BR>
   * <li> readObject(typeInfoFloatingBaselineMember=(FloatingBaselineMemberTypeInfo))</BR>
   * <li> readObject(theAttributeContainer=(wt.iba.value.AttributeContainer)), unless input is a PDSObjectInput</BR>
   * </ul>
   * @param input The input stream to read from.
   * @param currentExternalizationVersion Externalization version of this class written to the stream.
   * @param skipBase Passed on when reading an old version.
   * @param skipSuper Indicates whether to skip reading the superclass data.
   **/
  protected boolean readVersion(FloatingBaselineMember obj,ObjectInput input,long currentExternalizationVersion,boolean skipBase,boolean skipSuper) throws IOException, ClassNotFoundException {
    // Only the current layout is readable. readOldVersion here always throws, so the rewrite
    // request below is reached only when an override of readOldVersion returns.
    if (currentExternalizationVersion==EXTERNALIZATION_VERSION_UID) {
      return readVersion_6242954035213962311L(input,currentExternalizationVersion, skipSuper);
    }
    boolean success = readOldVersion(input, currentExternalizationVersion, skipBase, skipSuper);
    // Asks for a PDS blob holding an older layout to be rewritten.
    if (input instanceof PDSObjectInput) {  //rewrite the blob
      EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    }
    return success;
  } 
    
  boolean readOldVersion(ObjectInput input,long currentExternalizationVersion,boolean skipBase,boolean skipSuper) throws IOException, ClassNotFoundException {
    throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="+currentExternalizationVersion+" local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID);
  }
}
