package wt.wrmf.delivery;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EvolvableHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.util.WTStringUtilities;

/**
 * Generated base for TransparentOutbox. It adds no fields of its own, so the stream form is this
 * class's version UID followed by whatever Outbox writes, and the persisted row is exactly what
 * Outbox stores.
 */
public abstract class _TransparentOutbox
    
    extends Outbox
    implements Externalizable 
{
    /**
     * Stays at 1 for Java serialization's own class check; changes to the field layout are tracked
     * instead by EXTERNALIZATION_VERSION_UID, written at the head of the stream.
     */
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.wrmf.delivery.deliveryResource";
    /**
     * Names the concrete subclass, not this base, so introspection lookups and the incompatibility
     * message both use TransparentOutbox.
     */
    static final String CLASSNAME = TransparentOutbox.class.getName();

/**************************************************************************
 * null constructor for externalizable
 **************************************************************************/
    public _TransparentOutbox() { }

/**************************************************************************
 * these methods implement setters and getters
 **************************************************************************/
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
    public static final long EXTERNALIZATION_VERSION_UID = 7141088932636441942L;
 // externalizationVersionUID

    public void writeExternal(ObjectOutput output) 
        throws IOException
    { 
        // The version must come before the Outbox fields, because readExternal reads it first to
        // pick a reader.
        output.writeLong(EXTERNALIZATION_VERSION_UID);

        super.writeExternal(output);
    }
    // non-delegatable version of super.writeExternal
    protected void
    super_writeExternal_TransparentOutbox(
    ObjectOutput  output ) 
    throws IOException { 
        // Writes only the Outbox fields, with no leading version UID, for subclasses that need the
        // parent form directly.
        super.writeExternal(output); 
    }

    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        final long version = input.readLong();
        // The cast assumes every instance is a TransparentOutbox; any other subclass of this base
        // fails here with ClassCastException. superDeserialized is false, so the Outbox fields are
        // read from the stream.
        readVersion((TransparentOutbox)this, input, version, false, false);
    }
    // non-delegatable version of super.readExternal
    protected void
    super_readExternal_TransparentOutbox(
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
    }

    public void readExternal(PersistentRetrieveIfc theRetrieveEntity)
        throws java.sql.SQLException,
               wt.pom.DatastoreException 
    {
        super.readExternal(theRetrieveEntity);
    }

    boolean readVersion7141088932636441942L(
    ObjectInput  input, 
    long         version, 
    boolean      superDeserialized)
    throws IOException,
        ClassNotFoundException {
        // A caller that has already read the Outbox fields passes true, so they are not consumed
        // twice and the stream stays aligned.
        if (!superDeserialized) {
            super.readExternal(input);
        }
        return true;
    } 

    // aware version
    protected boolean readVersion(
    TransparentOutbox     newInstance,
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
            return readVersion7141088932636441942L(input, version, superDeserialized);
        } 
        // Same check again, dispatched through the concrete class; not reached
        if (version == EXTERNALIZATION_VERSION_UID) {
            return ((TransparentOutbox)this).readVersion7141088932636441942L(input, version, superDeserialized);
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
            // Data read from the persistent store in an older version is flagged for rewriting in
            // the current format.
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return result;
    }

    protected boolean super_readVersion_TransparentOutbox(
    _TransparentOutbox   newInstance,
    ObjectInput  input,
    long         version,
    boolean      superDeserialized,
    boolean      staticReadInfo ) 
           throws IOException,
           ClassNotFoundException 
    { 
        // Goes straight to the parent's readVersion, bypassing this class's version check.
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
        // rejected. The message reports both the stream's UID and the local one.
        throw new InvalidClassException(
            CLASSNAME, new StringBuilder("Local class not compatible: stream classdesc externalizationVersionUID=").append(version).append(" local class externalizationVersionUID=").append(EXTERNALIZATION_VERSION_UID).toString());
    }


}
