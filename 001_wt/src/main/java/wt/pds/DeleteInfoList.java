package wt.pds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.collections.WTSet;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospector;
import wt.query.ClassAttribute;
import wt.query.CompositeWhereExpression;
import wt.query.ConstantExpression;
import wt.query.LogicalOperator;
import wt.query.SearchCondition;
import wt.query.WhereExpression;
import wt.util.WTException;

/**
 * The rows to delete in one batch: the ids of objects of one class and, when they are checked,
 * their update counts. The where condition selects one row by its id (and update count) with bind
 * parameters, bound row by row.
 */
public class DeleteInfoList {

    private static final String ID = "thePersistInfo.theObjectIdentifier.id";
    private static final String UPDATE_COUNT = "thePersistInfo.updateCount";

    private final List<Long> ids = new ArrayList<Long>();
    private final List<Integer> updateCounts = new ArrayList<Integer>();
    private final boolean checkUpdateCount;
    private Class businessClass;

    /**
     * @param set the objects (or, if not inflated, their identifiers) to delete
     * @param inflated true if the set holds the objects, so that their update counts are known
     * @param checkUpdateCount true to delete a row only while its update count is the object's
     */
    public DeleteInfoList(WTSet set, boolean inflated, boolean checkUpdateCount) throws WTException {
        // Update counts can be checked only for inflated sets, because identifiers carry no count.
        this.checkUpdateCount = inflated && checkUpdateCount;
        if (inflated) {
            for (Iterator it = set.persistableIterator(); it.hasNext();) {
                Persistable object = (Persistable) it.next();
                add(object.getClass(), object.getPersistInfo().getObjectIdentifier().getId(),
                        this.checkUpdateCount ? object.getPersistInfo().getUpdateCount() : -1);
            }
        } else {
            for (Iterator it = set.queryKeyIterator(); it.hasNext();) {
                ObjectIdentifier oid = (ObjectIdentifier) it.next();
                try {
                    // The class is loaded by name; an unknown class name fails the whole list.
                    add(Class.forName(oid.getClassname()), oid.getId(), -1);
                } catch (ClassNotFoundException e) {
                    throw new WTException(e);
                }
            }
        }
    }

    private void add(Class type, long id, int updateCount) {
        // The first object's class becomes the class of the batch; later objects' classes are not
        // compared with it.
        if (businessClass == null) {
            businessClass = type;
        }
        ids.add(Long.valueOf(id));
        updateCounts.add(Integer.valueOf(updateCount));
    }

    /** @return the info of the class of the objects */
    public ClassInfo getClassInfo() throws WTException {
        return WTIntrospector.getClassInfo(businessClass);
    }

    public int getCount() {
        return ids.size();
    }

    public long getId(int index) {
        return ids.get(index).longValue();
    }

    /** @return the update count of the row, or -1 if it is not checked */
    public int getUpdateCount(int index) {
        return updateCounts.get(index).intValue();
    }

    /** @return the condition selecting one row: its id, then its update count, as bind parameters */
    public WhereExpression getWhere() throws WTException {
        // The id is the first bind parameter and the update count the second. Rows are bound with
        // getId and getUpdateCount in that order.
        SearchCondition id = new SearchCondition(new ClassAttribute(businessClass, ID), SearchCondition.EQUAL,
                new ConstantExpression(Long.valueOf(0), true));
        if (!checkUpdateCount) {
            // Without count checking, the condition has only the id parameter.
            return id;
        }
        CompositeWhereExpression where = new CompositeWhereExpression(LogicalOperator.AND);
        where.append(id);
        where.append(new SearchCondition(new ClassAttribute(businessClass, UPDATE_COUNT), SearchCondition.EQUAL,
                new ConstantExpression(Integer.valueOf(0), true)));
        return where;
    }
}
