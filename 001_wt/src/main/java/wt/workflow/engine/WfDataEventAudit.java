package wt.workflow.engine;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import wt.inf.container.WTContainerRef;
import wt.util.WTException;

/**
 * An audit record of a change of the variables (the context or result) of a workflow process or activity.
 */
@GenAsPersistable
public class WfDataEventAudit extends _WfDataEventAudit {
    static final long serialVersionUID = 1;

    /**
     * The audit is given its container before it is returned; storing it is left to the caller.
     */
    public static WfDataEventAudit newWfDataEventAudit(WTContainerRef containerRef) throws WTException {
        WfDataEventAudit audit = new WfDataEventAudit();
        audit.initialize(containerRef);
        return audit;
    }
}
