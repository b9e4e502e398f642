/*
 * Gives AlternatesReplacementType's one value its stored form, display label, sort order and
 * default flag, under keys of the form VALUE.suffix.
 */
package wt.part;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of AlternatesReplacementType.
 */
@RBUUID("wt.part.AlternatesReplacementTypeRB")
public class AlternatesReplacementTypeRB extends WTListResourceBundle {

    @RBEntry("alternate")
    public static final String ALTERNATE_VALUE = "ALTERNATE.value";

    @RBEntry("Alternate")
    public static final String ALTERNATE_DISPLAY = "ALTERNATE.display";

    @RBEntry("0")
    public static final String ALTERNATE_ORDER = "ALTERNATE.order";

    /**
     * Marks ALTERNATE as the default value of the type.
     */
    @RBEntry("true")
    public static final String ALTERNATE_DEFAULT = "ALTERNATE.defaultValue";
}
