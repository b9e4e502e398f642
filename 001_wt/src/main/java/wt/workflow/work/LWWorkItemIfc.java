package wt.workflow.work;

import wt.fc.Persistable;

/**
 * A work item as seen by the light weight work item classes.
 */
public interface LWWorkItemIfc extends Persistable {

    /**
     * Returns whether the work item has been completed.
     */
    public boolean isComplete();
}
