package wt.occurrence;

/**
 * Link from a PathOccurrenceData (role A) to a PathOccurrence (role B).
 */
public class PathOccurrenceDataLink extends _PathOccurrenceDataLink {
	/**
	 * Serialization version of the class; keep it at 1 so earlier streams stay readable.
	 */
	static final long serialVersionUID = 1;
}
