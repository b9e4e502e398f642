package wt.part;

import wt.fc.ObjectReference;
import wt.fc.QueryResult;
import wt.query.ClassAttribute;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.vc.baseline.BaselineMember;
import wt.vc.baseline.Baseline;

/**
 * Config spec that selects the part iterations held in a baseline.
 */
public class WTPartBaselineConfigSpec extends _WTPartBaselineConfigSpec {
	static final long serialVersionUID = 1;

	public static WTPartBaselineConfigSpec newWTPartBaselineConfigSpec(Baseline baseline) throws WTException {
		WTPartBaselineConfigSpec instance = new WTPartBaselineConfigSpec();
		instance.setBaseline(baseline);
		return instance;
	}

	public Baseline getBaseline() {
		// Resolves the stored reference on each call, and returns null when no baseline is set.
		return (baselineRef == null) ? null : (Baseline) baselineRef.getObject();
	}

	public void setBaseline(Baseline baseline) throws WTException {
		// Passing null clears the baseline. Otherwise the baseline is held by reference, not
		// directly.
		baselineRef = (baseline == null) ? null : ObjectReference.newObjectReference(baseline);
	}

	/**
	 * Restricts the query to the iterations of its first class that are members of the baseline.
	 */
	public QuerySpec appendSearchCriteria(QuerySpec query) throws WTException, QueryException {
		// Works on a copy so the caller's query is left unchanged.
		QuerySpec search = (QuerySpec) query.clone();
		int memberIndex = search.appendClassList(BaselineMember.class, false);
		// An AND is added only when conditions already exist, because a leading AND would make an
		// invalid where clause.
		if (search.getConditionCount() > 0) {
			search.appendAnd();
		}
		search.appendWhere(new SearchCondition(BaselineMember.class, "roleAObjectRef.key.id", SearchCondition.EQUAL,
				baselineRef.getObjectId().getId()), new int[] { memberIndex });
		search.appendAnd();
		// Joins the member's role B id to the id of the query's first class (index 0), while role
		// A is the baseline.
		search.appendWhere(new SearchCondition(new ClassAttribute(BaselineMember.class, "roleBObjectRef.key.id"), SearchCondition.EQUAL,
				new ClassAttribute(search.getClassAt(0), "thePersistInfo.theObjectIdentifier.id")), new int[] { memberIndex, 0 });
		return search;
	}

	/**
	 * A baseline holds one iteration per master, so the query already gives the result.
	 */
	public QueryResult process(QueryResult results) throws WTException {
		return results;
	}
}
