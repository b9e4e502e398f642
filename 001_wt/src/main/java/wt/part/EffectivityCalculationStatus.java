/*
 * An enumerated type whose values and behaviour come from its generated superclass.
 */
package wt.part;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

@GenAsEnumeratedType
public final class EffectivityCalculationStatus extends _EffectivityCalculationStatus {

	private static final long serialVersionUID = 1L;

}
