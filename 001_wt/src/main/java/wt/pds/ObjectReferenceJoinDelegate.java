package wt.pds;

import java.beans.PropertyDescriptor;
import java.util.Collection;

import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.introspection.WTIntrospector;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ConstantExpression;
import wt.query.SearchCondition;
import wt.query.WhereExpression;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The join delegate of the references whose key is an object identifier (ObjectReference and its
 * kind): the id of the key of the reference equals the id of the referenced object.
 */
public class ObjectReferenceJoinDelegate implements JoinDelegate {

    private static final String TARGET_ID = "thePersistInfo.theObjectIdentifier.id";
    private static final String KEY_ID = ".key.id";

    public WhereExpression buildWhereExpression(Class parentClass, Class dataClass, int parentIndex, int dataIndex,
            String parentAlias, String dataAlias, boolean outer, boolean right, String joinField) throws WTException {
        // The parent's key id equals the data row's object id.
        SearchCondition condition = new SearchCondition(new ClassAttribute(parentClass, keyName(parentClass, joinField), parentAlias), "=",
                new ClassAttribute(dataClass, targetName(), dataAlias));
        // outer gives 1 and right gives 2. Outer wins if both are set, and neither gives an inner
        // join.
        setOuterJoin(condition, outer ? 1 : right ? 2 : 0);
        // Indices are given in the order parent, then data, matching the two sides of the
        // condition.
        condition.setFromIndicies(new int[] { parentIndex, dataIndex }, 0);
        return condition;
    }

    public WhereExpression buildWhereExpression(Class persistableClass, Persistable persistable, int index, boolean outer,
            String fieldName) throws WTException {
        return build(persistableClass, keyValue(persistable), index, outer, fieldName);
    }

    public WhereExpression buildArrayWhereExpression(Class persistableClass, Object value, int index, boolean outer,
            String fieldName) throws WTException {
        return build(persistableClass, value, index, outer, fieldName);
    }

    /** An array or collection of ids gives an IN list, a single id an equality. */
    private WhereExpression build(Class persistableClass, Object value, int index, boolean outer, String fieldName)
            throws WTException {
        // The key column belongs to the class searched. The value is the id, or ids, to match.
        ClassAttribute attribute = new ClassAttribute(persistableClass, keyName(persistableClass, fieldName));
        SearchCondition condition;
        if (value instanceof Collection) {
            condition = new SearchCondition(attribute, "IN", new ArrayExpression(((Collection) value).toArray()));
        } else if (value instanceof Object[]) {
            condition = new SearchCondition(attribute, "IN", new ArrayExpression((Object[]) value));
        } else if (value instanceof long[]) {
            condition = new SearchCondition(attribute, "IN", new ArrayExpression((long[]) value));
        } else {
            // Any other value, including the Long from keyValue, is compared for equality.
            condition = new SearchCondition(attribute, "=", new ConstantExpression(value));
        }
        // A one-table condition can only be marked with outer join 1. No right-join form is
        // offered here.
        setOuterJoin(condition, outer ? 1 : 0);
        condition.setFromIndicies(new int[] { index }, 0);
        return condition;
    }

    /** @return the value of the persistable that the key of a reference to it holds: its id */
    protected Object keyValue(Persistable persistable) throws WTException {
        // keyValue and targetName must name the same value: a key is compared either to this value
        // or to targetName's column.
        return Long.valueOf(PersistenceHelper.getObjectIdentifier(persistable).getId());
    }

    /** @return the attribute of the referenced class that the key of the reference names */
    protected String targetName() {
        return TARGET_ID;
    }

    /**
     * @return the id of the key of the reference, by its property's query name (the reference of a
     *         foreign key link held by the class of its other role, e.g. "masterReference" for
     *         "roleAObjectRef"), else by the field name
     */
    protected String keyName(Class clazz, String fieldName) throws WTException {
        // findPropertyDescriptor may give null. An unknown field then falls back to its own name,
        // e.g. "foo" gives "foo.key.id".
        PropertyDescriptor pd = WTIntrospector.getClassInfo(clazz).findPropertyDescriptor(fieldName);
        Object queryName = pd == null ? null : pd.getValue("QueryName");
        return (queryName != null ? queryName.toString() : fieldName) + KEY_ID;
    }

    private static void setOuterJoin(SearchCondition condition, int outerJoin) throws WTException {
        // 0 means an inner join, so setOuterJoin is not called.
        if (outerJoin == 0) {
            return;
        }
        try {
            condition.setOuterJoin(outerJoin);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }
}
