package wt.preference;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the conflicts found while importing preferences (ExpImpForWTPreferences.CONFLICT_RESOURCE).
 */
@RBUUID("wt.preference.PreferenceExpImpRB")
public class PreferenceExpImpRB extends WTListResourceBundle {

	/**
	 * {0} the preference, {1} the level and its container or user, {2} the attribute, {3} the value in the system, {4} the value in the file.
	 */
	@RBEntry("Preference instance \"{0}\" at {1}: attribute \"{2}\" is \"{3}\" in the system and \"{4}\" in the file.")
	public static final String PREFERENCE_INSTANCE_CONFLICT = "0";

	/**
	 * {0} the kind of object, {1} its name, {2} the preference definition.
	 */
	@RBEntry("{0} \"{1}\": preference definition \"{2}\" does not exist.")
	public static final String PREFERENCE_DEFINITION_DOES_NOT_EXIST = "1";

	/**
	 * {0} the preference definition, {1} the level it is applied to, {2} the definition's visibility.
	 */
	@RBEntry("Preference \"{0}\" cannot be set at \"{1}\": the visibility of its definition is {2}.")
	public static final String PREFERENCE_NOT_VISIBLE_AT_LEVEL = "2";

	/**
	 * {0} is the definition, {1} the attribute, {2} the value in the system and {3} the value in
	 * the file. Unlike the instance conflicts, this message has no level argument.
	 */
	@RBEntry("Preference definition \"{0}\": attribute \"{1}\" is \"{2}\" in the system and \"{3}\" in the file.")
	public static final String PREFERENCE_DEFINITION_CONFLICT = "3";

	/**
	 * Takes the same arguments as above, with {0} being the category.
	 */
	@RBEntry("Preference category \"{0}\": attribute \"{1}\" is \"{2}\" in the system and \"{3}\" in the file.")
	public static final String PREFERENCE_CATEGORY_CONFLICT = "4";

	/**
	 * Takes the same arguments as above, with {0} being the client.
	 */
	@RBEntry("Preference client \"{0}\": attribute \"{1}\" is \"{2}\" in the system and \"{3}\" in the file.")
	public static final String PREFERENCE_CLIENT_CONFLICT = "5";

	/**
	 * Takes the same arguments as above, with {0} being the preference definition whose link
	 * differs.
	 */
	@RBEntry("Link of preference definition \"{0}\": attribute \"{1}\" is \"{2}\" in the system and \"{3}\" in the file.")
	public static final String PREFERENCE_LINK_CONFLICT = "6";

	/**
	 * {0} the kind of object, {1} its name, {2} the preference category.
	 */
	@RBEntry("{0} \"{1}\": preference category \"{2}\" does not exist.")
	public static final String PREFERENCE_CATEGORY_DOES_NOT_EXIST = "7";

	/**
	 * {0} the kind of object, {1} its name, {2} the preference client.
	 */
	@RBEntry("{0} \"{1}\": preference client \"{2}\" does not exist.")
	public static final String PREFERENCE_CLIENT_DOES_NOT_EXIST = "8";

	/**
	 * {0} the preference, {1} the level, {2} the attribute, {3} the value in the system, {4} the value in the file.
	 */
	@RBEntry("Multi-valued preference instance \"{0}\" at {1}: attribute \"{2}\" is \"{3}\" in the system and \"{4}\" in the file.")
	public static final String MULTIVALUED_PREFERENCE_INSTANCE_CONFLICT = "9";

	/**
	 * {0} the preference, {1} the level, {2} the value key, {3} the attribute, {4} the value in the system, {5} the value in the file.
	 */
	@RBEntry("Multi-valued preference instance \"{0}\" at {1}, key \"{2}\": attribute \"{3}\" is \"{4}\" in the system and \"{5}\" in the file.")
	public static final String MULTIVALUED_PREFERENCE_VALUE_CONFLICT = "10";

	/**
	 * {0} is the preference, {1} the level and {2} the key. The next entry covers the opposite
	 * case.
	 */
	@RBEntry("Multi-valued preference instance \"{0}\" at {1}: key \"{2}\" is in the file but not in the system.")
	public static final String MULTIVALUED_PREFERENCE_KEY_NOT_IN_SYSTEM = "11";

	/**
	 * {0} is the preference, {1} the level and {2} the key that is found only in the system.
	 */
	@RBEntry("Multi-valued preference instance \"{0}\" at {1}: key \"{2}\" is in the system but not in the file.")
	public static final String MULTIVALUED_PREFERENCE_KEY_NOT_IN_FILE = "12";

	/**
	 * {0} the preference definition, {1} the attribute, {2} the role in the file, {3} the role it stands for.
	 */
	@RBEntry("Preference category link of \"{0}\": attribute \"{1}\" is \"{2}\" ({3}) in the file and differs from the system.")
	public static final String PREFERENCE_CATEGORY_ROLE_CONFLICT = "13";

	/**
	 * {0} the kind of object, {1} its name, {2} the category role.
	 */
	@RBEntry("{0} \"{1}\": category role \"{2}\" is not valid.")
	public static final String PREFERENCE_CATEGORY_ROLE_NOT_VALID = "14";
}
