package wt.workflow.definer;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * The category a workflow template is listed under.
 */
@GenAsEnumeratedType
public class WfTemplateCategory extends _WfTemplateCategory {
    static final long serialVersionUID = 1;

    /**
     * The key "DEFAULT" must match DEFAULT_VALUE in WfTemplateCategoryRB.
     */
    public static final WfTemplateCategory DEFAULT = toWfTemplateCategory("DEFAULT");
}
