/*
 * Stores and loads a ProcessDataInfo for one row of a table named by the caller, identified by its
 * idA2A2 value and holding both an inline string column and a blob column. newWfExternBlobWriter
 * binds the writer to the JDBC connection of the current method context and records whether the
 * database is Oracle. writeInLineBlob then either stores the encoded string inline and clears the
 * blob, or serializes the object into the blob and puts the marker "<BLOB>" in the inline column.
 * On Oracle the blob is first reset and locked through initEmptyBlob, then filled chunk by chunk.
 * readBlob reads both columns back and lets WTResultSet pick the stored form.
 */
package wt.workflow.externalize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

import oracle.sql.BLOB;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.pds.AbstractPersistentStore;
import wt.pds.BlobRewriter;
import wt.pds.PDSEncoder;
import wt.pds.WTResultSet;
import wt.pom.DBProperties;
import wt.pom.Transaction;
import wt.pom.WTConnection;
import wt.util.WTException;
import wt.workflow.definer.ProcessDataInfo;

/**
 * Helper class in order to write/read inline ProcessDataInfo objects
 */
public class WfExternBlobWriter {
	
	private static final long serialVersionUID = 987654321;
	private static final Logger logger = LogR.getLogger("wt.workflow.externalize");
	/**
	 * Set only by newWfExternBlobWriter and readBlob. An instance built with the public
	 * constructor has no connection, so initEmptyBlob and writeInLineBlob need one of those to
	 * have run first.
	 */
	private Connection connection = null;	
	/**
	 * Chooses the blob write path in writeInLineBlob; it stays false until newWfExternBlobWriter
	 * or initEmptyBlob has read the database product name.
	 */
	private boolean isOracleDatabase= false;
			
	public WfExternBlobWriter() {}
	
	public static WfExternBlobWriter newWfExternBlobWriter() throws Exception {
		WfExternBlobWriter wbw = new WfExternBlobWriter();
		// The connection is needed to write data that exceeds the varchar limit into a blob
		wbw.connection = ((WTConnection)MethodContext.getContext().getConnection()).getConnection();
		//Poll the database for type
		wbw.isOracleDatabase =wbw.connection.getMetaData().getDatabaseProductName().toLowerCase().contains("oracle");		 
		return wbw;
	}    
		
	/**
	 * Returns the Blob held in blobColumnName for the row with the given id. On Oracle the column
	 * is first overwritten with an empty LOB and then selected FOR UPDATE, which locks the row and
	 * yields a locator that DBMS_LOB.WRITE can write into. Other databases get a plain select of
	 * the current value. idA2A2_1 must parse as a long, or Long.valueOf throws
	 * NumberFormatException.
	 */
	protected Blob initEmptyBlob(String tableName,String blobColumnName,String idA2A2_1) throws SQLException,WTException {
		
		ResultSet rs= null;
		PreparedStatement pstmt= null;
		String sqlstr =null;
		   
		PreparedStatement pstmt3 = null;		 
		//Poll the database for type
		isOracleDatabase =connection.getMetaData().getDatabaseProductName().toLowerCase().contains("oracle");		
		try {					
			if(isOracleDatabase){
				sqlstr = "UPDATE "+tableName+" SET "+blobColumnName+"=? WHERE idA2A2=?";
				pstmt = connection.prepareStatement(sqlstr);
				pstmt.setBlob(1, BLOB.empty_lob());
				pstmt.setLong(2, Long.valueOf(idA2A2_1));
				pstmt.executeUpdate();
				sqlstr = "SELECT "+blobColumnName+" FROM "+tableName+" WHERE idA2A2=? FOR UPDATE";
			}else{
				sqlstr = "SELECT "+blobColumnName+" FROM "+tableName+" WHERE idA2A2=?";
			}				
			pstmt3 = connection.prepareStatement(sqlstr);
			pstmt3.setLong(1, Long.valueOf(idA2A2_1));
			//execute the statement and return the Blob
			rs = pstmt3.executeQuery();
			// If no row has the id, there is no current row for getBlob to read, which JDBC
			// reports as an SQLException; it is logged and rethrown below.
			rs.next();
			Blob b=rs.getBlob(1);
			return b;
		}catch (SQLException sqle) {
			logger.debug("**** SQLException in WfExternBlobWriter.initEmptyBlob.");
			logger.debug("**** sqlString is: "+sqlstr);
			logger.debug("**** tableName is: "+tableName);
			logger.debug("**** SQLException: "+sqle);
			throw sqle;
		}finally {
			if (pstmt3 != null)      pstmt3.close();
			if(pstmt!=null) pstmt.close();
			if(rs!=null)  rs.close();		
		 }	
	}	
	
	/**
	 * Write ProcessDataInfo object into bytearray. If size isn't too long, write String into varchar field (Leave Blob blank) else write into Blob field and mark the varchar field with a placeholder.
	 * @param pdi Instance of ProcessDataInfo object
	 * @param tableName Name of the table 
	 * @param inlineColumn inline varchar field name
	 * @param blobColumn blob field name
	 * @param idA2A2_1 id of the row to update
	 * @return true if the object was written, false if it was null
	 * @throws IOException
	 * @throws WTException
	 * @throws SQLException
	 */	
	protected boolean writeInLineBlob( ProcessDataInfo pdi, String tableName,  String inlineColumn,String blobColumn,String idA2A2_1) throws IOException ,  SQLException,  WTException, Exception {
		
		// Stays false only when pdi is null; each branch that completes sets it to true, and any
		// failure leaves by an exception instead.
		boolean result = false;
		Transaction transaction = null;
		logger.debug("WfExternBlobWriter.writeInLineBlob begin");

		if (pdi != null) {
            //Determine size of string
            String asString = PDSEncoder.encode(pdi);
            //If size < max allowed, write String into varchar or else write into Blob
			if ((asString.length() <= AbstractPersistentStore.MAX_SQL_STRING_SIZE)) {
				PreparedStatement pstmt = null;
				try {
						logger.debug("Entering WfExternBlobWriter.writeInLineBlob # Writing into varchar.");					
						String sqlstring= "Update %s set %s=?, %s=? where idA2A2=?";
						String sql = String.format(sqlstring, tableName,inlineColumn,blobColumn);
						logger.debug("SQL ="+sql);
						pstmt = connection.prepareStatement(sql);						
						pstmt.setString(1, asString);
						// Clearing the blob in the same statement keeps an earlier blob from
						// outliving the new inline value.
						pstmt.setNull(2, java.sql.Types.BLOB);
						pstmt.setLong(3, Long.valueOf(idA2A2_1).longValue());
						pstmt.executeUpdate();					
						logger.debug("Entering WfExternBlobWriter.writeInLineBlob # Writing into varchar.");	
						result = true;
				} catch (SQLException sqle) {
						logger.debug( "**** SQLException :: while writing contextsignature into varchar.",sqle);
						throw sqle;
				} finally {
					if (pstmt != null) pstmt.close();
				} 
			} else { 
					// The blob content and the "<BLOB>" marker commit together in one transaction.
					// The finally blocks roll back whenever commit was not reached, which shows as
					// transaction still being non-null.
					transaction = new Transaction();
					if(isOracleDatabase){
						transaction.start();
						logger.debug("Entering WfExternBlobWriter.writeInLineBlob # Writing into blob.(Oracle Database)");
						PreparedStatement pstmt = null;
						CallableStatement cstmt=null;
						try {		
							// Runs inside the started transaction, since the FOR UPDATE lock and
							// the returned locator belong to it.
							Blob dstBlob = initEmptyBlob(tableName, blobColumn, idA2A2_1);
							PDSEncoder out; 
							InputStream in;
							out = new PDSEncoder();
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							// The blob receives the bytes written by PDSEncoder's object stream,
							// not the string whose length was checked above.
							try( ObjectOutputStream oos = out.setOutput(baos);) {
								oos.writeObject(pdi);
								oos.flush();						 	
						 	}
							in = new ByteArrayInputStream(baos.toByteArray());
							InputStream src = null;
							int blobLength = 0;
							int offset = 1;					
							int numBytesRead = 0;
							int chunkSize = DBProperties.LOB_CHUNK_SIZE;
							//Use DBMS_LOB.WRITE to write to the BLOB data type
							cstmt = connection.prepareCall("BEGIN DBMS_LOB.WRITE (?, ?, ?, ?); END;");
							cstmt.setBlob(1, dstBlob);							
							src = in;
							blobLength = src.available();
							byte[] bytes = new byte[0];
							int b = 0;
							// The first buffer is the smaller of the chunk size and the total. A
							// payload shorter than one chunk is written in a single call; an empty
							// payload gives a zero-length buffer, read returns 0 and nothing is
							// batched.
							if(chunkSize < blobLength){b = chunkSize;}else{b = blobLength;}
							byte[] buffer = new byte[b];
			 				// Each pass batches one DBMS_LOB.WRITE of numBytesRead bytes at a
			 				// 1-based offset. With a chunk size of 4096 and 10000 bytes, writes go
			 				// at offsets 1, 4097 and 8193 with 4096, 4096 and 1808 bytes. The loop
			 				// then ends when read returns -1.
			 				while ((numBytesRead = src.read(buffer, 0, buffer.length)) > 0) {
			 					cstmt.setLong(2, new Long(numBytesRead).longValue());
								cstmt.setLong(3, new Long(offset).longValue());
								cstmt.setBinaryStream(4, new ByteArrayInputStream(buffer));
								cstmt.addBatch();
			                    if(chunkSize < blobLength){b = chunkSize;}else{b = blobLength;}
			                    blobLength = blobLength - b;
			                    offset = offset + b;
			                    buffer = new byte[b];
			                }
							// Batched calls run only here, so no chunk reaches the LOB before the
							// whole payload has been queued.
							cstmt.executeBatch();	
							cstmt.close();
							cstmt = null;	
							// The marker is written after the blob content and in the same
							// transaction, so "<BLOB>" never commits without its data.
							String sqlString=  "Update "+tableName+" set "+inlineColumn+"=? where idA2A2=?";
			            	pstmt = connection.prepareStatement(sqlString);
							pstmt.setString(1,"<BLOB>");												
			            	pstmt.setLong(2, Long.valueOf(idA2A2_1).longValue());
							pstmt.executeUpdate();
							result = true;
							transaction.commit();
							transaction = null;
							logger.debug("completed  WfExternBlobWriter.writeInLineBlob # Writing into blob.(Oracle Database)");
						 } catch (SQLException sqle) {
							logger.debug( "**** SQLException :: while writing contextsignature into blob.(Oracle Database)",sqle);
							sqle.printStackTrace();
							throw sqle;
						} finally {
							if (pstmt != null) pstmt.close();								
							if (cstmt != null) cstmt.close();	
							if (transaction != null) transaction.rollback();
			            } 
					}else{			
						logger.debug("Entering WfExternBlobWriter.writeInLineBlob # Writing into blob.(SQLServer Database)");								
						PreparedStatement pstmt = null;
						PreparedStatement pstmt1= null;
						try {				
					   		 	PDSEncoder out = new PDSEncoder();
								java.io.ByteArrayOutputStream baos = new ByteArrayOutputStream();

								try( ObjectOutputStream oos = out.setOutput(baos);) {
									oos.writeObject(pdi);
									oos.flush();
								}
								// Serialization finishes before the transaction starts, so a
								// serialization failure changes nothing in the database.
								transaction.start();
						 		java.io.ByteArrayInputStream is= new ByteArrayInputStream(baos.toByteArray());						 	
							 	String s_sql=  "Update "+tableName+" set "+blobColumn+"=? where idA2A2=?";
							 	pstmt1 = connection.prepareStatement(s_sql);
								// Streams the bytes as LONGVARBINARY, the generic JDBC way to fill
								// a binary column, with no locator step.
								pstmt1.setObject(1, is, java.sql.Types.LONGVARBINARY);
								pstmt1.setLong(2, Long.valueOf(idA2A2_1).longValue());
								pstmt1.executeUpdate();
								pstmt1.close();
						 			 						 			
								String sqlString=  "Update "+tableName+" set "+inlineColumn+"=? where idA2A2=?";
				            	pstmt = connection.prepareStatement(sqlString);
								pstmt.setString(1,"<BLOB>");												
				            	pstmt.setLong(2, Long.valueOf(idA2A2_1).longValue());
								pstmt.executeUpdate();
								result = true;
							 	transaction.commit();
							 	transaction = null;
							 	logger.debug("completed WfExternBlobWriter.writeInLineBlob # Writing into blob.(SQLServer Database)");					
							}catch (SQLException sqle) {
						     	logger.debug( "**** SQLException :: while writing contextsignature into blob.(SQLServer Database) ",sqle);
						     	sqle.printStackTrace();
						     	throw sqle;
							} finally {
								if (pstmt != null) pstmt.close();								
								if (pstmt1 != null) pstmt1.close();	
							    if (transaction!=null) transaction.rollback();
							} 
					}
			}		
		}
		return result;

	}
	/**
	 * Reads back an object stored by writeInLineBlob. It rebinds the connection to the current
	 * method context and selects id, class name and both columns. Returns null when no row
	 * matches; if several rows matched, the last one read wins.
	 */
	protected  ProcessDataInfo readBlob(String tableName,String inlineByteArrayColumn,
								String blobColumnName,
								String idA2A2_1) throws WTException, IOException, SQLException, Exception {
		ResultSet rs= null;
		PreparedStatement pstmt= null;
		Blob b = null;
		ProcessDataInfo wordDocumentPDI = null;
		    connection = ((WTConnection)MethodContext.getContext().getConnection()).getConnection();	       
			String sqlstr = "Select idA2A2,classnameA2A2,%s,%s from %s where idA2A2=?";
			String sql = String.format(sqlstr, inlineByteArrayColumn, blobColumnName,tableName);
		
			PreparedStatement pstmt3 = connection.prepareStatement(sql);
			pstmt3.setLong(1, Long.valueOf(idA2A2_1).longValue());
			ResultSet rs3 = pstmt3.executeQuery();
				// The keys must equal the column names passed to getInlineObject below, and the
				// positions follow the select list: 1 idA2A2, 2 classnameA2A2, 3 inline column, 4
				// blob column.
				Hashtable ht = new Hashtable(1);
				ht.put("IDA2A2", new Integer(1));
				ht.put("CLASSNAME", new Integer(2));
				ht.put(inlineByteArrayColumn, new Integer(3));
				ht.put(blobColumnName, new Integer(4));
				
				BlobRewriter.isRewriteEnabledForCurrentMethodContext();
				// Switches blob rewriting off for the current method context before WTResultSet
				// reads the blob column.
				BlobRewriter.setRewriteEnabledForCurrentMethodContext(false);
				WTResultSet wtrs = new WTResultSet(rs3,ht);
			
				Transaction transaction = new Transaction();
				try {
					transaction.start();
					while(wtrs.next()) {
						wordDocumentPDI = (ProcessDataInfo) wtrs.getInlineObject(inlineByteArrayColumn, blobColumnName);
					} 
					transaction.commit();
					transaction = null;				
				}catch(Exception e) {
					e.printStackTrace();
					throw e;
				}finally {
					// Rolls back only when commit was not reached; the result sets and statement
					// are closed afterwards in every case.
					if(transaction!=null) {
						transaction.rollback();
					}
					wtrs.close();
					rs3.close();
					pstmt3.close();
				}
				
			return wordDocumentPDI;
			
		}	
}
