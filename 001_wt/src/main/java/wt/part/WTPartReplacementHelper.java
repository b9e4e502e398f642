package wt.part;

import wt.preference.PreferenceHelper;
import wt.util.WTException;

/**
 * Preferences of part replacements (alternates and substitutes).
 */
public class WTPartReplacementHelper {

	/** The preference that shows the quantity and reference designators of substitutes. */
	public static final String SHOW_QUANTITY_AND_REF_DES_FOR_SUBSTITUTE = "/wt/part/ShowQuantityAndRefDesForSubstitute";

	/** Whether substitutes carry their own quantity and reference designators (the preference, false when unset). */
	public static boolean isShowQuantityAndRefDesForSubstitute() throws WTException {
		Object value = PreferenceHelper.service.getValue(SHOW_QUANTITY_AND_REF_DES_FOR_SUBSTITUTE, "WINDCHILL");
		// An unset preference counts as false, as does any value whose text is not "true" (case
		// ignored).
		return value != null && Boolean.parseBoolean(value.toString());
	}
}
