/*
 * Supplies the enumerated values of SyncedWithCADStatus, which are created from the CLASS_RESOURCE
 * bundle by invoking newSyncedWithCADStatus reflectively. The default-locale set is built lazily
 * under a class lock and stored in a volatile field. Per-locale sets are cached in a Hashtable.
 * Conversion from a string and the default value read the shared array, and the public set
 * accessor returns a fresh copy, so callers cannot change the cached one.
 */
package wt.part;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _SyncedWithCADStatus extends EnumeratedType {

	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.part.partResource";
	/**
	 * Builds a throwaway instance at class load to take its class name.
	 */
	static final String CLASSNAME = new SyncedWithCADStatus().getClass().getName();
	static final String CLASS_RESOURCE = "wt.part.SyncedWithCADStatusRB";
	static Hashtable localeSets;
	private static volatile EnumeratedType[] valueSet = null;

	/**
	 * Checks once without the lock and again inside it, so the set is built at most once; a build
	 * failure surfaces as ExceptionInInitializerError.
	 */
	static EnumeratedType[] _valueSet() {
		if (valueSet == null) {
			synchronized (_SyncedWithCADStatus.class) {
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

	public static SyncedWithCADStatus newSyncedWithCADStatus(int uniqueNum)
			throws IllegalAccessException {
		// Called through reflection from instantiateSet; the friendship check is applied to the
		// supplied number before an instance is made.
		validateFriendship(uniqueNum);
		return new SyncedWithCADStatus();
	}

	public static SyncedWithCADStatus toSyncedWithCADStatus(String stringValue)
			throws WTInvalidParameterException {
		return (SyncedWithCADStatus) toEnumeratedType(stringValue, _valueSet());
	}

	public static SyncedWithCADStatus getSyncedWithCADStatusDefault() {
		return (SyncedWithCADStatus) defaultEnumeratedType(_valueSet());
	}

	public static SyncedWithCADStatus[] getSyncedWithCADStatusSet() {
		// Calling _valueSet() for the length guarantees the field is set before the raw field is
		// copied.
		SyncedWithCADStatus[] copyEnum = new SyncedWithCADStatus[_valueSet().length];
		System.arraycopy(valueSet, 0, copyEnum, 0, valueSet.length);
		return copyEnum;
	}

	public EnumeratedType[] getValueSet() {
		return getSyncedWithCADStatusSet();
	}

	protected EnumeratedType[] valueSet() {
		return _valueSet();
	}

	protected EnumeratedType[] getLocaleSet(Locale locale) {
		EnumeratedType[] localeSet = (EnumeratedType[]) null;
		// The map is created on first use with no lookup; build errors are swallowed, leaving
		// localeSet null.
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
		// Looked up reflectively by exact name and int parameter, so the factory's signature must
		// stay as declared.
		java.lang.reflect.Method method = SyncedWithCADStatus.class.getMethod("newSyncedWithCADStatus",
				new Class[] { Integer.TYPE });
		return instantiateSet(method, CLASS_RESOURCE, locale);
	}
}
