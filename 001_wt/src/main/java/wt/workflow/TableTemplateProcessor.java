/*
 * Renders a table model as HTML rows for a template page and offers select boxes for choosing the
 * sort and group columns. tableItems gets the model from getModel and writes the header row. It
 * then writes one row per model row and inserts a full-width separator row whenever the value in
 * the group column changes. Along the way it stores the header names in sortableAttributes and the
 * column count in numberOfColumns. The two selector methods read the first and formatSeparatorRow
 * reads the second, so tableItems or the matching setters must run before them.
 */
package wt.workflow;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.clients.beans.table.WTTableModel;
import wt.enterprise.BasicTemplateProcessor;
import wt.htmlutil.HtmlUtil;
import wt.htmlutil.TemplateOutputStream;
import wt.log4j.LogR;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;

public abstract class TableTemplateProcessor extends WorkflowProcessor implements TableProcessor {

    /**
     * Read once from the wt.workflow.verbose property; when true, the static block raises this
     * class's logger to DEBUG.
     */
    private static boolean VERBOSE;
    /** the top level wt code base directory */
    private static String CODEBASE = "";

    private static final String RESOURCE = "wt.workflow.work.workResource";
    private static final ResourceBundle rb;
    private static final Logger logger = LogR.getLogger(TableTemplateProcessor.class.getName());

    static {
        try {
            WTProperties serverProperties = WTProperties.getLocalProperties();
            VERBOSE = serverProperties.getProperty("wt.workflow.verbose", false);
            CODEBASE = serverProperties.getProperty("wt.server.codebase", "");
            rb = ResourceBundle.getBundle("wt.workflow.work.workResource", WTContext.getContext().getLocale());
            // Verbose mode only raises the level, so a logger that already has debug enabled is
            // left alone.
            if (VERBOSE && !logger.isDebugEnabled())
                logger.setLevel(Level.DEBUG);
        } catch (Throwable t) {
            Object[] args = { BasicTemplateProcessor.class.getName() };
            logger.error(wt.util.WTMessage.getLocalizedMessage(RESOURCE, "0", args), t);
            // Any failure while reading the properties or loading the bundle stops class
            // initialization instead of going on with defaults.
            throw new ExceptionInInitializerError(t);
        }
    }

    private String sortKey = null;
    private String groupKey = null;
    private String dataSetKey = null;
    /**
     * Header names of the last model rendered by tableItems, used as the option list of both
     * selectors; null until tableItems or setSortableAttributes fills it.
     */
    protected Vector sortableAttributes = null;
    /**
     * Sets the colspan of separator rows so they span the whole table; stays 0 until tableItems or
     * setNumberOfColumns sets it.
     */
    private int numberOfColumns;

    /**
     * The following constants are used by the HTML table generator.
     */
    public static final String SORTBY_SELECTOR = "sortBySelector";
    public static final String GROUPBY_SELECTOR = "groupBySelector";

    /**
     * Option values listed first in the sort and group selectors, each with an empty label,
     * standing for no sort key and no grouping.
     */
    protected static final String NO_SORTKEY = "noSortKey";
    protected static final String NO_GROUPKEY = "noGroupKey";

    public static final String MODEL = "model";
    public static final String LOCALE = "locale";

    public static final String COLUMN_DEFINITION = "columnDefinition";

    public TableTemplateProcessor() {
    }

    /**
     *
     * Table for appropriate work items.
     *
     */

    public void tableItems(Properties properties, Locale locale, OutputStream out) throws WTException {
        // Keep in mind we may take a while, so lets let the client know we're
        // still around
        TemplateOutputStream.setKeepAlive(out, "<!-- Working... -->\n", 30);
        // All table output goes through this writer, which is flushed once at the end, even when
        // the model cannot be built.
        PrintWriter p = TemplateOutputStream.getPrintWriter(out, locale);
        WTTableModel tableModel = null;
        try {
            tableModel = getModel(locale);
            if (logger.isDebugEnabled())
                logger.debug("Received the model");
            WTTableModel.GroupTableModel groupTableModel = tableModel.getGroupTableModel();
            // Determine what attributes can be sorted on
            sortableAttributes = tableModel.getGroupTableModel().getHeaders();
            p.println(columnHeaders(tableModel.getGroupTableModel().getHeaders().elements()));
            // need this to know how many rows to add in the separator rows for
            // sorting
            setNumberOfColumns(tableModel.getGroupTableModel().getHeaders().size());
            // The group column index falls back to column 0 when the group key matches no column
            // identifier; for example, identifiers Name and State with group key State give index
            // 1.
            int index = 0;
            // Find index for group by row value
            if (getGroupKey() != null) {
                for (int i = 0; i < groupTableModel.getColumnCount(); i++) {
                    if (getGroupKey().equals((String) groupTableModel.getColumn(i).getIdentifier())) {
                        index = i;
                        break;
                    }
                }
            }
            // If my model is empty, just output a message to the table
            if (groupTableModel.getRowCount() < 1) {
                // An empty model yields a single separator row holding a localized message, in
                // place of data rows.
                p.println(formatSeparatorRow(WTMessage.getLocalizedMessage(RESOURCE,
                        "77", null, locale)));
            } else {
                String groupName = null;
                boolean debugIsEnabled = logger.isDebugEnabled();
                for (int i = 0; i < groupTableModel.getRowCount(); i++) {
                    // Each row is built in its own buffer, so a failure in tableCell or in reading
                    // a value is logged and the part built so far is still printed after any
                    // separator.
                    CharArrayWriter caw = new CharArrayWriter(300);
                    try {
                        if (debugIsEnabled) {
                            logger.debug("Row " + i + " identifier: " + tableModel.getItemIdentifierValueAt(i));
                        }
                        caw.write("<tr>");
                        for (int j = 0; j < groupTableModel.getColumnCount(); j++) {
                            Object value = groupTableModel.getValueAt(i, j);
                            String html = tableCell(value);
                            caw.write(html);
                        }
                    } catch (Exception e) {
                        logger.error("", e);
                    }
                    // Rows are not reordered here, so a separator appears at every change of the
                    // group value; group values A, A, B, A give separators before rows 0, 2 and 3.
                    if (getGroupKey() != null) {
                        if (!Objects.equals(groupTableModel.getValueAt(i, index), groupName)) {
                            // groupName starts null, so the first row with a non-null group value
                            // always opens a group; the value is cast to String, so the group
                            // column must hold strings or null.
                            groupName = (String) groupTableModel.getValueAt(i, index);
                            // Escaped here because formatSeparatorRow puts its label into the HTML
                            // as given.
                            p.println(formatSeparatorRow(escapeHtml(groupName)));
                        }
                    }
                    p.println(caw.toString());
                }
            }
        } catch (WTException e) {
            // A WTException from getModel or the header row is logged rather than thrown, and
            // whatever was printed before it stays in the output.
            logger.error("", e);
        }
        p.flush();
    }

    /**
     * Builds the header row of the table from the given column names.
     */
    protected String columnHeaders(Enumeration e) throws WTException {
        // Each name is rendered by columnLabel, and all of them go inside one tr; the IOException
        // that CharArrayWriter declares is rethrown as WTException.
        CharArrayWriter caw = new CharArrayWriter(300);
        try {
            caw.write("<tr>");
            while (e.hasMoreElements()) {
                caw.write(columnLabel((String) e.nextElement()));
            }
            caw.write("</tr>");
        } catch (java.io.IOException fe) {
            throw new WTException(fe);
        }
        return caw.toString();
    }

    /**
     * Builds a row spanning all columns that shows the given group label.
     */
    public String formatSeparatorRow(String groupLabel) {
        String bgColor = getWCColor("t1-bg-evenrow"); // get correct color
        // The colspan comes from getNumberOfColumns, so with 4 headers the row spans 4 columns;
        // groupLabel is inserted without escaping.
        String result = "<tr><td valign=top colspan=" + getNumberOfColumns() + " bgcolor=" + bgColor
                + "><font size=3 face=Arial><strong>" + groupLabel + "</strong></font></td></tr>";
        return result;
    }

    /**
     * Replaces the five HTML-special characters with entities, so R&D <x> becomes R&amp;D
     * &lt;x&gt;; null is returned as null.
     */
    private static String escapeHtml(String s) {
        if (s == null)
            return null;
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public void groupBySelector(Properties properties, Locale locale, OutputStream out) throws WTException {
        PrintWriter p = TemplateOutputStream.getPrintWriter(out, locale);
        Vector v = new Vector();
        Vector strings = new Vector();
        // Each sortable attribute follows the no-grouping option as both value and label; with
        // attributes Name and State and group key State, the list is noGroupKey, Name, State and
        // index 2 is preselected.
        v.addElement(NO_GROUPKEY); // default case until we find a way to
                                   // know first time we trigger
        strings.addElement("");
        for (Enumeration e = sortableAttributes.elements(); e.hasMoreElements();) {
            String keyString = (String) e.nextElement();
            v.addElement(keyString);
            strings.addElement(keyString);
        }
        // indexOf yields -1 when the group key is null or not among the options, and that value is
        // passed to createSelectHTML as the selected index.
        p.println("<td><p>" + HtmlUtil.createSelectHTML(GROUPBY_SELECTOR, null, v, strings, false, v.indexOf(getGroupKey())) + "</p></td>");
        p.flush();
    }

    public void sortBySelector(Properties properties, Locale locale, OutputStream out) throws WTException {
        PrintWriter p = TemplateOutputStream.getPrintWriter(out, locale);
        Vector v = new Vector();
        Vector strings = new Vector();
        // Builds the same option list as groupBySelector, headed by NO_SORTKEY and preselected
        // from the sort key.
        v.addElement(NO_SORTKEY); // default case until we find a way to
                                  // know first time we trigger
        strings.addElement("");
        for (Enumeration e = sortableAttributes.elements(); e.hasMoreElements();) {
            String keyString = (String) e.nextElement();
            v.addElement(keyString);
            strings.addElement(keyString);
        }
        p.println("<td><p>" + HtmlUtil.createSelectHTML(SORTBY_SELECTOR, null, v, strings, false, v.indexOf(getSortKey())) + "</p></td>");
        p.flush();
    }

    public void setSortKey(String sk) {
        sortKey = sk;
    }

    public String getSortKey() {
        return sortKey;
    }

    public void setGroupKey(String g) {
        groupKey = g;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public void setDataSetKey(String d) {
        dataSetKey = d;
    }

    public String getDataSetKey() {
        return dataSetKey;
    }

    public void setSortableAttributes(Vector v) {
        sortableAttributes = v;
    }

    public Vector getSortableAttributes() {
        return sortableAttributes;
    }

    public void setNumberOfColumns(int i) {
        numberOfColumns = i;
    }

    public int getNumberOfColumns() {
        return numberOfColumns;
    }

}
