package wt.pds;

import java.io.Serializable;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectVectorIfc;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;

/**
 * The identifiers held in the rows of a query result: a row is the element of the vector (an array
 * of columns when there is more than one column), a cell an OidHolder, a reference, an object or
 * a class name and id.
 */
public class ObjectVectorOidArray implements OidArray, Serializable {

    private static final long serialVersionUID = 1L;

    private final ObjectVectorIfc vector;
    private final int columnCount;

    public ObjectVectorOidArray(ObjectVectorIfc vector, int columnCount) {
        this.vector = vector;
        this.columnCount = columnCount;
    }

    public int getLength() {
        return vector.getVector().size();
    }

    public int getColumnCount() {
        return columnCount;
    }

    public boolean isValidIndex(int row) {
        // A row whose first cell is null counts as invalid.
        return row >= 0 && row < vector.getVector().size() && cell(row, 0) != null;
    }

    public String getClassName(int row, int column) {
        Object cell = cell(row, column);
        // A RawOidHolder gives its class name and id as stored, without building an
        // ObjectIdentifier, so the id need not be a Long.
        if (cell instanceof RawOidHolder) {
            return ((RawOidHolder) cell).getClassname();
        }
        ObjectIdentifier oid = identifier(cell);
        return oid == null ? null : oid.getClassname();
    }

    public Object getId(int row, int column) {
        Object cell = cell(row, column);
        if (cell instanceof RawOidHolder) {
            return ((RawOidHolder) cell).getRawId();
        }
        ObjectIdentifier oid = identifier(cell);
        // Ids from object identifiers are boxed as Long. Cells that hold none give null.
        return oid == null ? null : Long.valueOf(oid.getId());
    }

    private Object cell(int row, int column) {
        Object element = vector.elementAt(row);
        if (element instanceof Object[]) {
            Object[] columns = (Object[]) element;
            // A row that selects each column as its class name and id holds a pair a column.
            if (columns.length == 2 * columnCount && columns[0] instanceof String && columns[1] instanceof Number) {
                return column < columnCount ? ObjectIdentifier.newObjectIdentifier((String) columns[2 * column],
                        ((Number) columns[2 * column + 1]).longValue()) : null;
            }
            // A column past the end of the row gives null.
            return column < columns.length ? columns[column] : null;
        }
        // A row that is not an array holds only column 0.
        return column == 0 ? element : null;
    }

    private static ObjectIdentifier identifier(Object cell) {
        if (cell instanceof ObjectIdentifier) {
            return (ObjectIdentifier) cell;
        }
        if (cell instanceof OidHolder) {
            return ((OidHolder) cell).getObjectId();
        }
        if (cell instanceof wt.fc.ObjectReference) {
            return ((wt.fc.ObjectReference) cell).getObjectId();
        }
        if (cell instanceof Persistable) {
            return PersistenceHelper.getObjectIdentifier((Persistable) cell);
        }
        // Any other cell gives null, so its class name and id are both null.
        return null;
    }

    @Override
    public String toString() {
        return "ObjectVectorOidArray[rows=" + getLength() + " columns=" + columnCount + "]";
    }
}
