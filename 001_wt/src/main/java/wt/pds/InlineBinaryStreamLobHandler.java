/*
 * Stores and reads binary values held directly in a table column, located by a LobLocator's table,
 * column and primary key. Writes go through setColumn as a single-row UPDATE binding the stream
 * and the id; reads go through getColumn as a SELECT of that column by id, returning either the
 * bytes or a stream over them. Streams of unknown length are buffered in memory up to a fixed cap
 * before writing, and objects are serialized through a pooled PDSEncoder before writing or after
 * reading. Each prepared statement is given back to the connection in a finally block.
 */
package wt.pds;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import wt.fc.LobLocator;
import wt.fc.ObjectIdentifier;
import wt.fc.profiling.DatastoreProfilingHelper;
import wt.log4j.LogR;
import wt.pom.DBProperties;
import wt.pom.DatastoreException;
import wt.pom.WTConnection;
import wt.util.TraceTimingHelper;
import wt.util.WTException;

public class InlineBinaryStreamLobHandler
    implements LobHandler
{

    private static final String RESOURCE = "wt.pds.pdsResource";
    private static final String CLASSNAME = wt.pds.InlineBinaryStreamLobHandler.class.getName();
    private static final Logger BLOB_LOGGER = LogR.getLogger("wt.pom.blob");
    private static final Logger SQL_LOGGER = LogR.getLogger("wt.pom.sql");
    private static final String SET = " SET  ";
    private static final String EQUAL_PLACEHOLDER = " = ?";
    /**
     * Cap on buffered stream length, 33554432 bytes (32 MiB); a stream of exactly this size is
     * still rejected.
     */
    private static final int MAX_BYTE_ARRAY_SIZE = 33554432;

    public InlineBinaryStreamLobHandler()
    {
    }

    public void setLob(WTConnection conn, LobLocator lobLocator, InputStream inputStream, long length)
        throws DatastoreException
    {
        if(BLOB_LOGGER.isTraceEnabled())
            BLOB_LOGGER.trace((new StringBuilder()).append("setLob(): connection=").append(conn).append(" lobLocator=").append(lobLocator).append(" length=").append(length).toString());
        setColumn(conn, lobLocator, inputStream, new Long(length));
    }

    public long setLob(WTConnection conn, LobLocator lobLocator, InputStream inputStream)
        throws DatastoreException
    {
        if(BLOB_LOGGER.isTraceEnabled())
            BLOB_LOGGER.trace((new StringBuilder()).append("setLob(): connection=").append(conn).append(" lobLocator=").append(lobLocator).toString());
        // The full cap is allocated up front whatever the stream's size. The stream is read in
        // chunks of at most 4096 bytes, with the last chunk shrunk to fit: at offset 33552000 only
        // 2432 bytes are requested.
        byte buffer[] = new byte[MAX_BYTE_ARRAY_SIZE];
        int totalActual = 0;
        do
        {
            // Stops once the buffer is full, even if the stream still has data; the check after
            // the loop then reports the overflow.
            if(totalActual >= MAX_BYTE_ARRAY_SIZE)
                break;
            int maxRead = 4096;
            if(totalActual + maxRead > MAX_BYTE_ARRAY_SIZE)
                maxRead = MAX_BYTE_ARRAY_SIZE - totalActual;
            try
            {
                if(BLOB_LOGGER.isTraceEnabled())
                    BLOB_LOGGER.trace((new StringBuilder()).append("setLob(): offset=").append(totalActual).append(" chunk=").append(maxRead).toString());
                int actual = inputStream.read(buffer, totalActual, maxRead);
                if(BLOB_LOGGER.isTraceEnabled())
                    BLOB_LOGGER.trace((new StringBuilder()).append("setLob(): actual=").append(actual).toString());
                // End of stream; a zero-byte read just loops again.
                if(actual == -1)
                    break;
                totalActual += actual;
            }
            catch(IOException e)
            {
                throw new DatastoreException(e);
            }
        } while(true);
        // The length passed with the stream limits the write to the bytes actually read, so the
        // unused tail of the buffer is not stored.
        if(totalActual < MAX_BYTE_ARRAY_SIZE)
        {
            setColumn(conn, lobLocator, new ByteArrayInputStream(buffer), new Long(totalActual));
            return (long)totalActual;
        } else
        {
            BLOB_LOGGER.error((new StringBuilder()).append("setLob() max length exceeded: actual=").append(totalActual).append(" max=").append(MAX_BYTE_ARRAY_SIZE).toString());
            throw new DatastoreException("wt.pds.pdsResource", "24", null);
        }
    }

    public void setObjectAsLob(WTConnection conn, LobLocator lobLocator, Object obj)
        throws DatastoreException
    {
        if(BLOB_LOGGER.isTraceEnabled())
        {
            BLOB_LOGGER.trace((new StringBuilder()).append("setObjectAsLob(): connection=").append(conn).append(" lobLocator=").append(lobLocator).append(" object=").append(obj).toString());
        }
        // A null object writes nothing and leaves the column as it was.
        if(obj != null)
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = null;
            PDSEncoder encoder = null;
            try
            {
                // The encoder is taken from a pool and returned in finally even when writing
                // fails; the length comes from the serialized bytes, so it is exact.
                encoder = PDSEncoder.getEncoder();
                out = encoder.setOutput(bos);
                out.writeObject(obj);
                out.flush();
            }
            catch(IOException e)
            {
                throw new DatastoreException(e);
            }
            finally
            {
                PDSEncoder.freeEncoder(encoder);
            }
            setColumn(conn, lobLocator, new ByteArrayInputStream(bos.toByteArray()), new Long(bos.size()));
        }
    }

    public InputStream getLob(WTConnection conn, Object blob)
        throws DatastoreException
    {
        if(BLOB_LOGGER.isTraceEnabled())
        {
            BLOB_LOGGER.trace((new StringBuilder()).append("getLob(): connection=").append(conn).append(" blob=").append(blob).toString());
        }
        InputStream inputStream = null;
        // Accepts a value already fetched as a stream, or a locator that triggers a database read;
        // null gives null, and any other type is rejected.
        if(blob instanceof InputStream)
            inputStream = (InputStream)blob;
        else
        if(blob instanceof LobLocator)
            inputStream = (InputStream)getColumn(conn, (LobLocator)blob, true);
        else
        if(blob != null)
            throw new UnsupportedOperationException((new StringBuilder()).append("Lob type not supported yet: type=").append(blob.getClass().getName()).toString());
        return inputStream;
    }

    public byte[] getLobAsByteArray(WTConnection conn, Object blob)
        throws DatastoreException
    {
        if(BLOB_LOGGER.isTraceEnabled())
        {
            BLOB_LOGGER.trace((new StringBuilder()).append("getLobAsByteArray(): connection=").append(conn).append(" blob=").append(blob).toString());
        }
        byte byteArray[] = null;
        // Same dispatch as getLob, but a locator read returns the raw bytes, which are null for a
        // SQL NULL column.
        if(blob instanceof byte[])
            byteArray = (byte[])blob;
        else
        if(blob instanceof LobLocator)
            byteArray = (byte[])getColumn(conn, (LobLocator)blob, false);
        else
        if(blob != null)
            throw new UnsupportedOperationException((new StringBuilder()).append("Lob type not supported yet: type=").append(blob.getClass().getName()).toString());
        return byteArray;
    }

    public Object getLobAsObject(WTConnection conn, Object blob)
        throws DatastoreException
    {
        if(BLOB_LOGGER.isTraceEnabled())
        {
            BLOB_LOGGER.trace((new StringBuilder()).append("getLobAsObject(): connection=").append(conn).append(" blob=").append(blob).toString());
        }
        Object obj = null;
        InputStream inputStream = getLob(conn, blob);
        // A null stream, from a null blob or a NULL column, returns null without deserializing.
        if(inputStream != null)
            try
            {
                ObjectInputStream in = null;
                PDSEncoder encoder = null;
                try
                {
                    encoder = PDSEncoder.getEncoder();
                    in = encoder.setInput(inputStream);
                    if(DBProperties.TRACE_TIMING_ENABLED)
                        TraceTimingHelper.addBeginEntry(CLASSNAME, "DB BLOB READ", null);
                    try
                    {
                        obj = in.readObject();
                    }
                    finally
                    {
                        if(DBProperties.TRACE_TIMING_ENABLED)
                            TraceTimingHelper.addEndEntry(CLASSNAME, "DB BLOB READ", null);
                    }
                }
                finally
                {
                    // The object stream is closed before the encoder goes back to its pool, and
                    // the outer finally then closes the source stream, wrapping a close failure as
                    // DatastoreException.
                    try
                    {
                        if(in != null)
                            in.close();
                    }
                    finally
                    {
                        if(encoder != null)
                            PDSEncoder.freeEncoder(encoder);
                    }
                }
            }
            catch(ClassNotFoundException e)
            {
                throw new DatastoreException(e);
            }
            catch(IOException e)
            {
                throw new DatastoreException(e);
            }
            finally
            {
                try
                {
                    inputStream.close();
                }
                catch(IOException e)
                {
                    throw new DatastoreException(e);
                }
            }
        return obj;
    }

    public void setBlob(CallableStatement cs, int parameterIndex, Object blob)
        throws SQLException
    {
        // The blob argument must already be an InputStream; any other type causes a
        // ClassCastException.
        cs.setBinaryStream(parameterIndex, (InputStream)blob);
    }

    public Object getBlob(ResultSet rs, int columnIndex)
        throws SQLException
    {
        return rs.getBinaryStream(columnIndex);
    }

    public void cleanupBlob(WTConnection wtconnection, Object obj)
        throws WTException
    {
    }

    private void setColumn(WTConnection conn, LobLocator lobLocator, InputStream inputStream, Long length)
        throws DatastoreException
    {
        if(BLOB_LOGGER.isDebugEnabled())
            BLOB_LOGGER.debug((new StringBuilder()).append("setColumn(): connection=").append(conn).append(" lobLocator=").append(lobLocator).append(" length=").append(length).toString());
        // The locator must carry an object identifier here, because its id binds the WHERE clause;
        // table T, column C and key K give "UPDATE T SET  C = ? WHERE K = ?".
        long id = lobLocator.getObjectIdentifier().getId();
        StringBuilder statementBuf = new StringBuilder(1024);
        statementBuf.append("UPDATE ").append(lobLocator.getTableName());
        statementBuf.append(" SET  ").append(lobLocator.getColumnName());
        statementBuf.append(" = ?");
        statementBuf.append(" WHERE ").append(lobLocator.getPrimaryKeyName());
        statementBuf.append(" = ?");
        String queryString = statementBuf.toString();
        if(SQL_LOGGER.isInfoEnabled())
        {
            String message = (new StringBuilder()).append("Update Statement(").append(CLASSNAME).append(")=").append(queryString).append("; Bind Parameters=[").append("?").append(",").append(id).append("]").toString();
            SQL_LOGGER.info(message);
        }
        PreparedStatement preparedStatement = null;
        try
        {
            preparedStatement = conn.prepareStatement(queryString);
            // A null length binds the stream without a length, so the driver reads it to the end;
            // both public write paths pass a length.
            if(length == null)
                preparedStatement.setBinaryStream(1, inputStream);
            else
                preparedStatement.setBinaryStream(1, inputStream, length.longValue());
            preparedStatement.setLong(2, id);
            if(DBProperties.TRACE_TIMING_ENABLED)
                DatastoreProfilingHelper.addBeginEntry(CLASSNAME, "DB BLOB WRITE", queryString, id, TraceTimingHelper.getInstance());
            int actual;
            try
            {
                actual = preparedStatement.executeUpdate();
            }
            finally
            {
                if(DBProperties.TRACE_TIMING_ENABLED)
                    TraceTimingHelper.addEndEntry(CLASSNAME, "DB BLOB WRITE", null);
            }
            // The update must change exactly one row: zero rows means no row has that id, and more
            // than one also fails.
            if(actual != 1)
                throw new DatastoreException("wt.pds.pdsResource", "25", null);
        }
        catch(SQLException e)
        {
            throw new DatastoreException(e);
        }
        finally
        {
            // Runs on every path, including errors, so the statement always goes back to the
            // connection.
            conn.freeStatement(queryString, preparedStatement, false);
        }
    }

    private Object getColumn(WTConnection conn, LobLocator lobLocator, boolean asStream)
        throws DatastoreException
    {
        if(BLOB_LOGGER.isDebugEnabled())
            BLOB_LOGGER.trace((new StringBuilder()).append("getColumn(): connection=").append(conn).append(" lobLocator=").append(lobLocator).toString());
        Object result = null;
        ObjectIdentifier oid = lobLocator.getObjectIdentifier();
        // A locator without an object identifier queries id -1.
        long id = oid == null ? -1L : oid.getId();
        String idName = lobLocator.getPrimaryKeyName();
        String columnName = lobLocator.getColumnName();
        String tableName = lobLocator.getTableName();
        StringBuilder queryBuf = new StringBuilder();
        queryBuf.append("SELECT ").append(columnName);
        queryBuf.append(" FROM ").append(tableName);
        queryBuf.append(" WHERE ").append(idName);
        queryBuf.append("=?");
        if(SQL_LOGGER.isInfoEnabled())
            SQL_LOGGER.info((new StringBuilder()).append("Query(").append(CLASSNAME).append(")=").append(queryBuf).append("; Bind Parameters=[").append(id).append("]").toString());
        PreparedStatement preparedStatement = null;
        java.sql.ResultSet rs = null;
        try
        {
            preparedStatement = conn.prepareStatement(queryBuf.toString(), 1);
            preparedStatement.setLong(1, id);
            if(DBProperties.TRACE_TIMING_ENABLED)
                DatastoreProfilingHelper.addBeginEntry(CLASSNAME, "DB SELECT", queryBuf.toString(), new Long(id), TraceTimingHelper.getInstance());
            try
            {
                rs = preparedStatement.executeQuery();
            }
            finally
            {
                if(DBProperties.TRACE_TIMING_ENABLED)
                    TraceTimingHelper.addEndEntry(CLASSNAME, "DB SELECT", null);
            }
            // A missing row is an error that carries the identifier; a NULL column returns null
            // even when a stream is requested.
            if(rs.next())
            {
                byte bytes[] = rs.getBytes(1);
                result = asStream && bytes != null ? ((Object) (new ByteArrayInputStream(bytes))) : ((Object) (bytes));
                return result;
            } else
            {
                Object args[] = {
                    oid
                };
                throw new DatastoreException("wt.pds.pdsResource", "31", args);
            }
        }
        catch(SQLException e)
        {
            throw new DatastoreException(e, queryBuf.toString());
        }
        finally
        {
            // The result set is closed before the statement is freed; a close failure is rethrown,
            // but the nested finally still frees the statement.
            try
            {
                if(rs != null)
                    rs.close();
            }
            catch(SQLException se)
            {
                throw new DatastoreException(se);
            }
            finally
            {
                conn.freeStatement(queryBuf.toString(), preparedStatement, false);
            }
        }
    }

    public void initBlob(WTConnection wtconnection, PreparedStatement preparedStatement, int index)
        throws SQLException
    {
        // Binds SQL NULL with type -4, the JDBC code for LONGVARBINARY, as the column's initial
        // value.
        preparedStatement.setNull(index, -4);
    }

}
