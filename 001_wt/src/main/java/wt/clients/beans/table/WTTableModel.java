package wt.clients.beans.table;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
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

	/** Adds the description of a column; a null description is vetoed. */
	public void addColumnDescription(TableColumn column) throws PropertyVetoException {
		if (column == null) {
			throw new PropertyVetoException("null column description", new PropertyChangeEvent(this, "columnDescriptions", null, null));
		}
		columnDescriptions.addElement(column);
	}

	public void addDisplayColumn(String columnName) {
		displayColumns.addElement(columnName);
	}

	public void addItem(Hashtable item) {
		// No event is fired here; call refreshModel after adding items so that listeners redraw.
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
		// Values are found by column name, not by position; an item lacking that name gives null.
		// A row or column out of range throws ArrayIndexOutOfBoundsException.
		return items.elementAt(row).get(displayColumns.elementAt(column));
	}

	/**
	 * The value that identifies the item of the row (its value of the item identifier column).
	 */
	public Object getItemIdentifierValueAt(int row) {
		// Null when no identifier column is set, or when the item holds no value under it.
		return (itemIdentifier == null) ? null : items.elementAt(row).get(itemIdentifier);
	}

	public GroupTableModel getGroupTableModel() {
		// Each call makes a new view over this model's items and columns; it holds no data of its
		// own.
		return new GroupTableModel();
	}

	/**
	 * The rows of the model as they are shown: the display columns, each with its column
	 * description (whose identifier is the column name).
	 */
	public class GroupTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;

		/** The names of the displayed columns, in order. */
		public Vector getHeaders() {
			// A copy: changing it does not change the display columns.
			return new Vector(displayColumns);
		}

		public TableColumn getColumn(int column) {
			String name = displayColumns.elementAt(column);
			for (TableColumn description : columnDescriptions) {
				// Descriptions are matched by identifier, not by position.
				if (name.equals(description.getIdentifier())) {
					return description;
				}
			}
			// With no matching description, a default one headed by the column name is made afresh
			// on each call and not kept.
			TableColumn description = new TableColumn(column);
			description.setIdentifier(name);
			description.setHeaderValue(name);
			return description;
		}

		public int getRowCount() {
			return WTTableModel.this.getRowCount();
		}

		public int getColumnCount() {
			return WTTableModel.this.getColumnCount();
		}

		public String getColumnName(int column) {
			return WTTableModel.this.getColumnName(column);
		}

		public Object getValueAt(int row, int column) {
			return WTTableModel.this.getValueAt(row, column);
		}
	}
}
