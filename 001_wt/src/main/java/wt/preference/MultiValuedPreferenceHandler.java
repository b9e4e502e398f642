package wt.preference;

import java.util.Map;

import wt.util.WTException;

/**
 * The interface for multi-valued preference handler.
 * @see wt.preference.MultiValuedPreferenceInstance
 */
public interface MultiValuedPreferenceHandler extends PreferenceValueHandler {

	/**
	 * The name to be used to set the MvPreferenceInstance in the preference context.
	 */
	public static final String MV_PREFERENCE_INST_SET = "MvPreferenceInstanceSet";

	/**
	 * Returns a Map<String, Object> representing a multi-valued Preference
	 * instance, containing the key, value pairs of the multi-value preference value.
	 * @param context the Map containing the necessary information to query 
	 * the back-end system for the multi-value preference value
	 * @return the Map mapping a key to a corresponding value.
	 * @throws WTException if an error occurs.
	 */
	Map<String, Object> getValue(Map<String, Object> context) throws WTException;

	/**
	 * Returns an multivalued preference Map key.
	 * @param multiVal the MultiValuedPreferenceInstance to get the key for
	 * @return the key for the given instance.
	 */
	default String getValueKey( MultiValuedPreferenceInstance multiVal ) throws WTException
	{
		// By default the key comes straight from the instance. Implementations can override this
		// to derive it another way.
		return multiVal.getValueKey();
	}

	/**
	 * Returns an multivalued preference Map value.
	 * @param multiVal the MultiValuedPreferenceInstance to get the value for
	 * @return the value for the given instance.
	 */
	default String getValueValue( MultiValuedPreferenceInstance multiVal ) throws WTException
	{
		return multiVal.getValueValue();
	}

	/**
	 * Every handler that implements this interface reports itself as multi-map, so callers treat
	 * the result of getValue as key/value pairs rather than a single value.
	 */
	@Override
	default boolean isMultiMapPreference() {
		return true;
	}
}
