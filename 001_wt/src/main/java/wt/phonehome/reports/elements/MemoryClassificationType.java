package wt.phonehome.reports.elements;

/**
 * The kind of memory a reading is about.
 */
public enum MemoryClassificationType {
	/**
	 * UNKNOWN is for a reading of none of the listed kinds.
	 */
	PHYSICAL, SWAP, HEAP, NON_HEAP, UNKNOWN
}
