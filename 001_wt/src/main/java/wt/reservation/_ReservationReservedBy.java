package wt.reservation;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ForeignKeyLink;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.org.WTPrincipal;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/**
 * Reservation to ReservedBy(WTPrincipal) relationship
 */
public abstract class _ReservationReservedBy extends ForeignKeyLink implements Externalizable
{
    static final long serialVersionUID = 1L;
    /** Persistence resource reference. */
    static final String RESOURCE = "wt.reservation.reservationResource";
    /** Persistence class. */
    static final String CLASSNAME = ReservationReservedBy.class.getName();
    /**
     * The role name of the WTReservation object in this link.
     * @see ForeignKeyLink#getRoleAObject
     */
    public static final String RESERVATION_ROLE = "reservation";
    /**
     * The role name of the WTPrincipal object in this link.
     * @see ForeignKeyLink#getRoleBObject
     */
    public static final String RESERVED_BY_ROLE = "reservedBy";

    /**
     * Returns the Reservation role object of this link.
     *
     * @return the Reservation role object
     */
    WTReservation getReservation()
    {
        return (WTReservation) getRoleAObject();
    }

    /**
     * Sets the Reservation role object of this link.
     *
     * @param reservation the Reservation object.
     */
    void setReservation( WTReservation reservation )
        throws WTPropertyVetoException
    {
        setRoleAObject( reservation );
    }

    /**
     * Returns the ReservedBy role object of this link.
     *
     * @return the ReservedBy role object
     */
    WTPrincipal getReservedBy()
    {
        // Throws ClassCastException if role B is not a WTPrincipal.
        return (WTPrincipal) getRoleBObject();
    }

    /**
     * Sets the ReservedBy role object of this link.
     *
     * @param principal the WTPrincipal representing the reservedBy object.
     */
    void setReservedBy( WTPrincipal principal )
        throws WTPropertyVetoException
    {
        setRoleBObject( principal );
    }

    /**
     * Returns the qualified name of the conceptual class.
     * @return String The full type of this object.
     */
    public String getConceptualClassname()
    {
        return CLASSNAME;
    }

    /**
     * @see wt.introspection.Introspectable
     */
    public ClassInfo getClassInfo()
        throws WTIntrospectionException
    {
        return WTIntrospector.getClassInfo( getConceptualClassname() );
    }

    /** Returns the (display name of the) class of this object. */
    public String getType()
    {
        try
        {
            return getClassInfo().getDisplayName();
        }
        catch ( WTIntrospectionException e )
        {
            // Falls back to a name derived from the class name when introspection fails, so
            // getType does not throw.
            return WTStringUtilities.tail( getConceptualClassname(), '.' );
        }
    }

public void writeExternal(ObjectOutput output) throws IOException
{
    // No own fields exist, so only the version ID precedes ForeignKeyLink's data. This must stay
    // in step with readVersion2454203546147727912L.
    output.writeLong( EXTERNALIZATION_VERSION_UID );

    super.writeExternal( output );
}

// Delegates the write to the superclass.
protected void super_writeExternal_ReservationReservedBy( ObjectOutput output ) throws IOException
{
    super.writeExternal( output );
}

public void readExternal(ObjectInput input)
    throws IOException, ClassNotFoundException
{
    long version = input.readLong();
    // Both flags are false, so this reads the ID-selected layout and then the superclass data.
    readVersion( (ReservationReservedBy) this, input, version, false, false );
}
// Delegates the read to the superclass.
protected void super_readExternal_ReservationReservedBy( ObjectInput input ) throws IOException, ClassNotFoundException
{
    super.readExternal( input );
}
        // Persistent store read and write, delegated to the superclass.
        public void writeExternal(PersistentStoreIfc stmt)
                throws SQLException, DatastoreException
        {
            // The database path carries no version ID and is handled entirely by ForeignKeyLink.
            super.writeExternal(stmt);
        }

        public void readExternal(PersistentRetrieveIfc stmt)
                throws SQLException, DatastoreException
        {
            super.readExternal(stmt);
        }


    /**
     * Shares its value with _ReservationReservable because the stream layout is identical.
     * Changing it sends existing streams to readOldVersion.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;
    boolean readVersion2454203546147727912L( ObjectInput input, long classVersionID, boolean localOnly )
            throws IOException, ClassNotFoundException
    {
        // With localOnly set, the superclass data is not read here, and the caller is responsible
        // for it.
        if( !localOnly )
            super.readExternal( input );

        return true;
    }

    protected boolean readVersion( ReservationReservedBy _this, ObjectInput input, long classVersionID,
                                   boolean superHasRead, boolean localOnly )
            throws IOException, ClassNotFoundException
    {
        boolean result = false;

        if( classVersionID == EXTERNALIZATION_VERSION_UID )
        {
            result = readVersion2454203546147727912L( input, classVersionID, localOnly );
        }
        else
        {
            // superHasRead is passed on only here. In this class readOldVersion always throws, so
            // the rewrite request follows only if an override returns.
            result = readOldVersion( input, classVersionID, superHasRead, localOnly);
            if( input instanceof PDSObjectInput )
            {
                // Applies only to PDSObjectInput: the stored object is queued for rewrite in the
                // current layout.
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
        }

        return result;
    }

// Delegates the versioned read to the superclass.
protected boolean super_readVersion_ReservationReservedBy( _ReservationReservedBy _this, ObjectInput input, long classVersionID,
                                                        boolean superHasRead, boolean localOnly )
        throws IOException, ClassNotFoundException
{
    // Goes to ForeignKeyLink's readVersion, skipping the override in this class.
    return super.readVersion( _this, input, classVersionID, superHasRead, localOnly );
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
