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
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/**
 * Reservation to Reservable Relationship
 */
public abstract class _ReservationReservable extends ForeignKeyLink implements Externalizable
{
    static final long serialVersionUID = 1L;
    /** Persistence resource reference. */
    static final String RESOURCE = "wt.reservation.reservationResource";
    /** Persistence class. */
    static final String CLASSNAME = ReservationReservable.class.getName();
    /**
     * The role name of the WTReservation object in this link.
     * @see ForeignKeyLink#getRoleAObject
     */
    public static final String RESERVATION_ROLE = "reservation";
    /**
     * The role name of the Reservable object in this link.
     * @see ForeignKeyLink#getRoleBObject
     */
    public static final String RESERVABLE_ROLE = "reservable";

    /**
     * Returns the Reservation role object of this link.
     *
     * @return the Reservation role object
     */
    WTReservation getReservation()
    {
        // Throws ClassCastException if role A holds something other than a WTReservation.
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
     * Returns the Reservable role object of this link.
     *
     * @return the Reservable role object
     */
    Reservable getReservable()
    {
        // Throws ClassCastException if role B holds something other than a Reservable.
        return (Reservable) getRoleBObject();
    }

    /**
     * Sets the Reservable role object of this link.
     *
     * @param reservable the Reservable object.
     */
    void setReservable( Reservable reservable )
        throws WTPropertyVetoException
    {
        setRoleBObject( reservable );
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
            // If introspection fails, a name derived from the class name is returned, so getType
            // never throws WTIntrospectionException.
            return WTStringUtilities.tail( getConceptualClassname(), '.' );
        }
    }

public void writeExternal(ObjectOutput output) throws IOException
{
    // This link adds no fields of its own, so the stream holds the version ID followed only by
    // ForeignKeyLink's data.
    output.writeLong( EXTERNALIZATION_VERSION_UID );

    super.writeExternal( output );
}

// Delegates the write to the superclass.
protected void super_writeExternal_ReservationReservable( ObjectOutput output ) throws IOException
{
    super.writeExternal( output );
}

public void readExternal(ObjectInput input)
    throws IOException, ClassNotFoundException
{
    long version = input.readLong();
    // This is a full read: superHasRead and localOnly are false, so the superclass data is read
    // too.
    readVersion( (ReservationReservable) this, input, version, false, false );
}
// Delegates the read to the superclass.
protected void super_readExternal_ReservationReservable( ObjectInput input ) throws IOException, ClassNotFoundException
{
    super.readExternal( input );
}
        // Persistent store read and write, delegated to the superclass.
        public void writeExternal(PersistentStoreIfc stmt)
                throws SQLException, DatastoreException
        {
            // The persistent-store path writes no version ID and delegates straight to
            // ForeignKeyLink.
            super.writeExternal(stmt);
        }

        public void readExternal(PersistentRetrieveIfc stmt)
                throws SQLException, DatastoreException
        {
            super.readExternal(stmt);
        }


    /**
     * Has the same value as in _ReservationReservedBy, because both links write the same layout:
     * the ID followed by the superclass data.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;
    boolean readVersion2454203546147727912L( ObjectInput input, long classVersionID, boolean localOnly )
            throws IOException, ClassNotFoundException
    {
        // When localOnly is true, the superclass data is skipped, so the caller must already have
        // consumed it from the stream.
        if( !localOnly )
            super.readExternal( input );

        return true;
    }

    protected boolean readVersion( ReservationReservable _this, ObjectInput input, long classVersionID,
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
            // superHasRead only matters on this path, since the current-version reader ignores it.
            result = readOldVersion( input, classVersionID, superHasRead, localOnly);
            if( input instanceof PDSObjectInput )
            {
                // Only persistent-store inputs ask for the object to be rewritten in the current
                // layout.
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
        }

        return result;
    }

// Delegates the versioned read to the superclass.
protected boolean super_readVersion_ReservationReservable( _ReservationReservable _this, ObjectInput input, long classVersionID,
                                                        boolean superHasRead, boolean localOnly )
        throws IOException, ClassNotFoundException
{
    // Calls ForeignKeyLink's readVersion directly, bypassing the override in this class.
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
