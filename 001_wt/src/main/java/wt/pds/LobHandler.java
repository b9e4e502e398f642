package wt.pds;

import java.io.InputStream;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import wt.fc.LobLocator;
import wt.pom.DatastoreException;
import wt.pom.WTConnection;
import wt.util.WTException;

/**
 * Writes and reads the large objects (LOBs) of a datastore: a LOB column is found by its locator
 * (table, column and primary key of the row).
 */
public interface LobHandler {

    /**
     * For a stream whose length is given up front. The overload without a length reports the
     * number of bytes it wrote.
     */
    void setLob(WTConnection connection, LobLocator locator, InputStream stream, long length) throws DatastoreException;

    /** @return the number of bytes written */
    long setLob(WTConnection connection, LobLocator locator, InputStream stream) throws DatastoreException;

    void setObjectAsLob(WTConnection connection, LobLocator locator, Object obj) throws DatastoreException;

    InputStream getLob(WTConnection connection, Object blob) throws DatastoreException;

    byte[] getLobAsByteArray(WTConnection connection, Object blob) throws DatastoreException;

    Object getLobAsObject(WTConnection connection, Object blob) throws DatastoreException;

    /**
     * These two work on a JDBC statement or result set directly and report SQLException, not
     * DatastoreException.
     */
    void setBlob(CallableStatement cs, int parameterIndex, Object blob) throws SQLException;

    Object getBlob(ResultSet rs, int columnIndex) throws SQLException;

    void cleanupBlob(WTConnection connection, Object blob) throws WTException;

    /** Binds the LOB parameter of a new row before its content is written. */
    void initBlob(WTConnection connection, PreparedStatement statement, int index) throws SQLException;
}
