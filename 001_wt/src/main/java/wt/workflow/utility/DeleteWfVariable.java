/*
 * Removes one named variable, matched without regard to case, from the serialized process data
 * kept in the rows of a workflow table, then writes each changed object back. main checks the
 * arguments and calls Server.runUtility through the remote method server, which sets an
 * administrator session and runs deleteWfVariable. That method picks the context column from the
 * kind of object the named class builds, selects every row or one row by idA2A2, strips the
 * variable with the execution or template helper, and rewrites the row with writeInLineBlob inside
 * one transaction. The static connection and isOracleDatabase fields are set by deleteWfVariable
 * and read by writeInLineBlob and initEmptyBlob, so those helpers depend on it running first. Each
 * row's result and a final summary are appended to a per-table log file under wt.logs.dir.
 */
package wt.workflow.utility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import oracle.sql.BLOB;

import wt.method.MethodContext;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.pds.AbstractPersistentStore;
import wt.pds.BlobRewriter;
import wt.pds.PDSEncoder;
import wt.pds.WTResultSet;
import wt.pom.DBProperties;
import wt.pom.Transaction;
import wt.pom.WTConnection;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.workflow.definer.ProcessDataInfo;
import wt.workflow.definer.WfTemplateObject;
import wt.workflow.definer.WfVariableInfo;
import wt.workflow.definer.definerResource;
import wt.workflow.engine.ProcessData;
import wt.workflow.engine.WfExecutionObject;
import wt.workflow.engine.WfVariable;

/**
 * Deletes a workflow variable from the process data stored in a workflow table.
 */

public class DeleteWfVariable {

	private static WTProperties properties = null;
	/**
	 * Shared JDBC connection taken from the current method context in deleteWfVariable;
	 * initEmptyBlob and writeInLineBlob use it, so all their statements run in the same
	 * transaction as the row scan.
	 */
	private static Connection connection = null;
	/**
	 * Chooses the blob write path in writeInLineBlob: true when the database product name contains
	 * "oracle", set again in deleteWfVariable and initEmptyBlob.
	 */
	private static boolean isOracleDatabase = false;
	private static String  logsDir="";
	/**
	 * Gives the timestamp prefix that starts every log line.
	 */
	static SimpleDateFormat sdfDate = null;

	static {
		// Any failure while loading the properties or building the date format is rethrown as
		// ExceptionInInitializerError, so the class cannot be used at all rather than running
		// without a log directory.
		try {
			properties = WTProperties.getLocalProperties();
	        logsDir=properties.getProperty("wt.logs.dir");
			sdfDate = new SimpleDateFormat("E MM/dd/yy HH:mm:ss:");
		} catch (Throwable e) {
			System.out.println("Exception in " + DeleteWfVariable.class.getName() + " initializer");
			e.printStackTrace(System.err);
			throw new ExceptionInInitializerError(e);
		}
	}
	
	/**
	 * Entry point that main calls on the method server, with the class name held in the static
	 * CLASSNAME field.
	 */
	public static class Server implements RemoteAccess {

		/**
		 * Runs as administrator, wraps any failure in WTException so it reaches the remote caller,
		 * and returns TRUE only when deleteWfVariable finished without throwing.
		 */
		public static Boolean runUtility(String workflow_tablelist, String variable_name,
				String fileName) throws WTException {
			try {
				SessionHelper.manager.setAdministrator();
				deleteWfVariable(workflow_tablelist, variable_name, fileName);
			} catch (Exception e) {
				throw new WTException(e);
			}
			return Boolean.TRUE;
		}
	}

	/**
	 * workflow_tablelist is a fully qualified class name whose simple name is used as the table
	 * name; fileName is either "IGNORE", meaning every row, or a string of digits naming one
	 * idA2A2.
	 */
	public static void deleteWfVariable(String workflow_tablelist, String variable_name,
			String fileName) throws Exception {
		long starttime = System.currentTimeMillis();
		Transaction transaction = null;
		String columnNm = null;
		String blobColName = null;
		long total_object_count=0,corrupt_object_count=0,object_updatedCount=0;
		String whereClause = "";
		WTResultSet results = null;
		String idA2A2="";
		// This local CLASSNAME hides the static field of the same name inside this method and
		// holds the current row's class name.
		String CLASSNAME="";
		boolean rewriteEnabled_old = false;
		String dbName="";
		
		try {
			connection = ((WTConnection) MethodContext.getContext().getConnection()).getConnection();
		    dbName=connection.getMetaData().getDatabaseProductName().toLowerCase();
			if (dbName.indexOf("oracle") == -1) {
				isOracleDatabase = false;
			} else {
				isOracleDatabase = true;
			}

			// Builds an instance only to test its type, so the class must have a public
			// no-argument constructor; a template object means the data sits in contextsignature,
			// an execution object means context, and any other class is rejected.
			Object wfTable = Class.forName(workflow_tablelist).newInstance();
			if (wfTable instanceof WfTemplateObject) { //if table is template object
				columnNm = "contextsignature";
				blobColName="blob$"+columnNm;
			} else if(wfTable instanceof WfExecutionObject){//if table is execution object
				columnNm = "context";
				blobColName="blob$"+columnNm;
			} else {
				throw new SQLException(WTMessage.getLocalizedMessage(definerResource.class.getName(),"UNKNOWN_TABLE"));
			}

			// For non-Oracle databases use the mixed-case column names
			if (!isOracleDatabase) {
				if (columnNm.equalsIgnoreCase("context"))
					columnNm="context";
				else if(columnNm.equalsIgnoreCase("contextsignature"))
					columnNm="contextSignature";
				if (blobColName.equalsIgnoreCase("blob$context"))
					blobColName="blob$context";
				else if(blobColName.equalsIgnoreCase("blob$contextsignature"))
					blobColName="blob$contextSignature";
			}

			
			// Computed once, so every line written during this run carries the same start
			// timestamp rather than the time of each row.
			String nl = "\n" + sdfDate.format(new Date());

			FileWriter outputFile;
			// For example wt.workflow.engine.WfProcess gives WfProcess, which is then used
			// directly as the table name in the SQL text.
			String TabNm = workflow_tablelist
					.substring(workflow_tablelist.lastIndexOf(".") + 1);

			// The table name and the id are placed into SQL or parsed as numbers, so only names of
			// letters and ids of digits (or the word IGNORE) are let through.
			if(!TabNm.matches("[a-zA-Z]*"))
			{
				System.out.println("Table " + TabNm + " does not exist.");
				throw new SQLException(WTMessage.getLocalizedMessage(definerResource.class.getName(),"UNKNOWN_TABLE"));
			}
			if (fileName != null && !fileName.equalsIgnoreCase("IGNORE") && !fileName.matches("[0-9]*")) 
			{
				System.out.println("Table Column " + fileName + " does not exist.");
				throw new SQLException(WTMessage.getLocalizedMessage(definerResource.class.getName(),"UNKNOWN_DB_COLUMN"));
			}
			   
				File fileName1 = new File(logsDir+File.separator+"DeleteWfVariable_"+TabNm+".log");
				// Opened in append mode, so repeated runs against the same table add to one log
				// file instead of replacing it.
				outputFile = new FileWriter(fileName1,true);
				outputFile.write("\n "+nl+" : : : : Got connection  : : : : : To :: "+connection.getMetaData().getURL());

            String selectSQL = null;

		// With "IGNORE" the whole table is scanned; otherwise the query is limited to the single
		// row whose idA2A2 equals the parsed fileName.
		if (fileName.equalsIgnoreCase("IGNORE")) {
				selectSQL = "SELECT idA2A2,classnameA2A2,"+ columnNm + ", "+blobColName+" FROM " + TabNm;
			} else {
				selectSQL = "SELECT idA2A2,classnameA2A2,"+ columnNm + ", "+blobColName+" FROM " + TabNm + " where idA2A2=?";
				whereClause = "idA2A2=";
			}

			PreparedStatement statement;
			ResultSet resultSet;

			// A non-empty whereClause marks the one-row query, which is the only one with a
			// parameter to bind.
			if (whereClause.length() != 0) {
				statement = prepareStatement(selectSQL, connection);
				statement.setLong(1, Long.valueOf(fileName));

				resultSet = statement.executeQuery();
			} else {
				statement = prepareStatement(selectSQL, connection);

				resultSet = statement.executeQuery();
			}

			// Maps the names that WTResultSet lookups use to their positions in the SELECT list,
			// so "IDA2A2" and "CLASSNAME" must match the keys passed to getString below.
			Hashtable<String, Integer> columnIndexes = new Hashtable<String, Integer>(
					1);
			columnIndexes.put("IDA2A2", new Integer(1));
			columnIndexes.put("CLASSNAME", new Integer(2));
			columnIndexes.put(columnNm, new Integer(3));
			columnIndexes.put(blobColName, new Integer(4));

			// Saves the current blob-rewrite setting and turns it off for the scan; the saved
			// value is put back once the results are closed.
			rewriteEnabled_old = BlobRewriter
					.isRewriteEnabledForCurrentMethodContext();
			BlobRewriter.setRewriteEnabledForCurrentMethodContext(false);

			results = new WTResultSet(resultSet, columnIndexes);

		transaction = new Transaction();
		// Writes the column header of the log table before any row is read.
		if (total_object_count == 0) {
			  outputFile.write("\n "+nl+" ======================================================================================================================================================");
			  outputFile.write("\n "+nl+"  IDA2A2             CLASS                                                             RESULT     ");
			  outputFile.write("\n "+nl+" ======================================================================================================================================================");
		  }

		// All row updates share one transaction: it commits once after the loop, and the finally
		// block rolls back if anything throws before the commit.
		try {
				transaction.start();

				while (results.next()) {
					total_object_count++;
				
					idA2A2=results.getString("IDA2A2");
					CLASSNAME=results.getString("CLASSNAME");

					try {
						
						// Asks WTResultSet for the stored object using both the inline column and
						// the blob column names.
						Object context = results.getInlineObject(columnNm, blobColName);

							// Execution rows hold ProcessData and template rows hold
							// ProcessDataInfo; each goes to its own helper, which returns null
							// when the variable is absent.
							if (context instanceof ProcessData) {
								ProcessData bo=null;
								bo=deleteVariableFromExecutionObject((ProcessData) context, variable_name);
								if(bo!=null)
								{
									// The updated count and the success line are only written when
									// the write returns true; a false return leaves no log line
									// for the row.
									if(writeInLineBlob(bo, TabNm, columnNm, blobColName, idA2A2))
									{
										object_updatedCount++;
									 outputFile.write("\n "+nl+"  "+idA2A2+"             "+CLASSNAME+"                       Successfully persisted data into blob.     ");
									 outputFile.write("\n "+nl+" ======================================================================================================================================================");									
									}					
								}else{
									 outputFile.write("\n "+nl+"  "+idA2A2+"             "+CLASSNAME+"                       Requested variable "+ variable_name +" not found or doesn't exist.     ");
									 outputFile.write("\n "+nl+" ======================================================================================================================================================");																			
								}
							} else if (context instanceof ProcessDataInfo) {
								ProcessDataInfo bo=null;
								bo = deleteVariableFromTemplateObject(
										(ProcessDataInfo) context, variable_name);
								if(bo!=null)
								{
									if(writeInLineBlob(bo, TabNm, columnNm, blobColName, idA2A2))
									{
										object_updatedCount++;
									 outputFile.write("\n "+nl+"  "+idA2A2+"             "+CLASSNAME+"                       Successfully persisted data into blob.     ");
									 outputFile.write("\n "+nl+" ======================================================================================================================================================");									
									}					
								}else{
									 outputFile.write("\n "+nl+"  "+idA2A2+"             "+CLASSNAME+"                       Requested variable "+ variable_name +" not found or doesn't exist.     ");
									 outputFile.write("\n "+nl+" ======================================================================================================================================================");																			
								}
					} else {
							 outputFile.write("\n "+nl+"  "+idA2A2+"             "+CLASSNAME+"                       Context is null     ");
							 outputFile.write("\n "+nl+" ======================================================================================================================================================");
					}
					} catch (Exception e) {
						// A failure on one row is counted as corrupt and the loop moves on, so the
						// other rows are still committed.
						corrupt_object_count++;
						e.printStackTrace();
						e.getStackTrace();
					}
				}
				transaction.commit();
				// Clearing the reference tells the finally block that the commit happened and no
				// rollback is needed.
				transaction = null;
			} finally {
				if (transaction != null) {
					transaction.rollback();
				}
			}

			if (results != null) {
				results.close();
			}
			if (resultSet != null) {
				resultSet.close();
			}
			if (statement != null) {
				statement.close();
			}
			BlobRewriter
					.setRewriteEnabledForCurrentMethodContext(rewriteEnabled_old);
			
			 outputFile.write("\n "+nl+"  ::  ============================================ FINAL SUMMARY ========================================  ::");
			 // For example 3 updated out of 10 with 1 corrupt means 6 rows either lacked the
			 // variable, held no process data, or failed to write.
			 outputFile.write("\n "+nl+"       "+object_updatedCount+"  :: updated out of Total Records :: "+total_object_count);
			 outputFile.write("\n "+nl+"       "+corrupt_object_count+"  :: Corrupted out of Total Records :: "+total_object_count);
			 outputFile.write("\n "+nl+" Time taken for DeleteWfVariable = "+(System.currentTimeMillis()- starttime) +" ms");
			 if (outputFile != null) {
					outputFile.close();
				}
				}
			catch (Exception e) {
			e.printStackTrace();
			throw e;
			}
				}
	
	/**
	 * Returns the same ProcessData with its variable list shortened, or null when no variable name
	 * matches. With variables a, B and c and name "b", the first pass finds B, the new array has
	 * length 2, and the second pass copies a and c into it.
	 */
	private static ProcessData deleteVariableFromExecutionObject(
			ProcessData processData,
			String variable_name) {
		ProcessData bo = null;
		boolean varMatch=false;
		bo =  processData;
		WfVariable[] procVars = bo.getVariableList();
		
		// First pass only decides whether a match exists, so the new array is never built when
		// nothing will be removed.
		for (int k = 0; k < procVars.length; k++) {
			
			WfVariable currentVar = procVars[k];
			currentVar.getValue();
			if (currentVar.getName().equalsIgnoreCase(variable_name)) {
				varMatch=true;
				break;
			}
		}
		if (varMatch) {
			// Sized for exactly one removed variable; k2 is the next free slot and only advances
			// for kept variables.
			WfVariable[] modifiedVars = new WfVariable[procVars.length-1]; 
			int k2=0;
			for (int k = 0; k < procVars.length; k++) {
				WfVariable currentVar = procVars[k];
	
				if (variable_name.equalsIgnoreCase(currentVar.getName())) {
					System.out.println(" Variable to be deleted :: "+currentVar);
				} else {
					modifiedVars[k2] = currentVar;
					k2++;
				}
			}
			bo.setVariables(modifiedVars);
		}else{
			bo = null;
		}
		return bo;
	}

	/**
	 * Same two-pass removal as the execution helper, but on WfVariableInfo entries, and the
	 * remaining entries are handed to setVariables as a Vector in their original order.
	 */
	private static ProcessDataInfo deleteVariableFromTemplateObject(
			ProcessDataInfo processDataInfo,
			String variable_name) throws WTPropertyVetoException {

		ProcessDataInfo bo=null;
		boolean varMatch=false;
		bo =  processDataInfo;
		WfVariableInfo[] procVarInfo = bo.getVariableList();
			for (int k = 0; k < procVarInfo.length; k++) {
				WfVariableInfo currentVarInfo = procVarInfo[k];
			if (currentVarInfo.getName().equalsIgnoreCase(variable_name)) {
				varMatch=true;
				break;
			}
		}
		
		if (varMatch) {
			WfVariableInfo[] modifiedVarsInfo = new WfVariableInfo[procVarInfo.length-1]; 
			int k2=0;
			for (int k = 0; k < procVarInfo.length; k++) {
				WfVariableInfo currentVarInfo = procVarInfo[k];
				if (variable_name.equalsIgnoreCase(currentVarInfo.getName())) {
					System.out.println(" Variable Info to be deleted :: "+currentVarInfo);
				} else {
					
					modifiedVarsInfo[k2] = currentVarInfo;
					k2++;
				}
			}
			Vector finalVector = new Vector(Arrays.asList(modifiedVarsInfo));
			bo.setVariables(finalVector);
		}else{
			bo = null;
		}
		return bo;
	}

	/**
	 * Returns a Blob for the blob column of the row with idA2A2 key1. On Oracle it first stores an
	 * empty LOB and then selects the row FOR UPDATE, which locks it and yields a locator that
	 * dbms_lob.write can fill; elsewhere it only selects the current value.
	 */
	private static Blob initEmptyBlob(String tableName, String ColumnName,String key1)throws SQLException, WTException, Exception {
		ResultSet rs = null;
		PreparedStatement ps = null;
		String selectSqlQuery = null;
		String dbName="";

		 // The database type is read again here so this method uses the same connection metadata
		 // test as deleteWfVariable.
		 dbName=connection.getMetaData().getDatabaseProductName().toLowerCase();
			if (dbName.indexOf("oracle") == -1) {
				isOracleDatabase = false;
			} else {
				isOracleDatabase = true;
			}

		try {
			if(isOracleDatabase){
			
			
			selectSqlQuery = "UPDATE " + tableName + " SET " + ColumnName+  "=? WHERE " + "idA2A2" + "=?";

			ps = prepareStatement(selectSqlQuery, connection);

			ps.setBlob(1, BLOB.empty_lob());
			ps.setLong(2, Long.valueOf(key1));

			ps.executeUpdate();

			ps.close();

			selectSqlQuery = "SELECT " + ColumnName+  " FROM " + tableName+ " WHERE " + "idA2A2" + "=?"+ " FOR UPDATE";
			}else{
			
				selectSqlQuery = "SELECT " + ColumnName+  " FROM " + tableName+ " WHERE " + "idA2A2" + "=?";
			}
			
			ps = prepareStatement(selectSqlQuery, connection);
			ps.setLong(1, Long.valueOf(key1));

			rs = ps.executeQuery();
			rs.next();

			return rs.getBlob(1);
		} catch (SQLException sqle) {
			System.out.println("**** SQLException in WfExternBlobWriter.initEmptyBlob.");
			System.out.println("**** sqlString is: " + selectSqlQuery);
			System.out.println("**** tableName is: " + tableName);
			System.out.println("**** SQLException: " + sqle);
			throw sqle;
		}
		catch (Exception e) {
			System.out.println("**** SQLException in WfExternBlobWriter.initEmptyBlob.");
			System.out.println("**** sqlString is: " + selectSqlQuery);
			System.out.println("**** tableName is: " + tableName);
			System.out.println("**** SQLException: " + e);
			throw e;
		} finally {
			if (ps != null)
				ps.close();
			if (rs != null)
				rs.close();
		}
	}

	/**
	 * Stores data in the row keyed by key and returns true on success. The data is encoded as a
	 * string first; if the string is longer than MAX_SQL_STRING_SIZE, the serialized bytes go to
	 * the blob column and the context column gets the marker "<BLOB>", otherwise the string is
	 * stored inline and the blob column is set to null. Returns false when data is null or a write
	 * fails.
	 */
	private static boolean writeInLineBlob(Serializable data, String TabNm,
			String contextFieldName, String blobFieldName, String key) throws IOException, SQLException, WTException,
			Exception {
		boolean retValue=false;
		Blob blob = null;
		if (data != null) {
			String varchar = null;
			varchar = PDSEncoder.encode(data);
			if (varchar.length() > (AbstractPersistentStore.MAX_SQL_STRING_SIZE)) {

				if(isOracleDatabase){

				PreparedStatement ps_update = null;
				CallableStatement ps2 = null;
				// The savepoint lets a failed blob write be undone without rolling back the rows
				// already written in the same transaction.
				Savepoint savepoint = connection.setSavepoint();
		        try {
		        		blob = initEmptyBlob(TabNm, blobFieldName, key);
						byte[] UtfbasedBuffer = null;
						PDSEncoder encoder = new PDSEncoder();
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						// The object is serialized through the encoder's own stream, so the blob
						// holds the encoder's binary form rather than the encoded string.
						ObjectOutputStream out = encoder.setOutput(baos);
		
						try {
							out.writeObject(data);
							out.flush();
						} finally {
							if (out != null) {
								out.close();
							}
						}
		
						UtfbasedBuffer = baos.toByteArray();
		
						// Write To blob
						ByteArrayInputStream binaryInputStream = new ByteArrayInputStream(
								UtfbasedBuffer);
						long numBytes = baos.size();
						final long LOB_CHUNK_SIZE =DBProperties.LOB_CHUNK_SIZE;
						// Offsets for dbms_lob.write start at 1. Suppose the chunk size were 1000
						// and the data 2500 bytes: the loop adds writes of 1000 at offset 1, 1000
						// at offset 1001 and 500 at offset 2001.
						long offset = 1;
				        ps2 = connection.prepareCall("begin dbms_lob.write (?, ?, ?, ?); end;");
				        ps2.setBlob(1, blob);
				        long bytesToWrite = 0L;
				        // write the serialized data in chunks of at most LOB_CHUNK_SIZE bytes
				        for (; numBytes > 0; numBytes -= bytesToWrite) {
				          bytesToWrite = (LOB_CHUNK_SIZE < numBytes) ? LOB_CHUNK_SIZE : numBytes;
				          ps2.setLong(2, bytesToWrite);
		                  ps2.setLong(3, offset);
		                  // Every batched entry takes its bytes from the same input stream, one
		                  // chunk after the other.
		                  ps2.setBinaryStream(4, binaryInputStream, (int) bytesToWrite);
		                  ps2.addBatch();
		                  offset += bytesToWrite;
		                }
				        ps2.executeBatch();
						ps2.close();
		
						// Done after the blob is filled, so the context column is only marked
						// "<BLOB>" once the bytes have been written.
						ps_update = prepareStatement("Update "+ TabNm + " set "+ contextFieldName + "=? where "+"idA2A2"+"=?",connection);
					    
						varchar = "<BLOB>";
					    ps_update.setString(1, varchar);
					    ps_update.setLong(2, Long.valueOf(key));
					    ps_update.executeUpdate();
					    
					    retValue=true;
				} catch (SQLException sqle) {
					System.out.println("**** SQLException :: while writing contextsignature into blob.(Oracle Database)");
					connection.rollback(savepoint);
					sqle.printStackTrace();
					retValue=false;
				} catch (Exception e) {
					System.out.println("**** Exception :: while writing contextsignature into blob.(Oracle Database)");
					connection.rollback(savepoint);
					e.printStackTrace();
					retValue=false;
		        }finally{
		           if(ps_update!=null){
		                  ps_update.close();
		                }
		                if(ps2!=null){
		                    ps2.close();
		              
		                  }
		        }
				} else{
					PreparedStatement ps_update = null;
					PreparedStatement ps_blob = null;

					try {
						byte[] UtfbasedBuffer = null;
						PDSEncoder encoder = new PDSEncoder();
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						ObjectOutputStream out = encoder.setOutput(baos);
						try {
							out.writeObject(data);
							out.flush();
						} finally {
							if (out != null) {
								out.close();
							}
						}

						UtfbasedBuffer = baos.toByteArray();
						ByteArrayInputStream bis = new ByteArrayInputStream(UtfbasedBuffer);
							
						ps_blob = prepareStatement("Update "+ TabNm + " set "+ blobFieldName + "=? where "+"idA2A2"+"=?",connection);
						// Outside Oracle the whole serialized buffer is sent as one LONGVARBINARY
						// stream instead of chunked LOB writes.
						ps_blob.setObject(1,bis, Types.LONGVARBINARY);
					    ps_blob.setLong(2, Long.valueOf(key));
						ps_blob.executeUpdate();				
						ps_blob.close();

						ps_update = prepareStatement("Update "+ TabNm + " set "+ contextFieldName + "=? where "+"idA2A2"+"=?",connection);
					    
						varchar = "<BLOB>";
					    ps_update.setString(1, varchar);
					    ps_update.setLong(2, Long.valueOf(key));
					    ps_update.executeUpdate();
					    
					    retValue=true;
					} catch (SQLException sqle) {
						System.out.println("**** SQLException :: while writing contextsignature into blob.(SQLServer Database)");
						sqle.printStackTrace();
						retValue=false;
					} catch (Exception e) {
						System.out.println("**** Exception :: while writing contextsignature into blob.(SQLServer Database)");
						e.printStackTrace();
						retValue=false;
			        }finally{
			           if(ps_update!=null){
			        	   ps_update.close();
			                }
			                if(ps_blob!=null){
			                	ps_blob.close();
			                  }
			        }
				}
			}else{			
				PreparedStatement ps=null;
				// short enough to store inline in the context column
				try {
							// One statement sets both columns, so an inline value never sits next
							// to an old blob for the same row.
							ps = prepareStatement("Update "+ TabNm + " set "+ contextFieldName + "=?,"+blobFieldName+"=? where "+"idA2A2"+"=?",connection);
						    ps.setString(1, varchar);
						    ps.setNull(2, Types.BLOB);
						    ps.setLong(3, Long.valueOf(key));
						    ps.executeUpdate();
						    
						    retValue=true;
						} catch (SQLException sqle) {
							System.out.println("**** SQLException :: while writing contextsignature into varchar.");
							sqle.printStackTrace();
							retValue=false;
						} catch (Exception e) {
							System.out.println("**** Exception :: while writing contextsignature into blob.");
							e.printStackTrace();
							retValue=false;
				        }finally{
				           if(ps!=null){
				                  ps.close();
				                }
				        }
					}			
		} //end if data != null

		return retValue;
	}

	/**
	 * Writes one result row in the same layout as the log lines written inside deleteWfVariable's
	 * loop.
	 */
	public static void printResults(FileWriter out,String nl,String idA2A2,String CLASSNAME,String status) throws IOException
	{
	 out.write("\n "+nl+"  "+idA2A2+"             "+CLASSNAME+"                       "+status+"     ");
	 out.write("\n "+nl+" ======================================================================================================================================================");
	}

	/**
	 * Prints the command-line usage; the id argument is optional and, when left out, every row of
	 * the table is processed.
	 */
	private static void displayHelp() 
	{
		System.out.println("\n");
		StringBuffer strB = new StringBuffer();
			strB.append("USAGE:\nwindchill wt.workflow.utility.DeleteWfVariable <TableName> <VariableName> <Ida2a2>").append("\t[-help]").append("\n\n");
			strB.append("\n  <TableName>       :- Specifies fully qualified table/class name.");
			strB.append("\n  <VariableName>    :- Specifies variable name to be deleted.");
			strB.append("\n  <Ida2a2>(Optional):- Specifies Id of row from which variable to be deleted.");			
			strB.append("\n  -help             :- Usage");
		System.out.println(strB.toString() + "\n");
	}
		
	private static PreparedStatement prepareStatement(String sql, Connection connection) throws SQLException {
		return connection.prepareStatement(sql);
	}

	/**
	 * Names the nested Server class, which is the target class that main passes to the remote
	 * invoke call.
	 */
	private static String CLASSNAME = Server.class.getName();

	public static void main(String args[])  {

		try {

				// No arguments or -help shows the usage; the variables named self and
				// primarybusinessobject are refused before any remote call is made.
				if (args.length == 0 || (args.length > 0 && args[0].equalsIgnoreCase("-help"))) {
		  			displayHelp();
		  		} 
				else if(args[1].equalsIgnoreCase("self")||args[1].equalsIgnoreCase("primarybusinessobject")) 
				{
					System.out.println("\n Utility can't delete self and Primary business object.");
				}
				else {
				        // With three or more arguments the third is passed as the row id and any
				        // extra ones are ignored; with exactly two, "IGNORE" is passed so every
				        // row is processed.
				        if (args.length > 2) {
						        Class<?>[] types = {String.class, String.class, String.class};
						        Object[] objects = {args[0],args[1],args[2]};
						        System.out.println("\n You must login as a user from the Administrator group.");
						        RemoteMethodServer.getDefault().invoke("runUtility", CLASSNAME, null, types, objects);
						        System.out.println("\n You are successfully logged in. ");
				          }
				 		if (args.length == 2) { // if all ida2a2 to be processed
					 					Class<?>[] types = {String.class, String.class, String.class};
					 					Object[] objects = {args[0],args[1],"IGNORE"};
					 					System.out.println("\n You must login as a user from the Administrator group.");
				 						RemoteMethodServer.getDefault().invoke("runUtility", CLASSNAME, null, types, objects);
				 						System.out.println("\n You are successfully logged in. ");
				 		}
				}
			} catch (Exception e) {
		    	System.out.println("\n Exception : DeleteWfVariable failed with following stacktrace :: ");
			    e.printStackTrace();
			}
			// Exits with status 0 whether or not the remote call succeeded, so failures only show
			// up in the printed stack trace.
			System.exit(0);
	}
}
