package wt.occurrence;

/**
 * Link between a PathOccurrenceContext in role A and a PathOccurrenceData in role B.
 */
public class ContextPathOccurrenceData extends _ContextPathOccurrenceData {
	/**
	 * Fixed so the serialized form does not change when the class is rebuilt.
	 */
	static final long serialVersionUID = 1;
}
