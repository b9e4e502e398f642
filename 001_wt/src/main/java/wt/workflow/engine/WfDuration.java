package wt.workflow.engine;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EvolvableHelper;
import wt.pds.PDSObjectInput;
import wt.util.Evolvable;
import wt.util.WTPropertyVetoException;

/**
 * Duration kept as a number of days. This class is instantiated with numbers,
 * and reports its returns based on number of days given.
 **/
public class WfDuration implements Evolvable {
  static final long serialVersionUID = 1;
  public static final long EXTERNALIZATION_VERSION_UID = 9221584756488373749L;
  protected static final long OLD_FORMAT_VERSION_UID = -2946572143937562689L;
  
  private int duration = 0;
 
/* SERIALIZATION */

  /** Write to objectoutput stream **/
  public void writeExternal(ObjectOutput output) throws IOException {
    // The version id goes first; readExternal reads it before the int.
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    output.writeInt(duration);
  }
  
  /** Read the version from the objectinput stream, then the data. */
  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    long v = input.readLong();
    readVersion( this, input, v, false, false);
  }
  
  /* Version reader */
  protected boolean readVersion(WfDuration parent, ObjectInput input, long version, boolean forcedVersion, boolean newVersion) throws IOException, ClassNotFoundException {
    boolean result = true;
    if (version == EXTERNALIZATION_VERSION_UID)
      result = readVersion9221584756488373749L(input, version, newVersion);
    else {
      // Other ids go to the old-format reader, and blobs read from PDS in that format are asked to
      // be rewritten.
      result = readOldVersion(input, version, forcedVersion, newVersion);
      if(input instanceof PDSObjectInput)
        EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    }
    return result;
  }
  
  /* Old version reader */
  private boolean readOldVersion(ObjectInput input, long version, boolean forcedVersion, boolean newVersion) throws IOException, ClassNotFoundException {
    boolean result = true;
    if (version == OLD_FORMAT_VERSION_UID) {
      // The old format holds the same single int; only the id differs.
      duration = input.readInt();
    } else {
      throw new InvalidClassException(CLASSNAME, ((new StringBuilder())).append("Local class not compatible: stream classdesc externalizationVersionUID=").append(version).append(" local class externalizationVersionUID=").append(EXTERNALIZATION_VERSION_UID).toString());
    }
    return result;
  }
  
  /**
   * get duration
   *
   * @return int
   **/
  public int getDuration() {
      return duration;
  }
  
  /**
   * set duration setter.
   *
   * @param int duration
   **/
  public void setDuration(int duration)
    throws WTPropertyVetoException {
    // The setter stores the value as given, without the cleaning the constructors apply.
    this.duration = duration;
  }
  
  /** Empty ctor. Duration is 0. **/
  public WfDuration() {
  	// Nothing
  }

  /** Create WfDuration from an integer **/
  public WfDuration(int dd) {
  	// Copy over duration
  	this.duration = cleanIntValue(dd);
  }

  /** Create WfDuration from lenient string representation **/
  public WfDuration(java.lang.String dd) {
      	this.duration= cleanStringValue(dd);
  }

  /** Returns edit-able String representation of this **/
  public String toString() {
    return Integer.toString(duration);
    }
  /* Logging */
  private static final String RESOURCE = "wt.workflow.engine.engineResource";
  private static final String CLASSNAME = wt.workflow.engine.WfDuration.class.getName();

  /* millis in day */
  public static final int MILLIS_IN_DAY = 86400000;
  
  
  /* Private deserializer */
  private boolean readVersion9221584756488373749L(ObjectInput input, long version, boolean newVersion) throws IOException, ClassNotFoundException {
      duration = input.readInt();
    return true;
  }
  
    
  public String debugOutput() {
  	StringBuffer str = new StringBuffer();
    str.append(">>>>>>>>><<<<<<<<<\n");
    str.append("> CLASSNAME: " + CLASSNAME + "\n");
    str.append("> RESOURCE: " + RESOURCE + "\n");
    str.append("> serialVersionUID: " + serialVersionUID + "\n");
    str.append("> EXTERNALIZATION_VERSION_UID: " + EXTERNALIZATION_VERSION_UID + "\n");
    str.append("> OLD_FORMAT_VERSION_UID: " + OLD_FORMAT_VERSION_UID + "\n");
    str.append("> duration: " + duration + "\n");
    str.append("> MILLIS_IN_DAY: " + MILLIS_IN_DAY + "\n");
    str.append(">>>>>>>>><<<<<<<<<\n");
    return str.toString();
  }


  /*
   * Duration in milliseconds
   */
  public long getDurationInMillis() {
    // Multiplying as long avoids int overflow: 30 days is 2592000000 ms, above Integer.MAX_VALUE.
    return (long)duration * (long)MILLIS_IN_DAY;
  }

  /* Set duration from millis */
  public void setDurationInMillis(int millis) {
    // Integer division truncates to whole days, so 90000000 ms gives 1 and -86400000 gives -1; an
    // int holds only about 24.8 days of milliseconds.
    duration = millis / MILLIS_IN_DAY;
  }

  private int cleanIntValue(int d) {
  	int s = 0;
  	try {
  		// The value is made positive first, then anything above MILLIS_IN_DAY is taken as
  		// milliseconds and truncated to days: 172800000 gives 2, while 86400000 itself stays
  		// 86400000 days.
  		s = Math.abs(d);
  		// Millis?
  		if (s > WfDuration.MILLIS_IN_DAY) {
  			// correct
  			s = (int)(s / WfDuration.MILLIS_IN_DAY);
  		}
  	} catch (java.lang.NumberFormatException j) {
  		s = 0;
  	}
  	return s;
  }
  
  
  /** @param d - duration as String, no validate. Cleaned up. **/
  private int cleanStringValue(String d) {
  	int millis = 0;
  	try {
  		// Integer.decode accepts signs, hex and octal; an undecodable string gives 0, while null
  		// throws NullPointerException, which is not caught.
  		millis = cleanIntValue(Integer.decode(d).intValue());
  	} catch (java.lang.NumberFormatException j) {
  		millis = 0;
  	}
  	return millis;
  }
  
  /** Returns a copy of this **/
  public WfDuration copy() {
  	// The copy passes through cleanIntValue, so a negative or very large value set through the
  	// setter comes out changed.
  	return new WfDuration(this.getDuration());
  }
  public boolean equals(Object otherObject) {
  		if ( otherObject == null || !(otherObject instanceof WfDuration))
	  		return false;
		// Equality depends only on the day count.
		return (duration == ((WfDuration)otherObject).duration);
  }
}
