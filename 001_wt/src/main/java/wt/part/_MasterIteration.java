/*
 * Models a foreign-key link from a WTPartMaster to one of its WTPart iterations, built on
 * ForeignKeyLink. The master is held as role A and the iteration as role B, so the typed accessors
 * are casts over the generic role methods. The class declares no fields of its own. Java
 * externalization writes a version long and then delegates to the superclass, and the
 * persistent-store methods delegate entirely. The super_ helpers give subclasses direct access to
 * the ForeignKeyLink implementations.
 */
package wt.part;

import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public abstract class _MasterIteration
    extends wt.fc.ForeignKeyLink
    implements java.io.Externalizable
{
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.part.partResource";
    static final String CLASSNAME = wt.part.MasterIteration.class.getName();

    public static final String MASTER_ROLE = "master";
    public static final String ITERATION_ROLE = "iteration";

    /**
     * Constructs an empty MasterIteration
     **/
    public _MasterIteration() {
        super();
    }

    /**
     * gets the value of the master role attribute.
     * @return wt.part.WTPartMaster
     * @see #setMaster 
     **/
    public WTPartMaster getMaster() {
        // Casts role A; a role A object that is not a WTPartMaster throws ClassCastException.
        return (WTPartMaster)getRoleAObject();
    }

    /**
     * Sets the value of the master role attribute.
     * @param wt.part.WTPartMaster master
     * @see #getMaster 
     **/
    public void setMaster(WTPartMaster master)
        throws WTPropertyVetoException
    {
        setRoleAObject(master);
    }

    /**
     * gets the value of the iteration role attribute.
     * @return wt.part.WTPart
     * @see #setIteration 
     **/
    public WTPart getIteration() {
        return (WTPart)getRoleBObject();
    }

    /**
     * Sets the value of the iteration role attribute.
     * @param wt.part.WTPart iteration
     * @see #getIteration 
     **/
    protected void setIteration(WTPart iteration)
        throws WTPropertyVetoException
    {
        // Protected, so only subclasses and code in this package can set the iteration side.
        setRoleBObject(iteration);
    }


    /**
     * Returns the fully qualified name of the conceptual class that this class
     * represents.
     **/
    public String getConceptualClassname() {
        return CLASSNAME;
    }
    /**
     * Returns meta-information about the class.
     **/
    public ClassInfo getClassInfo()
        throws WTIntrospectionException
    {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }
    /**
     * Returns a localized String describing the type of this object.
     * @return String
     **/
    public String getType() {
        try {
            return getClassInfo().getDisplayName();
        }
        catch (WTIntrospectionException wte) {
            // When introspection fails, the type falls back to the tail of the conceptual class
            // name after '.'.
            return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }
    public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

    /**
     * Externalization support.
     **/
    public void writeExternal(java.io.ObjectOutput output)
        throws java.io.IOException
    {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        // The version long comes before the superclass data; readExternal reads it first and
        // checks it before the superclass reads its part.
        super.writeExternal(output);
        return;
    }
    protected void super_writeExternal_MasterIteration(java.io.ObjectOutput output)
        throws java.io.IOException
    {
        super.writeExternal(output);
    }
    /**
     * Externalization support.
     **/
    public void readExternal(java.io.ObjectInput input)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        long ver = input.readLong();
        // innerOnly is false, so readVersion2454203546147727912L also reads the superclass data.
        readVersion((wt.part.MasterIteration)this, input, ver, false, false);
    }
    protected void super_readExternal_MasterIteration(java.io.ObjectInput input)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        super.readExternal(input);
    }
    /**
     * Write persistent state.
     **/
    public void writeExternal(wt.pds.PersistentStoreIfc output)
        throws java.sql.SQLException, wt.pom.DatastoreException
    {
        // Nothing of this class's own goes into the store; the columns come from ForeignKeyLink.
        super.writeExternal(output);
        return;
    }
    /**
     * Read persistent state.
     **/
    public void readExternal(wt.pds.PersistentRetrieveIfc input)
        throws java.sql.SQLException, wt.pom.DatastoreException
    {
        super.readExternal(input);
        return;
    }
    boolean readVersion2454203546147727912L(java.io.ObjectInput input, long dbversion, boolean overRides)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        // Read superclass(es).
        if (!overRides) {
          // With overRides true the superclass data is not read here, and the stream stays
          // positioned just after the version long.
          super.readExternal(input);
        }
        
        return true;
    }
    boolean readOldVersion(java.io.ObjectInput input, long dbversion, boolean overRides, boolean obviateOneChild)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        // Always throws, reporting both version values, so only streams written with
        // EXTERNALIZATION_VERSION_UID are accepted.
        throw new java.io.InvalidClassException(
            wt.part._MasterIteration.CLASSNAME,
            "Local class not compatible: stream classdesc " +
                "externalizationVersionUID=" + dbversion +
                " local class externalizationVersionUID=" +
                wt.part._MasterIteration.EXTERNALIZATION_VERSION_UID);
    }
    protected boolean readVersion(wt.part.MasterIteration instance,
        java.io.ObjectInput input, long dbversion, boolean localOnly, boolean innerOnly)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        int objectsRead = 1;

        // Version-specific method.
        if (dbversion == EXTERNALIZATION_VERSION_UID)
            return readVersion2454203546147727912L(input, dbversion, innerOnly);
        else {
            // Any version other than the current one goes to readOldVersion. If that returns, a
            // PDS input also requests a rewrite of the evolved blobbed object.
            boolean retval = readOldVersion(input, dbversion, localOnly, innerOnly);

            if (input instanceof wt.pds.PDSObjectInput) {
                wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
            return retval;
                        
        }
    }
    protected boolean super_readVersion_MasterIteration(wt.part._MasterIteration instance,
        java.io.ObjectInput input, long dbversion, boolean localOnly, boolean innerOnly)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        // Calls ForeignKeyLink's readVersion directly and skips this class's version check.
        return super.readVersion(instance, input, dbversion, localOnly, innerOnly);
    }
}
