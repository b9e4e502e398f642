/*
 * Supplies resource entries keyed as the constant name plus a field, giving each sort order its
 * stored value, its display text and its sort position.
 */
package wt.query.qml;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Values of SortOrderType: for each, its internal value, display and order.
 */
@RBUUID("wt.query.qml.SortOrderTypeRB")
public class SortOrderTypeRB extends WTListResourceBundle {

    @RBEntry("asc")
    public static final String ASC_VALUE = "ASC.value";

    @RBEntry("Ascending")
    public static final String ASC_DISPLAY = "ASC.display";

    /**
     * ASC at 10 sorts before DESC at 20.
     */
    @RBEntry("10")
    public static final String ASC_ORDER = "ASC.order";

    /**
     * Only ASC carries a default entry, which makes ascending the default.
     */
    @RBEntry("true")
    public static final String ASC_DEFAULT = "ASC.defaultValue";

    @RBEntry("desc")
    public static final String DESC_VALUE = "DESC.value";

    @RBEntry("Descending")
    public static final String DESC_DISPLAY = "DESC.display";

    @RBEntry("20")
    public static final String DESC_ORDER = "DESC.order";
}
