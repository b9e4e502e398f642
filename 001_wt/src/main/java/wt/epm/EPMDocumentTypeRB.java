/*
 * Resource entries that define the EPMDocumentType values: for each kind, a stored value, a
 * display label and an order.
 */
package wt.epm;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of EPMDocumentType.
 */
@RBUUID("wt.epm.EPMDocumentTypeRB")
public class EPMDocumentTypeRB extends WTListResourceBundle {

    @RBEntry("CADCOMPONENT")
    public static final String CADCOMPONENT_VALUE = "CADCOMPONENT.value";

    @RBEntry("Part")
    public static final String CADCOMPONENT_DISPLAY = "CADCOMPONENT.display";

    /**
     * The order entries rank CADCOMPONENT 0 ahead of FORMAT 1.
     */
    @RBEntry("0")
    public static final String CADCOMPONENT_ORDER = "CADCOMPONENT.order";

    @RBEntry("FORMAT")
    public static final String FORMAT_VALUE = "FORMAT.value";

    @RBEntry("Format")
    public static final String FORMAT_DISPLAY = "FORMAT.display";

    @RBEntry("1")
    public static final String FORMAT_ORDER = "FORMAT.order";
}
