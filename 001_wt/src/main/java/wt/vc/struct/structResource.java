/*
 * Maps message keys of the struct package to English texts; callers look a text up by each
 * constant's string value, which is the number or name it holds.
 */
package wt.vc.struct;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the wt.vc.struct package, by the keys its classes use.
 */
@RBUUID("wt.vc.struct.structResource")
public class structResource extends WTListResourceBundle {

	/**
	 * {0} takes the caller's first insert; keys 2, 13 and 20 carry the same text.
	 */
	@RBEntry("An error occurred: {0}")
	public static final String KEY_0 = "0";

	@RBEntry("An error occurred: {0}")
	public static final String KEY_2 = "2";

	/**
	 * Keys 4, 5, 6, 10, 11 and 12 share this text and its single insert.
	 */
	@RBEntry("Message: {0}")
	public static final String KEY_4 = "4";

	@RBEntry("Message: {0}")
	public static final String KEY_5 = "5";

	@RBEntry("Message: {0}")
	public static final String KEY_6 = "6";

	@RBEntry("Message: {0}")
	public static final String KEY_10 = "10";

	@RBEntry("Message: {0}")
	public static final String KEY_11 = "11";

	@RBEntry("Message: {0}")
	public static final String KEY_12 = "12";

	@RBEntry("An error occurred: {0}")
	public static final String KEY_13 = "13";

	@RBEntry("An error occurred: {0}")
	public static final String KEY_20 = "20";

	/**
	 * No inserts; INTERNAL_ERROR has the same text.
	 */
	@RBEntry("An error occurred.")
	public static final String KEY_300001 = "300001";

	@RBEntry("An error occurred.")
	public static final String INTERNAL_ERROR = "INTERNAL_ERROR";

	@RBEntry("An error occurred: {0}")
	public static final String INVALID_FILTER_LINKS_DELEGATE = "INVALID_FILTER_LINKS_DELEGATE";
}
