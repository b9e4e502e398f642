/*
 * Defines the message texts for the reservation package: each public constant is a lookup key, and
 * the RBEntry annotation above it holds that key's default text. Placeholders such as {0}, {1} and
 * {2} are filled by position from the arguments given when the message is formatted.
 */
package wt.reservation;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

/**
 * This identifier is the same string that _WTReservation declares as its RESOURCE bundle name.
 */
@RBUUID("wt.reservation.reservationResource")
public class reservationResource extends WTListResourceBundle {

	/*
	 * Resource entries for the reservation package.
	 */
	@RBEntry("Reservation must reference a stored reservable object.")
	public static final String UNINITIALIZED_RESERVABLE							= "UNINITIALIZED_RESERVABLE";

	/**
	 * Takes two arguments: {0} is the name of the configuration property and {1} is the default
	 * number of minutes used instead.
	 */
	@RBEntry("Reservation expiration time specified by property \"{0}\" must be at least 1 minute.\nUsing system default value: {1}")
	public static final String INVALID_EXPIRES_AFTER_PROPERTY							= "INVALID_EXPIRES_AFTER_PROPERTY";

	/**
	 * The single argument is the rejected value; the 1-minute floor is the same one
	 * expiresAfterValidate in _WTReservation applies.
	 */
	@RBEntry("Reservation expiration time must be at least 1 minute. Value given: \"{0}\"")
	public static final String INVALID_EXPIRES_AFTER							= "INVALID_EXPIRES_AFTER";

	@RBEntry("Cannot enable a service enforcement override when service enforcement is disabled.")
	public static final String ENFORCEMENT_OVERRIDE_ERROR							= "ENFORCEMENT_OVERRIDE_ERROR";

	@RBEntry("Reservation type reserved for internal use only: {0}")
	public static final String INTERNAL_RESERVATION_TYPE							= "INTERNAL_RESERVATION_TYPE";

	@RBEntry("Duplicate reservation specified.")
	public static final String DUPLICATE_RESERVATION							= "DUPLICATE_RESERVATION";

	/**
	 * Arguments are positional: {0} names the object and {2} the principal that holds the
	 * reservation.
	 */
	@RBEntry("Object \"{0}\" is already reserved for {1} by \"{2}\".")
	public static final String REQUEST_DENIED_ALREADY_RESERVED					= "REQUEST_DENIED_ALREADY_RESERVED ";

	@RBEntry("One or more objects could not be reserved.")
	public static final String REQUEST_DENIED_COULD_NOT_GRANT_ALL				= "REQUEST_DENIED_COULD_NOT_GRANT_ALL";

	@RBEntry("Object could not be reserved at this time.")
	public static final String REQUEST_DENIED_PERSISTENCE_ERROR					= "REQUEST_DENIED_PERSISTENCE_ERROR";

	/**
	 * {0} is the object and {1} fills the text after "reserved for".
	 */
	@RBEntry("Object \"{0}\" is not reserved for {1}")
	public static final String RELEASE_DENIED_NOT_RESERVED						= "RELEASE_DENIED_NOT_RESERVED";

	@RBEntry("Reservation could not be released at this time.")
	public static final String RELEASE_DENIED_PERSISTENCE_ERROR					= "RELEASE_DENIED_PERSISTENCE_ERROR";

	@RBEntry("Not authorized to release a reservation on object \"{0}\" held by \"{1}\".")
	public static final String RELEASE_NOT_AUTHORIZED							= "RELEASE_NOT_AUTHORIZED";

	/**
	 * {0} is the reserved object and {1} the holder of the reservation.
	 */
	@RBEntry("Object \"{0}\" is reserved by \"{1}\" and cannot be modified or deleted.")
	public static final String MODIFY_VIOLATION									= "MODIFY_VIOLATION";
}
