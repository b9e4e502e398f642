package wt.workflow.work;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Properties;

import wt.enterprise.BasicTemplateProcessor;
import wt.util.HTMLEncoder;
import wt.workflow.engine.WfExecutionObject;

/**
 * Template processor service of the work pages and notifications: writes parts of a page for
 * the context object of its state.
 */
public class WorkProcessorService extends BasicTemplateProcessor {

    static final long serialVersionUID = 1;

    /**
     * Writes the attributes of the context process or activity (name, state, description) as
     * table rows.
     */
    public void projectLinkAttributes(Properties parms, Locale locale, OutputStream out) {
        Object context = getContextObj();
        // Only a process or activity has these attributes; for any other context object, null
        // included, nothing is written, not even empty rows.
        if (!(context instanceof WfExecutionObject)) {
            return;
        }
        WfExecutionObject object = (WfExecutionObject) context;
        PrintWriter pw = getPrintWriter(out, locale);
        writeRow(pw, object.getName());
        // A null state still gives a row, so name, state and description always keep the same
        // order.
        writeRow(pw, (object.getState() == null) ? null : object.getState().getDisplay(locale));
        writeRow(pw, object.getDescription());
        pw.flush();
    }

    /**
     * A null value becomes &nbsp; so the cell still has content; other values are HTML encoded
     * before they are written.
     */
    private static void writeRow(PrintWriter pw, String value) {
        pw.println("<TR><TD>" + ((value == null) ? "&nbsp;" : HTMLEncoder.encodeForHTMLContent(value)) + "</TD></TR>");
    }
}
