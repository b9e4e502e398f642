/*
 * Resource bundle that gives each default attribute access operation an internal value, a display
 * label and a sort position, under keys of the form NAME.value, NAME.display and NAME.order.
 */
package wt.type;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of DefaultAttributeAccessOperations.
 */
@RBUUID("wt.type.DefaultAttributeAccessOperationsRB")
public class DefaultAttributeAccessOperationsRB extends WTListResourceBundle {

    @RBEntry("VIEW")
    public static final String VIEW_VALUE = "VIEW.value";

    @RBEntry("View")
    public static final String VIEW_DISPLAY = "VIEW.display";

    /**
     * The order entries are strings; VIEW at 0 sorts before MODIFY at 1.
     */
    @RBEntry("0")
    public static final String VIEW_ORDER = "VIEW.order";

    @RBEntry("MODIFY")
    public static final String MODIFY_VALUE = "MODIFY.value";

    @RBEntry("Modify")
    public static final String MODIFY_DISPLAY = "MODIFY.display";

    @RBEntry("1")
    public static final String MODIFY_ORDER = "MODIFY.order";
}
