package wt.templateutil.table;

import javax.swing.table.TableModel;

/**
 * The table model that an HTML table reads its rows and columns from: the members of a Swing
 * TableModel.
 */
public interface TableModelStub extends TableModel {
}
