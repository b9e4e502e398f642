package wt.occurrence;

/**
 * Link between a UsesOccurrenceContext in role A and a UsesOccurrence in role B.
 */
public class ContextTheUsesOccurrence extends _ContextTheUsesOccurrence {
	/**
	 * Fixed so the serialized form does not change when the class is rebuilt.
	 */
	static final long serialVersionUID = 1;
}
