package wt.workflow.robots;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

/**
 * What a synchronization robot waits for: an event, an event on an object, or an expression.
 */
@GenAsEnumeratedType
public class WfSynchType extends _WfSynchType {
    static final long serialVersionUID = 1;

    /**
     * Each name equals the value entry under the same key in WfSynchTypeRB, e.g. "OBJECT_EVENT".
     */
    public static final WfSynchType EVENT = toWfSynchType("EVENT");

    public static final WfSynchType OBJECT_EVENT = toWfSynchType("OBJECT_EVENT");

    public static final WfSynchType EXPRESSION = toWfSynchType("EXPRESSION");
}
