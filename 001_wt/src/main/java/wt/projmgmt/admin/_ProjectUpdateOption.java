/*
 * Lazily assembles the ProjectUpdateOption values from the ProjectUpdateOptionRB bundle. The
 * default-locale array is built once in _valueSet, and per-locale arrays are memoized in
 * localeSets by getLocaleSet. Both paths call initializeLocaleSet, which hands the reflected
 * newProjectUpdateOption factory, the bundle name and the locale to instantiateSet. The static
 * accessors for parsing a string, getting the default and listing all values share the default
 * array.
 */
package wt.projmgmt.admin;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

/*
 * Abstract class for Enumerated Type ProjectUpdateOption.
 *
 */
public abstract class _ProjectUpdateOption extends wt.fc.EnumeratedType {
	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.projmgmt.admin.adminResource";
	static final String CLASSNAME = new ProjectUpdateOption().getClass().getName();
	static final String CLASS_RESOURCE = "wt.projmgmt.admin.ProjectUpdateOptionRB";

	static Hashtable localeSets;

	/**
	 * Shared by all accessors and written only inside _valueSet; it stays null until the first
	 * lookup.
	 */
	private static volatile EnumeratedType[] valueSet = null;

	static EnumeratedType[] _valueSet() {
		if (valueSet == null) {
			synchronized (_ProjectUpdateOption.class) {
				try {
					if (valueSet == null) {
						valueSet = initializeLocaleSet(null);
					}
				} catch (Throwable ex) {
					// After this Error, valueSet is still null, so a later call tries the build
					// again.
					throw new ExceptionInInitializerError(ex);
				}
			}
		}
		return valueSet;
	}

	public static ProjectUpdateOption newProjectUpdateOption(int k) throws IllegalAccessException {
		validateFriendship(k);

		return new ProjectUpdateOption();
	}

	public static ProjectUpdateOption toProjectUpdateOption(String string) throws WTInvalidParameterException {
		// Resolves the string against the default set; a value that does not match can raise
		// WTInvalidParameterException, as the method declares.
		return (ProjectUpdateOption) toEnumeratedType(string, _valueSet());
	}

	public static ProjectUpdateOption getProjectUpdateOptionDefault() {
		return (ProjectUpdateOption) defaultEnumeratedType(_valueSet());
	}

	public static ProjectUpdateOption[] getProjectUpdateOptionSet() {
		// Copying means that getValueSet and getProjectUpdateOptionSet hand out separate arrays on
		// each call.
		ProjectUpdateOption [] result = new ProjectUpdateOption[_valueSet().length];
		System.arraycopy(valueSet, 0, result, 0, valueSet.length);
		return result;
	}

	public EnumeratedType[] getValueSet() {
		return getProjectUpdateOptionSet();
	}

	protected EnumeratedType[] valueSet() {
		return _valueSet();
	}

	protected EnumeratedType[] getLocaleSet(Locale locale) {
		EnumeratedType[] result = null;

		// The first call for any locale creates the map and then builds that locale's set. Later
		// calls for the same locale return the stored array.
		if (localeSets == null) {
			localeSets = new Hashtable();
		} else {
			result = (EnumeratedType[]) localeSets.get(locale);
		}

		if (result == null) {
			try {
				result = initializeLocaleSet(locale);
			} catch (Throwable e) {
			}
			localeSets.put(locale, result);
		}
		return result;
	}

	/**
	 * The bundle name passed here is the same one that CLASS_RESOURCE holds.
	 */
	static EnumeratedType[] initializeLocaleSet(Locale locale) throws Throwable {
		return instantiateSet(ProjectUpdateOption.class.getMethod("newProjectUpdateOption", new Class[] { int.class }),  "wt.projmgmt.admin.ProjectUpdateOptionRB", locale);	}
}
