/*
 * Holds the number and name of a replication unit master plus an attribute container, checks both
 * strings before storing them, and moves the state through two channels: Java externalization and
 * a persistent-store row. Each setter runs a validator that throws WTPropertyVetoException when
 * the identity is not changeable, the value is null or blank, or the stored-length check fails.
 * Length limits come from introspection and are cached in static fields shared by all instances.
 * readExternal reads a version long first and hands off to a reader that must consume fields in
 * exactly the order writeExternal wrote them.
 */
package wt.replication.unit;

import java.io.InvalidClassException;

import wt.iba.value.AttributeContainer;

public abstract class _WTUnitMaster
  extends wt.enterprise.Master
  implements wt.replication.unit.ReplicationUnit, wt.fc.UniquelyIdentified, wt.iba.value.IBAHolder, java.io.Externalizable {
  static final long serialVersionUID = 1L;

  static final String RESOURCE = "wt.replication.unit.unitResource";
  /**
   * Names the concrete WTUnitMaster class rather than this abstract base, so introspection lookups
   * and veto messages refer to the concrete type.
   */
  static final String CLASSNAME = wt.replication.unit.WTUnitMaster.class.getName ();


  /**
   * Serves both as the introspection property name and as the column key used by the
   * persistent-store read and write methods.
   */
  public static final String NUMBER = "number";
  /** cached upper limit for String property. */
  static int NUMBER_UPPER_LIMIT = -1;
  String number;
  public String getNumber () {
    return number;
  }
  public void setNumber (String number) throws wt.util.WTPropertyVetoException {
    numberValidate(number);
    // The validator sees the caller's value, but the stored copy is upper-cased, so "ab-12" is
    // kept as "AB-12".
    this.number = (number != null) ? number.toUpperCase() : null;
  }
  void numberValidate(String number)
    throws wt.util.WTPropertyVetoException {
    // The changeability check runs first, so an unchangeable object vetoes every value, including
    // a valid one.
    if (!wt.fc.IdentityHelper.isChangeable(this)) {
      throw new wt.util.WTPropertyVetoException(
        "wt.fc.fcResource",
        "36",
        new Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME, NUMBER)},
        new java.beans.PropertyChangeEvent(this, NUMBER, this.number, number));
    }
    if (number == null) {
      throw new wt.util.WTPropertyVetoException(
        "wt.fc.fcResource",
        "22",
        new Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME, NUMBER)},
        new java.beans.PropertyChangeEvent(this, NUMBER, this.number, number));
    }
    else {
      // Whitespace-only input counts as empty: "   " trims to length 0 and is vetoed with the same
      // resource key as null.
      if (number.trim().length() == 0) {
        throw new wt.util.WTPropertyVetoException(
          "wt.fc.fcResource",
          "22",
          new Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME, NUMBER)},
          new java.beans.PropertyChangeEvent(this, NUMBER, this.number, number));
      }
      // The initial -1 forces one introspection read of the descriptor's UpperLimit value; every
      // later call, on any instance, reuses the cached result.
      if (NUMBER_UPPER_LIMIT < 1) {
        try {
          NUMBER_UPPER_LIMIT = ((Integer)wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(NUMBER).getValue("UpperLimit")).intValue();
        }
        catch (wt.introspection.WTIntrospectionException wie) {
          // On introspection failure the fallback 32 is cached, and because it is at least 1 the
          // lookup is not tried again.
          NUMBER_UPPER_LIMIT = 32;
        }
      }
      // PersistenceHelper.checkStoredLength decides using the cached limit; a false result leads
      // to the veto below.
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
  }

  public static final String NAME = "name";
  /** cached upper limit for String property. */
  static int NAME_UPPER_LIMIT = -1;
  String name;
  @Override
  public String getName () {
    return name;
  }
  public void setName (String name) throws wt.util.WTPropertyVetoException {
    nameValidate(name);
    // Unlike number, the name is stored exactly as given once it passes validation.
    this.name = name;
  }
  /**
   * Runs the same sequence as numberValidate: changeability, null, blank, then length, with 60 as
   * the fallback limit.
   */
  void nameValidate(String name)
    throws wt.util.WTPropertyVetoException {
    if (!wt.fc.IdentityHelper.isChangeable(this)) {
      throw new wt.util.WTPropertyVetoException(
        "wt.fc.fcResource",
        "36",
        new Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME, NAME)},
        new java.beans.PropertyChangeEvent(this, NAME, this.name, name));
    }
    if (name == null) {
      throw new wt.util.WTPropertyVetoException(
        "wt.fc.fcResource",
        "22",
        new Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME, NAME)},
        new java.beans.PropertyChangeEvent(this, NAME, this.name, name));
    }
    else {
      if (name.trim().length() == 0) {
        throw new wt.util.WTPropertyVetoException(
          "wt.fc.fcResource",
          "22",
          new Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME, NAME)},
          new java.beans.PropertyChangeEvent(this, NAME, this.name, name));
      }
      if (NAME_UPPER_LIMIT < 1) {
        try {
          NAME_UPPER_LIMIT = ((Integer)wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(NAME).getValue("UpperLimit")).intValue();
        }
        catch (wt.introspection.WTIntrospectionException wie) {
          NAME_UPPER_LIMIT = 60;
        }
      }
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
  }

  /**
   * Travels only in the Java stream, and only when that stream is not a PDS stream; the
   * persistent-store methods never touch it, and the setter accepts null.
   */
  AttributeContainer theAttributeContainer = null;
  @Override
  public AttributeContainer getAttributeContainer() {
    return theAttributeContainer;
  }
  @Override
  public void setAttributeContainer(AttributeContainer theAttributeContainer) {
    this.theAttributeContainer = theAttributeContainer;
  }

  public _WTUnitMaster() {
  }

  @Override
  public String getConceptualClassname() { return CLASSNAME; }
  @Override
  public wt.introspection.ClassInfo getClassInfo ()
    throws wt.introspection.WTIntrospectionException {
    // Resolves through getConceptualClassname, so a subclass that returns another name gets that
    // class's info.
    return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
  }

  @Override
  public String getType () {
    try {
      // Prefers the introspected display name; on failure it falls back to WTStringUtilities.tail
      // of the class name at '.'.
      return getClassInfo().getDisplayName();
    }
    catch (wt.introspection.WTIntrospectionException wie) {
      return wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
    }
  }

  @Override
  public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException {
    // The write order is version, superclass state, name, number, then the container;
    // readVersion_6930411606247751911L reads in the same order, so changing one side alone breaks
    // reading.
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    super.writeExternal(output);
    output.writeObject (name);
    output.writeObject (number);
    // PDS output skips the container, and the reader makes the matching PDSObjectInput test, which
    // keeps both sides aligned.
    if (!(output instanceof wt.pds.PDSObjectOutput)) {
      output.writeObject (theAttributeContainer);
    }
  }

  /**
   * Lets subclasses invoke Master's writeExternal directly, bypassing this class's override.
   */
  protected void super_writeExternal_WTUnitMaster(java.io.ObjectOutput output) throws java.io.IOException {
    super.writeExternal(output);
  }

  @Override
  public void readExternal(java.io.ObjectInput input) throws java.io.IOException, ClassNotFoundException {
    long version = input.readLong();
    // Passing false for skipSuper makes the reader consume the superclass state before this
    // class's fields.
    readVersion((WTUnitMaster)this, input, version, false, false);
  }

  protected void super_readExternal_WTUnitMaster(java.io.ObjectInput input) throws java.io.IOException, ClassNotFoundException {
    super.readExternal(input);
  }

  @Override
  public void writeExternal(wt.pds.PersistentStoreIfc input) throws java.sql.SQLException, wt.pom.DatastoreException {
    // The row holds name and number under their property names; the attribute container has no
    // column here.
    super.writeExternal(input);
    input.setString(NAME, name);
    input.setString(NUMBER, number);
  }

  @Override
  public void readExternal(wt.pds.PersistentRetrieveIfc input) throws java.sql.SQLException, wt.pom.DatastoreException {
    super.readExternal(input);
    name = input.getString(NAME);
    number = input.getString(NUMBER);
  }

  public static final long EXTERNALIZATION_VERSION_UID = -6930411606247751911L;

  boolean readVersion_6930411606247751911L(java.io.ObjectInput input,
                                           long version,
                                           boolean skipSuper)
    throws java.io.IOException, ClassNotFoundException {
    // With skipSuper true, a caller that has already read the superclass state consumes only this
    // class's fields.
    if (!skipSuper) {
      super.readExternal(input);
    }
    name = (String)input.readObject();
    number = (String)input.readObject();
    if (!(input instanceof wt.pds.PDSObjectInput)) {
      theAttributeContainer = (AttributeContainer)input.readObject();
    }
    return true;
  }

  protected boolean readVersion(WTUnitMaster type, java.io.ObjectInput input, long version, boolean skipVersion, boolean skipSuper)
    throws java.io.IOException, ClassNotFoundException {
    // Both tests compare against the same constant, so either one leads to the current reader; any
    // other version goes to readOldVersion.
    if (version == -6930411606247751911L) {
      return readVersion_6930411606247751911L(input, version, skipSuper);
    }
    else if (version == EXTERNALIZATION_VERSION_UID) {
      return readVersion_6930411606247751911L(input, version, skipSuper);
    }
    boolean result = readOldVersion(input, version, skipVersion, skipSuper);
    // Only PDS input requests a rewrite of the evolved blob, and only when readOldVersion returns
    // instead of throwing.
    if (input instanceof wt.pds.PDSObjectInput)
      wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    return result;
  }

  protected boolean super_readVersion_WTUnitMaster(_WTUnitMaster type, java.io.ObjectInput input, long version, boolean skipVersion, boolean skipSuper)
    throws java.io.IOException, ClassNotFoundException {
    return super.readVersion(type, input, version, skipVersion, skipSuper);
  }

  boolean readOldVersion (java.io.ObjectInput input,
                          long version,
                          boolean skipVersion,
                          boolean skipSuper)
    throws java.io.IOException, ClassNotFoundException {
    // An unknown version fails with InvalidClassException, and the message lists both the stream
    // value and the local value.
    throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }
}
