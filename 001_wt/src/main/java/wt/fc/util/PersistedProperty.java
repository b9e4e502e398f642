/*
 * Stores and reads named values in a table whose name column is unique. queryValue and exists look
 * a row up by name through find. save inserts a new row or updates the found one, all inside its
 * own transaction.
 */
package wt.fc.util;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.ColumnType;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.TableProperties;

import wt.fc.InvalidAttributeException;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

/**
 * A value kept in the database under a unique name (for settings the server changes itself).
 */
@GenAsPersistable(properties = {
        @GeneratedProperty(name = "name", type = String.class,
                constraints = @PropertyConstraints(required = true)),
        @GeneratedProperty(name = "value", type = Object.class,
                columnProperties = @ColumnProperties(columnType = ColumnType.BLOB)) },
        tableProperties = @TableProperties(compositeUnique1 = "name"))
public class PersistedProperty extends _PersistedProperty {

    static final long serialVersionUID = 1;

    /** The value stored under the name, or null. */
    public static Object queryValue(String name) throws WTException {
        PersistedProperty property = find(name);
        // Returns null both when no row exists and when the stored value is null; exists tells the
        // two cases apart.
        return property != null ? property.value : null;
    }

    /** Tells whether a row is stored under the name (its value may be null). */
    public static boolean exists(String name) throws WTException {
        return find(name) != null;
    }

    /** Stores the value under the name, replacing the one stored before. */
    public static void save(String name, Object value) throws WTException {
        Transaction trx = new Transaction();
        try {
            trx.start();
            // The lookup runs inside the transaction, so the choice between insert and update is
            // made within the same unit of work as the write.
            PersistedProperty property = find(name);
            if (property == null) {
                property = new PersistedProperty();
                property.name = name;
                property.value = value;
                PersistenceServerHelper.manager.insert(property);
            } else {
                property.value = value;
                PersistenceServerHelper.manager.update(property);
            }
            trx.commit();
            // Clearing trx after commit means the finally block rolls back only when find, insert,
            // update or commit threw.
            trx = null;
        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }
    }

    private static PersistedProperty find(String name) throws WTException {
        QuerySpec qs = new QuerySpec(PersistedProperty.class);
        qs.appendWhere(new SearchCondition(PersistedProperty.class, NAME, SearchCondition.EQUAL, name), new int[] { 0 });
        QueryResult qr = PersistenceServerHelper.manager.query(qs);
        // Only the first result is taken; the composite-unique name allows at most one row per
        // name.
        return qr.hasMoreElements() ? (PersistedProperty) qr.nextElement() : null;
    }

    // Adds no attribute checks of its own.
    public void checkAttributes() throws InvalidAttributeException {
    }

    public String getIdentity() {
        return name;
    }
}
