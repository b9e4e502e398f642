package wt.queue;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.SupportedAPI;

import java.io.IOException;
import java.io.ObjectInput;

import wt.fc.PersistenceHelper;
import wt.util.WTException;

@GenAsObjectMappable(
    properties={
        @GeneratedProperty( name="code", type=String.class,
            supportedAPI = SupportedAPI.PRIVATE,
            javaDoc="Stores the queue entry status code.  Can be one of READY, SUSPENDED,"+
            "  EXECUTING, COMPLETED, and FAILED.",
            constraints=@PropertyConstraints(upperLimit=30),
            accessors=@PropertyAccessors( setExceptions={})),
        @GeneratedProperty( name="message", type=String.class,
            supportedAPI = SupportedAPI.PRIVATE,
            javaDoc="Contains message associated with the execution of the entry."+
            "  For example, error message in case of FAILED entries.",
            constraints=@PropertyConstraints(upperLimit=4000),
            accessors=@PropertyAccessors( setExceptions={})),
        @GeneratedProperty( name="rescheduleTime", type=java.sql.Timestamp.class)
            },
    versions=8536382387610551220L
    )
public class StatusInfo extends _StatusInfo
{
  static final long serialVersionUID = 1;

  // Status codes
  public static final String READY = "READY";
  public static final String COMPLETED = "COMPLETED";
  public static final String FAILED = "FAILED";
  public static final String NONEVENTFAILED = "NONEVENTFAILED";
  public static final String DELETECOMPLETED = "DELETECOMPLETED";
  public static final String EXECUTING = "EXECUTING";
  public static final String SUSPENDED = "SUSPENDED";
  public static final String RESCHEDULE = "RESCHEDULE";
  public static final String NOTIFY = "NOTIFY";
  public static final String SEVERE = "SEVERE";

  /**
   *  Create a readable string descriptor of status info.
   */
  public String toString()
  {
    return "Status: " + getCode() + ", message: " + getMessage();
  } // toString

  /**
   *  The status in short: the code, and the first line of the message when there is one.
   */
  public String getSummaryMessage()
  {
    String m = getMessage();
    if ( m == null || m.length() == 0 )
      return getCode();
    int nl = m.indexOf('\n');
    return getCode() + ": " + ((nl < 0) ? m : m.substring(0, nl));
  } // getSummaryMessage

  /**
   *  Set the status info message value; will be correctly stored
   *  as value of proper length chopped before storing in the DB
   */
  public void setMessage(String m)
  {
    // Silently truncate the message if it is too long
    if ( m != null ){
      // Truncation works on the stored length, which can be shorter than the character count. When
      // truncation happens, the last three characters are replaced with "..." so the result still
      // fits the limit.
      String mTmp = PersistenceHelper.truncateStoredLength( m, 4000);
      if ( mTmp.length() != m.length() ){
        m = mTmp.substring( 0, mTmp.length()-3) + "...";
      }
    }
    // A null message is stored as is.
    message = m;
  } // setMessage


  /*
   *  Create a new status info object.
   */
   public static StatusInfo newStatusInfo( String aCode )
  throws WTException {
    StatusInfo info = new StatusInfo();
    info.initialize( aCode);
    return info;
  } // newStatusInfo

  /*
   *  Initialize status info.
   */
  protected void initialize( String aCode)
  throws WTException
  {
    setCode( aCode);
  } // initialize




  //* The readVersion ... method(s) are provided for any super class which
  //  is externalizable and which is versioning.  Used for distributing
  //  load (replacing read methods)...
  //*/

  boolean readVersion8536382387610551220L(
		  ObjectInput in, long version, boolean skipBase )
          throws IOException, ClassNotFoundException {

	        // Fields are read in the order code, message, rescheduleTime. The write side must use
	        // the same order. skipBase is not used because no superclass state is read here.
	        code = (String)in.readObject();
	        message = (String)in.readObject();
	        rescheduleTime = (java.sql.Timestamp)in.readObject();
  		return true;
  }




}
