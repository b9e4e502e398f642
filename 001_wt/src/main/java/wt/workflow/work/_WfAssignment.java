package wt.workflow.work;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

import wt.introspection.WTIntrospector;

/**
 * Persistent assignment base: the principals vector must never be set to null through
 * setPrincipals.
 */
public abstract class _WfAssignment extends wt.fc.WTObject implements java.io.Externalizable 
{
  static final long serialVersionUID = 1;
  static final String RESOURCE = "wt.workflow.work.workResource";
  static final String CLASSNAME = WfAssignment.class.getName();

  
  /**
   * This defines the status of the assignment.
   **/
  public static final String STATUS = "status";
  
   wt.workflow.work.WfAssignmentState status;

  
  /**
   * This defines the source of this assignment.
   **/
  public static final String SOURCE = "source";
  
   wt.fc.ObjectReference source;

  
  /**
   * This property defines whether the assignment has been completed or not.
   **/
  public static final String COMPLETE = "complete";
  
   boolean complete = false;

  
  /**
   * This is a WfAssignee object that represents the assignee.
   **/
  public static final String ASSIGNEE = "assignee";
  
   wt.workflow.work.WfAssignee assignee;

  
  /**
   * This property represents the trip count of this assignment.
   **/
  public static final String TRIP_COUNT = "tripCount";
  
   int tripCount = 0;

  
  /**
   * This vector represents the principals associated with the assignment.
   **/
  public static final String PRINCIPALS = "principals";
  
   Vector principals;

  
   public wt.workflow.work.WfAssignmentState getStatus() {
    return status;
  }

  
   public void setStatus(wt.workflow.work.WfAssignmentState status) {
    this.status = status;
  }

  
   public wt.fc.ObjectReference getSource() {
    return source;
  }

  
   public void setSource(wt.fc.ObjectReference source) throws wt.util.WTPropertyVetoException {
    sourceValidate( source );
    this.source = source;
  }

  
  void sourceValidate( wt.fc.ObjectReference source)
    throws wt.util.WTPropertyVetoException {

  }

  
   public boolean isComplete() {
    return complete;
  }

  
   public void setComplete(boolean complete) throws wt.util.WTPropertyVetoException {
    completeValidate( complete );
    this.complete = complete;
  }

  
  void completeValidate( boolean complete)
    throws wt.util.WTPropertyVetoException {

  }

  
   public wt.workflow.work.WfAssignee getAssignee() {
    return assignee;
  }

  
   public void setAssignee(wt.workflow.work.WfAssignee assignee) throws wt.util.WTPropertyVetoException {
    assigneeValidate( assignee );
    this.assignee = assignee;
  }

  
  void assigneeValidate( wt.workflow.work.WfAssignee assignee)
    throws wt.util.WTPropertyVetoException {

  }

  
   public int getTripCount() {
    return tripCount;
  }

  
   public void setTripCount(int tripCount) throws wt.util.WTPropertyVetoException {
    tripCountValidate( tripCount );
    this.tripCount = tripCount;
  }

  
  void tripCountValidate( int tripCount)
    throws wt.util.WTPropertyVetoException {

  }

  
   public java.util.Vector getPrincipals() {
    return principals;
  }

  
   public void setPrincipals(java.util.Vector principals) throws wt.util.WTPropertyVetoException {
    principalsValidate( principals );
    this.principals = principals;
  }

  
  void principalsValidate( java.util.Vector principals)
    throws wt.util.WTPropertyVetoException {
    // A null vector is vetoed; an empty vector is accepted.
    if (principals==null)
      throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME, PRINCIPALS)}, new java.beans.PropertyChangeEvent(this, PRINCIPALS, this.principals, principals));
  }

  
  public String getConceptualClassname()
  {
    return CLASSNAME;
  }

  
  public wt.introspection.ClassInfo getClassInfo()
      throws wt.introspection.WTIntrospectionException
  {
    return WTIntrospector.getClassInfo(getConceptualClassname());
  }

  
  public String getType()
  {
    String s;

    try
    {
      s = getClassInfo().getDisplayName();
    }
    catch(wt.introspection.WTIntrospectionException wtintrospectionexception)
    {
      s = wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
    }
    return s;
  }

  
  /* **************************************************************************
   * Java Externalizable interface
   */
  public final static long EXTERNALIZATION_VERSION_UID = -146303859216706648L;
  
 /* **************************************************************************
  * Serialize the contents of this object to the provided external output.
  *
  * @param output     ObjectOutput to store this object's contents in
  *
  * @exception IOException if an I/O error occurs while writing to output
  *
  * @see      readExternal
  *
  * @serialData Note that it is the responsibility of objects that implement java.io.Externalizable
  * to manage versioning.  In this method we achieve two things:
  * 1) a version id (just a long int) is written to the output stream.  This is the last version
  * id that was used to write the output.  In readExternal we compare that version id with the
  * current version id to decide how to parse the input stream.
  * 2) the superclass fields and then the fields of this class are written.
  */
  public void writeExternal(ObjectOutput output)
      throws IOException
  {
    // the current externalization version
    long version = EXTERNALIZATION_VERSION_UID;
    // Give the version to the buffer so readExternal will be able to determine what
    // fields were written if the definition of the class changes.
    output.writeLong(version);
    // Superclass fields come first and this class's fields follow in alphabetical order; the
    // reader depends on exactly this order under EXTERNALIZATION_VERSION_UID.
    super.writeExternal( output );
    output.writeObject( assignee );
    output.writeBoolean( complete );
    output.writeObject( principals );
    output.writeObject( source );
    // Status is written as its string key, with null for no status.
    output.writeObject( status == null ? null : status.getStringValue() );
    output.writeInt( tripCount );
  }


 /* **************************************************************************
  * This method is provided to allow the version chaining up the
  * inheritance tree.
  */
  protected void super_writeExternal_WfAssignment( ObjectOutput output)
      throws IOException
  {
    super.writeExternal( output );
  }


 /* **************************************************************************
  * De-serialize the contents of this object from the provided external input.
  *
  * @param input      ObjectInput to read this object's contents from
  *
  * @exception IOException if an I/O error occurs while reading from input
  * @exception ClassNotFoundException if a class could not be found for a particular
  * persistent value parsed from the stream
  *
  * @see      writeExternal
  */
  public void readExternal( ObjectInput input )
      throws IOException, ClassNotFoundException
  {
    long version = input.readLong();
    readVersion( (WfAssignment) this, input, version, false, false);
  }


 /* **************************************************************************
  * This method is provided to allow the version chaining up the
  * inheritance tree.
  */
  protected void super_readExternal_WfAssignment( ObjectInput input )
      throws IOException, ClassNotFoundException
  {
    super.readExternal( input );
  }


////////////////////////////
//                        //
//    Persistence Code    //
//                        //
////////////////////////////

/**
 * This method allows subclasses to override how this object
 * is stored in the persistent data store.
 * @param store Introspected stored methods are invoked through store.
 **/
  public  void writeExternal(wt.pds.PersistentStoreIfc store)
      throws java.sql.SQLException, wt.pom.DatastoreException
  {
     super.writeExternal(store);
     // Assignee and principals go through setObject as whole values, while source goes through
     // writeObject with its declared class.
     store.setObject("assignee", assignee);
     store.setBoolean("complete", complete);
     store.setObject("principals", principals);
     store.writeObject("source", source,wt.fc.ObjectReference.class, true);
     store.setString("status", status ==null ? null:status.toString());
     store.setInt("tripCount", tripCount);
  }


/**
 * This method allows subclasses to override how this object
 * is read from the persistent data store.
 * @param retrieve Introspected stored methods are invoked through retrieve.
 **/
  public void readExternal(wt.pds.PersistentRetrieveIfc retrieve)
    throws java.sql.SQLException, wt.pom.DatastoreException
  {
     super.readExternal(retrieve);
    assignee = ( wt.workflow.work.WfAssignee)retrieve.getObject("assignee");
    complete = retrieve.getBoolean("complete");
    principals = ( java.util.Vector)retrieve.getObject("principals");
    source = ( wt.fc.ObjectReference)retrieve.readObject("source",source, wt.fc.ObjectReference.class, true);
    String status_tmp = retrieve.getString("status");
    // When the stored status string is null the field is left unchanged; it has no initializer
    // here, so a fresh instance keeps null.
    if (status_tmp != null) {
        status = (wt.workflow.work.WfAssignmentState)wt.introspection.ClassInfo.getConstrainedEnum(this.getClass(), "status", status_tmp);
        if (status == null) {
            status = wt.workflow.work.WfAssignmentState.toWfAssignmentState(status_tmp);
        }
    }
    tripCount = retrieve.getInt("tripCount");
  }



/**
 * Reads the fields written by the current externalization version of this class.
 *
 * @return true
 * @param input          ObjectInput to read this object's contents from
 * @param version        long integer containing the version id of the stored object
 * @param skipSuper      if true, the superclass fields are not read
 *
 * @exception IOException if an I/O error occurs while reading from input
 * @exception ClassNotFoundException if a class could not be found for a particular
 * persistent value parsed from the stream
 *
 */
boolean readVersion_146303859216706648L( ObjectInput input, long version, boolean skipSuper )
       throws IOException, ClassNotFoundException
{
    if(!skipSuper)
    {
         super.readExternal( input );
    }
    assignee = ( wt.workflow.work.WfAssignee)input.readObject();
    complete = input.readBoolean();
    principals = ( java.util.Vector)input.readObject();
    source = ( wt.fc.ObjectReference)input.readObject();
    String status_tmp = (String) input.readObject();
    try {
        status = (wt.workflow.work.WfAssignmentState)wt.fc.EnumeratedTypeUtil.toEnumeratedType(status_tmp);
    } catch (wt.util.WTInvalidParameterException e) {
        status = wt.workflow.work.WfAssignmentState.toWfAssignmentState(status_tmp);
    }
    tripCount =  input.readInt();
    return true;
}



/**
 * Reads the stream according to its externalization version; any other version
 * goes to readOldVersion, and a PDS input is asked to rewrite the evolved blob.
 */
protected boolean readVersion( WfAssignment tmp , ObjectInput input, long version, boolean skipSuper, boolean skipSuperRead)
      throws IOException, ClassNotFoundException
{
  int externalization_version;
    // The current version is read through this class's own reader with skipSuperRead as its skip
    // flag.
    if (version == EXTERNALIZATION_VERSION_UID) {
        boolean result = readVersion_146303859216706648L( input, version, skipSuperRead );
        return result;
    }
    // This repeats the check above, so when the version matches, the first branch has already
    // returned.
    if (version == EXTERNALIZATION_VERSION_UID) {
        boolean result = ((WfAssignment) this).readVersion_146303859216706648L( input, version, skipSuperRead );
        return result;
    }
  // Any other version reaches readOldVersion, which always throws InvalidClassException.
  boolean result = readOldVersion( input, version, skipSuper, skipSuperRead );
  if (input instanceof wt.pds.PDSObjectInput) wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
  return result;
}



protected boolean super_readVersion_WfAssignment( _WfAssignment tmp , ObjectInput input, long version, boolean skipSuper, boolean skipSuperRead)
     throws IOException, ClassNotFoundException
{
   return super.readVersion( tmp, input, version, skipSuper, skipSuperRead);
}



/**
 * This method is called by readVersion when the stream version is not the current version.
 * No older versions are supported, so it always fails.
 *
 * @param input          ObjectInput to read this object's contents from
 * @param version        long integer containing the version id of the stored object
 * @param skipSuper      passed on from readVersion
 * @param skipSuperRead  passed on from readVersion
 *
 * @exception IOException always, as an InvalidClassException
 * @exception ClassNotFoundException if a class could not be found for a particular
 * persistent value parsed from the stream
 *
 */
boolean readOldVersion( ObjectInput input, long version, boolean skipSuper, boolean skipSuperRead)
        throws IOException, ClassNotFoundException
{
  throw new InvalidClassException(CLASSNAME,
  "Local class not compatible: stream classdesc externalizationVersionUID="
   + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
}

}
