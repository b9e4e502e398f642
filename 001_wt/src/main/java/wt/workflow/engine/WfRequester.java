package wt.workflow.engine;

import wt.fc.Persistable;
import wt.util.WTException;

/**
 * A workflow node that requests work from another container (a sub process or an ad hoc block), its performer.
 */
public interface WfRequester extends Persistable {

    /**
     * Returns the container itself, which can throw WTException, while getPerformerRef gives only
     * its reference.
     */
    public WfContainer getPerformer() throws WTException;

    /**
     * The reference to the container that performs the requested work.
     */
    public WfContainerReference getPerformerRef();

    public void setPerformerRef(WfContainerReference performerRef);

    /**
     * Receives an event of the container it requested, such as a change of state or of data.
     */
    public void receiveEvent(Object event) throws WTException;
}
