package wt.type;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * The attribute access operations that every type has by default.
 */
@GenAsEnumeratedType
public class DefaultAttributeAccessOperations extends _DefaultAttributeAccessOperations {
    /**
     * Values, display names and order come from DefaultAttributeAccessOperationsRB.
     */
    static final long serialVersionUID = 1;
}
