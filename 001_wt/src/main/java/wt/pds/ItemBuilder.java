/*
 * Contract for objects that add an item to a query's select text and produce a value for that
 * item. The enumerated-type implementation, for example, reads its column from the current result
 * set in build and turns the string into an enumerated value.
 */
package wt.pds;

import java.sql.ResultSet;
import java.util.Vector;

import wt.fc.ObjectTable;
import wt.pom.PersistenceException;
import wt.query.ColumnExpression;
import wt.util.WTException;

public interface ItemBuilder extends Cloneable
{
    /**
     * Property names that match the getters below, for example itemCount for getItemCount and
     * columns for getColumns.
     */
    public static final String ITEM_COUNT = "itemCount";
    public static final String DESCENDANT_QUERY_TYPE_COMPATIBLE = "descendantQueryTypeCompatible";
    public static final String ACCESS_CONTROLLED_FROM_INDICIES = "accessControlledFromIndicies";
    public static final String FROM_INDICIES = "fromIndicies";
    public static final String COLUMNS = "columns";

    public abstract int getItemCount();

    public abstract boolean isDescendantQueryTypeCompatible();

    public abstract int[] getAccessControlledFromIndicies();

    public abstract int[] getFromIndicies();

    public abstract ColumnExpression[] getColumns()
        throws WTException;

    public abstract int buildSelect(Vector vector, Vector vector1, AttributeMapInfo attributemapinfo, StringBuffer stringbuffer)
        throws PersistenceException;

    public abstract Object build()
        throws PersistenceException;

    public abstract int createPersistentRetrieve(ResultSet resultset, ObjectTable objecttable, int i, AttributeMapInfo attributemapinfo)
        throws PersistenceException;

    public abstract void reset();

    public abstract int buildEmptyAggregateColumn(AttributeMapInfo attributemapinfo, StringBuffer stringbuffer)
        throws PersistenceException;

    public abstract Class getPrimaryClass(Vector vector);

    public abstract void setTimeStampAttributeTimestampDisabled()
        throws WTException;

    /**
     * Narrows Object.clone to a public method returning ItemBuilder, so callers can copy a builder
     * without a cast.
     */
    public abstract ItemBuilder clone();
}
