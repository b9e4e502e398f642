package wt.query.qml;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * The sort order of a QML order-by column: ascending or descending.
 */
@GenAsEnumeratedType
public class SortOrderType extends _SortOrderType {
    static final long serialVersionUID = 1L;

    /**
     * "asc" and "desc" must match the value entries of SortOrderTypeRB.
     */
    public static final SortOrderType ASC = toSortOrderType("asc");
    public static final SortOrderType DESC = toSortOrderType("desc");

    SortOrderType() { super(); }
}
