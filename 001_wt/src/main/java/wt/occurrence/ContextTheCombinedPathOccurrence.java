package wt.occurrence;

/**
 * Link between a PathOccurrenceMasterContext in role A and a CombinedPathOccurrence in role B.
 */
public class ContextTheCombinedPathOccurrence extends _ContextTheCombinedPathOccurrence {
	/**
	 * Fixed so the serialized form does not change when the class is rebuilt.
	 */
	static final long serialVersionUID = 1;
}
