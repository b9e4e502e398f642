package wt.pds;

import java.util.HashMap;
import java.util.Map;

import wt.pom.PersistenceException;
import wt.util.WTException;

/**
 * The item builder of the access control columns of a class selected through a class view: the
 * columns are written with their column aliases, so that the view's select can name them.
 */
public class ViewColumnAccessControlItemBuilder extends ColumnAccessControlItemBuilder {

    private static final long serialVersionUID = 1L;

    /** The SQL of the view columns, cached apart from that of plain columns. */
    private static final Map SQL_MAP = new HashMap();

    public ViewColumnAccessControlItemBuilder() {
    }

    public ViewColumnAccessControlItemBuilder(Class accessControlClass, int fromIndex) {
        super(accessControlClass, fromIndex);
    }

    @Override
    protected void appendColumn(ColumnBuilder columnBuilder, StringBuffer buffer, String attName)
            throws PersistenceException, WTException {
        // The true flag writes the column with its alias, so that the view's select can name it.
        columnBuilder.append(attName, buffer, true);
    }

    @Override
    protected Map getSQLMap() {
        // This is a map of its own, so SQL written with aliases is never mixed with the
        // plain-column SQL cached by the parent.
        return SQL_MAP;
    }

    @Override
    public ItemBuilder clone() {
        // Only the class and the from index are copied. The SQL cache is static and shared by all
        // instances.
        return new ViewColumnAccessControlItemBuilder(getAccessControlClass(), getFromIndex());
    }
}
