package wt.reservation;

import wt.fc.Persistable;

/**
 * Objects supporting "Reservable" interface will be checked for reservations when reservation service APIs are used.  
 * <P>
 * A Reservable object is logically related to one or more Reservations, which will be used to persist
 * reservation data rather than persisting in the Reservable class.
 * 
 *
 * @see WTReservation
 * @see Reservation
 */
public interface _Reservable extends Persistable { }
