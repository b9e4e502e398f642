package wt.type;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * The operations whose access to an attribute is controlled.
 */
@GenAsEnumeratedType
public class AttributeAccessOperations extends _AttributeAccessOperations {
    /**
     * Values, display names and order come from AttributeAccessOperationsRB.
     */
    static final long serialVersionUID = 1;
}
