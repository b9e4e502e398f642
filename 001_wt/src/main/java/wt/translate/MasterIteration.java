package wt.translate;

/**
 * The link of a translatable iteration to its master (held as a reference in the iteration).
 */
public class MasterIteration extends _MasterIteration {

	/**
	 * Fixed serial version; keeping it lets stored serialized forms still be read.
	 */
	static final long serialVersionUID = 1L;
}
