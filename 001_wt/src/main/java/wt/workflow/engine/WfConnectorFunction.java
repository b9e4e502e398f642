package wt.workflow.engine;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * The function a workflow connector applies to its inputs: AND, OR, or a threshold count.
 */
@GenAsEnumeratedType
public class WfConnectorFunction extends _WfConnectorFunction {
    static final long serialVersionUID = 1;

    public static final WfConnectorFunction AND = toWfConnectorFunction("AND");

    public static final WfConnectorFunction OR = toWfConnectorFunction("OR");

    /**
     * A threshold connector counts its inputs, unlike AND, which needs all of them, or OR, which
     * needs any.
     */
    public static final WfConnectorFunction THRESHOLD = toWfConnectorFunction("THRESHOLD");
}
