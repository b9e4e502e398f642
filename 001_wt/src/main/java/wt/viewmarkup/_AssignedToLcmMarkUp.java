package wt.viewmarkup;

/**
 * Link between an assigned principal (role A) and a life-cycle-managed markup (role B). The stream
 * form starts with EXTERNALIZATION_VERSION_UID, so the reader can reject forms it does not know.
 */
public abstract class _AssignedToLcmMarkUp extends wt.fc.ForeignKeyLink implements java.io.Externalizable
{
  static final long serialVersionUID = 1L;
  static final String RESOURCE = "wt.viewmarkup.viewmarkupResource";
  static final String CLASSNAME = AssignedToLcmMarkUp.class.getName();


  public static final String ASSIGNED_TO_ROLE = "assignedTo";
  public static final String LCM_MARK_UP_ROLE = "lcmMarkUp";

  //
  // Constructor(s)
  //

  // None -- sub-class must have a public constructor with no arguments

  //
  // Accessor methods
  //

  /**
   * Obtains the value of the conceptual AssignedToLcmMarkUp.assignedTo property.
   * @return wt.org.WTPrincipal the value of the assignedTo property.
   **/

  public wt.org.WTPrincipal getAssignedTo()
  {
    // Throws ClassCastException if role A holds something other than a WTPrincipal.
    return (wt.org.WTPrincipal) getRoleAObject();
  }

  /**
   * Sets the value of the conceptual AssignedToLcmMarkUp.assignedTo property.
   * @param val the value to set the assignedTo property to.
   * @exception wt.util.WTPropertyVetoException if immutable or incorrect type.
   **/

  public void setAssignedTo( wt.org.WTPrincipal val ) throws wt.util.WTPropertyVetoException
  {
    setRoleAObject(val);
  }

  /**
   * Obtains the value of the conceptual AssignedToLcmMarkUp.lcmMarkUp property.
   * @return wt.viewmarkup.LifeCycleManagedWtMarkUp the value of the lcmMarkUp property.
   **/

  public wt.viewmarkup.LifeCycleManagedWtMarkUp getLcmMarkUp()
  {
    // Throws ClassCastException if role B holds something other than a LifeCycleManagedWtMarkUp.
    return (wt.viewmarkup.LifeCycleManagedWtMarkUp) getRoleBObject();
  }

  /**
   * Sets the value of the conceptual AssignedToLcmMarkUp.lcmMarkUp property.
   * @param val the value to set the lcmMarkUp property to.
   * @exception wt.util.WTPropertyVetoException if immutable or incorrect type.
   **/

  public void setLcmMarkUp( wt.viewmarkup.LifeCycleManagedWtMarkUp val ) throws wt.util.WTPropertyVetoException
  {
    setRoleBObject(val);
  }

  //
  // Type Identifier-Related Methods
  //

  @Override
  public String getConceptualClassname()
  {
    return CLASSNAME;
  }

  @Override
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
    catch (wt.introspection.WTIntrospectionException wte)
    {
      // If introspection fails, the type falls back to the simple class name, e.g.
      // "wt.viewmarkup.AssignedToLcmMarkUp" gives "AssignedToLcmMarkUp".
      return wt.util.WTStringUtilities.tail(getConceptualClassname(),'.');
    }
  }

  //
  // Versioning-Related Methods
  //

  public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

  @Override
  public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException
  {
    /**@begin methodBody:writeExternal(java.io.ObjectOutput)**/

    output.writeLong(EXTERNALIZATION_VERSION_UID);
    // The version long must come before the parent state, because readExternal reads it first to
    // choose the reader.
    super.writeExternal(output);
    /**@end methodBody**/
  }

  /**
   * Writes only ForeignKeyLink's state, without the version long. A stream written this way cannot
   * be read by readExternal here.
   */
  protected void super_writeExternal_AssignedToLcmMarkUp(java.io.ObjectOutput output) throws java.io.IOException
  {
    /**@begin methodBody:super_writeExternal_AssignedToLcmMarkUp(java.io.ObjectOutput)**/
    super.writeExternal(output);
    /**@end methodBody**/
  }

  @Override
  public void readExternal(java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException
  {
    /**@begin methodBody:readExternal(java.io.ObjectInput)**/
    long version = input.readLong();
    // superCalled is false, so the parent state is read from the stream after the version.
    readVersion((AssignedToLcmMarkUp)this, input, version, false, false);
    /**@end methodBody**/
  }

  protected void super_readExternal_AssignedToLcmMarkUp(java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException
  {
    /**@begin methodBody:super_readExternal_AssignedToLcmMarkUp(java.io.ObjectInput)**/
    super.readExternal(input);
    /**@end methodBody**/
  }

  /**
   * The persistent-store form adds nothing here; all columns come from ForeignKeyLink.
   */
  @Override
  public void writeExternal(wt.pds.PersistentStoreIfc store) throws java.sql.SQLException, wt.pom.DatastoreException
  {
    /**@begin methodBody:writeExternal(wt.pds.PersistentStoreIfc)**/
    super.writeExternal(store);
    /**@end methodBody**/
  }

  @Override
  public void readExternal(wt.pds.PersistentRetrieveIfc retrieve) throws java.sql.SQLException, wt.pom.DatastoreException
  {
    /**@begin methodBody:readExternal(wt.pds.PersistentRetrieveIfc)**/
    super.readExternal(retrieve);
    /**@end methodBody**/
  }

  boolean readVersion2454203546147727912L(java.io.ObjectInput input, long version, boolean superCalled) throws java.io.IOException, java.lang.ClassNotFoundException
  {
    /**@begin methodBody:readVersion2454203546147727912L(java.io.ObjectInput,long,boolean)**/
    if (!superCalled) {
        // Skipped when the caller has already read the parent state; reading it twice would
        // misalign the stream.
        super.readExternal(input);
    }

    return true;
    /**@end methodBody**/
  }

  protected boolean readVersion(AssignedToLcmMarkUp classObject, java.io.ObjectInput input, long version, boolean classObjectIntact, boolean superCalled) throws java.io.IOException, java.lang.ClassNotFoundException
  {
    /**@begin methodBody:readVersion(AssignedToLcmMarkUp,java.io.ObjectInput,long,boolean,boolean)**/
    boolean upgraded = true;
    // Only an exact match is read directly. Any other value goes to readOldVersion.
    if (version == EXTERNALIZATION_VERSION_UID)
    {
      return readVersion2454203546147727912L(input, version, superCalled);
    }
    else
    {
      // readOldVersion throws InvalidClassException, so a stream with an unknown version is
      // rejected rather than partly read.
      upgraded = readOldVersion(input, version, classObjectIntact, superCalled);
    }

    // If upgrading legacy form, make sure that the saved form is updated.
    if (input instanceof wt.pds.PDSObjectInput) {
      wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    }

    return upgraded;
    /**@end methodBody**/
  }

  protected boolean super_readVersion_AssignedToLcmMarkUp(_AssignedToLcmMarkUp classObject, java.io.ObjectInput input, long version, boolean classObjectIntact, boolean superCalled) throws java.io.IOException, java.lang.ClassNotFoundException
  {
    /**@begin methodBody:super_readVersion_AssignedToLcmMarkUp(_AssignedToLcmMarkUp,java.io.ObjectInput,long,boolean,boolean)**/
    return super.readVersion(classObject, input, version, classObjectIntact, superCalled);
    /**@end methodBody**/
  }


  boolean readOldVersion(java.io.ObjectInput input, long version, boolean classObjectIntact, boolean superCalled) throws java.io.IOException, java.lang.ClassNotFoundException
  {
    // The message carries both the stream's and the local version, to show which side differs.
    throw new java.io.InvalidClassException(CLASSNAME,"Local class not compatible: stream classdesc externalizationVersionUID="+version+" local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID);
  }

}
