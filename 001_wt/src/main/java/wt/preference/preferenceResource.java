/*
 * Declares the preference service's localizable texts: each constant is a lookup key equal to its
 * own name, and its annotation holds the English text, whose {n} placeholders are filled when the
 * message is formatted.
 */
package wt.preference;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages and labels of the preference service.
 */
@RBUUID("wt.preference.preferenceResource")
public class preferenceResource extends WTListResourceBundle {

	/**
	 * {0} is filled in after the fixed words.
	 */
	@RBEntry("Unassigned preference {0}")
	public static final String UNASSIGNED_WITH_NAME = "UNASSIGNED_WITH_NAME";

	@RBEntry("Category")
	public static final String CATEGORY_LABEL = "CATEGORY_LABEL";

	@RBEntry("Preference")
	public static final String DEFINITION_LABEL = "DEFINITION_LABEL";

	@RBEntry("Name")
	public static final String PREFERENCE_NAME_LABEL = "PREFERENCE_NAME_LABEL";

	@RBEntry("Description")
	public static final String PREFERENCE_SHORT_DESC_LABEL = "PREFERENCE_SHORT_DESC_LABEL";

	@RBEntry("Full description")
	public static final String PREFERENCE_FULL_DESC_LABEL = "PREFERENCE_FULL_DESC_LABEL";

	/**
	 * {0} is the resource bundle name and {1} the key; the same pair fills the two invalid-bundle
	 * messages below.
	 */
	@RBEntry("The text of resource bundle \"{0}\", key \"{1}\" cannot be found.")
	public static final String GET_LOCALIZABLE_ERROR = "GET_LOCALIZABLE_ERROR";

	@RBEntry("Invalid resource bundle \"{0}\" or key \"{1}\" for the display name.")
	public static final String INVALID_RESOURCEBUNDLE = "INVALID_RESOURCEBUNDLE";

	@RBEntry("Invalid resource bundle \"{0}\" or key \"{1}\" for the description.")
	public static final String INVALID_DESCRIPTION_RESOURCEBUNDLE = "INVALID_DESCRIPTION_RESOURCEBUNDLE";

	/**
	 * The text has no placeholders, so it is shown as it stands.
	 */
	@RBEntry("You are not authorized to change preferences.")
	public static final String NOT_AUTHORIZED_EXCEPTION = "NOT_AUTHORIZED_EXCEPTION";

	@RBEntry("The preference {0} has no value for \"{1}\".")
	public static final String PREFERENCE_LOAD_ERROR_MISSING_VALUE = "PREFERENCE_LOAD_ERROR_MISSING_VALUE";
}
