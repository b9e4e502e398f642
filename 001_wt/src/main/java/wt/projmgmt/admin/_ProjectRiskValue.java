/*
 * Builds and caches the ProjectRiskValue values defined by the ProjectRiskValueRB bundle.
 * _valueSet fills the default-locale set once under a class lock, and getLocaleSet keeps one set
 * per locale in a map. Both call initializeLocaleSet, which gives instantiateSet the reflected
 * newProjectRiskValue factory together with the bundle name. toProjectRiskValue,
 * getProjectRiskValueDefault and getProjectRiskValueSet all resolve against the default set.
 */
package wt.projmgmt.admin;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

/*
 * Represents the impact of a risk on a Project.
 *
 */
public abstract class _ProjectRiskValue extends wt.fc.EnumeratedType {
	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.projmgmt.admin.adminResource";
	/**
	 * Creating an instance here runs during class initialization and only records the concrete
	 * class name.
	 */
	static final String CLASSNAME = new ProjectRiskValue().getClass().getName();
	static final String CLASS_RESOURCE = "wt.projmgmt.admin.ProjectRiskValueRB";

	static Hashtable localeSets;

	private static volatile EnumeratedType[] valueSet = null;

	static EnumeratedType[] _valueSet() {
		if (valueSet == null) {
			synchronized (_ProjectRiskValue.class) {
				try {
					if (valueSet == null) {
						valueSet = initializeLocaleSet(null);
					}
				} catch (Throwable ex) {
					// The Throwable from initializeLocaleSet is wrapped so that it can leave this
					// method, which declares no checked exceptions.
					throw new ExceptionInInitializerError(ex);
				}
			}
		}
		return valueSet;
	}

	public static ProjectRiskValue newProjectRiskValue(int k) throws IllegalAccessException {
		validateFriendship(k);

		return new ProjectRiskValue();
	}

	public static ProjectRiskValue toProjectRiskValue(String string) throws WTInvalidParameterException {
		// The lookup is always against the default-locale set, whatever locale getLocaleSet may
		// have cached.
		return (ProjectRiskValue) toEnumeratedType(string, _valueSet());
	}

	public static ProjectRiskValue getProjectRiskValueDefault() {
		return (ProjectRiskValue) defaultEnumeratedType(_valueSet());
	}

	public static ProjectRiskValue[] getProjectRiskValueSet() {
		ProjectRiskValue [] result = new ProjectRiskValue[_valueSet().length];
		// valueSet is read directly only after _valueSet() has filled it in the line above.
		System.arraycopy(valueSet, 0, result, 0, valueSet.length);
		return result;
	}

	public EnumeratedType[] getValueSet() {
		return getProjectRiskValueSet();
	}

	protected EnumeratedType[] valueSet() {
		return _valueSet();
	}

	protected EnumeratedType[] getLocaleSet(Locale locale) {
		EnumeratedType[] result = null;

		// When the map already exists, the cached array for this locale is tried first. A null
		// result means the set has not been built yet.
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
		return instantiateSet(ProjectRiskValue.class.getMethod("newProjectRiskValue", new Class[] { int.class }),  "wt.projmgmt.admin.ProjectRiskValueRB", locale);	}
}
