/*
 * Presents a table whose shape and key columns come from defaultModel. Its last column is filled
 * from a matching dataModel row when one exists. For that column, findDataModelValue looks for a
 * dataModel row whose leading columns equal the default row's, using dataModelColumnEquals to
 * compare. It tries the same row index first, then earlier rows, then later ones. Column names and
 * classes come from dataModel.
 */
package wt.query.report;

import javax.swing.table.TableModel;

import org.apache.log4j.Logger;

import wt.log4j.LogR;

public class DefaultGroupTableModel extends WTDefaultTableModel {
    private static final Logger LOGGER = LogR.getLogger("wt.query.template");

    private TableModel dataModel = null;
    private TableModel defaultModel = null;

    public DefaultGroupTableModel(TableModel dataModel, TableModel defaultModel) {
        this.dataModel = dataModel;
        this.defaultModel = defaultModel;
    }

    public Object getValueAt(int r, int c) {
        Object value = null;
        if(defaultModel != null) {
            // Every column before the last is a key column. Example: with 3 columns, columns 0 and
            // 1 are compared and column 2 is the value looked up.
            int condColumnIndex = defaultModel.getColumnCount() - 1;
            if(c == condColumnIndex) {
                int dataRow = findDataModelValue(r, condColumnIndex);
                // dataModel must be non-null whenever defaultModel is, since the search reads its
                // row count and values.
                value = dataRow >= 0 ? dataModel.getValueAt(dataRow, c) : defaultModel.getValueAt(r, c);
            } else {
                value = defaultModel.getValueAt(r, c);
            }
        }
        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug("getValueAt(): (" + r + "," + c + ")value=" + value);
        }
        return value;
    }
    public int getRowCount() {
        // With no defaultModel the table is empty: no rows, no columns, and getValueAt returns
        // null.
        return defaultModel == null ? 0 : defaultModel.getRowCount();
    }
    public int getColumnCount() {
        return defaultModel == null ? 0 : defaultModel.getColumnCount();
    }
    public String getColumnName(int columnIndex) {
        return dataModel == null ? null : dataModel.getColumnName(columnIndex);
    }
    public Class getColumnClass(int columnIndex) {
        return dataModel == null ? null : dataModel.getColumnClass(columnIndex);
    }
    protected int findDataModelValue(int row, int conditionColumns) {
        int dataRow = -1;
        // A match at the same row index is checked first, so aligned models need just one
        // comparison per key column.
        if(dataModelColumnEquals(row, row, conditionColumns)) {
            dataRow = row;
        } else {
            dataRow = findDataModelValue(row, 0, row, conditionColumns);
            if(dataRow < 0) {
                dataRow = findDataModelValue(row, row + 1, dataModel.getRowCount(), conditionColumns);
            }
        }
        if(LOGGER.isTraceEnabled()) {
            LOGGER.trace("findDataModelValue(): (" + row + "," + conditionColumns + ")found=" + dataRow);
        }
        return dataRow;
    }
    protected int findDataModelValue(int row, int fromIndex, int toIndex, int conditionColumns) {
        int dataRow;
        for(dataRow = fromIndex; dataRow < toIndex && ! dataModelColumnEquals(row, dataRow, conditionColumns); dataRow++);
        // Searches the half-open range from fromIndex up to toIndex; -1 means no row in it
        // matched.
        return (dataRow >= toIndex ? -1 : dataRow);
    }
    protected boolean dataModelColumnEquals(int defaultModelRow, int dataModelRow, int conditionColumns) {
        boolean equals = true;
        for(int column = 0; column < conditionColumns; column++) {
            // A row past the end of dataModel reads as all nulls, so it matches only a default row
            // whose key columns are all null.
            Object dataValue = dataModelRow >= dataModel.getRowCount() ? null : dataModel.getValueAt(dataModelRow, column);
            Object defaultValue = defaultModel.getValueAt(defaultModelRow, column);
            if(LOGGER.isTraceEnabled()) {
                LOGGER.trace("dataModelColumnEquals(): (" + defaultModelRow + "," + column + ")default=" + defaultValue + " (" + dataModelRow + "," + column + ")data=" + dataValue);
            }
            if((dataValue == null && defaultValue != null) || (dataValue != null && defaultValue == null)) {
                 equals = false;
                 break;
            }
            // Values that are not equal still match when their toString() results are, e.g.
            // Integer 5 and String "5".
            if(dataValue != null && defaultValue != null && ! dataValue.equals(defaultValue) && ! dataValue.toString().equals(defaultValue.toString())) {
                 equals = false;
                 break;
            }
        }
        return equals;
    }
}
