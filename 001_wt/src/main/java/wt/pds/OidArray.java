package wt.pds;

/**
 * A table of object identifiers: rows of one or more columns, each cell the class name and the id
 * of an object.
 */
public interface OidArray {

    /** @return the number of rows */
    int getLength();

    /** @return the number of identifiers in a row */
    int getColumnCount();

    /** @return true if the row exists and holds an identifier */
    boolean isValidIndex(int row);

    /**
     * The class name in the given cell; getId with the same row and column gives its id.
     */
    String getClassName(int row, int column);

    /** @return the id, as read from the datastore */
    Object getId(int row, int column);
}
