/*
 * Loads localized message bundles stored as serialized objects and caches them by bundle name and
 * locale. Unless wt.L10N.complete is set, each bundle is chained to the bundle of a less specific
 * locale. getSerializedBundle builds the resource path, deserializes it through readExternal,
 * caches the result and then calls setupParent, which calls getSerializedBundle again for shorter
 * locale names. Entries live in one key-to-value map that writeExternal and readExternal stream as
 * a version stamp, a count and key/value pairs. handleGetObject and containsKey fall back to the
 * parent when a key has no value here.
 */
package wt.util.resource;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.Reader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.meta.LocalizedValues;
import wt.util.LocaleUtilities;
import wt.util.LocalizedResource;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTStringUtilities;

public class SerializedResourceBundle extends ResourceBundle 
	implements Externalizable 
{
  private static final String CLASSNAME = SerializedResourceBundle.class.getName();
  private static final Logger logger = LogR.getLogger(CLASSNAME);
  
  public static final String BUNDLE_EXTENSION = "RB.ser";
  static final long serialVersionUID = 1L;
  public static final long EXTERNALIZATION_VERSION_UID = 212031079120363061L;
  protected static final long OLD_FORMAT_VERSION_UID = -4536138527393748060L;

  /**
   * Key-to-value table for this bundle alone. It is filled by readExternal, a constructor or
   * setContents, and read directly by handleGetObject, getKeys, keys and containsKey.
   */
  private Map<String, Object> lookup;

  /**
   * Shared cache keyed by bundle name followed by the locale string, for example "wt.fooRB" plus
   * "de_DE". This class never removes entries from it.
   */
  private static ConcurrentHashMap<String, SerializedResourceBundle> cacheList = new ConcurrentHashMap<String, SerializedResourceBundle>();

  /**
   * Label returned by toString. getSerializedBundle sets it; otherwise it stays empty.
   */
  private String name = "";
  
  /** 
   * Value of the wt.L10N.complete property.  When false, every bundle
   * loaded by getSerializedBundle is chained to the bundles of its
   * less specific locales as parents.
   */
  private static final boolean L10N_COMPLETE;

  static {

    // Defaults to false, so if the properties cannot be read, every loaded bundle is chained to
    // parents.
    boolean complete = false;

    try {
      complete = WTProperties.getLocalProperties().getProperty("wt.L10N.complete", false);
    } catch (IOException e) {
      System.out.println("Exception in SerializedResource Initializer: "+e);
    }

    L10N_COMPLETE = complete;
  }


  /**
   * Write out the map to the ObjectOutput stream.
   */
  @Override
  public void writeExternal(ObjectOutput output) throws IOException {
		// Stream layout, mirrored by readExternal: version stamp, entry count, then each key
		// followed by its value.
		output.writeLong(EXTERNALIZATION_VERSION_UID);

		// A null map is written as a zero count, which readExternal reads back as an empty map
		// rather than null.
		if (lookup == null)
			output.writeInt(0);
		else {
			output.writeInt(lookup.size());

			for (String k : lookup.keySet()) {
				output.writeObject(k);
				output.writeObject(lookup.get(k));
			}
		}
	}

	/**
   * Read out the map (a java hashtable) from the ObjectInput stream.
   */
  @Override
  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    long v = input.readLong();

    // Any stamp other than the current one goes to readOldVersion, which throws
    // InvalidClassException unless the stamp is OLD_FORMAT_VERSION_UID.
    if (v != EXTERNALIZATION_VERSION_UID) {
      readOldVersion(input, v, false, true);
    } else {
      int n = input.readInt();

      // An empty map is kept instead of null, so later lookups on the bundle still have a table to
      // query.
      if (n == 0)
        lookup = new Hashtable<String, Object>();
      else {
        // With n = 30 the capacity is 30*4/3+1 = 41, and 41 * 0.75 = 30.75 is above 30, so the
        // table does not grow while loading.
        boolean pseudo = wt.util.resource.ResourceBundleUtil.PSEUDO_INSTALLED;
        //  Capacity chosen so that n entries stay under the 0.75 load factor.
  		  lookup = new Hashtable<String, Object>(n * 4 / 3 + 1, (float)0.75);

        for (int i=0; i < n; i++) {
          String key = (String) input.readObject();
          Object val = input.readObject();

          // Pseudo-localization touches only keys ending in ".display", and only when its mode is
          // not mixed. Each property of the LocalizedValues is replaced in place with its
          // substituted text before the entry is stored.
          if (pseudo && (wt.util.resource.ResourceBundleUtil.PSEUDO_MODE != wt.util.resource.ResourceBundleUtil.PseudoMode.mixed) && key.endsWith(".display")) {
            LocalizedValues values = (LocalizedValues) val;
            Map props = values.getProperties();

            for (Map.Entry<String, String> kv : ((Set<Map.Entry<String, String>>) props.entrySet())) { 
              props.put(kv.getKey(), wt.util.resource.ResourceBundleUtil.PSEUDO_MODE.substitute(kv.getValue()));
            }
          }
          lookup.put(key, val);
        }
      }
    }
  }

  public SerializedResourceBundle() {
  }

  public SerializedResourceBundle(Map<String, Object> lookup) {
    this.lookup = lookup;
  }

  
  public SerializedResourceBundle(Reader stream) {
  }

  public static ResourceBundle getSerializedBundle(String bundleName) throws MissingResourceException {
    return getSerializedBundle(bundleName, null);
  }

  public static ResourceBundle getSerializedBundle(String bundleName, Locale locale) 
                                                   throws MissingResourceException 
                                                   {
    // A null locale is replaced by the locale of the current WTContext.
    if (locale == null)
      locale = ((WTContext)WTContext.getContext()).getLocale();

    String string = LocaleUtilities.toString(locale);
    SerializedResourceBundle bundle = (SerializedResourceBundle) cacheList.get(bundleName + string);
        
    if (bundle == null) {

      // Dots become slashes and ".RB.ser" is appended, so "wt.fooRB" maps to "wt/fooRB.RB.ser",
      // which is then opened for the requested locale.
      LocalizedResource session = new LocalizedResource(bundleName.replace('.', 	'/') + '.' + BUNDLE_EXTENSION);
 
	    InputStream is = null;
     
	    try {
	      is = session.openResource(locale);
     
	      // When no stream is found, the bundle stays null: null is returned and nothing is
	      // cached, so the next call tries again.
	      if (is != null) {
	        bundle = (SerializedResourceBundle) (new ObjectInputStream(is)).readObject();
	        // The bundle is cached before setupParent runs. A parent lookup that resolves to this
	        // same cache key therefore gets this instance, and setupParent's identity check skips
	        // it.
	        cacheList.put(bundleName + string, bundle);

	        // A locale with an empty language gets the bare bundle name as its label; otherwise
	        // the locale string is appended, for example "wt.fooRB_de_DE".
	        if (!locale.getLanguage().trim().isEmpty()) {
	          bundle.name = bundleName + "_" + string;
	        } else {
	          bundle.name = bundleName;
	        }

          if (!L10N_COMPLETE)
            bundle.setupParent(bundleName, locale.toString());  // chain to the less specific locale bundles
	      }
      } catch (Exception e) {
	      if (logger.isDebugEnabled()) {
	        logger.debug (e.toString());
	      }
       
        // Every failure, including a MissingResourceException raised while resolving a parent, is
        // rethrown as a MissingResourceException that names this bundle and locale. A WTException
        // contributes its toString, other exceptions only their message.
        if (e instanceof WTException) 
	        throw new MissingResourceException (bundleName + "_" + string + ": " + e.toString(), bundleName + "_" + string, "");
	      else
	        throw new MissingResourceException (bundleName + "_" + string + ": " + e.getMessage(), bundleName + "_" + string, "");
      } finally {
	      // Close failures are ignored so they cannot replace the result or the original
	      // exception.
	      if ( is != null ) {
	        try {
	          is.close ();
	        } catch (IOException e) {
	        }
	      }
      }
    }

    return (ResourceBundle) bundle;
  }

  /**
   * Accepts only the old format stamp and returns true. Any other stamp throws
   * InvalidClassException reporting both stamps.
   */
  private boolean readOldVersion(ObjectInput input, long v, boolean skip, boolean skipCache) 
        throws IOException, ClassNotFoundException {
    boolean ok = true;

    if (v == OLD_FORMAT_VERSION_UID) {
      
    } else {
      InvalidClassException ex = new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + v +
                          " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
      
      throw ex;
    }

    return ok;
  }


  protected void setContents(Map<String, Object> lookup) {
    this.lookup = lookup;
  }

  @Override
  @SuppressWarnings("unchecked")
  protected Object handleGetObject(String key) {
    // Only this bundle's map is consulted; ResourceBundle.getObject falls back to the parent when
    // this returns null.
    Object val = lookup.get(key);

    return val;
  }

  @Override
  public Enumeration<String> getKeys() {
    Enumeration eretval = null;

    // With a parent, keys are merged lazily: first this bundle's keys, then only those parent keys
    // with no value here, so a key defined in both appears once.
    if (parent != null) {
      final Iterator myKeys = lookup.keySet().iterator();
      final Enumeration parentKeys = parent.getKeys();

      eretval = new Enumeration<String>() {
        String temp = null;

        public boolean hasMoreElements() {
          // temp holds the key to hand out next. The first hasMoreElements call primes it by
          // calling nextElement and discarding the null that call returns.
          if (temp == null)
            nextElement();

          return temp != null;
        }

        @SuppressWarnings("unchecked")
        public String nextElement() {
          String retval = temp;

          if (myKeys.hasNext()) {
            temp = (String) myKeys.next();
          } else {
            temp = null;

            // Parent keys already present here are skipped. If the parent runs out first, temp
            // stays null and iteration ends.
            while ((temp == null) && parentKeys.hasMoreElements()) {
              temp = (String) parentKeys.nextElement();

              if (lookup.get(temp) != null)
                temp = null;
            }
          }
          return retval;
        }
      };
    } else {
			eretval = Collections.enumeration(lookup.keySet());
    }
    return eretval;
  }

  /**
   * Returns an iterator over the keys of this bundle only, without the parent's.
   */
  public Iterator keys() {
    return lookup.keySet().iterator();
  }

  protected void setupParent(String bundleName, String name) throws IOException, ClassNotFoundException, WTException {
    // A locale string such as "de_DE" becomes "_de_DE", so the loop, which runs only while an
    // underscore remains, trims at least once.
    if ((name.length() > 1) && !name.startsWith("_"))
      name = "_" + name;

    // Each pass shortens the name with trimTail on '_', builds a locale from the rest and loads
    // that bundle. The first loaded bundle that is not this one becomes the parent and ends the
    // search; a null result moves on to the next shorter name.
    while (name.lastIndexOf('_') >= 0 ) {
      name = WTStringUtilities.trimTail(name, '_');

      Locale locale = LocaleUtilities.makeLocale(name);

      if (logger.isDebugEnabled()) {
        logger.debug ("Searching for parent " + bundleName + name);
      }

      ResourceBundle nextBundle = SerializedResourceBundle.getSerializedBundle(bundleName, locale);

      if ((nextBundle != null) && (nextBundle != this)) {
        setParent(nextBundle);
        break;
      }
    }
  }

  @Override
  public String toString() {
    return name;
  }

  /**
   * Command-line entry that delegates to ResourceBundleUtil.main.
   */
  public static void main(String[] args) {
    ResourceBundleUtil.main(args);
  }

    @Override
    public boolean containsKey(String key) {
        if (key == null)
            return false;

        // A key counts as present here only if it has a non-null value; otherwise the parent chain
        // is searched.
        if (lookup.get(key) != null)
            return true;

        if (parent != null) {
            // A SerializedResourceBundle parent is asked recursively through its own map. Any
            // other parent is scanned key by key, which takes time linear in its size.
            if (parent instanceof SerializedResourceBundle) {
                return ((SerializedResourceBundle)parent).containsKey(key);
            } else {
                Enumeration keys = parent.getKeys();
                while (keys.hasMoreElements()) {
                    if (key.equals(keys.nextElement())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
