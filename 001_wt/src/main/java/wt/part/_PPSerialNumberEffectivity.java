/*
 * Links a ProductSerialNumberEffectivity (role A) to a WTPartMaster (role B) as a foreign-key
 * link, and exposes typed accessors that cast the generic role objects. Java stream writes put a
 * version long in front of the superclass's data. Reads check that long against
 * EXTERNALIZATION_VERSION_UID, then either hand off to the superclass reader or reject the stream
 * through readOldVersion. Database store and retrieve add no fields of their own and pass straight
 * to the superclass. The super_* methods let a subclass reach the superclass read and write steps
 * past this class's overrides.
 */
package wt.part;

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

public abstract class _PPSerialNumberEffectivity extends ForeignKeyLink implements Externalizable
{
    static final long serialVersionUID = 1L;
    static final String RESOURCE = "wt.part.partResource";
    /**
     * Resolved from the concrete PPSerialNumberEffectivity class, so introspection and type
     * display describe that class rather than this abstract base.
     */
    static final String CLASSNAME = PPSerialNumberEffectivity.class.getName();
    /**
     * Property names for the two link ends: eff is role A and effContext is role B, matching the
     * accessors below.
     */
    public static final String EFF_ROLE = "eff";
    public static final String EFF_CONTEXT_ROLE = "effContext";


    public ProductSerialNumberEffectivity getEff()
    {
        // The cast throws ClassCastException if role A holds an object that is not a
        // ProductSerialNumberEffectivity.
        return (ProductSerialNumberEffectivity)getRoleAObject();
    }

    public void setEff(ProductSerialNumberEffectivity _eff)
        throws WTPropertyVetoException
    {
        setRoleAObject(_eff);
    }

    public WTPartMaster getEffContext()
    {
        // Same cast rule as getEff, applied to role B and WTPartMaster.
        return (WTPartMaster)getRoleBObject();
    }

    public void setEffContext(WTPartMaster _effContext)
        throws WTPropertyVetoException
    {
        setRoleBObject(_effContext);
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

    public String getType()
    {
        try
        {
            return getClassInfo().getDisplayName();
        }
        catch(WTIntrospectionException x)
        {
            // If introspection cannot supply a display name, the type is derived from the
            // conceptual class name split on '.', so callers still get a string.
            return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }

    /**
     * Written first in every stream and compared on read; changing it makes previously written
     * streams fail unless readOldVersion handles the old value.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

    public void writeExternal(ObjectOutput output)
        throws IOException
    {
        long JVMVersionUID = EXTERNALIZATION_VERSION_UID;
        // The version must come before the superclass data because readExternal consumes the long
        // before anything else.
        output.writeLong(JVMVersionUID);
        super.writeExternal(output);
    }

    /**
     * Writes only the ForeignKeyLink data, without this class's version prefix.
     */
    protected void super_writeExternal_PPSerialNumberEffectivity(ObjectOutput output)
        throws IOException
    {
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        long JVMVersionUID = input.readLong();
        // Top-level read: both the subclass and super flags are false, so the current-version
        // reader also reads the superclass state.
        readVersion((PPSerialNumberEffectivity)this, input, JVMVersionUID, false, false);
    }

    protected void super_readExternal_PPSerialNumberEffectivity(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        super.readExternal(input);
    }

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

    boolean readVersion2454203546147727912L(ObjectInput input, long JVMVersionUID, boolean _readingSuper)
        throws IOException, ClassNotFoundException
    {
        // When _readingSuper is set, the superclass fields are not read here and are left to the
        // caller.
        if (!_readingSuper)
            super.readExternal(input);
        return true;
    }

    protected boolean readVersion(PPSerialNumberEffectivity _this, ObjectInput input, long JVMVersionUID, boolean _readingSubClass, boolean _readingSuper)
        throws IOException, ClassNotFoundException
    {
        int state = 1;
        // An exact version match is the only case read directly.
        if (JVMVersionUID == EXTERNALIZATION_VERSION_UID)
            return readVersion2454203546147727912L(input, JVMVersionUID, _readingSuper);
        // Any other version goes to readOldVersion; the rewrite request below runs only if that
        // call returns normally for a persistent-store blob input.
        boolean value = readOldVersion(input, JVMVersionUID, _readingSubClass, _readingSuper);
        if (input instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return value;
    }

    protected boolean super_readVersion_PPSerialNumberEffectivity(_PPSerialNumberEffectivity _this, ObjectInput input, long JVMVersionUID, boolean _readingSubClass, boolean _readingSuper)
        throws IOException, ClassNotFoundException
    {
        // Passes straight to ForeignKeyLink's version dispatch, so a subclass can reach it.
        return super.readVersion(_this, input, JVMVersionUID, _readingSubClass, _readingSuper);
    }

    boolean readOldVersion(ObjectInput input, long JVMVersionUID, boolean _readingSubClass, boolean _readingSuper)
        throws IOException, ClassNotFoundException
    {
        // The message names both UIDs, for example a stream UID of 5 against the local
        // 2454203546147727912.
        throw new InvalidClassException(CLASSNAME, (new StringBuilder()).append("Local class not compatible: stream classdesc externalizationVersionUID=").append(JVMVersionUID).append(" local class externalizationVersionUID=").append(EXTERNALIZATION_VERSION_UID).toString());
    }
}
