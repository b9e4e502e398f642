package wt.type;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * The context in which an attribute of a type is mapped to a column or an exchange format.
 */
@GenAsEnumeratedType
public class AttributeMappingContext extends _AttributeMappingContext {
    /**
     * Values, display names and order come from AttributeMappingContextRB.
     */
    static final long serialVersionUID = 1;
}
