/*
 * Resource entries for the single UNTRACED trace code: its stored value, display text, sort order
 * and default flag.
 */
package wt.configuration;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of TraceCode.
 */
@RBUUID("wt.configuration.TraceCodeRB")
public class TraceCodeRB extends WTListResourceBundle {

    @RBEntry("UNTRACED")
    public static final String UNTRACED_VALUE = "UNTRACED.value";

    @RBEntry("Untraced")
    public static final String UNTRACED_DISPLAY = "UNTRACED.display";

    /**
     * Order 0 places this value first.
     */
    @RBEntry("0")
    public static final String UNTRACED_ORDER = "UNTRACED.order";

    /**
     * Marks UNTRACED as the default value.
     */
    @RBEntry("true")
    public static final String UNTRACED_DEFAULT = "UNTRACED.defaultValue";
}
