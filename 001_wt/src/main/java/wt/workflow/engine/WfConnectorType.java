package wt.workflow.engine;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * The role of a workflow connector in its container: start, end, or an ordinary (default) connector.
 */
@GenAsEnumeratedType
public class WfConnectorType extends _WfConnectorType {
    static final long serialVersionUID = 1;

    /**
     * The value names here must equal the value entries of WfConnectorTypeRB.
     */
    public static final WfConnectorType DEFAULT = toWfConnectorType("DEFAULT");

    public static final WfConnectorType START = toWfConnectorType("START");

    public static final WfConnectorType END = toWfConnectorType("END");
}
