package wt.part;

/**
 * Raised when the line numbers of the usages of a part are used inconsistently, as when numbered
 * and unnumbered lines are mixed under one parent.
 */
public class LineNumberUsageException extends PartException {
	private static final long serialVersionUID = 1;

	/**
	 * The message is looked up by key in the resource bundle and filled in with args.
	 */
	public LineNumberUsageException(String resource, String key, Object[] args) {
		super(resource, key, args);
	}
}
