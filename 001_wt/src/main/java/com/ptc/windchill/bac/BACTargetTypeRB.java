/*
 * Lists the entries from which BACTargetType builds its values, under keys of the form NAME.value,
 * NAME.display, NAME.order and NAME.defaultValue.
 */
package com.ptc.windchill.bac;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Values of BACTargetType: for each, its internal value, display and order.
 */
@RBUUID("com.ptc.windchill.bac.BACTargetTypeRB")
public class BACTargetTypeRB extends WTListResourceBundle {

    @RBEntry("SYNCHRONIZED")
    public static final String SYNCHRONIZED_VALUE = "SYNCHRONIZED.value";

    @RBEntry("Synchronized")
    public static final String SYNCHRONIZED_DISPLAY = "SYNCHRONIZED.display";

    /**
     * The lower order, 10 against 20, belongs to SYNCHRONIZED, which alone has a defaultValue
     * entry, set to true.
     */
    @RBEntry("10")
    public static final String SYNCHRONIZED_ORDER = "SYNCHRONIZED.order";

    @RBEntry("true")
    public static final String SYNCHRONIZED_DEFAULT = "SYNCHRONIZED.defaultValue";

    @RBEntry("SELECTIVEMODE")
    public static final String SELECTIVEMODE_VALUE = "SELECTIVEMODE.value";

    @RBEntry("Selective mode")
    public static final String SELECTIVEMODE_DISPLAY = "SELECTIVEMODE.display";

    @RBEntry("20")
    public static final String SELECTIVEMODE_ORDER = "SELECTIVEMODE.order";
}
