/*
 * Enumerated type whose values are built from the resource bundle named by CLASS_RESOURCE, with
 * instantiateSet creating each value through the newResourceCategory factory. The
 * locale-independent set is built once on first use and cached in valueSet. Sets for specific
 * locales are cached in localeSets, keyed by locale.
 */
package wt.projmgmt.resource;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _ResourceCategory extends EnumeratedType { 

  static final long serialVersionUID = 1;    

  static final String RESOURCE = "wt.projmgmt.resource.resourceResource";
  /**
   * Calling the constructor during class initialization yields the concrete class name for
   * ResourceCategory.
   */
  static final String CLASSNAME = new ResourceCategory().getClass().getName();
  static final String CLASS_RESOURCE = "wt.projmgmt.resource.ResourceCategoryRB";

  static Hashtable localeSets;

  private static volatile EnumeratedType[] valueSet;

    static EnumeratedType[] _valueSet() {
        // Double-checked locking: the volatile field makes a set built by one thread visible to
        // the others, and the second null check inside the lock stops two threads from both
        // building it.
        if (valueSet == null) {
            synchronized(_ResourceCategory.class){
                try {
                    if (valueSet == null) {
                        valueSet = initializeLocaleSet(null);
                    }
                } catch (Throwable t) {
                    // Any failure while building the set, checked or not, is rethrown as an
                    // ExceptionInInitializerError.
                    throw new ExceptionInInitializerError(t);
                }
            }
        }
        return valueSet;
    }

  public static ResourceCategory newResourceCategory(int c) throws IllegalAccessException {
    // validateFriendship checks the caller's code and throws IllegalAccessException when it is
    // rejected, so only an authorised caller gets new instances.
    validateFriendship(c);
    return new ResourceCategory();
  }

  public static ResourceCategory toResourceCategory(String s) throws WTInvalidParameterException {
    return (ResourceCategory)toEnumeratedType(s, _valueSet());
  }

  public static ResourceCategory getResourceCategoryDefault() {
    return (ResourceCategory)defaultEnumeratedType(_valueSet());
  }

  public static ResourceCategory[] getResourceCategorySet() {
    // Calling _valueSet() first ensures the field is initialised before arraycopy reads it
    // directly, and the copy keeps callers from changing the cached array.
    ResourceCategory objectSet[] = new ResourceCategory[_valueSet().length];
    System.arraycopy(valueSet,0,objectSet,0,valueSet.length);
    return objectSet;
  }

  public EnumeratedType[] getValueSet() {
    return getResourceCategorySet();
  }
  
  protected EnumeratedType[] valueSet() {
    return _valueSet();  
  } 

  protected EnumeratedType[] getLocaleSet(Locale locale) {
    EnumeratedType [] set = null;
    if (localeSets == null)
      localeSets = new Hashtable();
    else
      set = (EnumeratedType[])localeSets.get(locale);
    if (set == null) {
      try { set = initializeLocaleSet(locale); } catch (Throwable t) { /* Set will remain null */ }
      localeSets.put(locale,set);
    }
    return set;
  }

  static EnumeratedType[] initializeLocaleSet(Locale locale) throws Throwable {
    // Looks up the newResourceCategory(int) factory by reflection so that instantiateSet can
    // create one value for each bundle entry.
    return instantiateSet(ResourceCategory.class.getMethod("newResourceCategory", new Class[] { Integer.TYPE }), CLASS_RESOURCE, locale);
  }
}
