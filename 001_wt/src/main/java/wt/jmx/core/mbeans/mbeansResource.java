/*
 * Shared message texts; each constant's value is the bundle key, and its RBEntry text is the
 * default message.
 */
package wt.jmx.core.mbeans;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Texts shared by the monitoring MBeans.
 */
@RBUUID("wt.jmx.core.mbeans.mbeansResource")
public final class mbeansResource extends WTListResourceBundle
{
	/**
	 * Keys need not be consecutive; only uniqueness matters.
	 */
	@RBEntry("Start of the interval")
	public static final String INTERVAL_START = "66";
	@RBEntry("End of the interval")
	public static final String INTERVAL_END = "67";
	@RBEntry("Length of the interval in seconds")
	public static final String INTERVAL_SECONDS = "70";
}
