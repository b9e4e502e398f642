/*
 * Bundle entries for the CREATOR actor role: its internal value, display text, order and default
 * flag, each under its own key.
 */
package wt.project;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Values of ActorRole: for each, its internal value, display and order.
 */
@RBUUID("wt.project.ActorRoleRB")
public class ActorRoleRB extends WTListResourceBundle {

    @RBEntry("CREATOR")
    public static final String CREATOR_VALUE = "CREATOR.value";

    @RBEntry("Creator")
    public static final String CREATOR_DISPLAY = "CREATOR.display";

    @RBEntry("10")
    public static final String CREATOR_ORDER = "CREATOR.order";

    /**
     * The entry text "true" sets the default flag for CREATOR.
     */
    @RBEntry("true")
    public static final String CREATOR_DEFAULT = "CREATOR.defaultValue";
}
