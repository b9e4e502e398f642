package wt.part;

import wt.fc.QueryResult;
import wt.query.ClassAttribute;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.vc.baseline.BaselineMember;

/**
 * Config spec that selects the part iterations a promotion notice promotes; its promotion
 * targets are held as the baseline members of the notice.
 */
public class WTPartPromotionNoticeConfigSpec extends _WTPartPromotionNoticeConfigSpec {
	static final long serialVersionUID = 1;

	/**
	 * Restricts the query to the iterations of its first class that are members of the promotion notice.
	 */
	public QuerySpec appendSearchCriteria(QuerySpec query) throws WTException, QueryException {
		// Works on a copy so the caller's query is left unchanged.
		QuerySpec search = (QuerySpec) query.clone();
		int memberIndex = search.appendClassList(BaselineMember.class, false);
		// An AND only joins onto existing conditions. With none, the member condition opens the
		// where clause.
		if (search.getConditionCount() > 0) {
			search.appendAnd();
		}
		// Role A of the member link is the promotion notice. Role B, joined below, is the promoted
		// iteration.
		search.appendWhere(new SearchCondition(BaselineMember.class, "roleAObjectRef.key.id", SearchCondition.EQUAL,
				promotionNoticeRef.getObjectId().getId()), new int[] { memberIndex });
		search.appendAnd();
		search.appendWhere(new SearchCondition(new ClassAttribute(BaselineMember.class, "roleBObjectRef.key.id"), SearchCondition.EQUAL,
				new ClassAttribute(search.getClassAt(0), "thePersistInfo.theObjectIdentifier.id")), new int[] { memberIndex, 0 });
		return search;
	}

	/**
	 * A promotion notice holds one iteration per master, so the query already gives the result.
	 */
	public QueryResult process(QueryResult results) throws WTException {
		return results;
	}
}
