/*
 * Presents another TableModel through a row permutation. sortByColumn builds a list of model row
 * indexes ordered by one column, and every row-based call maps its view row through modelRow
 * before reaching the model. Column queries and listener registration pass straight through.
 * setModel must be called before any other method, and it clears the permutation, so a new model
 * starts unsorted.
 */
package wt.templateutil.table;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * A view of a table model whose rows are sorted by a column (by the text of the values, in the
 * collation of the default locale); unsorted, the rows keep the model's order. Columns are added
 * to, and named by, the model.
 */
public class SortedTableModel implements TableModel, AddColumn, ColumnIdentifier {

    private TableModel model;
    /**
     * View row i shows model row rows.get(i); null means the model's own order.
     */
    private List<Integer> rows;

    public void setModel(TableModel model) {
        this.model = model;
        // The old order is dropped because its indexes refer to the previous model's rows.
        this.rows = null;
    }

    /** The model whose rows are sorted. */
    public TableModel getTableModel() {
        return model;
    }

    /**
     * Sorts once, when called, so later changes to the model's rows are not reordered until it is
     * called again. Collections.sort is stable, so rows with equal text keep their model order.
     */
    public void sortByColumn(final int column, final boolean ascending) {
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < model.getRowCount(); i++) {
            order.add(Integer.valueOf(i));
        }
        final Collator collator = Collator.getInstance();
        Collections.sort(order, new Comparator<Integer>() {
            public int compare(Integer a, Integer b) {
                Object va = model.getValueAt(a.intValue(), column);
                Object vb = model.getValueAt(b.intValue(), column);
                // A null value sorts as an empty string. For example, values b, null, a sorted
                // ascending give null, a, b, which is model rows 1, 2, 0.
                int result = collator.compare((va == null) ? "" : va.toString(), (vb == null) ? "" : vb.toString());
                return ascending ? result : -result;
            }
        });
        rows = order;
    }

    private int modelRow(int row) {
        // Rows past the stored order map to themselves. For example, after the model grows from 5
        // to 6 rows, view row 5 reads model row 5.
        return (rows == null || row >= rows.size()) ? row : rows.get(row).intValue();
    }

    /**
     * Counts come from the model, not the stored order, so they stay current after the model
     * changes.
     */
    public int getRowCount() {
        return model.getRowCount();
    }

    public int getColumnCount() {
        return model.getColumnCount();
    }

    public String getColumnName(int column) {
        return model.getColumnName(column);
    }

    public Class getColumnClass(int column) {
        return model.getColumnClass(column);
    }

    public boolean isCellEditable(int row, int column) {
        return model.isCellEditable(modelRow(row), column);
    }

    public Object getValueAt(int row, int column) {
        return model.getValueAt(modelRow(row), column);
    }

    public void setValueAt(Object value, int row, int column) {
        model.setValueAt(value, modelRow(row), column);
    }

    public void addColumn(java.util.Properties columnDefinition) throws wt.util.WTException {
        // Delegates only when the model supports adding columns; otherwise raises WTException
        // naming the model class. The row order is left as it is.
        if (!(model instanceof AddColumn)) {
            throw new wt.util.WTException("The table model " + model.getClass().getName() + " cannot add columns");
        }
        ((AddColumn) model).addColumn(columnDefinition);
    }

    public Object getIdentifier(int columnIndex) {
        // Falls back to the column name when the model has no identifiers of its own.
        return (model instanceof ColumnIdentifier) ? ((ColumnIdentifier) model).getIdentifier(columnIndex) : model.getColumnName(columnIndex);
    }

    public void addTableModelListener(TableModelListener listener) {
        model.addTableModelListener(listener);
    }

    public void removeTableModelListener(TableModelListener listener) {
        model.removeTableModelListener(listener);
    }
}
