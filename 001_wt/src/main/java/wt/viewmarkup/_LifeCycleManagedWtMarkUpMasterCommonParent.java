/*
 * A foreign-key link whose role A is a LifeCycleManagedWtMarkUp and whose role B is the Master
 * serving as its common parent; the typed getters and setters only cast and delegate to the
 * role-object accessors of ForeignKeyLink. Introspection methods resolve class info and the
 * display name from the conceptual classname. Stream serialization writes a version UID ahead of
 * the parent's state, and reading dispatches on that UID: the current UID reads only the parent's
 * data, while any other goes to readOldVersion, which in this class throws. Database store and
 * retrieve add nothing beyond what the parent writes and reads.
 */
package wt.viewmarkup;

import java.io.Externalizable;

import wt.enterprise.Master;
import wt.fc.EvolvableHelper;
import wt.fc.ForeignKeyLink;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTStringUtilities;

public abstract class _LifeCycleManagedWtMarkUpMasterCommonParent extends ForeignKeyLink implements Externalizable
{
    static final long serialVersionUID = 1L;
    static final String RESOURCE = "wt.viewmarkup.viewmarkupResource";
    /**
     * CLASSNAME is taken from the concrete subclass rather than this abstract base, so
     * getConceptualClassname, getClassInfo and getType all resolve against the subclass.
     */
    static final String CLASSNAME = LifeCycleManagedWtMarkUpMasterCommonParent.class.getName();
    public static final String LIFE_CYCLE_MANAGED_WT_MARK_UP_ROLE = "LifeCycleManagedWtMarkUp";
    public static final String MASTER_COMMON_PARENT_ROLE = "masterCommonParent";

    /**
     * RoleA.
     **/
    public LifeCycleManagedWtMarkUp getLifeCycleManagedWtMarkUp()
    {
        // A null role object casts to null; a role A object of another type makes this cast throw
        // ClassCastException.
        return (LifeCycleManagedWtMarkUp)this.getRoleAObject();
    }

    /**
     * RoleA.
     **/
    public void setLifeCycleManagedWtMarkUp(LifeCycleManagedWtMarkUp value)
        throws wt.util.WTPropertyVetoException
    {
        this.setRoleAObject(value);
    }

    /**
     * RoleB.
     **/
    public Master getMasterCommonParent()
    {
        // Same cast rule as role A: null passes through, a non-Master object throws
        // ClassCastException.
        return (Master)this.getRoleBObject();
    }

    /**
     * RoleB.
     **/
    public void setMasterCommonParent(Master value)
        throws wt.util.WTPropertyVetoException
    {
        this.setRoleBObject(value);
    }
    /**
     * The conceptual classname of this object.
     **/
    public String getConceptualClassname()
    {
        return CLASSNAME;
    }

    /**
     * Retrieves the class info for this object and returns it.
     **/
    public ClassInfo getClassInfo()
        throws WTIntrospectionException
    {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * Retrieves the display name of the object as specified by introspection,
     * if available. Otherwise the simple unqualified name of the object is
     * returned.
     **/
    public String getType()
    {
        try {
            return getClassInfo().getDisplayName();
        }
        catch (WTIntrospectionException wite) {
            return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }
    /**
     * Writes the contents of this class to the specified output stream.
     **/
    public void writeExternal(java.io.ObjectOutput output)
        throws java.io.IOException
    {
        // The UID has to precede the parent's data, because readExternal reads this long first to
        // choose the decoder before anything else is consumed.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
    }

    protected void super_writeExternal_LifeCycleManagedWtMarkUpMasterCommonParent(java.io.ObjectOutput output)
        throws java.io.IOException
    {
        super.writeExternal(output);
    }

    /**
     * Reads the contents of this class from the specified input stream.
     **/
    public void readExternal(java.io.ObjectInput input)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        long version = input.readLong();
        // Both pass-through flags are false here, so the matching version reader also reads the
        // parent's state from the stream.
        this.readVersion((LifeCycleManagedWtMarkUpMasterCommonParent)this, input, version, false, false);
    }

    protected void super_readExternal_LifeCycleManagedWtMarkUpMasterCommonParent(java.io.ObjectInput input)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        super.readExternal(input);
    }

    public void writeExternal(PersistentStoreIfc store)
        throws java.sql.SQLException, DatastoreException
    {
        // The link has no columns of its own, so storing and retrieving delegate entirely to the
        // parent.
        super.writeExternal(store);
    }

    public void readExternal(PersistentRetrieveIfc retrieve)
        throws java.sql.SQLException, DatastoreException
    {
        super.readExternal(retrieve);
    }

    public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

    boolean readVersion2454203546147727912L(java.io.ObjectInput input, long ver, boolean passThrough)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        // When passThrough is true the parent's fields are not read here, leaving them to a caller
        // that handles them; this class has no fields of its own to read afterwards.
        if (!passThrough)
            super.readExternal(input);
        return true;
    }
    /**
     * Reads the current version directly; any other version goes through
     * readOldVersion and requests a rewrite of the evolved blobbed object.
     **/
    protected boolean readVersion(LifeCycleManagedWtMarkUpMasterCommonParent thisObj, java.io.ObjectInput input, long version, boolean passThrough, boolean passThroughSuper)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        int i = 1;
        // Only an exact match with EXTERNALIZATION_VERSION_UID takes the direct path, and
        // passThroughSuper, not passThrough, is what gets forwarded as that reader's passThrough
        // flag.
        if (version == 2454203546147727912L)
            return this.readVersion2454203546147727912L(input, version, passThroughSuper);
        else {
            boolean result = this.readOldVersion(input, version, passThrough, passThroughSuper);
            // A rewrite is requested only for PDSObjectInput streams and only once readOldVersion
            // has returned normally; since this class's readOldVersion throws, the request is
            // reached only through an override that returns.
            if (input instanceof PDSObjectInput)
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();

            return result;
        }
    }

    /**
     * Gives subclasses access to the parent's readVersion even when they override readVersion
     * themselves.
     */
    protected boolean super_readVersion_LifeCycleManagedWtMarkUpMasterCommonParent(_LifeCycleManagedWtMarkUpMasterCommonParent thisObj, java.io.ObjectInput input, long version, boolean passThrough, boolean passThroughSuper)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        return super.readVersion(thisObj, input, version, passThrough, passThroughSuper);
    }

    boolean readOldVersion(java.io.ObjectInput input, long version, boolean passThrough, boolean passThroughSuper)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        // The message carries both the stream's UID and the local UID, so a mismatch can be
        // identified from the exception alone.
        throw new java.io.InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version +
" local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID); 
    }
}
