/*
 * Resource bundle of the view markup package's display names, errors, interference type names and
 * interference status labels. Each constant is its own key string. The RBEntry annotation holds
 * the English text, and {n} placeholders are filled from inserts, for example by
 * ViewMarkUpException's bundle constructor.
 */
package wt.viewmarkup;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages and labels of the view markup package.
 */
@RBUUID("wt.viewmarkup.viewmarkupResource")
public class viewmarkupResource extends WTListResourceBundle {

	/**
	 * This entry and the next give the display names of the two main classes.
	 */
	@RBEntry("Derived Image")
	public static final String DERIVEDIMAGE_DISPLAY_NAME = "DERIVEDIMAGE_DISPLAY_NAME";

	@RBEntry("Markup")
	public static final String WTMARKUP_DISPLAY_NAME = "WTMARKUP_DISPLAY_NAME";

	@RBEntry("View")
	public static final String VIEW_MARKUP_LABEL = "VIEW_MARKUP_LABEL";

	/**
	 * {0} is the image.
	 */
	@RBEntry("The derived image {0} has not been saved.")
	public static final String IMAGE_NOT_PERSISTED = "IMAGE_NOT_PERSISTED";

	@RBEntry("The markups cannot be linked.")
	public static final String INVALID_MARKUP_LINK = "INVALID_MARKUP_LINK";

	/**
	 * {0} is the template name and {1} the markup. The text quotes the template name.
	 */
	@RBEntry("Life cycle template \"{0}\" for markup {1} was not found.")
	public static final String MARKUP_NO_LIFE_CYCLE_TEMPLATE = "MARKUP_NO_LIFE_CYCLE_TEMPLATE";

	/**
	 * Callers use the key, NO_PERMISSION_VIEWABLE. The text says the markup is locked, and {0} is
	 * that markup.
	 */
	@RBEntry("Markup {0} is locked.")
	public static final String NO_PERMISSION_VIEWABLE = "NO_PERMISSION_VIEWABLE";

	/**
	 * The TN_ entries name the interference kinds: hard, soft, contact, and the report that groups
	 * them.
	 */
	@RBEntry("Hard Interference")
	public static final String TN_HARD = "TN_HARD";

	@RBEntry("Soft Interference")
	public static final String TN_SOFT = "TN_SOFT";

	@RBEntry("Contact")
	public static final String TN_TOUCH = "TN_TOUCH";

	@RBEntry("Interference Report")
	public static final String TN_REPORT = "TN_REPORT";

	/**
	 * Each interference status has four entries: a short label, a tooltip, and a "still detected"
	 * form of each. Their keys are the status key plus _TOOLTIP, _EXTANT and _TOOLTIP_EXTANT.
	 */
	@RBEntry("New")
	public static final String NEW_INTERFERENCE = "NEW_INTERFERENCE";

	@RBEntry("New interference")
	public static final String NEW_INTERFERENCE_TOOLTIP = "NEW_INTERFERENCE_TOOLTIP";

	/**
	 * The _EXTANT entries are the labels for an interference that is detected again. They have the
	 * same structure as the plain labels.
	 */
	@RBEntry("New (still detected)")
	public static final String NEW_INTERFERENCE_EXTANT = "NEW_INTERFERENCE_EXTANT";

	@RBEntry("New interference, still detected")
	public static final String NEW_INTERFERENCE_TOOLTIP_EXTANT = "NEW_INTERFERENCE_TOOLTIP_EXTANT";

	/**
	 * Existing status, with the same four-entry pattern as New.
	 */
	@RBEntry("Existing")
	public static final String EXISTING_INTERFERENCE = "EXISTING_INTERFERENCE";

	@RBEntry("Existing interference")
	public static final String EXISTING_INTERFERENCE_TOOLTIP = "EXISTING_INTERFERENCE_TOOLTIP";

	@RBEntry("Existing (still detected)")
	public static final String EXISTING_INTERFERENCE_EXTANT = "EXISTING_INTERFERENCE_EXTANT";

	@RBEntry("Existing interference, still detected")
	public static final String EXISTING_INTERFERENCE_TOOLTIP_EXTANT = "EXISTING_INTERFERENCE_TOOLTIP_EXTANT";

	/**
	 * Modified status. The two statuses after it narrow the change to a location or a part.
	 */
	@RBEntry("Modified")
	public static final String MODIFIED_INTERFERENCE = "MODIFIED_INTERFERENCE";

	@RBEntry("Modified interference")
	public static final String MODIFIED_INTERFERENCE_TOOLTIP = "MODIFIED_INTERFERENCE_TOOLTIP";

	@RBEntry("Modified (still detected)")
	public static final String MODIFIED_INTERFERENCE_EXTANT = "MODIFIED_INTERFERENCE_EXTANT";

	@RBEntry("Modified interference, still detected")
	public static final String MODIFIED_INTERFERENCE_TOOLTIP_EXTANT = "MODIFIED_INTERFERENCE_TOOLTIP_EXTANT";

	/**
	 * Modified Location status, with the same four-entry pattern.
	 */
	@RBEntry("Modified Location")
	public static final String MODIFIED_LOCATION_INTERFERENCE = "MODIFIED_LOCATION_INTERFERENCE";

	@RBEntry("Modified Location interference")
	public static final String MODIFIED_LOCATION_INTERFERENCE_TOOLTIP = "MODIFIED_LOCATION_INTERFERENCE_TOOLTIP";

	@RBEntry("Modified Location (still detected)")
	public static final String MODIFIED_LOCATION_INTERFERENCE_EXTANT = "MODIFIED_LOCATION_INTERFERENCE_EXTANT";

	@RBEntry("Modified Location interference, still detected")
	public static final String MODIFIED_LOCATION_INTERFERENCE_TOOLTIP_EXTANT = "MODIFIED_LOCATION_INTERFERENCE_TOOLTIP_EXTANT";

	/**
	 * Modified Part status. A new status needs all four keys to follow this naming pattern.
	 */
	@RBEntry("Modified Part")
	public static final String MODIFIED_PART_INTERFERENCE = "MODIFIED_PART_INTERFERENCE";

	@RBEntry("Modified Part interference")
	public static final String MODIFIED_PART_INTERFERENCE_TOOLTIP = "MODIFIED_PART_INTERFERENCE_TOOLTIP";

	@RBEntry("Modified Part (still detected)")
	public static final String MODIFIED_PART_INTERFERENCE_EXTANT = "MODIFIED_PART_INTERFERENCE_EXTANT";

	@RBEntry("Modified Part interference, still detected")
	public static final String MODIFIED_PART_INTERFERENCE_TOOLTIP_EXTANT = "MODIFIED_PART_INTERFERENCE_TOOLTIP_EXTANT";
}
