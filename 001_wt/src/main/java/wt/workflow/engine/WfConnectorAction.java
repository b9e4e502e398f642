package wt.workflow.engine;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * What a workflow connector does with an incoming event: enable, disable or fire it, or step its counter up or down.
 */
@GenAsEnumeratedType
public class WfConnectorAction extends _WfConnectorAction {
    static final long serialVersionUID = 1;

    /**
     * The strings passed here are the value entries of WfConnectorActionRB and must be kept equal
     * to them.
     */
    public static final WfConnectorAction ENABLE = toWfConnectorAction("ENABLE");

    public static final WfConnectorAction DISABLE = toWfConnectorAction("DISABLE");

    public static final WfConnectorAction FIRE = toWfConnectorAction("FIRE");

    public static final WfConnectorAction PLUS_ONE = toWfConnectorAction("PLUS_ONE");

    public static final WfConnectorAction MINUS_ONE = toWfConnectorAction("MINUS_ONE");
}
