package wt.pds;

import java.util.Collection;

import wt.fc.Persistable;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ConstantExpression;
import wt.query.SearchCondition;
import wt.query.WhereExpression;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;

/**
 * The join delegate of the version references (the role of a link to a version, as
 * ObjectToVersionLink holds it): the branch id of the key of the reference equals the branch id of
 * the iteration of the referenced version.
 */
public class VersionReferenceJoinDelegate implements JoinDelegate {

    private static final String TARGET_BRANCH_ID = "iterationInfo.branchId";
    private static final String KEY_BRANCH_ID = ".key.branchId";

    public WhereExpression buildWhereExpression(Class parentClass, Class dataClass, int parentIndex, int dataIndex,
            String parentAlias, String dataAlias, boolean outer, boolean right, String joinField) throws WTException {
        SearchCondition condition = new SearchCondition(new ClassAttribute(parentClass, joinField + KEY_BRANCH_ID, parentAlias), "=",
                new ClassAttribute(dataClass, TARGET_BRANCH_ID, dataAlias));
        setOuterJoin(condition, outer ? 1 : right ? 2 : 0);
        condition.setFromIndicies(new int[] { parentIndex, dataIndex }, 0);
        return condition;
    }

    public WhereExpression buildWhereExpression(Class persistableClass, Persistable persistable, int index, boolean outer,
            String fieldName) throws WTException {
        return build(persistableClass, Long.valueOf(((Iterated) persistable).getBranchIdentifier()), index, outer, fieldName);
    }

    public WhereExpression buildArrayWhereExpression(Class persistableClass, Object value, int index, boolean outer,
            String fieldName) throws WTException {
        return build(persistableClass, value, index, outer, fieldName);
    }

    /** An array or collection of branch ids gives an IN list, a single one an equality. */
    private WhereExpression build(Class persistableClass, Object value, int index, boolean outer, String fieldName)
            throws WTException {
        ClassAttribute attribute = new ClassAttribute(persistableClass, fieldName + KEY_BRANCH_ID);
        SearchCondition condition;
        if (value instanceof Collection) {
            condition = new SearchCondition(attribute, "IN", new ArrayExpression(((Collection) value).toArray()));
        } else if (value instanceof Object[]) {
            condition = new SearchCondition(attribute, "IN", new ArrayExpression((Object[]) value));
        } else if (value instanceof long[]) {
            condition = new SearchCondition(attribute, "IN", new ArrayExpression((long[]) value));
        } else {
            condition = new SearchCondition(attribute, "=", new ConstantExpression(value));
        }
        setOuterJoin(condition, outer ? 1 : 0);
        condition.setFromIndicies(new int[] { index }, 0);
        return condition;
    }

    private static void setOuterJoin(SearchCondition condition, int outerJoin) throws WTException {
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
