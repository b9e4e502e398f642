package wt.query.report;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 * The base table model of report results: rows of values held in vectors.
 */
public class WTDefaultTableModel extends DefaultTableModel {

    static final long serialVersionUID = 1L;

    public WTDefaultTableModel() {
    }

    public WTDefaultTableModel(Vector data, Vector columnNames) {
        // DefaultTableModel takes data as a vector of rows, each row a vector of cells, shown
        // under the given column names.
        super(data, columnNames);
    }
}
