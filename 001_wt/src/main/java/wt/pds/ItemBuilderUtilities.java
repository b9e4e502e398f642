package wt.pds;

import java.util.List;

import wt.introspection.ColumnDescriptor;
import wt.query.ClassAttribute;
import wt.query.ColumnExpression;
import wt.util.WTException;

/**
 * Measures the rows that item builders read: the length of a row is the sum of the declared
 * lengths of its columns, a column without a declared length counting as 8 (a number or a date).
 */
final class ItemBuilderUtilities {

    /**
     * Used for a column with no declared length, and for each item of a builder whose columns are
     * not known.
     */
    private static final int UNSIZED_COLUMN_LENGTH = 8;

    private ItemBuilderUtilities() {
    }

    /** @return the length of a row read by the builders of the result builder */
    static int getColumnLength(ResultBuilder resultBuilder, AttributeMapInfo attributeMapInfo) throws WTException {
        int length = 0;
        // A null result builder, or one without item builders, has length 0.
        List<ItemBuilder> builders = resultBuilder == null ? null : resultBuilder.getAllItemBuilders();
        for (int i = 0; builders != null && i < builders.size(); i++) {
            length += getColumnLength(builders.get(i), attributeMapInfo);
        }
        return length;
    }

    /** @return the length of the columns read by the item builder */
    static int getColumnLength(ItemBuilder builder, AttributeMapInfo attributeMapInfo) throws WTException {
        ColumnExpression[] columns = null;
        if (builder instanceof PersistableItemBuilder) {
            columns = ((PersistableItemBuilder) builder).getColumns();
        } else if (builder instanceof AttributeItemBuilder) {
            columns = ((AttributeItemBuilder) builder).getColumns();
        }
        if (columns == null) {
            // Without a column list, each item counts as 8. For example, 3 items give 24. A null
            // builder gives 0.
            return builder == null ? 0 : builder.getItemCount() * UNSIZED_COLUMN_LENGTH;
        }
        int length = 0;
        for (ColumnExpression column : columns) {
            ColumnDescriptor cd = column instanceof ClassAttribute ? ((ClassAttribute) column).getColumnDescriptor() : null;
            // A column that is not a ClassAttribute, or has no positive length, counts as 8. For
            // example, a 200-long string column and a number column give 208.
            length += cd != null && cd.getLength() > 0 ? cd.getLength() : UNSIZED_COLUMN_LENGTH;
        }
        return length;
    }
}
