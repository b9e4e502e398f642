/*
 * Resource entries for the template categories DEFAULT and CHANGE MANAGEMENT, each with its stored
 * value, display text and position; DEFAULT also carries a defaultValue entry set to true.
 */
package wt.workflow.definer;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of WfTemplateCategory.
 */
@RBUUID("wt.workflow.definer.WfTemplateCategoryRB")
public class WfTemplateCategoryRB extends WTListResourceBundle {

    @RBEntry("DEFAULT")
    public static final String DEFAULT_VALUE = "DEFAULT.value";

    @RBEntry("Default")
    public static final String DEFAULT_DISPLAY = "DEFAULT.display";

    @RBEntry("0")
    public static final String DEFAULT_ORDER = "DEFAULT.order";

    @RBEntry("true")
    public static final String DEFAULT_DEFAULT = "DEFAULT.defaultValue";

    /**
     * The value holds a space, and the keys of this value keep that space in their prefix.
     */
    @RBEntry("CHANGE MANAGEMENT")
    public static final String CHANGE_MANAGEMENT_VALUE = "CHANGE MANAGEMENT.value";

    @RBEntry("Change Management")
    public static final String CHANGE_MANAGEMENT_DISPLAY = "CHANGE MANAGEMENT.display";

    @RBEntry("10")
    public static final String CHANGE_MANAGEMENT_ORDER = "CHANGE MANAGEMENT.order";
}
