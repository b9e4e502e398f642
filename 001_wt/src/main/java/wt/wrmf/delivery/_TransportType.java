package wt.wrmf.delivery;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyDescriptor;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectMappable;
import wt.fc.PersistenceHelper;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;

/**
 * Generated base for TransportType, a mapped value with no superclass state. Its stream form is
 * the version UID followed by transportType, and its persisted form is the single "transportType"
 * column.
 */
public abstract class _TransportType
    
    implements ObjectMappable, Externalizable 
{
    /**
     * Stays at 1 for Java serialization's own check; layout changes are tracked by
     * EXTERNALIZATION_VERSION_UID instead.
     */
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.wrmf.delivery.deliveryResource";
    static final String CLASSNAME = TransportType.class.getName();
    public static final String TRANSPORT_TYPE = "transportType";
         /**
          * Cached length limit for transportType. -1 means not yet looked up, and any value below
          * 1 makes the next validation look it up again. It is shared by all instances.
          */
         static int TRANSPORT_TYPE_UPPER_LIMIT = -1;
        String transportType;

/**************************************************************************
 * null constructor for externalizable
 **************************************************************************/
    public _TransportType() { }

/**************************************************************************
 * these methods implement setters and getters
 **************************************************************************/
    public String getTransportType() { return this.transportType; }

    public void setTransportType(String transportType) throws wt.util.WTPropertyVetoException
    {
        // Validation runs before assignment, so a rejected value leaves the current one in place.
        transportTypeValidate(transportType);
        this.transportType = transportType;
    }

    void transportTypeValidate(java.lang.String value) throws wt.util.WTPropertyVetoException
    {
        // The limit is loaded lazily from the "UpperLimit" value of the property descriptor. If
        // introspection fails, 200 is used instead.
        if( TRANSPORT_TYPE_UPPER_LIMIT < 1 ) {
            try {
                ClassInfo classInfo = WTIntrospector.getClassInfo(CLASSNAME);
                PropertyDescriptor descriptor = classInfo.getPropertyDescriptor(TRANSPORT_TYPE);
                Integer upperLimit = (Integer)descriptor.getValue("UpperLimit");
                TRANSPORT_TYPE_UPPER_LIMIT = upperLimit.intValue();
            }
            catch( wt.introspection.WTIntrospectionException e ) { TRANSPORT_TYPE_UPPER_LIMIT = 200; }
        }
        // Null is accepted with no length check. The veto message shows the smaller of the limit
        // and DB_MAX_SQL_STRING_SIZE / DB_MAX_BYTES_PER_CHAR, and the event carries the old value
        // and the rejected one.
        if ( value != null )
            if ( !PersistenceHelper.checkStoredLength(value.toString(), TRANSPORT_TYPE_UPPER_LIMIT, true ) )
                throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] { new PropertyDisplayName(CLASSNAME, TRANSPORT_TYPE), String.valueOf(Math.min((TRANSPORT_TYPE_UPPER_LIMIT), (PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))) }, new PropertyChangeEvent(this, TRANSPORT_TYPE, this.transportType, value));
    }
    /**
     * Prints the class name, not the transportType value, so all instances print alike.
     */
    public String toString() {
        return getConceptualClassname();
    }
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException
    {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

/**************************************************************************
 * The externalized form starts with EXTERNALIZATION_VERSION_UID, so that
 * readVersion can pick the reader matching the version of the incoming
 * data; versions it does not know are handed to readOldVersion.
 **************************************************************************/
    public static final long EXTERNALIZATION_VERSION_UID = 4817349476850333325L;
 // externalizationVersionUID

    public void writeExternal(ObjectOutput output) 
        throws IOException
    { 
        output.writeLong(EXTERNALIZATION_VERSION_UID);

        // Only the version and transportType are written; there is no superclass state before
        // them.
        output.writeObject(transportType);
    }
    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        final long version = input.readLong();
        // The cast assumes every instance is a TransportType; any other subclass of this base
        // fails here with ClassCastException.
        readVersion((TransportType)this, input, version, false, false);
    }
    public void writeExternal(PersistentStoreIfc theStoreEntity)
        throws java.sql.SQLException,
               wt.pom.DatastoreException 
    {
        // The column key must match the one read back in readExternal.
        theStoreEntity.setString("transportType", transportType);
    }

    public void readExternal(PersistentRetrieveIfc theRetrieveEntity)
        throws java.sql.SQLException,
               wt.pom.DatastoreException 
    {
        transportType = theRetrieveEntity.getString("transportType");
    }

    boolean readVersion4817349476850333325L(
    ObjectInput  input, 
    long         version, 
    boolean      superDeserialized)
    throws IOException,
        ClassNotFoundException {
        // No superDeserialized check is needed because nothing above this class is read; the flag
        // is ignored.
        this.transportType = (String)input.readObject();
        return true;
    } 

    // aware version
    protected boolean readVersion(
    TransportType     newInstance,
    ObjectInput  input,
    long         version,
    boolean      superDeserialized,
    boolean      staticReadInfo ) 
           throws IOException,
           ClassNotFoundException 
    { final int numLegacies = 1;
        // If the version code of the incoming data (passed in the "version"
        // argument) matches the current version code of this class,
        // call readVersion[current_version_code]
        if (version == EXTERNALIZATION_VERSION_UID) {
            return readVersion4817349476850333325L(input, version, superDeserialized);
        } 
        // Same check again, dispatched through the concrete class; not reached
        if (version == EXTERNALIZATION_VERSION_UID) {
            return ((TransportType)this).readVersion4817349476850333325L(input, version, superDeserialized);
        }
        // Else this must be an incoming version that we can not possibly
        // understand.  Have the legacy methods try to decode the data,
        // or if there are no legacy methods just throw the exception.
        boolean result = readOldVersion(input, version, superDeserialized, staticReadInfo);
        // If any evolution occurred while loading this data, we should
        // ask for the data to be eagerly resaved in the most recent
        // version. The run-time only needs to do an extra save if it came
        // from the PDS and it needed to be upgraded from a prior version
        // (otherwise it could just be saved next time naturally).
        if (input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return result;
    }

    // legacy methods
    boolean readOldVersion(
    ObjectInput  input, 
    long         version, 
    boolean      superDeserialized,
    boolean      staticReadInfo )
    throws IOException,
        ClassNotFoundException {
        // No legacy reader exists, so any version other than EXTERNALIZATION_VERSION_UID is
        // rejected, with both UIDs in the message.
        throw new InvalidClassException(
            CLASSNAME, new StringBuilder("Local class not compatible: stream classdesc externalizationVersionUID=").append(version).append(" local class externalizationVersionUID=").append(EXTERNALIZATION_VERSION_UID).toString());
    }


}
