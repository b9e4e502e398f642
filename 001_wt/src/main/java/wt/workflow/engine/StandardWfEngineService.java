package wt.workflow.engine;
import java.io.Serializable;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import wt.cache.CacheManager;
import wt.events.KeyedEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.queue.ProcessingQueue;
import wt.queue.ScheduleQueue;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;
import wt.workflow.robots.WfSynchRobot;
import wt.workflow.robots.WfSynchType;

public class StandardWfEngineService extends StandardManager
    implements WfEngineServiceSvr, WfEngineService, Serializable {
   
    private static final String RESOURCE = "wt.workflow.engine.engineResource";
    private static final String CLASSNAME = wt.workflow.engine.StandardWfEngineService.class.getName();
    private static boolean ignoreNewLoopLinkBehavior = true;
    private static final String WORKFLOW_PROPAGATION_QUEUE_NAME = "WfPropagationQueue";
    private static final String WORKFLOW_SCHEDULE_QUEUE_NAME = "WfScheduleQueue";
    private static final String WORKFLOW_NOTIFICATION_QUEUE_NAME = "NotificationQueue";
    private static final String WFPROCESS_DELETION_QUEUE = "WfProcessDeletionQueue";
    private static final String WORKFLOW_USER_WORK_QUEUE_NAME = "WfUserWorkQueue";
    private ProcessingQueue workflowPropagationQueue;
    private ProcessingQueue workflowUserWorkQueue;
    private ScheduleQueue workflowScheduleQueue;
    private static final Logger logger = LogR.getLogger("wt.workflow.engine");
    private static SynchRobotCache synchRobotCache;
    private static NodeTemplateLinkCache nodeTemplateLinkCache;
    private static NodeTemplateCache nodeTemplateCache;
    private static int threadNumber = 0;
    private static final String EXCEPTION_NOTIFICATION_TEMPLATE = "workflow/ExceptionNotification";
    private static final String ABORT_NOTIFICATION_TEMPLATE = "workflow/AbortNotification";
    private static final String OVERDUE_NOTIFICATION_TEMPLATE = "workflow/OverdueNotification";
    private static final String OVERDUE_NOTIFICATION_TEMPLATE_FOR_ROLES = "workflow/OverdueNotificationForRoles";
    private static final String COMPLETE_NOTIFICATION_TEMPLATE = "workflow/CompleteNotification";
    private static final String APPROACHING_DEADLINE_TEMPLATE = "workflow/ApproachingDeadlineNotification";
    private static final String PAST_DEADLINE_TEMPLATE = "workflow/PastDeadlineNotification";
    private static final String URL_PROCESSOR_METHOD = "URLTemplateAction";
    private static final String PROCESSTIMETODEADLINE_METHOD = "processTimeToDeadline";
    private static final String FOLDER_SEPARATOR = String.valueOf('/');

    private static final boolean VERBOSE;
    private static final boolean TERMINATE_OBJECTS_RUNNING_WORKFLOWS;
    private static final boolean DELETE_OBJECTS_WORKFLOWS;
    private static final boolean DEDICATED_QUEUE_PER_PROCESS;
    private static int PROPAGATION_QUEUE_INTERVAL;
    private static int USER_WORK_QUEUE_INTERVAL;
    private static int SYNCH_RESCHEDULE_INTERVAL;
    private static int DEDICATED_QUEUE_LIMIT;
    
    private static final String SHARED_PROPAGATION_QUEUE_NAME = "WfSharedPropagationQueue";
    private static final String SHARED_USER_WORK_QUEUE_NAME = "WfSharedUserWorkQueue";
   
    private static int PROPAGATION_POOL_SIZE;
    private static int USER_WORK_POOL_SIZE;

    private static final boolean DOMAIN_BASED_WORKFLOW;
    private static final boolean USE_GRANULAR_SYNCH_ROBOT_CACHE;
    private static final boolean USE_LATEST_TEMPLATE_ITERATION;

    private static String DEDICATED_QUEUE_MODE;
    private static boolean NO_DEDICATED_PROPAGATION;
    private static boolean NO_DEDICATED_USER_WORK;
    private static String NOTIFICATION_SENDER;
    private static final String NAME_SEPARATOR = "$";
    private static final int NAME_SIZE;
    private static int NAME_SUFFIX = 1;
    private static final boolean USE_QUEUE;
    private static final boolean CONCAT_NESTED_PROCESS_NAME;
    private static final String NOTIFY_ACTTVITY_PARTICIPANT;
   
    private static final String PBO_CLASSES;
    
    private HashMap pboClasses = null;

    /**
     * The number of dedicated queues that exist
     */
    private int numberOfDedicatedQueues = 0;
    
    /**
     * Name of the class representing process execution objects
     */
    private static final String PROCESS_CLASS_NAME = wt.workflow.engine.WfProcess.class.getName();
   
    /**
     * Name of the persistable attribute on process which contains the primary business object
     */
    private static final String PRIM_BUS_OBJ_VAR_NAME = "primaryBusinessObject";
    
    /**
     * Ignore delete key
     */
    private static final Object IGNORE_DELETE_KEY = new Object();
   
    private static final boolean EXECUTE_AS_ORG_ADMIN;
   
    private static int nextPropagationQueue = 0;
    private static int nextUserWorkQueue = 0;
   
    private static boolean WORKITEM_LINK;

    private static final String DELETEWORKFLOWS = "DeleteWorkFlows";
    private static final int NRETRIES = 10;
    private static final int SLEEPTIME = 1;

    /**
     * All settings are read once when the class loads and never re-read. Any failure, including a
     * bad property value, becomes ExceptionInInitializerError, and the class stays unusable in
     * this VM.
     */
    static
    {
        try {
            // The name length limit is taken from the model's UpperLimit for
            // WfExecutionObject.name, so it follows the persisted column size instead of a fixed
            // constant.
            NAME_SIZE = ((Integer)WTIntrospector.getClassInfo(WfExecutionObject.class).getReadPropertyDescriptor("name").getValue("UpperLimit")).intValue();

            WTProperties localProperties = WTProperties.getLocalProperties();
         
            PBO_CLASSES = localProperties.getProperty("wt.workflow.engine.pboClasses", (String)null);
         
            VERBOSE = localProperties.getProperty("wt.workflow.engine.verbose", false);
         
            // Control parameter for using queue
            USE_QUEUE = localProperties.getProperty("wt.workflow.engine.useQueue", true);
               
            PROPAGATION_QUEUE_INTERVAL = localProperties.getProperty("wt.workflow.engine.defaultPropagationQueueInterval", 300);
            USER_WORK_QUEUE_INTERVAL   = localProperties.getProperty("wt.workflow.engine.defaultUserWorkQueueInterval", 10);

            SYNCH_RESCHEDULE_INTERVAL = localProperties.getProperty("wt.workflow.engine.synchRescheduleInterval", 300);
            DEDICATED_QUEUE_LIMIT = localProperties.getProperty("wt.workflow.engine.dedicatedQueueLimit", 20);
         
            CONCAT_NESTED_PROCESS_NAME = localProperties.getProperty("wt.workflow.engine.concatNestedProcessName", true);
            TERMINATE_OBJECTS_RUNNING_WORKFLOWS = localProperties.getProperty("wt.workflow.engine.terminateObjectsRunningWorkflows", true);         
            DELETE_OBJECTS_WORKFLOWS = localProperties.getProperty("wt.workflow.engine.deleteObjectsWorkflows", true);
         
            NOTIFICATION_SENDER = localProperties.getProperty("wt.notify.notificationSenderEmail");
           
            // Defaults to "none", so with the property unset no dedicated queues are used.
            DEDICATED_QUEUE_MODE = localProperties.getProperty("wt.workflow.engine.dedicatedQueueMode", "none");

            // Mode strings are compared case-sensitively. "none" turns off both dedicated queue
            // kinds. "userWork" keeps only user work dedicated, and "propagation" keeps only
            // propagation dedicated. Any other value leaves both on. For example, "userWork" gives
            // NO_DEDICATED_PROPAGATION true and NO_DEDICATED_USER_WORK false.
            if (DEDICATED_QUEUE_MODE.equals("none") ||
                DEDICATED_QUEUE_MODE.equals("userWork"))
                NO_DEDICATED_PROPAGATION = true;
            else
                NO_DEDICATED_PROPAGATION = false;

            if (DEDICATED_QUEUE_MODE.equals("none") ||
                DEDICATED_QUEUE_MODE.equals("propagation"))
                NO_DEDICATED_USER_WORK = true;
            else
                NO_DEDICATED_USER_WORK = false;
               
            DEDICATED_QUEUE_PER_PROCESS = localProperties.getProperty("wt.workflow.engine.dedicatedQueuePerProcess", false);
           
            PROPAGATION_POOL_SIZE = localProperties.getProperty("wt.workflow.engine.propagationPoolSize", 1);
            USER_WORK_POOL_SIZE = localProperties.getProperty("wt.workflow.engine.userWorkPoolSize", 1);
            DOMAIN_BASED_WORKFLOW = localProperties.getProperty("wt.workflow.engine.domainBasedWorkflow", false);
            USE_LATEST_TEMPLATE_ITERATION = localProperties.getProperty("wt.workflow.engine.useLatestTemplateIteration", true);
            USE_GRANULAR_SYNCH_ROBOT_CACHE = localProperties.getProperty("wt.workflow.engine.useGranularSynchRobotCache", false);
            EXECUTE_AS_ORG_ADMIN = localProperties.getProperty("wt.workflow.robots.executeAsOrgAdmin.enabled",false);
            
            WORKITEM_LINK = localProperties.getProperty("wt.workflow.engine.approchingDeadlineNotificationWorkItemLink", true);
            
            NOTIFY_ACTTVITY_PARTICIPANT = localProperties.getProperty("wt.workflow.engine.notifyActivityParticipants");
            if(logger.isDebugEnabled())
            	if(!logger.isDebugEnabled())
            		logger.setLevel(Level.DEBUG);
        }
        catch(Throwable e) {
            if(logger.isDebugEnabled())
            {
                logger.error("Error initializing " + wt.workflow.engine.StandardWfEngineService.class.getName(), e);
        	    logger.debug(e.getLocalizedMessage(), e);	
            }
            // Thrown after logging so class loading fails instead of leaving final settings
            // unassigned.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Hands each vetoable event to the synch robots registered for its event key.
     */
    class SynchEventListener extends ServiceEventListenerAdapter
    {

        public SynchEventListener(String s)
        {
            super(s);
        }

        public void notifyVetoableEvent(Object eventObject)
            throws WTException
        {
            if(logger.isTraceEnabled())
                logger.trace("=> Engine.SynchEventListener - IN: " + eventObject);
            Vector matchingRobots;
            Vector synchRobots;
            String eventKey = ((KeyedEvent)eventObject).getEventKey();
        	Object eventTarget = null; 

            // In granular mode the cache key uses the target's exact runtime class name, so only
            // robots stored under that same name are found. Plain mode looks up every robot for
            // the event key and leaves class matching to validateRobotIds.
            if(StandardWfEngineService.USE_GRANULAR_SYNCH_ROBOT_CACHE) {
                String targetClassName = ((KeyedEvent)eventObject).getEventTarget().getClass().getName();
                synchRobots = StandardWfEngineService.this.getSynchRobotCache().getSynchRobots(eventKey, targetClassName);
            } else {
                synchRobots = StandardWfEngineService.this.getSynchRobotCache().getSynchRobots(eventKey);
            }

            // A null list means no robots for this key, and the event passes through untouched.
            if(synchRobots != null) {
                // The result is cloned because validateRobotIds returns the cached vector itself
                // when the target class is null; iterating a private copy keeps concurrent
                // addSynchRobot or removeSynchRobot calls from changing the list while it is
                // walked.
                matchingRobots = (Vector)StandardWfEngineService.this.validateRobotIds(synchRobots, ((KeyedEvent)eventObject).getEventTarget().getClass(), eventKey).clone();
            	if(matchingRobots.isEmpty()) {
            		if(logger.isTraceEnabled()) {
                        logger.trace("   event listened - OUT: no robot");
                    }
            		return;
            	}
                // Robots are signalled in list order. synchRobotToEvent may throw WTException,
                // which leaves this method and skips the remaining robots; since the event is
                // vetoable, such an exception can reach the event's sender.
                for(Enumeration enumeration2 = matchingRobots.elements(); enumeration2.hasMoreElements();){
                        StandardWfEngineService.this.synchRobotToEvent((ObjectIdentifier)enumeration2.nextElement(), (KeyedEvent)eventObject);
                }
            }

            if(logger.isTraceEnabled()) {
                logger.trace("   event listened - OUT");
            }

        }

    }
    
    /**
     * Returns a copy of the robot ids without those whose known target class
     * is not assignable from the event target's class.
     */
    private Vector validateRobotIds(Vector robotOids, Class objClass, String eventKey) throws WTException{
    	// With no class to test, the given vector is returned as is, not copied; the caller clones
    	// it before use.
    	if(objClass == null) {
        	logger.trace("=> objClass has null value :: ");
        	return robotOids;
        }
		Map mapVal = (HashMap)getSynchRobotCache().getTargetClassListMap();

		if (logger.isTraceEnabled()) {
			logger.trace("=> validateRobotIds  - targetClassName :: "+objClass.getName()+"robotOids.size =  "+robotOids.size());
			logger.trace("=> mapVal:: "+(mapVal!=null ? mapVal.size() : "null"));
			Iterator oidIterator = robotOids.iterator();	
			logger.trace("=> robotOids ");
			while(oidIterator.hasNext()){
				if (logger.isTraceEnabled()) {
					logger.trace("=> "+oidIterator.next());
				}
			}	
		}
    	
    	// The class map can be absent if it was never built or was dropped from the cache; it is
    	// rebuilt from the database for this event key only.
    	if(mapVal == null) {
    		logger.trace("=> Map has null value :: ");
    		mapVal = (HashMap)getSynchRobotCache().populateTargetClassListMap(eventKey);
    	}

    	// Removals go to a copy while the original is iterated, so the loop never modifies the
    	// collection it walks, and the cached vector passed in keeps all its ids.
    	Vector tempRobotOids = (Vector)robotOids.clone();
    	Iterator tempOids = robotOids.iterator();
    	while(tempOids.hasNext()){
    		Class robotClass = null;
    		boolean isRobotOid = false;
    		ObjectIdentifier oid = (ObjectIdentifier)tempOids.next();
    		String objClassName = (String)mapVal.get(oid);
    		
    		try {    		
    			if(objClassName != null){
    				robotClass = Class.forName(objClassName);
    			}else{
    				logger.trace("Object classname is null for robot oid : " + oid);
    			}	
			} catch (ClassNotFoundException e1) {
				// An unloadable stored class name aborts the whole filtering pass with an
				// unchecked exception, so no robot for this event runs; every stored target class
				// name must be loadable here.
				throw new WTRuntimeException(e1);
				
			} catch(NullPointerException npe){
				throw new WTRuntimeException(npe);				
			}
    		
    		// isAssignableFrom lets a robot registered for a superclass or interface fire for
    		// subclass targets. For example, a robot stored with "java.lang.Object" matches every
    		// target.
    		if(robotClass != null && robotClass.isAssignableFrom(objClass)) {
    			isRobotOid = true;
    		}
    		// A robot is dropped only when its class is known and does not match; an id with no
    		// entry in the map is kept, so an incomplete map lets robots through rather than
    		// silencing them.
    		if(!isRobotOid && robotClass != null) {
    			if (logger.isTraceEnabled()) logger.trace("=> Removed oid :: "+oid);
    			tempRobotOids.remove(oid);
    		}
    	}
    	
    	if (logger.isTraceEnabled()) logger.trace("=> Out tempRobotOids.size =  :: "+tempRobotOids.size());
    	return tempRobotOids;
    }
    
    /**
     * One cache holds three kinds of entries. "eventKey->targetClassName" and plain eventKey each
     * map to a Vector of robot ids. The reserved key "targetClassNameList" maps robot id to target
     * class name and is shared by both kinds, so no event key may equal that string.
     */
    public static class SynchRobotCache extends CacheManager {

    	public SynchRobotCache() throws RemoteException {
            super();
        }

        /**
         * A miss is filled outside the lock, so concurrent misses may each run the query; the
         * later put replaces the earlier one.
         */
        public Vector getSynchRobots( String eventKey, String targetClassName ) throws WTException {
            String key = eventKey  + "->" + targetClassName;
            Vector synchRobotsVector = (Vector) get( key );

            if( synchRobotsVector == null ) {
                synchRobotsVector = populateSynchRobotCache( eventKey, targetClassName );
                synchronized( this ) { put( key, synchRobotsVector ); }
            }
            
            Map targetClassNameMap = (HashMap)get("targetClassNameList"); 
            if (logger.isTraceEnabled()) {
            	if (targetClassNameMap != null && targetClassNameMap.size() != 0)
            		logger.trace("Robot Size :: "+synchRobotsVector.size()+"Map Size :: "+targetClassNameMap.size());
            	if( targetClassNameMap != null && targetClassNameMap.size() == 0) logger.trace("Map Size is zero:: ");
            }
            return synchRobotsVector;
        }

        /**
         * Synchronized, so add and remove calls on one cache run one at a time. The cached vector
         * is changed in place and then put back, so the change also passes through the cache's
         * put.
         */
        public synchronized void addSynchRobot( String eventKey, String targetClassName, ObjectIdentifier oid ) throws WTException {
            String key = eventKey  + "->" + targetClassName;

            Vector synchRobotsVector = (Vector) getSynchRobots( eventKey, targetClassName );

            // Add the robot to the synch robots vector.
            if( synchRobotsVector.contains( oid ) == false ) {
                synchRobotsVector.addElement( oid );
                put( key, synchRobotsVector );
            }
            
            Map targetClassNameMap = (HashMap)get("targetClassNameList"); 
            // A robot id already in the class map keeps its first recorded class; an existing
            // entry is never overwritten here.
            if( targetClassNameMap.containsKey(oid) == false ) {
            	targetClassNameMap.put(oid,targetClassName);
            	put("targetClassNameList",targetClassNameMap);
            }
        }

        public synchronized void removeSynchRobot( String eventKey, String targetClassName, ObjectIdentifier oid ) throws WTException {
            String key = eventKey  + "->" + targetClassName;

            Vector synchRobotsVector = (Vector) getSynchRobots( eventKey, targetClassName );

            // Remove the robot from the synch robots vector.
            if( synchRobotsVector.contains( oid ) == true ) {
                synchRobotsVector.removeElement( oid );
                put( key, synchRobotsVector );
            }
            
            Map targetClassNameMap = (HashMap)get("targetClassNameList"); 
            if( targetClassNameMap.containsKey(oid) ) {
            	targetClassNameMap.remove(oid);
            	put("targetClassNameList",targetClassNameMap);
            }
        }

        /**
         * Selects running, event-type robots for one event key and one target class name. Each
         * robot's class is merged into the shared map rather than replacing it, so entries
         * recorded for other keys survive.
         */
        private Vector populateSynchRobotCache( String eventKey, String targetClassName ) throws WTException {
            if(logger.isTraceEnabled())
                logger.trace("=> StandardWfEngineService.populateSynchRobotCache Event - IN: " + eventKey);
            String key = eventKey  + "->" + targetClassName;
            
            QuerySpec querySpec = new QuerySpec( WfSynchRobot.class );
            querySpec.appendWhere( new SearchCondition( WfSynchRobot.class, "state", "=", WfState.OPEN_RUNNING ), 0 );
            querySpec.appendAnd();
            querySpec.appendWhere( new SearchCondition( WfSynchRobot.class, "synchType", "=", WfSynchType.EVENT ), 0 );
            querySpec.appendAnd();
            querySpec.appendWhere( new SearchCondition( WfSynchRobot.class, "eventKey", "=", eventKey ), 0 );
            querySpec.appendAnd();
            querySpec.appendWhere( new SearchCondition( WfSynchRobot.class, "targetClassName", "=", targetClassName ), 0 );
            

            Vector synchRobotsVector = new Vector( 10 );
            Map targetClassNameMap = (HashMap)get("targetClassNameList");
            
            if(targetClassNameMap == null)
            	targetClassNameMap = new HashMap();
            
            for( Enumeration enumeration = PersistenceHelper.manager.find( querySpec ); enumeration.hasMoreElements(); ) {
            
                WfSynchRobot robot = (WfSynchRobot) enumeration.nextElement();
                String robotTargetClassName = robot.getTargetClassName();
                
                ObjectIdentifier oid = StandardWfEngineService.getOid( robot );
                synchRobotsVector.addElement( oid );

                targetClassNameMap.put(oid,robotTargetClassName );
            }

            // The merged map is stored under the lock so it cannot interleave with the
            // synchronized add and remove methods.
            synchronized( this ) { 
	            put("targetClassNameList",targetClassNameMap);
            }

            if(logger.isTraceEnabled())
                logger.trace("   populateSynchRobotCache - OUT: " + key + " " + synchRobotsVector.size());
            
            return synchRobotsVector;
        }
        
        /**
         * A null value removes the key from the entry instead of storing null; the entry is always
         * treated as a Hashtable.
         */
        public Object updateEntry(Object entry, Object key, Object value){
        	Hashtable hashtable = (Hashtable) entry;
            if(value == null)
                hashtable.remove(key);
            else
                hashtable.put(key, value);
            
            return entry;
        }
        
        /**
         * Keeps the CacheManager default size; the override changes nothing.
         */
        public int getDefaultSize() {
            return super.getDefaultSize();
        }
         
        public Vector getSynchRobots( String eventKey ) throws WTException {
            Vector synchRobotsVector;
            synchRobotsVector = (Vector) get( eventKey );

            if( synchRobotsVector == null ) {
                synchRobotsVector = populateSynchRobotCache( eventKey );
                synchronized( this ) { put( eventKey, synchRobotsVector ); }
            }
            
            Map targetClassNameMap = (HashMap)get("targetClassNameList"); 
            if (logger.isTraceEnabled()) {
                if (targetClassNameMap != null && targetClassNameMap.size() != 0)
            	    logger.trace("getSynchRobots(eventKey) Robot Size :: "+synchRobotsVector.size()+"Map Size :: "+targetClassNameMap.size());
                if( targetClassNameMap != null && targetClassNameMap.size() == 0) logger.trace("getSynchRobots(eventKey) Map Size is zero:: ");
            }
            
            return synchRobotsVector;
        }

        public synchronized void addSynchRobot( String eventKey, ObjectIdentifier oid ) throws WTException {
            Vector synchRobotsVector;
            
            synchRobotsVector = (Vector) getSynchRobots( eventKey );
            if( synchRobotsVector.contains( oid ) == false ) {
                synchRobotsVector.addElement( oid );
                put( eventKey, synchRobotsVector );
            }
            
            Map targetClassNameMap = (HashMap)get("targetClassNameList"); 
            if( targetClassNameMap.containsKey( new Long(oid.getId())) == false ) {
            	// The caller gives no class name here, so it is read from the database for this
            	// robot id and event key; a missing row stores null.
            	targetClassNameMap.put(oid,getTargetClass(eventKey,oid));
            	put("targetClassNameList",targetClassNameMap);
            }
        }

        public synchronized void removeSynchRobot( String eventKey, ObjectIdentifier oid ) throws WTException {
            Vector synchRobotsVector;
            synchRobotsVector = (Vector) getSynchRobots( eventKey );
            if( synchRobotsVector.contains( oid ) == true ) {
                synchRobotsVector.removeElement( oid );
                put( eventKey, synchRobotsVector );
            }
            
            Map targetClassNameMap = (HashMap)get("targetClassNameList"); 
            if( targetClassNameMap.containsKey(oid) ) {
            	targetClassNameMap.remove(oid);
            	put("targetClassNameList",targetClassNameMap);
            }
        }

        /**
         * Same query as the granular variant but without the target class condition, so robots for
         * every target class under this event key are returned.
         */
        private Vector populateSynchRobotCache( String eventKey ) throws WTException {
            if(logger.isTraceEnabled()) {
                logger.trace("=> StandardWfEngineService.populateSynchRobotCache - IN: " + eventKey);
            }

            QuerySpec querySpec = new QuerySpec( WfSynchRobot.class );
            querySpec.appendWhere( new SearchCondition( WfSynchRobot.class, "state", "=", WfState.OPEN_RUNNING ), 0 );
            querySpec.appendAnd();
            querySpec.appendWhere( new SearchCondition( WfSynchRobot.class, "synchType", "=", WfSynchType.EVENT ), 0 );
            querySpec.appendAnd();
            querySpec.appendWhere( new SearchCondition( WfSynchRobot.class, "eventKey",   "=", eventKey ), 0 );
            
            Vector synchRobotsVector = new Vector(10);

            Map targetClassNameMap = (HashMap)get("targetClassNameList");
            
            if(targetClassNameMap == null)		targetClassNameMap = new HashMap();
            
            for( Enumeration enumeration = PersistenceHelper.manager.find( querySpec ); enumeration.hasMoreElements(); ) {
                WfSynchRobot robot = (WfSynchRobot) enumeration.nextElement();
                String robotTargetClassName = robot.getTargetClassName();
                
                ObjectIdentifier oid = StandardWfEngineService.getOid( robot );
                synchRobotsVector.addElement( oid );
                
                targetClassNameMap.put(oid,robotTargetClassName);
            }

            synchronized( this ) { 
	            put("targetClassNameList",targetClassNameMap);
		    }

            if(logger.isTraceEnabled()) {
                logger.trace("   populateSynchRobotCache - OUT: " + synchRobotsVector.size());
            }
            return synchRobotsVector;
        }

        
        /**
         * Returns null when no robot row matches. If several rows match, the last one read wins.
         * Columns come back as targetClassName, eventKey, then the id as a BigDecimal.
         */
        private String getTargetClass( String eventKey, ObjectIdentifier oid ) throws WTException{
        	
            if(logger.isTraceEnabled())
                logger.trace("=> StandardWfEngineService.getTargetClass(eventKey, robot_id) - IN: " + eventKey);

            QuerySpec qs = new QuerySpec();
            
            String targetClassName = null;
            long robotId = oid.getId();
            
            int conditionIndex1;

            conditionIndex1 = qs.appendClassList(WfSynchRobot.class,false);
            
            qs.appendSelect(new ClassAttribute(WfSynchRobot.class, "targetClassName") ,new int[] {conditionIndex1}, false);
            qs.appendSelect(new ClassAttribute(WfSynchRobot.class, "eventKey"), new int[] {conditionIndex1}, false);         
            qs.appendSelect(new ClassAttribute(WfSynchRobot.class, "thePersistInfo.theObjectIdentifier.id"),new int[]{conditionIndex1}, false);
            
            qs.appendWhere(new SearchCondition(WfSynchRobot.class,"eventKey","=",eventKey),conditionIndex1);        
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(WfSynchRobot.class,"thePersistInfo.theObjectIdentifier.id", "=",robotId),conditionIndex1);
            
            if (logger.isTraceEnabled())
				logger.trace("=> QuerySpec : "+qs );
            
            QueryResult qr = PersistenceHelper.manager.find(qs);
            
            while(qr.hasMoreElements())
			{
				Object[] res = (Object[]) qr.nextElement();
				targetClassName = (String) res[0];
				String eventkey = (String) res[1];
				long id =  ((BigDecimal)res[2]).longValue();  
			}
            
            if(logger.isTraceEnabled()) {
                logger.trace("   getTargetClass - OUT: ");
            }
            return targetClassName;
        }
        
        public Map getTargetClassListMap() throws WTException {
        	return (HashMap)get("targetClassNameList");
        }

        /**
         * Reruns the event-key query only to refresh the class map. The robot vector it builds is
         * discarded and not stored under the event key.
         */
        public Map populateTargetClassListMap(String eventKey) throws WTException {

        	populateSynchRobotCache( eventKey );
        	return (HashMap)get("targetClassNameList");
        }
               
    }
    
}
