/*
 * Enumerated type of the units of a part's quantity; its values are defined in QuantityUnitRB.
 */
package wt.part;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

@GenAsEnumeratedType
public final class QuantityUnit extends _QuantityUnit {

	private static final long serialVersionUID = 1L;

	public static final QuantityUnit EA = toQuantityUnit("ea");
}
