/*
 * Creates process references through a static factory that makes an empty reference and then
 * initializes it from the given process.
 */
package wt.workflow.engine;

import wt.util.WTException;

/**
 * A reference to a workflow process.
 */
public class WfProcessReference extends WfContainerReference {
    static final long serialVersionUID = 1;

    public static WfProcessReference newWfProcessReference(WfProcess process) throws WTException {
        WfProcessReference reference = new WfProcessReference();
        reference.initialize(process);
        return reference;
    }
}
