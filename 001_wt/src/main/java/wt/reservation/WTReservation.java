/*
 * Persistent reservation record that links one Reservable and one principal to a reservation type,
 * with a hold time in minutes, an expiry timestamp and three enforcement flags.
 * newWTReservation(Reservation) creates an instance and copies the request's values into it
 * through initialize(Reservation). Once the row is persistent, that copy leaves the frozen
 * reservable and type alone. Each initialize clears the expires timestamp, and it is filled again
 * only by a later setExpires call, which derives it from a base time and expiresAfter.
 */
package wt.reservation;

import com.ptc.windchill.annotations.metadata.Changeable;
import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GetAccess;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.SetAccess;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.sql.Timestamp;

import wt.fc.PersistenceHelper;
import wt.fc.WTObject;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The table properties allow at most one row per reservable key and reservation type, and index
 * rows by holder and type, so a second reservation of the same type on the same object cannot be
 * stored as a duplicate row.
 */
@GenAsPersistable(
	superClass = WTObject.class,
	extendable = false,
	properties = {
		@GeneratedProperty(
			name="reservationType", 
			type=ReservationType.class,
			javaDoc="Type of reservation granted to the {@link Reservable} object.",
			constraints = @PropertyConstraints (
				required=true, 
				changeable=Changeable.FROZEN, 
				upperLimit=20
			),
			accessors=@PropertyAccessors(getAccess=GetAccess.PACKAGE)
		),
		@GeneratedProperty(
			name="expiresAfter", 
			type=int.class,
			javaDoc="Number of minutes the reservation is held.",
			constraints = @PropertyConstraints (
				required=true, 
				lowerLimit=1
			),
			accessors=@PropertyAccessors(getAccess=GetAccess.PACKAGE)
		),
		@GeneratedProperty (
			name="expires",  
			type=Timestamp.class,
			javaDoc="Reservation is automatically dropped after this time has passed.",
			constraints = @PropertyConstraints (
				required=true 
			),
			accessors=@PropertyAccessors(getAccess=GetAccess.PACKAGE, setAccess=SetAccess.PRIVATE)
		),
		@GeneratedProperty (
			name="enforcedByService", 
			type=boolean.class,
			javaDoc="True if reservation is enforced by {@link ReservationService}, false if enforced by client.",
			constraints = @PropertyConstraints (
				required=true
			),			
			accessors=@PropertyAccessors(getAccess=GetAccess.PACKAGE)
		),
		@GeneratedProperty (
			name="adminOverride", 
			type=boolean.class, 
			javaDoc="True if a principal with administrative permission to the site or organization containing" +
					" the {@link Reservable} object is allowed to override the reservation, false if not allowed.",
			constraints = @PropertyConstraints (
				required=true
			), 
			accessors=@PropertyAccessors(getAccess=GetAccess.PACKAGE)
		),
		@GeneratedProperty (
			name="workflowOverride",
			type=boolean.class, 
			javaDoc="True if a workflow process is allowed to override the reservation, false if not allowed.",
			constraints = @PropertyConstraints (
				required=true
			), 
			accessors=@PropertyAccessors(getAccess=GetAccess.PACKAGE)
		)
	},
	foreignKeys = {
		@GeneratedForeignKey (
			myRole=@MyRole(name="reservation", 
					accessors=@PropertyAccessors(getAccess=GetAccess.PACKAGE), 
					cascade=true,
					javaDoc="Reference to {@link WTReservation} object."
			),
			foreignKeyRole=@ForeignKeyRole(name="reservable", 
					type=Reservable.class, 
					autoNavigate=false, 
					cascade=false,
					javaDoc="Reference to {@link Reservable} object.",
					constraints=@PropertyConstraints(
							required=true,
							changeable=Changeable.FROZEN
					),
					accessors=@PropertyAccessors(getAccess=GetAccess.PACKAGE) 
			)
		),
		@GeneratedForeignKey (
			myRole=@MyRole(name="reservation", 
					accessors=@PropertyAccessors(getAccess=GetAccess.PACKAGE), 
					cascade=true, 
					javaDoc="Reference to {@link WTReservation} object."
			),
			foreignKeyRole=@ForeignKeyRole(name="reservedBy", 
					type=WTPrincipal.class, 
					referenceType=WTPrincipalReference.class,
					javaDoc="Reference to {@link WTPrincipal} holding the reservation.",
					constraints=@PropertyConstraints(
							required=true
					),					
					accessors=@PropertyAccessors(getAccess=GetAccess.PACKAGE), 
					autoNavigate=false, 
					cascade=false
			)
		)					
	},
	tableProperties = @TableProperties (
		compositeUnique1 = "reservableReference.key.id+reservationType",
		compositeIndex2 = "reservedByReference.key.id+reservationType"
	)
)
public final class WTReservation extends _WTReservation {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Default factory for internal use only.  Use {@link #newWTReservation(wt.reservation.Reservation)}
	 * to construct this class.
	 * 
	 * @throws WTException when initializaion fails.
	 */
	static WTReservation newWTReservation() throws WTException {
		// Only base initialization runs here: reservable, type, principal, hold time and flags all
		// stay unset although the annotations mark them required.
		final WTReservation reservation = new WTReservation();
		reservation.initialize();
		return reservation;
	}
	
	/**
	 * Default factory constructor for internal use only.  
	 * Use {@link ReservationService} to start new reservations.
	 * 
	 * @throws WTException when initializaion fails.
	 * @param reservation  the reservation details to persist
	 */
	static WTReservation newWTReservation(final Reservation reservation) throws WTException {
		// Builds a fresh instance and copies the request into it; because a new instance is never
		// persistent, a null request fails inside initialize when its reservable reference is
		// read.
		final WTReservation wtReservation = new WTReservation();
		wtReservation.initialize(reservation);
		return wtReservation;
	}
	
	// initialize(Reservation) calls super.initialize() directly rather than this override, so both
	// factories get the same base setup.
	@Override
	protected void initialize() throws WTException {
		super.initialize();
	}

	/**
	 * Initialization tool used by static factory {@code newWTReservation}.
	 *
	 * @throws WTException when initialization fails.
	 * @param reservation  the reservation details to persist
	 */
	protected void initialize(final Reservation reservation) throws WTException {
		try {
			
			/*
			 * These fields are frozen and are set only when the instance is not yet persistent. 
			 */
			if(!PersistenceHelper.isPersistent(this)) {
				// Base setup and the frozen reservable and type run only for an instance not yet
				// stored, so re-initializing a persisted reservation updates holder, hold time and
				// flags but keeps its original object and type.
				super.initialize();
				setReservableReference(reservation.getReservableRef());
				setReservationType(reservation.getReservationType());
			}
			
			/*
			 * The principal is only set when the reservation carries one.
			 */
			if(reservation.getReservedByRef() != null) {
				// A request with no principal leaves any holder already set in place instead of
				// clearing it.
				setReservedByReference(reservation.getReservedByRef());
			}
			
			/*
			 * 0 minutes expiration invalid.
			 */
			setExpiresAfter(reservation.getExpiresAfter());
			
			/*
			 * Clear any previous expiration time.
			 */
			expires = null;
			
			// The three flags are copied on every call, so a re-initialized reservation takes the
			// request's current values.
			setEnforcedByService(reservation.isEnforcedByService());
			setAdminOverride(reservation.isAdminOverride());
			setWorkflowOverride(reservation.isWorkflowOverride());
		} catch (WTPropertyVetoException e) {
			// Any WTPropertyVetoException from the setters above is rewrapped, so callers see only
			// WTException.
			throw new WTException(e);
		}
	}

	/**
	 * Sets the expiration time to the given time, rounded to the nearest second, plus the expiresAfter minutes.
	 * 
	 * @param futureTime  base time in milliseconds from which the expiration is computed
	 */
	void setExpires(long futureTime) {
		// Adding 500 before integer division rounds to the nearest second, half up: 1,000,499 ms
		// gives 1,000 s and 1,000,500 ms gives 1,001 s.
		final long timeToRoundedSeconds = (futureTime + 500L) / 1000L;
		// Converts the hold time from minutes to seconds in long arithmetic; with expiresAfter 120
		// this is 7,200, so a base of 1,000,499 ms yields an expiry of (1,000 + 7,200) × 1,000 =
		// 8,200,000 ms.
		final long toFutureTime = 60L * getExpiresAfter();
		// The stored expiry is always a whole-second timestamp.
		expires = new Timestamp((timeToRoundedSeconds + toFutureTime) * 1000L);
	}
}
