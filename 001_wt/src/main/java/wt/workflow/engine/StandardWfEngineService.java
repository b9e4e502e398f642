package wt.workflow.engine;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.URL;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomainHelper;
import wt.admin.DomainAdministered;
import wt.cache.CacheManager;
import wt.change2.ChangeHelper2;
import wt.change2.ChangeItemIfc;
import wt.content.ApplicationData;
import wt.enterprise.Managed;
import wt.enterprise.RevisionControlled;
import wt.events.KeyedEvent;
import wt.events.eventNotificationDelegates.StandardEventNotificationDelegate;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.WTObject;
import wt.fc.WTReference;
import wt.fc.WTStringMap;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.fc.delete.DeleteHelper;
import wt.folder.Cabinet;
import wt.folder.CabinetBased;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.folder.FolderNotFoundException;
import wt.folder.FolderServiceEvent;
import wt.folder.folderResource;
import wt.htmlutil.TemplateName;
import wt.httpgw.GatewayURL;
import wt.identity.IdentityFactory;
import wt.inf.container.ClassicContainerNotFoundException;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.container.WTContainerServerHelper;
import wt.introspection.WTIntrospector;
import wt.lifecycle.LifeCycleLWHelper;
import wt.lifecycle.LifeCycleManaged;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.notify.CompositeNotificationSubscription;
import wt.notify.NotificationHelper;
import wt.notify.NotificationSubscription;
import wt.notify.NotifySubscriptionRecipient;
import wt.notify.StandardNotificationManager;
import wt.notify.TemplateEmailNotification;
import wt.notify.WTDistributionList;
import wt.org.UserNotFoundException;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.pds.StatementSpec;
import wt.pom.ObjectIsStaleException;
import wt.pom.PersistenceException;
import wt.pom.Transaction;
import wt.pom.TransactionListener;
import wt.pom.UniquenessException;
import wt.pom.WTConnection;
import wt.project.Project;
import wt.project.ProjectReference;
import wt.project.Role;
import wt.projmgmt.admin.Project2;
import wt.projmgmt.definer.MilestoneTemplate;
import wt.projmgmt.definer.ProjectActivityTemplate;
import wt.projmgmt.definer.ProjectPlanTemplate;
import wt.projmgmt.definer.ProjectProxyTemplate;
import wt.projmgmt.definer.SummaryActivityTemplate;
import wt.query.ClassAttribute;
import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.queue.MethodArgument;
import wt.queue.ProcessingQueue;
import wt.queue.QueueEntry;
import wt.queue.QueueHelper;
import wt.queue.ScheduleQueue;
import wt.queue.ScheduleQueueEntry;
import wt.queue.StatusInfo;
import wt.queue.WtQueue;
import wt.queue.WtQueueEntry;
import wt.sandbox.SandboxServiceAbandonedEvent;
import wt.sandbox.SandboxServiceCheckinEvent;
import wt.services.ManagerException;
import wt.services.ManagerService;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.session.SessionThread;
import wt.team.Team;
import wt.team.TeamHelper;
import wt.team.TeamManaged;
import wt.team.TeamReference;
import wt.team.TeamTemplateReference;
import wt.util.EnumeratorVector;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.util.WTStringUtilities;
import wt.vc.Iterated;
import wt.vc.IterationIdentifier;
import wt.vc.VersionControlHelper;
import wt.vc.Versioned;
import wt.vc.wip.StandardWorkInProgressService;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;
import wt.workflow.WfException;
import wt.workflow.definer.NodeTemplateLink;
import wt.workflow.definer.ProcessDataInfo;
import wt.workflow.definer.ProcessStepTemplateLink;
import wt.workflow.definer.UserEventVector;
import wt.workflow.definer.VariableNamePair;
import wt.workflow.definer.WfAssignedActivityTemplate;
import wt.workflow.definer.WfBlockTemplate;
import wt.workflow.definer.WfConnectorTemplate;
import wt.workflow.definer.WfContainerTemplate;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.definer.WfExpression;
import wt.workflow.definer.WfNodeTemplate;
import wt.workflow.definer.WfNodeTemplateReference;
import wt.workflow.definer.WfProcessDefinition;
import wt.workflow.definer.WfProcessTemplate;
import wt.workflow.definer.WfProcessTemplateMaster;
import wt.workflow.definer.WfProxyTemplate;
import wt.workflow.definer.WfTemplateObject;
import wt.workflow.definer.WfTemplateObjectReference;
import wt.workflow.definer.WfTemplateObjectType;
import wt.workflow.definer.WfVariableInfo;
import wt.workflow.definer.WfVariableMap;
import wt.workflow.robots.WfExpressionRobot;
import wt.workflow.robots.WfInternalMethod;
import wt.workflow.robots.WfRobotActivity;
import wt.workflow.robots.WfSynchRobot;
import wt.workflow.robots.WfSynchType;
import wt.workflow.robots.synchEventResource;
import wt.workflow.utility.DeleteWfProcessSQL;
import wt.workflow.utility.WfLogger;
import wt.workflow.work.OverdueWorkItemLink;
import wt.workflow.work.WfAssignedActivity;
import wt.workflow.work.WfAssignment;
import wt.workflow.work.WorkItem;
import wt.workflow.work.WorkItemLink;
import wt.workflow.work.WorkflowHelper;
import wt.workflow.worklist.AdHocActivityInfo;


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

        public SynchEventListener(String serviceId)
        {
            super(serviceId);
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
                for(Enumeration robotIds = matchingRobots.elements(); robotIds.hasMoreElements();){
                        StandardWfEngineService.this.synchRobotToEvent((ObjectIdentifier)robotIds.nextElement(), (KeyedEvent)eventObject);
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

            Vector synchRobotsVector = getSynchRobots( eventKey, targetClassName );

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

            Vector synchRobotsVector = getSynchRobots( eventKey, targetClassName );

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
        	Hashtable table = (Hashtable) entry;
            if(value == null)
                table.remove(key);
            else
                table.put(key, value);
            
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
            
            synchRobotsVector = getSynchRobots( eventKey );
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
            synchRobotsVector = getSynchRobots( eventKey );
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

    /**
     * Returns this workflow engine's concept class name.
     *
     * @return concept class name of this service as a String
     * */
    @Override
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    /**
     * Method performStartupProcess.
     * <p>
     *      * This method contains the code which is run when Windchill is started.
     * <p>
     *      * This initializes the propagation, user work and schedule queues.
     * <p>
     *      * @throws ManagerException if the workflow engine cannot be initialized.
     * */
    @Override
    protected void performStartupProcess() throws ManagerException {
        if (logger.isTraceEnabled()) {
            logger.trace("WORKFLOW ENGINE SERVICE STARTED");
        }
        registerAsListener();
        // Administrator identity is set inside this session context. The finally block restores
        // the context captured here on every exit, including the early return when no
        // administrator exists.
        final SessionContext context = SessionContext.newContext();
        try {
            try {
                SessionHelper.manager.setAdministrator();
            } catch (final UserNotFoundException e) {

                // no admin user
                // don't start services that need admin to run
                if (logger.isDebugEnabled()) {
                    logger.error("Workflow Engine: failed to set Administrator (ok if installation)");
                    logger.debug(e.getLocalizedMessage(), e);
                }
                // Without an administrator no queues are set up, and the queue fields stay null.
                return;
            }
            setPboClasses();
            // The propagation queue is obtained only when the pool size is exactly 1. It is looked
            // up by name first, so a restart reuses the existing queue.
            if (PROPAGATION_POOL_SIZE == 1) {
                workflowPropagationQueue = QueueHelper.manager.getQueue("WfPropagationQueue");
                if (workflowPropagationQueue == null) {
                    workflowPropagationQueue = createQueue("WfPropagationQueue", PROPAGATION_QUEUE_INTERVAL);
                }
            }
            // The user work queue is obtained only when the pool size is exactly 1, and it is
            // looked up before being created.
            if (USER_WORK_POOL_SIZE == 1) {
                workflowUserWorkQueue = QueueHelper.manager.getQueue("WfUserWorkQueue");
                if (workflowUserWorkQueue == null) {
                    workflowUserWorkQueue = createQueue("WfUserWorkQueue", USER_WORK_QUEUE_INTERVAL);
                }
            }
            // The schedule queue is always set up, whatever the pool sizes are.
            workflowScheduleQueue = (ScheduleQueue) QueueHelper.manager.getQueue("WfScheduleQueue", wt.queue.ScheduleQueue.class);
            if (workflowScheduleQueue == null) {
                workflowScheduleQueue = createScheduleQueue("WfScheduleQueue");
            }
        } catch (final Exception e) {
            if (logger.isDebugEnabled()) {
                logger.debug(e.getLocalizedMessage(), e);
            }
            // Any other startup failure is wrapped, so the manager reports that initialization
            // failed.
            throw new ManagerException(this, e, "Couldn't initialize workflow engine.");
        } finally {
            SessionContext.setContext(context);
        }
    }

    /**
     * propagateEvent server method executed on the server.
     * <p>
     *      * @param nodeId : the object Identifier for the node.
     * <p>
     *      * @param event : the event.
     * <p>
     *      * @throws WTException.
     * */
    public static void propagateEvent(final ObjectIdentifier nodeId, final Serializable event) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("=> *** Engine.propagateEvent: " + event + ", from node = " + nodeId);
        }

        WfNode node = null;
        // setAccessEnforced returns the previous setting. The finally block below puts it back on
        // every exit, including the early returns for an END connector or a node with no
        // successors, so the caller's access mode is never left turned off.
        boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
        try {

            final wt.method.MethodContext mc = wt.method.MethodContext.getContext();
            if (mc != null) {
                // The flag is set only when a method context exists. Without one, propagation goes
                // ahead without it.
                mc.put("bypassreqvar", true);
            }
            node = (WfNode) refreshObject(nodeId);

            // An END connector has no links to follow. Reaching it completes the parent process
            // and ends propagation.
            if ((node instanceof WfConnector) && ((WfConnector) node).getConnectorType().equals(WfConnectorType.END)) {
                final WfContainer process = (WfContainer) ((WfConnector) node).getParentProcessRef().getObject();
                process.changeState(WfTransition.COMPLETE);
                if (logger.isTraceEnabled()) {
                    logger.trace("   propagateEvent: " + event + " - OUT: END connector");
                }
                return;
            }

            Enumeration links = WfEngineServerHelper.service.getSuccessors(node);
            // When there are no successors, this returns before any transaction is opened.
            if (!links.hasMoreElements()) {
                if (logger.isTraceEnabled()) {
                    logger.trace("   propagateEvent: " + event + " - OUT: no successors");
                }
                return;
            }

            Transaction transaction = new Transaction();
            try {
                transaction.start();

                logger.isDebugEnabled();

                while (links.hasMoreElements()) {
                    WfLink link = (WfLink) links.nextElement();
                    if (logger.isTraceEnabled()) {
                        logger.trace("   propagateEvent: " + event + ", link = " + linkToString(link));
                    }
                    // Links leaving a START connector receive the event immediately. Links from
                    // every other node go through receiveEvent.
                    if ((node instanceof WfConnector) && ((WfConnector) node).getConnectorType().equals(WfConnectorType.START)) {
                        link.receiveEventImmediate(event);
                    } else {
                        link.receiveEvent(event);
                    }
                }
                transaction.commit();
                // Clearing the reference after commit means the finally block rolls back only when
                // commit was never reached. Events delivered to all links therefore persist
                // together or not at all.
                transaction = null;
            } finally {
                if (transaction != null) {
                    transaction.rollback();
                }
            }
        } catch (WfException e) {
            // The registered flag makes sure executionErrorEvent is emitted only once for a given
            // failure, even when the same WfException passes up through several nested engine
            // calls.
            if (!e.isRegistered()) {
                WfEngineServerHelper.service.executionErrorEvent(getCulprit(node), e);
                e.setRegistered(true);
            }
            if (logger.isDebugEnabled()) {
                logger.debug(e.getLocalizedMessage(), e);
            }
            throw e;
        } catch (WTException e) {
            // Any other WTException is wrapped and marked registered after the error event is
            // emitted, so callers always get a WfException that will not be reported again.
            WfException wfe = new WfException(e);
            WfEngineServerHelper.service.executionErrorEvent(getCulprit(node), e);
            wfe.setRegistered(true);
            if (logger.isDebugEnabled()) {
                logger.debug(e.getLocalizedMessage(), e);
            }
            throw wfe;
        } finally {
            SessionServerHelper.manager.setAccessEnforced(enforce);
        }

        if (logger.isTraceEnabled()) {
            logger.trace("   propagateEvent: " + event + " - OUT");
        }
    }

    /**
     * Method runRobot.
     * <p>
     *      * Actually run the robot if it and its parent process are running.
     * <p>
     *      * @throws wt.util.WTException
     * */
    public static void runRobot(final ObjectIdentifier robotId) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("=> engine.runRobot: " + robotId);
        }
        WfRobotActivity act = null;
        // turn off access enforcement while running the robot

        boolean enforceState = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            act = (WfRobotActivity) refreshObject(robotId);

            // The robot runs only if it still exists and both it and its parent process are
            // OPEN_RUNNING. Otherwise a queued entry that outlived that state returns quietly.
            if ((act == null) || (PersistenceHelper.isDeleted(act)) || (!act.getState().equals(WfState.OPEN_RUNNING)) || (!act.getParentProcess().getState().equals(WfState.OPEN_RUNNING))) {
                if (logger.isTraceEnabled()) {
                    logger.trace("=> engine.runRobot:robot has been deleted or is not running");
                }
                return;
            }
            act.run();
            if (logger.isTraceEnabled()) {
                logger.trace("   runRobot - OUT");
            }
        } catch (Exception e) {
            if (logger.isDebugEnabled()) {
                logger.debug("   runRobot - exception: " + e);
                logger.debug(e.getLocalizedMessage(), e);
            }
            // The error event is emitted for any exception. act is still null if the refresh
            // itself failed.
            WfEngineServerHelper.service.executionErrorEvent(act, e);
            Exception displayExcept = null;
            if (e instanceof WfException) {
                displayExcept = e;
            } else {
                // Non-workflow exceptions are wrapped, so the cast in the throw below always
                // holds.
                displayExcept = new WfException(e);
            }
            if (!((WfException) displayExcept).isRegistered()) {
                ((WfException) displayExcept).setRegistered(true);
            }
            throw (WTException) displayExcept;
        } finally {
            SessionServerHelper.manager.setAccessEnforced(enforceState);
        }
    }

    /**
     * Method deleteWfProcesses.
     * <p>
     *      * Delete the workflow process, through POM or through SQL.
     * <p>
     *      * @throws wt.util.WTException
     * <p>
     *      * @callers workflow process deletion queue;
     * */
    public static void deleteWfProcesses(ObjectIdentifier procId) throws WTException {

        // Progress output from the SQL deletion is routed to the trace log.
        WfLogger logPrinter = new WfLogger() {

            @Override
            public void print(String out) {
                logger.trace(out);
            }
        };

        try {
            Connection con = ((WTConnection) MethodContext.getContext().getConnection()).getConnection();
            WfProcess process = (WfProcess) ObjectReference.newObjectReference(procId).getObject();
            // By default the process is deleted through POM first, and any exception there falls
            // back to direct SQL deletion of this one process id.
            if (WTProperties.getLocalProperties().getProperty("wt.workflow.engine.deleteThroughPOM", true)) {
                try {
                    // Lets first try deleting the process through POM
                    if (logger.isDebugEnabled()) {
                        logger.debug("deleteWfProcesses: Deleting processes through POM");
                    }
                    PersistenceHelper.manager.delete(process);
                } catch (Exception e) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("deleteWfProcesses: POM deletion failed, Deleting processes through SQL");
                        e.printStackTrace();
                    }
                    DeleteWfProcessSQL.deleteProcesses(con, new Long[] { procId.getId() }, logPrinter);
                }
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("deleteWfProcesses: Deleting processes through SQL, without trying POM");
                }
                // Lets delete processes through SQL
                DeleteWfProcessSQL.deleteProcesses(con, new Long[] { procId.getId() }, logPrinter);
            }
        } catch (Throwable e) {
            if (logger.isDebugEnabled()) {
                e.printStackTrace();
            }
        }

    }

    public static void terminateAndDelete(ObjectIdentifier procId, WfTransition transition, Boolean forward) throws WTException {
        if (logger.isDebugEnabled()) {
            logger.debug("terminateAndDelete: IN");
        }

        WfProcess process = (WfProcess) PersistenceHelper.manager.refresh(procId);

        // Only open processes are driven through the transition. Closed processes go straight to
        // the deletion queue.
        if (WfState.OPEN.includes(process.getState())) {
            changeState(procId, transition, forward);
        }

        try {
            // The deletion queue is looked up by name and created on first use.
            ProcessingQueue processingQueue = QueueHelper.manager.getQueue("WfProcessDeletionQueue");
            if (processingQueue == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("terminateAndDelete: Creating queue WFPROCESS_DELETION_QUEUE");
                }
                processingQueue = QueueHelper.manager.createQueue("WfProcessDeletionQueue", true);
                if (processingQueue == null) {
                    throw new WTException("WfProcessDeletionQueue creation failed");
                }
            }

            // The entry runs deleteWfProcesses as the administrator, with procId as its only
            // argument.
            processingQueue.addEntry(SessionHelper.manager.getAdministrator(), "deleteWfProcesses", CLASSNAME, new Class[] { ObjectIdentifier.class }, new Object[] { procId });
        } catch (Throwable e) {
            if (logger.isDebugEnabled()) {
                e.printStackTrace();
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("terminateAndDelete: OUT");
        }

    }

    /**
     * Method changeState.
     *
     * @param objectId ObjectIdentifier
     * @param transition WfTransition
     * @param eventCascadeFlag Boolean
     * @throws WTException
     */
    public static void changeState(ObjectIdentifier objectId, WfTransition transition, Boolean eventCascadeFlag) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("=> Engine.changeState: " + objectId + ", transition = " + transition + ", propagate = " + eventCascadeFlag.booleanValue() + ", now = " + new Timestamp(System.currentTimeMillis()));
        }

        try {
            WfExecutionObject executionObject = (WfExecutionObject) PersistenceHelper.manager.refresh(objectId);
            if ((executionObject == null) || (PersistenceHelper.isDeleted(executionObject))) {
                // There is a possibility that the activity has been deleted and the action is taken
                // up later as a queuedrobot. So the operation should not fail, return instead.
                return;
            }
            // Containers take only the transition. Activities also take the cascade flag, so
            // eventCascadeFlag must not be null for an activity.
            if (executionObject instanceof WfContainer) {
                executionObject.changeState(transition);
            } else {
                ((WfActivity) executionObject).changeState(transition, eventCascadeFlag.booleanValue());
            }
        } catch (ObjectNoLongerExistsException oe) {
            if (logger.isDebugEnabled()) {
                logger.debug("   " + oe.getMessage());
                logger.debug(oe.getLocalizedMessage(), oe);
            }
        }
        if (logger.isTraceEnabled()) {
            logger.trace("   changeState - OUT: object is gone");
        }
    }

    /**
     * Method processDeadline. Does nothing when an assigned activity has been run more times than the given trip count.
     *
     * @param executionObjectId ObjectIdentifier
     * @param tripCount Integer
     * @throws WTException
     */
    public static void processDeadline(ObjectIdentifier executionObjectId, Integer tripCount) throws WTException {
        WfExecutionObject executionObject = null;
        try {
            executionObject = (WfExecutionObject) PersistenceHelper.manager.refresh(executionObjectId);
        } catch (ObjectNoLongerExistsException oe) {
            // Logged at error level, but this returns normally instead of throwing.
            logger.error("=> Engine.processDeadline: execution object is already deleted. do nothing");
            return;
        }
        // Stale deadline entries are ignored once the assigned activity has looped past the trip
        // count they were scheduled for. For example, an entry scheduled with tripCount 2 is
        // ignored when the activity is at trip 3 and processed when it is at trip 2.
        if (executionObject instanceof WfAssignedActivity && ((WfAssignedActivity) executionObject).getTripCount() > tripCount.intValue()) {
            return;
        }
        processDeadline(executionObjectId);
    }

    /**
     * Method processDeadline.
     *
     * @param executionObjectId ObjectIdentifier
     * @throws WTException
     */
    public static void processDeadline(ObjectIdentifier executionObjectId) throws WTException {
        WfExecutionObject executionObject = null;
        try {
            executionObject = (WfExecutionObject) PersistenceHelper.manager.refresh(executionObjectId);
        } catch (ObjectNoLongerExistsException oe) {
            logger.error("=> Engine.processDeadline: execution object is already deleted. do nothing");
            return;
        }
        // The locale is read here for the reassign comment built further down.
        Locale loc = SessionHelper.getLocale();
        if ((executionObject == null) || (PersistenceHelper.isDeleted(executionObject))) {
            // There is a possibility that the activity has been deleted and the action is taken
            // up later as a queuedrobot. So the operation should not fail, return instead.
            return;
        }

        // Closed processes or activities take no overdue action.
        if (WfState.CLOSED.includes(executionObject.getState())) {
            // process or activity is closed. do nothing
            return;
        }

        Timestamp now = new Timestamp(System.currentTimeMillis());
        if (logger.isTraceEnabled()) {
            logger.trace("=> Engine.processDeadline: " + executionObject.getName() + ", deadline = " + executionObject.getDeadline() + ", now = " + now);
        }

        // Send notification e-mail
        if (executionObject.getEventConfiguration().isOverdueAction(WfOverdueActionType.NOTIFY)) {
            sendOverdueMessage(executionObject);
        }

        // Create overdue work item, and skip other overdue behaviors
        if (executionObject.getEventConfiguration().isOverdueAction(WfOverdueActionType.ACT)) {
            WorkflowHelper.service.createOverdueWorkItem(executionObject);
        } else {
            // Reassign activity
            if (executionObject instanceof WfAssignedActivity && executionObject.getEventConfiguration().isOverdueAction(WfOverdueActionType.REASSIGN)) {
                // The reassign comment is placed in the method context before reassignActivity
                // runs, so this order must be kept.
                wt.method.MethodContext.getContext().put("PastDeadlineReassignComment", WTMessage.getLocalizedMessage("wt.workflow.engine.engineResource", "69", null, loc));
                WorkflowHelper.service.reassignActivity((WfAssignedActivity) executionObject);
            }
            // Complete activity
            if (executionObject.getEventConfiguration().isOverdueAction(WfOverdueActionType.COMPLETE) && executionObject.getState().equals(WfState.OPEN_RUNNING)) {
                WfEngineServerHelper.service.queueStateChange(executionObject, WfTransition.COMPLETE, false, true);
            }
            // skip activity
            if (executionObject.getEventConfiguration().isOverdueAction(WfOverdueActionType.SKIP)) {
                WfEngineServerHelper.service.queueStateChange(executionObject, WfTransition.SKIP, false, true);
            }
        }

        // Emit event to past deadline listener.
        WfEngineServerHelper.service.emitPastDeadlineEvent(executionObject);

        if (logger.isTraceEnabled()) {
            logger.trace("   processDeadline - OUT");
        }
    }

    /**
     * Method processTimeToDeadline. Does nothing when an assigned activity has been run more times than the given trip count.
     *
     * @param processId ObjectIdentifier
     * @param tripCount Integer
     * @throws WTException
     */
    public static void processTimeToDeadline(ObjectIdentifier processId, Integer tripCount) throws WTException {
        WfExecutionObject executionObject = null;
        try {
            executionObject = (WfExecutionObject) PersistenceHelper.manager.refresh(processId);
        } catch (ObjectNoLongerExistsException oe) {
            logger.error("=> Engine.processTimePastDeadline: execution object is already deleted. do nothing");
            return;
        }
        // Same trip count guard as processDeadline. A time-to-deadline entry from an earlier trip
        // of the activity is dropped.
        if (executionObject instanceof WfAssignedActivity && ((WfAssignedActivity) executionObject).getTripCount() > tripCount.intValue()) {
            return;
        }
        processTimeToDeadline(processId);
    }

    /**
     * Method processTimeToDeadline.
     *
     * @param processId ObjectIdentifier
     * @throws WTException
     */
    public static void processTimeToDeadline(ObjectIdentifier processId) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("=> Engine.processTimeToDeadline: " + processId);
        }
        WfExecutionObject executionObject = (WfExecutionObject) PersistenceHelper.manager.refresh(processId);
        if ((executionObject == null) || (PersistenceHelper.isDeleted(executionObject))) {
            // There is a possibility that the activity has been deleted and the action is taken
            // up later as a queuedrobot. So the operation should not fail, return instead.
            if (logger.isTraceEnabled()) {
                logger.trace("   processTimeToDeadline: object has been deleted");
            }
            return;
        }

        if (WfState.CLOSED.includes(executionObject.getState())) {
            // process or activity is closed. do nothing
            return;
        }

        // notify only if PBO is active
        if (!isPboActive(executionObject)) {
            return;
        }

        // --------------------------------------------------------------------------
        // Deadline Notification
        // --------------------------------------------------------------------------

        // Decide who gets the time to deadline message, either from the
        // notification variable or from the event configuration.

        WfAssigneeNotification notification = executionObject.getVarNotification();

        boolean participant = false;
        boolean role = false;
        boolean inbox = false;

        // A notification variable on the object takes precedence over the event configuration.
        // inbox is never set to true in this method.
        if (notification != null) {
            participant = notification.isNotifyAssignees();
            role = notification.isNotifyResponsibleRole();
        } else {
            // When the event configuration does not ask for notification, both flags stay false
            // and the distribution list is still built and passed on.
            if (executionObject.getEventConfiguration().isNotifyOnApproachingDeadline()) {
                // NOTIFY_ACTTVITY_PARTICIPANT is compared case-insensitively. "both" notifies
                // assignees and the responsible role, "participants" notifies assignees only, and
                // any other value notifies the role only.
                if (NOTIFY_ACTTVITY_PARTICIPANT.equalsIgnoreCase("both")) {
                    participant = true;
                    role = true;
                } else if (NOTIFY_ACTTVITY_PARTICIPANT.equalsIgnoreCase("participants")) {
                    participant = true;
                } else {
                    role = true;
                }
            }
        }

        WTDistributionList distributionList = buildDistributionList(executionObject, participant, role, inbox);

        sendApproachingDeadlineMessage(executionObject, distributionList);

        if (logger.isTraceEnabled()) {
            logger.trace("   processTimeToDeadline - OUT");
        }
    }

    /**
     * Method processTimePastDeadline. Does nothing when an assigned activity has been run more times than the given trip count.
     *
     * @param processId ObjectIdentifier
     * @param tripCount Integer
     * @throws WTException
     */
    public static void processTimePastDeadline(ObjectIdentifier processId, Integer tripCount) throws WTException {
        WfExecutionObject executionObject = null;
        try {
            executionObject = (WfExecutionObject) PersistenceHelper.manager.refresh(processId);
        } catch (ObjectNoLongerExistsException oe) {
            logger.error("=> Engine.processTimePastDeadline: execution object is already deleted. do nothing");
            return;
        }
        // Same trip count guard as processDeadline. A past-deadline entry from an earlier trip of
        // the activity is dropped.
        if (executionObject instanceof WfAssignedActivity && ((WfAssignedActivity) executionObject).getTripCount() > tripCount.intValue()) {
            return;
        }
        processTimePastDeadline(processId);
    }

    /**
     * Method processTimePastDeadline.
     *
     * @param processId ObjectIdentifier
     * @throws WTException
     */
    public static void processTimePastDeadline(ObjectIdentifier processId) throws WTException {
        if (logger.isDebugEnabled()) {
            logger.trace("=> Engine.processTimePastDeadline: " + processId);
        }
        WfExecutionObject executionObject = (WfExecutionObject) PersistenceHelper.manager.refresh(processId);
        if ((executionObject == null) || (PersistenceHelper.isDeleted(executionObject))) {
            // There is a possibility that the activity has been deleted.
            if (logger.isTraceEnabled()) {
                logger.trace("   processTimePastDeadline: object has been deleted");
            }
            return;
        }

        if (WfState.CLOSED.includes(executionObject.getState())) {

            // process or activity is closed. do nothing
            if (logger.isTraceEnabled()) {
                logger.trace("   processTimePastDeadline: object has been closed");
            }
            return;
        }

        // notify only if PBO is active
        if (!isPboActive(executionObject)) {
            return;
        }
        // --------------------------------------------------------------------------
        // Past Deadline Notification
        // --------------------------------------------------------------------------
        // Decide who gets the past deadline message, either from the
        // notification variable or from the event configuration.

        WfAssigneeNotification notification = executionObject.getVarNotification();

        boolean participant = false;
        boolean role = false;
        boolean inbox = false;

        if (notification != null) {
            participant = notification.isNotifyAssignees();
            role = notification.isNotifyResponsibleRole();
        } else {
            // When the event configuration does not ask for notification, both flags stay false
            // and the distribution list is still built and passed on.
            if (executionObject.getEventConfiguration().isNotifyOnPastDeadline()) {
                if (NOTIFY_ACTTVITY_PARTICIPANT.equalsIgnoreCase("both")) {
                    role = true;
                    participant = true;
                } else if (NOTIFY_ACTTVITY_PARTICIPANT.equalsIgnoreCase("participants")) {
                    participant = true;
                } else {
                    role = true;
                }
            }
        }
        WTDistributionList distributionList = buildDistributionList(executionObject, participant, role, inbox);
        Timestamp now = new Timestamp(System.currentTimeMillis());
        if (logger.isTraceEnabled()) {
            logger.trace("   time past deadline = " + executionObject.getTimePastDeadline() + ", now = " + now);
        }
        sendPastDeadlineMessage(executionObject, distributionList);
        if (logger.isTraceEnabled()) {
            logger.trace("   processTimePastDeadline - OUT");
        }
    }

    /**
     * Completes the activity with a copy of the given events.
     *
     * @throws wt.util.WTException
     * */
    public static void completeTransition(ObjectIdentifier activityId, Vector events) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("=> Engine.completeTransition: " + activityId + ", events = " + events);
        }
        WfActivity act = (WfActivity) PersistenceHelper.manager.refresh(activityId);
        Vector any = new Vector();

        // The events are copied, so anything complete does to its Vector does not change the
        // caller's Vector.
        Enumeration e = events.elements();
        while (e.hasMoreElements()) {
            any.addElement(e.nextElement());
        }

        act.complete(any);

        if (logger.isTraceEnabled()) {
            logger.trace("   completeTransition: OUT");
        }
    }

    /**
     * Method restoreState.
     * <p>
     *      * Restarts the activity if it is an assigned activity. This method is a no-op under other circumstances.
     * <p>
     *      * @throws wt.util.WTException
     * <p>
     *      * @see WfAssignedActivity#restartActivity
     * */
    public static void restoreState(ObjectIdentifier activityId) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("=> Engine.restoreState: " + activityId);
        }
        // get the activity and restart it if it is an assigned activity

        WfActivity act = (WfActivity) PersistenceHelper.manager.refresh(activityId);

        // Non-assigned activities are left as they are.
        if (act instanceof WfAssignedActivity) {
            ((WfAssignedActivity) act).restartActivity();
        }
    }

    /**
     * Sends the exception notification for an execution object. It runs on a separate thread with
     * a fresh session context.
     */
    class SendNotification implements Runnable {
        private WfExecutionObject obj;
        private Exception exception;
        private java.sql.Timestamp eventTime;
        public SendNotification(WfExecutionObject obj,
                                Exception exception,
                                java.sql.Timestamp eventTime){
            this.obj = obj;
            this.exception = exception;
            this.eventTime = eventTime;
        }

        @Override
        public void run() {
            try {
                if(logger.isTraceEnabled())
                    logger.trace("=> Engine.SendNotification.run");

                	// The fresh session context has no principal of its own, so the administrator
                	// is set before the message is sent.
                	SessionHelper.manager.setAdministrator();
                	sendExceptionMessage(obj, exception, eventTime);
                } 
            catch(WTException e){
                if(logger.isDebugEnabled()) logger.debug(e.getLocalizedMessage(), e);
                // Runnable.run cannot throw checked exceptions, so the failure is rethrown
                // unchecked on the notification thread.
                throw new WTRuntimeException(e);
            }
        }
    }

    /**
     * Executes the synchronization robot. The robot's synch expression decides
     * whether the robot is ready to continue or needs to be rescheduled.  
     * @see wt.workflow.robots.WfSynchRobot
     * @throws WTException
     **/
    public static StatusInfo synchronize(ObjectIdentifier pid)
        throws WTException
    {
        if(logger.isTraceEnabled())
            logger.trace("=> Engine.synchronize: "+pid);

        Transaction t = new Transaction();

        try {
            t.start();
            WfSynchRobot robot = (WfSynchRobot)PersistenceHelper.manager.refresh(pid);

            // The null check must come first, so the other conditions never run on a missing
            // robot. Returning COMPLETED rather than RESCHEDULE keeps a stopped robot or process
            // from being polled again.
            if (robot == null ||
                PersistenceHelper.isDeleted(robot) ||
                !robot.getState().equals(WfState.OPEN_RUNNING) ||
                !robot.getParentProcess().getState().equals(WfState.OPEN_RUNNING)
                ) {

                if(logger.isTraceEnabled()) logger.trace("   nothing to synchronize: robot has been deleted or is not running");
                return StatusInfo.newStatusInfo("COMPLETED");
            }

            Object vc = null;
            try {
                // A null result means the robot is not ready yet and is rescheduled. A Vector or
                // String result means it is ready and the events are passed on.
                vc = robot.evaluateSynchExpression(null);
            } catch(Exception e){
                if (logger.isTraceEnabled())logger.trace("   runRobot - exception: "+e);

                WfEngineServerHelper.service.executionErrorEvent(robot, e);
                // enhance exception
                WfException we;
                if (e instanceof WfException)
                    we = (WfException)e;
                else
                    we = new WfException(e);

                // The flag is set only after executionErrorEvent has run, so a registered
                // WfException leaving here always means the error event was already raised.
                if (!we.isRegistered())
                    we.setRegistered(true);
                if (logger.isDebugEnabled()){logger.debug(e.getLocalizedMessage(), e);}
                throw we;
            }
            if(logger.isTraceEnabled())
                logger.trace("   local event = "+vc);

            StatusInfo status = null;
            if (vc==null) {
                // SYNCH_RESCHEDULE_INTERVAL is in seconds. For example, 60 gives a reschedule time
                // 60000 ms after now.
                Timestamp rescheduleTime = new Timestamp(System.currentTimeMillis() + (SYNCH_RESCHEDULE_INTERVAL * 1000));
                status = StatusInfo.newStatusInfo("RESCHEDULE");
                try {
                    status.setRescheduleTime(rescheduleTime);
                } catch(WTPropertyVetoException e){
                    if(logger.isDebugEnabled()) logger.debug(e.getLocalizedMessage(), e);
                    throw new WTException(e);
                }
            } else {
                Vector eventVector = new Vector();
                // A Vector result is handed on as the same instance. A String becomes a
                // one-element vector. Any other non-null type leaves the vector empty, and the
                // robot still completes.
                if (vc instanceof Vector) {
                    eventVector = (Vector)vc;
                } else if (vc instanceof String){
                    eventVector.addElement((String)vc);
                }

                WfEngineServerHelper.service.queueCompleteTransition(robot, eventVector);
                if(logger.isTraceEnabled()) logger.trace("   synchronize - OUT: don't reschedule");
                status = StatusInfo.newStatusInfo("COMPLETED");
            }
            // Nulling t after commit is what stops the finally block from rolling back. Every
            // other exit leaves t set and rolls back, including the early COMPLETED return and the
            // rethrown evaluation error.
            t.commit();
            t = null;
            if(logger.isTraceEnabled()){
                logger.trace("   synchronize - OUT: "+status);
            }
            return status;
        } finally {
            if(t != null) t.rollback();
        }
    }

    /**
     * Processes a machine-triggered event (activity deadline reached).
     * The process or activity reference is re-established from the key.
     * @throws WTException
     **/
    public static void processDeadline(ObjectIdentifier pid, Timestamp deadline)
        throws WTException
    {
        WfExecutionObject obj = null;
        try {
         // An object deleted before the deadline fires ends processing without an error.
         obj = (WfExecutionObject)PersistenceHelper.manager.refresh(pid);
        } catch (ObjectNoLongerExistsException onle){
          logger.error("=> Engine.processDeadline: execution object is already deleted. do nothing");
          return;
        }
        Locale thisLocale = SessionHelper.getLocale();
        // A closed object receives no overdue handling, even if its deadline matches.
        if (!(obj==null) && !PersistenceHelper.isDeleted(obj)) {
            if (WfState.CLOSED.includes(obj.getState()))
                return;
            // A deadline entry carries the deadline it was scheduled for. If the object's deadline
            // has changed since, the entry is stale and nothing happens. A null deadline on the
            // object also ends processing.
            if ( !(obj.getDeadline()==null) && obj.getDeadline().equals(deadline)) {
                Timestamp now = new Timestamp(System.currentTimeMillis());
                if(logger.isTraceEnabled())
                    logger.trace("=> Engine.processDeadline: "+obj.getName()+", deadline = "+obj.getDeadline()+", now = "+now);

                if (obj.getEventConfiguration().isOverdueAction(WfOverdueActionType.NOTIFY))
                    sendOverdueMessage(obj);

                // ACT excludes every other overdue action except NOTIFY, which is checked on its
                // own above. Without ACT, REASSIGN, COMPLETE and SKIP are checked independently,
                // so more than one can apply.
                if(obj.getEventConfiguration().isOverdueAction(WfOverdueActionType.ACT))
                    WorkflowHelper.service.createOverdueWorkItem(obj);
                 else
                {

                    if(obj instanceof WfAssignedActivity &&
                       obj.getEventConfiguration().isOverdueAction(WfOverdueActionType.REASSIGN))
                    {
                      // The comment must be placed in the method context before reassignActivity
                      // is called. The message is localized with the session locale captured at
                      // the start of the method.
                      MethodContext.getContext().put("PastDeadlineReassignComment", WTMessage.getLocalizedMessage(
                                                   "wt.workflow.engine.engineResource", "69", null, thisLocale));
                      WorkflowHelper.service.reassignActivity((WfAssignedActivity)obj);
                    }

                    // COMPLETE is only queued while the object is running. SKIP has no state check
                    // here.
                    if(obj.getEventConfiguration().isOverdueAction(WfOverdueActionType.COMPLETE) &&
                       obj.getState().equals(WfState.OPEN_RUNNING) )
                    {
                        WfEngineServerHelper.service.queueStateChange(obj, WfTransition.COMPLETE, false, true);
                    }

                    if(obj.getEventConfiguration().isOverdueAction(WfOverdueActionType.SKIP))
                    {
                        WfEngineServerHelper.service.queueStateChange(obj, WfTransition.SKIP, false, true);
                    }
                }

                if(logger.isTraceEnabled())
                    logger.trace("   processDeadline - OUT");
            }
        }
    }

    /**
     * Processes a machine-triggered event (activity deadline passed).
     * The process or activity reference is re-established from the key.
     * @throws WTException
     **/
    public static void processTimePastDeadline(ObjectIdentifier pid, Timestamp deadline)
        throws WTException
    {
        if(logger.isTraceEnabled())
           logger.trace("=> Engine.processTimePastDeadline: "+pid);
        WfExecutionObject obj = null;
        obj = (WfExecutionObject)PersistenceHelper.manager.refresh(pid);
        if (!(obj==null) && !PersistenceHelper.isDeleted(obj))
        {
            // A closed object gets no past-deadline message.
            if (WfState.CLOSED.includes(obj.getState()))
            {
           	  if(logger.isTraceEnabled())
           	     logger.trace("   processTimePastDeadline: object has been closed");
                return;
            }

            if ( !(obj.getDeadline()==null) && obj.getDeadline().equals(deadline))
            {
                // No notification is sent when isPboActive is false for the object.
                if( ! isPboActive( obj )) {
                    return;
                }

                WfAssigneeNotification varNotification = obj.getVarNotification();
                boolean bToAssigned = false;
                boolean bToResponsibleRole = false;
                boolean bToSecondaryOwner = false;
                
                // An assignee notification, when present, decides both recipient groups. Without
                // one, only the responsible role can be notified, as the event configuration
                // allows. The secondary owner is never set in this method.
                if(varNotification!=null)
                {
                 bToAssigned = varNotification.isNotifyAssignees();
                 bToResponsibleRole = varNotification.isNotifyResponsibleRole();
                }
                else
                {
                 bToResponsibleRole = obj.getEventConfiguration().isNotifyOnPastDeadline();
                }
                    
                WTDistributionList distList =
                  buildDistributionList(obj, bToAssigned,
                                              bToResponsibleRole,
                                              bToSecondaryOwner);
                
                Timestamp now = new Timestamp(System.currentTimeMillis());
                if(logger.isTraceEnabled())
                   logger.trace("   time past deadline = "+obj.getTimePastDeadline()+", now = "+now);
                
                sendPastDeadlineMessage(obj, distList);
                   if(logger.isTraceEnabled())
                      logger.trace("   processTimePastDeadline - OUT");

                }
          } else {
       	     if(logger.isTraceEnabled())
       	        logger.trace("   processTimePastDeadline: object has been deleted");
          }
  
    }


    /**
     * Processes a machine-triggered event (activity deadline approaching).
     * The process or activity reference is re-established from the key.
     * @throws WTException
     **/
    public static void processTimeToDeadline(ObjectIdentifier pid, Timestamp deadline)
           throws WTException
  {
      if(logger.isTraceEnabled())
         logger.trace("=> Engine.processTimeToDeadline: "+pid);
      WfExecutionObject obj = null;
      obj = (WfExecutionObject)PersistenceHelper.manager.refresh(pid);
      if (!(obj==null) && !PersistenceHelper.isDeleted(obj))
      {
          // A closed object gets no approaching-deadline message.
          if (WfState.CLOSED.includes(obj.getState()))
          {
              return;
          }

          if ( !(obj.getDeadline()==null) && obj.getDeadline().equals(deadline))
          {
              // No notification is sent when isPboActive is false for the object.
              if( ! isPboActive( obj )) {
                  return;
              }

              WfAssigneeNotification varNotification = obj.getVarNotification();
              boolean bToAssigned = false;
              boolean bToResponsibleRole = false;
              boolean bToSecondaryOwner = false;
              
              // An assignee notification, when present, decides both recipient groups. Without
              // one, only the responsible role is notified, and only when approaching-deadline
              // notification is configured.
              if(varNotification!=null)
              {
               bToAssigned = varNotification.isNotifyAssignees();
               bToResponsibleRole = varNotification.isNotifyResponsibleRole();
              }
              else
              {
               bToResponsibleRole = obj.getEventConfiguration().isNotifyOnApproachingDeadline();
              }
                  
              WTDistributionList distList =
                buildDistributionList(obj, bToAssigned,
                                            bToResponsibleRole,
                                            bToSecondaryOwner);
              
              Timestamp now = new Timestamp(System.currentTimeMillis());
              if(logger.isTraceEnabled())
            	  logger.trace("   time to deadline = "+obj.getTimeToDeadline()+", now = "+now);
              
              sendApproachingDeadlineMessage(obj, distList);
              if(logger.isTraceEnabled())
            	  logger.trace("   processTimeToDeadline - OUT");
              }
        } else {
        	 if(logger.isTraceEnabled())
        		logger.trace("   processTimeToDeadline: object has been deleted");
        }

  }

    public static StandardWfEngineService newStandardWfEngineService() throws WTException {
        StandardWfEngineService instance = new StandardWfEngineService();
        // The instance is initialized before it is returned, so callers never see an uninitialized
        // service.
        instance.initialize();
        return instance;
    }

    /**
     * Handles an incoming event indicating that that the state of the process or
     * activity has changed.
     * Depending upon process or activity audit options, this method will persist
     * an audit record of the change and/or build and dispatch an Engine service event.
     * @throws WTException
     **/
    @Override
    public void changeStateEvent(WfExecutionObject obj, WfState newState, Vector userEvent)
        throws WTException {

        if(logger.isTraceEnabled())
            logger.trace("=> Engine.changeStateEvent: obj = "+obj.getName());

        WfEventAuditType eventAuditType;
        if (obj instanceof WfProcess) {
            eventAuditType = WfEventAuditType.PROCESS_STATE_CHANGED;
        } else {
            eventAuditType = WfEventAuditType.ACTIVITY_STATE_CHANGED;
        }
        // State events are stamped with the object's change-state time. All other events here use
        // the current time, so audit and notifications carry the moment the state actually
        // changed.
        java.sql.Timestamp now = new java.sql.Timestamp(obj.getChangeStateTime());

        // Recording an audit record and emitting a service event are configured separately, so
        // either, both or neither can happen.
        if (obj.getEventConfiguration().isEventRecorded(eventAuditType)) {
            WfEventHelper.createStateEvent(
                eventAuditType,
                obj,
                newState,
                userEvent);
        }

        if (obj.getEventConfiguration().isEventEmitted(eventAuditType)) {
            WfEngineServiceEvent esv = new WfEngineServiceEvent(
                this,
                obj,
                eventAuditType,
                now,
                newState,
                new UserEventVector(userEvent));

            getManagerService().
                dispatchVetoableEvent(esv, esv.getEventKey());
        }

        // These checks read the object's current state, not newState.
        if(obj.getState().equals(WfState.CLOSED_ABORTED) &&
           obj.getEventConfiguration().isExceptionAction(WfExceptionActionType.NOTIFY_ON_ABORT)){
            sendAbortMessage(obj, now, newState);
        }

        if(logger.isTraceEnabled())
            logger.trace("   notify on complete = "+obj.getEventConfiguration().isNotifyOnComplete());

        if (obj.getState().equals(WfState.CLOSED_COMPLETED_EXECUTED) &&
            obj.getEventConfiguration().isNotifyOnComplete()) {
            sendCompletionMessage(obj, now, newState);
        }
        if(logger.isTraceEnabled())
            logger.trace("   changeStateEvent - OUT");
    }

    /**
     * Handles an incoming event indicating that that the data of the process
     * or activity has changed.
     * Depending upon process or activity audit options, this method will persist
     * an audit record of the change and/or build and dispatch an Engine service event.
     * @throws WTException
     **/
    @Override
    public void changeDataEvent(WfExecutionObject obj, ProcessData data)
        throws WTException {
        if(logger.isTraceEnabled()) logger.trace("=> changeDataEvent: "+obj.getName());

        WfEventAuditType eventAuditType;
        if (obj instanceof WfProcess)
            eventAuditType = WfEventAuditType.PROCESS_CONTEXT_CHANGED;
        else
            eventAuditType = WfEventAuditType.ACTIVITY_CONTEXT_CHANGED;

        // Data events are stamped with the time this handler runs.
        java.sql.Timestamp now = new java.sql.Timestamp(System.currentTimeMillis());

        if (obj.getEventConfiguration().isEventRecorded(eventAuditType)) {
            WfEventHelper.createDataEvent(
                eventAuditType,
                obj,
                data,
                null,
                null);
        }
        if (obj.getEventConfiguration().isEventEmitted(eventAuditType)) {
            WfEngineServiceEvent esv = new WfEngineServiceEvent(
                this,
                obj,
                eventAuditType,
                now,
                data,
                null);

            getManagerService().
                dispatchVetoableEvent(esv, esv.getEventKey());
        }

        if(logger.isTraceEnabled()){
            logger.trace("   changeDataEvent - OUT: event type = "+eventAuditType+", recorded = "+obj.getEventConfiguration().isEventRecorded(eventAuditType));
        }
    }

    /**
     * Retrieves the linked successors for the given node (i.e. activity or routing node) in the graph of
     * the running process.  These linked successors are obtained from the template workflow definition of
     * the process.
     * @param the WfNode
     * @returns Enumeration an enumeration of WfLink
     * @throws WTException
     **/
    @Override
    public Enumeration getSuccessors(WfNode node)
        throws WTException
    {
        if(logger.isTraceEnabled())
            logger.trace("=> Engine.getSuccessors: node = "+nodeToString(node));

        EnumeratorVector ev = new EnumeratorVector();
        WfNodeTemplate def = (WfNodeTemplate) node.getTemplateReference().getObject();
        String roleBRole = "destination";
        Enumeration e = null;
        // project templates bypass the link cache
        if (def instanceof ProjectActivityTemplate
                || def instanceof MilestoneTemplate
                || def instanceof ProjectPlanTemplate
                || def instanceof ProjectProxyTemplate
                || def instanceof SummaryActivityTemplate) {
            e = PersistenceHelper.manager.navigate(def, roleBRole, NodeTemplateLink.class, false);
        } else {
            // A null result means a cache miss. The links are then queried and stored, and the
            // enumeration returned by the update is used instead.
            e = getNodeTemplateLinkCache().getNodeTemplateLinks(roleBRole, def);
            if (e == null) {
                QueryResult result = PersistenceHelper.manager.navigate(def, roleBRole, NodeTemplateLink.class, false);
                e = getNodeTemplateLinkCache().updateNodeTemplateLinkCache(roleBRole, def, result);
            }
        }

        NodeTemplateLink tmplLink = null;
        while(e.hasMoreElements()) {
            tmplLink = (NodeTemplateLink) e.nextElement();
            // Each template link is turned into the running process's successor link for this
            // node, keeping the template order.
            ev.addElement(getSuccessor(node, tmplLink));
        }
        if(logger.isTraceEnabled())
            logger.trace("   getSuccessors - OUT");
        return ev;
    }

    /**
     * Retrieves the execution predecessors for the given node (i.e. activity) in the graph of the running process.
     * @param the WfNode
     * @returns Enumeration an enumeration of WfLinks
     * @throws WTException
     **/
    @Override
    public Enumeration getPredecessors(WfNode node)
        throws WTException
    {
        // This returns the incoming WfLink objects, not the predecessor nodes.
        return PersistenceHelper.manager.navigate((Persistable) node, "roleAObject", WfLink.class, false);
    }

    /**
     * Propagates an event along active graph edges to all successors of the given node.
     * @param the NodeReference
     * @param the Object denoting an event
     * @param boolean if true then propagate immediately
     * @throws WTException
     **/
    @Override
    public void sendEventToSuccessors(ObjectReference nodeRef, Object event, boolean trying)
        throws WTException
    {
        if(logger.isTraceEnabled())
            logger.trace("=> Engine.sendEventToSuccessors, node = "+nodeToString((WfNode)nodeRef.getObject())+", event = "+event);

        WTPrincipal activatedBy = SessionHelper.manager.getPrincipal();
        // With trying set, the event is propagated synchronously in the caller's transaction and
        // thread. Otherwise it is queued for later propagation.
        if (!trying && USE_QUEUE) {
            if (USE_QUEUE) {
                WTPrincipal admin = SessionHelper.manager.getAdministrator();
                // The queue entry is added as administrator. The caller's effective principal is
                // restored in finally, so a failing addEntry still leaves the caller's identity in
                // place.
                WTPrincipal prevPrincipal = SessionContext.setEffectivePrincipal(admin);
                ProcessingQueue queue = getPropagationQueue(nodeRef);
                Class[] argTypes = { ObjectIdentifier.class, Serializable.class  };
                // Queue arguments must be Serializable. An event of any other type fails this cast
                // with a ClassCastException before anything is queued.
                Object[] argObjs = { nodeRef.getKey(), (Serializable) event };
                try {
                    queue.addEntry(admin, "propagateEvent", CLASSNAME, argTypes, argObjs);
                } finally {
                    SessionContext.setEffectivePrincipal(prevPrincipal);
                }
            } else {
                Thread thread = new SessionThread(new PropagateEvent(activatedBy, nodeRef, event), new SessionContext());
                thread.start();
            }
        } else {
            propagateEvent((ObjectIdentifier)nodeRef.getKey(), (Serializable)event);
        }
        if(logger.isTraceEnabled())
            logger.trace("   sendEventToSuccessors - OUT");
     }

    /**
     * Creates process create event.
     * @param the WfProcess
     * @throws WTException
     **/
    @Override
    public void createProcessEvent(WfProcess process)
        throws WTException
    {
        if(logger.isTraceEnabled())
            logger.trace("=> Engine.createProcessEvent, process = "+process.getName());

        // Events are always raised for the process passed in.
        if(!(process instanceof WfProcess)) {
            Object[] args = {process.getName()};
            throw new WfException("wt.workflow.engine.engineResource",
                "7", args);
        }

        WfProcess wfProcess = process;

        WfEventAuditType eventAuditType = WfEventAuditType.PROCESS_CREATED;

        java.sql.Timestamp now = new java.sql.Timestamp(System.currentTimeMillis());

        // The audit record is written before the event is dispatched.
        if (wfProcess.getEventConfiguration().isEventRecorded(eventAuditType)) {
            WfEventHelper.createProcessEvent(eventAuditType, process);
        }
        if (wfProcess.getEventConfiguration().isEventEmitted(eventAuditType)) {
            if(logger.isTraceEnabled())
                logger.trace("   create process event - event is emitted");

            WfEngineServiceEvent esv = new WfEngineServiceEvent(
                this,
                wfProcess,
                eventAuditType,
                now,
                null,
                null);
            getManagerService().dispatchVetoableEvent(esv, esv.getEventKey());
        }
        if(logger.isTraceEnabled())
            logger.trace("   createProcessEvent - OUT");
    }


    /**
     * Handles acquisition or relinquishing of assignment for activity.
     * @throws WTException
     **/
    @Override
    public void changeAssignmentEvent(WfAssignedActivity activity,
        WTPrincipal assigner, WTPrincipal assignee, Role role)
        throws WTException {
            // Delegates with no comment.
            changeAssignmentEvent(activity, assigner, assignee, role, null);
    }

    /**
     * Handles acquisition or relinquishing of assignment for activity.
     * @param the WfAssignedActivity
     * @param the WTPrincipal denoting the assigner
     * @param the WTPrincipal denoting the assignee
     * @param the Role
     * @throws WTException
     **/
    @Override
    public void changeAssignmentEvent(WfAssignedActivity activity,
        WTPrincipal assigner, WTPrincipal assignee, Role role, String comment)
        throws WTException {
            // Delegates with a null final argument.
            changeAssignmentEvent(activity, assigner, assignee, role, comment, null);
    }


    /**
     * Processes an event indicating the execution error occurs on a process or activity.
     * This method records the error and performs the actions configured in the event configuration.
     * A notification may be dispatched and the process or activity may be aborted.
     * @param the WfExecutionObject
     * @param the Exception
     **/
    @Override
    public void executionErrorEvent(WfExecutionObject obj, Exception exc)
           
    {
        if(logger.isTraceEnabled())
            logger.trace("=> Engine.executionErrorEvent: "+obj.getName()+", exception = "+exc.getMessage());
        try {
       	    WfEventAuditType eventAuditType = WfEventAuditType.EXECUTION_ERROR;

            java.sql.Timestamp now = new java.sql.Timestamp(System.currentTimeMillis());

            if (obj.getEventConfiguration().isEventRecorded(eventAuditType)) {
                WfEventHelper.createExceptionEvent(eventAuditType, obj, exc);
            }
            // The error is recorded against the robot activity itself, but from here on obj is its
            // parent process for robot types. Emitting, notifying and aborting therefore follow
            // the process's event configuration, not the robot's.
            if (obj instanceof WfInternalMethod || obj instanceof WfExpressionRobot || obj instanceof WfSynchRobot)
                obj = ((WfRobotActivity)obj).getParentProcess();

            if (obj.getEventConfiguration().isEventEmitted(eventAuditType)) {
                if(logger.isTraceEnabled()) logger.trace("   executionErrorEvent - dispatching event...");
                WfEngineServiceEvent esv = new WfEngineServiceEvent(
                    this,
                    obj,
                    eventAuditType,
                    now,
                    exc,
                    null);
                getManagerService().dispatchVetoableEvent(esv, esv.getEventKey());
            }

            if (obj.getEventConfiguration().isExceptionAction(WfExceptionActionType.NOTIFY_ON_EXCEPTION)) {
                // The notification is sent asynchronously on its own session thread, so it does
                // not hold up the caller. A failure there surfaces in that thread, not here.
                Thread thread = new SessionThread(new SendNotification(obj,exc,now),new SessionContext());
                thread.start();
            }

            // ABORT_PROCESS takes precedence. ABORT is only applied when the host process is not
            // being aborted.
            if (obj.getEventConfiguration().isExceptionAction(WfExceptionActionType.ABORT_PROCESS)) {
                abortHostProcess(obj);
            } else if (obj.getEventConfiguration().isExceptionAction(WfExceptionActionType.ABORT)) {
                queueStateChange(obj, WfTransition.ABORT, true, true);
            }
        } catch(WTException e){
            if(logger.isDebugEnabled()) logger.debug(e.getLocalizedMessage(), e);
            throw new WTRuntimeException(e);
        }
        if(logger.isTraceEnabled())
            logger.trace("   executionErrorEvent - OUT");

        return;
    }

    /**
     * Handles an incoming event indicating that that the result of the process or activity has changed
     * Depending upon process or activity audit options, this method will persist
     * an audit record of the change and/or build and dispatch an Engine service event.
     * @param the WfExecutionObject
     * @param the ProcessData
     **/
    @Override
    public void changeResultEvent(WfExecutionObject obj, ProcessData data)
        throws WTException {
        WfEventAuditType eventAuditType;
        if (obj instanceof WfProcess)
            eventAuditType = WfEventAuditType.PROCESS_RESULT_CHANGED;
        else
            eventAuditType = WfEventAuditType.ACTIVITY_RESULT_CHANGED;
        // Result events are stamped with the time this handler runs, and they are recorded and
        // emitted like data events.
        java.sql.Timestamp now = new java.sql.Timestamp(System.currentTimeMillis());

        if (obj.getEventConfiguration().isEventRecorded(eventAuditType)) {
            WfEventHelper.createDataEvent(
                eventAuditType,
                obj,
                data,
                null,
                null);
        }

        if (obj.getEventConfiguration().isEventEmitted(eventAuditType)) {
            WfEngineServiceEvent esv = new WfEngineServiceEvent(
                this,
                obj,
                eventAuditType,
                now,
                data,
                null);

            getManagerService().
                dispatchVetoableEvent(esv, esv.getEventKey());
        }
    }

    class RobotWork implements Runnable {
	private WTPrincipal	currentUser;
	private WfRobotActivity	robot;

	public RobotWork(WTPrincipal currentUser, WfRobotActivity robot) {
	    this.currentUser = currentUser;
	    this.robot = robot;
	}

	public void run() {
	    try {
		if ( logger.isTraceEnabled() )
		    logger.trace("=> RobotWork.run " + robot.getName());

		// The new session context carries no caller principal, so it is set before the robot runs.
		SessionHelper.manager.setPrincipal(currentUser.getName());
		robot.run();
	    }
	    catch (WTException we) {
	    	if ( logger.isDebugEnabled() )
	    		StandardWfEngineService.logger.debug(we.getLocalizedMessage(), we);
		// Runnable.run cannot throw checked exceptions, so the failure is rethrown unchecked. It
		// ends the session thread and does not reach doRobotWork's caller.
		throw new WTRuntimeException(we);
	    }
	}
    }

    /**
     * Run the robot activity, either through the user work queue or in a new session thread.
     */
    public void doRobotWork(WfRobotActivity robot)
	 throws WTException {

	if ( logger.isDebugEnabled() )
	    logger.trace("=> Engine.doActivityWork, robot = " + nodeToString(robot));

	// The caller's principal is captured here because the new session thread below starts with a
	// fresh session context.
	WTPrincipal	currUser = SessionHelper.manager.getPrincipal();

	if ( USE_QUEUE ) {
	    // Queue entries are added as administrator. The caller's principal is restored in the
	    // finally block even if adding fails.
	    WTPrincipal	admin = SessionHelper.manager.getAdministrator();
	    WTPrincipal	origUser = SessionContext.setEffectivePrincipal(admin);

	    ProcessingQueue	queue = getUserWorkQueue(robot);
	    // Only the object identifier is stored in the entry, not the robot object.
	    Class[]			argTypes = { ObjectIdentifier.class };
	    Object[]		args = { getOid(robot) };

	    try {
		queue.addEntry(admin,
			       "runRobot",
			       CLASSNAME,
			       argTypes,
			       args);
	    }
	    finally {
		SessionContext.setEffectivePrincipal(origUser);
	    }
	}
	else {
	    new wt.session.SessionThread(new RobotWork(currUser, robot), new SessionContext()).start();
	}
        if ( logger.isTraceEnabled() )
           logger.trace("   doActivityWork - OUT");
    }

// ********* Logic for Loop Link ********************************************************************

    public WfNode resetReachableNodes(WfNode wfn_start_node) throws WTException {
       	// The flag is reread on every call, so a change to the loop link behavior applies from the
       	// next reset on, not only at startup.
       	ignoreNewLoopLinkBehavior = WfEngineHelper.loopLinkBehavior();
		
	WfNode node = wfn_start_node;
	if ( logger.isTraceEnabled() )
	   logger.trace("=> loop link: resetReachableNodes - IN: " + getOid(node));

	// Holds template references, so connectors are matched through getTemplateReference(), not by
	// their own identity.
	Vector reachableNodes = getLoopNodes(node);
        Vector connectorsOutsideLoopLink = getImmediateConnectorsOutsideLoopLink(reachableNodes);

	// All connectors of the parent process are loaded; which ones are touched is decided in the
	// loop below.
	WfContainer parent = (WfContainer) node.getParentProcessRef().getObject();
        QuerySpec connectorQuerySpec = new QuerySpec (WfConnector.class);
        SearchCondition sc_parent = new SearchCondition (WfConnector.class,"parentProcessRef.key","=",getOid(parent));
        connectorQuerySpec.appendWhere(sc_parent,0);

        Enumeration e = PersistenceHelper.manager.find(connectorQuerySpec);

        // Every enable and fire-link reset for the loop is committed together. A failure on any
        // connector rolls back all of them.
        Transaction trx = new Transaction();
	try {
	    trx.start();

	    boolean log = logger.isDebugEnabled();

	// enable states - reset fire link list - update connector
	   while (e.hasMoreElements())  {
	      WfConnector conn = (WfConnector)e.nextElement();
	      // Old behavior: connectors inside the loop are only enabled, and only connectors just
	      // outside it get their fire links reset.
	      if (ignoreNewLoopLinkBehavior){
				if ( reachableNodes.contains(conn.getTemplateReference() ) ) {
					if ( logger.isTraceEnabled() )
					    logger.trace("   enable: " + getOid(conn));
					if(conn.getState().equals(WfConnectorState.DISABLED)){
						conn=conn.changeState(WfConnectorAction.ENABLE); 
						if ( logger.isTraceEnabled() )
							logger.trace("Enabling the Disabled connector="+conn.getIdentity());
					}
					// changeState returns a new instance. When the start node is itself this
					// connector, the updated instance is the one returned to the caller.
					if ( getOid(node).equals(getOid(conn)) )
					    node = (WfNode) conn;
				}
				if(connectorsOutsideLoopLink.contains (conn.getTemplateReference())) {
					//Reset fire links for connectors outside loop link.
					conn.resetConnectorForLoopLink(reachableNodes);
				}
			}
			else{
				if (reachableNodes.contains (conn.getTemplateReference()) || connectorsOutsideLoopLink.contains (conn.getTemplateReference()) )
				{
					if ( logger.isTraceEnabled() )
						logger.trace("   enable: " + getOid(conn));
					conn.resetConnectorForLoopLink(reachableNodes);
					if(conn.getState().equals(WfConnectorState.DISABLED)){
						conn=conn.changeStateWithoutResetingFireLinkList(WfConnectorAction.ENABLE); 
						if ( logger.isTraceEnabled() )
							logger.trace("Enabling the Disabled connector="+conn.getIdentity());
					}
					if ( getOid(node).equals(getOid(conn)) )
						node = (WfNode) conn;
				}
			}
	   }// end while

	   trx.commit();
	   // Clearing trx marks a successful commit, so the finally block rolls back only when
	   // something in the loop threw.
	   trx = null;
	}
	finally {
	    if ( trx != null )
		trx.rollback();
	}

	if ( logger.isTraceEnabled() )
	   logger.trace("   resetReachableNodes - OUT");

	return node;
    }


    /**
     * Role A is the end node and role B the start node. The reset runs only when both endpoint
     * templates lie in the start node's loop; otherwise the refreshed start node is returned
     * unchanged.
     */
    public WfNode resetReachableNodes(WfLink wfl_loopLink) throws WTException {
	if ( logger.isTraceEnabled() )
	   logger.trace("=> loop link: resetReachableNodes(WfLink) - IN: " + wfl_loopLink);

	WfNode wfn_start_node = null;
	WfNode wfn_end_node = null;
	Vector linkNodes = new Vector();
        ObjectReference ref1 = null;
        ObjectReference ref2 = null;

	wfn_end_node = (WfNode) wfl_loopLink.getRoleAObject();
	wfn_start_node = (WfNode) wfl_loopLink.getRoleBObject();

	//obtain the latest instance of the wfn_start_node from windchill
        wfn_start_node = WfEngineServerHelper.service.getPersistentNode (wfn_start_node);
        WfNodeTemplate startTemplate = (WfNodeTemplate) wfn_start_node.getTemplateReference().getObject();
        WfNodeTemplate endTemplate = (WfNodeTemplate) wfn_end_node.getTemplateReference().getObject();
        linkNodes.add(ObjectReference.newObjectReference(startTemplate));
        linkNodes.add(ObjectReference.newObjectReference(endTemplate));

	WfNode node = wfn_start_node;
	Vector reachableNodes = getLoopNodes (node);

	if (logger.isTraceEnabled()){
		logger.trace("=> loop link: resetReachableNodes(WfLink) - wfn_start_node: " + getOid(node));
		logger.trace("=> loop link: resetReachableNodes(WfLink) - linkNodes: " + linkNodes);
		logger.trace("=> loop link: resetReachableNodes(WfLink) - loopNodeRefs: " + reachableNodes);
	}
	if ( !reachableNodes.containsAll(linkNodes) ) {
	    if ( logger.isTraceEnabled() )
	       logger.trace("=> loop link: resetReachableNodes(WfLink) - OUT: " + node);
	    return node;
	}
	else
	    return resetReachableNodes(node);
    }

// ********* state change methods *******************************************************************

    public void queueStateChange(WfExecutionObject object, WfTransition tran, boolean newThread, boolean propagate)
		  throws WTException {
	if ( logger.isTraceEnabled() ) {
	    logger.trace("=> Engine.queueStateChange (single), obj = " + object.getName() + ", transition = " + tran +
				    ", new thread = " + newThread + ", propagate = " + propagate);
	}

	WTArrayList objects = new WTArrayList();
	objects.addElement(object);

	queueStateChange(objects, tran, newThread, propagate);
        if ( logger.isTraceEnabled() )
            logger.trace("  queueStateChange (single) - OUT");
    }

    public void queueStateChange(WTCollection objects, WfTransition tran, boolean newThread, boolean propagate)
		  throws WTException {
	if ( logger.isTraceEnabled() ) {
	    logger.trace("=> Engine.queueStateChange (multi), collection.size = " + objects.size() +
				    ", transition = " + tran + ", new thread = " + newThread + ", propagate = " + propagate);
	}

	// A new thread is used whenever one is asked for, even if queues are enabled. That thread
	// changes all objects in one fresh session context.
	if ( newThread || !USE_QUEUE )
	    new SessionThread(new ChangeState(objects, tran, propagate), new SessionContext()).start();
	else {
	    WTPrincipal	admin = SessionHelper.manager.getAdministrator();
	    WTPrincipal	origUser = SessionContext.setEffectivePrincipal(admin);

	    // Objects are grouped by their processing queue, so each queue gets one multi-entry.
	    WTKeyedHashMap  objMap = getPropagationQueue(objects);
	    Class[] 		argTypes = { ObjectIdentifier.class, WfTransition.class, Boolean.class };
	 
	    try {
		Set		set = objMap.entrySet();
		Iterator	sets = set.iterator();
		while ( sets.hasNext() ) {
		    WTKeyedMap.WTEntry	entry = (WTKeyedMap.WTEntry) sets.next();
		    ProcessingQueue	queue = (ProcessingQueue) entry.getKeyAsPersistable();
		    WTCollection	values = (WTCollection) entry.getValue();

		    // Arguments are flattened as one (oid, transition, propagate) triple per object to
		    // match the three argTypes. For example, two objects on one queue give a six-element
		    // list.
		    ArrayList	args = new ArrayList();
		    Iterator	i = values.persistableIterator();
		    while ( i.hasNext() ) {
			Persistable	obj = (Persistable) i.next();
			args.add(getOid(obj));
			args.add(tran);
			args.add(new Boolean(propagate));
		    }

		    // A queue whose collection is empty gets no entry.
		    if ( args != null && !args.isEmpty() ) {
			// A true "DeleteWorkFlows" value in the method context routes these objects to
			// terminateAndDelete. An absent or false value means changeState.
			Boolean deleteWorkflows = (Boolean)MethodContext.getContext().get("DeleteWorkFlows");
			if(deleteWorkflows!=null && deleteWorkflows.booleanValue()){ 		
		    	queue.addMultiEntry(admin, "terminateAndDelete", CLASSNAME, argTypes, args);
			}else{			
		    	queue.addMultiEntry(admin, "changeState", CLASSNAME, argTypes, args);
			}
		    }
		}
	    }
	    finally {
		SessionContext.setEffectivePrincipal(origUser);
	    }
	}
	if ( logger.isTraceEnabled() )
	    logger.trace("  queueStateChange (multi) - OUT");
    }

    /**
     * Set up the schedule queue entry for an Execution Object's time event.
     * A time in the past is replaced by the current time.
     */
    public void queueTimeEvent(WfExecutionObject object, Timestamp time, WfTransition tran) throws WTException {
	if ( logger.isTraceEnabled() )
	    logger.trace("=> Engine.queueTimeEvent, obj = " + getOid(object) + ", time = " + time + ", transition = " + tran);

	Class[] argTypes = { ObjectIdentifier.class, WfTransition.class, Boolean.class };
	Object[] args = { getOid(object), tran, new Boolean(true) };

	WTPrincipal admin = SessionHelper.manager.getAdministrator();
	WTPrincipal origUser = SessionContext.setEffectivePrincipal(admin);

	try {
	    Timestamp timeCheck = time;
	    Timestamp currentTime = new Timestamp(System.currentTimeMillis());
	    logger.trace("queueTimeEvent current time "+currentTime+ "time to deadline "+timeCheck);
	    // A past time is clamped to now, so the event fires on the next queue pass.
	    if(timeCheck.before(currentTime))
	    	timeCheck = currentTime;
	    workflowScheduleQueue.addEntry(admin, "changeState", CLASSNAME, argTypes, args, timeCheck);
	    
	}
	finally {
	    SessionContext.setEffectivePrincipal(origUser);
	}

        if ( logger.isTraceEnabled() )
            logger.trace("   queueTimeEvent - OUT");
    }

    /**
     * Queue the deadline check on the ScheduleQueue.
     * Update the Deadline for an existing queue entry.
     */
    public void queueDeadlineCheck(WfExecutionObject object) throws WTException {
	if ( logger.isTraceEnabled() )
	    logger.trace("=> Engine.queueDeadlineCheck, obj = " + object.getName() +
			    ", deadline = " + object.getDeadline());

	// Deleted or closed objects get nothing queued, and any existing entry is left as it is.
	if ( object == null || PersistenceHelper.isDeleted(object) ) {
	    if ( logger.isTraceEnabled() )
		logger.trace("   queueDeadlineCheck: object has been deleted");

	    return;
	}

	if ( WfState.CLOSED.includes(object.getState()) ) {
	    if ( logger.isTraceEnabled() )
		logger.trace("   queueDeadlineCheck - OUT: object has been closed");

	    return;
	}

	int nfound = 0;
	ScheduleQueueEntry entry = null;

        // DSQEN holds the entry number of an earlier deadline entry. When it is found, that entry
        // is rescheduled instead of a second one being added.
        ScheduleQueueEntry sqe = (ScheduleQueueEntry) getQueueEntry(workflowScheduleQueue, object.getDSQEN());
	if ( sqe != null ) {
	    nfound = 1;
	    // Update the date deadline
	    try {
		Timestamp timeCheck = object.getDeadline();
		Timestamp currentTime = new Timestamp(System.currentTimeMillis());
		logger.trace("queueDeadlineCheck current time "+currentTime+ "time to deadline "+timeCheck);
		
		if(timeCheck.before(currentTime))
			timeCheck = currentTime;

		sqe.setScheduleTime(timeCheck);
		sqe.setStatusInfo(StatusInfo.newStatusInfo("RESCHEDULE"));
	    }
	    catch (WTPropertyVetoException e) {
		if ( logger.isDebugEnabled() )
		    logger.debug(e.getLocalizedMessage(), e);
	    }
	}

	// Assigned activities pass their trip count plus one (trip count 2 gives 3); every other
	// object passes 1.
	int tripCount = 1;
	if (object instanceof WfAssignedActivity)
		tripCount = ((WfAssignedActivity)object).getTripCount() + 1;
	
	Class[] argTypes = { ObjectIdentifier.class, Integer.class };
	Object[] args = { getOid(object), tripCount };
	WTPrincipal admin = SessionHelper.manager.getAdministrator();
	WTPrincipal origUser = SessionContext.setEffectivePrincipal(admin);
	try {
	    if ( nfound == 0 ) {
		Timestamp timeCheck = object.getDeadline();
		Timestamp currentTime = new Timestamp(System.currentTimeMillis());
		
		logger.trace("queueDeadlineCheck current time "+currentTime+ "time to deadline "+timeCheck);
		
		// A missing or past deadline schedules the check for now.
		if(timeCheck == null || object.getDeadline().before(currentTime))
			timeCheck = currentTime;
		    entry = workflowScheduleQueue.addEntry(admin, "processDeadline", CLASSNAME,argTypes, args, timeCheck);
		// The entry is refreshed to read the entry number assigned when it was stored. Recording
		// it on the object lets the next call find and reschedule this entry.
		entry = (ScheduleQueueEntry) PersistenceHelper.manager.refresh(entry);
		// Save queue entry number.
		Long sqen = entry.getEntryNumber();
		if ( sqen != null )
		    object.setDSQEN(sqen);
	    }
	    else
		QueueHelper.manager.updateQueueEntry(workflowScheduleQueue, sqe);
	}
	finally {
	    SessionContext.setEffectivePrincipal(origUser);
	}

	if ( logger.isTraceEnabled() )
	    logger.trace("   queueDeadlineCheck - OUT");

	return;
    }
    /**
     * Queue the time to deadline check on the ScheduleQueue.
     * Update the queue entry for an existing one or create one.
     */
	public void queueTimeToDeadlineCheck(WfExecutionObject object) throws WTException {
		boolean notifyAssignees = false;
		boolean notifyResponsibleRole = false;
		WTPrincipal admin = null;
		if (logger.isTraceEnabled())
			logger.trace("=> Engine.queueTimeToDeadlineCheck, obj = " + object.getName() + ", time to deadline = "
					+ object.getTimeToDeadline());

		if (object == null || PersistenceHelper.isDeleted(object)) {
			if (logger.isTraceEnabled()) {
				logger.trace("   queueTimeToDeadlineCheck: object has been deleted");
			}

			return;
		}

		if (WfState.CLOSED.includes(object.getState())) {
			if (logger.isTraceEnabled()) {
				logger.trace("   queueTimeToDeadlineCheck: object has been closed");
			}

			return;
		}

		WfAssigneeNotification notifier = object.getVarNotification();
		if (notifier != null) {
			notifyAssignees = notifier.isNotifyAssignees();
			notifyResponsibleRole = notifier.isNotifyResponsibleRole();
		}
		int nfound = 0;
		ArrayList entries = null;
		admin = SessionHelper.manager.getAdministrator();
		WTPrincipal origUser = SessionContext.setEffectivePrincipal(admin);
		try {
			// With neither notification flag set, an entry is added without looking for an
			// existing one.
			if (!(notifyAssignees || notifyResponsibleRole)) {
				addScheduleQueueEntry(object.getTimeToDeadline(), object, admin);

			} else {

				// Assignees (true) and the responsible role (false) each get their own
				// processTimeToDeadline entries, found by method name and object.
				if (notifyAssignees) {
					entries = getQueueEntry(CLASSNAME, "processTimeToDeadline", object, true);
					if (entries.size() == 0) {
						Timestamp timeCheck = object.getTimeToDeadline(true);

						Timestamp currentTime = new Timestamp(System.currentTimeMillis());

						if (timeCheck == null || object.getTimeToDeadline().before(currentTime)) {
							logger.error("queueTimeToDeadlineCheck current time "+currentTime+ "time to deadline "+timeCheck);
							timeCheck = currentTime;
						}
						addScheduleQueueEntry(timeCheck, object, admin, true);

					} else {
						Timestamp currentTime = new Timestamp(System.currentTimeMillis());
						Timestamp timeCheck = object.getTimeToDeadline(true);
						// Every matching entry is rescheduled to the same time and marked
						// RESCHEDULE.
						for (Iterator it = entries.iterator(); it.hasNext();) {
							ScheduleQueueEntry sqe = (ScheduleQueueEntry) it.next();
							timeCheck = object.getTimeToDeadline(true);
							logger.trace("queueTimeToDeadlineCheck current time "+currentTime+ "time to deadline "+timeCheck);
							if(timeCheck.before(currentTime))
								timeCheck= currentTime;
							sqe.setScheduleTime(timeCheck);
							sqe.setStatusInfo(StatusInfo.newStatusInfo("RESCHEDULE"));
							updateQueueEntry(workflowScheduleQueue, sqe);

						}

					}
				}
				if (notifyResponsibleRole) {
					entries = getQueueEntry(CLASSNAME, "processTimeToDeadline", object, false);
					if (entries.size() == 0) {
						addScheduleQueueEntry(object.getTimeToDeadline(false), object, admin, false);

					} else {
                        Timestamp currentTime = new Timestamp(System.currentTimeMillis());
                        Timestamp timeCheck = object.getTimeToDeadline(true);
						for (Iterator it = entries.iterator(); it.hasNext();) {
							ScheduleQueueEntry sqe = (ScheduleQueueEntry) it.next();
							
							timeCheck = object.getTimeToDeadline(false);
						    logger.trace("queueTimeToDeadlineCheck current time "+currentTime+ "time to deadline "+timeCheck);
						    if(timeCheck.before(currentTime))
						    	timeCheck= currentTime;
							sqe.setScheduleTime(timeCheck);
							sqe.setStatusInfo(StatusInfo.newStatusInfo("RESCHEDULE"));
							updateQueueEntry(workflowScheduleQueue, sqe);
							
						}
					}
				}



			}
		} catch (WTPropertyVetoException e) {
			if (logger.isDebugEnabled()) {
				logger.debug(e.getLocalizedMessage(), e);
			}
		} finally {

			SessionContext.setEffectivePrincipal(origUser);
		}

		if (logger.isTraceEnabled()) {
			logger.trace("   queueTimeToDeadlineCheck - OUT");
		}

		return;
	}

    /**
     * Queue the time past deadline check on the ScheduleQueue.
     *
     * Update the queue entry for an existing one or create one.
     */
    public void queueTimePastDeadlineCheck(WfExecutionObject object) throws WTException {
	if ( logger.isTraceEnabled() )
	    logger.trace("=> Engine.queueTimePastDeadlineCheck, obj = " + object.getName() +
			    ", time past deadline = " + object.getTimePastDeadline());

	if ( object == null || PersistenceHelper.isDeleted(object) ) {
	    if ( logger.isTraceEnabled() )
		logger.trace("   queueTimePastDeadlineCheck: object has been deleted");

	    return;
	}

	if ( WfState.CLOSED.includes(object.getState()) ) {
	    if ( logger.isTraceEnabled() )
		logger.trace("   queueTimePastDeadlineCheck: object has been closed");

	    return;
	}

	int nfound = 0;
	ScheduleQueueEntry entry = null;
        // PdSQEN plays the same role for the time-past-deadline entry that DSQEN plays for the
        // deadline entry.
        ScheduleQueueEntry sqe = (ScheduleQueueEntry) getQueueEntry(workflowScheduleQueue, object.getPdSQEN());

        if ( sqe != null ) {
	    nfound = 1;
	    // Update the deadline
	    try {
		Timestamp currentTime = new Timestamp(System.currentTimeMillis());
		Timestamp timeCheck = object.getTimePastDeadline();
		logger.trace("queueTimePastDeadlineCheck current time "+currentTime+ "time to deadline "+timeCheck);
		if(timeCheck.before(currentTime))
			timeCheck = currentTime;
		sqe.setScheduleTime(timeCheck);
		sqe.setStatusInfo(StatusInfo.newStatusInfo("RESCHEDULE"));
	    }
	    catch (WTPropertyVetoException e) {
		if ( logger.isDebugEnabled() )
		    logger.debug(e.getLocalizedMessage(), e);
	    }
	}

	int tripCount = 1;
	if (object instanceof WfAssignedActivity)
		tripCount = ((WfAssignedActivity)object).getTripCount() + 1;
	
	Class[] argTypes = { ObjectIdentifier.class, Integer.class };
	Object[] args = { getOid(object), tripCount };
	WTPrincipal admin = SessionHelper.manager.getAdministrator();
	WTPrincipal origUser = SessionContext.setEffectivePrincipal(admin);
	try {
	    if ( nfound == 0 ) {
		Timestamp timeCheck = object.getTimePastDeadline();
		Timestamp currentTime = new Timestamp(System.currentTimeMillis());
		logger.trace("queueTimePastDeadlineCheck current time "+currentTime+ "time to deadline "+timeCheck);
		// The time past deadline must not be null here, because it is compared with the current
		// time before scheduling.
		if(timeCheck.before(currentTime))
			timeCheck = currentTime;
		entry = workflowScheduleQueue.addEntry(admin, "processTimePastDeadline", CLASSNAME,argTypes, args, timeCheck);
		entry = (ScheduleQueueEntry) PersistenceHelper.manager.refresh(entry);
		// Save queue entry number.
		Long sqen = entry.getEntryNumber();
		// The entry number is recorded on the object so later calls reschedule this entry instead
		// of adding another.
		if ( sqen != null )
		    object.setPdSQEN(sqen);
	    }
	    else
		updateQueueEntry(workflowScheduleQueue, sqe);
	}
	finally {
	    SessionContext.setEffectivePrincipal(origUser);
	}

	if ( logger.isTraceEnabled() )
	    logger.trace("   queueTimePastDeadlineCheck - OUT");

	return;
    }


/*******************************************************************************
*                                   Propagation Thread Methods                             *
*******************************************************************************/



	/**
	 * Queued event to complete all transitions associated with the completed activities.
	 * @param activity the completed activity.
	 * @param commands the additional synchronous transactions.
	 */
	public void queueCompleteTransition(WfActivity activity, Vector commands) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("=> Engine.queueCompleteTransition: " + activity.getName());
        }

        if (USE_QUEUE) {
        	WTPrincipal administrator = SessionHelper.manager.getAdministrator();
        	// The queue entry is created as the administrator so the queued completeTransition
        	// later runs with that principal. The caller's principal is put back in the finally
        	// block even when addEntry throws.
        	WTPrincipal originalPrincipal = SessionContext.setEffectivePrincipal(administrator);
			ProcessingQueue queue = getPropagationQueue(activity);
			// re-use same session context (administrator) for propagation queue thread
			Class[] argTypes = new Class[] {ObjectIdentifier.class, Vector.class };
			Object[] args = new Object[] {getOid(activity), commands};
			try {
				// The queue calls the method by name, so argTypes must match the
				// completeTransition(ObjectIdentifier, Vector) signature exactly. The activity
				// travels as its object identifier, not as the object.
				queue.addEntry(administrator, "completeTransition", CLASSNAME, argTypes, args);
			} finally {
				SessionContext.setEffectivePrincipal(originalPrincipal);
			}
		}
        else {
            // Without queuing, the transition runs synchronously in the caller's thread and
            // session.
            completeTransition(getOid(activity), commands);
        }

		if (logger.isTraceEnabled()) {
			logger.trace("   queueCompleteTransition - OUT");
		}
	}

	/**
	 * Queued event to restore the state of an assigned activity.
	 * @param activity the activity to restore.
	 * @param saveThread whether to restore the state in a new thread.
	 */
	public void queueRestoreState(WfActivity activity, boolean saveThread /*whether spawn a new thread*/) throws WTException {
		if (logger.isTraceEnabled())
			logger.trace("=> Engine.queueRestoreState: " + activity.getName() + ", new thread = " + saveThread);
		// Only assigned activities have state to restore; other activity types are ignored.
		if (!(activity instanceof WfAssignedActivity))
			return;
	    // A true saveThread bypasses the queue even when queuing is on. The state is then restored
	    // in a new session thread with a fresh session context.
	    if (!saveThread && USE_QUEUE) {
        	WTPrincipal administrator = SessionHelper.manager.getAdministrator();
        	WTPrincipal originalPrincipal = SessionContext.setEffectivePrincipal(administrator);
			ProcessingQueue queue = getPropagationQueue(activity);
			Class[] argTypes = new Class[] { ObjectIdentifier.class };
			Object[] args = new Object[] { getOid(activity) };
			try {
				queue.addEntry(administrator, "restoreState", CLASSNAME, argTypes, args);
			} finally {
				SessionContext.setEffectivePrincipal(originalPrincipal);
			}
		} else {
			new SessionThread(new RestoreState(activity), new SessionContext()).start();
		}

		if (logger.isTraceEnabled())
			logger.trace("   queueRestoreState - OUT");
	}

	/**
	 * Queued event to perform synchronization check for an object.
	 */
	public void queueSynchCheck(WfSynchRobot synchRobot) throws WTException {
		if (logger.isTraceEnabled())
			logger.trace("=> Engine.queueSynchCheck, robot = " + synchRobot.getName());
		ObjectIdentifier objectIdentifier = getOid(synchRobot);

		Class[] argTypes = new Class[] {ObjectIdentifier.class};
		Object[] args = new Object[] {objectIdentifier};
		WTPrincipal administrator = SessionHelper.manager.getAdministrator();
		WTPrincipal originalPrincipal = SessionContext.setEffectivePrincipal(administrator);
		try {
			// The interval is in seconds, so 60 puts the deadline 60000 ms ahead. The product is
			// int arithmetic, so an interval above 2147483 seconds wraps negative, as does a
			// negative setting.
			Timestamp deadline = new Timestamp(System.currentTimeMillis() + SYNCH_RESCHEDULE_INTERVAL*1000);
			Timestamp curtime = new Timestamp(System.currentTimeMillis());
			logger.trace("queueSynchCheck current time " + curtime+ "time to deadline "+ deadline);
			// A deadline earlier than now, from a negative or wrapped interval, is clamped to the
			// current time, so the check is scheduled at once.
			if(deadline.before(curtime))
				deadline = curtime;

			workflowScheduleQueue.addEntry(administrator, "synchronize", CLASSNAME, argTypes, args, deadline);

		} finally {
			SessionContext.setEffectivePrincipal(originalPrincipal);
		}
		if (logger.isTraceEnabled())
			logger.trace("   queueSynchCheck - OUT");
	}


/*******************************************************************************
*                                   Other Methods                             *
*******************************************************************************/


	/**
	 * Gets a persistent data object that corresponds to the activity
	 * described by the passed object.
	 */
	public WfNode getPersistentNode(WfNode node) throws WTException {
		if (logger.isTraceEnabled()) {
			logger.trace("=> Engine.getPersistentNode: " + node.getClass());
		}

		ObjectIdentifier pid = (ObjectIdentifier) node.getParentProcessRef().getKey();

		// mindful with the recursion
		Transaction trx = new Transaction();
		try {
			trx.start();

			// lock resultant start node to ensure that only one node is being created in the recursion
			WfConnector startConnector = getStartConnector(pid);
			// Locking the process's start connector inside this transaction serializes concurrent
			// callers for the same process, so only one of them can find no copy of a node and
			// create it. The others wait and then find the saved node.
			startConnector = (WfConnector) WfEngineServerHelper.lock(startConnector);

			// see whether there already is a copy of the node
			WfNode persistentNode = null;
			WfNodeTemplate template = null;
			// Execution objects with an assigned activity template are looked up as activities,
			// other execution objects as exec objects, and anything else is treated as a
			// connector.
			if (node instanceof WfExecutionObject) {
				WfExecutionObject execObject = (WfExecutionObject) node;
				template = (WfNodeTemplate) (execObject.getTemplate()).getObject();
				Class clz = template.getClass();
				if (WfAssignedActivityTemplate.class.isAssignableFrom(clz)) {
					persistentNode = getActivity(pid, template);
				}
				else {
					persistentNode = (WfNode) getExecObject(pid, template);
				}
			}
			else {
				WfConnector connector = (WfConnector) node;
				template = (WfNodeTemplate) (connector.getTemplate()).getObject();
				persistentNode = getConnector(pid, template);
			}

			boolean blUseLatest = false;
			boolean blLatestStored = false;
			WfProxyTemplate proxyTemplate = null;

			// Only requester activities whose proxy definition is a WfProcessTemplateMaster count
			// as subprocesses for the latest-iteration check. Other proxies keep whatever node was
			// found.
			if (persistentNode != null && node instanceof WfRequesterActivity) {
				Object definedTemplate = ((WfRequesterActivity)node).getTemplate().getObject();

				if (definedTemplate instanceof WfProxyTemplate) {
					// check to see whether it is for subprocess
					proxyTemplate = (WfProxyTemplate) definedTemplate;

					if (((WfProxyTemplate) definedTemplate).getDefinition() instanceof WfProcessTemplateMaster) {
						//subprocess activity, use latest template iteration
						blUseLatest = true;
					}
				}
			}

			if (blUseLatest && proxyTemplate != null) {
				blLatestStored = setLatestStoredFlag(persistentNode, proxyTemplate);
  			}

			// A subprocess node whose stored copy is not flagged as built from the latest template
			// iteration is dropped here, so a fresh node is created from the template below.
			// setLatestStoredFlag runs for such nodes whether or not USE_LATEST_TEMPLATE_ITERATION
			// is on.
			if (USE_LATEST_TEMPLATE_ITERATION && blUseLatest && !blLatestStored)
				persistentNode = null;

			if (logger.isTraceEnabled())
				logger.trace("blUseLatest = " + blUseLatest + "  &  blLatestStored=" + blLatestStored);

			if (persistentNode == null) {
				// node was not found, recreate and save in the container
				if (logger.isTraceEnabled()) {
					logger.trace("   not found: creating node");
				}
				WfContainer container = (WfContainer) PersistenceServerHelper.manager.restore(pid);
				// The new node is created in the process container and saved under the container's
				// domain.
				persistentNode = template.createWfNode(container);
				persistentNode = saveWfNode(persistentNode, container.getDomainRef());
			}

			if (logger.isTraceEnabled()) {
				logger.trace("   getPersistentNode - OUT: " + getOid(persistentNode));
			}
			trx.commit();
			trx = null;
			return persistentNode;
		} finally {
			if (trx != null)
				trx.rollback();
			trx = null;
		}
	}

    /**
	 * Set up an event listener for the synchronous robot class.
	 * Only the object from this class can get synchronized
	 * by this robot.
	 *
	 * @param robot the converted internal object to handle synchronization
	 *              check for the setup event.
	 */
    public void addEventListener(WfSynchRobot robot) {
		if (logger.isTraceEnabled()) {
			logger.trace("=> Engine.addEventListener: " + robot.getName() + ", event = " + robot.getEventKey());
		}
		try {
			String event = robot.getEventKey();
			String targetClassName = robot.getTargetClassName();

			// Add and remove must key the cache the same way, or a removal will not find the
			// entry. Both read the same final flag, so they always agree within a run.
			if (USE_GRANULAR_SYNCH_ROBOT_CACHE)
				getSynchRobotCache().addSynchRobot(event, targetClassName, getOid(robot));
			else
				getSynchRobotCache().addSynchRobot(event, getOid(robot));
		}
		catch (WTException e) {
			if (logger.isDebugEnabled()) {
				logger.debug(e.getLocalizedMessage(), e);
			}
			// The method declares no checked exceptions, so the WTException is rethrown wrapped in
			// a WTRuntimeException.
			throw new WTRuntimeException(e);
		}
		if (logger.isTraceEnabled()) {
			logger.trace("   addEventListener - OUT");
		}
    }

    /**
	 * Remove an event listener for the synchronous robot class.
	 * Only the object from this class can get synchronized
	 * by this robot.
	 *
	 * @param robot the converted internal object to handle synchronization
	 *              check for the removal event.
	 */
    public void removeEventListener(WfSynchRobot robot) {
		if (logger.isTraceEnabled()) {
			logger.trace("=> Engine.removeEventListener: " + robot.getName() + ", event = " + robot.getEventKey());
		}

		try {
			String event = robot.getEventKey();
			String targetClassName = robot.getTargetClassName();

			if (USE_GRANULAR_SYNCH_ROBOT_CACHE)
				getSynchRobotCache().removeSynchRobot(event, targetClassName, getOid(robot));
			else
				getSynchRobotCache().removeSynchRobot(event, getOid(robot));
		}
		catch (WTException e) {
			if (logger.isDebugEnabled()) {
				logger.debug(e.getLocalizedMessage(), e);
			}
			throw new WTRuntimeException(e);
		}
		if (logger.isTraceEnabled()) {
			logger.trace("   removeEventListener - OUT");
		}
    }

    /**
	 * Gets or creates the user work queue of a process and stores
	 * a reference to it on the process.
	 * Processes without a dedicated queue share a pool of queues.
	 * Otherwise the name of the queue is based on the process object
	 * identifier if DEDICATED_QUEUE_PER_PROCESS is set to TRUE, or
	 * on the identifier of the process template (all processes started
	 * from the process definition will use the same queue).
	 *
	 * @return the queue assigned to the process.
	 */
	public ProcessingQueue createUserWorkQueue(WfProcess process) throws WTException {
		WfProcess key = process;
        ProcessingQueue queue = null;

        String queueName = null;
        if (!key.getEventConfiguration().isDedicatedQueue()) {
        	// use standard user work queue for retrieving activities work items
        	queueName = "WfSharedUserWorkQueue" + Integer.toString(nextUserWorkQueue++ % USER_WORK_POOL_SIZE);
        } else {
        	// A per-instance queue is named after the process id. A per-definition queue is named
        	// after the template id, so every process from that template shares it.
        	if (DEDICATED_QUEUE_PER_PROCESS) {
        		// per process instance
        		queueName = "WfUserWorkQueue_" + getId(key);
        	} else {
        		queueName = "WfUserWorkQueue_" + getId(key.getTemplate());
        	}
        }
	    // The queue is looked up by name first and created only when missing. This is what lets
	    // processes with the same queue name share one queue.
	    queue = QueueHelper.manager.getQueue(queueName);
        if (queue == null) {
        	queue = createQueue(queueName, USER_WORK_QUEUE_INTERVAL);
        }

		Transaction trx = new Transaction();
		try {
			trx.start();

			// The process is locked before the reference is set, so concurrent updates to it wait
			// for this save.
			key = (WfProcess) WfEngineServerHelper.lock(key);
			key.setUserWorkQueueReference(ObjectReference.newObjectReference(queue));
			key = (WfProcess) PersistenceHelper.manager.save(key);

			trx.commit();
			// Clearing trx after commit makes the finally block roll back only when the commit was
			// never reached.
			trx = null;
		} finally {
			if (trx != null)
				trx.rollback();
			trx = null;
		}
        return queue;
    }

    /**
	 * Gets or creates the propagation queue of a process and stores
	 * a reference to it on the process.
	 * Processes without a dedicated queue share a pool of queues.
	 * Otherwise the name of the queue is based on the process object
	 * identifier if DEDICATED_QUEUE_PER_PROCESS is set to TRUE, or
	 * on the identifier of the process template (all processes started
	 * from the process definition will use the same queue).
	 *
	 * @return the queue assigned to the process.
	 */
	public ProcessingQueue createPropagationQueue(WfProcess process) throws WTException {
		WfProcess key = process;
        ProcessingQueue queue = null;

        String queueName = null;
        // Same naming rules as the user work queue, but with the propagation pool size and
        // counter.
        if (!key.getEventConfiguration().isDedicatedQueue()) {
        	// use standard work queue for propagation threads
        	queueName = "WfSharedPropagationQueue" + Integer.toString(nextPropagationQueue++ % PROPAGATION_POOL_SIZE);
        } else {
        	if (DEDICATED_QUEUE_PER_PROCESS) {
        		// per process instance
        		queueName = "WfPropagationQueue_" + getId(key);
        	} else {
        		queueName = "WfPropagationQueue_" + getId(key.getTemplate());
        	}
        }

        queue = QueueHelper.manager.getQueue(queueName);
        if (queue == null) {
        	queue = createQueue(queueName, PROPAGATION_QUEUE_INTERVAL);
        }

		Transaction trx = new Transaction();
		try {
			trx.start();

			key = (WfProcess) WfEngineServerHelper.lock(key);
			key.setPropagationQueueReference(ObjectReference.newObjectReference(queue));
			key = (WfProcess) PersistenceHelper.manager.save(key);

			trx.commit();
			trx = null;
		} finally {
			if (trx != null)
				trx.rollback();
			trx = null;
		}
        return queue;
    }

	public WfProcess setPrimaryBusinessObject(WfProcess process, WTObject primaryBO) throws WTException {
        return setPrimaryBusinessObject(process, primaryBO, true);
	}

	public WfProcess setPrimaryBusinessObject(WfProcess process, WTObject primaryBO, boolean persistImmediately) throws WTException {
		ProcessData context = process.getContext();
		context.setValue("primaryBusinessObject", primaryBO);
		// The reference is read back from the context after the value is set. The cast requires
		// that value to come back as a String, or a ClassCastException is thrown.
		process.setBusinessObjReference((String)context.getValueObject("primaryBusinessObject"));

        // With persistImmediately false, nothing is saved here, and the caller must persist the
        // returned process.
        if (persistImmediately ) {
    		process = (WfProcess)PersistenceHelper.manager.save(process);
        }

		return process;
	}

	/**
	 * Emits an event about a node that is past its deadline.
	 */
	public void emitPastDeadlineEvent(WfExecutionObject node) throws WTException {
		// emit deadline event
		WfEventAuditType eventType = WfEventAuditType.DEADLINE;
		java.sql.Timestamp curtime = new java.sql.Timestamp(System.currentTimeMillis());
	    WfEngineServiceEvent event = new WfEngineServiceEvent(this, node, eventType,
					  curtime, node.getDeadline(), null);
		// The event is dispatched as vetoable, so listeners may veto it.
		getManagerService().dispatchVetoableEvent(event, event.getEventKey());
	}

	/**
	 * Delete dedicated work and propagatation queues of a process if
	 * there are no other open processes associated with the queues.
	 *
	 * @param process the persistent process with a dedicated queue.
	 */
	public void deleteDedicatedQueues(WfProcess process) throws WTException {

		//
		// delete user work queue
		//
	    ObjectReference ref = process.getUserWorkQueueReference();
	    // A queue is deleted only when no other process that refers to it is in any OPEN substate.
	    // Closed processes that still point at it do not keep it alive.
	    if (ref != null && ref.getKey() != null) {
		// is there any other process using the same queue
			QuerySpec qs = new QuerySpec(WfProcess.class);
			qs.appendWhere(new SearchCondition(WfProcess.class, "userWorkQueueReference.key", "=",
											   (ObjectIdentifier) ref.getKey()), 0);
			qs.appendAnd();
			qs.appendWhere(new SearchCondition(WfProcess.class, "thePersistInfo.theObjectIdentifier", "<>",
											   getOid(process)), 0);
			qs.appendAnd();
			qs.appendOpenParen();
			Enumeration subStates = WfState.OPEN.getSubstates();
			// Building the OR list assumes OPEN has at least one substate; an empty enumeration
			// would throw here.
			WfState state = (WfState) subStates.nextElement();
			qs.appendWhere(new SearchCondition(WfProcess.class, "state", "=", state), 0);
			while (subStates.hasMoreElements()) {
				qs.appendOr();
				WfState nextState = (WfState) subStates.nextElement();
				qs.appendWhere(new SearchCondition(WfProcess.class, "state", "=", nextState), 0);
			}
			qs.appendCloseParen();
			Enumeration openProcesses = (Enumeration) PersistenceServerHelper.manager.query(qs);

			if (!openProcesses.hasMoreElements()) {
		        // delete the queue since there are no other open processes that use it
		        try {
					ProcessingQueue queue = (ProcessingQueue) ref.getObject();
					QueueHelper.manager.deleteQueue(queue);
		        }
		        catch (WTRuntimeException rte) {
					if (logger.isDebugEnabled()) {
						logger.debug(rte.getLocalizedMessage(), rte);
					}
					// A queue that no longer exists counts as already deleted. Any other runtime
					// failure is rethrown.
					if (!(rte.getNestedThrowable() instanceof ObjectNoLongerExistsException)) {
			    		throw rte;
					}
                }
			}
		}

		//
		// delete propagation queue
		//
	    ref = process.getPropagationQueueReference();
	    // Same check for the propagation queue, done separately because the two references may
	    // point at different queues.
	    if (ref != null && ref.getKey() != null) {
		// is there any other process using the same queue
			QuerySpec qs = new QuerySpec(WfProcess.class);
			qs.appendWhere(new SearchCondition(WfProcess.class, "propagationQueueReference.key", "=",
											   (ObjectIdentifier) ref.getKey()), 0);
			qs.appendAnd();
			qs.appendWhere(new SearchCondition(WfProcess.class, "thePersistInfo.theObjectIdentifier", "<>",
											   getOid(process)), 0);
			qs.appendAnd();
			qs.appendOpenParen();
			Enumeration subStates = WfState.OPEN.getSubstates();
			WfState state = (WfState) subStates.nextElement();
			qs.appendWhere(new SearchCondition(WfProcess.class, "state", "=", state), 0);
			while (subStates.hasMoreElements()) {
				qs.appendOr();
				WfState nextState = (WfState) subStates.nextElement();
				qs.appendWhere(new SearchCondition(WfProcess.class, "state", "=", nextState), 0);
			}
			qs.appendCloseParen();
			Enumeration openProcesses = (Enumeration) PersistenceServerHelper.manager.query(qs);

			if (!openProcesses.hasMoreElements()) {
		        // delete the queue since there are no other open processes that use it
		        try {
					ProcessingQueue queue = (ProcessingQueue) ref.getObject();
					QueueHelper.manager.deleteQueue(queue);
		        }
		        catch (WTRuntimeException rte) {
					if (logger.isDebugEnabled()) {
						logger.debug(rte.getLocalizedMessage(), rte);
					}
					if (!(rte.getNestedThrowable() instanceof ObjectNoLongerExistsException)) {
			    		throw rte;
					}
                }
			}
		}
	}

	/**
	 * Emit a custom event not associated with a business object.
	 *
	 * @param customType identification of the custom event type.
	 * @param contextData contains a set of key values pairs defining custom
	 *        event information.
	 */
	public void emitCustomEvent(String customType, Hashtable contextData)
									throws WTException {
		// The custom type is checked before the event is built, so an invalid type never reaches
		// listeners.
		WfCustomEvent.checkCustomType(customType);
	    WfCustomEvent event = new WfCustomEvent(this, customType, contextData);
		getManagerService().dispatchVetoableEvent(event, event.getEventKey());
	}

	/**
	 * Emit a custom event associated with a business object.
	 *
	 * @param customType identification of the custom event type.
	 * @param businessObject the business object associated with the custom event.
	 * @param contextData contains a set of key values pairs defining custom
	 *        event information.
	 */
	public void emitCustomEvent(String customType, Object businessObject,
								Hashtable contextData) throws WTException {
		WfCustomEvent.checkCustomType(customType);
	    WfCustomEvent event = new WfCustomEvent(this, customType, businessObject, contextData);
		getManagerService().dispatchVetoableEvent(event, event.getEventKey());
	}

	public void doReteamProcess(TeamReference teamReference) throws WTException {
            if (logger.isTraceEnabled()) {
                logger.trace("=> doReteamProcess - IN: " + getName());
            }

            Enumeration processes = getAssociatedProcesses(teamReference, WfState.OPEN);

            WfContainerTemplate containerTemplate = null;
            Team newTeam = null;
            Vector roles = null;
            Role role = null;

            while (processes.hasMoreElements()) {
                containerTemplate = (WfContainerTemplate) ((WfProcess) processes.nextElement()).getTemplate().getObject();

                roles = WfDefinerHelper.service.getProcessRoles(containerTemplate);
                Enumeration roleEnum = roles.elements();
                newTeam = (Team) teamReference.getObject();

                // The team's roles are fetched again for each process, so roles added for an
                // earlier process are seen as existing.
                Vector existingTeamRoles = TeamHelper.service.findRoles(newTeam);

                // add the process roles that the team does not have yet
                while (roleEnum.hasMoreElements()) {
                    role = (Role) roleEnum.nextElement();

                    // A role listed twice by the same process is added twice, because
                    // existingTeamRoles is not updated inside this loop.
                    if(!existingTeamRoles.contains(role))
                        TeamHelper.service.addRolePrincipalMap(role, null, newTeam);
                }
            }

            if (logger.isTraceEnabled()) {
                logger.trace("   doReteamProcess - OUT");
            }
        }

	/**
	 * Get all processes associated with the team.
	 * The processes can be limited to a specific state.
	 *
	 * @param teamReference the team of interest.
	 * @param wfState the state of selected processes (e.g. OPEN, CLOSED).
	 *        If the state is null, all processes are listed.
	 * @return an enumeration of processes.
	 */
    public Enumeration getAssociatedProcesses(TeamReference teamReference, WfState wfState)
	   throws WTException {
    	return getAssociatedProcesses(teamReference, wfState, null);
	}

	/**
	 * Get all processes associated with the team.
	 * The processes can be limited to a specific state
	 * and/or container.  Results are returned as a QueryResult
	 *
	 * @param teamReference the team of interest.
	 * @param wfState the state of selected processes (e.g. OPEN, CLOSED).
	 *        If the state is null, all processes are listed.
	 * @param containerRef the container of the processes; if null, processes
	 *        of any container are listed.
	 * @return QueryResult the list of processes.
	 */
        public QueryResult getAssociatedProcesses(TeamReference teamReference, WfState wfState, WTContainerRef containerRef)
	   throws WTException {


		ObjectIdentifier teamOid = PersistenceHelper.getObjectIdentifier(teamReference.getObject());
		QuerySpec qs = new QuerySpec(WfProcess.class);
		qs.appendWhere(new SearchCondition(WfProcess.class, "teamId.key", "=", teamOid), 0);
		// A null state means no state filter. Otherwise the state's substates are ORed inside
		// parentheses so they bind together before the other ANDed conditions.
		if (wfState != null) {
				qs.appendAnd();
				qs.appendOpenParen();
				Enumeration subStates = wfState.getSubstates();
				// The state must have at least one substate, or nextElement throws.
				WfState state = (WfState) subStates.nextElement();
				qs.appendWhere(new SearchCondition(WfProcess.class, "state", "=", state), 0);
				while (subStates.hasMoreElements()) {
					qs.appendOr();
					WfState nextState = (WfState) subStates.nextElement();
					qs.appendWhere(new SearchCondition(WfProcess.class, "state", "=", nextState), 0);
				}
				qs.appendCloseParen();
	     }

		 // A null container means processes from any container are returned.
		 if(containerRef != null)
		  {
			 qs.appendAnd();
			 qs.appendWhere(new SearchCondition(WfProcess.class, "containerReference.key","=",(ObjectIdentifier) containerRef.getKey()),0);
		}

	return PersistenceHelper.manager.find(qs);
    }

	public void changeDataEvent(WfExecutionObject node, ProcessData before,
								Role byRole, String explanation)
	   throws WTException {
		if (logger.isTraceEnabled()) {
			logger.trace("=> changeDataEvent: " + node.getName() + ", role = " + byRole + ", instructions = " + explanation);
		}

		// emit change event
 		WfEventAuditType eventType =
			node instanceof WfProcess ? WfEventAuditType.PROCESS_CONTEXT_CHANGED :
										WfEventAuditType.ACTIVITY_CONTEXT_CHANGED;
		java.sql.Timestamp curtime = new java.sql.Timestamp(System.currentTimeMillis());
		// store change event in generic history (if configured)
		if (node.getEventConfiguration().isEventRecorded(eventType)) {
			WfEventHelper.createDataEvent(eventType, node, before, byRole, explanation);
		}
		// emit change event if configured
		if (node.getEventConfiguration().isEventEmitted(eventType)) {
	        WfEngineServiceEvent event = new WfEngineServiceEvent(this, node, eventType, curtime, before, null);
			getManagerService().dispatchVetoableEvent(event, event.getEventKey());
		}
		if (logger.isTraceEnabled()) {
			logger.trace("   changeDataEvent - OUT: event type = " + eventType+ ", recorded = "+node.getEventConfiguration().isEventRecorded(eventType));
		}
    }

	/**
	 * Emit a custom event on a business object through the notification manager.
	 *
	 * @param customType identification of the custom event type.
	 * @param businessObject the business object associated with the custom event.
	 * @param contextData contains a set of key values pairs defining custom
	 *        event information.
	 */
	public void emitCustomObjectEvent(String customType, Object businessObject,
									  Hashtable contextData) throws WTException {
		WfCustomEvent.checkCustomType(customType);
		KeyedEvent event = new WfCustomEvent(this, customType, businessObject, contextData);
		String eventKey = event.getEventKey();
		// The event target must be Persistable for this cast. The delegate is built with all
		// attributes set before the notification manager sends it.
		StandardEventNotificationDelegate delegate = event.getEventNotificationDelegate((Persistable) event.getEventTarget(),
				StandardEventNotificationDelegate.DelegateInitializeOperation.SET_ALL_ATTRS);
		StandardNotificationManager.notifyObjectEvent(new StandardEventNotificationDelegate[] { delegate },
				new String[] { eventKey });
	}

	/**
	 * Create a new AdHoc process. The process will be created in a new
	 * WfBlockTemplate.
	 * @param activity the activity
	 * @param infos      a hashtable of AdHocActivityInfo objects containing
	 * the definitions of the various activities to be part of the process
	 */
	@Override
	public void
	newstartAdHocProcess( WfAdHocActivity activity,
		                  Hashtable<Integer, AdHocActivityInfo> infos) throws WTException {

		Enumeration  infoEnum                        = infos.elements();

		// An empty table returns at once. No block template is saved and no process is started.
		if (!infoEnum.hasMoreElements()) {
			new WTMessage("wt.workflow.engine.engineResource", "109", null);
			return;
		}
		AdHocActivityInfo   info                        = null;
		AdHocActivityInfo   predecessorInfo             = null;
		WfBlockTemplate     blockTemplate               = null;
		WfConnectorTemplate setUpConnectorTemplate      = null;
		WfConnectorTemplate setDownConnectorTemplate    = null;
		WfConnectorTemplate targetConnectorTemplate     = null;

		
		WTContainerRef containerRef = null;
		if(activity instanceof WTContained)
		{
			containerRef = ((WTContained)activity).getContainerReference();
		}
		
		// If the activity is not WTContained, or has no container, the template is placed in the
		// exchange container.
		if(containerRef == null)
		{
			System.out.println("In StandardWfEngineService.newstartAdHocProcess for getExchangeRef");
			containerRef = WTContainerHelper.service.getExchangeRef();
		}
		
		WfBlockTemplate newTemplate = WfBlockTemplate.newWfBlockTemplate(containerRef);
		newTemplate.setName(activity.getName() + "Block");
		// Saving the block template and its START and END connectors runs as the administrator.
		// The caller's principal is put back in the finally block, even when a save fails. The
		// linking pass below runs as the caller again.
		WTPrincipal saveUserPrincipal = SessionContext.setEffectivePrincipal(SessionHelper.manager.getAdministrator());
		try {
				blockTemplate = (WfBlockTemplate) PersistenceHelper.manager.save(newTemplate);
				WfConnectorTemplate template = WfConnectorTemplate.newWfConnectorTemplate(blockTemplate);
				// START uses OR and END uses AND. Every activity without a predecessor array hangs
				// off START, and every terminal activity is joined at END.
				template.setConnectorFunction(WfConnectorFunction.OR);
				template.setConnectorType(WfConnectorType.START);
				setUpConnectorTemplate = (WfConnectorTemplate) PersistenceHelper.manager.save(template);
				WfConnectorTemplate endTemplate = WfConnectorTemplate.newWfConnectorTemplate(blockTemplate);
				endTemplate.setConnectorFunction(WfConnectorFunction.AND);
				endTemplate.setConnectorType(WfConnectorType.END);
				setDownConnectorTemplate = (WfConnectorTemplate) PersistenceHelper.manager.save(endTemplate);

				while (infoEnum.hasMoreElements()) {
					info = (AdHocActivityInfo) infoEnum.nextElement();
					// The linking pass below reads getTemplate() from every info. So each info is
					// saved into the block first, before any link is made, whatever order the
					// table returns them in.
					info.save(blockTemplate);
				}
				
		} catch (WTPropertyVetoException e) {
			if(logger.isDebugEnabled()) logger.debug(e.getLocalizedMessage(), e);
			throw new WTException(e.getLocalizedMessage());
		} finally {
			SessionContext.setEffectivePrincipal(saveUserPrincipal);
		}


		// The first enumeration is used up by the save loop, so a fresh one is needed for linking.
		infoEnum = infos.elements();

		while (infoEnum.hasMoreElements()) {
			info = (AdHocActivityInfo) infoEnum.nextElement();

			// create links for predecessors
			int[] predecessors;
			// A null predecessor array links the activity from START. A non-null empty array
			// matches neither branch, so the activity gets no incoming link at all.
			if ((predecessors = info.getPredecessors()) != null) {
				if (predecessors.length == 1) {
					if (logger.isTraceEnabled()) logger.trace("Found exactly one predecessor: " + info.getName());
					// Predecessor entries are keys into infos. An id with no entry in the table is
					// skipped without a link or an error.
					predecessorInfo = infos.get(predecessors[0]);
					
					if (predecessorInfo != null) {
						if (logger.isTraceEnabled()) logger.trace(predecessorInfo.getName() + " -> " + info.getName());
						WfDefinerHelper.service.addLinkTemplate(predecessorInfo.getTemplate(), info.getTemplate());
					}
				}
				else if (predecessors.length > 1) {
					if (logger.isTraceEnabled()) logger.trace( "Creating an AND connector for :" + info.getName() + " number of predecessors = " + predecessors.length);
					// With several predecessors, one AND connector is made for this activity
					// alone. For predecessors {1, 2} the links are 1 -> AND, 2 -> AND and AND ->
					// activity.
					WfConnectorTemplate template = WfConnectorTemplate.newWfConnectorTemplate(blockTemplate);
					template.setConnectorFunction(WfConnectorFunction.AND);
					try {
						template.setConnectorType(WfConnectorType.DEFAULT);
					} catch (WTPropertyVetoException e) {
						if(logger.isDebugEnabled()) logger.debug(e.getLocalizedMessage(), e);
						throw new WTException(e.getLocalizedMessage());
					}

					targetConnectorTemplate = (WfConnectorTemplate) PersistenceHelper.manager.save(template);
					for (int i = 0; i < predecessors.length; i++) 
                    { 
						predecessorInfo = infos.get(predecessors[i]);
						
						if (predecessorInfo != null) {
							if (logger.isTraceEnabled()) logger.trace( predecessorInfo.getName() + " AND " + info.getName());
							WfDefinerHelper.service.addLinkTemplate(predecessorInfo.getTemplate(), targetConnectorTemplate);
						}
					}
	
					if (logger.isTraceEnabled()) logger.trace("AND -> " + info.getName());
					WfDefinerHelper.service.addLinkTemplate(targetConnectorTemplate, info.getTemplate());
				}
			} else 
			{
				if (logger.isTraceEnabled()) logger.trace("START -> " + info.getName());
				WfDefinerHelper.service.addLinkTemplate(setUpConnectorTemplate, info.getTemplate());
			}

			// activities that are no one's predecessor are linked to the END connector
			Enumeration otherInfos = infos.elements();
			int         check = 1;

			while (otherInfos.hasMoreElements()) {
				if (((AdHocActivityInfo) otherInfos.nextElement()).isPredecessor(info.getId())) {
					check = 0;

					break;
				}
			}

			if (check == 1) {
				WfDefinerHelper.service.addLinkTemplate(info.getTemplate(), setDownConnectorTemplate);
			}
		}
		// The process is started only after every connector and link exists in the block template.
		createStartAdHocProcess(activity, blockTemplate);
	}

	/**
	 * Decides if and how an assignment occurred should be published.
	 */
	@Override
	public void changeAssignmentEvent(WfAssignedActivity theActivity,
		                              WTPrincipal thePrincipal,
		                              WTPrincipal delegateParticipant,
		                              Role role,
		                              String borrowDesc,
		                              String ownershipDesc) throws WTException {

		if (logger.isTraceEnabled()) logger.trace("=> changeAssignmentEvent: " + theActivity.getName());

		WfEventAuditType	eventType = WfEventAuditType.ACTIVITY_ASSIGNMENT_CHANGED;
		Timestamp      		timestamp = new Timestamp(System.currentTimeMillis());
		
		// Recording and emitting are checked separately, so one assignment change can create an
		// audit record, dispatch an event, both or neither.
		if (theActivity.getEventConfiguration().isEventRecorded(eventType)) {
			WfEventHelper.createAssignmentEvent(eventType, theActivity, thePrincipal, delegateParticipant, role, borrowDesc, ownershipDesc);
		}
		
		if (theActivity.getEventConfiguration().isEventEmitted(eventType)) {
			WfEngineServiceEvent thisEvent = new WfEngineServiceEvent(this, theActivity, eventType, timestamp, delegateParticipant, null);
			// The event is vetoable. An exception from a listener propagates to the caller after
			// any audit record above has already been created.
			getManagerService().dispatchVetoableEvent(thisEvent, thisEvent.getEventKey());
		}

		if (logger.isTraceEnabled()) logger.trace("   changeAssignmentEvent - OUT: recorded = " + theActivity.getEventConfiguration().isEventRecorded(eventType));
	}


	/**
	 * Start the process.
	 */
	@Override
	public WfProcess startProcess(WfProcess theProcess,
		                          ProcessData theContext,
		                          long sourceTrigger) throws WTException {
		return theProcess.start(theContext, sourceTrigger, false);
	}
    
	
	@Override
	public void setIgnoreDelete(Object context)throws WTException{
		
		// A null context removes the flag from the current MethodContext. Otherwise the context is
		// stored under this class's private key.
		if(context != null)
			MethodContext.getContext().put(IGNORE_DELETE_KEY, context);
		
		else
			MethodContext.getContext().remove(IGNORE_DELETE_KEY);

	}

	@Override
	public Enumeration getProcesses(WfState state) throws WTException{
		// Uses the default container.
		return getProcesses(state, getDefaultContainer());
	}

    
	@Override
	public Enumeration getProcesses(WfProcessTemplate theTemplate,
		                            WfState theState) throws WTException {
		QuerySpec query = new QuerySpec(WfProcess.class);
		SearchCondition sc = null;

		sc = new SearchCondition(WfProcess.class, "template.key", SearchCondition.EQUAL, getOid(theTemplate));

		query.appendWhere(sc, 0);

		if (theState != null) {
			query.appendAnd();
			query.appendOpenParen();

			// The first substate is read without a hasMoreElements check, so theState must have at
			// least one substate. The substates are ORed inside parentheses, then ANDed with the
			// template match.
			Enumeration substates = theState.getSubstates();
			WfState       state       = (WfState) substates.nextElement();
			sc                        = new SearchCondition(WfProcess.class, "state", SearchCondition.EQUAL, state);

			query.appendWhere(sc, 0);

			while (substates.hasMoreElements()) {
				query.appendOr();

				state = (WfState) substates.nextElement();
				sc    = new SearchCondition(WfProcess.class, "state", SearchCondition.EQUAL, state);

				query.appendWhere(sc, 0);
			}

			query.appendCloseParen();
		}

		return (Enumeration) PersistenceHelper.manager.find(query);
	}

	@Override
	public Enumeration getProcessSteps(WfContainer theProcess,
                                               WfState theState)
                                        throws WTException
           {
           QuerySpec query = new QuerySpec(WfActivity.class);
           SearchCondition sc   = new SearchCondition(WfActivity.class,
                                                 "parentProcessRef.key",
                                                 SearchCondition.EQUAL,
                                                 getOid(theProcess));

           query.appendWhere(sc, 0);

           if(theState != null)
                    {
                    query.appendAnd();
                    query.appendOpenParen();

                    // The first substate is read unguarded, so theState must have at least one
                    // substate. Activities matching any substate are returned.
                    Enumeration substates = theState.getSubstates();
                    WfState state = (WfState)substates.nextElement();
                    sc = new SearchCondition(WfActivity.class,
                                            "state",
                                            SearchCondition.EQUAL,
                                            state);
                    query.appendWhere(sc, 0);

                    while(substates.hasMoreElements())
                             {
                             query.appendOr();

                             state = (WfState)substates.nextElement();
                             sc = new SearchCondition(WfActivity.class,
                                    "state",
                                    SearchCondition.EQUAL,
                                    state);
                             query.appendWhere(sc, 0);
                             }
                    query.appendCloseParen();
                    }

           return (Enumeration)PersistenceHelper.manager.find(query);
           }


	/**
	 * Returns the WfProcesses of a container, filtered by parameters like
	 * <B>template</B>, <B>time</B>, <B>associated business object</B> and
	 * <B>only those processes created by a particular workflow user</B>.
	 *
	 * @param container        the container
	 * @param template         the template
	 * @param strFlag          the state or business object filter
	 * @param pbo              the pbo
	 * @param spDate           the sp date
	 * @param epDate           the ep date
	 * @param strIncludeClosed the name of the creating user
	 * @return the processes
	 * @throws WTException the WT exception
	 */
	@Override
	public QueryResult getProcesses(WTContainerRef container, WfProcessTemplate template, String strFlag, String pbo, Timestamp spDate, Timestamp epDate, String strIncludeClosed) throws WTException {
		if(logger.isTraceEnabled()) logger.trace("=> StandardWfEngineService.getProcesses( WTContainerRef, WfProcessTemplate, String, String, Timestamp, Timestamp ) - IN: ");
		QueryResult queryResult = new QueryResult();
		QuerySpec query = new QuerySpec(WfProcess.class);
		SearchCondition sc = null;
		// With a null container no query runs, and an empty QueryResult is returned whatever the
		// other filters are.
		if(null != container) {
			// Filter by container.

			sc = new SearchCondition(WfProcess.class, "containerReference.key", SearchCondition.EQUAL, (ObjectIdentifier) container.getKey());
			query.appendWhere(sc, 0);
			
			if(null != template) {
				query.appendAnd();

				sc = new SearchCondition(WfProcess.class, "template.key", SearchCondition.EQUAL, getOid(template));

				query.appendWhere(sc, 0);		
			}
			
			// For a Versioned business object, the query also matches the branch form "VR:<class
			// name>:<branch id>". That form, OR the exact reference string, matches processes on
			// any iteration of that branch. If resolving the reference fails, the exception is
			// swallowed and only the exact string is compared.
			if(pbo != null && !(pbo.equals(""))) {
				query.appendAnd();
				String pboLong = pbo;
				query.appendOpenParen();

				try {
					ReferenceFactory rf = new ReferenceFactory();
					WTReference wtReference = rf.getReference(pbo);
					Persistable persistable = wtReference.getObject();
					if (persistable instanceof Versioned) {
						String branchKey = "VR:"+ persistable.getClass().getName();
						String branchPbo = branchKey +":" +((Versioned)persistable).getBranchIdentifier();
						sc = new SearchCondition(WfProcess.class, "businessObjReference", SearchCondition.EQUAL, branchPbo);
						query.appendWhere(sc, 0);
						// The OR must come after the branch condition, so the exact-match
						// condition at the end always closes the parenthesised group.
						query.appendOr();
					}
				}
				catch(Exception e){
				 }
				
				sc = new SearchCondition(WfProcess.class, "businessObjReference", SearchCondition.EQUAL, pboLong);
				query.appendWhere(sc, 0);
				query.appendCloseParen();			
			}
			if(strFlag != null && strFlag.equals("WITHOUT_PBO")) {
				query.appendAnd();

				SearchCondition businessObjCondition = new SearchCondition(
						new ClassAttribute(WfProcess.class,"businessObjReference"),"IS NULL");
				query.appendWhere(businessObjCondition, 0);		
			}
			
			// Despite its name, this parameter is a creator's user name. Each WTUser with that
			// name adds a creator condition joined with AND. An empty string applies no creator
			// filter.
			if(null != strIncludeClosed) {
				if(!strIncludeClosed.equals("")) {
					QuerySpec qs = new QuerySpec(WTUser.class);
					sc = new SearchCondition(WTUser.class, WTUser.NAME,SearchCondition.EQUAL,strIncludeClosed);

					qs.appendWhere(sc, 0);		

					QueryResult qr = PersistenceHelper.manager.find(qs);

					while(qr.hasMoreElements()) {
						Persistable user = (Persistable) qr.nextElement();
						query.appendAnd();
						query.appendOpenParen();			

						sc = new SearchCondition(WfProcess.class, "creator.key", "IN",getOid(user));
						query.appendWhere(sc, 0);		
						query.appendCloseParen();			

					} //while ends
				} //if Not null  ends
			}//if strIncludeClosed != null ends
			
			
			if(strFlag != null && strFlag.equals("INVALID_PBO")) {
				query.appendAnd();

				SearchCondition businessObjCondition = new SearchCondition(
						new ClassAttribute(WfProcess.class,"businessObjReference"),"IS NOT NULL");
				query.appendWhere(businessObjCondition, 0);		
			}

			// State filter
			if(strFlag != null && !strFlag.equals("ALL") && !strFlag.equals("OVERDUE") && !strFlag.equals("INVALID_PBO") && !strFlag.equals("WITHOUT_PBO") && !strFlag.equals("PROC_ACTIVITY_OVERDUE") && !strFlag.equals("PROC_WORKITEM_ORPHANED")) {

				query.appendAnd();
				query.appendOpenParen();			

				WfState state = null;

				// STALLED selects the same four open states as OPEN_RUNNING.
				if(strFlag.equals("OPEN_RUNNING") ||
						strFlag.equals("STALLED") ) {
					sc = new SearchCondition(WfProcess.class, "state", SearchCondition.EQUAL, WfState.OPEN_RUNNING);
					query.appendWhere(sc, 0);
					query.appendOr();

					sc = new SearchCondition(WfProcess.class, "state", SearchCondition.EQUAL, WfState.OPEN_NOT_RUNNING);
					query.appendWhere(sc,0);
					query.appendOr();

					sc = new SearchCondition(WfProcess.class, "state", SearchCondition.EQUAL, WfState.OPEN_NOT_RUNNING_NOT_STARTED);
					query.appendWhere(sc,0);
					query.appendOr();

					sc = new SearchCondition(WfProcess.class, "state", SearchCondition.EQUAL, WfState.OPEN);
					query.appendWhere(sc,0);

				} else if(strFlag.equals("SUSPENDED")) {
					sc = new SearchCondition(WfProcess.class, "state", SearchCondition.EQUAL, WfState.OPEN_NOT_RUNNING_SUSPENDED);
					query.appendWhere(sc, 0);
					query.appendOr();

					sc = new SearchCondition(WfProcess.class, "state", SearchCondition.EQUAL, WfState.OPEN_NOT_RUNNING_SUSPENDED_DISABLED);
					query.appendWhere(sc,0);
					query.appendOr();

					sc = new SearchCondition(WfProcess.class, "state", SearchCondition.EQUAL, WfState.OPEN_NOT_RUNNING_SUSPENDED_INTERMITTED);
					query.appendWhere(sc,0);
				}
				else if(strFlag.equals("ABORTED")) {
					sc = new SearchCondition(WfProcess.class, "state", SearchCondition.EQUAL, WfState.CLOSED_ABORTED);
					query.appendWhere(sc,0);
				}
				else if(strFlag.equals("CLOSED_EXECUTED")) {
					sc = new SearchCondition(WfProcess.class, "state", SearchCondition.EQUAL, WfState.CLOSED);
					query.appendWhere(sc, 0);
					query.appendOr();

					sc = new SearchCondition(WfProcess.class, "state", SearchCondition.EQUAL, WfState.CLOSED_COMPLETED);
					query.appendWhere(sc, 0);
					query.appendOr();

					sc = new SearchCondition(WfProcess.class, "state", SearchCondition.EQUAL, WfState.CLOSED_COMPLETED_EXECUTED);
					query.appendWhere(sc, 0);
					query.appendOr();

					sc = new SearchCondition(WfProcess.class, "state", SearchCondition.EQUAL, WfState.CLOSED_COMPLETED_NOT_EXECUTED);
					query.appendWhere(sc, 0);
				}
				else if(strFlag.equals("CLOSED_TERMINATED")) {
					sc = new SearchCondition(WfProcess.class, "state", SearchCondition.EQUAL, WfState.CLOSED_TERMINATED);
					query.appendWhere(sc, 0);
				}

				query.appendCloseParen();			
			}

			// Processes whose deadline is at or before the current moment count as overdue. The
			// Date to sql.Date to Timestamp chain keeps the same millisecond value.
			if(strFlag != null && strFlag.equals("OVERDUE")) {
				query.appendAnd();

				java.util.Date dt = new java.util.Date();
				java.sql.Date now = new java.sql.Date( dt.getTime() );
				java.sql.Timestamp timestamp = new java.sql.Timestamp( now.getTime() );
				sc =
					new SearchCondition(WfProcess.class, WfProcess.DEADLINE, SearchCondition.LESS_THAN_OR_EQUAL, timestamp);
				query.appendWhere(sc, 0);

			}
			
			// Both creation-date bounds are inclusive. Either can be null to leave that side open.
			if(spDate != null)
			{
				query.appendAnd();
				sc = new SearchCondition( WfProcess.class, "thePersistInfo.createStamp", SearchCondition.GREATER_THAN_OR_EQUAL, spDate );
				query.appendWhere( sc, 0 );		
			}
			
			if(epDate != null)
			{
				query.appendAnd();
				sc = new SearchCondition( WfProcess.class, "thePersistInfo.createStamp", SearchCondition.LESS_THAN_OR_EQUAL, epDate );
				query.appendWhere( sc, 0 );		
			}

			
			if (logger.isTraceEnabled()) logger.trace("=> StandardWfEngineService.getProcesses() ---> Query - " + query);
			if (logger.isTraceEnabled()) logger.trace("=> StandardWfEngineService.getProcesses( WTContainerRef, WfProcessTemplate, String, String, Timestamp, Timestamp ) - OUT: " );
			queryResult = PersistenceHelper.manager.find(query);
		}
		return queryResult;
	}

	@Override
	public HashMap getProcessNodeDueDates(WfProcessTemplate theTemplate) throws WTException {
		HashMap processNodeDueDates = new HashMap();
		Enumeration stepTemplates = WfDefinerHelper.service.getStepTemplates(theTemplate, WfTemplateObjectType.ASSIGNED_ACTIVITY_TEMPLATE);
		WfDueDate wfduedate = null;
		String key = null;
		WfDueDate wfduedateclone = null;
		WfAssignedActivityTemplate wfassignedactivitytemplate = null;
		WfVariableInfo[] wfvariableinfo = null;

		// The map is keyed by a reference to each assigned activity template. Templates with no
		// WfDueDate variable get no entry. If one template has several, the last one in the
		// signature wins.
		while(stepTemplates.hasMoreElements()) {
			wfduedate = null;
			wfassignedactivitytemplate = (WfAssignedActivityTemplate)stepTemplates.nextElement();
			wfvariableinfo = wfassignedactivitytemplate.getContextSignature().getVariableList();

			for(int i = 0; i < wfvariableinfo.length; i++) {

				if (wfvariableinfo[i] != null) {
					if (wfvariableinfo[i].getVariableClass() == WfDueDate.class) {
						wfduedate = (WfDueDate)wfvariableinfo[i].getDefaultValue();
						// A template with no default due date gets a new WfDueDate. Otherwise it
						// gets the result of copy() on the default.
						if(wfduedate == null){
							wfduedateclone = new WfDueDate();
						}else {
							wfduedateclone = wfduedate.copy();
						}
						processNodeDueDates.put(ObjectReference.newObjectReference(wfassignedactivitytemplate), wfduedateclone);
					} // If ends here
				} //if not null ends
			} //End of for Loop
			wfduedate = null;
			wfduedateclone = null;
			key = null;
		} //End of While Enumeration loop
		return processNodeDueDates;
	}

	@Override
	public Enumeration getProcessConnectors(WfContainer theProcess) throws WTException {
		QuerySpec query = new QuerySpec(WfConnector.class);
		SearchCondition sc                   = new SearchCondition(WfConnector.class,
				"parentProcessRef.key",
				SearchCondition.EQUAL,
				getOid(theProcess));

		query.appendWhere(sc, 0);

		return (Enumeration) PersistenceHelper.manager.find(query);
	}

	@Override
	public Vector getProcessRoles(WfProcess theProcess) throws WTException {
		// The roles come from the process's team, and the team reference must resolve.
		return ((Team) theProcess.getTeamId().getObject()).getRoles();
	}


	@Override
	public WfExecutionObject changeState(WfExecutionObject theObj,
			WfTransition transition) throws WTException {
		if (logger.isTraceEnabled()) logger.trace("=> engine.changeState: " + theObj.getName() + ", transition = " + transition);
		return theObj.changeState(transition);
	}


	@Override
	public Enumeration getHistory(WfExecutionObject exObj,
                                              WfEventAuditType     type) throws WTException {
		QuerySpec     query = new QuerySpec(WfEventAudit.class);

          SearchCondition sc;

		// Audit records of a process are matched on processKey, and those of any other execution
		// object on activityKey. A null type returns every event type.
		if (exObj instanceof WfProcess) {
			sc = new SearchCondition(WfEventAudit.class,
					                 "processKey",
					                 SearchCondition.EQUAL,
					                 exObj.getKey());
				} else {
			sc = new SearchCondition(WfEventAudit.class,
					                 "activityKey",
					                 SearchCondition.EQUAL,
					                 exObj.getKey());
				}

		query.appendWhere(sc, 0);

          if ( type != null )
              {
              query.appendAnd();
              sc = new SearchCondition(WfEventAudit.class,
                            "eventType",
                            SearchCondition.EQUAL,
                            type);
              query.appendWhere(sc, 0);
              }

		return (Enumeration) PersistenceHelper.manager.find(query);
	}

	@Override
	public void deleteClosedProcesses(SearchCondition theConditions) throws WTException {
        QuerySpec query = new QuerySpec(WfProcess.class);
		SearchCondition sc    = null;

		if ((theConditions) != null) {
			query.appendWhere(theConditions, 0);
			query.appendAnd();
		}

		query.appendOpenParen();

		// The first CLOSED substate is read unguarded. The caller's conditions, which must target
		// WfProcess, are ANDed with an OR over all closed substates.
		Enumeration enum1 = WfState.CLOSED.getSubstates();
		WfState      state = (WfState) enum1.nextElement();

		sc = new SearchCondition(WfProcess.class, "state", SearchCondition.EQUAL, state);
		query.appendWhere(sc, 0);

		while (enum1.hasMoreElements()) {
			query.appendOr();
			state = (WfState) enum1.nextElement();
			sc    = new SearchCondition(WfProcess.class, "state", SearchCondition.EQUAL, state);
			query.appendWhere(sc, 0);
		}

		query.appendCloseParen();
		enum1 = PersistenceHelper.manager.find(query);

		while (enum1.hasMoreElements()) {
			WfProcess nextProcess = (WfProcess) enum1.nextElement();
			// Nested processes are never passed to deleteProcess here. Only non-nested closed
			// processes are deleted.
			if (!nextProcess.isNested())
			  deleteProcess(nextProcess);
		}
	}


	@Override
	public void subscribeProcess( WfProcess theProcess ) throws WTException
	{
		if(logger.isTraceEnabled()) logger.trace(">>>In subscribeProcess method");
		NotificationHelper.manager.createObjectSubscriptions(createNotificationSubscriptionObject(theProcess), 
		        												createSubscribersList(), 
		        												createTargetObjectsCollection(theProcess), 
		        												createEventsHashMap(), 
		        												false);
		if(logger.isTraceEnabled()) logger.trace(">>>Out subscribeProcess method");
	}


    @Override
    public Enumeration getOverdueProcesses() throws WTException
           {
           // Uses the default container.
           return getOverdueProcesses(getDefaultContainer());
           }



	/**
	 * Get a list of overdue workitems for the given process
	 */
	@Override
	public Enumeration getOverdueActivities(WfProcess process) throws WTException {
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		QuerySpec query     = new QuerySpec(WfActivity.class);
		SearchCondition sc    = new SearchCondition(WfActivity.class,
                                                      "parentProcessRef.key",
                                                      SearchCondition.EQUAL,
                                                      getOid(process));
		query.appendWhere(sc, 0);
		
		query.appendAnd();
		// An activity counts as overdue only when its deadline is strictly before now. The OVERDUE
		// process filter in getProcesses also counts a deadline equal to now.
		sc = new SearchCondition(WfActivity.class, "deadline", SearchCondition.LESS_THAN, timestamp);
		query.appendWhere(sc, 0);
		return (Enumeration) PersistenceHelper.manager.find(query);
	}

	/**
	 * Complete the activity.
	 */
	@Override
	public WfActivity complete(WfActivity activity, Vector labels) throws WTException {
		return activity.complete(labels);
	}

	/**
	*
	* @param: container - Container object which could be either WfProcess or WfBlock
	* @return: project name if the project exist for this container else null
	* @exception: WTException
	*
	**/
	@Override
	public String getProjectName(WfContainer container) throws WTException {
			Object obj = null;
			// Any container that is not a WfProcess is cast to WfBlock and resolved to its parent
			// process.
			if (container instanceof WfProcess) {
				obj = (WfProcess)container;
			}
			else {
				obj = ((WfBlock)container).getParentProcess();
			}

		WfProcess wfproc = (WfProcess) obj;

		Object projectObject = null;
		ObjectReference objr = wfproc.getProjectRef();

		if (objr == null)
			return null;

		// A project reference that cannot be resolved, or that resolves to something other than a
		// Project, yields null rather than an error.
		try {
				projectObject = objr.getObject();
			}
				catch (WTRuntimeException wtre) {
				if(logger.isDebugEnabled()) logger.debug(wtre.getLocalizedMessage(), wtre);
				return null;

		}

		if (!(projectObject instanceof Project))
			return null;

		Project prjt = (Project) projectObject;

		return prjt.getName();
	}
 




   
  //=============================================================================

	public WfProcess createProcess( WfProcessDefinition def, Object context )
			throws WTException
	{
		return( createProcess( def, context, getDefaultContainer() ) );
	}

	
	
	public WfProcess createProcess( WfProcessDefinition def, Object context, WTContainerRef container )
        throws WTException
    {
        return( createProcessInstance( def.getProcessTemplate(), context, container ) );
    }








	public WfRequesterActivity createNestedProcess( WfProcessTemplate template, WfContainer requester )
		throws WTException
	{
        if ( logger.isTraceEnabled() )
            logger.trace( "=> Engine.createNestedProcess: template = " + template.getName() 
						  + ", container = " + requester.getName() );

        // The activity, the process and the performer link are all written in one transaction, so
        // no requester activity is left without a performer.
        Transaction tx = null;
		try
		{
			tx = new Transaction();
			tx.start();

			WfRequesterActivity ra = WfRequesterActivity.newWfRequesterActivity( requester );
			ra.setTemplate( WfTemplateObjectReference.newWfTemplateObjectReference( template ) );

			template.setRouterAttributes( ra );
			template.setVariableMapping( ra );

			ra.setEventConfiguration( requester.getEventConfiguration() );

			// The requester activity is saved before the process exists because the process's
			// requester reference must point at a persisted object. It is saved again further
			// down, once the performer is known.
			ra = (WfRequesterActivity)PersistenceHelper.manager.save( ra );

			if ( logger.isTraceEnabled() )
				logger.trace( "   requester input map:\n" + ra.getInputVariableMap()
							  + "\n   requester output map:\n" + ra.getOutputVariableMap() );

			/*******************************
			 * Create the WfProcess object *
			 *******************************/
			WfProcess process = WfProcess.newWfProcess( requester.getContainerReference() );

			TeamReference teamReference = null;

			// A block has no team of its own here, so the team is taken from the block's parent
			// process.
			if ( requester instanceof WfProcess )
				teamReference = ((WfProcess)requester).getTeamId();
			else
				teamReference = ((WfBlock)requester).getParentProcess().getTeamId();

			process.setProcessAttributes( template, requester.getCreator(), 
										  teamReference,
										  requester.getContainerReference() );

			// Requester.
			process.setRequesterRef( ObjectReference.newObjectReference( ra ) );

			if ( CONCAT_NESTED_PROCESS_NAME )
			{
				String parentName = requester.getName();
				String templateName = template.getName();
				String newName;
				int first = parentName.indexOf( "$" );

				if ( first != -1 )
				{
					int last = parentName.lastIndexOf( "$" );

					// Nesting the same template again yields a numeric suffix instead of a repeated template name.
					if ( first == last && parentName.substring( first + "$".length() ).equals( templateName ) )
						newName = parentName + "$" + String.valueOf( NAME_SUFFIX++ );
					else if ( first != last && parentName.substring( first + "$".length(), last ).equals( templateName ) )
						newName = parentName.substring( 0, last + "$".length() ) + String.valueOf( NAME_SUFFIX++ );
					else
						newName = parentName + "$" + templateName;
				}
				else
					newName = parentName + "$" + templateName;

				// Truncation to NAME_SIZE may cut the suffix, so two nested processes can end up
				// with the same stored name.
				process.setName( PersistenceHelper.truncateStoredLength( newName, NAME_SIZE ) );
			}

			// Set event configuration settings.
			process.setEventConfiguration( requester.getEventConfiguration() );

			// Save the WfProcess object.
			process = (WfProcess)saveProcess( process );

			// The event is created only after the process is saved, so it refers to a persisted
			// object.
			createProcessEvent( process );

			// Set the performer ref and save.
			ra.setPerformerRef( WfContainerReference.newWfContainerReference( process ) );

			ra = (WfRequesterActivity)PersistenceHelper.manager.save( ra );

			/**********************************
			 * CLOSE SUCCESSFUL TRANSACTION *
			 **********************************/
			tx.commit();
			// Clearing tx marks the commit as done. Any exception before this line leaves tx set,
			// and the finally block rolls back every save in this method.
			tx = null;

			if ( logger.isTraceEnabled() )
				logger.trace( "   createNestedProcess - OUT" );

			return( ra );
		}
		finally
		{
			if ( tx != null )
			{
				tx.rollback();
			}
		}
	}// END createNestedProcess(Method)


	public Enumeration getHistory( WfEventAuditType type ) throws WTException
	{
		QuerySpec qs = new QuerySpec( WfEventAudit.class );

		// Without a type, all audit events are returned.
		if ( type != null )
			qs.appendWhere( new SearchCondition( WfEventAudit.class, "eventType", "=", type ), 0 );

		return( PersistenceHelper.manager.find( qs ) );
	}

	
	
   /**
	* Create a new WfBlock for the given WfBlockTemplate and associate it
	* with the given container.  A new WfRequesterActivity for the block is created
	* and saved to the database as part of this method also.
	*
	*/
	public WfRequesterActivity createBlockProcess( WfBlockTemplate template, WfContainer container )
		throws WTException
	{
        if ( logger.isTraceEnabled() )
            logger.trace( "=> Engine.createBlockProcess: template = " + template.getName() + ", container = " + container.getName() );
		
		Transaction tx = null;

        try
        {
			tx = new Transaction();
			tx.start();

			// The block's requester activity gets router type NONE and no variable mapping from
			// the template, unlike createNestedProcess.
			WfRequesterActivity ra = WfRequesterActivity.newWfRequesterActivity( container );

			ra.setTemplate( WfTemplateObjectReference.newWfTemplateObjectReference( template ) );
			ra.setRouterType( WfRouterType.NONE );
			ra.setEventConfiguration( container.getEventConfiguration() );
			ra = (WfRequesterActivity)PersistenceHelper.manager.save( ra );

			WfBlock ap = WfBlock.newWfBlock( container.getContainerReference() );

			ap.setRequesterRef( ObjectReference.newObjectReference( ra ) );
			ap.setTemplate( WfTemplateObjectReference.newWfTemplateObjectReference( template ) );

			ap.setContainerReference( container.getContainerReference() );
			ap.setDomainRef( container.getDomainRef() );
			
			// Block names are always parent name plus template name, with no counter suffix, so
			// repeated blocks can share a name.
			if ( CONCAT_NESTED_PROCESS_NAME )
				ap.setName( PersistenceHelper.truncateStoredLength( container.getName() + "$" + template.getName(), NAME_SIZE ) );

			ap.setDescription( template.getDescription() );

			ap = (WfBlock)saveProcess( ap );

			// Set the performer ref and save.
			ra.setPerformerRef( WfContainerReference.newWfContainerReference( ap ) );

			ra = (WfRequesterActivity)PersistenceHelper.manager.save( ra );

			/**********************************
			 * CLOSE SUCCESSFUL TRANSACTION   *
			 **********************************/
			tx.commit();
			tx = null;

			if ( logger.isTraceEnabled() )
				logger.trace( "   createBlockProcess - OUT" );

            return( ra );
        }
		catch( WTPropertyVetoException serr )
		{
            if ( logger.isDebugEnabled() ) logger.debug( serr.getLocalizedMessage(), serr );
			// A property veto from a setter is rethrown as WTException, and the finally block
			// still rolls back.
			throw(new WTException(serr));
		}
		finally
		{
			if ( tx != null )
			{
				tx.rollback();
			}
		}
	}






	/**
	 * The activity is refreshed before checkStartAdHocProcess so the check sees its stored state
	 * rather than the caller's copy.
	 */
	public WfContainer createStartAdHocProcess( WfAdHocActivity adHoc, WfContainerTemplate template )
		throws WTException
	{
        if ( logger.isTraceEnabled() )
            logger.trace( "=> Engine.createStartAdHocProcess: template = " + template.getName() + ", requester = " + adHoc.getName() );

		// Refresh the WfAdHocActivity object.
		adHoc = (WfAdHocActivity)PersistenceHelper.manager.refresh( adHoc );

		// Verify that the ad hoc process may be started.
		checkStartAdHocProcess( adHoc );

		// Get the WfActivity's parent process.
		WfContainer parent = (WfContainer)adHoc.getParentProcessRef().getObject();

        // Forward reference to an instance of the WfProcess or WfBlock object just created.
        WfContainer performer = null;

		Transaction tx = null;

        try
        {
			tx = new Transaction();
			tx.start();

            if ( template instanceof WfBlockTemplate )
            {
                WfBlock ap = WfBlock.newWfBlock( adHoc.getContainerReference() );

				ap.setRequesterRef( ObjectReference.newObjectReference( adHoc ) );
				ap.setTemplate( WfTemplateObjectReference.newWfTemplateObjectReference( template ) );

				ap.setContainerReference( adHoc.getContainerReference() );
				ap.setDomainRef( adHoc.getDomainRef() );

				if ( CONCAT_NESTED_PROCESS_NAME )
					ap.setName( PersistenceHelper.truncateStoredLength( parent.getName() + "$" + template.getName(), NAME_SIZE ) );

                performer = saveProcess( ap );
            }
            else    // Must be a WfProcessTemplate.
            {
	            WfProcess process = WfProcess.newWfProcess( adHoc.getContainerReference() );

				TeamReference teamReference = null;

				// When the parent is a block, the team comes from the block itself, not from its
				// parent process as in createNestedProcess.
				if ( parent instanceof WfProcess )
					teamReference = ((WfProcess)parent).getTeamId();
				else
					teamReference = ((WfBlock)parent).getTeamId();

				process.setProcessAttributes( (WfProcessTemplate)template, parent.getCreator(), teamReference,adHoc.getContainerReference() );

    	        // Requester.
    	        process.setRequesterRef( ObjectReference.newObjectReference( adHoc ) );

				if ( CONCAT_NESTED_PROCESS_NAME )
					process.setName( PersistenceHelper.truncateStoredLength( parent.getName() + "$" + template.getName(), NAME_SIZE ) );

				// Set event configuration settings.
				process.setEventConfiguration( parent.getEventConfiguration() );

				// Save the WfProcess object.
				process = (WfProcess)saveProcess( process );

				createProcessEvent( process );

                performer = process;
            }

			// Set the performer ref and save.
			adHoc.setPerformerRef( WfContainerReference.newWfContainerReference( performer ) );
			PersistenceHelper.manager.save( adHoc );

            // Only a new process gets the parent's context and priority. A new block gets neither
            // here.
            if ( template instanceof WfProcessTemplate )
            {
                // Copy the parent's context values into the new process using the
                // WfAdHocActivity's input variable mapping.
                ProcessData context = performer.getContext();
                // The adhoc activity's input variable map decides which parent values are copied.
                context.readValues( parent.getContext(), adHoc.getInputVariableMap() );

				performer.setPriority( parent.getPriority() );

                performer = (WfProcess)PersistenceHelper.manager.save( performer );
            }

			/**********************************
			 * TRANSITION performer TO "OPEN" *
			 *********************************/
			performer.changeState( WfTransition.START );

			/**********************************
			 * CLOSE SUCCESSFUL TRANSACTION   *
			 **********************************/
			tx.commit();
			tx = null;

			if ( logger.isTraceEnabled() )
				logger.trace( "   createStartAdHocProcess - OUT: performer = " + getOid( performer ) );

            return( performer );
        }
		catch( WTPropertyVetoException serr )
		{
            if ( logger.isDebugEnabled() ) logger.debug( serr.getLocalizedMessage(), serr );
			throw(new WTException(serr));
		}
		finally
		{
			if ( tx != null )
			{
				tx.rollback();
			}
		}

	}// END createStartAdHocProcess(...), WfProcessTemplate method.





    /**
     * planStart and planFinish are stored as time-to-start and deadline before start runs. The row
     * is locked first so another caller cannot start the same process at the same time.
     */
    public WfProcess startProcess( WfProcess process, ProcessData context, long suspendInterval, Timestamp planStart, Timestamp planFinish ) throws WTException
    {
		Transaction tx = null;

		try
		{
			tx = new Transaction();
			tx.start();

            // Lock the WfProcess object.
            PersistenceServerHelper.manager.lock( process, true );

            process.setTimeToStart( planStart );
            process.setDeadline( planFinish );

            process = process.start( context, suspendInterval, false );

            tx.commit();
			tx = null;

            return( process );
        }
        finally
        {
            if ( tx != null )
            {
                tx.rollback();
            }
        }
    }


    public WfProcess startProcessImmediate( WfProcess process, ProcessData context, long suspendInterval ) throws WTException
    {
        // This runs without its own transaction or lock and passes true where startProcess passes
        // false.
        return( process.start( context, suspendInterval, true ) );
    }




    /**
     * Returns a single principal: the first member of the responsible role, or else the process
     * creator. For an activity with no role members, the parent process is asked the same way,
     * using the process's own template role.
     */
    public WTPrincipal getResponsible( WfExecutionObject eo )
    	throws WTException
    {
		// Retrieve the WfActivity's parent WfProcess.
		WfProcess process = null;

		if ( eo instanceof WfProcess )
		{
			process = (WfProcess)eo;
		}
		else
		{
			process = ((WfActivity)eo).getParentProcess();
		}

		// Test to determine if a responsible role has been defined.
		Role role = ( (WfTemplateObject)eo.getTemplate().getObject() ).getResponsibleRole();

		if ( role != null )
		{
			// Compute the responsible participant(s) and return the first.

			// Get the WfProcess's Team.
			Team team = (Team)process.getTeamId().getObject();

			// Look up the principals assigned to the role.
			Enumeration roleMemberRefs = team.getPrincipalTarget( role );

			// A null or empty role assignment falls through to the creator fallback.
			if ( roleMemberRefs != null && roleMemberRefs.hasMoreElements() )
			{
				// Return the first matching principal.
				return( ((WTPrincipalReference)roleMemberRefs.nextElement()).getPrincipal() );
			}
		}

		/*************************************************
		 * No responsible participants were found,       *
		 * we MUST-RETURN the participant who created    *
		 * the WfProcess.                                *
		 *************************************************/

		if ( eo instanceof WfProcess )
		{
			return( ((WfProcess)eo).getCreator().getPrincipal() );
		}
		else if ( eo instanceof WfActivity )
		{
			return( getResponsible( ((WfActivity)eo).getParentProcess() ) );
		}

		throw new WTRuntimeException( "WfExecutionObjects of type \"" + eo.getClass().getName() + "\" are not supported by this method." );
    }

  /**
   * Unlike getResponsible, groups are expanded into their members. The returned enumeration is
   * never null and is never empty for a process or an activity.
   */
  public Enumeration getResponsibleParticipants( WfExecutionObject eo )
        throws WTException
    {
        Enumeration enumeration = null;
		Vector pVector = null;
		Enumeration p1Enum = null;
		Enumeration groupPEnum = null;
		WTGroup group = null;
		WTPrincipal aPrincipal = null;
		WTPrincipalReference pRef = null;

		// Retrieve the WfActivity's parent WfProcess.
		WfProcess process = null;

		if ( eo instanceof WfProcess )
		{
			process = (WfProcess)eo;
		}
		else
		{
			process = ((WfActivity)eo).getParentProcess();
		}

		// Test to determine if a responsible role has been defined.
		Role role = ( (WfTemplateObject)eo.getTemplate().getObject() ).getResponsibleRole();

		if ( role != null )
		{
			// Compute the responsible participant(s) and return.

			// Get the WfProcess's Team.
			Team team = (Team)process.getTeamId().getObject();

			pVector = new Vector();

			// Collect the principals assigned to the role, expanding groups into their members.
			enumeration = team.getPrincipalTarget( role );
			// This assumes getPrincipalTarget returns a non-null enumeration whenever a role is
			// defined.
			while (enumeration.hasMoreElements()) {
				pRef = (WTPrincipalReference)enumeration.nextElement();
				aPrincipal = (WTPrincipal)pRef.getObject();
				if (aPrincipal instanceof WTGroup) {
					group = (WTGroup)aPrincipal;
					groupPEnum = resolveGroup(group);
					addPRefs(pVector, groupPEnum);
				} else {
					pVector.addElement(pRef);
				}
			}
			enumeration = pVector.elements();
		}


		if (enumeration == null || !enumeration.hasMoreElements()) {

			pVector = new Vector();

			/**********************************************
			 * No responsible participants were found,    *
			 * we MUST-RETURN the participant who created *
			 * the WfProcess.                             *
			 **********************************************/
			if ( eo instanceof WfProcess ) {
				// The creator reference is added as is. It is not checked for being a group.
				pVector.addElement( ((WfProcess)eo).getCreator() );
			} else if ( eo instanceof WfActivity ) {
				// For an activity with no participants, the parent process's participants are
				// used. Any groups among them are expanded again here.
				p1Enum = getResponsibleParticipants( ((WfActivity)eo).getParentProcess() );
				while (p1Enum.hasMoreElements()) {
					pRef = (WTPrincipalReference)p1Enum.nextElement();
					aPrincipal = (WTPrincipal)pRef.getObject();

					if (aPrincipal instanceof WTGroup) {
						group = (WTGroup)aPrincipal;
						groupPEnum = resolveGroup(group);
						addPRefs(pVector, groupPEnum);
					} else {
						pVector.addElement(pRef);
					}
				}
			} else {
				throw new WTRuntimeException( "WfExecutionObjects of type \"" + eo.getClass().getName() + "\" are not supported by this method." );
			}
			enumeration = pVector.elements();
		}

        return enumeration;
	}


	public Enumeration getAssociatedProcesses( Persistable pers, WfState pstate )
        throws WTException
    {
        return getAssociatedProcesses( pers, pstate, null );
    }








	/**
	 * <em>Creates an ad-hoc WfProcess instance and associates it with the default
	 * container.</em>
	 *
	 */
	public WfProcess createAdHocProcess( WfTemplateObject template, Object context ) throws WTException
	{
		return( createAdHocProcess( template, context, getDefaultContainer() ) );
    }






	/**
	 * Process and block templates are instantiated directly. Any other template object is first
	 * wrapped in an ad hoc block created in the given container.
	 */
	public WfProcess createAdHocProcess(WfTemplateObject template, Object context, WTContainerRef container )
	    throws WTException
	{
		WfProcess process = null;

		if ( template instanceof WfProcessTemplate || template instanceof WfBlockTemplate )
			process = createProcessInstance( (WfContainerTemplate)template, context, container );
		else
			process = createProcessInstance( createAdHocBlock( template, container ), context, container );

		return( process );
	}





    public URL getRelatedProcessesURL( WTObject persistable ) throws WTException
    {
        Properties properties = new Properties();
        ReferenceFactory rf = new ReferenceFactory();
        // The reference string goes in the URL as "oid", so the target page can find the object
        // again.
        String oid = rf.getReferenceString( persistable );
        properties.put( "oid", oid );
        properties.put( "action", "AssociatedProcess" );

        return( GatewayURL.getAuthenticatedGateway( null ).getURL( "wt.enterprise.URLProcessor", "URLTemplateAction", null, properties ) );
    }










    /**
     * With firstOnly, the returned vector holds at most one reference. Otherwise it lists
     * processes whose projectRef matches, then execution objects whose context holds a matching
     * Project.
     */
    public Vector whereUsed( ProjectReference pref, boolean firstOnly ) throws WTException
    {
        if ( logger.isTraceEnabled() ) logger.trace( "Enter whereUsed:" + pref.getName() );

		QueryResult qr = null;
        QuerySpec qs = null;
        Vector refs = null;

		// We do two queries.  One for processes whose project reference is the given project,
		// the other to check the context of all execution objects for Project references.
		qs = new QuerySpec( WfProcess.class );
        // The first query matches on the stored project key, so a dangling reference that cannot
        // be resolved would fail at getObject before the query runs.
        SearchCondition sc = new SearchCondition( WfProcess.class, "projectRef.key", "=", getOid( (Project)pref.getObject() ) );

        qs.appendWhere( sc, 0 );

        qr = PersistenceServerHelper.manager.query( qs );

		// Compute the vector of ObjectReferences that use the ProjectReference argument.
		refs = new Vector();

		while ( qr.hasMoreElements() )
        {
            refs.addElement( ObjectReference.newObjectReference( (WfProcess)qr.nextElement() ) );

			// Optimize query if the caller only wanted to know if the object is used.
			if ( firstOnly )
			{
				if ( logger.isTraceEnabled() )
					logger.trace( "Exit whereUsed: " + pref.getName() + ".  Found first occurrence of Engine objects that use this project." );

				return( refs );
			}
        }

		if ( logger.isTraceEnabled() )
			logger.trace( "Found " + refs.size() + " WfProcess objects with Project used in the ProjectReference attribute" );

		//----------------------------------------
		//	Iterate through WfExecutionObjects and
		//	check context for references.
		//----------------------------------------
		qs = null;
		// The second pass reads every execution object with no condition, so its cost grows with
		// the total number of workflow objects.
		qs = new QuerySpec( WfExecutionObject.class );
        qr = null;
        qr = PersistenceServerHelper.manager.query( qs );

		while ( qr.hasMoreElements() )
        {
            WfExecutionObject proc = (WfExecutionObject)qr.nextElement();

			// Objects already found by the projectRef query are skipped, so the vector holds no
			// duplicates across the two passes.
			if ( !refs.contains( ObjectReference.newObjectReference( proc ) ) )
			{
				ProcessData context = proc.getContext();

				String[] name = context.getNames();

				for ( int i = 0; i < name.length; i++ )
				{
					boolean valueFound = true;
					Object value = null;

					// A context variable whose value cannot be read is skipped rather than
					// aborting the search.
					try{
						value = context.getValue( name[i] );
					}
					catch( WTRuntimeException ex )
					{
						if ( logger.isDebugEnabled() ) logger.debug( ex.getLocalizedMessage(), ex );

						// Skip this variable.
						valueFound = false;
					}

					if ( valueFound )
					{
						if ( value instanceof Project )
						{
							// Projects are compared by their toString form, not by reference or
							// key.
							if ( value.toString().equals( pref.getObject().toString() ) )
							{
								// Set index to avoid duplicates.
								i = name.length;
								refs.addElement( ObjectReference.newObjectReference( proc ) );

								// Optimize query if the caller only wanted to know if the object is used.
								if ( firstOnly )
								{
									if ( logger.isDebugEnabled() )
										logger.debug( "Exit whereUsed: " + pref.getName() + ".  Found first occurrence of Engine objects that use this project." );

									return( refs );
								}
							}
						}
					}
				}
			}
        }

        if ( logger.isDebugEnabled() ) logger.debug( "Exit whereUsed: " + pref.getName() + ".  Found " + refs.size() + "uses." );

        return( refs );
    }


    public Vector whereUsed( TeamTemplateReference teamRef, boolean firstOnly )
        throws WTException
    {
		return null;
	}




	/**
	 * The process and every step returned by getProcessSteps are updated in one transaction, so
	 * either all take the new configuration or none do.
	 */
	public void changeEventConfiguration( WfProcess container, WfEventConfiguration eventConfiguration )
		throws WTException
	{
		Transaction tx = null;
   
		try
		{
			tx = new Transaction();
			tx.start();

			// Set the event configuration and save.
			container.setEventConfiguration( eventConfiguration );
			PersistenceHelper.manager.save( container );

			Enumeration e = getProcessSteps( container, null );

			while ( e.hasMoreElements() )
			{
				WfActivity activity = (WfActivity)e.nextElement();
				activity.setEventConfiguration( eventConfiguration );
				PersistenceHelper.manager.save( activity );
			}

			tx.commit();
			tx = null;
		}
		finally
		{
			if ( tx != null )
				tx.rollback();
		}

	}


	public void deleteProcess( WfProcess process ) throws WTException
	{
		// Access is checked as the caller before switching to administrator, so a caller without
		// delete permission fails here and nothing is deleted.
		AccessControlHelper.manager.checkAccess( process, AccessPermission.DELETE );

		// Once the caller's delete permission is checked, the delete runs as administrator.
		SessionContext previous = SessionContext.newContext();

		try
		{
			SessionHelper.manager.setAdministrator();

			// The process is refreshed under the administrator context before delete, so the
			// delete works on the stored version.
			process = (WfProcess)PersistenceHelper.manager.refresh( process );
			PersistenceHelper.manager.delete( process );
		}
		finally
		{
			// The caller's session context is restored even if refresh or delete throws.
			SessionContext.setContext( previous );
		}
	}


	public void terminateObjectsRunningWorkflows( Persistable pers ) throws WTException
	{
		if ( logger.isTraceEnabled() )
			logger.trace( "terminateObjectsRunningWorkflows for (Persistable) object - IN" );

		// Terminating is skipped unless the TERMINATE_OBJECTS_RUNNING_WORKFLOWS setting is on and
		// the object is a primary business object. Only OPEN processes are terminated.
		if ( TERMINATE_OBJECTS_RUNNING_WORKFLOWS && isPrimaryBusinessObject( pers ) )
		{
			Enumeration e = getAssociatedProcesses( pers, WfState.OPEN );

			while ( e.hasMoreElements() )
			{
				WfProcess process = (WfProcess)e.nextElement();
				// Each termination goes through the service one process at a time. The collection
				// overload uses queueStateChange instead.
				WfEngineHelper.service.changeState( process, WfTransition.TERMINATE );

				if ( logger.isTraceEnabled() )
					logger.trace( "Terminating " + process.getName() + " workflow.  Workflow state was " + process.getState().toString() );
			}
		}
	}


	public void terminateObjectsRunningWorkflows( WTCollection collPersist ) throws WTException
	{
		// When the method context asks to delete workflows, processes in every state are terminated.
		Boolean deleteWorkflows = (Boolean)MethodContext.getContext().get( "DeleteWorkFlows" );
		// A missing or FALSE DeleteWorkFlows entry counts as false.
		boolean allStates = deleteWorkflows != null && deleteWorkflows;

		// DeleteWorkFlows forces termination even when the TERMINATE_OBJECTS_RUNNING_WORKFLOWS
		// setting is off.
		if ( allStates || TERMINATE_OBJECTS_RUNNING_WORKFLOWS )
		{
			if ( logger.isTraceEnabled() )
				logger.trace( "terminateObjectsRunningWorkflows for collection - IN" );

			WTCollection pbos = getPrimaryBusinessObjects( collPersist );

			if ( logger.isTraceEnabled() )
				logger.trace( "    " + pbos.size() + " objects are potential primaryBusinessObjects" );

			// No process query is made when the collection holds no primary business objects.
			if ( pbos.size() > 0 )
			{
				WTArrayList processes;

				if ( allStates )
					processes = (WTArrayList)getAssociatedProcesses( pbos, null );
				else
					processes = (WTArrayList)getAssociatedProcesses( pbos, WfState.OPEN );

				queueStateChange( processes, WfTransition.TERMINATE, false, true );
			}

			if ( logger.isTraceEnabled() )
				logger.trace( "terminateObjectsRunningWorkflows for collection - OUT" );
		}
	}

    /**
     * @param teamRef the <code>TeamReference</code> being used in some process in the database.
     * @param bContainedObject if true, and the <code>teamReference</code> is being used by a WfContainer, only the
     *        <code>WfContainer</code> will be returned in the final <code>Vector</code>; if false (default), and there is a used reference,
     *        every single occurrence of the reference will be returned in the final vector.
     * @exception WTException if problems occur on methods invoked.
     * @return a Vector containing persistable ObjectReferences of the WfProcess objects which use the TeamReference.
     */
    @Override
    public Vector whereUsed(TeamReference teamRef, boolean bContainedObject) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("=> whereUsed: " + teamRef.getName());
        }
        QueryResult qr = null;

        // first do a query based on the WfProcess.teamId field
        QuerySpec qrySpec = new QuerySpec(WfProcess.class);
        // The first pass matches only processes whose own team is this team. Usage through context
        // variables is found in the second pass below.
        qrySpec.appendWhere(new SearchCondition(WfProcess.class, "teamId.key", "=", StandardWfEngineService.getOid((Team) teamRef.getObject())), 0);
        qr = PersistenceServerHelper.manager.query(qrySpec);
        // create a new Vector for the return from this query
        Vector usedByVector = new Vector();
        while (qr.hasMoreElements()) {
            ObjectReference tmpRef = ObjectReference.newObjectReference((WfProcess) qr.nextElement());
            usedByVector.addElement(tmpRef);
            // exit now if one usage is found.
            if (bContainedObject) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Exit whereUsed: " + teamRef.getName() + ".  Found first occurrence of Engine objects that use this team.");
                }
                return usedByVector;
            }
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Found " + usedByVector.size() + " WfProcess objects with Team used in the TeamReference attribute");
        }

        // ---------------------------------------------------- now do a query based on the Context objects
        // check each WfExecutionObject not yet in the Vector; slow, but implementation should be simple.
        qrySpec = new QuerySpec(WfExecutionObject.class);
        qr = PersistenceServerHelper.manager.query(qrySpec);

        boolean tmpBool = true;
        // loop through each execution object and check to see if any of them have a Team
        // in their contextual properties.
        while (qr.hasMoreElements()) {
            WfExecutionObject wfExecution = (WfExecutionObject) qr.nextElement();
            // create a reference to this object
            ObjectReference execObjRef = ObjectReference.newObjectReference(wfExecution);

            // make sure the Vector doesn't contain this ObjectReference
            if (!(usedByVector.contains(execObjRef))) {
                // attempt to get each field from the context, one by one, and check each one to see
                // if it is a TeamReference and, if it is, whether or not this is the same TeamRef.
                String[] nameArray = wfExecution.getContext().getNames();
                for (int i = 0; i < nameArray.length; i++) {
                    Object prop = null;
                    // Reset for every name, so one context value that cannot be read does not stop
                    // the later names from being checked.
                    tmpBool = true; // set value so that if it's never false it will be true
                    try {
                        prop = wfExecution.getContext().getValue(nameArray[i]);
                    } catch (WTRuntimeException wfre) {
                        // attribute was not able to be retrieved from the context
                        // do not try to cast the prop to a TeamRef to evaluate its equality
                        if (logger.isTraceEnabled()) {
                            logger.trace("   " + wfre.getMessage());
                        }
                        tmpBool = false;
                    }
                    // if val not null and is TeamRef, evaluate it for equality
                    if (tmpBool && (prop instanceof TeamReference)) {
                        // The match compares string forms: the context value's reference against
                        // the team object itself, not reference against reference.
                        if (prop.toString().equals(teamRef.getObject().toString())) {
                            // Forces the inner loop to end after the first matching name, so an
                            // execution object is added at most once.
                            i = nameArray.length; // exit the loop now; prevent multiple matches.
                            usedByVector.addElement(execObjRef);
                            if (bContainedObject) {
                                if (logger.isTraceEnabled()) {
                                    logger.trace("Exit whereUsed: " + teamRef.getName() + ", Found first occurrence of Engine objects that use this team.");
                                }
                                return usedByVector;
                            }
                        }
                    } // end of if prop is a team
                } // end of loop through each contextual item
            } // end of if already found in vector
        } // end of more execution objects

        if (logger.isTraceEnabled()) {
            logger.trace("  whereUsed - OUT: " + teamRef.getName() + ", found " + usedByVector.size() + " uses.");
        }
        return usedByVector;

    } // end WhereUsed()


    /**
     * Method to get the name of the team associated with the passed <code>WfContainer</code>.
     * @param wfc an engine object for which to get the team name.
     * @exception WTException if an exception is encountered by the method.
     * @return - the name of the team associated with the WfContainer object.
     * @see wt.workflow.worklist.WorkItem#getCurrentTeamName()
     */
    @Override
    public String getTeamName(WfContainer wfc) throws WTException {
        // Any container that is not a process is treated as a block, and the name comes from its
        // enclosing process's team.
        WfProcess p = null;
        if (wfc instanceof WfProcess) {
            p = (WfProcess) wfc;
        } else {
            p = ((WfBlock) wfc).getParentProcess();
        }
        return p.getTeamId().getName();
    }

    @Override
    public QueryResult getAssociatedProcesses(Persistable bo, WfState state, WTContainerRef context) throws WTException {

        QuerySpec qs = null;
        QueryResult qr = null;
        ReferenceFactory rf = new ReferenceFactory();
        String refString = null;

        // no need to query if the bo is a workflow process
        if (bo instanceof WfExecutionObject) {
            return (new QueryResult());
        }

        refString = rf.getReferenceString(bo);

        if (bo instanceof Workable) {
            // if the object is a working copy, substitute its predecessor
            if (WorkInProgressHelper.isWorkingCopy((Workable) bo) && (bo instanceof Iterated)) {
                Iterated pred = VersionControlHelper.service.predecessorOf((Iterated) bo);
                if (pred != null) {
                    refString = rf.getReferenceString(pred);
                }
            }
        } // end of if Workable

        // query for all workflow processes using this p-b-o
        qs = new QuerySpec(WfProcess.class);
        qs.appendWhere(new SearchCondition(WfProcess.class, "businessObjReference", "=", refString), 0);
        if (state != null) {
            qs.appendAnd();
            qs.appendOpenParen();
            // get the parent's level of state or deeper
            Enumeration enm = state.getSubstates();
            // get the initial property
            WfState wfS = (WfState) enm.nextElement();
            qs.appendWhere(new SearchCondition(WfProcess.class, "state", "=", wfS), 0);
            // OR all the remaining conditions together
            while (enm.hasMoreElements()) {
                qs.appendOr();
                wfS = (WfState) enm.nextElement();
                qs.appendWhere(new SearchCondition(WfProcess.class, "state", "=", wfS), 0);
            }
            qs.appendCloseParen();
        }
        if (context != null) {
            qs.appendAnd();
            // The container filter is ANDed with the business object filter and any state group.
            qs.appendWhere(new SearchCondition(WfProcess.class, "containerReference.key", "=", (ObjectIdentifier) context.getKey()), 0);
        }
        // append the order by
        qs.appendOrderBy(WfProcess.class, "startTime", true);
        qr = PersistenceHelper.manager.find(qs);
        return (qr);
    }

    @Override
    public QueryResult getOverdueProcesses(WTContainerRef context) throws WTException {
        // The time is taken once per call. In SQL a null deadline is never less than now, so
        // processes with no deadline are excluded.
        java.sql.Timestamp now = new java.sql.Timestamp(System.currentTimeMillis());
        // get all processes with a deadline less than now
        QuerySpec qs = new QuerySpec(WfProcess.class);
        qs.appendWhere(new SearchCondition(WfProcess.class, "deadline", "<", now), 0);
        if (context != null) {
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(WfProcess.class, "containerReference.key", "=", (ObjectIdentifier) context.getKey()), 0);
        }
        return PersistenceHelper.manager.find(qs);
    }

    @Override
    public QueryResult getProcesses(long processId) throws WTException {
        QuerySpec qs = new QuerySpec(WfProcess.class);
        // A processId of 0 adds no condition, so every process is returned.
        if (processId != 0) {
            qs.appendOpenParen();
            qs.appendWhere(new SearchCondition(WfProcess.class, "key", "=", processId), 0);
            qs.appendCloseParen();
        }
        return PersistenceHelper.manager.find(qs);
    }

    @Override
    public QueryResult getProcesses(WfState state, WTContainerRef context) throws WTException {
        QuerySpec qs = new QuerySpec(WfProcess.class);
        if (state != null) {
            qs.appendOpenParen();
            // get the parent's level of state or deeper
            Enumeration enm = state.getSubstates();
            // get the initial property
            WfState wfS = (WfState) enm.nextElement();
            qs.appendWhere(new SearchCondition(WfProcess.class, "state", "=", wfS), 0);
            // OR all the remaining conditions together
            while (enm.hasMoreElements()) {
                qs.appendOr();
                wfS = (WfState) enm.nextElement();
                qs.appendWhere(new SearchCondition(WfProcess.class, "state", "=", wfS), 0);
            }
            qs.appendCloseParen();
        }
        // AND is needed only when a state group comes before this condition. Without a state, the
        // container condition is the only one and is appended without AND.
        if (state != null && context != null) {
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(WfProcess.class, "containerReference.key", "=", (ObjectIdentifier) context.getKey()), 0);
        }
        if (state == null && context != null) {
            qs.appendWhere(new SearchCondition(WfProcess.class, "containerReference.key", "=", (ObjectIdentifier) context.getKey()), 0);
        }
        return PersistenceHelper.manager.find(qs);
    }

    @Override
    public Folder getWfFolder(String folderName, WTObject pbo, WTContainerRef context) throws WTException {

        if (logger.isTraceEnabled()) {
            logger.trace("=> Engine.getWfFolder: " + folderName + ", pbo = " + (pbo == null ? "null" : getOid(pbo).toString()) + ", context = " + getOid(context));
        }

        Folder wfFolder = null;
        // The context saved here is restored in the finally block, so the administrator rights set
        // next apply only to the folder lookup and creation, even when an exception is thrown.
        SessionContext gLCtx = SessionContext.newContext();
        try {
            SessionHelper.manager.setAdministrator();

            WTContainer c = (WTContainer)context.getObject();
            Cabinet cab = null;
            String topLevelPath = null;
            AdminDomainRef adRef = null;
            // The pbo's own location is used only when it is cabinet based, domain administered,
            // contained, and in the same container as the requested context. Any other pbo falls
            // through to the container's system cabinet and domain.
            if (pbo != null && pbo instanceof CabinetBased && pbo instanceof DomainAdministered && pbo instanceof WTContained && 
                    context.equals(((WTContained) pbo).getContainerReference())) {
                if (isPrimaryBusinessObject(pbo)) {
                    // with domain based workflow, use the pbo's folder and domain
                    if (DOMAIN_BASED_WORKFLOW) {
                        WTObject restoredPbo = (WTObject) PersistenceServerHelper.manager.restore(pbo);
                        adRef = ((DomainAdministered) restoredPbo).getDomainRef();
                        // For change items, the change service supplies the folder. Only its path
                        // is used, because wfFolder is replaced by the lookup below.
                        if (restoredPbo instanceof ChangeItemIfc) {
                            Folder relevantFolder = ChangeHelper2.service.getRelevantFolder((ChangeItemIfc) restoredPbo);
                            wfFolder = relevantFolder;
                            topLevelPath = relevantFolder.getFolderPath();
                        } else {
                            topLevelPath = ((CabinetBased) restoredPbo).getLocation();
                        }
                    } else {
                        cab = c.getSystemCabinet();
                        topLevelPath = cab.getFolderPath();
                        adRef = c.getSystemDomainReference();
                    }
                } else {
                    cab = c.getSystemCabinet();
                    topLevelPath = cab.getFolderPath();
                    adRef = c.getSystemDomainReference();
                    
                    // A non-primary pbo that is itself a process is placed relative to the parent
                    // process's location, not at the system cabinet root. Its domain stays the
                    // system domain set above.
                    if (pbo instanceof WfProcess) {
                        CabinetBased cb = (CabinetBased) pbo;
                        // a process is placed relative to the location of the parent process
                        topLevelPath = trimToProcessParentPath(cb.getLocation());
                    }
                }
            } else {  // other pbos are stored in the system cabinet
                cab = c.getSystemCabinet();
                topLevelPath = cab.getFolderPath();
                adRef = c.getSystemDomainReference();
            }

            // folderPath is the top-level path followed by the requested folder name
            String folderPath = topLevelPath + folderName;
            if (logger.isTraceEnabled()) {
                logger.trace("   wf folder path = " + folderPath);
            }
            try {
                wfFolder = FolderHelper.service.getFolder(folderPath, context);
            } catch (FolderNotFoundException fnf) {
                if (logger.isTraceEnabled()) {
                    logger.trace("   " + folderPath + " not found");
                }
                // Reached only when the full path is missing. Each prefix is looked up and created
                // if absent, so "/Default/Workflows/Change" checks "/Default", then
                // "/Default/Workflows", then "/Default/Workflows/Change". StringTokenizer drops
                // empty tokens, so repeated slashes collapse. Folders created here take the domain
                // chosen above.
                StringTokenizer wfFolderPath = new StringTokenizer(folderPath, "/");
                String fName = "";
                // form the path by stepwise building onto the subfolderPath, creating missing folders
                while (wfFolderPath.hasMoreElements()) {
                    fName = fName + "/" + wfFolderPath.nextToken();
                    if (logger.isTraceEnabled()) {
                        logger.trace("   folder path = " + fName);
                    }
                    try {
                        wfFolder = FolderHelper.service.getFolder(fName, context);
                    } catch (FolderNotFoundException fnf2) {
                        if (logger.isDebugEnabled()) {
                            logger.debug(fnf2.getLocalizedMessage(), fnf2);
                        }
                        // A missing prefix is created in the chosen domain. Since the loop ends on
                        // the full path, wfFolder ends up as the deepest folder.
                        wfFolder = FolderHelper.service.createSubFolder(fName, adRef, context);
                    }
                }
            }
        } finally {
            SessionContext.setContext(gLCtx);
        }

        if (logger.isTraceEnabled()) {
            logger.trace("   getWfFolder - OUT: " + wfFolder.getFolderPath());
        }
        return wfFolder;
    }

    @Override
    public Folder getWfFolder(String folderName) throws WTException {
        // With no pbo, the folder is always resolved under the default container's system cabinet
        // and domain.
        return getWfFolder(folderName, null, getDefaultContainer());
    }

    /**
     * Creates WfProcess objects based upon persistable objects (pbo's). A map of (persistable/definition) object pairs must be supplied from which the
     * appropriate processes can be created and subsequently linked to the persistable objects. The name of each process instance must be supplied in the
     * objToWfNameMap. Processes generated will receive a priority based upon the priority value passed into this method.
     * @param objToWfDefMap a <code>WTValuedHashMap</code> consisting of keys equal to the persistable objects with values equal to their associated WfProcessDefinition
     *        objects.
     * @param objToWfNameMap a <code>WTKeyedHashMap</code> keyed by the persistable objects with associated process names (the desired name of each potential
     *        workflow process) as the values.
     * @param objects a <code>WTCollection</code> of the persistable objects desired for association with newly created WfProcesses.
     * @param copyTeam a <code>boolean</code> flag that controls whether or not the newly created WfProcesses are initialized with the same team template, if any, as the
     *        persistable objects they are created against.
     * @param processPriority a <code>long</code> value that represents the priority of the newly created processes.
     * @return a <code>WTValuedMap</code> ; keys are persistable objects used to create the new processes that were created and saved. The values are the
     *         <code>WfProcess</code> objects linked to the persistable objects.
     * @exception WTException if any nested methods throw it or if any exceptions are encountered during processing.
     * @see #createProcesses( WTValuedMap, WTKeyedMap, WTCollection, boolean, long, WTContainerRef )
     */

    @Override
    public WTValuedMap createProcesses(WTValuedMap objToWfDefMap, WTKeyedMap objToWfNameMap, WTCollection objects, boolean copyTeam, long processPriority)
            throws WTException {

        // A null context makes each process use its object's container, or the exchange container
        // for objects that are not contained.
        return createProcesses(objToWfDefMap, objToWfNameMap, objects, copyTeam, processPriority, null);
    } // end of createProcesses()


    /**
     * Creates WfProcess objects based upon persistable objects (pbo's). A map of (persistable/definition) object pairs must be supplied from which the
     * appropriate processes can be created and subsequently linked to the persistable objects. The name of each process instance must be supplied in the
     * objToWfNameMap. Processes generated will receive a priority based upon the priority value passed into this method.
     * @param objToWfDefMap a <code>WTValuedHashMap</code> consisting of keys equal to the persistable objects with values equal to their associated WfProcessDefinition
     *        objects.
     * @param objToWfNameMap a <code>WTKeyedHashMap</code> keyed by the persistable objects with associated process names (the desired name of each potential
     *        workflow process) as the values.
     * @param objects a <code>WTCollection</code> of the persistable objects desired for association with newly created WfProcesses.
     * @param copyTeam a <code>boolean</code> flag that controls whether or not the newly created WfProcesses are initialized with the same team template, if any, as the
     *        persistable objects they are created against.
     * @param processPriority a <code>long</code> value that represents the priority of the newly created processes.
     * @param wfContext a <code>WTContainerRef</code> that specifies the container context in which the processes will be created; if null, the container
     *        of each persistable object is used, or the exchange container for objects that are not contained.
     * @return a <code>WTValuedMap</code> ; keys are persistable objects used to create the new processes that were created and saved. The values are the
     *         <code>WfProcess</code> objects linked to the persistable objects.
     * @exception WTException if any nested methods throw it or if any exceptions are encountered during processing.
     * @see #createProcesses( WTValuedMap, WTKeyedMap, WTCollection, boolean, long )
     */
    @Override
    public WTValuedMap createProcesses(WTValuedMap objToWfDefMap, WTKeyedMap objToWfNameMap, WTCollection objects, boolean copyTeam, long processPriority,
            WTContainerRef wfContext) throws WTException {

        if (logger.isTraceEnabled()) {
            logger.trace("=> Engine.createProcesses - IN:  objToWfDefMap.size = " + objToWfDefMap.size() + ", objToWfNameMap.size = " + objToWfNameMap.size()
                    + ", collection.size = " + objects.size());
        }

        // create a Map to store the process associated
        WTValuedHashMap pboToProcMap = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(objToWfDefMap.size()));

        // Map contains persistables as keys and processes as values
        Iterator objIter = objects.persistableIterator();
        try {
            while (objIter.hasNext()) {
                WTObject obj = (WTObject) objIter.next();

                // get the definition to use for the object
                WfProcessDefinition def = (WfProcessDefinition) objToWfDefMap.getPersistable(obj);
                // Objects with no definition get no process and do not appear in the returned map.
                if (def != null) {
                    // create a new process, using the supplied container if provided,
                    // otherwise the container of the object.
                    WTContainerRef destReference = null;
                    // Container precedence: the supplied context first, then the object's own
                    // container, then the exchange container, and finally the default container if
                    // no exchange container exists.
                    if (wfContext != null) {
                        destReference = wfContext;
                    }
                    // if no wfContext supplied, use the container of the object
                    else if (obj instanceof WTContained) {
                        destReference = ((WTContained) obj).getContainerReference();
                    }
                    // else use the exchange container
                    else {
                        try {
                            System.out.println("In StandardWfEngineService.createProcesses for getExchangeRef");
                            destReference = WTContainerHelper.service.getExchangeRef();
                        } catch (wt.inf.container.ClassicContainerNotFoundException e) {
                            destReference = getDefaultContainer(); // also throws WTException
                            if (logger.isDebugEnabled()) {
                                logger.debug(e.getLocalizedMessage(), e);
                            }
                        }
                    }
                    WfProcess process = createProcessInstance(def.getProcessTemplate(), obj, destReference, false);
                    // set the name supplied in the map as the name of the process
                    String processName = (String) objToWfNameMap.get(obj);
                    process.setName(processName);

                    // if we want the team initialized, do so here
                    if (copyTeam) {
                        // The team template is copied only from team-managed objects; for other
                        // objects copyTeam has no effect.
                        if (obj instanceof TeamManaged) {
                            TeamManaged tM = (TeamManaged) obj;
                            process.setTeamTemplateId(tM.getTeamTemplateId());
                        }
                    }
                    WfEngineServerHelper.service.setPrimaryBusinessObject(process, obj, false);
                    // need to set the established priority to the process
                    process.setPriority(processPriority);

                    // add the object to the map with its persistable
                    pboToProcMap.put(obj, process);
                }
            }

        } // end of try
        // catch all the vetoable exceptions
        catch (WTPropertyVetoException wpe) {
            // log exception at debug level
            if (logger.isDebugEnabled()) {
                logger.debug(wpe.getLocalizedMessage(), wpe);
            }
            // now throw the WTException
            throw new WTException(wpe);
        }

        // All processes are saved together only after every one has been built and linked to its
        // object.
        saveProcesses(pboToProcMap.values());

        if (logger.isTraceEnabled()) {
            logger.trace("=> Engine.createProcesses - OUT:  pboToProcessMap.size = " + pboToProcMap.size());
        }
        return pboToProcMap;
    }


    /**
     * Starts the processes.
     * @param processes list of objects which implement WfProcess.
     * @see wt.workflow.engine.WfProcess
     */
    @Override
    public WTCollection startProcesses(WTCollection processes) throws WTException {

        if (logger.isTraceEnabled()) {
            logger.trace("=> Engine.startProcesses - IN: " + processes.size() + " processes");
        }

        // queue the processes for startup
        queueStateChange(processes, WfTransition.START, false, true);

        if (logger.isTraceEnabled()) {
            logger.trace("  Engine.startProcesses - OUT");
        }
        return processes;
    }

    /**
     * Provides a list of WfAssignmentEventAudit objects matching optional passed criteria. If no criteria is passed, all WfAssignmentEventAudit objects will be
     * returned. If optional criteria is passed (or is not null), the list of WfAssignmentEventAudit objects returned will be those objects matching criteria.
     * @param process a WfProcess with unique, persistent key.
     * @param role the role to match.
     * @param newAssignee whose key will match WfAssignmentEventAudit object's new assignee
     * @param oldAssignee whose key will match WfAssignmentEventAudit object's old assignee
     * @param workReference a standard objectReference who's business object (bo) is associated with WfAssignmentEventAudit objects.
     * @exception wt.util.WTException if any problem occurs with queries.
     * @return WTCollection of persistent WfAssignmentEventAudit objects matching optional passed criteria.
     */
    @Override
    public WTCollection getAssignmentEvents(WfProcess process, Role role, WTPrincipalReference newAssignee, WTPrincipalReference oldAssignee,
            WTReference workReference) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("=> getAssignmentEvents: " + (process == null ? "null" : process.getName()) + ", role = " + role + "\n"
                    + "      new assignee = " + newAssignee + ", old assignee = " + oldAssignee + ", bus object = " + workReference);
        }

        QuerySpec qs = new QuerySpec();
        int AASPEC = qs.appendClassList(WfAssignmentEventAudit.class, true);
        int WPSPEC = qs.appendClassList(WfProcess.class, false);
        // Audit rows are joined to their process through processKey. Only the audit class is
        // selectable, so the result holds audit objects only.
        qs.appendWhere(new SearchCondition(WfAssignmentEventAudit.class, "processKey", WfProcess.class, "key"), AASPEC, WPSPEC);

        // process the optional criteria here.
        if (process != null) {
            qs.appendAnd();
            // Every optional criterion is ANDed onto the join. With all criteria null, every
            // assignment audit that has a process is returned.
            qs.appendWhere(
                    new wt.query.SearchCondition(WfProcess.class, "thePersistInfo.theObjectIdentifier.id", "=", StandardWfEngineService.getId(process)),
                    WPSPEC);
        }
        if (role != null) {
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(WfAssignmentEventAudit.class, "role", "=", role), AASPEC);
        }
        if (newAssignee != null) {
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(WfAssignmentEventAudit.class, "newAssigneeRef.key", "=", (ObjectIdentifier) newAssignee.getKey()),
                    AASPEC);
        }
        if (oldAssignee != null) {
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(WfAssignmentEventAudit.class, "oldAssigneeRef.key", "=", (ObjectIdentifier) oldAssignee.getKey()),
                    AASPEC);
        }
        if (workReference != null) {
            qs.appendAnd();
            ReferenceFactory rf = new ReferenceFactory();
            String objRefStr = rf.getReferenceString(workReference);
            // The business object filter applies to the joined process, not to the audit row.
            qs.appendWhere(new SearchCondition(WfProcess.class, "businessObjReference", "=", objRefStr), WPSPEC);
        }

        // set the order by AND removal of duplicates
        try {
            ClassAttribute orderbyAttr = new ClassAttribute(WfAssignmentEventAudit.class, "thePersistInfo.theObjectIdentifier.id");
            qs.appendOrderBy(new OrderBy(orderbyAttr, false), new int[] { AASPEC });
            qs.setQuerySet(false);
        } catch (wt.util.WTPropertyVetoException wpe) {
            // log exception at debug level
            if (logger.isDebugEnabled()) {
                logger.debug(wpe.getLocalizedMessage(), wpe);
            }
            // now throw the WTException
            throw new WTException(wpe);
        }

        QueryResult qr = PersistenceHelper.manager.find(qs);

        if (logger.isTraceEnabled()) {
            logger.trace("   getAssignmentEvents - OUT: " + qr.size());
        }
        // return the collection
        return (StandardWfEngineService.toWTArrayList(qr));
    }


    /**
     * Provides a list of WfVotingEventAudit objects matching optional passed criteria. If no criteria is passed, all WfVotingEventAudit objects will be returned.
     * If optional criteria is passed (or is not null), the list of WfVotingEventAudit objects returned will be those objects matching criteria.
     * @param process a WfProcess with unique, persistent key.
     * @param role the role to match.
     * @param user whose key will match WfVotingEventAudit object's 'assignee' <code>WTPrincipalReference</code>.
     * @param workRef a standard objectReference who's business object (bo) is associated with WfVotingEventAudit objects.
     * @exception wt.util.WTException if any problem occurs with queries.
     * @return WTCollection of persistent WfVotingEventAudit objects matching optional passed criteria.
     */
    @Override
    public WTCollection getVotingEvents(WfProcess process, Role role, WTPrincipalReference user, WTReference workRef) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("=> getVotingEvents: " + (process == null ? "null" : process.getName()) + ", role = " + role + "\n" + "      user = " + user + ", bus object = "
                    + workRef);
        }


        // setup the query
        QuerySpec qs = new QuerySpec();
        int VESPEC = qs.appendClassList(WfVotingEventAudit.class, true);
        int WPSPEC = qs.appendClassList(WfProcess.class, false);
        try {
            // Limits the query to the voting audit class itself, leaving out subclasses. A veto
            // here is only logged and the query proceeds, unlike a veto from setQuerySet.
            qs.setDescendantQuery(false);
        } catch (wt.util.WTPropertyVetoException wpe) {
            // log exception at debug level
            if (logger.isDebugEnabled()) {
                logger.debug(wpe.getLocalizedMessage(), wpe);
            }
        }
        // Voting audits are joined to their process through processKey, and only the audit class
        // is selectable.
        qs.appendWhere(new SearchCondition(WfVotingEventAudit.class, "processKey", WfProcess.class, "key"), VESPEC, WPSPEC);

        // process the optional criteria here.
        if (process != null) {
            qs.appendAnd();
            qs.appendWhere(
                    new wt.query.SearchCondition(WfProcess.class, "thePersistInfo.theObjectIdentifier.id", "=", StandardWfEngineService.getId(process)),
                    WPSPEC);
        }
        if (role != null) {
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(WfVotingEventAudit.class, "role", "=", role), VESPEC);

        }
        if (user != null) {
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(WfVotingEventAudit.class, "assigneeRef.key", "=", (ObjectIdentifier) user.getKey()), VESPEC);
        }
        if (workRef != null) {
            qs.appendAnd();
            ReferenceFactory rf = new ReferenceFactory();
            String objRefStr = rf.getReferenceString(workRef);
            qs.appendWhere(new SearchCondition(WfProcess.class, "businessObjReference", "=", objRefStr), WPSPEC);
        }
        try {
            qs.setQuerySet(false);
        } catch (wt.util.WTPropertyVetoException wpe) {
            // log exception at debug level
            if (logger.isDebugEnabled()) {
                logger.debug(wpe.getLocalizedMessage(), wpe);
            }
            // now throw the WTException
            throw new WTException(wpe);
        }

        // order by modification time
        qs.appendOrderBy(WfVotingEventAudit.class, "thePersistInfo.modifyStamp", true);
        QueryResult qr = PersistenceHelper.manager.find(qs);

        if (logger.isTraceEnabled()) {
            logger.trace("   getVotingEvents - OUT: " + qr.size());
        }
        return (StandardWfEngineService.toWTArrayList(qr));
    }


    /**
     * Retrieves DataEventAudit objects (in a WTCollection) for the passed execution object, matching optional parameter criteria. If optional criteria
     * is passed (i.e. param is not null), the list of DataEventAudit objects returned will be those objects matching criteria.
     * @param execObj execution object (WfProcess or WfActivity) for which to search audit events; must not be null, else a WTRuntimeException will be thrown.
     * @param role the role to match.
     * @param user whose key will match DataEventAudit.
     * @param workRef a standard objectReference who's business object (bo) is associated with DataEventAudit objects.
     * @exception wt.util.WTException if any problem occurs with queries.
     * @exception wt.util.WTRuntimeException if execution object argument is null
     * @return collection of persistent objects matching optional passed criteria; empty if no data events are found.
     */
    @Override
    public WTCollection getDataEvents(WfExecutionObject execObj, Role role, WTPrincipalReference user, WTReference workRef) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("=> getDataEvents: " + (execObj == null ? "null" : execObj.getName()) + ", role = " + role + "\n" + "      user = " + user + ", bus object = "
                    + workRef);
        }

        // Checked after the trace so that tracing can still report a null argument. Without an
        // execution object there is no key to join on.
        if (execObj == null) {
            throw new WTRuntimeException("Execution object can't be null");
        }
        // setup the query
        QuerySpec qs = new QuerySpec();
        int DESPEC = qs.appendClassList(WfDataEventAudit.class, true);
        int EOSPEC = 0;

        // A process joins through processKey; any other execution object is joined as an activity
        // through activityKey.
        if (execObj instanceof WfProcess) {
            EOSPEC = qs.appendClassList(WfProcess.class, false);
            qs.appendWhere(new SearchCondition(WfDataEventAudit.class, "processKey", WfProcess.class, "key"), DESPEC, EOSPEC);
        } else {
            EOSPEC = qs.appendClassList(WfActivity.class, false);
            qs.appendWhere(new SearchCondition(WfDataEventAudit.class, "activityKey", WfActivity.class, "key"), DESPEC, EOSPEC);
        }

        // the passed execObj is non-null, so this should always be true
        qs.appendAnd();
        // The id condition is placed on the execution object entry at EOSPEC, whichever class was
        // joined there.
        qs.appendWhere(
                new wt.query.SearchCondition(WfExecutionObject.class, "thePersistInfo.theObjectIdentifier.id", "=", StandardWfEngineService.getId(execObj)),
                EOSPEC);

        // process the optional criteria here.
        if (role != null) {
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(WfDataEventAudit.class, "role", "=", role), DESPEC);

        }
        // The user is matched against the audit's userRef key.
        if (user != null) {
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(WfDataEventAudit.class, "userRef.key", "=", (ObjectIdentifier) user.getKey()), DESPEC);
        }
        if (workRef != null) {
            qs.appendAnd();
            ReferenceFactory rf = new ReferenceFactory();
            String objRefStr = rf.getReferenceString(workRef);
            qs.appendWhere(new SearchCondition(WfProcess.class, "businessObjReference", "=", objRefStr), EOSPEC);
        }
        try {
            qs.setQuerySet(false);
        } catch (wt.util.WTPropertyVetoException wpe) {
            // log exception at debug level
            if (logger.isDebugEnabled()) {
                logger.debug(wpe.getLocalizedMessage(), wpe);
            }
            // now throw the WTException
            throw new WTException(wpe);
        }

        QueryResult qr = PersistenceHelper.manager.find(qs);

        if (logger.isTraceEnabled()) {
            logger.trace("   getDataEvents - OUT: " + qr.size());
        }
        return (StandardWfEngineService.toWTArrayList(qr));
    }
    
   /**
    * Return a HashMap of due dates for each node in the Process.  The key
    * field contains the wrapped workflow node. The value field contains the
    * datatype. Both ProcessSteps and *Templates are captured. The elements of
    * the HashMap associated with ProcessSteps are the currently active values
    * of the backing variable. For *Templates, the elements of the hashtable
    * are the values of the backing variables in the process context.
    *
    * @see WfAssignedActivity#getContext()
    * @see WfAssignedActivityTemplate#getContextSignature()
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public HashMap getProcessNodeDueDates ( WfProcess process ) throws WTException
	{
		HashMap processNodeDueDates = new HashMap();
		
	    WfProcessTemplate processTemplate = (WfProcessTemplate) process.getTemplate().getObject();
	    
	    // get the Activity names
	    Enumeration activities = WfDefinerHelper.service.getStepTemplates(processTemplate, WfTemplateObjectType.ASSIGNED_ACTIVITY_TEMPLATE);
	    Enumeration stepElements = getProcessSteps(process, null);
	    
	    // Templates and started steps share one table keyed by node name. Steps are added after
	    // templates, so a started activity replaces the template entry with the same name. The
	    // result has at most one entry per name. Hashtable rejects null keys, so a node with a
	    // null name throws NullPointerException here.
	    Hashtable stepsByName = new Hashtable(); // collect the names for the whole process
	    Object element = null;  
	    String varName1 = null;
	    ProcessData aContext = process.getContext(); 
	    WfAssignedActivity aStep = null;
	    WfAssignedActivityTemplate aTemplate = null;
	    WfVariableInfo aVariable = null;
	    WfDueDate dueDate = null;
	    Class variableClass = null;
	    long timeToDeadline = 0;
	    long timePastDeadline = 0;

	    
    // Step 1:  create a Hashtable consisting of two groups of elements.
    //       1.a.- A HashTable of the Activity names from the WfProcessTemplate
    //       1.b.- A Hashtable of the stepElements (ProcessSteps)

    // prep the Activity names.
	    while (activities.hasMoreElements()) {
      element = activities.nextElement();
      if (element instanceof WfAssignedActivityTemplate)
        stepsByName.put(((WfAssignedActivityTemplate) element).getName(), ObjectReference.newObjectReference((WfAssignedActivityTemplate)element) );
    }

    // prep the Steps
	    while (stepElements.hasMoreElements())
	    {
      element = stepElements.nextElement();
      if (element instanceof WfAssignedActivity)
        stepsByName.put(((WfAssignedActivity) element).getName(),
                     ObjectReference.newObjectReference((WfAssignedActivity)element)  );
    }

    // Step 2:  Build the returned hashmap
    
    Enumeration steps = stepsByName.elements();
    while (steps.hasMoreElements()) {
      ObjectReference objRef = (ObjectReference)steps.nextElement();  // get the stored name
      // The comparison is an exact class match. A reference whose class is a subclass falls
      // through both branches and gets no entry.
      if ( objRef.getReferencedClass().equals(WfAssignedActivity.class) ) { // case 1:  must get from aStep context
        varName1 = null;
        aStep = (WfAssignedActivity)objRef.getObject();
        // The variable name comes from the step's template signature, but the value is read from
        // the running step's context.
        Enumeration temp = ((WfAssignedActivityTemplate)aStep.getTemplate().getObject()).getContextSignature().getVariables().elements();
        while ( temp.hasMoreElements() )
        {
          aVariable = ((WfVariableInfo) temp.nextElement());
          variableClass = aVariable.getVariableClass();
          // Only the first WfDueDate variable in the signature is used. Any others are ignored.
          if ( variableClass == WfDueDate.class ) {
            varName1 = aVariable.getName();
            break;
          }
        }
        ProcessData stepContext = aStep.getContext();
        if ( varName1 != null ) {
          // A missing value becomes an empty WfDueDate, so every entry for a started step is
          // non-null. A stored value is returned through copy() rather than as the context's own
          // instance.
          WfDueDate obj = (WfDueDate)stepContext.getValue(varName1);
          if ( obj == null )
            dueDate = new WfDueDate();
          else
            dueDate = obj.copy();
          processNodeDueDates.put(objRef, dueDate);
        }
        continue;
      }
      if ( objRef.getReferencedClass().equals(WfAssignedActivityTemplate.class) ) { // case 2:  variable name from the activity template, value from the process context
        varName1 = null;
        aTemplate = (WfAssignedActivityTemplate)objRef.getObject();
        Enumeration temp = aTemplate.getContextSignature().getVariables().elements();
        aTemplate.getEventConfiguration();
        timeToDeadline = aTemplate.getTimeToDeadline().getDays();
        timePastDeadline = aTemplate.getTimePastDeadline().getDays();
        while ( temp.hasMoreElements() ) {
          aVariable = ((WfVariableInfo) temp.nextElement());
          variableClass = aVariable.getVariableClass();
          if ( variableClass == WfDueDate.class ) {
            WfDueDate defaultDueDate = (WfDueDate)aVariable.getDefaultValue();
            // A template whose due-date variable has a default value records no name, so that
            // template is left out of the map entirely.
            if ( defaultDueDate == null )
              varName1 = aVariable.getName();
            break;
          }
    		  }
        if ( varName1 != null ) // the activity template declares a due date without a default value.
        {
          // The template case reads the process variable whose name equals the activity variable's
          // name.
          WfDueDate obj = (WfDueDate)aContext.getValue(varName1);
          if ( obj == null )
            dueDate = new WfDueDate();
          else
            dueDate = obj.copy();
          processNodeDueDates.put(objRef, dueDate);
        }
      }
    }
	    return processNodeDueDates;
	  }

	
  /**
   * Sets the values in the dueDate variables associated with each process step
   * with an entry in the HashMap.  The key field contains the OR of the
   * process step. The value field contains the WfDueDate to set.  Both
   * WfAssignedActivity and WfAssignedActivityTemplate are expected.
   *
   */
	@Override
	public void setProcessNodeDueDates ( ObjectReference processObjReference, HashMap processNodeDueDates ) throws WTException
	{
	  if (logger.isTraceEnabled()) logger.trace("StandardWfEngineService.setProcessNodeDueDate - IN");
		WfProcess process = (WfProcess)processObjReference.getObject();
		WTArrayList workers = new WTArrayList();
		WfAssignedActivity aStep = null;  
    WfAssignedActivityTemplate aTemplate = null;
    
    boolean modifyProcess = false;	// signal to update the process
	  String varName1 = null;
    ProcessData aContext = process.getContext();
    
    WfDueDate dueDate = null;
    WfVariableInfo aVariable = null;

		WfProcessTemplate processTemplate = (WfProcessTemplate)process.getTemplate().getObject();
		WfDefinerHelper.service.getStepTemplates(processTemplate, WfTemplateObjectType.ASSIGNED_ACTIVITY_TEMPLATE);
		getProcessSteps(process, null);
						
    Object obj = null;
    Class clazz = null;
		// The caller's map is only read, never modified. Each entry is handled on its own, in the
		// map's iteration order.
		Iterator entrySetIter = processNodeDueDates.entrySet().iterator();
    ObjectReference hashtableElement = null;
    String procVarName = null;
    ProcessStepTemplateLink procStepTemplLink = null;
    WfVariableMap variableMap = null;

		/*
		 * Traverse the HashMap one entry at a time. Entries consist of an ObjectReference + the WfDueDate.
		 * The ObjectReference may address a WfAssignedActivity or a WfAssignedActivityTemplate;
		 * entries with other keys are skipped.
		 * 
		 * The inner loops look for the variable of type WfDueDate associated with the process step.
		 */
    
    while (entrySetIter.hasNext())
    {
      if (logger.isTraceEnabled()) logger.trace("SWES.setProcessNodeDueDate - entrySetIter hasNext.");
      Map.Entry entry = (Map.Entry) entrySetIter.next();
      hashtableElement = (ObjectReference) entry.getKey();
      // Every value must be a WfDueDate. Any other type throws ClassCastException here.
      dueDate = (WfDueDate) entry.getValue();
      if (logger.isTraceEnabled()) {
        logger.trace("SWES.setProcessNodeDueDate - dueDate is:");
        logger.trace(dueDate.toString());
      }
      // Null keys, and keys of any class other than the two handled, are skipped without error.
      if (( hashtableElement != null ) && ( hashtableElement.getReferencedClass().equals(WfAssignedActivity.class) )) {// case 1:  set on activity context and on the mapped process variable
        if (logger.isTraceEnabled()) logger.trace("SWES.setProcessNodeDueDate - have WfAssignedActivity.");
        varName1 = null;
        aStep = (WfAssignedActivity)(hashtableElement.getObject());
        
        ProcessData stepContext = aStep.getContext();
    	  // This scans the step's live context rather than the template signature. When a
    	  // variable's value is null, its type is taken from the declared type name instead.
    	  WfVariable[] varList = stepContext.getVariableList();   
        for ( int i = 0; i < varList.length; ++i )
        {
          Class varClass = null;
          obj = varList[i].getValue();
          if ( obj != null )
            varClass = obj.getClass();
          else if ( varList[i].getTypeName().equals("wt.workflow.engine.WfDueDate") )
            varClass = WfDueDate.class;
          // The value's class must be exactly WfDueDate. A value of a subclass is not treated as
          // the due-date variable.
          if ( ( varClass != null ) && ( varClass == WfDueDate.class ) )
          {
            varName1 = varList[i].getName();
            if (logger.isTraceEnabled()) logger.trace("SWES.setProcessNodeDueDate - going to update varName: " + varName1 + ".");
            break;
          }
          continue;
        }

        procStepTemplLink = WfDefinerHelper.service.getProcessStepTemplateLink((WfAssignedActivityTemplate)aStep.getTemplate().getObject());
        variableMap = null;
        if ( varName1 != null ) {
          if ( procStepTemplLink != null ) {
            variableMap = procStepTemplLink.getInputVariableMap();
            if ( variableMap != null ) {
              // The input map gives the process variable that feeds this activity variable.
              // Writing there keeps the process-level value in step with the activity.
              procVarName = variableMap.getSource(varName1);
              if ( procVarName != null ) {
                aContext.setValue(procVarName, dueDate);
                modifyProcess = true;
                if (logger.isTraceEnabled()) logger.trace("SWES.setProcessNodeDueDate - set value on procVarName: " + procVarName + ".");
              }
            }
          }
          if ( (procStepTemplLink == null) || (variableMap == null) || (varName1 != null) ) {
            // The value is stored in the step context before updateWfDueDate and computeDeadline
            // run. The deadline is computed from the current time at the moment of this call.
            stepContext.setValue(varName1, dueDate);
            aStep.updateWfDueDate();
            aStep.computeDeadline(System.currentTimeMillis());
            // Steps are collected here and saved together at the end instead of one at a time.
            workers.addElement(aStep);
          }
        }
    		continue;
      }
      // For a template, only a mapped process variable is written. If there is no link, no map or
      // no mapped name, the entry has no effect.
      if (( hashtableElement != null ) && ( hashtableElement.getReferencedClass().equals(WfAssignedActivityTemplate.class) )) {// case 2:  set on the process variable mapped to the activity template variable
        if (logger.isTraceEnabled()) logger.trace("SWES.setProcessNodeDueDate - have WfAssignedActivityTemplate.");
        varName1 = null;
        aTemplate = (WfAssignedActivityTemplate)(hashtableElement.getObject());
        Enumeration options = aTemplate.getContextSignature().getVariables().elements();
        while ( options.hasMoreElements() )
        {
          aVariable = ((WfVariableInfo) options.nextElement());
          clazz = aVariable.getVariableClass();
          if ( clazz == WfDueDate.class ) {
            varName1 = aVariable.getName();
            if (logger.isTraceEnabled()) logger.trace("SWES.setProcessNodeDueDate - going to update varInfoName: " + varName1 + ".");
            break;
          }
          continue;
        }

        procStepTemplLink = WfDefinerHelper.service.getProcessStepTemplateLink(aTemplate);
        variableMap = null;
        if ( (varName1 != null) && (procStepTemplLink != null) ) {
          variableMap = procStepTemplLink.getInputVariableMap();
          if ( variableMap != null ) {
            procVarName = variableMap.getSource(varName1);
            if ( procVarName != null ) {
              aContext.setValue(procVarName, dueDate);
              modifyProcess = true;
              if (logger.isTraceEnabled()) logger.trace("SWES.setProcessNodeDueDate - set value on procVarName: " + procVarName + ".");
            }
          }
        }
      }
    }
    // The process is saved only when its context was written, and it is added after all the steps.
    if ( modifyProcess )  // need to update the process context.
      workers.addElement(process);
    
    // A single save covers every changed object. An empty or fully skipped map saves an empty
    // list.
    PersistenceHelper.manager.save(workers);
	  if (logger.isTraceEnabled()) logger.trace("StandardWfEngineService.setProcessNodeDueDate - OUT");
	}


  /**
   * Return a HashMap of Instructions for each node in the Process.  The key
   * field contains the wrapped workflow node. The value field contains the
   * datatype. Both ProcessSteps and *Templates are captured. The elements of
   * the HashMap associated with ProcessSteps are the currently active values
   * of the backing variable. For *Templates, the elements of the hashtable
   * are the default values of the backing variables.
   *
   * @see WfAssignedActivity#getContext()
   * @see WfAssignedActivityTemplate#getContextSignature()
   */
	@Override
	@SuppressWarnings("rawtypes")
	public HashMap getProcessNodeInstructions ( WfProcess process ) throws WTException
	{
		HashMap processNodeInstructions = new HashMap();
		WfAssignedActivity aStep = null;
		WfAssignedActivityTemplate aTemplate = null;
    ProcessData aContext = process.getContext();
        
		WfProcessTemplate processTemplate = (WfProcessTemplate)process.getTemplate().getObject();
		
		// get the Activity names
		Enumeration activities = WfDefinerHelper.service.getStepTemplates(processTemplate, WfTemplateObjectType.ASSIGNED_ACTIVITY_TEMPLATE);
		Enumeration stepElements = getProcessSteps(process, null);
		Hashtable stepsByName = new Hashtable(); // collect the names for the whole process
    Object element = null;  
  
    // Step 1:  create a Hashtable consisting of two groups of elements.
    //       1.a.- A HashTable of the Activity names from the WfProcessTemplate
    //       1.b.- A Hashtable of the stepElements

    // prep the Activity names.
		while (activities.hasMoreElements()) {
      element = activities.nextElement();
      if (element instanceof WfAssignedActivityTemplate)
        stepsByName.put(((WfAssignedActivityTemplate) element).getName(), ObjectReference.newObjectReference((WfAssignedActivityTemplate)element) );
    }

    // prep the Steps
		while (stepElements.hasMoreElements())
		  {
      element = stepElements.nextElement();
      if (element instanceof WfAssignedActivity)
        stepsByName.put(((WfAssignedActivity) element).getName(),
                     ObjectReference.newObjectReference((WfAssignedActivity)element)  );
      else if (element instanceof WfAssignedActivityTemplate) {
        stepsByName.put(((WfAssignedActivityTemplate) element).getName(), ObjectReference.newObjectReference((WfAssignedActivityTemplate)element) );
      }
    }

    // Step 2:  Build the returned hashmap
		
		Enumeration steps = stepsByName.elements();
		while (steps.hasMoreElements()) {
      ObjectReference objRef = (ObjectReference)steps.nextElement();  // get the stored name
      
      if ( objRef.getReferencedClass().equals(WfAssignedActivity.class) ) { // case 1:  get from activity context
        String varName1 = null;
        aStep = (WfAssignedActivity)(objRef.getObject());
        Enumeration options = ((WfAssignedActivityTemplate)aStep.getTemplate().getObject()).getContextSignature().getVariables().elements();
        while ( options.hasMoreElements() )
        {
          WfVariableInfo aVariable = ((WfVariableInfo) options.nextElement());
          Class clazz = aVariable.getVariableClass();
          if ( clazz == WfInstruction.class ) {
            varName1 = aVariable.getName();
            break;
          }
          continue;
        }
        ProcessData stepContext = aStep.getContext();
        if ( varName1 != null )
        {
          // Unlike due dates, a missing instruction is stored as null, so a started step can map
          // to a null value.
          WfInstruction obj = (WfInstruction)stepContext.getValue(varName1);
          processNodeInstructions.put(objRef, obj);
        }
        continue;
      }
      if ( objRef.getReferencedClass().equals(WfAssignedActivityTemplate.class) ) { // case 2:  default value from activity template, else from process context
        WfInstruction dueValue = null;
        aTemplate = (WfAssignedActivityTemplate)(objRef.getObject());
        Enumeration options = aTemplate.getContextSignature().getVariables().elements();
        while ( options.hasMoreElements() )
        {
          WfVariableInfo aVariable = ((WfVariableInfo) options.nextElement());
          Class clazz = aVariable.getVariableClass();
          if ( clazz == WfInstruction.class )
          {
            // The lookup order is the template default, then the same-named process context value,
            // then an empty WfInstruction. Every template that declares an instruction variable
            // therefore maps to a non-null value.
            dueValue = (WfInstruction)aVariable.getDefaultValue();
            if ( dueValue == null )
            {
              String varName1 = aVariable.getName();
              if ( varName1 != null ) {
                dueValue = (WfInstruction) aContext.getValue(varName1);
              }
              if ( dueValue == null )
                dueValue = new WfInstruction();
            }
            // A template that declares no WfInstruction variable gets no entry.
            processNodeInstructions.put(objRef, dueValue);
            break;
          }
        continue;
        }
      }
    }
		return processNodeInstructions;
	}

	/**
	 * Return a HashMap of Instructions for each node in the ProcessTemplate.  The key
	 * field contains the wrapped workflow node. The value field contains the
	 * datatype. Only the node- described by its Template- is captured.  The elements of
	 * the HashMap associated with *Templates are the default values of the
	 * backing variables.
	 *
	 * @see WfAssignedActivity#getContext()
	 * @see WfAssignedActivityTemplate#getContextSignature()
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public HashMap getProcessNodeInstructions( WfProcessTemplate processTemplate ) throws WTException
	{
		HashMap processNodeInstructions = new HashMap();
		WfInstruction dueValue = null;
		WfAssignedActivityTemplate aTemplate = null;
		
		// get the Activity names
		Enumeration activities = WfDefinerHelper.service.getStepTemplates(processTemplate, WfTemplateObjectType.ASSIGNED_ACTIVITY_TEMPLATE);
		ObjectReference objRef = null;
		ProcessDataInfo pdi = processTemplate.getContextSignature();
		
	    while (activities.hasMoreElements()) {
	      // The cast relies on the ASSIGNED_ACTIVITY_TEMPLATE filter. Unlike the other methods,
	      // there is no instanceof check.
	      aTemplate = (WfAssignedActivityTemplate) activities.nextElement();
	      
	      WfVariableInfo[] aVariableInfoList = aTemplate.getContextSignature().getVariableList();
	      for (int j=0; j < aVariableInfoList.length; j++) {
	    	  if ( aVariableInfoList[j] == null ) {
	    		  continue;
	    	  }
	    	  
	    	  if ( aVariableInfoList[j].getVariableClass() != WfInstruction.class ) {
	    		  continue;
	    	  }
	    	  
              dueValue = (WfInstruction)aVariableInfoList[j].getDefaultValue();
              if ( dueValue == null )
              {
                String varName1 = aVariableInfoList[j].getName();
                if ( varName1 != null ) {
                  // When the activity has no default, the process template's default for the
                  // same-named variable is used.
                  dueValue = (WfInstruction)pdi.getVariableInfo(varName1).getDefaultValue();
                }
                if ( dueValue == null ) {
                	dueValue = new WfInstruction();
                }
              }
              objRef = ObjectReference.newObjectReference(aTemplate);
              processNodeInstructions.put(objRef, dueValue);
              // Only the first WfInstruction variable of each template is used.
              break;
		  }
	  }
	    
	  // If we did not find a work instruction for any activity AND there is a process wide PJL workflow template variable then use the default value of that variable for the process template.
	  if ( processNodeInstructions.isEmpty() ) {
		  // This step runs only when no activity produced an entry. The key is then the process
		  // template itself, and the value is a String rather than a WfInstruction, so callers
		  // must handle both value types. The name is matched without regard to case.
		  WfVariableInfo[] aVariableInfoList = pdi.getVariableList();
		  for ( int i=0; i<aVariableInfoList.length; i=i+1 ) {
			  if ( aVariableInfoList[i] == null ) {
				  continue;
			  }
			  String varName = aVariableInfoList[i].getName();
			  if ( varName == null ) {
				  continue;
			  }
			  if ( varName.equalsIgnoreCase("PJL_Instructions_Variable") ) {
				  String obj = (String)aVariableInfoList[i].getDefaultValue();				  
				  if ( obj == null ) {
					  // A null default becomes an empty string, so the entry is never null.
					  obj = "";
				  }
				  objRef = ObjectReference.newObjectReference(processTemplate);
				  processNodeInstructions.put(objRef, obj);
				  break;
			  }
		  }
	  }

		  return processNodeInstructions;
	  }
	
	
  /**
   * Sets the values in the instruction variables associated with each process step
   * with an entry in the HashMap.  The key field contains the OR of the
   * process step. The value field contains the WfInstruction to set.
   * WfAssignedActivity, WfAssignedActivityTemplate and WfProcessTemplate
   * keys are handled.
   *
   */
	@Override
	public void setProcessNodeInstructions ( ObjectReference processObjReference, HashMap processNodeInstructions ) throws WTException
	{
		WfProcess process = (WfProcess)processObjReference.getObject();
		
		WfAssignedActivity aStep = null;  
    WfAssignedActivityTemplate aTemplate = null;
    WfInstruction instructValue = null;
    
    boolean modifyProcess = false;	// signal to update the process
	String varName1 = null;
    ProcessData aContext = process.getContext();

    WTArrayList workers = new WTArrayList();
    
		WfProcessTemplate processTemplate = (WfProcessTemplate)process.getTemplate().getObject();
		WfDefinerHelper.service.getStepTemplates(processTemplate, WfTemplateObjectType.ASSIGNED_ACTIVITY_TEMPLATE);
		getProcessSteps(process, null);
						
    Object obj = null;
		Iterator entrySetIter = processNodeInstructions.entrySet().iterator();
		ObjectReference hashtableElement = null;
    String procVarName = null;
    ProcessStepTemplateLink procStepTemplLink = null;
    WfVariableMap variableMap = null;

		/*
		 * Traverse the HashMap one entry at a time. Entries consist of an ObjectReference + the WfInstruction.
		 * The ObjectReference may address a WfAssignedActivity, a WfAssignedActivityTemplate or a
		 * WfProcessTemplate; entries with other keys are skipped.
		 */
	    int i = 0;

	    while (entrySetIter.hasNext())
	    {
	      Map.Entry entry = (Map.Entry) entrySetIter.next();
	      hashtableElement = (ObjectReference) entry.getKey();
	      // Every value must be a WfInstruction, including the one for a WfProcessTemplate key. A
	      // String value throws ClassCastException here.
	      instructValue = (WfInstruction) entry.getValue();
	      
	      if ( hashtableElement != null && hashtableElement.getReferencedClass().equals(WfAssignedActivity.class) ) // case 1:
	      { // case 1:  set on the mapped process variable, otherwise on the activity context
	          if (logger.isTraceEnabled())
	            logger.trace("SWES.setProcessNodeInstructions -  have WfAssignedActivity.");
	          varName1 = null;
	          aStep = (WfAssignedActivity)(hashtableElement.getObject());
	          ProcessData stepContext = aStep.getContext();
	    	  WfVariable[] varList = stepContext.getVariableList();   
	          for ( i = 0; i < varList.length; ++i )
	          {
	            Class varClass = null;
	            obj = varList[i].getValue();
	            if ( obj != null )
	              varClass = obj.getClass();
	            else if ( varList[i].getTypeName().equals("wt.workflow.engine.WfInstruction") )
	              varClass = WfInstruction.class;
	            if ( ( varClass != null ) && ( varClass == WfInstruction.class ) )
	            {
	              varName1 = varList[i].getName();
	              if (logger.isTraceEnabled())
	                logger.trace("SWES.setProcessNodeInstructions - going to update varName: " + varName1 + ".");
	              break;
	            }
	            continue;
	          }
	          procStepTemplLink = WfDefinerHelper.service.getProcessStepTemplateLink((WfAssignedActivityTemplate)aStep.getTemplate().getObject());
	          variableMap = null;
	          if ( varName1 != null ) {
	            if ( procStepTemplLink != null ) {
	              variableMap = procStepTemplLink.getInputVariableMap();
	              if ( variableMap != null ) {
	                procVarName = variableMap.getSource(varName1);
	                if ( procVarName != null ) {
	                	aContext.setValue(procVarName, instructValue );
	                  modifyProcess = true;
	                }
	              }
	            }
	            // Unlike due dates, the activity context is written only when no mapped process
	            // variable received the value. Each instruction is stored in exactly one place.
	            if ( (procStepTemplLink == null) || (variableMap == null) || (procVarName == null) ) {
	              stepContext.setValue(varName1, instructValue);
	              workers.addElement(aStep);
	            }
	          }
	    	  continue;
	      }
	      
	      if ( hashtableElement != null && hashtableElement.getReferencedClass().equals(WfAssignedActivityTemplate.class) ) // case 2:
	      {// case 2: set on the process variable mapped to the activity template variable
	        varName1 = null;
	        aTemplate = (WfAssignedActivityTemplate)(hashtableElement.getObject());
	        ProcessDataInfo activitySignature = aTemplate.getContextSignature();
	        ((WfProcessTemplate)aTemplate.getParentTemplate().getObject()).getContextSignature();
	        Enumeration options = activitySignature.getVariables().elements();
	        
	        while ( options.hasMoreElements() )
	        {
	          WfVariableInfo aVariable = ((WfVariableInfo) options.nextElement());
	          Class variableClass = aVariable.getVariableClass();
	          if ( variableClass == WfInstruction.class ) {
	            varName1 = aVariable.getName();
	            break;
	          }
	          continue;
	        }
	
	        procStepTemplLink = WfDefinerHelper.service.getProcessStepTemplateLink(aTemplate);
	        variableMap = null;
	        if ( (varName1 != null) && (procStepTemplLink != null) ) {
	          variableMap = procStepTemplLink.getInputVariableMap();
	          if ( variableMap != null ) {
	        	  procVarName = variableMap.getSource(varName1);
	                if ( procVarName != null ) {
	                	aContext.setValue(procVarName, instructValue);
	              modifyProcess = true;
	            }
	          }
	        }
	    	  continue;
	      }
	      
	      if ( hashtableElement != null && hashtableElement.getReferencedClass().equals(WfProcessTemplate.class) ) // case 3:
	      {// case 3: update the process wide PJL instructions variable
	    	  if (logger.isTraceEnabled()) logger.trace("SWES.setProcessNodeInstructions -  have WfProcessTemplate.");
	    	  WfVariable[] varList = aContext.getVariableList();   
	    	  for ( i = 0; i < varList.length; ++i ) {
	    		  String varName = varList[i].getName();
	    		  if ( varName.equalsIgnoreCase("PJL_Instructions_Variable") ) {
	    			  if (logger.isTraceEnabled()) logger.trace("SWES.setProcessNodeInstructions - going to update varName: " + varName + ".");
	    			  // The process-wide variable stores the plain instruction text, the same
	    			  // String form that getProcessNodeInstructions(WfProcessTemplate) reads back.
	    			  // A null value for this key throws NullPointerException.
	    			  aContext.setValue(varName, instructValue.getInstruction());
	    			  modifyProcess = true;
	    			  break;
	    		  }
	    	  }
	      }
	    }
	    
	    if ( modifyProcess ) {  // need to update the process context.
	      workers.addElement(process);
	    }
	    
	    PersistenceHelper.manager.save(workers);
	}

	  
	  /**
       * Return the security domain for the passed primary business object and
       * container.
       * <BR>
       * The primary business object is the PBO of the workflow.  The method
       * returns the system domain of the container if the object's container
       * is not the container that was passed in, or, if domain based workflow
       * is not enabled.
       *
       * @param pbo the primary business object
       *
       * @param context the WTContainer reference.
       * @return the reference to the domain in which the workflow will reside.
       *
       */
      @Override
      public AdminDomainRef getWfDomain(WTObject pbo, WTContainerRef context) throws WTException
      {
    	    if (logger.isTraceEnabled()) {
    	    	logger.trace("=> Engine.getWfDomain: pbo = " + (pbo == null ? "null" : (getOid(pbo)).toString()) + ", context = " + getOid(context));
    	    }

        AdminDomainRef domainRef = null;

        // The context saved here is put back in finally. The administrator rights set below
        // therefore end with this method, including when an exception is thrown.
        SessionContext currentContext = SessionContext.newContext();
        try
        {
            
            // Reading the container and the object runs as administrator, so the result does not
            // depend on the caller's own access rights.
            SessionHelper.manager.setAdministrator();

              WTContainer wtContainer = (WTContainer) context.getObject();

              // A null object, one that lacks any of the three interfaces, one from another
              // container, or one that is not the primary business object always gets the
              // container's system domain.
              if ((pbo == null) || !(pbo instanceof CabinetBased) || !(pbo instanceof DomainAdministered) || !(pbo instanceof WTContained) || !context.equals(((WTContained) pbo).getContainerReference()) || !isPrimaryBusinessObject(pbo) )
              {
                  domainRef = wtContainer.getSystemDomainReference();
              }

              else
              {
                  if (DOMAIN_BASED_WORKFLOW && (pbo instanceof DomainAdministered))
                  {
                      // The object is restored before its domain is read, so the domain reference
                      // comes from the restored object rather than from the instance passed in.
                      pbo = (WTObject) PersistenceServerHelper.manager.restore(pbo);

                      domainRef = ((DomainAdministered) pbo).getDomainRef();
                  }
                  else
                  {
                      domainRef = wtContainer.getSystemDomainReference();
                  }
              }
        }
        finally
        {
                    SessionContext.setContext(currentContext);
        }

        if (logger.isDebugEnabled()) {
        	logger.debug("   getWfDomain: - OUT: " + domainRef);
        }
		// The return value is null only if the container or object returns a null domain
		// reference.
		return domainRef;
    }

    /**
     * Returns a map from each object in containers to a WTArrayList of the WfProcess objects whose
     * business object is that object, optionally limited to the substates of state. Objects with
     * no matching process get no entry.
     */
    @Override
    public WTKeyedMap getAssociatedProcessesMap(WTCollection containers, WfState state) throws wt.util.WTException
    {
        Iterator          itr = null;
        WfProcessTemplate pt  = null;
        Persistable       per = null;

        itr = containers.persistableIterator();

        ReferenceFactory refFact = new ReferenceFactory();

        Vector   refVector         = new Vector();
        String[] wfProcessRefArray = null;
        String[] collIterRefArray  = null;
        Iterated predWorkable      = null;

        QuerySpec qs          = new QuerySpec(WfProcess.class);
        HashMap ObjRefpersMap = new HashMap();

        // A null state means the query has no state condition.
        if (state!=null)
        {
            Enumeration e = state.getSubstates();
            WfState lState= null;
            while (e.hasMoreElements())
            {
                lState=(WfState)e.nextElement();
                // The state column is matched against each substate's string form, so the filter
                // covers every substate rather than state alone.
                refVector.addElement(lState.toString());
            }

        }
        refVector.trimToSize();
        // With no substates the array stays null and the state condition is left out at 126.
        if (refVector.size() > 0)
        {
            wfProcessRefArray = new String[refVector.size()];
            for (int refIndex = 0 ; refIndex < refVector.size() ; refIndex++)
                wfProcessRefArray[refIndex] =
                    (String)refVector.elementAt(refIndex);
        }
        // The vector is reused below for the reference strings.
        refVector.clear();

        wt.pom.Transaction trx = wt.pom.Transaction.getCurrentTransaction();
        WTValuedHashMap validated = (WTValuedHashMap)
        trx.getInContext(
            wt.vc.wip.StandardWorkInProgressService.VALIDATED_UNDO_CHECKOUT_OBJECTS_KEY,false,false);



        while (itr.hasNext())
        {
            Persistable obj = (Persistable)itr.next();

            String objRefStr  = null;

            // a working copy is looked up through its predecessor
            if (obj instanceof Workable && WorkInProgressHelper.isWorkingCopy((Workable) obj))
            {
                // Only an Iterated can have a predecessor. If there is none, the object's own
                // reference is used at 107.
                if (obj instanceof Iterated)
                {
                    predWorkable = VersionControlHelper.service.predecessorOf((Iterated)obj);
                    if (predWorkable != null) objRefStr = refFact.getReferenceString(predWorkable);
                }
            }

            if(objRefStr == null)   objRefStr = refFact.getReferenceString(obj);

            refVector.addElement(objRefStr);
            // Keyed by the string the query matches on, so a found process maps back to the
            // caller's object, including the working copy. If two objects share a reference
            // string, the later one wins.
            ObjRefpersMap.put(objRefStr,obj);
        }
        refVector.trimToSize();
        if (refVector.size() > 0)
        {
            collIterRefArray = new String[refVector.size()];
            for (int refIndex = 0 ; refIndex < refVector.size() ; refIndex++)
                collIterRefArray[refIndex] =
                    (String)refVector.elementAt(refIndex);
        }
        refVector.clear();


        // An IN condition on the business object reference. The 0 selects the WfProcess class
        // given to the QuerySpec constructor.
        qs.appendWhere(new SearchCondition(WfProcess.class, "businessObjReference",
                                           collIterRefArray,true),0);

        if ( wfProcessRefArray!=null )
        {
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(WfProcess.class, "state",
                                           wfProcessRefArray,true),0);
        }



        QueryResult qr = (PersistenceHelper.manager.find(qs));
        ReferenceFactory rf = null;
        WfProcess        lfp   = null;
        WTKeyedMap       fp  = new WTKeyedHashMap();
        WTObject q = null;
        WTArrayList al=null;
        while (qr.hasMoreElements())
        {
		// A new list is made for every row but is replaced by the existing list when the object
		// already has one, so each object ends up with one list that gathers all its processes.
		al = new WTArrayList();
            lfp = (WfProcess)qr.nextElement();
            q=(WTObject)ObjRefpersMap.get(lfp.getBusinessObjReference());
            // Processes whose business reference matches no collected string are dropped.
            if(q != null)
            {
                if(fp.containsKey(q))
                {
                    al=(WTArrayList)fp.get(q);
                }
                al.add(lfp);
                fp.put(q,al);
            }
        }

        return fp;

    }

    /**
     * Maps each assigned activity template reference to a copy of its WfDuration default, or to a
     * new WfDuration when there is no default. Templates without a WfDuration variable are left
     * out.
     */
    @Override
    public HashMap getProcessNodeDurations(WfProcessTemplate pt) throws wt.util.WTException
    {
        HashMap retMap = new HashMap();
        WfDuration duration = null;
        ObjectReference actTmplObjRef = null;

        Enumeration stepEnum =
            WfDefinerHelper.service.getStepTemplates( pt,
                WfTemplateObjectType.ASSIGNED_ACTIVITY_TEMPLATE );

        WfAssignedActivityTemplate at = null;
        while (stepEnum.hasMoreElements())
        {
            duration = null;
            actTmplObjRef = null;
            at = (WfAssignedActivityTemplate)stepEnum.nextElement();
            WfVariableInfo[] varInfo =
                at.getContextSignature().getVariableList();
            // All entries for one template share a key, so with several WfDuration variables the
            // last one listed wins.
            for (int i=0; i<varInfo.length; i++)
            {
                if (varInfo[i] != null)
                {
                    if (varInfo[i].getVariableClass() == WfDuration.class)
                    {
                        Object obj = null;
                        obj = varInfo[i].getDefaultValue();
                        if (obj == null)
                        {
                            duration = new WfDuration();
                        }
                        else
                        {
                            // Copied so callers can edit the result without changing the
                            // template's default.
                            duration =
                                ((WfDuration)varInfo[i].getDefaultValue()).copy();
                        }
                        actTmplObjRef = ObjectReference.newObjectReference(at);
                        retMap.put(actTmplObjRef, duration);
                    }
                }
            }
        }
        return retMap;
    }

    /**
     * Same as the template form, but for a running process: a node that has an activity uses that
     * activity's context value. A node with only a template uses the process context value of the
     * same variable name, and only when the template has no default.
     */
    @Override
    public HashMap getProcessNodeDurations(WfProcess p) throws wt.util.WTException
    {
        HashMap retMap = new HashMap();
        WfProcessTemplate pt = (WfProcessTemplate)p.getTemplate().getObject();

        Enumeration stepEnum =
            WfDefinerHelper.service.getStepTemplates(pt, WfTemplateObjectType.ASSIGNED_ACTIVITY_TEMPLATE);

        //will need list of templates with and without associated wfAssignedActivity
        WfAssignedActivityTemplate at = null;
        Enumeration actEnum = getProcessSteps(p,null);

        Hashtable  actTmplList = new Hashtable();
        WfDuration duration = null;
        ObjectReference actTmplObjRef = null;
        ProcessData c = p.getContext();
        ProcessData actContext = null;
        String varName = null;
        Object wfv = null;
        duration = null;

        //first get ALL associated template info for assigned activities
        while (stepEnum.hasMoreElements())
        {
            Object step = stepEnum.nextElement();
            if (step instanceof WfAssignedActivityTemplate)
            {
                actTmplObjRef = ObjectReference.newObjectReference((WfAssignedActivityTemplate)step);
                actTmplList.put(((WfAssignedActivityTemplate)step).getName(), actTmplObjRef);
            }
        }

        //fill in associated objects that have actual context values,
        //replacing the template entry of the same name
        while (actEnum.hasMoreElements())
        {
            Object act = actEnum.nextElement();
            if (act instanceof WfAssignedActivity)
            {
                // Put after the templates so an activity replaces the template entry of the same
                // name. Entries are keyed by name, so two steps with one name collapse into one.
                actTmplList.put(((WfAssignedActivity)act).getName(), ObjectReference.newObjectReference((WfAssignedActivity)act));
            }
            else if (act instanceof WfAssignedActivityTemplate)
            {
                actTmplList.put(((WfAssignedActivityTemplate)act).getName(), ObjectReference.newObjectReference((WfAssignedActivityTemplate)act));
            }
        }

        //process complete list of template refs and assigned activities,
        //loop at this level
        Enumeration tmplEnum = actTmplList.elements();
        // Hashtable order is unspecified, so there is no fixed order for the result.
        while (tmplEnum.hasMoreElements())
        {
          actTmplObjRef = (ObjectReference)tmplEnum.nextElement();
          // The class of the reference picks the source: an activity context or the process
          // context.
          if ( actTmplObjRef.getReferencedClass().equals(WfAssignedActivity.class) )
          {
            varName = null;
            WfAssignedActivity afc = (WfAssignedActivity)actTmplObjRef.getObject();
            // Only the first WfDuration variable of the activity's template is used.
            Enumeration varEnum2 = ((WfAssignedActivityTemplate)afc.getTemplate().getObject()).getContextSignature().getVariables().elements();
            while (varEnum2.hasMoreElements())
            {
                WfVariableInfo vinfo = (WfVariableInfo)varEnum2.nextElement();
                if(vinfo.getVariableClass() == WfDuration.class)
                {
                    varName = vinfo.getName();
                    break;
                }
            }
            actContext = afc.getContext();
            // An activity whose template has no WfDuration variable gets no entry.
            if ( varName != null )
            {
                wfv = actContext.getValue(varName);
                duration = (WfDuration)wfv;
                if (duration == null)
                {
                    // An unset context value becomes an empty WfDuration, so every entry is
                    // non-null.
                    duration = new WfDuration();
                }
                else
                {
                    duration = duration.copy();
                }
                retMap.put(actTmplObjRef, duration);
            }//else context has no wfdurations to set
          }
          else if ( actTmplObjRef.getReferencedClass().equals(WfAssignedActivityTemplate.class) )
          {
            varName = null;
            Enumeration varEnum2 = ((WfAssignedActivityTemplate)actTmplObjRef.getObject()).getContextSignature().getVariables().elements();
            while (varEnum2.hasMoreElements())
            {
                WfVariableInfo vinfo = (WfVariableInfo)varEnum2.nextElement();
                if(vinfo.getVariableClass() == WfDuration.class)
                {
                    // A template with a non-null default is skipped, leaving varName null so no
                    // entry is made.
                    if ( ((WfDuration)vinfo.getDefaultValue()) == null )
                    {
                        varName = vinfo.getName();
                    }
                    break;
                }
            }
            if ( varName != null )
            {
                // Reads the process context under the template's own variable name, not through an
                // input variable map.
                wfv = c.getValue(varName);
                duration = (WfDuration)wfv;
                if (duration == null)
                {
                    duration = new WfDuration();
                }
                else
                {
                    duration = duration.copy();
                }
                retMap.put(actTmplObjRef, duration);
            }//else context has no wfdurations to set
          }//else do nothing
        }//end template loop
        return retMap;
    }//end method

    /**
     * Notification counterpart of getProcessNodeDurations for a template: each template with a
     * WfAssigneeNotification variable maps to a copy of its default or to a new instance.
     */
    @Override
    public HashMap getProcessNodeNotifications(WfProcessTemplate pt) throws wt.util.WTException
    {
        HashMap retMap = new HashMap();
        WfAssigneeNotification notification = null;
        ObjectReference actTmplObjRef = null;

        Enumeration stepEnum =
            WfDefinerHelper.service.getStepTemplates( pt,
                WfTemplateObjectType.ASSIGNED_ACTIVITY_TEMPLATE );

        WfAssignedActivityTemplate at = null;
        while (stepEnum.hasMoreElements())
        {
          notification = null;
          actTmplObjRef = null;
          at = (WfAssignedActivityTemplate)stepEnum.nextElement();
          WfVariableInfo[] varInfo =
          at.getContextSignature().getVariableList();
          for (int i=0; i<varInfo.length; i++)
          {
            if (varInfo[i] != null)
            {
              if (varInfo[i].getVariableClass() == WfAssigneeNotification.class)
              {
                  Object obj = null;
                  obj = varInfo[i].getDefaultValue();
                  if (obj == null)
                  {
                      notification = new WfAssigneeNotification();
                  }
                  else
                  {
                      notification =
                          ((WfAssigneeNotification)varInfo[i].getDefaultValue()).copy();
                  }
                  actTmplObjRef = ObjectReference.newObjectReference(at);
                  retMap.put(actTmplObjRef, notification);
              }
            }
          }
        }
        return retMap;
    }

    /**
     * Notification counterpart of getProcessNodeDurations for a process, with the same name-keyed
     * merge of templates and activities and the same rules for which context is read.
     */
    @Override
    public HashMap getProcessNodeNotifications(WfProcess p) throws wt.util.WTException
    {
        HashMap retMap = new HashMap();
        WfProcessTemplate pt = (WfProcessTemplate)p.getTemplate().getObject();

        Enumeration stepEnum =
            WfDefinerHelper.service.getStepTemplates(pt, WfTemplateObjectType.ASSIGNED_ACTIVITY_TEMPLATE);

        //will need list of templates with and without associated wfAssignedActivity
        WfAssignedActivityTemplate at = null;
        Enumeration actEnum = getProcessSteps(p,null);

        Hashtable  actTmplList = new Hashtable();
        WfAssigneeNotification notification = null;
        ObjectReference actTmplObjRef = null;
        ProcessData c = p.getContext();
        ProcessData actContext = null;
        String varName = null;
        Object wfv = null;
        notification = null;

        //first get ALL associated template info for assigned activities
        while (stepEnum.hasMoreElements())
        {
            Object step = stepEnum.nextElement();
            if (step instanceof WfAssignedActivityTemplate)
            {
                actTmplObjRef = ObjectReference.newObjectReference((WfAssignedActivityTemplate)step);
                actTmplList.put(((WfAssignedActivityTemplate)step).getName(), actTmplObjRef);
            }
        }

        //fill in associated objects that have actual context values,
        //replacing the template entry of the same name
        while (actEnum.hasMoreElements())
        {
          Object act = actEnum.nextElement();
          if (act instanceof WfAssignedActivity)
          {
              actTmplList.put(((WfAssignedActivity)act).getName(), ObjectReference.newObjectReference((WfAssignedActivity)act));
          }
          else if (act instanceof WfAssignedActivityTemplate)
          {
              actTmplList.put(((WfAssignedActivityTemplate)act).getName(), ObjectReference.newObjectReference((WfAssignedActivityTemplate)act));
          }
      }

        //process complete list of template refs and assigned activities,
        //loop at this level
        Enumeration tmplEnum = actTmplList.elements();
        while (tmplEnum.hasMoreElements())
        {
            actTmplObjRef = (ObjectReference)tmplEnum.nextElement();
            if ( actTmplObjRef.getReferencedClass().equals(WfAssignedActivity.class) )
            {
                varName = null;
                WfAssignedActivity afc = (WfAssignedActivity)actTmplObjRef.getObject();
                Enumeration varEnum2 = ((WfAssignedActivityTemplate)afc.getTemplate().getObject()).getContextSignature().getVariables().elements();
                while (varEnum2.hasMoreElements())
                {
                    WfVariableInfo vinfo = (WfVariableInfo)varEnum2.nextElement();
                    if(vinfo.getVariableClass() == WfAssigneeNotification.class)
                    {
                        varName = vinfo.getName();
                        break;
                    }
                }
                actContext = afc.getContext();
                if ( varName != null )
                {
                    wfv = actContext.getValue(varName);
                    notification = (WfAssigneeNotification)wfv;
                    if (notification == null)
                    {
                        notification = new WfAssigneeNotification();
                    }
                    else
                    {
                        notification = notification.copy();
                    }
                    retMap.put(actTmplObjRef, notification);
                }//else context has no wfAssigneeNotification to set
            }
            else if ( actTmplObjRef.getReferencedClass().equals(WfAssignedActivityTemplate.class) )
            {
                varName = null;
                Enumeration varEnum2 = ((WfAssignedActivityTemplate)actTmplObjRef.getObject()).getContextSignature().getVariables().elements();
                while (varEnum2.hasMoreElements())
                {
                    WfVariableInfo vinfo = (WfVariableInfo)varEnum2.nextElement();
                    if(vinfo.getVariableClass() == WfAssigneeNotification.class)
                    {
                        if ( ((WfAssigneeNotification)vinfo.getDefaultValue()) == null )
                        {
                            varName = vinfo.getName();
                        }
                        break;
                    }
                }
                if ( varName != null )
                {
                    wfv = c.getValue(varName);
                    notification = (WfAssigneeNotification)wfv;
                    if (notification == null)
                    {
                        notification = new WfAssigneeNotification();
                    }
                    else
                    {
                        notification = notification.copy();
                    }
                    retMap.put(actTmplObjRef, notification);
                }//else context has no wfAssigneeNotification to set
            }//else do nothing
        }//end template loop
        return retMap;
    }//end method

    /**
     * Writes each WfDuration in activityDurations back to the process. Keys are references to a
     * WfAssignedActivity or a WfAssignedActivityTemplate, and every value must be a WfDuration.
     * Changed activities, and the process if its context changed, are saved together in one call
     * at the end.
     */
    @Override
    public void setProcessNodeDurations( ObjectReference op, HashMap activityDurations )
        throws wt.util.WTException
        {
        WfProcess p = (WfProcess) op.getObject();
        WTArrayList al = new WTArrayList();

        WfProcessTemplate pt = (WfProcessTemplate) p.getTemplate().getObject();

        Enumeration stepEnum =
            WfDefinerHelper.service.getStepTemplates( pt,
            WfTemplateObjectType.ASSIGNED_ACTIVITY_TEMPLATE );

        WfAssignedActivity aActivity = null;

        Enumeration actEnum = getProcessSteps( p, null );

        ProcessData c = p.getContext();
        ProcessData actContext = null;
        String procVarName = null;
        String varInfoName = null;
        WfVariable wfv = null;
        boolean processChanged = false;

        //loop at this level
		Object object = null;
		ObjectReference key = null;
		Object value = null;
        for( Iterator entrySetIter = activityDurations.entrySet().iterator(); entrySetIter.hasNext(); )
		{
		 logger.trace("SWES.setProcessNodeDuration - entrySetIter hasNext.");
		 Map.Entry entry = (Map.Entry)entrySetIter.next();
		key = (ObjectReference) entry.getKey();
		value = entry.getValue();
		// The cast fails for any value that is not a WfDuration. With trace on, the toString call
		// below also needs a non-null value.
		WfDuration duration = (WfDuration)entry.getValue();
		 if (logger.isTraceEnabled())
		   {
		     logger.trace("SWES.setProcessNodeDuration - duration is:");
		     logger.trace(duration.toString());
		   }
		if ( key != null && key.getReferencedClass().equals( WfAssignedActivity.class ) )
		{
          if (logger.isTraceEnabled())
	     	logger.trace("SWES.setProcessNodeDuration -  have WfAssignedActivity.");

          //assigned activties variable may match process template input variable..
          varInfoName = null;
          aActivity = (WfAssignedActivity)key.getObject();
          actContext = aActivity.getContext();
		  WfVariable[] varList = actContext.getVariableList();
		  // The duration variable is found by the runtime class of its value, or by its declared
		  // type name when unset. Only the first match is used.
		  for (int inc=0; inc<varList.length; inc++)
		  {
		    Object wvVal = null;
            Class clazz = null;
            wvVal = varList[inc].getValue();
            if(wvVal != null)
              clazz = wvVal.getClass();
            else if ( varList[inc].getTypeName().equals("wt.workflow.engine.WfDuration") )
              clazz = WfDuration.class;
            if ((clazz != null) && (clazz == WfDuration.class))
            {
              varInfoName = varList[inc].getName();
              if (logger.isTraceEnabled())
		     	logger.trace("SWES.setProcessNodeDuration - going to update varName: " + varInfoName + ".");
              break;
            }
          }
            ProcessStepTemplateLink psl = WfDefinerHelper.service.getProcessStepTemplateLink(
								(WfAssignedActivityTemplate)aActivity.getTemplate().getObject());
            WfVariableMap ctxVarMap = null;
	    if (varInfoName != null)
	    {
              //get corresponding variable in process context
              if ( psl != null )//input variables in use
              {
                ctxVarMap = psl.getInputVariableMap();
                if (ctxVarMap != null)
                {
                	procVarName = ctxVarMap.getSource(varInfoName);
                        if (procVarName != null)
                        {
                		c.setValue(procVarName, duration);
			        processChanged = true;
                        }
                }
              }
            if ( psl != null && ctxVarMap != null && varInfoName == null )
              {
                continue;
              }
                //just save var, even if process itself is not saving it
		actContext.setValue(varInfoName, duration);
                // The deadline is recomputed from the current time, not from when the activity
                // started.
                aActivity.updateWfDuration();
	  	aActivity.computeDeadline(System.currentTimeMillis());
                // Saved later in one batch together with the process.
                al.addElement(aActivity);
	    }
        }
        else if ( key.getReferencedClass().equals( WfAssignedActivityTemplate.class ) )
        {
          if (logger.isDebugEnabled())
	     logger.trace("SWES.setProcessNodeDuration -  have WfAssignedActivityTemplate.");
          // For a template there is no activity context, so only the mapped process variable can
          // take the value and the template itself is not saved.
          varInfoName = null;
          WfAssignedActivityTemplate at = (WfAssignedActivityTemplate)key.getObject();
          Enumeration varEnum2 = at.getContextSignature().getVariables().elements();
          while (varEnum2.hasMoreElements())
          {
            WfVariableInfo vinfo = (WfVariableInfo)varEnum2.nextElement();
            if(vinfo.getVariableClass() == WfDuration.class)
            {
              varInfoName = vinfo.getName();
              if (logger.isDebugEnabled())
		     logger.trace("SWES.setProcessNodeDuration - going to update varInfoName: " + varInfoName + ".");
              break;
            }
          }
	      //get corresponding variable in process context
	      procVarName = null;
          WfVariableMap ctxVarMap = null;
          ProcessStepTemplateLink psl = WfDefinerHelper.service.getProcessStepTemplateLink(at);
	      if ( varInfoName != null && psl != null )
	      {
            ctxVarMap = psl.getInputVariableMap();
		    if (ctxVarMap != null)
		    {
		        procVarName = ctxVarMap.getSource(varInfoName);
                if (procVarName != null)
                {
                	c.setValue(procVarName, duration);
		            processChanged = true;
                    if (logger.isDebugEnabled())
		     		logger.trace("SWES.setProcessNodeDuration - set value on procVarName: " + procVarName + ".");
                } //else cannot set context
			}//else cannot set context
		}
		//else cannot set context
        }
      } // for entrySetIter.hasNext...
      // The process is saved only when a process variable was set, so a map that holds only
      // unmapped template entries saves just the changed activities.
      if(processChanged)
      		al.addElement(p);
      PersistenceHelper.manager.save(al);
      logger.trace("StandardWfEngineService.setProcessNodeDuration - OUT");
    }

	// -------------------------------------------------------------------------

	/**
	 * Stores the given assignee notifications, keyed by activity or activity template reference, on the
	 * notification variable of each activity and on the process variable mapped to it.
	 */
	@Override
	public void setProcessNodeNotifications(ObjectReference procRef, HashMap notifyMap) throws WTException {
		WfProcess process = (WfProcess) procRef.getObject();
		WTArrayList modifiedObjects = new WTArrayList();
		WfProcessTemplate processTemplate = (WfProcessTemplate) process.getTemplate().getObject();
		WfDefinerHelper.service.getStepTemplates(processTemplate, WfTemplateObjectType.ASSIGNED_ACTIVITY_TEMPLATE);
		getProcessSteps(process, null);
		WfAssignedActivity activityCheck = null;
		WfAssignedActivity activity = null;
		WfAssignedActivityTemplate activityTemplate = null;
		ProcessData processData = process.getContext();
		Map.Entry entry = null;
		Iterator entrySetIter = notifyMap.entrySet().iterator();
		ObjectReference objKey = null;
		WfAssigneeNotification wfAN = null;
		boolean processModified = false;
		String procVarName = null;
		boolean isTraceEnabled = logger.isDebugEnabled() ;
		while (entrySetIter.hasNext())	{
			logger.trace("SWES.setProcessNodeNotifications - entrySetIter hasNext.");
			entry = (Map.Entry) entrySetIter.next();
			objKey = (ObjectReference) entry.getKey();
			wfAN = (WfAssigneeNotification) entry.getValue();
			if (isTraceEnabled)	{
				logger.trace("SWES.setProcessNodeNotifications - notification is:");
				logger.trace(wfAN.toString());
			}
			// these entries are keyed by either WfAssignedActivity or WfAssignedActivityTemplate.
			if (objKey != null) {
				// The referenced class must equal WfAssignedActivity exactly; a key of any other
				// class is ignored.
				if (objKey.getReferencedClass().equals(WfAssignedActivity.class)) {
					if (isTraceEnabled)	logger.trace("SWES.setProcessNodeNotifications -  have WfAssignedActivity.");
					String varName = null;
					activityCheck = (WfAssignedActivity) objKey.getObject();
					// work on the current version of the activity
					activity = (WfAssignedActivity) PersistenceHelper.manager.refresh(activityCheck);
					ProcessData context = activity.getContext();
					WfVariable[] variables = context.getVariableList();
					for (int ii = 0; ii < variables.length; ii++) {
						Object varValue = variables[ii].getValue();
						Class valClz = null;
						if (varValue != null) valClz = varValue.getClass();
						else {
							String varTypeName = variables[ii].getTypeName();
							if (varTypeName.equals("wt.workflow.engine.WfAssigneeNotification")) {
								valClz = WfAssigneeNotification.class;
							}
						}
						if (valClz != null && valClz == WfAssigneeNotification.class) {
							varName = variables[ii].getName();
							if (isTraceEnabled)	logger.trace("SWES.setProcessNodeNotification - going to update varName: " + varName + ".");
							// Setting the index to the length ends the loop, so the first variable
							// of notification type is the one that gets updated.
							ii = variables.length;
						}
					}
					WfAssignedActivityTemplate activityTmplt = (WfAssignedActivityTemplate) activity.getTemplate().getObject();
					ProcessStepTemplateLink psLink = WfDefinerHelper.service.getProcessStepTemplateLink(activityTmplt);
					WfVariableMap ivm = null;
					if (varName != null) {
						if (psLink != null) {
							ivm = psLink.getInputVariableMap();
							if (ivm != null) {
								// The input variable map links this activity variable to its
								// source process variable. When a source exists, the notification
								// is also written to that process variable.
								procVarName = ivm.getSource(varName);
								if (procVarName != null) {
									processData.setValue(procVarName, wfAN);
									processModified = true;
								}
							}
						} if (psLink == null || ivm == null || varName != null) {
							context.setValue(varName, wfAN);
							activity.updateWfAssigneeNotification();
							modifiedObjects.addElement(activity);
						}
					}
				} else if (objKey.getReferencedClass().equals(WfAssignedActivityTemplate.class)) {
					if (isTraceEnabled)	logger.trace("SWES.setProcessNodeNotifications - have WfAssignedActivityTemplate.");
					String varInfoName = null;
					activityTemplate = (WfAssignedActivityTemplate) objKey.getObject();
					// Only the first signature variable of notification class is used.
					for (Enumeration varInfos = activityTemplate.getContextSignature().getVariables().elements(); varInfos.hasMoreElements() ;) {
						WfVariableInfo varInfo = (WfVariableInfo) varInfos.nextElement();
						if (varInfo.getVariableClass() == WfAssigneeNotification.class) {
							varInfoName = varInfo.getName();
							if (isTraceEnabled)	logger.trace("SWES.setProcessNodeNotifications - going to update varInfoName: " + varInfoName + ".");
							break;
						}
					}
					ProcessStepTemplateLink psLink = WfDefinerHelper.service.getProcessStepTemplateLink(activityTemplate);
					WfVariableMap ivm = null;
					if (varInfoName != null) {
						if (psLink != null) {
							ivm = psLink.getInputVariableMap();
							if (ivm != null) {
								String procVarName2 = ivm.getSource(varInfoName);
								if (procVarName2 != null)	{
									// procVarName keeps the last process variable written across
									// all entries.
									procVarName = procVarName2;
									processData.setValue(procVarName, wfAN);
									processModified = true;
									if (isTraceEnabled) logger.trace("SWES.setProcessNodeNotifications - set value on procVarName: " + procVarName + ".");
								}
							}
						}
					}
				}
			}
		} // end while
		// The process is added once, and only if at least one process variable was set. The single
		// save below then persists every changed activity and the process together.
		if (processModified) modifiedObjects.addElement(process);
		// and update the database
		PersistenceHelper.manager.save(modifiedObjects);
		logger.trace("StandardWfEngineService.setProcessNodeNotification - OUT");
	}

	// -------------------------------------------------------------------------

	/**
	 * Get the assignment events pertaining to an activity
	 * @param activity
	 * @param role
	 * @param assignee
	 * @param oldAssignee
	 * @return WTCollection of wt.workflow.engine.WfAssignmentEventAudit objects
	 * @exception wt.util.WTException
	 */
	@Override
	public WTCollection getAssignmentEvents (WfAssignedActivity activity, Role role, WTPrincipalReference assignee, WTPrincipalReference oldAssignee) throws WTException {
		if (logger.isDebugEnabled()) {
			 logger.trace("=> getAssignmentEvents: "
						  + (activity == null ? "null" : activity.getName())
						  + ", role = " + role 
						  + "\n      new assignee = " + assignee
						  + ", old assignee = " + oldAssignee);
		}
		final QuerySpec qs = new QuerySpec();
		int aeIndex = qs.appendClassList(WfAssignmentEventAudit.class, true);
		int aaIndex = qs.appendClassList(WfAssignedActivity.class, false);

		// This joins each audit record to its activity by key. The filters below are optional, and
		// a null argument adds no condition.
		SearchCondition sc =
			new SearchCondition(WfAssignmentEventAudit.class,
								"activityKey",
								WfAssignedActivity.class,
								"key");
		qs.appendWhere(sc, aeIndex, aaIndex);
		if (activity != null) {
			qs.appendAnd();
			sc = new SearchCondition(WfAssignedActivity.class,
								 "thePersistInfo.theObjectIdentifier.id",
								 "=", getId(activity));
			qs.appendWhere(sc, aaIndex);
		}
		if (role != null) {
			qs.appendAnd();
			sc = new SearchCondition(WfAssignmentEventAudit.class,
								 "role", "=", role);
			qs.appendWhere(sc, aeIndex);
		}
		if (assignee != null) {
			qs.appendAnd();
			sc = new SearchCondition(WfAssignmentEventAudit.class,
								 "newAssigneeRef.key",
								 "=",
								 (ObjectIdentifier)assignee.getKey());
			qs.appendWhere(sc, aeIndex);
		}
		if (oldAssignee != null) {
			qs.appendAnd();
			sc = new SearchCondition (WfAssignmentEventAudit.class,
								  "oldAssigneeRef.key",
								  "=",
								  (ObjectIdentifier)oldAssignee.getKey());
			qs.appendWhere(sc, aeIndex);
		}
		try {
			ClassAttribute ca =
				new ClassAttribute(WfAssignmentEventAudit.class,
								   "thePersistInfo.theObjectIdentifier.id");
			// Results come highest object id first, and the list built from them keeps that order.
			OrderBy ob = new OrderBy(ca, false); // false --> decending order
			qs.appendOrderBy(ob, new int[]{aeIndex});
			qs.setQuerySet(false);
		} catch (WTPropertyVetoException e) {
			if (logger.isDebugEnabled()) logger.debug (e.getLocalizedMessage(), e) ;
			throw new WTException (e) ;
		}

		final QueryResult result = PersistenceHelper.manager.find(qs);
		if (logger.isDebugEnabled()) logger.trace ("   getAssignmentEvents - OUT: " + result.size());
		return toWTArrayList (result);
	}

	// -------------------------------------------------------------------------------------------------

	/**
	 * Get the process overview application data.
	 *
	 * @return	ApplicationData
	 * @exception	wt.util.WTException
	 */
	@Override
	public ApplicationData getProcessOverview(WfProcess process, Locale aLocale) throws WTException {
		ApplicationData ad = null;
		WfProcessTemplate pt = (WfProcessTemplate) process.getTemplate().getObject();
		String localeStr = "";
		// A null locale is passed on as null. Otherwise the string is the language alone, or
		// language and country joined by an underscore; for example, Locale.US gives "en_US".
		if (aLocale == null)
			localeStr = null;
		else {
			localeStr = aLocale.getLanguage();
			if (!aLocale.getCountry().equals(""))
				localeStr = localeStr + "_" + aLocale.getCountry();
		}
		ad = WfDefinerHelper.service.getProcessOverview(pt, localeStr);
		// With no overview on this process's template, the lookup climbs the parent chain. It
		// returns null only once a process without a parent is reached.
		if (ad == null) {
			// check the parent, if any
			WfProcess parent = getParent(process);
			if (parent == null)
				return null;
			ad = getProcessOverview(parent, aLocale);
		}
		return ad;
	}

	// -------------------------------------------------------------------------

	/**
	 * Get the process overview application data.
	 * 
	 * @return ApplicationData
	 * @exception wt.util.WTException
	 */
	@Override
	public ApplicationData getProcessOverview(WfProcessReference reference, Locale aLocale) throws WTException {
		return getProcessOverview((WfProcess) reference.getObject(), aLocale);
	}
	
	// -------------------------------------------------------------------------

	/**
	 * Get the process overview application data.
	 * 
	 * @return ApplicationData
	 * @exception wt.util.WTException
	 */
	@Override
	public ApplicationData getProcessOverview(WfProcessReference reference, WTPrincipalReference userRef) throws WTException {
		// The principal must refer to a WTUser; its locale chooses the overview language.
		return getProcessOverview(((WfProcess) reference.getObject()), ((WTUser) userRef.getObject()).getLocale());
	}

	// -------------------------------------------------------------------------

	/**
	 * Finds the entry of the given queue and status whose object argument refers to the target object; on the
	 * notification queue, an entry whose subscription has the target object as a recipient also matches. The
	 * entries are read as the administrator.
	 */
	@Override
	public WtQueueEntry getProcessQueueEntry (WtQueue queue, String queue_type, WTObject targetObject, String queueStatus) throws WTException {
		if (logger.isTraceEnabled()) {
			logger.trace("getProcessQueueEntry: queue " + queue + ", queue_type "
						+ queue_type + ", targetObject " + targetObject + ", queueStatus "
						+ queueStatus);
		}
		WtQueueEntry wQEntry = null;
		boolean isFromSchedule = false;
		WtQueue wtQueue = queue;
		Enumeration entries = null;
		WTPrincipal u = SessionHelper.manager.getAdministrator();
		// Entries are read as the administrator. The caller's principal is restored in the finally
		// block, even on failure, before any matching starts.
		WTPrincipal currentPrincipal = SessionContext.setEffectivePrincipal(u);
		try {
			// A queue that is neither a processing nor a schedule queue leaves the enumeration
			// null, and null is returned.
			if (wtQueue instanceof ProcessingQueue) {
				ProcessingQueue processingQueue = (ProcessingQueue) wtQueue;
				entries = QueueHelper.manager.queueEntries(processingQueue, queueStatus);
			}
			else if (wtQueue instanceof ScheduleQueue) {
				isFromSchedule = true;
				ScheduleQueue scheduleQueue = (ScheduleQueue) wtQueue;
				entries = QueueHelper.manager.queueEntries(scheduleQueue, queueStatus);
			}
		}
		catch (WTException wte) {
			if (logger.isDebugEnabled()) logger.debug (wte.getLocalizedMessage(), wte) ;
			throw wte;
		} finally {
			SessionContext.setEffectivePrincipal(currentPrincipal);
		}
		if (entries != null) {
		    ObjectReference targetObject_OR = null;
			while (entries.hasMoreElements()) {
				WtQueueEntry currentEntry;
				if (isFromSchedule) {
					currentEntry = (ScheduleQueueEntry) entries.nextElement();
				} else {
					currentEntry = (QueueEntry) entries.nextElement();
				}
				Vector args = currentEntry.getArgs();
			// The label ends only this argument loop. The outer while keeps reading entries, so a
			// later matching entry replaces an earlier one, and the last match in enumeration
			// order is returned.
			walk_entries:
				for (int index = 0; index < args.size(); index++) {
					Object obj = args.elementAt(index);
					if (obj instanceof MethodArgument) {
						MethodArgument methodArgument = (MethodArgument) obj;
						Object methodArgument_obj = methodArgument.getArg();
						if (methodArgument_obj instanceof ObjectIdentifier) {
							ObjectIdentifier targetObject_OI = (ObjectIdentifier) methodArgument_obj;
							targetObject_OR = ObjectReference.newObjectReference(targetObject_OI);
							ObjectReference currentTargetedObject_OR = ObjectReference.newObjectReference(targetObject);
							try {
								// The queue name is compared case-insensitively. Only on the
								// notification queue can an argument naming a subscription match
								// through one of its recipients.
								if (wtQueue.getName().equalsIgnoreCase("NotificationQueue")) {
									if (targetObject_OR.getObject() instanceof NotificationSubscription) {
										NotificationSubscription subscription = (NotificationSubscription) targetObject_OR.getObject();
										NotificationSubscription nSubscription = NotificationHelper.manager.getNotificationSubscription(
												targetObject_OI, NotificationSubscription.CheckAccess.SUBSCRIPTION_SUBSCRIBER_AND_TARGET_OBJECTS);
										WTArrayList notifyArr = (WTArrayList) nSubscription.getNotifySubscriptionRecipients();
										if (notifyArr != null && notifyArr.size() > 0) {
											Iterator<?> notifyIterator = notifyArr.persistableIterator();
											while (notifyIterator.hasNext()) {
												NotifySubscriptionRecipient nsRecipient = (NotifySubscriptionRecipient) notifyIterator.next();
												targetObject_OR = nsRecipient.getSubscriberRef();
												if (targetObject_OR.equals(currentTargetedObject_OR)) {
													wQEntry = currentEntry;
													break walk_entries;
												}
											}
										}
									}
								}
							} catch (Exception generalException) {
								if (logger.isTraceEnabled()) logger.trace(generalException.getLocalizedMessage(), generalException);
							}
							// After a subscription was examined, targetObject_OR holds the last
							// recipient's subscriber reference rather than the argument's own
							// reference. That last subscriber is what gets compared here.
							if (targetObject_OR.equals(currentTargetedObject_OR)) {
								wQEntry = currentEntry;
								break walk_entries;
							}
						}
					} // end if obj instance if
				} // end for walk_entries is the for loop
			} // end while enumeration has more elements
		}
		if (logger.isTraceEnabled()) {
			logger.trace("getProcessQueueEntry:End " + wQEntry);
		}
		return wQEntry;
	}

	// -------------------------------------------------------------------------

	@Override
	public WtQueueEntry getProcessQueueEntry (WtQueue queue, String queue_type, WTObject targetObject, String queueStatus, boolean auth) throws WTException {

		// Unlike the overload without the flag, this one keeps the caller's principal. It reads
		// entries through the local queries, which also restrict them to those created at or after
		// the target object.
		if (logger.isTraceEnabled()) {
			logger.trace("getProcessQueueEntry boolean : queue " + queue + ", queue_type "
						 + queue_type  + ", queueStatus " + queueStatus);
			logger.trace(" targetObject :: " + targetObject);
		}
		WtQueueEntry wQEntry = null;
		boolean isFromSchedule = false;
		WtQueue wtQueue = queue;
		Enumeration entries = null;
		if (wtQueue instanceof ProcessingQueue) {
			ProcessingQueue processingQueue = (ProcessingQueue) wtQueue;
			entries = queueEntries(processingQueue, queueStatus, targetObject);
		} else if (wtQueue instanceof ScheduleQueue) {
			isFromSchedule = true;
			ScheduleQueue scheduleQueue = (ScheduleQueue) wtQueue;
			entries = queueEntries(scheduleQueue, queueStatus, targetObject);
		}

		if (entries != null) {
		    ObjectReference targetObject_OR = null;
			while (entries.hasMoreElements()) {
				WtQueueEntry currentEntry;
				if (isFromSchedule) {
					currentEntry = (ScheduleQueueEntry) entries.nextElement();
				} else {
					currentEntry = (QueueEntry) entries.nextElement();
				}
				@SuppressWarnings("rawtypes")
				Vector args = currentEntry.getArgs();
			    walk_entries:
		    	for (int index = 0; index < args.size(); index++) {
					Object obj = args.elementAt(index);
					if (obj instanceof MethodArgument) {
						MethodArgument methodArgument = (MethodArgument) obj;
						Object methodArgument_obj = methodArgument.getArg();
						if (methodArgument_obj instanceof ObjectIdentifier) {
							ObjectIdentifier targetObject_OI = (ObjectIdentifier) methodArgument_obj;
							targetObject_OR = ObjectReference.newObjectReference(targetObject_OI);
							ObjectReference currentTargetedObject_OR = ObjectReference.newObjectReference(targetObject);
							try {
								if (wtQueue.getName().equalsIgnoreCase("NotificationQueue")) {
									if (targetObject_OR.getObject() instanceof NotificationSubscription) {
										@SuppressWarnings("unused")
										NotificationSubscription subscription = (NotificationSubscription) targetObject_OR.getObject();
										NotificationSubscription nSubscription = NotificationHelper.manager.getNotificationSubscription(
												targetObject_OI, NotificationSubscription.CheckAccess.SUBSCRIPTION_SUBSCRIBER_AND_TARGET_OBJECTS);
										WTArrayList notifyArr = (WTArrayList) nSubscription.getNotifySubscriptionRecipients();
										if (notifyArr != null && notifyArr.size() > 0) {
											Iterator<?> notifyIterator = notifyArr.persistableIterator();
											while (notifyIterator.hasNext()) {
												NotifySubscriptionRecipient nsRecipient = (NotifySubscriptionRecipient) notifyIterator.next();
												targetObject_OR = nsRecipient.getSubscriberRef();
												if (targetObject_OR.equals(currentTargetedObject_OR)) {
													wQEntry = currentEntry;
													break walk_entries;
												}
											}
										}
									}
								}
							} catch (Exception generalException) {
								if (logger.isTraceEnabled()) logger.trace(generalException.getLocalizedMessage(), generalException);
							}
							if (targetObject_OR.equals(currentTargetedObject_OR)) {
								wQEntry = currentEntry;
								break walk_entries;
							}
						}
					} // end if obj instance if
				} // end for walk_entries is the for loop
			} // end while enumeration has more elements
		}
		
		if(logger.isTraceEnabled()) {
			logger.trace("getProcessQueueEntry boolean:End "+wQEntry);
		}

		return wQEntry;
	}
	
	// -------------------------------------------------------------------------

	private Enumeration queueEntries (ProcessingQueue queue, String status, WTObject sourceObject) throws WTException {
		QuerySpec qs = new QuerySpec();
		int eIndex = qs.appendClassList(QueueEntry.class, true);
		// Each condition is appended with the index array {eIndex, -1}, which applies it to the
		// single QueueEntry class in the spec.
		qs.setAdvancedQueryEnabled(true);
		SearchCondition sc =
			new SearchCondition(QueueEntry.class,
								"queueRef.key",
								"=",
								PersistenceHelper.getObjectIdentifier(queue));
		qs.appendWhere(sc, new int[] { eIndex, -1 });
		qs.appendAnd();
		sc = new SearchCondition(QueueEntry.class, "statusInfo.code",
								 "=", status);
		qs.appendWhere(sc, new int[] { eIndex, -1 });
		// only entries created since the source object
		if (sourceObject instanceof Persistable) {
			Persistable p = (Persistable) sourceObject;
			qs.appendAnd();
			// Comparison is ">=", so an entry created in the same instant as the source object is
			// still included.
			Timestamp timeStamp = p.getPersistInfo().getCreateStamp();
			sc = new SearchCondition(QueueEntry.class,
									 "thePersistInfo.createStamp",
									 ">=",
									 timeStamp);
			qs.appendWhere(sc, new int[] { eIndex, -1 });
		}
		if (logger.isTraceEnabled()) logger.trace("Status :: " + status + " \t ProcessingQueueEntry QS::" + qs);
		return PersistenceServerHelper.manager.query(qs);
	}

	// -------------------------------------------------------------------------

	private Enumeration queueEntries(ScheduleQueue queue, String status, WTObject sourceObject) throws WTException {
		QuerySpec qs = new QuerySpec();
		int eIndex = qs.appendClassList(ScheduleQueueEntry.class, true);
		qs.setAdvancedQueryEnabled(true);
		SearchCondition sc =
			new SearchCondition(ScheduleQueueEntry.class,
								"queueRef.key",
								"=",
								PersistenceHelper.getObjectIdentifier(queue));
		qs.appendWhere(sc, new int[] { eIndex, -1 });

		qs.appendAnd();
		sc = new SearchCondition(ScheduleQueueEntry.class,
								 "statusInfo.code", "=", status);
		qs.appendWhere(sc, new int[] { eIndex, -1 });

		// Same rule as the processing queue query: entries created at or after the source object,
		// or all entries when the source is not Persistable.
		if(sourceObject instanceof Persistable) {
			Persistable p = (Persistable)sourceObject;
			qs.appendAnd();
			Timestamp timeStamp = p.getPersistInfo().getCreateStamp();
			sc = new SearchCondition(ScheduleQueueEntry.class,
					"thePersistInfo.createStamp", ">=",timeStamp);
			qs.appendWhere(sc,new int []{eIndex,-1});
		}
		if (logger.isTraceEnabled()) logger.trace("Status :: " + status + " \t ScheduleQueueEntry QS::" + qs);
		return PersistenceServerHelper.manager.query(qs);
	}

	// -------------------------------------------------------------------------
	
	@Override
	public WtQueue getProcessQueue (WfProcess process, String queueType) throws WTException {
		if (logger.isTraceEnabled()) logger.trace("getProcessQueue: process " + process + ", queueType " + queueType);
		String queueName = null;
		ObjectReference objRef = null;
		
		// Queue types are compared case-insensitively. An unrecognised type leaves queueName null,
		// so no lookup happens and null is returned.
		if (queueType.equalsIgnoreCase("PROPAGATION")) {
			objRef = process.getPropagationQueueReference();
			// A process without its own queue reference, or one whose reference has no key, falls
			// back to the default queue name.
			if (objRef == null || objRef.getKey() == null) {
				queueName = "WfPropagationQueue";
			} else {
				queueName = ((WtQueue) objRef.getObject()).getName();
			}
		} else if (queueType.equalsIgnoreCase("USERWORK")) {
			objRef = process.getUserWorkQueueReference();
			if (objRef == null || objRef.getKey() == null) {
				queueName = "WfUserWorkQueue";
			} else {
				queueName = ((WtQueue) objRef.getObject()).getName();
			}
		} else if (queueType.equalsIgnoreCase("SCHEDULE")) {
			queueName = "WfScheduleQueue";
		} else if (queueType.equalsIgnoreCase("NOTIFICATION")) {
			queueName = "NotificationQueue";
		}
		if (logger.isTraceEnabled()) logger.trace("getProcessQueue: queueName " + queueName);
		WtQueue wtQueue = null;
		if (queueName != null) {
			// The lookup runs as the administrator, and the caller's principal is restored in
			// finally.
			WTPrincipal u = SessionHelper.manager.getAdministrator();
			WTPrincipal currentPrincipal = SessionContext.setEffectivePrincipal(u);
			try {
				// Only the schedule queue is looked up as a ScheduleQueue; every other type is
				// looked up as a ProcessingQueue.
				if (queueType.equalsIgnoreCase("SCHEDULE")) {
					wtQueue = QueueHelper.manager.getQueue(queueName, ScheduleQueue.class);
				} else {
					wtQueue = QueueHelper.manager.getQueue(queueName, ProcessingQueue.class);
				}
			} catch (WTException wte) {
				if (logger.isDebugEnabled()) logger.debug (wte.getLocalizedMessage(), wte) ;
				throw wte;
			} finally {
				SessionContext.setEffectivePrincipal(currentPrincipal);
			}
		}
		if (logger.isTraceEnabled()) logger.trace("getProcessQueue: wtQueue " + wtQueue);
		return wtQueue;
	}

	/**
	 * Returns a map of transition to expression body for every WfExpression
	 * attached to the template of the given execution or template object.
	 */
	public HashMap getAllExpressions(WTObject wtObject) throws WTException {
		if (logger.isTraceEnabled()) {
			logger
					.trace("=> StandardWfEngineService.getAllExpressions( WTObject wtObject) - IN: ");
		}

		HashMap transExpMap = new java.util.HashMap();
		QuerySpec queryspec = new QuerySpec(WfExpression.class);

		// A null object, or one that is neither an execution object nor a template object, yields
		// an empty map.
		if (wtObject != null) {
			WfTemplateObject wfTemplateObject = null;
			System.out.println("WfExpression.TEMPLATE_REF :" + WfExpression.TEMPLATE_REF); //$NON-NLS-1$

			if (wtObject instanceof WfExecutionObject) {
				// Restore the template object from execution object.
				wfTemplateObject = (WfTemplateObject) ((WfExecutionObject) wtObject)
						.getTemplate().getObject();
			} else if (wtObject instanceof WfTemplateObject) {
				wfTemplateObject = (WfTemplateObject) wtObject;

			}

			// Expressions found on the WfTemplateObject
			if (wfTemplateObject != null) {
				// Expressions match when their template reference key equals the template's object
				// identifier.
				SearchCondition sc = new SearchCondition(WfExpression.class, WfExpression.TEMPLATE_REF
						+ ".key", "=", PersistenceHelper.getObjectIdentifier(wfTemplateObject)); //$NON-NLS-1$ //$NON-NLS-2$
				queryspec.appendWhere(sc, 0);

				QueryResult qr = PersistenceHelper.manager.find(queryspec); // WfExpression
																			// links
																			// to
																			// WfTemplateObject
				while (qr.hasMoreElements()) {
					WfExpression exp = (WfExpression) qr.nextElement();
					// The map is keyed by transition. If two expressions share a transition, the
					// one read later from the query replaces the earlier one.
					transExpMap.put(exp.getTransition(), exp.getExprBody());
				}
			}

		}
		return transExpMap;
	}

	// INNER CLASS TRANSACTION LISTENER
	// This class implements the TransactionListener interface so that we can
	// use a TransactionListener to
	// perform cache coherency by deleting the elements in the cache once
	// the transaction commits
	class NodeTemplateTransactionListener implements TransactionListener {

		private NodeTemplateLinkCache objNodeTemplateLinkCache;
		private NodeTemplateCache objNodeTemplateCache;
		private WfContainerTemplate ObjWfContainerTemplate;

		public NodeTemplateTransactionListener(WfContainerTemplate objWfContainerTemplate) {
			try {
				// If either cache cannot be obtained, the error is logged and the listener is
				// still built. notifyCommit then finds a null cache and removes nothing.
				objNodeTemplateLinkCache = getNodeTemplateLinkCache();
				objNodeTemplateCache = getNodeTemplateCache();
				// Add the container template to be deleted from the cache
				ObjWfContainerTemplate = objWfContainerTemplate;
				logger.trace("Inside NodeTemplateTransactionListener constructor"); //$NON-NLS-1$
			} catch (WTException objException) {
				if (logger.isDebugEnabled()) {
					logger.debug(objException.getLocalizedMessage(), objException);
				}
				logger.error(
						"Error accessing the cache for Node Template Links or WfNodeTemplate", objException); //$NON-NLS-1$
			}
		}

		/**
		 * NodeTemplateTransactionListener.notifyCommit
		 * <p>
		 * Removes the container template's entries from both caches once the
		 * transaction commits.
		 */
		public void notifyCommit() {
			// Deletes the cache objects on transaction commit.
			if (objNodeTemplateLinkCache != null && objNodeTemplateCache != null
					&& ObjWfContainerTemplate != null) {
				objNodeTemplateLinkCache.deleteFromNodeTemplateLinkCache(ObjWfContainerTemplate);
				objNodeTemplateCache.deleteFromNodeTemplateCache(ObjWfContainerTemplate);
				logger
						.trace("Inside NodeTemplateTransactionListener.notifyCommit() Deleted items from cache"); //$NON-NLS-1$
			}
		}

		/**
		 * The caches are only touched at commit, so a rollback leaves them as they were.
		 */
		public void notifyRollback() {
			// No Action Required
		}

		public void finalize() {
			try {
				logger.trace(":: Indside finalize of NodeTemplateTransactionListener ::"); //$NON-NLS-1$
				// The override only adds a trace log; clean-up is left to the superclass.
				super.finalize();
			} catch (Throwable objThrowable) {
				if (logger.isDebugEnabled()) {
					logger.debug(objThrowable.getLocalizedMessage(), objThrowable);
				}
			}
		}

	}

	// Ends INNER CLASS TRANSACTION LISTENER

	// INNER CLASS NODETEMPLATELINK CACHE EVENT LISTENER
	class NodeTemplateLinkCacheEventListener extends ServiceEventListenerAdapter {
		public NodeTemplateLinkCacheEventListener(String serviceId) {
			super(serviceId);
		}

		public void notifyVetoableEvent(Object eventObj) {
			Object objTarget = null;
			objTarget = ((KeyedEvent) eventObj).getEventTarget();
			// If the target is a WfContainerTemplate instance,
			// add NodeTemplateTransactionListener
			// to the current transaction
			if (objTarget instanceof WfContainerTemplate) {
				try {
					// A new listener is registered for each vetoable event on a container
					// template. The cache entries are dropped only if the transaction commits.
					Transaction.addTransactionListener(new NodeTemplateTransactionListener(
							(WfContainerTemplate) objTarget));
				} catch (WTException objException) {
					if (logger.isDebugEnabled()) {
						logger.debug(objException.getLocalizedMessage(), objException);
						logger.error("Error accessing the cache for Node Template Links", objException); //$NON-NLS-1$
					}
				}
			}
		}
	}

	// Ends INNER CLASS NODETEMPLATELINK CACHE EVENT LISTENER

	// INNER CLASS FOR THE NODETEMPLATELINK CACHE
	public static class NodeTemplateLinkCache extends CacheManager {

		private static double totalCount, hitCount, missCount, missCountInner = 0;

		public NodeTemplateLinkCache() throws java.rmi.RemoteException {
			super();
		}

		/**
		 * NodeTemplateLinkCache.clone
		 * <p>
		 * Override the clone so that nobody can obtain a copy of the cache
		 * 
		 * @exception CloneNotSupportedException
		 */
		public Object clone() throws CloneNotSupportedException {
			// Cloning is refused so that no copy of the cache can exist apart from the managed
			// instance.
			throw new CloneNotSupportedException();
		}

		/**
		 * NodeTemplateLinkCache.getNodeTemplateLinks
		 * <p>
		 * Get the collection of node template links that may be cached
		 * 
		 * @param String authenticatedUser
		 * @param WfNodeTemplate nodeTemplate
		 * @return Enumeration that represents the collection of node template links
		 */
		public Enumeration getNodeTemplateLinks(String authenticatedUser,
				WfNodeTemplate nodeTemplate) {
			Enumeration objResultSet = null;
			try {
				totalCount++;
				String strOuterKey = null;
				String strInnerKey = null;
				Hashtable objInnerHashTable = null;
				Vector objResults = null;

				// Create a combo key of WfContainerTemplate Class name and
				// objectID
				strOuterKey = nodeTemplate.getParentTemplate().getKey().getClassname()
						+ "-" + ((ObjectIdentifier) nodeTemplate.getParentTemplate().getKey()).idAsString(); //$NON-NLS-1$
				// Create a combo key of current AuthenticatedUser, WfNodeTemplate
				// Class name and objectID
				strInnerKey = authenticatedUser + "-" + nodeTemplate.getConceptualClassname() //$NON-NLS-1$
						+ "-" + nodeTemplate.getPersistInfo().getObjectIdentifier().idAsString(); //$NON-NLS-1$

				// Check if the key exists in the Cache. If the hashtable for the
				// outerkey exits,
				// then check if that hashtable has an inner hashtable corresponding
				// to the inner key
				synchronized (this) {
					// Outer key is the parent container template's class name and id. Inner key is
					// the user, the node template's conceptual class name and its id. For user
					// "u1", node class "T" with id 7, under container class "C" with id 42, the
					// keys are "C-42" and "u1-T-7". Entries are therefore kept per user.
					objInnerHashTable = (Hashtable) get(strOuterKey);
					if (objInnerHashTable != null) {
						objResults = (Vector) objInnerHashTable.get(strInnerKey);
						// A cached empty Vector yields an empty but non-null Enumeration, which
						// tells a cached "no links" apart from a miss.
						if (objResults != null) {
							objResultSet = objResults.elements();
							hitCount++;
							if (logger.isDebugEnabled()) {
								logger.trace("NodeTemplateLinkCache: Hit:" + //$NON-NLS-1$
										strOuterKey + ":" + strInnerKey); //$NON-NLS-1$
							}
						} else {
							// Inner key does not exists in cache, so return null
							if (logger.isDebugEnabled()) {
								logger.trace("NodeTemplateLinkCache: Missed Innerkey- " + //$NON-NLS-1$
										strOuterKey + ":" + strInnerKey); //$NON-NLS-1$
							}
							missCountInner++;
						}
						if (logger.isDebugEnabled()) {
							logger.trace("NodeTemplateLinkCache:Total-Count=" + totalCount + //$NON-NLS-1$
									" Hits=" //$NON-NLS-1$
									+ hitCount + " Misses=" + missCount + "MissCountInner=" + missCountInner); //$NON-NLS-1$ //$NON-NLS-2$
						}
					} else {
						// Outer key does not exists in cache, so return null
						if (logger.isDebugEnabled()) {
							logger.trace("NodeTemplateLinkCache: Missed key:" + strOuterKey); //$NON-NLS-1$
						}
						missCount++;
						// Null means "not cached" for both an outer miss and an inner miss; an
						// inner miss leaves objResultSet null. Callers must query and then call
						// update.
						return null;
					}
				}

			} catch (Exception exception) {
				if (logger.isDebugEnabled()) {
					logger.debug(exception.getLocalizedMessage(), exception);
				}
				// Any failure while building keys or reading is reported as a miss, not thrown.
				return null;
			}
			return objResultSet;
		}

		/**
		 * NodeTemplateLinkCache.updateNodeTemplateLinkCache
		 * <p>
		 * Update the collection of node template links
		 */
		public Enumeration updateNodeTemplateLinkCache(String currentAuthenticatedUser,
				WfNodeTemplate nodeTemplate, Enumeration links) {

			// Get the Collection of node template links from the Enumeration and
			// insert into a Vector collection
			Vector vResults = new Vector();

			// The caller's Enumeration is drained here before anything else happens. The caller
			// must use the returned Enumeration, because the one passed in is spent.
			while (links.hasMoreElements()) {
				// An element that is not a NodeTemplateLink throws ClassCastException to the
				// caller, because this loop sits outside the try.
				vResults.add((NodeTemplateLink) links.nextElement());
			}

			try {
				String strOuterKey = null;
				String strInnerKey = null;

				// Create a combo key of Object Type and objectID
				strOuterKey = nodeTemplate.getParentTemplate().getKey().getClassname() + "-" + //$NON-NLS-1$
						((ObjectIdentifier) nodeTemplate.getParentTemplate().getKey()).idAsString();
				// Create a combo key of current AuthenticatedUser, WfNodeTemplate
				// Class name and objectID
				strInnerKey = currentAuthenticatedUser + "-" + //$NON-NLS-1$
						nodeTemplate.getConceptualClassname() + "-" + //$NON-NLS-1$
						nodeTemplate.getPersistInfo().getObjectIdentifier().idAsString();

				// Check if the key exists in the Cache. If the hashtable for the
				// outerkey exits,
				// then check if that hashtable has an inner hashtable corresponding
				// to the inner key
				Hashtable objInnerHashTable = null;

				// The get and the put of the outer table happen under one lock. Otherwise two
				// threads could each create an inner table, and one thread's entries would be
				// lost.
				synchronized (this) {
					objInnerHashTable = (Hashtable) get(strOuterKey);

					if (objInnerHashTable != null) {
						// Since the outer key exists, so add the inner key and
						// vResults in the Inner hashtable
						objInnerHashTable.put(strInnerKey, vResults);
						if (logger.isDebugEnabled()) {
							logger.trace("NodeTemplateLinkCache: Put Innerkey- " + //$NON-NLS-1$
									strOuterKey + "::" + strInnerKey); //$NON-NLS-1$
						}
					} else {
						// Nothing is cached for the current key, so create a new
						// inner hashtable
						objInnerHashTable = new Hashtable();
						objInnerHashTable.put(strInnerKey, vResults);
						put(strOuterKey, objInnerHashTable);
						if (logger.isDebugEnabled()) {
							logger.trace("NodeTemplateLinkCache: Put key- " + //$NON-NLS-1$
									strOuterKey);
							logger.trace("NodeTemplateLinkCache: Put Innerkey-" + //$NON-NLS-1$
									strOuterKey + "::" + strInnerKey); //$NON-NLS-1$
						}
					}
					return vResults.elements();
				}
			} catch (Exception exception) {
				if (logger.isDebugEnabled()) {
					logger.debug(exception.getLocalizedMessage(), exception);
				}
			}
			// This point is reached only after an exception. The list is still returned, but
			// nothing was cached for it.
			return vResults.elements();
		}

		/**
		 * NodeTemplateLinkCache.deleteFromNodeTemplateLinkCache
		 * <p>
		 * Delete the cached collection of node template links
		 */
		public void deleteFromNodeTemplateLinkCache(WfContainerTemplate objWfContainerTemplate) {
			if (objWfContainerTemplate != null) {
				synchronized (this) {
					String strContainerTemplateKey = objWfContainerTemplate
							.getConceptualClassname()
							+ "-" //$NON-NLS-1$
							+ objWfContainerTemplate.getPersistInfo().getObjectIdentifier()
									.idAsString();
					if (logger.isDebugEnabled()) {
						logger.trace("NodeTemplateLinkCache: Removing key:" + //$NON-NLS-1$
								strContainerTemplateKey);
					}
					// Removing the outer key drops the cached lists of every user and node under
					// this container at once.
					remove(strContainerTemplateKey);
				}
			}
		}

	}

	// Ends INNER CLASS FOR THE NODETEMPLATELINK CACHE

	// INNER CLASS FOR NODETEMPLATE CACHE
	public static class NodeTemplateCache extends CacheManager {

		private static double totalCount, hitCount, missCount, missCountInner = 0;

		public NodeTemplateCache() throws java.rmi.RemoteException {
			super();
		}

		/**
		 * NodeTemplateCache.clone
		 * <p>
		 * Override the clone so that nobody can obtain a copy of the cache
		 * 
		 * @exception CloneNotSupportedException
		 */
		public Object clone() throws CloneNotSupportedException {
			throw (new CloneNotSupportedException());
		}

		/**
		 * NodeTemplateCache.getNodeTemplates
		 * <p>
		 * Get the collection of nodeTemplates that may be cached
		 */
		public Enumeration getNodeTemplates(String currentAuthenticatedUser,
				WfNodeTemplate nodeTemplate) {
			Enumeration objResultSet = null;
			try {
				totalCount++;
				String strOuterKey = null;
				String strInnerKey = null;
				Hashtable objInnerHashTable = null;
				Vector objResults = null;

				// Create a combo key of WfContainerTemplate Class name and
				// objectID
				strOuterKey = nodeTemplate.getParentTemplate().getKey().getClassname() + "-" + //$NON-NLS-1$
						((ObjectIdentifier) nodeTemplate.getParentTemplate().getKey()).idAsString();

				// Create a combo key of current AuthenticatedUser, WfNodeTemplate
				// Class name and objectID
				strInnerKey = currentAuthenticatedUser + "-" + //$NON-NLS-1$
						nodeTemplate.getConceptualClassname() + "-" + //$NON-NLS-1$
						nodeTemplate.getPersistInfo().getObjectIdentifier().idAsString();

				// Check if the key exists in the Cache. If the hashtable for the
				// outerkey exits,
				// then check if that hashtable has an inner hashtable corresponding
				// to the inner key

				synchronized (this) {
					// Same two-level layout and miss rules as
					// NodeTemplateLinkCache.getNodeTemplateLinks.
					objInnerHashTable = (Hashtable) get(strOuterKey);

					if (objInnerHashTable != null) {
						objResults = (Vector) objInnerHashTable.get(strInnerKey);
						if (objResults != null) {
							objResultSet = objResults.elements();
							hitCount++;
							if (logger.isDebugEnabled()) {
								logger.trace("NodeTemplateCache: Hit:" + //$NON-NLS-1$
										strOuterKey + ":" + strInnerKey); //$NON-NLS-1$
							}
						} else {
							if (logger.isDebugEnabled()) {
								logger.trace("NodeTemplateCache: Missed Innerkey- " + //$NON-NLS-1$
										strOuterKey + ":" + strInnerKey); //$NON-NLS-1$
							}
							missCountInner++;
						}
						if (logger.isDebugEnabled()) {
							logger.trace("CACHE:NodeTemplateCache Total-Count=" + totalCount + //$NON-NLS-1$
									" Hits=" //$NON-NLS-1$
									+ hitCount + " Misses=" + missCount + "MissCountInner=" + missCountInner); //$NON-NLS-1$ //$NON-NLS-2$
						}
					} else {
						if (logger.isDebugEnabled()) {
							logger.trace("NodeTemplateCache: Missed key:" + strOuterKey); //$NON-NLS-1$
						}
						missCount++;
						return null;
					}
				}

			} catch (Exception e) {
				if (logger.isDebugEnabled()) {
					logger.debug(e.getLocalizedMessage(), e);
				}
				return null;
			}
			return objResultSet;
		}

		/**
		 * NodeTemplateCache.updateNodeTemplateCache
		 * <p>
		 * Update the cached collection of nodeTemplates by adding key to outerhash
		 * table and innerhashtable with key + vResults
		 */
		public Enumeration updateNodeTemplateCache(String currentAuthenticatedUser,
				WfNodeTemplate nodeTemplate, Enumeration objNodeTemplates) {

			// Get the Collection of Templates from the Enumeration and insert
			// into a Vector collection
			Vector vResults = new Vector();
			while (objNodeTemplates.hasMoreElements()) {
				// An element that is not a WfNodeTemplate throws ClassCastException to the caller
				// before any caching is attempted.
				vResults.add((WfNodeTemplate) objNodeTemplates.nextElement());
			}
			try {
				String strOuterKey = null;
				String strInnerKey = null;

				// Create a key of Object Type and objectID for inserting into
				// Outer Hashtable
				strOuterKey = nodeTemplate.getParentTemplate().getKey().getClassname() + "-" + //$NON-NLS-1$
						((ObjectIdentifier) nodeTemplate.getParentTemplate().getKey()).idAsString();

				// Create a combo key of current AuthenticatedUser, WfNodeTemplate
				// Class name and objectID for inserting into Inner Hashtable
				strInnerKey = currentAuthenticatedUser + "-" + //$NON-NLS-1$
						nodeTemplate.getConceptualClassname() + "-" + //$NON-NLS-1$
						nodeTemplate.getPersistInfo().getObjectIdentifier().idAsString();

				// Check if the key exists in the Cache. If the hashtable for the
				// outerkey exits,
				// then check if that hashtable has an inner hashtable corresponding
				// to the inner key
				Hashtable objInnerHashTable = null;

				synchronized (this) {
					objInnerHashTable = (Hashtable) get(strOuterKey);

					if (objInnerHashTable != null) {
						// Since the outer key exists, so add the inner key and
						// vResults in the Inner hashtable
						objInnerHashTable.put(strInnerKey, vResults);
						if (logger.isDebugEnabled()) {
							logger.trace("NodeTemplateCache: Put Innerkey- " + strOuterKey + ":" + //$NON-NLS-1$ //$NON-NLS-2$
									strInnerKey);
						}
					} else {
						// Nothing is cached for the current key, so create a new
						// inner hashtable
						objInnerHashTable = new Hashtable();
						objInnerHashTable.put(strInnerKey, vResults);
						put(strOuterKey, objInnerHashTable);
						if (logger.isDebugEnabled()) {
							logger.trace("NodeTemplateCache: Put key- " + strOuterKey); //$NON-NLS-1$
							logger.trace("NodeTemplateCache: Put Innerkey-" + strOuterKey + ":" + //$NON-NLS-1$ //$NON-NLS-2$
									strInnerKey);
						}
					}
					return vResults.elements();
				}
			} catch (Exception e) {
				if (logger.isDebugEnabled()) {
					logger.debug(e.getLocalizedMessage(), e);
				}
			}
			// This point is reached only when building keys or storing failed. The drained list is
			// returned uncached.
			return vResults.elements();
		}

		/**
		 * NodeTemplateCache.deleteFromNodeTemplateCache
		 * <p>
		 * Delete the cached collection of nodeTemplates
		 */
		public void deleteFromNodeTemplateCache(WfContainerTemplate objWfContainerTemplate) {

			if (objWfContainerTemplate != null) {
				synchronized (this) {
					String strContainerTemplateKey = objWfContainerTemplate
							.getConceptualClassname()
							+ "-" //$NON-NLS-1$
							+ objWfContainerTemplate.getPersistInfo().getObjectIdentifier()
									.idAsString();
					if (logger.isDebugEnabled()) {
						logger.trace("NodeTemplateCache: Removing key:" + strContainerTemplateKey); //$NON-NLS-1$
					}
					// One removal clears every user's entries for this container.
					remove(strContainerTemplateKey);
				}
			}
		}

	}

	// Ends INNER CLASS FOR NODETEMPLATE CACHE

	// WfActivity associated with the WfContainer process, OID and WfNodeTemplate
	private WfActivity getActivity(ObjectIdentifier processOid, WfNodeTemplate nodeTemplate)
			throws WTException {
		Class execClass = ((WfTemplateObject) nodeTemplate).getExecObjClass();
		QuerySpec qs = new QuerySpec(execClass);
		qs
				.appendWhere(new SearchCondition(execClass, "parentProcessRef.key", //$NON-NLS-1$
						"=", //$NON-NLS-1$
						processOid), new int[] { 0 });

		qs.appendAnd();
		qs.appendWhere(new SearchCondition(execClass, "template.key", "=", //$NON-NLS-1$ //$NON-NLS-2$
				getOid(nodeTemplate)), new int[] { 0 });

		// Order by trip count
		ClassAttribute ca = new ClassAttribute(WfActivity.class, "tripCount"); //$NON-NLS-1$
		// The first row after ordering by trip count serves as the default activity. Its context
		// and trip count seed any clone.
		OrderBy orderBy = new OrderBy(ca, true);
		qs.appendOrderBy(orderBy, new int[] { 0 });

		Enumeration finder = PersistenceHelper.manager.find(qs);
		if (!finder.hasMoreElements())
			return null;

		WfActivity defaultActivity = (WfActivity) finder.nextElement();
		// Only activities configured to create an instance are cloned. Otherwise the first row is
		// reused as is.
		if (!defaultActivity.getEventConfiguration().isCreateInstance())
			return defaultActivity;
		// Asynchronous create-instance activities return null here, even when a matching activity
		// exists.
		if (defaultActivity.getEventConfiguration().isAsynchronousExecution()) {
			return null;
		}

		WfContainer container = (WfContainer) PersistenceServerHelper.manager.restore(processOid);
		// The new activity is saved once to give it an identity. Context and trip count are copied
		// onto it afterwards, and it is saved a second time so those values are stored too.
		WfActivity clone = (WfActivity) saveWfNode(nodeTemplate.createWfNode(container), container
				.getDomainRef());
		try {
			clone.setContext(defaultActivity.getContext());
			clone.setTripCount(defaultActivity.getTripCount());
		} catch (WTPropertyVetoException wtpve) {
			if (logger.isDebugEnabled()) {
				logger.debug(wtpve.getLocalizedMessage(), wtpve);
			}
			throw new WTException(wtpve);
		}

		return (WfActivity) PersistenceHelper.manager.save(clone);
	}

	// End getting WfActivity

	// Get ExecutionObject associated with the process and WfNodeTemplate
	private WfExecutionObject getExecObject(ObjectIdentifier processOid, WfNodeTemplate nodeTemplate)
			throws WTException {
		WfExecutionObject wfExecObj = null;

		// Use the template object attribute Class PropertyField to determine
		// the type of WfExecutionObject to search. e.g. WfAssignedActivity,
		// WfVotingActivity, etc.
		Class execClass = ((WfTemplateObject) nodeTemplate).getExecObjClass();

		QuerySpec qs = new QuerySpec(execClass);
		qs
				.appendWhere(new SearchCondition(execClass, "parentProcessRef.key", //$NON-NLS-1$
						"=", processOid), new int[] { 0 }); //$NON-NLS-1$

		qs.appendAnd();
		qs.appendWhere(new SearchCondition(execClass, "template.key", "=", //$NON-NLS-1$ //$NON-NLS-2$
				getOid(nodeTemplate)), new int[] { 0 });

		Enumeration finder = PersistenceHelper.manager.find(qs);

		if (finder.hasMoreElements()) {
			// Requester activities can match more than one row, so the whole result set goes to
			// getReqActLatestIterationProc instead of taking the first row.
			if (execClass.getName().equals("wt.workflow.engine.WfRequesterActivity")) { //$NON-NLS-1$
				wfExecObj = getReqActLatestIterationProc(finder);
			} else {
				// The query has no ordering, so if several rows match, which one is returned is
				// not fixed.
				wfExecObj = (WfExecutionObject) finder.nextElement();
			}
		}

		return wfExecObj;
	}

	// Ends getExecObject
	// This method is used for obtaining a WfConnector associated with the
	// incoming transition
	private WfNode getConnector(ObjectIdentifier processOid, WfNodeTemplate nodeTemplate)
			throws WTException {

		QuerySpec qs = new QuerySpec(WfConnector.class);
		qs
				.appendWhere(new SearchCondition(WfConnector.class, "parentProcessRef.key", //$NON-NLS-1$
						"=", processOid), new int[] { 0 }); //$NON-NLS-1$

		qs.appendAnd();
		qs.appendWhere(new SearchCondition(WfConnector.class, "template.key", "=", //$NON-NLS-1$ //$NON-NLS-2$
				getOid(nodeTemplate)), new int[] { 0 });

		Enumeration finder = PersistenceHelper.manager.find(qs);

		// Since incoming transitions always represent the uniqueness
		// of a WfConnector by the process and WfNodeTemplate, so
		// get the next element that will always represent the
		// WfConnector.

		if (!finder.hasMoreElements())
			return null;

		// Only the first matching connector is returned. Null means the process has no connector
		// for this template.
		return (WfNode) finder.nextElement();
	}

	// End getConnector

	/*
	 * Load the classes named in PBO_CLASSES into pboClasses, keyed by class name.
	 */
	private void setPboClasses() throws WTException, java.lang.ClassNotFoundException {

		// With no PBO_CLASSES value, pboClasses stays null, and only LifeCycleManaged objects
		// count as primary business objects.
		if (PBO_CLASSES == null) {
			return;
		}
		pboClasses = new HashMap();

		// The string will contain comma-delimited class names
		StringTokenizer cns = new StringTokenizer(PBO_CLASSES, ","); //$NON-NLS-1$
		while (cns.hasMoreTokens()) {
			String className = cns.nextToken();
			// Each token is used exactly as written, so names must not carry spaces around the
			// commas. A name that fails to load throws out of this method, and classes loaded
			// before it stay in the map.
			Class cn = Class.forName(className);
			pboClasses.put(className, cn);
		}
	}

	private boolean isPrimaryBusinessObject(Persistable proxy) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.trace("=> isPrimaryBusinessObject: " + getOid(proxy)); //$NON-NLS-1$
		}

		// Is LifeCycleManaged
		boolean retVal = true;
		if (!(proxy instanceof LifeCycleManaged)) {
			// Otherwise its class must be listed in pboClasses
			if (pboClasses == null || pboClasses.get(proxy.getClass().getName()) == null) {
				retVal = false;
			}
		}

		if (logger.isDebugEnabled()) {
			logger.trace("   isPrimaryBusinessObject - OUT: " + retVal); //$NON-NLS-1$
		}
		return retVal;
	}

	// End isPrimaryBusinessObject

	/*
	 * Return a collection of Primary Business Objects, determined via
	 * isPrimaryBusinessObject
	 */
	private WTCollection getPrimaryBusinessObjects(WTCollection objs) throws WTException {
		if (logger.isDebugEnabled()) {
			logger.trace("=> getPrimaryBusinessObjects size: " + objs.size()); //$NON-NLS-1$
		}
		// The result is a set, so duplicates collapse. An empty input gives an empty set.
		WTCollection retVal = new WTHashSet();
		Iterator it = objs.persistableIterator();
		while (it.hasNext()) {
			Persistable obj = (Persistable) it.next();
			if (isPrimaryBusinessObject(obj)) {
				retVal.add(obj);
			}
		}
		if (logger.isDebugEnabled()) {
			logger.trace("   isPrimaryBusinessObject - OUT collection size: " + retVal.size()); //$NON-NLS-1$
		}
		return retVal;
	}

	// End getPrimaryBusinessObjects

	public QueryResult getContainerNodes(WfContainer wfContainer) throws WTException {
		// Querying on WfNode returns nodes of every subclass whose parent process is this
		// container.
		QuerySpec qs = new QuerySpec(WfNode.class);
		SearchCondition sc = new SearchCondition(WfNode.class, "parentProcessRef.key", //$NON-NLS-1$
				"=", getOid(wfContainer)); //$NON-NLS-1$
		qs.appendWhere(sc, 0);

		return PersistenceHelper.manager.find(qs);
	}

	@Override
	public void registerEvents(ManagerService service) {
		WfEventAuditType[] eats = WfEventAuditType.getWfEventAuditTypeSet();
		for (int i = 0; i < eats.length; ++i) {
			// Standard audit types are registered before custom types.
			service.addEventBranch(WfEngineServiceEvent.generateEventKey(eats[i]),
					WfEngineServiceEvent.class.getName(), eats[i].toString());
		}
		Enumeration enumTypes = WfCustomEvent.getCustomTypes();
		while (enumTypes.hasMoreElements()) {
			String eat = (String) enumTypes.nextElement();
			try {
				service.addEventBranch(WfCustomEvent.generateEventKey(eat),
						WfCustomEvent.class.getName(), eat);
			} catch (WTException e) {
				if (logger.isTraceEnabled()) {
					logger.trace(e.getLocalizedMessage(), e);
				}
				// A failure on any custom type stops the remaining registrations and surfaces as a
				// runtime exception.
				throw new WTRuntimeException(e);
			}
		}
	}

	/**
	 * Returns the shared workflowUserWorkQueue unless the process uses a
	 * dedicated queue or USER_WORK_POOL_SIZE is not 1; in that case the
	 * process's own user work queue is returned, created if missing.
	 */
	private ProcessingQueue getUserWorkQueue(Object obj) throws WTException {
		// When the node has no dedicated queue and the pool size is 1, the shared queue is
		// returned without restoring the process. Any other setting needs the process to choose
		// the queue.
		if (NO_DEDICATED_USER_WORK && USER_WORK_POOL_SIZE == 1) {
			return workflowUserWorkQueue;
		}
		WfProcess wfProcess = getProcess(obj);
		if (logger.isTraceEnabled()) {
			logger.trace("=> Engine.getUserWorkQueue: " + wfProcess.getName()); //$NON-NLS-1$
		}

		// A process gets its own queue if it asks for a dedicated one, or if USER_WORK_POOL_SIZE
		// is anything other than 1. A process with no dedicated queue under a pool size of 1 falls
		// through to the shared queue.
		if (wfProcess.getEventConfiguration().isDedicatedQueue() || (USER_WORK_POOL_SIZE != 1)) {

			// Set up a user work queue for this process if necessary...
			ObjectReference userQueueRef = wfProcess.getUserWorkQueueReference();
			ProcessingQueue userQueue = null;
			// A missing reference, or one with no key, means no queue was ever assigned, so one is
			// created.
			if (userQueueRef != null && userQueueRef.getKey() != null) {
				try {
					userQueue = (ProcessingQueue) userQueueRef.getObject();
				} catch (WTRuntimeException wte) {
					if (logger.isDebugEnabled()) {
						logger.debug(wte.getLocalizedMessage(), wte);
					}
					Throwable nestedThrowable = wte.getNestedThrowable();
					// If the referenced queue has been deleted, a new one is created in its place.
					// Any other failure to restore the queue is rethrown unchanged.
					if (nestedThrowable instanceof ObjectNoLongerExistsException) {
						userQueue = WfEngineServerHelper.service.createUserWorkQueue(wfProcess);
					} else {
						throw wte;
					}
				}
			} else {
				userQueue = WfEngineServerHelper.service.createUserWorkQueue(wfProcess);
			}
			if (logger.isTraceEnabled()) {
				logger.trace("   getUserWorkQueue - OUT: " + userQueue); //$NON-NLS-1$
			}
			return userQueue;
		}

		return workflowUserWorkQueue;
	}


    /** get a processing queue for an execution object (either a process or an activity).
     */

    private ProcessingQueue getPropagationQueue(Object executionObject) throws WTException{

        // With dedicated propagation off and a pool size of 1, every execution object shares the
        // single service queue, so the process is never looked up.
        if (NO_DEDICATED_PROPAGATION && PROPAGATION_POOL_SIZE ==1 ) {
            return workflowPropagationQueue;
        }

        WfProcess process = getProcess (executionObject);
        if (logger.isTraceEnabled()) logger.trace("=> Engine.getPropagationQueue: " + process.getName());

        ProcessingQueue queue = null;

        // A process that does not ask for a dedicated queue still shares the service queue while
        // the pool size is 1; with a larger pool it falls through to its own queue reference.
        if ( !process.getEventConfiguration().isDedicatedQueue() && PROPAGATION_POOL_SIZE ==1 ){
            return workflowPropagationQueue;
        }


        ObjectReference ref = process.getPropagationQueueReference();
        if (logger.isTraceEnabled()) logger.trace("   queue ref = " + ref);

        // A missing reference, or one without a key, means no queue exists yet for this process,
        // so one is created on demand.
        if (ref==null || ref.getKey() == null ) {
            queue = WfEngineServerHelper.service.createPropagationQueue(process);
        }
        else {
            try {
                queue = (ProcessingQueue) ref.getObject();
            }
            catch (WTRuntimeException wtre ) {
                if (logger.isDebugEnabled()) logger.debug(wtre.getLocalizedMessage(),wtre);
                Throwable throwable = wtre.getNestedThrowable();
                // A referenced queue that has since been deleted is recreated instead of failing;
                // any other runtime failure is rethrown unchanged.
                if (throwable instanceof ObjectNoLongerExistsException ) {
                    queue = WfEngineServerHelper.service.createPropagationQueue(process);
                }
                else {
                    throw wtre;
                }
            }
        }

        if (logger.isTraceEnabled()) logger.trace("   getPropagationQueue - OUT: " + queue);
        return queue;
    }

    /**
     * Groups execution objects by the queue that will process them, mapping each queue to a
     * WTCollection of its objects. In the shared-queue case the input collection itself becomes
     * the only value.
     */
    private WTKeyedHashMap getPropagationQueue(WTCollection executionObjects) throws WTException{

        WTKeyedHashMap queueToProcessMap = new WTKeyedHashMap();

        if (NO_DEDICATED_PROPAGATION && PROPAGATION_POOL_SIZE ==1 ) {
            queueToProcessMap.put(workflowPropagationQueue, executionObjects);
        }
        else {

            for (Iterator iterator = executionObjects.persistableIterator();iterator.hasNext();) {
                Object object = iterator.next();
                if (logger.isTraceEnabled()) logger.trace("=> Engine.getPropagationQueue(collection): " + object);
                ProcessingQueue key = null;
                key = getPropagationQueue(object);
                // Objects of the same process resolve to the same queue key and so end up in one
                // list.
                if (queueToProcessMap.containsKey(key))
                   ((WTCollection)queueToProcessMap.get(key)).add(object);
                else {
                    WTArrayList valuesCollection = new WTArrayList();
                    valuesCollection.addElement(object);
                    queueToProcessMap.put(key, valuesCollection);
                }
            }
        }
        if (logger.isTraceEnabled()) logger.trace("   getPropagationQueue(collection) - OUT: queueToProcessMap.size: " + queueToProcessMap.size());
        return queueToProcessMap;
    }

    /**
     * Any node that is not an execution object is treated as a connector.
     */
    private static String nodeToString(WfNode node) {
        if (node == null)
            return "node is null";
        StringBuffer buffer = new StringBuffer(node.getClass().getName());
        if (node instanceof WfExecutionObject) {
            buffer.append(", name = " + ((WfExecutionObject)node).getName());
        }
        else {
            buffer.append(", function = " + ((WfConnector)node).getConnectorFunction() + ", type = "
                + ((WfConnector)node).getConnectorType());
        }
        return buffer.toString();
    }

    private static String linkToString(WfLink link) {
        if (link == null)
            return "link is null";
        return ((Object)link).getClass().getName() + ", MAP: " + link.getEventActionMap();
    }

    /** Fails if a container to be deleted still has an existing requester.
     */
    private void checkProcessDeletion(WTCollection containers) throws WTException {
        WfRequester requester = null;
        for (Iterator iterator = containers.persistableIterator();iterator.hasNext();) {
            WfContainer container = (WfContainer)iterator.next();
            ObjectReference requesterRef = container.getRequesterRef();
            // A container without a requester reference never blocks deletion.
            if (requesterRef == null)
                continue;
            try {
                if (requesterRef != null)
                    requester = (WfRequester)requesterRef.getObject();
                // The first container whose requester still exists and is not deleted aborts the
                // whole check with an exception.
                if (requester != null && !PersistenceHelper.isDeleted((Persistable)requester)) {
                    Object[] params = { container.getName() };
                    throw new WfException("wt.workflow.engine.engineResource", "11", params);
                }
            }
            catch (WTRuntimeException wtre) {
                if (logger.isDebugEnabled()) logger.debug(wtre.getLocalizedMessage(),wtre);
                // A requester that no longer exists does not block deletion; other runtime
                // failures are rethrown.
                if (wtre.getNestedThrowable() instanceof ObjectNoLongerExistsException)
                    continue;
                throw wtre;
            }
        }
    }

    /** Deletes the templates, connectors, nodes, queues, work items and voting audits belonging to the containers,
     * and recursively the performers of contained requesters.
     */
    private void deleteContainedObjects(WTCollection containers) throws WTException {
        if (logger.isTraceEnabled()) logger.trace("=> Engine.deleteContainedObjects - IN");
        Iterator iterator = containers.persistableIterator();
        Transaction trx = new Transaction();
        // Access checks are off for the whole cascade, including the recursive pass over
        // performers, and the previous setting is restored in the finally block.
        boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            // All deletions for the batch, recursion included, share this one transaction.
            trx.start();
            while (iterator.hasNext()) {
                WfContainer container = (WfContainer)iterator.next();
                WTCollection performers = new WTArrayList();
                WfTemplateObject template;
                try {
                    template = (WfTemplateObject)container.getTemplate().getObject();
                }
                catch (Exception e) {
                    logger.error("deleteContainedObjects: Unable to get template for container (OK to ignore)");
                    e.printStackTrace();
                    continue;
                }
                // Only a top-level block template is deleted here; templates with a parent are
                // left alone.
                if (template instanceof WfBlockTemplate && template.getParentTemplate() == null)
                    PersistenceHelper.manager.delete(template);

                if (logger.isTraceEnabled()) logger.trace("   deleting contained connectors...");
                Enumeration connectors = getProcessConnectors(container);
                while (connectors.hasMoreElements()) {
                    WfConnector connector = (WfConnector)connectors.nextElement();
                    PersistenceHelper.manager.delete(connector);
                }

                if (logger.isTraceEnabled()) logger.trace("   deleting associated steps...");
                QueryResult nodes = getContainerNodes(container);
                while (nodes.hasMoreElements()) {
                    WfNode node = (WfNode)nodes.nextElement();
                    if (node instanceof WfSynchRobot) {
                        WfSynchRobot robot = (WfSynchRobot)node;
                        // Event listeners and object-event subscriptions exist only for running
                        // synch robots and are removed before the node is deleted.
                        if (robot.getState().equals(WfState.OPEN_RUNNING)) {
                            if (robot.getSynchType().equals(WfSynchType.EVENT))
                                removeEventListener(robot);
                            else if (robot.getSynchType().equals(WfSynchType.OBJECT_EVENT))
                                robot.deleteSubscriptions();
                        }
                    }
                    if (node instanceof WfAssignedActivity) {
                        WfAssignedActivity activity = (WfAssignedActivity)node;
                        Enumeration links = PersistenceHelper.manager.navigate(activity, "overdueWorkItem",
                            OverdueWorkItemLink.class, false);
                        while (links.hasMoreElements()) {
                            OverdueWorkItemLink link = (OverdueWorkItemLink)links.nextElement();
                            WorkItem overdueWorkItem = link.getOverdueWorkItem();
                            PersistenceHelper.manager.delete(link);
                            PersistenceHelper.manager.delete(overdueWorkItem);
                        }
                    }
                    // The performer is captured before the requester node is deleted, then
                    // restored from the database and kept for a recursive pass.
                    if (node instanceof WfRequester) {
                        WfContainer performer = ((WfRequester)node).getPerformer();
                        if (node instanceof WfActivity)
                            ((WfActivity)node).deleteActivity();
                        else
                            PersistenceHelper.manager.delete((Persistable)node);
                        if (performer != null && !PersistenceHelper.isDeleted(performer))
                            performers.add((WfContainer)PersistenceServerHelper.manager.restore(performer));
                    }
                    // Activities are always removed through deleteActivity rather than a plain
                    // delete, whether or not they are requesters.
                    if (!(node instanceof WfRequester)) {
                        if (node instanceof WfActivity) {
                            ((WfActivity)node).deleteActivity();
                            continue;
                        }
                        PersistenceHelper.manager.delete((Persistable)node);
                    }
                }

                if (container instanceof WfProcess) {
                    WfProcess process = (WfProcess)container;
                    if (logger.isTraceEnabled()) logger.trace("   deleting associated queues...");
                    deleteDedicatedQueues(process);

                    if (logger.isTraceEnabled()) logger.trace("   deleting associated work items...");
                    Enumeration links = PersistenceHelper.manager.navigate(process, "overdueWorkItem",
                        OverdueWorkItemLink.class, false);
                    while (links.hasMoreElements()) {
                        OverdueWorkItemLink link = (OverdueWorkItemLink)links.nextElement();
                        WorkItem overdueWorkItem = link.getOverdueWorkItem();
                        PersistenceHelper.manager.delete(link);
                        PersistenceHelper.manager.delete(overdueWorkItem);
                    }

                    if (logger.isTraceEnabled()) logger.trace("Deleting associated WfVotingEventAudit records...");
                    Enumeration votingEvents = getVotingEventsForProcess(process).getEnumeration();
                    WTSet audits = new WTHashSet();
                    while (votingEvents.hasMoreElements())
                        audits.add((WfVotingEventAudit)votingEvents.nextElement());
                    // All voting audits of the process are deleted as one set.
                    PersistenceHelper.manager.delete(audits);
                    if (logger.isTraceEnabled()) logger.trace("Finished deleting associated WfVotingEventAudit records...");
                }

                // Performers are cleared recursively inside the same transaction, then deleted
                // themselves unless the recursion already removed them.
                if (performers != null && performers.size() > 0) {
                    deleteContainedObjects(performers);
                    for (Iterator performerIterator = performers.persistableIterator();performerIterator.hasNext();) {
                        WfContainer performer = (WfContainer)performerIterator.next();
                        if (performer != null && !PersistenceHelper.isDeleted(performer))
                            PersistenceHelper.manager.delete(performer);
                    }
                }
            }
            trx.commit();
            // Clearing trx marks the commit as done, so the finally block rolls back only when an
            // exception escaped before commit.
            trx = null;
        }
        finally {
            if (trx != null)
                trx.rollback();
            SessionServerHelper.manager.setAccessEnforced(enforced);
        }
        if (logger.isTraceEnabled()) logger.trace("   deleteContainedObjects - OUT");
    }

    /**
     * Creates a successor node from the template link's destination and returns the link from the
     * given node to it. The successor is placed in the node's own parent process when the template
     * link stays in one container, otherwise in the container resolved for the destination.
     */
    private WfLink getSuccessor(WfNode node, NodeTemplateLink templateLink) throws WTException {
        if (logger.isTraceEnabled()) logger.trace("=> Engine.getSuccessor: template_link = " + templateLink.getLinkType());
        WfContainer container;
        if (sameContainer(templateLink))
            container = (WfContainer)node.getParentProcessRef().getObject();
        else
            container = getContainer(node, templateLink.getDestination());
        WfNode succNode = getSuccNode(container, templateLink.getDestination());
        WfLink link = templateLink.createWfLink(container, node, succNode);
        if (logger.isTraceEnabled()) logger.trace("   getSuccessor - OUT: successor node = " + nodeToString(succNode));
        return link;
    }

    private WfNode getSuccNode(WfContainer container, WfNodeTemplate template) throws WTException {
        if (logger.isTraceEnabled()) logger.trace("=> Engine.getSuccNode: container = " + container.getName() + ", template's class = "
            + ((Object)template).getClass().getName());
        // A destination that is a template object becomes a requester activity pointing at it; any
        // other destination is taken as a connector template and becomes an OR connector of
        // default type.
        if (template instanceof WfTemplateObject) {
            WfRequesterActivity activity = WfRequesterActivity.newWfRequesterActivity(container);
            activity.setTemplate(WfTemplateObjectReference.newWfTemplateObjectReference((WfTemplateObject)template));
            return activity;
        }
        WfConnector connector = WfConnector.newWfConnector(container, WfConnectorFunction.OR, WfConnectorType.DEFAULT);
        connector.setTemplate(WfNodeTemplateReference.newWfNodeTemplateReference((WfConnectorTemplate)template));
        return connector;
    }


      /**
       * Runs on a worker thread, so it first sets the session principal to the user captured when
       * the task was built, then propagates the event to the node by its oid.
       */
      class PropagateEvent implements Runnable {

        private int  thread;

        private Object                  event;

        private ObjectReference         nodeRef;

        private WTPrincipal             currentUser;

        public PropagateEvent(WTPrincipal current, ObjectReference oref, Object obj) {
            super();
            // Each task takes the next number from a counter shared by all tasks.
            thread=++threadNumber;
            currentUser = current;
            nodeRef = oref;
            event = obj;
        }

        public void run() {
            if (logger.isTraceEnabled()) logger.trace("=> PropagateEvent.run");
            try {
                SessionHelper.manager.setPrincipal(currentUser.getName());
                propagateEvent((ObjectIdentifier) nodeRef.getKey(), (Serializable)event);
            }
            catch (WTException wte) {
                if (logger.isDebugEnabled()) logger.debug(wte.getLocalizedMessage(),wte);
                // run cannot throw checked exceptions, so failures are wrapped in
                // WTRuntimeException.
                throw new WTRuntimeException(wte);
            }
        }
      }

    /**
     * Saves as administrator so the save does not depend on the current user's access; the
     * previous effective principal is restored even when the save fails.
     */
    private WfNode saveWfNode(WfNode node, AdminDomainRef domainRef) throws WTException {
        WTPrincipal sav = SessionContext.setEffectivePrincipal(SessionHelper.manager.getAdministrator());
        try {
            // Only domain-administered nodes take the domain reference; other nodes are saved
            // without one.
            if (node instanceof DomainAdministered)
                ((DomainAdministered) node).setDomainRef(domainRef);
            return (WfNode) PersistenceHelper.manager.save((Persistable) node);
        }
        finally {
            SessionContext.setEffectivePrincipal(sav);
        }
    }


    /**
     * An ad hoc activity without a performer passes unchecked. Otherwise the refreshed performer
     * must be in a closed state and the router must be manual or manual exclusive, or
     * CannotStartException is thrown.
     */
    private void checkStartAdHocProcess(WfAdHocActivity adhoc) throws WTException {
        WfContainer container = adhoc.getPerformer();
        if (container == null)
            return;
        container = (WfContainer)PersistenceHelper.manager.refresh(container);
        if (!WfState.CLOSED.includes(container.getState())
            || (!adhoc.getRouterType().equals(WfRouterType.MANUAL) && !adhoc.getRouterType().equals(WfRouterType.MANUAL_EXCLUSIVE)))
            throw new CannotStartException("wt.workflow.engine.engineResource",
                "22", new Object[] { adhoc.getName() });
    }
      class ChangeState implements Runnable {

        private WTCollection    executionObjects;
        private WfTransition    transition;
        private boolean            propagate;

        /**
         * A single object is wrapped in a list so both constructors share the per-queue batching
         * in run.
         */
        public ChangeState(WfExecutionObject obj, WfTransition tran, boolean propag) {
            super();
            WTArrayList coll = new WTArrayList();
            coll.add(obj);
            executionObjects=coll;
            transition = tran;
            propagate  = propag;
        }
        public ChangeState(WTCollection collection, WfTransition tran, boolean propag) {
            super();
            executionObjects=collection;
            transition = tran;
            propagate  = propag;
        }

        public void run() {
            try {
                if (logger.isTraceEnabled()) logger.trace("=> Engine.ChangeState.run: collection.size: " + executionObjects.size()+ ", transition = "+transition);
                SessionHelper.manager.setAdministrator();

                WTKeyedMap keyedMap = getPropagationQueue(executionObjects);
                Iterator keyIterator = keyedMap.entrySet().iterator();
                while (keyIterator.hasNext()) {
                   WTKeyedMap.WTEntry pair = (WTKeyedMap.WTEntry) keyIterator.next();
                   ProcessingQueue key = (ProcessingQueue) pair.getKeyAsPersistable();
                   WTCollection valuesCollection= (WTCollection) pair.getValue();
                   // Each object adds three consecutive arguments, oid, transition and propagate
                   // flag, matching argumentTypes. For example two objects on one queue give a
                   // list of 6 entries, queued as one multi-entry changeState call run as
                   // administrator.
                   Class[] argumentTypes= { ObjectIdentifier.class, WfTransition.class, Boolean.class } ;
                   ArrayList arguments = new ArrayList();
                   for (Iterator iterator = valuesCollection.persistableIterator();iterator.hasNext();) {
                        Object currentObj = iterator.next();
                        ObjectIdentifier oid=getOid((Persistable)currentObj);
                        arguments.add(oid);
                        arguments.add(transition);
                        arguments.add(Boolean.valueOf(propagate));
                   }
                   key.addMultiEntry(SessionHelper.manager.getAdministrator(),
                                "changeState",
                                CLASSNAME,
                                argumentTypes,
                                arguments);
                }

                if (logger.isTraceEnabled()) logger.trace("   Engine.ChangeState.run - OUT");
            }
            catch (WTException wte) {
                if (logger.isDebugEnabled()) logger.debug(wte.getLocalizedMessage(),wte);
                throw new WTRuntimeException(wte);
            }
        }

    }

      /**
       * Queues one restoreState call for the activity, by oid and as administrator, on the
       * activity's propagation queue.
       */
      class RestoreState implements Runnable {

        private WfActivity              activity;
        private WfTransition            transition;

        public RestoreState(WfActivity wfactivity) {
            super();
            activity = wfactivity;
        }


        public void run() {
            try {
                if (logger.isTraceEnabled()) logger.trace("=> Engine.RestoreState.run: " + activity.getName());
                SessionHelper.manager.setAdministrator();

                ProcessingQueue queue = getPropagationQueue(activity);
                Class[] argumentTypes= { ObjectIdentifier.class } ;
                Object[] args = { getOid(activity) };
                queue.addEntry(SessionHelper.manager.getAdministrator(),
                                "restoreState",
                                CLASSNAME,
                                argumentTypes,
                                args);
            }
            catch (WTException wte) {
                if (logger.isDebugEnabled()) logger.debug(wte.getLocalizedMessage(),wte);
                throw new WTRuntimeException(wte);
            }
        }

    }

    /** Abort the host process of either a process or an activity
     */
    private void abortHostProcess(WfExecutionObject executionObject) throws WTException {

        Object candidate = null ;
        WfProcess hostProcess=null ;

        if ( executionObject instanceof WfActivity ) {
            candidate = ((WfActivity)executionObject).getParentProcess();
        }
        else {
            WfProcess process = (WfProcess)executionObject;
            // For a nested process the host is the parent process of the requesting activity; a
            // top-level process is its own host.
            if (process.isNested()) {
                WfRequester requester = process.getRequester();
                if ( requester instanceof WfActivity )
                    candidate = ((WfActivity)requester).getParentProcess();
                else
                    throw new WTRuntimeException("Process requesters not implemented yet");
            }
            else {
                candidate = process;
            }
        }

        // A candidate that is not a process leaves hostProcess null, and nothing is aborted.
        if (candidate instanceof WfProcess )
            hostProcess = (WfProcess)candidate;

        // The abort is queued as a state change with propagation rather than applied directly.
        if (hostProcess != null )
            queueStateChange(hostProcess, WfTransition.ABORT, true, false);
    }
    //****************************************************************
    //
    // Utility methods, and sender methods.
    //
    //****************************************************************
    private void sendCompletionMessage(WfExecutionObject cul, Timestamp eventTime, WfState oldState)
          throws WTException
    {
        // Nothing is sent when isPboActive returns false. With no responsible participants, the
        // notice is still built and sent with an empty recipient list.
        if( !isPboActive( cul ) ) return;

        Enumeration e = WfEngineHelper.service.getResponsibleParticipants( cul );
        WTPrincipal currentParticipant = null;
        WTDistributionList recipList = new WTDistributionList();
        while( e.hasMoreElements() ) {
            currentParticipant = ( ( WTPrincipalReference ) e.nextElement() ).getPrincipal();
            recipList.addPrincipal( currentParticipant );
            // The trace guard keeps the message string from being built when trace logging is off.
            if( logger.isTraceEnabled() ) {
                logger.trace( "=> Engine.sendCompletionMessage: object = " + cul.getName()+ ", to: " + currentParticipant.getName() + ", event time = " + eventTime + ", old state = " + oldState );
            }
        }

        WfNotificationTemplateProcessor templateProcessor = new WfNotificationTemplateProcessor();
        HashMap map = new HashMap();

        // These map keys are read by the CompleteNotification template. Renaming one means
        // changing the template as well.
        map.put("EventSourceId", getOid( cul ) );
        map.put("TitleKey", "35");
        map.put("ProjectLinkStyle", Boolean.valueOf(isProjectLink(cul)));
        WfProcess parent = getParent(cul);
        if (parent != null) {
            map.put("EventSourceParentId", getOid(parent) );
        }
        map.put("EventTime", eventTime);
        templateProcessor.setContextObj(map);
        TemplateEmailNotification notification = new TemplateEmailNotification(recipList);
        notification.setSubjectResource( "wt.workflow.engine.engineResource" );
        notification.setSubjectMessageKey("35");
        notification.setSubjectInserts(
                new Object[] { cul.getName() });
        notification.setTemplateProcessor(templateProcessor);
        notification.setTemplate(TemplateName.getWindchill("workflow/CompleteNotification"));
        notification.setSender(NOTIFICATION_SENDER);
        NotificationHelper.manager.send( notification );

        if( logger.isTraceEnabled() )
        {
            logger.trace( "   sendCompletionMessage - OUT" );
        }
    }



    /**
     * Returns true only when the container reference is non-null and refers to Project2 or a
     * subclass. It adds the same value as ProjectLinkStyle to every notice.
     */
    public static boolean isProjectLink(WfExecutionObject cul)
            throws WTException {
        boolean projectLink = false;
        WTContainerRef containerRef = cul.getContainerReference();
        if (containerRef != null && Project2.class.isAssignableFrom(containerRef.getReferencedClass())) {
            projectLink = true;
        }

        return projectLink;
    }

    private static void sendApproachingDeadlineMessage(WfExecutionObject cul)
          throws WTException
    {
        if( !isPboActive( cul ) ) return;


        Enumeration e = WfEngineHelper.service.getResponsibleParticipants( cul );
        WTPrincipal currentParticipant = null;
        WTDistributionList recipList = new WTDistributionList();
        while( e.hasMoreElements() ) {
            currentParticipant = ( ( WTPrincipalReference ) e.nextElement() ).getPrincipal();
            recipList.addPrincipal( currentParticipant );
            if( logger.isTraceEnabled() ) {
                logger.trace( "=> Engine.sendApproachingDeadlineMessage: object = " + cul.getName()+ ", to: " + currentParticipant.getName() );
            }
        }

        WfTemplateProcessor templateProcessor = new WfTemplateProcessor();

        //Add WorkItemId if any
        WorkItem workItem =  getWorkItem( cul );
        if(workItem != null ){
            templateProcessor.setWorkItemId(PersistenceHelper.getObjectIdentifier(workItem));
        }

        templateProcessor.setEventSourceId(getOid(cul));
        templateProcessor.setTitleKey("34");
        templateProcessor.setProjectLinkStyle(isProjectLink(cul));
        //Add event source parent id if any
        WfProcess parent = getParent(cul);
        if(parent!= null){
            templateProcessor.setEventSourceParentId(getOid(parent));
        }
        // Unlike the map-based notices, the context object here is the parent process itself. It
        // is null when there is no parent.
        templateProcessor.setContextObj(parent);

        TemplateEmailNotification notification = new TemplateEmailNotification(recipList);
        notification.setSubjectResource( "wt.workflow.engine.engineResource" );
        notification.setSubjectMessageKey("18");
        notification.setSubjectInserts(
                new Object[] { cul.getName() });
        notification.setTemplateProcessor(templateProcessor);
        notification.setTemplate(TemplateName.getWindchill("workflow/ApproachingDeadlineNotification"));
        notification.setSender(NOTIFICATION_SENDER);
        NotificationHelper.manager.send( notification );

        if( logger.isTraceEnabled() ) {
            logger.trace( "   sendApproachingDeadlineMessage - OUT" );
        }
    }

    private static void sendPastDeadlineMessage(WfExecutionObject cul)
          throws WTException
    {
        if( !isPboActive( cul ) ) return;

        Enumeration e = WfEngineHelper.service.getResponsibleParticipants( cul );
        WTPrincipal currentParticipant = null;
        WTDistributionList recipList = new WTDistributionList();
        while( e.hasMoreElements() ) {
            currentParticipant = ( ( WTPrincipalReference ) e.nextElement() ).getPrincipal();
            recipList.addPrincipal( currentParticipant );
            if( logger.isTraceEnabled() ) {
                logger.trace( "=> Engine.sendPastDeadlineMessage: object = " + cul.getName()+ ", to: " + currentParticipant.getName() );
            }
        }

        WfTemplateProcessor templateProcessor = new WfTemplateProcessor();

        //Add WorkItemId if any
        WorkItem workItem =  getWorkItem( cul );
        if(workItem != null ){
            templateProcessor.setWorkItemId(PersistenceHelper.getObjectIdentifier(workItem));
        }

        templateProcessor.setEventSourceId(getOid(cul));
        templateProcessor.setTitleKey("32");
        templateProcessor.setProjectLinkStyle(isProjectLink(cul));
        //Add event source parent id if any
        WfProcess parent = getParent(cul);
        if(parent!= null){
            templateProcessor.setEventSourceParentId(getOid(parent));
        }


        TemplateEmailNotification notification = new TemplateEmailNotification(recipList);
        notification.setSubjectResource( "wt.workflow.engine.engineResource" );
        notification.setSubjectMessageKey("19");
        notification.setSubjectInserts(
                new Object[] { cul.getName() });
        notification.setTemplateProcessor(templateProcessor);
        notification.setTemplate(TemplateName.getWindchill("workflow/PastDeadlineNotification"));
        notification.setSender(NOTIFICATION_SENDER);
        NotificationHelper.manager.send( notification );
        if( logger.isTraceEnabled() ) {
            logger.trace( "   sendPastDeadlineMessage - OUT" );
        }
    }

    private void sendAbortMessage(WfExecutionObject cul, Timestamp eventTime, WfState oldState)
          throws WTException
    {
        if( !isPboActive( cul ) ) return;

        Enumeration e = WfEngineHelper.service.getResponsibleParticipants( cul );
        WTPrincipal currentParticipant = null;
        WTDistributionList recipList = new WTDistributionList();
        while( e.hasMoreElements() ) {
            currentParticipant = ( ( WTPrincipalReference ) e.nextElement() ).getPrincipal();
            recipList.addPrincipal( currentParticipant );
            if( logger.isTraceEnabled() ) {
                logger.trace( "=> Engine.sendAbortMessage: object = " + cul.getName()+ ", to: " + currentParticipant.getName() + ", event time = " + eventTime + ", old state = " + oldState );
            }
        }


        WfNotificationTemplateProcessor templateProcessor = new WfNotificationTemplateProcessor();
        HashMap map = new HashMap();

        // Abort notices also pass the state the object left, under PreviousState.
        map.put("EventSourceId", getOid( cul ) );
        WfProcess parent = getParent(cul);
        if (parent != null) {

            map.put("EventSourceParentId", getOid(parent) );
        }
        map.put("PreviousState", oldState);
        map.put("EventTime", eventTime);
        map.put("TitleKey", "33");
        map.put("ProjectLinkStyle", Boolean.valueOf(isProjectLink(cul)));
        templateProcessor.setContextObj(map);


        TemplateEmailNotification notification = new TemplateEmailNotification(recipList);
        notification.setSubjectResource( "wt.workflow.engine.engineResource" );
        notification.setSubjectMessageKey("15");
        notification.setSubjectInserts(
                new Object[] { cul.getName() });
        notification.setTemplateProcessor(templateProcessor);
        notification.setTemplate(TemplateName.getWindchill("workflow/AbortNotification"));
        notification.setSender(NOTIFICATION_SENDER);
        NotificationHelper.manager.send( notification );

        if( logger.isTraceEnabled() ) {
            logger.trace( "   sendAbortMessage - OUT" );
        }
    }


    private void sendExceptionMessage(WfExecutionObject cul,
                                      Exception ex,
                                      Timestamp eventTime)
            throws WTException {
        if (!isPboActive(cul)) return;

        Enumeration e = WfEngineHelper.service.getResponsibleParticipants( cul );
        WTPrincipal currentParticipant = null;
        WTDistributionList recipList = new WTDistributionList();
        // Administrator status is checked against the parent of the object's container, not the
        // container itself.
        WTContainerRef contRef = cul.getContainerReference().getParentRef();
        WfNotificationTemplateProcessor templateProcessor = new WfNotificationTemplateProcessor();

        HashMap map = new HashMap();
        while( e.hasMoreElements() ) {
            currentParticipant = ( ( WTPrincipalReference ) e.nextElement() ).getPrincipal();
            // OrgAdminFlag is a single map entry rewritten for each participant, so the template
            // sees the value for the last principal enumerated.
            map.put("OrgAdminFlag", WTContainerHelper.service.isAdministrator(contRef, currentParticipant));
            recipList.addPrincipal( currentParticipant );
            if( logger.isTraceEnabled() ) {
                logger.trace( "=> Engine.sendExceptionMessage: object = " + cul.getName()+ ", to: " + currentParticipant.getName() + ", event time = " + eventTime);
            }
        }



        map.put("EventSourceId", getOid( cul ) );
        map.put("TitleKey", "36");

        map.put("ProjectLinkStyle", Boolean.valueOf(isProjectLink(cul)));

        WfProcess parentProcess = getParent(cul);
        if (parentProcess != null) {
            map.put("EventSourceParentId", getOid(parentProcess) );
        }
        // WTException messages are taken with getLocalizedMessage(false), and other exceptions use
        // the standard localized message.
        if(ex instanceof WTException){
            WTException wte = (WTException)ex;
            map.put("EventMessage", wte.getLocalizedMessage(false) );

        }
        else{

            map.put("EventMessage", ex.getLocalizedMessage() );

        }
        map.put("EventTime", eventTime);

        templateProcessor.setContextObj(map);

        TemplateEmailNotification notification = new TemplateEmailNotification(recipList);
        notification.setSubjectResource( "wt.workflow.engine.engineResource" );
        notification.setSubjectMessageKey("12");

        // Message key "12" is given three inserts in this order: identity, name, description.
        Object inserts[] = new Object[3];
        inserts[0] = cul.getIdentity();
        inserts[1] = cul.getName();
        inserts[2] = cul.getDescription();

        notification.setSubjectInserts( inserts );
        notification.setTemplateProcessor(templateProcessor);
        notification.setTemplate(TemplateName.getWindchill("workflow/ExceptionNotification"));
        notification.setSender(NOTIFICATION_SENDER);
        NotificationHelper.manager.send(notification);

        if (logger.isTraceEnabled()) {
            logger.trace("   sendExceptionMessage - OUT");
        }
    }

    /**
     * Builds an HTML fragment with the localized message, then the stack trace inside a pre block.
     * A null message appears as the text "null". The 200-byte buffer is only a starting size and
     * grows as needed.
     */
    private String getHTMLErrorMessage(Exception ex)
    {
        StringBuffer sb = new StringBuffer( ex.getLocalizedMessage() +
                                            "<p><pre>" );

        ByteArrayOutputStream baos = new ByteArrayOutputStream( 200 );
        PrintWriter wr = new PrintWriter( baos );

        // The writer must be flushed before the buffer is read, or the end of the trace can be
        // missing.
        ex.printStackTrace( wr );
        wr.flush();

        sb.append( baos.toString() + "</pre>" );

        return sb.toString();
    }


    /**
     * Maps a workflow node to the execution object a notice is about. An execution object is its
     * own culprit, and any other node resolves to its parent process.
     */
    private static WfExecutionObject getCulprit(WfNode node)
        throws WTException {
        WfExecutionObject culprit = null;

        // If the node is itself an execution object, it is the culprit.
        if (node instanceof WfExecutionObject) {
            culprit = (WfExecutionObject)node;
        }
        // Otherwise, we need to find the corresponding parent process.
        else {
            culprit = (WfExecutionObject)
                node.getParentProcessRef().getObject();
            // A node inside a block resolves to the block's own parent process, so a block is
            // never reported as the culprit. Only one level of block is climbed.
            if (culprit instanceof WfBlock)
                culprit = ((WfBlock)culprit).getParentProcess();
        }

        return culprit;
    }



    /**
     * Refresh an object, given its object identifier, retrying in case of
     * concurrent updates.  If the object represented by the id no longer
     * exists, an ObjectNoLongerExistsException will be thrown.
     **/
    private static Persistable refreshObject(ObjectIdentifier id)
        throws WTException
    {
        if( logger.isTraceEnabled() )
        {
            logger.trace( "=> Engine.refreshObject: " + id );
        }

        // Try to get the object, 10 times, refreshing each time, waiting
        // 1 second in between.

        int numAttempts = 0;
        int maxAttempts = 10;

        // Only ObjectNoLongerExistsException is retried, and any other exception propagates at
        // once. There are 10 attempts with a 1 second sleep after each of the first 9 failures, so
        // a missing object is reported after about 9 seconds.
        while (numAttempts < maxAttempts) {
            if( logger.isTraceEnabled() )
            {
                logger.trace( "   try = " + ( numAttempts + 1 ) );
            }
            try {
                return PersistenceHelper.manager.refresh(id);
            }
            catch (ObjectNoLongerExistsException ex) {
                if( logger.isDebugEnabled() ) {
                    logger.debug( ex.getLocalizedMessage(), ex );
                }
                // On the last attempt the original exception is rethrown rather than wrapped.
                if (numAttempts == (maxAttempts - 1))
                    throw ex;

                numAttempts++;

                try {
                    Thread.sleep(1000);
                }
                catch (InterruptedException intEx) {
                    // An interrupt during the wait ends the retries and is wrapped in a
                    // WTException.
                    throw( new WTException( ( Exception )intEx ) );
                }
                // and try again...
            }
        }

        // We should never get here.
        throw new WTRuntimeException("shouldn't ever get here");
    }

    /**
     * Persists a new process with administrator rights, then requires the caller to hold CREATE on
     * the result.
     */
    private WfContainer saveProcess(WfContainer process)
    throws WTException
    {
        WfContainer process2 = process;
        Persistable saved= null;
        // The save runs in a fresh session context as administrator. The finally block puts the
        // caller's context back even when the save throws.
        SessionContext previousContext = SessionContext.newContext();
        try{
            SessionHelper.manager.setAdministrator();
            saved = PersistenceHelper.manager.save((Persistable)process2);
        }
        finally{
            SessionContext.setContext(previousContext);

        }

        // This CREATE check runs after the context is restored, so it is evaluated for the caller,
        // and it runs only after the save has returned.
        AccessControlHelper.manager.checkAccess(saved, AccessPermission.CREATE );
        return (WfContainer)saved;
    }

    /**
     * Same as saveProcess, for a collection of processes saved in one call.
     */
    private WTCollection saveProcesses(WTCollection collection)
            throws WTException {
        WTCollection result = collection;
        SessionContext previousContext = SessionContext.newContext();
        try {
            SessionHelper.manager.setAdministrator();
            // A null or empty collection is not saved, but it still reaches the CREATE check below
            // and is returned as given.
            if (result != null && !result.isEmpty()) {
                result = PersistenceHelper.manager.save(result);
            }
        }
        finally {
            SessionContext.setContext(previousContext);
        }
        AccessControlHelper.manager.checkAccess(result, AccessPermission.CREATE);
        return result;
    }



    /**
     * Sends overdue notices for a process or an assigned activity. Recipients come from the
     * template's owner assignment, and for activities also from the owners of incomplete work
     * items.
     */
    private static void sendOverdueMessage(WfExecutionObject exeObj)
          throws WTException
    {

       if( logger.isTraceEnabled() )
       {
           logger.trace( "=> Engine.sendOverdueMessage: exec obj = " + exeObj.getName() );
       }

        if( !isPboActive( exeObj ) ) return;

       // The template reference must resolve to a WfTemplateObject, or the cast throws before
       // anything is sent.
       WfTemplateObject templateObj = ( WfTemplateObject )exeObj.getTemplate().getObject();

       WTDistributionList recipList = null;

       // Split recipient list
       WTDistributionList assistedSet = null;
       WTDistributionList nonAssignedSet = null;

       // Only processes and assigned activities are handled. Any other execution object type sends
       // nothing and only logs.
       if ( WfProcess.class.isAssignableFrom(exeObj.getClass())) {
           WfProcess parentProcess = (WfProcess)exeObj;

           recipList = new WTDistributionList();

           Enumeration ownerParticipants =
           resolveAssignment( parentProcess, templateObj);

           // Fall back to the responsible participants if no owner can be resolved
           if ( !ownerParticipants.hasMoreElements() ) {
               Enumeration e = WfEngineHelper.service.getResponsibleParticipants( exeObj );
               while( e.hasMoreElements() ) {
                   recipList.addPrincipal( ( ( WTPrincipalReference ) e.nextElement() ).getPrincipal() );
               }
           }
           // Otherwise notify the resolved owners
           else {
               while( ownerParticipants.hasMoreElements() ) {
                   WTPrincipal ownerParticipant = ( ( WTPrincipalReference ) ownerParticipants.nextElement() ).getPrincipal();
                   recipList.addPrincipal( ownerParticipant );
               }
           }

           WfNotificationTemplateProcessor templateProcessor = new WfNotificationTemplateProcessor();
           HashMap contextObj = new HashMap();
           templateProcessor.setContextObj(contextObj);
           sendOverdueNotification( exeObj ,  recipList , templateProcessor);


       }
       else if ( WfAssignedActivity.class.isAssignableFrom(exeObj.getClass())) {
           WfAssignedActivity assignedActivity = (WfAssignedActivity)exeObj;
           WfProcess parentProcess = assignedActivity.getParentProcess();

           Enumeration assignments = assignedActivity.getAssignments();

           Enumeration work = null;
           WorkItem workItem = null;

           // Access enforcement is turned off only long enough to read the primary business object
           // from the process context. The finally block restores the previous setting even if the
           // read throws, so the access checks below run under normal enforcement.
           boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced( false );
           WTObject primaryBO = null;
           try {
               primaryBO = (WTObject)parentProcess.getContext().getValue("primaryBusinessObject");
           } finally {
               SessionServerHelper.manager.setAccessEnforced( accessEnforced );
           }

           Vector participants = new Vector();
           Enumeration ownerParticipants =
           resolveAssignment( parentProcess, templateObj);
           while( ownerParticipants.hasMoreElements() ) {

               WTPrincipal ownerParticipant = ( ( WTPrincipalReference ) ownerParticipants.nextElement() ).getPrincipal();
               participants.add(ownerParticipant);
           }


           while (assignments.hasMoreElements()) {

               WfAssignment assignment = (WfAssignment)assignments.nextElement();
               work = PersistenceHelper.manager.navigate( assignment, "workItem",
               WorkItemLink.class, true);
               while( work.hasMoreElements() ) {
                  workItem = ( WorkItem )work.nextElement();
                  if(!workItem.isComplete()){
                      // Each incomplete work item's owner gets an individual notice that carries
                      // that work item's id. Vector.remove drops only the first equal entry from
                      // participants, so owners handled here are not notified again as role
                      // members below.
                      WTPrincipal ownerParticipant =(WTPrincipal)workItem.getOwnership().getOwner().getObject();
                      participants.remove(ownerParticipant);
                      recipList = new WTDistributionList();
                      recipList.addPrincipal(ownerParticipant);
                      WfNotificationTemplateProcessor templateProcessor = new WfNotificationTemplateProcessor();
                      HashMap contextObj = new HashMap();
                      contextObj.put("WorkItemId",PersistenceHelper.getObjectIdentifier(workItem));
                      templateProcessor.setContextObj(contextObj);
                      sendOverdueNotification( exeObj, recipList, templateProcessor );

                  }
               }


           }
           if(participants.size() > 0){
               assistedSet = new WTDistributionList();
               nonAssignedSet = new WTDistributionList();

               // Iterate over the attached participants and split overdued set
               for(int i=0; i<participants.size(); i++) {
                   if(
                   AccessControlHelper.manager.hasAccess(
                   (WTPrincipal) participants.get(i),
                   (Persistable)exeObj,
                   AccessPermission.READ )) {
                       if( primaryBO != null && AccessControlHelper.manager.hasAccess(
                       (WTPrincipal) participants.get(i),
                       (Persistable)primaryBO,
                       AccessPermission.READ )) {
                           assistedSet.addPrincipal((WTPrincipal) participants.get(i));
                       } else {
                           nonAssignedSet.addPrincipal((WTPrincipal) participants.get(i));
                       }
                   }
               }

               if (participants.size() > 0 ) {
                   // set the templates.
                   WfNotificationTemplateProcessor templateProcessorTo = new WfNotificationTemplateProcessor();
                   WfNotificationTemplateProcessor templateProcessorCC = new WfNotificationTemplateProcessor();
                   HashMap contextObj = new HashMap();
                   // workItem is whatever work item the loop above visited last, so both role notices
                   // carry that one WorkItemId.
                   contextObj.put("WorkItemId",PersistenceHelper.getObjectIdentifier(workItem));
                   templateProcessorTo.setContextObj(contextObj);
                   templateProcessorCC.setContextObj(contextObj);


                   // The boolean becomes SecureAccess in the template context: true for the set
                   // that can read the primary business object, false for the other.
                   sendOverdueNotificationToRoles(exeObj, assistedSet, templateProcessorTo, true);
                   sendOverdueNotificationToRoles(exeObj, nonAssignedSet, templateProcessorCC, false);
               }
           }



       }
       if( logger.isTraceEnabled() )
       {
           logger.trace( "   sendOverdueMessage - OUT" );
       }

    }

    /**
     * Sends the plain overdue notice, subject key "16", to the given list, adding event keys to
     * the processor's context.
     */
    private static void sendOverdueNotification(WfExecutionObject exeObj, WTDistributionList recipList, WfNotificationTemplateProcessor templateProcessor)
          throws WTException
    {
        if( logger.isTraceEnabled() )
        {
            logger.trace( "=> Engine.sendOverdueNotification: exec obj = " + exeObj.getName() );
        }

        if( !isPboActive( exeObj ) ) return;


        TemplateEmailNotification notification = new TemplateEmailNotification(recipList);

        Object[] inserts = new Object[] { exeObj.getName() };
        notification.setSubjectResource( "wt.workflow.engine.engineResource" );
        notification.setSubjectMessageKey( "16" );
        notification.setSubjectInserts( inserts );

        // A context map already set by the caller is extended, not replaced, so keys such as
        // WorkItemId survive. A processor without a map gets a new one.
        HashMap contextObj = (HashMap)templateProcessor.getContextObj();
        if(contextObj == null)
          contextObj = new HashMap();
        contextObj.put("EventSourceId", getOid(exeObj) );
        contextObj.put("TitleKey", "32");
        contextObj.put("ProjectLinkStyle", Boolean.valueOf(isProjectLink(exeObj)));
        WfProcess parent = getParent(exeObj);
        if (parent != null) {
            // The parent id is set both on the processor and in the map, so the template can find
            // it either way.
            templateProcessor.setEventSourceParentId(getOid(parent));
            contextObj.put("EventSourceParentId", getOid(parent) );
        }
        templateProcessor.setContextObj(contextObj);

        notification.setTemplateProcessor(templateProcessor);
        notification.setTemplate(TemplateName.getWindchill("workflow/OverdueNotification" ));
        notification.setSender(NOTIFICATION_SENDER);

        NotificationHelper.manager.send( notification );

        if( logger.isTraceEnabled() )
		{
            logger.trace( "   sendOverdueNotification - OUT" );
		}
    }



    /**
     * Sends the role-based overdue notice. equalAccess decides which variant the template renders
     * through SecureAccess.
     */
    private static void sendOverdueNotificationToRoles(WfExecutionObject exeObj, WTDistributionList recipList, WfNotificationTemplateProcessor templateProcessor, boolean equalAccess)
          throws WTException
    {
        if( logger.isTraceEnabled() )
        {
            logger.trace( "=> Engine.sendOverdueNotificationToRoles: exec obj = " + exeObj.getName() );
        }

        if( !isPboActive( exeObj ) ) return;

        TemplateEmailNotification notification = new TemplateEmailNotification(recipList);

        Object[] inserts = new Object[] { exeObj.getName() };
        notification.setSubjectResource( "wt.workflow.engine.engineResource" );
        notification.setSubjectMessageKey( "16" );
        notification.setSubjectInserts( inserts );

        // Like sendOverdueNotification, this adds to the caller's map. SecureAccess and the event
        // keys are written on every call, so calls that share one map overwrite each other's
        // values.
        HashMap contextObj = (HashMap)templateProcessor.getContextObj();
        if(contextObj == null)
            contextObj = new HashMap();
        contextObj.put("SecureAccess", equalAccess);
        contextObj.put("EventSourceId", getOid(exeObj) );
        contextObj.put("TitleKey", "32");
        contextObj.put("ProjectLinkStyle", Boolean.valueOf(isProjectLink(exeObj)));
        WfProcess parent = getParent(exeObj);
        if (parent != null) {
            contextObj.put("EventSourceParentId", getOid(parent) );
        }
        templateProcessor.setContextObj(contextObj);

        notification.setTemplateProcessor(templateProcessor);
        notification.setTemplate(TemplateName.getWindchill("workflow/OverdueNotificationForRoles" ));
        notification.setSender(NOTIFICATION_SENDER);

        NotificationHelper.manager.send( notification );

        if( logger.isTraceEnabled() )
        {
            logger.trace( "   sendOverdueNotification - OUT" );
        }
    }
    
    /**
     * Collects the principals to be told when a step is overdue. If the template has no overdue
     * roles and is a node template, the roles of its parent template are used instead. An empty
     * enumeration is returned when there is no parent or the parent has no roles either.
     */
    private static Enumeration resolveAssignment(WfProcess process, WfTemplateObject template) throws WTException
    {
        if (logger.isTraceEnabled())
        {
            logger.trace("=> Engine.resolveAssignment: process = " + process.getName() + ", template = " + template.getName());
        }
        Enumeration roles = null;
        EnumeratorVector assignees = new EnumeratorVector();
        roles = template.getOverdueNotificationRoles();
        if ((roles == null) && (template instanceof WfNodeTemplate))
        {
            ObjectReference templateRef = ((WfNodeTemplate)template).getParentTemplate();
            if (templateRef == null)
            {
                return assignees;
            }
            template = (WfTemplateObject)templateRef.getObject();
            roles = template.getOverdueNotificationRoles();
            if (roles == null)
            {
                return assignees;
            }
        }
        while (roles.hasMoreElements())
        {
            Role role = (Role)roles.nextElement();
            Enumeration principals = process.getPrincipals(role);
            // Roles with no principals in this process are skipped.
            if (principals == null)
            {
                continue;
            }
            while (principals.hasMoreElements())
            {
                WTPrincipalReference principal = (WTPrincipalReference)principals.nextElement();
                // Each principal is kept once, in first-seen order. For example, a user in both
                // the Submitter and Reviewer roles appears only once.
                if (!assignees.contains(principal))
                {
                    assignees.addElement(principal);
                }
            }
        }
        if (logger.isTraceEnabled())
        {
            logger.trace("   resolveAssignment - OUT: count = " + assignees.size());
        }
        return assignees;
    }

	/**
	 * Wraps a copy of the given step template in a new block. The block reads START (OR) -> step
	 * -> END (AND). All saves share one transaction, so any failure rolls back the whole block.
	 */
	private WfBlockTemplate createAdHocBlock(WfTemplateObject templateObject, WTContainerRef ref) throws WTException
	{
		if (logger.isTraceEnabled())
			logger.trace("=> Engine.createAdHocBlock: template = " + templateObject);
		Transaction t;
		t = new Transaction();
		try
		{
			t.start();
		    WfBlockTemplate blockTemplate = null;
			blockTemplate = WfBlockTemplate.newWfBlockTemplate(ref);
			blockTemplate.setName(templateObject.getName());
			// The signature is copied so the block and the original template do not share one
			// ProcessDataInfo.
			blockTemplate.setContextSignature(templateObject.getContextSignature().copy());
			blockTemplate = (WfBlockTemplate) PersistenceHelper.manager.save(blockTemplate);
			// The copy, not the caller's template, becomes the block's step. The caller's template
			// is left unchanged.
			templateObject = WfDefinerHelper.service.copyTemplateObject(templateObject,null);
			templateObject = WfDefinerHelper.service.addStepTemplate(blockTemplate, templateObject);
			ProcessStepTemplateLink link = WfDefinerHelper.service.getProcessStepTemplateLink(templateObject);
			WfVariableMap inputMap = link.getInputVariableMap();
			WfVariableMap outputMap = link.getOutputVariableMap();
			ProcessDataInfo blockSignature = blockTemplate.getContextSignature();
			ProcessDataInfo activitySignature = templateObject.getContextSignature();
			// Each block variable is mapped to the step variable of the same name, into the step
			// and back out of it. "self" is left unmapped.
			Enumeration e = blockSignature.getVariableEnum();
			while (e.hasMoreElements())
			{
			    WfVariableInfo blockVariableInfo = (WfVariableInfo) e.nextElement();
			    WfVariableInfo activityVariableInfo = activitySignature.getVariableInfo(blockVariableInfo.getName());
			    if (!blockVariableInfo.getName().equals("self"))   
				{
					inputMap.addPair(blockVariableInfo, activityVariableInfo);
					outputMap.addPair(activityVariableInfo, blockVariableInfo);
				}
			}
			link.setInputVariableMap(inputMap);
			link.setOutputVariableMap(outputMap);
			if (logger.isTraceEnabled())
				logger.trace("  block-step link = " + link);
			PersistenceHelper.manager.save(link);
            WfConnectorTemplate start = null;
            WfConnectorTemplate end = null;
			try
			{
				start = WfConnectorTemplate.newWfConnectorTemplate(blockTemplate);
				start.setConnectorFunction(WfConnectorFunction.OR);
				start.setConnectorType(WfConnectorType.START);
				PersistenceHelper.manager.save(start);
				end = WfConnectorTemplate.newWfConnectorTemplate(blockTemplate);
				end.setConnectorFunction(WfConnectorFunction.AND);
				end.setConnectorType(WfConnectorType.END);
				PersistenceHelper.manager.save(end);
			}
			catch (WTPropertyVetoException pve)
			{
                if (logger.isDebugEnabled())
                {
                    logger.debug(pve.getLocalizedMessage(), pve);
                }
				throw new WTException(pve);				
			}
			WfDefinerHelper.service.addLinkTemplate(start, templateObject);
			WfDefinerHelper.service.addLinkTemplate(templateObject, end);
			if (logger.isTraceEnabled())
				logger.trace("   createAdHocBlock - OUT");
			t.commit();
			// Clearing t marks the commit as done, so the finally block rolls back only when an
			// exception left the work uncommitted.
			t = null;
			return blockTemplate;
		}
		finally
		{
			if (t != null)
			{
				t.rollback();
			}
		}
	}
	
	/**
	 * The wt.workflow.engine.defaultWfQueueType property picks the queue kind and defaults to
	 * "Pool". "Process", in any case, passes false as the third argument, and any other value
	 * passes true. If creation fails with a stale, uniqueness or persistence exception, the queue
	 * of that name is looked up instead.
	 */
	private ProcessingQueue createQueue(String qName, int qType) throws WTException
	{
		ProcessingQueue queue = null;
		try
		{
			String value = null;
			try {
				WTProperties wfProps = WTProperties.getLocalProperties();
				value = wfProps.getProperty("wt.workflow.engine.defaultWfQueueType","Pool");
		    }
	        catch (Throwable t) {
	        	if (logger.isDebugEnabled())
	        	{
	        		logger.debug("WfEngineService: Error reading wt.workflow.* properties");
	        		logger.debug(t.getLocalizedMessage(), t);
	        	}
	        	throw new WTException(t);
	        }        
             if("Process".equalsIgnoreCase(value)){ 
            	 queue = QueueHelper.manager.createQueue(qName, true, false);
             }
             else {
            	 queue = QueueHelper.manager.createQueue(qName, true, true);
             }
		}
		catch (ObjectIsStaleException e)
		{
		    if (logger.isDebugEnabled())
		    {
		        logger.debug(e.getLocalizedMessage(), e);
		    }
			queue = QueueHelper.manager.getQueue(qName);
		}
		catch (UniquenessException ue)
		{
		if (logger.isDebugEnabled())
        {
			logger.debug(ue.getLocalizedMessage(), ue);
			logger.debug("   "+ue.getMessage());
        }
			queue = QueueHelper.manager.getQueue(qName);
		}
		catch (PersistenceException pe)
		{
		if (logger.isDebugEnabled())
        {
			logger.debug(pe.getLocalizedMessage(), pe);
			logger.debug("   "+pe.getMessage());
        }
			queue = QueueHelper.manager.getQueue(qName);
		}
		return queue;
	}

	/**
	 * Same create-or-look-up pattern as createQueue, but only stale and uniqueness exceptions fall
	 * back to the lookup. The lookup is restricted to ScheduleQueue.
	 */
	private ScheduleQueue createScheduleQueue(String qName) throws WTException
	{
		ScheduleQueue queue = null;
		try
		{
			queue = QueueHelper.manager.createScheduleQueue(qName);
		}
		catch (ObjectIsStaleException e)
		{
		    if (logger.isDebugEnabled())
		    {
		        logger.debug(e.getLocalizedMessage(), e);
		    }
			queue = (ScheduleQueue)QueueHelper.manager.getQueue(qName,ScheduleQueue.class);
		}
		catch (UniquenessException ue)
		{
		if (logger.isDebugEnabled())
        {
			logger.debug(ue.getLocalizedMessage(), ue);
			logger.debug("   "+ue.getMessage());
        }
			queue = (ScheduleQueue)QueueHelper.manager.getQueue(qName,ScheduleQueue.class);
		}
		return queue;
	}

    /**
     * An existing queue is reused, and createQueue is called only when no queue has that name.
     */
    private ProcessingQueue initializeQueue(String qName, int qType) throws WTException
    {
        ProcessingQueue queue = QueueHelper.manager.getQueue(qName);
        if (queue == null)
            queue = createQueue(qName, qType);
        return queue;
    }

	/**
	 * An activity yields its own parent process. A container yields the parent process of the
	 * activity that requested it. Returns null when there is no requester or a WTException occurs.
	 */
	private static WfProcess getParent(WfExecutionObject executionObject)
	{
		try
		{
			WfActivity activity = null;
			if (executionObject instanceof WfActivity)
				activity = (WfActivity) executionObject;
			else
			{
				WfContainer container = (WfContainer) executionObject;
				WfActivity requestor = (WfActivity) container.getRequesterRef().getObject();
				if (requestor == null)
					return null;
				activity = requestor;
			}
			return activity.getParentProcess();
		}
		catch (WTException e)
		{
            if (logger.isDebugEnabled())
            {
                logger.debug(e.getLocalizedMessage(), e);
            }
			return null;
		}
	}

    /**
     * This method is process of registering the various event listeners for the work flow
     * engine.
     */
    private void registerAsListener() throws ManagerException
    {
        // One synchronous listener serves every robot event key and every custom workflow event
        // key. A bad custom key aborts registration with a ManagerException.
        SynchEventListener listener = new SynchEventListener(this.getConceptualClassname());
        //Register the listeners relating to the list robot event keys.
        Enumeration e = getRobotEventKeys().elements();
        while (e.hasMoreElements())
        {
            String eventKey = (String)e.nextElement();
            getManagerService().addEventListener(listener, eventKey);
        }

//		Register the listeners relating to custom ( types of Workflow Custom events)
        e = WfCustomEvent.getCustomTypes();
        while (e.hasMoreElements())
        {
            try
            {
                String customEventKey = (String)e.nextElement();
                getManagerService().addEventListener(listener, WfCustomEvent.generateEventKey(customEventKey));
            }
            catch (WTException wte)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug(wte.getLocalizedMessage(), wte);
                }
                throw new ManagerException(this,wte);
            }
        }
        NodeTemplateLinkCacheEventListener cacheListener = new NodeTemplateLinkCacheEventListener(getConceptualClassname());
        getManagerService().addEventListener(cacheListener,
                PersistenceManagerEvent.generateEventKey("PRE_DELETE"));
        getManagerService().addEventListener(cacheListener,
                PersistenceManagerEvent.generateEventKey("PRE_MODIFY"));
        // objects deleted with active workflows are terminated
        ServiceEventListenerAdapter objectDeleteListener = new ServiceEventListenerAdapter(
                getConceptualClassname())
        {
            @Override
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException
            {
                if (!(event instanceof KeyedEvent))
                {
                    return;
                }
                KeyedEvent keyedEvent = (KeyedEvent)event;
                if (logger.isDebugEnabled())
                    logger.trace("   StandardWfEngineService: event listened = " + keyedEvent);
                // The target is a collection, because this listener handles multi-object
                // PRE_DELETE events.
                WTCollection deleteCol = (WTCollection)keyedEvent.getEventTarget();
                Iterator iter = deleteCol.persistableIterator();
                WTCollection workflowCol = new WTArrayList();
                WTCollection wfProcesses = new WTArrayList();
                WTCollection teamsInUse = new WTArrayList();
                Persistable present = null;
                
                Object ignoredEvent = getIgnoreDelete();
                WTCollection ignoreDeleteColl = null;
                if (ignoredEvent != null){
                	ignoreDeleteColl = (WTCollection)ignoredEvent;
                }
                while (iter.hasNext())
                {
                    present = (Persistable)iter.next();
                    if (present != null)
                    {
                        // Workflow processes, activities and templates are excluded, since only
                        // business objects have running workflows to terminate.
                        if (!(present instanceof WfExecutionObject) && !(present instanceof WfTemplateObject))
                        {
                            workflowCol.add(present);
                        }
                    }
                    
                    // isProcess matches the exact WfProcess class only, so subclasses of WfProcess
                    // are not gathered for contained-object deletion. A null element gives false
                    // here.
                    if (isProcess((Object)present))
                    {
                       // this is a process object (not a template or any other derived) 
                       if (keyedEvent.getEventType().equals ("PRE_DELETE"))
                       {
                          wfProcesses.add(present); 
                       }
                    }
                    // teams still used by workflows may not be deleted
                    if (present instanceof Team && ((ignoreDeleteColl == null) ||
	                   		(ignoreDeleteColl != null && !ignoreDeleteColl.contains(present))))
                    {
                    	Vector usedBy = whereUsed(TeamReference.newTeamReference((Team) present), true);
	                    int usedSize =usedBy.size();
	                    if (usedSize  > 0 && keyedEvent.getEventType().equals ("PRE_DELETE"))
	                    {
	                    	teamsInUse.add(present);
	                    }
                    }
                }
                
                if (workflowCol.size() > 0)
                {
                    // Access enforcement is switched off so workflows and lightweight processes
                    // can be terminated and deleted whatever the current user may access. The
                    // saved setting is restored in the finally block even when termination throws.
                    boolean saveEnforce = SessionServerHelper.manager.setAccessEnforced(false);
                    try
                    {
						try {
							 if (DELETE_OBJECTS_WORKFLOWS) {
								MethodContext.getContext().put("DeleteWorkFlows", new Boolean(true));
							 }
							 terminateObjectsRunningWorkflows (workflowCol);
						}
						 finally {
							 // The "DeleteWorkFlows" flag lives in the method context only while
							 // terminateObjectsRunningWorkflows runs. It is removed before the
							 // lightweight-process lookup and deletion, and also when termination
							 // fails.
							 MethodContext.getContext().remove("DeleteWorkFlows");
						 }
                        // Lightweight workflow processes of the deleted objects are removed along
                        // with them.
                        WTSet objectsToDelete = LifeCycleLWHelper.service.getLWWfPRocesses(workflowCol);
                        if(objectsToDelete.size() > 0){
							if(logger.isDebugEnabled()){
								logger.debug("Deleting LW Workflow Objects " + objectsToDelete.size());      
							}
                        	PersistenceHelper.manager.delete(objectsToDelete);
                        }
                    }
                    finally
                    {
                        SessionServerHelper.manager.setAccessEnforced(saveEnforce);
                    }
                }
                if (wfProcesses.size() > 0)
                {
                    // The check runs before contained objects are deleted. If checkProcessDeletion
                    // throws, deleteContainedObjects is never reached.
                    checkProcessDeletion(wfProcesses);
                    deleteContainedObjects(wfProcesses);
                }
                // The veto comes last, after workflows were already terminated and processes
                // handled in this same call. Only the first team in use is named in the message.
                if(teamsInUse.size() > 0){
                 	 Object[] msgArgs = new Object[] {IdentityFactory.getDisplayIdentifier(teamsInUse.persistableIterator().next())};
                 	 throw new  WTException("wt.workflow.engine.engineResource",
                 			 "38", msgArgs);  
                 }
            }
        };
        getManagerService().addEventListener(objectDeleteListener,
                PersistenceManagerEvent.generateEventKey("PRE_DELETE"));

        // This listener used to re-compute dynamic values when a process is modified
        ServiceEventListenerAdapter objectModifyListener = new ServiceEventListenerAdapter(getConceptualClassname())
        {
            @Override
            public void notifyVetoableMultiObjectEvent (Object event) throws WTException
            {
                KeyedEvent keyedEvent = (KeyedEvent)event;

                if (logger.isTraceEnabled())
                {
                    logger.trace("   StandardWfEngineService: event listened = " + keyedEvent);
                }
                if (!(event instanceof KeyedEvent))
                {
                    if (logger.isTraceEnabled())
                    {
                        logger.trace(">>>   notifyVetoableEvent not keyed - OUT");
                    }
                    return;
                }

                WTCollection modifyCol = (WTCollection)keyedEvent.getEventTarget();
                Iterator iter = modifyCol.persistableIterator();
                WTArrayList activitiesToSave = new WTArrayList();
                while (iter.hasNext())
                {
                    Persistable present = (Persistable)iter.next();
                    // Unlike isProcess, isAssignableFrom also accepts subclasses of WfProcess
                    // here. Only assigned activities in OPEN_RUNNING are recomputed.
                    if (WfProcess.class.isAssignableFrom(present.getClass()))
                    {
                        WfProcess process = (WfProcess)present;
                        Enumeration  e = getProcessSteps(process, null);
                        
                        WfNode tempNode = null;
                        WfAssignedActivity activity = null;
                        while (e.hasMoreElements())
                        {
                            tempNode = (WfNode)e.nextElement();
                                
                            if ( WfAssignedActivity.class.isAssignableFrom(tempNode.getClass()))
                            {
                                activity = (WfAssignedActivity)tempNode;
                                if (activity.getState().equals(WfState.OPEN_RUNNING))  
                            	{
    								// The returned flags are read by position: [0] status changed,
    								// [1] ownership changed, [2] notification period changed.
    								boolean isUpadated [] = updateDynamicVariables(activity);

    								boolean isStatusUpdated = isUpadated[0];
    								boolean isOwnershipUpdated = isUpadated[1];
    								boolean isNotificationPeriodChanged = isUpadated[2];

    								if (isStatusUpdated) {
    									 // This is logic to update Duedate and overduenotification when Status modification happens.
    									activity.updateWfDueDate();
    									activity.updateWfDuration();
    									// The deadline is recomputed from the current time, not
    									// from when the activity started.
    									activity.computeDeadline(System.currentTimeMillis());
    									activity.updateWfAssigneeNotification();
    								} 
    								if (isOwnershipUpdated) {
    									activity.updateWfAssigneeNotification();
    								}
    								// Only activities whose dynamic values actually changed are
    								// collected. They are saved in one batch after all processes
    								// have been scanned.
    								if ((isStatusUpdated) || (isOwnershipUpdated) || (isNotificationPeriodChanged)) {
    									activitiesToSave.addElement(activity);
    								}
                            	}
                            }
                           
                        }//end while
                    }
                }                //end while
				if( !activitiesToSave.isEmpty() ){   
                	PersistenceHelper.manager.save(activitiesToSave);
                }                        
                if (logger.isTraceEnabled())
                {
                    logger.trace("   StandardWfEngineService - POST_MODIFY Event - OUT");
                }
            }//end method
        };//end listener

        // Registered for POST_CHANGE_DOMAIN. Only primary business objects are passed on, and the
        // sync runs even when none remain after filtering.
        ServiceEventListenerAdapter domainRBeventListener = new ServiceEventListenerAdapter(getConceptualClassname())
		{
			@Override
			public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
		        KeyedEvent keyedEvent = (KeyedEvent) event;              
		        if (logger.isDebugEnabled() && logger.isTraceEnabled()) {
		        	logger.trace("   StandardWfEngineService: event listened = " + keyedEvent);
		        }
		        
		        if (!(event instanceof KeyedEvent)) {
		        	if(logger.isTraceEnabled()) {
		        		logger.trace(">>>   notifyVetoableEvent not keyed - OUT");
		        	}
		        	
		        	return;
		        } 
		        
		        if(!DOMAIN_BASED_WORKFLOW) {
                	  if(logger.isTraceEnabled()) {
                		  logger.trace(">>>   DomainBased Workflows is false - OUT");
                	  }
                	  return;
                }
		        
		        WTCollection allObjectsCol = (WTCollection) keyedEvent.getEventTarget();
		        WTCollection objectsCol = new WTArrayList();
				Iterator iter = allObjectsCol.persistableIterator();
				
				while (iter.hasNext()) {
					Persistable present = (Persistable) iter.next();
					if(isPrimaryBusinessObject(present)) {
						objectsCol.add(present);
					}
				}
		        synchProcessToObjectsDomain(objectsCol);
		        
		        if (logger.isTraceEnabled())
					logger.trace("   StandardWfEngineService - POST_CHANGE_DOMAIN Event - OUT");
			}
			};
		getManagerService().addEventListener(domainRBeventListener, FolderServiceEvent.generateEventKey("POST_CHANGE_DOMAIN"));
	
	// running workflows of sandbox working copies are terminated on check in
       ServiceEventListenerAdapter  wfSandboxListener = new ServiceEventListenerAdapter(this.getConceptualClassname())
       {
           @Override
           public void notifyVetoableMultiObjectEvent(Object event) throws WTException
           {
	        	   		 if(!(  event instanceof SandboxServiceCheckinEvent  ))
						      return ;
	                  SandboxServiceCheckinEvent sandboxServiceCheckinEvent = ((SandboxServiceCheckinEvent) event);
					  if(logger.isTraceEnabled())
				      logger.trace("   StandardWfEngineService: event listened = " + sandboxServiceCheckinEvent);
				      WTCollection workingCopies =sandboxServiceCheckinEvent.getWorkingCopies() ;
				      WTCollection objectsCol = new WTArrayList(workingCopies.size());
					  Iterator iter = workingCopies.persistableIterator();
					  while(iter.hasNext()){
						  Persistable present = (Persistable)iter.next();
                          if(!(present instanceof  WfExecutionObject) && !(present instanceof WfTemplateObject))
                              objectsCol.add(present);
					  }
				      // Termination is skipped when every working copy was itself a workflow
				      // object.
				      if(!objectsCol.isEmpty())
                          terminateObjectsRunningWorkflows (objectsCol);
              }
      };
		getManagerService().addEventListener(wfSandboxListener,	SandboxServiceCheckinEvent.generateEventKey(
                                                              SandboxServiceCheckinEvent.class, 
                                                              "PRE_SB_CHECKIN_EVENT"));
        // running workflows of abandoned sandbox objects are terminated
        ServiceEventListenerAdapter  wfSandboxAbandonedListener = new ServiceEventListenerAdapter(this.getConceptualClassname())
        {
                    @Override
                    public void notifyVetoableMultiObjectEvent(Object event) throws WTException
                    {
                        if(!(  event instanceof SandboxServiceAbandonedEvent  ))
                            return ;
                        SandboxServiceAbandonedEvent sandboxServiceAbandonedEvent  = (SandboxServiceAbandonedEvent) event;
                        WTCollection allObjectsCol = (WTCollection) sandboxServiceAbandonedEvent.getEventTarget();
                        WTCollection objectsCol = new WTArrayList(allObjectsCol.size());
                        Iterator iter = allObjectsCol.persistableIterator();
                        while(iter.hasNext()){
                            Persistable present = (Persistable)iter.next();
                            if(!(present instanceof  WfExecutionObject) && !(present instanceof WfTemplateObject))
                                objectsCol.add(present);
                        }
                        if(!objectsCol.isEmpty())
                            terminateObjectsRunningWorkflows (objectsCol);
                    }
        };
		getManagerService().addEventListener(wfSandboxAbandonedListener, SandboxServiceCheckinEvent.generateEventKey(
                                                                  SandboxServiceAbandonedEvent.class, 
                                                                  "PRE_SB_ABANDONED_EVENT"));

        // The modify listener handles POST_MODIFY, so dynamic values are recomputed after the
        // process change is stored.
        getManagerService().addEventListener(objectModifyListener,
                PersistenceManagerEvent.generateEventKey("POST_MODIFY"));
    }
    
	/**
	 * True only when the object's class is exactly WfProcess. For example, a subclass instance
	 * passes the instanceof test but fails the name comparison.
	 */
	private boolean isProcess(Object event){
	
	   if (!(event instanceof WfProcess)) return false;
	   
	   String className = event.getClass().getName();
	   
	   if (!className.equals(PROCESS_CLASS_NAME)) return false;
	   
	   return true; 
	}

    protected Vector getRobotEventKeys() {
        if (logger.isTraceEnabled()) {
            logger.trace("=> StandardWfEngineService.getRobotEventKeys - IN");
        }
        Vector keys = new Vector();
        Locale locale = WTContext.getContext().getLocale();
        ResourceBundle rb = ResourceBundle.getBundle(synchEventResource.class.getName(), locale);
        // getKeys also returns keys inherited from parent bundles; duplicates are dropped, and the
        // first-seen order is kept.
        for (Enumeration e = rb.getKeys(); e.hasMoreElements();) {
            String k = (String) e.nextElement();
            if (!keys.contains(k)) {
                keys.addElement(k);
            }
        }
        if (logger.isTraceEnabled()) {
            logger.trace("   getRobotEventKeys - OUT: " + keys);
        }
        return keys;
    }

    /**
     * For an asynch task sent to the server by an <B>SynchRobot</B> object,
     * evaluate the appropriate synch expression, and determine if the process
     * that is waiting on this robot is ready to continue.
     */
    protected void synchRobotToEvent(ObjectIdentifier oid,
                                     KeyedEvent event) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("=> StandardWfEngineService.synchRobotToEvent - IN: "
                    + oid + ", event = " + event.getEventKey());
        }
        WfSynchRobot synchRobot = null;
        // The transaction is set to null after every commit, so the outer finally rolls back only
        // when an exception left it uncommitted.
        Transaction trx = new Transaction();
        WTPrincipal oldPrincipal = null;
        try {
            trx.start();
            WTPrincipal executeAsOrgAdminPrincipal = null;
            String eventKey = event.getEventKey();
            // Taken from the event target before the robot is read, because both cache removals
            // below need it as part of the granular cache key.
            String objectClassName = event.getEventTarget().getClass().getName();
            // Disable access control
            boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
            try {
                // Refresh rereads the robot from the database; a robot deleted since it was cached
                // ends in the ObjectNoLongerExistsException handler.
                synchRobot = (WfSynchRobot) PersistenceHelper.manager.refresh(oid);
                WfProcess process = synchRobot.getParentProcess();
                // only call complete if the robot and its associated process
                // are all operating
                if (!synchRobot.getState().equals(WfState.OPEN_RUNNING) ||
                    !process.getState().equals(WfState.OPEN_RUNNING)) {
                    if (logger.isTraceEnabled()) {
                        logger.trace("   nothing to synchronize: robot or its parent process is not open_running");
                    }
                    
                    // remove the robot from the local cache.
                    if (USE_GRANULAR_SYNCH_ROBOT_CACHE) {
                        // Granular mode keys robots by event key plus target class name; otherwise
                        // by event key alone. Each removal must use the key form of the mode in
                        // force.
                        getSynchRobotCache().removeSynchRobot(eventKey, objectClassName, oid);
                    } else {
                        getSynchRobotCache().removeSynchRobot(eventKey, oid);
                    }
                   
                    trx.commit();
                    trx = null;
                    return;
                }
                
                // Support for "Execute Workflow Activities As Organization Manager is On"
                if (EXECUTE_AS_ORG_ADMIN) {
                	if (logger.isTraceEnabled()) {
                        logger.trace(">>>executeAsOrgAdmin is enabled.");
                    }
                	executeAsOrgAdminPrincipal = getOrgAdmin(process);
                	  if (executeAsOrgAdminPrincipal!=null) {
                     	// oldPrincipal stays null unless the principal was switched, so the outer
                     	// finally restores it only in that case.
                     	oldPrincipal = SessionContext.setEffectivePrincipal(executeAsOrgAdminPrincipal);
                	         }
                     }
                }  // End of Support for Execute Workflow Activities As Org Admin

            catch (ObjectNoLongerExistsException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug(e.getLocalizedMessage(), e);
                    logger.debug("   nothing to synchronize: robot has been deleted");
                }
              
                 // remove the old robot from local cache
                if (USE_GRANULAR_SYNCH_ROBOT_CACHE) {
                    getSynchRobotCache().removeSynchRobot(eventKey, objectClassName, oid);
                } else {
                    getSynchRobotCache().removeSynchRobot(eventKey, oid);
                }
                
                trx.commit();
                trx = null;
                return;
            }
            finally {
                SessionServerHelper.manager.setAccessEnforced(accessEnforced);
            }
            
            try {
                // if we cannot grab the lock on the robot, just return.
                PersistenceServerHelper.manager.lock(synchRobot, true);
            }
            catch (WTException e) {
                // The reads so far are committed rather than rolled back, and this event is
                // dropped for the robot.
                trx.commit();
                trx = null;
                logger.error("   synchRobotToEvent - OUT: "
                        + "Failed to grab lock on robot, it might fail to process an event.");
                return;
            }
            
            // the event target has to match the target class of the synch robot
            Object targetObject = event.getEventTarget();
            if (targetObject == null) {
                if (logger.isTraceEnabled()) {
                    logger.trace("   target object null, robot's class = "
                            + synchRobot.getTargetClassName());
                }
            }
            else {
                if (logger.isTraceEnabled()) {
                    logger.trace("   robot's class = "
                            + synchRobot.getTargetClassName()
                            + ", object's class = "
                            + targetObject.getClass().getName());
                }
                // Granular mode needs an exact class name match. Otherwise a subclass of the
                // target class is accepted too: with a robot target of wt.fc.WTObject, an event on
                // a WTObject subclass goes on here but returns in granular mode.
                if (synchRobot.getTargetClassName() != null) {
                	if(USE_GRANULAR_SYNCH_ROBOT_CACHE) {
                		//if the object does not match the target object of the synch robot, just return. 
                		if (!synchRobot.getTargetClassName().equals(targetObject.getClass().getName())) {
                				trx.commit();
                				trx = null;
                				return;
                			}
                		}else {  // the object has to be assignable to the robot's target class
                	Class targetClass = null;
                	try {
                		targetClass = Class.forName(synchRobot.getTargetClassName());
                	}
                	catch (ClassNotFoundException cnfe) {
                		// An unloadable target class aborts the call; the outer finally rolls the
                		// transaction back.
                		throw new WTRuntimeException(cnfe);
                	}
                	if (!targetClass.isAssignableFrom(targetObject.getClass())) {
                		trx.commit();
                		trx = null;
                		return;
                	}
                	}//end else 
                }
            }
            
            // A null result means no action; a String is one event, and a Vector holds several.
            Object localEvent = synchRobot.evaluateSynchExpression(event);
            if (logger.isTraceEnabled()) {
                logger.trace("   local event = " + localEvent);
            }
            if (localEvent == null) {
                if (logger.isTraceEnabled()) {
                    logger.trace("   synchRobotToEvent - OUT: null event");
                }
                trx.commit();
                trx = null;
                return;
            }
            
            // A result that is neither String nor Vector leaves this vector empty, so the robot is
            // completed by state change.
            Vector localEventVector = new Vector();
            // convert single String to Vector
            if (localEvent instanceof String) {
                localEventVector.addElement((String) localEvent);
            }
            else if (localEvent instanceof Vector) {
                localEventVector = (Vector) localEvent;
            }
            // complete the robot with the events if we were returned a vector
            // of String events, otherwise
            // call changeState(WfTransition.COMPLETE)
            if (localEventVector.size() > 0) {
                synchRobot.complete(localEventVector);
            }
            else {
                synchRobot.changeState(WfTransition.COMPLETE);
            }
            trx.commit();
            trx = null;
        } finally {
        	// The effective principal is restored before any rollback, on every exit path.
        	if (oldPrincipal != null) {
                SessionContext.setEffectivePrincipal(oldPrincipal);
                }
            if (trx != null) {
                trx.rollback();
            }
        }

        if (logger.isTraceEnabled()) {
            logger.trace("   synchRobotToEvent - OUT");
        }
    }

    
    /**
     * Moves all the open running process instances of the objects in the
     * collection to the domain of the object.
     */
    private void synchProcessToObjectsDomain(WTCollection associatedDataCollection)
            throws WTException {
        Iterator it = associatedDataCollection.persistableIterator();
        WTObject object;
        WfProcess process = null;
        AdminDomainRef domainRef = null;
        Transaction trx = new Transaction();

        // Domain changes run as the administrator; the previous principal is restored in the
        // finally on every exit.
        WTPrincipal oldPrincipal = SessionContext
                .setEffectivePrincipal(SessionHelper.manager.getAdministrator());
        try {
            trx.start();
            logger.isDebugEnabled();
            while (it.hasNext()) {
                object = (WTObject) it.next();
                // Only done with domain based workflows and only for
                // primary business objects; otherwise stop without committing.
                if (!DOMAIN_BASED_WORKFLOW || !isPrimaryBusinessObject(object)) {
                    return;
                }
                domainRef = null;
                // Only Managed or RevisionControlled objects supply a domain. For other objects
                // the processes are still enumerated, but none is moved.
                if (object != null && (object instanceof Managed || object instanceof RevisionControlled)) {
                    domainRef = ((DomainAdministered) object).getDomainRef();
                }
                // Find all open running processes of the object
                Enumeration en = getAssociatedProcesses(object, WfState.OPEN_RUNNING);
                while (en.hasMoreElements()) {
                    process = (WfProcess) en.nextElement();
                    // moves each process instance to the domain of the Primary business object.
                    if (domainRef != null) {
                        AdministrativeDomainHelper.manager.changeAdministrativeDomain(process, domainRef);
                        if (logger.isTraceEnabled()){
                            logger.trace("   Moving " + process.getName() + " domain " + domainRef);
                        }
                    }// End if reference not null
                }
            }// End While
            trx.commit();
            trx = null;
        } finally {
            SessionContext.setEffectivePrincipal(oldPrincipal);
            if (trx != null) {
                trx.rollback();
            }
        }
    }

    private SynchRobotCache getSynchRobotCache() throws WTException {
        if (synchRobotCache == null) {
            // The lock is taken on the class because the cache field is static; the second null
            // check keeps a thread that waited from building a second cache.
            synchronized (StandardWfEngineService.class) {
                if (synchRobotCache == null) {
                    try {
                        synchRobotCache = new SynchRobotCache();
                    } catch (RemoteException e) {
                        if (logger.isDebugEnabled()) {
                            logger.debug(e.getLocalizedMessage(), e);
                        }
                        throw new WTException(e);
                    }
                }
            }
        }
        return synchRobotCache;
    }

    /**
     * Built on first use; a RemoteException from the constructor is wrapped, and the field stays
     * null so a later call tries again.
     */
    private synchronized NodeTemplateLinkCache getNodeTemplateLinkCache() throws WTException {
        if (nodeTemplateLinkCache == null) {
            try {
                nodeTemplateLinkCache = new NodeTemplateLinkCache();
            } catch (RemoteException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug(e.getLocalizedMessage(), e);
                }
                throw new WTException(e);
            }
        }
        return nodeTemplateLinkCache;
    }

    /**
     * Built on first use; a RemoteException from the constructor is wrapped, and the field stays
     * null so a later call tries again.
     */
    private synchronized NodeTemplateCache getNodeTemplateCache() throws WTException {
        if (nodeTemplateCache == null) {
            try {
                nodeTemplateCache = new NodeTemplateCache();
            } catch (RemoteException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug(e.getLocalizedMessage(), e);
                }
                throw new WTException(e);
            }
        }
        return nodeTemplateCache;
    }

    private WfConnector getStartConnector(ObjectIdentifier containerOid) throws WTException {
        QuerySpec qs = new QuerySpec(WfConnector.class);
        // The match is on connectors of this container with type START; if several match, only the
        // first is returned.
        qs.appendWhere(new SearchCondition(WfConnector.class, "parentProcessRef.key", "=", containerOid), 0);
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(WfConnector.class, "connectorType", "=", WfConnectorType.START), 0);
        Enumeration en = PersistenceHelper.manager.find(qs);
        if (!en.hasMoreElements()) {
            // A container without a start connector is treated as a runtime error, not a checked
            // one.
            throw new WTRuntimeException("Container " + containerOid + " has no start connector");
        }
        return (WfConnector) en.nextElement();
    }

    /**
     * Returns the references of the node templates that are reachable both
     * forwards and backwards from the node's template.
     */
    private Vector getLoopNodes(WfNode node) throws WTException {
        WfNodeTemplate template = (WfNodeTemplate) node.getTemplateReference().getObject();
        // "destination" walks to successor templates and "source" to predecessors.
        Vector forwardRefs = getReachableNodeRefs(template, "destination");
        Vector backwardRefs = getReachableNodeRefs(template, "source");
        // Only nodes reachable both ways form the loop, and the start template is always among
        // them. For A→B→C→A with D after C: forward {A,B,C,D}, backward {A,C,B}, loop {A,B,C}.
        Vector loopNodes = new Vector();
        Enumeration en = forwardRefs.elements();
        while (en.hasMoreElements()) {
            Object nodeRef = en.nextElement();
            if (backwardRefs.contains(nodeRef)) {
                loopNodes.addElement(nodeRef);
            }
        }
        return loopNodes;
    }

    /**
     * Returns references to the connector templates that immediately follow
     * the given loop nodes but are not part of the loop.
     */
    public Vector<ObjectReference> getImmediateConnectorsOutsideLoopLink(Vector loopNodeRefs) throws WTException {
        Vector connectorRefs = new Vector();
        // Refs whose object is not a WfNodeTemplate are skipped. A connector is added once, even
        // when several loop nodes lead to it.
        for (ObjectReference nodeRef : (Vector<ObjectReference>) loopNodeRefs) {
            if (nodeRef.getObject() instanceof WfNodeTemplate) {
                Enumeration successors = ((WfNodeTemplate) nodeRef.getObject()).getSuccessors();
                while (successors.hasMoreElements()) {
                    Object successor = successors.nextElement();
                    if (successor instanceof WfConnectorTemplate
                            && !loopNodeRefs.contains(ObjectReference.newObjectReference((WfConnectorTemplate) successor))
                            && !connectorRefs.contains(ObjectReference.newObjectReference((WfConnectorTemplate) successor))) {
                        connectorRefs.add(ObjectReference.newObjectReference((WfConnectorTemplate) successor));
                    }
                }
            }
        }
        return connectorRefs;
    }

    /**
     * Walks the node template links in the given role and returns references
     * to all node templates reachable from the template, the template included.
     */
    private Vector getReachableNodeRefs(WfNodeTemplate template, String role) throws WTException {
        Vector toVisit = new Vector();
        Vector visited = new Vector();
        Vector reachableRefs = new Vector();
        toVisit.addElement(template);
        while (toVisit.size() > 0) {
            WfNodeTemplate current = (WfNodeTemplate) toVisit.elementAt(0);
            toVisit.removeElementAt(0);
            // A template is checked against visited here and before queuing, so cycles in the
            // template graph end the walk.
            if (!visited.contains(current)) {
                visited.addElement(current);
                reachableRefs.addElement(ObjectReference.newObjectReference(current));
            }
            Enumeration nodeTemplates = getNodeTemplateCache().getNodeTemplates(role, current);
            // A null result means no cache entry; the links are navigated once and the cache is
            // filled from that result.
            if (nodeTemplates == null) {
                QueryResult qr = PersistenceHelper.manager.navigate(current, role, NodeTemplateLink.class);
                nodeTemplates = getNodeTemplateCache().updateNodeTemplateCache(role, current, qr);
            }
            while (nodeTemplates.hasMoreElements()) {
                WfNodeTemplate next = (WfNodeTemplate) nodeTemplates.nextElement();
                if (!visited.contains(next) && !toVisit.contains(next)) {
                    toVisit.addElement(next);
                }
            }
        }
        return reachableRefs;
    }

    private void addPRefs(Vector principalRefs, Enumeration en) {
        while (en.hasMoreElements()) {
            addPrin(principalRefs, (WTPrincipalReference) en.nextElement());
        }
    }

    private void addPrin(Vector principalRefs, WTPrincipalReference principalRef) {
        // Duplicates are found with equals; the first-seen order is kept.
        if (principalRefs.indexOf(principalRef) < 0) {
            principalRefs.addElement(principalRef);
        }
    }

    private Enumeration resolveGroup(WTGroup group) throws WTException {
        Enumeration members = group.members();
        Vector memberRefs = new Vector();
        while (members.hasMoreElements()) {
            memberRefs.addElement(WTPrincipalReference.newWTPrincipalReference((WTPrincipal) members.nextElement()));
        }
        return memberRefs.elements();
    }

    private boolean sameContainer(NodeTemplateLink link) {
        WfNodeTemplate source = link.getSource();
        WfNodeTemplate destination = link.getDestination();
        if (source.getParentTemplate().equals(destination.getParentTemplate())) {
            return true;
        }
        return false;
    }

    /**
     * Returns the container of the execution object created from the given
     * node template.
     */
    private WfContainer getContainer(WfNode node, WfNodeTemplate template) throws WTException {
        WfNode execNode = null;
        // Template objects name their own execution class. Any other template is looked up as a
        // WfConnector, and only the first match is used.
        if (template instanceof WfTemplateObject) {
            Class execObjClass = ((WfTemplateObject) template).getExecObjClass();
            QuerySpec qs = new QuerySpec(execObjClass);
            qs.appendWhere(new SearchCondition(execObjClass, "template.key", "=", getOid(template)), 0);
            Enumeration en = PersistenceHelper.manager.find(qs);
            if (en.hasMoreElements()) {
                execNode = (WfNode) en.nextElement();
            }
        } else {
            QuerySpec qs = new QuerySpec(WfConnector.class);
            qs.appendWhere(new SearchCondition(WfConnector.class, "template.key", "=", getOid(template)), 0);
            Enumeration en = PersistenceHelper.manager.find(qs);
            if (en.hasMoreElements()) {
                execNode = (WfNode) en.nextElement();
            }
        }
        return (WfContainer) execNode.getParentProcessRef().getObject();
    }

    private Object getIgnoreDelete() {
        // Null when nothing was stored under the key in this method context.
        return MethodContext.getContext().get(IGNORE_DELETE_KEY);
    }

    /**
     * Accepts an ObjectReference or a Persistable; null gives null.
     */
    private static ObjectIdentifier getOid(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof ObjectReference) {
            return (ObjectIdentifier) ((ObjectReference) obj).getKey();
        }
        return PersistenceHelper.getObjectIdentifier((Persistable) obj);
    }

    private static long getId(Object obj) {
        // A result of 0 stands for a null argument.
        if (obj == null) {
            return 0L;
        }
        return getOid(obj).getId();
    }

    private static WfProcess getProcess(Object obj) throws WTException {
        if (obj instanceof WfProcess) {
            return (WfProcess) obj;
        }
        if (obj instanceof ObjectReference) {
            // Recursion lets a reference, or a connector's parent, be any of the handled types.
            return getProcess(((ObjectReference) obj).getObject());
        }
        if (obj instanceof WfActivity) {
            return ((WfActivity) obj).getParentProcess();
        }
        if (obj instanceof WfBlock) {
            return ((WfBlock) obj).getParentProcess();
        }
        if (obj instanceof WfConnector) {
            return getProcess(((WfConnector) obj).getParentProcessRef().getObject());
        }
        throw new WTRuntimeException("Class not handled: " + obj.getClass().getName());
    }

    /**
     * Creates the folder of the given path, creating missing parent folders
     * first.
     */
    protected Folder createNestedFolder(String path, AdminDomainRef domainRef) throws WTException {
        String folderPath = path;
        // The last path segment is dropped: "/Default/A/B" gives the parent "/Default/A". An
        // unchanged path has no parent to create, so it fails with FolderNotFoundException.
        String parentPath = WTStringUtilities.trimTail(folderPath, '/');
        if (folderPath.equals(parentPath)) {
            Object[] params = {folderPath};
            throw new FolderNotFoundException(folderResource.class.getName(), "12", params);
        }
        Folder folder;
        try {
            folder = FolderHelper.service.getFolder(parentPath);
        } catch (FolderNotFoundException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("   " + e.getMessage());
            }
            // Recursion creates missing ancestors from the top down before this folder is created.
            folder = createNestedFolder(parentPath, domainRef);
        }
        if (folder != null) {
            folder = FolderHelper.service.createSubFolder(folderPath, domainRef);
        }
        return folder;
    }

    public static String trimToProcessSubPath(String path) {
        int index = path.indexOf("Workflows");
        // For "/Default/Workflows/Sub/Proc", index is 9, giving "/Workflows/Sub": the slash before
        // "Workflows" up to the last slash. A path without "Workflows" is returned unchanged.
        return index >= 0 ? path.substring(index - 1, path.lastIndexOf('/')) : path;
    }

    public static String trimToProcessParentPath(String path) {
        int index = path.indexOf("Workflows");
        // For "/Default/Workflows/Sub/Proc" this gives "/Default", the part before the slash that
        // precedes "Workflows".
        return index >= 0 ? path.substring(0, index - 1) : path;
    }

    private WfProcess createProcessInstance(WfContainerTemplate template, Object businessObject, WTContainerRef containerRef,
            boolean persist) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("=> createProcessInstance: " + template.getName());
        }
        Transaction trx = new Transaction();
        try {
            trx.start();
            // always start from the latest iteration of a process template
            if (template instanceof WfProcessTemplate) {
                WfProcessTemplate processTemplate = (WfProcessTemplate) template;
                // The passed iteration is replaced by the latest iteration of its master.
                template = WfDefinerHelper.service.getLatestIteration((WfProcessTemplateMaster) processTemplate.getMaster());
            }
            WTPrincipal principal = SessionHelper.manager.getPrincipal();
            // A map under "ReassignMultipleLC" in the method context can name the creator per
            // business object. Without a non-null entry, the session principal is the creator.
            HashMap creatorMap = (HashMap) MethodContext.getContext().get("ReassignMultipleLC");
            WTPrincipalReference creatorRef;
            if (creatorMap != null && creatorMap.containsKey(businessObject) && creatorMap.get(businessObject) != null) {
                creatorRef = (WTPrincipalReference) creatorMap.get(businessObject);
            } else {
                creatorRef = WTPrincipalReference.newWTPrincipalReference(principal);
            }
            WfProcess process = WfProcess.newWfProcess(containerRef);
            process.setProcessAttributes(template, creatorRef, businessObject, containerRef);
            // When persist is false the process is not saved, but its creation event is still
            // raised inside the transaction.
            if (persist) {
                if (logger.isTraceEnabled()) {
                    logger.trace("   createProcessInstance: persist");
                }
                process = (WfProcess) saveProcess(process);
            }
            createProcessEvent(process);
            if (logger.isTraceEnabled()) {
                logger.trace("   createProcessInstance for RoleHolder - OUT");
            }
            trx.commit();
            trx = null;
            return process;
        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }
    }

    private WfProcess createProcessInstance(WfContainerTemplate template, Object businessObject, WTContainerRef containerRef)
            throws WTException {
        return createProcessInstance(template, businessObject, containerRef, true);
    }

    private static WTContainerRef getDefaultContainer() throws WTException {
        return WTContainerHelper.service.getExchangeRef();
    }

    /**
     * A process is active unless its primary business object is marked for
     * delete.
     */
    private static boolean isPboActive(WfExecutionObject execObject) throws WTException {
        WfProcess process = getProcess(execObject);
        // Access control is off only while the context is read, so a business object hidden from
        // the caller still counts.
        boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        WTObject pbo;
        try {
            pbo = (WTObject) process.getContext().getValue("primaryBusinessObject");
        } finally {
            SessionServerHelper.manager.setAccessEnforced(accessEnforced);
        }
        // A process without a primary business object counts as active.
        return pbo == null ? true : !DeleteHelper.isMarkedForDelete(pbo);
    }

    //
    // public WfEngineService interface part
    //
    /**
     * Find the processes running on the objects specified, optionally
     * restricted to the substates of the specified state. Only processes whose
     * primary business object lies in a container of one of the objects are
     * returned.
     *
     * @param objects The objects to search for processes.
     * @param state The state. If null will find all processes
     *            regardless of state.
     * @see WfProcess
     * @return Collection of WfProcess.
     */
    public WTCollection getAssociatedProcesses(WTCollection objects, WfState state) throws WTException
    {
        ProcessData context;
        Object object;
        ReferenceFactory fact;
        QueryResult qr;
        Iterator objectsIter;
        Vector vectorOID;
        String[] stateStrings;
        String[] oids;
        WTContainerRef objectCont;
        Vector vectorContainers;
        Enumeration subStates;
        int num_oids;
        QuerySpec query;
        WTArrayList processes;
        WTValuedHashMap checkedOutObjectsMap;

        fact = new ReferenceFactory();
        vectorOID = new Vector();
        stateStrings = null;
        oids = null;
        vectorContainers = new Vector();

        query = new QuerySpec(WfProcess.class);
        processes = new WTArrayList();
        if (state != null)
        {
            subStates = state.getSubstates();
            while (subStates.hasMoreElements())
            {
                vectorOID.addElement(((WfState)(subStates.nextElement())).toString());
            }
        }
        vectorOID.trimToSize();
        // Only the substates of the given state are collected, not the state itself. A null state,
        // or a state with no substates, leaves stateStrings null, and then no state condition is
        // added to the query.
        int num_states = vectorOID.size();
        if (num_states > 0)
        {
            stateStrings = new String[num_states];
            for (int s = 0; s < num_states; s++)
            {
                stateStrings[s] = (String)(vectorOID.elementAt(s));
            }
        }
        vectorOID.clear();

        Transaction.getCurrentTransaction();
        // Objects whose undo checkout was already validated in this transaction are stored in the
        // transaction context under this key. The map is only read here, and it is null when no
        // such validation has happened.
        checkedOutObjectsMap = (WTValuedHashMap) Transaction.getInContext(StandardWorkInProgressService.VALIDATED_UNDO_CHECKOUT_OBJECTS_KEY, false, false);

        for (objectsIter = objects.persistableIterator(); objectsIter.hasNext();)
        {
            object = objectsIter.next();
            if (object instanceof WTContained)
            {
                // objects of a validated undo checkout are read without access checks
                if ((checkedOutObjectsMap != null) && (checkedOutObjectsMap.wtKeySet().contains(object)))
                {
                    // Access enforcement is switched off only for the container lookup of these
                    // objects. The previous setting is restored in finally, so an exception cannot
                    // leave enforcement off for the rest of the session.
                    boolean isEnforced = SessionServerHelper.manager.setAccessEnforced(false);
                    try
                    {
                        objectCont = WTContainerHelper.getContainerRef((WTContained)object);
                        if (objectCont != null)
                        {
                            vectorContainers.addElement(objectCont);
                        }
                    }
                    finally
                    {
                        SessionServerHelper.manager.setAccessEnforced(isEnforced);
                    }
                }
                else
                {
                    objectCont = WTContainerHelper.getContainerRef((WTContained)object);
                    if (objectCont != null)
                    {
                        vectorContainers.addElement(objectCont);
                    }
                }
            }

            // Every object adds its reference string to the business object filter, contained or
            // not. Only WTContained objects add a container to the set used for the post-query
            // filter.
            vectorOID.addElement(fact.getReferenceString((Persistable) object));
        }

        vectorOID.trimToSize();
        vectorContainers.trimToSize();

        num_oids = vectorOID.size();
        if (num_oids > 0)
        {
            oids = new String[num_oids];
            for (int i = 0; i < num_oids; i++)
            {
                oids[i] = (String)(vectorOID.elementAt(i));
            }
        }
        vectorOID.clear();
        query.appendWhere(new SearchCondition(WfProcess.class, "businessObjReference", oids, true), 0);
        if (stateStrings != null)
        {
            query.appendAnd();
            query.appendWhere(new SearchCondition(WfProcess.class, "state", stateStrings, true), 0);
        }
        qr = PersistenceHelper.manager.find(query);
        // With no container collected, the method returns an empty list even when the query
        // matched processes. Results are kept only when at least one input object sits in a
        // container.
        if (vectorContainers.size() > 0)
        {
            WfProcess proc;
            WTObject businessObject;
            while (qr.hasMoreElements())
            {
                proc = (WfProcess)qr.nextElement();
                context = proc.getContext();
                businessObject = (WTObject)context.getValue("primaryBusinessObject");
                if (businessObject != null)
                {
                    if (businessObject instanceof WTContained)
                    {
                        objectCont = WTContainerHelper.getContainerRef((WTContained)businessObject);
                        // A matched process is returned only if its primaryBusinessObject is
                        // WTContained and lies in one of the input objects' containers. A process
                        // with a null or uncontained business object is dropped.
                        if ((objectCont != null) && vectorContainers.contains(objectCont))
                        {
                            processes.add(proc);
                        }
                    }
                }
            }

        }//if (vectorContainers.size() > 0)
	return processes;
    }

    /**
     * Drains the query result, so qr is exhausted afterwards. The list is presized from qr.size().
     */
    private static WTArrayList toWTArrayList( QueryResult qr ) {
		WTArrayList list = new WTArrayList(qr.size());
		while (qr.hasMoreElements()) {
			list.add((Persistable)qr.nextElement());
		}
		return list;
	}

    /**
     * Adds AND only when a condition already exists, so the first appended condition is never
     * preceded by a dangling AND.
     */
    private void appendAnd(QuerySpec query)
    {
        if (query.getConditionCount() > 0)
            query.appendAnd();
    }

    /**
     * Returns the first entry of the queue with the given entry number, or null. Any exception is
     * swallowed and logged at debug level, so null can mean either not found or a failed query.
     */
    public WtQueueEntry getQueueEntry(WtQueue queue, long entryID)
    {
        Enumeration entries;
        SearchCondition cond;
        QuerySpec query;
        WtQueueEntry entry = null;
        try
        {
            query = new QuerySpec(WtQueueEntry.class);
            cond = new SearchCondition(WtQueueEntry.class, "queueRef.key", "=", PersistenceHelper.getObjectIdentifier(queue));
            query.appendSearchCondition(cond);
            query.appendAnd();
            cond = new SearchCondition(WtQueueEntry.class, "entryNumber", "=", entryID);
            query.appendSearchCondition(cond);
            entries = PersistenceServerHelper.manager.query(query);
            if (entries.hasMoreElements())
            {
                entry = (WtQueueEntry) entries.nextElement();
            }
            else
            {
                if (logger.isTraceEnabled())
                {
                    logger.trace("** ERROR ** getQueueEntry unable to locate entry " + entryID + ".");
                }
            }
        }
        catch (Exception e)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug(e.getLocalizedMessage(), e);
            }
        }
        return entry;
    }

    /**
     * Build principal distribution list for workflow activity. If eventSource
     * parameter is a process the method returns the principals resolved from
     * its assignment, or its responsible participants if the assignment
     * resolves to no one. If it is an activity then following principals
     * will be put into the list:
     *
     * <ul>
     *   <li>assignees for parent process if "includeParentAssignments"
     *     parameter is <code>true</code></li>
     *   <li>owners of incomplete work items for this activity if
     *     "includeWorkItems" parameter is <code>true</code></li>
     *   <li>default assignees for this activity if "includeDefaults"
     *     parameter is <code>true</code></li>
     * </ul>
     *
     * @param eventSource object from which list of principals should
     *          be resolved
     * @param includeWorkItems indicator should the list include work item
     *          owners of the specified activity
     * @param includeDefaults indicator should the list include default assignees
     *          of the specified activity
     * @param includeParentAssignments indicator should the list include assignees
     *          of parent of the specified activity
     * @return a distribution list of WTPrincipals
     */
    static
    public WTDistributionList buildDistributionList(WfExecutionObject eventSource, boolean includeWorkItems, boolean includeDefaults, 
    boolean includeParentAssignments) throws WTException
    {

        WTDistributionList list;
        Enumeration assign;
        Enumeration roles;
        Enumeration wiLink;
        WorkItem wi;
        WfTemplateObject eventSourceTempl;
        WfTemplateProcessor wfProcess;
        WTPrincipal ownerPrinc;

        wi = null;

        list = new WTDistributionList ();
        // resolve activity template
        eventSourceTempl = (WfTemplateObject) (eventSource.getTemplate()).getObject();
        wfProcess = new WfTemplateProcessor();
        if (eventSource instanceof WfProcess)
        {
            assign = resolveAssignment((WfProcess) eventSource, eventSourceTempl);
            // When the process assignment resolves to no one, the responsible participants are
            // used instead. The two sources are never combined.
            if (!assign.hasMoreElements())
            {
                roles = WfEngineHelper.service.getResponsibleParticipants(eventSource);

                while (roles.hasMoreElements())
                {
                    list.addPrincipal (((WTPrincipalReference)roles.nextElement()).getPrincipal());
                }
            }
            else
            {
                while (assign.hasMoreElements())
                {
                    list.addPrincipal (((WTPrincipalReference)assign.nextElement()).getPrincipal());
                }
            }

        }//if (eventSource instanceof WfProcess)
        else if (eventSource instanceof WfAssignedActivity)
        {
            WfAssignedActivity activity = (WfAssignedActivity) eventSource;
            WfProcess startingProcess = activity.getParentProcess();
            // The assignments are read before the parent assignments are added, but they are
            // consumed only when includeWorkItems is true.
            assign = activity.getAssignments();

            // get assignments for the parent process
            if (includeParentAssignments)
            {
                Enumeration parentAssign = resolveAssignment(startingProcess, eventSourceTempl);
                while (parentAssign.hasMoreElements())
                {
                    list.addPrincipal (((WTPrincipalReference)parentAssign.nextElement()).getPrincipal());
                }
            }
            if (includeWorkItems)
            {
                while (assign.hasMoreElements())
                {
                    WfAssignment assignmentObject = (WfAssignment) assign.nextElement();
                    wiLink = PersistenceHelper.manager.navigate (assignmentObject, "workItem", WorkItemLink.class, true);
                    while (wiLink.hasMoreElements())
                    {
                        wi = (WorkItem)wiLink.nextElement();
                        // Only incomplete work items count, and a work item without an owner
                        // principal is skipped.
                        if (!wi.isComplete())
                        {
                            ownerPrinc = (WTPrincipal)(wi.getOwnership().getOwner()).getObject();
                            if (ownerPrinc != null)
                            {
                                list.addPrincipal(ownerPrinc);
                            }
                        }

                    } //end while (wiLink.hasMoreElements) {
                }
            }//if (includeWorkItems)
		// assemble list with default assignment from activity definition
            if (includeDefaults)
            {
                roles = activity.getDefaultParticipants();
                while (roles.hasMoreElements())
                {
                    list.addPrincipal(((WTPrincipalReference) roles.nextElement()).getPrincipal());
                }
            }

            // wi holds the last work item visited by the loop above, whether complete or not. It
            // is still null when includeWorkItems is false or no work item was found.
            wfProcess.setWorkItemId (PersistenceHelper.getObjectIdentifier (wi));
        }//else if(eventSource instanceof WfAssignedActivity)
        return list;

    }

    //
    // internal methods part
    //

    private static WorkItem getWorkItem(WfExecutionObject eventSource) throws WTException
    {
        Enumeration wiLink;
        Enumeration assignments;
        Persistable assignmentObject;

        wiLink = null;
        assignments = null;
        WorkItem wi;

        // The lookup happens only when WORKITEM_LINK is set and the source is an assigned
        // activity. Otherwise null is returned, and notifications carry no work item id.
        if (eventSource instanceof WfAssignedActivity && WORKITEM_LINK)
        {
            assignments = ((WfAssignedActivity) eventSource).getAssignments ();
            while (assignments.hasMoreElements())
            {
                assignmentObject = (WfAssignment)(assignments.nextElement());
                wiLink = PersistenceHelper.manager.navigate(assignmentObject, "workItem", WorkItemLink.class, true);
                while (wiLink.hasMoreElements())
                {
                    wi = (WorkItem)wiLink.nextElement();
                    if (!wi.isComplete())
                    {
                        // The first incomplete work item wins, in assignment order and then link
                        // order. Later open work items of the same activity are ignored.
                        return wi;
                    }
                }      // end while (wiLink.hasMoreElements) {
            }            // end while (assignments.hasMoreElements()) {
        }               // end if (eventSource instanceof WfAssignedActivity) {
        return null;
    }

    /**
     * Send approaching deadline warning notification
     * @param eventSource notification originating object - process or activity
     * @param recipients distribution list for notification recipients
     */
    private static void sendApproachingDeadlineMessage(WfExecutionObject eventSource, WTDistributionList recipients) throws WTException
    {
        if (logger.isTraceEnabled())
        {
            logger.trace("   sendApproachingDeadlineMessage - IN");
        }
        WfNotificationTemplateProcessor email = new WfNotificationTemplateProcessor();
        HashMap attrMap = new HashMap();
        WorkItem wi = getWorkItem(eventSource);

        // Each value is set both on the processor and in attrMap, and attrMap is handed over as
        // the context object. Keep the two in step when adding fields.
        if (wi != null)
        {
            email.setWorkItemId(PersistenceHelper.getObjectIdentifier(wi));
            attrMap.put("WorkItemId", PersistenceHelper.getObjectIdentifier(wi));
        }

        email.setEventSourceId(getOid(eventSource));
        attrMap.put("EventSourceId", getOid(eventSource));
        email.setTitleKey("34");
        attrMap.put("TitleKey", "34");

        email.setProjectLinkStyle(isProjectLink(eventSource));
        attrMap.put("ProjectLinkStyle", isProjectLink(eventSource));
    	// The parent id is added only when the event source has a parent process.
    	wt.workflow.engine.WfProcess parent = getParent(eventSource);
    	if ( parent != null )
    	{
	        email.setEventSourceParentId(getOid(parent));
    	    attrMap.put("EventSourceParentId", getOid(parent));
    	}
        email.setContextObj(attrMap);

        TemplateEmailNotification msg = new TemplateEmailNotification(recipients);

        msg.setSubjectResource("wt.workflow.engine.engineResource");
        msg.setSubjectMessageKey("18");
        // report object name in message
        msg.setSubjectInserts (new Object[] { eventSource.getName() });
        // e-mail template and content generator
        msg.setTemplateProcessor(email);
        msg.setTemplate(TemplateName.getWindchill("workflow/ApproachingDeadlineNotification"));
        msg.setSender(NOTIFICATION_SENDER);
        NotificationHelper.manager.send(msg);
        if (logger.isTraceEnabled())
        {
            logger.trace("   sendApproachingDeadlineMessage - OUT");
        }
    }    // sendApproachingDeadlineMessage

    /**
     * Send past deadline warning notification.
     * @param eventSource notification originating object - process or activity
     * @param recipients distribution list for notification recipients
     */
    private static void sendPastDeadlineMessage(WfExecutionObject eventSource, WTDistributionList recipients) throws WTException
    {
        if (logger.isTraceEnabled())
        {
            logger.trace("   sendPastDeadlineMessage - IN");
        }

        WfNotificationTemplateProcessor email = new WfNotificationTemplateProcessor();
        HashMap attrMap = new HashMap();

        // Unlike the approaching deadline message, the values are passed only through attrMap and
        // not through the processor setters.
        attrMap.put("EventSourceId", getOid(eventSource));
        attrMap.put("TitleKey", "68");
        attrMap.put("ProjectLinkStyle", isProjectLink(eventSource));
    	wt.workflow.engine.WfProcess parent = getParent(eventSource);
    	if ( parent != null )
    	{
    	    attrMap.put("EventSourceParentId", getOid(parent));
    	}
        WorkItem wi = getWorkItem(eventSource);

        if (wi != null)
        {
            attrMap.put("WorkItemId", PersistenceHelper.getObjectIdentifier(wi));
        }

        email.setContextObj(attrMap);

        TemplateEmailNotification msg = new TemplateEmailNotification(recipients);

        msg.setSubjectResource("wt.workflow.engine.engineResource");
        msg.setSubjectMessageKey("19");
        msg.setSubjectInserts (new Object[] { eventSource.getName() });
        msg.setTemplateProcessor(email);
        msg.setTemplate(TemplateName.getWindchill("workflow/PastDeadlineNotification"));
        msg.setSender(NOTIFICATION_SENDER);
        NotificationHelper.manager.send(msg);

        if (logger.isTraceEnabled())
        {
            logger.trace("   sendPastDeadlineMessage - OUT");
        }
    }    // sendPastDeadlineMessage

    /**
     * Picks the requester activity with the highest object id from the enumeration. For example,
     * entries with ids 101, 250 and 180 return the one with id 250. Every element must be a
     * WfRequesterActivity, or the cast fails. Entries with the same id collapse to the last one
     * read. The enumeration must not be empty, because TreeSet.last() throws
     * NoSuchElementException on an empty set.
     */
    private WfExecutionObject getReqActLatestIterationProc(Enumeration acc)
    {
        WfExecutionObject win;
        WfExecutionObject res;
        HashMap tempMap;
        tempMap = new HashMap();
        while (acc.hasMoreElements())
        {
            win = (WfExecutionObject)acc.nextElement();
            if (logger.isTraceEnabled())
            {
                logger.trace("  WfRequesterActivity process found:" + ((WfRequesterActivity) win).getPersistInfo().getObjectIdentifier().getId());
            }
            tempMap.put(((WfRequesterActivity) win).getPersistInfo().getObjectIdentifier().getId(), win);
        }
        // the entry with the highest object id wins
        TreeSet sortedKeySetForStoredKeys;
        sortedKeySetForStoredKeys = new TreeSet(tempMap.keySet());
        res = (WfExecutionObject) tempMap.get(sortedKeySetForStoredKeys.last());
        return res;
    }

    /**
     * Check whether the process performing the node runs the template
     * iteration targeted by the proxy template.
     * @param node activity node to check
     * @param proxyTemplate activity template for the specified node
     * @return true if the iterations match - it is latest one
     */
    private boolean setLatestStoredFlag(WfNode node, WfProxyTemplate proxyTemplate) throws WTException
    {
        boolean retValue = false;
        // The stored iteration is the one the proxy template targets. The performing process's
        // template iteration is compared against it by identifier value.
        IterationIdentifier storedTemplateIterationId = proxyTemplate.getTargetTemplate().getIterationIdentifier();

        WfProcessTemplate proxyProcTempl = null;
        // resolve node performer
        Object tmpPerf = ((WfRequesterActivity)node).getPerformerRef().getObject();
        // A performer that is not a WfProcess leaves the result false.
        if (tmpPerf instanceof WfProcess)
        {
            WfProcess locProcess = (WfProcess) tmpPerf;
            try
            {
                proxyProcTempl = (WfProcessTemplate) (locProcess.getTemplate().getObject());
                // if the ids are matching, then the proc is latest
                if (proxyProcTempl.getIterationInfo().getIdentifier().getValue().
                		equals(storedTemplateIterationId.getValue()))
                {
                    retValue = true;
                }
            }
            catch (WTRuntimeException wterre)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug(wterre.getLocalizedMessage(), wterre);
                }
                if ( wterre.getNestedThrowable() instanceof 
                		ObjectNoLongerExistsException )
                {
                	retValue = false;
                }
            }
        }
        return retValue;
    }

    /**
     * Analyse and update dynamic information on the activity.
     * @param activity activity to be updated
     * @return [] array, with indicators that related information
     * has been changed updated: [0] = due date or duration,
     * [1] = assignee notification, [2] = instruction
     */
    private boolean[] updateDynamicVariables(WfActivity activity) throws WTException
    {
        if (logger.isTraceEnabled())
        {
            logger.trace("=> updateDynamicVariables - IN:\n" + activity.getContext());
        }

        ProcessData activityContext = activity.getContext();
        // store original context - used for later comparision
        ProcessData contextCopy = activityContext.copy();
        WfContainer contextContainer = (WfContainer) activity.getParentProcessRef().getObject();
        ProcessData containerContext = contextContainer.getContext();

        WfVariableMap varMap = activity.getInputVariableMap();

        // indicator of context update
        boolean contextChanged = false;
        boolean[] changeIndicator =
        {
            false, false, false };

        if (logger.isTraceEnabled())
        {
            logger.trace("   container values:\n" + contextContainer.getContext());
        }

        // nothing to update if one of maps is null
        if ((containerContext != null) && (varMap != null))
        {
            // resolve list of assignments to update
            VariableNamePair[] pairs = varMap.getVariablePairs();
            // Each pair maps a source variable in the parent process context to a destination
            // variable in the activity context. Pairs with a missing or null value on either side
            // are skipped, except that an instruction may have a null activity value.
            for (int t = 0; t < pairs.length; t++)
            {
                WfVariable parentVar = containerContext.getVariable(pairs[t].getSource());
                // if variable has not been resolved
                if (parentVar == null)
                {
                    continue;
                }
                Object varValue = null;
                try
                {
                    varValue = parentVar.getValue();
                }
                catch (Exception e)
                {
                    if (logger.isDebugEnabled())
                    {
                        logger.debug(e.getLocalizedMessage(), e);
                    }
                }
                if (varValue == null)
                {
                    continue;
                }
                Class varClass = varValue.getClass();
                WfVariable activVar;
                if ((WfDueDate.class.isAssignableFrom(varClass) || WfDuration.class.isAssignableFrom(varClass)))
                {
                    // resolve corresponding activity variable
                    activVar = activityContext.getVariable(pairs[t].getDestination());
                    // no variable to update
                    if (activVar == null)
                    {
                        continue;
                    }
                    Object activValue = activVar.getValue();
                    // not working with nulls
                    if (activValue == null)
                    {
                        continue;
                    }
                    java.sql.Date parentStart = null;
                    java.sql.Date childStart = null;
                    int parentDuration = Integer.MAX_VALUE;
                    int childDuration = Integer.MAX_VALUE;
                    if (WfDueDate.class.isAssignableFrom(varClass))
                    {
                        parentStart = ((WfDueDate) varValue).getDeadline();
                        childStart = ((WfDueDate) activValue).getDeadline();
                        // compare references of dates (can be null)
                        if ((childStart != parentStart) && ((parentStart == null) || !parentStart.equals(childStart)))
                        {
                            changeIndicator[0] = true;
                        }
                        else
                        {
                            changeIndicator[0] = false;
                        }
                    }
                    if (WfDuration.class.isAssignableFrom(varClass))
                    {
                        parentDuration = ((WfDuration) varValue).getDuration();
                        childDuration = ((WfDuration) activValue).getDuration();
                        // The duration check only ever sets indicator [0] to true; it never clears
                        // it. Initialising the durations to Integer.MAX_VALUE has no effect,
                        // because both are overwritten before the comparison.
                        if (parentDuration != childDuration)
                        {
                            changeIndicator[0] = true;
                        }
                    }
                    // update activity variable
                    activVar.setValueObject(parentVar.getValueObject());
                    contextChanged = true;
                }
                if (WfAssigneeNotification.class.isAssignableFrom(varClass))
                {
                    // resolve corresponding activity variable
                    activVar = activityContext.getVariable(pairs[t].getDestination());
                    // no variable to update
                    if (activVar == null)
                    {
                        continue;
                    }
                    Object activAssigneeValue = activVar.getValue();
                    // not working with nulls
                    if (activAssigneeValue == null)
                    {
                        continue;
                    }
                    if (!((WfAssigneeNotification) varValue).equals((WfAssigneeNotification) activAssigneeValue))
                    {
                        changeIndicator[1] = true;
                    }

                    // update activity variable
                    activVar.setValueObject(parentVar.getValueObject());
                    contextChanged = true;
                }
                // if instruction variable
                if (WfInstruction.class.isAssignableFrom(varClass))
                {
                    // resolve corresponding activity variable
                    activVar = activityContext.getVariable(pairs[t].getDestination());
                    // no variable to update
                    if (activVar == null)
                    {
                        continue;
                    }
                    Object activAssigneeValue = activVar.getValue();
                    // As with deadlines, two null references count as equal. The else branch lets
                    // the last instruction pair decide indicator [2].
                    if ((activAssigneeValue != varValue) && ((activAssigneeValue == null) || !activAssigneeValue.equals(varValue)))
                    {
                        changeIndicator[2] = true;
                    }
                    else
                    {
                        changeIndicator[2] = false;
                    }
                    // update activity variable
                    activVar.setValueObject(parentVar.getValueObject());
                    contextChanged = true;
                }

            }
        }
        // The change event is sent before "self" is refreshed below, so the event sees the context
        // without that update.
        if (contextChanged)
        {
            // update child activity
            WfEngineServerHelper.service.changeDataEvent(activity, contextCopy);
        }
        // update activity self reference in activity-owned context
        activity.getContext().setValue("self", ObjectReference.newObjectReference(activity));
        if (logger.isTraceEnabled())
        {
            logger.trace("   updateDynamicVariables - OUT:\n" + activity.getContext());
        }
        return changeIndicator;
    }

    /**
     * @return the organization administrator principal, or null if one could
     *    not be found.
     */
    @Override
    public WTPrincipal getOrgAdmin (WfProcess process) throws WTException
    {
        OrgContainer orgContr = null;
        WTPrincipal organizationAdmin = null;
        // Access enforcement is off during the lookup, so the org container and its administrators
        // are found regardless of the caller's rights. The setting is restored in finally.
        boolean isEnforced = SessionServerHelper.manager.setAccessEnforced(false);

        try
        {
            orgContr = WTContainerHelper.service.getOrgContainer(process);
            if (orgContr != null)
            {
                if (logger.isTraceEnabled())
                {
                    logger.trace(">>>found orgContainer");
                }
                organizationAdmin = WTContainerServerHelper.getAdministratorsReadOnly(orgContr);
                if ( logger.isTraceEnabled() )
                {
                	logger.trace ( ">>>found org admin: " + organizationAdmin.getName() );
                }
            }
        }
        finally
        {
            SessionServerHelper.manager.setAccessEnforced(isEnforced);
        }
        return organizationAdmin;
    }
    
		/**
		 * Builds a one-element list holding the current session principal as subscription
		 * recipient. If the recipient cannot be created, the error is logged at debug level and an
		 * empty list is returned instead of throwing.
		 */
		private static WTArrayList createSubscribersList()
		{
				WTPrincipal tempPrincipal = null;
				WTArrayList notifArrayList = new WTArrayList();
				NotifySubscriptionRecipient subscriber = null;
				if(logger.isTraceEnabled()) logger.trace(">>>In createSubscribersList method");

				try
				{
						tempPrincipal = SessionHelper.manager.getPrincipal();
						if(logger.isDebugEnabled()) logger.debug("-------principal--"+ tempPrincipal.toString());
						subscriber = NotifySubscriptionRecipient.newNotifySubscriptionRecipient(tempPrincipal, (byte)0);
				}catch(WTException exp)
				{
						if(logger.isDebugEnabled())
						{
								logger.debug("Could not create NotifySubscriptionRecipient object in StandardWfEngineService.java");
								logger.debug(exp.getLocalizedMessage(), exp);
						}
				}
				if(subscriber != null)
				{
						notifArrayList.add(subscriber);
				}

				if(logger.isTraceEnabled()) logger.trace(">>>Out createSubscribersList method");
				return notifArrayList;
		}

		/**
		 * Always returns a subscription, named after the process. Its subject is assembled from
		 * localized resource messages in the current context locale. A property veto leaves the
		 * object partly populated and is only logged.
		 */
		private static NotificationSubscription createNotificationSubscriptionObject(WfProcess process)
		{
				NotificationSubscription ns = new NotificationSubscription();
				if(logger.isTraceEnabled()) logger.trace(">>>In createNotificationSubscriptionObject method");
				try
				{
						String processName = process.getName();
						ns.setName(processName);
						Locale loc = WTContext.getContext().getLocale();
						String resourceName = "wt.notify.templateProcessor.templateProcessorResource";
						String cmWfNotifyPrefix = WTMessage.getLocalizedMessage (resourceName, "60", null, loc);
						String cmWfNotifyActivity = WTMessage.getLocalizedMessage (resourceName, "411", null, loc);
						String cmWfNotifyActivitySuf = WTMessage.getLocalizedMessage (resourceName, "2", null, loc);
						String cmWfNotifyProcess = WTMessage.getLocalizedMessage (resourceName, "63", new String[]{processName}, loc);
						String cmWfNotifyOfType = WTMessage.getLocalizedMessage (resourceName, "64", new String[]{process.getDisplayType().toString()}, loc);

						// The order is prefix, suffix, quoted activity text, process text, then
						// type text. The process and type texts carry the process name and display
						// type as inserts.
						String subject = cmWfNotifyPrefix + cmWfNotifyActivitySuf + " " + "'" + cmWfNotifyActivity + "'" + " " + cmWfNotifyProcess + " " + cmWfNotifyOfType;
						if(logger.isDebugEnabled()) logger.debug(">>>Subject --->" + subject);
						ns.setSubject(subject);
						ns.setMessage("");// no custom message
						ns.setExpirationTime(null);
						// The subscription sends immediately, never expires, and carries an empty
						// custom message.
						ns.setSendImmediate(true);
						ns.setFromUser((byte)1);
				}catch(WTPropertyVetoException exp)
				{
						if(logger.isDebugEnabled()) logger.debug("Could not set NotificationSubscription object parameters(s) in StandardWfEngineService.java" + exp);
				}
				if(logger.isTraceEnabled()) logger.trace(">>>Out createNotificationSubscriptionObject method");
				return ns;
		}

    private static WTCollection createTargetObjectsCollection(Object obj) {
        if (logger.isTraceEnabled()) logger.trace(">>>Out createTargetObjectsCollection method--obj-"+obj);

        WTCollection targetObjects = new WTArrayList();

        // Only a WfProcess becomes a target. Any other object, or null, gives an empty collection.
        if (obj instanceof WfProcess)
            targetObjects.add((WfProcess)obj);

        if (logger.isTraceEnabled()) logger.trace(">>>Out createTargetObjectsCollection method--");

        return targetObjects;

    }

    private static java.util.HashMap<String, WTStringMap> createEventsHashMap() throws WTException{

        java.util.HashMap<String, WTStringMap> eventsHashMap = new java.util.HashMap<String, WTStringMap>();
        // The single event key maps to an empty filter map, so no extra filtering applies to it.
        eventsHashMap.put("CHANGE_WORKFLOW_STATE", new WTStringMap());
        if (logger.isTraceEnabled()) logger.trace(">>>In/Out createEventsHashMap method--");

        return eventsHashMap;
    }

    public static void updateSubscription(Collection<CompositeNotificationSubscription> compositeSubscriptions,WfProcess process,Boolean updateStateChangeSubscription)throws WTException{
        if (logger.isTraceEnabled()) logger.trace(">>>In updateSubscription method");
        try {         
            // An empty collection leaves all subscriptions untouched.
            if(compositeSubscriptions.size()>0){
                java.util.Iterator recipientIterator = NotificationHelper.manager.getNotificationSubscriptionRecipients(process, null, null, null).iterator();
                WTPrincipal newRecipient = null;
                // Only the last recipient returned is kept. With no recipients, newRecipient stays
                // null.
                while(recipientIterator.hasNext()){
                    newRecipient = (WTPrincipal)((ObjectReference)recipientIterator.next()).getObject();
                }
                NotificationSubscription notificationSubscription = StandardWfEngineService.createNotificationSubscriptionObject(process);
                String subject = notificationSubscription.getSubject();
                // True turns a state-change subject into a checkpoint subject, and false the
                // reverse. replaceFirst changes only the first occurrence, and neither phrase
                // holds regex metacharacters.
                if(updateStateChangeSubscription)
                    subject = subject.replaceFirst("Process State Change Event","Process Checkpoint Event");
                else
                    subject = subject.replaceFirst("Process Check Point Event","Process State Change Event");
                notificationSubscription.setSubject(subject);
                java.util.HashMap<String, WTStringMap> eventsFilterHashMap = StandardWfEngineService.createEventsHashMap();
                WTCollection targetObjects =  StandardWfEngineService.createTargetObjectsCollection(process);
                WTArrayList notifyRecipientsList = new WTArrayList();
                NotifySubscriptionRecipient notifySubscriptionRecipient = null;
                notifySubscriptionRecipient = NotifySubscriptionRecipient.newNotifySubscriptionRecipient(newRecipient, 0);
                if(notifySubscriptionRecipient!=null)
                    notifyRecipientsList.add(notifySubscriptionRecipient);

                // The same subject, recipient, target and event filter are applied to every
                // existing composite subscription.
                Iterator iterator = compositeSubscriptions.iterator();
                while(iterator.hasNext()){
                    CompositeNotificationSubscription existingCompositeSubscription = (CompositeNotificationSubscription)iterator.next();
                    NotificationHelper.manager.updateObjectSubscriptions(notificationSubscription, notifyRecipientsList, targetObjects, eventsFilterHashMap, false, existingCompositeSubscription);
                }
            }
        } catch (WTException e) {
            if (logger.isDebugEnabled()) logger.debug("Could not create NotifySubscriptionRecipient object in StandardWfEngineService.java");
            if (logger.isDebugEnabled()) logger.debug(e.getLocalizedMessage(),e);
        } catch (WTPropertyVetoException e) {
            if (logger.isDebugEnabled()) logger.debug("Could not create NotifySubscriptionRecipient object in StandardWfEngineService.java");
            if (logger.isDebugEnabled()) logger.debug(e.getLocalizedMessage(),e);
        }
        if (logger.isTraceEnabled()) logger.trace(">>>Out updateSubscription method");
    }

    /**
     * Computes the deadline of the (assigned) activity.
     * @param act The assigned activity
     * @param timeout The timeout for this computation.
     **/
    public void computeDeadline( WfAssignedActivity act, long timeout )
    {
        try
        {
            // Any failure in the computation is logged at debug and swallowed, so the deadline may
            // stay unchanged.
            act.computeDeadline( timeout );
        }
        catch (Exception e)
        {
            if (logger.isDebugEnabled()) logger.debug(e.getLocalizedMessage(),e);
        }
    }

    /**
     * Get the voting events for the given process
     * @param process WfProcess for which the events are searched
     */
    private QueryResult getVotingEventsForProcess(WfProcess process) throws WTException{
        if(logger.isTraceEnabled())logger.trace("getVotingEventsForProcess : IN..."+process.getName());
        /* Build the query, execute it and get the result */
        QuerySpec select = new QuerySpec();
        // Only the audit rows are selected. The process class is joined only to match processKey
        // and, when given, to restrict to one process id.
        int auditIndex = select.appendClassList(WfVotingEventAudit.class, true);
        int processIndex = select.appendClassList(WfProcess.class, false);
        try{
            // A failure to exclude subclasses is only logged, and the query still runs.
            select.setDescendantQuery(false);
        } catch(wt.util.WTPropertyVetoException wte){
            if(logger.isDebugEnabled())logger.debug(wte.getLocalizedMessage(), wte);
        }
        select.appendWhere(new SearchCondition(
            WfVotingEventAudit.class, "processKey",
            WfProcess.class, "key"),
            new int[]{ auditIndex, processIndex });
        // With a null process, voting events of every process are returned.
        if( process != null )
        {
            select.appendAnd();
            select.appendWhere(new SearchCondition(
                WfProcess.class,
                "thePersistInfo.theObjectIdentifier.id",
                "=",
                getId(process) ),
                new int[]{ processIndex });
        }
        try {
            // Unlike the descendant setting, a failure here aborts the query.
            select.setQuerySet(false);
        } catch (wt.util.WTPropertyVetoException wte){
            if(logger.isDebugEnabled())logger.debug(wte.getLocalizedMessage(), wte);
            throw new WTException(wte);
        }
        select.appendOrderBy(new OrderBy(
            new ClassAttribute(WfVotingEventAudit.class, "thePersistInfo.modifyStamp"), true),
            new int[] {auditIndex});
        if(logger.isTraceEnabled())logger.trace("Query Spec :: "+select);
        QueryResult qr = PersistenceHelper.manager.find((StatementSpec)select);
        if(logger.isTraceEnabled())logger.trace("getVotingEventsForProcess : OUT..."+qr.size());
        return qr;
    }


    private long addScheduleQueueEntry( Timestamp timeToScheduleFor,
            WfExecutionObject execObj,
            WTPrincipal performingPrincipal, boolean forAssignee)
    throws WTException {

    	if(logger.isTraceEnabled())logger.trace("=>  Engine.addScheduleQueueEntry: IN+ deadLineTimeStamp"+
                timeToScheduleFor + "WfExecutionObject :" + execObj+ "isForAssignee :" + forAssignee);

        int tripCount = 1;

        if( execObj instanceof WfAssignedActivity ) {

            // Records the trip the deadline belongs to as the current trip count plus one. For
            // example, count 2 gives 3, and the callback later drops the entry once the activity's
            // count is past 3. Other execution objects always use 1.
            tripCount = ((WfAssignedActivity)execObj).getTripCount() + 1;
        }
        /* schedule the notification at the deadline time */
        Class[] argTypes = {ObjectIdentifier.class,Boolean.class, java.lang.Integer.class};
        Object[] argVals = {getOid(execObj), forAssignee,tripCount};

        java.util.TimeZone tzToUse = null;
        Timestamp current =new Timestamp(System.currentTimeMillis());
        
        logger.trace("addScheduleQueueEntry current time "+current+"time to deadline "+timeToScheduleFor);

        // A deadline already in the past is moved to now, so the entry runs at once rather than
        // being scheduled for an earlier time.
        if(timeToScheduleFor.before(current))
        	timeToScheduleFor=current;

        wt.org.WTPrincipal pendingAssignedPrincipal = performingPrincipal;

        ScheduleQueueEntry queueEntry = workflowScheduleQueue.addEntry(pendingAssignedPrincipal,
                "processTimeToDeadline", CLASSNAME, argTypes, argVals,
                timeToScheduleFor);


        // The entry is re-read so that the entry number assigned when it was stored is available.
        // The execution object keeps that number only when it is present.
        queueEntry = (ScheduleQueueEntry) PersistenceHelper.manager.refresh(
                queueEntry );
        Long queEntryNum =  queueEntry.getEntryNumber();
        if ( queEntryNum != null ) {
            execObj.setAdSQEN( queEntryNum );
        }
        if(logger.isTraceEnabled())logger.trace("=> Engine.addScheduleQueueEntry: OUT");
        return queEntryNum;
    }

    private long addScheduleQueueEntry( Timestamp timeToScheduleFor,
            WfExecutionObject execObj,
            WTPrincipal performingPrincipal )
    throws WTException {

    	if(logger.isTraceEnabled())logger.trace("=>  Engine.addScheduleQueueEntry: IN+ deadLineTimeStamp"+
                timeToScheduleFor + "WfExecutionObject :" + execObj);

        int tripCount = 1;

        if( execObj instanceof WfAssignedActivity ) {

            tripCount = ((WfAssignedActivity)execObj).getTripCount() + 1;
        }
        /* schedule the notification at the deadline time */
        Class[] argTypes = {ObjectIdentifier.class, java.lang.Integer.class};
        Object[] argVals = {getOid(execObj), tripCount};

        java.util.TimeZone tzToUse = null;
        Timestamp current =new Timestamp(System.currentTimeMillis());
        logger.trace("addScheduleQueueEntry current time "+current+"time to deadline "+timeToScheduleFor);

        if(timeToScheduleFor.before(current))
        	timeToScheduleFor=current;

        wt.org.WTPrincipal pendingAssignedPrincipal = performingPrincipal;

        ScheduleQueueEntry queueEntry = workflowScheduleQueue.addEntry(pendingAssignedPrincipal,
                "processTimeToDeadline", CLASSNAME, argTypes, argVals,
                timeToScheduleFor);


        queueEntry = (ScheduleQueueEntry) PersistenceHelper.manager.refresh(
                queueEntry );
        Long queEntryNum =  queueEntry.getEntryNumber();
        if ( queEntryNum != null ) {
            execObj.setAdSQEN( queEntryNum );
        }
        if(logger.isTraceEnabled())logger.trace("=> Engine.addScheduleQueueEntry: OUT");
        return queEntryNum;
    }

    /**
     * call-back method from the scheduler to notify me that the time has come
     * to check if i'm past due
     * @param actOid OID of the activity
     * @param forAssignees Whether this notification is for activity assignees
     		 * or the responsible role.
     * @param trips TripCount of the activity
     **/
    public static void processTimeToDeadline( ObjectIdentifier actOid, Boolean forAssignees,Integer trips)
    throws WTException {

    	WfExecutionObject execObj = null;
         try
         {
             /*Get the executionObject*/
            execObj = ( WfExecutionObject ) PersistenceHelper.manager.refresh( actOid );
 
         }catch(ObjectNoLongerExistsException e)
         {
             // A deleted activity ends the callback quietly, so the queue entry completes without
             // a message.
             logger.error("=> Engine.processTimePastDeadline: execution object is already deleted. do nothing");
             return;
         }
    	if(execObj instanceof WfAssignedActivity )
    	{
    		// A trip count above the one recorded when this entry was scheduled means the activity
    		// has been entered again since, so the entry is stale and sends nothing. Equal counts
    		// go on to the check.
    		if(((WfAssignedActivity)execObj).getTripCount() > trips)
    			return;
    	}
    	
    	processTimeToDeadline(actOid, forAssignees);
    			
    	
    }   
    
    public static void processTimeToDeadline( ObjectIdentifier actOid, Boolean forAssignees )
    throws WTException {
        if(logger.isTraceEnabled())logger.trace("=> Engine.processTimeToDeadline: " +
                actOid);

        boolean notifyAssignees = false;
        boolean notifyRespRole = false;

        /* get the execution object */
        WfExecutionObject execObj =
            (WfExecutionObject ) PersistenceHelper.manager.refresh( actOid );

        // A refresh that yields nothing or a deleted object ends the callback without a message.
        if(execObj==null || PersistenceHelper.isDeleted(execObj)) {

        	if(logger.isTraceEnabled())logger.trace("   processTimeToDeadline: object has been deleted");

            return;
        }

        // Closed objects and those whose business object is inactive get no approaching-deadline
        // message.
        if( WfState.CLOSED.includes( execObj.getState() ))
            return;
        if(!isPboActive(execObj))
            return;

        if ( forAssignees.booleanValue() )
        {
            notifyAssignees = true;
        }
        else
        {
            notifyRespRole = true;
        }

           // Without this configuration, the flags stay as chosen by forAssignees: exactly one of
           // assignees or responsible role.
           boolean configuredFlag = execObj.getEventConfiguration().isNotifyOnApproachingDeadline();
           if(logger.isTraceEnabled())logger.trace("   processTimeToDeadline.execObj.getEventConfiguration().isNotifyOnApproachingDeadline()::"+configuredFlag);
          if(configuredFlag) {

              //need to check whether notify flag is modified using steps varnotification.
              WfAssigneeNotification varNotification = execObj.getVarNotification();
              boolean varNotifyAssignees = false;
              boolean varNotifyRespRole = false;
              if(varNotification!=null){
                  varNotifyAssignees = varNotification.isNotifyAssignees();
                  varNotifyRespRole = varNotification.isNotifyResponsibleRole();
              }
              if(logger.isTraceEnabled())
            	  logger.trace("   processTimeToDeadline.varNotifyAssignees:"+varNotifyAssignees+" varNotifyRespRole:"+varNotifyRespRole);
              if(logger.isTraceEnabled())
            	  logger.trace("   processTimeToDeadline.NOTIFY_ACTTVITY_PARTICIPANT:"+NOTIFY_ACTTVITY_PARTICIPANT);
              // With approaching-deadline notification configured, the assignee flag is cleared
              // when the step's variable notification covers assignees, or when the setting is
              // "both" or "participants" (compared ignoring case).
              if(varNotifyAssignees||NOTIFY_ACTTVITY_PARTICIPANT.equalsIgnoreCase("both")||NOTIFY_ACTTVITY_PARTICIPANT.equalsIgnoreCase("participants"))
                  notifyAssignees = false;
              // The responsible-role flag is cleared when the variable notification covers that
              // role, or for any setting other than "participants".
              if(varNotifyRespRole||(!NOTIFY_ACTTVITY_PARTICIPANT.equalsIgnoreCase("participants")))
               notifyRespRole = false;
          }
          if(logger.isTraceEnabled())
        	  logger.trace("   processTimeToDeadline.notifyAssignees:"+notifyAssignees+" notifyRespRole:"+notifyRespRole);
          sendApproachingDeadlineMessage( execObj,
            buildDistributionList( execObj, notifyAssignees, notifyRespRole, false ));

        if(logger.isTraceEnabled())logger.trace("   processTimeToDeadline - OUT");
    }

    /**
     * Method to get Queue entries.
     * @param queueClass Name of the Queue Class
     * @param method Name of the method
     * @param assignee true is it is entries of Assignee, false if role
     * @return ArrayList of Queue Entries
     */
    private ArrayList getQueueEntry(String queueClass, String method, WfExecutionObject execObj, boolean assignee){

        if(logger.isTraceEnabled())logger.trace("   getQueueEntry - IN");

        ArrayList list = new ArrayList();
        try {
            QuerySpec qs = new QuerySpec(ScheduleQueueEntry.class);
            qs.appendSearchCondition(new SearchCondition(ScheduleQueueEntry.class,
                "targetMethod","=",method));
            qs.appendAnd();
            qs.appendSearchCondition(new SearchCondition(ScheduleQueueEntry.class,
                    "targetClass","=",queueClass));

            QueryResult qr = PersistenceHelper.manager.find((StatementSpec)qs);
            if(logger.isTraceEnabled())logger.trace("   The query generated is ::"+qs);
            while(qr.hasMoreElements()) {
                ScheduleQueueEntry entry = (ScheduleQueueEntry)qr.nextElement();
                Iterator iter = entry.getArgs().iterator();
                boolean execObjMatch = false;

                // Arguments are scanned in order. An ObjectIdentifier that resolves to execObj
                // arms the match, and only the very next non-identifier argument is tested. That
                // argument must be a Boolean equal to assignee. This follows the (oid, Boolean,
                // trips) layout written by the four-argument addScheduleQueueEntry.
                while(iter.hasNext()) {
                    MethodArgument mArg = (MethodArgument)iter.next();
                    Persistable obj = null;

                    if(mArg.getArg() instanceof ObjectIdentifier){
                        try {
                             // A deleted target leaves obj null, so that entry can never match.
                             obj = PersistenceHelper.manager.refresh((ObjectIdentifier)mArg.getArg());
                        } catch (ObjectNoLongerExistsException onf){

                        }

                        if(obj instanceof WfExecutionObject && ((WfExecutionObject)obj).equals(execObj))
                            execObjMatch = true;

                    } else if(execObjMatch){
                      execObjMatch = false;
                      if(mArg.getArg().getClass().isAssignableFrom(Boolean.class)){
                          if (assignee==((Boolean)mArg.getArg()).booleanValue()) {
                             list.add(entry);
                          }
                      }
                    }
                }
            }
            if(logger.isTraceEnabled())logger.trace("   getQueueEntry - Out");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Method to update queue entry.
     * @param queue Queue object to be updated
     * @param entry QueueEntry object to be updated
     * @exception WTException
     */
    private void updateQueueEntry(WtQueue queue, WtQueueEntry entry) throws WTException {
        try {
            QueueHelper.manager.updateQueueEntry(queue,entry);
        } catch (WTException we) {
            // An entry that is already gone is ignored. Every other failure reaches the caller.
            if (we instanceof wt.fc.ObjectNoLongerExistsException){
                if (logger.isTraceEnabled()) {
                    logger.trace("StandardWfEngineService.updateQueueEntry: Queue entry not found.");
                    we.printStackTrace();
                }
            } else
                throw we;
        }
    }
}
