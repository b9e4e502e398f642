package wt.viewmarkup;

/**
 * Link between a clash item's parent iteration (role A) and a ClashToClashReportLink (role B). The
 * stream form starts with EXTERNALIZATION_VERSION_UID, so the reader can reject forms it does not
 * know.
 */
public abstract class _ClashItem1ParentClashToClashReportLink extends wt.fc.ForeignKeyLink implements java.io.Externalizable
{
  static final long serialVersionUID = 1L;
  static final String RESOURCE = "wt.viewmarkup.viewmarkupResource";
  static final String CLASSNAME = ClashItem1ParentClashToClashReportLink.class.getName();


  public static final String CLASH_ITEM1_PARENT_ROLE = "clashItem1Parent";
  /**
   * This role name starts with an uppercase letter. Lookups by role name must use this exact
   * spelling, not the accessor's property name.
   */
  public static final String CLASH_TO_CLASH_REPORT_LINK_ROLE = "ClashToClashReportLink";

  //
  // Constructor(s)
  //

  // None -- sub-class must have a public constructor with no arguments

  //
  // Accessor methods
  //

  /**
   * Obtains the value of the conceptual ClashItem1ParentClashToClashReportLink.clashItem1Parent property.
   * @return wt.vc.Iterated the value of the clashItem1Parent property.
   **/

  public wt.vc.Iterated getClashItem1Parent()
  {
    // Throws ClassCastException if role A holds something other than an Iterated.
    return (wt.vc.Iterated) getRoleAObject();
  }

  /**
   * Sets the value of the conceptual ClashItem1ParentClashToClashReportLink.clashItem1Parent property.
   * @param val the value to set the clashItem1Parent property to.
   * @exception wt.util.WTPropertyVetoException if immutable or incorrect type.
   **/

  public void setClashItem1Parent( wt.vc.Iterated val ) throws wt.util.WTPropertyVetoException
  {
    setRoleAObject(val);
  }

  /**
   * Obtains the value of the conceptual ClashItem1ParentClashToClashReportLink.clashToClashReportLink property.
   * @return wt.viewmarkup.ClashToClashReportLink the value of the clashToClashReportLink property.
   **/

  public wt.viewmarkup.ClashToClashReportLink getClashToClashReportLink()
  {
    // Throws ClassCastException if role B holds something other than a ClashToClashReportLink.
    return (wt.viewmarkup.ClashToClashReportLink) getRoleBObject();
  }

  /**
   * Sets the value of the conceptual ClashItem1ParentClashToClashReportLink.clashToClashReportLink property.
   * @param val the value to set the clashToClashReportLink property to.
   * @exception wt.util.WTPropertyVetoException if immutable or incorrect type.
   **/

  public void setClashToClashReportLink( wt.viewmarkup.ClashToClashReportLink val ) throws wt.util.WTPropertyVetoException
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
      // "wt.viewmarkup.ClashItem1ParentClashToClashReportLink" gives
      // "ClashItem1ParentClashToClashReportLink".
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
   * Writes only ForeignKeyLink's state, without the version long. Such a stream cannot be read by
   * readExternal here.
   */
  protected void super_writeExternal_ClashItem1ParentClashToClashReportLink(java.io.ObjectOutput output) throws java.io.IOException
  {
    /**@begin methodBody:super_writeExternal_ClashItem1ParentClashToClashReportLink(java.io.ObjectOutput)**/
    super.writeExternal(output);
    /**@end methodBody**/
  }

  @Override
  public void readExternal(java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException
  {
    /**@begin methodBody:readExternal(java.io.ObjectInput)**/
    long version = input.readLong();
    // superCalled is false, so the parent state is read from the stream after the version.
    readVersion((ClashItem1ParentClashToClashReportLink)this, input, version, false, false);
    /**@end methodBody**/
  }

  protected void super_readExternal_ClashItem1ParentClashToClashReportLink(java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException
  {
    /**@begin methodBody:super_readExternal_ClashItem1ParentClashToClashReportLink(java.io.ObjectInput)**/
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

  protected boolean readVersion(ClashItem1ParentClashToClashReportLink classObject, java.io.ObjectInput input, long version, boolean classObjectIntact, boolean superCalled) throws java.io.IOException, java.lang.ClassNotFoundException
  {
    /**@begin methodBody:readVersion(ClashItem1ParentClashToClashReportLink,java.io.ObjectInput,long,boolean,boolean)**/
    boolean upgraded = true;
    // Only an exact match is read directly. Any other value goes to readOldVersion.
    if (version == EXTERNALIZATION_VERSION_UID)
    {
      return readVersion2454203546147727912L(input, version, superCalled);
    }
    else
    {
      // readOldVersion throws InvalidClassException, so a stream with an unknown version is
      // rejected.
      upgraded = readOldVersion(input, version, classObjectIntact, superCalled);
    }

    // If upgrading legacy form, make sure that the saved form is updated.
    if (input instanceof wt.pds.PDSObjectInput) {
      wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    }

    return upgraded;
    /**@end methodBody**/
  }

  protected boolean super_readVersion_ClashItem1ParentClashToClashReportLink(_ClashItem1ParentClashToClashReportLink classObject, java.io.ObjectInput input, long version, boolean classObjectIntact, boolean superCalled) throws java.io.IOException, java.lang.ClassNotFoundException
  {
    /**@begin methodBody:super_readVersion_ClashItem1ParentClashToClashReportLink(_ClashItem1ParentClashToClashReportLink,java.io.ObjectInput,long,boolean,boolean)**/
    return super.readVersion(classObject, input, version, classObjectIntact, superCalled);
    /**@end methodBody**/
  }


  boolean readOldVersion(java.io.ObjectInput input, long version, boolean classObjectIntact, boolean superCalled) throws java.io.IOException, java.lang.ClassNotFoundException
  {
    // The message carries both the stream's and the local version, to show which side differs.
    throw new java.io.InvalidClassException(CLASSNAME,"Local class not compatible: stream classdesc externalizationVersionUID="+version+" local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID);
  }

}
