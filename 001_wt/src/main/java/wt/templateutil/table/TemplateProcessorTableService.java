package wt.templateutil.table;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Properties;

import wt.enterprise.BasicTemplateProcessor;
import wt.htmlutil.TemplateOutputStream;
import wt.templateutil.processor.AbstractProcessorService;
import wt.util.WTException;

/**
 * The table service of the templates (called through useProcessorService): passes the script
 * call to the table listener named by the LISTENER parameter (an HTMLTableServiceEventListener,
 * kept for the page), which makes the table; then writes the table, or the no-results message
 * (resource and key set by the listener) when it has no rows.
 */
public class TemplateProcessorTableService extends AbstractProcessorService {

    /**
     * Name of the script parameter that gives the listener's class name.
     */
    public static final String LISTENER = "LISTENER";

    private HTMLTable htmlTable;
    private HTMLTableServiceEventListener listener;
    private String messageResource;
    private String messageKey;

    public HTMLTable getHtmlTable() {
        return htmlTable;
    }

    public void setHtmlTable(HTMLTable htmlTable) {
        this.htmlTable = htmlTable;
    }

    public void setMessageResource(String messageResource) {
        this.messageResource = messageResource;
    }

    public void setMessageKey(String messageKey) {
        this.messageKey = messageKey;
    }

    /** Passes the script call to the listener; writes the table unless the listener did. */
    public void tableService(Properties params, Locale locale, OutputStream out) throws WTException {
        String listenerClass = params.getProperty(LISTENER);
        // A new listener is made only when the parameter names a different class. Without the
        // parameter, the listener of an earlier call is reused.
        if (listenerClass != null && (listener == null || !listener.getClass().getName().equals(listenerClass))) {
            try {
                // Needs a public no-argument constructor. A class that cannot be found or
                // instantiated becomes a WTException.
                listener = (HTMLTableServiceEventListener) Class.forName(listenerClass).newInstance();
            } catch (ReflectiveOperationException e) {
                throw new WTException(e);
            }
        }
        if (listener == null) {
            throw new WTException("No " + LISTENER + " parameter in the table service call");
        }
        // True means the listener wrote the output itself; false leaves the table to showTable.
        if (!listener.performHTMLTableAction(new HTMLTableServiceEvent(this, getState(), params, locale, out))) {
            showTable(params, locale, out);
        }
    }

    /** Writes the table, or the no-results message when it has no rows. */
    public void showTable(Properties params, Locale locale, OutputStream out) {
        // Writes nothing when no table or model has been set.
        if (htmlTable == null || htmlTable.getTableModel() == null) {
            return;
        }
        PrintWriter pw = TemplateOutputStream.getPrintWriter(out, locale);
        // The message needs both resource and key; without them an empty table is written as a
        // table.
        if (htmlTable.getTableModel().getRowCount() == 0 && messageResource != null && messageKey != null) {
            pw.print(BasicTemplateProcessor.getResourceString(messageKey, locale, messageResource, ""));
        } else {
            pw.print(htmlTable.show(null, params, out, locale));
        }
        // Flushes so the text written through the wrapper reaches out before the caller goes on.
        pw.flush();
    }
}
