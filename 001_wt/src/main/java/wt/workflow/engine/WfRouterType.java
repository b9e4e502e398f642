package wt.workflow.engine;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * How a workflow node routes to its successors: not at all, manually (one or more, or exactly one), or by a condition.
 */
@GenAsEnumeratedType
public class WfRouterType extends _WfRouterType {
    static final long serialVersionUID = 1;

    /**
     * These names must equal the value entries of WfRouterTypeRB, which also set their display
     * order from 0 to 30.
     */
    public static final WfRouterType NONE = toWfRouterType("NONE");

    public static final WfRouterType MANUAL = toWfRouterType("MANUAL");

    public static final WfRouterType MANUAL_EXCLUSIVE = toWfRouterType("MANUAL_EXCLUSIVE");

    public static final WfRouterType CONDITIONAL = toWfRouterType("CONDITIONAL");
}
