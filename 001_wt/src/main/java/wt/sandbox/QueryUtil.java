package wt.sandbox;

import wt.fc.collections.WTCollection;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ClassViewExpression;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Builds the queries of the sandbox package over Interoperable objects: the attributes it selects
 * and joins on, and class views restricted to given objects.
 */
class QueryUtil {

    static ClassAttribute getOidAttr() throws QueryException {
        return new ClassAttribute(Interoperable.class, "thePersistInfo.theObjectIdentifier.id");
    }

    static ClassAttribute getOidClassAttr() throws QueryException {
        return new ClassAttribute(Interoperable.class, "thePersistInfo.theObjectIdentifier.classname");
    }

    static ClassAttribute getBranchIdAttr() throws QueryException {
        return new ClassAttribute(Interoperable.class, "iterationInfo.branchId");
    }

    static ClassAttribute getLatestIterAttr() throws QueryException {
        return new ClassAttribute(Interoperable.class, "iterationInfo.latest");
    }

    static ClassAttribute getCntrAttr() throws QueryException {
        return new ClassAttribute(Interoperable.class, "containerReference.key.id");
    }

    static ClassAttribute getCntrClassAttr() throws QueryException {
        return new ClassAttribute(Interoperable.class, "containerReference.key.classname");
    }

    /**
     * Returns a view of the Interoperable classes restricted to the objects of the collection:
     * by branch id when it holds version references (key mask 2), else by object id.
     */
    static ClassViewExpression createClassViewExpression(WTCollection collection) throws WTException {
        ClassViewExpression view = new ClassViewExpression(Interoperable.class);
        ClassAttribute key = (collection.getKeyMask() == 2) ? getBranchIdAttr() : getOidAttr();
        try {
            view.setWhere(new SearchCondition(key, "IN", new ArrayExpression(collection.toIdArray())));
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return view;
    }

    /**
     * Leaves out, for the class at the index, the sandbox copies that are terminal and, unless
     * asked to keep them, those deprecated by a newer version.
     */
    static void filterOutVersions(QuerySpec querySpec, int classIndex, boolean keepDeprecated) throws QueryException {
        Class theClass = querySpec.getClassAt(classIndex);
        querySpec.appendWhere(new SearchCondition(theClass, "interopInfo.iopState", SearchCondition.NOT_EQUAL, IOPState.IOP_TERMINAL),
            new int[] { classIndex });
        if (!keepDeprecated) {
            querySpec.appendAnd();
            querySpec.appendWhere(new SearchCondition(theClass, "interopInfo.iopState", SearchCondition.NOT_EQUAL, IOPState.IOP_DEPRECATED),
                new int[] { classIndex });
        }
    }
}
