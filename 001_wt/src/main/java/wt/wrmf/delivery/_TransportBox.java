package wt.wrmf.delivery;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyDescriptor;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EvolvableHelper;
import wt.fc.PersistenceHelper;
import wt.fc.WTObject;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.util.WTStringUtilities;

/**
 * Generated base for TransportBox. It adds a single name field, written after the WTObject fields
 * in both the stream form and the persisted row.
 */
public abstract class _TransportBox
    
    extends WTObject
    implements Externalizable 
{
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.wrmf.delivery.deliveryResource";
    static final String CLASSNAME = TransportBox.class.getName();
    public static final String NAME = "name";
         /**
          * Cached length limit for name. -1 means not yet looked up, and any value below 1 makes
          * the next validation look it up again. It is static, so it is shared by all instances.
          */
         static int NAME_UPPER_LIMIT = -1;
        String  name;

/**************************************************************************
 * null constructor for externalizable
 **************************************************************************/
    public _TransportBox() { }

/**************************************************************************
 * these methods implement setters and getters
 **************************************************************************/
    public String getName() { return this.name; }

    public void setName(String name) throws wt.util.WTPropertyVetoException
    {
        // Validation runs before assignment, so a rejected name leaves the current one in place.
        nameValidate(name);
        this.name = name;
    }

    void nameValidate(java.lang.String value) throws wt.util.WTPropertyVetoException
    {
        // The limit is loaded lazily from the "UpperLimit" value of the name property descriptor.
        // If introspection fails, 200 is used instead.
        if( NAME_UPPER_LIMIT < 1 ) {
            try {
                ClassInfo classInfo = WTIntrospector.getClassInfo(CLASSNAME);
                PropertyDescriptor descriptor = classInfo.getPropertyDescriptor(NAME);
                Integer upperLimit = (Integer)descriptor.getValue("UpperLimit");
                NAME_UPPER_LIMIT = upperLimit.intValue();
            }
            catch( wt.introspection.WTIntrospectionException e ) { NAME_UPPER_LIMIT = 200; }
        }
        // Null is accepted with no length check. The veto message reports the smaller of the limit
        // and DB_MAX_SQL_STRING_SIZE / DB_MAX_BYTES_PER_CHAR; for example, with a limit of 200, a
        // size of 4000 and 3 bytes per char, it shows min(200, 1333) = 200. The event carries both
        // the old name and the rejected one.
        if ( value != null )
            if ( !PersistenceHelper.checkStoredLength(value.toString(), NAME_UPPER_LIMIT, true ) )
                throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] { new PropertyDisplayName(CLASSNAME, NAME), String.valueOf(Math.min((NAME_UPPER_LIMIT), (PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))) }, new PropertyChangeEvent(this, NAME, this.name, value));
    }
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException
    {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public String getType() {
        try {
            return ( getClassInfo().getDisplayName() );
        }
        catch ( WTIntrospectionException wte ) {
            // When introspection fails, a name is still returned: the tail of the qualified class
            // name taken at '.'.
            return( WTStringUtilities.tail(getConceptualClassname(), '.') );
        }
    }

/**************************************************************************
 * The externalized form starts with EXTERNALIZATION_VERSION_UID, so that
 * readVersion can pick the reader matching the version of the incoming
 * data; versions it does not know are handed to readOldVersion.
 **************************************************************************/
    public static final long EXTERNALIZATION_VERSION_UID = -1043855675534237829L;
 // externalizationVersionUID

    public void writeExternal(ObjectOutput output) 
        throws IOException
    { 
        output.writeLong(EXTERNALIZATION_VERSION_UID);

        // The order is version, WTObject fields, then name. readVersion_1043855675534237829L reads
        // in the same order, so the two must change together.
        super.writeExternal(output);
        output.writeObject(name);
    }
    // non-delegatable version of super.writeExternal
    protected void
    super_writeExternal_TransportBox(
    ObjectOutput  output ) 
    throws IOException { 
        super.writeExternal(output); 
    }

    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        final long version = input.readLong();
        // The cast assumes every instance is a TransportBox; any other subclass of this base fails
        // here with ClassCastException.
        readVersion((TransportBox)this, input, version, false, false);
    }
    // non-delegatable version of super.readExternal
    protected void
    super_readExternal_TransportBox(
    ObjectInput  input )
    throws IOException,
             ClassNotFoundException 
    { 
        super.readExternal(input); 
    }

    public void writeExternal(PersistentStoreIfc theStoreEntity)
        throws java.sql.SQLException,
               wt.pom.DatastoreException 
    {
        super.writeExternal(theStoreEntity);
        // The column key "name" must match the one read back in readExternal.
        theStoreEntity.setString("name", name);
    }

    public void readExternal(PersistentRetrieveIfc theRetrieveEntity)
        throws java.sql.SQLException,
               wt.pom.DatastoreException 
    {
        super.readExternal(theRetrieveEntity);
        name = theRetrieveEntity.getString("name");
    }

    boolean readVersion_1043855675534237829L(
    ObjectInput  input, 
    long         version, 
    boolean      superDeserialized)
    throws IOException,
        ClassNotFoundException {
        // A caller that has already read the WTObject fields passes true, so they are not consumed
        // twice before name.
        if (!superDeserialized) {
            super.readExternal(input);
        }
        // Read after the parent fields, matching writeExternal; a null name round-trips as null.
        this.name = (String)input.readObject();
        return true;
    } 

    // aware version
    protected boolean readVersion(
    TransportBox     newInstance,
    ObjectInput  input,
    long         version,
    boolean      superDeserialized,
    boolean      staticReadInfo ) 
           throws IOException,
           ClassNotFoundException 
    { final int numLegacies = 1;
        // If the version code of the incoming data (passed in the "version"
        // argument) matches the current version code of this class,
        // call readVersion_[current_version_code]
        if (version == EXTERNALIZATION_VERSION_UID) {
            return readVersion_1043855675534237829L(input, version, superDeserialized);
        } 
        // Same check again, dispatched through the concrete class; not reached
        if (version == EXTERNALIZATION_VERSION_UID) {
            return ((TransportBox)this).readVersion_1043855675534237829L(input, version, superDeserialized);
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

    protected boolean super_readVersion_TransportBox(
    _TransportBox   newInstance,
    ObjectInput  input,
    long         version,
    boolean      superDeserialized,
    boolean      staticReadInfo ) 
           throws IOException,
           ClassNotFoundException 
    { 
        return super.readVersion(newInstance, input, version, superDeserialized, staticReadInfo); 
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
