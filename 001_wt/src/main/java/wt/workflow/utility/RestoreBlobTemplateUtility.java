/*
 * Restores workflow template context signatures whose Oracle BLOB column was left empty, copying
 * them from a source table named in local properties into the table of a chosen template class.
 * main calls runUtility remotely on the server. After an admin check, runUtility stores the method
 * context's JDBC connection in a static field that every later step reads. It then finds the
 * target table, collects the ids of rows whose BLOB is empty in the target but not in the source,
 * and reads those rows back from the source. It remaps their variable classes, adds newer
 * permissions and writes them back inside one transaction.
 */
package wt.workflow.utility;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import wt.access.AccessPermission;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTHashSet;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.pds.AbstractPersistentStore;
import wt.pds.PDSEncoder;
import wt.pds.WTResultSet;
import wt.pom.Transaction;
import wt.pom.WTConnection;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.workflow.definer.PermissionSet;
import wt.workflow.definer.ProcessDataInfo;
import wt.workflow.definer.WfTemplateObject;
import wt.workflow.definer.WfVariableInfo;
import wt.workflow.engine.WfInlineBlobHelper;

/**
 * Every method below reads the static connection field that runUtility sets, so these methods only
 * work while a runUtility call is in progress.
 */
public class RestoreBlobTemplateUtility
{
  private static WTProperties properties = null;
  /**
   * Set from the method context in runUtility and reset to null in its finally block; every query
   * and write below goes through it.
   */
  private static Connection connection = null;
  private static String logsDir = "";
  static SimpleDateFormat sdfDate = null;
  private static String CLASSNAME = null;
  private static final Pattern TABLE_NAME_PAT = Pattern.compile("\\s");
  /**
   * Starts true but is recomputed from the driver's product name at each runUtility call; it
   * decides whether restoration runs at all and, in writeInLineBlob, which BLOB writer is used.
   */
  private static boolean isOracleDatabase = true;
  /**
   * Table the good context signatures are read from, taken from the
   * wt.workflow.utility.sourceTableName property and placed unquoted into the SQL text of both
   * source queries.
   */
  private static String sourceTableName="";
  /**
   * Fully qualified class name, compared ignoring case in getTableName, that picks which
   * WfTemplateObject descendant's table gets repaired.
   */
  private static String targetClassName="";
  private static Logger log = null;
  
  /**
   * Runs once at class load; any failure becomes an ExceptionInInitializerError, so the class
   * cannot be used if the local properties cannot be read.
   */
  static
  {
    try
    {
    	RestoreBlobTemplateUtility.properties = WTProperties.getLocalProperties();
    	RestoreBlobTemplateUtility.logsDir = properties.getProperty("wt.logs.dir");
    	RestoreBlobTemplateUtility.sdfDate = new SimpleDateFormat("E MM/dd/yy HH:mm:ss:");
    	// main passes this name to RemoteMethodServer, so the remote call lands on the nested
    	// Server class rather than the outer one.
    	RestoreBlobTemplateUtility.CLASSNAME = Server.class.getName();
    	RestoreBlobTemplateUtility.sourceTableName = properties.getProperty("wt.workflow.utility.sourceTableName");
    	RestoreBlobTemplateUtility.targetClassName = properties.getProperty("wt.workflow.utility.targetClassName");
    	log = LogR.getLogger("wt.workflow.utility");
    }
    catch (Throwable ex)
    {
    	log.debug("Exception in " + RestoreBlobTemplateUtility.class.getName() + " initializer");
    	ex.printStackTrace(System.err);
    	throw new ExceptionInInitializerError(ex);
    }
  }
  
  /**
   * Implementing RemoteAccess is what lets RemoteMethodServer invoke runUtility inside the method
   * server, where MethodContext can hand out a database connection.
   */
  public static class Server implements RemoteAccess 
  {
	  /**
	   * Returns true on every normal completion, including when no table is found or the database
	   * is not Oracle; any failure after the admin check is rethrown as WTException once the
	   * static connection is cleared.
	   */
	  public static Boolean runUtility() throws WTException, SQLException
	  {
		  // Only a site administrator may run it, and the refusal leaves the shared connection alone.
		  WorkflowTemplateCheckIn.Server._server_checkAdminUser();
		  try
		  {
			  // Runs the rest as the administrator principal; this happens only after the check
			  // above has accepted the caller.
			  SessionHelper.manager.setAdministrator();
			  log.debug("IN [RestoreBlobTemplateUtility.runUtility]");
			  // The raw JDBC connection is unwrapped from WTConnection and kept in the static
			  // field so the helper methods can use it without a parameter.
			  connection = ((WTConnection) MethodContext.getContext().getConnection()).getConnection();  
			  // Any product name containing "oracle", in any case, counts as Oracle; the dbms_lob
			  // calls in findCorruptedObjectIds need it.
			  isOracleDatabase = connection.getMetaData().getDatabaseProductName().toLowerCase().contains("oracle"); 			  
			  log.debug("isOracleDatabase :: " + isOracleDatabase);
			 ArrayList<Long> corruptedBlobObjectIds = new ArrayList<Long>();
			 new WTHashSet();
			  //Fetch Table Name to be updated with Blob data
			 
			  String tableName = getTableName();
			  
			  //Restore Blob only for Oracle DB and only when table name is not empty
			  if(isOracleDatabase && tableName != null && !tableName.equals(""))
			  {					  
					  //Find the Ids of records which have 0-byte Blob data but have Blob data in the source table
					  findCorruptedObjectIds(corruptedBlobObjectIds, tableName);
					  // Update those records having corrupted Blob value with correct value
					  restoreBlobData(corruptedBlobObjectIds, tableName);
			  }
			  else
			  {
				  log.debug("Invalid Table Name");
			  }
				log.debug("Out [RestoreBlobTemplateUtility.runUtility]");
		  }
		  catch (Exception e)
		  {
				log.debug("Exception [RestoreBlobTemplateUtility.runUtility] " + e);
				throw new WTException(e);
		  }
		  finally
		  {
			  // The connection belongs to the method context, so it is only let go here, not closed.
			  connection = null;
		  }
		return true;
	  }
  }	

	  /**
	   * Fills the caller's list rather than returning one, so ids are appended to whatever it
	   * already holds. Source rows go into a map keyed by id, then each target row is kept only if
	   * its id is in the map with a non-zero length. Example: target id 1001 has length 0, and the
	   * source maps 1001 to 5120 and 1002 to 0; only 1001 is added, and a target id missing from
	   * the source is skipped.
	   */
	  public static void findCorruptedObjectIds(ArrayList<Long> corruptedBlobObjIDs, String tableName) throws WTException, IOException, SQLException, Exception
	  {
		  log.debug("IN [RestoreBlobTemplateUtility.findCorruptedObjectIds]");
		  String str = null;
		  Statement statement = null;
		  ResultSet resultSet = null;
		  Hashtable<String, Integer> columns = null;
		  String columnName = "contextSignature";
		  String blobColumnName = "blob$" + columnName;
		  long blobID = 0;
		  long blobLength = 0;
		  WTResultSet sourceDBRecords = null;
		  WTResultSet targetDBRecords = null;
		  try
		  {			  	
			  // fetching all entries from the target table having legacy varchar Blob entries with empty Blob data
			  str = "SELECT  idA2A2 , dbms_lob.getlength(blob$" + columnName + ")" + " from " + tableName+ 
					  " where " + "(" + columnName+ " = '<BLOB>')" + " and dbms_lob.getlength(blob$" + columnName + ")=0";
			  log.debug("sqlstatement :: " + str);
			  statement = connection.createStatement();
			  resultSet = statement.executeQuery(str);
			  // Mapping the targetDB records in variable
			  columns = new Hashtable(1);
			  columns.put("OID", new Integer(1));
			  columns.put("BLOBSIZE", new Integer(2));
			  targetDBRecords = new WTResultSet(resultSet, columns);

			  // fetching all entries from the source table having legacy varchar Blob entries
			  str = "SELECT  idA2A2 " + " , dbms_lob.getlength(blob$" + columnName + ")" + " from " + sourceTableName+ " where " + "(" + columnName+ " = '<BLOB>')";
			  log.debug("sqlstatement :: " + str);
			  statement = connection.createStatement();
			  resultSet = statement.executeQuery(str);
			  // Mapping the sourceDB records in variable
			  columns = new Hashtable(1);
			  columns.put("OID", new Integer(1));
			  columns.put("BLOBSIZE", new Integer(2));
			  sourceDBRecords = new WTResultSet(resultSet, columns);
			  
			  
			  // Maps each source id to its LOB length; a repeated id keeps the last length read.
			  HashMap oidLengthMappinfInSource = new HashMap();
			  //Caching the sourceDB records for matching
			  while(sourceDBRecords.next())
			  {				 
				  //fetching OID and BlobSize from sourceDB
				  long blobObjectLength=0;
				  long blobObjectID =  sourceDBRecords.getLong("OID") ;
		          blobObjectLength = sourceDBRecords.getLong("BLOBSIZE");
		          oidLengthMappinfInSource.put(blobObjectID,blobObjectLength);
		          log.debug("Values Oid::"+blobObjectID+"\tSize ::"+blobObjectLength);
			  }
			  //Matching the targetDB records with sourceDB records
			  while(targetDBRecords.next())
			  {		
				  //fetching OID and BlobSize from targetDB
				  long blobObjectLength=0;
				  long blobObjectID =  targetDBRecords.getLong("OID") ;
		          blobObjectLength = targetDBRecords.getLong("BLOBSIZE");
		              // The query already kept only length 0 rows, so the length test repeats that
		              // condition; the real filter is whether the id exists in the source.
		              if(blobObjectLength==0 && oidLengthMappinfInSource.containsKey(blobObjectID) )
		              {
		            	  //If the targetDB OID is available in sourceDB
			              long lengthFromSourceDB = (Long) oidLengthMappinfInSource.get(blobObjectID);
			              // A source length of 0 means the source copy is empty too, so there is
			              // nothing to restore from.
			              if(blobObjectLength==0&&lengthFromSourceDB!=0)
			              {
			            	  //add it for fixing targetDatabase record
			            	  log.debug("In the list added value as :: "+blobObjectID);
			            	  corruptedBlobObjIDs.add(blobObjectID);
			              }
		              }    
		    
			  }
		   
			  
		  }
		  catch (Exception e)
		  {
			log.debug("Exception [RestoreBlobTemplateUtility.findCorruptedObjectIds] " + e);
			throw new WTException(e);
		  }
		  finally
		  {
				  if(targetDBRecords!=null) 
				  {
					  targetDBRecords.close();
				  }
		          if(resultSet!=null) 
		          {
		        	  resultSet.close();
		          }  
		          if(statement!=null) 
				  {
		        	  statement.close();
				  }
		          if(sourceDBRecords!=null) 
		          {
		        	  sourceDBRecords.close();
		          }
		  }
		log.debug("Out [RestoreBlobTemplateUtility.findCorruptedObjectIds]");
	  }
	  
  /**
   * Walks the descendants of WfTemplateObject and returns the unqualified name of the first
   * concrete, persistable class whose full name equals targetClassName ignoring case. The name is
   * returned only if the connected user's schema has that upper-cased table with a
   * CONTEXTSIGNATURE column. Example: x.y.MyTemplate is looked up as MYTEMPLATE and MyTemplate is
   * returned. Returns null when nothing qualifies.
   */
  public static String getTableName() throws WTException, IOException, SQLException
  {
	  log.debug("IN [RestoreBlobTemplateUtility.getTableName]");
	  String str = "";
	  Statement statement = null;
	  ResultSet resultSet = null;
	  Hashtable columns = null;
	  long oidA2A2 = 0;	    
	  Class c = null;	    
	  int currentRefId;
	  Class clzz = WfTemplateObject.class;
      ClassInfo[] classInfos = WTIntrospector.getClassInfo(clzz).getDescendentInfos();
      String className = "";
      
      String tableName = null;
	  int bytesScanned = 0;
	  int blobByteLen = 0;
	  DatabaseMetaData dbmd = connection.getMetaData();
	  // The database user name is passed as the schema pattern, so only the schema named like the
	  // connecting user is searched.
	  String tablePref = dbmd.getUserName();
         
      long curScan =0 ;
      long percentageScanned = 0;
	  log.debug( "[getTableName] Number Of Variables are::"+classInfos.length);

      for( int classCounter=0; classCounter < classInfos.length; classCounter++ )
      {
    	
    	boolean isCheckRequired = false;  
    	ClassInfo info = classInfos[ classCounter ];
        if( info.isConcrete() && info.isPersistable() )
        {
         
          c = info.getConcreteClass( );
          className = info.getClassname();
          //Check whether it is equal to Target Class Name
          if(targetClassName.equalsIgnoreCase(className))
          {
	          // Takes everything after the last dot; with no dot, lastIndexOf gives -1 and the
	          // whole name is kept.
	          String tName = className.substring(className.lastIndexOf(".")+1, className.length());
	          log.debug( "[getTableName] className to process::"+ tName);
	          // The table qualifies only if it has a CONTEXTSIGNATURE column
	          ResultSet contextSignatureColumns = dbmd.getColumns( null, tablePref, tName.toUpperCase(), "CONTEXTSIGNATURE" );	                
	          
	          // Any row returned by getColumns means the column exists; a matching class without
	          // it leaves tableName null and the loop goes on.
	          if(contextSignatureColumns.next())
	          {
	        	  isCheckRequired = true;
	          }
	          
	    	  if(isCheckRequired)
			  {
	    		  tableName = tName;
	    		  log.debug("TableName :: "+tableName);
	    		  break;
			  }
	    	  
          }
          
         
        }
        
      }
    log.debug("Out [RestoreBlobTemplateUtility.getTableName]");  
  	return tableName;
   }
  
  /**
   * Selects id, class name, the varchar column and the BLOB column for the given ids; oidSB must
   * be a parenthesized list of ? placeholders, one per id the caller later binds.
   */
  private static PreparedStatement prepareStatement(Connection conn, StringBuffer tableName, StringBuffer oidSB) throws SQLException {
	    return conn.prepareStatement(
	      (new StringBuffer("SELECT idA2A2,classnameA2A2,contextSignature, blob$contextSignature")).append(" FROM ").append(tableName).append(" where idA2A2 in ").append(oidSB).toString());
	  }
  
  
	  /**
	   * Reads the good copies of the listed rows from sourceTableName. Inside one Transaction, it
	   * then rebuilds each decoded ProcessDataInfo and writes it to the same id in tableName. Ids
	   * the source query does not return are left untouched.
	   */
	  public static void restoreBlobData(ArrayList<Long> corruptedBlobObjIDs, String tableName) throws WTException, IOException, SQLException, Exception
	  {
		  log.debug("In [RestoreBlobTemplateUtility.restoreBlobData]");
		  // No corrupted record was found: there is nothing to restore.
		  if (corruptedBlobObjIDs.isEmpty())
			  return;
		
		  String str =null;
		  Statement statement = null;
		  Hashtable columns = null;
		  ResultSet resultSet = null;
		  String columnName = "contextSignature";
		  String blobColumnName = "blob$" + columnName;
		  long ida2a2 = 0;
		  PreparedStatement ps = null;
		  
		  StringBuffer oidSB = new StringBuffer();
		  int cnt=0;
		  // Builds one placeholder per id: three ids give (?,?,?).
		  for (int i = 0; i < corruptedBlobObjIDs.size(); i++)
		  {
		      if (i == 0)
		        oidSB.append("(?"); 
		      else 
		        oidSB.append(",?"); 
		      cnt++;
		  } 
		  if (cnt != 0)
		    oidSB.append(")"); 
				  
		      // JDBC parameters are 1-based, so binding starts at 1 and follows the same list
		      // order used to build the placeholders.
		      int i =1;
		      ps = prepareStatement(connection, new StringBuffer(sourceTableName), oidSB);
		      for(Long corruptedObjectID:corruptedBlobObjIDs )
		      {
		        ps.setLong(i, corruptedObjectID.longValue());
		        i++;
		      }
			  resultSet = ps.executeQuery();	
			  // Mapping the records in variable again
			  columns = new Hashtable(1);
			  columns.put("OID", new Integer(1));
			  columns.put("CLASSNAME", new Integer(2));
			  // Columns 3 and 4 are registered under their real names because getInlineObject is
			  // called with exactly those names below.
			  columns.put(columnName, new Integer(3));
			  columns.put(blobColumnName, new Integer(4));
			  WTResultSet rs = new WTResultSet(resultSet, columns);	  
			  // Only the writes are inside the transaction; the source query above has already
			  // run.
			  Transaction trx = new Transaction();
			  try
			  {
				  trx.start();
				  
				  ProcessDataInfo pdi = null;
				  String classname = null;
				  
				  while (rs.next())
				  {
						ida2a2 = rs.getLong("OID");
						classname = rs.getString("CLASSNAME");
						pdi = (ProcessDataInfo)rs.getInlineObject(columnName, "blob$"+ columnName);
						ida2a2 = rs.getLong("OID");
						log.debug("columnName:: "+classname );
						log.debug("ida2a2:: "+ida2a2);
						// only a readable context signature is written back
						 if(pdi!=null)
						 {
							//remap variable classes and add the newer permissions
							 updateContextSignature(pdi);
							 // The return value of updateContextSignature is ignored, so the
							 // signature is written back even when nothing in it changed.
							 writeInLineBlob(pdi, tableName, columnName, blobColumnName,String.valueOf(ida2a2));
						 }
					
				    }
				  
				  trx.commit();
                  // Nulling trx after commit keeps the finally block from rolling back a committed
                  // transaction; on any exception trx stays set and every write in the loop is
                  // undone.
                  trx = null;   
                  
			  }
			  catch (Exception e)
			  {
				  log.debug("Exception [RestoreBlobTemplateUtility.restoreBlobData] " + e);
				  throw new WTException(e);
			  }
			  finally
			  {
				  if (trx != null)
				  {
			           trx.rollback();
				  }
				  if(rs!=null)
				  {
					  rs.close();
				  }
				  if(resultSet!=null)
				  {
					  resultSet.close();
				  }
				  if(statement!=null)
				  {
					  statement.close();
				  }
				  if(ps!=null) 
				  {
					  ps.close();
				  }
					   
			  }  
			  log.debug("Out [RestoreBlobTemplateUtility.restoreBlobData]");
			  
	  }
	  
	/**
	 * Re-encodes the signature with PDSEncoder and picks the storage by the encoded length. Above
	 * AbstractPersistentStore.MAX_SQL_STRING_SIZE, it goes to the BLOB column through the Oracle
	 * or SQL Server writer chosen by isOracleDatabase; otherwise the string goes to the varchar
	 * column. SQLExceptions are logged and rethrown unchanged, so restoreBlobData rolls back.
	 */
	private static void writeInLineBlob(ProcessDataInfo pdi, String tableName,String columnName,String blobColumnName, String ida2a2) throws IOException, SQLException, WTException
	{
		log.debug("IN [RestoreBlobTemplateUtility.writeInLineBlob] className:"+tableName+" ida2a2::"+ida2a2);			
		String valueFromReader = null;
		
		if (pdi != null)
		{
			valueFromReader = PDSEncoder.encode(pdi);		
			
			log.debug("[RestoreBlobTemplateUtility.writeInLineBlob] blob size is::"+valueFromReader.length());
			
			// The test is strictly greater, so a string exactly at the limit still goes to the
			// varchar column.
			if (valueFromReader.length() > AbstractPersistentStore.MAX_SQL_STRING_SIZE)
			{
			// write in a blob
			log.debug("Entering RestoreBlobTemplateUtility.writeInLineBlob # Writing into blob.");		
				if (isOracleDatabase) 
				{
					log.debug("Entering RestoreBlobTemplateUtility.writeInLineBlob # Writing into blob. : Oracle DB");
					try
					{
							WfInlineBlobHelper.writeBlob(pdi, tableName, columnName, blobColumnName,String.valueOf(ida2a2), connection);
					}
					catch (SQLException e)
					{
						log.debug("SQLException [RestoreBlobTemplateUtility.writeInLineBlob] # Writing into blob" + e);
						throw e;
					}
					
				}
				else 
				{
					try
					{				  
						log.debug("Entering RestoreBlobTemplateUtility.writeInLineBlob # Writing into blob. :  SQL DB");
						WfInlineBlobHelper.writeSQLBlob(pdi, tableName, columnName,  blobColumnName,String.valueOf(ida2a2), connection);		
					}
					catch (SQLException e)
					{
						e.printStackTrace();
						log.debug(" [RestoreBlobTemplateUtility.writeInLineBlob] SQLException :: while writing contextsignature into blob.(SQLServer Database)");
						throw e;
					}				  
					
				}
				
				
			}
			else
			{
				try {			 
						log.debug("Entering RestoreBlobTemplateUtility.writeInLineBlob # Writing into varchar.");
						// Only this path passes the already encoded string; the BLOB writers
						// receive the ProcessDataInfo itself.
						WfInlineBlobHelper.writeInVarChar(valueFromReader, tableName, columnName,  blobColumnName,String.valueOf(ida2a2), connection);
					}
					catch (SQLException e)
					{
						e.printStackTrace();
						log.debug("SQLException [RestoreBlobTemplateUtility.writeInLineBlob] # Writing into varchar" + e);
						throw e;
						
					}
				}
			}
		
		}
  
  	/**
  	 * Returns true when any variable's class had to be remapped or any permission set held MODIFY,
  	 * and only then passes the vector back through setVariables. Each changed WfVariableInfo is
  	 * put back at the same index of pdi's vector.
  	 */
  	public static boolean updateContextSignature(ProcessDataInfo pdi) throws WTException
	{
		log.debug("IN [RestoreBlobTemplateUtility.updateContextSignature]");
		int count = 0;
		Vector var = pdi.getVariables();
		String originalID = "";
		WfVariableInfo varInfo = null;
		Class _class = null;
		PermissionSet permissionSet = null;
		boolean isUpdated = false;
		try
		{
			
			int size = var.size();
			
			for (int i = 0; i < size; i++)
			{
				varInfo = (WfVariableInfo)var.elementAt(i);
				// The stored type name is kept so it can be mapped if its class can no longer be
				// loaded.
				originalID = varInfo.getTypeName();
				
				try
				{
					_class = varInfo.getVariableClass();
				}
				catch (WTRuntimeException rte)
				{
					Throwable _t = rte.getNestedThrowable();
					// Only a missing class is repaired: the old name is mapped to its current
					// class name and loaded; if that load also fails, the ClassNotFoundException
					// is caught below and wrapped.
					if (_t instanceof ClassNotFoundException)
					{
						String newName = PersistenceHelper.getMappedClassname(originalID);
						_class = Class.forName(newName);
						varInfo.setVariableClass(_class);
						var.setElementAt( varInfo, i);
						isUpdated = true;
					}
					else
					{
						log.debug("Exception [RestoreBlobTemplateUtility.updateContextSignature] rethrow exception");
						throw new WTException( rte);
					}
				}
				
				// _class is assigned on every pass, by getVariableClass or by the remap, so it
				// never carries over from an earlier variable.
				if( _class != null )
				{
					permissionSet = varInfo.getPermissionList();		
					if(permissionSet != null)
					{
						
						boolean _isUpdated = updateAllPermissions(permissionSet);
						
						// Works as an OR: once any variable sets isUpdated it stays true.
						if (_isUpdated && !isUpdated)
							isUpdated = _isUpdated;

						// The same permission set is stored back even when updateAllPermissions
						// added nothing.
						varInfo.setPermissionList(permissionSet);
						// Set permissionSet at same index again
						var.setElementAt( varInfo, i);
					}
				}
			}
			if (isUpdated)
				pdi.setVariables(var);
		}
		catch (ClassNotFoundException e)
		{
			log.debug("Exception [RestoreBlobTemplateUtility.updateContextSignature] ClassCastExeption while executing RestoreBlobTemplateUtility in Method updateContextSignature " + e);
			throw new WTException(e);
		}
		catch (WTPropertyVetoException e)
		{
			log.debug(" Exception [RestoreBlobTemplateUtility.updateContextSignature]" + e);
			throw new WTException(e);
		}	
		log.debug("OUT [RestoreBlobTemplateUtility.updateContextSignature] updated::"+isUpdated);			
		return isUpdated;
	}
  
	/**
	 * Applies all six grants in a fixed order. Because the first five results are dropped, a set
	 * holding only READ, DELETE or CREATE gains permissions yet yields false.
	 */
	private static boolean updateAllPermissions(PermissionSet permissionSet) throws WTException
	{
		log.debug("IN [RestoreBlobTemplateUtility.updateAllPermissions]");	
		boolean modifyIdentityGranted;
		try 
		{
			grantDownload(permissionSet);
			grantModifyContent(permissionSet);
			grantChangeDomain(permissionSet);
			grantCreateByMove(permissionSet);
			grantChangeContext(permissionSet);
			// only the modify identity grant decides the result
			modifyIdentityGranted = grantModifyIdentity(permissionSet);
		}

		catch (WTRuntimeException e)
		{
			log.debug("Exception [RestoreBlobTemplateUtility.updateAllPermissions]" + e);	
			throw new WTException(e);
		
		}
		catch (Exception e)
		{
			log.debug("Exception [RestoreBlobTemplateUtility.updateAllPermissions]" + e);			
			throw new WTException(e);
		}
		log.debug("OUT [RestoreBlobTemplateUtility.updateAllPermissions]");	
		return modifyIdentityGranted;
	}

	/**
	 * Anyone who may READ gets DOWNLOAD; the return says READ was present, not that DOWNLOAD was
	 * new, so a second call on the same set still returns true.
	 */
	private static boolean grantDownload(PermissionSet permissionSet)
	{
		boolean permissionFound = false;
		if ( permissionSet.hasPermission(AccessPermission.READ.toString()) )
		{
			permissionSet.addPermission( AccessPermission.DOWNLOAD.toString() );
			permissionFound = true;
		}
		return permissionFound;
	}
  
	/**
	 * MODIFY holders gain MODIFY_CONTENT; the return reports only that MODIFY was present.
	 */
	private static boolean grantModifyContent(PermissionSet permissionSet)
	{
		boolean permissionFound = false;
		if ( permissionSet.hasPermission(AccessPermission.MODIFY.toString()) )
		{
			permissionSet.addPermission( AccessPermission.MODIFY_CONTENT.toString() );
			permissionFound = true;
		}
		return permissionFound;
	}

  
  	/**
  	 * DELETE triggers both this grant and grantChangeContext, so a set with DELETE gains
  	 * CHANGE_DOMAIN and CHANGE_CONTEXT together.
  	 */
  	private static boolean grantChangeDomain(PermissionSet permissionSet)
  	{
  		boolean permissionFound = false;
  		if ( permissionSet.hasPermission(AccessPermission.DELETE.toString()))
  		{
  			permissionSet.addPermission(AccessPermission.CHANGE_DOMAIN.toString());
  			permissionFound = true;
  		}
  		return permissionFound;
    }
  
	/**
	 * CREATE holders gain CREATE_BY_MOVE; the return reports only that CREATE was present.
	 */
	private static boolean grantCreateByMove(PermissionSet permissionSet)
	{
		boolean permissionFound = false;
		if (permissionSet.hasPermission(AccessPermission.CREATE.toString()))
		{
			permissionSet.addPermission(AccessPermission.CREATE_BY_MOVE.toString());
			permissionFound = true;
		}
		return permissionFound;
	}

  
  private static boolean grantChangeContext(PermissionSet permissionSet)
  {
    boolean permissionFound = false;
    if ( permissionSet.hasPermission(AccessPermission.DELETE.toString()) )
    {
    	permissionSet.addPermission(AccessPermission.CHANGE_CONTEXT.toString());
    	permissionFound = true;
    }
    return permissionFound;
  }
  
  /**
   * Shares its MODIFY trigger with grantModifyContent; its return is the one updateAllPermissions
   * passes up, true for any set holding MODIFY even if MODIFY_IDENTITY was already there.
   */
  private static boolean grantModifyIdentity(PermissionSet permissionSet)
  {
    boolean permissionFound = false;
    if (permissionSet.hasPermission(AccessPermission.MODIFY.toString()))
    {
      permissionSet.addPermission(AccessPermission.MODIFY_IDENTITY.toString());
      permissionFound = true;
    }
    return permissionFound;
  }
  
    /**
     * Invokes runUtility with no arguments on the Server class through the default
     * RemoteMethodServer. The success line prints only if the remote call returned. Any exception
     * is logged and printed, and the process exits with status 0 either way.
     */
    public static void main(String[] args) 
    {
    	try
        {
            System.out.println("\n You must login as a user from the Administrator group.");
            Class[] methodTypes = new Class[0];
            Object[] methodArgs = new Object[0];
            RemoteMethodServer.getDefault().invoke("runUtility",CLASSNAME, null, methodTypes, methodArgs);
            System.out.println("\n You are successfully logged in. ");
        }
        catch (Exception e)
        {
        	log.debug("\n Exception : ReadBlob failed with following stacktrace :: ");
        	e.printStackTrace();
        }
    	System.exit(0);
     }
  
}
