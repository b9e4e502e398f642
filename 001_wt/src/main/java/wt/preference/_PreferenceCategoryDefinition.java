/*
 * Base for a link object that joins a PreferenceDefinition in role A to a PreferenceCategory in
 * role B and carries one extra attribute, a PreferenceCategoryRoleType. The parent
 * ObjectToObjectLink holds the role objects, and this class adds typed accessors over them plus
 * the role-type field. The field is saved in two forms. On a Java stream, writeExternal writes a
 * version long, then the parent state, then the role type as a string, and readExternal reads them
 * back in that order through readVersion. In a datastore row it is a string column named
 * categoryRoleType.
 */
package wt.preference;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectToObjectLink;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public abstract class _PreferenceCategoryDefinition extends ObjectToObjectLink
    implements Externalizable
{

    /**
     * Fixed at 1; changes to the field layout are tracked by EXTERNALIZATION_VERSION_UID instead,
     * which writeExternal puts at the head of every stream.
     */
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.preference.preferenceResource";
    /**
     * Names the concrete subclass, so introspection, getType and the incompatibility message all
     * refer to PreferenceCategoryDefinition rather than this abstract base.
     */
    static final String CLASSNAME = wt.preference.PreferenceCategoryDefinition.class.getName();
    public static final String CATEGORY_ROLE_TYPE = "categoryRoleType";
    /**
     * Package-private. setCategoryRoleType never lets it become null, but both read paths assign
     * it directly and can leave it null.
     */
    PreferenceCategoryRoleType categoryRoleType;
    public static final String DEFINITION_ROLE = "definition";
    public static final String CATEGORY_ROLE = "category";
    /**
     * Must match the literal written by writeExternal and tested in readVersion; if one changes
     * without the others, streams this class writes can no longer be read back.
     */
    public static final long EXTERNALIZATION_VERSION_UID = -6646800918441490079L;

    public PreferenceCategoryRoleType getCategoryRoleType()
    {
        return categoryRoleType;
    }

    public void setCategoryRoleType(PreferenceCategoryRoleType categoryRoleType)
        throws WTPropertyVetoException
    {
        // Validation runs before the assignment, so a vetoed value leaves the previous role type
        // in place.
        categoryRoleTypeValidate(categoryRoleType);
        this.categoryRoleType = categoryRoleType;
    }

    /**
     * Any non-null value passes. A null raises a veto built from key 22 of wt.fc.fcResource, with
     * the property's display name and a change event holding the old and proposed values.
     */
    void categoryRoleTypeValidate(PreferenceCategoryRoleType preferencecategoryroletype)
        throws WTPropertyVetoException
    {
        if(preferencecategoryroletype == null)
            throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] {
                new PropertyDisplayName(CLASSNAME, "categoryRoleType")
            }, new PropertyChangeEvent(this, "categoryRoleType", categoryRoleType, preferencecategoryroletype));
        else
            return;
    }

    public PreferenceDefinition getDefinition()
    {
        // The definition is stored as role A of the link; if role A holds any other type, this
        // cast throws ClassCastException.
        return (PreferenceDefinition)getRoleAObject();
    }

    public void setDefinition(PreferenceDefinition preferencedefinition)
        throws WTPropertyVetoException
    {
        setRoleAObject(preferencedefinition);
    }

    public PreferenceCategory getCategory()
    {
        // The category is role B of the link.
        return (PreferenceCategory)getRoleBObject();
    }

    public void setCategory(PreferenceCategory preferencecategory)
        throws WTPropertyVetoException
    {
        setRoleBObject(preferencecategory);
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
            // If introspection fails, the label falls back to text taken from CLASSNAME by
            // WTStringUtilities.tail on '.', instead of the display name.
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
        // The version goes first so that readExternal can pick a reader before it consumes
        // anything else.
        objectoutput.writeLong(-6646800918441490079L);
        super.writeExternal(objectoutput);
        // Written as its string value or as null, and turned back into an enum value by
        // readVersion_6646800918441490079L.
        objectoutput.writeObject(categoryRoleType == null ? null : categoryRoleType.getStringValue());
    }

    /**
     * Lets subclasses run the parent's stream writing alone, without this class's version long and
     * role-type string.
     */
    protected void super_writeExternal_PreferenceCategoryDefinition(ObjectOutput objectoutput)
        throws IOException
    {
        super.writeExternal(objectoutput);
    }

    public void readExternal(ObjectInput objectinput)
        throws IOException, ClassNotFoundException
    {
        long readSerialVersionUID = objectinput.readLong();
        // Both flags start false, meaning the parent state has not been read yet and must be read
        // by the chosen reader.
        readVersion((wt.preference.PreferenceCategoryDefinition)this, objectinput, readSerialVersionUID, false, false);
    }

    protected void super_readExternal_PreferenceCategoryDefinition(ObjectInput objectinput)
        throws IOException, ClassNotFoundException
    {
        super.readExternal(objectinput);
    }

    public void writeExternal(PersistentStoreIfc persistentstoreifc)
        throws SQLException, DatastoreException
    {
        super.writeExternal(persistentstoreifc);
        // The datastore column holds toString() of the value, while the stream form uses
        // getStringValue().
        persistentstoreifc.setString("categoryRoleType", categoryRoleType == null ? null : categoryRoleType.toString());
    }

    public void readExternal(PersistentRetrieveIfc persistentretrieveifc)
        throws SQLException, DatastoreException
    {
        super.readExternal(persistentretrieveifc);
        String value = persistentretrieveifc.getString("categoryRoleType");
        // A null column leaves the field as it was, which is null on a freshly constructed object.
        if(value != null)
        {
            // The class-constrained enum lookup is tried first, and the PreferenceCategoryRoleType
            // lookup is used only if it yields null. That fallback is declared to throw
            // WTInvalidParameterException.
            categoryRoleType = (PreferenceCategoryRoleType)ClassInfo.getConstrainedEnum(getClass(), "categoryRoleType", value);
            if(categoryRoleType == null)
                categoryRoleType = PreferenceCategoryRoleType.toPreferenceCategoryRoleType(value);
        }
    }

    /**
     * Reads the current stream layout: the parent state unless superDone says it is already read,
     * then the role-type string. It returns true whenever it completes.
     */
    boolean readVersion_6646800918441490079L(ObjectInput objectinput, long readSerialVersionUID, boolean superDone)
        throws IOException, ClassNotFoundException
    {
        if(!superDone)
            super.readExternal(objectinput);
        String value = (String)objectinput.readObject();
        try
        {
            categoryRoleType = (PreferenceCategoryRoleType)EnumeratedTypeUtil.toEnumeratedType(value);
        }
        catch(WTInvalidParameterException e)
        {
            // The general enumerated-type lookup failed, so the string is matched against the
            // PreferenceCategoryRoleType set instead.
            categoryRoleType = PreferenceCategoryRoleType.toPreferenceCategoryRoleType(value);
        }
        return true;
    }

    protected boolean readVersion(wt.preference.PreferenceCategoryDefinition preferencecategorydefinition, ObjectInput objectinput, long readSerialVersionUID, boolean passThrough, boolean superDone)
        throws IOException, ClassNotFoundException
    {
        boolean result = true;
        // An exact version match goes to the current reader and returns at once, with no rewrite
        // request.
        if(readSerialVersionUID == -6646800918441490079L)
            return readVersion_6646800918441490079L(objectinput, readSerialVersionUID, superDone);
        // readOldVersion as written here always throws, so the lines after this call run only if
        // it is overridden within the package.
        result = readOldVersion(objectinput, readSerialVersionUID, passThrough, superDone);
        // Objects read from a PDSObjectInput in another layout ask EvolvableHelper to rewrite the
        // stored blob.
        if(objectinput instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return result;
    }

    protected boolean super_readVersion_PreferenceCategoryDefinition(wt.preference._PreferenceCategoryDefinition definition, ObjectInput objectinput, long readSerialVersionUID, boolean passThrough, boolean superDone)
        throws IOException, ClassNotFoundException
    {
        return super.readVersion(definition, objectinput, readSerialVersionUID, passThrough, superDone);
    }

    boolean readOldVersion(ObjectInput objectinput, long readSerialVersionUID, boolean passThrough, boolean superDone)
        throws IOException, ClassNotFoundException
    {
        // The message names both the stream's version and the local one so that a mismatch can be
        // diagnosed.
        throw new InvalidClassException(CLASSNAME, (new StringBuilder()).append("Local class not compatible: stream classdesc externalizationVersionUID=").append(readSerialVersionUID).append(" local class externalizationVersionUID=").append(-6646800918441490079L).toString());
    }
}
