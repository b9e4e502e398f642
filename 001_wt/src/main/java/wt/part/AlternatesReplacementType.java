package wt.part;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * The kinds of alternate of a part: a part that may replace it in every assembly.
 */
@GenAsEnumeratedType
public final class AlternatesReplacementType extends _AlternatesReplacementType {

	private static final long serialVersionUID = 1L;

	/**
	 * The internal value "alternate" matches the ALTERNATE.value entry of
	 * AlternatesReplacementTypeRB.
	 */
	public static final AlternatesReplacementType ALTERNATE = toAlternatesReplacementType("alternate");
}
