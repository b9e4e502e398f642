package wt.query.report;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * A table model whose cells are held in lists: a copy of another table model, detached from
 * the source that it read.
 */
public class ArrayListTableModel extends AbstractTableModel {

    /**
     * The column count is fixed at copy time, and every row array has exactly that many cells.
     */
    private final List<String> columnNames = new ArrayList<String>();
    private final List<Object[]> rows = new ArrayList<Object[]>();

    /** A copy of the model; a model that is already a copy is kept unless detach is asked. */
    public static TableModel newTableModel(TableModel model, boolean detach) {
        // A model that is already a copy is returned as is and shared with the caller; detach
        // forces a new copy.
        if (model instanceof ArrayListTableModel && !detach) {
            return model;
        }
        return new ArrayListTableModel(model);
    }

    public ArrayListTableModel(TableModel model) {
        int columns = model.getColumnCount();
        for (int c = 0; c < columns; c++) {
            columnNames.add(model.getColumnName(c));
        }
        // The row count is read once, so rows the source adds afterwards are not copied.
        for (int r = 0, n = model.getRowCount(); r < n; r++) {
            Object[] row = new Object[columns];
            for (int c = 0; c < columns; c++) {
                row[c] = model.getValueAt(r, c);
            }
            rows.add(row);
        }
    }

    public int getRowCount() {
        return rows.size();
    }

    public int getColumnCount() {
        return columnNames.size();
    }

    public String getColumnName(int column) {
        return columnNames.get(column);
    }

    public Object getValueAt(int row, int column) {
        // A row or column outside the copy throws an index exception.
        return rows.get(row)[column];
    }
}
