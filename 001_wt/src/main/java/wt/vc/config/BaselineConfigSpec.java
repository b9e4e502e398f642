/*
 * Config spec that leaves the query as it is and does its filtering afterwards. It loads the
 * BaselineMember links whose role A id is the baseline's id and keeps only results whose
 * identifier is among the role B ids of those links.
 */
package wt.vc.config;

import java.util.HashSet;
import java.util.Set;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.baseline.Baseline;
import wt.vc.baseline.BaselineMember;

/**
 * Selects the iterations that are members of a baseline.
 */
public class BaselineConfigSpec extends _BaselineConfigSpec {

    static final long serialVersionUID = 1;

    public static BaselineConfigSpec newBaselineConfigSpec(Baseline baseline) throws WTException {
        BaselineConfigSpec spec = new BaselineConfigSpec();
        // Only the reference is kept; process uses its key id to find the links.
        spec.baselineRef = ObjectReference.newObjectReference(baseline);
        return spec;
    }

    public ObjectReference getBaselineRef() {
        return baselineRef;
    }

    public QuerySpec appendSearchCriteria(QuerySpec search) throws WTException, QueryException {
        if (search == null || !Iterated.class.isAssignableFrom(search.getClassAt(0)))
            throw new ConfigException(RESOURCE, "0", new Object[] { Iterated.class.getName() });
        // Returns a copy with no criteria added; the baseline filter is applied in process.
        return (QuerySpec) search.clone();
    }

    /** Keeps the iterations that the baseline holds. */
    public QueryResult process(QueryResult results) throws WTException {
        if (results == null || baselineRef == null)
            return results;
        QuerySpec qs = new QuerySpec(BaselineMember.class);
        qs.appendWhere(new SearchCondition(BaselineMember.class, "roleAObjectRef.key.id", SearchCondition.EQUAL,
                ((ObjectIdentifier) baselineRef.getKey()).getId()), new int[] { 0 });
        QueryResult links = PersistenceServerHelper.manager.query(qs);
        Set<Object> members = new HashSet<Object>();
        // Collects the member ids. For example, links to A.2 and B.1 with results A.1, A.2 and B.1
        // keep A.2 and B.1.
        while (links.hasMoreElements())
            members.add(((BaselineMember) links.nextElement()).getRoleBObjectId());
        ObjectVector kept = new ObjectVector();
        while (results.hasMoreElements()) {
            Iterated iteration = (Iterated) results.nextElement();
            if (members.contains(PersistenceHelper.getObjectIdentifier(iteration)))
                kept.addElement(iteration);
        }
        // Rewinds the input so the caller can read it again; the kept rows go in a new result.
        results.reset();
        return new QueryResult(kept);
    }
}
