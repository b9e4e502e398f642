/*
 * Defines a single overdue value, ALL, with its value, display label "All", sort order 10 and a
 * .defaultValue of true that makes it the default.
 */
package wt.projmgmt.admin;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Values of ProjectOverdueValue: for each, its internal value, display and order.
 */
@RBUUID("wt.projmgmt.admin.ProjectOverdueValueRB")
public class ProjectOverdueValueRB extends WTListResourceBundle {

    @RBEntry("ALL")
    public static final String ALL_VALUE = "ALL.value";

    @RBEntry("All")
    public static final String ALL_DISPLAY = "ALL.display";

    @RBEntry("10")
    public static final String ALL_ORDER = "ALL.order";

    @RBEntry("true")
    public static final String ALL_DEFAULT = "ALL.defaultValue";
}
