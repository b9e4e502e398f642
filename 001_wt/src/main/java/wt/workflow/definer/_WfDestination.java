/*
 * Enumerated type whose values are built by reflection from the WfDestinationRB resource bundle
 * through newWfDestination. The default set is built once, lazily, using double-checked locking on
 * a volatile array. Sets for each locale are cached in a Hashtable keyed by Locale. String lookup,
 * the default value and copies of the set all go through _valueSet().
 */
package wt.workflow.definer;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _WfDestination extends EnumeratedType {

  static final long serialVersionUID = 1;

  static final String RESOURCE = "wt.workflow.definer.definerResource";
  /**
   * Found by creating a WfDestination when the class is initialised.
   */
  static final String CLASSNAME = (new WfDestination()).getClass().getName();
  static final String CLASS_RESOURCE = "wt.workflow.definer.WfDestinationRB";

  static Hashtable localeSets;

  private static volatile EnumeratedType[] valueSet;

  /**
   * Double-checked: the outer test avoids locking once the set exists, and the inner test stops
   * two threads from both building it. Any failure is rethrown as ExceptionInInitializerError.
   */
  static EnumeratedType[] _valueSet() {
    if (valueSet == null) {
      synchronized (_WfDestination.class) {
        try {
          if (valueSet == null)
            valueSet = initializeLocaleSet(null);
        }
        catch (Throwable err) {throw new ExceptionInInitializerError(err);}
      }
    }
    return valueSet;
  }

public static WfDestination newWfDestination (int value) throws IllegalAccessException {
    // Called reflectively by instantiateSet. The friendship check throws IllegalAccessException
    // before any instance is created.
    EnumeratedType.validateFriendship(value);
    return new WfDestination();
  }

public static WfDestination toWfDestination(String value) throws WTInvalidParameterException {
    EnumeratedType theEnumeratedType = EnumeratedType.toEnumeratedType (value, _valueSet());
    WfDestination retrieved = (WfDestination) theEnumeratedType;
    return retrieved;
  }

public static WfDestination getWfDestinationDefault() {
    EnumeratedType defaultEnum = EnumeratedType.defaultEnumeratedType (_valueSet());
    WfDestination retrieved = (WfDestination) defaultEnum;
    return retrieved;
  }

/**
 * Returns a fresh copy so callers cannot change the cached array. Calling _valueSet() first makes
 * sure valueSet is filled before arraycopy reads it.
 */
public static WfDestination[] getWfDestinationSet() {
    int len = _valueSet().length;
    WfDestination theList[] = new WfDestination[len];
    System.arraycopy(valueSet, 0, theList, 0, valueSet.length);
    return theList;
  }

public EnumeratedType[] getValueSet() { return getWfDestinationSet(); }

  protected EnumeratedType[] valueSet() { return _valueSet(); }

  /**
   * The first call only creates the table. Later calls look up the locale and build and cache its
   * set only when none is found.
   */
  protected EnumeratedType[] getLocaleSet(Locale userLocal) {
    EnumeratedType[] localeSet = null;
    if (localeSets == null) {
      localeSets = new Hashtable();
    }
    else {
      localeSet = (EnumeratedType[]) localeSets.get(userLocal);
    }
    if (localeSet == null) {
      try {
        localeSet = initializeLocaleSet(userLocal);
      }
      catch (Throwable e) {;}
      localeSets.put(userLocal, localeSet);
    }
    return localeSet;
  }

  static EnumeratedType[] initializeLocaleSet(Locale userLocal) throws Throwable {
  Class theParameters[]  = { Integer.TYPE };
  return instantiateSet(WfDestination.class.getMethod( "newWfDestination", theParameters ), CLASS_RESOURCE, userLocal);
  }
}
