package wt.occurrence;

/**
 * Link class whose role A is a PathOccurrenceMasterContext and whose role B is a PathOccurrence.
 */
public class ContextPathOccurrence extends _ContextPathOccurrence {
	/**
	 * Fixed so the serialized form does not change when the class is rebuilt.
	 */
	static final long serialVersionUID = 1;
}
