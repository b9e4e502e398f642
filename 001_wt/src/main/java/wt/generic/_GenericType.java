/*
 * Supplies GenericType's enumerated set. The shared set is built once, lazily, from GenericTypeRB
 * by calling newGenericType through reflection. Sets for each locale are built on demand and
 * cached in localeSets. toGenericType, getGenericTypeDefault and getGenericTypeSet all go through
 * _valueSet, which fills valueSet.
 */
package wt.generic;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _GenericType extends EnumeratedType {

	static final long	serialVersionUID	= 1L;
	final static String	CLASS_RESOURCE		= "wt.generic.GenericTypeRB";

	static Hashtable	localeSets;
	// the actual set of instances is created lazily, on first use
	private volatile static EnumeratedType	valueSet[]	= null;

	/**
	 * Double-checked lazy creation; the volatile field lets other threads see a finished array.
	 */
	static EnumeratedType[] _valueSet() {
		if (valueSet == null) {
			synchronized (_GenericType.class) {
				try {
					if (valueSet == null) {
						valueSet = initializeLocaleSet(null);
					}
				} catch ( Throwable anyProblem ) {
					// Any failure surfaces as ExceptionInInitializerError rather than a checked
					// exception; valueSet stays null, so the next call tries again.
					throw new ExceptionInInitializerError(anyProblem);
				}
			}
		}
		return valueSet;
	}

	/**
	 * This method is found by reflection in initializeLocaleSet, by its name and int parameter, so
	 * renaming it or changing its signature breaks getMethod.
	 */
	public static GenericType newGenericType(int key) throws IllegalAccessException {
		validateFriendship(key);
		return (new GenericType());
	}

	public static GenericType toGenericType(String value) throws WTInvalidParameterException {
		return (GenericType) (toEnumeratedType(value, _valueSet()));
	}

	public static GenericType getGenericTypeDefault() {
		return (GenericType) (defaultEnumeratedType(_valueSet()));
	}

	/**
	 * Returns a copy so callers cannot alter the shared set.
	 */
	public static GenericType[] getGenericTypeSet() {
		GenericType	theValueSet[]	= new GenericType[_valueSet().length];
		// This line reads valueSet directly, relying on the _valueSet() call on the line above to
		// have filled it.
		System.arraycopy(valueSet, 0, theValueSet, 0, valueSet.length);
		return theValueSet;
	}

	public EnumeratedType[] getValueSet() {
		return getGenericTypeSet();
	}

	protected EnumeratedType[] valueSet() {
		return _valueSet();
	}

	protected EnumeratedType[] getLocaleSet(Locale locale) {
		EnumeratedType	specificLocale[]	= null;
		// On the first call the cache is only created, never consulted, so the set is always
		// built.
		if (localeSets == null) {
			localeSets = new Hashtable();
		} else {
			specificLocale = (EnumeratedType[]) (localeSets.get(locale));
		}
		if (specificLocale == null) {
			// A failed build is swallowed: null is returned and nothing is cached, so a later call
			// for that locale tries again.
			try {
				specificLocale = initializeLocaleSet(locale);
			} catch ( Throwable anyProblem ) {
			}
			if (specificLocale != null) {
				localeSets.put(locale, specificLocale);
			}
		}
		return specificLocale;
	}

	static EnumeratedType[] initializeLocaleSet(Locale useLocale) throws Throwable {
		// A null locale yields the shared set that _valueSet keeps.
		return instantiateSet(GenericType.class.getMethod("newGenericType", new Class[] { Integer.TYPE }), CLASS_RESOURCE, useLocale);
	}
}
