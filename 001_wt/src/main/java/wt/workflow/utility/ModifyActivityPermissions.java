/*
 * Rewrites the stored context signature of assigned-activity templates whose task name is
 * WfAugment. Each of their assignees gets a permission map covering every role of the parent
 * process template, and each role gets the Context Team resource pool. main has the method server
 * run Server.runUtility, which takes administrator rights and calls reportObjects. reportObjects
 * walks every WfAssignedActivity inside one Transaction; for each match, setupParticipants gathers
 * the template's assignees and calls assignDefaultPermissionsAndResourcePool once per assignee.
 * That method edits the template in memory and hands it to modifyDB, which prints the result
 * through verifyData and writes the encoded signature straight into the WfAssignedActivityTemplate
 * row, inline or as a chunked blob.
 */
package wt.workflow.utility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import oracle.sql.BLOB;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.method.MethodContext;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.org.WTUser;
import wt.pds.AbstractPersistentStore;
import wt.pds.PDSEncoder;
import wt.pds.StatementSpec;
import wt.pom.DBProperties;
import wt.pom.Transaction;
import wt.pom.WTConnection;
import wt.project.Role;
import wt.query.QuerySpec;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.workflow.definer.ProcessDataInfo;
import wt.workflow.definer.WfAssignedActivityTemplate;
import wt.workflow.definer.WfProcessTemplate;
import wt.workflow.work.WfAssignedActivity;
import wt.workflow.work.WfAssignee;
import wt.workflow.work.WfPrincipalAssignee;

/**
 * ModifyActivityPermissions - is used to modify default permissions and resource pools for activity templates of type WfAugment.
 * 
 * This utility should be run as Administrator
 * 
 * The modified context signature of each activity template is written directly into the database.
 * 
 * This will write a summary to a LOG file.
 * 
 */
public class ModifyActivityPermissions {

	private static WTProperties properties= null;
	/**
	 * Shared JDBC connection set in reportObjects; initEmptyBlob and writeInLineBlob use it for
	 * every raw SQL write, so reportObjects must run first.
	 */
	private static Connection conn = null;
	private static String logsDir = "";
	static SimpleDateFormat sdfDate = null;
	/**
	 * Binary name of the nested Server class, e.g.
	 * wt.workflow.utility.ModifyActivityPermissions$Server, used by main as the method-server
	 * target.
	 */
	private static String CLASSNAME 		= null;


	static{
		// Any failure here becomes an ExceptionInInitializerError, leaving the class unusable.
		try {
		    // Obtain WT properties for later use.
			properties = WTProperties.getLocalProperties();
			logsDir= properties.getProperty("wt.logs.dir");
		    // Obtain simple date format for any debugging messages
			sdfDate = new SimpleDateFormat("E MM/dd/yy HH:mm:ss:");
		    // Obtain classname.
			CLASSNAME = Server.class.getName();
		} catch (Throwable t) {
			System.out.println("Exception in " + ModifyActivityPermissions.class.getName()
							+ " initializer");
			t.printStackTrace(System.err);
			throw new ExceptionInInitializerError(t);
		}
	}


	/**
	 * Server - Expose Static methods through a Server Instance.
	 * 
	 */
	public static class Server implements RemoteAccess {

		/**
		 * Called by name from main through RemoteMethodServer; exceptions rethrown by
		 * reportObjects are wrapped in a WTException for the caller.
		 */
		public static Boolean runUtility() throws WTException {
			try {
				// Set Administrator privileges.
				SessionHelper.manager.setAdministrator();
				reportObjects();
			} catch (Exception exception) {
				throw new WTException(exception);
			}
			return Boolean.TRUE;
		}
	}

	public static void reportObjects() throws WTException, IOException, SQLException, Exception {
		long startTimeMillis = System.currentTimeMillis();
		long CorruptedIN=0;
		long TotalRecordsIN=0;
		FileWriter fileWriter = null;
		QueryResult qr = null;
		String timeStamp="";

		try {
			conn = (((WTConnection)MethodContext.getContext().getConnection()).getConnection());
			// Computed once with a leading newline, so every summary line carries the start time
			// rather than the time it was written.
			timeStamp="\n"+sdfDate.format(new Date());
			fileWriter = new FileWriter(logsDir+File.separator+"ModifyActivityPermissions.log" , true);
			fileWriter.write(	"\n "+ timeStamp + " : : : : Got connection  : : : : : To :: "+conn.getMetaData().getURL());

			// commit sets trx to null, so the finally block rolls back only when something threw
			// before the commit.
			Transaction trx = new Transaction();
			try{
				trx.start();
				
				// No filter in the query; every assigned activity is read and the task-name test
				// in the loop picks the WfAugment ones.
				QuerySpec querySpec = new QuerySpec(WfAssignedActivity.class);
				qr = PersistenceHelper.manager.find((StatementSpec) querySpec);
				
				System.out.println("\n  :: Got Remote connection to :: "+conn.getMetaData().getURL());
				System.out.println("\n ----------------- S T A R T I N G     T R A N S A C T I O N ------------------\n");
				while(qr.hasMoreElements()) {
					WfAssignedActivity wfa = (WfAssignedActivity) qr.nextElement();
					WfAssignedActivityTemplate aat = (WfAssignedActivityTemplate) wfa.getTemplate().getObject();
					if (aat.getTaskName().equalsIgnoreCase("WfAugment")){ 
						System.out.println(" Setup Participant Activity Name :: "+wfa.getName());
						ModifyActivityPermissions.setupParticipants(aat, (WfProcessTemplate) aat.getParentTemplate().getObject());
						// Counts activities, not templates, so a template used by two activities
						// is updated and counted twice.
						TotalRecordsIN++;
					}
				}
				
				trx.commit();
				trx=null;
				System.out.println("\n ----------------- E N D I N G      T R A N S A C T I O N ------------------");
			}
			finally{
				if(trx!= null){   
					trx.rollback();
				}
			}
			
			fileWriter.write(	"\n "+ timeStamp+" ======================================================================== SUMMARY ======================================================================");
			// On the path that reaches these lines CorruptedIN is still 0, so the total equals the
			// number of WfAugment activities handled.
			fileWriter.write(	"\n "+ timeStamp+" "+ CorruptedIN +"  :: Corrupted out of Total Records :: "+ (CorruptedIN +TotalRecordsIN) );
			fileWriter.write(	"\n "+ timeStamp+" Time taken for ModifyActivityPermissions = "+(System.currentTimeMillis()-startTimeMillis) +" ms");
			fileWriter.close();

		} catch (Exception e) {
			e.printStackTrace();
			CorruptedIN++;
			throw e;
		}
	}
	
	/**
	 * Assignees are all actor-role and role assignees plus principal assignees whose principal is
	 * a WTUser; the roles are the keys of the parent process template's role map, and each
	 * assignee leads to its own edit and database write.
	 */
	private static void setupParticipants(
		WfAssignedActivityTemplate aat,
		WfProcessTemplate procTemplate) throws WTException, Exception 
	{
		
		System.out.println();
		System.out.println("Entering ModifyActivityPermissions" +
		".setupParticipants");
		System.out.println("params procTemplate: procTemplate.getName() :: "+ procTemplate.getName());
		System.out.println("params aat: aat.getName() :: " + aat.getName());

		HashMap roleMap = procTemplate.getRolesInCurrentTemplate();
		System.out.println("Number of Roles in the current process Template :: "+roleMap.size());

		Vector assigneeVector = new Vector();

		Enumeration actorRoleAssignees = aat.getActorRoleAssignees();
		while (actorRoleAssignees.hasMoreElements()){
			assigneeVector.add((WfAssignee) actorRoleAssignees.nextElement());
		}

		Enumeration roleAssignees = aat.getRoleAssignees();
		while (roleAssignees.hasMoreElements()){
			assigneeVector.add((WfAssignee) roleAssignees.nextElement());
		}

		Enumeration principalAssignees = aat.getPrincipalAssignees();
		while (principalAssignees.hasMoreElements()){
			WfPrincipalAssignee wfPrincipalAssignee = (WfPrincipalAssignee) principalAssignees.nextElement();

			// Principal assignees that are not users, such as groups, get no permissions.
			if (wfPrincipalAssignee.getPrincipal().getObject() instanceof WTUser){
				assigneeVector.add(wfPrincipalAssignee);
			}
		}

		System.out.println("Number of assignees in the AssignedActivity Template :: " + assigneeVector.size());

		Iterator iter = assigneeVector.iterator();

		while (iter.hasNext()){
			assignDefaultPermissionsAndResourcePool(
				(WfAssignee) iter.next(),
				roleMap.keySet(),
				aat);
		}
	}


	/**
	 * Gives every role in roles the same permission array and the Context Team resource pool, sets
	 * that role map as the assignee's permissions on the template, then writes the template's
	 * context signature to the database.
	 */
	private static void assignDefaultPermissionsAndResourcePool(
		WfAssignee assignee, Set<Role> roles,
		WfAssignedActivityTemplate aat)
		throws WTException, Exception 
	{
		System.out.println();
		System.out.println("Entering ModifyActivityPermissions" +
			".assignDefaultPermissionsAndResourcePool");
		System.out.println("params roles: roles.size() :: " + roles.size());
		System.out.println("params aat: aat.getName() :: " + aat.getName());
		System.out.println("params assignee: assignee.getName() :: " +
			assignee.toString());
		System.out.println("Task Name: aat.getTaskName() :: " + aat.getTaskName());


		Iterator roleIter = roles.iterator();
		HashMap graspMap = new HashMap();
		Boolean[] defaultGrasp = null;
		// Reloads the template so each assignee's edit starts from the stored object; the new
		// reference stays local, and the caller keeps its own.
		aat = (WfAssignedActivityTemplate)PersistenceHelper.manager.refresh(aat);
		// Callers reach this only after matching WfAugment, so the all-true array is the usual
		// choice; the other applies only if the refreshed task name differs.
		if (aat.getTaskName().equalsIgnoreCase("WfAugment")){
			defaultGrasp = new Boolean[] { true, true, true};
		}
		else{
			defaultGrasp = new Boolean[] { true, false, false};
		}
		while (roleIter.hasNext()){
			Role role = (Role) roleIter.next();
			System.out.println("Adding permission and resourcepool for role : "+role.getDisplay());
			// Every role is mapped to the same Boolean array instance, not a copy per role.
			graspMap.put(role,defaultGrasp);
			aat.addResourcePool("Context Team",role);
		}
		// The change is only in memory until modifyDB writes the context signature column
		// directly.
		aat.setPermissionMap(assignee, graspMap);
		modifyDB(aat);
	}

	/**
	 * verifyData only prints; the write is keyed by the template's numeric object id.
	 */
	private static void modifyDB(WfAssignedActivityTemplate aat)throws  Exception{
		verifyData(aat);
		String table="WfAssignedActivityTemplate";
		// contextSignature holds either the encoded text itself or the marker <BLOB>, in which
		// case blob$contextSignature holds the bytes.
		String column="contextSignature";
		String blobColumn="blob$contextSignature";
		long assignedAciID = aat.getPersistInfo().getObjectIdentifier().getId();
		ProcessDataInfo pdi = aat.getContextSignature();
		try {
			// Write failures are printed and rethrown, so the transaction is rolled back.
			writeInLineBlob(pdi, table,column, blobColumn,String.valueOf(assignedAciID));
		} catch (Exception e) {
			System.out.println("Exception occured in ModifyActivityPermissions.writeInLineBlob method "+ e);
			throw e;
		}
	}

	/**
	 * Prints the resource pools of each role in the permission map of the first assignee that has
	 * one; it changes nothing and does not reject any data.
	 */
	private static void verifyData(WfAssignedActivityTemplate aat) throws Exception{
		System.out.println("Verifying ProcessDataInfo of the WfAssignedActivity :  "+aat.getName() );
		ProcessDataInfo processDataInfo = aat.getContextSignature();

		HashMap permissions;

		Vector assigneeVector = new Vector();
		Enumeration actorRoleAssignees = aat.getActorRoleAssignees();
		while (actorRoleAssignees.hasMoreElements()){
			assigneeVector.add((WfAssignee) actorRoleAssignees.nextElement());
		}

		Enumeration roleAssignees = aat.getRoleAssignees();
		while (roleAssignees.hasMoreElements()){
			assigneeVector.add((WfAssignee) roleAssignees.nextElement());
		}

		Enumeration principalAssignees = aat.getPrincipalAssignees();
		while (principalAssignees.hasMoreElements()){
			WfPrincipalAssignee wfPrincipalAssignee = (WfPrincipalAssignee) principalAssignees.nextElement();

			if (wfPrincipalAssignee.getPrincipal().getObject() instanceof WTUser){
				assigneeVector.add(wfPrincipalAssignee);
			}
		}

		Iterator assigneeVecIter = assigneeVector.iterator();

		// Only the first assignee that has a permission map is reported.
		while (assigneeVecIter.hasNext()){
				WfAssignee assignee = (WfAssignee) assigneeVecIter.next();
				permissions = aat.getPermissionMap(assignee);
				if (permissions == null) {
					continue;
				}
				Set<Role> test = permissions.keySet();
				for (Role nextRole1 : test) {
					for (String nextResPool1 : aat.getResourcePoolStrings(nextRole1)) {
						System.out.println("Resource Pool selected for Role : "+ nextRole1.getDisplay() + " is : " + nextResPool1);
					}
				}
				break;
		}
	}
	
	/**
	 * Sets the blob column to an empty Oracle LOB, then selects it FOR UPDATE to lock the row and
	 * obtain a writable locator; a locator has to exist before DBMS_LOB.WRITE can fill it.
	 */
	private static Blob initEmptyBlob(String tableName, String blobColumnName, String objectIdentifier)
	throws SQLException, WTException
	{
		ResultSet rset = null;
		PreparedStatement pstmt = null;
		String sqlString = null;
	
		Statement stmt = conn.createStatement();
		try {
			sqlString =
				String.format("UPDATE %s SET %s=? WHERE idA2A2=?",
					tableName, blobColumnName);
			pstmt = conn.prepareStatement(sqlString);
			pstmt.setBlob(1, BLOB.empty_lob());
			pstmt.setString(2, objectIdentifier);
			pstmt.executeUpdate();
	
			sqlString =
				"SELECT " + blobColumnName + " FROM " +
					tableName + " WHERE idA2A2=" + objectIdentifier + " FOR UPDATE";
			rset = stmt.executeQuery(sqlString);
			rset.next();
			return rset.getBlob(1);
		} catch (SQLException sqlException) {
			System.out.println("**** SQLException in ModifyActivityPermissions.initEmptyBlob.");
			System.out.println("**** sqlString is: " + sqlString);
			System.out.println("**** tableName is: " + tableName);
			System.out.println("**** SQLException: " + sqlException);
			throw sqlException;
		} finally {
			if (null != stmt) {
				stmt.close();
			}
			if (null != pstmt) {
				pstmt.close();
			}
			if (null != rset) {
				rset.close();
			}
		}
	}

	/**
	 * Encodes pdi as text; above AbstractPersistentStore.MAX_SQL_STRING_SIZE characters it is
	 * serialized into the blob and the text column gets <BLOB>, otherwise the text goes inline and
	 * the blob is nulled; a null pdi writes nothing.
	 */
	private static void writeInLineBlob(ProcessDataInfo pdi, String tableName, String columnName, String blobColumnName, String objectIdentifier)
		throws IOException, SQLException, WTException{
		System.out.println("Entering ModifyActivityPermissions.writeInLineBlob");

		String test=null;

		if(pdi != null){
			test=PDSEncoder.encode(pdi);
		
			// Write into length of varchar or blob decided by the length.
			if(test.length()>AbstractPersistentStore.MAX_SQL_STRING_SIZE){
				System.out.println("Entering ModifyActivityPermissions.writeInLineBlob # Writing into blob.");
				
				PreparedStatement pstmt= null;
				CallableStatement cs1 = null;
				// Point that the catch below rolls back to, undoing only this blob write.
				Savepoint savepoint = conn.setSavepoint();
				try {
			    	Blob b=initEmptyBlob(tableName , blobColumnName,objectIdentifier);
					PDSEncoder pdse = new PDSEncoder();
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// The ObjectOutputStream returned here writes the serialized ProcessDataInfo
					// into bos.
					ObjectOutputStream oos = pdse.setOutput(bos);
					// If writing fails, a failure while closing is attached to it as suppressed;
					// if writing succeeds, a close failure propagates by itself.
					Throwable primary = null;
					try {
						oos.writeObject(pdi);
						oos.flush();
					} catch (Throwable t) {
						primary = t;
						throw t;
					} finally {
						if (oos != null) {
							if (primary != null) {
								try {
									oos.close();
								} catch (Throwable closeError) {
									primary.addSuppressed(closeError);
								}
							} else {
								oos.close();
							}
						}
					}

					// All chunks in the batch are bound to this single stream of the serialized
					// bytes.
					ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());

					// offset is the 1-based LOB offset and chunkSize is at most chunkLimit; for example
					// 10000 bytes with a 4096 limit writes 4096 at 1,
					// 4096 at 4097 and 1808 at 8193.
					long bytesLeft = bos.size();
					long offset = 1L;
					long chunkSize = 0L;
					long chunkLimit = DBProperties.LOB_CHUNK_SIZE;
    				// DBMS_LOB.WRITE takes the locator, the amount, the 1-based offset and the
    				// data; one batched call is added per chunk.
    				cs1 = conn.prepareCall("BEGIN DBMS_LOB.WRITE (?, ?, ?, ?); END;");
					cs1.setBlob(1, b);
					while (bytesLeft > 0L) {
						chunkSize = chunkLimit < bytesLeft ? chunkLimit : bytesLeft;
						cs1.setLong(2, chunkSize);
						cs1.setLong(3, offset);
						cs1.setBinaryStream(4, bis, (int)chunkSize);
						cs1.addBatch();
						offset += chunkSize;
						bytesLeft -= chunkSize;
					}
					// The chunk writes run only here, once every chunk has been added.
					cs1.executeBatch();
					cs1.close();
					
					// Marker written into the text column so a reader knows the value lives in the
					// blob column.
					test="<BLOB>";
					String sqlString = String.format("Update %s set %s=? where ida2a2=?", tableName,columnName);
					pstmt = conn.prepareStatement(sqlString);
					pstmt.setString(1, test);
					pstmt.setLong(2, Long.valueOf(objectIdentifier));
					pstmt.executeUpdate();
				} catch (SQLException e) {
					System.out.println("**** SQLException :: while writing contextsignature into blob.");
					// A part-written blob is undone, so this template is left as stored and the run goes on.
					conn.rollback(savepoint);
					return;
				}finally{
					if(pstmt!= null){
						pstmt.close();
					}
					if(cs1!= null){
						cs1.close();
					}
				}
				return;
			}
			else{ //Write into varchar
					PreparedStatement ps= null;
					try{
						System.out.println("Entering ModifyActivityPermissions.writeInLineBlob # Writing into varchar.");
						
						// Both columns are set in one update, so the row never holds the new text
						// beside an old blob.
						String sqlString = String.format("Update %s set %s=?, %s=? where ida2a2=?", tableName,columnName,blobColumnName);
						ps = conn.prepareStatement(sqlString);
						ps.setString(1, test);
						// Clears any blob left over from an
						// earlier, longer value.
						ps.setNull(2, java.sql.Types.BLOB);
						ps.setLong(3, Long.valueOf(objectIdentifier));
						ps.executeUpdate();
					}catch(SQLException se){
						System.out.println("**** SQLException :: while writing contextsignature into varchar.");
						// Rethrown, so a failed inline write stops the whole run.
						throw se;
					}finally{
						if(ps!= null){
							ps.close();
						}
					}
					return;
			}
		}
	}
	
	/**
	 * Same client entry as the other utility: it calls runUtility on the method server and exits
	 * with status 0 whether or not the call succeeded.
	 */
	public static void main(String[] args) {
		try {
			
			// This is required to login the user from the Administrator group.
			System.out.println("\n You must login as a user from the Administrator group.");
			//Invoke the Server
			RemoteMethodServer.getDefault().invoke("runUtility",CLASSNAME,null,null,null);
			System.out.println("\n You are successfully logged in. ");

		} catch( Exception e ) {
			System.out.println("\n Exception : ModifyActivityPermissions failed with following stacktrace :: ");
			e.printStackTrace();
		}
		System.exit(0);
	}
	
}
