/*
 * Base of the AttributeMappingContext enumerated type, whose values come from the
 * AttributeMappingContextRB resource via the friendship-checked factory. A single default set is
 * built lazily and shared, while per-locale sets are cached in localeSets; conversion from a
 * display string and the default lookup use the default set.
 */
package wt.type;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

/**
 * 
 * Enumeration object used to represent attribute mapping contexts
 *
 */

public abstract class _AttributeMappingContext extends EnumeratedType {
	static final long serialVersionUID = 1;

	static final String RESOURCE = "wt.type.typeResource";

	/**
	 * Builds a throwaway instance at class load just to take its class name.
	 */
	static final String CLASSNAME = (new AttributeMappingContext()).getClass().getName();

	static final String CLASS_RESOURCE = "wt.type.AttributeMappingContextRB";

	static Hashtable localeSets;

	private static volatile EnumeratedType[] valueSet;

	/**
	 *
	 * Lazily initializes the cache of the static value set
	 *
	 **/
	static EnumeratedType[] _valueSet() {
		// Checked once without the lock and again inside it; volatile makes the set assigned under
		// the lock visible to other threads.
		if (valueSet == null) {
			synchronized (_AttributeMappingContext.class) {
				try {
					if (valueSet == null) {
						valueSet = initializeLocaleSet(null);
					}
				} catch (Throwable t) {
					// Errors from building the set are wrapped as ExceptionInInitializerError.
					throw new ExceptionInInitializerError(t);
				}
			}
		}
		return valueSet;
	}

	public static AttributeMappingContext newAttributeMappingContext(int friendshipKey)
			throws IllegalAccessException {
		validateFriendship(friendshipKey);
		return new AttributeMappingContext();
	}

	public static AttributeMappingContext toAttributeMappingContext(String displayString)
			throws WTInvalidParameterException {
		return (AttributeMappingContext) toEnumeratedType(displayString, _valueSet());
	}

	public static AttributeMappingContext getAttributeMappingContextDefault() {
		return (AttributeMappingContext) defaultEnumeratedType(_valueSet());
	}

	public static AttributeMappingContext[] getAttributeMappingContextSet() {
		// The length expression calls _valueSet() before valueSet is read, so the field is
		// initialized for arraycopy; the returned array is a fresh copy.
		AttributeMappingContext[] theValueSet = new AttributeMappingContext[_valueSet().length];
		System.arraycopy(valueSet, 0, theValueSet, 0, valueSet.length);
		return theValueSet;
	}

	/**
	 * Abstract method implementations *
	 */

	public EnumeratedType[] getValueSet() {
		return getAttributeMappingContextSet();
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
	 * Finds newAttributeMappingContext(int) by reflection and hands it to instantiateSet with the
	 * resource and locale; null locale means the default set.
	 */
	static EnumeratedType[] initializeLocaleSet(Locale locale) throws Throwable {
		Method constructor = AttributeMappingContext.class.getMethod("newAttributeMappingContext",
				new Class[] { int.class });
		return instantiateSet(constructor, CLASS_RESOURCE, locale);
	}
}
