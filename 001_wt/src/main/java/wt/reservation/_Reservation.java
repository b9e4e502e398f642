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
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.util.WTInvalidParameterException;
import wt.util.WTMessage;

/**
 * Reservation object
 */
public abstract class _Reservation implements Externalizable
{
    /**
     * Stays fixed at 1, because layout changes are tracked by EXTERNALIZATION_VERSION_UID.
     */
    static final long serialVersionUID = 1L;
    /** Persistence resource reference. */
    static final String RESOURCE = "wt.reservation.reservationResource";
    /** Persistence class. */
    static final String CLASSNAME = Reservation.class.getName();

    /**
     * The Reservable object reference associated with this Reservation object.
     */
    public static final String RESERVABLE_REF = "reservableRef";
    ObjectReference reservableRef;

    /**
     * The type of this reservation.
     */
    public static final String RESERVATION_TYPE = "reservationType";
    ReservationType reservationType;

    /**
     * The identity (principal) of the agent that reserved this object.
     */
    public static final String RESERVED_BY_REF = "reservedByRef";
    WTPrincipalReference reservedByRef;

    /**
     * The expiration of the reservation.
     */
    public static final String EXPIRES_AFTER = "expiresAfter";
    int expiresAfter;
    public static final String EXPIRES = "expires";
    Timestamp expires;

    /**
     * Indicates whether this reservation is enforced by the service.
     */
    public static final String ENFORCED_BY_SERVICE = "enforcedByService";
    boolean enforcedByService;

    /**
     * Indicates whether this reservation was executed as an admin override reservation or not.
     */
    public static final String ADMIN_OVERRIDE = "adminOverride";
    boolean adminOverride;

    /**
     * Indicates whether this reservation was an workflow override reservation or not.
     */
    public static final String WORKFLOW_OVERRIDE = "workflowOverride";
    boolean workflowOverride;

    /**
     * Indicates whether this reservation was granted or denied.
     */
    public static final String GRANTED = "granted";
    boolean granted;

    /**
     * The message for a failed reservation.
     */
    public static final String ERROR_MESSAGE = "errorMessage";
    WTMessage errorMessage;

    /**
     * Indicates whether the reservation is immutable or mutable.
     */
    public static final String IMMUTABLE = "immutable";
    boolean immutable;

    /**
     * Returns the expires.
     * @return Timestamp
     */
    public Timestamp getExpires()
    {
        return expires;
    }
    /**
     * Returns the enforcedByService.
     * @return boolean
     */
    public boolean isEnforcedByService()
    {
        return enforcedByService;
    }
    /**
     * Returns the adminOverride.
     * @return boolean
     */
    public boolean isAdminOverride()
    {
        return adminOverride;
    }
    /**
     * Returns the workflowOverride.
     * @return boolean
     */
    public boolean isWorkflowOverride()
    {
        return workflowOverride;
    }
    /**
     * Returns the granted.
     * @return boolean
     */
    public boolean isGranted()
    {
        return granted;
    }
    /**
     * Returns the errorMessage.
     * @return WTMessage
     */
    public WTMessage getErrorMessage()
    {
        return errorMessage;
    }

    public void writeExternal(ObjectOutput output) throws IOException
{
    // The version ID is written first so that readExternal can pick the matching reader before it
    // reads any field.
    output.writeLong( EXTERNALIZATION_VERSION_UID );

    // Fields are written in alphabetical order, and readVersion4394827712274091303L must read them
    // in exactly this sequence. Adding, removing or reordering a field changes the stream layout
    // and needs a new EXTERNALIZATION_VERSION_UID.
    output.writeBoolean( adminOverride );
    output.writeBoolean( enforcedByService );
    output.writeObject( errorMessage );
    output.writeObject( expires );
    output.writeInt( expiresAfter );
    output.writeBoolean( granted );
    output.writeBoolean( immutable );
    output.writeObject( reservableRef );
    // The type is stored as its string value, or as null when unset, so the stream holds no
    // ReservationType instance.
    output.writeObject( reservationType==null? null: reservationType.getStringValue() );
    output.writeObject( reservedByRef );
    output.writeBoolean( workflowOverride );
}

public void readExternal(ObjectInput input)
    throws IOException, ClassNotFoundException
{
    long version = input.readLong();
    // Passing false for superHasRead and localOnly gives a full read. The cast requires this
    // object to be a Reservation.
    readVersion( (Reservation) this, input, version, false, false );
}


    /**
     * Identifies the stream layout written above. A stream carrying any other value goes to
     * readOldVersion.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 4394827712274091303L;
    boolean readVersion4394827712274091303L( ObjectInput input, long classVersionID, boolean localOnly )
            throws IOException, ClassNotFoundException
    {
        adminOverride = input.readBoolean();
        enforcedByService = input.readBoolean();
        errorMessage = (WTMessage) input.readObject();
        expires = (Timestamp) input.readObject();
        expiresAfter = input.readInt();
        granted = input.readBoolean();
        immutable = input.readBoolean();
        reservableRef = (ObjectReference) input.readObject();
        String reservationType_str = (String) input.readObject();
        // The generic lookup is tried first. If it rejects the string, ReservationType's own value
        // set is searched, and a failure there propagates.
        try { reservationType = (ReservationType) EnumeratedTypeUtil.toEnumeratedType( reservationType_str ); }
        catch (WTInvalidParameterException e) { reservationType = ReservationType.toReservationType( reservationType_str ); }
        reservedByRef = (WTPrincipalReference) input.readObject();
        workflowOverride = input.readBoolean();

        return true;
    }

    protected boolean readVersion( Reservation _this, ObjectInput input, long classVersionID,
                                   boolean superHasRead, boolean localOnly )
            throws IOException, ClassNotFoundException
    {
        boolean result = false;

        // Only an exact match of the version ID is read with the current layout.
        if( classVersionID == EXTERNALIZATION_VERSION_UID )
        {
            result = readVersion4394827712274091303L( input, classVersionID, localOnly );
        }
        else
        {
            // Here readOldVersion always throws, so the rewrite request below is reached only when
            // an override of it returns.
            result = readOldVersion( input, classVersionID, superHasRead, localOnly);
            if( input instanceof PDSObjectInput )
            {
                // A stored object read in an older layout is queued to be written back in the
                // current one, but only when the input is a PDSObjectInput.
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
        }

        return result;
    }


    boolean readOldVersion( ObjectInput input, long classVersionID, boolean superHasRead, boolean localOnly)
            throws IOException, ClassNotFoundException
    {
        // Older stream versions are not supported.

        throw new InvalidClassException( CLASSNAME, "Local class not compatible: " +
                        "stream classdesc externalizationVersionUID=" + classVersionID + " " +
                        "local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );

    }

}
