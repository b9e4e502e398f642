/*
 * Writes and reads the externalized form of a UsesOccurrenceUserIBAsTypeInfo object, which here is
 * only a version marker. writeExternal puts EXTERNALIZATION_VERSION_UID on the stream.
 * readExternal reads it back and hands it to readVersion. readVersion sends a matching UID to the
 * current-version reader and sends any other UID to readOldVersion, which rejects it. The two
 * datastore read and write methods carry no columns at this level.
 */
package wt.occurrence;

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

public abstract class _UsesOccurrenceUserIBAsTypeInfo
    implements ObjectMappable, Externalizable
{
    static final long serialVersionUID = 1L;
    static final String RESOURCE = "wt.occurrence.occurrenceResource";
    /**
     * The name of the concrete subclass, not of this abstract base, so toString,
     * getConceptualClassname and introspection all report UsesOccurrenceUserIBAsTypeInfo.
     */
    static final String CLASSNAME = (wt.occurrence.UsesOccurrenceUserIBAsTypeInfo.class).getName();

    /**
     * Written first in every stream; on reading, this value is compared with the stored one to
     * choose the matching reader.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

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
        // No field data follows the marker, so each object from this class takes exactly one long
        // in the stream.
        output.writeLong(EXTERNALIZATION_VERSION_UID);

        return;
    }

    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        long inputUID = input.readLong();
        // The cast needs the runtime object to be a UsesOccurrenceUserIBAsTypeInfo, otherwise it
        // throws ClassCastException; both pass-through flags start false.
        readVersion((UsesOccurrenceUserIBAsTypeInfo)this, input, inputUID, false, false);

        return;
    }

    public void writeExternal(PersistentStoreIfc store)
        throws SQLException, DatastoreException
    {
    }

    public void readExternal(PersistentRetrieveIfc retrieve)
        throws SQLException, DatastoreException
    {
    }

    /**
     * The current layout has nothing after the marker, so this returns true without reading from
     * input.
     */
    boolean readVersion957977401221134810L(ObjectInput input, long _inputUID, boolean _passThru)
        throws IOException, ClassNotFoundException
    {
        return true;
    }

    protected boolean readVersion(UsesOccurrenceUserIBAsTypeInfo useIBofTypeInfo, ObjectInput input, long inputUID, boolean passThru, boolean _passThru)
        throws IOException, ClassNotFoundException
    {
        if(inputUID == EXTERNALIZATION_VERSION_UID)
            return readVersion957977401221134810L(input, inputUID, _passThru);

        boolean retVal = readOldVersion(input, inputUID, passThru, _passThru);
        // Reached only if readOldVersion returns normally, which the version in this class never
        // does; when it does return and the source is a PDSObjectInput, a rewrite of the stored
        // blob in the current layout is requested.
        if(input instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();

        return retVal;
    }

    boolean readOldVersion(ObjectInput input, long inputUID, boolean useIBofTypeInfo, boolean passThru)
        throws IOException, ClassNotFoundException
    {
        // Any unknown UID fails here, and the message names both values, e.g. stream 42 against
        // the local 957977401221134810.
        throw new InvalidClassException(CLASSNAME, (new StringBuilder("Local class not compatible: stream classdesc externalizationVersionUID=")).append(inputUID).append(" local class externalizationVersionUID=").append(EXTERNALIZATION_VERSION_UID).toString());
    }
}
