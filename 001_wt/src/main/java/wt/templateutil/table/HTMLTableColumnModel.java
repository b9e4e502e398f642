package wt.templateutil.table;

/** The columns of an HTML table, in display order. */
public interface HTMLTableColumnModel {

    /**
     * Columns show in the order they are added.
     */
    void addColumn(HTMLTableColumn column);

    HTMLTableColumn getColumn(int index);

    int getColumnCount();

    /** The index of the column whose identifier is the given one, or -1. */
    int getColumnIndex(Object identifier);
}
