package wt.query.qml;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Messages of the QML (query markup) processing.
 */
@RBUUID("wt.query.qml.qmlResource")
public class qmlResource extends WTListResourceBundle {

    /**
     * {0} and {1} are the aliases of the two joined tables.
     */
    @RBEntry("The tables \"{0}\" and \"{1}\" cannot each be an outer join of the other.")
    public static final String MUTUAL_OUTER_JOIN = "5";

    /**
     * {0} is the link class.
     */
    @RBEntry("The link class \"{0}\" is not concrete and cannot be correlated.")
    public static final String LINK_NOT_CONCRETE = "6";

    /**
     * {0} is the class and {1} the reference.
     */
    @RBEntry("The reference \"{1}\" of class \"{0}\" cannot be correlated: a descendant of the referenced class is iterated.")
    public static final String ITERATED_REFERENCE = "7";

    /**
     * {0} is the element name.
     */
    @RBEntry("The QML element \"{0}\" is not supported here.")
    public static final String UNSUPPORTED_ELEMENT = "10";

    /**
     * {0} is the element name.
     */
    @RBEntry("The QML document has no \"{0}\" element.")
    public static final String MISSING_ELEMENT = "11";
}
