/*
 * Defines a single entry, SUBSTITUTE, whose value matches the string
 * SubstitutesReplacementType.SUBSTITUTE is built from; it is also the default.
 */
package wt.part;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of SubstitutesReplacementType.
 */
@RBUUID("wt.part.SubstitutesReplacementTypeRB")
public class SubstitutesReplacementTypeRB extends WTListResourceBundle {

    @RBEntry("substitute")
    public static final String SUBSTITUTE_VALUE = "SUBSTITUTE.value";

    /**
     * The display text differs from the value only in its capital letter.
     */
    @RBEntry("Substitute")
    public static final String SUBSTITUTE_DISPLAY = "SUBSTITUTE.display";

    @RBEntry("0")
    public static final String SUBSTITUTE_ORDER = "SUBSTITUTE.order";

    @RBEntry("true")
    public static final String SUBSTITUTE_DEFAULT = "SUBSTITUTE.defaultValue";
}
