/*
 * Holds the stored fields of a Repository record (guid, display name, last known domain and a
 * local flag) together with its PersistInfo, and moves them in and out of storage in two ways.
 * Each string setter first checks the value's stored length against a per-property upper limit.
 * That limit is looked up once through WTIntrospector and then cached in a static field. The
 * ObjectOutput/ObjectInput pair writes a version number followed by the fields in a fixed order,
 * and reading dispatches on that number. The PersistentStoreIfc pair maps the same fields to named
 * columns, while equality and hashing go through PersistenceHelper.
 */
package wt.ufid;

import java.beans.PropertyChangeEvent;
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
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public abstract class _Repository implements Persistable, Externalizable
{
  static final long serialVersionUID = 1;
  static final String RESOURCE = "wt.ufid.ufidResource";
  /**
   * RESOURCE is a non-null constant, so CLASSNAME always holds Repository's class name, which is
   * used for introspection, veto messages and toString.
   */
  static final String CLASSNAME = RESOURCE==null? null : Repository.class.getName();
  public static final String GUID = "guid";
  /**
   * Starts at -1 so the first validation fetches the real limit; any value below 1 makes
   * guidValidate look it up again, and the cached value is shared by every instance.
   */
  static int GUID_UPPER_LIMIT = -1;
  String guid;
  public static final String DISPLAY_NAME = "displayName";
  static int DISPLAY_NAME_UPPER_LIMIT = -1;
  String displayName;
  public static final String LAST_KNOWN_DOMAIN = "lastKnownDomain";
  static int LAST_KNOWN_DOMAIN_UPPER_LIMIT = -1;
  String lastKnownDomain;
  public static final String LOCAL = "local";
  /**
   * A Boolean object, so it can be null; it has no setter or validation in this class and is only
   * moved by the read and write methods.
   */
  Boolean local;

  public String getGuid() {
    return guid;
  }
  /**
   * Validation runs before assignment, so a rejected value throws and leaves the previous guid
   * unchanged.
   */
  public void setGuid(String guid) throws  WTPropertyVetoException {
    guidValidate(guid);
    this.guid = guid;
  }
  void guidValidate(String guid) throws  WTPropertyVetoException{
    // Reads the "UpperLimit" value from the guid property descriptor; if introspection throws, 200
    // is used instead and cached just like a looked-up limit.
    if (GUID_UPPER_LIMIT < 1)  try {
	      GUID_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(GUID).getValue("UpperLimit")).intValue();
    }
	  catch (WTIntrospectionException e) {
	      GUID_UPPER_LIMIT = 200;
    }
    // A null guid is always accepted; on a failed check the veto reports the smaller of the limit
    // and DB_MAX_SQL_STRING_SIZE / DB_MAX_BYTES_PER_CHAR, so a limit of 200 against a quotient of
    // 1000 reports 200, and the event carries the current and the rejected value.
    if (guid != null && !PersistenceHelper.checkStoredLength(guid.toString(), GUID_UPPER_LIMIT, true))
		throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] {new PropertyDisplayName(CLASSNAME, GUID), String.valueOf(Math.min(GUID_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))}, new PropertyChangeEvent(this, GUID, this.guid, guid));
  }

  public String getDisplayName() {
    return displayName;
  }
  public void setDisplayName(String displayName) throws  WTPropertyVetoException {
    displayNameValidate(displayName);
    this.displayName = displayName;
  }
  void displayNameValidate(String displayName) throws  WTPropertyVetoException{
    // Same lazy lookup and 200 fallback as for guid, kept in its own static field so each property
    // caches its own limit.
    if (DISPLAY_NAME_UPPER_LIMIT < 1)  try {
	      DISPLAY_NAME_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(DISPLAY_NAME).getValue("UpperLimit")).intValue();
    }
	  catch (WTIntrospectionException e) {
	      DISPLAY_NAME_UPPER_LIMIT = 200;
    }
    if (displayName != null && !PersistenceHelper.checkStoredLength(displayName.toString(), DISPLAY_NAME_UPPER_LIMIT, true))
		throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] {new PropertyDisplayName(CLASSNAME, DISPLAY_NAME), String.valueOf(Math.min(DISPLAY_NAME_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))}, new PropertyChangeEvent(this, DISPLAY_NAME, this.displayName, displayName));
  }

  public String getLastKnownDomain() {
    return lastKnownDomain;
  }
  public void setLastKnownDomain(String lastKnownDomain) throws  WTPropertyVetoException {
    lastKnownDomainValidate(lastKnownDomain);
    this.lastKnownDomain = lastKnownDomain;
  }
  void lastKnownDomainValidate(String lastKnownDomain) throws  WTPropertyVetoException{
    // Same lazy lookup and 200 fallback again, cached separately for the last known domain.
    if (LAST_KNOWN_DOMAIN_UPPER_LIMIT < 1)  try {
	      LAST_KNOWN_DOMAIN_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(LAST_KNOWN_DOMAIN).getValue("UpperLimit")).intValue();
    }
	  catch (WTIntrospectionException e) {
	      LAST_KNOWN_DOMAIN_UPPER_LIMIT = 200;
    }
    if (lastKnownDomain != null && !PersistenceHelper.checkStoredLength(lastKnownDomain.toString(), LAST_KNOWN_DOMAIN_UPPER_LIMIT, true))
		throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] {new PropertyDisplayName(CLASSNAME, LAST_KNOWN_DOMAIN), String.valueOf(Math.min(LAST_KNOWN_DOMAIN_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))}, new PropertyChangeEvent(this, LAST_KNOWN_DOMAIN, this.lastKnownDomain, lastKnownDomain));
  }

  /**
   * Created with each instance, so getPersistInfo only returns null if setPersistInfo or a read
   * puts null here.
   */
  PersistInfo thePersistInfo = new PersistInfo();

  public PersistInfo getPersistInfo() {
    return thePersistInfo;
  }

  public void setPersistInfo(PersistInfo persistInfo) {
    this.thePersistInfo = persistInfo;
  }

  /**
   * Returns the conceptual class name rather than any field value, so every record prints the same
   * text.
   */
  public String toString() {
    return getConceptualClassname();
  }

  public String getConceptualClassname() {
    return CLASSNAME;
  }

  public ClassInfo getClassInfo() throws WTIntrospectionException {
    return WTIntrospector.getClassInfo(getConceptualClassname());
  }

  /**
   * Prefers the introspected display name; if introspection throws, it falls back to
   * WTStringUtilities.tail of the class name on '.'.
   */
  public String getType() {
    try  {
          return getClassInfo().getDisplayName();
    }
    catch (WTIntrospectionException wtintrospectionexception) { }
    return WTStringUtilities.tail(getConceptualClassname(), '.');

  }

  /**
   * Equality and hashing both delegate to PersistenceHelper; if either one is changed, the other
   * has to change with it to keep the equals/hashCode contract.
   */
  public boolean equals(Object obj) {
    return PersistenceHelper.equals(this, obj);
  }

  public int hashCode() {
    return PersistenceHelper.hashCode(this);
  }

  /**
   * Written first by writeExternal and compared on read; a stream carrying any other value is
   * passed to readOldVersion.
   */
  public final static long EXTERNALIZATION_VERSION_UID = 4489607516984872239L;

  public void writeExternal(ObjectOutput output) throws IOException {
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    // The stream holds no field names, so this order must match readVersion4489607516984872239L
    // exactly.
    output.writeObject(displayName);
    output.writeObject(guid);
    output.writeObject(lastKnownDomain);
    output.writeObject(local);
    output.writeObject(thePersistInfo);
  }

  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    long version = input.readLong();
    // The cast requires this object to be a Repository; superRead and skipSuper are both passed as
    // false.
    readVersion((Repository)this, input, version, false, false);
  }

  public void writeExternal(PersistentStoreIfc store)throws SQLException,DatastoreException {
    // Columns are bound by these string keys, not by write order, so each key must match the one
    // used in readExternal(PersistentRetrieveIfc).
    store.setString("displayName", displayName);
    store.setString("guid", guid);
    store.setString("lastKnownDomain", lastKnownDomain);
    store.setBooleanObject("local", local);
    store.writeObject("thePersistInfo", thePersistInfo, PersistInfo.class, true);
  }

  public void readExternal(PersistentRetrieveIfc retrieve) throws SQLException, DatastoreException {
    displayName = retrieve.getString("displayName");
    guid = retrieve.getString("guid");
    lastKnownDomain = retrieve.getString("lastKnownDomain");
    local = retrieve.getBooleanObject("local");
    // The current thePersistInfo is passed in along with the key and the PersistInfo type.
    thePersistInfo = (PersistInfo)retrieve.readObject("thePersistInfo", thePersistInfo, PersistInfo.class, true);
  }

  /**
   * Reads the five fields in the same order writeExternal wrote them and returns true.
   */
  boolean readVersion4489607516984872239L(ObjectInput input, long version, boolean skipSuper) throws IOException, ClassNotFoundException {
    displayName = (String)input.readObject();
    guid = (String)input.readObject();
    lastKnownDomain = (String)input.readObject();
    local = (Boolean)input.readObject();
    thePersistInfo = (PersistInfo)input.readObject();
    return true;
  }

  protected boolean readVersion (Repository repository, ObjectInput input, long version, boolean superRead, boolean skipSuper) throws IOException, ClassNotFoundException {
    if (version == EXTERNALIZATION_VERSION_UID)
      return readVersion4489607516984872239L(input, version, skipSuper);
    if (version == EXTERNALIZATION_VERSION_UID)
      return ((Repository)this).readVersion4489607516984872239L(input, version, skipSuper);
    // Reached only for a version other than EXTERNALIZATION_VERSION_UID; a rewrite of the evolved
    // object is requested only when readOldVersion returns normally and the stream is a
    // PDSObjectInput.
    boolean success = readOldVersion(input, version, superRead, skipSuper);
    if (input instanceof PDSObjectInput)
      EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    return success;
  }

  boolean readOldVersion(ObjectInput input, long version, boolean superRead, boolean skipSuper) throws IOException, ClassNotFoundException {
    // Any unknown version fails here, and the exception message names both the stream's version
    // and the local one.
    throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }
}
