/*
 * Resource bundle entries for three values: separable, inseparable and component. Each value has
 * keys for its stored value, its display text and its sort order, and only separable has a
 * default-value entry.
 */
package wt.part;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of PartType: whether a part can be taken apart.
 */
@RBUUID("wt.part.PartTypeRB")
public class PartTypeRB extends WTListResourceBundle {

    @RBEntry("separable")
    public static final String SEPARABLE_VALUE = "SEPARABLE.value";

    @RBEntry("separable")
    public static final String SEPARABLE_DISPLAY = "SEPARABLE.display";

    /**
     * The orders are 0, 10 and 20, which sort separable, then inseparable, then component, with
     * gaps between them.
     */
    @RBEntry("0")
    public static final String SEPARABLE_ORDER = "SEPARABLE.order";

    /**
     * Marks separable as the default; no other value has a defaultValue entry.
     */
    @RBEntry("true")
    public static final String SEPARABLE_DEFAULT = "SEPARABLE.defaultValue";

    @RBEntry("inseparable")
    public static final String INSEPARABLE_VALUE = "INSEPARABLE.value";

    @RBEntry("inseparable")
    public static final String INSEPARABLE_DISPLAY = "INSEPARABLE.display";

    @RBEntry("10")
    public static final String INSEPARABLE_ORDER = "INSEPARABLE.order";

    @RBEntry("component")
    public static final String COMPONENT_VALUE = "COMPONENT.value";

    @RBEntry("component")
    public static final String COMPONENT_DISPLAY = "COMPONENT.display";

    @RBEntry("20")
    public static final String COMPONENT_ORDER = "COMPONENT.order";
}
