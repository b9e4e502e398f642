/*
 * Defines an abstract link, built on ForeignKeyLink, whose role A is a WTPartMaster and whose role
 * B is a WTProductInstanceMaster. Typed getters cast the role objects, and typed setters pass
 * values to the role setters. The class adds no fields of its own. Externalization writes a
 * version UID and then delegates to the superclass, while reading checks the UID before
 * delegating; the persistent-store pair delegates directly. The super_ helpers let subclasses
 * reach ForeignKeyLink's implementations even where this class overrides them.
 */
package wt.part;

import java.io.Externalizable;
import java.io.InvalidClassException;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ForeignKeyLink;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/**
 * This relationship will represent the link between an ProductInstance and an Product.
 **/
public abstract class _ProductProductInstance
  extends ForeignKeyLink
  implements Externalizable
{
  static final long serialVersionUID = 1;

  static final String RESOURCE = "wt.part.partResource";

  /**
   * Holds the concrete subclass's name, used by getConceptualClassname, the introspection lookup
   * and the incompatibility message.
   */
  static final String CLASSNAME = ProductProductInstance.class.getName();

  /**
   * Role A name for the WTPartMaster object in an ProductProductInstance
   * link.
   **/
  public static final String INSTANCE_OF_ROLE = "instanceOf";

  public WTPartMaster getInstanceOf()
  {
    // Casts whatever role A holds; a role object of another type fails here with
    // ClassCastException.
    return (WTPartMaster)getRoleAObject();

  }

  /**
   * sets the value for the role.
   * @param _instanceof  Object.
   * @exception wt.util.WTPropertyVetoException
   *
  **/
  public void setInstanceOf( WTPartMaster _instanceof )
                   throws wt.util.WTPropertyVetoException
  {
    // The value goes straight to ForeignKeyLink, so any veto comes from setRoleAObject.
    setRoleAObject(_instanceof);
  }

  /**
   * Role B name for the WTProductInstanceMaster object in an ProductProductInstance
   * link.
   **/
  public static final String INSTANCE_ROLE = "instance";

  public WTProductInstanceMaster getInstance()
  {
    // Casts role B to WTProductInstanceMaster; a role object of another type throws
    // ClassCastException.
    return (WTProductInstanceMaster)getRoleBObject();

  }

  /**
   * sets the value for the role.
   * @param _instance  Object.
   * @exception wt.util.WTPropertyVetoException
   *
  **/
  public void setInstance( WTProductInstanceMaster _instance)
                   throws wt.util.WTPropertyVetoException
  {
    setRoleBObject(_instance);
  }

  public String getConceptualClassname() { return CLASSNAME; }
  public ClassInfo getClassInfo() throws WTIntrospectionException { return WTIntrospector.getClassInfo(getConceptualClassname()); }
  /**
   * Uses the introspected display name, or the last segment of the class name, such as
   * "ProductProductInstance", when introspection throws.
   */
  public String getType()
  {
    try
    {
      return getClassInfo().getDisplayName();
    }
    catch (WTIntrospectionException ignorable) {}
    return WTStringUtilities.tail(getConceptualClassname(), '.');
  }


  /**
   * The UID of the current externalization version
   */
  public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

  public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException
  {
    // The UID precedes the superclass data so readExternal can check the layout before reading
    // anything else.
    output.writeLong(EXTERNALIZATION_VERSION_UID);

    // write the fields.
    
    super.writeExternal(output);

  }

  /**
   * Writes only the superclass state, with no UID, for subclasses that need the link data without
   * this class's header.
   */
  protected void super_writeExternal_ProductProductInstance(java.io.ObjectOutput output) throws java.io.IOException
  {
    super.writeExternal(output);
  }

  public void readExternal( java.io.ObjectInput input )
    throws java.io.IOException, ClassNotFoundException
  {
    // read the externalization version UID

    long externalizationVersion = input.readLong();
    // Reads the UID first, then calls readVersion with transportMode and intercepted set to false;
    // the returned boolean is ignored.
    readVersion( (ProductProductInstance)this, input, externalizationVersion, false /* transportMode */, false /* intercepted */ );
  }

  protected void super_readExternal_ProductProductInstance(java.io.ObjectInput input ) throws java.io.IOException, ClassNotFoundException
  {
    super.readExternal(input);
  }
   public void writeExternal( PersistentStoreIfc output )
   throws SQLException, DatastoreException
   {
     super.writeExternal( output );
   }
   public void readExternal( PersistentRetrieveIfc input )
   throws SQLException, DatastoreException
   {
     super.readExternal( input );
   }

  boolean readVersion2454203546147727912L(java.io.ObjectInput input, long externalizationVersion, boolean intercepted )
    throws java.io.IOException, ClassNotFoundException
  {
    // When intercepted is true the superclass state is not read here, leaving that part of the
    // stream for the caller.
    if ( !intercepted )
    {
      super.readExternal(input);
    }

    return true;
  }

  protected boolean readVersion( ProductProductInstance ths,
                                 java.io.ObjectInput input,
                                 long externalizationVersion,
                                 boolean transportMode,
                                 boolean intercepted )
    throws java.io.IOException, ClassNotFoundException
  {
    boolean doSuccessor = true;
    // Only the current UID is read directly; any other value goes to readOldVersion, which throws.
    if ( externalizationVersion == 2454203546147727912L )
    {
      doSuccessor = readVersion2454203546147727912L( input, externalizationVersion, intercepted );
          }
    else
    {
      doSuccessor = readOldVersion( input, externalizationVersion, transportMode, intercepted );

      // if reading data from PDS, then specify that the blobbed object needs to be rewritten

      if ( input instanceof PDSObjectInput )
      {
        EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      }
    }
    return doSuccessor;
  }

  protected boolean super_readVersion_ProductProductInstance( _ProductProductInstance ths, java.io.ObjectInput input, long externalizationVersion, boolean transportMode, boolean intercepted )
    throws java.io.IOException, ClassNotFoundException

  {
    // Calls ForeignKeyLink's readVersion directly, skipping this class's UID check and its own
    // field handling.
    return super.readVersion( (ForeignKeyLink)ths, input, externalizationVersion, transportMode, intercepted );
  }

  boolean readOldVersion( java.io.ObjectInput input,
                          long externalizationVersion,
                          boolean transportMode,
                          boolean intercepted )
    throws java.io.IOException, ClassNotFoundException
  {
    // Reports both UIDs; this class has no earlier layout, so every mismatch ends in
    // InvalidClassException.
    String eMsg = "Local class not compatible: stream classdesc externalizationVersionUID="+externalizationVersion+
                  " local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID;

    // As this version is the current version, there is no more local candidate for evolution

    throw new InvalidClassException( CLASSNAME, eMsg );
  }
}
