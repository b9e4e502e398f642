/*
 * Writes replication pages as HTML fragments to one PrintWriter, one tag or cell at a time.
 * Callers open and close the elements themselves in nesting order, for example writeStartTable,
 * writeStartRow, cells, writeEndRow, writeEndTable. Labels come from the htmlGenerationResource
 * bundle and dates are formatted for the locale held here. Only some end methods and
 * writeStartTable flush, so output may lag until one of them runs. Values are written as given, so
 * they may carry markup.
 */
package wt.replication.unit.htmlGeneration;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Locale;

import wt.fc.Persistable;
import wt.org.WTPrincipalReference;
import wt.replication.unit.UnitOperationRecord;
import wt.replication.unit.WTUnit;
import wt.util.WTMessage;
import wt.util.WTStandardDateFormat;

/**
 * Writes the HTML of the replication pages (tables, rows, cells, form fields, links) to a writer,
 * and gives the localized messages of those pages.
 */
public class htmlGenUtil {

    /**
     * Must stay equal to the bundle's RBUUID and class name, or every getMessage lookup misses.
     */
    private static final String RESOURCE = "wt.replication.unit.htmlGeneration.htmlGenerationResource";

    /**
     * Shared by every write method; this class never closes it, so the caller keeps ownership.
     */
    private final PrintWriter out;
    private final Locale locale;

    public htmlGenUtil(PrintWriter out, Locale locale) {
        this.out = out;
        this.locale = locale;
    }

    /**
     * Wraps the stream in a UTF-8 writer with auto-flush. A PrintWriter auto-flushes only on
     * println, so the print calls here still wait for an explicit flush.
     */
    public htmlGenUtil(OutputStream out, Locale locale) {
        this(new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8), true), locale);
    }

    /**
     * Passes null message arguments, so any {0} in the fetched text is not filled in by this call.
     */
    public static String getMessage(String key, Locale locale) {
        return WTMessage.getLocalizedMessage(RESOURCE, key, null, locale);
    }

    /**
     * A width of 0 or less omits WIDTH. Otherwise it is a percentage, so width 80 gives
     * WIDTH="80%". A null align omits ALIGN.
     */
    public void writeStartTable(String align, int border, int cellSpacing, int cellPadding, int width) {
        out.print("<TABLE" + attr("ALIGN", align) + " BORDER=" + border + " CELLSPACING=" + cellSpacing + " CELLPADDING="
            + cellPadding + ((width > 0) ? " WIDTH=\"" + width + "%\"" : "") + ">");
        out.flush();
    }

    public void writeEndTable() {
        out.println("</TABLE>");
        out.flush();
    }

    /**
     * Opens both THEAD and a TR. writeEndTableHead writes only </THEAD>, so writeEndRow must close
     * the row before it.
     */
    public void writeStartTableHead(String align) {
        out.print("<THEAD><TR" + attr("ALIGN", align) + ">");
    }

    public void writeEndTableHead() {
        out.println("</THEAD>");
    }

    public void writeStartTableHeadData(String align) {
        out.print("<TH" + attr("ALIGN", align) + ">");
    }

    public void writeEndTableHeadData() {
        out.print("</TH>");
    }

    /**
     * colspan 0 (as writeStandardColumns passes) writes no COLSPAN.
     */
    public void writeHeaderColumn(String label, int colspan) {
        out.print("<TH" + span(colspan) + ">" + label + "</TH>");
    }

    /** The header cells of the columns that writeStandardData fills. */
    public void writeStandardColumns() {
        // The keys match the STANDARD_ constants of the bundle, and their order matches the cells
        // of writeStandardData.
        for (String key : new String[] { "STANDARD_NUMBER", "STANDARD_NAME", "STANDARD_CREATOR", "STANDARD_START", "STANDARD_FINISH" }) {
            writeHeaderColumn(getMessage(key, locale), 0);
        }
    }

    /** The cells of the standard columns for an operation record of the unit: the number links to href. */
    public void writeStandardData(WTUnit unit, Persistable record, String href) {
        // The number and name cells are always written. The three other cells appear only for a
        // UnitOperationRecord, so any other record yields two cells under the five headers.
        out.print("<TD><A HREF=\"" + href + "\">" + unit.getNumber() + "</A></TD>");
        out.print("<TD>" + unit.getName() + "</TD>");
        if (record instanceof UnitOperationRecord) {
            UnitOperationRecord op = (UnitOperationRecord) record;
            WTPrincipalReference creator = op.getCreator();
            // A null creator gives &nbsp;, so the cell still renders.
            out.print("<TD>" + ((creator == null) ? "&nbsp;" : creator.getName()) + "</TD>");
            out.print("<TD>" + time(op.getStartTime()) + "</TD>");
            out.print("<TD>" + time(op.getFinishTime()) + "</TD>");
        }
        out.flush();
    }

    public void writeStartTableBody() {
        out.print("<TBODY>");
    }

    public void writeEndTableBody() {
        out.println("</TBODY>");
    }

    public void writeStartRow() {
        out.print("<TR>");
    }

    /**
     * A null align or valign drops that attribute.
     */
    public void writeStartRow(String align, String valign) {
        out.print("<TR" + attr("ALIGN", align) + attr("VALIGN", valign) + ">");
    }

    public void writeEndRow() {
        out.println("</TR>");
        out.flush();
    }

    /**
     * colspan should span the table's column count so the blank cell covers the row.
     */
    public void writeBlankRow(int colspan) {
        out.println("<TR><TD" + span(colspan) + ">&nbsp;</TD></TR>");
    }

    /**
     * Labels are always right-aligned; bold wraps the label in <B>.
     */
    public void writeRowLabel(String label, boolean bold, int colspan) {
        out.print("<TD" + span(colspan) + " ALIGN=RIGHT>" + (bold ? "<B>" + label + "</B>" : label) + "</TD>");
    }

    public void writeRowData(String data, int colspan) {
        out.print("<TD" + span(colspan) + ">" + ((data == null) ? "&nbsp;" : data) + "</TD>");
    }

    /**
     * Example: width 30, rowspan 0, colspan 2, bold true, data "X" gives <TD WIDTH=30
     * COLSPAN=2><B>X</B></TD>. Null data gives &nbsp; with no bold.
     */
    public void writeRowData(int width, int rowspan, int colspan, boolean bold, String data) {
        out.print("<TD" + ((width > 0) ? " WIDTH=" + width : "") + ((rowspan > 0) ? " ROWSPAN=" + rowspan : "") + span(colspan) + ">"
            + ((data == null) ? "&nbsp;" : (bold ? "<B>" + data + "</B>" : data)) + "</TD>");
    }

    public void writeHorizontalRule() {
        out.println("<HR>");
    }

    /**
     * Attribute order differs from writeRowData: CLASS, COLSPAN, ROWSPAN, WIDTH. A null cssClass
     * omits CLASS.
     */
    public void writeReportRowData(String cssClass, int colspan, int rowspan, int width, String data) {
        out.print("<TD" + attr("CLASS", cssClass) + span(colspan) + ((rowspan > 0) ? " ROWSPAN=" + rowspan : "")
            + ((width > 0) ? " WIDTH=" + width : "") + ">" + ((data == null) ? "&nbsp;" : data) + "</TD>");
    }

    /**
     * Leaves the cell open for a link; writeEndTableData closes it.
     */
    public void writeLinkRowData(String cssClass, int colspan) {
        out.print("<TD" + attr("CLASS", cssClass) + span(colspan) + ">");
    }

    /**
     * Also leaves the cell open until writeEndTableData.
     */
    public void writeStartTableData(String align, int colspan, int rowspan) {
        out.print("<TD" + attr("ALIGN", align) + span(colspan) + ((rowspan > 0) ? " ROWSPAN=" + rowspan : "") + ">");
    }

    public void writeEndTableData() {
        out.print("</TD>");
        out.flush();
    }

    /** A link of the given kind (3: delete the scheduled operation); a link that is not enabled is shown as plain text. */
    public void writeLink(String url, int labelKey, boolean enabled) {
        // labelKey 3 looks up "LINK_3", which gives "Delete". Each labelKey needs a LINK_n entry
        // in the bundle.
        String label = getMessage("LINK_" + labelKey, locale);
        out.print(enabled ? "<A HREF=\"" + url + "\">" + label + "</A>&nbsp;" : label + "&nbsp;");
    }

    /** A link with the given label; a link that is not enabled is shown as plain text. */
    public void writeLink(String url, String label, boolean enabled) {
        out.print(enabled ? "<A HREF=\"" + url + "\">" + label + "</A>&nbsp;" : label + "&nbsp;");
    }

    /**
     * A count of 0 or less writes nothing.
     */
    public void writeParagraph(int count) {
        for (int i = 0; i < count; i++) {
            out.println("<P>");
        }
    }

    public void writeStartForm(String action) {
        out.println("<FORM METHOD=POST ACTION=\"" + action + "\">");
    }

    /**
     * The method is written unquoted; name, encoding and action are quoted.
     */
    public void writeStartForm(String name, String encoding, String action, String method) {
        out.println("<FORM NAME=\"" + name + "\" ENCTYPE=\"" + encoding + "\" METHOD=" + method + " ACTION=\"" + action + "\">");
    }

    public void writeEndForm() {
        out.println("</FORM>");
        out.flush();
    }

    /**
     * A null value is written as VALUE="".
     */
    public void writeHiddenField(String name, String value) {
        out.println("<INPUT TYPE=HIDDEN NAME=\"" + name + "\" VALUE=\"" + ((value == null) ? "" : value) + "\">");
    }

    /**
     * A null value leaves VALUE out, so the field starts empty.
     */
    public void writeTextField(String align, String name, int size, String value) {
        out.print("<TD" + attr("ALIGN", align) + "><INPUT TYPE=TEXT NAME=\"" + name + "\" SIZE=" + size
            + ((value == null) ? "" : " VALUE=\"" + value + "\"") + "></TD>");
    }

    public void writeTextArea(String align, int colspan, int rowspan, String name, int rows, int cols, String value) {
        out.print("<TD" + attr("ALIGN", align) + span(colspan) + ((rowspan > 0) ? " ROWSPAN=" + rowspan : "") + "><TEXTAREA NAME=\""
            + name + "\" ROWS=" + rows + " COLS=" + cols + ">" + ((value == null) ? "" : value) + "</TEXTAREA></TD>");
    }

    public void writeRadioButton(String align, String name, String value, String label, boolean checked) {
        out.print("<TD" + attr("ALIGN", align) + "><INPUT TYPE=RADIO NAME=\"" + name + "\" VALUE=\"" + value + "\""
            + (checked ? " CHECKED" : "") + ">" + label + "</TD>");
    }

    public void writeCheckBoxButton(String align, String name, String value, String label, boolean checked) {
        out.print("<TD" + attr("ALIGN", align) + "><INPUT TYPE=CHECKBOX NAME=\"" + name + "\" VALUE=\"" + value + "\""
            + (checked ? " CHECKED" : "") + ">" + label + "</TD>");
    }

    /** Radio buttons in one cell: button i has name names[i], value values[i], label labels[i]. */
    public void writeRadioButtons(String align, String[] names, String[] values, String[] labels, boolean[] checked, int colspan) {
        out.print("<TD" + attr("ALIGN", align) + span(colspan) + ">");
        // Runs over values.length, so names, labels and checked must be at least that long. Each
        // button is followed by &nbsp;.
        for (int i = 0; i < values.length; i++) {
            out.print("<INPUT TYPE=RADIO NAME=\"" + names[i] + "\" VALUE=\"" + values[i] + "\"" + (checked[i] ? " CHECKED" : "") + ">"
                + labels[i] + "&nbsp;");
        }
        out.print("</TD>");
    }

    public void writeFileField(String align, String name, Integer size) {
        // A null size omits SIZE.
        out.print("<TD" + attr("ALIGN", align) + "><INPUT TYPE=FILE NAME=\"" + name + "\"" + ((size == null) ? "" : " SIZE=" + size) + "></TD>");
    }

    public void writeSubmitButton(String name, String label) {
        out.print("<INPUT TYPE=SUBMIT NAME=\"" + name + "\" VALUE=\"" + label + "\">");
    }

    public void writeStartSelect(String name) {
        out.print("<SELECT NAME=\"" + name + "\">");
    }

    public void writeOption(String value, boolean selected) {
        // Writes no VALUE attribute, so under HTML rules the option's text is what the form
        // submits.
        out.print("<OPTION" + (selected ? " SELECTED" : "") + ">" + value + "</OPTION>");
    }

    public void writeEndSelect() {
        out.println("</SELECT>");
    }

    private String time(Timestamp time) {
        // A null time gives &nbsp; rather than an empty cell.
        return (time == null) ? "&nbsp;" : WTStandardDateFormat.format(time, locale);
    }

    private static String attr(String name, String value) {
        // Writes the value unquoted: ("ALIGN", "CENTER") gives " ALIGN=CENTER", and a null value
        // gives "".
        return (value == null) ? "" : " " + name + "=" + value;
    }

    private static String span(int colspan) {
        // Any colspan of 0 or less gives "", so 0 means no span.
        return (colspan > 0) ? " COLSPAN=" + colspan : "";
    }
}
