/*
 * Checks that a find number is used at most once among the usage links of a parent part. The
 * link-array method catches repeats within the array by keying on parent id plus find number, then
 * runs validateFindNumber on each link against the stored links. The string-array method only
 * compares the strings with one another. Null or empty find numbers are skipped everywhere, and
 * every failure is a WTException with FIND_NUMBER_NOT_UNIQUE.
 */
package wt.part;

import java.util.HashMap;
import java.util.Map;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

/**
 * The default find number validation: a find number is used at most once among the usage links of
 * a parent part, the given links and the stored ones together.
 */
public class DefaultValidateFindNumbersDelegate implements ValidateFindNumbersDelegate {

	private static final String RESOURCE = "wt.part.partResource";

	public void validateFindNumbers(WTPartUsageLink[] links) throws WTException {
		Map<String, WTPartUsageLink> seen = new HashMap<String, WTPartUsageLink>();
		for (WTPartUsageLink link : links) {
			String findNumber = link.getFindNumber();
			if (findNumber == null || findNumber.length() == 0)
				continue;
			// The key includes the parent's object id, so find number "10" under two different
			// parents gives two distinct keys.
			String key = PersistenceHelper.getObjectIdentifier(link.getUsedBy()).getId() + "/" + findNumber;
			// put returns the earlier link when a key repeats, so the exception comes at the
			// second use, before that link is checked against stored data.
			if (seen.put(key, link) != null)
				throw new WTException(RESOURCE, partResource.FIND_NUMBER_NOT_UNIQUE, new Object[] { findNumber, link.getUsedBy().getNumber() });
			validateFindNumber(link);
		}
	}

	public void validateFindNumber(WTPartUsageLink link) throws WTException {
		String findNumber = link.getFindNumber();
		if (findNumber == null || findNumber.length() == 0)
			return;
		QuerySpec qs = new QuerySpec(WTPartUsageLink.class);
		// Selects stored usage links whose role A, the parent, has the same id and whose find
		// number is equal.
		qs.appendWhere(new SearchCondition(WTPartUsageLink.class, "roleAObjectRef.key.id", SearchCondition.EQUAL,
				PersistenceHelper.getObjectIdentifier(link.getUsedBy()).getId()), new int[] { 0 });
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(WTPartUsageLink.class, WTPartUsageLink.FIND_NUMBER, SearchCondition.EQUAL, findNumber), new int[] { 0 });
		QueryResult qr = PersistenceHelper.manager.find(qs);
		while (qr.hasMoreElements()) {
			WTPartUsageLink other = (WTPartUsageLink) qr.nextElement();
			// A link that is already stored is found by its own query and skipped through
			// isEquivalent; any other match is a duplicate.
			if (!PersistenceHelper.isEquivalent(other, link))
				throw new WTException(RESOURCE, partResource.FIND_NUMBER_NOT_UNIQUE, new Object[] { findNumber, link.getUsedBy().getNumber() });
		}
	}

	/**
	 * No parent is known here, so the message gets an empty second argument and no stored data is
	 * consulted.
	 */
	public void validateFindNumbers(String[] findNumbers) throws WTException {
		java.util.Set<String> seen = new java.util.HashSet<String>();
		for (String findNumber : findNumbers)
			if (findNumber != null && findNumber.length() > 0 && !seen.add(findNumber))
				throw new WTException(RESOURCE, partResource.FIND_NUMBER_NOT_UNIQUE, new Object[] { findNumber, "" });
	}
}
