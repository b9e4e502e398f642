package wt.viewmarkup;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * The kind of a markup: an annotation of a viewable, a clash between two items, or a clash report.
 */
@GenAsEnumeratedType
public class MarkUpType extends _MarkUpType {

	static final long serialVersionUID = 1;

	/**
	 * Codes must equal the value entries in MarkUpTypeRB. CLASH_REPORT uses the code
	 * "clashReport", not its constant name.
	 */
	public static final MarkUpType ANNOTATION = toMarkUpType("annotation");

	public static final MarkUpType CLASH = toMarkUpType("clash");

	public static final MarkUpType CLASH_REPORT = toMarkUpType("clashReport");
}
