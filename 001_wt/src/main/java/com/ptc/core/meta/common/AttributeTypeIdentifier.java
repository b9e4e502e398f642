package com.ptc.core.meta.common;

/**
 * Identifies an attribute of a type.
 */
public interface AttributeTypeIdentifier extends Identifier {

    /** The external form: the type's external form, "~" and the attribute's name. */
    public default String toExternalForm() {
        return toString();
    }

    /** The logical form: the attribute's name. */
    public default String toLogicalForm() {
        // Everything after the last '~': "WCTYPE|wt.part.WTPart~name" gives "name"; with no '~'
        // the whole form.
        String external = toExternalForm();
        return external.substring(external.lastIndexOf('~') + 1);
    }
}
