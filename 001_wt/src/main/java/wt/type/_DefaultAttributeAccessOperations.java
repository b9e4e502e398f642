/*
 * Enumerated type that subclasses AttributeAccessOperations but keeps its own value set, drawn
 * from the DefaultAttributeAccessOperationsRB resource through its own friendship-checked factory.
 * Its static valueSet, localeSets and _valueSet hide the superclass ones, so its cached sets stay
 * separate from the parent's; the default set is built lazily once and locale sets are cached per
 * locale.
 */
package wt.type;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

/**
 * 
 * Enumeration object used to represent default attribute access operations
 * 
 */

public abstract class _DefaultAttributeAccessOperations extends AttributeAccessOperations {
	static final long serialVersionUID = 1;

	static final String RESOURCE = "wt.type.typeResource";

	/**
	 * Instantiates the class once during static initialization to record its runtime name.
	 */
	static final String CLASSNAME = (new DefaultAttributeAccessOperations()).getClass().getName();

	static final String CLASS_RESOURCE = "wt.type.DefaultAttributeAccessOperationsRB";

	static Hashtable localeSets;

	/**
	 * Separate from the superclass field of the same name; only this class's static methods read
	 * it.
	 */
	private static volatile EnumeratedType[] valueSet;

	/**
	 *
	 * Lazily initializes the cache of the static value set
	 *
	 **/
	static EnumeratedType[] _valueSet() {
		// Double-checked locking on this class's monitor; volatile ensures a set assigned inside
		// the lock is seen by threads that never take it.
		if (valueSet == null) {
			synchronized (_DefaultAttributeAccessOperations.class) {
				try {
					if (valueSet == null) {
						valueSet = initializeLocaleSet(null);
					}
				} catch (Throwable t) {
					// Building failures escape as ExceptionInInitializerError.
					throw new ExceptionInInitializerError(t);
				}
			}
		}
		return valueSet;
	}

	public static DefaultAttributeAccessOperations newDefaultAttributeAccessOperations(int friendshipKey)
			throws IllegalAccessException {
		validateFriendship(friendshipKey);
		return new DefaultAttributeAccessOperations();
	}

	public static DefaultAttributeAccessOperations toDefaultAttributeAccessOperations(String displayString)
			throws WTInvalidParameterException {
		return (DefaultAttributeAccessOperations) toEnumeratedType(displayString, _valueSet());
	}

	public static DefaultAttributeAccessOperations getDefaultAttributeAccessOperationsDefault() {
		return (DefaultAttributeAccessOperations) defaultEnumeratedType(_valueSet());
	}

	public static DefaultAttributeAccessOperations[] getDefaultAttributeAccessOperationsSet() {
		// _valueSet() is evaluated for the array length before the field is read, so valueSet is
		// non-null for arraycopy; callers receive a copy.
		DefaultAttributeAccessOperations[] theValueSet = new DefaultAttributeAccessOperations[_valueSet().length];
		System.arraycopy(valueSet, 0, theValueSet, 0, valueSet.length);
		return theValueSet;
	}

	/**
	 * Abstract method implementations *
	 */

	public EnumeratedType[] getValueSet() {
		return getDefaultAttributeAccessOperationsSet();
	}

	protected EnumeratedType[] valueSet() {
		return _valueSet();
	}

	protected EnumeratedType[] getLocaleSet(Locale locale) {
		EnumeratedType[] theLocaleSet = null;
		if (localeSets == null) {
			localeSets = new Hashtable();
		} else {
			theLocaleSet = (EnumeratedType[]) localeSets.get(locale);
		}
		if (theLocaleSet == null) {
			try {
				theLocaleSet = initializeLocaleSet(locale);
			} catch (Throwable th) {
			}
			localeSets.put(locale, theLocaleSet);
		}
		return theLocaleSet;
	}

	/**
	 * Reflection targets newDefaultAttributeAccessOperations(int) on this class, so instantiateSet
	 * builds instances of this type rather than of the parent.
	 */
	static EnumeratedType[] initializeLocaleSet(Locale locale) throws Throwable {
		Method constructor = DefaultAttributeAccessOperations.class.getMethod("newDefaultAttributeAccessOperations",
				new Class[] { int.class });
		return instantiateSet(constructor, CLASS_RESOURCE, locale);
	}
}
