package wt.ownership;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.org.WTPrincipalReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

/**
 * An Ownership identifies the WTPrincipalReference (WTUser or WTGroup) who owns a particular Ownable Object.  The 
 * Ownership is managed as an attribute within the Ownable object.  
 */
public abstract class _Ownership
    implements ObjectMappable, Externalizable
{
    /**
     * Bumping this changes the Java serialization version; the externalized layout is versioned
     * separately by EXTERNALIZATION_VERSION_UID.
     */
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.ownership.ownershipResource";
    static final String CLASSNAME = Ownership.class.getName();
 
    /**
     * The WTPrincipalReference (and hence WTUser or WTGroup) that owns the Ownable object.
     */
    public static final String OWNER = "owner";
    /**
     * Both readExternal methods assign this field directly without ownerValidate, so a null read
     * from a stream or the datastore is kept.
     */
    WTPrincipalReference owner;
        
    /**
     * Gets the value of owner
     * @return owner
     */
    public WTPrincipalReference getOwner()
    {
        return this.owner;
    }

    /**
     * Sets the value of owner
     * @param owner the new owner. @exception wt.util.WTPropertyVetoException Thrown when the 
     * setting of this value would violate the constraints of the object model.
     */
    public void setOwner(WTPrincipalReference owner )
        throws wt.util.WTPropertyVetoException 
    {
        // Validation runs before assignment, so a vetoed value leaves the previous owner in place.
        ownerValidate(owner);
        this.owner = owner;
    }
 
    /**
     * Checks for validity of owner.  A value of null is not allowed.
     * @exception wt.util.WTPropertyVetoException Thrown when the setting of this value would violate the constraints of the object model.
     */
    void ownerValidate( WTPrincipalReference owner ) throws wt.util.WTPropertyVetoException 
    {
        // The event is built before assignment, so its old value is the owner still held.
        if (owner == null) 
            throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] { new PropertyDisplayName(CLASSNAME, OWNER) }, new PropertyChangeEvent( this, OWNER, this.owner, owner));
    }
  
    public String toString()
    {
        String n = getConceptualClassname();
        return n;
    }

    public String getConceptualClassname()
    {
        return CLASSNAME;
    }
 
    public ClassInfo getClassInfo()
        throws WTIntrospectionException
    {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }
 
    public static final long EXTERNALIZATION_VERSION_UID = -3851511943488704438L;
 
    public void writeExternal(ObjectOutput output) 
        throws IOException 
    {
        // The version ID must come first; readExternal reads it back to pick the reader for the
        // rest of the stream.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        output.writeObject(owner);
    }
 
    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        long serialID = input.readLong();
        // The cast only works when this object is an Ownership; any other subclass fails here.
        readVersion((Ownership) this, input, serialID, false, false);
    }
 
    public void writeExternal( PersistentStoreIfc store )
        throws SQLException, DatastoreException
    {
        // The column name "owner" must match the one read back in readExternal.
        store.writeObject("owner", this.owner, WTPrincipalReference.class, true);
    }
 
    public void readExternal( PersistentRetrieveIfc retrieve )
        throws SQLException, DatastoreException
    {
        this.owner = (WTPrincipalReference) retrieve.readObject("owner", this.owner, WTPrincipalReference.class, true);
    }
 
    boolean readVersion_3851511943488704438L(ObjectInput input, long serialID, boolean fireEvents)
        throws IOException, ClassNotFoundException
    {
        this.owner = (WTPrincipalReference) input.readObject();
        return true;
    }

    protected boolean readVersion(Ownership thisObject, ObjectInput input, long serialID, boolean isDelegated, boolean fireEvents)
        throws IOException, ClassNotFoundException
    {
        if (serialID == -3851511943488704438L) { 
            return readVersion_3851511943488704438L(input, serialID, fireEvents);
        }
        if (serialID == EXTERNALIZATION_VERSION_UID) { 
            return ((Ownership)this).readVersion_3851511943488704438L(input, serialID, fireEvents);
        }
        
        // Any unrecognized ID ends up here, and in this class readOldVersion always throws
        // InvalidClassException.
        boolean success = readOldVersion(input, serialID, isDelegated, fireEvents);
        // If an older layout was read from a PDS stream, a rewrite is requested so the blob is
        // stored again in the current layout.
        if (input instanceof wt.pds.PDSObjectInput) 
            wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        
        return success;
    }

    boolean readOldVersion(ObjectInput input, long serialID, boolean isDelegated, boolean fireEvents)
        throws IOException, ClassNotFoundException
    {
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + serialID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
}
