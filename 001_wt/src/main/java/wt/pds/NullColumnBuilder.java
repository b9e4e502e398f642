package wt.pds;

import wt.dataservice.DataServiceFactory;
import wt.introspection.ColumnDescriptor;
import wt.util.WTException;

/**
 * Writes a NULL of the column's type in place of a column that the selected class does not have,
 * so that the select list keeps the same columns for every class.
 */
public class NullColumnBuilder implements ColumnBuilder {

    private final ColumnDescriptor descriptor;

    public NullColumnBuilder(ColumnDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public void append(String alias, StringBuffer builder, boolean withAlias) throws WTException {
        DMLGenerator generator = (DMLGenerator) DataServiceFactory.getDefault().get(DMLGenerator.class);
        // The NULL is typed by the Java type of the missing column.
        String nullExpression = generator.getNullExpression(DatabaseInfoUtilities.getJavaClass(descriptor.getJavaType()));
        // If the generator gives no typed form, a plain NULL is written.
        builder.append(nullExpression == null ? "NULL" : nullExpression);
        if (withAlias) {
            builder.append(' ');
            appendColumnAlias(builder);
        }
    }

    /** The alias is the column name followed by "AC", as for a real column. */
    public void appendColumnAlias(StringBuffer buffer) throws WTException {
        // The alias matches a real column's, so the NULL takes the same place and name in the
        // select list.
        buffer.append(descriptor.getColumnName()).append("AC");
    }
}
