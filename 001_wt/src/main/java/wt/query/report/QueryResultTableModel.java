/*
 * Adapts a ColumnResultSpec to a Swing table model, asking the spec for counts, headings and cells
 * on every call, so nothing is cached and the table always reflects the spec. A checked
 * WTException from a cell read is rethrown as WTRuntimeException, because getValueAt cannot
 * declare checked exceptions.
 */
package wt.query.report;

import java.util.Locale;

import javax.swing.table.AbstractTableModel;

import wt.util.WTException;
import wt.util.WTRuntimeException;

/**
 * A table model over a query result: a cell is read from the result when asked for.
 */
public class QueryResultTableModel extends AbstractTableModel {

    private final ColumnResultSpec spec;
    private final Locale locale;

    public QueryResultTableModel(ColumnResultSpec spec, Locale locale) {
        this.spec = spec;
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }

    public int getRowCount() {
        return spec.getRowCount();
    }

    public int getColumnCount() {
        return spec.getColumnCount();
    }

    public String getColumnName(int column) {
        ColumnDef def = spec.getColumnDef(column);
        // A column with no heading falls back to its name, so a null heading never reaches the
        // table header.
        return (def.getHeading() != null) ? def.getHeading() : def.getName();
    }

    public Object getValueAt(int row, int column) {
        try {
            return spec.getValueAt(row, column);
        }
        catch (WTException e) {
            throw new WTRuntimeException(e);
        }
    }
}
