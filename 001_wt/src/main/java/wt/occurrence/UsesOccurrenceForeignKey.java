/*
 * Builds a key from a class name and a uses id, then adds that id to a query as a condition.
 */
package wt.occurrence;

import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

/**
 * The query key of a uses occurrence: its class and uses occurrence identifier.
 */
public class UsesOccurrenceForeignKey extends _UsesOccurrenceForeignKey {
	static final long serialVersionUID = 1;

	public static UsesOccurrenceForeignKey newUsesOccurrenceForeignKey(Class usesClass, long usesId) {
		UsesOccurrenceForeignKey key = new UsesOccurrenceForeignKey();
		key.setClassname(usesClass.getName());
		key.setUsesId(usesId);
		return key;
	}

	public QuerySpec appendKeyCriteria(QuerySpec querySpec) throws WTException {
		// Adds AND only after existing conditions, so a fresh QuerySpec gets a bare where clause.
		if (querySpec.getConditionCount() > 0)
			querySpec.appendAnd();
		// Compares usesOccurrenceIdentifier of the query's first class, at index 0, with
		// getUsesId().
		querySpec.appendWhere(new SearchCondition(querySpec.getClassAt(0), "usesOccurrenceIdentifier", SearchCondition.EQUAL, getUsesId()), new int[] { 0 });
		return querySpec;
	}
}
