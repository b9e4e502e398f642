package wt.type;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the type system; the generated classes of this package name this bundle.
 */
@RBUUID("wt.type.typeResource")
public class typeResource extends WTListResourceBundle {

	/**
	 * {0} is the name of the type.
	 */
	@RBEntry("The type \"{0}\" is not defined.")
	public static final String TYPE_NOT_DEFINED = "TYPE_NOT_DEFINED";

	/**
	 * {0} is the attribute name, {1} the type.
	 */
	@RBEntry("The attribute \"{0}\" of \"{1}\" cannot be read or written.")
	public static final String ATTRIBUTE_ACCESS_FAILED = "ATTRIBUTE_ACCESS_FAILED";
}
