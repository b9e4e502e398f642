/*
 * Base for a type-info object that has no persistent fields of its own: it writes only a version
 * marker to object streams and nothing to the database. On read, the marker must equal
 * EXTERNALIZATION_VERSION_UID; otherwise readOldVersion throws InvalidClassException. toString,
 * getConceptualClassname and introspection all report the concrete Project2TypeInfo class name.
 */
package wt.projmgmt.admin;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

public abstract class _Project2TypeInfo
     implements ObjectMappable, Externalizable
{
    static final long serialVersionUID = 1L;
    static final String RESOURCE = "wt.projmgmt.admin.adminResource";
    static final String CLASSNAME = Project2TypeInfo.class.getName();

    public String toString()
    {
        return getConceptualClassname();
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

    public void writeExternal(ObjectOutput output)
        throws IOException
    {
        // The marker is the only data written, since the class has no other state to save.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        long version = input.readLong();
        // Reads the marker and checks it through readVersion, which needs this object to be a
        // Project2TypeInfo.
        readVersion((Project2TypeInfo)this, input, version, false, false);
    }

    /**
     * Left empty because there are no columns to store; the matching read below is empty as well.
     */
    public void writeExternal(PersistentStoreIfc dbOutput)
        throws SQLException, DatastoreException
    {
    }

    public void readExternal(PersistentRetrieveIfc dbInput)
        throws SQLException, DatastoreException
    {
    }

    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

    boolean readVersion957977401221134810L(ObjectInput input, long version, boolean db)
        throws IOException, ClassNotFoundException
    {
        // Nothing follows the marker in the stream, so a matching version is complete at once.
        return true;
    }

    protected boolean readVersion(Project2TypeInfo obj, ObjectInput input, long version, boolean db, boolean pdf)
        throws IOException, ClassNotFoundException
    {
        // Only the current marker is accepted here; every other value is handed to readOldVersion.
        if(version == EXTERNALIZATION_VERSION_UID)
            return readVersion957977401221134810L(input, version, pdf);
        boolean complete = readOldVersion(input, version, db, pdf);
        if(input instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return complete;
    }

    boolean readOldVersion(ObjectInput input, long version, boolean db, boolean pdf)
        throws IOException, ClassNotFoundException
    {
        // Reports both the stream's marker and the local one in the exception message.
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
}
