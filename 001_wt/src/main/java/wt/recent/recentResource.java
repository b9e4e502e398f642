/*
 * Supplies the recently visited service's error messages by numeric-string key; each fills {0}
 * with the container type or the object named in the message.
 */
package wt.recent;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the recently visited service.
 */
@RBUUID("wt.recent.recentResource")
public class recentResource extends WTListResourceBundle {

	@RBEntry("\"{0}\" is not a valid container type for the recently visited lists.")
	public static final String INVALID_CONTAINER_TYPE = "0";

	@RBEntry("The object \"{0}\" is not a container.")
	public static final String NOT_A_CONTAINER = "1";

	@RBEntry("The object \"{0}\" could not be found.")
	public static final String OBJECT_NOT_FOUND = "2";
}
