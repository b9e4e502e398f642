/*
 * Holds the localized messages of the supersede package. Each key constant's value is its own
 * name, and the English text comes from its RBEntry annotation. The {0} and {1} placeholders are
 * filled in order from the arguments given when the message is formatted.
 */
package wt.supersede;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the wt.supersede package, by the keys its classes use.
 */
@RBUUID("wt.supersede.supersedeResource")
public class supersedeResource extends WTListResourceBundle {

	/**
	 * {0} is the object that was given as both the superseded and the superseding side.
	 */
	@RBEntry("An object cannot supersede itself: {0}")
	public static final String CANNOT_SUPERSEDE_OBJECT_BY_ITSELF = "CANNOT_SUPERSEDE_OBJECT_BY_ITSELF";

	/**
	 * {0} and {1} are the superseded and superseding objects that were rejected.
	 */
	@RBEntry("Invalid superseded or superseding objects (both must be given, masters of the same kind): {0}, {1}")
	public static final String INVALID_SUPERSEDE_ROLES = "INVALID_SUPERSEDE_ROLES";

	@RBEntry("Message: {0}, {1}")
	public static final String LOAD_SUPERSEDED_NOT_FOUND = "LOAD_SUPERSEDED_NOT_FOUND";

	@RBEntry("Message: {0}, {1}")
	public static final String LOAD_SUPERSEDING_NOT_FOUND = "LOAD_SUPERSEDING_NOT_FOUND";

	@RBEntry("Message: {0}")
	public static final String NO_SUPERSEDE_RELATION_BETWEEN_OBJECTS = "NO_SUPERSEDE_RELATION_BETWEEN_OBJECTS";

	@RBEntry("An error occurred: {0}, {1}")
	public static final String OBJECT_ADMIN_LOCKED = "OBJECT_ADMIN_LOCKED";

	/**
	 * {0} is the superseded object and {1} is the object that already supersedes it.
	 */
	@RBEntry("{0} is already superseded by {1}")
	public static final String SUPERSEDE_LINK_NOT_UNIQUE = "SUPERSEDE_LINK_NOT_UNIQUE";

	@RBEntry("Message: {0}")
	public static final String SUPERSEDE_OBJECTS_NOT_FOUND = "SUPERSEDE_OBJECTS_NOT_FOUND";

	@RBEntry("Message.")
	public static final String SUPERSEDE_RELATION_FAILED = "SUPERSEDE_RELATION_FAILED";
}
