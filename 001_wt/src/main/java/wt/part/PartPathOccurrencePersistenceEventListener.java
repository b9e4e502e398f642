/*
 * Vetoes the storing of part path occurrences that would duplicate each other or ones already
 * stored. On a PRE_STORE event it keys each PartPathOccurrence in the batch by context id, occID
 * read as a long, and sub-path id, and throws if two batch members share a key. It then queries
 * the stored occurrences against those values and throws if any stored triple equals a batch key.
 * Events that are not PersistenceManagerEvent, or of another type, pass untouched.
 */
package wt.part;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.log4j.LogR;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ServiceEventListenerAdapter;
import wt.util.WTException;

public class PartPathOccurrencePersistenceEventListener extends
        ServiceEventListenerAdapter {

    private static final Logger log = LogR.getLogger(PartPathOccurrencePersistenceEventListener.class.getName());
    
    /**
     * Public constructor
     * @param name The service name
     */
    public PartPathOccurrencePersistenceEventListener(String name) {
    	super(name);
    }

    /**
     * Veto persisting of multiple objects. Currently only vetoes simple duplicate path creation.
     * @param obj
     * 
     * @throws WTException
     * 
     */
    @Override
    public void notifyVetoableMultiObjectEvent(Object obj) throws WTException {
        if (log.isDebugEnabled()) log.debug("Event = " + obj);
        if (!(obj instanceof PersistenceManagerEvent)) {
        	if (log.isDebugEnabled()) log.debug("The event is not an instanceof PersistenceManagerEvent");
        	return;
        }
        PersistenceManagerEvent pme = (PersistenceManagerEvent)obj;
        // Only PRE_STORE is checked; every other event type returns without a veto.
        if (pme.getEventType().equals("PRE_STORE")) {
        	processPreStoreEvent(pme);
    	} 
    }
    
    /**
	 * Process pre persistence manager event
	 * 
	 * @param event
	 *            PersistenceManagerEvent The persistence manager event
	 * @throws WTException
	 */
	private void processPreStoreEvent(PersistenceManagerEvent event)
			throws WTException {
		if (log.isDebugEnabled())
			log.debug("Begin processing PersistenceManagerEvent.PRE_STORE");

		// Get PartPathOcurrence objects in event
		WTCollection list = ((WTCollection) event.getEventTarget())
				.subCollection(PartPathOccurrence.class);
		Collection<PartPathOccurrence> col = list.persistableCollection();
		// A batch with no path occurrences returns before any query runs.
		if (col == null || col.size() == 0) {
			return;
		}

		// Collect the objects into a hash structure for fast retrieval
		Map<PartPathOccurrenceKey, PartPathOccurrence> occHash = new HashMap<PartPathOccurrenceKey, PartPathOccurrence>();
		long[] contextIds = new long[col.size()];
		long[] usesAndPathIds = new long[col.size()];
		long[] subPathAndPathIds = new long[col.size()];
		int idx = 0;
		for (Persistable p : col) {
			PartPathOccurrence ppo = (PartPathOccurrence) p;
			contextIds[idx] = ((ObjectIdentifier) ppo.getContextReference().getKey()).getId();;
			// occID must parse as a long, otherwise NumberFormatException ends the store.
			usesAndPathIds[idx] = Long.parseLong(ppo.getOccID());
			// A missing sub-path reference or key becomes 0, so all occurrences without a sub-path
			// share that value in the key.
			subPathAndPathIds[idx] = ppo.getSubPathReference() == null || ppo.getSubPathReference().getKey() == null ? 0 : ((ObjectIdentifier) ppo.getSubPathReference().getKey()).getId();
		
			PartPathOccurrenceKey key = PartPathOccurrenceKey.newPartPathOccurrenceKey(
					contextIds[idx],
					usesAndPathIds[idx],
                    subPathAndPathIds[idx]);
			// A duplicate inside the batch vetoes before the database is queried.
			PartPathOccurrence occ = occHash.get(key);
			if (occ == null) {
				occHash.put(key, ppo);
			} else {
				disallowDuplicatePaths();
			}
			idx++;
		}

		String contextRefCol = "contextReference.key.id";
		String usesOrPathRefCol = "usesReference.key.usesId";
		String pathOrSubPathRefCol = "subPathReference.key.id";

		
		QuerySpec qs = new QuerySpec();
		qs.setAdvancedQueryEnabled(true);
		int index = qs.appendClassList(PartPathOccurrence.class, false);
		qs.appendSelect(new ClassAttribute(PartPathOccurrence.class,
				contextRefCol),   false);
		qs.appendSelect(new ClassAttribute(PartPathOccurrence.class,
				usesOrPathRefCol),  false);
		qs.appendSelect(new ClassAttribute(PartPathOccurrence.class,
				pathOrSubPathRefCol), false); 

		// Each condition matches its column against all batch values on its own, so rows can mix
		// values from different batch entries; for batch keys (1,10,0) and (2,20,5), a stored
		// (1,20,5) is returned but matches no key at 456.
		qs.appendWhere(new SearchCondition(PartPathOccurrence.class,
				contextRefCol, contextIds), new int[] { index });
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(PartPathOccurrence.class,
				usesOrPathRefCol, usesAndPathIds), new int[] { index });
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(PartPathOccurrence.class,
				pathOrSubPathRefCol, subPathAndPathIds), new int[] { index });
		// Grouping by all three columns returns each stored triple once, however many rows share
		// it.
		qs.appendGroupBy(new ClassAttribute(PartPathOccurrence.class,
				contextRefCol), new int[] { 0 }, false);
		qs.appendGroupBy(new ClassAttribute(PartPathOccurrence.class,
				usesOrPathRefCol), new int[] { 0 }, false);
		qs.appendGroupBy(new ClassAttribute(PartPathOccurrence.class,
				pathOrSubPathRefCol), new int[] { 0 }, false);

		QueryResult qr = PersistenceServerHelper.manager.query(qs);

		while (qr.hasMoreElements()) {
			Object[] obj = (Object[]) qr.nextElement();
			// The selected id columns arrive as BigDecimal and are narrowed to long to match the
			// batch keys.
			PartPathOccurrenceKey key = PartPathOccurrenceKey.newPartPathOccurrenceKey(
					((BigDecimal) obj[0]).longValue(),
					((BigDecimal) obj[1]).longValue(),
					((BigDecimal) obj[2]).longValue());
			PartPathOccurrence occ = occHash.get(key);
			if (occ != null) {
				disallowDuplicatePaths();
			}
		}

		if (log.isDebugEnabled())
			log.debug("Completed processing PersistenceManagerEvent.PRE_STORE");
	}
	
	/**
	 * Always throws, raising the veto through the localized partResource message.
	 */
	private void disallowDuplicatePaths()
			throws WTException {
		throw new WTException(
				"wt.part.partResource", "273", null);
	}
}
