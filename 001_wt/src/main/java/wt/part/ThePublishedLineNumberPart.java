package wt.part;

/**
 * The link between a published line number (role A) and its part (role B).
 */
public class ThePublishedLineNumberPart extends _ThePublishedLineNumberPart {
	/**
	 * Kept fixed so serialized links stay readable after the class is recompiled.
	 */
	static final long serialVersionUID = 1;
}
