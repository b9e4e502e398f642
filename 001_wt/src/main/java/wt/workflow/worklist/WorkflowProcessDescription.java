/*
 * Renders a work list column with the description of the item's process, HTML-encoded for the
 * page, or a non-breaking space when there is no description.
 */
package wt.workflow.worklist;

import wt.util.HTMLEncoder;
import wt.util.WTMessage;

/**
 * Work list column that shows the description of the work item's process.
 */
public class WorkflowProcessDescription extends WorkListField {

    public WorkflowProcessDescription() {
    }

    public String getValue() {
        // A null process, a null description and an empty string all give the same blank cell, so
        // the encoder only ever sees a description with at least one character.
        if (getProcess() == null || getProcess().getDescription() == null || getProcess().getDescription().length() == 0) {
            return "&nbsp;";
        }
        // Encoding shows markup characters in a description as text instead of letting the page
        // parse them as HTML.
        return HTMLEncoder.encodeAndFormatForHTMLContent(getProcess().getDescription());
    }

    public String getColumnName() {
        return new WTMessage("wt.workflow.worklist.worklistResource", worklistResource.WORKFLOW_PROCESS_DESCRIPTION, null).getLocalizedMessage(getLocale());
    }
}
