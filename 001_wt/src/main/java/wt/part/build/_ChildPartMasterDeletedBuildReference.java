package wt.part.build;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ForeignKeyLink;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.part.WTPartMaster;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTStringUtilities;

/**
 * Internal helper class to reconstruct relationship between WTPartMaster and DeletedBuldRef.
 **/
/**
 * This is a 1:Many relationship between WTPartMaster[role A] and DeletedBuildRef[role B]
 **/
public abstract class _ChildPartMasterDeletedBuildReference
    extends ForeignKeyLink implements Externalizable
{
    static final long serialVersionUID = 1;
    static final String RESOURCE     = "wt.part.build.buildResource";
    /**
     * Names the concrete subclass, not this abstract base, so the conceptual class name and
     * introspection lookups resolve to ChildPartMasterDeletedBuildReference.
     */
    static final String CLASSNAME    = ChildPartMasterDeletedBuildReference.class.getName();

/**
 * Role A holds the child part master and role B the deleted build reference. The getters and
 * setters below map to setRoleAObject and setRoleBObject in that order.
 */
public static final String CHILD_PART_MASTER_ROLE = "childPartMaster";
public static final String DELETED_BUILD_REFERENCE_ROLE = "deletedBuildReference";
    public WTPartMaster getChildPartMaster() {
        return (WTPartMaster) getRoleAObject();
    }

    public void setChildPartMaster( WTPartMaster newRoleAObject0 )
        throws wt.util.WTPropertyVetoException {
            setRoleAObject(newRoleAObject0);
    }
    
    public DeletedBuildReference getDeletedBuildReference() {
        return (DeletedBuildReference) getRoleBObject();
    }

    public void setDeletedBuildReference( DeletedBuildReference newRoleBObject1 )
        throws wt.util.WTPropertyVetoException {
            setRoleBObject(newRoleBObject1);
    }

    
    /** 
     * Returns the v-name of the class for externalization.
     **/
    public String getConceptualClassname() { return CLASSNAME; }

    /**
     * Returns the ClassInfo for this class.
     **/
    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }
    
    /** 
     * Returns the externalized type of this class.
     **/
    public String getType() {
        try {
            // The display name comes from introspection when the class is registered there.
            return getClassInfo().getDisplayName();
        }
        catch (WTIntrospectionException e) {
            // Falls back to the last dotted segment, e.g.
            // "wt.part.build.ChildPartMasterDeletedBuildReference" becomes
            // "ChildPartMasterDeletedBuildReference".
            return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }

    /**************************************************************************
     * Externalizable support
     **************************************************************************/

    public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

    public void writeExternal(java.io.ObjectOutput output)
        throws IOException
    {
        // The stamp precedes the superclass data, and readExternal consumes it first. Keep this
        // order in both methods.
        output.writeLong(EXTERNALIZATION_VERSION_UID);

        super.writeExternal(output);   
    }

    /**
     *  Call to super.writeExternal(output) in this method should be found
     *  in writeExternal, and use this method by name in
     *  readVersion.
     **/
    protected void super_writeExternal_ChildPartMasterDeletedBuildReference(java.io.ObjectOutput output)throws IOException {
    super.writeExternal(output);
    }

    public void readExternal(java.io.ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        long version = input.readLong();

        // Assumes this instance is a ChildPartMasterDeletedBuildReference. Any other subclass
        // fails here with a ClassCastException.
        readVersion((ChildPartMasterDeletedBuildReference)this, input, version, false, false);
    }

    /**
     *  Call to super.readExternal(input) in this method should be found
     *  in readExternal, and use this method by name in
     *  readVersion.
     **/
    protected void super_readExternal_ChildPartMasterDeletedBuildReference(java.io.ObjectInput input)
        throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }
    
    /**
     * Only superclass columns are stored. This link adds no persistent fields of its own.
     */
    public void writeExternal(PersistentStoreIfc store)
        throws SQLException, DatastoreException
    {
        super.writeExternal(store);   
    }

    public void readExternal(PersistentRetrieveIfc retrieve)
        throws SQLException, DatastoreException
    {
        super.readExternal(retrieve);
    }

    boolean readVersion2454203546147727912L(java.io.ObjectInput input, long version, boolean superReadExternalLeaf)
        throws IOException, ClassNotFoundException
    {
    // When the caller has already read the superclass portion, it must not be read again, or the
    // stream would be consumed past this object.
    if (!superReadExternalLeaf)
    {
        super.readExternal(input);
    }
        return true;
    }
    
    /**
     *  Reads a version of this object according to the specified
     *  externalization id. Returns boolean indicating if the version
     *  matched a known format.  
     **/
    protected boolean readVersion(ChildPartMasterDeletedBuildReference self, java.io.ObjectInput input, long version, boolean superReadObjectLeaf, boolean superReadExternalLeaf)
        throws IOException, ClassNotFoundException {

    // Only the current stamp is read directly. Any other stamp goes to readOldVersion, which in
    // this class always throws.
    if (version == EXTERNALIZATION_VERSION_UID)
    {
        return readVersion2454203546147727912L(input, version, superReadExternalLeaf);
    }
    else
    {
        // currently InvalidClassException thrown if version doesn't match known versions
        boolean superReadVersionLeaf = readOldVersion(input, version, superReadObjectLeaf, superReadExternalLeaf); 
        // if we got this far without throwing an exception, indicate that
        // the stream is BLOB'd and will need to be rewritten
        if (input instanceof PDSObjectInput) {
            // Reached only if an override of readOldVersion accepts an older stamp. Only then, and
            // only for datastore input, is the stored blob marked for rewriting in the current
            // format.
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return superReadVersionLeaf;
    }
    }

    /**
     *  Call to super.readVersion(this, input, version, superReadObjectLeaf, superReadExternalLeaf) in this method should be found
     *  in readVersion, and use this method by name in
     *  readOldVersion if super.readVersion will not
     *  have already been called in that method.
     **/
    protected boolean super_readVersion_ChildPartMasterDeletedBuildReference(_ChildPartMasterDeletedBuildReference self, java.io.ObjectInput input, long version, boolean superReadObjectLeaf, boolean superReadExternalLeaf)
        throws IOException, ClassNotFoundException {
    return super.readVersion(self, input, version, superReadObjectLeaf, superReadExternalLeaf);
    }

    /**
     *  Override this method in subclass to define specialized
     *  behavior for reading old versions of the
     *  class. super.readVersion must be invoked first in the overridden
     *  method, or invoked manually by calling
     *  super_readVersion_ChildPartMasterDeletedBuildReference. Returns boolean indicating if
     *  the old version was successfully processed. If this method does
     *  not throw an exception, the stream is considered out of date
     *  with respect to the current version of this class and will be
     *  rewritten. Subclasses must call readOldVersion if superclasses
     *  cannot process this version
     **/
    boolean readOldVersion(java.io.ObjectInput input, long version, boolean superReadObjectLeaf, boolean superReadExternalLeaf)
        throws IOException, ClassNotFoundException
    {
        // This base class knows no older formats, so every unrecognised stamp ends deserialization
        // here.
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
}
