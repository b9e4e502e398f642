/*
 * Lazily builds and caches the ProjectHealthStatus values from the ProjectHealthStatusRB resource
 * bundle: one set for the default (null) locale and one per requested locale. Every set comes from
 * initializeLocaleSet, which gives instantiateSet the reflected newProjectHealthStatus factory.
 * The static lookups (by string, the default, and the whole set) all read the default set through
 * _valueSet, so the first of them triggers the build.
 */
package wt.projmgmt.admin;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

/*
 * Represents the health of a Project.
 *
 */
public abstract class _ProjectHealthStatus extends wt.fc.EnumeratedType {
	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.projmgmt.admin.adminResource";
	static final String CLASSNAME = new ProjectHealthStatus().getClass().getName();
	static final String CLASS_RESOURCE = "wt.projmgmt.admin.ProjectHealthStatusRB";

	static Hashtable localeSets;

	/**
	 * Volatile so that the unlocked null check in _valueSet sees an array that another thread has
	 * fully built.
	 */
	private static volatile EnumeratedType[] valueSet = null;

	static EnumeratedType[] _valueSet() {
		if (valueSet == null) {
			synchronized (_ProjectHealthStatus.class) {
				try {
					if (valueSet == null) {
						valueSet = initializeLocaleSet(null);
					}
				} catch (Throwable ex) {
					// A failure while building the default set is rethrown as an Error, so callers
					// need no checked-exception handling.
					throw new ExceptionInInitializerError(ex);
				}
			}
		}
		return valueSet;
	}

	public static ProjectHealthStatus newProjectHealthStatus(int k) throws IllegalAccessException {
		validateFriendship(k);

		return new ProjectHealthStatus();
	}

	public static ProjectHealthStatus toProjectHealthStatus(String string) throws WTInvalidParameterException {
		return (ProjectHealthStatus) toEnumeratedType(string, _valueSet());
	}

	public static ProjectHealthStatus getProjectHealthStatusDefault() {
		return (ProjectHealthStatus) defaultEnumeratedType(_valueSet());
	}

	public static ProjectHealthStatus[] getProjectHealthStatusSet() {
		// The _valueSet() call in the length expression runs first, so valueSet is non-null when
		// arraycopy reads it. Returning a copy keeps callers from changing the shared array.
		ProjectHealthStatus [] result = new ProjectHealthStatus[_valueSet().length];
		System.arraycopy(valueSet, 0, result, 0, valueSet.length);
		return result;
	}

	public EnumeratedType[] getValueSet() {
		return getProjectHealthStatusSet();
	}

	protected EnumeratedType[] valueSet() {
		return _valueSet();
	}

	protected EnumeratedType[] getLocaleSet(Locale locale) {
		EnumeratedType[] result = null;

		// The map is created on the first call. A locale not yet cached is built once and then
		// stored for reuse.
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

	static EnumeratedType[] initializeLocaleSet(Locale locale) throws Throwable {
		return instantiateSet(ProjectHealthStatus.class.getMethod("newProjectHealthStatus", new Class[] { int.class }),  "wt.projmgmt.admin.ProjectHealthStatusRB", locale);	}
}
