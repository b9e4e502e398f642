package wt.pds;

import java.beans.PropertyDescriptor;

import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.introspection.LinkInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.query.ClassTableExpression;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

/**
 * Builds the queries that navigate a foreign key link from the referenced object: the objects that
 * hold the reference are read from their own table, by the id of the reference, without the link.
 */
public final class NavigateUtil {

    /**
     * Appended to a reference's query name to reach the id held by its key.
     */
    private static final String KEY_ID = ".key.id";

    /**
     * The path to the object id of a persistable, used to join two aliases of the same class.
     */
    private static final String ID = Persistable.PERSIST_INFO + ".theObjectIdentifier.id";

    private NavigateUtil() {
    }

    /**
     * @param target the class holding the reference
     * @param link the foreign key link class
     * @param source the referenced object
     * @param referenceName the role the reference points to
     * @return the query of the objects of the target class that reference the source
     */
    public static QuerySpec createQuerySpec(Class target, Class link, Persistable source, String referenceName)
            throws QueryException, WTIntrospectionException {
        QuerySpec spec = new QuerySpec(target);
        appendReferenceCondition(spec, 0, target, WTIntrospector.getLinkInfo(link), source, referenceName);
        return spec;
    }

    /**
     * @return true if the query of a link (other side class at index 0, link at index 1) selects only
     *         the other side
     */
    public static boolean isOnlyOtherSideQuerySpec(QuerySpec spec) throws WTException {
        // Index 0 must be selected and index 1 must not be.
        return spec.getSelect(0) && !spec.getSelect(1);
    }

    /**
     * @return the query reading the other side objects of the link query directly, by the reference
     *         to the given object; the query's other classes and conditions are kept, and the link's
     *         place is taken by the other side's own row (a foreign key link is the row that holds
     *         the reference)
     */
    public static QuerySpec createForeignKeyQuerySpec(QuerySpec spec, Persistable source, String referenceName)
            throws WTException {
        // Expects the other side class at index 0 and the link at index 1.
        Class target = spec.getFromClause().getTableExpressionAt(0).getTableClass();
        LinkInfo link = DatabaseInfoUtilities.getValidLinkInfo(spec.getFromClause(), 1);
        // With only those two tables and no conditions, a fresh query over the target alone is
        // enough.
        if (spec.getFromClause().getCount() == 2 && spec.getWhereClause().getCount() == 0) {
            QuerySpec result = new QuerySpec(target);
            appendReferenceCondition(result, 0, target, link, source, referenceName);
            return result;
        }
        QuerySpec result = (QuerySpec) spec.clone();
        // The link at index 1 becomes a second alias of the target. The id join appended below
        // makes both aliases the same row, so conditions on index 1 still apply.
        result.getFromClause().setTableExpressionAt(new ClassTableExpression(target), 1);
        // AND is appended only after existing conditions, so the clause never starts with it.
        if (result.getWhereClause().getCount() > 0) {
            result.appendAnd();
        }
        appendReferenceCondition(result, 0, target, link, source, referenceName);
        result.appendAnd();
        result.appendWhere(new SearchCondition(target, ID, target, ID), new int[] { 0, 1 });
        return result;
    }

    private static void appendReferenceCondition(QuerySpec spec, int index, Class target, LinkInfo link, Persistable source,
            String referenceName) throws QueryException, WTIntrospectionException {
        // The reference property is chosen by the role that referenceName names. Its query name
        // wins, else the role name plus "Reference". For example, role "master" gives
        // "masterReference.key.id".
        PropertyDescriptor pd = link.getPropertyDescriptor(link.isRoleA(referenceName) ? "roleAObjectRef" : "roleBObjectRef");
        Object queryName = pd.getValue("QueryName");
        String reference = queryName == null ? referenceName + "Reference" : queryName.toString();
        // The source must have an object identifier. Its id is the constant compared.
        long id = PersistenceHelper.getObjectIdentifier(source).getId();
        spec.appendWhere(new SearchCondition(target, reference + KEY_ID, SearchCondition.EQUAL, id), new int[] { index });
    }
}
