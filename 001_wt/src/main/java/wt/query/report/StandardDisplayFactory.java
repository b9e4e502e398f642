package wt.query.report;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.log4j.Logger;

import wt.fc.EnumeratedType;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.identity.DisplayIdentity;
import wt.identity.IdentityFactory;
import wt.log4j.LogR;
import wt.method.RemoteMethodServer;
import wt.org.TimeZoneHelper;
import wt.pds.PDSObjectInput;
import wt.util.LocalizableMessage;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTStandardDateFormat;

/**
 * Turns report values into display wrappers, picking the wrapper from the attribute class.
 * Externalized state is a version UID followed by the super class state.
 */
public class StandardDisplayFactory extends DisplayFactory
    implements Externalizable  {

    private static final String RESOURCE = "wt.query.report.reportResource";
    private static final String CLASSNAME = StandardDisplayFactory.class.getName();

// Externalizable versions
    static final long serialVersionUID = 1;
    /**
     * Written ahead of the super class state. readVersion compares the first long of a stream
     * against this to choose the current read path over the old one.
     */
    public static final long EXTERNALIZATION_VERSION_UID = -7129671391004430826L;
    /**
     * A stream carrying this UID is accepted by readOldVersion without reading any further state.
     */
    protected static final long OLD_FORMAT_VERSION_UID = -7006252013693831737L;
    
    private static final Logger LOGGER = LogR.getLogger("wt.query.template");

    /**
    *
    * Constructor
    *
    **/
    public StandardDisplayFactory() {
        super();
    }

////////////////////////////////////////////////////////////////////////////


// externalizable implementation

    /**
     * writeExternal, writes the externalization version UID followed by
     * the state of the super class
     **/
    public void writeExternal( ObjectOutput output )
	throws IOException {

	// This must come first: readExternal reads this long before anything else and dispatches on
	// it.
	output.writeLong( EXTERNALIZATION_VERSION_UID );

        super.writeExternal(output);
    }

    /*
     * Reads the stream according to the given externalization version UID.
     * The object to read into is passed in explicitly.
     */
    protected boolean readVersion( StandardDisplayFactory object,
                                 ObjectInput input,
                                 long serialVersionID,
                                 boolean recursed,
                                 boolean inverted  )
    throws IOException, ClassNotFoundException {


	boolean success = false;
	if ( serialVersionID == EXTERNALIZATION_VERSION_UID ) {

	    // The current format. With inverted set, the super class state has already been read, so
	    // it is not read again.
	    success = readVersion_7129671391004430826L ( input, serialVersionID, inverted );

        } else {

            // Any other UID takes the old path. For persisted blobs a rewrite is requested, so the
            // object is stored again in the current format.
            success = readOldVersion ( input, serialVersionID, recursed, inverted );

	    if (input instanceof PDSObjectInput) {
		EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
	    }
	}

	return success;
    }

    // This method is for old externalization
    private boolean readOldVersion( ObjectInput input,
                                    long serialVersionID,
                                    boolean recursed,
                                    boolean inverted )
    throws IOException, ClassNotFoundException {

        // If the UID equals OLD_FORMAT_VERSION_UID, the block below is skipped, nothing is read
        // and true is returned.
        boolean success = true;

        // This is old externalization read path for class instance
	// with unknown externalization version UID
	if ( serialVersionID != OLD_FORMAT_VERSION_UID ) {

	    // if this is in recursion, it should be old externalization
	    if ( inverted ) {
		// Inverted means the super class state is already read and this is this class's own UID
		// being checked again, so an unrecognised UID cannot be read here.
		throw new InvalidClassException(CLASSNAME,
					      "Local class not compatible:"+
					      " stream classdesc" +
					      " externalizationVersionUID=" +
					      serialVersionID +
					      " local class externalizationVersionUID=" +
					      EXTERNALIZATION_VERSION_UID);
	    }

            // Old externalization invokes following method, which
            // calls its supertype readVersion to read out the state
            success = super.readVersion( this, input, serialVersionID, false, false );
	    // Whether the super class has written the externalization version
	    // id, the read code should read it here and pass to subclass
	    if ( success && !recursed ) {
		// Except for streams with this particular UID, the next long is this class's own UID.
		// Reading it with inverted set lets the current-format reader skip the super class state.
		if ( serialVersionID != 957977401221134810L ) {
		    readVersion( this,
				 input,
				 input.readLong(),
				 false,
				 true);
		}
	    }
	}

	return success;
    }


    public void readExternal(ObjectInput input)
    throws IOException, ClassNotFoundException
    {
	// The first long is the UID written by writeExternal, and it decides the read path.
	readVersion( this,
		     input,
		     input.readLong(),
		     false,
		     false);
    }

///////////////////////////////////////////////////////////////////////////////////////
    /**
    *
    * See <code>DisplayFactory</code> documentation. Returns
    * <code>null</code> if <code>value</code> is <code>null</code>.
    *
    **/
    public Object newDisplay(Object value,Class attClass,Locale locale) {
        if (LOGGER.isTraceEnabled()) 
            LOGGER.trace("newDisplay(): value=" + value + " type=" + attClass + " locale=" + locale);

        // null values will never have display wrappers returned
        if (value == null)
            return(null);

        // The checks run in order and the first match wins. The date wrapper is used only when the
        // value really is a Date; any other value falls through to the default branch.
        Object out = null;

        /* create enumerated display value */
        if (EnumeratedType.class.isAssignableFrom(attClass)) {
		// The value need not be an EnumeratedType yet: EnumeratedDisplayValue converts it from its
		// string form at display time.
		out = new EnumeratedDisplayValue(value, attClass, locale);

        /* create date display value */
        } else if (Date.class.isAssignableFrom(attClass) && (value instanceof Date)) {
            // for now, pass the object as-is to DateDisplayValue. 
            // getDisplay will perform the timezone adjustment
                out = new DateDisplayValue((Date) value, locale);

        /* create localizable message display value */
        } else if (LocalizableMessage.class.isAssignableFrom(attClass)) {
            out = new LocalizableDisplayValue(value, locale);

            /* create boolean display value */
        } else if (Boolean.class.equals(attClass) || boolean.class.equals(attClass)) {
              // This covers both Boolean and primitive boolean. Numbers and strings are turned
              // into a Boolean by the wrapper.
              out = new BooleanDisplayValue(value, locale);

        /* create default display wrapper */
        } else {
            // These types are returned unwrapped, so the caller gets the raw value rather than a
            // ReportDisplayValue.
            if (attClass == Class.class
                    || attClass == String.class
                    || attClass == Boolean.class
                    || attClass == Character.class
                    || (attClass != null && Number.class.isAssignableFrom(attClass))
                    || value instanceof String) {

                // we don't need to wrap values of these types
                out = value;
            } else {
                // IdentityFactory.getDisplayIdentity may throw a
                // NullPointerException for the value; fall back to the
                // display identity of an empty string.
                DisplayIdentity displayIdentity = null;
                try {
                    displayIdentity = IdentityFactory.getDisplayIdentity(value);
                } catch (NullPointerException e ) {
                    displayIdentity = IdentityFactory.getDisplayIdentity("");
                }
                out = new DisplayValue(value, displayIdentity, locale);
            }
        }

        return(out);
    }


    /* Reads the current externalization format; when called in inverted
       mode the super class state is not read again. */

    private boolean readVersion_7129671391004430826L(ObjectInput input, long serialVersionID, boolean inverted)
	throws IOException, ClassNotFoundException
    {
	if ( !inverted ) {
	    super.readExternal(input);
	}
	return true;
    }

    /**
    *
    * Display value wrapper class for wrapping default values returned.
    * Contains a <code>DisplayIdentity</code> and <code>Locale</code>
    *
    **/
    public static class DisplayValue extends  ReportDisplayValue
        implements Serializable {

        private Object value;
        private DisplayIdentity displayIdentity;
        private Locale locale;

        public DisplayValue() {
        }

        /**
         * A null locale is replaced by the context locale at construction, so a later change to
         * the context does not affect the display.
         */
        public DisplayValue(Object value, DisplayIdentity identity, Locale locale) {
            this.value = value;
            this.displayIdentity = identity;
            
            if (locale == null) {
                WTContext context = WTContext.getContext();
                this.locale = context.getLocale();
            } else {
                this.locale = locale;
            }
        }

        public Object getValue() {
            return value;
        }

        /**
         * This needs a non-null display identity. newDisplay always supplies one, falling back to
         * the identity of an empty string.
         */
        public String getDisplay() {
            return displayIdentity.getDisplayIdentifier().getLocalizedMessage(locale);
        }
    }

    /**
    *
    * Display value wrapper class for wrapping enumerated values returned.
    * Contains a <code>value</code> and <code>locale</code>
    *
    **/
    public static class EnumeratedDisplayValue extends  ReportDisplayValue
        implements Serializable {

		/**
		 * <code>value</code> can be (in order of preference)
		 *      EnumeratedType
		 *      String (that can be converted to an EnumeratedType)
		 *      something else (which is converted to a String)
		 */
        private Object value;

		/**
		 * <code>enumeratedType</code> is the type of the enumerated type
		 */
		private Class enumeratedType;

        /**
		 * <code>locale</code> is the locale of the desired display
		 */
		private Locale locale;

        public EnumeratedDisplayValue() {
        }

        /**
         * The locale is kept as given, even when null. getDisplay then uses the type's own default
         * display.
         */
        public EnumeratedDisplayValue(Object value, Class enumType, Locale locale) {
            this.value = value;
			this.enumeratedType = enumType;
            this.locale = locale;
        }

        public Object getValue() {
            return value;
        }

        /**
		 * <code>getDisplay</code> returns a string which represents the Display
		 * of the wrapped <code>value</code>
		 */
		public String getDisplay() {

			String display;
			try {
				EnumeratedType type;
				if (value instanceof EnumeratedType) {
					type = (EnumeratedType) value;
				} else {
					// The value must not be null here. newDisplay never wraps null values.
					String className = enumeratedType.getName();
					String valueString = value.toString();
					type = EnumeratedTypeUtil.toEnumeratedType(className, valueString);
				}

				if (locale == null) {
					display = type.getDisplay();
				} else {
					display = type.getDisplay(locale);
				}

			} catch (WTInvalidParameterException e) {
				// A string that does not name a value of the enumerated type is shown as it is.
				display = value.toString();
			}

			return display;
        }
    }

    /**
    *
    * Display value wrapper class for wrapping date values returned.
    * Contains a date and locale
    *
    **/
    public static class DateDisplayValue extends ReportDisplayValue
        implements Serializable {

        private Date value;
        private Locale locale;
        /*
         * server property determining whether to use timezone preference
         */
        private static final boolean USE_TIMEZONE_PREFERENCE;
        private static final boolean DISPLAY_DATE_ONLY_FOR_MIDNIGHT;
        static {
            // The properties are read once, when the class loads. They default to using the
            // timezone preference and to always showing the time. A failure makes the class
            // unusable: the first use gets ExceptionInInitializerError and later uses get
            // NoClassDefFoundError.
            try {
                WTProperties props = WTProperties.getServerProperties();
                USE_TIMEZONE_PREFERENCE = props.getProperty("wt.query.report.useTimezonePreference", true);
                DISPLAY_DATE_ONLY_FOR_MIDNIGHT = props.getProperty("wt.query.report.displayDateOnlyForMidnight", false);
            } catch (Throwable e) {
                LOGGER.error("Error initializing " + DateDisplayValue.class.getName());
                throw new ExceptionInInitializerError(e);
            }
        }
        /**
         * 1000*60*60*24 = 86,400,000 ms. A remainder of zero means exactly midnight UTC:
         * 86,400,000 gives 0 and shows the date only, while 86,400,001 gives 1 and keeps the time.
         */
        private static long MILLIS_PER_DAY = 1000 * 60 * 60 * 24;

        public DateDisplayValue() {
        }

		/**
		 * <code>DateDisplayValue</code> is the constructor with <code>value</code>
		 * and <code>locale</code>.  <code>value</code> needs to be a <code>Date</code>.
		 **/
		public DateDisplayValue(Date value, Locale locale) {
            // The value may be null. The midnight check in getDisplay tests for null before
            // calling getTime.
            this.value = value;

            if (locale == null) {
                WTContext context = WTContext.getContext();
                this.locale = context.getLocale();
            } else {
                this.locale = locale;
            }
        }

        public Object getValue() {
            return value;
        }

		/**
		* <code>getDisplay</code> returns a string which represents the Display
		* of the wrapped <code>value</code>
		*/
        public String getDisplay() {
            // date format including the time part
            int displayFormat = 3;

            /**
             * {@link WTProperties} determines whether to display just dates without
             * a time component.
             */
            if (DISPLAY_DATE_ONLY_FOR_MIDNIGHT
                    && value != null
                    && value.getTime() % MILLIS_PER_DAY == 0) {
                // date only format
                displayFormat = 26;
            }
			// The user's time zone preference applies only inside the method server. Elsewhere the
			// format call is given no explicit zone.
			if ( USE_TIMEZONE_PREFERENCE && RemoteMethodServer.ServerFlag){
			    LOGGER.trace("Using user Local Time Zone preference");
			    TimeZone tz = null;
			    try {
			        tz = TimeZoneHelper.getTimeZone();
			    } catch (WTException e) {
			        LOGGER.warn("WTException calling wt.org.TimeZoneHelper.getTimeZone()"+e);
			        // If the preference cannot be read, the context time zone is used so
			        // formatting still succeeds.
			        tz = WTContext.getContext().getTimeZone();
			    }
    		    if (LOGGER.isDebugEnabled())
    		    	LOGGER.info("getDisplay(): value=" + value + " locale=" + locale + " timeZone=" + tz.getDisplayName());
    			return WTStandardDateFormat.format(value, displayFormat, locale, tz );
			} else {
		        if (LOGGER.isDebugEnabled())
		            LOGGER.info("getDisplay(): value=" + value + " locale=" + locale);
				return WTStandardDateFormat.format(value, displayFormat, locale);
			}
        }
    }

    /**
    *
    * Display value wrapper class for wrapping localizable values returned.
    * Contains a value and locale. Used to wrap objects that implement
    * <code>LocalizableMessage</code>
    *
    **/
    public static class LocalizableDisplayValue extends  ReportDisplayValue
        implements Serializable {

        private LocalizableMessage value;
        private Locale locale;

        public LocalizableDisplayValue() {
        }

		/**
		 * <code>LocalizableDisplayValue</code> is the constructor with
		 * <code>value</code> and <code>locale</code>.  <code>value</code>
		 * needs to be a <code>LocalizableMessage</code>.
		 **/
        public LocalizableDisplayValue(Object value, Locale locale) {
            // The value must implement LocalizableMessage, otherwise this cast throws
            // ClassCastException.
            this.value = (LocalizableMessage) value;

            if (locale == null) {
                WTContext context = WTContext.getContext();
                this.locale = context.getLocale();
            } else {
                this.locale = locale;
            }
        }

        public Object getValue() {
            return value;
        }

		/**
		 * <code>getDisplay</code> returns a string which represents the Display
		 * of the wrapped <code>value</code>
		 */
        public String getDisplay() {
            return value.getLocalizedMessage(locale);
        }
    }

     /**
     *
     * Display value wrapper class for wrapping boolean values returned.
     * Contains a value and locale.
     *
     **/
     public static class BooleanDisplayValue extends  ReportDisplayValue
         implements Serializable {

         /**
          * The value stays null when null is passed in, and getDisplay then returns an empty
          * string.
          */
         private Boolean value = null;
         private Locale locale;

         public BooleanDisplayValue() {
         }

        /**
         * <code>BooleanDisplayValue</code> is the constructor with
         * <code>value</code> and <code>locale</code>.  <code>value</code>
         * should be either Boolean, Number (or anything that is convertible
         * to int), or any other object (which is converted to String, and then to int)
         **/
        public BooleanDisplayValue(Object value, Locale locale) {
            // Conversion examples: Integer 2 gives true and 0 gives false. Double 0.5 gives false,
            // since intValue is 0. The string "1" gives true. "TRUE" gives true, because
            // Boolean.valueOf ignores case, while "yes" gives false.
            if (value != null) {
                if (value instanceof Boolean) {
                    this.value = (Boolean)value;
                } else
                if (value instanceof Number) {
                    this.value = new Boolean(((Number)value).intValue() != 0);
                } else {
                    String valueString = value.toString();
                    try {
                        int intValue = Integer.parseInt(valueString);
                        this.value = new Boolean(intValue != 0);

                     } catch (NumberFormatException e) {
                        this.value = Boolean.valueOf( valueString );
                     }
                }
            }
            if (locale == null) {
                WTContext context = WTContext.getContext();
                this.locale = context.getLocale();
            } else {
                this.locale = locale;
            }
        }

        public Object getValue() {
            return value;
        }

		/**
		 * <code>getDisplay</code> returns a string which represents the Display
		 * of the wrapped <code>value</code>
		 */
         public String getDisplay() {
             String display;

             if (value == null) {
                 display = "";
             } else {
                 // The key is chosen from the boolean and looked up in RESOURCE for the wrapper's
                 // locale.
                 String key = value.booleanValue() ? "201" : "202";

                 display = WTMessage.getLocalizedMessage(RESOURCE, key, null, locale);
             }

             return display;
         }
     }
}
