package wt.pds;

import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import wt.fc.LobLocator;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectMappable;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.fc.ResultProcessor;
import wt.fc.batch.BatchSpec;
import wt.introspection.ClassInfo;
import wt.introspection.ColumnDescriptor;
import wt.pom.PersistenceException;
import wt.pom.WTConnection;
import wt.query.QuerySpec;
import wt.util.WTException;

/**
 * The interface defining Persistent Data Services (PDS) methods.
**/
public interface PDSIfc {

    /**
     * Returns the factory for creating Java objects representing LOB
     * locators for the persistent layer.
    **/
    LobHandler getLobHandler(String tableName, boolean defaultToInLine)
            throws PersistenceException;

    /**
     * Inserts persistable obj into the persistent store.
    **/
    void insert(WTConnection conn, Object obj, boolean remote)
            throws PersistenceException;

    /**
     * Removes persistable obj from the persistent store.
    **/
    void remove(WTConnection conn, Persistable obj)
            throws PersistenceException;

    /**
     * Update persistable obj in the persistent store.
    **/
    void update(WTConnection conn, Object obj, boolean remote)
            throws PersistenceException;

    /**
     * This role-based update returns a Persistable, unlike the void update overloads above.
     * mappableThing is passed in alongside the role name.
     */
    Persistable update(WTConnection conn, Persistable obj, String role, ObjectMappable mappableThing)
            throws PersistenceException;

    /**
     * Expands across roleName, with the other side chosen by a mapping Class. Access checks go
     * through acp, and the rows come back as a QueryResult.
     */
    public QueryResult expand(WTConnection conn, Persistable persistable,
            String roleName, Class expandMapping, boolean isSourceLocal,
            AccessControllerProcessor acp) throws PersistenceException;

    /**
     * Same as the overload above, but a full QuerySpec chooses the other side instead of a mapping
     * Class.
     */
    public QueryResult expand(WTConnection conn, Persistable persistable,
            String roleName, QuerySpec querySpec, boolean isSourceLocal,
            AccessControllerProcessor acp) throws PersistenceException;

    /**
     * Rows are handed to resultProcessor instead of being returned. Access checks go through acp.
     */
    public void query(WTConnection conn, StatementSpec statementSpec, AccessControllerProcessor acp, ResultProcessor resultProcessor) 
                throws PersistenceException;

    /**
     * Locks persistable obj.
    **/
    Persistable lock(WTConnection conn, Persistable obj, boolean remote)
            throws PersistenceException,ObjectNoLongerExistsException;

    /**
     * returns the current value of a sequence on this connection.
    **/
    String getCurrentSequence(WTConnection conn, String sequenceName)
            throws PersistenceException;

    /**
     * returns the next value of a sequence.
    **/
    String getNextSequence(WTConnection conn, String sequenceName)
            throws PersistenceException;

    /**
     * returns the current value of a sequence on a new connection. Executed
     * outside the transaction associated with wtConnection.
    **/
    String getCurrentSequence(WTConnection wtConnection, String sequenceName,
            boolean remote)
            throws PersistenceException;

    /**
     * returns the next value of a sequence. Executed outside the transaction
     * associated with wtConnection.
    **/
    String getNextSequence(WTConnection wtConnection, String sequenceName,
            boolean remote)
            throws PersistenceException;

    /**
     * Sets the value of a previously uninitialized lob.
    **/
    void setLob(WTConnection conn, LobLocator lobPtr, InputStream inStream,
            long len, boolean remote)
            throws PersistenceException;

    /**
     * Sets the value of a previously uninitialized lob.
    **/
    long setLob(WTConnection conn, LobLocator lobPtr, InputStream inStream,
            boolean isTrace)
            throws PersistenceException;

    /**
     * Sets the value of a previously uninitialized lob.
    **/
    void setObjectAsLob(WTConnection conn, LobLocator lobPtr, Object obj)
            throws PersistenceException;

    /**
     * returns the data from the lob described by the lob pointer.
    **/
    InputStream getLob(WTConnection conn, LobLocator lobPtr)
            throws PersistenceException;

    /**
     * return either a LobLocator or a Persistable
    **/
    Object getLob(ResultSet rs, int columnIndex)
            throws SQLException;

    /**
     * Analyzes as able an exception and convert into a PersistenceException
    **/
    PersistenceException handleException(WTConnection conn, Exception se);

    /**
     * returns the desired default transaction isolation state.
    **/
    int getDefaultTransactionIsolation();

    /**
     * returns the data from the lob described by the lob pointer
     * into a byte array.
    **/
    byte[] getLobAsByteArray(WTConnection conn, Object lobObject)
            throws PersistenceException;

    /**
     * returns the data from the lob described by the lob pointer
     * into a serializable object.
    **/
    Object getLobAsObject(WTConnection conn, Object lobObject)
            throws PersistenceException;

    /**
     * Returns the underlying DataSource.
    **/
    DataSource getDataSource();

    /**
     * populate a wtPageResults table.
    **/
    public int insertPageResults(WTConnection conn, int rangeStart,int rangeEnd,long pageId,List innerClause,int queryLimit)
                throws PersistenceException;

    /**
     * Runs a callable clause with positional parameters. The return parameter is passed
     * separately, and the result comes back as a plain Object.
     */
    Object executeCall(WTConnection conn, String callClause, StatementParameter[] parameters, StatementParameter returnParameter)
            throws PersistenceException;

    /**
     * Unlike most methods here, this one declares WTException rather than PersistenceException.
     */
    void initializeConnection(WTConnection conn) throws WTException;


    /**
     * Determine whether the attribute is a lob.
    **/
    boolean isLob(ColumnDescriptor cd);

    /**
     * Determine whether the attribute is a lob locator.
    **/
    boolean isLobLocator(ColumnDescriptor cd);

    /**
     * Locks the given object.
    **/
     public abstract void lock(WTConnection conn, Object obj, boolean lockObject)
                throws PersistenceException;
    /**
     * Determines whether the class contains a sequence column.
    **/
     public abstract boolean containSequenceColumn(ClassInfo classInfo) throws PersistenceException;


    /**
     * forLobs and refreshState are independent flags. The overload below refreshes by
     * ObjectIdentifier instead and declares WTException.
     */
    Persistable refresh(WTConnection conn, Persistable persistable, boolean refreshState, AccessControllerProcessor acp, boolean forLobs)
                throws PersistenceException;
    /**
     * Refresh a persistable object based on object identifier
    **/
    Persistable refresh(WTConnection conn, ObjectIdentifier objectIdentifier, AccessControllerProcessor acp, boolean refreshState)
            throws WTException;
    /**
     * Executes a batch
    **/
    int execute(WTConnection conn, BatchSpec batchSpec)
            throws WTException;

    /**
     * Release any data service resources acquired from the WTConnection during the closeConnection workflow.
    **/
    void closeConnection(WTConnection conn) throws WTException;
    /**
     * Deletes the object passed as parameter from the database.
    **/
    int delete(WTConnection conn, Object obj) throws PersistenceException;

    /**
     * Return the database session ID.
    **/
    Object getSessionId(WTConnection conn) throws PersistenceException;

}
