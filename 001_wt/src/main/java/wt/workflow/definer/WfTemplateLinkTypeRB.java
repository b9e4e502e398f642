/*
 * Resource entries for the single link type, DEFAULT: its stored value, display text, position 0
 * and a defaultValue entry set to true.
 */
package wt.workflow.definer;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of WfTemplateLinkType.
 */
@RBUUID("wt.workflow.definer.WfTemplateLinkTypeRB")
public class WfTemplateLinkTypeRB extends WTListResourceBundle {

    @RBEntry("DEFAULT")
    public static final String DEFAULT_VALUE = "DEFAULT.value";

    @RBEntry("Default")
    public static final String DEFAULT_DISPLAY = "DEFAULT.display";

    @RBEntry("0")
    public static final String DEFAULT_ORDER = "DEFAULT.order";

    @RBEntry("true")
    public static final String DEFAULT_DEFAULT = "DEFAULT.defaultValue";
}
