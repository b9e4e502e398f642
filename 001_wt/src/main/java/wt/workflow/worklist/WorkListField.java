package wt.workflow.worklist;

import java.util.Locale;

import wt.fc.WTObject;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTRuntimeException;
import wt.workflow.TableField;
import wt.workflow.engine.WfActivity;
import wt.workflow.engine.WfProcess;
import wt.workflow.work.WorkItem;

/**
 * A column of the work list: its name and its value (HTML) for the work item of a row, with
 * the activity, process and business object of that work item.
 */
public abstract class WorkListField implements TableField {

    private WTObject contextObject;
    private Locale locale;
    private WfActivity activity;
    private WfProcess process;
    private WTObject businessObject;

    public abstract String getValue();

    public abstract String getColumnName();

    public WTObject getContextObject() {
        return contextObject;
    }

    public void setContextObject(WTObject contextObject) {
        this.contextObject = contextObject;
    }

    /**
     * The work item of the row: the context object.
     */
    public WorkItem getWorkItem() {
        // Null when the context object is not a work item, and then getActivity can only return a
        // set activity.
        return (contextObject instanceof WorkItem) ? (WorkItem) contextObject : null;
    }

    public Locale getLocale() {
        // With no locale set, the locale of the current WTContext is used, looked up again on
        // every call.
        return (locale != null) ? locale : WTContext.getContext().getLocale();
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * The activity of the row, else the source of the work item.
     */
    public WfActivity getActivity() {
        // Resolved once and kept; a set activity is never replaced. The source must be a
        // WfActivity or the cast throws.
        if (activity == null && getWorkItem() != null && getWorkItem().getSource() != null) {
            activity = (WfActivity) getWorkItem().getSource().getObject();
        }
        return activity;
    }

    public void setActivity(WfActivity activity) {
        this.activity = activity;
    }

    /**
     * The process of the row, else the parent process of the activity.
     */
    public WfProcess getProcess() {
        // The checked WTException is wrapped in WTRuntimeException because getValue declares no
        // checked exception.
        if (process == null && getActivity() != null) {
            try {
                process = getActivity().getParentProcess();
            } catch (WTException e) {
                throw new WTRuntimeException(e);
            }
        }
        return process;
    }

    public void setProcess(WfProcess process) {
        this.process = process;
    }

    /**
     * Not derived from the work item: only a value given to setBusinessObject is returned, else
     * null.
     */
    public WTObject getBusinessObject() {
        return businessObject;
    }

    public void setBusinessObject(WTObject businessObject) {
        this.businessObject = businessObject;
    }
}
