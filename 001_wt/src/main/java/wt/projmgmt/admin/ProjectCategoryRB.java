/*
 * Defines a single project category, DEFAULT, with its value, its display label, sort order 10 and
 * a .defaultValue entry of true that marks it as the default.
 */
package wt.projmgmt.admin;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * Values of ProjectCategory: for each, its internal value, display and order.
 */
@RBUUID("wt.projmgmt.admin.ProjectCategoryRB")
public class ProjectCategoryRB extends WTListResourceBundle {

    @RBEntry("DEFAULT")
    public static final String DEFAULT_VALUE = "DEFAULT.value";

    @RBEntry("Default")
    public static final String DEFAULT_DISPLAY = "DEFAULT.display";

    @RBEntry("10")
    public static final String DEFAULT_ORDER = "DEFAULT.order";

    @RBEntry("true")
    public static final String DEFAULT_DEFAULT = "DEFAULT.defaultValue";
}
