package wt.query.specification;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * How the results of the class searches of a criteria specification combine: their union, or
 * their intersection.
 */
@GenAsEnumeratedType
public class SelectionOperatorType extends _SelectionOperatorType {

    static final long serialVersionUID = 1;

    /**
     * These strings must match the value entries of SelectionOperatorTypeRB, where UNION is the
     * default.
     */
    public static final SelectionOperatorType UNION = toSelectionOperatorType("UNION");
    public static final SelectionOperatorType INTERSECT = toSelectionOperatorType("INTERSECT");
}
