/*
 * Holds a localizable message as a resource bundle name, a key and optional inserts, and turns it
 * into text only when asked. Static getLocalizedMessage looks up the pattern for a locale, copies
 * the inserts and runs them through preProcessArgs. It then formats them either through the lazily
 * built cache or directly, with preFormatMessage and postFormatMessage keeping apostrophes away
 * from MessageFormat. Externalization writes a version long, then the key, the bundle and the
 * inserts in that order; readExternal reads the long and picks the reader for the current or older
 * layout. For database outputs the inserts are first converted to storable forms, and that
 * converted array is kept until setLocalizedMessage replaces the content.
 */
package wt.util;

import com.ptc.windchill.annotations.FrozenSerializable;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PushbackInputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.text.ChoiceFormat;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.meta.EnumeratedType;

/**
 * A localizable message identified by a resource bundle, a message key and optional text inserts.
 */

public class WTMessage implements LocalizableMessage, Evolvable, Serializable, Comparable {

    
    private final static transient Logger logger = LogR.getLogger(WTMessage.class.getName());
    
    private final static transient String RESOURCE = "wt.util.utilResource";
    private final static transient String CLASSNAME = WTMessage.class.getName();

    /** 
     *  Memory cache of formatted messages, keyed by pattern and preprocessed inserts.
     *  It is created lazily by getCache() with the size given by wt.message.cache.size.
     */

    private static Cache cache;
    /**
     * Number of cached-path lookups between cache summaries printed to standard output; zero or
     * less turns printing off. It is set from wt.message.cache.summaryInterval when the cache is
     * first built.
     */
    private static Integer cacheSummaryInterval = 0;
    /**
     * Incremented on every lookup through the cache, found or not; the summary prints whenever it
     * reaches a multiple of the interval, e.g. at 100 and 200 with an interval of 100.
     */
    private static int cacheHits = 0;
    

    /**
     * <p>Models a key for the message cache.
     *
     */
    static class CacheKey {

        /**
         * The pattern exactly as the bundle returned it, before any apostrophe substitution.
         */
        private final String pattern;
        /**
         * The preprocessed copy of the inserts, so LocalizableMessage inserts are already
         * localized strings here.
         */
        private final Object[] inserts;

        CacheKey(final String pattern, final Object[] inserts) {
            this.pattern = pattern;
            this.inserts = inserts;
        }

        /**
         * Consistent with equals, which requires the same pattern instance, so the inserts can be
         * left out of the hash.
         */
        public int hashCode() {
            // patterns are compared by identity, so the identity hash is sufficient.
            return System.identityHashCode(pattern);

        }


        /**
         * Patterns must be the same instance; the inserts must then be both null, or arrays of
         * equal length whose elements are pairwise equal with null matching only null. E.g. {"a",
         * 1} equals {"a", 1}, but a null array never equals an empty one.
         */
        public boolean equals(Object object) {
            if (object == this) {
                return true;
            }
            if (object instanceof CacheKey) {
                CacheKey other = (CacheKey) object;
                // deep compare.
                if (this.pattern == other.pattern) {

                    if (this.inserts == null && other.inserts == null) {
                        return true;
                    } else if (this.inserts == null || other.inserts == null) {
                        return false;
                    }

                    final int length = this.inserts.length;
                    if (length == other.inserts.length) {

                        for (int i = length - 1 ; i >= 0 ; i--) {

                            Object tmp = this.inserts[i];

                            if (tmp != null) {
                                if (!tmp.equals(other.inserts[i])) {
                                    return false;
                                }
                            } else if (other.inserts[i] != null) {
                                return false;
                            }
                        }

                        return true;

                    } else {
                        return false;
                    }

                } else {
                    return false;
                }
            } else {
                return false;
            }

        }



    }

    /**
     *	Constant for the Character that will be used as a temporary substitution for single quote/apostrophe.
     *    The Character is the Unicode noncharacter U+FFFF, which should never be present in resource bundles.
    **/
    private static final char SUBSTITUTION_CHAR = 0xffff;

    private String resourceBundle;
    private String messageKey;
    private Object[] textInserts;
    /** modified textInserts preserving original inserts to getLocalized messages **/
    private transient Object[] modifiedTextInserts;

    /**
     * When true, inserts that cannot be read during deserialization become an empty array instead
     * of failing the read.
     */
    private static final boolean IGNORE_INCOMPATIBLE_INSERTS;
    static {
        // Starts false, so a missing property keeps strict reading.
        boolean ignoreIncompatibleInserts = false;
        try {
            ignoreIncompatibleInserts  = WTProperties.getLocalProperties()
            .getProperty("wt.util.WTMessage.IGNORE_INCOMPATIBLE_INSERTS"
                                      ,ignoreIncompatibleInserts);
        } catch(Throwable t) {
            logger.error(t.getMessage());
            throw new ExceptionInInitializerError(t);
        } finally {
            // Assigned in finally so the final field is set on every path, including the one that
            // rethrows as ExceptionInInitializerError.
            IGNORE_INCOMPATIBLE_INSERTS = ignoreIncompatibleInserts;
            if (IGNORE_INCOMPATIBLE_INSERTS) {
                logger.warn("Configured to ignore incompatible textInserts.");
            }
        }
    }

    final static long serialVersionUID = 1L;

    /**
     * Version long that marks the older stream layout; readOldVersion reads the same three fields
     * after it.
     */
    protected final static long OLD_FORMAT_VERSION_UID = -5121064115453067903L;

    /**
     * Maps each wrapper class to its primitive; only the keys are consulted, through
     * isPrimitiveWrapper, and void.class maps to itself.
     */
    private static final Map<Class<?>,Class<?>> wrapperPrimitiveMap;
    static {
       wrapperPrimitiveMap = new HashMap<Class<?>,Class<?>>();
       wrapperPrimitiveMap.put(Boolean.class,  boolean.class);
       wrapperPrimitiveMap.put(Byte.class,     byte.class);
       wrapperPrimitiveMap.put(Character.class,char.class);
       wrapperPrimitiveMap.put(Short.class,    short.class);
       wrapperPrimitiveMap.put(Integer.class,  int.class);
       wrapperPrimitiveMap.put(Long.class,     long.class);
       wrapperPrimitiveMap.put(Double.class,   double.class);
       wrapperPrimitiveMap.put(Float.class,    float.class);
       wrapperPrimitiveMap.put(void.class,     void.class);
    }

    /**
     * Create a WTMessage with associated WTMessage information.
     * @param resourceBundle The fully qualified name of the ResourceBundle.
     * @param messageKey The key within the ResourceBundle identifying the message.
     * @param textInserts The object array identifying possible message insert data.
     **/


    public WTMessage(String resourceBundle, String messageKey, Object[] textInserts) {
        // Only references are stored; the text is produced each time it is requested, in the
        // locale current at that call.
        setLocalizedMessage(resourceBundle, messageKey, textInserts);
    }

    /**
     * Create a WTMessage[] with associated WTMessage information.
     * Translate Object[] elements which appear to be Object[]s of the same
     * length(those "array parameters") in loop fashion.
     * For example:
     * <tt>Object[] args= {new Object[]{a,b},c,new Object[]{x,y}}</tt> yields: <br>
     * <tt>[0]: Object[] { a, c, x }</tt> <br>
     * <tt>[1]: Object[] { b, c, y }</tt> <br>
     * If the array parameters are not all of the same length, then
     *   an exception will be thrown.
     * @return WTMessage array.
     **/
    public static WTMessage[] getMessages(String resourceBundle, String messageKey, Object[] textInserts) {
  	// Length is taken from the first array insert with a non-zero length; if it stays zero, one
  	// message is built from the inserts as given.
  	int length = 0;
  	WTMessage[] messages;
  	if(textInserts != null) {
  		for(int i = 0; i < textInserts.length; i++) {
  			if(textInserts[i] instanceof Object[]) {
  				if(length == 0 ) {
  					length = ((Object[])textInserts[i]).length;
  				} else {
  					if(length != ((Object[])textInserts[i]).length) {
  						// E.g. array inserts of lengths 2 and 3 throw
  						// ArrayIndexOutOfBoundsException(2), the smaller length.
  						throw new ArrayIndexOutOfBoundsException(Math.min(length,((Object[])textInserts[i]).length));
  					}
  				}
  			}
  		}
  	}

  	if(length == 0) {
  		messages = new WTMessage[1];
  		messages[0] = new WTMessage(resourceBundle, messageKey, textInserts);
  	} else {
  		messages = new WTMessage[length];
  		for(int i = 0; i < messages.length; i++) {
  			// Each message gets a fresh array holding element i of every array insert, while
  			// scalar inserts are shared by reference.
  			Object[] obj = new Object[textInserts.length];
  			for(int j = 0; j < textInserts.length; j++) {
  				obj[j] = (textInserts[j] instanceof Object[])?
  				((Object[])textInserts[j])[i] : textInserts[j];
  			}
  			messages[i] = new WTMessage(resourceBundle, messageKey, obj);
  		}
  	}
  	return messages;
    }


    /**
     * Leaves every field null until readExternal or setLocalizedMessage fills it; localizing in
     * that state returns an empty string because the bundle is null.
     */
    public WTMessage() {

    }
    
    /**
     * Uses the locale WTContext holds at call time, so the same message can render differently
     * later.
     */
    public String getLocalizedMessage()  {
      return getLocalizedMessage(resourceBundle, messageKey, textInserts);
    }

    @Override
    public String getLocalizedMessage(Locale locale) {
      return getLocalizedMessage(resourceBundle, messageKey, textInserts, locale);
    }

   /**
    * Get the localized message.<br>
    * <b>Supported API: </b>true  <br>
    * @param resourceBundle the fully qualified ResourceBundle filename (.class not intended to be included)
    * @param messageKey the according key of the meesage.
    **/
    public static String getLocalizedMessage(String resourceBundle, String messageKey)  {
        return getLocalizedMessage(resourceBundle, messageKey, null, null);
    }

    /**
     * Get the localized message.<br>
     * <b>Supported API: </b>true <br>
     * @param resourceBundle the fully qualified ResourceBundle filename (.class not intended to be included)
     * @param messageKey the according key of the meesage.
     * @param textInserts an array of objects that can provide insert data to the message.
     **/
    public static String getLocalizedMessage(String resourceBundle, String messageKey, Object[] textInserts) {
        return getLocalizedMessage(resourceBundle, messageKey, textInserts, null);
    }


    /**
     * Applies the same apostrophe handling to a caller-supplied pattern, but the inserts are
     * passed to MessageFormat without preProcessArgs; with null inserts the pattern comes back
     * unchanged, so escapes such as '' stay as written.
     */
    public static String formatLocalizedMessage(String pattern, Object[] textInserts) {
        if (textInserts!=null)
            return postFormatMessage(MessageFormat.format( preFormatMessage(pattern), textInserts));
        else
            return pattern;
    }
        

    /**
     * The bundle and key lookups sit outside the try, so a missing bundle or key propagates as
     * MissingResourceException, while a failure during formatting returns the pattern instead. A
     * null bundle yields an empty string.
     */
    public static String getLocalizedMessage(String resourceBundle, String messageKey, Object[] textInserts, Locale locale) {


        if (resourceBundle != null) {
            if (locale == null) {
                locale = WTContext.getContext().getLocale();
            }
            ResourceBundle resource = ResourceBundle.getBundle(resourceBundle, locale);
            String pattern = resource.getString(messageKey);
            String result = "";
            try {
                Object[] inserts = null;
                /* preprocess text inserts */
                if (textInserts!=null) {
                    int nInserts = textInserts.length;
                    inserts = new Object[nInserts];
                    // Copying stops preProcessArgs from overwriting the caller's array or the
                    // stored textInserts.
                    System.arraycopy(textInserts, 0, inserts, 0, nInserts);
                    preProcessArgs(inserts, locale);
               }

                // Use the message cache when one is configured.
                Cache lcache = getCache();
                if( lcache != null ) {
                    // A hit needs the bundle to return the same String instance for the key, since
                    // CacheKey compares patterns by identity.
                    CacheKey key = new CacheKey(pattern, inserts);
                    // Null means nothing is stored yet; the text is then formatted and stored
                    // under the same key.
                    result = (String) lcache.get( key );
                    if( result == null ) {
						// Patterns with no apostrophe skip the substitution round trip.
						if (pattern.indexOf(SINGLEQUOTE)>=0){
							pattern = preFormatMessage(pattern);
							result = postFormatMessage(MessageFormat.format( pattern, inserts ));
						} else  result = MessageFormat.format( pattern, inserts );
                        lcache.put( key, result );
                    }
                    if( cacheSummaryInterval.intValue() > 0 ) {
                        if( ++cacheHits % cacheSummaryInterval.intValue() == 0 ) {
                            System.out.println( "WTMessage " + cache );
                        }
                    }
                } else {
                    // no cache; format directly.
					if (pattern.indexOf(SINGLEQUOTE)>=0){
						pattern = preFormatMessage(pattern);
						result = postFormatMessage(MessageFormat.format( pattern, inserts ));
					} else  result = MessageFormat.format( pattern, inserts );


                }
                return result;
            } catch (LinkageError le) {

            } catch (VirtualMachineError vme) {

            } catch (Exception e) {

            }
            // Reached only when formatting threw, so the caller still gets text, with placeholders
            // such as {0} unfilled.
            return pattern;
        } else return "";
    }



	private static final char SINGLEQUOTE = '\'';
	private static final char LEFTCURLY = '{';
	private static final char RIGHTCURLY = '}';
	private static final char SUBQUOTE = SUBSTITUTION_CHAR;
	/**
	 * Replaces each apostrophe with SUBQUOTE so that MessageFormat treats it as plain text instead
	 * of starting a quoted run, except in the three-character sequences '{' and '}', which are
	 * kept so they still yield literal braces. Example: "Can't open {0}" becomes "Can<U+FFFF>t
	 * open {0}", formats to "Can<U+FFFF>t open x", and postFormatMessage restores "Can't open x";
	 * formatted directly, MessageFormat would drop the apostrophe and leave {0} unfilled.
	 */
	private static String preFormatMessage(String message) {
		if (message==null || message.indexOf(SINGLEQUOTE)<0) return message;
		StringBuilder formerpart = new StringBuilder(64);
		int textLength = message.length();
		int posNow =0;
		int posQuote=0;
		char nextChar;
		while (posNow < textLength) {
			posQuote = message.indexOf(SINGLEQUOTE, posNow);
			// Copies the plain text that comes before the next quote.
			if (posQuote > posNow) {
				formerpart.append(message.substring(posNow, posQuote));
				posNow = posQuote;
			}
			if (posQuote < 0) {
				formerpart.append(message.substring(posNow));
				posNow = textLength;
			} else {
				// A quote among the last two characters cannot begin a three-character brace
				// sequence, so it is substituted; for "ab'" (length 3), posQuote 2 exceeds 0.
				if (posQuote>textLength-3) {
					formerpart.append(SUBQUOTE);
					posNow = posQuote + 1;
					continue;
				}
				nextChar = message.charAt(posQuote + 1);
				// Example "'{'": posQuote is 0, the next char is '{' and charAt(2) is a quote, so
				// all three are copied and scanning resumes at 3.
				if ((nextChar == LEFTCURLY || nextChar == RIGHTCURLY) &&
					message.charAt(posQuote + 2) == SINGLEQUOTE) {
						formerpart.append(SINGLEQUOTE);
						formerpart.append(nextChar);
						formerpart.append(SINGLEQUOTE);
						posNow = posQuote + 3;
				} else {
					formerpart.append(SUBQUOTE);
					posNow = posQuote + 1;
				}
			}
		}
		return formerpart.toString();
	}
	/**
	 * Every U+FFFF in the formatted text becomes an apostrophe, including any that came from an
	 * insert.
	 */
	private static String postFormatMessage(String message) {
		return message.replace(SUBQUOTE, SINGLEQUOTE);
    }

    /**
     * Bundle and key joined by a slash; a null part appears as "null".
     */
    public String getMessageIdentifier() {
      return resourceBundle + "/" + messageKey;
    }


    /**
     * Localizes LocalizableMessage arguments and converts arguments that MessageFormat
     * cannot format directly to their String values.
     **/

    protected static void preProcessArgs(Object args[], Locale locale) {
        // Non-null LocalizableMessage inserts become their text for the locale, and String,
        // ChoiceFormat, Number and Date are left for MessageFormat to format by locale. Every
        // other insert becomes its toString; nulls stay null and MessageFormat prints them as
        // "null".
        for (int ii = 0; args != null && ii < args.length; ++ii){
            if (args[ii] != null) {
                if  (  args[ii] instanceof LocalizableMessage ) {
                    // resolve the substitution internally.
                    args[ii] = ((LocalizableMessage)args[ii]).getLocalizedMessage(locale);
                    continue;
                } else if (args[ii] instanceof String || args[ii] instanceof ChoiceFormat || args[ii] instanceof Number || args[ii] instanceof Date) {
                    continue;
                }
                args[ii] = args[ii].toString();
            }
        }


    }

    /**
     * Clearing modifiedTextInserts makes the next writeExternal rebuild the converted inserts from
     * the new content.
     */
    protected void setLocalizedMessage(String resourceBundle, String messageKey, Object[] textInserts) {

        this.resourceBundle = resourceBundle;
        this.messageKey = messageKey;
        this.textInserts = textInserts;
        modifiedTextInserts = null;
    }

    /**
     * Localizes with the context locale, so hashCode and equals depend on that locale too.
     */
    public String toString() {
        return getLocalizedMessage();
    }


    /**
     * Built once under double-checked locking; a size of zero or less leaves it null, so every
     * call re-reads the properties and callers format without caching. If the properties cannot be
     * read, the size falls back to 50.
     */
    private static Cache getCache() {
        if (cache == null) {
            int cacheSize;
            try {
                WTProperties properties = WTProperties.getLocalProperties();
                cacheSize = properties.getProperty("wt.message.cache.size", 25);
                cacheSummaryInterval = properties.getProperty("wt.message.cache.summaryInterval", 0);
            } catch (Exception exception) {
                cacheSize = 50;
            }
            if (cacheSize > 0) {
                synchronized (WTMessage.class) {
                    if (cache == null) {
                        cache = new Cache(cacheSize);
                    }
                }
            }
        }
        return cache;
    }

    /**
     * Dispatches on the version long that readExternal read first: the current value has its own
     * reader, and any other value goes to readOldVersion.
     */
    protected boolean readVersion(WTMessage object, ObjectInput in, long suid, boolean isInPlace, boolean is41) throws IOException, ClassNotFoundException {

    	if( suid == EXTERNALIZATION_VERSION_UID ) {
            return readVersion_3798435170914473931L(in, suid, is41);
        } else {
            return readOldVersion( in, suid, isInPlace, is41 );
        }
    }

	public static final long EXTERNALIZATION_VERSION_UID = -3798435170914473931L;

    /**
     * The older layout has the same field order after its own version long. Any other value is
     * taken to mean the stream had no version long, so the eight bytes already read were the start
     * of the key.
     */
    private boolean readOldVersion( ObjectInput in, long suid, boolean isInPlace, boolean is41 ) throws IOException, ClassNotFoundException {
        boolean result = true;
        if (suid == OLD_FORMAT_VERSION_UID) {
				messageKey = (String) in.readObject();
				resourceBundle = (String) in.readObject();
				textInserts = readTextInserts(in);
		} else {

			//assuming a serialVersionUID mismatch: try InPlace.
			Throwable handle = null;
			try {
				// The stream's PushbackInputStream is obtained reflectively; streams without
				// getPushbackInputStream fail with NoSuchMethodException and end in the
				// InvalidClassException below.
				PushbackInputStream pbs = (PushbackInputStream) in.getClass().getMethod("getPushbackInputStream").invoke(in);
				// The long is turned back into the eight big-endian bytes readLong consumed and
				// pushed back, so readObject sees them again.
				pbs.unread(longToByteArray(suid)); // unread the suid
				messageKey = (String) in.readObject();
				resourceBundle = (String) in.readObject();
				textInserts = readTextInserts(in);
			} catch (InvocationTargetException e) {
				handle = ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(e);
			} catch (IllegalAccessException e) {
				handle = ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(e);
			} catch (IOException e) {
				handle = ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(e);
			} catch (NoSuchMethodException e) {
				// Not InPlace stream
				handle = ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(e);
			}
			// Any reflective or IO failure is reported as InvalidClassException naming both
			// versions, with that failure as the cause; ClassNotFoundException from readObject
			// propagates uncaught.
			if( handle != null ) {
    	    	InvalidClassException ice = new InvalidClassException(CLASSNAME,
    	    											      new StringBuilder()
																	.append("Local class not compatible: stream classdesc externalizationVersionUID=").append(suid)
																	.append(" local class externalizationVersionUID=").append(EXTERNALIZATION_VERSION_UID)
																	.toString()
    	    											      );
    	    	ice.initCause(handle);
    	    	throw ice;
			}

        }
        return result;
    }

	/**
	 * DataOutputStream.writeLong writes the high byte first, giving exactly eight bytes; e.g. 1L
	 * becomes seven zero bytes followed by 1.
	 */
	static byte[] longToByteArray(long l) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (DataOutputStream dos = new DataOutputStream(bos) ; ) {
			dos.writeLong(l);
		}
		return bos.toByteArray();
	}

    /**
     * Field order must mirror writeExternal: key, bundle, inserts.
     */
    private boolean readVersion_3798435170914473931L(ObjectInput in, long suid, boolean is41 ) throws IOException, ClassNotFoundException {
        boolean result = true;
		messageKey = (String)in.readObject();
		resourceBundle = (String)in.readObject();
        textInserts = readTextInserts(in);

        return result;
    }


    /**
     * A failure reading or casting the inserts either rethrows or, when
     * IGNORE_INCOMPATIBLE_INSERTS is set, gives an empty array, so formatting leaves markers such
     * as {0} in the text.
     */
    private Object[] readTextInserts(ObjectInput in) throws IOException, ClassNotFoundException {
        Object[] readTextInserts = null;
         try {
            readTextInserts = (Object[])in.readObject();
          } catch (Exception e) {
              if (IGNORE_INCOMPATIBLE_INSERTS) {
                  readTextInserts = new Object[0];
                  logger.error("Incompatible textInserts!  Leaving numbered insert markers in message.");
              } else {
                  logger.error("Incompatible textInserts!");
                  throw e;
              }
          }
        return readTextInserts;
    }

    @SuppressWarnings("deprecation")

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
            // The version long goes first so that readExternal can choose the matching reader.
            out.writeLong(EXTERNALIZATION_VERSION_UID );
			out.writeObject( messageKey );
			out.writeObject( resourceBundle );
        // The field is transient, so this cached array is never serialized as part of the object
        // itself.
        Object[] inserts = modifiedTextInserts;
        if (inserts == null) {
          // The converted inserts for database writes are built once per message and reused on
          // later writes until setLocalizedMessage clears them.
          inserts = makeTextInsertsEvolvable(textInserts,out);
          // Only database outputs keep the converted array; other streams convert on each write
          // and receive a plain copy.
          if (isPDSObjectOutput(out)) {
            modifiedTextInserts = inserts;
          }
        }
			out.writeObject( inserts );
	}

    public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {

        long suid = in.readLong();
        readVersion(this, in, suid, false, false);
	}

        /**
         * Creates a modified version of textInserts that is Evolvable & safe to externalize to the DB
         */
        private Object[] makeTextInsertsEvolvable(Object[] objects, ObjectOutput out) {
          Object[] newcopy = null;
          if (objects != null) {
            // copy into a plain Object[] regardless of the runtime array type
            newcopy= (Object[])Arrays.copyOf(objects, objects.length, Object[].class);
            // Non-database outputs get the copy unchanged.
            if (isPDSObjectOutput(out)) {
              for (int i= 0; i < objects.length; i++) {
                // Nulls and Strings are stored as they are.
                if (objects[i] != null && !(objects[i] instanceof String)) {
                  Class objectClass = objects[i].getClass();
                  if (isPrimitiveWrapper(objectClass)) { // do not convert wrapper types of primitives
                    continue;
                  }
                  if (objects[i] instanceof EnumeratedType) {
                    if (logger.isDebugEnabled()) {
                      logger.debug("Converting EnumeratedType "+objectClass.getName()+"("+ objects[i]+") to EvolvableEnumTypeWrapper, to store in DB.");
                    }
                    newcopy[i] = new EvolvableEnumTypeWrapper((EnumeratedType) objects[i]);
                  } else if (objects[i] instanceof EvolvableAdaptable) {
                    if (logger.isDebugEnabled()) {
                      logger.debug("Converting EvolvableAdaptable "+objectClass.getName()+"("+ objects[i]+") toEvolvable, to store in DB.");
                    }
                    newcopy[i] = ((EvolvableAdaptable) objects[i]).toEvolvable();
                  } else if (objects[i] instanceof Evolvable
                             || objects[i] instanceof FrozenSerializable
                             ) {
                    // Evolvable and FrozenSerializable inserts are written unchanged.
                    if (logger.isTraceEnabled()) {
                      logger.trace("Not Converting Evolvable "+objectClass.getName()+"("+ objects[i]+"), to store in DB.");
                    }
                  } else { // Not Evolvable (could still Localize)
                    if (objects[i] instanceof LocalizableMessage) {
                      logger.warn("Converting Non-Evolvable "+objectClass.getName()+"("+ objects[i]+") to LocalizedMessage, to store in DB.");
                      // The text is fixed in the locale current at write time, so it is not
                      // localized again when read back.
                      newcopy[i] = ((LocalizableMessage) objects[i]).getLocalizedMessage(WTContext.getContext().getLocale());
                    } else {
                      logger.warn("Converting Non-Evolvable "+objectClass.getName()+"("+ objects[i]+") toString, to store in DB.");
                      // E.g. a Date insert is stored as its toString text and no longer formats by
                      // locale.
                      newcopy[i] = objects[i].toString();
                    }

                  }
                }
              }
            } else if (logger.isTraceEnabled()) {
              logger.trace("No Conversion needed to serialize textInserts, since not storing in DB.");
            }

          }
          return newcopy;
        }

  /**
   * Resolved once; isAssignableFrom against String.class is false for any ObjectOutput, so with
   * the class missing no output counts as a database stream.
   */
  private static Class PDSObjectOutput_class = null;
  private static boolean isPDSObjectOutput(ObjectOutput out) {
    if (PDSObjectOutput_class==null) {
      // looked up by name to avoid a compile-time dependency; String.class marks it as unavailable.
      String PDSObjectOutput_name ="wt.pds.PDSObjectOutput";
      try {
        PDSObjectOutput_class = Class.forName(PDSObjectOutput_name);
      } catch (ClassNotFoundException ex) {
        PDSObjectOutput_class = String.class;
        logger.warn(PDSObjectOutput_name +" not found "+ex);
      }
    }
    // Subclasses of the database output class match as well.
    return PDSObjectOutput_class.isAssignableFrom(out.getClass());
  }


    /**
    * Compare WTMessages lexographically
    **/
    public int compareTo(Object o) {
        // Orders by this message's localized text against the argument's, in the current locale;
        // an argument that is not a WTMessage fails with ClassCastException.
        String t1 = ( ((WTMessage)o).getLocalizedMessage() != null ?
                      ((WTMessage)o).getLocalizedMessage() : "");

        String t2 = ( getLocalizedMessage() != null ?
                      getLocalizedMessage() : "");

        return t2.compareTo( t1 );
    }

  /**
   * True only for the eight wrapper classes and void.class; String and other Number types such as
   * BigDecimal give false.
   */
  public static boolean isPrimitiveWrapper(Class<?> type){
          return wrapperPrimitiveMap.containsKey(type);
     }

  @Override
  public int hashCode() {
    // Hash of the localized text, which keeps it consistent with equals.
    return toString().hashCode();
  }


  @Override
  /**
     * Two WTMessages are considered identical if their 
     * String values (via getLocalizedMessage() ) are the same.
     * 
     * Subclasses should override this to match identity to 
     * their use of inputs to the message format.
     */
  public boolean equals(Object o) {
    if (o == this) {
      return true ;
    } else if (!(o instanceof WTMessage)) {
      return false;
    }
    
    // Messages with different bundles or keys are equal when they render the same text in the
    // current locale, so the result can change when that locale does.
    return toString().equals(((WTMessage)o).toString());
  } 
}
