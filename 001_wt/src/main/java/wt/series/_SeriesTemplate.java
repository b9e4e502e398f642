/*
 * Holds the name, xml text and PersistInfo of a persistable series template and moves them between
 * memory and two kinds of storage: Java Externalizable streams and the
 * PersistentStoreIfc/PersistentRetrieveIfc named-column interfaces. Stream writes put a version
 * number first. Reads compare that number with EXTERNALIZATION_VERSION_UID and then read the three
 * fields in the order they were written. Any other number goes to readOldVersion, which throws
 * InvalidClassException. Equality, hashing and the display type come from PersistenceHelper and
 * WTIntrospector, keyed by SeriesTemplate's class name rather than this abstract class's.
 */
package wt.series;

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

public abstract class _SeriesTemplate implements Persistable, Externalizable {
  static final long serialVersionUID = 1;
  static final String RESOURCE = "wt.series.seriesResource";
  /**
   * Names the concrete SeriesTemplate class, so introspection, veto messages and version errors
   * all report that class.
   */
  static final String CLASSNAME = SeriesTemplate.class.getName();

  public static final String XML =  "xml";
  
  static int XML_UPPER_LIMIT = -1;
  public String getXml ()
  {
    return xml;
  }
  public void setXml (String newXml) throws WTPropertyVetoException  {
    // Validation runs before assignment, so a rejected value leaves the old xml in place.
    xmlValidate( newXml );
    xml = newXml;
  }
  void xmlValidate ( String newXml ) throws WTPropertyVetoException {
     // Whitespace-only text counts as empty: "  " trims to length 0 and is vetoed, the same as
     // null.
     if (newXml == null || newXml.trim().length() == 0) {
        throw new WTPropertyVetoException( "wt.fc.fcResource",
             "22",
             new Object[] { new PropertyDisplayName(CLASSNAME, "xml") },
            new PropertyChangeEvent( this, "xml", xml, newXml));
    }
  }
  String xml;

  public static final String NAME =  "name";
  
  static int NAME_UPPER_LIMIT = -1;
  public String getName ()
  {
    return name;
  }
  String name;
  
  /**
   * Starts as a fresh PersistInfo; setPersistInfo and both readExternal forms replace it.
   */
  PersistInfo thePersistInfo = new PersistInfo();
  public PersistInfo getPersistInfo() {
    return thePersistInfo;
  }
  public void setPersistInfo( PersistInfo pInfo ) {
    thePersistInfo = pInfo;
  }

  public String toString() {
    return getConceptualClassname();
  }

  public String getConceptualClassname() {
    return CLASSNAME;
  }

  public ClassInfo getClassInfo() throws WTIntrospectionException {
    return WTIntrospector.getClassInfo( getConceptualClassname() );
  }

  public String getType()
  {
    try {
      return getClassInfo().getDisplayName();
    } catch (WTIntrospectionException e) {
        // Used only when introspection fails, giving a short form of the class name through
        // WTStringUtilities.tail instead of the localized display name.
        return WTStringUtilities.tail(getConceptualClassname(), '.');
    }
  }

  public boolean equals(Object obj)
  {
    // equals and hashCode both delegate to PersistenceHelper, which keeps the two consistent with
    // each other.
    return PersistenceHelper.equals(this, obj);
  }

  public int hashCode()
  {
    return PersistenceHelper.hashCode( this );
  }


  public static final long EXTERNALIZATION_VERSION_UID = 959413747577491194L;

  public void writeExternal(ObjectOutput output) throws IOException {
    // The version goes first because readExternal reads it before any field to choose a reader.
    output.writeLong(EXTERNALIZATION_VERSION_UID);

    // The order here (name, persist info, xml) must match readVersion959413747577491194L exactly.
    output.writeObject(name);
    output.writeObject(thePersistInfo);
    output.writeObject(xml);

  }

  public void readExternal(ObjectInput input)
    throws IOException, ClassNotFoundException {
    long version = input.readLong();
    // The cast needs this object to be a SeriesTemplate, so only that subclass can be read this
    // way.
    readVersion((SeriesTemplate) this, input, version, false, false);
  }

  public void writeExternal(PersistentStoreIfc output)
    throws SQLException, DatastoreException
  {
    // The column keys "name", "thePersistInfo" and "xml" must match those read back in
    // readExternal(PersistentRetrieveIfc).
    output.setString( "name", name );
    output.writeObject( "thePersistInfo", thePersistInfo, PersistInfo.class, true);
    output.setObject( "xml", xml );

  }

  public void readExternal(PersistentRetrieveIfc input)
    throws SQLException, DatastoreException
  {

    name = input.getString( "name" );

    thePersistInfo = (PersistInfo)input.readObject( "thePersistInfo", thePersistInfo, PersistInfo.class, true );

    xml = (String)input.getObject( "xml" );

  }


  boolean readVersion959413747577491194L(ObjectInput input,
                              long version, boolean nested)
    throws IOException, ClassNotFoundException {

    name = (String) input.readObject();
    thePersistInfo = (PersistInfo) input.readObject();
    xml = (String) input.readObject();

    return true;
  }

 
  protected boolean readVersion(SeriesTemplate in,
                                  ObjectInput input, long version, boolean nested,
                                  boolean useExternal)
    throws IOException, ClassNotFoundException {
    if (version == 959413747577491194L)
      return readVersion959413747577491194L(input, version, useExternal);

    boolean complete = readOldVersion(input, version, nested, useExternal);
    // After an older format has been read from a PDSObjectInput, this asks EvolvableHelper to have
    // the stored blob rewritten.
    if (input instanceof PDSObjectInput)
      EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    return complete;
  }

  boolean readOldVersion(ObjectInput input, 
                               long version, boolean nested, boolean useExternal)
    throws IOException, ClassNotFoundException {
    // The message puts the stream's version next to the local one, so a mismatch can be traced.
    throw new InvalidClassException(CLASSNAME,
      "Local class not compatible: stream classdesc externalizationVersionUID="
      + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }
}
