/*
 * Binary link that joins a Repository in role A to a Federatable in role B. Its typed getters and
 * setters cast to, or pass straight through, the untyped role accessors of ObjectToObjectLink.
 * When the link is externalized, a fixed version number is written ahead of the superclass state.
 * On reading, that number is checked before the superclass reads the rest, so a stream that
 * carries a different number is rejected.
 */
package wt.ufid;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;

import wt.fc.ObjectToObjectLink;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Links a federatable object (role B, "localObject") to the repository that owns it (role A,
 * "owningRepository"). An object with no such link is owned locally.
 */
@GenAsBinaryLink(superClass = ObjectToObjectLink.class,
        roleA = @GeneratedRole(name = "owningRepository", type = Repository.class),
        roleB = @GeneratedRole(name = "localObject", type = Federatable.class))
public class OwningRepositoryLocalObject extends ObjectToObjectLink implements Externalizable
{
    static final long serialVersionUID = 1;
    private static final String CLASSNAME = OwningRepositoryLocalObject.class.getName();

    public static final String OWNING_REPOSITORY_ROLE = "owningRepository";
    public static final String LOCAL_OBJECT_ROLE = "localObject";

    /**
     * writeExternal and readExternal must both use this value; changing it makes streams written
     * earlier fail with InvalidClassException.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 2538346186404157511L;

    public static OwningRepositoryLocalObject newOwningRepositoryLocalObject(Repository owningRepository, Federatable localObject)
        throws WTException
    {
        OwningRepositoryLocalObject instance = new OwningRepositoryLocalObject();
        // initialize receives both role objects, and any failure it raises propagates as
        // WTException.
        instance.initialize(owningRepository, localObject);
        return instance;
    }

    public Repository getOwningRepository()
    {
        // The cast relies on role A holding a Repository; any other object in that role causes a
        // ClassCastException here.
        return (Repository) getRoleAObject();
    }

    public void setOwningRepository(Repository owningRepository) throws WTPropertyVetoException
    {
        setRoleAObject(owningRepository);
    }

    public Federatable getLocalObject()
    {
        return (Federatable) getRoleBObject();
    }

    public void setLocalObject(Federatable localObject) throws WTPropertyVetoException
    {
        setRoleBObject(localObject);
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException
    {
        // The UID comes first, because readExternal reads it first.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
    {
        // Read first, matching the order used by writeExternal. On a mismatch the exception names
        // both numbers and is thrown before any superclass state is read.
        long versionUID = input.readLong();
        if (versionUID != EXTERNALIZATION_VERSION_UID)
        {
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
                + versionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        super.readExternal(input);
    }
}
