/*
 * Holds the messages and date patterns of wt.util as a list resource bundle. Each constant's value
 * is a lookup key, and its RBEntry holds the English text, while RBComment and RBArgComment0 hold
 * notes on the text or on its first argument.
 */
package wt.util;

import wt.util.resource.RBArgComment0;
import wt.util.resource.RBComment;
import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages and date formats of the utilities (wt.util).
 */
@RBUUID("wt.util.utilResource")
public class utilResource extends WTListResourceBundle {

	@RBEntry("Resource not found: {0}")
	@RBArgComment0("the name of the resource")
	public static final String RESOURCE_NOT_FOUND = "0";

	/**
	 * Three nested-exception texts (keys 1, 2 and 28) cover what the preceding message ends with;
	 * keys 2 and 28 share English text but keep separate keys and notes.
	 */
	@RBEntry("; nested exception is:")
	@RBComment("Introduces a nested exception after a message ending with a period.")
	public static final String NESTED_AFTER_PERIOD = "1";

	@RBEntry(" Nested exception is:")
	@RBComment("Introduces a nested exception after a message.")
	public static final String NESTED = "2";

	/**
	 * Pattern letters: yyyy year, MM month, dd day, HH hour 0-23, mm minute, z time zone name;
	 * keys 4 and 22 drop parts of this.
	 */
	@RBEntry("yyyy-MM-dd HH:mm z")
	@RBComment("Date format of event times (SimpleDateFormat pattern).")
	public static final String EVENT_TIME_FORMAT = "3";

	@RBEntry("yyyy-MM-dd HH:mm")
	@RBComment("Date format of times (SimpleDateFormat pattern).")
	public static final String TIME_FORMAT = "4";

	@RBEntry("The cache size is too large.")
	public static final String CACHE_TOO_LARGE = "5";

	@RBEntry("Registry file not readable: {0}")
	@RBArgComment0("the name of the file")
	public static final String REGISTRY_NOT_READABLE = "9";

	@RBEntry("Registry file could not be opened.")
	public static final String REGISTRY_NOT_OPENED = "11";

	@RBEntry("The remote object could not be cloned.")
	public static final String CLONE_FAILED = "13";

	@RBEntry("The remote object could not be exported: no server reference.")
	public static final String NO_SERVER_REF = "14";

	@RBEntry("The remote object could not be exported.")
	public static final String EXPORT_FAILED = "15";

	@RBEntry("yyyy-MM-dd")
	@RBComment("Date format of dates (SimpleDateFormat pattern).")
	public static final String DATE_FORMAT = "22";

	@RBEntry(" Nested exception is:")
	@RBComment("Introduces a nested exception after a message ending with a line break.")
	public static final String NESTED_AFTER_LINE = "28";
}
