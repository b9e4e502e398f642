/*
 * Adds no fields to SemanticKey. It supplies the concrete class name for introspection, a
 * display-type lookup, and version-tagged Java externalization around the superclass state. The
 * persistent-store read and write delegate entirely to the superclass. The stream form puts this
 * class's version long first, so readExternal can reject data written with any other version
 * before it reads the superclass state.
 */
package wt.replication.unit;

import java.io.InvalidClassException;

public abstract class _WTUnitMasterKey
  extends wt.fc.SemanticKey
  implements java.io.Externalizable {
  static final long serialVersionUID = 1L;

  static final String RESOURCE = "wt.replication.unit.unitResource";
  /**
   * Names the concrete WTUnitMasterKey class, so introspection resolves the concrete type.
   */
  static final String CLASSNAME = wt.replication.unit.WTUnitMasterKey.class.getName ();


  public _WTUnitMasterKey() {
  }

  @Override
  public String getConceptualClassname() { return CLASSNAME; }
  @Override
  public wt.introspection.ClassInfo getClassInfo ()
    throws wt.introspection.WTIntrospectionException {
    return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
  }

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
    // Only the version long precedes the superclass state, and readExternal reads that long before
    // dispatching.
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    super.writeExternal(output);
  }

  /**
   * Lets subclasses call SemanticKey's writeExternal directly, bypassing this class's override.
   */
  protected void super_writeExternal_WTUnitMasterKey(java.io.ObjectOutput output) throws java.io.IOException {
    super.writeExternal(output);
  }

  @Override
  public void readExternal(java.io.ObjectInput input) throws java.io.IOException, ClassNotFoundException {
    long version = input.readLong();
    readVersion((WTUnitMasterKey)this, input, version, false, false);
  }

  protected void super_readExternal_WTUnitMasterKey(java.io.ObjectInput input) throws java.io.IOException, ClassNotFoundException {
    super.readExternal(input);
  }

  @Override
  public void writeExternal(wt.pds.PersistentStoreIfc input) throws java.sql.SQLException, wt.pom.DatastoreException {
    // Nothing is added to the row, so the stored key is exactly what the superclass writes.
    super.writeExternal(input);
  }

  @Override
  public void readExternal(wt.pds.PersistentRetrieveIfc input) throws java.sql.SQLException, wt.pom.DatastoreException {
    super.readExternal(input);
  }

  public static final long EXTERNALIZATION_VERSION_UID = -1778671484283654361L;

  boolean readVersion_1778671484283654361L(java.io.ObjectInput input,
                                           long version,
                                           boolean skipSuper)
    throws java.io.IOException, ClassNotFoundException {
    // With skipSuper true, nothing is read at all, because this class has no fields of its own.
    if (!skipSuper) {
      super.readExternal(input);
    }
    return true;
  }

  protected boolean readVersion(WTUnitMasterKey type, java.io.ObjectInput input, long version, boolean skipVersion, boolean skipSuper)
    throws java.io.IOException, ClassNotFoundException {
    // Both tests match the same constant; any other version is handed to readOldVersion.
    if (version == -1778671484283654361L) {
      return readVersion_1778671484283654361L(input, version, skipSuper);
    }
    else if (version == EXTERNALIZATION_VERSION_UID) {
      return readVersion_1778671484283654361L(input, version, skipSuper);
    }
    boolean result = readOldVersion(input, version, skipVersion, skipSuper);
    // A rewrite is requested only for PDS input, and only when readOldVersion returns normally.
    if (input instanceof wt.pds.PDSObjectInput)
      wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    return result;
  }

  protected boolean super_readVersion_WTUnitMasterKey(_WTUnitMasterKey type, java.io.ObjectInput input, long version, boolean skipVersion, boolean skipSuper)
    throws java.io.IOException, ClassNotFoundException {
    return super.readVersion(type, input, version, skipVersion, skipSuper);
  }

  boolean readOldVersion (java.io.ObjectInput input,
                          long version,
                          boolean skipVersion,
                          boolean skipSuper)
    throws java.io.IOException, ClassNotFoundException {
    // Any unrecognized version fails here, and the message names both the stream version and the
    // local version.
    throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }
}
