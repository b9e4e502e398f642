/*
 * Builds the key/value table of a code-defined bundle once, in the constructor. The table comes
 * from the subclass's declared String constants and their RBEntry and RBCategory annotations,
 * after the class name, methods and fields are checked against fixed rules. The static initializer
 * parses overrides from resourceCustomize once into a map keyed by class name. The constructor
 * looks up the exact subclass name in that map, replaces matching defaults and appends keys no
 * field defines. The finished array is kept in contents and served through getContents.
 */
package wt.util.resource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.log4j.LogR;

/**
 * Base class for resource bundles defined as Java code.  Each key is a public static final
 * String field carrying an RBEntry annotation with its default value and, optionally, an
 * RBCategory annotation whose value can be read back through getCategory.
 *
 * Values may be overridden, and keys added, through resourceCustomize.
 */
public abstract class WTListResourceBundle extends ListResourceBundle 
{
    private static final Logger logger = LogR.getLogger(WTListResourceBundle.class.getName());
    static {
        // Falls back to INFO when no level is configured, so the constructor's override messages
        // get logged.
        if (logger.getLevel() == null){
            logger.setLevel(Level.INFO);
        }
    }

    /**
     * Overrides read from resourceCustomize, whose keys have the form
     * <className>/<key>.
     * 
     * This map contains className -> key -> value
     */
    private static final Map<String, Map<String, String>> overrides = new HashMap<String, Map<String, String>>();
    static {
        //  resourceCustomize must be loadable, otherwise class initialization fails.
        ListResourceBundle custom;
        try {

            custom  = (ListResourceBundle) Class.forName("wt.util.resource.resourceCustomize").newInstance();
        } catch (Exception e) {

            throw new ExceptionInInitializerError(e);
        }

        //  Splits each key into class name and key.
        Pattern children = Pattern.compile("([^/]*)/(.*)");

        Enumeration etemp = custom.getKeys();

        while (etemp.hasMoreElements()) { 
            //  result:
            //  <fully qualified class name>/<key value>=<Overridden Value>
            String klass = (String) etemp.nextElement();

            //  See if it matches thus we know if considered valid.
            Matcher matcher = children.matcher(klass);
            // Keys without any slash are reported and skipped.
            if (!matcher.matches()) {
                System.err.println ("WARNING!!! \"" + klass + "\" in " + "wt.util.resource.resourceCustomize"  
                        + " is INVALID.  Use <fully qualified class>.<key>.value.");
                continue;
            }

            String className = matcher.group(1);
            String key = matcher.group(2);

            // Overrides are grouped by exact class name, so a class ending in "_la_IT" gets only
            // its own entries, not those of the default-locale class.
            if (!overrides.containsKey(className)) {
                overrides.put(className, new HashMap<String, String>());
            }

            overrides.get(className).put(key, custom.getString(klass));
        }
    }

    /**
     * Suffix used by getCategoryKey, so category entries get keys such as "X.category".
     */
    private static final String CATEGORY = "category";

    /**
     * Matches names ending in an underscore plus two word characters, optionally followed by an
     * underscore plus four. "fooRB_de" and "fooRB_de_DE" therefore count as locale variants and
     * skip the naming checks, while "fooRB" does not.
     */
    private static final Pattern nonDefaultLocaleNamePattern = Pattern.compile(".*_\\w\\w(_\\w\\w\\w\\w)?$");

    public WTListResourceBundle() {
        final String name = getClass().getName();
        
        if (!nonDefaultLocaleNamePattern.matcher(name).matches()) {
            //  Default-locale bundles need @RBUUID and a name ending in Resource, RB or Messages (or @RBNameException).
            if (!getClass().isAnnotationPresent(RBUUID.class)) {
                throw new RuntimeException("\"" + name + "\" is invalid, must assign @RBUUID!");
            }

            if (!name.matches(".*(Resource|RB|Messages)$")
                    && !getClass().isAnnotationPresent(RBNameException.class)) {
                throw new RuntimeException("\"" + name + "\" is invalid, must end with \"Resource\" or \"RB\" or have @RBNameException!");
            }
        }

        // The subclass may declare no methods of its own; only its fields are read.
        if (getClass().getDeclaredMethods().length > 0) {
            throw new RuntimeException(getClass().getName() + " must not have any declared methods!");
        }

        // Pseudo substitution applies only when pseudo-localization is installed and the class
        // name ends in "_ja".
        final boolean pseudo = wt.util.resource.ResourceBundleUtil.PSEUDO_INSTALLED && name.matches(".*_ja$");
        final Field[] fields = getClass().getDeclaredFields();
        final List temp = new ArrayList(fields.length);
        final Set<String> keys = new HashSet<String>();
        final Map<String, String> customMap = getOverrides(getClass().getName());

        for (Field f : fields) {
            final RBEntry entry = f.getAnnotation(RBEntry.class);
            if (entry == null)
                throw new RuntimeException(f.getName() + " must have an RBEntry annotation!");

            // 25 == public | static | final
            if (f.getModifiers() != 25)
                throw new RuntimeException(f.getName() + " must be public, static and final!"); 

            if (!f.getType().equals(String.class))
                throw new RuntimeException(f.getName() + " must be of type String!");

            final String fieldName;
            try {
                // The field's value, not its name, becomes the key. A field that cannot be read is
                // skipped without error.
                fieldName = (String) f.get(null);
            } catch (IllegalArgumentException | IllegalAccessException e) {
                continue;
            }

            // Two fields that hold the same string make construction fail.
            if (!keys.add(fieldName))
                throw new RuntimeException("Duplicate key \"" + fieldName + "\"");

            // An override takes precedence over the annotation default and is never
            // pseudo-substituted.
            final String value = customMap.containsKey(fieldName) ? customMap.get(fieldName) : (pseudo ? ResourceBundleUtil.PSEUDO_MODE.substitute(entry.value()) : entry.value());

            temp.add(new Object[]{ 
                    fieldName,
                    value 
            });
             
            if (customMap.containsKey(fieldName) && logger.isEnabledFor(Level.INFO)) {
                logger.info(getClass().getName() + "." + fieldName + " overridden as \"" + customMap.get(fieldName) + "\".");
            }
    
            // A category is stored as an extra entry under key + ".category", which getCategory
            // reads back.
            if (f.isAnnotationPresent(RBCategory.class)) {
                temp.add(new Object[]{ 
                                         getCategoryKey(fieldName), 
                                         f.getAnnotation(RBCategory.class).value() });
            }
        }

        // Override keys that match no field are added as new entries and logged as warnings.
        for (Map.Entry<String, String> custom : customMap.entrySet()) {
            final String key = custom.getKey();
            if (!keys.contains(key)) {
                temp.add(new Object[]{ 
                        key,
                        custom.getValue() 
                });
                
                if (logger.isEnabledFor(Level.WARN)) {
                    logger.warn(getClass().getName() + "." + key + " added as key does not exist to override.");
                }
            }
        }

        // contents is assigned only here, and getContents returns this same array.
        contents = (Object[][]) temp.toArray(new Object[0][0]);
  }
    
  final Object[][] contents;
    
  @Override
  public Object[][] getContents() {
      return contents;
  }
    
  public byte getCategory(String key) {
    // getObject also searches parents and throws MissingResourceException when no category entry
    // exists. The stored value must be a MessageCategory or the cast fails.
    return ((MessageCategory)getObject(getCategoryKey(key))).getByte();
  }

  private String getCategoryKey(String key) {
    return new StringBuilder().append(key).append(".").append(CATEGORY).toString();
  }

  private Map<String, String> getOverrides(String className) {
      if (overrides.containsKey(className)) {
          return overrides.get(className);
      }

      // Classes with no overrides get an empty map, so the constructor needs no null checks.
      return Collections.emptyMap();
  }
}
