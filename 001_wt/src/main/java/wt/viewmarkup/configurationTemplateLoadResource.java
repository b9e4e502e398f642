/*
 * Resource bundle of the two messages the configuration template loader reports. Both messages
 * take placeholders.
 */
package wt.viewmarkup;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the configuration template loader (LoadWVSConfigurationTemplate).
 */
@RBUUID("wt.viewmarkup.configurationTemplateLoadResource")
public class configurationTemplateLoadResource extends WTListResourceBundle {

	/**
	 * {0} is the file named twice.
	 */
	@RBEntry("File {0} is named more than once.")
	public static final String DUPLICATE_REFERENCES = "DUPLICATE_REFERENCES";

	/**
	 * {0} is the directory and {1} the missing files.
	 */
	@RBEntry("Files missing from directory {0}: {1}")
	public static final String MISSING_FILES = "MISSING_FILES";
}
