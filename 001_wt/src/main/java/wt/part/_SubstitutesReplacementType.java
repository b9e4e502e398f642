/*
 * Provides the value set of the SubstitutesReplacementType enumeration, built from the
 * CLASS_RESOURCE bundle by calling the factory newSubstitutesReplacementType through reflection.
 * The default-locale set is built once and kept in a volatile field, and sets for other locales
 * are cached in a Hashtable keyed by locale. String lookup and the default value both use the
 * shared set, while the public set accessor hands out a copy.
 */
package wt.part;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _SubstitutesReplacementType extends ReplacementType {

	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.part.partResource";
	/**
	 * An instance is created during class initialization just to read its runtime class name.
	 */
	static final String CLASSNAME = new SubstitutesReplacementType().getClass().getName();
	static final String CLASS_RESOURCE = "wt.part.SubstitutesReplacementTypeRB";
	static Hashtable localeSets;
	private static volatile EnumeratedType[] valueSet = null;

	/**
	 * Double-checked locking: the volatile field lets later callers skip the lock, and any failure
	 * while building is rethrown as ExceptionInInitializerError.
	 */
	static EnumeratedType[] _valueSet() {
		if (valueSet == null) {
			synchronized (_SubstitutesReplacementType.class) {
				try {
					if (valueSet == null) {
						valueSet = initializeLocaleSet(null);
					}
				} catch (Throwable e) {
					throw new ExceptionInInitializerError(e);
				}
			}
		}
		return valueSet;
	}

	public static SubstitutesReplacementType newSubstitutesReplacementType(int uniqueNum)
			throws IllegalAccessException {
		// Instances are meant to come through instantiateSet, which calls this factory
		// reflectively; validateFriendship checks the number it is given.
		validateFriendship(uniqueNum);
		return new SubstitutesReplacementType();
	}

	public static SubstitutesReplacementType toSubstitutesReplacementType(String stringValue)
			throws WTInvalidParameterException {
		return (SubstitutesReplacementType) toEnumeratedType(stringValue, _valueSet());
	}

	public static SubstitutesReplacementType getSubstitutesReplacementTypeDefault() {
		return (SubstitutesReplacementType) defaultEnumeratedType(_valueSet());
	}

	public static SubstitutesReplacementType[] getSubstitutesReplacementTypeSet() {
		// _valueSet() is called in the size expression first, so the field is filled before
		// arraycopy reads it directly.
		SubstitutesReplacementType[] copyEnum = new SubstitutesReplacementType[_valueSet().length];
		System.arraycopy(valueSet, 0, copyEnum, 0, valueSet.length);
		return copyEnum;
	}

	public EnumeratedType[] getValueSet() {
		return getSubstitutesReplacementTypeSet();
	}

	protected EnumeratedType[] valueSet() {
		return _valueSet();
	}

	protected EnumeratedType[] getLocaleSet(Locale locale) {
		EnumeratedType[] localeSet = (EnumeratedType[]) null;
		// The first call only creates the map and skips the lookup; a set that fails to build
		// leaves localeSet null.
		if (localeSets == null) {
			localeSets = new Hashtable();
		} else {
			localeSet = (EnumeratedType[]) localeSets.get(locale);
		}
		if (localeSet == null) {
			try {
				localeSet = initializeLocaleSet(locale);
			} catch (Throwable ex) {
			}
			localeSets.put(locale, localeSet);
		}
		return localeSet;
	}

	static EnumeratedType[] initializeLocaleSet(Locale locale) throws Throwable {
		// Found by name and a single int parameter, so renaming the factory or changing its
		// signature breaks every set build.
		java.lang.reflect.Method method = SubstitutesReplacementType.class.getMethod(
				"newSubstitutesReplacementType", new Class[] { Integer.TYPE });
		return instantiateSet(method, CLASS_RESOURCE, locale);
	}
}
