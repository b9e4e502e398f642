package wt.workflow.engine;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.Date;
import java.text.ParseException;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

import wt.fc.EvolvableHelper;
import wt.pds.PDSObjectInput;
import wt.util.Evolvable;
import wt.util.WTContext;
import wt.util.WTPropertyVetoException;
import wt.util.WTStandardDateFormat;

/** This is instance of handled deadline type.
 **/
public class WfDueDate implements Evolvable {
  static final long serialVersionUID = 1;
  public static final long EXTERNALIZATION_VERSION_UID = 8296882984051189237L;
  protected static final long OLD_FORMAT_VERSION_UID = 4203578845118446L;
  

  /* Ctors */
  public WfDueDate() {
  	// default init.
  	initialize();
  }

  /** Create WfDueDate from java.sql.Date **/
  public WfDueDate(Date dd) {
  	// Default init
  	initialize();
  	
  	// Copy over deadline
  	if (dd instanceof java.util.Date)
  		this.deadline = new Date(dd.getTime());
  	else 
  		this.deadline = dd;
  }

  /** Create WfDueDate from lenient string representation **/
  public WfDueDate(java.lang.String dd) {
  	// Default init
  	initialize();

	try {
		try {
	        // First try the locale's first "day" format in the context time zone.
	        java.util.Date klonk = WTStandardDateFormat.parse(dd, date_formats[0], locale, tz);
	        if (klonk == null)
	            throw new ParseException("WTSDF parse returned null", 0);  
	      	this.deadline = new Date(klonk.getTime());
		} catch (ParseException p) {
			// Turning the parse failure into IllegalArgumentException sends it to the same numeric
			// fallback as an IllegalArgumentException from parse itself.
			throw new IllegalArgumentException(p.toString());	
		}
  	} catch (IllegalArgumentException e) {
		// Try to guess
		try {
			// The fallback reads the string as milliseconds through Long.decode, which accepts
			// signs, 0x and # hex and leading-zero octal; "-86400000" becomes 86400000, and a
			// string that does not decode gives 0 ms, not the current time.
			this.deadline = new Date(clean_string_value(dd));
		} catch (Exception i) {
			// The current time is used only when the fallback itself throws.
			this.deadline = new Date(System.currentTimeMillis());
		}
	}
  }

  /**
   * Create WfDueDate from milliseconds representation. Negative input
   * leaves the deadline unset.
   **/
  public WfDueDate(long l) {
  	// Default init
  	initialize();
    // Make sure that non-negative values only are allowed
    if (l >= 0)
  		this.deadline = new java.sql.Date(clean_long_value(l));
  }

  /** Returns edit-able String representation of this **/
  public String toString() {
     java.lang.String dd = null;
     // A null deadline prints as an empty string.
     if (this.deadline != null)
      dd = WTStandardDateFormat.format(this.deadline, date_formats[0]);
    else
      dd = "";
    return dd;
    }


   public Date getDeadline() {
      return deadline;
   }

   /**
    * The Date is stored as given, and the getter returns the same instance, so changes to it show
    * through.
    */
   public void setDeadline(Date deadline) throws WTPropertyVetoException {
      this.deadline = deadline;
   }

  /* Logging */
  private static final String RESOURCE = "wt.workflow.engine.engineResource";
  private static final String CLASSNAME = wt.workflow.engine.WfDueDate.class.getName();

    /** defines sql type **/
    private java.sql.Date deadline;   // sql type         in  RDBMS

    /** needed for easier date input: **/
    private ResourceBundle  date_bundle;
    private String[]        date_formats;
    private Locale          locale;
    private TimeZone        tz;

  public static final long MILLIS_IN_DAY = 86399000L;
  
/* SERIALIZATION */

  /** Write to objectoutput stream **/
  public void writeExternal(ObjectOutput output) throws IOException {
    // The version id goes first; readExternal relies on reading it before the data.
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    output.writeObject(deadline);
  }
  
  /** Read the version from the objectinput stream, then the data. */
  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    long v = input.readLong();
    readVersion( this, input, v, false, false);
  }
  
  /* Version reader */
  protected boolean readVersion(WfDueDate parent, ObjectInput input, long version, boolean forcedVersion, boolean newVersion) throws IOException, ClassNotFoundException {
    boolean result = true;
    if (version == EXTERNALIZATION_VERSION_UID)
      result = readVersion8296882984051189237L(input, version, newVersion);
    else {
      // Any other id goes to the old-format reader, and a blob read from PDS in that format is
      // asked to be rewritten in the current one.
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
      // The old format holds the same single Date; only the id differs.
      deadline = (Date)input.readObject();
    } else {
      // An unknown id cannot be read and fails the whole deserialization.
      throw new InvalidClassException(CLASSNAME, ((new StringBuilder())).append("Local class not compatible: stream classdesc externalizationVersionUID=").append(version).append(" local class externalizationVersionUID=").append(EXTERNALIZATION_VERSION_UID).toString());
    }
    return result;
  }
   
  /* Initialize object */
  private void initialize() {
      // Get locale
      locale = WTContext.getContext().getLocale() ;
      
      // Get timezone
      tz = WTContext.getContext().getTimeZone() ;

      // get hold of the resource bundle 1 time only so subsequent 
      // calls do not require a lookup into the resource bundle. 
      date_bundle = java.util.ResourceBundle.getBundle("wt.query.dateHelperResource",
                                                       locale);

      // get les date format strings from resource bundle
      date_formats = date_bundle.getStringArray("day");

  }
  
  /* Private deserializer */
  private boolean readVersion8296882984051189237L(ObjectInput input, long version, boolean newVersion) throws IOException, ClassNotFoundException {
      // The current format is just the Date written after the id.
      deadline = (Date)input.readObject();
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
    str.append("> deadline: " + deadline + "\n");
    str.append("> MILLIS_IN_DAY: " + MILLIS_IN_DAY + "\n");
    str.append(">>>>>>>>><<<<<<<<<\n");
    return str.toString();
  }
  
  
  
  /* SUPPORT METHODS */

  /** @param d - deadline in millisec or whatever. Cleaned up. **/
  private long clean_long_value(long d) {
  	long millis = 0;
  	try {
  		// Negative input becomes positive, so -1000 becomes 1000 ms after the epoch.
  		millis = Math.abs(d); // ensure positive value (no -1970 dates/deadlines)
  	} catch (java.lang.NumberFormatException j) {
  		millis = 0;
  	}
  	return millis;				
  }
  
  /** @param d - deadline as String, no validate. Cleaned up. **/
  private long clean_string_value(String d) {
  	long millis = 0;
  	try {
  		millis = clean_long_value(Long.decode(d).longValue());
  	} catch (java.lang.NumberFormatException j) {
  		millis = 0;
  	}
  	return millis;
  }
  
  /** Returns a copy of this **/
  public WfDueDate copy() {
  	// The copy gets its own Date instance, or null when this deadline is null, and takes its
  	// locale and time zone from the current context.
  	return new WfDueDate(this.getDeadline());
  }
  /**
   * equals implementation
   */
  public boolean equals( Object otherObject ){
		if ( otherObject == null || !(otherObject instanceof WfDueDate))
	  		return false;
			// This check covers both deadlines being null as well as sharing one Date.
			if ( deadline == ((WfDueDate)otherObject).deadline)
	    return true; // Both in null status, or references the same object
	   return (deadline != null && deadline.equals(((WfDueDate)otherObject).deadline));
  }
}
