package wt.query.report;

import wt.fc.ObjectVectorIfc;

/**
 * The rows of a query result: each row is the array of the objects it selected.
 */
public class ObjectVectorResultSetSpec {

    private final ObjectVectorIfc vector;

    public ObjectVectorResultSetSpec(ObjectVectorIfc vector) {
        this.vector = vector;
    }

    public int getRowCount() {
        return vector.size();
    }

    public Object[] getRow(int row) {
        Object element = vector.elementAt(row);
        // A lone selected object e becomes {e}, so every row is an array.
        return (element instanceof Object[]) ? (Object[]) element : new Object[] { element };
    }
}
