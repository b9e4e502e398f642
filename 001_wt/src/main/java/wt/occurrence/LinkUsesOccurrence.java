package wt.occurrence;

/**
 * Link whose role A is an OccurrenceableLink and role B a UsesOccurrence.
 */
public class LinkUsesOccurrence extends _LinkUsesOccurrence {
	/**
	 * Serialization version of the class; a different value makes streams written with 1
	 * unreadable.
	 */
	static final long serialVersionUID = 1;
}
