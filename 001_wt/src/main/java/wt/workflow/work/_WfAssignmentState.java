/*
 * Supplies the fixed set of assignment state values, built from the class resource bundle through
 * the reflectively found newWfAssignmentState factory. The default set is built once, lazily and
 * under the class lock, then shared by key lookup, default and set queries, while locale sets are
 * built on demand and cached per locale.
 */
package wt.workflow.work;

import java.util.Hashtable;
import java.util.Locale;

/**
 * This state defines the WfAssignment state values.
 **/
public abstract class _WfAssignmentState extends wt.fc.EnumeratedType {

	static final long serialVersionUID = 1L;

	static final String RESOURCE = "wt.workflow.work.workResource";

	static final String CLASSNAME = new WfAssignmentState().getClass().getName();

	static final String CLASS_RESOURCE = CLASSNAME + "RB"; // class resource bundle

	static Hashtable localeSets;

	/**
	 * Volatile so a thread that sees a non-null set also sees it fully built.
	 */
	private static volatile wt.fc.EnumeratedType[] valueSet = null;

	static wt.fc.EnumeratedType[] _valueSet() {
		if (valueSet != null)
			return valueSet;
		else {
			synchronized (_WfAssignmentState.class) {
				try {
					// Checked again inside the lock because another thread may have built the set
					// while this one waited.
					if (valueSet != null)
						return valueSet;
					valueSet = initializeLocaleSet((Locale) null);
					return valueSet;
				} catch (Throwable exc) {
					// valueSet is assigned only on success, so after this error it stays null and
					// the next call tries again.
					throw new ExceptionInInitializerError(exc);
				}
			}
		}
	}

	public static WfAssignmentState newWfAssignmentState(int value)
			throws IllegalAccessException {
		validateFriendship(value);
		return new WfAssignmentState();
	}

	public static WfAssignmentState toWfAssignmentState(String key)
			throws wt.util.WTInvalidParameterException {

		return (WfAssignmentState) toEnumeratedType(key, _valueSet());
	}

	public static WfAssignmentState getWfAssignmentStateDefault() {
		return (WfAssignmentState) defaultEnumeratedType(_valueSet());
	}

	public static WfAssignmentState[] getWfAssignmentStateSet() {
		// _valueSet() runs first, so the field copied below is already built; the copy keeps
		// callers from changing the shared array.
		WfAssignmentState[] enumSet = new WfAssignmentState[_valueSet().length];
		System.arraycopy(valueSet, 0, enumSet, 0, valueSet.length);
		return enumSet;
	}

	public wt.fc.EnumeratedType[] getValueSet() {
		return getWfAssignmentStateSet();
	}

	protected wt.fc.EnumeratedType[] valueSet() {
		return _valueSet();
	}

	protected wt.fc.EnumeratedType[] getLocaleSet(Locale locale_) {
		wt.fc.EnumeratedType[] locSet = null;
		if (localeSets == null) {
			localeSets = new Hashtable();
		} else {
			locSet = (wt.fc.EnumeratedType[]) localeSets.get(locale_);
		}

		if (locSet == null) {
			try {
				locSet = initializeLocaleSet(locale_);
			} catch (Throwable exc) {
				locSet = null;
			}

			localeSets.put(locale_, locSet);
		}
		return locSet;
	}

	static wt.fc.EnumeratedType[] initializeLocaleSet(Locale locale_)
			throws Throwable {
		final Class thisClass = WfAssignmentState.class;
		final Class[] cArgs = { Integer.TYPE };
		// Must match the public static int-argument factory above, or getMethod throws
		// NoSuchMethodException.
		final java.lang.reflect.Method creator = thisClass.getMethod(
				"newWfAssignmentState", cArgs);
		final String resourceBundle = CLASS_RESOURCE;

		return wt.fc.EnumeratedType.instantiateSet(creator, resourceBundle,
				locale_);
	}

}
