/*
 * The three public methods differ only in the event type they pass to historySet, which builds one
 * unsaved history record per alternate link in the collection. The before-type is read from the
 * database for updates and deletes, and the after-type is the link's current in-memory type,
 * except on delete. Nothing is persisted here; the caller receives the set.
 */
package wt.part;

import java.util.Iterator;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Builds the history records of alternate links that are added, updated or deleted, made by the
 * current principal.
 */
public class WTPartAlternateHistoryHelper {

	public static final String ADD = "ADD";
	public static final String UPDATE = "UPDATE";
	public static final String DELETE = "DELETE";

	public static WTHashSet getAddHistorySet(WTCollection links) throws WTException {
		return historySet(links, ADD);
	}

	public static WTHashSet getUpdateHistorySet(WTCollection links) throws WTException {
		return historySet(links, UPDATE);
	}

	public static WTHashSet getDeleteAlternateLinksHistorySet(WTCollection links) throws WTException {
		return historySet(links, DELETE);
	}

	private static WTHashSet historySet(WTCollection links, String eventType) throws WTException {
		// The principal's id is looked up once and shared by every record in the set.
		long principal = PersistenceHelper.getObjectIdentifier(SessionHelper.manager.getPrincipal()).getId();
		WTHashSet set = new WTHashSet(links.size());
		for (Iterator i = links.persistableIterator(); i.hasNext();) {
			WTPartAlternateLink link = (WTPartAlternateLink) i.next();
			WTPartAlternateHistory history = WTPartAlternateHistory.newWTPartAlternateHistory(link.getAlternateFor(), link.getAlternates(), eventType);
			try {
				history.setPrincipal(principal);
				// On ADD there is no stored state, so the before-type is null; otherwise it is
				// queried, e.g. an UPDATE of a link stored with type a and now holding b records a
				// before and b after.
				AlternatesReplacementType stored = (ADD.equals(eventType)) ? null : storedReplacementType(link);
				history.setReplacementTypeBefore(stored);
				history.setReplacementTypeAfter(DELETE.equals(eventType) ? null : link.getReplacementType());
			} catch (WTPropertyVetoException e) {
				throw new WTException(e);
			}
			set.add(history);
		}
		return set;
	}

	/** The replacement type the link has in the database (before the change being recorded). */
	private static AlternatesReplacementType storedReplacementType(WTPartAlternateLink link) throws WTException {
		// An unsaved link has no row to read, so its before-type is null.
		if (!PersistenceHelper.isPersistent(link))
			return null;
		QuerySpec qs = new QuerySpec(WTPartAlternateLink.class);
		qs.appendWhere(new SearchCondition(WTPartAlternateLink.class, "thePersistInfo.theObjectIdentifier.id", SearchCondition.EQUAL,
				PersistenceHelper.getObjectIdentifier(link).getId()), new int[] { 0 });
		QueryResult qr = PersistenceHelper.manager.find(qs);
		// If no row is found, this falls back to the in-memory type, so before and after come out
		// equal.
		return qr.hasMoreElements() ? ((WTPartAlternateLink) qr.nextElement()).getReplacementType() : link.getReplacementType();
	}
}
