/*
 * Holds a baseline reference and a native-SQL flag for BaselineConfigSpec, and moves them between
 * objects, object streams and persistent store columns. The stream form writes a version UID and
 * the reference, plus the flag only when the stream is not a PDS stream. Reading repeats that test
 * so both sides agree on the layout. The store form keeps only the reference.
 */
package wt.vc.config;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectMappable;
import wt.fc.ObjectReference;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public abstract class _BaselineConfigSpec
    implements ConfigSpec, ObjectMappable, Externalizable {

  static final long serialVersionUID = 1;
  static final String RESOURCE = "wt.vc.config.configResource";
  /**
   * Introspection and toString use the concrete BaselineConfigSpec class name rather than this
   * abstract one.
   */
  static final String CLASSNAME = BaselineConfigSpec.class.getName();

  /**
   * Property key for accessing value
   **/
  public static final String BASELINE_REF = "baselineRef";

  /**
   * Property storage
   **/
  ObjectReference baselineRef;

  /**
   * Property key for accessing value
   **/
  public static final String NATIVE_SQLENABLED = "nativeSQLEnabled";

  /**
   * Property storage
   **/
  boolean nativeSQLEnabled = true;

  /**
   * Getter method
   **/
  public boolean isNativeSQLEnabled() {
    return this.nativeSQLEnabled;
  }

  /**
   * Setter method
   **/
  public void setNativeSQLEnabled(boolean value) throws WTPropertyVetoException {
    // The validator runs first, so a veto would leave the flag unchanged; as written here the
    // validator accepts every value.
    nativeSQLEnabledValidate(value);
    this.nativeSQLEnabled = value;
  }

  /**
   * Validator method
   **/
  void nativeSQLEnabledValidate(boolean value) throws WTPropertyVetoException {
    // Override this to provide custom validation
  }

  public String toString() {
    return this.getConceptualClassname();
  }

  /**
   * The class name of the interface class
   **/
  public String getConceptualClassname() {
    return CLASSNAME;
  }

  public ClassInfo getClassInfo() throws WTIntrospectionException {
    return WTIntrospector.getClassInfo(getConceptualClassname());
  }

  /**
   * Externalizable version UID
   **/
  public static final long EXTERNALIZATION_VERSION_UID = -8521161852429510725L;

  /**
   * Externalizable implementation
   **/
  public void writeExternal(ObjectOutput output) throws IOException {
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    output.writeObject(this.baselineRef);
    // PDS streams omit the flag, so an object read back from one keeps its current flag, which is
    // true for a new instance.
    if (!(output instanceof PDSObjectOutput))
      output.writeBoolean(this.nativeSQLEnabled);
  }

  /**
   * Externalizable implementation
   **/
  public void readExternal(ObjectInput input)
      throws IOException,
             ClassNotFoundException {
    long version = input.readLong();
    // The cast requires this object to be a BaselineConfigSpec, otherwise reading fails with
    // ClassCastException.
    readVersion((BaselineConfigSpec) this, input, version,
                false, false);
  }

  public void writeExternal(PersistentStoreIfc output)
      throws SQLException,
             DatastoreException {
    // Only the reference has a column, so reading from the store leaves the flag at its current
    // value.
    output.writeObject(BASELINE_REF, this.baselineRef,
                       ObjectReference.class, true);
  }

  public void readExternal(PersistentRetrieveIfc input)
      throws SQLException,
             DatastoreException {
    this.baselineRef = (ObjectReference)
        input.readObject(BASELINE_REF, this.baselineRef,
                         ObjectReference.class, true);
  }

  boolean readVersion_8521161852429510725L(ObjectInput input,
                                           long version,
                                           boolean skip)
      throws IOException, ClassNotFoundException {
    this.baselineRef = (ObjectReference) input
        .readObject();
    // This test must match the one in writeExternal; if they differed, the boolean would be read
    // from the wrong position in the stream.
    if (!(input instanceof PDSObjectInput))
      this.nativeSQLEnabled = input.readBoolean();
    return true;
  }

  protected boolean readVersion(BaselineConfigSpec object,
                                ObjectInput input,
                                long version,
                                boolean isP1,
                                boolean skip)
      throws IOException, ClassNotFoundException {
    int outLevel = 1;

    // A matching UID reads the current layout. Other UIDs go to readOldVersion, which throws
    // InvalidClassException naming both UIDs, so the rewrite request is reached only when a
    // subclass lets that call succeed.
    if (version == EXTERNALIZATION_VERSION_UID) {
      return readVersion_8521161852429510725L(input,
                                              version, skip);
    }
    if (version == EXTERNALIZATION_VERSION_UID) {
      return ( (BaselineConfigSpec) this)
          .readVersion_8521161852429510725L(input, version,
                                            skip);
    }
    else {
      boolean success = readOldVersion(input, version,
                                       isP1, skip);
      if (input instanceof PDSObjectInput) {
        EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      }
      return success;
    }
  }

  boolean readOldVersion(ObjectInput input,
                         long serialVersionId, boolean inheriting,
                         boolean skip)
      throws IOException, ClassNotFoundException {
    throw new InvalidClassException(CLASSNAME,
                                    "Local class not compatible: stream classdesc externalizationVersionUID=" //$NON-NLS-1$
                                        + (serialVersionId)
                                        +
                                        " local class externalizationVersionUID=" +
                                        EXTERNALIZATION_VERSION_UID); //$NON-NLS-1$
  }

}
