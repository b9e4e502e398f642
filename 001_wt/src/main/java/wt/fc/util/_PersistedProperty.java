/*
 * Holds a PersistedProperty's name, value and persistence info, and writes them in two forms. Java
 * externalization writes a version number followed by the fields. Column-wise storage goes through
 * the datastore store and retrieve interfaces. equals and hashCode delegate to PersistenceHelper,
 * and getType falls back to the short class name when introspection fails.
 */
package wt.fc.util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.PersistInfo;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTStringUtilities;

/**
 * Persistable holder of a named value; the value is kept as a BLOB.
 */
public abstract class _PersistedProperty implements Persistable, Externalizable {
  static final long serialVersionUID = 1;
  static final String CLASSNAME = PersistedProperty.class.getName();

  /**
   * NAME is the attribute that PersistedProperty.find matches against.
   */
  public static final String NAME = "name";
  public static final String VALUE = "value";

  String name;
  Object value;

  public String getName() {
    return name;
  }

  public Object getValue() {
    return value;
  }

  /**
   * A new object starts with a fresh PersistInfo before it is ever stored.
   */
  PersistInfo thePersistInfo = new PersistInfo();
  public PersistInfo getPersistInfo() {
    return thePersistInfo;
  }
  public void setPersistInfo(PersistInfo pInfo) {
    thePersistInfo = pInfo;
  }

  public String toString() {
    return getConceptualClassname();
  }

  public String getConceptualClassname() {
    return CLASSNAME;
  }

  public ClassInfo getClassInfo() throws WTIntrospectionException {
    return WTIntrospector.getClassInfo(getConceptualClassname());
  }

  public String getType() {
    try {
      return getClassInfo().getDisplayName();
    } catch (WTIntrospectionException e) {
      // The tail after the last '.', e.g. "wt.fc.util.PersistedProperty" gives
      // "PersistedProperty".
      return WTStringUtilities.tail(getConceptualClassname(), '.');
    }
  }

  public boolean equals(Object obj) {
    return PersistenceHelper.equals(this, obj);
  }

  public int hashCode() {
    return PersistenceHelper.hashCode(this);
  }

  public static final long EXTERNALIZATION_VERSION_UID = 1L;

  public void writeExternal(ObjectOutput output) throws IOException {
    // The order is version, name, persist info, value; readVersion reads them back in exactly this
    // order, so both must change together.
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    output.writeObject(name);
    output.writeObject(thePersistInfo);
    output.writeObject(value);
  }

  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    long version = input.readLong();
    // The cast requires this object to be a PersistedProperty.
    readVersion((PersistedProperty) this, input, version, false, false);
  }

  public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
    // The column names "name", "thePersistInfo" and "value" must match those read in readExternal
    // below.
    output.setString("name", name);
    output.writeObject("thePersistInfo", thePersistInfo, PersistInfo.class, true);
    output.setObject("value", value);
  }

  public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
    name = input.getString("name");
    thePersistInfo = (PersistInfo) input.readObject("thePersistInfo", thePersistInfo, PersistInfo.class, true);
    value = input.getObject("value");
  }

  protected boolean readVersion(PersistedProperty in, ObjectInput input, long version, boolean nested, boolean useExternal)
      throws IOException, ClassNotFoundException {
    // Only externalization version 1 is understood; any other version ends in
    // InvalidClassException.
    if (version == EXTERNALIZATION_VERSION_UID) {
      name = (String) input.readObject();
      thePersistInfo = (PersistInfo) input.readObject();
      value = input.readObject();
      return true;
    }
    // For a datastore object input, a rewrite of the evolved blobbed object is requested before
    // the exception is thrown.
    if (input instanceof PDSObjectInput)
      EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
        + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }
}
