package wt.workflow.discussion.utility;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.HashMap;

import org.apache.log4j.Logger;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTHashSet;
import wt.log4j.LogR;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.pds.StatementSpec;
import wt.pom.Transaction;
import wt.query.ClassAttribute;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SubSelectExpression;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.workflow.forum.DiscussionPosting;
import wt.workflow.forum.DiscussionTopic;

/**
 * This utility is used to clean discussion topic objects ONLY which are system generated &
 * no longer used by the user.
 */
public final class CleanDiscussionObjectsUtility implements RemoteAccess{

	/**
	 * Compared case-insensitively, so "-mode=c" and "-mode=C" both delete; any other value, or no
	 * -mode at all, only counts.
	 */
	private static final String CLEAN_MODE = "C"; 
	private static final String COMMAND_KEY_VALUE_SEPARATOR = "=";
    private static final Logger log = LogR.getLogger(CleanDiscussionObjectsUtility.class.getName());
	
    int TOPIC_DELETION_THRESHHOLD = 1000;
    private String TOPIC_NAME = "General";
    private int TOTAL_TOPICS_DELETED = 0;

    /**
     * main method process
     */
    public static void main(String[] args) throws QueryException, WTPropertyVetoException, WTException
    {
    	// The raw argument array is passed to the method server under the key "COMMAND_ARGUMENTS",
    	// where processCommandLineArguments reads it back.
    	HashMap HM = new HashMap();
    	try{
    	// With no arguments nothing is sent to the server and only the usage text is printed.
    	if(args.length > 0){
    		HM.put("COMMAND_ARGUMENTS", args);
        	Class argTypes[] = new Class[] { HashMap.class };
        	Object argVals[] = new Object[] { HM };    	
        	// Runs processDiscussionObjects inside the method server; a failure there comes back
        	// as InvocationTargetException.
        	RemoteMethodServer.getDefault().invoke("processDiscussionObjects",
                               CleanDiscussionObjectsUtility.class.getName(),
                               null, argTypes, argVals);
        	System.out.println("Cleanup utility executed successfully.");
        	System.out.println("Check MethodServer logs for more details.");
    	}else{
    		System.out.println("Usage :\njava wt.workflow.discussion.utility.CleanDiscussionObjectsUtility [-mode=d/c] [-cs=cleanup size]");
    		System.out.println("-mode: mode can either be d(diagnose) or c(clean).");
    		System.out.println("-cs : bunch size of topics that are deleted per delete request.");
    		System.out.println("\nDescription:");
    		System.out.println("This Utility is used to clean discussion topic objects ONLY which are system generated & "
                    				+"no longer used by the user. ");
    		System.out.println("Following is the criteria which is used to decide which discussion topic objects to clean. All these"
                    				+" criterion should be satisfied.");
    		System.out.println("1. The Topic Name is 'General' and");
    		System.out.println("2. The Topic does not have any child Comment (DiscussionPosting).");
    	}    	
	        
	    }catch (InvocationTargetException e) {							
	            System.out.println("Exception occured during clean-up"+e.getMessage());
	            throw new WTException(e);
	    }catch (RemoteException e) {
	            System.out.println("Remote Exception occured during clean-up."+e.getMessage());
	            throw new WTException(e);
	    }
        
    }

    /**
     * This method does actual processing of delete
     *     
     * @param HashMap argsHM to input command line arguments.
     */
    public static void processDiscussionObjects(HashMap argsHM) throws Exception
    {
    	printLog("processDiscussionObjects...");    	
        CleanDiscussionObjectsUtility cleanUtility = new CleanDiscussionObjectsUtility();
    	try{
        	// Read processed command line arguments.
            HashMap argsProcessedHM = processCommandLineArguments(argsHM);
            // Set the Topic Deletion Threshold
        	String tempThresh = (String)argsProcessedHM.get("-cs");
            // A non-numeric -cs makes Integer.valueOf throw NumberFormatException, which is not a
            // WTException, so the catch below passes it on, though the finally block still runs. A
            // missing or empty value keeps 1000.
            cleanUtility.TOPIC_DELETION_THRESHHOLD = (tempThresh != null && !tempThresh.isEmpty())?Integer.valueOf(tempThresh).intValue():cleanUtility.TOPIC_DELETION_THRESHHOLD;
            // Get Topic Name
            String tempName = (String)argsProcessedHM.get("-tname");
        	// "-tname" overrides the topic name to match; a missing or empty value keeps
        	// "General".
        	cleanUtility.TOPIC_NAME = (tempName != null && !tempName.isEmpty())?tempName:cleanUtility.TOPIC_NAME;
            // Initialize the QueryResult with list of eligible discussion topics to be deleted.
            QueryResult qrTopics = cleanUtility.getTopics();
            String modeFlag = (String)argsProcessedHM.get("-mode");            
            modeFlag = (modeFlag !=  null)? modeFlag : "d";
            System.out.println("-mode = " + modeFlag);
    		if(CLEAN_MODE.equalsIgnoreCase(modeFlag)){
    			cleanUtility.doClean(qrTopics);
            }else{
            	System.out.println("Number of topics that can be cleaned = " + qrTopics.size());
            }
    	}catch(WTException wtEx){
    		System.out.println("Exception occured during cleanup."+wtEx.getMessage());
    		throw wtEx;
    	}finally{
    		// Reset to initial values
        	cleanUtility.TOPIC_DELETION_THRESHHOLD = 1000;
            cleanUtility.TOPIC_NAME = "General";
            cleanUtility.TOTAL_TOPICS_DELETED = 0;
            cleanUtility = null;
    	}
    	System.out.println("Cleanup utility executed successfully.");
    	printLog("processDiscussionObjects()::: OUT ");
    }
    
	/**
	 * Method to read command line arguments and build HashMap
	 * 
	 * @param HashMap command line arguments.
	 * 
	 */
	private static HashMap processCommandLineArguments(HashMap argsHM){
		printLog("processCommandLineArguments()::: IN ");
		// HashMap to return command line arguments
		HashMap returnHM = new HashMap();
		if(argsHM !=null && !argsHM.isEmpty()){
			String[] commands = (String[])argsHM.get("COMMAND_ARGUMENTS");
			String[] splitCommands = null;
			printLog("Reading Command line arguments...");
			for(int itr = 0; itr < commands.length; itr++){
				// Each argument must be exactly key=value. "-cs=500" gives key "-cs" and value
				// "500"; "-mode" without "=" or "a=b=c" is dropped. Keys keep their leading dash,
				// and a repeated key keeps its last value.
				splitCommands = commands[itr].split(COMMAND_KEY_VALUE_SEPARATOR);
				if( splitCommands!= null && splitCommands.length == 2){
					printLog("command[0] :::  " + splitCommands[0] + "\t command[1] " + splitCommands[1]);
					// put command line parameter name & value to the HashMap
					returnHM.put(splitCommands[0], splitCommands[1]);
				}				
			}
		}
		printLog("processCommandLineArguments()::: OUT ");
		return returnHM;
	}
	
	/**
    * This method will take QueryResult which contains list of DiscussionTopic objects and
    * deletes them.
    * @param: QueryResult qr
    */
    private void doClean(QueryResult qr) throws WTException
    {
    	printLog("doClean() ::: IN");
    	System.out.println("Clean up Started...");
    	System.out.println("Cleanup size per delete request = "+TOPIC_DELETION_THRESHHOLD);
    	System.out.println("Deletion criteria for Topics:");
    	System.out.println("1. The Topic Name is '" +TOPIC_NAME + "' & \n" + 
    						"2. The Topic does not have any child Comment (DiscussionPosting).");
    	DiscussionTopic dTopic= null; 
        int count = 0;
        WTHashSet topicSet = new WTHashSet(); 
        Transaction trans = new Transaction();
        
	        while(qr.hasMoreElements())
	        {
	        	if(count != TOPIC_DELETION_THRESHHOLD){
	        		// The query selects the topic class as a selectable item, so each row is an
	        		// Object[] with the topic at index 0.
	        		dTopic =  (DiscussionTopic)((Object[])qr.nextElement())[0];
	        		topicSet.add(dTopic);
	        		count++;
	        		printLog("Topic ID = " + dTopic.getPersistInfo().getObjectIdentifier().getId() + "\t Name= " + dTopic.getName());
	        	}else{
	        		// reset count 
	        		count = 0;
	        		try{
	        			trans.start();
	        			//Delete topics
	        			PersistenceHelper.manager.delete(topicSet);
	        			// Each batch is deleted and committed in its own transaction, so batches
	        			// committed earlier stay deleted if a later one fails.
	        			printLog("Topic Set deleted = " + topicSet.size());
	        			// get total topics deleted count
	        			TOTAL_TOPICS_DELETED += topicSet.size();
	        			trans.commit();
	        			trans = null;
	        		}finally{
	        			if(trans != null){
	        				System.out.println("Error occured while deleting collection of topics = " + topicSet);
	        				trans.rollback();
	        			}
	        			// clear topic set
	        			topicSet.clear();
		        		trans = new Transaction();
	        		}
	        	}
	        }
	        
	        // Topics left over after the loop are deleted in one call of their own.
	        if(!topicSet.isEmpty()){
	        	printLog("Set size having remaining topics to be deleted = " + topicSet.size());
        		//Delete remaining topics from the set
        		PersistenceHelper.manager.delete(topicSet);
        		printLog("Remaining topics deleted = " + topicSet.size());
        		// get total topics deleted count
    			TOTAL_TOPICS_DELETED += topicSet.size();
        		topicSet.clear();
        		printLog("Topic Set Reset.");
        	}
	        
	        System.out.println("Total number of eligible topics deleted = " + TOTAL_TOPICS_DELETED);
	        printLog("doClean() ::: OUT");
    }

    /**
     * Fetches all discussion topics records based on following validation.
     * 1. The Topic Name is 'General' and
     * 2. The Topic does not have any child Comment (DiscussionPosting)
     * 
     * @return QueryResult
     * @throws WTException
     */
    private QueryResult getTopics() throws WTException{

    	printLog("getTopics() ::: IN");
        QuerySpec topicQS = new QuerySpec();
        //advance query
        topicQS.setAdvancedQueryEnabled(true);
        //Add DiscussionTopic class
        int topicIdx = topicQS.appendClassList(DiscussionTopic.class, true);
        // Create query spec for comment lookup
        QuerySpec commentsQS = new QuerySpec();
        // false keeps the posting class out of the select list, so the subquery returns only the
        // topic ids selected below.
        int commentIdx = commentsQS.appendClassList(DiscussionPosting.class, false);
        // append select to comment query specification to select Topic objects ID
        commentsQS.appendSelect(new ClassAttribute(DiscussionPosting.class,"theDiscussionTopicReference.key.id"), false);
        //group by Topic Id to avoid the duplicates Topic objects ID which are referred by comment objects
        commentsQS.appendGroupBy(new ClassAttribute(DiscussionPosting.class,"theDiscussionTopicReference.key.id"),new int[]{commentIdx}, false);
        // Append search condition for Topic name
        topicQS.appendWhere(new SearchCondition(DiscussionTopic.class,"name","=",TOPIC_NAME),new int[]{topicIdx});
		topicQS.appendAnd();
		// Append search condition for child Comments
		topicQS.appendWhere(
				new SearchCondition(new ClassAttribute(DiscussionTopic.class, "thePersistInfo.theObjectIdentifier.id"),"NOT IN", new SubSelectExpression(commentsQS)),
					new int[]{topicIdx});
		// find result
        QueryResult qr = PersistenceHelper.manager.find((StatementSpec)topicQS);
        printLog("topicQS to fetch topics satisfying criteria for deletion = " + topicQS);
    	// size() counts the whole result, so it matches the number the diagnose mode prints.
    	printLog("Total number of topics satisfying criteria for deletion = " + qr.size());
        printLog("getTopics() ::: OUT");
        return qr; 
    }
    
    /**
	 * Logging methods 
	 */
	private static void printLog(String message){
		// Avoids building log strings when debug logging is off.
		if(log.isDebugEnabled()){
			log.debug(message);
		}
	}
    
}
