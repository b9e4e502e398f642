/*
 * Notification template processor for one work item: it supplies title key 124 and the
 * workResource bundle, and finds the activity lazily from the work item's source.
 */
package wt.workflow.worklist;

import wt.workflow.WorkflowNotificationTemplateProcessor;
import wt.workflow.engine.WfActivity;
import wt.workflow.work.WorkItem;
import wt.workflow.work.workResource;

/**
 * Fills the task notification template of a work item: the activity is the source of the work
 * item.
 */
public class WfTaskNotificationProcessor extends WorkflowNotificationTemplateProcessor {

    static final long serialVersionUID = 1;

    public WfTaskNotificationProcessor() {
    }

    public WfTaskNotificationProcessor(WorkItem workItem) {
        this.workItem = workItem;
    }

    public WorkItem getWorkItem() {
        return workItem;
    }

    public WfActivity getActivity() {
        // A set or already loaded activity is used as is; otherwise the source reference is
        // dereferenced once and cached, and null is returned when the work item or its source is
        // missing.
        if (activity == null && workItem != null && workItem.getSource() != null) {
            activity = (WfActivity) workItem.getSource().getObject();
        }
        return activity;
    }

    public void setActivity(WfActivity activity) {
        this.activity = activity;
    }

    protected String getTitleKey() {
        // Key 124 of workResource, the Task title with one argument.
        return "124";
    }

    protected String getResourceClassName() {
        return workResource.class.getName();
    }
}
