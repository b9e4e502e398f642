package wt.occurrence;

/**
 * Link with a CombinedPathOccurrenceData as role A and a CombinedPathOccurrence as role B.
 */
public class CombinedPathOccurrenceDataLink extends _CombinedPathOccurrenceDataLink {
	/**
	 * Fixed so the serialized form does not change when the class is rebuilt.
	 */
	static final long serialVersionUID = 1;
}
