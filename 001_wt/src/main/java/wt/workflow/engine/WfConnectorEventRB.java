/*
 * Resource entries for the single WfConnectorEvent value FIRE: its stored value, its display text
 * and its order number, under the keys FIRE.value, FIRE.display and FIRE.order.
 */
package wt.workflow.engine;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of WfConnectorEvent.
 */
@RBUUID("wt.workflow.engine.WfConnectorEventRB")
public class WfConnectorEventRB extends WTListResourceBundle {

    @RBEntry("FIRE")
    public static final String FIRE_VALUE = "FIRE.value";

    @RBEntry("Fire")
    public static final String FIRE_DISPLAY = "FIRE.display";

    @RBEntry("0")
    public static final String FIRE_ORDER = "FIRE.order";
}
