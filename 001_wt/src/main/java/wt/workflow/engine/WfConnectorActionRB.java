/*
 * Resource entries for the five WfConnectorAction values, with three keys for each value: its
 * stored value, its display text and its order number. Each constant names a key, and its RBEntry
 * annotation gives the text stored under that key.
 */
package wt.workflow.engine;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of WfConnectorAction.
 */
@RBUUID("wt.workflow.engine.WfConnectorActionRB")
public class WfConnectorActionRB extends WTListResourceBundle {

    /**
     * Each VALUE entry is the same string that WfConnectorAction passes to toWfConnectorAction,
     * here ENABLE.
     */
    @RBEntry("ENABLE")
    public static final String ENABLE_VALUE = "ENABLE.value";

    @RBEntry("Enable")
    public static final String ENABLE_DISPLAY = "ENABLE.display";

    /**
     * ENABLE has the lowest order number, 0; the others rise in steps of ten, up to 40 for
     * MINUS_ONE.
     */
    @RBEntry("0")
    public static final String ENABLE_ORDER = "ENABLE.order";

    @RBEntry("DISABLE")
    public static final String DISABLE_VALUE = "DISABLE.value";

    @RBEntry("Disable")
    public static final String DISABLE_DISPLAY = "DISABLE.display";

    @RBEntry("10")
    public static final String DISABLE_ORDER = "DISABLE.order";

    @RBEntry("FIRE")
    public static final String FIRE_VALUE = "FIRE.value";

    @RBEntry("Fire")
    public static final String FIRE_DISPLAY = "FIRE.display";

    @RBEntry("20")
    public static final String FIRE_ORDER = "FIRE.order";

    @RBEntry("PLUS_ONE")
    public static final String PLUS_ONE_VALUE = "PLUS_ONE.value";

    @RBEntry("Plus One")
    public static final String PLUS_ONE_DISPLAY = "PLUS_ONE.display";

    @RBEntry("30")
    public static final String PLUS_ONE_ORDER = "PLUS_ONE.order";

    @RBEntry("MINUS_ONE")
    public static final String MINUS_ONE_VALUE = "MINUS_ONE.value";

    @RBEntry("Minus One")
    public static final String MINUS_ONE_DISPLAY = "MINUS_ONE.display";

    @RBEntry("40")
    public static final String MINUS_ONE_ORDER = "MINUS_ONE.order";
}
