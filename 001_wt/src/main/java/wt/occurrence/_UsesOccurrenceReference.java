/*
 * Pairs a foreign key with an optionally held UsesOccurrence object. getObject only returns the
 * field and never looks anything up. On PDS streams, and in the store path, only the key is
 * written. After such a read the object stays whatever it was, so callers get the key but not
 * necessarily the object.
 */
package wt.occurrence;

import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;

public abstract class _UsesOccurrenceReference implements wt.fc.WTReference,
                                                          wt.util.Evolvable, java.io.Externalizable
{
   

  static final long serialVersionUID = 1L;

  static final String RESOURCE = "wt.occurrence.occurrenceResource";

  static final String CLASSNAME = UsesOccurrenceReference.class.getName();

  public static final String OBJECT = "object";
  UsesOccurrence object;
  /**
   * Returns the field as is; it can be null when only a key was loaded.
   */
  public wt.fc.Persistable getObject() throws wt.util.WTRuntimeException
  {
    return object;
  }

  public static final String KEY = "key";
  UsesOccurrenceForeignKey key;
  public wt.fc.QueryKey getKey()
  {
    return key;
  }

  public void setKey( wt.fc.QueryKey key )
  {
    // The cast means passing any QueryKey other than UsesOccurrenceForeignKey throws
    // ClassCastException; null is accepted.
    this.key = (UsesOccurrenceForeignKey) key;
  }

  public java.lang.String toString()
  {
    return getConceptualClassname();
  }

  public java.lang.String getConceptualClassname()
  {
    return CLASSNAME;
  }

  public ClassInfo getClassInfo() throws WTIntrospectionException
  {
    return WTIntrospector.getClassInfo( getConceptualClassname());
  }

  public static final long EXTERNALIZATION_VERSION_UID = -221079372586680765L;

  public void writeExternal( java.io.ObjectOutput output ) throws java.io.IOException
  {
    output.writeLong( EXTERNALIZATION_VERSION_UID );

    // The key is always written, but the object is skipped for PDS output; the reader applies the
    // same test to PDSObjectInput, so both sides must agree on the stream kind.
    output.writeObject( key );
    if (!(output instanceof wt.pds.PDSObjectOutput))
      output.writeObject( object );
  }

  public void readExternal( java.io.ObjectInput input ) throws java.io.IOException,
                                                               java.lang.ClassNotFoundException
  {
    long version = input.readLong();
    readVersion( (UsesOccurrenceReference) this, input, version, false, false );
  }

  public void writeExternal( wt.pds.PersistentStoreIfc store ) throws java.sql.SQLException,
                                                                      wt.pom.DatastoreException
  {
    // The store path persists only the key, never the held object.
    store.writeObject( KEY, key, UsesOccurrenceForeignKey.class, true );
  }

  public void readExternal( wt.pds.PersistentRetrieveIfc input ) throws java.sql.SQLException,
                                                                        wt.pom.DatastoreException
  {
    key = (UsesOccurrenceForeignKey) input.readObject( KEY, key, UsesOccurrenceForeignKey.class, true );
  }

  boolean readVersion_221079372586680765L( java.io.ObjectInput input, long version, boolean passThru ) throws java.io.IOException,
                                                                                                             java.lang.ClassNotFoundException
  {
    // Reads the key, then the object only for non-PDS input, mirroring writeExternal.
    key = (UsesOccurrenceForeignKey) input.readObject();
    if (!(input instanceof wt.pds.PDSObjectInput))
      object = (UsesOccurrence) input.readObject();
    return true;
  }

  protected boolean readVersion( UsesOccurrenceReference obj, java.io.ObjectInput input, long version, boolean passThru, boolean retVal ) throws java.io.IOException, java.lang.ClassNotFoundException
  {
    // Dispatches the current version to its reader; other values go to readOldVersion, which
    // throws.
    if (version == EXTERNALIZATION_VERSION_UID)
      return readVersion_221079372586680765L( input, version, retVal );

    if (version == EXTERNALIZATION_VERSION_UID)
      return ((UsesOccurrenceReference) this).readVersion_221079372586680765L( input, version, retVal );

    boolean returnedSomething = readOldVersion( input, version, passThru, retVal );
    if (input instanceof wt.pds.PDSObjectInput)
    {
      wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    }
    return returnedSomething;
  }

  boolean readOldVersion( java.io.ObjectInput input, long version, boolean passThru, boolean retVal ) throws java.io.IOException,
                                                                                                              java.lang.ClassNotFoundException
  {
    // Rejects every stream version except the current one.
    throw new java.io.InvalidClassException( CLASSNAME,
        "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
  }
}
