package wt.introspection;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the introspection package (wt.introspection).
 */
@RBUUID("wt.introspection.introspectionResource")
public class introspectionResource extends WTListResourceBundle {

    /**
     * {0} is the name of the class.
     */
    @RBEntry("No class information is found for \"{0}\".")
    public static final String CLASS_NOT_FOUND = "1";

    /**
     * {0} is the name of the link class.
     */
    @RBEntry("\"{0}\" is not a link class.")
    public static final String NOT_A_LINK = "2";

    /**
     * {0} is the name of the attribute, {1} is the maximum length.
     */
    @RBEntry("The value of \"{0}\" is longer than the maximum of {1} characters.")
    public static final String UPPER_LIMIT = "20";

    /**
     * {0} is the name of the attribute, {1} is the lowest allowed value.
     */
    @RBEntry("The value of \"{0}\" is below the minimum of {1}.")
    public static final String LOWER_LIMIT = "21";

    /**
     * {0} is the name of the attribute.
     */
    @RBEntry("The value of \"{0}\" cannot be null.")
    public static final String REQUIRED = "22";

    /**
     * {0} is the name of the attribute, {1} is the name of the reference type.
     */
    @RBEntry("The value of \"{0}\" must be a {1}.")
    public static final String WRONG_REFERENCE_TYPE = "35";

    /**
     * {0} is the name of the class.
     */
    @RBEntry("The columns of \"{0}\" cannot be learned from its writeExternal.")
    public static final String COLUMNS_NOT_LEARNED = "36";
}
