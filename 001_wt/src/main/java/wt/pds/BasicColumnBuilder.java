package wt.pds;

import wt.introspection.AliasDescriptor;
import wt.introspection.ColumnDescriptor;
import wt.pom.PersistenceException;
import wt.query.SQLFunction;
import wt.query.TableColumn;
import wt.util.WTException;

/**
 * This class provides the implementation of the ColumnBuilder
 * for a basic column.
 */
public class BasicColumnBuilder implements ColumnBuilder {
    static private final String RESOURCE = "wt.pds.pdsResource";
    static private final String CLASSNAME = BasicColumnBuilder.class.getName();
    private String columnName;
    private boolean timestampType;
    private String tableAlias;

    /**
     * Create a BasicColumnBuilder for this ColumnDescriptor
     *
     * @param cd the ColumnDescriptor that will be used as the description
     *   of the basic column
     */
    public BasicColumnBuilder(ColumnDescriptor cd)
            throws PersistenceException {
        // Name, timestamp flag and table alias are fixed here, so a builder can be cached and
        // reused across queries.
        columnName = DatabaseInfoUtilities.getValidColumnName(cd, true);
        String javaType = cd.getJavaType();
        timestampType = (javaType.equals("java.sql.Timestamp") ||
                         javaType.equals("Timestamp"));
        if (cd instanceof AliasDescriptor) {
            tableAlias = ( (AliasDescriptor) cd).getTableAlias();
        }
    }

    /**
     * Append to this <code>StringBuffer</code> the output of the column
     * represented by this ColumnBuilder.
     *
     * @param alias the qualifier for this column or <code>null</code> if
     * no table qualifier is desired
     * @param builder the <code>StringBuffer</code> on which to append the
     * output
     * @param withAlias should an alias be append to the column
     */
    @Override
    public void append(String alias, StringBuffer builder, boolean withAlias)
            throws WTException {
        if (timestampType) {
            TableColumn tc = null;
            // An alias of "A" is treated like no alias, so the plain qualifier is used; any other
            // alias is appended directly to the qualifier.
            if ( (alias != null) && (tableAlias != null) &&
                 (!tableAlias.equals("A"))) {

                tc = new TableColumn(alias + tableAlias, columnName);
            } else {
                tc = new TableColumn(alias, columnName);
            }
            // Timestamp columns are wrapped in TO_CHAR, and the qualifier is used even when alias
            // is null.
            SQLFunction fnct = SQLFunction.newSQLFunction("TO_CHAR", tc);
            builder.append(fnct.getExpression(false, null, null, false));
        } else {
            // Without a qualifier the bare column name is written, with no table alias either.
            if (alias != null) {
                builder.append(alias);
                if ( (tableAlias != null) &&
                     (!tableAlias.equals("A"))) {

                    builder.append(tableAlias);
                }
                builder.append('.');
            }
            builder.append(columnName);
        }
        if (withAlias) {
            builder.append(' ');
            appendColumnAlias(builder);
        }
    }

    /**
     * Appends the column alias to the <code>Buffer</code> given.
     *
     * @param buffer
     */
    @Override
    public void appendColumnAlias(StringBuffer buffer) throws WTException {
        // The alias is the column name with "AC" appended, e.g. column NAME gets alias NAMEAC.
        buffer.append(columnName);
        buffer.append("AC");
    }
}
