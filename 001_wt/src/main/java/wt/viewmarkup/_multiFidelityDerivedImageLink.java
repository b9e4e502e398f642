/*
 * Models a link from a Fidelity (role A) to a MultiFidelityDerivedImage (role B) on top of
 * ForeignKeyLink. The typed accessors cast or forward the parent's generic role objects. It adds
 * no fields, so stream serialization writes only a version number ahead of the parent's state, and
 * the datastore methods simply delegate to the parent. Reading checks that version and either
 * reads the parent's state or throws InvalidClassException.
 */
package wt.viewmarkup;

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
import wt.util.WTStringUtilities;

public abstract class _multiFidelityDerivedImageLink
  extends ForeignKeyLink
  implements Externalizable {

  static final long serialVersionUID = 1;

  static final String RESOURCE = "wt.viewmarkup.viewmarkupResource";
  /**
   * Names the concrete multiFidelityDerivedImageLink class, which introspection, display names and
   * the version-mismatch message use.
   */
  static final String CLASSNAME = multiFidelityDerivedImageLink.class.getName();

  public static final String FIDELITY_ROLE = "fidelity";

  public Fidelity getFidelity() {
    // Casts whatever the parent holds as role A, so a role A object of another type raises
    // ClassCastException here.
    return (Fidelity)getRoleAObject();
  }
  /**
   * @exception wt.util.WTPropertyVetoException
   */
  public void setFidelity(Fidelity Fidelity)
    throws wt.util.WTPropertyVetoException {

    // Delegates to setRoleAObject; any checks on the value are the parent's.
    setRoleAObject(Fidelity);
  }

  public static final String MULTI_FIDELITY_DERIVED_IMAGE_ROLE = "multiFidelityDerivedImage";

  public MultiFidelityDerivedImage getMultiFidelityDerivedImage() {
    // Casts the parent's role B object, with the same ClassCastException risk as getFidelity.
    return (MultiFidelityDerivedImage)getRoleBObject();
  }
  /**
   * @exception wt.util.WTPropertyVetoException
   */
  public void setMultiFidelityDerivedImage(MultiFidelityDerivedImage MultiFidelityDerivedImage)
    throws wt.util.WTPropertyVetoException {

    // Delegates to setRoleBObject; any checks on the value are the parent's.
    setRoleBObject(MultiFidelityDerivedImage);
  }

  /**
   * Returns the fully qualified name of the most derived class of this
   * object.
   * 
   * @return the fully qualified name of the most derived class of this
   *         object.
   * @see wt.introspection.ClassInfo
   */
  public String getConceptualClassname(){
    return CLASSNAME ;
  }

  /**
   * This accesses the class descriptor for this object.
   * 
   * @exception wt.introspection.WTIntrospectionException general error
   *            trying to get the descriptor.
   * @see getConceptualClassname
   * @see wt.introspection.ClassInfo
   */
  public ClassInfo getClassInfo()
  	throws WTIntrospectionException
  {
  	return WTIntrospector.getClassInfo(getConceptualClassname());
  }


  /**
   * Returns the localized type name for this object.
   * 
   * @return a localized type name for this object.
   * @see wt.introspection.ClassInfo#getDisplayName
   * @see getConceptualClassname
   */
  public String getType(){
    try {
      return (getClassInfo().getDisplayName());
    } catch (WTIntrospectionException wtie) {
      return (WTStringUtilities.tail (getConceptualClassname(),'.'));
    }
  }

  public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L ;

  public void writeExternal(ObjectOutput output) throws IOException {
    // The version number precedes the parent's state, so readExternal can verify it before any
    // link data is read.
    output.writeLong( EXTERNALIZATION_VERSION_UID );
    super.writeExternal(output);
  }

  /**
   * Invokes the parent's writeExternal directly.
   */
  protected void super_writeExternal_multiFidelityDerivedImageLink
    (ObjectOutput output)
    throws IOException {
    super.writeExternal(output);
  }

  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    long version = input.readLong();
    // Passes false for both "already read" flags, so the version reader itself reads the parent's
    // state.
    readVersion((multiFidelityDerivedImageLink)this,input,version,false,false);
  }

  /**
   * Invokes the parent's readExternal directly.
   */
  protected void super_readExternal_multiFidelityDerivedImageLink
    (ObjectInput input)
    throws IOException,ClassNotFoundException {
    super.readExternal(input);
  }

  /**
   * No columns of its own; storing and reading are entirely the parent's.
   */
  public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
    super.writeExternal(output);
  }

  public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
    super.readExternal(input);
  }

  /**
   * Reads the parent's state only if the caller has not already done so; there are no fields of
   * its own.
   */
  boolean readVersion2454203546147727912L(ObjectInput  input,
                                             long         localExtVersUID,
                                             boolean      superHasRead)
    throws IOException, ClassNotFoundException {
    if (! superHasRead) super.readExternal(input);
    return true;
  }

  protected boolean readVersion (multiFidelityDerivedImageLink        instance,
                                 ObjectInput   input,
                                 long          localExtVersUID,
                                 boolean       superHasRead,
                                 boolean       superHasReadVersion)
    throws IOException, ClassNotFoundException {
    boolean result = true;
    // Only an exact version match is accepted. Otherwise readOldVersion throws, so the rewrite
    // request below is reached only if readOldVersion returns normally.
    if ( localExtVersUID == EXTERNALIZATION_VERSION_UID ) {
      result = readVersion2454203546147727912L (input,
                                                localExtVersUID,
                                                superHasReadVersion);
    } else {
      result = readOldVersion (input, localExtVersUID, superHasRead, superHasReadVersion);
      if (input instanceof PDSObjectInput) {
        EvolvableHelper.requestRewriteOfEvolvedBlobbedObject () ;
      }
    }
    return result;

  }
  /**
   * Invokes the parent's readVersion directly.
   */
  protected boolean super_readVersion_multiFidelityDerivedImageLink
    (_multiFidelityDerivedImageLink     instance,
     ObjectInput    input,
     long           localExtVersUID,
     boolean        superHasRead,
     boolean        superHasReadVersion)
    throws IOException, ClassNotFoundException {
    return super.readVersion(instance, input, localExtVersUID, superHasRead, superHasReadVersion);
  }

  boolean readOldVersion (ObjectInput input,
                                 long        localExtVersUID,
                                 boolean     superHasRead,
                                 boolean     superHasReadVersion)
    throws IOException, ClassNotFoundException {
    // The message reports both the stream's version number and this class's, so a mismatch can be
    // identified from the exception.
    throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="+localExtVersUID+" local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID);
  }

}
