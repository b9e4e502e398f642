/*
 * An enumerated type whose behaviour comes from its generated superclass.
 */
package wt.part;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

@GenAsEnumeratedType
public final class PartType extends _PartType {

	private static final long serialVersionUID = 1L;

}
