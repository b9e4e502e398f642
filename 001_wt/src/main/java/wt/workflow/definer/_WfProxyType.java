/*
 * Supplies the set of allowed WfProxyType values, built once through reflection from the
 * WfProxyTypeRB resource bundle and a factory method. The default set is created lazily under a
 * class lock, while per-locale sets are created on demand and cached by locale. Lookup by string,
 * the default value and copies of the set all go through the lazily built default array.
 */
package wt.workflow.definer;

/**
 * This is an enumerated type, which defines the kind of type for a WfProxy object.
 */
public abstract class _WfProxyType extends wt.fc.EnumeratedType {

    static final long serialVersionUID =  1L;
    static final String  RESOURCE = "wt.workflow.definer.definerResource";
  /**
   * Taken from a new instance, so the name is that of the concrete WfProxyType class.
   */
  static final String CLASSNAME = new WfProxyType().getClass().getName();
    static final String  CLASS_RESOURCE = "wt.workflow.definer.WfProxyTypeRB";


    // Cache of value sets per locale, created lazily.
    static java.util.Hashtable localeSets;
    


    /**
     * Volatile so the double-checked locking in _valueSet sees a fully built array once it is
     * non-null.
     */
    private static volatile wt.fc.EnumeratedType[] valueSet;


  /**
  * accessor for value set. 
  */
  static wt.fc.EnumeratedType[]  _valueSet() {
    // Double-checked: the unsynchronized check avoids locking after initialization, and the second
    // check inside the lock stops two threads from both building the set.
    if (valueSet == null) {
      synchronized (wt.workflow.definer._WfProxyType.class) {
        if (valueSet == null) {
          try {
            valueSet = initializeLocaleSet( null);
          } catch(Throwable t) {
             // Any failure while building the set is rethrown as ExceptionInInitializerError, so
             // callers get an Error rather than a null set.
             throw new ExceptionInInitializerError(t);
          }
        }
      }
    }
    return valueSet;
  }


  public static wt.workflow.definer.WfProxyType newWfProxyType(int iD)
      throws java.lang.IllegalAccessException {

    // Runs the supertype's access check on iD before an instance is created. The signature allows
    // it to throw IllegalAccessException.
    validateFriendship( iD );

    wt.workflow.definer.WfProxyType retVal = new wt.workflow.definer.WfProxyType ();
    return retVal;
  }


  public static wt.workflow.definer.WfProxyType toWfProxyType(String aString) throws wt.util.WTInvalidParameterException {
    return (wt.workflow.definer.WfProxyType) toEnumeratedType(aString, _valueSet());
  }

  public static wt.workflow.definer.WfProxyType getWfProxyTypeDefault() {
    return (wt.workflow.definer.WfProxyType) defaultEnumeratedType(_valueSet());
  }


  /**
  * Gets a fresh array of enumerated set.
  */
  public static wt.workflow.definer.WfProxyType[]
                  getWfProxyTypeSet() {
      // Calling _valueSet() here guarantees valueSet is initialized before arraycopy reads the
      // field directly.
      wt.workflow.definer.WfProxyType[] array = new wt.workflow.definer.WfProxyType[_valueSet().length];
      System.arraycopy(valueSet, 0, array, 0, valueSet.length);

    // Returns a new array each call, so callers can change it without affecting the cached set.
    return (wt.workflow.definer.WfProxyType[]) array;
  }

    public wt.fc.EnumeratedType[] getValueSet() {
      return (wt.fc.EnumeratedType[]) getWfProxyTypeSet();
    }

  protected wt.fc.EnumeratedType[] valueSet(){return _valueSet();}

  protected wt.fc.EnumeratedType[] getLocaleSet(java.util.Locale locale) {
      wt.fc.EnumeratedType[] loc = null;
          // On the first call the table is created and the lookup is skipped, since the table is
          // empty.
          if (localeSets == null) {
            localeSets = new java.util.Hashtable();
            }  else {
            loc = (wt.fc.EnumeratedType[]) localeSets.get( locale );
          }
          if (loc == null) {
              try {
                  loc = initializeLocaleSet(locale);
              } catch(Throwable t) {
              }
              localeSets.put(locale, loc);
          }
      return loc;
  }

  static wt.fc.EnumeratedType[] initializeLocaleSet(java.util.Locale locale)  throws Throwable {
      // Passes the factory method newWfProxyType(int), looked up by reflection, and the resource
      // bundle name to instantiateSet. A null locale produces the default set.
      return instantiateSet(
  wt.workflow.definer.WfProxyType.class.getMethod("newWfProxyType",
                               new Class[] { Integer.TYPE }),
               CLASS_RESOURCE, locale);
    }

}
