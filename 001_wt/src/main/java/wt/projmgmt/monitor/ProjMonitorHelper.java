package wt.projmgmt.monitor;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.Timestamp;
import java.util.Calendar;

import wt.fc.EvolvableHelper;
import wt.pds.PDSObjectInput;
import wt.projmgmt.resource.Currency;
import wt.projmgmt.resource.Work;
import wt.projmgmt.util.CalendarHelper;
import wt.services.ServiceFactory;
import wt.util.WTProperties;
import wt.workflow.definer.TimeToElapse;

/**
 * Externalizable with no instance state. Only the version long is ever written.
 */
public class ProjMonitorHelper implements Externalizable {

	private static final String RESOURCE = "wt.projmgmt.monitor.monitorResource";
	private static final String CLASSNAME = ProjMonitorHelper.class.getName();
	
	/** the threshold for determining equality of times, in minutes */
    public static final long TIME_UNIT;
    public static final long END_OF_DAY;
   
    public static final ProjMonitorService service = ServiceFactory.getService(ProjMonitorService.class);

    static {
    	// Properties are read once at class load. Any failure becomes ExceptionInInitializerError,
    	// leaving the class unusable.
    	try {
    		WTProperties props = WTProperties.getLocalProperties();
    		
    		/** the threshold for determining equality of times */
    		TIME_UNIT = props.getProperty("wt.projmgmt.timeUnit", 60);
	    	// With the default of 60 minutes, timeUnit is 60 × 60,000 = 3,600,000 ms.
	    	timeUnit = TIME_UNIT * ProjMonitorHelper.MILLIS_IN_MINUTE;
	    	/** end of day in hours, using a 24 hour clock **/
	    	END_OF_DAY = props.getProperty("wt.projmgmt.endOfDay", 20);
	    
	    	VERBOSE = props.getProperty("wt.projmgmt.monitor.verbose", false);
    	} catch(Throwable t) {
          	System.err.println("Error initializing " + ProjMonitorHelper.class.getName());
          	t.printStackTrace(System.err);
          	throw new ExceptionInInitializerError(t); 
    	}
    }

    static final long serialVersionUID = 1;
  
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

    /**
     * The versionUID of the original format of this class
     */
    protected static final long OLD_FORMAT_VERSION_UID = 4815025473285420674L;
    
    /**
     * Writes the external form of this object to the output stream.
     * @exception java.io.IOException
     **/
    @Override
    public void writeExternal(ObjectOutput output) 
	throws IOException {
	    // Must stay in step with readExternal, which expects exactly one long.
	    output.writeLong(EXTERNALIZATION_VERSION_UID);
	}

    /**
     * Reads the external form of this object from the input stream.
     * @exception java.io.IOException
     * @exception java.lang.ClassNotFoundException
     **/
    @Override
    public void readExternal(ObjectInput input) 
	throws IOException, ClassNotFoundException {
	    long version = input.readLong();
	    readVersion(this, input, version, false, false);
	}
    
    /**
     * Reads the external form of this object.
     * @exception java.io.IOException
     * @exception java.lang.ClassNotFoundException
     **/
    protected boolean readVersion(ProjMonitorHelper obj, ObjectInput in, long version, 
    								boolean superRead, boolean skipSuperRead)
    	throws IOException, ClassNotFoundException {	

    	boolean result = true;
	
    	// Only the current format returns early. Every older format that reads successfully falls
    	// through to the rewrite request.
    	if(version == EXTERNALIZATION_VERSION_UID)	      			 
    		return readVersion957977401221134810L(in, version, skipSuperRead);
    	else 
    		result = readOldVersion(in, version, superRead, skipSuperRead);
    	
    	// an old format was read, so ask for the blob to be rewritten
    	if (in instanceof PDSObjectInput) {
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
    	return result;
	    
	}
    
    	
	/**
	 * Reads old versions of this class.
	 * @exception java.io.IOException
	 * @exception java.lang.ClassNotFoundException
	 */
	private boolean readOldVersion(ObjectInput in, long version, boolean superRead, boolean skipSuperRead)
    	throws IOException, ClassNotFoundException {
		
		boolean result = true;
		
		// The original format has no payload beyond the version.
		if (version == OLD_FORMAT_VERSION_UID) {
		
			//do nothing, case left here if anything should be written in the old format
		
		} else {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="+version+" local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID);
		}
		return result;
	}
	
	private boolean readVersion957977401221134810L(ObjectInput in, long version,  boolean skipSuperRead)
	throws IOException, ClassNotFoundException {
		//nothing to read in the current format

		return true;
	}
	
	/** whether to allow details of methods to be displayed */
    private static final boolean VERBOSE;
	/** the threshold for determining equality of times, in milliseconds */
    private static final long timeUnit;
	private static final double WORK_PRECISION = 0.001;
	private static final long MILLIS_IN_HOUR = 3600000L;
	private static final long MILLIS_IN_MINUTE = 60000L;

    
    /**
     * Both null counts as the same, and exactly one null as different. Two non-null times match
     * when they are less than timeUnit apart.
     */
    public static boolean sameTime(Timestamp t1, Timestamp t2) {
    	if (VERBOSE) System.out.println("=> sameTime: " + t1 + " and " + t2);
    	if((t1 == null) && (t2 == null)) {
    		if (VERBOSE) System.out.println("   sameTime - OUT: true - both null");
			return true;
	    } else if ((t1 == null) && (t2 != null)) {
	    	if (VERBOSE) System.out.println("   sameTime - OUT: false - one null, other not");
		    return false;
	    } else if ((t1 != null) && (t2 == null)) {
	    	if (VERBOSE) System.out.println("   sameTime - OUT: false - one null, other not");
		    return false;
	    } 
	    return sameLong(t1.getTime(), t2.getTime());
    }
    
    /**
     * A null t1 is never after. A non-null t1 is always after a null t2. Otherwise t1 must be more
     * than timeUnit later. With the default hour, times exactly 60 minutes apart are neither
     * "same" nor "after".
     */
    public static boolean afterTime(Timestamp t1, Timestamp t2) {
    	if((t1 == null))
    		return false;
    	else if((t2 == null)) 
    		return true;
	    else if (t1.getTime() - t2.getTime() > timeUnit)
	    	return true;
	    
	    return false;
    }
    
    public static boolean sameElapsedTime(TimeToElapse t1, TimeToElapse t2) {
		if((t1 == null) && (t2 == null)) {
	    	return true;
	    } else if ((t1 == null) && (t2 != null)) {
		    return false;
	    } else if ((t1 != null) && (t2 == null)) {
		    return false;
	    } else {
	    	return sameLong(t1.longValue(), t2.longValue());
	    }
    }
    
    /**
     * Null-safe equality: two nulls are equal, and one null is unequal.
     */
    public static boolean sameWork(Work w1, Work w2) {
    	if (w1 != null) return w1.equals(w2);
    	if (w2 == null) return true;
    	return false;
    }

	public static boolean sameCurrency(Currency c1, Currency c2) {
    	if (c1 != null) return c1.equals(c2);
    	if (c2 == null) return true;
    	return false;
    }
    
	/**
	 * Returns a timestamp showing the deadline time on the same day
	 * than the given time.
	 */
    public static Timestamp getDeadlineTime(Timestamp deadline) {
    	if(deadline == null) return null;
    	// Sets the time of day to END_OF_DAY hours on the same calendar day, in the server's
    	// default time zone.
    	Calendar cal = Calendar.getInstance();
    	cal.setTime(deadline);
    	cal.set(Calendar.HOUR_OF_DAY, (int) END_OF_DAY);
    	cal.set(Calendar.MINUTE, 0);
    	cal.set(Calendar.SECOND, 0);
    	cal.set(Calendar.MILLISECOND, 0);
    	return new Timestamp(cal.getTimeInMillis());
    }
    
    private static boolean sameLong(long t1, long t2) {
	    // Absolute difference. The strict comparison means two values exactly timeUnit apart are
	    // not the same.
	    long diff = t1 > t2 ? (t1 - t2) : (t2 - t1);
	    if(diff < timeUnit) {
        	if (VERBOSE) System.out.println("   sameLong - OUT: true "+t1+" and "+t2+", unit = "+timeUnit);
			return true;
        }
        if (VERBOSE) System.out.println("   sameLong - OUT: false "+t1+" and "+t2+", unit = "+timeUnit);
        return false;
    }
}
