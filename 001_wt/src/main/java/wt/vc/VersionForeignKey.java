package wt.vc;

import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

/**
 * A query key naming a version: the branch id shared by all iterations of the version, and the
 * class name of the iterations.
 */
public class VersionForeignKey extends _VersionForeignKey {
    static final long serialVersionUID = 1;

    /**
     * A null class gives a null classname. Such a key equals only other keys whose classname is
     * null.
     */
    public static VersionForeignKey newVersionForeignKey(Class iteratedClass, long branchId) throws WTException {
        VersionForeignKey key = new VersionForeignKey();
        key.setClassname(iteratedClass == null ? null : iteratedClass.getName());
        key.setBranchId(branchId);
        return key;
    }

    public static VersionForeignKey newVersionForeignKey(String classname, long branchId) throws WTException {
        VersionForeignKey key = new VersionForeignKey();
        key.setClassname(classname);
        key.setBranchId(branchId);
        return key;
    }

    /**
     * Adds to the query the conditions that select the latest iteration of the version, on the
     * first class of the query, and returns the query.
     */
    public QuerySpec appendKeyCriteria(QuerySpec querySpec) throws WTException {
        // The conditions apply to the class at index 0 of the query, so the iterated class must
        // come first.
        Class iteratedClass = querySpec.getClassAt(0);
        // AND is added only if conditions already exist. Otherwise the query would open with a
        // dangling AND.
        if (querySpec.getConditionCount() > 0) {
            querySpec.appendAnd();
        }
        querySpec.appendWhere(new SearchCondition(iteratedClass, "iterationInfo.branchId", SearchCondition.EQUAL, branchId), new int[] { 0 });
        // Both conditions hold together, so the query returns only the latest iteration of the
        // branch.
        querySpec.appendAnd();
        querySpec.appendWhere(new SearchCondition(iteratedClass, "iterationInfo.latest", SearchCondition.IS_TRUE), new int[] { 0 });
        return querySpec;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof VersionForeignKey)) {
            return false;
        }
        VersionForeignKey key = (VersionForeignKey) other;
        // Equality uses the same two fields as hashCode, so equal keys hash alike.
        return branchId == key.branchId
            && (classname == null ? key.classname == null : classname.equals(key.classname));
    }

    public int hashCode() {
        // Folds the 64-bit branch id into 32 bits before mixing in the class name. For example,
        // branch id 0x100000001 folds to 1 ^ 1 = 0.
        return (int) (branchId ^ (branchId >>> 32)) ^ (classname == null ? 0 : classname.hashCode());
    }

    public String toString() {
        // A null classname prints as "null".
        return classname + ":" + branchId;
    }
}
