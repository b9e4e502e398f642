/*
 * Serializes workflow process data (ProcessData or ProcessDataInfo) through a PDSEncoder object
 * stream and stores the bytes in a BLOB column. The row is the one whose idA2A2 equals the given
 * id; writeInVarChar instead stores a plain string. On the writeBlob path, initEmptyBlob first
 * resets the column to an empty LOB on Oracle and selects its locator, then writeBlobContent
 * streams the bytes into it in chunks through DBMS_LOB.WRITE and puts "<BLOB>" in the companion
 * attr column. The writeSQLBlob methods bind the whole byte array in one UPDATE and set the same
 * marker, while writeInVarChar puts the string in attr and nulls the blob column. All methods run
 * on the caller's connection and none of them commits.
 */
package wt.workflow.engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import oracle.sql.BLOB;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.pds.PDSEncoder;
import wt.pom.DBProperties;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.workflow.definer.ProcessDataInfo;

public class WfInlineBlobHelper {

	private static WTProperties properties = null;
	/**
	 * Shared static state, overwritten on every initEmptyBlob call from the connection's product
	 * name, so it only reflects the most recent call in any thread.
	 */
	private static boolean isOracleDatabase=true;
	private static Logger log = null;
    static {
        // A failure loading the properties or the logger is rethrown as
        // ExceptionInInitializerError, after which the class cannot be used at all.
        try {
            properties = WTProperties.getLocalProperties();
            log = LogR.getLogger("wt.workflow.migrate");
        } catch (Throwable throwable) {
            System.out.println("Exception in " + WfInlineBlobHelper.class.getName() + " initializer");
            throwable.printStackTrace(System.err);
            throw new ExceptionInInitializerError(throwable);
        }

    }

	/**
	 * Returns the blob locator from the row's blob column, or null when no row has that id. On
	 * Oracle it first sets the column to an empty LOB, so the chunked write that follows starts
	 * from an empty value rather than a null or an old one. On other databases the current value
	 * is selected unchanged.
	 */
	private static Blob initEmptyBlob(String tableName, String blobColumnName, String id, Connection connection) throws SQLException {
		log.debug("IN [WfInlineBlobHelper.initEmptyBlob] ida2a2::"+ id + " tableName::"+ tableName + " blobColumnName"+ blobColumnName);
		ResultSet resultSet = null;
		PreparedStatement ps = null;
		PreparedStatement stmt = null;
		String sql = null;
		Blob blob = null;
		String databaseProductName = connection.getMetaData()
				.getDatabaseProductName();
		// Case-insensitive substring test, so any product name containing "oracle" takes the
		// Oracle branch.
		isOracleDatabase = databaseProductName.toLowerCase()
				.contains("oracle");
		if (isOracleDatabase) {
			try {
				sql = "UPDATE " + tableName + " SET " + blobColumnName + "=? WHERE idA2A2=?";
				ps = connection.prepareStatement(sql);
				ps.setBlob(1, BLOB.empty_lob());
				// id must be numeric; new Long throws NumberFormatException for anything else,
				// before any update runs.
				ps.setLong(2, new Long(id));
				ps.executeUpdate();
			} catch (SQLException e) {
				e.printStackTrace();
					log.debug("Exception [WfInlineBlobHelper.initEmptyBlob]" + e);
					log.debug("**** SQLException in WfInlineBlobHelper.initEmptyBlob.");
					log.debug("**** SQLException in WfInlineBlobHelper.initEmptyBlob.");
					log.debug("**** sqlString is: " + sql);
					log.debug("**** tableName is: " + tableName);
					log.debug("**** Exception is: " + e);
				throw e;
			}finally {
				if (ps != null) {
					ps.close();
				}
			}
		}
		try {
			sql = "SELECT " + blobColumnName + " FROM " + tableName + " WHERE idA2A2=?";
			stmt = connection.prepareStatement(sql);
			stmt.setLong(1, new Long(id));
			resultSet = stmt.executeQuery();
			if (resultSet != null) {
				if (resultSet.next()) {
					// Only the first matching row is read; with no match, blob stays null.
					blob = resultSet.getBlob(blobColumnName);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			log.debug("Exception [WfInlineBlobHelper.initEmptyBlob]" + e);
        	log.debug("**** SQLException in WfInlineBlobHelper.initEmptyBlob.");
        	log.debug("**** SQLException in WfInlineBlobHelper.initEmptyBlob.");
        	log.debug("**** sqlString is: " + sql);
        	log.debug("**** tableName is: " + tableName);
        	log.debug("**** Exception is: " + e);
			throw e;
		} finally {
			if (ps != null) {
				ps.close();
			}
			if (resultSet != null) {
				resultSet.close();
			}
			if (stmt != null) {
				stmt.close();
			}
		}
		log.debug("OUT [WfInlineBlobHelper.initEmptyBlob]");
		return blob;
	}

	/**
	 * Serializes pdi into memory and hands the bytes to writeBlobContent. className is used as the
	 * table name, bAttr as the blob column and attr as the column that receives the "<BLOB>"
	 * marker.
	 */
	public static void writeBlob(ProcessDataInfo pdi,
			String className,
			String attr,
			String bAttr,
			String id,
			Connection connection) throws IOException, SQLException, WTException {
		log.debug("IN [WfInlineBlobHelper.writeBlob] for ProcessDataInfo className::" + className + " ida2a2::" + id +
			 "attr::" + attr + " blobattr::" + bAttr);
	try {
		PDSEncoder encoder = new PDSEncoder();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = encoder.setOutput(baos);
		oos.writeObject(pdi);
		// Flushing and closing before writeBlobContent matters because that method reads
		// baos.toByteArray(), which holds only bytes already pushed through the object stream.
		oos.flush();
		oos.close();
		writeBlobContent(baos, connection, className, attr, bAttr, id);
	} catch (SQLException e) {
		e.printStackTrace();
		log.debug("SQLException [[WfInlineBlobHelper.writeBlob]" + e);
		throw e;
	}
		log.debug("OUT [WfInlineBlobHelper.writeBlob]");
	}

	/**
	 * Same flow as the ProcessDataInfo overload, for a ProcessData object.
	 */
	public static void writeBlob(ProcessData pd,
			String className,
			String attr,
			String bAttr,
			String id,
			Connection connection) throws IOException, SQLException, WTException {
		log.debug("IN [WfInlineBlobHelper.writeBlob]ProcessData className::" + className + " ida2a2::" + id +
			 "attr::" + attr + " blobattr::" + bAttr);
	try {
		PDSEncoder encoder = new PDSEncoder();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = encoder.setOutput(baos);
		oos.writeObject(pd);
		oos.flush();
		oos.close();
		writeBlobContent(baos, connection, className, attr, bAttr, id);
	} catch (SQLException e) {
		e.printStackTrace();
		log.debug("SQLException [[WfInlineBlobHelper.writeBlob]" + e);
		throw e;
	}
		log.debug("OUT [WfInlineBlobHelper.writeBlob]");
	}


	/**
	 * Writes the serialized bytes into the row's blob through DBMS_LOB.WRITE, queuing one batch
	 * entry per chunk, then sets attr to "<BLOB>". It relies on initEmptyBlob, called first on the
	 * same connection, to supply the locator that every batch entry binds as its first parameter.
	 */
	private static void writeBlobContent(ByteArrayOutputStream baos,
			Connection connection,
			String className,
			String attr,
			String bAttr,
			String id)
		throws IOException, SQLException, WTException
	{
		log.debug("IN [WfInlineBlobHelper.writeBlobContent]");
		PreparedStatement ps = null;
		CallableStatement cstmt = null;

		try{
			Blob returned = initEmptyBlob(className, bAttr, id, connection);
			ByteArrayInputStream in = new ByteArrayInputStream(baos.toByteArray());
			byte[] bufferBlob = null;
			int total = baos.size();
			// DBMS_LOB offsets are 1-based, so the first byte goes to position 1.
			long offset = 1;// start at offset
			int n = 0;
			int chunk = DBProperties.LOB_CHUNK_SIZE;
			// write the serialized bytes chunk by chunk as one batch
			cstmt=connection.prepareCall("BEGIN DBMS_LOB.WRITE (?, ?, ?, ?); END;");
			cstmt.setBlob(1, returned);
			bufferBlob = new byte[0];  
			n = 0;
			// Caps the chunk at the payload size. For example, a 10-byte payload with a larger
			// LOB_CHUNK_SIZE gives chunk 10, one read of 10 bytes and a single batch entry with
			// amount 10 at offset 1.
			chunk = (chunk < total) ? chunk : total;  
			bufferBlob = new byte[chunk];  
			// Each entry binds the amount read, the current offset and a stream over the current
			// buffer. ByteArrayInputStream does not copy its array, which is why a fresh buffer is
			// allocated per iteration: otherwise the next read would overwrite data already queued
			// in the batch.
			while ((n = in.read(bufferBlob, 0, chunk)) > 0)
			{
				cstmt.setLong(2, new Long(n).longValue());
				cstmt.setLong(3, new Long(offset).longValue());
				ByteArrayInputStream writeIn = new ByteArrayInputStream(bufferBlob);  
				cstmt.setBinaryStream(4, writeIn);  
				cstmt.addBatch();  
				chunk = (chunk < total) ? chunk : total;  
				total -= chunk;  
				// The offset advances by the chunk size, so the next entry writes right after the
				// previous one.
				offset += chunk;  
				bufferBlob = new byte[chunk];     
			} 
			    
			// All chunks go to the database in this one executeBatch; the marker update below runs
			// only after it returns.
			cstmt.executeBatch();
			cstmt.close();
			cstmt=null;
			log.debug("[[WfInlineBlobHelper.writeBlobContent] Writing to the blob completed successfully.");
			StringBuffer updateString = new StringBuffer();
			updateString.append("Update ");
			updateString.append(className);
			updateString.append(" set ");
			updateString.append(attr);
			updateString.append("=? where idA2A2=?");
			ps = connection.prepareStatement(updateString.toString());
			// The literal "<BLOB>" in attr marks that the data is held in the bAttr blob column
			// rather than in attr itself.
			ps.setString(1, "<BLOB>");
			ps.setLong(2, new Long(id));
			ps.executeUpdate();
		}
		catch (SQLException e) 
		{
			e.printStackTrace();
			log.debug("SQLException [[WfInlineBlobHelper.writeBlobContent]" + e);
			throw e;
		} finally {
			if (ps != null) {
				ps.close();
			}
			if (cstmt != null) {
				cstmt.close();			}
		}
		log.debug("OUT [WfInlineBlobHelper.writeBlobContent]");
	}

	/**
	 * Stores the serialized ProcessDataInfo without a locator. The whole byte array is bound as
	 * LONGVARBINARY in one UPDATE of bAttr, then attr is set to "<BLOB>". No Oracle-specific call
	 * is made, and its error log refers to a SQL Server database.
	 */
	public static void writeSQLBlob(ProcessDataInfo pdi,
			String className,
			String attr,
			String bAttr,
			String id,
			Connection connection)
	throws IOException, SQLException, WTException{
		log.debug("IN [WfInlineBlobHelper.writeSQLBlob] for ProcessDataInfo className::" + className + " ida2a2::" + id +
			 "attr::" + attr + " blobattr::" + bAttr);
		PreparedStatement ps = null;
		PreparedStatement psUpdate = null;
		try {
			PDSEncoder encoder = new PDSEncoder();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = encoder.setOutput(baos);
			oos.writeObject(pdi);
			oos.flush();
			oos.close();
			ByteArrayInputStream in = new ByteArrayInputStream(baos.toByteArray());
			StringBuffer updateString = new StringBuffer();
			updateString.append("Update ");
			updateString.append(className);
			updateString.append(" set ");
			updateString.append(bAttr);
			updateString.append("=? where idA2A2=?");
			psUpdate= connection.prepareStatement(updateString.toString());
			// Binding the in-memory stream lets the driver send the full payload in a single
			// statement, with no empty-LOB step as on the Oracle path.
			psUpdate.setObject(1, in, Types.LONGVARBINARY);
			psUpdate.setLong(2, new Long(id));
			psUpdate.executeUpdate();
			// Closed and set to null here so the finally block does not close it a second time.
			psUpdate.close();
			psUpdate = null;
			StringBuffer updateString2 = new StringBuffer();
			updateString2.append("Update ");
			updateString2.append(className);
			updateString2.append(" set ");
			updateString2.append(attr);
			updateString2.append("=? where idA2A2=?");
			ps = connection.prepareStatement(updateString2.toString());
			ps.setString(1, "<BLOB>");
			ps.setLong(2, new Long(id));
			ps.executeUpdate();
			log.debug("OUT [WfInlineBlobHelper.writeSQLBlob]");
		}
		catch (SQLException e) {
			e.printStackTrace();
			log.debug(" [WfInlineBlobHelper.writeSQLBlob] for ProcessDataInfo SQLException :: while writing contextsignature into blob.(SQLServer Database)");
			throw e;
		} finally {
			if (ps != null) {
				ps.close();
			}
			if (psUpdate != null) {
				psUpdate.close();
			}
		}
	}

	/**
	 * Same two updates as the ProcessDataInfo overload, for a ProcessData object.
	 */
	public static void writeSQLBlob(ProcessData pd,
			String className,
			String attr,
			String bAttr,
			String id,
			Connection connection)
	throws IOException, SQLException, WTException {
		log.debug("IN [WfInlineBlobHelper.writeSQLBlob] for ProcessData className::" + className + " ida2a2::" + id
				+ "attr::" + attr + " blobattr::" + bAttr);
		PreparedStatement ps = null;
		PreparedStatement psUpdate = null;
		try {
			PDSEncoder encoder = new PDSEncoder();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = encoder.setOutput(baos);
			oos.writeObject(pd);
			oos.flush();
			oos.close();
			ByteArrayInputStream in = new ByteArrayInputStream(baos.toByteArray());
			StringBuffer updateString = new StringBuffer();
			updateString.append("Update ");
			updateString.append(className);
			updateString.append(" set ");
			updateString.append(bAttr);
			updateString.append("=? where idA2A2=?");
			psUpdate= connection.prepareStatement(updateString.toString());
			psUpdate.setObject(1, in, Types.LONGVARBINARY);
			psUpdate.setLong(2, new Long(id));
			psUpdate.executeUpdate();
			psUpdate.close();
			psUpdate=null;
			StringBuffer updateString2 = new StringBuffer();
			updateString2.append("Update ");
			updateString2.append(className);
			updateString2.append(" set ");
			updateString2.append(attr);
			updateString2.append("=? where idA2A2=?");
			ps = connection.prepareStatement(updateString2.toString());
			ps.setString(1, "<BLOB>");
			ps.setLong(2, new Long(id));
			ps.executeUpdate();
			log.debug("OUT [WfInlineBlobHelper.writeSQLBlob]");
		}
		catch (SQLException e) {
			e.printStackTrace();
			log.debug(" [WfInlineBlobHelper.writeSQLBlob] for ProcessData SQLException :: while writing contextsignature into blob.(SQLServer Database)");
			throw e;
		} finally {
			if (ps != null) {
				ps.close();
			}
			if (psUpdate != null) {
				psUpdate.close();
			}
		}
	}

	/**
	 * Thin wrapper around Connection.prepareStatement, used by writeInVarChar.
	 */
	private static PreparedStatement prepareStatement(String sqlStmt, Connection conn) throws SQLException {
		PreparedStatement stmt = conn.prepareStatement(sqlStmt);
		return stmt;
	}

	/**
	 * Stores context directly in the attr column and sets bAttr to NULL. This is the opposite of
	 * the blob writers, which put the data in bAttr and the "<BLOB>" marker in attr.
	 */
	public static void writeInVarChar(String context,
			String className,
			String attr,
			String bAttr,
			String id,
			Connection connection)
	throws IOException, SQLException, WTException {
		log.debug(" [WfInlineBlobHelper.writeInVarChar] className::" + className + " ida2a2::" + id +
			 "attr::" + attr + " blobattr::" + bAttr);
		PreparedStatement ps = null;
		try {
			// One statement updates both columns, so the row never holds the new string in attr
			// while an older blob is still in bAttr.
			String sqlStr = String.format("Update %s set %s=?,%s=? where idA2A2=?", className, attr, bAttr);
			log.debug(" [WfInlineBlobHelper.writeInVarChar]SQL = " + sqlStr);
			ps = prepareStatement(sqlStr, connection);
			 ps.setString(1, context);
			 ps.setNull(2, Types.BLOB);
			 ps.setLong(3, new Long(id));
			 ps.executeUpdate();
			 ps.close();
			 ps = null;
			 log.debug("OUT [WfInlineBlobHelper.writeInVarChar]");
		}
		catch (SQLException e) {
			log.debug(" [WfInlineBlobHelper.writeInVarChar]SQLException :: while writing contextsignature into varchar.");
			e.printStackTrace();
			throw e;
		} 
		finally {
			if (ps != null) {
				ps.close();
			}
		}	   
	}
}
