package wt.workflow.definer;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * The kind of a workflow template object: an assigned activity, a block or a proxy (sub process).
 */
@GenAsEnumeratedType
public class WfTemplateObjectType extends _WfTemplateObjectType {
    static final long serialVersionUID = 1;

    public static final WfTemplateObjectType ASSIGNED_ACTIVITY_TEMPLATE = toWfTemplateObjectType("ASSIGNED_ACTIVITY_TEMPLATE");

    public static final WfTemplateObjectType BLOCK_TEMPLATE = toWfTemplateObjectType("BLOCK_TEMPLATE");

    public static final WfTemplateObjectType PROXY_TEMPLATE = toWfTemplateObjectType("PROXY_TEMPLATE");

    /**
     * Returns the class of the template objects of this type.
     */
    public Class getTemplateClass() {
        // Only BLOCK_TEMPLATE and PROXY_TEMPLATE are tested. ASSIGNED_ACTIVITY_TEMPLATE, and any
        // value added later without a branch here, gives WfAssignedActivityTemplate.
        if (this.equals(BLOCK_TEMPLATE)) {
            return WfBlockTemplate.class;
        }
        if (this.equals(PROXY_TEMPLATE)) {
            return WfProxyTemplate.class;
        }
        return WfAssignedActivityTemplate.class;
    }
}
