package wt.preference;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.Serialization;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import wt.fc.WTObject;
import wt.util.LocalizableMessage;
import wt.util.WTContext;
import wt.util.WTMessage;

/**
 * Used as superclass for any preference object.  Sets attributes that are common to all preferences.
 */
@GenAsPersistable(
    superClass = WTObject.class,
    interfaces = { Comparable.class },
    serializable = Serialization.EXTERNALIZABLE_BASIC,
    properties = {
        @GeneratedProperty (
            name = "name",
            type = String.class,
            javaDoc = "Uniquely identifying internal name",
            constraints =
                @PropertyConstraints(upperLimit = 450, required = true),
            columnProperties = 
                @ColumnProperties(unique = true)
        ),
        @GeneratedProperty(
            name = "displayName",
            type = String.class,
            javaDoc = "This is the localized name of the preference that the user will see in the GUI",
            constraints =
                @PropertyConstraints(required = true)
        ),
        @GeneratedProperty(
            name = "shortDescription",
            type = String.class,
            javaDoc = "This is the localized short description of the preference that the user will see in the GUI"
        )        
    }
)
public abstract class AbstractPreference extends _AbstractPreference {

    static final long serialVersionUID = 1;

	  /**
	   *  Returns localized name for preference.
	   *  @return LocalizableMessage the localized message for this preference name.
	   */
	  public LocalizableMessage getLocalizedName() {
	      // The preference name is passed as message argument 0 so localized text can insert it.
	      return getLocalizableMessage(this.displayName, this.name);
	  }
	    
	  /**
	   *  Returns localized short description for preference
	   *  @return LocalizableMessage the localized message for this preference short description.
	   */  
	  public LocalizableMessage getLocalizedShortDescription() {
	      return getLocalizableMessage(this.shortDescription, this.name);
	  }
	  
	  /**
	   * determines whether this preference matches the given test string.
	   * @param test the test string
	   * @param locale The locale
	   * @return boolean false, if no match
	   */
	  public boolean isMatch(String test, Locale locale) {
	    // Base behaviour matches nothing; subclasses supply real matching.
	    return false;
	  }
	  
	  /**
	   * determines whether this preference matches the given regular expression.
	   * @param pattern the test regular expression
	   * @param locale The locale of interest
	   * @return boolean false, if no match
	   */
	  public boolean isMatch(Pattern pattern, Locale locale) {
	    return false;
	  }  
	
	  
	    /**
	     * Method comparing instances of AbstractPreference and sorting them according to name.
	     */
	    public int compareTo(Object stateObject) throws ClassCastException {
	      // Throws ClassCastException for objects that are not AbstractPreference, and
	      // NullPointerException if either name is null. Ordering follows String order, which is
	      // case-sensitive.
	      return getName().compareTo(((AbstractPreference)stateObject).getName());
	    }	  
	      
      /** The method returns a resource name
      * @param  key_string a key specified by user
      * @return String the localized name accosiated with this key
      */
     public static String resourceName(String key_string) {
	  if (key_string == null) return "";
          // Only the first colon splits the string. For "wt.pkg.res:KEY", this gives "wt.pkg.res";
          // with no colon, it gives "".
          int idx = key_string.indexOf(":");
          return idx >= 0 ? key_string.substring(0, idx) : "";
     }


     /** The method returns a resource key
       * @param  key_string a key specified by user
       * @return String the localized key accosiated with this key
     */
     public static String resourceKey(String key_string) {
	  if (key_string == null) return "";
          int idx = key_string.indexOf(":");
          // Everything after the first colon is the key, so "a:b:c" gives "b:c". Without a colon,
          // the whole string is the key.
          return idx >= 0 ? key_string.substring(idx + 1) : key_string;
     }
     
     
     /** Method returns the localized message for the pref name.
     * @param  key_string The key.
     * @param prefName Preference that will be inserted into the message, if needed.
     * @return LocalizableMessage representing this localizable message
     */
     protected static LocalizableMessage getLocalizableMessage(String key_string, String prefName) 
     {
	  LocalizableMessage message = null;
      String resourceName = AbstractPreference.resourceName(key_string);
      String resourceKey = AbstractPreference.resourceKey(key_string);
      
      // Both halves must be non-empty to go through a resource bundle. A key_string without a
      // colon gives an empty resourceName and takes the literal branch below.
      if (resourceName != null && resourceName.length() > 0 && 
	      resourceKey != null && resourceKey.length() > 0)
       {
    	Object [] args = new Object[1];
    	args[0] = prefName;
       
       try
       {
         // getLocalizedMessage is called right after construction so that a bad bundle or key
         // fails here, inside the try, rather than later when the caller renders the message.
         message = new WTMessage(resourceName, resourceKey, args);
	     ((WTMessage)message).getLocalizedMessage(); // test lookup
       }
       catch (Exception e)
       {
    	   // Fallback when the direct lookup throws: resourceKey is taken as the name of a field
    	   // on the class named resourceName, and that field's String value becomes the real
    	   // message key. The bundle is loaded only to serve as the receiver for Field.get.
    	   try {
		      Locale locale = WTContext.getContext().getLocale();
              ResourceBundle bundle = ResourceBundle.getBundle(resourceName, locale);
      		  Class cl = Class.forName( resourceName );
              Field field = cl.getDeclaredField( resourceKey );
              String mKey = (String) field.get( bundle );
	          message = new WTMessage(resourceName, mKey, args);
    	   } catch(Exception sex ) {
    	   // provide our default.
    	   message = new WTMessage("wt.preference.preferenceResource", "GET_LOCALIZABLE_ERROR", 
                     new Object[] { resourceName, resourceKey } );
    	   }      	  
       } 
      }
      else if (resourceKey != null && resourceKey.length() > 0)
      {
    	  
    	  // With no "bundle:" prefix, the key text is shown as is, whatever the locale. For
    	  // example, "My Pref" yields "My Pref".
    	  message = new LocalizableMessage() {
           		   public String getLocalizedMessage(Locale locale)
           		   {
           			   return resourceKey;
           		   }

	            	public String toString() {
	             		   return getLocalizedMessage(null);
	             		}

         	};
         	
      }
      
	  // Null when key_string is null or empty, or when it ends with a colon and so has an empty
	  // key, for example "wt.pkg.res:".
	  return message;      
     } 
}
