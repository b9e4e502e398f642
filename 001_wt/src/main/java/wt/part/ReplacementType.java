package wt.part;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * The kind of a replacement of a part by another: the base of the alternate and substitute kinds.
 */
@GenAsEnumeratedType
public class ReplacementType extends _ReplacementType {

	/**
	 * Fixed so serialized values stay readable while the class keeps its shape.
	 */
	private static final long serialVersionUID = 1L;


}
