/*
 * Renders a work list column with the start time of the item's process as a date formatted for the
 * field's locale, or a blank cell.
 */
package wt.workflow.worklist;

import wt.util.WTMessage;
import wt.util.WTStandardDateFormat;

/**
 * Work list column that shows when the work item's process started.
 */
public class WorkflowProcessStart extends WorkListField {

    public WorkflowProcessStart() {
    }

    public String getValue() {
        // A null process or a null start time gives the non-breaking space, so the table cell is
        // never left empty.
        if (getProcess() == null || getProcess().getStartTime() == null) {
            return "&nbsp;";
        }
        return WTStandardDateFormat.format(getProcess().getStartTime(), getLocale());
    }

    public String getColumnName() {
        // The header comes from the key WORKFLOW_PROCESS_START in the same bundle as the other
        // process columns.
        return new WTMessage("wt.workflow.worklist.worklistResource", worklistResource.WORKFLOW_PROCESS_START, null).getLocalizedMessage(getLocale());
    }
}
