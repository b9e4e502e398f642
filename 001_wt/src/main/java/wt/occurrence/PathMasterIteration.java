package wt.occurrence;

/**
 * Link from a PathOccurrenceDataMaster (role A) to a PathOccurrenceData (role B).
 */
public class PathMasterIteration extends _PathMasterIteration {
	/**
	 * Serialization version of the class; keep it at 1 so earlier streams stay readable.
	 */
	static final long serialVersionUID = 1;
}
