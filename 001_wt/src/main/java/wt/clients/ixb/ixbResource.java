package wt.clients.ixb;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Labels of the import and delete reports: how an object was found, and what became of it.
 */
@RBUUID("wt.clients.ixb.ixbResource")
public class ixbResource extends WTListResourceBundle {

	/**
	 * The strings on the right are the bundle keys and must stay fixed for stored lookups; the
	 * annotations give the default English texts.
	 */
	@RBEntry("Created")
	public static final String CREATED							= "324";

	@RBEntry("Updated")
	public static final String UPDATED							= "325";

	@RBEntry("Deleted")
	public static final String DELETED							= "327";

	@RBEntry("Searched by name")
	public static final String SEARCHED_BY_NAME							= "330";

	@RBEntry("Not deleted: conflicts found")
	public static final String NOT_DELETED_CONFLICT							= "331";

	@RBEntry("Skipped: conflicts found")
	public static final String SKIPPED_CONFLICT							= "332";
}
