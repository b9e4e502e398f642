package wt.reservation;

import java.util.Collection;
import java.util.Set;

import wt.fc.ObjectReference;
import wt.fc.collections.WTCollection;
import wt.method.RemoteInterface;
import wt.org.WTPrincipalReference;
import wt.util.WTException;

/**
 * Reservation enforcement API.
 *  
 */
@RemoteInterface
public interface ReservationService {

	/**
	 * Check whether a {@link Reservable} has been reserved.
	 * 
	 * @param ref  the {@link Reservable} to check
	 * @param type  the {@link ReservationType} to check
	 * @return reservations for this object with the input type
	 * 
	 * @throws WTException  when the check fails
	 */
	Set<Reservation> checkReserved(ObjectReference ref, ReservationType type) throws WTException;
	
	/**
	 * Check whether a collection of {@link Reservable} been reserved.  Use this method
	 * as a quick check to see if the objects have been reserved.  This method returns 
	 * all reservations of the input type for the input objects.
	 * 
	 * @param targets  the {@link Reservable} objects to check
	 * @param type  the {@link ReservationType} to check
	 * @return a collection of objects having a reservation at the input type
	 * 
	 * @throws WTException  when the check fails
	 */
	Set<Reservation> checkReserved(WTCollection targets, ReservationType type) throws WTException;
	
	/**
	 * Check whether a principal has any reservation.  Use this method as a quick check to see if any 
	 * {@link Reservable} objects have been reserved by the user.
	 * 
	 * @param ref - the principal to check
	 * @param type - the {@link ReservationType} to check
	 * @return reservations held by this user with the input type
	 * 
	 * @throws WTException  when the check fails
	 */
	Set<Reservation> checkReservedBy(WTPrincipalReference ref, ReservationType type) throws WTException;

	/**
	 * Check whether a input principal a reservation on a collection of {@link Reservable}.  Use this method
	 * as a quick check to see if the user has a reservation on the objects.  This method returns all Reservations
	 * of the input type for the input objects that have been reserved by the input principal.
	 * 
	 * @param targets - the reservable objects to check
	 * @param type - the {@link ReservationType} to check
	 * 
	 * @return reservations
	 * @throws WTException  when the check fails
	 */
	Set<Reservation> checkReservedBy(WTCollection targets, ReservationType type) throws WTException;

	/**
	 * Check whether a Reservation has been granted.  If true, the {@link Reservable} is 
	 * considered to be in reserved state for the type and principal filtered by the reservation.
	 * 
	 * @param reservation  the reservation to check
	 * @return true if reservable found with an existing reservation, false otherwise
	 * 
	 * @throws ReservationException  when the reservation cannot be checked
	 * @throws WTException
	 * 
	 * @see #checkReserved(ObjectReference, ReservationType)
	 * @see #checkReserved(WTCollection, ReservationType)
	 */
	boolean checkGranted(Reservation reservation) throws ReservationException, WTException;
	
	/**
	 * Check whether a collection of Reservations has been granted.  Use this method 
	 * as a quick check to see if the objects have been reserved. This method 
	 * returns a collection containing reservations with reservable objects
	 * in reserved state for the type and principal filtered by each reservation.
	 *
	 * @param reservations - the reservations to check
	 * @return reservable objects found with existing Reservations
	 * 
	 * @throws ReservationException  when the reservations cannot be checked
	 * @throws WTException
	 * 
	 * @see #checkReserved(ObjectReference, ReservationType)
	 * @see #checkReserved(WTCollection, ReservationType)
	 */
	Set<Reservation> checkGranted(Collection<Reservation> reservations) throws ReservationException, WTException;

	/**
	 * Reserves a {@link Reservable} for the current user.  The reservation 
	 * attribute allows applications to adjust minutes that reservations are held prior to being released.
	 * 
	 * @param reservation - reservation request for a {@link Reservable} 
	 * @return  a Reservation with status of the reservation request
	 *
	 * @throws ReservationException  when the request cannot be granted
	 * @throws WTException
	 */
	Reservation requestReservation(Reservation reservation) throws ReservationException, WTException;

	/**
	 * Reserve Reservables.  Reservation successes/failures should be checked by 
	 * using {@link Reservation#isGranted()} or to get a status message of the request, {@link Reservation#getErrorMessage()}.
	 * 
	 * @param reservations  a collection of reservation requests
	 * @param ignoreFailures  if true, failures to reserve Reservables are ignored
	 * @return collection containing reserved reservations or reservations with status of reservation failures
	 * 
	 * @throws ReservationException  when request reservation of a collection of Reservables fails
	 * @throws WTException
	 */
	Collection<Reservation> requestReservation(Collection<Reservation> reservations, boolean ignoreFailures) throws ReservationException, WTException;
	
	/**
	 * Release a {@link Reservable} for the current user.
	 * 
	 * @param reservation - reservation request for a {@link Reservable} 
	 * @return a Reservation with status of the requested release 
	 *
	 * @throws ReservationException  when the release cannot be performed
	 * @throws WTException
	 */
	Reservation releaseReservation(Reservation reservation) throws ReservationException, WTException;
	
	/**
	 * Release Reservables.  Successful or failed released status should be 
	 * checked on each by extracting {@link Reservation#getErrorMessage()} or {@link Reservation#isGranted()} attribute.
	 * 
	 * @param reservations  a collection of reservation requests
	 * @return collection containing reservations with status of the requested releases
	 * @throws ReservationException  when unable to release the Reservables successfully
	 * @throws WTException
	 */
	Collection<Reservation> releaseReservation(Collection<Reservation> reservations) throws ReservationException, WTException;
}
