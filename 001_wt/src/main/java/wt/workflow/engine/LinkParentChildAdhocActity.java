/*
 * Command-line utility that finds ad hoc activities whose parent WfBlock row no longer exists and
 * recreates the missing block rows under their original ids. main calls Server.runUtility through
 * the method server, which stores the method context's JDBC connection in a static field and calls
 * run. run reads the orphaned activities, traces each one to a process and its candidate parent ad
 * hoc activities, and fills maps keyed by missing block id. matchAndCreateBlocks picks a parent
 * for each block, comparing times when there are several candidates, and createBlocks saves a new
 * block and rewrites its id to the missing one. Every helper uses the shared connection, so
 * runUtility must set it before run starts.
 */
package wt.workflow.engine;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.ReferenceFactory;
import wt.inf.container.WTContainerRef;
import wt.method.MethodContext;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.pom.WTConnection;
import wt.session.SessionHelper;
import wt.workflow.definer.WfTemplateObjectReference;
import wt.workflow.utility.WorkflowTemplateCheckIn;

public class LinkParentChildAdhocActity {
	/**
	 * Set once by runUtility and read by every helper; it is null until then, so a helper called
	 * earlier would throw a NullPointerException on its first prepareStatement.
	 */
	private static Connection connection = null;
	/**
	 * Implements RemoteAccess so that main can have runUtility run inside the method server
	 * through RemoteMethodServer.
	 */
	public static class Server
	    implements RemoteAccess

	  {
	    public static Boolean runUtility() throws Exception
	    {
	    	
	    	// Only a site administrator may run it; it then runs as administrator so the save and
	    	// refresh of new WfBlock objects are permitted.
	    	WorkflowTemplateCheckIn.Server._server_checkAdminUser();
	    	SessionHelper.manager.setAdministrator();
	     
	        WTConnection wconn = (WTConnection) MethodContext.getContext().getConnection();
	        long t1 = System.currentTimeMillis();
	       
	        // The raw JDBC connection is kept for direct SQL; matchAndCreateBlocks commits on it
	        // after each block.
	        connection = wconn.getConnection();
	       
	        LinkParentChildAdhocActity.run();
	        long t2 = System.currentTimeMillis();
	        long diff = t2 - t1;
	        System.out.println("Done with utility run in " + diff + " ms");
	       
	        // run catches and prints its own exceptions, so this returns true even when the repair
	        // stopped partway.
	        return true;
	    	   
	    }
	  }
	/**
	 * Gathers, for each missing block, its candidate parent ad hoc ids, its container and its
	 * process, then hands them to matchAndCreateBlocks. Any exception is printed and not rethrown.
	 */
	private static void run() throws Exception {
			  
				ResultSet res = null;
			    try {
			    	
			      Statement stmt = connection.createStatement();
			      // Selects ad hoc activities whose parent reference names a WfBlock id that is
			      // absent from WfBlock; each row gives the child id, its wtkey, the missing block
			      // id and the container class name and id.
			      String findCorruptionSql = "Select ah.classnamekeycontainerReferen as classnamekeycontainerReferen,ah.idA3containerReference as idA3containerReference, " +
			      		                      "ah.wtkey as activityKey, ah.idA2A2 as chidlAdhocIda2a2, ah.idA3parentProcessRef as idA3parentProcessRef " +
			                                  "from WfAdHocActivity ah where ah.classnamekeyparentProcessRef = 'wt.workflow.engine.WfBlock'" +
			                                  "and ah.idA3parentProcessRef not in (Select idA2A2 from WfBlock)";
			
			      res = stmt.executeQuery(findCorruptionSql);
			      String chidlAdhocId = "";
			      String activityKey = "";
			      String parentBlockId = "";
			      String classnamekeycontainerReferen = "";
			      String idA3containerReference = "";
			      // Maps keyed by missing block id as a string; blockParentAdhocs holds a
			      // comma-separated list of candidate parent ad hoc ids for each block.
			      HashMap blockParentAdhocs = new HashMap();
			      HashMap blockContainers = new HashMap();
			      HashMap blockProcesses = new HashMap();
			      HashMap blockChildAdhocs = new HashMap();
			      
			      
			      HashMap processRelatedAdhocs = new HashMap();
			      HashMap adhocProcesses = new HashMap();
			      HashMap processMissingBlocks = new HashMap();
			      Set blocks = new HashSet();
			    
			      while (res != null && res.next()) {
			        chidlAdhocId = res.getString("chidlAdhocIda2a2");
			        activityKey = res.getString("activityKey");
			        parentBlockId = res.getString("idA3parentProcessRef");
			        classnamekeycontainerReferen = res.getString("classnamekeycontainerReferen");
			        idA3containerReference = res.getString("idA3containerReference");
			        
			        System.out.println("\n");
			        System.out.println("CORRUPTION! chidlAdhocId :" + chidlAdhocId + ", wt.workflow.engine.WfBlock:" + parentBlockId + " is missing");
			        // Returns "0" when neither lookup finds a process; such rows are logged and
			        // skipped, so their block is not rebuilt from that row.
			        String processId = getRelatedProcess(activityKey, parentBlockId);
			        if(processId.equals("0"))
			        {
			        	System.out.println("There is no valid realted process id : " + processId +" so not able to search adhoc activity hence continue to next record");
			            continue;
			        }
			        String adhoc = getParentAdhocFromProcess(processId);
			        // Several orphaned children can share one missing block; each later row
			        // overwrites that block's entries with the values from its own row.
			        blocks.add(parentBlockId);
			        
			        blockParentAdhocs.put(parentBlockId, adhoc);
			        blockContainers.put(parentBlockId,classnamekeycontainerReferen+":"+idA3containerReference);
			        blockProcesses.put(parentBlockId, processId);
			        
			        // Each candidate parent is mapped back to its process, which getblockName
			        // later uses as the prefix of the block name.
			        StringTokenizer st = new StringTokenizer(adhoc, ",");
			        Set processAdhocs = new HashSet();
			        
			        while(st.hasMoreElements())
				    {
			        	String currentAdhoc = (String)st.nextElement();
			        	adhocProcesses.put(currentAdhoc, processId);
			        	processAdhocs.add(currentAdhoc);
				    }
			        
			        processRelatedAdhocs.put(processId, processAdhocs);
			        
			        processMissingBlocks = createProcessToMissingBlocksMap(processMissingBlocks, processId, parentBlockId);
			      }
			      
			      // Child lists are queried only after all rows are read, with one query per
			      // distinct missing block.
			      blockChildAdhocs = getBlockToChildsMap(blocks);
			      
			      matchAndCreateBlocks(blocks, blockParentAdhocs, blockContainers, blockChildAdhocs, processMissingBlocks,blockProcesses,adhocProcesses);
			     
			
			    } catch (Exception e) {
			      e.printStackTrace();
			    }
			  }
	  /**
	   * Does nothing, and still returns true, when a WfBlock with the missing id already exists,
	   * so a block matched by several candidates is built only once. Otherwise it builds a closed,
	   * completed block in the recorded container. It names the block from the parent and its
	   * process, points its template at the children's block template and its requester at the
	   * chosen parent activity, saves it, and then renames its generated id to the missing one.
	   */
	  private static boolean createBlocks(String parentBlockId,String pAdhoc,HashMap blockContainers,HashMap adhocProcesses,HashMap blockChildAdhocs) throws Exception
	  {
		    if(!isBlockAlreadyCreated(parentBlockId))
		    {
			    System.out.println("Creating blocks  ---------- Block ID: "+parentBlockId+", Parent Adhoc ID:" +pAdhoc + " ------------");
			    String containerInfo = (String)blockContainers.get(parentBlockId);
			    // The stored value is the class name and id joined at the first colon, so "C:42"
			    // gives class name "C" and id "42".
			    String classnamekeycontainerReferen = containerInfo.substring(0,containerInfo.indexOf(":"));
			    String idA3containerReference = containerInfo.substring(containerInfo.indexOf(":")+1); 
			    ReferenceFactory rf = new ReferenceFactory();
		        WfBlock originalBlock = WfBlock.newWfBlock(WTContainerRef.newWTContainerRef(ObjectIdentifier.newObjectIdentifier(Class.forName(classnamekeycontainerReferen),Long.valueOf(idA3containerReference).longValue())));
		        originalBlock.setState(WfState.CLOSED_COMPLETED_EXECUTED);
		        String name = getblockName(pAdhoc,adhocProcesses);
		        originalBlock.setName(name); 
		        // When no child has a block template this is an empty string, and Long.valueOf
		        // then throws NumberFormatException before anything is saved.
		        String blocktemplateId = getblockTemplate(parentBlockId,blockChildAdhocs);
		        originalBlock.setTemplate(WfTemplateObjectReference.newWfTemplateObjectReference(ObjectIdentifier.newObjectIdentifier(Class.forName("wt.workflow.definer.WfBlockTemplate"),Long.valueOf(blocktemplateId).longValue())));
		        
		        ObjectReference parentRserconet = (ObjectReference)rf.getReference("OR:wt.workflow.engine.WfAdHocActivity:"+pAdhoc);
		        originalBlock.setRequesterRef(parentRserconet);
		        // Start and end are both set to the current time, so the rebuilt block shows zero
		        // duration.
		        long startTime = new Date().getTime();
		        Timestamp startTime_timestamp = new Timestamp(startTime);
		        originalBlock.setStartTime(startTime_timestamp);
		        originalBlock.setEndTime(startTime_timestamp);
		        PersistenceHelper.manager.save(originalBlock);
		        originalBlock = (WfBlock)PersistenceHelper.manager.refresh(originalBlock);
		        long creBlockId =originalBlock.getPersistInfo().getObjectIdentifier().getId() ;
		       
		        // Changes the primary key of the row just saved to the missing block id, so the
		        // orphaned children's parent references resolve again; the refreshed object in
		        // memory still carries the generated id.
		        PreparedStatement updateProcessstmt = connection.prepareStatement("Update WfBlock set idA2A2 =? where idA2A2 =?");
		        updateProcessstmt.setLong(1, Long.valueOf(parentBlockId).longValue());
		        updateProcessstmt.setLong(2, creBlockId);
		      
		      
		        updateProcessstmt.executeUpdate();
		      
		      if(updateProcessstmt != null)
		    	  updateProcessstmt.close();
		  
		      System.out.println("Block created Successfully  ---------------------------------------------------");
		     
		    }
		    	
		        
		    return true;
	  }
	  
	  /**
	   * For each missing block, a single candidate parent is used directly, while each entry of a
	   * comma list is checked against the children's earliest creation time and latest end time. A
	   * candidate matches when it ended after the children and was created before the earliest
	   * child, or when it is still open and was created before them. Only blockContainers,
	   * blockChildAdhocs and adhocProcesses are passed on to createBlocks, and the result is
	   * always true.
	   */
	  private static boolean matchAndCreateBlocks(Set blocks,HashMap blockAdhocs,HashMap blockContainers,HashMap blockChildAdhocs,HashMap processMissingBlocks,HashMap blockProcesses,HashMap adhocProcesses) throws Exception
	  {
		  boolean success = true;
		  System.out.println("matchAndCreateBlocks:IN");
		  Set blockAdhocSet = blockAdhocs.keySet();
		  Iterator itrBlockAdhocs = blockAdhocSet.iterator();
		  while(itrBlockAdhocs.hasNext())
		  {
			  String blockId = (String)itrBlockAdhocs.next();
			  String pAdhoc = (String)blockAdhocs.get(blockId);
			  System.out.println("Block ID  :: "+ blockId + ", ParentAdhoc :: " + pAdhoc);
			  if(pAdhoc != null && !pAdhoc.equals(""))
			  {
				  if((pAdhoc.indexOf(",") != -1))
				  {
					  System.out.println("Selecting correct ParentAdhoc for block id :: " +blockId + " among parentadhocs " + pAdhoc);
					  StringTokenizer st = new StringTokenizer(pAdhoc,",");
					  HashMap pAdhocStartAndEnd = null;
					  while(st.hasMoreElements())
					    {
						  String pAdhocId = (String)st.nextElement();
						  // Creation stamp and end time of this candidate; END is null while the
						  // candidate has no end time recorded.
						  pAdhocStartAndEnd =  getStartAndEndTimeForAdhoc(pAdhocId);
						  Timestamp startTimePAdhoc = (Timestamp)pAdhocStartAndEnd.get("START");
						  Timestamp endTimePAdhoc = (Timestamp)pAdhocStartAndEnd.get("END");
						  // childIds is only printed, except that for an empty child list it
						  // becomes the single bound value.
						  String childIds = "";
						  ArrayList childadhocs = (ArrayList)blockChildAdhocs.get(blockId);
						  
						  Iterator it = childadhocs.iterator();
						  while(it.hasNext())
						  {
							  String childid = (String)it.next();
							  if(childIds == "")
								  childIds = childid;
							  else
								  childIds = childIds + "," +childid;
						  }

						  // one bind parameter per child adhoc id
						  String placeholders = "";
						  for(int i = 0; i < childadhocs.size(); i++)
							  placeholders = (i == 0) ? "?" : placeholders + ",?";
						  if(placeholders.length() == 0)
							  placeholders = "?";
						  // With two children the condition reads "in (?,?)"; an empty child list
						  // still gets one placeholder so the SQL remains valid.
						  String findTimeChildAdhocSql ="Select min(createstampa2), max(EndTime) from WfAdHocActivity where idA2A2 in (" + placeholders + ")";
						  System.out.println("Find child Adhoc SQL: " + findTimeChildAdhocSql);
						  PreparedStatement childAdhocStatement = connection.prepareStatement(findTimeChildAdhocSql);
						  if(childadhocs.isEmpty())
							  childAdhocStatement.setString(1, childIds);
						  else
							  for(int i = 0; i < childadhocs.size(); i++)
								  childAdhocStatement.setLong(i + 1, Long.valueOf((String)childadhocs.get(i)).longValue());
						  ResultSet childADhocSet = childAdhocStatement.executeQuery();
						  Timestamp startTimeChildAdhoc = null;
						  long startTimeChildAdhocmil = 0;
						  Timestamp endTimeChildAdhoc = null;
						  long endTimeChildAdhocmil = 0;
						  // An aggregate query without GROUP BY returns exactly one row, so this
						  // body runs once for each candidate.
						  while (childADhocSet != null && childADhocSet.next())
						  {
							  startTimeChildAdhoc = childADhocSet.getTimestamp(1);
							  System.out.println("Parent adhoc start Time: "+startTimePAdhoc);
							  System.out.println("Child adhoc start Time: "+startTimeChildAdhoc);
							  startTimeChildAdhocmil = startTimeChildAdhoc.getTime();

							  endTimeChildAdhoc = childADhocSet.getTimestamp(2);

							  System.out.println("Parent adhoc end Time: "+endTimePAdhoc);
							  System.out.println("Child adhoc end Time: "+endTimeChildAdhoc);
							  if(endTimeChildAdhoc != null)
							  {
								  endTimeChildAdhocmil = endTimeChildAdhoc.getTime();
							  }
							  else
							  {
								  // When the children have no end time, endTimeChildAdhocmil stays
								  // 0 unless neither match rule holds and the parent has ended. In
								  // that case it is set to 5 seconds before the parent end, for
								  // example parent end 100000 ms gives 95000 ms.
								  boolean firstIf = (endTimePAdhoc != null && endTimePAdhoc.getTime() > endTimeChildAdhocmil
										             && startTimePAdhoc.getTime() < startTimeChildAdhocmil);
								  System.out.println("First IF :: " + firstIf);
								  boolean secondIf = (endTimePAdhoc == null && startTimePAdhoc.getTime() < startTimeChildAdhocmil);
								  System.out.println("Second IF :: " + secondIf);
								  if(!firstIf && !secondIf && endTimePAdhoc != null)
								  {
									  // Runs only when firstIf and secondIf are both false. A parent
									  // still open that started after the children is no match and
									  // is passed over below.
									  endTimeChildAdhocmil = endTimePAdhoc.getTime() - 5000;
									  System.out.println("Current - Child adhoc end Time: " + endTimeChildAdhocmil);
								  }
							  }

							  if(endTimePAdhoc != null)
							  {
								  // Printed only, for example parent start 1000 and child start
								  // 4000 give -3000; these differences do not affect matching.
								  long parentToChilStartTime = startTimePAdhoc.getTime() - startTimeChildAdhocmil;
								  System.out.println("Parent adhoc to child adhoc start time diff  = " + parentToChilStartTime);
								  long parentToChilEndTime = endTimePAdhoc.getTime()- endTimeChildAdhocmil;
								  System.out.println("Parent adhoc to child adhoc end time diff  = " + parentToChilEndTime);
							  }

							  // For example, a parent from 1000 to 9000 matches children created
							  // at 4000 whose latest end is 8000.
							  if(endTimePAdhoc != null && (endTimePAdhoc.getTime() > endTimeChildAdhocmil) && (startTimePAdhoc.getTime() < startTimeChildAdhocmil))
							  {
								  System.out.println("Match Found Parent first: " + pAdhocId + " With Child: "+childIds);
								  createBlocks(blockId,pAdhocId,blockContainers,adhocProcesses,blockChildAdhocs);
							  }
							  
							  // An open candidate matches on creation time alone; if several
							  // candidates match, createBlocks skips all but the first because the
							  // block id then already exists.
							  if(endTimePAdhoc == null && (startTimePAdhoc.getTime() < startTimeChildAdhocmil))
							  {
								  System.out.println("Match Found Parent second: " + pAdhocId + " With Child: "+childIds);
								  createBlocks(blockId,pAdhocId,blockContainers,adhocProcesses,blockChildAdhocs);
							  }
						  
					      
						  
						  }
						  if(childADhocSet != null)
						   childADhocSet.close();
						   if(childAdhocStatement != null)
						     childAdhocStatement.close();
						  
					    }
				  }
				  else
				  {
					  System.out.println("Only one ParentAdhoc exists for block id :: " +blockId + ", parentAdhocId ::" + pAdhoc);
					  createBlocks(blockId,pAdhoc,blockContainers,adhocProcesses,blockChildAdhocs);
				  }
				  // Commits once for each block that has a non-empty candidate list, so blocks
				  // already rebuilt stay stored if a later block throws.
				  connection.commit();
			  }
		  }

		  System.out.println("matchAndCreateBlocks:OUT");
		return success;
	  }
	  /**
	   * Adds blockId to the set stored under processId, creating the set on first use, and returns
	   * the same map; a null map is returned unchanged.
	   */
	  private static HashMap createProcessToMissingBlocksMap(HashMap processMissingBlocks,String processId,String blockId)
	  {
		  if(processMissingBlocks != null)
		  {
			  
			  if(processMissingBlocks.containsKey(processId))
			  {
				  Set missingblocks = new HashSet();
				  missingblocks = (HashSet)processMissingBlocks.get(processId);
				  missingblocks.add(blockId);
				  processMissingBlocks.put(processId, missingblocks);
			  }
			  else
			  {
				  Set missingblocks = new HashSet();
				  missingblocks.add(blockId);
				  processMissingBlocks.put(processId, missingblocks);
			  }
		  }
		  
		  return processMissingBlocks;
		  
	  }
	  
	  /**
	   * First looks the process up through voting audit rows for this activity key. If that finds
	   * nothing, it falls back to processes whose business object reference appears among the work
	   * items of the block's children. When several rows come back, the last one read wins, and
	   * the result is a process id string or "0".
	   */
	  private static String getRelatedProcess(String activityKey,String parentBlockId) throws Exception {
		  System.out.println("getRelatedProcess:IN "+activityKey);
		  
		  ResultSet res = null;
		  PreparedStatement pstmt = connection.prepareStatement("Select idA2A2,name from WfProcess where wtkey in (Select processKey from WfVotingEventAudit where activityKey = ?)");
	      pstmt.setLong(1, Long.valueOf(activityKey).longValue());
	      res = pstmt.executeQuery();
	      String processIda2a2 = "";
	      String processName = "";

	      while (res != null && res.next())
	      {
	        processIda2a2 = res.getString("idA2A2");
	        processName = res.getString("name");
	        System.out.println("WTKey Method :: processIda2a2  = " + processIda2a2+ " Process Name = " + processName);
	       
	      }
	      if(res != null)
		       res.close();
		  if(pstmt != null)
		  pstmt.close();
		  
		  System.out.println("getRelatedProcessByWTKey:: "+processIda2a2);
		  /*If no process was found by WTKey, look it up through the PBO of the block's child adhocs*/
		  if(processIda2a2 != null && processIda2a2.length() == 0)
		  {
			  pstmt = connection.prepareStatement("Select idA2A2,name from WfProcess where businessObjReference "
					  + " in (Select wi.classnamekeyB4 as pbo from WfAdHocActivity ah, WorkItem wi where ah.idA2A2 = wi.idA3A4 "
					  + "and idA3parentProcessRef = ?)");
			  pstmt.setLong(1, Long.valueOf(parentBlockId).longValue());
			  res = pstmt.executeQuery();
			  // Preset to "0" so that run can tell that no process was found.
			  processIda2a2 = "0";
			  processName = "";
			  while (res != null && res.next())
		      {
		        processIda2a2 = res.getString("idA2A2");
		        processName = res.getString("name");
		        System.out.println("PBO Method :: processIda2a2  = " + processIda2a2+ " Process Name = " + processName);
		      }
			  if(res != null)
				  res.close();
			  if(pstmt != null)
			      pstmt.close();
		  }
		  
		  System.out.println("getRelatedProcess:OUT "+processIda2a2);
		  return processIda2a2;
		}
	  /**
	   * Returns a comma-separated list of ad hoc ids: first those directly under the process, then
	   * those under blocks requested by the process's activities, each part in creation order. For
	   * example, "11,12" and "30" give "11,12,30". A SQLException while reading the first query is
	   * swallowed and leaves that part partial or empty.
	   */
	  private static String getParentAdhocFromProcess(String processia2a2) throws Exception {
		  System.out.println("getParentAdhocFromProcess:IN "+processia2a2);
		  String parentAdhocFromProcess = "";
		  PreparedStatement pstmt = connection.prepareStatement("Select idA2A2 from WfAdHocActivity where classnamekeyparentProcessRef = 'wt.workflow.engine.WfProcess' and idA3parentProcessRef =? order by createStampA2 asc");
	      pstmt.setLong(1, Long.valueOf(processia2a2).longValue());
	      ResultSet resultSet = null;
	      try{
	    	  
	      resultSet = pstmt.executeQuery();
	      String currentAdhocIda2a2 = "";
	      while (resultSet != null && resultSet.next())
	        {
	          currentAdhocIda2a2 = resultSet.getString("idA2A2");
	          System.out.println("currentAdhocIda2a2  = " + currentAdhocIda2a2);
	          // The reference comparison detects the first id, because the variable still holds
	          // its initializing literal until the first assignment.
	          if(parentAdhocFromProcess == "")
	        	  parentAdhocFromProcess = currentAdhocIda2a2;
	          else
	        	  parentAdhocFromProcess = parentAdhocFromProcess + "," +currentAdhocIda2a2;
	        }
	      }
	      catch (SQLException e) {
	    	  
	      }
	      if(resultSet != null)
		       resultSet.close();
		  if(pstmt != null)
		  pstmt.close();
		 
		  
		  //also collect parent adhocs created under a block under the process
		  String pAdhocFromBlock = getParentAdhocFromBlocks(processia2a2);
		  if(pAdhocFromBlock != null && !pAdhocFromBlock.equals(""))
		  {
			  if(parentAdhocFromProcess != null && !parentAdhocFromProcess.equals(""))
				  parentAdhocFromProcess = parentAdhocFromProcess + "," + pAdhocFromBlock;
		      else
		    	  parentAdhocFromProcess = pAdhocFromBlock;
		  }
		  System.out.println("getParentAdhocFromProcess:OUT "+parentAdhocFromProcess);
		  return parentAdhocFromProcess;
	  }
	  
	  /**
	   * Collects ad hoc activities whose parent block was requested by an activity of the given
	   * process, in creation order and joined by commas; a SQLException while reading yields a
	   * partial or empty list.
	   */
	  private static String getParentAdhocFromBlocks(String processia2a2) throws Exception {
		  System.out.println("getParentAdhocFromBlocks:IN "+processia2a2);
		  String parentAdhocFromProcess = "";
		  PreparedStatement pstmt = connection.prepareStatement("Select ah.idA2A2 from WfAdHocActivity ah,  WfBlock wb, WfRequesterActivity ra where " +
		  		"  ah.classnamekeyparentProcessRef = 'wt.workflow.engine.WfBlock'   and ah.idA3parentProcessRef=wb.idA2A2   AND wb.classnamekeyA6 = 'wt.workflow.engine.WfRequesterActivity'" +
		  		"   AND wb.idA3A6 = ra.idA2A2 AND ra.classnamekeyparentProcessRef   = 'wt.workflow.engine.WfProcess' AND ra.idA3parentProcessRef =? order by ah.createStampA2 asc");
	      pstmt.setLong(1, Long.valueOf(processia2a2).longValue());
	      ResultSet resultSet = null;
	      try{
	    	  
	      resultSet = pstmt.executeQuery();
	      String currentAdhocIda2a2 = "";
	      while (resultSet != null && resultSet.next())
	        {
	          currentAdhocIda2a2 = resultSet.getString("idA2A2");
	          System.out.println("currentAdhocIda2a2  = " + currentAdhocIda2a2);
	          if(parentAdhocFromProcess == "")
	        	  parentAdhocFromProcess = currentAdhocIda2a2;
	          else
	        	  parentAdhocFromProcess = parentAdhocFromProcess + "," +currentAdhocIda2a2;
	        }
	      }
	      catch (SQLException e) {
	    	  
	      }
	      if(resultSet != null)
		       resultSet.close();
		  if(pstmt != null)
		  pstmt.close();
		 
		  
		  System.out.println("getParentAdhocFromProcess:OUT "+parentAdhocFromProcess);
		  return parentAdhocFromProcess;
	  }
	  /**
	   * Maps each missing block id to the ids of its current child ad hoc activities, running one
	   * query per block.
	   */
	  private static HashMap getBlockToChildsMap(Set blocks)throws Exception{
		  HashMap blockToChilds = new HashMap();
		  Iterator itr = blocks.iterator();
		  while(itr.hasNext())
		  {
			  String blockId = (String)itr.next();
			  blockToChilds.put(blockId, getChildAdhocFromBlockId(blockId));
		  }
		  
		  return blockToChilds;
		  
		  
	  }
	  /**
	   * Returns the child ids in the order the database gives them, or an empty list when the
	   * block has no children.
	   */
	  private static ArrayList getChildAdhocFromBlockId(String blockIda2a2) throws Exception {
		  System.out.println("getChildAdhocFromBlockId: "+blockIda2a2);
		  ArrayList chidlAdhocs = new ArrayList();
		  PreparedStatement pstmt = connection.prepareStatement("Select idA2A2 from WfAdHocActivity where classnamekeyparentProcessRef = 'wt.workflow.engine.WfBlock' and idA3parentProcessRef =?");
	      pstmt.setLong(1, Long.valueOf(blockIda2a2).longValue());
	      ResultSet res = pstmt.executeQuery();
	      String childAdhocIda2a2 = "";
	     
	      while (res != null && res.next())
	      {
		        childAdhocIda2a2 = res.getString("idA2A2");
		        System.out.println("childAdhocIda2a2  = " + childAdhocIda2a2);
		        chidlAdhocs.add(childAdhocIda2a2);
	       
	      }
	     
		  if(res != null)
	        res.close();
		  
		  if(pstmt != null)
		  pstmt.close();
		  return chidlAdhocs;
	  }
	  /**
	   * Returns START and END timestamps for the activity; the map is empty when no activity has
	   * this id.
	   */
	  private static HashMap getStartAndEndTimeForAdhoc(String pAdhocId) throws Exception{
		  System.out.println("getStartAndEndTimeForParentAdhoc: "+pAdhocId);
		  HashMap startandEndTime = new HashMap();
		  PreparedStatement pstmt = connection.prepareStatement("Select createStampA2,endTime from WfAdHocActivity where idA2A2=?");
	      pstmt.setLong(1, Long.valueOf(pAdhocId).longValue());
	      ResultSet res = pstmt.executeQuery();
	      long startTime = 0;
	      long endTime = 0;
	      Timestamp startTimestamp = null;
	      Timestamp endTimestamp = null;
	      while (res != null && res.next())
	      {
	    	    startTimestamp = res.getTimestamp(1);
		        endTimestamp = res.getTimestamp(2);
		        startandEndTime.put("START",startTimestamp);
		        startandEndTime.put("END",endTimestamp);
	       
	      }
	     
		  if(res != null)
	        res.close();
		  
		  if(pstmt != null)
			  pstmt.close();
		  return startandEndTime;
	  }
	  /**
	   * Builds the block name as process name, "$", ad hoc activity name and "Block"; for example,
	   * process "P" and activity "Review" give "P$ReviewBlock". Each lookup that finds nothing
	   * leaves its part empty, so an activity with no mapped process gives "$ReviewBlock".
	   */
	  public static String getblockName(String adhocId,HashMap proccessToAdhocMap) throws Exception
	  {
		  System.out.println("getblockName:IN "+adhocId);
		  String name = "";
		  String adhocName = "";
		  String processName = "";
		  ResultSet res = null;
		  String processId = "";
		  
		  PreparedStatement pstmt = connection.prepareStatement("Select name from WfAdHocActivity where idA2A2 =?");
	      pstmt.setLong(1, Long.valueOf(adhocId).longValue());
	      
	      res = pstmt.executeQuery();
	      if (res != null && res.next())
	      {
	    	  adhocName = res.getString("name");
	      }
	      
	      if(res != null)
	    	  res.close();
	      if(pstmt != null)
	    	  pstmt.close();
	      processId = (String)proccessToAdhocMap.get(adhocId);
	      
	      
	      if(processId != null && processId != "")
	      {
	      	pstmt = connection.prepareStatement("Select name from WfProcess where idA2A2 =?");
	  	    pstmt.setLong(1, Long.valueOf(processId).longValue());
	  	      
	  	    res = pstmt.executeQuery();
	  	    if (res != null && res.next())
	  	    {
	  	    	processName = res.getString("name");
	  	    }
	  	      
	  	    if(res != null)
	  	    	res.close();
	  	    if(pstmt != null)
	  	    	pstmt.close();
	      }
	     name = processName + "$"  + adhocName + "Block";
	     System.out.println("getblockName:OUT " + name );
	     return name;
	  }
	 /**
	  * For each child, reads the parent template of its activity template when that parent is a
	  * WfBlockTemplate. The last child that has one decides the result, which is an empty string
	  * when no child has one.
	  */
	 public static String getblockTemplate(String blockId,HashMap blockChildAdhocs) throws Exception {
    	  System.out.println("getblockTemplate:IN "+blockChildAdhocs);
    	  String blocktemplateId = "";
    	  ResultSet res = null;
    	  PreparedStatement pstmt;
    	  
    	  boolean templateFound = false;
    	  
    	  ArrayList childAdhocs = (ArrayList)blockChildAdhocs.get(blockId);
    	
    	  Iterator it = childAdhocs.iterator();
          while (it.hasNext())
          {
        	  String childAdhocId = (String)it.next();
        	 
	          pstmt = connection.prepareStatement("Select wfadhocT.idA3parentTemplate from WfAdHocActivityTemplate wfadhocT where classnamekeyparentTemplate='wt.workflow.definer.WfBlockTemplate' and wfadhocT.idA2A2 = (Select idA3A5 from WfAdHocActivity where idA2A2=?)");
	          pstmt.setLong(1, Long.valueOf(childAdhocId).longValue());
	          
	          res = pstmt.executeQuery();
	          if (res != null && res.next())
	          {
	        	  blocktemplateId= res.getString("idA3parentTemplate");
	        	  templateFound = true;
	          }
	          
	          if(res != null)
	             res.close();
	          if(pstmt!=null)
		         pstmt.close();
          }
	      
	      System.out.println("getblockTemplate:OUT "+blocktemplateId);
	      return blocktemplateId;
      }
     
	  /**
	   * True when a WfBlock row already carries this id; createBlocks uses this to avoid building
	   * the same block twice.
	   */
	  private static boolean isBlockAlreadyCreated(String blockId) throws Exception
	  {
		  System.out.println("isBlockAlreadyCreated IN :: " + blockId);
		  boolean status = false;
		  PreparedStatement pstmt = connection.prepareStatement("Select name from WfBlock where idA2A2 =?");
	      pstmt.setLong(1, Long.valueOf(blockId).longValue());
	      
	      ResultSet res = pstmt.executeQuery();
	      if (res != null && res.next())
	      {
	           status = true;
	      }
	      
	      if(res != null)
	    	  res.close();
	      if(pstmt != null)
	    	  pstmt.close();
	      
	      System.out.println("isBlockAlreadyCreated OUT :: " + status);
		  return status;
	  }
	  
	  
	  /**
	   * Runs the utility inside the method server; any failure is printed, and the JVM exits with
	   * status 0 in both cases.
	   */
	  public static void main(String[] args)
	  {

	    try
	    {
	      System.out.println("\n You must login as a user from the Administrator group.");
	     
	      RemoteMethodServer.getDefault().invoke("runUtility", Server.class.getName(), null, null, null);
	      System.out.println("\n You are successfully logged in. ");
	     
	    }
	    catch (Exception ex)
	    {
	      System.out.println("\n Exception : LinkParentChildAdhocActity failed with following stacktrace :: ");
	      ex.printStackTrace();
	    }
	    System.exit(0);
	  }

}
