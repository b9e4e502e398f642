/*
 * A table column tied to one model column index, with a starting width.
 */
package wt.clients.beans.table;

import javax.swing.table.TableColumn;

/**
 * A column of a WTTableModel.
 */
public class WTTableColumn extends TableColumn {
	private static final long serialVersionUID = 1L;

	public WTTableColumn(int modelIndex, int width) {
		super(modelIndex, width);
	}
}
