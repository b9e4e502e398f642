package wt.preference;

import wt.util.WTPropertyVetoException;

/**
 * Converts the stored string form of a preference value to the value object and back; a
 * preference definition names the handler class of its values.
 */
public interface PreferenceValueHandler {

	public Object stringToObject(String value);

	/**
	 * Called by the service only for values that are neither null nor a String; a veto reaches the
	 * caller as a WTException.
	 */
	public String objectToString(Object value) throws WTPropertyVetoException;

	/**
	 * The value of the instance, as an object.
	 */
	public Object getValue(PreferenceInstance instance) throws WTPropertyVetoException;

	/**
	 * Whether the values are maps of keys to values (multi-valued instances); false for a
	 * single value.
	 */
	public default boolean isMultiMapPreference() {
		return false;
	}
}
