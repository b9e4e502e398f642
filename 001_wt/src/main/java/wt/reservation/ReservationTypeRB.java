/*
 * Supplies each reservation type with three entries under the keys <type>.value, <type>.display
 * and <type>.order: its stored value, its display text and its sort position.
 */
package wt.reservation;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of ReservationType.
 */
@RBUUID("wt.reservation.ReservationTypeRB")
public class ReservationTypeRB extends WTListResourceBundle {

    @RBEntry("modify")
    public static final String MODIFY_VALUE = "modify.value";

    @RBEntry("Modify")
    public static final String MODIFY_DISPLAY = "modify.display";

    /**
     * The order is a numeric string, so modify at 0 sorts before internal at 10.
     */
    @RBEntry("0")
    public static final String MODIFY_ORDER = "modify.order";

    @RBEntry("internal")
    public static final String INTERNAL_VALUE = "internal.value";

    @RBEntry("Internal")
    public static final String INTERNAL_DISPLAY = "internal.display";

    @RBEntry("10")
    public static final String INTERNAL_ORDER = "internal.order";
}
