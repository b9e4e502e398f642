package wt.workflow.engine;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * The events a workflow connector passes on.
 */
@GenAsEnumeratedType
public class WfConnectorEvent extends _WfConnectorEvent {
    static final long serialVersionUID = 1;

    /**
     * FIRE is the only event declared for a connector to pass on.
     */
    public static final WfConnectorEvent FIRE = toWfConnectorEvent("FIRE");
}
