/*
 * Supplies, for each DeleteConflictType value, its key, the English text shown for the conflict,
 * and its sort order from 10 to 40. The display text is what conflict elements carry, and what
 * BACIteratedObjectDeleteProcessor writes into the delete report.
 */
package com.ptc.windchill.bac.delete.conflict.type;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Values of DeleteConflictType: for each, its internal value, display and order.
 */
@RBUUID("com.ptc.windchill.bac.delete.conflict.type.DeleteConflictTypeRB")
public class DeleteConflictTypeRB extends WTListResourceBundle {

    /**
     * Each value entry must equal the name that DeleteConflictType passes to toDeleteConflictType,
     * or resolving that constant fails.
     */
    @RBEntry("UNABLE_TO_DELETE_PREFERENCE")
    public static final String UNABLE_TO_DELETE_PREFERENCE_VALUE = "UNABLE_TO_DELETE_PREFERENCE.value";

    @RBEntry("The preference object cannot be deleted")
    public static final String UNABLE_TO_DELETE_PREFERENCE_DISPLAY = "UNABLE_TO_DELETE_PREFERENCE.display";

    @RBEntry("10")
    public static final String UNABLE_TO_DELETE_PREFERENCE_ORDER = "UNABLE_TO_DELETE_PREFERENCE.order";

    @RBEntry("WFPROCESS_TEMPLATE_NON_LATEST")
    public static final String WFPROCESS_TEMPLATE_NON_LATEST_VALUE = "WFPROCESS_TEMPLATE_NON_LATEST.value";

    /**
     * A non-latest conflict is recorded per master, so this text reaches the report for an
     * iteration through its master.
     */
    @RBEntry("The workflow process template is not the latest iteration")
    public static final String WFPROCESS_TEMPLATE_NON_LATEST_DISPLAY = "WFPROCESS_TEMPLATE_NON_LATEST.display";

    @RBEntry("20")
    public static final String WFPROCESS_TEMPLATE_NON_LATEST_ORDER = "WFPROCESS_TEMPLATE_NON_LATEST.order";

    @RBEntry("WFPROCESS_TEMPLATE_IN_USE")
    public static final String WFPROCESS_TEMPLATE_IN_USE_VALUE = "WFPROCESS_TEMPLATE_IN_USE.value";

    /**
     * When an object has several recorded conflicts, processConflictsForDeleteCache writes texts
     * like this one joined by newlines.
     */
    @RBEntry("The workflow process template is in use")
    public static final String WFPROCESS_TEMPLATE_IN_USE_DISPLAY = "WFPROCESS_TEMPLATE_IN_USE.display";

    @RBEntry("30")
    public static final String WFPROCESS_TEMPLATE_IN_USE_ORDER = "WFPROCESS_TEMPLATE_IN_USE.order";

    @RBEntry("WFPROCESS_TEMPLATE_CHECKED_OUT")
    public static final String WFPROCESS_TEMPLATE_CHECKED_OUT_VALUE = "WFPROCESS_TEMPLATE_CHECKED_OUT.value";

    /**
     * This text is shown when the type is passed as the checked-out type to
     * checkForCheckoutConflicts.
     */
    @RBEntry("The workflow process template is checked out")
    public static final String WFPROCESS_TEMPLATE_CHECKED_OUT_DISPLAY = "WFPROCESS_TEMPLATE_CHECKED_OUT.display";

    @RBEntry("40")
    public static final String WFPROCESS_TEMPLATE_CHECKED_OUT_ORDER = "WFPROCESS_TEMPLATE_CHECKED_OUT.order";
}
