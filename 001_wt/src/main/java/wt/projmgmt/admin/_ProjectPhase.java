/*
 * Holds the lazily built set of ProjectPhase values read from the ProjectPhaseRB bundle. It caches
 * the default-locale set in a volatile field and each other locale's set in localeSets. All sets
 * are produced by initializeLocaleSet, which passes the newProjectPhase factory to instantiateSet.
 * The public static accessors convert a string to a phase, return the default phase, or return a
 * copy of the whole set, and each of them goes through _valueSet.
 */
package wt.projmgmt.admin;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

/*
 * Abstract class for Enumerated Type ProjectPhase.
 *
 */
public abstract class _ProjectPhase extends wt.fc.EnumeratedType {
	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.projmgmt.admin.adminResource";
	static final String CLASSNAME = new ProjectPhase().getClass().getName();
	static final String CLASS_RESOURCE = "wt.projmgmt.admin.ProjectPhaseRB";

	static Hashtable localeSets;

	private static volatile EnumeratedType[] valueSet = null;

	/**
	 * Double-checked locking: the lock is taken only while the set is still null, and the second
	 * test stops a waiting thread from building the set again.
	 */
	static EnumeratedType[] _valueSet() {
		if (valueSet == null) {
			synchronized (_ProjectPhase.class) {
				try {
					if (valueSet == null) {
						valueSet = initializeLocaleSet(null);
					}
				} catch (Throwable ex) {
					throw new ExceptionInInitializerError(ex);
				}
			}
		}
		return valueSet;
	}

	public static ProjectPhase newProjectPhase(int k) throws IllegalAccessException {
		// The factory gets its key from instantiateSet and passes it to validateFriendship before
		// creating an instance; validateFriendship can throw IllegalAccessException.
		validateFriendship(k);

		return new ProjectPhase();
	}

	public static ProjectPhase toProjectPhase(String string) throws WTInvalidParameterException {
		return (ProjectPhase) toEnumeratedType(string, _valueSet());
	}

	public static ProjectPhase getProjectPhaseDefault() {
		return (ProjectPhase) defaultEnumeratedType(_valueSet());
	}

	/**
	 * The result is a fresh array, so a caller that edits it cannot change the cached set.
	 */
	public static ProjectPhase[] getProjectPhaseSet() {
		ProjectPhase [] result = new ProjectPhase[_valueSet().length];
		System.arraycopy(valueSet, 0, result, 0, valueSet.length);
		return result;
	}

	public EnumeratedType[] getValueSet() {
		return getProjectPhaseSet();
	}

	protected EnumeratedType[] valueSet() {
		return _valueSet();
	}

	protected EnumeratedType[] getLocaleSet(Locale locale) {
		EnumeratedType[] result = null;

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
	 * getMethod looks up the public static newProjectPhase(int), which lets instantiateSet create
	 * instances without naming ProjectPhase's constructor.
	 */
	static EnumeratedType[] initializeLocaleSet(Locale locale) throws Throwable {
		return instantiateSet(ProjectPhase.class.getMethod("newProjectPhase", new Class[] { int.class }),  "wt.projmgmt.admin.ProjectPhaseRB", locale);	}
}
