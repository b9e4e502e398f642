/*
 * Carries the number and name of a replication unit master as an identification object and
 * externalizes them behind a version long. Unlike the master, its setters perform no
 * changeability, null or blank checks and keep the number's case unchanged; the only check is
 * stored length. Length limits are read lazily from introspection into static fields shared by all
 * instances, with 200 as the fallback for both. readExternal dispatches on the version it reads
 * first, and the one accepted reader consumes fields in the order writeExternal writes them.
 */
package wt.replication.unit;

import java.io.InvalidClassException;

public abstract class _WTUnitMasterIdentity
  extends wt.fc.IdentificationObject
  implements java.io.Externalizable {
  static final long serialVersionUID = 1L;

  static final String RESOURCE = "wt.replication.unit.unitResource";
  /**
   * Names the concrete WTUnitMasterIdentity class, so introspection lookups use the concrete
   * type's property descriptors.
   */
  static final String CLASSNAME = wt.replication.unit.WTUnitMasterIdentity.class.getName ();


  public static final String NUMBER = "number";
  /** cached upper limit for String property. */
  static int NUMBER_UPPER_LIMIT = -1;
  String number;
  public String getNumber () {
    return number;
  }
  public void setNumber (String number) throws wt.util.WTPropertyVetoException {
    numberValidate(number);
    // The value is stored as given, so "ab-12" stays lower case, unlike the master's setter.
    this.number = number;
  }
  void numberValidate(String number)
    throws wt.util.WTPropertyVetoException {
    // The initial -1 forces one introspection read of UpperLimit; after that every instance reuses
    // the cached value.
    if (NUMBER_UPPER_LIMIT < 1) {
      try {
        NUMBER_UPPER_LIMIT = ((Integer)wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(NUMBER).getValue("UpperLimit")).intValue();
      }
      catch (wt.introspection.WTIntrospectionException wie) {
        // The fallback 200 is cached on failure and, being at least 1, stops further lookups.
        NUMBER_UPPER_LIMIT = 200;
      }
    }
    // A null value skips the length check and passes, so setNumber(null) stores null; otherwise
    // checkStoredLength must return true.
    if ((number == null) || wt.fc.PersistenceHelper.checkStoredLength (number.toString(), NUMBER_UPPER_LIMIT, true)) {
    }
    else {
      throw new wt.util.WTPropertyVetoException(
        "wt.introspection.introspectionResource",
        "20",
        new Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME, NUMBER),
        String.valueOf(Math.min(NUMBER_UPPER_LIMIT,wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))},
        new java.beans.PropertyChangeEvent(this, NUMBER, this.number, number));
    }
  }

  public static final String NAME = "name";
  /** cached upper limit for String property. */
  static int NAME_UPPER_LIMIT = -1;
  String name;
  public String getName () {
    return name;
  }
  public void setName (String name) throws wt.util.WTPropertyVetoException {
    nameValidate(name);
    this.name = name;
  }
  void nameValidate(String name)
    throws wt.util.WTPropertyVetoException {
    // Same lazy lookup as the number limit, also with 200 as the fallback.
    if (NAME_UPPER_LIMIT < 1) {
      try {
        NAME_UPPER_LIMIT = ((Integer)wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(NAME).getValue("UpperLimit")).intValue();
      }
      catch (wt.introspection.WTIntrospectionException wie) {
        NAME_UPPER_LIMIT = 200;
      }
    }
    // Null passes here as well, and blank strings are checked only for length.
    if ((name == null) || wt.fc.PersistenceHelper.checkStoredLength (name.toString(), NAME_UPPER_LIMIT, true)) {
    }
    else {
      throw new wt.util.WTPropertyVetoException(
        "wt.introspection.introspectionResource",
        "20",
        new Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME, NAME),
        String.valueOf(Math.min(NAME_UPPER_LIMIT,wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))},
        new java.beans.PropertyChangeEvent(this, NAME, this.name, name));
    }
  }

  public _WTUnitMasterIdentity() {
  }

  public String getConceptualClassname() { return CLASSNAME; }
  public wt.introspection.ClassInfo getClassInfo ()
    throws wt.introspection.WTIntrospectionException {
    return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
  }

  @Override
  public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException {
    // The write order is version, superclass state, name, number; readVersion5556969772214195888L
    // must read the fields in that same order.
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    super.writeExternal(output);
    output.writeObject (name);
    output.writeObject (number);
  }

  protected void super_writeExternal_WTUnitMasterIdentity(java.io.ObjectOutput output) throws java.io.IOException {
    super.writeExternal(output);
  }

  @Override
  public void readExternal(java.io.ObjectInput input) throws java.io.IOException, ClassNotFoundException {
    long version = input.readLong();
    // Passing false for skipSuper means the superclass state is read before name and number.
    readVersion((WTUnitMasterIdentity)this, input, version, false, false);
  }

  protected void super_readExternal_WTUnitMasterIdentity(java.io.ObjectInput input) throws java.io.IOException, ClassNotFoundException {
    super.readExternal(input);
  }

  public static final long EXTERNALIZATION_VERSION_UID = 5556969772214195888L;

  boolean readVersion5556969772214195888L(java.io.ObjectInput input,
                                          long version,
                                          boolean skipSuper)
    throws java.io.IOException, ClassNotFoundException {
    // With skipSuper true, a caller that has already consumed the superclass state reads only name
    // and number.
    if (!skipSuper) {
      super.readExternal(input);
    }
    name = (String)input.readObject();
    number = (String)input.readObject();
    return true;
  }

  protected boolean readVersion(WTUnitMasterIdentity type, java.io.ObjectInput input, long version, boolean skipVersion, boolean skipSuper)
    throws java.io.IOException, ClassNotFoundException {
    // Both branches test the same constant and lead to one reader; any other value goes to
    // readOldVersion.
    if (version == 5556969772214195888L) {
      return readVersion5556969772214195888L(input, version, skipSuper);
    }
    else if (version == EXTERNALIZATION_VERSION_UID) {
      return readVersion5556969772214195888L(input, version, skipSuper);
    }
    boolean result = readOldVersion(input, version, skipVersion, skipSuper);
    // A blob rewrite is requested only for PDS input, and only if readOldVersion returns rather
    // than throwing.
    if (input instanceof wt.pds.PDSObjectInput)
      wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    return result;
  }

  protected boolean super_readVersion_WTUnitMasterIdentity(_WTUnitMasterIdentity type, java.io.ObjectInput input, long version, boolean skipVersion, boolean skipSuper)
    throws java.io.IOException, ClassNotFoundException {
    return super.readVersion(type, input, version, skipVersion, skipSuper);
  }

  boolean readOldVersion (java.io.ObjectInput input,
                          long version,
                          boolean skipVersion,
                          boolean skipSuper)
    throws java.io.IOException, ClassNotFoundException {
    // An unknown version fails with InvalidClassException showing both the stream and local
    // version values.
    throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }
}
