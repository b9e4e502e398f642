package wt.templateutil.processor;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the template processors.
 */
@RBUUID("wt.templateutil.processor.processorResource")
public class processorResource extends WTListResourceBundle {

	/**
	 * {0} is the reason the request could not be processed.
	 */
	@RBEntry("The request could not be processed: {0}")
	public static final String INVALID_REQUEST = "3";

	/**
	 * The key strings identify entries across the localized bundles, so changing one breaks
	 * lookups of it.
	 */
	@RBEntry("Template")
	public static final String TEMPLATE = "6";

	@RBEntry("Enabled")
	public static final String ENABLED = "7";

	@RBEntry("Disabled")
	public static final String DISABLED = "8";
}
