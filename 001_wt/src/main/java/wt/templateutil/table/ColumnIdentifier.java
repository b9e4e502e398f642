package wt.templateutil.table;

/** A table model that names its columns by an identifier (e.g. the attribute a column shows). */
public interface ColumnIdentifier {

    /**
     * HTMLTable.addColumn uses this, instead of the column name, for a column without identifier.
     */
    Object getIdentifier(int columnIndex);
}
