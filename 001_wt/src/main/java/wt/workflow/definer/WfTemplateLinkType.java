package wt.workflow.definer;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * The kinds of link between workflow template nodes.
 */
@GenAsEnumeratedType
public class WfTemplateLinkType extends _WfTemplateLinkType {
    /**
     * No constants are declared here. Its only value, DEFAULT, is listed in WfTemplateLinkTypeRB.
     */
    static final long serialVersionUID = 1;
}
