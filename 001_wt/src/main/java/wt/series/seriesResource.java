/*
 * Maps each numeric key string to an English message of the series code. A caller passes the key
 * and an array of inserts, and each {n} takes the insert at index n. The order of inserts
 * therefore has to match the entry it names, and that order differs from entry to entry: some
 * entries put the series first and others the value first.
 */
package wt.series;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the wt.series package, by the keys its classes use.
 */
@RBUUID("wt.series.seriesResource")
public class seriesResource extends WTListResourceBundle {

	/**
	 * The value goes at {0} and the series at {1}; KEY_1 below uses the same order for the other
	 * end of the series.
	 */
	@RBEntry("\"{0}\" is the last value of the series {1}; it cannot be incremented.")
	public static final String KEY_0 = "0";

	@RBEntry("\"{0}\" is the first value of the series {1}; it cannot be decremented.")
	public static final String KEY_1 = "1";

	@RBEntry("\"{0}\" is not a value of the series {1}.")
	public static final String KEY_2 = "2";

	@RBEntry("The series could not be made: its class is missing or cannot be created.")
	public static final String KEY_6 = "6";

	@RBEntry("The file-based series are not valid XML of series.")
	public static final String KEY_7 = "7";

	@RBEntry("There is no series named \"{0}\", or it has no values.")
	public static final String KEY_8 = "8";

	@RBEntry("Only a site administrator may load or read the file-based series.")
	public static final String KEY_10 = "10";

	@RBEntry("The file-based series were loaded.")
	public static final String KEY_11 = "11";

	@RBEntry("Loading the file-based series ...")
	public static final String KEY_12 = "12";

	/**
	 * The series name comes first and the duplicated value second; KEY_14 keeps that order for
	 * seed names.
	 */
	@RBEntry("The value \"{1}\" appears more than once in the series \"{0}\".")
	public static final String KEY_13 = "13";

	@RBEntry("The seed name \"{1}\" appears more than once in the series \"{0}\".")
	public static final String KEY_14 = "14";

	@RBEntry("The series name \"{0}\" is used more than once.")
	public static final String KEY_15 = "15";

	/**
	 * The forbidden characters go at {0} and the name at {1}, the reverse of the order the
	 * sentence reads in; KEY_18 adds the seed name as a third insert.
	 */
	@RBEntry("The series name \"{1}\" is empty or contains one of the characters \"{0}\".")
	public static final String KEY_17 = "17";

	@RBEntry("The seed name \"{2}\" of the series \"{1}\" is empty or contains one of the characters \"{0}\".")
	public static final String KEY_18 = "18";

	@RBEntry("The series \"{0}\" has an empty value.")
	public static final String KEY_19 = "19";

	@RBEntry("The series \"{0}\" has no values.")
	public static final String KEY_20 = "20";

	@RBEntry("The seed \"{1}\" of the series \"{0}\" has no values.")
	public static final String KEY_21 = "21";

	/**
	 * The insert at {0} may be either a value or a level number.
	 */
	@RBEntry("The value or level {0} is outside the series {1}.")
	public static final String KEY_22 = "22";

	@RBEntry("The file-based series of \"{0}\" could not be loaded.")
	public static final String KEY_23 = "23";

	@RBEntry("The series \"{0}\" is not valid; it was not loaded.")
	public static final String KEY_24 = "24";

	/**
	 * Takes no inserts.
	 */
	@RBEntry("Usage: java wt.series.LoadFileBasedSeries <file> -load|-read [-u <user name>] [-p <password>]")
	public static final String KEY_25 = "25";

	@RBEntry("The file-based series were written to \"{0}\".")
	public static final String KEY_26 = "26";

	@RBEntry("The file-based series could not be written to \"{0}\".")
	public static final String KEY_27 = "27";

	@RBEntry("No file-based series are stored.")
	public static final String KEY_28 = "28";

	@RBEntry("The file \"{0}\" is missing or empty.")
	public static final String KEY_29 = "29";

	@RBEntry("More than one value of the series \"{0}\" is marked as the initial revision.")
	public static final String KEY_30 = "30";

	@RBEntry("The value \"{0}\" revises to \"{1}\", which is not a value of the series.")
	public static final String KEY_31 = "31";

	@RBEntry("The value \"{0}\" revises to \"{1}\", which does not come after it in the series.")
	public static final String KEY_32 = "32";

	/**
	 * Three inserts: the delimiter at {0}, the value at {1} and the series at {2}; KEY_34 uses the
	 * same order, with the stepped result at {1}.
	 */
	@RBEntry("The value \"{1}\" of the series \"{2}\" contains the delimiter \"{0}\".")
	public static final String KEY_33 = "33";

	@RBEntry("Stepping the series {2} gives \"{1}\", which contains its delimiter \"{0}\".")
	public static final String KEY_34 = "34";

	/**
	 * The value comes before the series, unlike KEY_13 and KEY_14, which name the series first.
	 */
	@RBEntry("The value \"{0}\" cannot be removed from the series \"{1}\": it is in use.")
	public static final String KEY_36 = "36";
}
