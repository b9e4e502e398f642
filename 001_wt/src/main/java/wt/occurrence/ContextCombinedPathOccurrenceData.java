package wt.occurrence;

/**
 * Link class whose role A is a PathOccurrenceContext and whose role B is a
 * CombinedPathOccurrenceData.
 */
public class ContextCombinedPathOccurrenceData extends _ContextCombinedPathOccurrenceData {
	/**
	 * Fixed so the serialized form does not change when the class is rebuilt.
	 */
	static final long serialVersionUID = 1;
}
