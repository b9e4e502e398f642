package wt.templateutil.table;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Properties;

import javax.swing.table.TableModel;

import wt.htmlutil.TemplateOutputStream;
import wt.identity.IdentityFactory;
import wt.templateutil.components.DefaultHTMLComponent;
import wt.templateutil.components.DisableableCheckBoxCellComponent;
import wt.templateutil.components.HTMLComponent;
import wt.templateutil.components.HTMLComponentFactory;
import wt.util.WTContext;
import wt.util.WTException;

/**
 * An HTML TABLE made from a table model: a header row (the header component of each column) and
 * one row per model row (the cell component of each column, else the one registered for the cell
 * selector). The columns are those of the column model (createDefaultColumnsFromModel makes one
 * per model column). When shown directly, the rows are written to the output stream as they are
 * made instead of being returned.
 */
public class HTMLTable extends DefaultHTMLComponent {

    /** Selector of the HTMLComponent that writes a cell when its column names none. */
    public static final String CELL_SELECTOR = "HTMLTableCell";
    /** Selector of the HTMLComponent that writes a header cell when its column names none. */
    public static final String HEADER_SELECTOR = "HTMLTableHeader";

    private TableModel tableModel;
    private HTMLTableColumnModel tableColumnModel;
    private HTMLComponentFactory componentFactory;
    private OutputStream outputStream;
    private Locale locale;
    private boolean presentCheckBox;
    private boolean displayHeader = true;
    private boolean showDirect;
    /**
     * Empty by default, never null unless set so.
     */
    private String tableContext = "";

    public HTMLTable() {
        setName("HTMLTable");
        setServiceName("HTMLTable");
    }

    public String getTag() {
        return "TABLE";
    }

    /** Sets the table up; without a name given it keeps its own. */
    public void init(String name, Object targetedObject, HTMLComponentFactory factory, String context, Properties props) {
        // A null name keeps the current one, "HTMLTable" from the constructor unless renamed.
        String tableName = (name == null) ? getName() : name;
        super.init(tableName, targetedObject, factory, context, props);
    }

    public TableModel getTableModel() {
        return tableModel;
    }

    public void setTableModel(TableModel tableModel) {
        this.tableModel = tableModel;
    }

    public HTMLTableColumnModel getTableColumnModel() {
        // The default model is made on first use, so columns can be added without setting one.
        // Setting a model afterwards drops the columns added so far.
        if (tableColumnModel == null) {
            tableColumnModel = new DefaultHTMLTableColumnModel();
        }
        return tableColumnModel;
    }

    public void setTableColumnModel(HTMLTableColumnModel tableColumnModel) {
        this.tableColumnModel = tableColumnModel;
    }

    /** Adds a column for each column of the model (after the checkbox column, when there is one). */
    public void createDefaultColumnsFromModel() {
        // The count is read before the checkbox column is added to the model, so that column gets
        // no data column too. With 3 model columns, the checkbox shows first using model index 3,
        // then data columns 0 to 2.
        int modelColumns = getTableModel().getColumnCount();
        if (isPresentCheckBox()) {
            addColumn();
        }
        for (int i = 0; i < modelColumns; i++) {
            addColumn(new HTMLTableColumn(i));
        }
    }

    /** Adds the checkbox column: a "checkBox" model column (when the model can grow) shown with checkboxes. */
    public void addColumn() {
        // A model that cannot grow gets no checkbox column, and no error is raised.
        if (getTableModel() instanceof AddColumn) {
            // The new model column is taken to be appended at this index, the old column count.
            int index = getTableModel().getColumnCount();
            Properties props = new Properties();
            props.put("NAME", "checkBox");
            try {
                ((AddColumn) getTableModel()).addColumn(props);
            } catch (WTException e) {
                // This method declares no checked exception, so the failure is rethrown unchecked.
                throw new wt.util.WTRuntimeException(e);
            }
            addColumn(new HTMLTableColumn(index, new DisableableCheckBoxCellComponent()));
        }
    }

    /** Adds the column; a column without identifier is identified by its model column (its identifier, else its name). */
    public void addColumn(HTMLTableColumn column) {
        TableModel model = getTableModel();
        // Only columns inside the model get an identifier. A column past the model's columns keeps
        // null and getColumnIndex cannot find it.
        if (column.getIdentifier() == null && model != null && column.getModelIndex() < model.getColumnCount()) {
            column.setIdentifier((model instanceof ColumnIdentifier) ? ((ColumnIdentifier) model).getIdentifier(column.getModelIndex())
                    : model.getColumnName(column.getModelIndex()));
        }
        getTableColumnModel().addColumn(column);
    }

    public HTMLComponentFactory getComponentFactory() {
        if (componentFactory == null) {
            componentFactory = new HTMLComponentFactory();
        }
        return componentFactory;
    }

    public String getCellSelector() {
        return CELL_SELECTOR;
    }

    public String getHeaderSelector() {
        return HEADER_SELECTOR;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public Locale getLocale() {
        // With no locale set, the context's locale is looked up on every call.
        return (locale != null) ? locale : WTContext.getContext().getLocale();
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public boolean isPresentCheckBox() {
        return presentCheckBox;
    }

    public void setPresentCheckBox(boolean presentCheckBox) {
        this.presentCheckBox = presentCheckBox;
    }

    public boolean isDisplayHeader() {
        return displayHeader;
    }

    public void setDisplayHeader(boolean displayHeader) {
        this.displayHeader = displayHeader;
    }

    public boolean isShowDirect() {
        return showDirect;
    }

    public void setShowDirect(boolean showDirect) {
        this.showDirect = showDirect;
    }

    public String getTableContext() {
        return tableContext;
    }

    public void setTableContext(String tableContext) {
        this.tableContext = tableContext;
    }

    /** The form data of the page, else none. */
    public Properties getFormData() {
        // A missing form gives a new empty Properties each call; changes to it are lost.
        return (getState() != null && getState().getFormData() != null) ? getState().getFormData() : new Properties();
    }

    public PrintWriter getPrintWriter(OutputStream out, Locale locale) {
        return TemplateOutputStream.getPrintWriter(out, locale);
    }

    /**
     * Adds HTML to the table: written to the output stream when the table is shown directly
     * (the text so far is returned unchanged), else appended to it.
     */
    public String add2Table(String sb, String html) {
        // Direct writing needs an output stream too; without one the HTML is returned even when
        // shown directly. Each piece is flushed so the page keeps the order of the calls.
        if (isShowDirect() && getOutputStream() != null) {
            PrintWriter pw = getPrintWriter(getOutputStream(), getLocale());
            pw.print(html);
            pw.flush();
            // Directly written HTML never enters the returned text: add2Table("", "<TR>") returns
            // "".
            return sb;
        }
        return sb + html;
    }

    /** The id of the cells of the table. */
    public String getTableCellID() {
        // Every cell of the table shares this id.
        return getName() + ".cell";
    }

    /** The id of the header cells of the table. */
    public String getTableHeaderCellID() {
        return getName() + ".header";
    }

    /** The id of the cell of the row and column. */
    public String getUniqueTableCellTrailId(int row, int column) {
        // Table "HTMLTable", row 2, column 5 gives "HTMLTable.cell.2.5". The callers pass the
        // model index, not the display position.
        return getName() + ".cell." + row + "." + column;
    }

    /** Gives the cell (TD) the id. */
    protected void putTagID(Properties props, String id) {
        if (props != null && id != null) {
            props.put("TD.ID", id);
        }
    }

    /** The object a cell value stands for: the source of an attribute or value cell, the central object of a tree row. */
    protected Object getRealValue(Object value) {
        // Attributes and value objects give their source, not their shown value.
        if (value instanceof WTAttribute) {
            return ((WTAttribute) value).getSource();
        }
        if (value instanceof HTMLValueObject) {
            return ((HTMLValueObject) value).getSource();
        }
        if (value instanceof TreeTableNode) {
            return TreeTableNode.getCentralObject((TreeTableNode) value);
        }
        return value;
    }

    /** The display identifier of the object of a row (in the table's locale), or null. */
    protected String createIDForComponent(Object object) {
        // Null, Strings, Vectors and Properties have no display identifier.
        if (object == null || object instanceof String || object instanceof java.util.Vector || object instanceof Properties) {
            return null;
        }
        return IdentityFactory.getDisplayIdentifier(object).getLocalizedMessage(getLocale());
    }

    public String startComponent(Object value, Properties props, OutputStream out, Locale locale) {
        return "<TABLE" + getTagAttributes() + ">";
    }

    public String endComponent(Object value, Properties props, OutputStream out, Locale locale) {
        return "</TABLE>";
    }

    public String showSubComponents(Object value, Properties props, OutputStream out, Locale locale) {
        String sb = "";
        // The header row is written before any data row.
        if (isDisplayHeader()) {
            sb += printHeaders(value, props, out, locale);
        }
        for (int i = 0; i < getTableModel().getRowCount(); i++) {
            sb += printRow(i, value, props);
        }
        return sb;
    }

    /** The header row: for each column its header component, else the one of the header selector, showing the column name. */
    public String printHeaders(Object value, Properties props, OutputStream out, Locale locale) {
        String sb = add2Table("", "<TR>");
        for (int i = 0; i < getTableColumnModel().getColumnCount(); i++) {
            HTMLTableColumn column = getTableColumnModel().getColumn(i);
            // A column's own header wins over the model's column name.
            Object title = (column.getHeader() != null) ? column.getHeader() : getTableModel().getColumnName(column.getModelIndex());
            HTMLComponent header = column.getHeaderComponent();
            if (header == null) {
                // The factory is asked by the title's class; a null title uses Object.
                header = getComponentFactory().getComponent(getHeaderSelector(), (title == null) ? Object.class : title.getClass());
            }
            // The column's properties are cloned so the per-table id is not written into them.
            Properties headerProps = (column.getHeaderProperties() == null) ? new Properties() : (Properties) column.getHeaderProperties().clone();
            putTagID(headerProps, getTableHeaderCellID());
            // One header component per column may be reused, so name and state are set again
            // before each init.
            header.setName(getName());
            header.setState(getState());
            // Headers always get context "0", the one cells get when not editable.
            header.init(getTableModel().getColumnName(column.getModelIndex()), title, getComponentFactory(), "0", headerProps);
            sb = add2Table(sb, header.show(title, getFormData(), getOutputStream(), locale));
        }
        return add2Table(sb, "</TR>");
    }

    /** The row: for each column the cell component showing the model's value. */
    public String printRow(int rowNumber, Object value, Properties props) {
        String sb = add2Table("", "<TR>");
        for (int i = 0; i < getTableColumnModel().getColumnCount(); i++) {
            HTMLTableColumn column = getTableColumnModel().getColumn(i);
            Object cellValue = getTableModel().getValueAt(rowNumber, column.getModelIndex());
            // The column's properties are cloned so each cell's id stays out of them.
            Properties cellProps = (column.getColumnProperties() == null) ? new Properties() : (Properties) column.getColumnProperties().clone();
            HTMLComponent cell = column.getCellComponent();
            if (cell != null) {
                cell.setName(getName());
                cell.setState(getState());
                putTagID(cellProps, getUniqueTableCellTrailId(rowNumber, column.getModelIndex()));
                // A column's own cell component is reused for every row and set up again for each
                // cell.
                cell.init(null, cellValue, getComponentFactory(), getTableModel().isCellEditable(rowNumber, column.getModelIndex()) ? "1" : "0", cellProps);
            } else {
                // Here the model's value is read again by getCellComponent, so getValueAt must
                // give the same value on both calls.
                cell = getCellComponent(rowNumber, column.getModelIndex(), cellProps);
            }
            sb = add2Table(sb, cell.show(cellValue, getFormData(), getOutputStream(), getLocale()));
        }
        return add2Table(sb, "</TR>");
    }

    /** The component registered for the cell selector and the cell's value, set up for the cell. */
    public HTMLComponent getCellComponent(int rowNumber, int columnNumber, Properties props) {
        Object cellValue = getTableModel().getValueAt(rowNumber, columnNumber);
        HTMLComponent cell = getComponentFactory().getComponent(getCellSelector(), cellValue);
        // Given properties are used as they are, so the cell id is written into the caller's
        // Properties.
        Properties cellProps = (props == null) ? new Properties() : props;
        putTagID(cellProps, getUniqueTableCellTrailId(rowNumber, columnNumber));
        cell.setName(getName());
        cell.setState(getState());
        cell.init(null, cellValue, getComponentFactory(), getTableModel().isCellEditable(rowNumber, columnNumber) ? "1" : "0", cellProps);
        return cell;
    }
}
