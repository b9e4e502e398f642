/*
 * Maps the string keys used by the wt.workflow.engine classes to message texts, which are looked
 * up by key through the resource bundle named in RBUUID. Texts containing {0} take one argument,
 * which fills that place when the message is formatted; the others take none. Several keys share
 * the same text, so code must select a message by its key, not by its wording.
 */
package wt.workflow.engine;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the wt.workflow.engine package, by the keys its classes use.
 */
@RBUUID("wt.workflow.engine.engineResource")
public class engineResource extends WTListResourceBundle {

	/**
	 * One argument fills {0}; keys 8, 10, 13, 14, 25, 26 and 38 carry the same text under
	 * different keys.
	 */
	@RBEntry("An error occurred: {0}")
	public static final String KEY_0 = "0";

	/**
	 * Same text as KEY_20; callers choose between them by key.
	 */
	@RBEntry("Transition not allowed: {0}")
	public static final String KEY_1 = "1";

	@RBEntry("Already running: {0}")
	public static final String KEY_2 = "2";

	@RBEntry("Invalid data: {0}")
	public static final String KEY_4 = "4";

	/**
	 * Takes no argument, unlike KEY_0, which has the same wording plus a {0} part.
	 */
	@RBEntry("An error occurred.")
	public static final String KEY_5 = "5";

	@RBEntry("Source not available: {0}")
	public static final String KEY_6 = "6";

	@RBEntry("A workflow error occurred: {0}")
	public static final String KEY_7 = "7";

	@RBEntry("An error occurred: {0}")
	public static final String KEY_8 = "8";

	@RBEntry("Data missing: {0}")
	public static final String KEY_9 = "9";

	@RBEntry("An error occurred: {0}")
	public static final String KEY_10 = "10";

	@RBEntry("A workflow error occurred: {0}")
	public static final String KEY_11 = "11";

	@RBEntry("An error occurred: {0}")
	public static final String KEY_13 = "13";

	@RBEntry("An error occurred: {0}")
	public static final String KEY_14 = "14";

	@RBEntry("Transition not allowed: {0}")
	public static final String KEY_20 = "20";

	@RBEntry("Failed transition: {0}")
	public static final String KEY_21 = "21";

	@RBEntry("Cannot start: {0}")
	public static final String KEY_22 = "22";

	@RBEntry("An error occurred: {0}")
	public static final String KEY_25 = "25";

	@RBEntry("An error occurred: {0}")
	public static final String KEY_26 = "26";

	/**
	 * Plain entries like this take no argument, so an argument passed with such a key fills no
	 * place in the text.
	 */
	@RBEntry("Message.")
	public static final String KEY_31 = "31";

	@RBEntry("An error occurred: {0}")
	public static final String KEY_38 = "38";

	@RBEntry("Message.")
	public static final String KEY_39 = "39";

	@RBEntry("Message.")
	public static final String KEY_40 = "40";

	@RBEntry("Message.")
	public static final String KEY_41 = "41";

	/**
	 * Takes one argument, unlike the plain "Message." entries around it.
	 */
	@RBEntry("Message: {0}")
	public static final String KEY_46 = "46";

	@RBEntry("Message.")
	public static final String KEY_47 = "47";

	@RBEntry("Message.")
	public static final String KEY_48 = "48";

	@RBEntry("Message.")
	public static final String KEY_53 = "53";

	@RBEntry("Message.")
	public static final String KEY_61 = "61";

	@RBEntry("Message.")
	public static final String KEY_62 = "62";

	@RBEntry("Message.")
	public static final String KEY_69 = "69";

	/**
	 * One argument fills {0}, as in KEY_46.
	 */
	@RBEntry("Message: {0}")
	public static final String KEY_70 = "70";

	@RBEntry("Message.")
	public static final String KEY_71 = "71";

	@RBEntry("Message.")
	public static final String KEY_72 = "72";

	@RBEntry("Message.")
	public static final String KEY_73 = "73";

	@RBEntry("Message.")
	public static final String KEY_109 = "109";
}
