/*
 * Renders a work list column with the deadline of the item's process as a date formatted for the
 * field's locale, or a non-breaking space when there is nothing to show.
 */
package wt.workflow.worklist;

import wt.util.WTMessage;
import wt.util.WTStandardDateFormat;

/**
 * Work list column that shows the deadline of the work item's process.
 */
public class WorkflowProcessDeadline extends WorkListField {

    public WorkflowProcessDeadline() {
    }

    public String getValue() {
        // A missing process and a process with no deadline both give the HTML space, so the table
        // cell is never left empty.
        if (getProcess() == null || getProcess().getDeadline() == null) {
            return "&nbsp;";
        }
        return WTStandardDateFormat.format(getProcess().getDeadline(), getLocale());
    }

    public String getColumnName() {
        // The header text is looked up under WORKFLOW_PROCESS_DEADLINE in the worklist bundle,
        // with no arguments, in the field's locale.
        return new WTMessage("wt.workflow.worklist.worklistResource", worklistResource.WORKFLOW_PROCESS_DEADLINE, null).getLocalizedMessage(getLocale());
    }
}
