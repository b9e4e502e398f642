/*
 * Base of the AttributeAccessOperations enumerated type: its values are built reflectively from
 * the AttributeAccessOperationsRB resource through the friendship-checked factory. The default set
 * is cached once and per-locale sets are kept in localeSets; lookups by display string and the
 * default value both go through the cached default set.
 */
package wt.type;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

/**
 * 
 * Enumeration object used to represent attribute access operations
 * 
 */

public abstract class _AttributeAccessOperations extends EnumeratedType {
	static final long serialVersionUID = 1;

	static final String RESOURCE = "wt.type.typeResource";

	/**
	 * Creates one instance at class load only to read its runtime class name.
	 */
	static final String CLASSNAME = (new AttributeAccessOperations()).getClass().getName();

	static final String CLASS_RESOURCE = "wt.type.AttributeAccessOperationsRB";

	static Hashtable localeSets;

	private static volatile EnumeratedType[] valueSet;

	/**
	 *
	 * Lazily initializes the cache of the static value set
	 *
	 **/
	static EnumeratedType[] _valueSet() {
		// Double-checked locking: the volatile field lets threads that skip the lock see a set
		// published inside it.
		if (valueSet == null) {
			synchronized (_AttributeAccessOperations.class) {
				try {
					if (valueSet == null) {
						valueSet = initializeLocaleSet(null);
					}
				} catch (Throwable t) {
					// Any failure while building the set reaches the caller as an
					// ExceptionInInitializerError.
					throw new ExceptionInInitializerError(t);
				}
			}
		}
		return valueSet;
	}

	public static AttributeAccessOperations newAttributeAccessOperations(int friendshipKey)
			throws IllegalAccessException {
		validateFriendship(friendshipKey);
		return new AttributeAccessOperations();
	}

	public static AttributeAccessOperations toAttributeAccessOperations(String displayString)
			throws WTInvalidParameterException {
		return (AttributeAccessOperations) toEnumeratedType(displayString, _valueSet());
	}

	public static AttributeAccessOperations getAttributeAccessOperationsDefault() {
		return (AttributeAccessOperations) defaultEnumeratedType(_valueSet());
	}

	public static AttributeAccessOperations[] getAttributeAccessOperationsSet() {
		// Calling _valueSet() for the length runs first, so valueSet is already set when arraycopy
		// reads the field; callers get a copy, never the cached array.
		AttributeAccessOperations[] theValueSet = new AttributeAccessOperations[_valueSet().length];
		System.arraycopy(valueSet, 0, theValueSet, 0, valueSet.length);
		return theValueSet;
	}

	/**
	 * Abstract method implementations *
	 */

	public EnumeratedType[] getValueSet() {
		return getAttributeAccessOperationsSet();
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
	 * Called with null by _valueSet for the shared set and with a concrete locale by getLocaleSet;
	 * both look up the factory by name and pass it to instantiateSet.
	 */
	static EnumeratedType[] initializeLocaleSet(Locale locale) throws Throwable {
		Method constructor = AttributeAccessOperations.class.getMethod("newAttributeAccessOperations",
				new Class[] { int.class });
		return instantiateSet(constructor, CLASS_RESOURCE, locale);
	}
}
