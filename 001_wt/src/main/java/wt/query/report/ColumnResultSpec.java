package wt.query.report;

import java.util.Vector;

import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The columns of a report over the rows of a query result.
 */
public class ColumnResultSpec {

    private final ObjectVectorResultSetSpec rows;
    private final Vector columnDefs;

    public ColumnResultSpec(ObjectVectorResultSetSpec rows, Vector columnDefs) throws WTPropertyVetoException {
        // Null definitions are refused here; an empty vector is accepted and gives zero columns.
        if (columnDefs == null) {
            throw new WTPropertyVetoException("No column definitions", new java.beans.PropertyChangeEvent(this, "columnDefs", null, null));
        }
        this.rows = rows;
        this.columnDefs = columnDefs;
    }

    public int getRowCount() {
        return rows.getRowCount();
    }

    public int getColumnCount() {
        return columnDefs.size();
    }

    public ColumnDef getColumnDef(int column) {
        return (ColumnDef) columnDefs.elementAt(column);
    }

    /** The display of the column's value in the row. */
    public Object getValueAt(int row, int column) throws WTException {
        // The column definition gets the whole row array and picks out its own cell from it.
        return getColumnDef(column).getDisplay(rows.getRow(row));
    }
}
