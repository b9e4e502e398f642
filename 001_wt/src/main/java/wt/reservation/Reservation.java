package wt.reservation;

import com.ptc.windchill.annotations.metadata.GenAsUnPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GetAccess;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.SetAccess;
import com.ptc.windchill.annotations.metadata.SupportedAPI;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTSet;
import wt.fc.fcResource;
import wt.introspection.PropertyDisplayName;
import wt.log4j.LogR;
import wt.org.WTPrincipalReference;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTRuntimeException;

/**
 * <code>Reservation</code> describes a request to reserve or a reservation on a {@link wt.reservation.Reservable} object.
 */
@GenAsUnPersistable(extendable = false, properties = {
    @GeneratedProperty(name = "reservableRef", type = ObjectReference.class, supportedAPI = SupportedAPI.PUBLIC, accessors = @PropertyAccessors(getAccess = GetAccess.PRIVATE), javaDoc = "Reference to {@link Reservable} object."),
    @GeneratedProperty(name = "reservationType", type = ReservationType.class, supportedAPI = SupportedAPI.PUBLIC, accessors = @PropertyAccessors(getAccess = GetAccess.PRIVATE), javaDoc = "Type of reservation requested or granted to the {@link Reservable} object."),
    @GeneratedProperty(name = "reservedByRef", type = WTPrincipalReference.class, supportedAPI = SupportedAPI.PUBLIC, accessors = @PropertyAccessors(getAccess = GetAccess.PRIVATE), javaDoc = "Reference to {@link WTPrincipal} requesting or holding the reservation (null for current principal)."),
    @GeneratedProperty(name = "expiresAfter", type = int.class, supportedAPI = SupportedAPI.PUBLIC, accessors = @PropertyAccessors(getAccess = GetAccess.PRIVATE), javaDoc = "Number of minutes the reservation is held before expiring (< 1 for default expiration time)."),
    @GeneratedProperty(name = "expires", type = Timestamp.class, supportedAPI = SupportedAPI.PUBLIC, accessors = @PropertyAccessors(setAccess = SetAccess.PRIVATE), javaDoc = "Reservation is automatically dropped after this time has passed (null if reservation has not been granted yet)."),
    @GeneratedProperty(name = "enforcedByService", type = boolean.class, supportedAPI = SupportedAPI.PUBLIC, accessors = @PropertyAccessors(setAccess = SetAccess.PRIVATE), javaDoc = "True if reservation is enforced by {@link ReservationService}, false if enforced by client (default)."),
    @GeneratedProperty(name = "adminOverride", type = boolean.class, supportedAPI = SupportedAPI.PUBLIC, accessors = @PropertyAccessors(setAccess = SetAccess.PRIVATE), javaDoc = "True if a principal with administrative permission to the site or organization containing the {@link Reservable} object is allowed to override the reservation, false if not allowed (default)."),
    @GeneratedProperty(name = "workflowOverride", type = boolean.class, supportedAPI = SupportedAPI.PUBLIC, accessors = @PropertyAccessors(setAccess = SetAccess.PRIVATE), javaDoc = "True if a workflow process is allowed to override the reservation, false if not allowed (default)."),
    @GeneratedProperty(name = "granted", type = boolean.class, supportedAPI = SupportedAPI.PUBLIC, accessors = @PropertyAccessors(setAccess = SetAccess.PRIVATE), javaDoc = "True if reservation is granted, false if not granted."),
    @GeneratedProperty(name = "errorMessage", type = WTMessage.class, supportedAPI = SupportedAPI.PUBLIC, accessors = @PropertyAccessors(setAccess = SetAccess.PRIVATE), javaDoc = "Reason a reservation could not be granted (null if no error)."),
    @GeneratedProperty(name = "immutable", type = boolean.class, supportedAPI = SupportedAPI.PRIVATE, accessors = @PropertyAccessors(getAccess = GetAccess.PRIVATE), javaDoc = "True if this object is immutable.")})
public final class Reservation extends _Reservation {
	private static final long serialVersionUID = 1;
	static final Logger logger = LogR.getLogger(CLASSNAME);
	private static final String RESOURCE = reservationResource.class.getName();
	private static final String FC_RESOURCE = fcResource.class.getName();

	//
	//  STATIC
	//
	/**
	 * Creates and returns a new <code>Reservation</code> instance with default values for all attributes.
	 *
	 * @return A new <code>Reservation</code> instance with default values for all attributes.
	 */
	public static Reservation newReservation() {
		Reservation result = new Reservation();
		result.initialize();	
		return result;
	}

	// Copies another reservation and marks the copy mutable or not; the immutable flag is set last
	// because initialize(Reservation) writes fields directly and does not check it. A null source
	// yields a default instance. WTException from copying is rethrown unchecked so callers need no
	// throws clause.
	public static Reservation newReservation(final Reservation reservation, final boolean immutable) {
		try {
			Reservation copy = newReservation();
			if (reservation != null) {
				copy.initialize(reservation);
			}
			copy.immutable = immutable;
			return copy;
		
		} catch (WTException e) {
			throw new WTRuntimeException(e);
		}
	}

	/**
	 * Creates and returns a new <code>Reservation</code> instance with the reservable object set.
	 * The <code>Reservation</code> is enforced by the client and admin and workflow override are not set,
	 * but the expiration time is automatically set when the reservation is granted.
	 * This is equivalent to <code>newReservation(reservable, false, false, false)</code>.
	 * <p>Throws <code>ReservationException</code> if <code>reservable</code> is not a persistent {@link Reservable} object.</p>
	 *
	 * @param reservable A {@link Reservable} object
	 * @return A new <code>Reservation</code> instance constructed as described above.
	 * @throws WTException Error occurred constructing <code>Reservation</code> instance
	 */
	public static Reservation newReservation(final Reservable reservable) throws WTException {
		// A null reservable yields a reservation with no reservable set rather than an exception.
		return (reservable == null) ? newReservation() : newReservation(ObjectReference.newObjectReference(reservable));
	}

	/**
	 * Creates and returns a new <code>Reservation</code> instance with the reservable object and fields set.
	 * The <code>enforcedByService</code>, <code>adminOverride</code>, and <code>workflowOverride</code> variables
	 * are passed through to this instance. The <code>Timestamp</code> indicating the expiration time of
	 * the reservation is automatically set when the reservation is granted.
	 * <p>Throws <code>ReservationException</code> if <code>reservable</code> is not a persistent {@link Reservable} object.</p>
	 *
	 * @param reservable the Reservable object to be reserved
	 * @param enforcedByService A flag indicating whether this reservation is enforced by the service
	 * @param adminOverride A flag indicating whether an administrator is allowed to override this reservation
	 * @param workflowOverride A flag indicating whether a workflow process is allowed to override this reservation
	 * @return A new <code>Reservation</code> instance constructed as described above.
	 * @throws WTException Error occurred constructing <code>Reservation</code> instance
	 */
	public static Reservation newReservation(final Reservable reservable, final boolean enforcedByService, final boolean adminOverride, final boolean workflowOverride) throws WTException {
		// Null reservable is passed on as a null reference, which newReservation(ObjectReference)
		// leaves unset.
		return newReservation((reservable == null) ? null : ObjectReference.newObjectReference(reservable), enforcedByService, adminOverride, workflowOverride);
	}

	/**
	 * Creates and returns a new <code>Reservation</code> instance with the reservable object set.
	 * The <code>Reservation</code> is enforced by the client and admin and workflow override are not set,
	 * but the expiration time is automatically set when the reservation is granted.
	 * This is equivalent to <code>newReservation(reservableRef, false, false, false)</code>.
	 * <p>Throws <code>ReservationException</code> if <code>reservableRef</code> does not refer to a persistent {@link Reservable} object.</p>
	 *
	 * @param reservableRef A reference to a {@link Reservable} object
	 * @return A new <code>Reservation</code> instance constructed as described above.
	 * @throws WTException Error occurred constructing <code>Reservation</code> instance
	 */
	public static Reservation newReservation(final ObjectReference reservableRef) throws WTException {
		// A null reference is skipped; a non-null one goes through setReservableRef, which throws
		// unless it refers to a persisted Reservable.
		Reservation result = newReservation();
		if (reservableRef != null) {
			result.setReservableRef(reservableRef);
		}
		return result;
	}

	/**
	 * Creates and returns a new <code>Reservation</code> instance with the reservable object and fields set.
	 * The <code>enforcedByService</code>, <code>adminOverride</code>, and <code>workflowOverride</code> variables
	 * are passed through to this instance. The <code>Timestamp</code> indicating the expiration time of
	 * the reservation is automatically set when the reservation is granted.
	 * <p>Throws <code>ReservationException</code> if <code>reservableRef</code> does not refer to a persistent {@link Reservable} object.</p>
	 *
	 * @param reservableRef a reference to the {@link Reservable} object to be reserved
	 * @param enforcedByService A flag indicating whether this reservation is enforced by the service
	 * @param adminOverride A flag indicating whether an administrator is allowed to override this reservation
	 * @param workflowOverride A flag indicating whether a workflow process is allowed to override this reservation
	 * @return A new <code>Reservation</code> instance constructed as described above.
	 * @throws WTException Error occurred constructing <code>Reservation</code> instance
	 */
	public static Reservation newReservation(final ObjectReference reservableRef, final boolean enforcedByService, final boolean adminOverride, final boolean workflowOverride) throws WTException {
		// Enforcement must be set before the override flags, because setAdminOverride and
		// setWorkflowOverride throw when asked for true on a client-enforced reservation.
		Reservation result = newReservation(reservableRef);
		result.setEnforcedByService(enforcedByService);
		result.setAdminOverride(adminOverride);
		result.setWorkflowOverride(workflowOverride);
		return result;
	}

	/**
	 * Creates and returns a new <code>Reservation</code> instances with their reservable objects set.
	 * Each <code>Reservation</code> is enforced by the client and admin and workflow override are not set,
	 * but their expiration times are automatically set when the reservations are granted.
	 * This is equivalent to (but more efficient than) calling
	 * <code>Collection c = newReservations(reservables, false, false, false)</code>.
	 * <p>Throws <code>ReservationException</code> if an element of <code>reservables</code> is not a persistent {@link Reservable} object.</p>
	 *
	 * @param reservables A collection of {@link Reservable} objects
	 * @return A new collection of <code>Reservation</code> instances constructed as described above.
	 * @throws WTException Error occurred constructing <code>Reservation</code> instances
	 */
	public static Set<Reservation> newReservations(final WTSet reservables) throws WTException {
		// Null or empty input returns a new empty mutable set, never null.
		if (reservables == null || reservables.isEmpty()) {
			return new HashSet<Reservation>(0);
		}

		Set<Reservation> result = new HashSet<Reservation>(reservables.size());
		// Only Reservable members are kept, so other elements of the set are silently skipped
		// rather than rejected. Because equals ignores all but reservable and type, duplicates
		// collapse into one entry.
		Iterator<ObjectReference> i = (Iterator<ObjectReference>) reservables.subCollection(Reservable.class).iterator();
		while (i.hasNext()) {
			ObjectReference or = i.next();
			result.add(newReservation(or));
		}
		return result;
	}

	/**
	 * Creates and returns new <code>Reservation</code> instances with the reservable objects and fields set.
	 * <p>Throws <code>ReservationException</code> if an element of <code>reservables</code> is not a persistent {@link Reservable} object.</p>
	 *
	 * @param reservables A collection of {@link Reservable} objects
	 * @param enforcedByService A flag indicating whether this reservation is enforced by the service
	 * @param adminOverride A flag indicating whether an administrator is allowed to override this reservation
	 * @param workflowOverride A flag indicating whether a workflow process is allowed to override this reservation
	 * @return A new collection of <code>Reservation</code> instances constructed as described above.
	 * @throws WTException Error occurred constructing <code>Reservation</code> instances
	 */
	public static Set<Reservation> newReservations(final WTSet reservables, final boolean enforcedByService, final boolean adminOverride, final boolean workflowOverride) throws WTException {
		// Order matters per element: enforcedByService first, since clearing it also clears both
		// override flags and setting an override without it throws.
		Set<Reservation> result = newReservations(reservables);
		Iterator<Reservation> i = result.iterator();
		while (i.hasNext()) {
			Reservation r = i.next();
			r.setEnforcedByService(enforcedByService);
			r.setAdminOverride(adminOverride);
			r.setWorkflowOverride(workflowOverride);
		}
		return result;
	}

	// Returns null for a null or not yet persisted WTReservation, so callers must check the
	// result.
	static Reservation newReservation(final WTReservation reservation) throws WTException {
		if (reservation != null && PersistenceHelper.isPersistent(reservation)) {
			Reservation result = new Reservation();
			result.initialize(reservation);
			return result;
		}
		return null;
	}

	// Each persisted WTReservation maps from its Reservation view; two with the same reservable
	// and type share one key, and the later one wins.
	static Map<Reservation, WTReservation> newReservationMap(final WTSet reservations) throws WTException {
		if (reservations == null || reservations.isEmpty()) {
			return new HashMap<Reservation, WTReservation>(0);
		}
		
		Map<Reservation, WTReservation> result = new HashMap<Reservation, WTReservation>(reservations.size());
		// The double cast is needed because persistableCollection is not typed to WTReservation.
		Iterator<WTReservation> i = ((Collection<WTReservation>) (Collection) reservations.subCollection(WTReservation.class).persistableCollection()).iterator();
		while (i.hasNext()) {
			WTReservation r = i.next();
			result.put(newReservation(r), r);
		}
		return result;
	}

	// Resets every field to its default; -1 is replaced by the default expiry by setExpiresAfter.
	// Throws on an immutable instance.
	void initialize() {
		if (immutable) {
			throw new UnsupportedOperationException("Object is immutable");
		}
		reservableRef = null;
		setReservationType(null);
		setReservedByRef(null);
		setExpiresAfter(-1);
		expires = null;
		enforcedByService = false;
		adminOverride = false;
		workflowOverride = false;
		granted = false;
		errorMessage = null;
	}

	// Unlike the other initializers this one does not check immutability, so
	// newReservation(Reservation, boolean) can fill a copy before setting the flag. References and
	// the timestamp are recreated so the copy does not share them.
	void initialize(final Reservation reservation) throws WTException {
		// create a deep copy of all instance variables
		if (reservation.getReservableRef() == null) {
			reservableRef = null;
		} else {
			reservableRef = ObjectReference.newObjectReference(reservation.getReservableRef());
		}

		if (reservation.getReservedByRef() == null) {
			reservedByRef = null;
		} else {
			reservedByRef = WTPrincipalReference.newWTPrincipalReference(reservation.getReservedByRef());
		}

		reservationType = reservation.getReservationType();
		expiresAfter = reservation.getExpiresAfter();
		expires = (reservation.getExpires() == null) ? null : new Timestamp(reservation.getExpires().getTime());
		enforcedByService = reservation.isEnforcedByService();
		adminOverride = reservation.isAdminOverride();
		workflowOverride = reservation.isWorkflowOverride();
		granted = reservation.isGranted();
		errorMessage = reservation.getErrorMessage();
	}

	// A null argument resets to defaults. Granted is derived from persistence: a stored
	// WTReservation counts as granted. The error message is left as it was.
	void initialize(final WTReservation reservation) throws WTException {
		if (immutable) {
			throw new UnsupportedOperationException("Object is immutable");
		}
		if (reservation == null) {
			initialize();
		} else {
			reservableRef = reservation.getReservableReference();
			reservationType = reservation.getReservationType();
			reservedByRef = reservation.getReservedByReference();
			expiresAfter = reservation.getExpiresAfter();
			expires = reservation.getExpires();
			enforcedByService = reservation.isEnforcedByService();
			adminOverride = reservation.isAdminOverride();
			workflowOverride = reservation.isWorkflowOverride();
			granted = PersistenceHelper.isPersistent(reservation);
		}
	}

	/**
	 * Returns the reference to the {@link Reservable} object associated with this <code>Reservation</code>.
	 * @return The reference to the {@link Reservable} object.
	 */
	public ObjectReference getReservableRef() {
		// A reference whose class cannot be resolved is dropped and reported as null, so getters
		// never hand back an unusable reference.
		if (reservableRef == null || reservableRef.getReferencedClass() == null) {
			reservableRef = null;
		}
		return reservableRef;
	}

	/**
	 * Sets the associated <code>Reservable</code> reference for this <code>Reservation</code> object.
	 * @param reservableRef a reference to a {@link Reservable} object
	 * @throws WTException thrown if unable to associate the provided <code>Reservable</code>object with the reservation
	 */
	public void setReservableRef(final ObjectReference reservableRef) throws WTException {
		if (immutable) {
			throw new UnsupportedOperationException("Object is immutable");
		}

		// Must run before the class check, which dereferences the reference.
		if (!ReservationHelper.isPersistedObject(reservableRef)) {
			throw new ReservationException(RESOURCE, "UNINITIALIZED_RESERVABLE", null);
		}
		if (!Reservable.class.isAssignableFrom(reservableRef.getReferencedClass())) {
			throw new WTException(FC_RESOURCE, "35", new Object[] { new PropertyDisplayName(CLASSNAME, "reservableRef"), Reservable.class.getName() });
		}
		// The reference is copied and deflated so the caller's reference is not held and the
		// stored one carries no loaded object.
		this.reservableRef = ObjectReference.newObjectReference(reservableRef);
		this.reservableRef.deflate();
	}

	/**
	 * Sets the associated <code>Reservable</code> object for this <code>Reservation</code> object.
	 * @param reservable the <code>Reservable</code> object to be reserved
	 * @throws WTException thrown if unable to associate the provided <code>Reservable</code>object with the reservation
	 */
	public void setReservable(final Reservable reservable) throws WTException {
		if (immutable) {
			throw new UnsupportedOperationException("Object is immutable");
		}
		// Unlike setReservableRef, this does not check the object class, since the parameter type
		// already guarantees it.
		if (!PersistenceHelper.isPersistent(reservable)) {
			throw new ReservationException(RESOURCE, "UNINITIALIZED_RESERVABLE", null);
		}
		reservableRef = ObjectReference.newObjectReference(reservable);
		reservableRef.deflate();
	}

	/**
	 * Get the <code>ReservationType</code> for this reservation.
	 * For the vast majority of implementations, this will be <code>MODIFY</code> (the default constant for <code>ReservationType</code>).
	 * Some services, however, will use different types, which can provide finer-grained control to the implementation's reservation
	 * semantics.  Note that these type cases exist only for the edification and education of the client implementers
	 * and that implementers are under no obligation to treat reservations differently based on their type.  By convention,
	 * however, reservations granted on different type instances of the same reservable object are independent of their
	 * point in time ordering whereas reservations granted of the same type on the same object are not.
	 *
	 * @see ReservationType
	 */
	public ReservationType getReservationType() {
		// A null type always reads as MODIFY, so equals and hashCode never see null.
		if (reservationType == null) {
			reservationType = ReservationType.MODIFY;
		}
		return reservationType;
	}

	/**
	 * Sets the <code>ReservationType</code> for this reservation.
	 * For the vast majority of implementations, use needed for this will be met by the default constant provided
	 * (<code>ReservationType.MODIFY</code> aka <code>MODIFY</code>); thus a more mnemonic way to denote this is
	 * to use <code>MODIFY</code> in its place.  Some services, however, will use different types, which can
	 * provide finer-grained control to the implementation's reservation semantics.  Note that these type cases
	 * exist only for the edification and education of the client implementers and that implementers are under no
	 * obligation to treat reservations differently based on their type.  By convention, however, reservations
	 * granted on different type instances of the same reservable object are independent of their point in time
	 * ordering whereas reservations granted of the same type on the same object are not.
	 * @param t the <code>ReservationType</code> for this reservation (null for <code>MODIFY</code>)
	 */
	public void setReservationType(final ReservationType t) {
		if (immutable) {
			throw new UnsupportedOperationException("Object is immutable");
		}
		if (t == null) {
			reservationType = ReservationType.MODIFY;
		} else {
			reservationType = t;
		}
	}

	/**
	 * Returns the reference to the <code>WTPrincipal</code> requesting the reservation.
	 * @return The reference to the <code>WTPrincipal</code> requesting the reservation.
	 */
	public WTPrincipalReference getReservedByRef() {
		if (reservedByRef == null || reservedByRef.getReferencedClass() == null) {
			reservedByRef = null;
		}
		return reservedByRef;
	}

	/**
	 * Sets the reference to the <code>WTPrincipal</code> that will receive the reservation of <code>Reservable</code>.
	 * This may be different from the current, authenticated <code>WTPrincipal</code> thus allowing one <code>WTPrincipal</code>
	 * to reserve a <code>Reservable</code> for another <code>WTPrincipal</code>.
	 * @param reference the reference to the <code>WTPrincipal</code> that will receive the reservation (null to indicate current principal)
	 */
	public void setReservedByRef(final WTPrincipalReference reference) {
		if (immutable) {
			throw new UnsupportedOperationException("Object is immutable");
		}
		// A reference with no resolvable class is stored as null, meaning the current principal.
		reservedByRef = (reference == null || reference.getReferencedClass() == null) ? null : reference;
	}

	/**
	 * Get the numbers of minutes the reservation is held before expiring.
	 * A stored value of less than 1 is replaced by {@link ReservationHelper#getDefaultExpiresAfter()}.
	 */
	public int getExpiresAfter() {
		// Values below 1 are replaced lazily with the default, so the getter can change the field.
		if (expiresAfter < 1) {
			expiresAfter = ReservationHelper.getDefaultExpiresAfter();
		}
		return expiresAfter;
	}

	/**
	 * Set the numbers of minutes the reservation is held before expiring.
	 * A value of less than 1 indicates that {@link ReservationHelper#getDefaultExpiresAfter()} is used.
	 */
	public void setExpiresAfter(final int minutes) {
		if (immutable) {
			throw new UnsupportedOperationException("Object is immutable");
		}
		// Example: 0 or -5 store the default; 30 stores 30 minutes.
		if (minutes < 1) {
			expiresAfter = ReservationHelper.getDefaultExpiresAfter();
		} else {
			expiresAfter = minutes;
		}
	}

	/**
	 * The time the reservation expires (null if reservation has not been granted yet).
	 * After this point in time has passed, the reservation is automatically removed.
	 */
	void setExpires(final Timestamp expires) {
		if (immutable) {
			throw new UnsupportedOperationException("Object is immutable");
		}
		this.expires = expires;
	}

	/**
	 * a flag indicating if the reservation is enforced by the service (true) or if it is a convention (false) enforced
	 * by a client (the default).  assuming the enforcing party implements reservations correctly, a service-enforced
	 * reservation will ensure exclusivity.  a client-enforced reservation, meanwhile, requires each client participating
	 * in the reservation scheme to implement reservations correctly, to correctly use reservation on requests,
	 * and to handle reservation failures correctly.
	 */
	public void setEnforcedByService(final boolean enforced) {
		if (immutable) {
			throw new UnsupportedOperationException("Object is immutable");
		}
		enforcedByService = enforced;
		// Turning enforcement on leaves the overrides as they were; only turning it off clears
		// them.
		if (!enforced) {
			// because override bits are only legal when service enforced
			adminOverride = false;
			workflowOverride = false;
		}
	}

	/**
	 * Sets whether an administrative principal is allowed to override the reservation.
	 * It may only be set to true if {@link #isEnforcedByService()} is true.
	 */
	public void setAdminOverride(final boolean adminOverride) throws WTException {
		if (immutable) {
			throw new UnsupportedOperationException("Object is immutable");
		}
		// True is refused without service enforcement; false is always allowed.
		if (adminOverride && !enforcedByService) {
			throw new ReservationException(RESOURCE, "ENFORCEMENT_OVERRIDE_ERROR", null);
		}
		this.adminOverride = adminOverride;
	}

	/**
	 * Sets whether a workflow process is allowed to override the reservation.
	 * It may only be set to true if {@link #isEnforcedByService()} is true.
	 */
	public void setWorkflowOverride(final boolean workflowOverride) throws WTException {
		if (immutable) {
			throw new UnsupportedOperationException("Object is immutable");
		}
		// True is refused without service enforcement; false is always allowed.
		if (workflowOverride && !enforcedByService) {
			throw new ReservationException(RESOURCE, "ENFORCEMENT_OVERRIDE_ERROR", null);
		}
		this.workflowOverride = workflowOverride;
	}

	/** Indicates whether the reservation is granted of a {@link Reservable} object. */
	void setGranted(final boolean granted) {
		if (immutable) {
			throw new UnsupportedOperationException("Object is immutable");
		}
		this.granted = granted; 
	}

	/**
	 * If not null, the reservation could not be granted for the {@link wt.reservation.Reservable} object in question.
	 * The error message may be used to report details about the failure to reserve to the requestor.
	 */
	void setErrorMessage(final WTMessage errorMessage) {
		if (immutable) {
			throw new UnsupportedOperationException("Object is immutable");
		}
		this.errorMessage = errorMessage;
	}

	/**
	 * Two <code>Reservation</code> instances are considered equal if their <code>ReservableRef</code> and
	 * <code>ReservationType</code> fields are the same.
	 * The other fields are not used: <code>isGranted</code> and <code>getErrorMessage</code> may have
	 * different values for object instances representing the same reservation.
	 */
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Reservation)) {
			return false;
		}

		// allow two reservations to be equal if they have the same Reservable and ReservationType fields;
		// note that the Reservations may have different values for isGranted and getErrorMessage
		if (!equivalent(getReservableRef(), ((Reservation) o).getReservableRef())) {
			return false;
		}
		if (!equivalent(getReservationType(), ((Reservation) o).getReservationType())) {
			return false;
		}

		return true;
	}


	/**
	 * Returns <code>true</code> if this <code>Reservation</code> represents the same reservation
	 * as the given object.  This differs from the {@link #equals} method in that <code>isIdenticalTo</code>
	 * compares all fields and so can determine whether two <code>Reservation</code> instances represent
	 * the same state or, if <code>checkGranted</code> is <code>false</code>, the same request.
	 * 
	 * @param arg The object for comparison.
	 * @param checkGranted A flag indicating whether the granted state should be considered in determining if two instances are identical.
	 * @see #equals
	 */
	boolean isIdenticalTo(final Reservation arg, final boolean checkGranted) {
		// this method compares all fields
		if (this == arg) {
			return true;
		}
		// equals is checked first so reservable and type are covered before the remaining fields.
		if (!equals(arg)) {
			return false;
		}
		// now compare the remaining fields
		if (isEnforcedByService() != arg.isEnforcedByService()) {
			return false;
		}
		if (isAdminOverride() != arg.isAdminOverride()) {
			return false;
		}
		if (isWorkflowOverride() != arg.isWorkflowOverride()) {
			return false;
		}
		// Compares through the getter, so a stored value below 1 matches the default it stands
		// for.
		if (getExpiresAfter() != arg.getExpiresAfter()) {
			return false;
		}
		if (!equivalent(getReservedByRef(), arg.getReservedByRef())) {
			return false;
		}

		// if not checking granted state, stop here
		if (!checkGranted) {
			return true;
		}
		
		// compare the granted state fields
		if (isGranted() != arg.isGranted()) {
			return false;
		}
		if (!equivalent(getExpires(), arg.getExpires())) {
			return false;
		}
		if (!equivalent(getErrorMessage(), arg.getErrorMessage())) {
			return false;
		}
		return true;
	}

	// Null-safe equality: two nulls are equal, one null is not.
	private static <T> boolean equivalent(final T value1, final T value2) {
		if (value1 == value2) {
			return true;
		}
		if (value1 == null || value2 == null) {
			return false;
		}
		return value1.equals(value2);
	}

	/** The hash code is calculated using the <code>ReservableRef</code>and <code>ReservationType</code> fields. */
	@Override
	public int hashCode() {
		ObjectReference ref = getReservableRef();
		// Uses only the fields equals compares, keeping the equals/hashCode contract; XOR of the
		// two hashes, with 0 for null.
		int result = (ref == null) ? 0 : ref.hashCode();
		ReservationType rt = getReservationType();
		return result ^ ((rt == null) ? 0 : rt.hashCode());
	}

	/** Provide a useful toString for debugging purposes. */
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder(200);
		result.append(getReservableRef()).append('|').append(getReservationType()).append('|');
		result.append(getReservedByRef()).append('|').append(getExpiresAfter()).append('|');
		result.append(isEnforcedByService()).append('|').append(isAdminOverride()).append('|');
		// The "-#-" divider separates request fields from the granted-state fields that follow.
		result.append(isWorkflowOverride()).append("-#-").append(isGranted()).append('|');
		result.append(getExpires()).append('|').append(getErrorMessage()).append('|').append(immutable);
		return result.toString();
	}
}
