package wt.templateutil.table;

import wt.util.WTException;

/**
 * A service that makes or fills the HTML table of a page when the table service of the template
 * passes it the call; returns whether it wrote the table itself (else the table service does).
 */
public interface HTMLTableServiceEventListener {

    /**
     * Returning false leaves the writing of the table to the table service, with the same event.
     */
    boolean performHTMLTableAction(HTMLTableServiceEvent event) throws WTException;
}
