/*
 * Resource bundle of the two values of SelectionOperatorType, giving each its stored value,
 * display text and sort order, with UNION first at order 0.
 */
package wt.query.specification;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of SelectionOperatorType.
 */
@RBUUID("wt.query.specification.SelectionOperatorTypeRB")
public class SelectionOperatorTypeRB extends WTListResourceBundle {

    @RBEntry("UNION")
    public static final String UNION_VALUE = "UNION.value";

    @RBEntry("Union")
    public static final String UNION_DISPLAY = "UNION.display";

    @RBEntry("0")
    public static final String UNION_ORDER = "UNION.order";

    /**
     * Only UNION has a defaultValue entry; INTERSECT has none.
     */
    @RBEntry("true")
    public static final String UNION_DEFAULT = "UNION.defaultValue";

    @RBEntry("INTERSECT")
    public static final String INTERSECT_VALUE = "INTERSECT.value";

    /**
     * INTERSECT is displayed as Intersection, so its display text differs from its stored value.
     */
    @RBEntry("Intersection")
    public static final String INTERSECT_DISPLAY = "INTERSECT.display";

    @RBEntry("10")
    public static final String INTERSECT_ORDER = "INTERSECT.order";
}
