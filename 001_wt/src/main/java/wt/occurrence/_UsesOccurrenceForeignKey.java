/*
 * Holds a class-name string and a numeric uses id as a query key. Java stream serialization writes
 * a version header, then the name as an object and the id as a raw long. The store path uses
 * setString and setLong with named columns and writes no header.
 */
package wt.occurrence;

import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;

public abstract class _UsesOccurrenceForeignKey implements wt.fc.QueryKey, wt.util.Evolvable,
                                                           java.io.Externalizable
{

  static final long serialVersionUID = 1L;

  static final String RESOURCE = "wt.occurrence.occurrenceResource";

  static final String CLASSNAME = UsesOccurrenceForeignKey.class.getName();

  
  /**
   * Column name for usesId in the store path, shared by writeExternal and readExternal.
   */
  public static final String USES_ID = "usesId";
  /**
   * Defaults to zero until set; the setter accepts any value without validation.
   */
  long usesId;
  public long getUsesId()
  {
    return usesId;
  }
  
  public void setUsesId( long usesId )
  {
    this.usesId = usesId;
  }
  
  static int CLASSNAME_UPPER_LIMIT = -1;
  
  /**
   * May be null; the stream path writes it with writeObject, so a null value survives a round
   * trip.
   */
  String classname;
  public String getClassname()
  {
    return classname;
  }
  
  public void setClassname( String classname )
  {
    this.classname = classname;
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


  public static final long EXTERNALIZATION_VERSION_UID = 7144137770772192501L;

  public void writeExternal( java.io.ObjectOutput output ) throws java.io.IOException
  {
    output.writeLong( EXTERNALIZATION_VERSION_UID );

    // Name first as an object, then the id as a primitive long; readVersion7144137770772192501L
    // must read the same types in the same order.
    output.writeObject( classname );
    output.writeLong( usesId );
  }

  public void readExternal( java.io.ObjectInput input ) throws java.io.IOException,
                                                               java.lang.ClassNotFoundException
  {
    long version = input.readLong();
    readVersion( (UsesOccurrenceForeignKey) this, input, version, false, false );
  }

  public void writeExternal( wt.pds.PersistentStoreIfc store ) throws java.sql.SQLException,
                                                                      wt.pom.DatastoreException
  {
    // The class name uses a literal column name while the id uses USES_ID; both must match the
    // reads in readExternal.
    store.setString( "classname", classname);
    store.setLong( USES_ID, usesId );
  }

  public void readExternal( wt.pds.PersistentRetrieveIfc input ) throws java.sql.SQLException,
                                                                        wt.pom.DatastoreException
  {
    classname = input.getString( "classname");
    usesId = input.getLong( USES_ID);
  }

  boolean readVersion7144137770772192501L( java.io.ObjectInput input, long version, boolean passThru ) throws java.io.IOException,
                                                                                                             java.lang.ClassNotFoundException
  {
    // Mirrors writeExternal: the object read comes first, then the long.
    classname = (String) input.readObject();
    usesId = input.readLong();
    return true;
  }

  protected boolean readVersion( UsesOccurrenceForeignKey obj, java.io.ObjectInput input, long version, boolean passThru, boolean retVal ) throws java.io.IOException, java.lang.ClassNotFoundException
  {
    // Only the current version is recognised; every other value reaches readOldVersion.
    if (version == EXTERNALIZATION_VERSION_UID)
      return readVersion7144137770772192501L( input, version, retVal );

    if (version == EXTERNALIZATION_VERSION_UID)
      return ((UsesOccurrenceForeignKey) this).readVersion7144137770772192501L( input, version, retVal );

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
    // Throws for any unrecognised stream version, quoting both version values in the message.
    throw new java.io.InvalidClassException( CLASSNAME,
        "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
  }
}
