package wt.occurrence;

/**
 * Link whose role A is a WTDocument and role B a DocumentationOccurrenceData.
 */
public class OccurrenceDocumentReference extends _OccurrenceDocumentReference {
	/**
	 * Serialization version of the class; keep it at 1 so earlier streams stay readable.
	 */
	static final long serialVersionUID = 1;
}
