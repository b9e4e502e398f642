/*
 * Gives typed access to a foreign-key link whose role A is a WTProductInstanceMaster and whose
 * role B is a WTProductInstance2. Stream writes put EXTERNALIZATION_VERSION_UID ahead of the
 * superclass's data, and reads check that UID before handing back to the superclass; the store
 * route delegates directly. The super_* methods let subclasses reach the superclass
 * implementations past any overrides.
 */
package wt.part;

import java.io.Externalizable;
import java.io.ObjectInput;

import wt.fc.EvolvableHelper;
import wt.fc.ForeignKeyLink;

/**
 *  Links a product instance master to its product instance iterations.
 */
public abstract class _ProductInstanceMasterProductInstance extends ForeignKeyLink implements Externalizable 
{
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.part.partResource";
    static final String CLASSNAME = ProductInstanceMasterProductInstance.class.getName();
    /**
     * Role name for side A, the master, which getMaster and setMaster map onto role A.
     */
    public static final String MASTER_ROLE = "master";
    /**
     * Role name for side B, the iteration, which getIteration and setIteration map onto role B.
     */
    public static final String ITERATION_ROLE = "iteration";
    
    /**
     * Returns the product instance part master for the link.
     *
     * @return the product instance part master for the link.
     **/
    public WTProductInstanceMaster getMaster() {
        // Role A is cast to the master type; any other object there fails with ClassCastException.
        return  (wt.part.WTProductInstanceMaster)getRoleAObject();

    }

    /**
     * Sets the product instance part master for the link.
     * 
     *  @param master the new value.
     *  @exception wt.util.WTPropertyVetoException
     **/
    public void setMaster(WTProductInstanceMaster master) throws wt.util.WTPropertyVetoException {
        setRoleAObject(master);
    }

    /**
     * Returns the iteration of the product instance for the link.
     *
     * @return the iteration of the product instance for the link.
     **/
    public WTProductInstance2 getIteration() {
        // Role B is cast to WTProductInstance2; any other object fails with ClassCastException.
        return (wt.part.WTProductInstance2)getRoleBObject();
    }

    /**
     * @param iteration the new value.
     * @exception wt.util.WTPropertyVetoException
     **/
    protected void setIteration(WTProductInstance2 iteration) throws wt.util.WTPropertyVetoException {
        // Protected, so only subclasses and classes in this package can set the iteration role.
        setRoleBObject(iteration);
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public wt.introspection.ClassInfo getClassInfo()
            throws wt.introspection.WTIntrospectionException {
         return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
    }
    public String getType()
    {
        try
        {
            return getClassInfo().getDisplayName();
        }

        catch (wt.introspection.WTIntrospectionException e)
        {
            // Falls back to the last name segment, e.g. "ProductInstanceMasterProductInstance".
            return wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
        }

    }

    public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;



    public void writeExternal(java.io.ObjectOutput output)
            throws java.io.IOException {
        // The UID precedes the superclass data, and readExternal takes it back with readLong.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);

    }
    protected void super_writeExternal_ProductInstanceMasterProductInstance(java.io.ObjectOutput output)
            throws java.io.IOException {
        // Calls ForeignKeyLink's writer without the UID prefix.
        super.writeExternal(output);
    }


    public void readExternal(java.io.ObjectInput input)
            throws java.io.IOException, ClassNotFoundException {

        long readUID = input.readLong();
        // The leading UID decides whether the superclass data is read or the read fails.
        readVersion((ProductInstanceMasterProductInstance) this, input, readUID, false, false);
    }

    protected void super_readExternal_ProductInstanceMasterProductInstance(java.io.ObjectInput input)
            throws java.io.IOException, ClassNotFoundException {
        super.readExternal(input);
    }

/**
 * Generic interface implementation method is to provide blob implementation for externalization
**/

    public void writeExternal(wt.pds.PersistentStoreIfc pStore) throws java.sql.SQLException, wt.pom.DatastoreException {
        // The store route writes no version prefix; its layout is entirely the superclass's.
        super.writeExternal(pStore);

    }

/**
 * The converse of the function above.
**/

    public void readExternal(wt.pds.PersistentRetrieveIfc pStore) throws java.sql.SQLException, wt.pom.DatastoreException {
        super.readExternal(pStore);

    }

    boolean readVersion2454203546147727912L(ObjectInput input, long serialVersionUID, boolean skipped)
            throws java.io.IOException, ClassNotFoundException {

        // When skipped is true, the superclass data is not read, yet true is still returned.
        if (!skipped)
        {
            super.readExternal(input);
        }
        return true;
    }


    protected boolean readVersion(ProductInstanceMasterProductInstance classtoberead, ObjectInput input, long serialVersionUID, boolean useNative, boolean skipped)
            throws java.io.IOException, ClassNotFoundException {
        // Only the current UID reaches the superclass reader.
        if (serialVersionUID == EXTERNALIZATION_VERSION_UID) {
            return readVersion2454203546147727912L(input, serialVersionUID, skipped);
        }
        // read version failed to find match
        boolean parentResult = readOldVersion(input, serialVersionUID, useNative, skipped);
                if (input instanceof wt.pds.PDSObjectInput) {
                    EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
                }
       return parentResult;
    }

    protected boolean super_readVersion_ProductInstanceMasterProductInstance(_ProductInstanceMasterProductInstance classtoberead, ObjectInput input, long serialVersionUID, boolean useNative, boolean skipped)
            throws java.io.IOException, ClassNotFoundException {
        // Exposes ForeignKeyLink's version dispatch to subclasses.
        return super.readVersion(classtoberead, input, serialVersionUID, useNative, skipped);
    }

    boolean readOldVersion(ObjectInput input, long serialVersionUID, boolean useNative, boolean skipped)
            throws java.io.IOException, ClassNotFoundException {

        // Any other UID fails with InvalidClassException, which reports the stream value and the
        // local value.
        throw new java.io.InvalidClassException(CLASSNAME, "Local class not compatible:" +
                                                " stream classdesc externalizationVersionUID=" + serialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);

    }

}
