/*
 * Holds a source name and a destination name as a mutable value object with value equality.
 * newVariableNamePair sets both through initialize, and the setters can change them afterwards.
 * The pair externalizes as a version id followed by destination and then source. readExternal
 * accepts that id or OLD_FORMAT_VERSION_UID, which use the same layout, and rejects any other id.
 * After an old-format read from a PDS stream it asks for the stored blob to be rewritten.
 */
package wt.workflow.definer;

import java.io.InvalidClassException;

import wt.util.WTException;

public class VariableNamePair implements java.io.Externalizable, wt.fc.NetFactor, wt.util.Evolvable {
  
  /**
   * Handy constants and assorted private data.
   **/
  private static final String RESOURCE = "wt.workflow.definer.definerResource";
  private static final String CLASSNAME = VariableNamePair.class.getName();

  private String source;
  private String destination;

  /**
   * Read by readOldVersion with the same field order as the current format.
   */
  protected static final long OLD_FORMAT_VERSION_UID = 4705944473041754217L;

  /**
   * Factory methods.
   **/
  public static VariableNamePair newVariableNamePair(String source, String destination) throws WTException {
    VariableNamePair instance = new VariableNamePair();
    instance.initialize(source, destination);
    return instance;
  }

  protected void initialize(String source, String destination) throws WTException {
    this.source = source;
    this.destination = destination;
  }


  static final long serialVersionUID = 1;
  public static final long EXTERNALIZATION_VERSION_UID = 1844465430727669328L;


  public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException {
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    // Destination is written before source, and both read paths read them in that order; swapping
    // the order here alone would exchange the two names when they are read back.
    output.writeObject(destination);
    output.writeObject(source);

  }

  public void readExternal( java.io.ObjectInput input ) throws java.io.IOException, ClassNotFoundException {
    long version = input.readLong();
    readVersion(this, input, version, false, false);
  }

  protected boolean readVersion(VariableNamePair netFactor, java.io.ObjectInput input, long version, boolean noTx, boolean noIface) throws java.io.IOException, ClassNotFoundException {

    if(version==EXTERNALIZATION_VERSION_UID) {
      return readVersion_EXTERNALIZATION_VERSION_UID(input, version, noIface);
    }
    // readOldVersion will throw an exception if there is no handler for this
    // old version id.

    boolean success = readOldVersion( input, version, noTx, noIface );
    // Since we read an old version of this class, mark the stream so
    // that it will be rewritten
    if (input instanceof wt.pds.PDSObjectInput) {
      wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    }

    return success;
  }

  private boolean readOldVersion(java.io.ObjectInput input, long version, boolean noTx, boolean noIface) throws java.io.IOException, ClassNotFoundException {
    boolean success = true;
    if(version==OLD_FORMAT_VERSION_UID) {
      // Old format: destination first, then source, exactly as in the current reader.
      destination = (String)input.readObject();
      source = (String)input.readObject();

    } else {
      // Example: a stream id of 7 matches neither known id, so deserialization fails with
      // InvalidClassException before any name is read.
      throw new InvalidClassException(CLASSNAME, "Local class not compatible:" +
      " stream classdesc externalizationVersionUID="+version+"" + " local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID);
    }
    return success;
  }

  public VariableNamePair() {
  }

  /**
   * Unique String identifier corresponding to this Object instance
   **/
  public String getConceptualClassname() { return CLASSNAME; }

  public String toString() {
    // Example: source "a" and destination "b" give "[a, b]"; a null name prints as "null".
    return "[" + source + ", " + destination + "]";
  }

  /**
   * Return an instance of ClassInfo that provides a description of this object.
   */
  public wt.introspection.ClassInfo getClassInfo()
      throws wt.introspection.WTIntrospectionException
  {
    return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
  }

  /**
   * Accessors
   **/


  public String getSource() {
    return source;
  }

  public void setSource(String source) {
    this.source = source;
  }


  public String getDestination() {
    return destination;
  }

  public void setDestination(String destination) {
    this.destination = destination;
  }


  public boolean equals(Object aThat) {
    if (aThat == null || !(aThat instanceof VariableNamePair)) {
      return false;
    }
    VariableNamePair that = (VariableNamePair)aThat;
    // This pair's source and destination must be non-null because equals is called on them; the
    // other pair's names may be null, which simply yields false.
    if (this.getSource().equals(that.getSource())
        && this.getDestination().equals(that.getDestination()) ) {
      return true;
    } else {
      return false;
    }
  }

  public int hashCode() {
    // Hashes the toString text, so equal pairs hash alike: any pair with source "a" and
    // destination "b" hashes the string "[a, b]". Changing toString changes every hash value.
    return toString().hashCode();
  }

  private boolean readVersion_EXTERNALIZATION_VERSION_UID(java.io.ObjectInput input,
     long version, boolean noIface)
      throws java.io.IOException, ClassNotFoundException
  {

    // Same order as writeExternal, destination first.
    destination = (String)input.readObject();
    source = (String)input.readObject();

    return true;
  }

}
