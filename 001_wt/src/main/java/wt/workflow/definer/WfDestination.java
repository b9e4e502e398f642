package wt.workflow.definer;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * How a workflow variable flows: into the node, out of it, both, or local to it.
 */
@GenAsEnumeratedType
public class WfDestination extends _WfDestination {
    static final long serialVersionUID = 1;

    /**
     * Each name matches a value key in WfDestinationRB.
     */
    public static final WfDestination INPUT = toWfDestination("INPUT");

    public static final WfDestination OUTPUT = toWfDestination("OUTPUT");

    public static final WfDestination INOUT = toWfDestination("INOUT");

    public static final WfDestination LOCAL = toWfDestination("LOCAL");
}
