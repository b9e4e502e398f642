package wt.supersede;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import wt.events.KeyedEvent;
import wt.fc.PersistenceManagerEvent;
import wt.fc.collections.WTCollection;
import wt.identity.IdentityFactory;
import wt.log4j.LogR;
import wt.util.WTException;
import wt.vc.Mastered;

/**
 * The default validation of new supersede links ("supersedeWithNew"): before links are stored,
 * the superseded and the superseding object of each link must be masters of the same kind (a
 * part master is superseded by a part master, a document master by a document master).
 */
public class DefaultSupersedeValidationDelegate implements SupersedeValidationDelegate {

	private static final String RESOURCE = "wt.supersede.supersedeResource";

	private static final Logger log = LogR.getLogger(DefaultSupersedeValidationDelegate.class.getName());

	protected final List<String> eventList = new ArrayList<String>();

	public void populateEventList() {
		eventList.clear();
		// Only PRE_STORE is listed, so links are checked before they are stored and a throw vetoes
		// the store. Clearing first keeps repeated calls from listing the key twice.
		eventList.add(PersistenceManagerEvent.generateEventKey(PersistenceManagerEvent.PRE_STORE));
	}

	public List<String> getEventList() {
		return eventList;
	}

	public void handleEvent(final KeyedEvent event) throws WTException {
		// The event target may hold other persistables; only its SupersedeLink elements are
		// checked, and an empty collection passes.
		final WTCollection links = ((WTCollection) event.getEventTarget()).subCollection(SupersedeLink.class);
		final Iterator it = links.persistableIterator();
		while (it.hasNext()) {
			final SupersedeLink link = (SupersedeLink) it.next();
			validateRoles(link.getSuperseded(), link.getSuperseding());
		}
	}

	/** Throws unless both roles are set and are masters of the same class. */
	protected void validateRoles(final Mastered superseded, final Mastered superseding) throws WTException {
		// The class test is exact: a master and a subclass of it count as different kinds.
		if (superseded == null || superseding == null || superseded.getClass() != superseding.getClass()) {
			if (log.isDebugEnabled()) {
				log.debug("invalid supersede roles: " + superseded + ", " + superseding);
			}
			// A missing role is passed as null, so the message shows null in its place.
			throw new WTException(RESOURCE, "INVALID_SUPERSEDE_ROLES", new Object[] {
					superseded == null ? null : IdentityFactory.getDisplayIdentity(superseded),
					superseding == null ? null : IdentityFactory.getDisplayIdentity(superseding) });
		}
	}
}
