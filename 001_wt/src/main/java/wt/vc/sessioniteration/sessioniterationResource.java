/*
 * Maps numeric string keys to the message patterns of the session iteration package. Callers look
 * a message up by its key constant, and a placeholder such as {0} is filled from the argument
 * passed with it.
 */
package wt.vc.sessioniteration;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the wt.vc.sessioniteration package, by the keys its classes use.
 */
@RBUUID("wt.vc.sessioniteration.sessioniterationResource")
public class sessioniterationResource extends WTListResourceBundle {

	/**
	 * Many keys share this same text, yet each is a separate entry, so the key a caller picks
	 * still decides which entry is looked up.
	 */
	@RBEntry("An error occurred.")
	public static final String KEY_0 = "0";

	@RBEntry("An error occurred.")
	public static final String KEY_1 = "1";

	@RBEntry("An error occurred.")
	public static final String KEY_2 = "2";

	/**
	 * Keys 3, 4, 6 and 18 are the only ones taking an argument; the rest are fixed text.
	 */
	@RBEntry("Message: {0}")
	public static final String KEY_3 = "3";

	@RBEntry("An error occurred: {0}")
	public static final String KEY_4 = "4";

	@RBEntry("An error occurred.")
	public static final String KEY_5 = "5";

	@RBEntry("An error occurred: {0}")
	public static final String KEY_6 = "6";

	@RBEntry("An error occurred.")
	public static final String KEY_7 = "7";

	@RBEntry("An error occurred.")
	public static final String KEY_8 = "8";

	@RBEntry("An error occurred.")
	public static final String KEY_9 = "9";

	@RBEntry("An error occurred.")
	public static final String KEY_10 = "10";

	@RBEntry("An error occurred.")
	public static final String KEY_11 = "11";

	@RBEntry("An error occurred.")
	public static final String KEY_12 = "12";

	@RBEntry("An error occurred.")
	public static final String KEY_13 = "13";

	@RBEntry("An error occurred.")
	public static final String KEY_14 = "14";

	@RBEntry("An error occurred.")
	public static final String KEY_15 = "15";

	@RBEntry("An error occurred.")
	public static final String KEY_16 = "16";

	@RBEntry("An error occurred.")
	public static final String KEY_17 = "17";

	/**
	 * Keys run from 0 to 18 with no gaps; a new entry needs an unused value, because two constants
	 * with the same value would name one message.
	 */
	@RBEntry("Message: {0}")
	public static final String KEY_18 = "18";
}
