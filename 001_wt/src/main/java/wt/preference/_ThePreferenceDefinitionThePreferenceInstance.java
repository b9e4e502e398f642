/*
 * Base for a foreign-key link between a PreferenceDefinition in role A and a PreferenceInstance in
 * role B. Its accessors are typed wrappers over the parent's role-object getters and setters, and
 * it keeps no state of its own. On a Java stream it writes a version long ahead of the parent's
 * state. When reading, that long picks the reader, and any value other than the local one is
 * refused with InvalidClassException. Datastore storing and loading pass straight through to the
 * parent.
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

public abstract class _ThePreferenceDefinitionThePreferenceInstance extends ForeignKeyLink
    implements Externalizable
{

    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.preference.preferenceResource";
    /**
     * Refers to the concrete ThePreferenceDefinitionThePreferenceInstance class, which
     * getConceptualClassname, introspection and the error message all use.
     */
    static final String CLASSNAME = wt.preference.ThePreferenceDefinitionThePreferenceInstance.class.getName();
    /**
     * Role names as constants; role A holds the definition and role B the instance.
     */
    public static final String PREFERENCE_DEFINITION_ROLE = "thePreferenceDefinition";
    public static final String PREFERENCE_INSTANCE_ROLE = "thePreferenceInstance";
    /**
     * Has to agree with the literals in writeExternal, readVersion and readOldVersion, which
     * repeat the number rather than using this constant.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

    public PreferenceDefinition getPreferenceDefinition()
    {
        // Role A is cast to PreferenceDefinition, so a link whose role A holds another type fails
        // here with ClassCastException.
        return (PreferenceDefinition)getRoleAObject();
    }

    public void setPreferenceDefinition(PreferenceDefinition preferencedefinition)
        throws WTPropertyVetoException
    {
        setRoleAObject(preferencedefinition);
    }

    public PreferenceInstance getPreferenceInstance()
    {
        // Role B is cast to PreferenceInstance.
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
            // If introspection throws, the fallback label is the part of CLASSNAME that
            // WTStringUtilities.tail returns for '.'.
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
        // Writing the version first lets the reader choose a layout before it touches the parent's
        // data.
        objectoutput.writeLong(2454203546147727912L);
        super.writeExternal(objectoutput);
    }

    /**
     * Exposes the parent's stream writer on its own, without the version long, for subclasses.
     */
    protected void super_writeExternal_ThePreferenceDefinitionThePreferenceInstance(ObjectOutput objectoutput)
        throws IOException
    {
        super.writeExternal(objectoutput);
    }

    public void readExternal(ObjectInput objectinput)
        throws IOException, ClassNotFoundException
    {
        long readSerialVersionUID = objectinput.readLong();
        // Both flags are false because nothing past the version has been read yet.
        readVersion((wt.preference.ThePreferenceDefinitionThePreferenceInstance)this, objectinput, readSerialVersionUID, false, false);
    }

    protected void super_readExternal_ThePreferenceDefinitionThePreferenceInstance(ObjectInput objectinput)
        throws IOException, ClassNotFoundException
    {
        super.readExternal(objectinput);
    }

    public void writeExternal(PersistentStoreIfc persistentstoreifc)
        throws SQLException, DatastoreException
    {
        // No extra columns are stored, so the parent's row handling is all that runs.
        super.writeExternal(persistentstoreifc);
    }

    public void readExternal(PersistentRetrieveIfc persistentretrieveifc)
        throws SQLException, DatastoreException
    {
        super.readExternal(persistentretrieveifc);
    }

    /**
     * Reads the parent's state unless superDone is true, since the current layout holds nothing
     * else; it returns true.
     */
    boolean readVersion2454203546147727912L(ObjectInput objectinput, long readSerialVersionUID, boolean superDone)
        throws IOException, ClassNotFoundException
    {
        if(!superDone)
            super.readExternal(objectinput);
        return true;
    }

    protected boolean readVersion(wt.preference.ThePreferenceDefinitionThePreferenceInstance thepreferencedefinitionthepreferenceinstance, ObjectInput objectinput, long readSerialVersionUID, boolean passThrough, boolean superDone)
        throws IOException, ClassNotFoundException
    {
        boolean result = true;
        // The exact-match path returns before the rewrite check, so current-layout reads never
        // request a rewrite.
        if(readSerialVersionUID == 2454203546147727912L)
            return readVersion2454203546147727912L(objectinput, readSerialVersionUID, superDone);
        // Any other version goes to readOldVersion, which throws in this class; a package-level
        // override is needed for anything below it to run.
        result = readOldVersion(objectinput, readSerialVersionUID, passThrough, superDone);
        // When the stream came from a PDSObjectInput, EvolvableHelper is asked to rewrite the
        // stored blob.
        if(objectinput instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return result;
    }

    protected boolean super_readVersion_ThePreferenceDefinitionThePreferenceInstance(wt.preference._ThePreferenceDefinitionThePreferenceInstance instance, ObjectInput objectinput, long readSerialVersionUID, boolean passThrough, boolean superDone)
        throws IOException, ClassNotFoundException
    {
        return super.readVersion(instance, objectinput, readSerialVersionUID, passThrough, superDone);
    }

    boolean readOldVersion(ObjectInput objectinput, long readSerialVersionUID, boolean passThrough, boolean superDone)
        throws IOException, ClassNotFoundException
    {
        // Reports both the version read from the stream and the local one.
        throw new InvalidClassException(CLASSNAME, (new StringBuilder()).append("Local class not compatible: stream classdesc externalizationVersionUID=").append(readSerialVersionUID).append(" local class externalizationVersionUID=").append(2454203546147727912L).toString());
    }
}
