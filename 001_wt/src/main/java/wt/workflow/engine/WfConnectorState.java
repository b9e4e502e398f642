package wt.workflow.engine;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * Whether a workflow connector is enabled (it passes events on) or disabled.
 */
@GenAsEnumeratedType
public class WfConnectorState extends _WfConnectorState {
    static final long serialVersionUID = 1;

    /**
     * Built from the value names listed in WfConnectorStateRB, which must stay equal to these.
     */
    public static final WfConnectorState ENABLED = toWfConnectorState("ENABLED");

    public static final WfConnectorState DISABLED = toWfConnectorState("DISABLED");
}
