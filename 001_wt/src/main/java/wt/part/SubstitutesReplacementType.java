package wt.part;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * The kinds of substitute of a part: a part that may replace it in one assembly.
 */
@GenAsEnumeratedType
public final class SubstitutesReplacementType extends _SubstitutesReplacementType {

	private static final long serialVersionUID = 1L;

	/**
	 * This is the only value. Its key must equal the SUBSTITUTE_VALUE entry in
	 * SubstitutesReplacementTypeRB.
	 */
	public static final SubstitutesReplacementType SUBSTITUTE = toSubstitutesReplacementType("substitute");
}
