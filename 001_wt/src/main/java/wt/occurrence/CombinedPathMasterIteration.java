package wt.occurrence;

/**
 * Link whose role A is a CombinedPathOccurrenceDataMaster and role B a CombinedPathOccurrenceData.
 */
public class CombinedPathMasterIteration extends _CombinedPathMasterIteration {
	/**
	 * Fixed so the serialized form does not change when the class is rebuilt.
	 */
	static final long serialVersionUID = 1;
}
