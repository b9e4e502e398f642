/*
 * Resource bundle of the import conflict messages: each constant's value equals its name and is
 * the lookup key, and the RBEntry text above it is the message. Its numbered placeholders are
 * filled by position from the inserts, so a caller must order the inserts by placeholder number,
 * not by where the placeholders appear in the text.
 */
package wt.ixb.publicforhandlers.imp;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the conflicts found while importing.
 */
@RBUUID("wt.ixb.publicforhandlers.imp.IXBImpConflictRB")
public class IXBImpConflictRB extends WTListResourceBundle {

	/**
	 * Takes two inserts, {0} the actor role name and {1} the object that uses it; the role, state,
	 * task and transition entries below follow the same order.
	 */
	@RBEntry("Actor role \"{0}\" used by \"{1}\" does not exist.")
	public static final String ACTOR_ROLE_DOES_NOT_EXISTS = "ACTOR_ROLE_DOES_NOT_EXISTS";

	/**
	 * Takes one insert, the existing object; the preference entries below also take one each,
	 * except the category and definition link entry.
	 */
	@RBEntry("The participant of existing object \"{0}\" differs from the imported one.")
	public static final String EXISTING_OBJECT_PARTICIPANT_CONFLICT = "EXISTING_OBJECT_PARTICIPANT_CONFLICT";

	@RBEntry("Multi-valued preference instance \"{0}\" has been updated on the target.")
	public static final String MULTIVALUED_PREFERENCE_INSTANCE_ON_TARGET_HAS_BEEN_UPDATED = "MULTIVALUED_PREFERENCE_INSTANCE_ON_TARGET_HAS_BEEN_UPDATED";

	@RBEntry("A multi-valued preference instance with identity \"{0}\" already exists.")
	public static final String MULTIVALUED_PREFERENCE_INSTANCE_WITH_SAME_IDENTITY_ALREADY_EXISTS = "MULTIVALUED_PREFERENCE_INSTANCE_WITH_SAME_IDENTITY_ALREADY_EXISTS";

	@RBEntry("You are not authorized to modify the ownership of \"{0}\".")
	public static final String NOT_AUTHORIZED_TO_MODIFY_OWNERSHIP = "NOT_AUTHORIZED_TO_MODIFY_OWNERSHIP";

	@RBEntry("Parent preference category \"{0}\" does not exist.")
	public static final String PARENT_PREFERENCE_CATEGORY_DOES_NOT_EXIST = "PARENT_PREFERENCE_CATEGORY_DOES_NOT_EXIST";

	@RBEntry("Parent preference client \"{0}\" does not exist.")
	public static final String PARENT_PREFERENCE_CLIENT_DOES_NOT_EXIST = "PARENT_PREFERENCE_CLIENT_DOES_NOT_EXIST";

	@RBEntry("Parent preference instance \"{0}\" does not exist.")
	public static final String PARENT_PREFERENCE_INSTANCE_DOES_NOT_EXIST = "PARENT_PREFERENCE_INSTANCE_DOES_NOT_EXIST";

	/**
	 * Takes two inserts, the category first and the definition second.
	 */
	@RBEntry("The link of preference category \"{0}\" and definition \"{1}\" has been updated on the target.")
	public static final String PREFERENCE_CATEGORY_DEFINITION_LINK_ON_TARGET_HAS_BEEN_UPDATED = "PREFERENCE_CATEGORY_DEFINITION_LINK_ON_TARGET_HAS_BEEN_UPDATED";

	@RBEntry("Preference category \"{0}\" does not exist.")
	public static final String PREFERENCE_CATEGORY_DOES_NOT_EXIST = "PREFERENCE_CATEGORY_DOES_NOT_EXIST";

	@RBEntry("Preference category \"{0}\" has been updated on the target.")
	public static final String PREFERENCE_CATEGORY_ON_TARGET_HAS_BEEN_UPDATED = "PREFERENCE_CATEGORY_ON_TARGET_HAS_BEEN_UPDATED";

	@RBEntry("A preference category named \"{0}\" already exists.")
	public static final String PREFERENCE_CATEGORY_WITH_SAME_NAME_ALREADY_EXISTS = "PREFERENCE_CATEGORY_WITH_SAME_NAME_ALREADY_EXISTS";

	@RBEntry("Preference client \"{0}\" does not exist.")
	public static final String PREFERENCE_CLIENT_DOES_NOT_EXIST = "PREFERENCE_CLIENT_DOES_NOT_EXIST";

	@RBEntry("Preference client \"{0}\" has been updated on the target.")
	public static final String PREFERENCE_CLIENT_ON_TARGET_HAS_BEEN_UPDATED = "PREFERENCE_CLIENT_ON_TARGET_HAS_BEEN_UPDATED";

	@RBEntry("A preference client named \"{0}\" already exists.")
	public static final String PREFERENCE_CLIENT_WITH_SAME_NAME_ALREADY_EXISTS = "PREFERENCE_CLIENT_WITH_SAME_NAME_ALREADY_EXISTS";

	@RBEntry("Preference definition \"{0}\" does not exist.")
	public static final String PREFERENCE_DEFINITION_DOES_NOT_EXIST = "PREFERENCE_DEFINITION_DOES_NOT_EXIST";

	@RBEntry("Preference definition \"{0}\" has been updated on the target.")
	public static final String PREFERENCE_DEFINITION_ON_TARGET_HAS_BEEN_UPDATED = "PREFERENCE_DEFINITION_ON_TARGET_HAS_BEEN_UPDATED";

	@RBEntry("A preference definition named \"{0}\" already exists.")
	public static final String PREFERENCE_DEFINITION_WITH_SAME_NAME_ALREADY_EXISTS = "PREFERENCE_DEFINITION_WITH_SAME_NAME_ALREADY_EXISTS";

	@RBEntry("Role \"{0}\" used by \"{1}\" does not exist.")
	public static final String ROLE_DOES_NOT_EXISTS = "ROLE_DOES_NOT_EXISTS";

	@RBEntry("State \"{0}\" used by \"{1}\" does not exist.")
	public static final String STATE_DOES_NOT_EXISTS = "STATE_DOES_NOT_EXISTS";

	@RBEntry("Task \"{0}\" used by \"{1}\" does not exist.")
	public static final String TASK_NAME_DOES_NOT_EXISTS = "TASK_NAME_DOES_NOT_EXISTS";

	@RBEntry("Transition \"{0}\" used by \"{1}\" does not exist.")
	public static final String TRANSITION_DOES_NOT_EXISTS = "TRANSITION_DOES_NOT_EXISTS";

	/**
	 * Here {0} is the class and {1} the variable that uses it.
	 */
	@RBEntry("Class \"{0}\" of variable \"{1}\" does not exist.")
	public static final String VARIABLE_CLASS_DOES_NOT_EXISTS = "VARIABLE_CLASS_DOES_NOT_EXISTS";

	/**
	 * The text shows {1} before {0}: insert 0 is the object and insert 1 its container, so inserts
	 * {"Doc A", "Lib B"} read "The container "Lib B" of "Doc A" does not exist."
	 */
	@RBEntry("The container \"{1}\" of \"{0}\" does not exist.")
	public static final String CONTAINER_DOES_NOT_EXIST_CONFLICT = "CONTAINER_DOES_NOT_EXIST_CONFLICT";

	/**
	 * Has no placeholders, so any inserts given are not shown.
	 */
	@RBEntry("You have no read access to the container.")
	public static final String NO_READ_ACCESS_TO_CONTAINER = "NO_READ_ACCESS_TO_CONTAINER";

	/**
	 * As in the container entry, insert 0 is the object and insert 1 the participant.
	 */
	@RBEntry("Participant \"{1}\" of \"{0}\" was not found.")
	public static final String PARTICIPANT_NOT_FOUND = "PARTICIPANT_NOT_FOUND";

	/**
	 * Takes three inserts in the order object, participant, attribute name.
	 */
	@RBEntry("Participant \"{1}\" of attribute \"{2}\" of \"{0}\" was not found.")
	public static final String ATTRIBUTE_PARTICIPANT_NOT_FOUND = "ATTRIBUTE_PARTICIPANT_NOT_FOUND";

	/**
	 * One insert, the team template name.
	 */
	@RBEntry("Team template \"{0}\" does not exist.")
	public static final String TEAM_TEMPLATE_DOES_NOT_EXISTS = "TEAM_TEMPLATE_DOES_NOT_EXISTS";

	/**
	 * Shows only {0}, so only the object is needed.
	 */
	@RBEntry("A participant of \"{0}\" was exported as secured information.")
	public static final String PARTICIPANT_EXPORTED_AS_SECURED = "PARTICIPANT_EXPORTED_AS_SECURED";

	/**
	 * Uses {0} and {2} but not {1}, so the inserts still need an element at index 1 for the
	 * attribute name to land at index 2.
	 */
	@RBEntry("The participant of attribute \"{2}\" of \"{0}\" was exported as secured information.")
	public static final String ATTRIBUTE_PARTICIPANT_EXPORTED_AS_SECURED = "ATTRIBUTE_PARTICIPANT_EXPORTED_AS_SECURED";

	/**
	 * Inserts are the object, then the user name, as in PARTICIPANT_NOT_FOUND.
	 */
	@RBEntry("User \"{1}\" of \"{0}\" was not found; it may be created as a replicated user.")
	public static final String USER_NOT_FOUND_MAY_BE_REPLICATED = "USER_NOT_FOUND_MAY_BE_REPLICATED";

	/**
	 * Three inserts in the order object, user, attribute, matching
	 * ATTRIBUTE_PARTICIPANT_NOT_FOUND.
	 */
	@RBEntry("User \"{1}\" of attribute \"{2}\" of \"{0}\" was not found; it may be created as a replicated user.")
	public static final String ATTRIBUTE_USER_NOT_FOUND_MAY_BE_REPLICATED = "ATTRIBUTE_USER_NOT_FOUND_MAY_BE_REPLICATED";

}
