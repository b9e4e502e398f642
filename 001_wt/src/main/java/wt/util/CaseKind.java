package wt.util;

/**
 * The case in which string values are stored: as entered, in upper case or in lower case.
 */
public enum CaseKind
{
	/**
	 * AS_IS keeps letters as entered; UPPER and LOWER fold them.
	 */
	AS_IS, UPPER, LOWER;
}
