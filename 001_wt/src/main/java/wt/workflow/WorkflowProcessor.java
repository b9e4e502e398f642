package wt.workflow;

import wt.enterprise.BasicTemplateProcessor;
import wt.util.WTException;
import wt.workflow.work.WfHtmlFormat;

/**
 * Base of the workflow template processors: the HTML pieces of the workflow pages (header cells,
 * table cells and action buttons) in the format of WfHtmlFormat.
 */
public class WorkflowProcessor extends BasicTemplateProcessor {

    public WorkflowProcessor() {
    }

    /** A header cell of a table. */
    public String columnLabel(String label) throws WTException {
        // All three methods delegate to WfHtmlFormat; a change to cell or button markup belongs
        // there, so every workflow page stays the same.
        return WfHtmlFormat.columnLabel(label);
    }

    /** A cell of a table; a null value gives an empty cell. */
    public String tableCell(Object value) throws WTException {
        return WfHtmlFormat.tableCell(value);
    }

    /** A submit button named after the action. */
    public String createActionButton(String actionID, String label) throws WTException {
        return WfHtmlFormat.createActionButton(actionID, label);
    }
}
