/*
 * Builds the query key of an occurrence's data from the data's class and identifier.
 * appendKeyCriteria adds a match on that identifier to a query whose first class is the occurrence
 * class.
 */
package wt.occurrence;

import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

/**
 * The query key of the occurrence that data belongs to: its class and data identifier.
 */
public class DataOccurrenceForeignKey extends _DataOccurrenceForeignKey {
	static final long serialVersionUID = 1;

	/**
	 * Stores the class name of dataClass together with the identifier; a null dataClass throws at
	 * getName.
	 */
	public static DataOccurrenceForeignKey newDataOccurrenceForeignKey(Class dataClass, long dataId) {
		DataOccurrenceForeignKey key = new DataOccurrenceForeignKey();
		key.setClassname(dataClass.getName());
		key.setDataID(dataId);
		return key;
	}

	public QuerySpec appendKeyCriteria(QuerySpec querySpec) throws WTException {
		// The AND is added only when a condition already exists, so the key's condition can be the
		// query's first or a later one.
		if (querySpec.getConditionCount() > 0)
			querySpec.appendAnd();
		// Compares usesOccurrenceDataIdentifier of the class at index 0 with the stored data ID;
		// the index array points the condition at that same class.
		querySpec.appendWhere(new SearchCondition(querySpec.getClassAt(0), "usesOccurrenceDataIdentifier", SearchCondition.EQUAL, getDataID()), new int[] { 0 });
		return querySpec;
	}
}
