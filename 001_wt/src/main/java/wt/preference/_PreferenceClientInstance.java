/*
 * Base for a foreign-key link that ties a PreferenceClient in role A to a PreferenceInstance in
 * role B. It adds no fields of its own; the typed getters and setters cast or pass through to the
 * parent's role-object methods. On a Java stream it writes a version long before the parent's
 * state, and readExternal reads that long and hands off to readVersion. That method reads the
 * parent state when the version matches and otherwise refuses the stream. The datastore form is
 * exactly the parent's.
 */
package wt.preference;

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

public abstract class _PreferenceClientInstance extends ForeignKeyLink
    implements Externalizable
{

    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.preference.preferenceResource";
    /**
     * Names the concrete PreferenceClientInstance subclass and is used for introspection and for
     * the incompatibility message.
     */
    static final String CLASSNAME = wt.preference.PreferenceClientInstance.class.getName();
    public static final String CLIENT_ROLE = "client";
    public static final String PREFERENCE_INSTANCE_ROLE = "preferenceInstance";
    /**
     * Must equal the literals used in writeExternal, readVersion and readOldVersion; they are kept
     * as separate copies.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

    public PreferenceClient getClient()
    {
        // The client is role A of the link; the cast throws ClassCastException if role A holds
        // another type.
        return (PreferenceClient)getRoleAObject();
    }

    public void setClient(PreferenceClient preferenceclient)
        throws WTPropertyVetoException
    {
        setRoleAObject(preferenceclient);
    }

    public PreferenceInstance getPreferenceInstance()
    {
        // The preference instance is role B of the link.
        return (PreferenceInstance)getRoleBObject();
    }

    public void setPreferenceInstance(PreferenceInstance preferenceinstance)
        throws WTPropertyVetoException
    {
        setRoleBObject(preferenceinstance);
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
        ClassInfo classinfo;
        try
        {
            // If introspection fails, getType returns text cut from CLASSNAME by
            // WTStringUtilities.tail on '.'.
            classinfo = getClassInfo();
        }
        catch(WTIntrospectionException e)
        {
            return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
        return classinfo.getDisplayName();
    }

    public void writeExternal(ObjectOutput objectoutput)
        throws IOException
    {
        // The version long comes first, and readExternal reads it before any of the parent's
        // state.
        objectoutput.writeLong(2454203546147727912L);
        super.writeExternal(objectoutput);
    }

    /**
     * A hook that lets subclasses write only the parent's state, skipping the version long.
     */
    protected void super_writeExternal_PreferenceClientInstance(ObjectOutput objectoutput)
        throws IOException
    {
        super.writeExternal(objectoutput);
    }

    public void readExternal(ObjectInput objectinput)
        throws IOException, ClassNotFoundException
    {
        long readSerialVersionUID = objectinput.readLong();
        // The two false flags mean the parent state is still unread and the version reader has to
        // read it.
        readVersion((wt.preference.PreferenceClientInstance)this, objectinput, readSerialVersionUID, false, false);
    }

    protected void super_readExternal_PreferenceClientInstance(ObjectInput objectinput)
        throws IOException, ClassNotFoundException
    {
        super.readExternal(objectinput);
    }

    public void writeExternal(PersistentStoreIfc persistentstoreifc)
        throws SQLException, DatastoreException
    {
        // There is no extra column, so storing delegates entirely to the parent.
        super.writeExternal(persistentstoreifc);
    }

    public void readExternal(PersistentRetrieveIfc persistentretrieveifc)
        throws SQLException, DatastoreException
    {
        super.readExternal(persistentretrieveifc);
    }

    /**
     * Current layout: only the parent's state follows the version, and it is skipped when
     * superDone is true.
     */
    boolean readVersion2454203546147727912L(ObjectInput objectinput, long readSerialVersionUID, boolean superDone)
        throws IOException, ClassNotFoundException
    {
        if(!superDone)
            super.readExternal(objectinput);
        return true;
    }

    protected boolean readVersion(wt.preference.PreferenceClientInstance preferenceclientinstance, ObjectInput objectinput, long readSerialVersionUID, boolean passThrough, boolean superDone)
        throws IOException, ClassNotFoundException
    {
        boolean result = true;
        // A matching version returns straight away, so the rewrite request further down applies
        // only to other versions.
        if(readSerialVersionUID == 2454203546147727912L)
            return readVersion2454203546147727912L(objectinput, readSerialVersionUID, superDone);
        // readOldVersion as shown always throws InvalidClassException, so the code after it runs
        // only when that method is overridden within the package.
        result = readOldVersion(objectinput, readSerialVersionUID, passThrough, superDone);
        // Only a PDSObjectInput read in another layout asks EvolvableHelper to rewrite the stored
        // blob.
        if(objectinput instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return result;
    }

    protected boolean super_readVersion_PreferenceClientInstance(wt.preference._PreferenceClientInstance instance, ObjectInput objectinput, long readSerialVersionUID, boolean passThrough, boolean superDone)
        throws IOException, ClassNotFoundException
    {
        return super.readVersion(instance, objectinput, readSerialVersionUID, passThrough, superDone);
    }

    boolean readOldVersion(ObjectInput objectinput, long readSerialVersionUID, boolean passThrough, boolean superDone)
        throws IOException, ClassNotFoundException
    {
        // The message carries the version found in the stream and the local one.
        throw new InvalidClassException(CLASSNAME, (new StringBuilder()).append("Local class not compatible: stream classdesc externalizationVersionUID=").append(readSerialVersionUID).append(" local class externalizationVersionUID=").append(2454203546147727912L).toString());
    }
}
