package wt.part;

/**
 * The link between an instance replacement record (role A) and its replacement (role B).
 */
public class TheInstanceReplacementRecordReplacement extends _TheInstanceReplacementRecordReplacement {
	/**
	 * Kept fixed so serialized links stay readable after the class is recompiled.
	 */
	static final long serialVersionUID = 1;
}
