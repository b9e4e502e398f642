/*
 * Enumerated type holding the resource types, with its values read from the ResourceTypeRB bundle
 * through the newResourceType factory. The set for no particular locale is built lazily once and
 * shared by every static lookup. Locale-specific sets are cached separately in localeSets.
 */
package wt.projmgmt.resource;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _ResourceType extends EnumeratedType { 

  static final long serialVersionUID = 1;    

  static final String RESOURCE = "wt.projmgmt.resource.resourceResource";
  /**
   * Instantiating ResourceType while the class initialises gives the concrete class name.
   */
  static final String CLASSNAME = new ResourceType().getClass().getName();
  static final String CLASS_RESOURCE = "wt.projmgmt.resource.ResourceTypeRB";

  static Hashtable localeSets;

  private static volatile EnumeratedType[] valueSet;

    static EnumeratedType[] _valueSet() {
        // The unlocked check keeps the fast path lock-free. The volatile field and the recheck
        // under the class lock together guarantee a single build that all threads see.
        if (valueSet == null) {
            synchronized(_ResourceType.class){
                try {
                    if (valueSet == null) {
                        valueSet = initializeLocaleSet(null);
                    }
                } catch (Throwable t) {
                    // Wrapping in ExceptionInInitializerError turns any build failure into an
                    // Error at the first lookup.
                    throw new ExceptionInInitializerError(t);
                }
            }
        }
        return valueSet;
    }

  public static ResourceType newResourceType(int c) throws IllegalAccessException {
    // Creation is gated by validateFriendship, which throws IllegalAccessException for a caller
    // code it rejects.
    validateFriendship(c);
    return new ResourceType();
  }

  public static ResourceType toResourceType(String s) throws WTInvalidParameterException {
    return (ResourceType)toEnumeratedType(s, _valueSet());
  }

  public static ResourceType getResourceTypeDefault() {
    return (ResourceType)defaultEnumeratedType(_valueSet());
  }

  public static ResourceType[] getResourceTypeSet() {
    // The call to _valueSet() in the array size forces initialisation before valueSet is read
    // directly. Returning a copy protects the shared cache from callers.
    ResourceType objectSet[] = new ResourceType[_valueSet().length];
    System.arraycopy(valueSet,0,objectSet,0,valueSet.length);
    return objectSet;
  }

  public EnumeratedType[] getValueSet() {
    return getResourceTypeSet();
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
    // The factory is passed as a reflective Method, so instantiateSet can call
    // newResourceType(int) for each value it builds.
    return instantiateSet(ResourceType.class.getMethod("newResourceType", new Class[] { Integer.TYPE }), CLASS_RESOURCE, locale);
  }
}
