/*
 * Resource bundle that gives each attribute mapping context an internal value, a display label and
 * a sort position, under keys of the form NAME.value, NAME.display and NAME.order.
 */
package wt.type;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of AttributeMappingContext.
 */
@RBUUID("wt.type.AttributeMappingContextRB")
public class AttributeMappingContextRB extends WTListResourceBundle {

    @RBEntry("IMPORT")
    public static final String IMPORT_VALUE = "IMPORT.value";

    @RBEntry("Import")
    public static final String IMPORT_DISPLAY = "IMPORT.display";

    /**
     * The order entries are strings; IMPORT at 0 sorts before EXPORT at 1.
     */
    @RBEntry("0")
    public static final String IMPORT_ORDER = "IMPORT.order";

    @RBEntry("EXPORT")
    public static final String EXPORT_VALUE = "EXPORT.value";

    @RBEntry("Export")
    public static final String EXPORT_DISPLAY = "EXPORT.display";

    @RBEntry("1")
    public static final String EXPORT_ORDER = "EXPORT.order";
}
