/*
 * Resource bundle for the IOPState values. Each state has three keys: its stored value, its
 * display text and its order.
 */
package wt.sandbox;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of IOPState.
 */
@RBUUID("wt.sandbox.IOPStateRB")
public class IOPStateRB extends WTListResourceBundle {

    /**
     * The order entries run 0, 10, 20, 30, 40, which sorts IOP_N_A first and IOP_TERMINAL last.
     */
    @RBEntry("IOP_N_A")
    public static final String IOP_N_A_VALUE = "IOP_N_A.value";

    @RBEntry("Iop N A")
    public static final String IOP_N_A_DISPLAY = "IOP_N_A.display";

    @RBEntry("0")
    public static final String IOP_N_A_ORDER = "IOP_N_A.order";

    @RBEntry("IOP_O_O")
    public static final String IOP_O_O_VALUE = "IOP_O_O.value";

    @RBEntry("Iop O O")
    public static final String IOP_O_O_DISPLAY = "IOP_O_O.display";

    @RBEntry("10")
    public static final String IOP_O_O_ORDER = "IOP_O_O.order";

    @RBEntry("IOP_DEPRECATED")
    public static final String IOP_DEPRECATED_VALUE = "IOP_DEPRECATED.value";

    @RBEntry("Iop Deprecated")
    public static final String IOP_DEPRECATED_DISPLAY = "IOP_DEPRECATED.display";

    @RBEntry("20")
    public static final String IOP_DEPRECATED_ORDER = "IOP_DEPRECATED.order";

    @RBEntry("IOP_ABANDONED")
    public static final String IOP_ABANDONED_VALUE = "IOP_ABANDONED.value";

    @RBEntry("Iop Abandoned")
    public static final String IOP_ABANDONED_DISPLAY = "IOP_ABANDONED.display";

    @RBEntry("30")
    public static final String IOP_ABANDONED_ORDER = "IOP_ABANDONED.order";

    @RBEntry("IOP_TERMINAL")
    public static final String IOP_TERMINAL_VALUE = "IOP_TERMINAL.value";

    @RBEntry("Iop Terminal")
    public static final String IOP_TERMINAL_DISPLAY = "IOP_TERMINAL.display";

    /**
     * A state added here needs all three keys, with an order that places it among the others.
     */
    @RBEntry("40")
    public static final String IOP_TERMINAL_ORDER = "IOP_TERMINAL.order";
}
