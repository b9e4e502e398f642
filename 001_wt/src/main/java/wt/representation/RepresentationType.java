package wt.representation;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * The kind of a representation of an object.
 */
@GenAsEnumeratedType
public final class RepresentationType extends _RepresentationType {

	/**
	 * Changing this makes values serialized under the old one unreadable.
	 */
	private static final long serialVersionUID = 1L;


}
