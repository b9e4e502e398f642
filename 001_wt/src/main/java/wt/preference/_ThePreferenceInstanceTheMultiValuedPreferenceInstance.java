/*
 * Base for a foreign-key link whose role A is a PreferenceInstance and whose role B is a
 * MultiValuedPreferenceInstance. The typed accessors cast the parent's role objects or pass new
 * ones to its setters, and the class adds no fields. Stream writing puts a version long before the
 * parent's state. Stream reading takes that long first and lets readVersion decide whether the
 * rest can be read. The datastore methods only delegate to the parent, so rows have just the
 * parent's columns.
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

public abstract class _ThePreferenceInstanceTheMultiValuedPreferenceInstance extends ForeignKeyLink
    implements Externalizable
{

    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.preference.preferenceResource";
    /**
     * Points at the concrete ThePreferenceInstanceTheMultiValuedPreferenceInstance class;
     * introspection, getType and the incompatibility message use it.
     */
    static final String CLASSNAME = wt.preference.ThePreferenceInstanceTheMultiValuedPreferenceInstance.class.getName();
    /**
     * Role names used for this link: role A holds the preference instance and role B holds the
     * multi-valued one.
     */
    public static final String PREFERENCE_INSTANCE_ROLE = "thePreferenceInstance";
    public static final String MULTI_VALUED_PREFERENCE_INSTANCE_ROLE = "theMultiValuedPreferenceInstance";
    /**
     * The same number is written out as a literal in writeExternal, readVersion and
     * readOldVersion, so all four must be kept equal.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

    public PreferenceInstance getPreferenceInstance()
    {
        // Casting role A to PreferenceInstance throws ClassCastException if the link holds some
        // other type there.
        return (PreferenceInstance)getRoleAObject();
    }

    public void setPreferenceInstance(PreferenceInstance preferenceinstance)
        throws WTPropertyVetoException
    {
        setRoleAObject(preferenceinstance);
    }

    public MultiValuedPreferenceInstance getMultiValuedPreferenceInstance()
    {
        // Role B is cast to MultiValuedPreferenceInstance.
        return (MultiValuedPreferenceInstance)getRoleBObject();
    }

    public void setMultiValuedPreferenceInstance(MultiValuedPreferenceInstance multivaluedpreferenceinstance)
        throws WTPropertyVetoException
    {
        setRoleBObject(multivaluedpreferenceinstance);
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
            // A failed lookup makes getType return text that WTStringUtilities.tail takes from
            // CLASSNAME on '.', rather than the display name.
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
        // The version long precedes the parent's state so that readExternal can check it first.
        objectoutput.writeLong(2454203546147727912L);
        super.writeExternal(objectoutput);
    }

    /**
     * Gives subclasses the parent's stream writer without the version prefix.
     */
    protected void super_writeExternal_ThePreferenceInstanceTheMultiValuedPreferenceInstance(ObjectOutput objectoutput)
        throws IOException
    {
        super.writeExternal(objectoutput);
    }

    public void readExternal(ObjectInput objectinput)
        throws IOException, ClassNotFoundException
    {
        long readSerialVersionUID = objectinput.readLong();
        // Passing false for both flags tells readVersion that the parent's state is still waiting
        // in the stream.
        readVersion((wt.preference.ThePreferenceInstanceTheMultiValuedPreferenceInstance)this, objectinput, readSerialVersionUID, false, false);
    }

    protected void super_readExternal_ThePreferenceInstanceTheMultiValuedPreferenceInstance(ObjectInput objectinput)
        throws IOException, ClassNotFoundException
    {
        super.readExternal(objectinput);
    }

    public void writeExternal(PersistentStoreIfc persistentstoreifc)
        throws SQLException, DatastoreException
    {
        // Nothing of this class's own goes to the datastore, so storing is purely the parent's.
        super.writeExternal(persistentstoreifc);
    }

    public void readExternal(PersistentRetrieveIfc persistentretrieveifc)
        throws SQLException, DatastoreException
    {
        super.readExternal(persistentretrieveifc);
    }

    /**
     * With the version already consumed, only the parent's state remains, and it is read unless
     * superDone is true; the method then returns true.
     */
    boolean readVersion2454203546147727912L(ObjectInput objectinput, long readSerialVersionUID, boolean superDone)
        throws IOException, ClassNotFoundException
    {
        if(!superDone)
            super.readExternal(objectinput);
        return true;
    }

    protected boolean readVersion(wt.preference.ThePreferenceInstanceTheMultiValuedPreferenceInstance thepreferenceinstancethemultivaluedpreferenceinstance, ObjectInput objectinput, long readSerialVersionUID, boolean passThrough, boolean superDone)
        throws IOException, ClassNotFoundException
    {
        boolean result = true;
        // A match reads the current layout and returns, which skips the rewrite request.
        if(readSerialVersionUID == 2454203546147727912L)
            return readVersion2454203546147727912L(objectinput, readSerialVersionUID, superDone);
        // For a different version the code falls to readOldVersion, which throws here; the
        // following lines matter only if it is overridden within the package.
        result = readOldVersion(objectinput, readSerialVersionUID, passThrough, superDone);
        // A PDSObjectInput that delivered another layout triggers a request to EvolvableHelper to
        // rewrite the stored blob.
        if(objectinput instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return result;
    }

    protected boolean super_readVersion_ThePreferenceInstanceTheMultiValuedPreferenceInstance(wt.preference._ThePreferenceInstanceTheMultiValuedPreferenceInstance instance, ObjectInput objectinput, long readSerialVersionUID, boolean passThrough, boolean superDone)
        throws IOException, ClassNotFoundException
    {
        return super.readVersion(instance, objectinput, readSerialVersionUID, passThrough, superDone);
    }

    boolean readOldVersion(ObjectInput objectinput, long readSerialVersionUID, boolean passThrough, boolean superDone)
        throws IOException, ClassNotFoundException
    {
        // The message includes both the stream's version number and the local one.
        throw new InvalidClassException(CLASSNAME, (new StringBuilder()).append("Local class not compatible: stream classdesc externalizationVersionUID=").append(readSerialVersionUID).append(" local class externalizationVersionUID=").append(2454203546147727912L).toString());
    }
}
