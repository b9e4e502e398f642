package wt.pds.sqlServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.log4j.Logger;

import wt.fc.LobLocator;
import wt.fc.profiling.DatastoreProfilingHelper;
import wt.log4j.LogR;
import wt.pds.AbstractLobHandler;
import wt.pds.LobFilterInputStream;
import wt.pds.PDSEncoder;
import wt.pom.DBProperties;
import wt.pom.DatastoreException;
import wt.pom.WTConnection;
import wt.util.TraceTimingHelper;

/**
 * Encapsulates methods to store database Lobs (binary large objects) for SQL Server.
 * Any Exception encountered by the published methods is wrapped in a
 * wt.pom.DatastoreException.
 *
 * <BR>
 * Methods:
 * <ul>
 * <li>public void setLob - stores Lob content.
 * <li>public void setObjectAsLob - serializes an object and stores it as Lob content.
 * <li>public void initBlob - initializes Lob content.
 * </ul>
 */
public class SQLServerLobHandler extends AbstractLobHandler implements Serializable
{
	private static final String RESOURCE =  "wt.pds.sqlServer.sqlServerResource";
	private static final String CLASSNAME = SQLServerLobHandler.class.getName();
	private static final Logger BLOB_LOGGER = LogR.getLogger("wt.pom.blob");
    private static final Logger SQL_LOGGER = LogR.getLogger("wt.pom.sql");
	
	private static final String SET = " SET  ";
    private static final String EQUAL_PLACEHOLDER = " = ?";

	/**
	 * Sets a Blob for later retrieval.
     * If thrown, any Exception encountered is wrapped in a
     * wt.pom.DatastoreException.
	 *
	 * @param connection the WTConnection to use to obtain the Statement from
	 * @param locator the LobLocator used to direct the placement of the data.
	 * @param stream the InputStream used to obtain data for the Blob.
	 * @param byteCount the number of bytes to be stored as part of the blob.
	 */
	@Override
	public void setLob(WTConnection connection, LobLocator locator, InputStream stream, long byteCount) throws DatastoreException
	{
		final String M = "setLob(WTConnection,LobLocator,InputStream,long) ";
		if (BLOB_LOGGER.isTraceEnabled())
		{
			BLOB_LOGGER.trace("Enter "+M+connection+", "+locator+", "+stream+", "+byteCount);
		}

		// The whole content is buffered in one byte array, so sizes beyond Integer.MAX_VALUE are
		// rejected.
		if (byteCount > Integer.MAX_VALUE)
		{
			throw new DatastoreException(RESOURCE, "24", null);
		}
		
		byte[] bytes = new byte[(int)byteCount];
		try
		{
			// read may return fewer bytes than requested, so read until full or end of stream
			int offset = 0;
			// A stream shorter than byteCount stops at end of stream, leaving the remaining bytes
			// zero; the full array is still written.
			while (offset < bytes.length)
			{
				int read = stream.read(bytes, offset, bytes.length - offset);
				if (read < 0)
				{
					break;
				}
				offset += read;
			}
		}
		catch (IOException ex)
		{
			throw new DatastoreException(ex);
		}
		catch (Exception ex)
		{
			throw new DatastoreException(ex);
		}
		
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		setLob(connection, locator, bais);		
		if (BLOB_LOGGER.isTraceEnabled())
		{
			BLOB_LOGGER.trace("Exit  "+M);
		}
	}

	/**
	 * Sets a Blob for later retrieval. This signature matches
     * the generic AbstractLobHandler.setLob(WTCxn,LobLocator,InputStream) method signature.
     * If thrown, any Exception encountered is wrapped in a
     * wt.pom.DatastoreException.
	 *
	 * @param connection the WTConnection to use to obtain the Statement from
	 * @param locator the LobLocator used to direct the placement of the data. 
	 * @param stream the InputStream used to obtain data for the Blob. 
	 * @return byteCount the number of bytes stored
	 */
	@Override
	public long setLob(WTConnection connection, LobLocator locator, InputStream stream) throws DatastoreException
	{
		final String M = "setLob(WTConnection,LobLocator,InputStream) ";
		if (BLOB_LOGGER.isTraceEnabled())
		{
			BLOB_LOGGER.trace("Enter "+M+connection+", "+locator+", "+stream);
		}
		// The statement updates one column of one row chosen by the locator's primary key; the
		// table, column and key names are concatenated into the SQL while the id and content are
		// bound.
		final long objectID = locator.getObjectIdentifier().getId();
		final StringBuffer statementBuffer = new StringBuffer(1024);
		statementBuffer.append("UPDATE ").append(locator.getTableName());
		statementBuffer.append(SET).append(locator.getColumnName());
        statementBuffer.append(EQUAL_PLACEHOLDER);
		statementBuffer.append(" WHERE ").append(locator.getPrimaryKeyName());
        statementBuffer.append(EQUAL_PLACEHOLDER);
		final String sqlStatement = statementBuffer.toString();
		String message = null;

		if (BLOB_LOGGER.isInfoEnabled() || SQL_LOGGER.isInfoEnabled())
            message = sqlStatement+"; Bind Parameters=["+objectID+"]";
        if (BLOB_LOGGER.isInfoEnabled() || SQL_LOGGER.isInfoEnabled())
        {
            String s = "Update Statement("+SQLServerLobHandler.class.getName()+")="+message;
            BLOB_LOGGER.info(s);
            SQL_LOGGER.info(s);
        }

		int row_count = 0;
		long byteCount = 0;
		// The filter stream records how many bytes the driver actually read, which becomes the
		// returned byte count.
		LobFilterInputStream lfis = new LobFilterInputStream(stream);
		long nextPK = 0;
		PreparedStatement pstatement = null;
		
		try
        {
			pstatement = connection.prepareStatement(sqlStatement);
			int count = 0;
            pstatement.setObject(1, lfis, Types.LONGVARBINARY);
			pstatement.setLong(2, objectID);
			
			if(DBProperties.TRACE_TIMING_ENABLED)
				DatastoreProfilingHelper.addBeginEntry(CLASSNAME, "DB BLOB WRITE", sqlStatement, objectID,
															TraceTimingHelper.getInstance());
			try {
				row_count = pstatement.executeUpdate();
			}
			finally {
				if(DBProperties.TRACE_TIMING_ENABLED)
					TraceTimingHelper.addEndEntry(CLASSNAME, "DB BLOB WRITE", null);
			}
			
			// Anything other than exactly one updated row, including a missing row, is an error.
			if (row_count != 1)
			{
				throw new DatastoreException(RESOURCE, "25", null);
			}
			byteCount = lfis.getMaxByteCountRead();
			if (BLOB_LOGGER.isDebugEnabled())
			{
				// At debug level the stored Blob is read back to log its length beside the byte
				// count read from the stream.
				Blob blob = (Blob)findLocator(connection, locator);
				BLOB_LOGGER.debug("setLob: table="+locator.getTableName()
					+" id="+objectID
					+" column="+locator.getColumnName()
					+" length="+blob.length()
					+" byteCount="+byteCount);
			}
		}
        catch (SQLException ex)
        {
			throw new DatastoreException(ex);
		}
        finally
        {
            // Runs on every path so the prepared statement is released even when the update fails.
            connection.freeStatement(sqlStatement, pstatement, false);
		}
		if (BLOB_LOGGER.isTraceEnabled())
		{
			BLOB_LOGGER.trace("Exit  "+M+byteCount);
		}
		return(byteCount);
	}

	
	
	
	/**
	 * Serializes an object to a Blob for later retrieval.
     * If thrown, any Exception encountered is wrapped in a
     * wt.pom.DatastoreException.
	 *
	 * @param connection the WTConnection to use to obtain the Statement from
	 * @param locator the LobLocator used to direct the placement of the data.
	 * @param obj the Object to be written to a Blob.
	 */
	@Override
	public void setObjectAsLob(WTConnection connection, LobLocator locator, Object obj) throws DatastoreException
	{
		final String M = "setObjectAsLob(WTConnection,LobLocator,Object) ";
		if (BLOB_LOGGER.isTraceEnabled())
		{
			BLOB_LOGGER.trace("Enter "+M+connection+", "+locator+", "+obj);
		}
        
		// A null object writes nothing, leaving the column's current value unchanged.
		if (obj != null)
        {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = null;
			PDSEncoder encoder = null;
			try
			{
				encoder = PDSEncoder.getEncoder();
				oos = encoder.setOutput(baos);
				oos.writeObject(obj);
				// Flushed before the buffer is read so all serialized bytes are included.
				oos.flush();
			}
			catch (IOException ex)
			{
				throw new DatastoreException(ex);
			}
			finally
            {
				// Returns the encoder for reuse even when serialization fails.
				PDSEncoder.freeEncoder(encoder);
			}
			ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
			setLob(connection, locator, bais, baos.size());
		}		
		if (BLOB_LOGGER.isTraceEnabled())
		{
			BLOB_LOGGER.trace("Exit  "+M);
		}
    }

	/* (non-Javadoc)
	 * @see wt.pds.AbstractLobHandler#initBlob(wt.pom.WTConnection, java.sql.PreparedStatement, int)
	 */
	@Override
	public void initBlob(WTConnection conn, PreparedStatement stmt, int index) throws SQLException
	{
		// Binds SQL NULL typed as LONGVARBINARY so the column starts empty until setLob writes the
		// content.
		stmt.setNull(index, Types.LONGVARBINARY);
	}
}
