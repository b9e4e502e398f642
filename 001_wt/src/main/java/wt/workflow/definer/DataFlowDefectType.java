package wt.workflow.definer;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * The kinds of defect found in the data flow of a workflow template.
 */
@GenAsEnumeratedType
public class DataFlowDefectType extends _DataFlowDefectType {
    /**
     * Fixed serial version. Changing it makes instances serialized earlier fail to deserialize.
     */
    static final long serialVersionUID = 1;
}
