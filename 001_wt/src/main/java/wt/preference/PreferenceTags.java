/*
 * Holds the String names used as element tags and attribute names for preference categories,
 * clients, definitions, their links and instances, including the multi-valued forms, with no
 * methods or state. Every field is a compile-time constant, so Java copies its value into each
 * class that uses it, and a changed value takes effect there only after that class is recompiled.
 */
package wt.preference;

public class PreferenceTags {

	// Constants for Export
	public static final String PREFERENCE_EXPORT_APPLICATION = "preferenceExportApplication";

	// Tags for All Preference Business Objects
	public static final String PREFERENCE_CATEGORY = "PreferenceCategory";
	public static final String PREFERENCE_CLIENT = "PreferenceClient";
	public static final String PREFERENCE_DEFINITION = "PreferenceDefinition";
	/**
	 * Unlike its neighbours, this value is not simply the constant's name in CamelCase; it starts
	 * with Link.
	 */
	public static final String PREFERENCE_CLIENT_DEFINITION_LINK = "LinkPreferenceClientDefinition";
	public static final String PREFERENCE_INSTANCE = "PreferenceInstance";

	// Attributes common to All Preference Business Objects
	public static final String NAME = "name";
	public static final String PARENT_NAME = "parentName";
	public static final String DISPLAY_NAME = "displayName";
	/**
	 * Display name, description and full description each come as three separate strings: the
	 * plain one, a Key form and a Value form.
	 */
	public static final String DISPLAY_NAME_KEY = "displayNameKey";
	public static final String DISPLAY_NAME_VALUE = "displayNameValue";
	public static final String DESCRIPTION = "description";
	public static final String DESCRIPTION_KEY = "descriptionKey";
	public static final String DESCRIPTION_VALUE = "descriptionValue";

	// PreferenceClient
	public static final String VISIBILITY = "visibility";

	// PreferenceCategory
	public static final String CATEGORY_NAME = "categoryName";

	// PreferenceDefinition
	public static final String FULL_DESCRIPTION = "fullDescription";
	public static final String FULL_DESCRIPTION_KEY = "fullDescriptionKey";
	public static final String FULL_DESCRIPTION_VALUE = "fullDescriptionValue";
	public static final String DEFAULT_VALUE = "defaultValue";
	public static final String HANDLER = "handler";
	public static final String DEFAULT_COMMENTS = "defaultComments";

	// PreferenceClientDefinitionLink
	public static final String CLIENT_OVERRIDE = "clientOverride";
	public static final String CLIENT_DELIGATE = "clientDelegate";

	// PreferenceInstance
	public static final String CLIENT_DATA = "clientData";
	public static final String CLIENT_NAME = "clientName";
	public static final String COMMENTS = "comments";
	/**
	 * The value is username, not user, so the tag text differs from the constant's name.
	 */
	public static final String USER = "username";
	public static final String CONTAINER_NAME = "containerName";
	public static final String ORGANIZATION = "organization";
	/**
	 * LOCK yields locked and LOCK_ONLY yields lockOnly; they are two different attributes, and one
	 * string never matches the other.
	 */
	public static final String LOCK = "locked";
	public static final String VALUE = "value";
	public static final String CONTAINER_CLASS = "containerClass";
	public static final String PARENT_CONTAINER_PATH = "parentContainerPath";
	public static final String LOCK_ONLY = "lockOnly";

	// Constants for Import/Export for MV Preferences
	public static final String PREFERENCE_IMP_EXP = "PreferenceImpExp";
	public static final String BEGIN_MV_PREFERENCE_INSTANCE = "BeginMVPreferenceInstance";
	public static final String MV_PREFERENCE_INSTANCE = "MVPreferenceInstance";
	public static final String END_MV_PREFERENCE_INSTANCE = "EndMVPreferenceInstance";
	
	public static final String VALUE_KEY="valuekey";
	public static final String EXISTING_MV_PREFERENCE_INST_SET="ExistingMvPreferenceInstanceSet";
	public static final String MV_PREFERENCE_INST_SET="MvPreferenceInstanceSet";
	public static final String MV_PREFERENCE_INST_MAP= "MvPreferenceInstanceMap";
	public static final String IS_MV_PREFERENCE_INST= "IsMvPreferenceInstance";
	public static final String MV_PREFERENCE= "MVPrefenence";
	public static final String OBJECT_TYPE="ObjectType";
	/**
	 * Its value differs from that of BEGIN_MV_PREFERENCE_INSTANCE, so the two constants are not
	 * interchangeable in a string comparison.
	 */
	public static final String MV_PREFERENCE_INSTANCE_BEGIN="MVPrefenenceInstanceBegin";
	public static final String MV_PREFERENCE_DEFINITION_NAME="MVPrefenenceDefinition";


	// Attributes/Name for Multi-Value Preference Business Objects
	public static final String PREFERENCE_CATEGORY_DEFINITION_LINK = "LinkPreferenceCategoryDefinition";
	public static final String CATEGORY_ROLE = "categoryRole";
	public static final String DEFINITION_OID = "definitionOid";
	public static final String CLIENT_OID = "clientOid";
	public static final String ADDITIONAL_IMPORT_PRIORITY = "additionalImportPriority";
	/**
	 * Holds the same string as ADDITIONAL_IMPORT_PRIORITY, so either constant names the same
	 * attribute; changing only one of them would make them diverge.
	 */
	public static final String XML_ATTR_BAC_ADDITIONAL_IMPORT_PRIORITY = "additionalImportPriority";
	public static final String PREFERENCE_INSTANCE_OID = "instanceOid";

}
