/*
 * Renders a column header cell. init defaults the CLASS tag to tableHdr. showSubComponents returns
 * the title in bold, and when sorting is possible it wraps the title in a link back to the current
 * request URL with sort parameters for this table name appended. The direction in the link comes
 * from ColumnSortService's current state, so clicking the sorted column toggles its order.
 */
package wt.templateutil.table;

import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;

import wt.templateutil.components.DefaultStringComponent;
import wt.templateutil.components.HTMLTableCellComponent;

/**
 * A header cell of a standard HTML table (class tableHdr): the column title, as a link that sorts the
 * table by the column when sorting is shown (see ColumnSortService).
 */
public class PDMLinkTableHeader extends HTMLTableCellComponent {

    private boolean showSortLink = true;
    private boolean showCollapseIcon = true;

    public void init(String name, Object targetedObject, wt.templateutil.components.HTMLComponentFactory factory, String context, Properties props) {
        super.init(name, targetedObject, factory, context, props);
        // Only a missing CLASS is defaulted; an existing value is kept.
        if (getTagValue("CLASS") == null) {
            setTagValue("CLASS", "tableHdr");
        }
    }

    public void setShowSortLink(boolean showSortLink) {
        this.showSortLink = showSortLink;
    }

    public boolean isShowSortLink() {
        return showSortLink;
    }

    public void setShowCollapseIcon(boolean showCollapseIcon) {
        this.showCollapseIcon = showCollapseIcon;
    }

    public boolean isShowCollapseIcon() {
        return showCollapseIcon;
    }

    public String showSubComponents(Object value, Properties props, OutputStream out, Locale locale) {
        // Strings are used as is; any other value is rendered through DefaultStringComponent.
        String title = (value instanceof String) ? (String) value : new DefaultStringComponent().showSubComponents(value, props, out, locale);
        String column = (getProperties() == null) ? null : getProperties().getProperty("columnName");
        // Plain bold text is returned when the sort link is switched off, the column has no
        // columnName property, there is no request to build a URL from, or IS_EMPTY is "true".
        // Because column is non-null here, getProperties() is already known to be non-null.
        if (!showSortLink || column == null || getState() == null || getState().getRequestObj() == null
                || "true".equals(getProperties().getProperty("IS_EMPTY"))) {
            return "<B>" + title + "</B>";
        }
        ColumnSortService sort = new ColumnSortService(getState());
        // If the column is currently sorted ascending, both tests are false and the link asks for
        // descending. Any other state, such as another column sorted or this one descending, asks
        // for ascending.
        boolean ascending = !column.equals(sort.getSortedColumnName(getName())) || !sort.isSortAscending(getName(), column);
        String url = getState().getRequestObj().getFullURL();
        // Appends with ? or & depending on whether the URL already has a query. For example, a URL
        // ending in ?x=1 with table T and column name gets
        // &sortColumn.T=name&sortAscending.T=true.
        url += ((url.indexOf('?') < 0) ? "?" : "&") + "sortColumn." + encode(getName()) + "=" + encode(column)
                + "&sortAscending." + encode(getName()) + "=" + ascending;
        return "<A HREF=\"" + wt.util.HTMLEncoder.encodeURIForHTMLAttribute(url) + "\"><B>" + title + "</B></A>";
    }

    /**
     * URL-encodes the text as UTF-8; a null value becomes the text "null" through String.valueOf.
     */
    private static String encode(String text) {
        try {
            return java.net.URLEncoder.encode(String.valueOf(text), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
