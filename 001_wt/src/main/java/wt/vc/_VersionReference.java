/*
 * Holds a reference to a version: a VersionForeignKey used as the query key, plus an in-memory
 * Iterated object. Plain Java streams carry a version UID, the key and the object. PDS-backed
 * streams and the datastore store/retrieve interfaces carry only the key, so a reference restored
 * through them leaves the object field as it was. readExternal reads the UID and lets readVersion
 * choose the matching reader or reject the stream.
 */
package wt.vc;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.Persistable;
import wt.fc.QueryKey;
import wt.fc.WTReference;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTRuntimeException;

public abstract class _VersionReference
    implements WTReference, Externalizable
{
    public QueryKey getKey()
    {
        return key;
    }

    /**
     * Accepts any QueryKey by signature but casts it to VersionForeignKey, so another key type
     * throws ClassCastException. Null passes through the cast.
     */
    public void setKey(QueryKey key)
    {
        this.key = (VersionForeignKey)key;
    }

    /**
     * Returns the cached field without fetching anything, so it may be null after a datastore or
     * PDS read.
     */
    public Persistable getObject()
        throws WTRuntimeException
    {
        return object;
    }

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

    public void writeExternal(ObjectOutput out)
        throws IOException
    {
        out.writeLong(7263052232937541122L);
        out.writeObject(key);
        // Writer and reader must agree on this condition. The object is skipped for
        // PDSObjectOutput exactly as readVersion7263052232937541122L skips it for PDSObjectInput;
        // otherwise the reader would consume the wrong number of objects.
        if(!(out instanceof PDSObjectOutput))
            out.writeObject(object);
    }

    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        long classVersionUID = in.readLong();
        readVersion((VersionReference)this, in, classVersionUID, false, false);
    }

    public void writeExternal(PersistentStoreIfc store)
        throws SQLException, DatastoreException
    {
        // Only the key is stored; the referenced object is never written to the datastore.
        store.writeObject("key", key, VersionForeignKey.class, true);
    }

    public void readExternal(PersistentRetrieveIfc retrieve)
        throws SQLException, DatastoreException
    {
        key = (VersionForeignKey)retrieve.readObject("key", key, VersionForeignKey.class, true);
    }

    boolean readVersion7263052232937541122L(ObjectInput in, long classVersionUID, boolean skipSuper)
        throws IOException, ClassNotFoundException
    {
        key = (VersionForeignKey)in.readObject();
        // The cast to Iterated means a stream holding a different type in this slot fails with
        // ClassCastException.
        if(!(in instanceof PDSObjectInput))
            object = (Iterated)in.readObject();
        return true;
    }

    protected boolean readVersion(VersionReference thisObject, ObjectInput in, long classVersionUID, boolean blob, boolean block)
        throws IOException, ClassNotFoundException
    {
label0:
        {
            if(classVersionUID != 7263052232937541122L)
                break label0;
            return readVersion7263052232937541122L(in, classVersionUID, block);
        }
        if(classVersionUID == 7263052232937541122L)
            return ((VersionReference)this).readVersion7263052232937541122L(in, classVersionUID, block);
        // Unknown UIDs go to readOldVersion, which here always throws InvalidClassException. The
        // PDS rewrite request is reached only if that call returns normally.
        boolean result = readOldVersion(in, classVersionUID, blob, block);
        if(in instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return result;
    }

    boolean readOldVersion(ObjectInput in, long classVersionUID, boolean blob, boolean block)
        throws IOException, ClassNotFoundException
    {
        throw new InvalidClassException(CLASSNAME, (new StringBuilder()).append("Local class not compatible: stream classdesc externalizationVersionUID=").append(classVersionUID).append(" local class externalizationVersionUID=").append(7263052232937541122L).toString());
    }

    static final long serialVersionUID = 1L;
    static final String RESOURCE = "wt.vc.vcResource";
    static final String CLASSNAME = VersionReference.class.getName();
    public static final String KEY = "key";
    /**
     * Package-private and assigned directly by each read path, bypassing setKey.
     */
    VersionForeignKey key;
    public static final String OBJECT = "object";
    Iterated object;
    public static final long EXTERNALIZATION_VERSION_UID = 7263052232937541122L;
}
