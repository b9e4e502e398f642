package wt.workflow.engine;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import wt.inf.container.WTContainerRef;
import wt.util.WTException;

/**
 * An audit record of a change of state of a workflow process or activity.
 */
@GenAsPersistable
public class WfStateEventAudit extends _WfStateEventAudit {
    static final long serialVersionUID = 1;

    /**
     * Creates the audit in the given container. This class declares no fields of its own to set.
     */
    public static WfStateEventAudit newWfStateEventAudit(WTContainerRef containerRef) throws WTException {
        WfStateEventAudit audit = new WfStateEventAudit();
        audit.initialize(containerRef);
        return audit;
    }
}
