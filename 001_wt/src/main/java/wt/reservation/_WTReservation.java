package wt.reservation;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.Timestamp;

import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.WTObject;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospector;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/**	A base class that provides the persistent state of a reservation.
 */
@SuppressWarnings("nls")
public abstract class _WTReservation extends WTObject implements Externalizable {

	/**
	 * Governs standard Java serialization only; the stream field layout is versioned separately by
	 * EXTERNALIZATION_VERSION_UID.
	 */
	static final long serialVersionUID = 1;

	/** The name of the resource containing human readable strings for this class */
	static final String RESOURCE = "wt.reservation.reservationResource";

	/**	The conceptual class versioning key */
	static final String CLASSNAME = WTReservation.class.getName();

	/** 	The reservation type.
	 * 	@see ReservationType	
	 */
	public static final String RESERVATION_TYPE = "reservationType";

	/**
	 * Shared lazily loaded length limit for reservationType; any value below 1 means "not yet
	 * loaded" and triggers a metadata lookup on the next validation.
	 */
	static int RESERVATION_TYPE_UPPER_LIMIT = -1;


	ReservationType reservationType;

	/** 	Time until reservation expires, if not explicitly
	 * 	released.  Units are in minutes.
	 */
	public static final String EXPIRES_AFTER = "expiresAfter";

	int expiresAfter;

	/** 	Time at which the reservation expires.
	 */
	public static final String EXPIRES = "expires";

	java.sql.Timestamp expires;

	/** 	If true, the reservation is enforced by the service. 
	 */
	public static final String ENFORCED_BY_SERVICE = "enforcedByService";

	boolean enforcedByService;

	/**	Administrator override flag of the reservation.
	 */
	public static final String ADMIN_OVERRIDE = "adminOverride";

	boolean adminOverride;

	/** 	Workflow override flag of the reservation.
	 */
	public static final String WORKFLOW_OVERRIDE = "workflowOverride";

	boolean workflowOverride;

	/** 	The reservable object.   
	 */
	public static final String RESERVABLE = "reservable";

	/** 	The reference to the reservable object.
	 */
	public static final String RESERVABLE_REFERENCE = "reservableReference";

	ObjectReference reservableReference;

	/**	The principal that holds the reservation.
	 */
	public static final String RESERVED_BY = "reservedBy";

	/** 	The reference to the principal that holds the reservation.
	 */
	public static final String RESERVED_BY_REFERENCE = "reservedByReference";

	WTPrincipalReference reservedByReference;

	/**
	 * Externalization version UID.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 3091250248815398185L;

	/** 	Access the type of this reservation.
	 * 	@return the reservation type
	 * 	@see ReservationType
	 */
	ReservationType getReservationType () {
		return this.reservationType;
	}

	/** 	Change the type of the reservation.
	 * 	@param reservationType the reservation type
	 * 	@see ReservationType
	 *  	@throws WTPropertyVetoException if type is invalid
	 */
	void setReservationType ( ReservationType reservationType ) throws wt.util.WTPropertyVetoException {
	  reservationTypeValidate( reservationType );
	  this.reservationType = reservationType;
	}

	/**
	 * Gates modification of the <code>reservationType</code> property.
	 *
	 * @param reservationType the value to validate.
	 */
	void reservationTypeValidate ( ReservationType reservationType ) throws wt.util.WTPropertyVetoException {
		// Once the reservation is stored its type is fixed; any change is vetoed, even one to the
		// same value, because this check runs before any comparison.
		if  (wt.fc.PersistenceHelper.isPersistent(this))
			throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", "36", new Object [] { new wt.introspection.PropertyDisplayName(CLASSNAME, RESERVATION_TYPE)}, new java.beans.PropertyChangeEvent(this, RESERVATION_TYPE, this.reservationType, reservationType));

		if ( reservationType == null ) {
			throw new wt.util.WTPropertyVetoException("wt.fc.fcResource","22", new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME,RESERVATION_TYPE)}, new java.beans.PropertyChangeEvent(this, RESERVATION_TYPE, this.reservationType, reservationType) );
		}
		// Loads the "UpperLimit" from class metadata once; after a successful load, later calls
		// skip the lookup.
		if ( RESERVATION_TYPE_UPPER_LIMIT < 1 ) {
			try {
				wt.introspection.ClassInfo classInfo = WTIntrospector.getClassInfo(CLASSNAME);
				RESERVATION_TYPE_UPPER_LIMIT = (Integer)classInfo.getPropertyDescriptor(RESERVATION_TYPE).getValue("UpperLimit");
			} catch ( wt.introspection.WTIntrospectionException e ) {
				// Falls back to 20 when the metadata cannot be read, so validation still enforces
				// some limit.
				RESERVATION_TYPE_UPPER_LIMIT = 20;
			}
		}
		// The length is checked against the same text that writeExternal(PersistentStoreIfc)
		// stores via toString().
		if ( (reservationType != null) && ( !wt.fc.PersistenceHelper.checkStoredLength(reservationType.toString(), RESERVATION_TYPE_UPPER_LIMIT, true) ) ) {
			// Reports the smaller of the configured limit and the database string capacity in
			// characters. For example, a limit of 20 with a quotient of 1000 reports 20.
			Object[] args = new Object[] { new PropertyDisplayName(CLASSNAME,RESERVATION_TYPE), String.valueOf( Math.min( RESERVATION_TYPE_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR ) ) };
			throw new WTPropertyVetoException( "wt.introspection.introspectionResource", "20", args, new java.beans.PropertyChangeEvent(this, RESERVATION_TYPE, this.reservationType, reservationType ) );
		}


	}


	/** 	Access the number of minutes that this reservation will be
	 * 	held, until it expires.
	 * 	@return the number of minutes until reservation will expire.
	 */
	int getExpiresAfter () {
		return this.expiresAfter;
	}

	/** 	Change the reservation expiration time. 
	 * 	@param expiresAfter the new number of minutes that this reservation may be held.
	 * 	@throws WTPropertyVetoException if the new expiration time does not meet the constraints for this property.
	 */
	void setExpiresAfter ( int expiresAfter ) throws wt.util.WTPropertyVetoException {
	  expiresAfterValidate( expiresAfter );
	  this.expiresAfter = expiresAfter;
	}

	/**
	 * Gates modification of the <code>expiresAfter</code> property.
	 *
	 * @param expiresAfter the new number of minutes that this reservation may be held; must be at least 1.
	 */
	void expiresAfterValidate ( int expiresAfter ) throws wt.util.WTPropertyVetoException {
		// Zero and negative minutes are vetoed; no upper bound is enforced here.
		if (expiresAfter < 1) {
			throw new WTPropertyVetoException("wt.introspection.introspectionResource","21", new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, EXPIRES_AFTER), "1" }, 
			new java.beans.PropertyChangeEvent(this, EXPIRES_AFTER, Integer.valueOf(this.expiresAfter), Integer.valueOf(expiresAfter)) );
		}

	}


	/** 	Access the time when this reservation will expire.
	 * 	@return the time when reservation will expire
	 */
	Timestamp getExpires () {
		// This class has no setter for expires; it is filled only by the readExternal paths.
		return this.expires;
	}


	/** 	Indicate whether this reservation is enforced by the service. 
	 * 	@return true if this reservation is enforced by the service
	 */
	boolean isEnforcedByService () {
		return this.enforcedByService;
	}

	/** 	Change whether this reservation is enforced by the service.
	 * 	@param enforcedByService set true if this reservation is to be enforced by the service.
	 * 	@throws WTPropertyVetoException if the new state of the flag does not meet the constraints for this property.
	 */
	void setEnforcedByService ( boolean enforcedByService ) throws wt.util.WTPropertyVetoException {
  	// enforcedByServiceValidate is empty, so any value is accepted.
  	enforcedByServiceValidate( enforcedByService );
  	this.enforcedByService = enforcedByService;
	}

	/**
	 * Gates modification of the <code>enforcedByService</code> property.
	 *
	 * @param enforcedByService set true if this reservation is to be enforced by the service.
	 */
	void enforcedByServiceValidate ( boolean enforcedByService ) throws wt.util.WTPropertyVetoException {

	}


	/** 	Indicate whether the administrator override flag is set.
	 */
	boolean isAdminOverride () {
		return this.adminOverride;
	}

	/** 	Set the administrator override flag.
	 * 	@throws WTPropertyVetoException if the new state of the flag does not meet the constraints for this property.
	 */
	void setAdminOverride ( boolean adminOverride ) throws wt.util.WTPropertyVetoException {
  	// adminOverrideValidate is empty, so any value is accepted.
  	adminOverrideValidate( adminOverride );
  	this.adminOverride = adminOverride;
	}

	/**
	 * Gates modification of the <code>adminOverride</code> property.
	 *
	 * @param adminOverride the new value of the administrator override flag.
	 */
	void adminOverrideValidate ( boolean adminOverride ) throws wt.util.WTPropertyVetoException {

	}


	/** 	Indicate whether the workflow override flag is set.
	 * 	@return true if the workflow override flag is set.
	 */
	boolean isWorkflowOverride () {
		return this.workflowOverride;
	}

	/** 	Change the workflow override flag.
	 * 	@param workflowOverride the new value of the workflow override flag.
	 * 	@throws WTPropertyVetoException if the new state of the flag does not meet the constraints for this property.
	 */
	void setWorkflowOverride ( boolean workflowOverride ) throws wt.util.WTPropertyVetoException {
  	// workflowOverrideValidate is empty, so any value is accepted.
  	workflowOverrideValidate( workflowOverride );
  	this.workflowOverride = workflowOverride;
	}

	/**
	 * Gates modification of the <code>workflowOverride</code> property.
	 *
	 * @param workflowOverride the new value of the workflow override flag.
	 */
	void workflowOverrideValidate ( boolean workflowOverride ) throws wt.util.WTPropertyVetoException {

	}


	/** 	Access the object that is reserved.
	 * 	@return the reserved object
	 */
	Reservable getReservable () {
		return ( reservableReference != null ? (Reservable) reservableReference.getObject() : null );
	}

	/** 	Access the reference to the object that is reserved.
	 * 	@return the reference to the reserved object.
	 */
	ObjectReference getReservableReference () {
		return this.reservableReference;
	}

	/**	Change the object that is reserved.
	 */
	void setReservable ( Reservable reservable ) throws wt.util.WTPropertyVetoException, wt.util.WTException {
		// A null reservable becomes a null reference, which the validator rejects, so this can
		// never clear the field.
		setReservableReference( (reservable == null ? (ObjectReference)null : ObjectReference.newObjectReference ( reservable )) );
	}

	/** 	Change the reference to the object that is reserved.
	 * 	@throws WTPropertyVetoException if the new reserved object does not meet the constraints for this property.
	 */
	void setReservableReference ( ObjectReference reservableReference ) throws wt.util.WTPropertyVetoException {
  	reservableReferenceValidate( reservableReference );
  	this.reservableReference = reservableReference;
	}

	/**
	 * Gates modification of the <code>reservableReference</code> property.
	 *
	 * @param reservableReference the reference to the object that is reserved.
	 */
	void reservableReferenceValidate ( ObjectReference reservableReference ) throws wt.util.WTPropertyVetoException {
	  // The reserved object is fixed once the reservation is stored.
	  if  (wt.fc.PersistenceHelper.isPersistent(this)) {
		throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", "36", new Object [] { new wt.introspection.PropertyDisplayName(CLASSNAME, RESERVABLE_REFERENCE)}, new java.beans.PropertyChangeEvent(this, RESERVABLE_REFERENCE, this.reservableReference, this.reservableReference));
  	}

		// A reference with no referenced class is treated the same as a null one.
		if ( (reservableReference == null) || (reservableReference.getReferencedClass() == null) ) {
			throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource","22", new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, RESERVABLE_REFERENCE)}, new java.beans.PropertyChangeEvent(this, RESERVABLE_REFERENCE, this.reservableReference, this.reservableReference) );
		}
		if ( (reservableReference != null) && (reservableReference.getReferencedClass() != null) ) {

			// The referenced class must be Reservable or a subtype of it.
			if ( !Reservable.class.isAssignableFrom( reservableReference.getReferencedClass() ) ) {
				throw new wt.util.WTPropertyVetoException( "wt.introspection.introspectionResource", "35", new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, RESERVABLE_REFERENCE), "ObjectReference" }, new java.beans.PropertyChangeEvent(this, RESERVABLE_REFERENCE, this.reservableReference, this.reservableReference) );
			}

		}

	}


	/** 	Return the principal that holds the reservation.
	 * 	@return the principal holding the reservation.
	 */
	WTPrincipal getReservedBy () {
		return ( reservedByReference != null ? (WTPrincipal) reservedByReference.getObject() : null );
	}

	/** 	Access a reference to the principal that holds the reservation.
	 * 	@return the reference to the principal holding the reservation.
	 */
	WTPrincipalReference getReservedByReference () {
		return this.reservedByReference;
	}

	/** 	Change the principal that holds the reservation.
	 * 	@throws WTPropertyVetoException if the new reservation holder does not meet the constraints for this property.
	 */
	void setReservedBy ( WTPrincipal principal ) throws wt.util.WTPropertyVetoException, wt.util.WTException {
		// As with setReservable, a null principal ends in a veto. Unlike the type and the
		// reservable, the holder carries no persistence check, so it may change after storing.
		setReservedByReference( (principal == null ? (WTPrincipalReference)null : WTPrincipalReference.newWTPrincipalReference ( principal )) );
	}

	/** 	Change the reference of the principal that holds the reservation.
	 * 	@param reservedByReference the reference to the principal that will hold the reservation.
	 * 	@throws WTPropertyVetoException if the new reservation holder reference does not meet the constraints for this property.
	 */
	void setReservedByReference ( WTPrincipalReference reservedByReference ) throws wt.util.WTPropertyVetoException {
  	reservedByReferenceValidate( reservedByReference );
  	this.reservedByReference = reservedByReference;
	}

	/**
	 * Gates modification of the <code>reservedByReference</code> property.
	 *
	 * @param reservedByReference the reference to the principal that will hold the reservation.
	 */
	void reservedByReferenceValidate ( WTPrincipalReference reservedByReference ) throws wt.util.WTPropertyVetoException {

		if ( (reservedByReference == null) || (reservedByReference.getReferencedClass() == null) ) {
			throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource","22", new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, RESERVED_BY_REFERENCE)}, new java.beans.PropertyChangeEvent(this, RESERVED_BY_REFERENCE, this.reservedByReference, this.reservedByReference) );
		}
		if ( (reservedByReference != null) && (reservedByReference.getReferencedClass() != null) ) {

			// The referenced class must be WTPrincipal or a subtype of it.
			if ( !WTPrincipal.class.isAssignableFrom( reservedByReference.getReferencedClass() ) ) {
				throw new wt.util.WTPropertyVetoException( "wt.introspection.introspectionResource", "35", new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, RESERVED_BY_REFERENCE), "WTPrincipalReference" }, new java.beans.PropertyChangeEvent(this, RESERVED_BY_REFERENCE, this.reservedByReference, this.reservedByReference) );
			}

		}

	}



	/** 	Get the conceptual class versioning key.
	 * 	@return the class versioning key
	 */
	@Override
	public String getConceptualClassname () {
		return CLASSNAME;
	}



	@Override
	public wt.introspection.ClassInfo getClassInfo () throws wt.introspection.WTIntrospectionException {
		return WTIntrospector.getClassInfo( getConceptualClassname() );
	}



	/** 	Get the display type: the display name from the class metadata,
	 * 	or the last part of the conceptual class name otherwise.
	 * 	@return the base type for the displayname
	 */
	@Override
	public String getType() {
		String typeName = null;
		try {
			typeName = getClassInfo().getDisplayName();
		} catch ( wt.introspection.WTIntrospectionException e ) {
			// Falls back to the text after the last '.', e.g. "wt.reservation.WTReservation" gives
			// "WTReservation".
			typeName =  WTStringUtilities.tail(getConceptualClassname(),'.');
		}
		return typeName;
	}



	@Override
	public void writeExternal ( ObjectOutput output ) throws IOException {
		// The version UID goes first so readExternal can choose a reader. The field order below
		// must match readVersion3091250248815398185L exactly; adding, removing or reordering
		// fields needs a new UID and a matching reader.
		output.writeLong ( EXTERNALIZATION_VERSION_UID );
		super.writeExternal ( output );
		output.writeBoolean ( adminOverride );
		output.writeBoolean ( enforcedByService );
		output.writeObject ( expires );
		output.writeInt ( expiresAfter );
		output.writeObject ( reservableReference );
		// The type is written as its string value, not as an object, and is turned back into a
		// ReservationType on read.
		output.writeObject(reservationType == null ? null : reservationType.getStringValue());
		output.writeObject ( reservedByReference );
		output.writeBoolean ( workflowOverride );
	}

     /**
      * Lets subclasses reach the superclass implementation directly, bypassing the overrides in
      * this class.
      */
     protected void super_writeExternal_WTReservation (ObjectOutput output) throws IOException {
		 super.writeExternal(output);
	}

	@Override
	public void readExternal ( ObjectInput input ) throws IOException, ClassNotFoundException {
		// Reads the UID that writeExternal wrote first; it selects how the rest of the stream is
		// decoded.
		long EVUID = input.readLong ();
		readVersion( (WTReservation) this, input, EVUID, false, false );
	}

	protected void super_readExternal_WTReservation (ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
	}

	@Override
	public void writeExternal ( PersistentStoreIfc store ) throws java.sql.SQLException, wt.pom.DatastoreException {
		// Columns are keyed by the property name constants, which must match those used in
		// readExternal(PersistentRetrieveIfc).
		super.writeExternal( store );
		store.setBoolean( ADMIN_OVERRIDE, adminOverride );
		store.setBoolean( ENFORCED_BY_SERVICE, enforcedByService );
		store.setTimestamp( EXPIRES, expires );
		store.setInt( EXPIRES_AFTER, expiresAfter );
		store.writeObject( RESERVABLE_REFERENCE, reservableReference,  ObjectReference.class, true );
		store.setString( RESERVATION_TYPE, reservationType == null ? null : reservationType.toString() );
		store.writeObject( RESERVED_BY_REFERENCE, reservedByReference,  WTPrincipalReference.class, true );
		store.setBoolean( WORKFLOW_OVERRIDE, workflowOverride );
	}

	@Override
	public void readExternal ( PersistentRetrieveIfc retrieve ) throws java.sql.SQLException, wt.pom.DatastoreException {
		super.readExternal( retrieve );
		adminOverride = retrieve.getBoolean( ADMIN_OVERRIDE );
		enforcedByService = retrieve.getBoolean( ENFORCED_BY_SERVICE );
		expires = retrieve.getTimestamp( EXPIRES );
		expiresAfter = retrieve.getInt( EXPIRES_AFTER );
		reservableReference = (ObjectReference) retrieve.readObject( RESERVABLE_REFERENCE, reservableReference, ObjectReference.class, true );
		String variableValue;
		variableValue = retrieve.getString(RESERVATION_TYPE);
		// A null column leaves reservationType as it was. Otherwise the constrained enum for the
		// runtime class is tried first, then ReservationType itself.
		if (variableValue != null) {
		   reservationType =(ReservationType) ClassInfo.getConstrainedEnum(this.getClass(), RESERVATION_TYPE,variableValue);
		   if (reservationType == null)
			    reservationType = ReservationType.toReservationType ( variableValue );
		}
		reservedByReference = (WTPrincipalReference) retrieve.readObject( RESERVED_BY_REFERENCE, reservedByReference, WTPrincipalReference.class, true );
		workflowOverride = retrieve.getBoolean( WORKFLOW_OVERRIDE );
	}

	boolean readVersion3091250248815398185L (ObjectInput input, long EVUID, boolean noSuper) throws IOException, ClassNotFoundException {
		// With noSuper true, the caller has already consumed the superclass fields.
		if (!noSuper) super.readExternal(input);
		String strVal;
		adminOverride = input.readBoolean();
		enforcedByService = input.readBoolean();
		expires = (java.sql.Timestamp)input.readObject();
		expiresAfter = input.readInt();
		reservableReference = (ObjectReference)input.readObject();
		strVal = (String)input.readObject();
		try {
		    // The generic enum lookup is tried first; if it rejects the value, ReservationType's
		    // own conversion is used.
		    reservationType = (ReservationType)EnumeratedTypeUtil.toEnumeratedType(strVal);
		} catch (WTInvalidParameterException wte) {
		    reservationType = ReservationType.toReservationType(strVal);
		}
		reservedByReference = (WTPrincipalReference)input.readObject();
		workflowOverride = input.readBoolean();
		return true;
	}

	protected boolean readVersion (WTReservation obj, ObjectInput input, long EVUID, boolean expectBlob, boolean noSuper) throws IOException, ClassNotFoundException {
		int RESERVATION_TYPE_Version = 1;
		boolean rewriteRequested = false;
		// Only the current UID is decoded here; every other UID goes to readOldVersion.
		if ( EVUID == EXTERNALIZATION_VERSION_UID)
			return readVersion3091250248815398185L(input, EVUID, noSuper);

		// As shown, readOldVersion always throws, so the lines after it run only when an override
		// returns normally.
		rewriteRequested = rewriteRequested | readOldVersion(input, EVUID, expectBlob, noSuper);
		if (input instanceof PDSObjectInput) {
			// An evolved blobbed object is always requested to be rewritten
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
		return rewriteRequested;
	}

	protected boolean super_readVersion_WTReservation (_WTReservation obj, ObjectInput input, long EVUID, boolean expectBlob, boolean noSuper) throws IOException, ClassNotFoundException {
		return super.readVersion(obj, input, EVUID, expectBlob, noSuper);
	}

	boolean readOldVersion (ObjectInput input, long EVUID, boolean expectBlob, boolean noSuper) throws IOException, ClassNotFoundException {
		// Both UIDs appear in the message, so a mismatch can be traced to the stream that was
		// written.
		throw new InvalidClassException(CLASSNAME,"Local class not compatible: stream classdesc externalizationVersionUID="+EVUID+" local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID);
	}

}
