package wt.replication.unit;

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
 * Link whose role A is a WTUnit and role B a UnitOperationRecord. The getters cast the stored role
 * objects, so a role object of another type makes them throw ClassCastException, while an unset
 * role returns null.
 */
public abstract class _UnitOperationLink extends ForeignKeyLink implements Externalizable {
  static final long serialVersionUID = 1;

  static final String RESOURCE = "wt.replication.unit.unitResource";
  static final String CLASSNAME = UnitOperationLink.class.getName();

  public static final String UNIT_ROLE = "unit";
  public static final String UNIT_OPERATION_RECORD_ROLE = "theUnitOperationRecord";


  public WTUnit getUnit() {
    return (WTUnit) getRoleAObject();
  }


  public void setUnit(WTUnit unit) throws WTPropertyVetoException {
    setRoleAObject(unit);
  }


  public UnitOperationRecord getUnitOperationRecord() {
    return (UnitOperationRecord) getRoleBObject();
  }


  public void setUnitOperationRecord(UnitOperationRecord unitOperationRecord) throws WTPropertyVetoException {
    setRoleBObject(unitOperationRecord);
  }


  /**
   * Returns the fully-qualified conceptual classname for this instance.
   * 
   * @return java.lang.String
   */
  public String getConceptualClassname() {
    // CLASSNAME names the concrete UnitOperationLink, not this abstract class, so introspection
    // and getType use that name.
    return CLASSNAME;
  }

  /**
   * Returns the introspection metadata for this class.
   * 
   * @return wt.introspection.ClassInfo - a fully qualified reference providing
   *         access to the metadata for this object.
   * @exception wt.introspection.WTIntrospectionException
   */
  public ClassInfo getClassInfo() throws WTIntrospectionException {
    return WTIntrospector.getClassInfo(getConceptualClassname());
  }

  /**
   * Return the externalized object type name. Attempts to obtain the type
   * (display) name from the object's ClassInfo. If unsuccessful, then the
   * simple conceptual classname is returned.
   * 
   * @return String - the type (display) name of this object.
   */
  public String getType() {
    try {
      return getClassInfo().getDisplayName();
    } catch (WTIntrospectionException wte) {
      // Fallback when introspection fails, for example "wt.replication.unit.UnitOperationLink"
      // becomes "UnitOperationLink".
      return WTStringUtilities.tail(getConceptualClassname(), '.');
    }
  }

  /**
   *  Writes the externalization version followed by the superclass state
   *  to the output stream.
   *                                                                                             
   *  @param output a value of type java.io.ObjectOutput                                         
   *  @see #readExternal                                                                       
   *  @see java.io.Externalizable
   */
  public void writeExternal(ObjectOutput output) throws IOException {
    // The version long has to come before the superclass state, because readExternal reads that
    // long first to choose a reader. Changing the order on one side only misreads every stream.
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    super.writeExternal(output);
  }

  /**
   *  Gives subclasses access to the superclass's writeExternal.
   */
  protected void super_writeExternal_UnitOperationLink(ObjectOutput output) throws IOException {
    super.writeExternal(output);
  }

  /**
   *  Instantiate a UnitOperationLink from the input stream passed as a
   *  parameter. The stored version is read first and handed to readVersion.
   *                                                                                             
   *  @param input a value of type java.io.ObjectInput                                         
   *  @see #writeExternal                                                                       
   *  @see java.io.Externalizable
   */
  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    // This mirrors writeExternal, reading the version first. Both flags are false, so the
    // superclass state is read as well.
    final long storedVersion = input.readLong();
    // The cast requires this to be a UnitOperationLink. Any other subclass of this abstract class
    // gets a ClassCastException here.
    readVersion((UnitOperationLink) this, input, storedVersion, false, false);
  }

  /**
   *  Gives subclasses access to the superclass's readExternal.
   */
  protected void super_readExternal_UnitOperationLink(ObjectInput input) throws IOException, ClassNotFoundException {
    super.readExternal(input);
  }

  /**
   * Stores the object's attribute values through the persistent store interface.
   * 
   * @param output a value of type wt.pds.PersistentStoreIfc
   * @see #readExternal
   * @see java.io.Externalizable
   */
  public void writeExternal(PersistentStoreIfc output) throws SQLException,
      DatastoreException {
    // This class adds no columns, so only the superclass attributes are stored.
    super.writeExternal(output);
  }

  /**
   * Restores the object's attribute values through the persistent retrieve interface.
   * 
   * @param input a value of type wt.pds.PersistentRetrieveIfc
   * @see #writeExternal
   * @see #readVersion
   * @see java.io.Externalizable
   */
  public void readExternal(PersistentRetrieveIfc input) throws SQLException,
      DatastoreException {
    // The superclass attributes are all that is restored, matching
    // writeExternal(PersistentStoreIfc).
    super.readExternal(input);
  }

  /**
   * This value heads every object stream this class writes. Changing it makes streams written
   * earlier fail in readOldVersion, unless a reader for the old value is added.
   */
  public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

  /**
   * With passThrough true the superclass state is left unread. This class has no fields of its
   * own, so otherwise nothing follows it in the stream.
   */
  boolean readVersion2454203546147727912L(ObjectInput input, long storedVersion, boolean passThrough)
      throws IOException, ClassNotFoundException {
    if (!passThrough)
      super.readExternal(input);
    return true;
  }

  /**
   *  Reads the object's state for the given stored version; any other
   *  version is handed to readOldVersion.
   *                                                                                             
   *  @param input a value of type java.io.ObjectInput                                         
   *  @param storedVersion a value of type long                                                    
   *  @param passThrough a value of type boolean                                               
   *  @param passToSuper a value of type boolean                                               
   *  @exception IOException
   *  @exception ClassNotFoundException
   *  @see #writeExternal                                                                       
   *  @see #readExternal
   */
  protected boolean readVersion(UnitOperationLink instance, ObjectInput input, long storedVersion,
      boolean passThrough, boolean passToSuper) throws IOException, ClassNotFoundException {
    final boolean disconnected = true, preEvolution = true;
    // The current-version reader receives passToSuper as its passThrough argument.
    if (storedVersion == EXTERNALIZATION_VERSION_UID)
      return readVersion2454203546147727912L(input, storedVersion, passToSuper);
    else {
      // readOldVersion here always throws, so the rewrite request below runs only when a subclass
      // overrides readOldVersion to accept another version.
      final boolean bc = readOldVersion(input, storedVersion, passThrough, passToSuper);
      // For a PDSObjectInput, EvolvableHelper is asked to rewrite the evolved blobbed object.
      if (input instanceof PDSObjectInput)
        EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      return bc;
    }
  }

  /**
   *  Gives subclasses access to the superclass's readVersion.
   */
  protected boolean super_readVersion_UnitOperationLink(_UnitOperationLink instance, ObjectInput input,
      long storedVersion, boolean passThrough, boolean passToSuper) throws IOException, ClassNotFoundException {
    return super.readVersion(instance, input, storedVersion, passThrough, passToSuper);
  }

  /**
   * No version other than EXTERNALIZATION_VERSION_UID is accepted. The message carries both values
   * so the mismatch can be seen.
   */
  boolean readOldVersion(ObjectInput input, long storedVersion, boolean passThrough,
      boolean passToSuper) throws IOException, ClassNotFoundException {
    throw new InvalidClassException(CLASSNAME,
        "Local class not compatible: stream classdesc externalizationVersionUID=" + storedVersion
            + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }
}
