/*
 * The resource bundle that EffectivityType builds its values from. Each value has .value, .display
 * and .order entries, reached through the key constants below.
 */
package wt.effectivity;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of EffectivityType.
 */
@RBUUID("wt.effectivity.EffectivityTypeRB")
public class EffectivityTypeRB extends WTListResourceBundle {

    /**
     * The .value strings are the ones that EffectivityType's constants pass to toEffectivityType,
     * so changing one breaks that lookup.
     */
    @RBEntry("DATE")
    public static final String DATE_VALUE = "DATE.value";

    @RBEntry("Date")
    public static final String DATE_DISPLAY = "DATE.display";

    @RBEntry("0")
    public static final String DATE_ORDER = "DATE.order";

    /**
     * DATE is the only value with a defaultValue entry.
     */
    @RBEntry("true")
    public static final String DATE_DEFAULT = "DATE.defaultValue";

    @RBEntry("SERIAL_NUMBER")
    public static final String SERIAL_NUMBER_VALUE = "SERIAL_NUMBER.value";

    @RBEntry("Serial Number")
    public static final String SERIAL_NUMBER_DISPLAY = "SERIAL_NUMBER.display";

    /**
     * The order values 0, 10 and 20 leave room to place a new value between existing ones without
     * renumbering them.
     */
    @RBEntry("10")
    public static final String SERIAL_NUMBER_ORDER = "SERIAL_NUMBER.order";

    @RBEntry("LOT_NUMBER")
    public static final String LOT_NUMBER_VALUE = "LOT_NUMBER.value";

    @RBEntry("Lot Number")
    public static final String LOT_NUMBER_DISPLAY = "LOT_NUMBER.display";

    @RBEntry("20")
    public static final String LOT_NUMBER_ORDER = "LOT_NUMBER.order";
}
