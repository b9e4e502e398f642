package wt.clients.beans.table;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * A table whose rows (items) map column names to values. The displayed columns are named in
 * order; an item's value for a column is found under the column's name.
 */
public class WTTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;

	protected final Vector<Hashtable> items = new Vector<Hashtable>();
	protected final Vector<TableColumn> columnDescriptions = new Vector<TableColumn>();
	protected final Vector<String> displayColumns = new Vector<String>();
	private String itemIdentifier;

	/**
	 * The name of the column whose value identifies an item.
	 */
	public void setItemIdentifier(String itemIdentifier) {
		this.itemIdentifier = itemIdentifier;
	}

	public String getItemIdentifier() {
		return itemIdentifier;
	}

	public void addColumnDescription(TableColumn column) {
		columnDescriptions.addElement(column);
	}

	public void addDisplayColumn(String columnName) {
		displayColumns.addElement(columnName);
	}

	public void addItem(Hashtable item) {
		items.addElement(item);
	}

	/**
	 * Tells the listeners that the rows changed.
	 */
	public void refreshModel() {
		fireTableDataChanged();
	}

	public int getRowCount() {
		return items.size();
	}

	public int getColumnCount() {
		return displayColumns.size();
	}

	public String getColumnName(int column) {
		return displayColumns.elementAt(column);
	}

	public Object getValueAt(int row, int column) {
		return items.elementAt(row).get(displayColumns.elementAt(column));
	}
}
