/*
 * Persists one stream id as a federatable object that carries FederatableInfo. FvHelper finds an
 * instance with an equality query on STREAM_ID and takes the first match. newStreamIdentity
 * returns an initialized instance, and the persistent store methods save and restore the stream id
 * after the superclass's fields.
 */
package wt.fv;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;

import java.sql.SQLException;

import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.ufid.Federatable;
import wt.ufid.FederatableInfo;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The federated identity of one content stream: it gives the stream (by its stream id) a ufid, so
 * that replicated content is known at other sites.
 */
@GenAsPersistable(superClass = WTObject.class, interfaces = { Federatable.class }, properties = {
    @GeneratedProperty(name = "streamId", type = long.class) })
public class StreamIdentity extends WTObject implements Federatable {
    static final long serialVersionUID = 1;

    // Column key of the stream id. It is used both by the persistent store methods and by the
    // query in FvHelper, so renaming it affects both.
    public static final String STREAM_ID = "streamId";

    private long streamId;
    private FederatableInfo federatableInfo;

    public static StreamIdentity newStreamIdentity() throws WTException {
        StreamIdentity identity = new StreamIdentity();
        identity.initialize();
        return identity;
    }

    public long getStreamId() {
        return streamId;
    }

    public void setStreamId(long streamId) throws WTPropertyVetoException {
        this.streamId = streamId;
    }

    public FederatableInfo getFederatableInfo() {
        return federatableInfo;
    }

    public void setFederatableInfo(FederatableInfo federatableInfo) throws WTPropertyVetoException {
        this.federatableInfo = federatableInfo;
    }

    // Reports this class's own name as its conceptual class name.
    public String getConceptualClassname() {
        return StreamIdentity.class.getName();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setLong(STREAM_ID, streamId);
    }

    // Reads the stream id under the same key it was stored with, after the superclass's fields.
    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        streamId = input.getLong(STREAM_ID);
    }
}
