/*
 * Renders the action row of one action section as an HTML table row. The setters fill the section
 * name, the entries and the form name, and showSubComponents builds the TR string from those
 * fields. The stream, locale and properties given to the constructor are only stored here.
 */
package wt.templateutil.table;

import java.io.OutputStream;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import wt.templateutil.components.HTMLTableComponent;
import wt.util.HTMLEncoder;

/**
 * The action row of a table as a table of its own: one row with the HTML table entries (cells)
 * of the actions of a section, inside the form that the actions submit.
 */
public class ActionRowTable extends HTMLTableComponent {

    private final OutputStream out;
    private final Locale locale;
    private final Properties props;
    private List actionSectionEntries;
    private String actionSectionName;
    private String formName;

    public ActionRowTable(OutputStream out, Locale locale, Properties props) {
        this.out = out;
        this.locale = locale;
        this.props = props;
    }

    public void setActionSectionEntries(List actionSectionEntries) {
        this.actionSectionEntries = actionSectionEntries;
    }

    public void setActionSectionName(String actionSectionName) {
        this.actionSectionName = actionSectionName;
    }

    public String getActionSectionName() {
        return actionSectionName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public String getFormName() {
        return formName;
    }

    /**
     * Ignores its own arguments and works from the fields. For the name "actions" and entries A
     * and B it returns <TR CLASS="actions">AB</TR>, adding each entry by its string form. With no
     * name the CLASS attribute is left out, and with no entries list the result is just <TR></TR>.
     */
    public String showSubComponents(Object value, Properties props, OutputStream out, Locale locale) {
        StringBuffer html = new StringBuffer("<TR");
        if (actionSectionName != null) {
            html.append(" CLASS=\"").append(HTMLEncoder.encodeForHTMLAttribute(actionSectionName)).append('"');
        }
        html.append('>');
        for (int i = 0; actionSectionEntries != null && i < actionSectionEntries.size(); i++) {
            html.append(actionSectionEntries.get(i));
        }
        return html.append("</TR>").toString();
    }
}
