/*
 * Keeps the columns of an HTML table in the order they were added, so a column's index is its
 * position in that order.
 */
package wt.templateutil.table;

import java.util.Vector;

/** The columns of an HTML table, kept in a Vector. */
public class DefaultHTMLTableColumnModel implements HTMLTableColumnModel {

    private final Vector columns = new Vector();

    public void addColumn(HTMLTableColumn column) {
        columns.addElement(column);
    }

    public HTMLTableColumn getColumn(int index) {
        return (HTMLTableColumn) columns.elementAt(index);
    }

    public int getColumnCount() {
        return columns.size();
    }

    /**
     * Returns the index of the first column whose identifier equals the given one, or -1 when none
     * does. Columns without an identifier are skipped.
     */
    public int getColumnIndex(Object identifier) {
        for (int i = 0; i < columns.size(); i++) {
            Object columnIdentifier = getColumn(i).getIdentifier();
            if (columnIdentifier != null && columnIdentifier.equals(identifier)) {
                return i;
            }
        }
        return -1;
    }
}
