/*
 * Resource entries for the three template object types, each with its stored value, display text
 * and position: 0 for assigned activity, 10 for block and 20 for proxy templates.
 */
package wt.workflow.definer;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * The values of WfTemplateObjectType.
 */
@RBUUID("wt.workflow.definer.WfTemplateObjectTypeRB")
public class WfTemplateObjectTypeRB extends WTListResourceBundle {

    /**
     * Each key is the value followed by a suffix, .value, .display or .order, and the annotation
     * holds the text for that key.
     */
    @RBEntry("ASSIGNED_ACTIVITY_TEMPLATE")
    public static final String ASSIGNED_ACTIVITY_TEMPLATE_VALUE = "ASSIGNED_ACTIVITY_TEMPLATE.value";

    @RBEntry("Assigned Activity Template")
    public static final String ASSIGNED_ACTIVITY_TEMPLATE_DISPLAY = "ASSIGNED_ACTIVITY_TEMPLATE.display";

    @RBEntry("0")
    public static final String ASSIGNED_ACTIVITY_TEMPLATE_ORDER = "ASSIGNED_ACTIVITY_TEMPLATE.order";

    @RBEntry("BLOCK_TEMPLATE")
    public static final String BLOCK_TEMPLATE_VALUE = "BLOCK_TEMPLATE.value";

    @RBEntry("Block Template")
    public static final String BLOCK_TEMPLATE_DISPLAY = "BLOCK_TEMPLATE.display";

    @RBEntry("10")
    public static final String BLOCK_TEMPLATE_ORDER = "BLOCK_TEMPLATE.order";

    @RBEntry("PROXY_TEMPLATE")
    public static final String PROXY_TEMPLATE_VALUE = "PROXY_TEMPLATE.value";

    @RBEntry("Proxy Template")
    public static final String PROXY_TEMPLATE_DISPLAY = "PROXY_TEMPLATE.display";

    @RBEntry("20")
    public static final String PROXY_TEMPLATE_ORDER = "PROXY_TEMPLATE.order";
}
