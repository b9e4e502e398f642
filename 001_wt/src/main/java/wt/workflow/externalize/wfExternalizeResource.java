/*
 * Maps string keys to the texts of the externalization log, looked up through the bundle named in
 * RBUUID. Most texts begin or end with a space, which reads as if they are meant to be joined with
 * other values in a log line rather than stand alone.
 */
package wt.workflow.externalize;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the log that the externalization of workflow expressions writes (WFExternClassGenerator).
 */
@RBUUID("wt.workflow.externalize.wfExternalizeResource")
public class wfExternalizeResource extends WTListResourceBundle {

	@RBEntry(" Externalization started at ")
	public static final String KEY_0 = "0";

	@RBEntry(" Externalization ended at ")
	public static final String KEY_1 = "1";

	@RBEntry(" Class: ")
	public static final String KEY_2 = "2";

	@RBEntry(" Storing the code in the template: ")
	public static final String KEY_3 = "3";

	@RBEntry(" Compilation: ")
	public static final String KEY_4 = "4";

	/**
	 * KEY_5, KEY_6 and KEY_7 are status words; KEY_9 has the same text as KEY_7 under a different
	 * key.
	 */
	@RBEntry("successful")
	public static final String KEY_5 = "5";

	@RBEntry("skipped")
	public static final String KEY_6 = "6";

	@RBEntry("failed")
	public static final String KEY_7 = "7";

	@RBEntry(" Externalization of the class ended at ")
	public static final String KEY_8 = "8";

	@RBEntry("failed")
	public static final String KEY_9 = "9";

	@RBEntry(" Process template: ")
	public static final String KEY_10 = "10";

	@RBEntry("iteration ")
	public static final String KEY_11 = "11";

	/**
	 * A separator text with spaces on both sides.
	 */
	@RBEntry(" ====== ")
	public static final String KEY_12 = "12";

	@RBEntry(" organization: ")
	public static final String KEY_13 = "13";

	@RBEntry(" Source file: ")
	public static final String KEY_14 = "14";

	@RBEntry(" Block template: ")
	public static final String KEY_15 = "15";

	/**
	 * Unlike most entries, this one has no leading space.
	 */
	@RBEntry("Error: ")
	public static final String KEY_16 = "16";

	@RBEntry(" Class generation: ")
	public static final String KEY_17 = "17";

	@RBEntry(" container: ")
	public static final String KEY_18 = "18";

}
