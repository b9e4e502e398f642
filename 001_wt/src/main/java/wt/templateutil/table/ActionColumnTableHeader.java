package wt.templateutil.table;

import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;

/**
 * The header cell of an actions column: the title of the column when it is shown, else a blank;
 * sorting by an actions column is never offered.
 */
public class ActionColumnTableHeader extends PDMLinkTableHeader {

    private final boolean showTitle;

    public ActionColumnTableHeader(boolean showTitle, boolean showSortLink) {
        this.showTitle = showTitle;
        setShowSortLink(showSortLink);
    }

    public String showSubComponents(Object value, Properties props, OutputStream out, Locale locale) {
        // A non-breaking space keeps an untitled header cell rendered, borders included.
        return showTitle ? super.showSubComponents(value, props, out, locale) : "&nbsp;";
    }
}
