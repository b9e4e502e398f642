package wt.occurrence;

/**
 * A link between two PathOccurrences, where role A is the sub path and role B is the super path.
 */
public class SubPathSuperPath extends _SubPathSuperPath {
	/**
	 * Serialization version of the class; keep it at 1 so earlier streams stay readable.
	 */
	static final long serialVersionUID = 1;
}
