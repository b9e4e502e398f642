package wt.workflow.engine;

import wt.fc.ObjectReference;
import wt.fc.Persistable;

/**
 * A node of a running workflow: an activity or a connector, held by its parent process or block.
 */
public interface WfNode extends Persistable {

    /**
     * The reference is a WfContainerReference, so either a process or a block can hold the node.
     */
    public WfContainerReference getParentProcessRef();

    public void setParentProcessRef(WfContainerReference parentProcessRef);

    /**
     * Returns the reference to the node template the node was created from.
     */
    public ObjectReference getTemplateReference();
}
