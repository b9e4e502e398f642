package wt.reservation;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import wt.events.KeyedEvent;

/**
 * <p><code>ReservationEvent</code> events track the overall success or failure of calls to <code>requestReservations</code>
 * or <code>releaseReservations</code>.  Note that in every case <code>source</code> will be a collection of
 * {@link Reservation} objects and <code>key</code> will be {@link #REQUEST_GRANTED}, {@link #REQUEST_DENIED},
 * {@link #RELEASE_GRANTED}, or {@link #RELEASE_DENIED}.</p>
 *
 * @see ReservationService
 * @see ReservationHelper
 */
public final class ReservationEvent extends KeyedEvent {
	public static final String REQUEST_GRANTED = "REQUEST_GRANTED";
	public static final String REQUEST_DENIED = "REQUEST_DENIED";
	public static final String RELEASE_GRANTED = "RELEASE_GRANTED";
	public static final String RELEASE_DENIED = "RELEASE_DENIED";

	private ReservationEvent(final String eventKey, final Object source) {
		super(eventKey, source);
	}

	/**
	 * Returns a <code>ReservationEvent</code> with the given event key and the given set of <code>Reservation</code>s.
	 * The key must be one of {@link #REQUEST_GRANTED}, {@link #REQUEST_DENIED}, {@link #RELEASE_GRANTED}, or {@link #RELEASE_DENIED}.
	 * If <code>reservations</code> is null or an empty collection, or none of them match the key, null is returned.
	 * Callers should always check the return value before using it.
	 * @return a single event that contains immutable copies of all matching reservations
	 */
	static ReservationEvent newReservationEvent(final String eventType, final Collection<Reservation> reservations) {
		// The event type must be one of the four keys; anything else, null included, throws before
		// the collection is looked at.
		boolean isRequestGranted = REQUEST_GRANTED.equals(eventType);
		boolean isRequestDenied = REQUEST_DENIED.equals(eventType);
		boolean isReleaseGranted = RELEASE_GRANTED.equals(eventType);
		boolean isReleaseDenied = RELEASE_DENIED.equals(eventType);

		if (!isRequestGranted && !isRequestDenied && !isReleaseGranted && !isReleaseDenied) {
			throw new IllegalArgumentException("Error: illegal eventType=" + eventType);
		}
		// Null or empty input gives null rather than an empty event; callers must check for null.
		if (reservations == null || reservations.isEmpty()) {
			return null;
		}

		Set<Reservation> denied = new HashSet<Reservation>(reservations.size());
		Iterator<Reservation> i = reservations.iterator();
		while (i.hasNext()) {
			Reservation r = i.next();
			boolean isMatch = false;
			// A release counts as granted only when the reservation is no longer granted and has
			// no error; otherwise it is a denied release.
			if (isRequestGranted)
				isMatch = r.isGranted();
			else if (isRequestDenied)
				isMatch = !r.isGranted();
			else if (isReleaseGranted)
				isMatch = !r.isGranted() && r.getErrorMessage() == null;
			else if (isReleaseDenied)
				isMatch = r.isGranted() || r.getErrorMessage() != null;

			if (isMatch) {
				// Matches are stored as immutable copies, so listeners cannot change the caller's
				// reservations. The set is named denied but holds matches for every key.
				denied.add(Reservation.newReservation(r, true));
			}
		}

		if (denied.isEmpty()) {
			return null;
		}
		// The source set is unmodifiable, so listeners can neither add nor remove entries.
		return new ReservationEvent(eventType, Collections.unmodifiableSet(denied));
	}

	/**
	 * Generates an event key for the class <code>wt.reservation.ReservationEvent</code>
	 * and the given event type.  See <code>KeyedEvent</code>-><code>generateEventKey</code>
	 * for documentation.
	 *
	 * @param eventType An event type
	 * @return A generated event key
	 */
	public static String generateEventKey(String eventType) {
		return generateEventKey(ReservationEvent.class, eventType);
	}
}
