package wt.navigation;

/**
 * The kinds of members that a navigation can collect.
 */
public class CollectionRequest {

	/** The parts (or part masters) of a structure. */
	public static final String WTPART_MEMBERS = "WTPART_MEMBERS";
}
