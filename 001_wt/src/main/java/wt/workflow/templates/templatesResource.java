/*
 * Maps message keys to English text. All six keys share the same pattern with one {0} argument, so
 * the formatted text alone does not tell which key produced it; only the key does.
 */
package wt.workflow.templates;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the wt.workflow.templates package, by the keys its classes use.
 */
@RBUUID("wt.workflow.templates.templatesResource")
public class templatesResource extends WTListResourceBundle {

	@RBEntry("An error occurred: {0}")
	public static final String KEY_89 = "89";

	@RBEntry("An error occurred: {0}")
	public static final String KEY_90 = "90";

	@RBEntry("An error occurred: {0}")
	public static final String KEY_120 = "120";

	@RBEntry("An error occurred: {0}")
	public static final String KEY_140 = "140";

	@RBEntry("An error occurred: {0}")
	public static final String KEY_480 = "480";

	@RBEntry("An error occurred: {0}")
	public static final String KEY_490 = "490";
}
