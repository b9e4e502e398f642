package wt.workflow.engine;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * The kinds of attachment a workflow notification email can carry.
 */
@GenAsEnumeratedType
public class WfEmailAttachmentType extends _WfEmailAttachmentType {
    /**
     * No constants are declared here; the values are those listed in WfEmailAttachmentTypeRB.
     */
    static final long serialVersionUID = 1;
}
