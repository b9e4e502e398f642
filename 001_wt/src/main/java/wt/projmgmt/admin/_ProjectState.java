/*
 * Produces the ProjectState values listed in the ProjectStateRB bundle and keeps them cached. The
 * first static lookup builds the default set through _valueSet. getLocaleSet builds and stores a
 * separate set for each locale it is asked for. Instances come only from instantiateSet calling
 * the reflected newProjectState factory, which checks its key through validateFriendship.
 */
package wt.projmgmt.admin;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

/*
 * Abstract class for Enumerated Type ProjectState.
 *
 */
public abstract class _ProjectState extends wt.fc.EnumeratedType {
	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.projmgmt.admin.adminResource";
	static final String CLASSNAME = new ProjectState().getClass().getName();
	static final String CLASS_RESOURCE = "wt.projmgmt.admin.ProjectStateRB";

	static Hashtable localeSets;

	private static volatile EnumeratedType[] valueSet = null;

	/**
	 * The fast path reads the volatile field without a lock. Only the first callers synchronize,
	 * and only one of them runs initializeLocaleSet.
	 */
	static EnumeratedType[] _valueSet() {
		if (valueSet == null) {
			synchronized (_ProjectState.class) {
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

	public static ProjectState newProjectState(int k) throws IllegalAccessException {
		// A key that validateFriendship rejects causes an IllegalAccessException, and no instance
		// is created.
		validateFriendship(k);

		return new ProjectState();
	}

	public static ProjectState toProjectState(String string) throws WTInvalidParameterException {
		return (ProjectState) toEnumeratedType(string, _valueSet());
	}

	public static ProjectState getProjectStateDefault() {
		return (ProjectState) defaultEnumeratedType(_valueSet());
	}

	public static ProjectState[] getProjectStateSet() {
		// Sizing the array through _valueSet() guarantees that the field is initialized before the
		// copy below.
		ProjectState [] result = new ProjectState[_valueSet().length];
		System.arraycopy(valueSet, 0, result, 0, valueSet.length);
		return result;
	}

	public EnumeratedType[] getValueSet() {
		return getProjectStateSet();
	}

	/**
	 * Lets inherited EnumeratedType logic reach the shared default set without copying it.
	 */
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
	 * A null locale here yields the default set that _valueSet caches.
	 */
	static EnumeratedType[] initializeLocaleSet(Locale locale) throws Throwable {
		return instantiateSet(ProjectState.class.getMethod("newProjectState", new Class[] { int.class }),  "wt.projmgmt.admin.ProjectStateRB", locale);	}
}
