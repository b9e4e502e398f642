/*
 * Holds the settings of one displayed table column as plain mutable fields. Each setter stores the
 * given reference as is and each getter returns it, with no checks or copying. The constructors
 * only preset the model index and, optionally, the cell component. Every other field starts null
 * until its setter is called.
 */
package wt.templateutil.table;

import java.util.Properties;

import wt.templateutil.components.HTMLComponent;

/**
 * A column of an HTML table: the model column it shows (model index), its identifier and header,
 * the components that write its header and cells (the table picks them when none is set), and
 * the properties given to them.
 */
public class HTMLTableColumn {

    /**
     * Index of the column in the underlying table model, not its display position; it is 0 when
     * the no-argument constructor is used.
     */
    private int modelIndex;
    private Object identifier;
    private Object header;
    private HTMLComponent headerComponent;
    private HTMLComponent cellComponent;
    /**
     * Stored by reference, so changes made to the Properties object after it is set are seen
     * through the getter and by whatever renders the column.
     */
    private Properties headerProperties;
    private Properties columnProperties;

    /**
     * Leaves modelIndex at 0 and every reference field null.
     */
    public HTMLTableColumn() {
    }

    public HTMLTableColumn(int modelIndex) {
        this.modelIndex = modelIndex;
    }

    public HTMLTableColumn(int modelIndex, HTMLComponent cellComponent) {
        this.modelIndex = modelIndex;
        this.cellComponent = cellComponent;
    }

    public int getModelIndex() {
        return modelIndex;
    }

    public void setModelIndex(int modelIndex) {
        this.modelIndex = modelIndex;
    }

    public Object getIdentifier() {
        return identifier;
    }

    public void setIdentifier(Object identifier) {
        this.identifier = identifier;
    }

    public Object getHeader() {
        return header;
    }

    public void setHeader(Object header) {
        this.header = header;
    }

    public HTMLComponent getHeaderComponent() {
        return headerComponent;
    }

    public void setHeaderComponent(HTMLComponent headerComponent) {
        this.headerComponent = headerComponent;
    }

    public HTMLComponent getCellComponent() {
        return cellComponent;
    }

    public void setCellComponent(HTMLComponent cellComponent) {
        this.cellComponent = cellComponent;
    }

    public Properties getHeaderProperties() {
        return headerProperties;
    }

    public void setHeaderProperties(Properties headerProperties) {
        this.headerProperties = headerProperties;
    }

    public Properties getColumnProperties() {
        return columnProperties;
    }

    public void setColumnProperties(Properties columnProperties) {
        this.columnProperties = columnProperties;
    }
}
