package wt.sandbox;

import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ClassViewExpression;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.ControlBranch;
import wt.vc.baseline.BaselineMember;

/**
 * Builds the queries of the sandbox package over Interoperable objects: the attributes it selects
 * and joins on, and class views restricted to given objects.
 */
class QueryUtil {

    /**
     * Every attribute here names Interoperable or a link class, so it fits only a query class of
     * that type or a subclass.
     */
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

    /** The interoperability state of a sandbox object. */
    static ClassAttribute getIStatetr() throws QueryException {
        return new ClassAttribute(Interoperable.class, "interopInfo.iopState");
    }

    /** The project link state of a sandbox object: its interoperability state (an IOPState). */
    static ClassAttribute getPJLStateAttr() throws QueryException {
        return new ClassAttribute(Interoperable.class, "interopInfo.iopState");
    }

    static ClassAttribute getMasterAttr() throws QueryException {
        return new ClassAttribute(Interoperable.class, "masterReference.key.id");
    }

    /** The original copy (an iteration) of a sandbox checkout link. */
    static ClassAttribute getSclOrigCopyRefAttr() throws QueryException {
        return new ClassAttribute(SandboxCheckoutLink.class, "roleAObjectRef.key.id");
    }

    /** The working copy (a version, by its branch) of a sandbox checkout link. */
    static ClassAttribute getSclWrkgCopyRefAttr() throws QueryException {
        // Role B is held by a version reference, so it is matched on branch id, the same value
        // getBranchIdAttr reads from Interoperable.
        return new ClassAttribute(SandboxCheckoutLink.class, "roleBObjectRef.key.branchId");
    }

    /** The sandbox copy of a sandbox checkin link. */
    static ClassAttribute getSChkINRoleAAttr() throws QueryException {
        return new ClassAttribute(SandboxCheckinLink.class, "roleAObjectRef.key.id");
    }

    /** The checked-in copy of a sandbox checkin link. */
    static ClassAttribute getSChkINRoleBAttr() throws QueryException {
        return new ClassAttribute(SandboxCheckinLink.class, "roleBObjectRef.key.id");
    }

    /** The baseline of a baseline member link. */
    static ClassAttribute getBMRoleAAttr() throws QueryException {
        return new ClassAttribute(BaselineMember.class, "roleAObjectRef.key.id");
    }

    /** The member of a baseline member link. */
    static ClassAttribute getBMRoleBAttr() throws QueryException {
        return new ClassAttribute(BaselineMember.class, "roleBObjectRef.key.id");
    }

    /**
     * This is the object id of a ControlBranch, not of an Interoperable.
     */
    static ClassAttribute getCBOidAttr() throws QueryException {
        return new ClassAttribute(ControlBranch.class, "thePersistInfo.theObjectIdentifier.id");
    }

    /** Adds the class, without its subclasses, to the from clause; @return its index */
    static int appendFromNoSubClass(Class theClass, QuerySpec querySpec) throws WTException {
        // The index returned here is the one to pass to appendWhere and setDescendantsIncluded for
        // this class.
        int index = querySpec.appendClassList(theClass, false);
        try {
            // Without this, the class would also match rows of its subclasses.
            querySpec.setDescendantsIncluded(false, index);
        } catch (WTPropertyVetoException e) {
            // The veto is wrapped so that callers only handle WTException.
            throw new WTException(e);
        }
        return index;
    }

    /** Keeps, for the class at the index, the latest iterations only. */
    static void appendLatestIterationCriteria(QuerySpec querySpec, int classIndex) throws QueryException {
        // No appendAnd is added here, so a caller with earlier where conditions must add one
        // first.
        querySpec.appendWhere(new SearchCondition(getLatestIterAttr(), SearchCondition.IS_TRUE), new int[] { classIndex });
    }

    /**
     * Restricts the view to the objects of the collection: by branch id when it holds version
     * references (key mask 2), else by object id.
     */
    static void appendObjOrVerCriteriaOnClassViewExpression(WTCollection collection, ClassViewExpression view) throws QueryException {
        // Version references carry branch ids, not object ids, so the IN list must be matched
        // against iterationInfo.branchId.
        ClassAttribute key = (collection.getKeyMask() == CollectionsHelper.VERSION_FOREIGN_KEY) ? getBranchIdAttr() : getOidAttr();
        try {
            view.setWhere(new SearchCondition(key, "IN", new ArrayExpression(collection.toIdArray())));
        } catch (WTPropertyVetoException e) {
            throw new QueryException(e);
        }
    }

    /**
     * Returns a view of the Interoperable classes restricted to the objects of the collection:
     * by branch id when it holds version references (key mask 2), else by object id.
     */
    static ClassViewExpression createClassViewExpression(WTCollection collection) throws WTException {
        ClassViewExpression view = new ClassViewExpression(Interoperable.class);
        // The key choice is the same as in appendObjOrVerCriteriaOnClassViewExpression; keep the
        // two in step. This method wraps the veto as WTException, not QueryException.
        ClassAttribute key = (collection.getKeyMask() == CollectionsHelper.VERSION_FOREIGN_KEY) ? getBranchIdAttr() : getOidAttr();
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
        // The state attribute is named against this class, so the class at the index must carry
        // interopInfo.
        Class theClass = querySpec.getClassAt(classIndex);
        // No appendAnd comes before this, so a caller with earlier conditions adds one first.
        querySpec.appendWhere(new SearchCondition(theClass, "interopInfo.iopState", SearchCondition.NOT_EQUAL, IOPState.IOP_TERMINAL),
            new int[] { classIndex });
        if (!keepDeprecated) {
            // This joins the two conditions. With keepDeprecated false the where clause is
            // iopState != IOP_TERMINAL AND iopState != IOP_DEPRECATED.
            querySpec.appendAnd();
            querySpec.appendWhere(new SearchCondition(theClass, "interopInfo.iopState", SearchCondition.NOT_EQUAL, IOPState.IOP_DEPRECATED),
                new int[] { classIndex });
        }
    }
}
