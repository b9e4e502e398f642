package wt.workflow.work;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.introspection.WTIntrospector;

/**
 * Persistent light-weight work item base: holds the item's own fields and writes them after the
 * superclass fields, both to Java streams and to the persistent store.
 */
public abstract class _LWWorkItem extends wt.fc.WTObject implements wt.workflow.work.LWWorkItemIfc, wt.ownership.Ownable, java.io.Externalizable 
{
  static final long serialVersionUID = 1;
  static final String RESOURCE = "wt.workflow.work.workResource";
  static final String CLASSNAME = LWWorkItem.class.getName();

  
  public static final String COMPLETED_BY = "completedBy";
  
  static int COMPLETED_BY_UPPER_LIMIT = -1;
   String completedBy;

  
  /**
   * Description.
   **/
  public static final String DESCRIPTION = "description";
  
  static int DESCRIPTION_UPPER_LIMIT = -1;
   String description;

  
   /**
   * Task status.
   **/
  public static final String STATUS = "status";
  
   /**
    * New items start in the POTENTIAL state rather than null.
    */
   wt.workflow.work.WfAssignmentState status = WfAssignmentState.POTENTIAL;
  
  /**
   * Reference to the primary business object.
   **/
  public static final String PRIMARY_BUSINESS_OBJECT = "primaryBusinessObject";
  
   wt.fc.PersistentReference primaryBusinessObject;

  
   /**
   * Activity key.
   **/
  public static final String ACTIVITY_KEY = "activityKey";
  
   long activityKey;

  
  /**
   * Work item id.
   **/
  public static final String WORKITEM_ID = "workitemId";
  
   long workitemId;

  
   /**
   * Action performed.
   **/
  public static final String ACTION_PERFORMED = "actionPerformed";
  
  static int ACTION_PERFORMED_UPPER_LIMIT = -1;
   String actionPerformed;

  
  
   /**
   * Repository ID
   **/
  public static final String REPOSITORY_ID = "repositoryId";
  
   long repositoryId;

  
  /**
   * TRUE if the work item was reassigned.
   **/
  public static final String REASSIGNED = "reassigned";
  
   boolean reassigned = false;

  
  /**
   * TRUE if signing is required.
   **/
  public static final String SIGN_REQUIRED = "signRequired";
  
   boolean signRequired = false;

  /**
   * Role of the work item.
   **/
  public static final String ROLE = "role";
  
   wt.project.Role role;


  /**
   * Ownership for this entity.
   **/
  wt.ownership.Ownership ownership;


  public wt.fc.PersistentReference getPrimaryBusinessObject() {
    return primaryBusinessObject;
  }

  
  public void setPrimaryBusinessObject(wt.fc.PersistentReference primaryBusinessObject) {
    this.primaryBusinessObject = primaryBusinessObject;
  }

  
  public long getActivityKey() {
    return activityKey;
  }

  
  public void setActivityKey(long activityKey) {
    this.activityKey = activityKey;
  }

  
  public long getWorkitemId() {
    return workitemId;
  }

  
  public void setWorkitemId(long workitemId) {
    this.workitemId = workitemId;
  }

   
  public wt.project.Role getRole() {
    return role;
  }

  
  public void setRole( wt.project.Role role) throws wt.util.WTPropertyVetoException {
    roleValidate( role );
    this.role = role;
  }

  
  void roleValidate( wt.project.Role role)
    throws wt.util.WTPropertyVetoException {

  }

   /**
   * Get the data field associated with the
   * "Completed By" property.
   * @see #COMPLETED_BY
   * @see #setCompletedBy
   * @return String containing the current value of the "Completed By" data field.
   **/
  public String getCompletedBy() {
    return completedBy;
  }


  /**
   * Set the data field associated with the
   * "Completed By" property.
   * @param completedBy_ String containing the value to be assigned to the "Completed By" data field.
   **/
  public void setCompletedBy(String completedBy_) {
    this.completedBy = completedBy_;
  }

   /**
   * Get the data field associated with the
   * "Description" property.
   * @see #DESCRIPTION
   * @see #setDescription
   * @return String containing the current value of the "Description" data field.
   **/
  public String getDescription() {
    return description;
  }


  /**
   * Set the data field associated with the
   * "Description" property.
   * @param description_ String containing the value to be assigned to the "Description" data field.
   * @exception wt.util.WTPropertyVetoException
   * @see #descriptionValidate
   **/
  public void setDescription(String description_) throws wt.util.WTPropertyVetoException {
    descriptionValidate(description_);
    this.description = description_;
  }


  /**
   * Method available to allow subclass constraints for the
   * "Description" property.  Implementations must first call <code>
   * super.descriptionValidate(description_);</code>
   * in order to apply inherited constraints.
   * @param description_ The new value.
   * @exception wt.util.WTPropertyVetoException if the value exceeds the stored length limit
   **/
  void descriptionValidate(String description_)
    throws wt.util.WTPropertyVetoException {
    if (DESCRIPTION_UPPER_LIMIT < 1) {
      try {
        // The limit is looked up once from introspection metadata and cached in the static field;
        // a value below 1 means not yet loaded, so a metadata limit below 1 would trigger the
        // lookup on every call.
        DESCRIPTION_UPPER_LIMIT = ((Integer) wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(DESCRIPTION).getValue("UpperLimit")).intValue();
      } catch (wt.introspection.WTIntrospectionException wtie) {
        // If introspection fails, 4000 is used as the limit.
        DESCRIPTION_UPPER_LIMIT = 4000;
      }
    }
    // Null is always accepted; only non-null strings are checked against the stored-length limit.
    if (description_ != null && (!wt.fc.PersistenceHelper.checkStoredLength(description_.toString(), DESCRIPTION_UPPER_LIMIT, true))) {
      throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20", 
      new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, DESCRIPTION), 
      String.valueOf(Math.min(DESCRIPTION_UPPER_LIMIT, wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))}
      , new java.beans.PropertyChangeEvent(this, DESCRIPTION, description, description_)
    );
    }
  }


   /**
   * Get the data field associated with the
   * "Status" property.
   * @see #STATUS
   * @see #setStatus
   * @return WfAssignmentState containing the current value of the "Status" data field.
   **/
  public wt.workflow.work.WfAssignmentState getStatus() {
    return status;
  }


  /**
   * Set the data field associated with the
   * "Status" property.
   * @param status_ WfAssignmentState containing the value to be assigned to the "Status" data field.
   **/
  public void setStatus(wt.workflow.work.WfAssignmentState status_) {
    this.status = status_;
  }

  
   /**
   * Get the data field associated with the
   * "Action Performed" property.
   * @see #ACTION_PERFORMED
   * @see #setActionPerformed
   * @return String containing the current value of the "Action Performed" data field.
   **/
  public String getActionPerformed() {
    return actionPerformed;
  }


  /**
   * Set the data field associated with the
   * "Action Performed" property.
   * @param actionPerformed_ String containing the value to be assigned to the "Action Performed" data field.
   * @exception wt.util.WTPropertyVetoException
   * @see #actionPerformedValidate
   **/
  public void setActionPerformed(String actionPerformed_) throws wt.util.WTPropertyVetoException {
    actionPerformedValidate(actionPerformed_);
    this.actionPerformed = actionPerformed_;
  }


  /**
   * Method available to allow subclass constraints for the
   * "Action Performed" property.  Implementations must first call <code>
   * super.actionPerformedValidate(actionPerformed_);</code>
   * in order to apply inherited constraints.
   * @param actionPerformed_ The new value.
   * @exception wt.util.WTPropertyVetoException if the value exceeds the stored length limit
   **/
  void actionPerformedValidate(String actionPerformed_)
    throws wt.util.WTPropertyVetoException {
    if (ACTION_PERFORMED_UPPER_LIMIT < 1) {
      try {
        // Same lazy, cached lookup as for the description limit; a cached value of 1 or more is
        // never refreshed.
        ACTION_PERFORMED_UPPER_LIMIT = ((Integer) wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(ACTION_PERFORMED).getValue("UpperLimit")).intValue();
      } catch (wt.introspection.WTIntrospectionException wtie) {
        // If introspection fails, 200 is used as the limit.
        ACTION_PERFORMED_UPPER_LIMIT = 200;
      }
    }
    if (actionPerformed_ != null && (!wt.fc.PersistenceHelper.checkStoredLength(actionPerformed_.toString(), ACTION_PERFORMED_UPPER_LIMIT, true))) {
      throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20", 
      new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, ACTION_PERFORMED), 
      String.valueOf(Math.min(ACTION_PERFORMED_UPPER_LIMIT, wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))}
      , new java.beans.PropertyChangeEvent(this, ACTION_PERFORMED, actionPerformed, actionPerformed_)
    );
    }
  }


   /**
   * Get the data field associated with the
   * "Repository ID" property.
   * @see #REPOSITORY_ID
   * @see #setRepositoryId
   * @return long containing the current value of the "Repository ID" data field.
   **/
  public long getRepositoryId() {
    return repositoryId;
  }


  /**
   * Set the data field associated with the
   * "Repository ID" property.
   * @param repositoryId_ long containing the value to be assigned to the "Repository ID" data field.
   * @exception wt.util.WTPropertyVetoException
   * @see #repositoryIdValidate
   **/
  public void setRepositoryId(long repositoryId_) throws wt.util.WTPropertyVetoException {
    repositoryIdValidate(repositoryId_);
    this.repositoryId = repositoryId_;
  }


  /**
   * Method available to allow subclass constraints for the
   * "Repository ID" property.  Implementations must first call <code>
   * super.repositoryIdValidate(repositoryId_);</code>
   * in order to apply inherited constraints.
   * @param repositoryId_ The new value.
   * @exception wt.util.WTPropertyVetoException
   **/
  void repositoryIdValidate(long repositoryId_)
    throws wt.util.WTPropertyVetoException {

  }


   /**
   * Get the data field associated with the
   * "Reassigned" property.
   * @see #REASSIGNED
   * @see #setReassigned
   * @return boolean containing the current value of the "Reassigned" data field.
   **/
  public boolean isReassigned() {
    return reassigned;
  }


  /**
   * Set the data field associated with the
   * "Reassigned" property.
   * @param reassigned_ boolean containing the value to be assigned to the "Reassigned" data field.
   * @exception wt.util.WTPropertyVetoException
   * @see #reassignedValidate
   **/
  public void setReassigned(boolean reassigned_) throws wt.util.WTPropertyVetoException {
    reassignedValidate(reassigned_);
    this.reassigned = reassigned_;
  }


  /**
   * Method available to allow subclass constraints for the
   * "Reassigned" property.  Implementations must first call <code>
   * super.reassignedValidate(reassigned_);</code>
   * in order to apply inherited constraints.
   * @param reassigned_ The new value.
   * @exception wt.util.WTPropertyVetoException
   **/
  void reassignedValidate(boolean reassigned_)
    throws wt.util.WTPropertyVetoException {

  }


   /**
   * Get the data field associated with the
   * "Sign Required" property.
   * @see #SIGN_REQUIRED
   * @see #setSignRequired
   * @return boolean containing the current value of the "Sign Required" data field.
   **/
  public boolean isSignRequired() {
    return signRequired;
  }


  /**
   * Set the data field associated with the
   * "Sign Required" property.
   * @param signRequired_ boolean containing the value to be assigned to the "Sign Required" data field.
   * @exception wt.util.WTPropertyVetoException
   * @see #signRequiredValidate
   **/
  public void setSignRequired(boolean signRequired_) throws wt.util.WTPropertyVetoException {
    signRequiredValidate(signRequired_);
    this.signRequired = signRequired_;
  }


  /**
   * Method available to allow subclass constraints for the
   * "Sign Required" property.  Implementations must first call <code>
   * super.signRequiredValidate(signRequired_);</code>
   * in order to apply inherited constraints.
   * @param signRequired_ The new value.
   * @exception wt.util.WTPropertyVetoException
   **/
  void signRequiredValidate(boolean signRequired_)
    throws wt.util.WTPropertyVetoException {

  }


  /**
   * Get the ownership instance associated with this instance.
   * @return wt.ownership.Ownership
   **/
  public wt.ownership.Ownership getOwnership()
  {
    return this.ownership;
  }


  /**
   * Set the ownership to the specified value.
   * @param the_ownership the ownership instance to be associated with this instance
   */
  public void setOwnership(wt.ownership.Ownership the_ownership)
  {
    this.ownership = the_ownership;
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
  public final static long EXTERNALIZATION_VERSION_UID = -5520169031636456059L;
  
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
    // Superclass fields go right after the version long and before this class's fields;
    // readVersion_5520169031636456059L reads them back in that same position, so this order must
    // not change on its own.
    super.writeExternal( output );
    // Fields are written in alphabetical order, and the reader consumes them in the identical
    // order; adding, removing or reordering a field here without a new EXTERNALIZATION_VERSION_UID
    // makes old streams unreadable.
    output.writeObject( actionPerformed );
    output.writeLong( activityKey );
    output.writeObject( completedBy );
    output.writeObject( description );
    output.writeObject( ownership );
    output.writeObject( primaryBusinessObject );
    output.writeBoolean( reassigned );
    output.writeLong( repositoryId );
    // Enumerated values are written as their string keys, not as objects; null is written as a
    // null object so the reader gets a null key back.
    output.writeObject( role == null ? null : role.getStringValue() );
    output.writeBoolean( signRequired );
    output.writeObject( status == null ? null : status.getStringValue() );
    output.writeLong( workitemId );
  }


 /* **************************************************************************
  * This method is provided to allow the version chaining up the
  * inheritance tree.
  */
  protected void super_writeExternal_LWWorkItem( ObjectOutput output)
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
    // Both skip flags are false here, so the superclass fields are read from the stream before
    // this class's fields, matching the order writeExternal wrote them.
    readVersion( (LWWorkItem) this, input, version, false, false);
  }


 /* **************************************************************************
  * This method is provided to allow the version chaining up the
  * inheritance tree.
  */
  protected void super_readExternal_LWWorkItem( ObjectInput input )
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
     store.setString("actionPerformed", actionPerformed);
     store.setLong("activityKey", activityKey);
     store.setString("completedBy", completedBy);
     store.setString("description", description);
     store.writeObject("ownership", ownership,wt.ownership.Ownership.class, true);
     store.writeObject("primaryBusinessObject", primaryBusinessObject,wt.fc.PersistentReference.class, true);
     store.setBoolean("reassigned", reassigned);
     store.setLong("repositoryId", repositoryId);
     // Enumerated values are stored as their toString form; a null value stores a null string.
     store.setString("role", role ==null ? null:role.toString());
     store.setBoolean("signRequired", signRequired);
     store.setString("status", status ==null ? null:status.toString());
     store.setLong("workitemId", workitemId);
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
    actionPerformed = retrieve.getString("actionPerformed");
    activityKey = retrieve.getLong("activityKey");
    completedBy = retrieve.getString("completedBy");
    description = retrieve.getString("description");
    ownership = ( wt.ownership.Ownership)retrieve.readObject("ownership",ownership, wt.ownership.Ownership.class, true);
    primaryBusinessObject = ( wt.fc.PersistentReference)retrieve.readObject("primaryBusinessObject",primaryBusinessObject, wt.fc.PersistentReference.class, true);
    reassigned = retrieve.getBoolean("reassigned");
    repositoryId = retrieve.getLong("repositoryId");
    // A null stored string leaves the field at its current value, which for status is the
    // POTENTIAL initializer on a fresh instance.
    String role_tmp = retrieve.getString("role");
    if (role_tmp != null) {
        // The constrained-enum lookup for the runtime class is tried first; only if it returns
        // null is the key resolved through the enumerated type's own set.
        role = (wt.project.Role)wt.introspection.ClassInfo.getConstrainedEnum(this.getClass(), "role", role_tmp);
        if (role == null) {
            role = wt.project.Role.toRole(role_tmp);
        }
    }
    signRequired = retrieve.getBoolean("signRequired");
    String status_tmp = retrieve.getString("status");
    if (status_tmp != null) {
        status = (wt.workflow.work.WfAssignmentState)wt.introspection.ClassInfo.getConstrainedEnum(this.getClass(), "status", status_tmp);
        if (status == null) {
            status = wt.workflow.work.WfAssignmentState.toWfAssignmentState(status_tmp);
        }
    }
    workitemId = retrieve.getLong("workitemId");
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
boolean readVersion_5520169031636456059L( ObjectInput input, long version, boolean skipSuper )
       throws IOException, ClassNotFoundException
{
    if(!skipSuper)
    {
         super.readExternal( input );
    }
    actionPerformed = (String) input.readObject();
    activityKey =  input.readLong();
    completedBy = (String) input.readObject();
    description = (String) input.readObject();
    ownership = ( wt.ownership.Ownership)input.readObject();
    primaryBusinessObject = (wt.fc.PersistentReference) input.readObject();
    reassigned = input.readBoolean();
    repositoryId =  input.readLong();
    String role_tmp = (String) input.readObject();
    // A key the general enumerated-type lookup rejects is retried against the Role value set.
    try {
        role = (wt.project.Role)wt.fc.EnumeratedTypeUtil.toEnumeratedType(role_tmp);
    } catch (wt.util.WTInvalidParameterException e) {
        role = wt.project.Role.toRole(role_tmp);
    }
    signRequired = input.readBoolean();
    String status_tmp = (String) input.readObject();
    try {
        status = (wt.workflow.work.WfAssignmentState)wt.fc.EnumeratedTypeUtil.toEnumeratedType(status_tmp);
    } catch (wt.util.WTInvalidParameterException e) {
        status = wt.workflow.work.WfAssignmentState.toWfAssignmentState(status_tmp);
    }
    workitemId =  input.readLong();
    return true;
}



/**
 * Reads the stream according to its externalization version; any other version
 * goes to readOldVersion, and a PDS input is asked to rewrite the evolved blob.
 */
protected boolean readVersion( LWWorkItem tmp , ObjectInput input, long version, boolean skipSuper, boolean skipSuperRead)
      throws IOException, ClassNotFoundException
{
  int externalization_version;
    // Only the current version is read directly; any other version goes to readOldVersion, which
    // always throws.
    if (version == EXTERNALIZATION_VERSION_UID) {
        boolean result = readVersion_5520169031636456059L( input, version, skipSuperRead );
        return result;
    }
  boolean result = readOldVersion( input, version, skipSuper, skipSuperRead );
  // Reached only when readOldVersion returns normally, which the shown readOldVersion never does.
  if (input instanceof wt.pds.PDSObjectInput) wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
  return result;
}



protected boolean super_readVersion_LWWorkItem( _LWWorkItem tmp , ObjectInput input, long version, boolean skipSuper, boolean skipSuperRead)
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
