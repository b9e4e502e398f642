/*
 * Manages reservations of persisted objects. Every query, request and release is answered from
 * stored WTReservation rows found by the private find, which filters by type and optionally by
 * reservable and holder. find drops expired rows from its result and deletes them when a
 * transaction is active. The request and release batches work inside one transaction and dispatch
 * vetoable granted and denied events only after it commits. The single-item forms wrap a
 * one-element list and raise the refusal as a ReservationException. At startup one listener is
 * registered for pre-modify and pre-delete events; it throws when a service-enforced MODIFY
 * reservation of another principal cannot be overridden by the current call.
 */
package wt.reservation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContainerHelper;
import wt.log4j.LogR;
import wt.org.WTPrincipalReference;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTMessage;

/**
 * The reservation service: reservations are stored as {@link WTReservation} rows, one per
 * reservable and type, held by a principal until released or until they expire. A row is the
 * service's own record (its links to the reservable and the principal are its columns), so it is
 * removed as such.
 */
public class StandardReservationService extends StandardManager implements ReservationService, Serializable {

	private static final long serialVersionUID = 1L;
	private static final String RESOURCE = reservationResource.class.getName();
	private static final String CLASSNAME = StandardReservationService.class.getName();
	private static final Logger logger = LogR.getLogger(CLASSNAME);

	@Override
	public String getConceptualClassname() {
		return CLASSNAME;
	}

	/**
	 * Returns an instance on which initialize has already run.
	 */
	public static StandardReservationService newStandardReservationService() throws WTException {
		StandardReservationService instance = new StandardReservationService();
		instance.initialize();
		return instance;
	}

	/**
	 * Enforces the reservations that the service enforces: a reserved object is modified or deleted
	 * only by the holder, or where the reservation lets an administrator or a workflow process
	 * override it.
	 */
	@Override
	protected void performStartupProcess() throws ManagerException {
		// One listener serves both event keys. It checks only targets that are Reservable and only
		// MODIFY reservations, so a MODIFY reservation also blocks a delete.
		ServiceEventListenerAdapter enforcer = new ServiceEventListenerAdapter(getConceptualClassname()) {
			@Override
			public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
				WTCollection targets = (WTCollection) ((PersistenceManagerEvent) event).getEventTarget();
				for (Iterator<?> i = targets.subCollection(Reservable.class).referenceIterator(); i.hasNext();) {
					ObjectReference ref = (ObjectReference) i.next();
					for (WTReservation r : find(ref, null, ReservationType.MODIFY)) {
						// Throws at the first live reservation that is enforced by the service,
						// held by a principal other than the session's, and not overridable; the
						// exception propagates out of the pre-modify or pre-delete notification.
						if (r.isEnforcedByService() && !SessionHelper.manager.getPrincipalReference().equals(r.getReservedByReference()) && !overrides(r)) {
							throw new ReservationException(RESOURCE, "MODIFY_VIOLATION", new Object[] { IdentityFactory.getDisplayIdentity(ref.getObject()),
									r.getReservedByReference().getName() });
						}
					}
				}
			}
		};
		getManagerService().addEventListener(enforcer, PersistenceManagerEvent.generateEventKey(PersistenceManagerEvent.PRE_MODIFY));
		getManagerService().addEventListener(enforcer, PersistenceManagerEvent.generateEventKey(PersistenceManagerEvent.PRE_DELETE));
	}

	/**
	 * Live reservations of the type on one object, held by anyone; expired rows are never
	 * included.
	 */
	public Set<Reservation> checkReserved(ObjectReference ref, ReservationType type) throws WTException {
		return toReservations(find(ref, null, type));
	}

	/**
	 * Unions the results for each target, so an empty collection yields an empty set.
	 */
	public Set<Reservation> checkReserved(WTCollection targets, ReservationType type) throws WTException {
		Set<Reservation> result = new HashSet<Reservation>();
		for (Iterator<?> i = targets.referenceIterator(); i.hasNext();) {
			result.addAll(checkReserved((ObjectReference) i.next(), type));
		}
		return result;
	}

	public Set<Reservation> checkReservedBy(WTPrincipalReference ref, ReservationType type) throws WTException {
		return toReservations(find(null, ref, type));
	}

	/**
	 * Unlike the single-principal form, this takes no principal and filters each target by the
	 * session's principal.
	 */
	public Set<Reservation> checkReservedBy(WTCollection targets, ReservationType type) throws WTException {
		WTPrincipalReference me = SessionHelper.manager.getPrincipalReference();
		Set<Reservation> result = new HashSet<Reservation>();
		for (Iterator<?> i = targets.referenceIterator(); i.hasNext();) {
			result.addAll(toReservations(find((ObjectReference) i.next(), me, type)));
		}
		return result;
	}

	public boolean checkGranted(Reservation reservation) throws ReservationException, WTException {
		// True when at least one live row matches the reservable, the type and the holder.
		return !find(reservation.getReservableRef(), holder(reservation), reservation.getReservationType()).isEmpty();
	}

	public Set<Reservation> checkGranted(Collection<Reservation> reservations) throws ReservationException, WTException {
		Set<Reservation> result = new HashSet<Reservation>();
		for (Reservation reservation : reservations) {
			if (checkGranted(reservation)) {
				result.add(reservation);
			}
		}
		return result;
	}

	/**
	 * Calls the batch form with ignoreFailures true, so a refusal comes back as data; it is then
	 * turned into an exception that carries the refusal's message.
	 */
	public Reservation requestReservation(Reservation reservation) throws ReservationException, WTException {
		List<Reservation> one = new ArrayList<Reservation>(1);
		one.add(reservation);
		Reservation result = requestReservation(one, true).iterator().next();
		if (!result.isGranted()) {
			throw new ReservationException(result.getErrorMessage());
		}
		return result;
	}

	/**
	 * Grants each request whose reservable is not reserved at its type by another principal (a
	 * request of the holder renews the reservation); the others come back not granted, with the
	 * reason. Unless failures are ignored, one refused request refuses them all.
	 */
	public Collection<Reservation> requestReservation(Collection<Reservation> reservations, boolean ignoreFailures) throws ReservationException, WTException {
		List<Reservation> result = new ArrayList<Reservation>(reservations.size());
		boolean allGranted = true;
		// Saves, and the deletion of expired rows done inside find, belong to this transaction and
		// are rolled back together if anything throws.
		Transaction trx = new Transaction();
		try {
			trx.start();
			for (Reservation request : reservations) {
				// The result of newReservation, not the caller's request, is what gets updated and
				// returned.
				Reservation r = Reservation.newReservation(request, false);
				// A reservable that is not persisted aborts the whole batch even when failures are
				// ignored: the exception leaves the loop and the finally block rolls back.
				if (!ReservationHelper.isPersistedObject(r.getReservableRef())) {
					throw new ReservationException(RESOURCE, "UNINITIALIZED_RESERVABLE", null);
				}
				WTPrincipalReference by = holder(r);
				WTReservation stored = null;
				// A live row of the same holder is reused. Any row of another principal refuses
				// the request, and with several such rows the last one's message is kept; a
				// refusal wins even if the holder's own row also exists.
				for (WTReservation existing : find(r.getReservableRef(), null, r.getReservationType())) {
					if (by.equals(existing.getReservedByReference())) {
						stored = existing;
					} else {
						r.setGranted(false);
						r.setErrorMessage(new WTMessage(RESOURCE, reservationResource.REQUEST_DENIED_ALREADY_RESERVED, new Object[] {
								IdentityFactory.getDisplayIdentity(r.getReservableRef().getObject()), r.getReservationType().getDisplay(),
								existing.getReservedByReference().getName() }));
					}
				}
				if (r.getErrorMessage() == null) {
					// Records the holder on the result, so it names the principal even when the
					// request left that to the session.
					r.setReservedByRef(by);
					// A first grant builds a new row, while a repeat request reinitializes the
					// holder's existing row, renewing it without adding a second one.
					if (stored == null) {
						stored = WTReservation.newWTReservation(r);
					} else {
						stored.initialize(r);
					}
					// The expiry that callers see is the one read back from the saved row.
					stored.setExpires(System.currentTimeMillis());
					stored = (WTReservation) PersistenceHelper.manager.save(stored);
					r.setExpires(stored.getExpires());
					r.setGranted(true);
				} else {
					allGranted = false;
				}
				result.add(r);
			}
			// Checked only after the loop, so every request is tried first; with ignoreFailures
			// false the partial results are then discarded along with the rolled-back work.
			if (!allGranted && !ignoreFailures) {
				throw new ReservationException(RESOURCE, "REQUEST_DENIED_COULD_NOT_GRANT_ALL", null);
			}
			trx.commit();
			// Clearing trx marks the commit as done, so the finally block rolls back only when
			// something threw before it.
			trx = null;
		} finally {
			if (trx != null) {
				trx.rollback();
			}
		}
		// Both event types receive the same full list. Since this runs after the commit, an
		// exception from a listener reaches the caller even though the data is already saved.
		dispatch(ReservationEvent.REQUEST_GRANTED, result);
		dispatch(ReservationEvent.REQUEST_DENIED, result);
		return result;
	}

	/**
	 * Throws when release left a message (not reserved, or not authorized); a successful release
	 * still returns granted false.
	 */
	public Reservation releaseReservation(Reservation reservation) throws ReservationException, WTException {
		List<Reservation> one = new ArrayList<Reservation>(1);
		one.add(reservation);
		Reservation result = releaseReservation(one).iterator().next();
		if (result.getErrorMessage() != null) {
			throw new ReservationException(result.getErrorMessage());
		}
		return result;
	}

	/**
	 * Releases the reservations held by their principals; another principal's reservation is
	 * released only where it allows an administrator or a workflow process to override it. A
	 * released reservation comes back not granted and without a message.
	 */
	public Collection<Reservation> releaseReservation(Collection<Reservation> reservations) throws ReservationException, WTException {
		// Unlike requests, a refusal never rolls the batch back: it becomes a message on its own
		// result, and the other releases are still removed.
		List<Reservation> result = new ArrayList<Reservation>(reservations.size());
		Transaction trx = new Transaction();
		try {
			trx.start();
			for (Reservation request : reservations) {
				result.add(release(Reservation.newReservation(request, false)));
			}
			trx.commit();
			trx = null;
		} finally {
			if (trx != null) {
				trx.rollback();
			}
		}
		dispatch(ReservationEvent.RELEASE_GRANTED, result);
		dispatch(ReservationEvent.RELEASE_DENIED, result);
		return result;
	}

	/** Releases one reservation, or tells why not. */
	private static Reservation release(Reservation r) throws WTException {
		WTPrincipalReference by = holder(r);
		List<WTReservation> held = find(r.getReservableRef(), null, r.getReservationType());
		// The identity is only used in messages, and a null reservable reference yields a null
		// argument instead of failing here.
		Object identity = r.getReservableRef() == null ? null : IdentityFactory.getDisplayIdentity(r.getReservableRef().getObject());
		if (held.isEmpty()) {
			r.setErrorMessage(new WTMessage(RESOURCE, "RELEASE_DENIED_NOT_RESERVED", new Object[] { identity, r.getReservationType().getDisplay() }));
		} else {
			// Only the first live row that find returns is considered.
			WTReservation existing = held.get(0);
			// The holder may always release; any other caller may release only when the row allows
			// an override that applies to the current call.
			if (by.equals(existing.getReservedByReference()) || overrides(existing)) {
				PersistenceServerHelper.manager.remove(existing);
				r.setErrorMessage(null);
			} else {
				r.setErrorMessage(new WTMessage(RESOURCE, "RELEASE_NOT_AUTHORIZED", new Object[] { identity, existing.getReservedByReference().getName() }));
			}
		}
		// granted ends false in every outcome, so callers tell success from refusal by the
		// message, which is null only on success.
		r.setGranted(false);
		return r;
	}

	/** The principal a reservation is for: its own, else the current one. */
	private static WTPrincipalReference holder(Reservation r) throws WTException {
		return r.getReservedByRef() != null ? r.getReservedByRef() : SessionHelper.manager.getPrincipalReference();
	}

	/** Whether the current call may override the reservation: as an administrator, or as a workflow process. */
	private static boolean overrides(WTReservation r) throws WTException {
		// && binds tighter than ||. An admin override needs both the flag and administrator rights
		// on the exchange container, and a workflow override needs both the flag and a running
		// workflow execution.
		return r.isAdminOverride() && WTContainerHelper.service.isAdministrator(WTContainerHelper.service.getExchangeRef(), SessionHelper.manager.getPrincipal())
				|| r.isWorkflowOverride() && ReservationHelper.isWorkflowExecution();
	}

	/**
	 * The stored reservations of a type on a reservable (null: any) held by a principal (null:
	 * any). Expired ones are dropped.
	 */
	private static List<WTReservation> find(ObjectReference reservable, WTPrincipalReference by, ReservationType type) throws WTException {
		QuerySpec qs = new QuerySpec(WTReservation.class);
		// The type is always filtered and matched by its string form, so a null type fails with a
		// NullPointerException here.
		qs.appendWhere(new SearchCondition(WTReservation.class, WTReservation.RESERVATION_TYPE, SearchCondition.EQUAL, type.toString()), new int[] { 0 });
		if (reservable != null) {
			qs.appendAnd();
			// Matches on the numeric id of the reference's key, which the cast requires to be an
			// ObjectIdentifier.
			qs.appendWhere(new SearchCondition(WTReservation.class, WTReservation.RESERVABLE_REFERENCE + ".key.id", SearchCondition.EQUAL,
					((ObjectIdentifier) reservable.getKey()).getId()), new int[] { 0 });
		}
		if (by != null) {
			qs.appendAnd();
			qs.appendWhere(new SearchCondition(WTReservation.class, WTReservation.RESERVED_BY_REFERENCE + ".key.id", SearchCondition.EQUAL,
					((ObjectIdentifier) by.getKey()).getId()), new int[] { 0 });
		}
		List<WTReservation> result = new ArrayList<WTReservation>();
		// now is taken once, so every row is judged against the same instant; a row that expires
		// exactly at now counts as expired.
		long now = System.currentTimeMillis();
		for (QueryResult qr = PersistenceHelper.manager.find(qs); qr.hasMoreElements();) {
			WTReservation r = (WTReservation) qr.nextElement();
			if (r.getExpires().getTime() > now) {
				result.add(r);
			} else if (Transaction.isTransactionActive()) {
				if (logger.isDebugEnabled()) {
					logger.debug("dropping expired reservation " + r);
				}
				PersistenceServerHelper.manager.remove(r);
			}
		}
		return result;
	}

	private static Set<Reservation> toReservations(List<WTReservation> stored) throws WTException {
		Set<Reservation> result = new HashSet<Reservation>(stored.size());
		for (WTReservation r : stored) {
			result.add(Reservation.newReservation(r));
		}
		return result;
	}

	private void dispatch(String eventType, Collection<Reservation> reservations) throws WTException {
		ReservationEvent event = ReservationEvent.newReservationEvent(eventType, reservations);
		// When newReservationEvent returns null, nothing is dispatched for that event type.
		if (event != null) {
			getManagerService().dispatchVetoableEvent(event, event.getEventKey());
		}
	}
}
