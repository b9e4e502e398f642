package wt.templateutil.table;

import java.util.Enumeration;
import java.util.Vector;

import wt.fc.BinaryLink;
import wt.fc.QueryResult;

/**
 * The table of the associations of an object: a row per link, holding the object at the other
 * end of the link (of the other side class) and the link; the columns are those of the other side
 * objects followed by those of the links. The checkbox and the first cell of a row can be made
 * to stand for the link instead of the other side object.
 */
public class AssociationTableModel extends RowDataTableModel {

    /**
     * Class name of the links; nothing in this class reads it.
     */
    private String linkClassName;
    private Class otherSideClass;
    private String role;
    /**
     * Both column lists start empty so resetColumns works before either setter is called.
     */
    private Vector otherSideColumns = new Vector();
    private Vector linkColumns = new Vector();
    private boolean linkCheckbox;
    private boolean linkRowContextObject;

    public AssociationTableModel() {
        setTableColumns(new Vector());
        setRowDataObjects(new Vector());
    }

    public String getLinkClassName() {
        return linkClassName;
    }

    public void setLinkClassName(String linkClassName) {
        this.linkClassName = linkClassName;
    }

    public Class getOtherSideClass() {
        return otherSideClass;
    }

    public void setOtherSideClass(Class otherSideClass) {
        this.otherSideClass = otherSideClass;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setOtherSideColumns(Vector otherSideColumns) {
        // A null list becomes an empty one, so resetColumns never sees null. The given Vector is
        // kept, not copied.
        this.otherSideColumns = (otherSideColumns == null) ? new Vector() : otherSideColumns;
        resetColumns();
    }

    public void setLinkColumns(Vector linkColumns) {
        this.linkColumns = (linkColumns == null) ? new Vector() : linkColumns;
        resetColumns();
    }

    private void resetColumns() {
        // The table columns are a new Vector. Later changes to either list show only after a
        // setter runs again. The other side columns come first: 2 of them and 1 link column give 3
        // columns, with the link column at index 2.
        Vector columns = new Vector(otherSideColumns);
        columns.addAll(linkColumns);
        setTableColumns(columns);
    }

    /** The rows of the query's results (links, or rows of objects). */
    public void setQueryResults(QueryResult results) {
        Vector objects = new Vector();
        // This drains the query result; it has no elements left afterwards.
        while (results.hasMoreElements()) {
            objects.addElement(results.nextElement());
        }
        setResultVector(objects);
    }

    public void setResultVector(Vector results) {
        Vector rows = new Vector();
        for (Enumeration e = results.elements(); e.hasMoreElements();) {
            rows.addElement(toRow(e.nextElement()));
        }
        setRowDataObjects(rows);
    }

    /** A link gives the row [other side object, link]; an array gives its elements; another object stands alone. */
    private Object toRow(Object result) {
        if (result instanceof BinaryLink) {
            BinaryLink link = (BinaryLink) result;
            // Role A is taken when it is an instance of the other side class, else role B. With no
            // class set, role B is always taken. When both ends match, role A wins.
            Object other = (otherSideClass != null && otherSideClass.isInstance(link.getRoleAObject())) ? link.getRoleAObject() : link.getRoleBObject();
            Vector row = new Vector();
            // The other side object goes first so it lines up with the other side columns, and the
            // link lines up with the link columns.
            row.addElement(other);
            row.addElement(link);
            return row;
        }
        if (result instanceof Object[]) {
            Vector row = new Vector();
            for (Object element : (Object[]) result) {
                row.addElement(element);
            }
            return row;
        }
        return result;
    }

    /** The checkbox of a row stands for the link. */
    public void setLinkCheckboxColumn() {
        // Once set, the flag stays on for the life of the model; nothing here clears it.
        linkCheckbox = true;
    }

    /** The first cell of a row (its icon and link) stands for the link. */
    public void setLinkRowContextObject() {
        linkRowContextObject = true;
    }

    public Object getValueAt(int row, int column) {
        Object value = super.getValueAt(row, column);
        // Only Vector rows can hold a link. A single-object row gives null, so neither replacement
        // below applies.
        BinaryLink link = linkOf(getRowDataObjects().elementAt(row));
        // The column is matched by its string form, not by index. The cell becomes the link with
        // form element name "checkBox" and no value.
        if (link != null && linkCheckbox && "checkBox".equals(String.valueOf(getTableColumns().elementAt(column)))) {
            return new HTMLValueObject(link, null, "checkBox");
        }
        if (link != null && linkRowContextObject && column == 0) {
            // The first cell keeps its shown value (the display object of an attribute), but its
            // source becomes the link.
            return new HTMLValueObject(link, (value instanceof WTAttribute) ? ((WTAttribute) value).getDisplayObject() : value, null);
        }
        return value;
    }

    private static BinaryLink linkOf(Object row) {
        if (row instanceof Vector) {
            for (Object element : (Vector) row) {
                if (element instanceof BinaryLink) {
                    return (BinaryLink) element;
                }
            }
        }
        return null;
    }
}
