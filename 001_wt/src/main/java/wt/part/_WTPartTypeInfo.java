/*
 * Stores only a version marker and has no attributes. writeExternal puts
 * EXTERNALIZATION_VERSION_UID on the stream, and readExternal passes the long it reads to
 * readVersion. readVersion succeeds for that one value and otherwise throws InvalidClassException
 * from readOldVersion. The PersistentStoreIfc methods are empty.
 */
package wt.part;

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

public abstract class _WTPartTypeInfo implements ObjectMappable, Externalizable
{
    static final long serialVersionUID = 1L;
    static final String RESOURCE = "wt.part.partResource";
    /**
     * Resolves to WTPartTypeInfo, so introspection and error messages use the concrete subclass
     * name.
     */
    static final String CLASSNAME = WTPartTypeInfo.class.getName();

    /**
     * Every instance renders as the same class name; no instance state affects the result.
     */
    public String toString()
    {
        return getConceptualClassname();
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
     * Has the same value as the other type-info classes in this package, but each class checks it
     * only against its own stream data.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

    public void writeExternal(ObjectOutput output) throws IOException
    {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
    {
        long version = input.readLong();
        // Reads with both flags false, as a top-level object with no superclass state to skip.
        readVersion((WTPartTypeInfo)this, input, version, false, false);
    }

    /**
     * There are no persistent columns, so store and retrieve are both no-ops.
     */
    public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException
    {
    }

    public void readExternal(PersistentRetrieveIfc store) throws SQLException, DatastoreException
    {
    }

    /**
     * The version long is the only stream content, so there is nothing further to read.
     */
    boolean readVersion957977401221134810L(ObjectInput input, long version, boolean superDone) throws IOException, ClassNotFoundException
    {
        return true;
    }

    protected boolean readVersion(WTPartTypeInfo info, ObjectInput input, long version, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException
    {
        if(version == 957977401221134810L)
            return readVersion957977401221134810L(input, version, superDone);
        // Because readOldVersion throws here, an unknown version never reaches the rewrite
        // request.
        boolean result = readOldVersion(input, version, passThrough, superDone);
        if(input instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return result;
    }

    boolean readOldVersion(ObjectInput input, long version, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException
    {
        // Throws with both versions in the message, stopping the read of this object.
        throw new InvalidClassException(CLASSNAME,(new StringBuilder("Local class not compatible: stream classdesc ")).append("externalizationVersionUID=").append(version).append(" local class ").append("externalizationVersionUID=").append(957977401221134810L).toString());
    }

}
