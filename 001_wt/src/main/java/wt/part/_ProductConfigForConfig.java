package wt.part;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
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
 * Link whose role A is a WTPartMaster (configurationFor) and role B a WTProductConfigurationMaster
 * (configuration). It adds no fields, so its stream is only a version UID wrapped around the
 * ForeignKeyLink state.
 */
public abstract class _ProductConfigForConfig extends ForeignKeyLink implements Externalizable
{
  static final long serialVersionUID = 1L;

  static final String RESOURCE = "wt.part.partResource";

  // Conceptual class name of the concrete class.
  static final String CLASSNAME = ProductConfigForConfig.class.getName();

  /**
   * Name of role A, the part master. **/
  public static final String CONFIGURATION_FOR_ROLE = "configurationFor";

  /**
   * Name of role B, the product configuration master. **/
  public static final String CONFIGURATION_ROLE = "configuration";

  /**
   * @return the WTPartMaster in role A of this link
   **/
  public WTPartMaster getConfigurationFor()
  {
    // Casts whatever is in role A, so a different object type there throws ClassCastException.
    return (WTPartMaster) getRoleAObject();
  }

  /**
   * @param configurationFor the WTPartMaster to set in role A of this link
   **/
  public void setConfigurationFor(WTPartMaster configurationFor)
    throws WTPropertyVetoException
  {
    setRoleAObject( configurationFor);
  }

  /**
   * @return the WTProductConfigurationMaster in role B of this link
   **/
  public WTProductConfigurationMaster getConfiguration()
  {
    return (WTProductConfigurationMaster) getRoleBObject();
  }

  /**
   * @param configuration the WTProductConfigurationMaster to set in role B of this link
   **/
  public void setConfiguration(WTProductConfigurationMaster configuration)
    throws WTPropertyVetoException
  {
    setRoleBObject( configuration);
  }

  public String getConceptualClassname()
  {
    return CLASSNAME;
  }

  public ClassInfo getClassInfo()
    throws WTIntrospectionException
  {
    return WTIntrospector.getClassInfo(getConceptualClassname());
  }

  public String getType()
  {
    try
    {
      return getClassInfo().getDisplayName();
    }
    catch ( WTIntrospectionException e )
    {
      // Fall back to the class name after the last '.' character.
      return WTStringUtilities.tail(getConceptualClassname(), '.');
    }
  }

  public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

  /**
   * The UID is written before the superclass state, and readExternal consumes it first.
   */
  public void writeExternal(ObjectOutput output) throws IOException
  {
    output.writeLong(EXTERNALIZATION_VERSION_UID);

    super.writeExternal(output);
  }

  /**
   * Lets subclasses call ForeignKeyLink's writer directly, bypassing the UID prefix written above.
   */
  protected void super_writeExternal_ProductConfigForConfig(ObjectOutput output) throws IOException
  {
    super.writeExternal(output);
  }

  public void readExternal(ObjectInput input)
    throws IOException, ClassNotFoundException
  {
    long storedUID = input.readLong();

    // Passes readerReflectSymmetric=false so the superclass state is read by
    // readVersion2454203546147727912L.
    readVersion((ProductConfigForConfig) this,input,storedUID,false,false);
  }

  protected void super_readExternal_ProductConfigForConfig(ObjectInput input)
    throws IOException, ClassNotFoundException
  {
    super.readExternal(input);
  }

  /**
   * The column store path writes no UID and delegates entirely to ForeignKeyLink.
   */
  public void writeExternal(PersistentStoreIfc output) 
    throws SQLException, DatastoreException
  {
    super.writeExternal(output);
  }
  
  public void readExternal(PersistentRetrieveIfc input) 
    throws SQLException, DatastoreException
  {
    super.readExternal(input);
  }


/**
 * The third argument is tryAggregatedVersion from readVersion, so when it is true the
 * ForeignKeyLink state is left for the caller to read.
 */
boolean readVersion2454203546147727912L(ObjectInput input, long storedUID, boolean readerReflectSymmetric)
    throws IOException, ClassNotFoundException
  {
    // The superclass state is only read here when the caller has not already read it.
    if (!readerReflectSymmetric)
    {
super.readExternal(input);    } 

    return true;
  }


  // Reads the current version directly; any other version goes through readOldVersion.
  protected boolean readVersion(ProductConfigForConfig superObject,ObjectInput input, long storedUID, boolean readerReflectSymmetric, boolean tryAggregatedVersion)
   throws IOException, ClassNotFoundException
  {
  int cacheLocationAndPurpose = 1;

    if ( storedUID == EXTERNALIZATION_VERSION_UID )
      return readVersion2454203546147727912L(input,storedUID,tryAggregatedVersion);
    
    boolean rewriteEvolvableObject = 
      readOldVersion(input,storedUID,readerReflectSymmetric,tryAggregatedVersion);

    if ( input instanceof PDSObjectInput )
      EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    return rewriteEvolvableObject;
  }

  /**
   * Gives subclasses access to ForeignKeyLink's readVersion, bypassing the UID check here.
   */
  protected boolean super_readVersion_ProductConfigForConfig(_ProductConfigForConfig superObject,ObjectInput input, long storedUID, boolean readerReflectSymmetric, boolean tryAggregatedVersion)
    throws IOException, ClassNotFoundException
  {
    return super.readVersion(superObject,input,storedUID,readerReflectSymmetric,tryAggregatedVersion);
  }

  /**
   * Any UID other than the current one is rejected. No older layout is readable.
   */
  boolean readOldVersion(ObjectInput input, long storedUID, boolean readerReflectSymmetric, boolean tryAggregatedVersion)
    throws IOException, ClassNotFoundException
  {
    throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + storedUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }
}
