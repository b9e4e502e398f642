/*
 * Holds the resource entries of the four WfEmailAttachmentType values, PRIMARY, SECONDARY, ALL and
 * PRIMATIVE. Each value has a stored value, a display text and an order number, under keys made of
 * the name plus .value, .display or .order.
 */
package wt.workflow.engine;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of WfEmailAttachmentType.
 */
@RBUUID("wt.workflow.engine.WfEmailAttachmentTypeRB")
public class WfEmailAttachmentTypeRB extends WTListResourceBundle {

    @RBEntry("PRIMARY")
    public static final String PRIMARY_VALUE = "PRIMARY.value";

    @RBEntry("Primary")
    public static final String PRIMARY_DISPLAY = "PRIMARY.display";

    @RBEntry("0")
    public static final String PRIMARY_ORDER = "PRIMARY.order";

    @RBEntry("SECONDARY")
    public static final String SECONDARY_VALUE = "SECONDARY.value";

    @RBEntry("Secondary")
    public static final String SECONDARY_DISPLAY = "SECONDARY.display";

    @RBEntry("10")
    public static final String SECONDARY_ORDER = "SECONDARY.order";

    @RBEntry("ALL")
    public static final String ALL_VALUE = "ALL.value";

    @RBEntry("All")
    public static final String ALL_DISPLAY = "ALL.display";

    @RBEntry("20")
    public static final String ALL_ORDER = "ALL.order";

    /**
     * The value string is spelled PRIMATIVE, so any lookup of this value by name must use that
     * same spelling. Its order of 30 is the highest of the four, after ALL at 20.
     */
    @RBEntry("PRIMATIVE")
    public static final String PRIMATIVE_VALUE = "PRIMATIVE.value";

    @RBEntry("Primative")
    public static final String PRIMATIVE_DISPLAY = "PRIMATIVE.display";

    @RBEntry("30")
    public static final String PRIMATIVE_ORDER = "PRIMATIVE.order";
}
