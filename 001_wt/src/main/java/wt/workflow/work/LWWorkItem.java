/*
 * Declares a generated persistable work item copy that is also Ownable.
 */
package wt.workflow.work;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

/**
 * The light weight copy of a work item.
 */
@GenAsPersistable(superClass = wt.fc.WTObject.class, interfaces = { LWWorkItemIfc.class, wt.ownership.Ownable.class }, versions = -5520169031636456059L)
public class LWWorkItem extends _LWWorkItem {
    static final long serialVersionUID = 1;

    public static LWWorkItem newLWWorkItem() {
        return new LWWorkItem();
    }

    // Compares by reference with COMPLETED, so a null or any other status gives false.
    public boolean isComplete() {
        return getStatus() == WfAssignmentState.COMPLETED;
    }
}
