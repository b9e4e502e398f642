package wt.phonehome.reports.elements;

/**
 * The word size of a program or system.
 */
public enum ArchitectureType {
	/**
	 * UNKNOWN is for a word size that is neither of the other two.
	 */
	BIT_32, BIT_64, UNKNOWN
}
