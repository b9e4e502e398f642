/*
 * Serves as the abstract base of the foreign-key link between a SupersedeLink in the member role A
 * and its SupersedeGroup in the group role B. Typed getters and setters cast and store those role
 * objects through the ForeignKeyLink role methods. Stream externalization puts
 * EXTERNALIZATION_VERSION_UID in front of the superclass data, and reading checks that long before
 * anything else. A stream carrying any other version is rejected with InvalidClassException. The
 * persistent-store forms add no columns of their own and delegate straight to the superclass.
 */
package wt.supersede;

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

public abstract class _MemberGroup extends ForeignKeyLink implements Externalizable
{
    static final long serialVersionUID = 1L;
    static final String RESOURCE = "wt.supersede.supersedeResource";
    static final String CLASSNAME = MemberGroup.class.getName();
    
    public static final String MEMBER_ROLE = "member";
    public static final String GROUP_ROLE = "group";
    
    public SupersedeLink getMember()
    {
        // The cast assumes role A holds a SupersedeLink; any other type there throws
        // ClassCastException.
        return (SupersedeLink)getRoleAObject();
    }

    public void setMember(SupersedeLink member) throws WTPropertyVetoException
    {
        setRoleAObject(member);
    }
    
    public SupersedeGroup getGroup()
    {
        return (SupersedeGroup)getRoleBObject();
    }

    public void setGroup(SupersedeGroup group) throws WTPropertyVetoException
    {
        setRoleBObject(group);
    }

    public String getConceptualClassname()
    {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException
    {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * Prefers the introspected display name. If introspection fails, it falls back to
     * WTStringUtilities.tail of the conceptual class name, using '.' as the separator.
     */
    public String getType()
    {
        try
        {
            return getClassInfo().getDisplayName();
        }
        catch(WTIntrospectionException e)
        {
            return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }

    public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

    /**
     * The version long has to be written before the superclass data, because readExternal reads it
     * first to choose a reader.
     */
    public void writeExternal(ObjectOutput output) throws IOException
    {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
    }
    /**
     * Lets a subclass write the ForeignKeyLink data without the version prefix that this class's
     * writeExternal adds.
     */
    protected void super_writeExternal_MemberGroup(ObjectOutput output) throws IOException
    {
        super.writeExternal(output);
    }
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
    {
        long serialVersionID = input.readLong();
        // oldBL and thin are both false here, so the matching version reader also reads the
        // superclass data.
        readVersion((MemberGroup)this, input, serialVersionID, false, false);
    }
    protected void super_readExternal_MemberGroup(ObjectInput input) throws IOException, ClassNotFoundException
    {
        super.readExternal(input);
    }
    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
    {
        super.writeExternal(output);
    }
    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
    {
        super.readExternal(input);
    }
    /**
     * When thin is true the superclass data is skipped; either way the method returns true.
     */
    boolean readVersion2454203546147727912L(ObjectInput input, long serialVersionID, boolean thin) throws IOException, ClassNotFoundException
    {
        if(!thin)
        {
            super.readExternal(input);
        }
        return true;
    }
    protected boolean readVersion(MemberGroup thisObject, ObjectInput input, long serialVersionID, boolean oldBL, boolean thin) throws IOException, ClassNotFoundException
    {
        if(serialVersionID == EXTERNALIZATION_VERSION_UID)
        {
            return readVersion2454203546147727912L(input, serialVersionID, thin);
        }
        // older stream versions are not supported
        boolean rewriteFlag = readOldVersion(input, serialVersionID, oldBL, thin);
        // When the input comes from the persistence layer, reading an older version requests a
        // rewrite of the stored blob.
        if(input instanceof PDSObjectInput)
        {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return rewriteFlag;
    }
    /**
     * Lets a subclass reach the ForeignKeyLink version dispatch, bypassing this class's check.
     */
    protected boolean super_readVersion_MemberGroup(_MemberGroup thisObject, ObjectInput input, long serialVersionID, boolean oldBL, boolean thin) throws IOException, ClassNotFoundException
    {
        return super.readVersion(thisObject, input, serialVersionID, oldBL, thin);
    }
    boolean readOldVersion(ObjectInput input, long serialVersionID, boolean oldBL, boolean thin) throws IOException, ClassNotFoundException
    {
        // For example, a stream stamped 42 gives a message naming 42 against the local
        // 2454203546147727912.
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + serialVersionID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

}
