package wt.query;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.pds.StatementSpec;
import wt.util.WTPropertyVetoException;

/**
 * Fetches a page of the rows kept in a paging session. Made with a session id only, it stands
 * for the session until bound to the paging query kept for the session.
 */
public class PagingSessionSpec extends PageableQuerySpec {

    static final long serialVersionUID = 1;

    private long sessionId;
    /**
     * -1 means the total is not known.
     */
    private int totalSize = -1;
    /**
     * -1 means no group index has been set.
     */
    private int groupFromIndex = -1;
    private boolean allPersistable = true;

    /**
     * No paging query is set here, so bind returns false. Calls passed to the primary statement
     * fail until one is set.
     */
    public PagingSessionSpec(long sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * @param pagingStatement query that fetches the rows of the session
     * @param sessionId paging session id
     * @param totalSize number of rows in the session
     */
    public PagingSessionSpec(StatementSpec pagingStatement, long sessionId, int totalSize) throws WTPropertyVetoException {
        this.sessionId = sessionId;
        this.totalSize = totalSize;
        setPrimaryStatement(pagingStatement);
    }

    /** Needed for externalization. */
    public PagingSessionSpec() {
    }

    public long getSessionId() {
        return sessionId;
    }

    /** @return number of rows in the session, -1 if not known */
    public int getTotalSize() {
        return totalSize;
    }

    public int getGroupFromIndex() {
        return groupFromIndex;
    }

    public void setGroupFromIndex(int groupFromIndex) {
        this.groupFromIndex = groupFromIndex;
    }

    public boolean isAllPersistable() {
        return allPersistable;
    }

    public void setAllPersistable(boolean allPersistable) {
        this.allPersistable = allPersistable;
    }

    /**
     * Binds the session id into the paging query.
     *
     * @return false if there is no paging query to bind yet
     */
    public boolean bind() {
        StatementSpec statement = getPrimaryStatement();
        // A null primary statement also gives false, since instanceof is false for null.
        if (!(statement instanceof CompoundComponentStatementSpec)) {
            return false;
        }
        ((CompoundComponentStatementSpec) statement).bindPagingSessionId(sessionId);
        return true;
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        // The superclass data comes first, then these four fields. readExternal must read them in
        // this order.
        super.writeExternal(output);
        output.writeLong(sessionId);
        output.writeInt(totalSize);
        output.writeInt(groupFromIndex);
        output.writeBoolean(allPersistable);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // The superclass checks the version first. A mismatched stream throws before these fields
        // are read.
        super.readExternal(input);
        sessionId = input.readLong();
        totalSize = input.readInt();
        groupFromIndex = input.readInt();
        allPersistable = input.readBoolean();
    }

    @Override
    public String toString() {
        return super.toString() + " session=" + sessionId + " total=" + totalSize;
    }
}
