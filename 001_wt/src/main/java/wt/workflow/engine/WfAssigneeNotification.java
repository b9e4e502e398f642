/*
 * Holds deadline notification settings for assignees and for the responsible role: for each,
 * whether to notify and how many days before and after the deadline. The settings travel in two
 * forms, a comma-separated string made by toString and parsed by the String constructor, and an
 * externalized binary form written by writeExternal and read back through readVersion. The
 * six-argument and String constructors normalise day counts with cleanIntValue, and the InMillis
 * getters turn day counts into milliseconds with MILLIS_IN_DAY, which is 86,399,000.
 */
package wt.workflow.engine;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.StringTokenizer;

import wt.fc.EvolvableHelper;
import wt.pds.PDSObjectInput;
import wt.util.Evolvable;
import wt.util.WTPropertyVetoException;

/**
 * This class is used to keep together all related attributes for notifying Process Assignees
 * that a deadline is near or overdue.
 */
public class WfAssigneeNotification implements Evolvable
{
    /**
     * A <code>String</code> indicating which <code>ResourceBundle</code> to use.
     **/
    private static final String RESOURCE = "wt.workflow.engine.engineResource";

    /**
     * The fully qualified class name, as a constant for easier reference and compile-time checking.
     **/
    private static final String CLASSNAME = WfAssigneeNotification.class.getName();

    /* ***************************
     * Assignees to be notified
     * ***************************
     */
    /** Should the assignees be notified? **/
    private boolean notifyAssignees = false;

    /** Days before deadline to notify assignees. **/
    private int timeBeforeDeadlineAssignees = 0;

    /** Days overdue of deadline to notify assignees. **/
    private int timeAfterDeadlineAssignees = 0;

    /* ***************************
     * Roles to be notified
     * ***************************
     */
    /** Should the responsible role be notified? **/
    private boolean notifyResponsibleRole = false;

    /** Days before deadline to notify role. **/
    private int timeBeforeDeadline = 0;

    /** Days overdue of deadline to notify role. **/
    private int timeAfterDeadline = 0;

    /**
     * serialVersionUID serves Java serialization; the externalized form is versioned separately by
     * the two constants below.
     */
    static final long serialVersionUID = 1;

    /**
     * Written first by writeExternal and checked first on read; a stream whose leading value is
     * neither this nor OLD_FORMAT_VERSION_UID is rejected.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 5295015387246594127L;

    /**
     * Streams with this leading value carry the same six-field layout as the current one, but are
     * flagged for rewrite when read from a PDSObjectInput.
     */
    protected static final long OLD_FORMAT_VERSION_UID = -2636850064763902435L;

    /**
     * This constant is the number of milliseconds in 23h 59m 59s, which is used for 
     * the deadline notifications.
     */
    public static final int MILLIS_IN_DAY = 23 * 60 * 60 * 1000 + 59 * 60 * 1000 + 59 * 1000;

    /**
     * Field order is notifyAssignees, notifyResponsibleRole, then the after and before deadline
     * counts; it differs from toString's order, and both readers must keep this one.
     */
    public void writeExternal(final ObjectOutput output) throws IOException
    {
	    output.writeLong(EXTERNALIZATION_VERSION_UID);
	    output.writeBoolean(this.notifyAssignees);
	    output.writeBoolean(this.notifyResponsibleRole);
	    output.writeInt(this.timeAfterDeadline);
	    output.writeInt(this.timeAfterDeadlineAssignees);
	    output.writeInt(this.timeBeforeDeadline);
	    output.writeInt(this.timeBeforeDeadlineAssignees);
    }

    public void readExternal(final ObjectInput input) throws IOException, ClassNotFoundException
    {
	    // The leading long written by writeExternal picks the reader; withHeader and nativeFormat
	    // are passed as false and do not change which fields are read.
	    this.readVersion(this, input, input.readLong(), false, false);
    }

    protected boolean readVersion(final WfAssigneeNotification that, final ObjectInput input, final long version, final boolean withHeader, final boolean nativeFormat)
    throws IOException, ClassNotFoundException
    {
    	// The current version is read directly and never triggers a rewrite.
    	if (version == EXTERNALIZATION_VERSION_UID)
    	{
    		return readVersion5295015387246594127L(input, version, nativeFormat);
    	}
    	// Any other version goes to readOldVersion, which either reads the old layout or throws
    	// InvalidClassException, so the rewrite request below is reached only for the old layout.
    	boolean superCallRequired = readOldVersion(input, version, withHeader, nativeFormat);

	    /**
	     * If this object is read using PDSObjectInput, the object must be re-persisted. This
	     * is a convention for working with externalized classes and blobs.
	     **/
	    if( input instanceof PDSObjectInput )
	    {
	        EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
	    }
	    return superCallRequired;
    }
    
    /**
     * @serialData
     * @param input
     * @param version
     * @param withHeader
     * @param nativeFormat
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private boolean readOldVersion(final ObjectInput input, final long version, final boolean withHeader, final boolean nativeFormat) throws IOException,
    ClassNotFoundException
    {
    	boolean ret = true;
    	if (version == OLD_FORMAT_VERSION_UID)
    	{
    		// Same order as writeExternal: two booleans, then four ints.
    		this.notifyAssignees = input.readBoolean();
    	    this.notifyResponsibleRole = input.readBoolean();
    	    this.timeAfterDeadline = input.readInt();
    	    this.timeAfterDeadlineAssignees = input.readInt();
    	    this.timeBeforeDeadline = input.readInt();
    	    this.timeBeforeDeadlineAssignees = input.readInt();
	    return ret;
    	}
    	else
    	{
    		// An unknown version stops reading with an error that names both version values.
    		throw new InvalidClassException(CLASSNAME,
    			"Local class not compatible: stream classdesc externalizationVersionUID=" + version
    			+ " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    	}
    }
    
    public boolean isNotifyAssignees()
    {
        return notifyAssignees;
    }

    /**
     * The setters store values exactly as given, without the cleaning the constructors apply, so
     * negative or millisecond values set here are kept.
     */
    public void setNotifyAssignees(boolean notifyAssignees) throws WTPropertyVetoException
    {
        this.notifyAssignees = notifyAssignees;
    }

    public int getTimeBeforeDeadlineAssignees()
    {
        return timeBeforeDeadlineAssignees;
    }

    public void setTimeBeforeDeadlineAssignees(int timeBeforeDeadlineAssignees) throws WTPropertyVetoException
    {
        this.timeBeforeDeadlineAssignees = timeBeforeDeadlineAssignees;
    }

    public int getTimeAfterDeadlineAssignees()
    {
        return timeAfterDeadlineAssignees;
    }

    public void setTimeAfterDeadlineAssignees(int timeAfterDeadlineAssignees) throws WTPropertyVetoException
    {
        this.timeAfterDeadlineAssignees = timeAfterDeadlineAssignees;
    }

    public boolean isNotifyResponsibleRole()
    {
        return notifyResponsibleRole;
    }

    public void setNotifyResponsibleRole(boolean notifyResponsibleRole) throws WTPropertyVetoException
    {
        this.notifyResponsibleRole = notifyResponsibleRole;
    }

    public int getTimeBeforeDeadline()
    {
        return timeBeforeDeadline;
    }

    public void setTimeBeforeDeadline(int timeBeforeDeadline) throws WTPropertyVetoException
    {
        this.timeBeforeDeadline = timeBeforeDeadline;
    }

    public int getTimeAfterDeadline()
    {
        return timeAfterDeadline;
    }

    public void setTimeAfterDeadline(int timeAfterDeadline) throws WTPropertyVetoException
    {
        this.timeAfterDeadline = timeAfterDeadline;
    }

    /**
     * Constructors
     **/

    public WfAssigneeNotification()
    {
    }

    /**
     * Constructor with real values
     **/
    public WfAssigneeNotification(boolean notifyAssignees, int timeBeforeDeadlineAssignees,
            int timeAfterDeadlineAssignees, boolean notifyResponsibleRole, int timeBeforeDeadline,
            int timeAfterDeadline)
    {
        // Booleans are taken as given, while each day count goes through cleanIntValue, so -3
        // becomes 3.
        this.notifyAssignees = notifyAssignees;
        this.timeBeforeDeadlineAssignees = this.cleanIntValue(timeBeforeDeadlineAssignees);
        this.timeAfterDeadlineAssignees = this.cleanIntValue(timeAfterDeadlineAssignees);
        this.notifyResponsibleRole = notifyResponsibleRole;
        this.timeBeforeDeadline = this.cleanIntValue(timeBeforeDeadline);
        this.timeAfterDeadline = this.cleanIntValue(timeAfterDeadline);
    }

    /**
     * Constructor with a string value from db column 
     * input format example "true,10,20,false,15,45"
     **/
    public WfAssigneeNotification(String attrs)
    {
        // A null or empty string leaves the defaults: no notification and every day count 0.
        if ((attrs != null) && !attrs.isEmpty())
        {
            StringTokenizer tokenizer = new StringTokenizer(attrs, ",");
            // Six positions are expected, in the order toString writes them.
            String[] attrArray = new String[6];
            int tokens = tokenizer.countTokens();
            // The token count is read once before the loop because each nextToken call lowers what
            // countTokens would report.
            for (int i = 0; i < tokens; i++)
            {
                attrArray[i] = tokenizer.nextToken();
            }
            // Boolean.valueOf is true only for "true" in any letter case, so any other text, such
            // as "yes", gives false.
            this.notifyAssignees = Boolean.valueOf(attrArray[0]).booleanValue();
            // For example "true,10,20,false,15,45" gives assignees notified at 10 days before and
            // 20 after, and the role not notified with 15 and 45.
            this.timeBeforeDeadlineAssignees = this.cleanStringValue(attrArray[1]);
            this.timeAfterDeadlineAssignees = this.cleanStringValue(attrArray[2]);
            this.notifyResponsibleRole = Boolean.valueOf(attrArray[3]).booleanValue();
            this.timeBeforeDeadline = this.cleanStringValue(attrArray[4]);
            this.timeAfterDeadline = this.cleanStringValue(attrArray[5]);
        }
    }

    /**
     * Returns <code>WfAssigneeNotification</code> attribute values in comma delimited String.
     * Format: "true,10,20,false,15,45"
     **/
    public String toString()
    {
        // Order matches the String constructor, so parsing this output rebuilds the same six
        // values whenever cleanIntValue leaves them unchanged.
        StringBuffer notificationAttributes = new StringBuffer();
        notificationAttributes.append(Boolean.toString(this.notifyAssignees) + ",");
        notificationAttributes.append(Integer.toString(this.timeBeforeDeadlineAssignees) + ",");
        notificationAttributes.append(Integer.toString(this.timeAfterDeadlineAssignees) + ",");
        notificationAttributes.append(Boolean.toString(this.notifyResponsibleRole) + ",");
        notificationAttributes.append(Integer.toString(this.timeBeforeDeadline) + ",");
        notificationAttributes.append(Integer.toString(this.timeAfterDeadline));

        return notificationAttributes.toString();
    }

    private boolean readVersion5295015387246594127L(final ObjectInput input, final long serialVersionUID,
            final boolean nativeFormat) throws java.io.IOException, java.lang.ClassNotFoundException
    {
        // Same order as writeExternal and readOldVersion.
        this.notifyAssignees = input.readBoolean();
        this.notifyResponsibleRole = input.readBoolean();
        this.timeAfterDeadline = input.readInt();
        this.timeAfterDeadlineAssignees = input.readInt();
        this.timeBeforeDeadline = input.readInt();
        this.timeBeforeDeadlineAssignees = input.readInt();

	    return true;
    }

    public String debugOutput()
    {
        // Multi-line dump of constants and fields for logging, not the parseable format of
        // toString.
        StringBuffer retStr = new StringBuffer();
        retStr.append(">>>>>>>>><<<<<<<<<" + "\n");
        retStr.append("> CLASSNAME: " + CLASSNAME + "\n");
        retStr.append("> RESOURCE: " + RESOURCE + "\n");

        retStr.append("> serialVersionUID: " + serialVersionUID + "\n");
        retStr.append("> EXTERNALIZATION_VERSION_UID: " + EXTERNALIZATION_VERSION_UID + "\n");
        retStr.append("> OLD_FORMAT_VERSION_UID: " + OLD_FORMAT_VERSION_UID + "\n");
        retStr.append("> notifyAssignees: " + this.notifyAssignees + "\n");
        retStr.append("> timeBeforeDeadlineAssignees: " + this.timeBeforeDeadlineAssignees + "\n");
        retStr.append("> timeAfterDeadlineAssignees: " + this.timeAfterDeadlineAssignees + "\n");
        retStr.append("> notifyResponsibleRole: " + this.notifyResponsibleRole + "\n");
        retStr.append("> timeBeforeDeadline: " + this.timeBeforeDeadline + "\n");
        retStr.append("> timeAfterDeadline: " + this.timeAfterDeadline + "\n");
        retStr.append("> MILLIS_IN_DAY: " + MILLIS_IN_DAY + "\n");

        retStr.append(">>>>>>>>><<<<<<<<<" + "\n");

        return retStr.toString();
    }

    public long getTimeBeforeDeadlineInMillis()
    {
        // The day count is widened to long before multiplying so large counts cannot overflow int;
        // 30 days gives 30 × 86,399,000 = 2,591,970,000 ms, above Integer.MAX_VALUE.
        return (long) this.timeBeforeDeadline * MILLIS_IN_DAY;
    }

    public long getTimeAfterDeadlineInMillis()
    {
        // Same long arithmetic for the role's overdue days.
        return (long) this.timeAfterDeadline * MILLIS_IN_DAY;
    }

    public long getTimeBeforeDeadlineAssigneesInMillis()
    {
        // Same conversion for the assignees' days before the deadline.
        return (long) this.timeBeforeDeadlineAssignees * MILLIS_IN_DAY;
    }

    public long getTimeAfterDeadlineAssigneesInMillis()
    {
        // Same conversion for the assignees' overdue days.
        return (long) this.timeAfterDeadlineAssignees * MILLIS_IN_DAY;
    }

    /**
     * Takes the absolute value of this integer, and divides it by millis in day,
     * if > one day. 
     * @param timeInt
     * @return the cleaned value
     */
    private int cleanIntValue(int timeInt)
    {
        // A value above MILLIS_IN_DAY is taken as milliseconds and turned into whole days by
        // integer division: 172,800,000 gives 2, since 2 × 86,399,000 = 172,798,000. Values up to
        // MILLIS_IN_DAY are kept as a day count.
        int time = 0;
        try
        {
            time = Math.abs(timeInt);
            if (time > MILLIS_IN_DAY)
            {
                time = time / MILLIS_IN_DAY;
            }
        }
        catch (NumberFormatException nfe)
        {
            time = 0;
        }
        return time;
    }

    /**
     * Parses the string to an int and cleans it with {@link #cleanIntValue(int)};
     * an unparsable string gives 0.
     * @param timeStr
     * @return the cleaned value
     */
    private int cleanStringValue(String timeStr)
    {
        int time = 0;
        try
        {
            // Integer.decode also accepts signed, hexadecimal and octal forms, so "0x10" gives 16
            // and "010" gives 8 before cleaning.
            time = Integer.decode(timeStr).intValue();
            time = this.cleanIntValue(time);
        }
        catch (NumberFormatException nfe)
        {
            time = 0;
        }
        return time;
    }

    public WfAssigneeNotification copy()
    {
        // The copy is rebuilt through the cleaning constructor, so a value stored through a setter
        // is normalised in the copy; -5, for example, becomes 5.
        return new WfAssigneeNotification(this.isNotifyAssignees(), this.getTimeBeforeDeadlineAssignees(),
                this.getTimeAfterDeadlineAssignees(), this.isNotifyResponsibleRole(),
                this.getTimeBeforeDeadline(), this.getTimeAfterDeadline());
    }

    public boolean equals(WfAssigneeNotification other)
    {
        // Two instances are equal only when all six fields match exactly.
        if ((this.notifyAssignees == other.notifyAssignees)
                && (this.timeBeforeDeadlineAssignees == other.timeBeforeDeadlineAssignees)
                && (this.timeAfterDeadlineAssignees == other.timeAfterDeadlineAssignees)
                && (this.notifyResponsibleRole == other.notifyResponsibleRole)
                && (this.timeBeforeDeadline == other.timeBeforeDeadline)
                && (this.timeAfterDeadline == other.timeAfterDeadline))
        {
            return true;
        }
        else
        {
            return false;
        }

    }

    public boolean equals(Object obj)
    {
        // Anything that is not a WfAssigneeNotification, including null, is unequal; otherwise the
        // typed overload decides.
        if ((obj != null) && (obj instanceof WfAssigneeNotification))
        {
            return equals((WfAssigneeNotification) obj);
        }
        else
        {
            return false;
        }
    }

}
