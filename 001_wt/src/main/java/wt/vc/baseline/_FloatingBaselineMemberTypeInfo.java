package wt.vc.baseline;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectMappable;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

/**
 * Base of <code>FloatingBaselineMemberTypeInfo</code>, the type information
 * held by a <code>FloatingBaselineMember</code>.
 **/
public abstract class _FloatingBaselineMemberTypeInfo implements ObjectMappable, Externalizable {

  static final long serialVersionUID = 1;  
  static final String RESOURCE = "wt.vc.baseline.baselineResource";  
  /**
   * Names the concrete FloatingBaselineMemberTypeInfo; toString and the introspection lookup use
   * it.
   */
  static final String CLASSNAME = FloatingBaselineMemberTypeInfo.class.getName();

  /**
   * This method will return a string representation of this class.
   * @return A string representation of this class.
   **/       
   public String toString() {
     // Prints the conceptual class name, which is the same for every instance.
     return getConceptualClassname();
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
   * This static final long is the current serial version number
   * which is written to external form for each class of an object
   * being externalized.
   **/
  public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;  
  
  /**
   * Writes this object to <CODE>output</CODE>.  Subclasses
   * must call the appropriate super_writeExternal_XXX method.
   *
   * @serialData
   *
   * <UL>
   *   <LI> writeLong(EXTERNALIZATION_VERSION_UID)</BR>
   * </UL>
   * @param output  The output stream to write to.
   **/
  public void writeExternal(ObjectOutput output) throws IOException {            
    // The only content is the version UID. This class has no fields, so its stream form is just
    // this long, and readExternal checks it.
    output.writeLong(EXTERNALIZATION_VERSION_UID);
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
   * </UL>
   * @param input  The input stream to read from.
   **/
  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    long version = input.readLong();
    // A UID other than EXTERNALIZATION_VERSION_UID ends in InvalidClassException.
    readVersion((FloatingBaselineMemberTypeInfo)this,input,version,false,false);
  }
  /**
   * Writes this object to <CODE>out</CODE>.  Subclasses
   * must call the appropriate super_writeExternal_XXX method.
   *
   * @param out PersistentStoreIfc that receives object data
   **/
  public void writeExternal(PersistentStoreIfc out) throws SQLException,DatastoreException {
  }      
  /**
   * Reads this object from <CODE>in</CODE>.
   *
   * @param in PersistentRetrieveIfc that contains object data
   **/
  public void readExternal(PersistentRetrieveIfc in) throws SQLException,DatastoreException {
  }  

  /**
   * Nothing follows the UID in the current layout, so nothing more is read.
   */
  boolean  readVersion957977401221134810L(ObjectInput input,long currentExternalizationVersion,boolean skipSuper) throws IOException, ClassNotFoundException {
    return true;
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
   * @param input The input stream to read from.
   * @param currentExternalizationVersion Externalization version of this class written to the stream.
   * @param skipBase Passed on when reading an old version.
   * @param skipSuper Indicates whether to skip reading the superclass data.
   **/
  protected boolean readVersion(FloatingBaselineMemberTypeInfo obj,ObjectInput input,long currentExternalizationVersion,boolean skipBase,boolean skipSuper) throws IOException, ClassNotFoundException {
    // Only the current layout is readable. readOldVersion here always throws, so the rewrite
    // request below is reached only when an override of readOldVersion returns.
    if (currentExternalizationVersion==EXTERNALIZATION_VERSION_UID) {
      return readVersion957977401221134810L(input,currentExternalizationVersion, skipSuper);
    }
    boolean success = readOldVersion(input, currentExternalizationVersion, skipBase, skipSuper);
    if (input instanceof PDSObjectInput) {  //rewrite the blob
      EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    }
    return success;
  } 
    
  boolean readOldVersion(ObjectInput input,long currentExternalizationVersion,boolean skipBase,boolean skipSuper) throws IOException, ClassNotFoundException {
    throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="+currentExternalizationVersion+" local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID);
  }
}
