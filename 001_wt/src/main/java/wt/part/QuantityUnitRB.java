/*
 * Defines seven units (EA, AS_NEEDED, KG, M, L, SQ_M and CU_M), each with a value key, a display
 * key and an order key of the form NAME.value, NAME.display and NAME.order; EA alone also has a
 * NAME.defaultValue key.
 */
package wt.part;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of QuantityUnit: the units in which the quantity of a part is counted.
 */
@RBUUID("wt.part.QuantityUnitRB")
public class QuantityUnitRB extends WTListResourceBundle {

    /**
     * QuantityUnit.EA is built from this same string "ea", so the two must change together.
     */
    @RBEntry("ea")
    public static final String EA_VALUE = "EA.value";

    @RBEntry("each")
    public static final String EA_DISPLAY = "EA.display";

    @RBEntry("0")
    public static final String EA_ORDER = "EA.order";

    /**
     * This marks EA as the default unit; no other unit in this bundle has a defaultValue key.
     */
    @RBEntry("true")
    public static final String EA_DEFAULT = "EA.defaultValue";

    /**
     * Values are lowercase keys that may hold underscores, while the display entries beside them
     * are readable text, e.g. as_needed is shown as "as needed".
     */
    @RBEntry("as_needed")
    public static final String AS_NEEDED_VALUE = "AS_NEEDED.value";

    @RBEntry("as needed")
    public static final String AS_NEEDED_DISPLAY = "AS_NEEDED.display";

    /**
     * The order keys rise by ten from EA's 0 to CU_M's 60, so the sequence is EA, AS_NEEDED, KG,
     * M, L, SQ_M, CU_M.
     */
    @RBEntry("10")
    public static final String AS_NEEDED_ORDER = "AS_NEEDED.order";

    @RBEntry("kg")
    public static final String KG_VALUE = "KG.value";

    @RBEntry("kilograms")
    public static final String KG_DISPLAY = "KG.display";

    @RBEntry("20")
    public static final String KG_ORDER = "KG.order";

    @RBEntry("m")
    public static final String M_VALUE = "M.value";

    @RBEntry("meters")
    public static final String M_DISPLAY = "M.display";

    @RBEntry("30")
    public static final String M_ORDER = "M.order";

    @RBEntry("l")
    public static final String L_VALUE = "L.value";

    @RBEntry("liters")
    public static final String L_DISPLAY = "L.display";

    @RBEntry("40")
    public static final String L_ORDER = "L.order";

    @RBEntry("sq_m")
    public static final String SQ_M_VALUE = "SQ_M.value";

    @RBEntry("square meters")
    public static final String SQ_M_DISPLAY = "SQ_M.display";

    @RBEntry("50")
    public static final String SQ_M_ORDER = "SQ_M.order";

    @RBEntry("cu_m")
    public static final String CU_M_VALUE = "CU_M.value";

    @RBEntry("cubic meters")
    public static final String CU_M_DISPLAY = "CU_M.display";

    @RBEntry("60")
    public static final String CU_M_ORDER = "CU_M.order";
}
