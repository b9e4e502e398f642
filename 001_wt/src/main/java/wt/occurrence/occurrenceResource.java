package wt.occurrence;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The messages of the occurrence package.
 */
@RBUUID("wt.occurrence.occurrenceResource")
public class occurrenceResource extends WTListResourceBundle {

	/**
	 * The string values, not the field names, are the bundle keys; keys need not be numeric or
	 * contiguous, as NO_DELEGATE shows.
	 */
	@RBEntry("Only a stored occurrence can have its data copied.")
	public static final String OCCURRENCE_NOT_PERSISTENT = "0";

	/**
	 * {0} is the occurrence name.
	 */
	@RBEntry("The name \"{0}\" is already used by another occurrence in the same context.")
	public static final String NAME_NOT_UNIQUE = "4";

	/**
	 * {0} is the class that failed.
	 */
	@RBEntry("The occurrence data could not be copied in {0}.")
	public static final String COPY_FAILED = "11";

	/**
	 * {0} is the delegate interface and {1} the class it was looked up for.
	 */
	@RBEntry("No {0} is registered for {1}.")
	public static final String NO_DELEGATE = "NO_DELEGATE";
}
