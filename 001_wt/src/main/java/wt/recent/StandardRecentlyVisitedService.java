package wt.recent;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessControlled;
import wt.access.AccessPermission;
import wt.change2.ChangeIssue;
import wt.change2.WTChangeDirective;
import wt.change2.WTChangeOrder2;
import wt.change2.WTChangeRequest2;
import wt.doc.WTDocument;
import wt.doc.WTDocumentMaster;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.workspaces.EPMWorkspace;
import wt.events.KeyedEvent;
import wt.fc.IdentityServiceEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.ResultProcessor;
import wt.fc.WTObject;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.fc.delete.DeleteHelper;
import wt.fc.delete.DeleteManagerEvent;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.inf.container.WTContainerServiceEvent;
import wt.inf.library.WTLibrary;
import wt.inf.sharing.DataSharingHelper;
import wt.inf.sharing.SharedContainerMap;
import wt.inf.team.ContainerTeam;
import wt.inf.team.ContainerTeamHelper;
import wt.inf.team.ContainerTeamManaged;
import wt.inf.team.ContainerTeamReference;
import wt.inf.team.ContainerTeamServiceEvent;
import wt.inf.team.ContainerTeamServiceMultiObjectEvent;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.maturity.PromotionNotice;
import wt.meeting.actionitem.ActionItem;
import wt.method.MethodContext;
import wt.method.MethodServerException;
import wt.org.OrganizationServicesEvent;
import wt.org.OrganizationServicesException;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.part.WTProductConfiguration;
import wt.part.WTProductInstance2;
import wt.pdmlink.PDMLinkProduct;
import wt.pom.PersistentObjectManager;
import wt.pom.Transaction;
import wt.pom.TransactionCommitListener;
import wt.pom.UniquenessException;
import wt.preference.PreferenceHelper;
import wt.projmgmt.admin.Project2;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.queue.ScheduleQueue;
import wt.queue.ScheduleQueueEntry;
import wt.queue.WtQueue;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.VersionControlHelper;
import wt.vc.VersionReference;
import wt.vc.baseline.ManagedBaseline;
import wt.vc.sessioniteration.SessionEditedIteration;
import wt.vc.sessioniteration.SessionIterationEvent;
import wt.vc.sessioniteration.SessionIterationHelper;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressServiceEvent;
import wt.vc.wip.Workable;

/**
 * The implementation for the RecentlyVisitedService
 *
 * @see wt.recent.RecentlyVisitedService
 */
public class StandardRecentlyVisitedService extends StandardManager implements RecentlyVisitedService, Serializable  {
    
	/** Generated SerialUID */
    private static final long serialVersionUID = -1279537444658320585L;
    
    /** Resource bundle for the messages of this service */
    private static final String RESOURCE = "wt.recent.recentResource";
    
    private static final String CLASSNAME = StandardRecentlyVisitedService.class.getName();
    
	/**
	 * The LogR instance to perform logging for this feature.
	 */
	private static final Logger logger = LogR
										.getLogger( StandardRecentlyVisitedService.class.getName() );    
    
    /** The <code>VERBOSE</code> field represents the FLAG of VERBOSE, which is used to control logging. */
	private static boolean VERBOSE = false;    
	
    /** Hashtable keyed by class name, contains corresponding type */
	private static final Hashtable classAndType = new Hashtable();   

    private final static String CONTAINER_ROOT = "/RecentLists/Container";
    private final static String LAST_VISITED_CONTAINER_KEY = CONTAINER_ROOT
                                                                + "/LVCONTAINER";
    private final static String LAST_VISITED_TYPED_CONTAINERS_PREFIX = "LVTYPEDCONTAINERS_";
    private final static String LAST_VISITED_WORKSPACE_KEY = "LVWORKSPACES";
    private final static String LAST_VISITED_ALLCONTEXTS_KEY = "LVCONTEXTS";
    private final static String LAST_VISITED_OBJECTS_KEY = "LVOBJECTS";
    private final static String LAST_VISITED_CUSTOMSTACK_KEY = "CUSTOM_";
    private final static String OBJECTSTACKSIZE = CONTAINER_ROOT
                                                    + "/OBJECTSTACKSIZE";
    private final static String CLASS_TYPE_SEPARATOR = "~";

    // used to bypass recently visited for a particular session
    private final static String BYPASS_RECENT_SERVICE = "bypass_recent_service";

    // helpers used to put a listener on on the MethodContext that adds
    // objects to the lists.
    private final static String RECENT_LIST_CUSTOM_NAME = "recent_custom_table";
    private final static String RECENT_LIST_CONTAINER_NAME = "recent_container_table";
    private final static String RECENT_LIST_ADDED = "recent_service_tables";

    private static RecentUpdateCache recentUpdateCache = null;
    private static final int CHUNK_SIZE;
    private static int capacityObjectDefault;
    private static final boolean DISABLE_RECENT_UPDATE_CREATION;
    public static final String RECENT_UPDATES_STACK = "RECENT_UPDATES_TABLE";
    private static final String OBJECTSTACKSIZE_PREF_NAME_SUFFIX = "_OBJECTSTACKSIZE";
    private static final String CLEANUP_OLD_DEST_FROM_LIST = "cleanupOldestFromList";
    private static final Object RECENT_OBJECTS_CLEANUP_KEY = new Object();
    private static ReferenceFactory referenceFactory;
    private static final String PROGRAM_TYPE = "program";
    private static final String QMS_TYPE = "qms";

    static {
    	try {
    		final WTProperties props = WTProperties.getLocalProperties();
    		// set logging mode
    		VERBOSE = props.getProperty( "wt.recent.verbose", false );
    		// set Query chunk size for retrieving large number of recently visited objects
    		CHUNK_SIZE = props.getProperty( "wt.recent.chunkSize", 100 );
    		capacityObjectDefault = props.getProperty("wt.recent.objectStackSize", 100);
    		loadContainerTypes();
    		referenceFactory = new ReferenceFactory();
    		DISABLE_RECENT_UPDATE_CREATION = props.getProperty( "wt.recent.disableRecentUpdateCreation", false );

    		// The wt.recent.verbose property forces DEBUG level on this logger.
    		if(VERBOSE && !logger.isDebugEnabled())
    		{
    			logger.setLevel(Level.DEBUG);
    		}
    	}
    	catch(Throwable e)
    	{
    		System.err.println("Error initializing "
    				+ StandardRecentlyVisitedService.class.getName());
    		// Any startup failure, including a missing property or a failed type load, makes the
    		// class unusable.
    		throw new ExceptionInInitializerError(e);
    	}
    }

	/**
	 * Removes the RecentUpdates collected during PRE_REMOVE processing
	 * once the transaction finishes.
	 */
	private class RecentUpdateCleanupListener implements TransactionCommitListener
	{
		/**
		 * @see wt.pom.TransactionCommitListener#beforeCompletion()
		 */
		@Override
		public void beforeCompletion() throws WTException
		{
			// Nothing to do
		}
		
		/**
		 * @see wt.pom.TransactionCommitListener#finishTransaction()
		 */
		@Override
		public void finishTransaction() throws WTException
		{
			// The map is filled by the PRE_REMOVE listener over the whole transaction. It is
			// cleared after processing so that a later finish in the same transaction does not
			// remove the same entries twice.
			HashMap recentUpdatesInTxn = (HashMap) Transaction.getGlobalMap().get(RECENT_OBJECTS_CLEANUP_KEY);
			if (recentUpdatesInTxn != null)
			{
				StandardRecentlyVisitedService.this.removeFromRecentList(recentUpdatesInTxn);
				recentUpdatesInTxn.clear();
			}
		}

		/**
		 * @see wt.pom.TransactionCommitListener#notifyCommit()
		 */
		@Override
		public void notifyCommit()
		{
			//Nothing to do
		}

		/**
		 * @see wt.pom.TransactionCommitListener#notifyRollback()
		 */
		@Override
		public void notifyRollback()
		{
			//Nothing to do
		}
	}

    /**
     * @return String
     */
    @Override
    public String getConceptualClassname()
    {
        return CLASSNAME;
    }

    @Override
	protected void performStartupProcess() throws ManagerException
	{
		// Add service event listeners
		getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname())
		{	    
			@Override
			public void notifyVetoableMultiObjectEvent(Object event) throws WTException 
		    {
				processPostCheckinEvent((WorkInProgressServiceEvent)event);
			}
		}, WorkInProgressServiceEvent.generateEventKey("POST_CHECKIN"));
		
		getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname())
		{	    
			@Override
			public void notifyVetoableEvent(Object event) throws WTException 
		    {
				processPostContainerCreateEvent((WTContainerServiceEvent)event);
			}
		}, WTContainerServiceEvent.generateEventKey("POST_CREATE"));

		getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname())
		{	    
			@Override
			public void notifyVetoableEvent(Object event) throws WTException 
		    {
				processPostCommitIterationEvent((SessionIterationEvent)event);
			}
		}, SessionIterationEvent.generateEventKey("POST_COMMIT_SESSION_ITERATION"));

		getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname())
		{	    
			@Override
			public void notifyVetoableMultiObjectEvent(Object event) throws WTException 
		    {
				processUpdateEvent((PersistenceManagerEvent)event);
			}
		}, PersistenceManagerEvent.generateEventKey("UPDATE"));

		getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname())
		{	    
			@Override
			public void notifyVetoableMultiObjectEvent(Object event) throws WTException 
		    {
				processPostStoreEvent((PersistenceManagerEvent)event);
			}
		}, PersistenceManagerEvent.generateEventKey("POST_STORE"));		

		getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname())
		{	    
			@Override
			public void notifyVetoableMultiObjectEvent(Object event) throws WTException 
		    {
				WTCollection objs = (WTCollection) ((PersistenceManagerEvent)event).getEventTarget();
				WTArrayList recentUpdateList = new WTArrayList(objs.subCollection(RecentlyVisited.class)); 
				if (!recentUpdateList.isEmpty())
				{
					// A new cleanup listener is registered on every PRE_REMOVE event that contains
					// RecentlyVisited objects. The map is shared, and each listener clears it
					// after use, so later listeners find it empty.
					Transaction.addTransactionListener(new RecentUpdateCleanupListener());
					Map globalMap = Transaction.getGlobalMap();
					HashMap recentObjects = (HashMap) globalMap.get(RECENT_OBJECTS_CLEANUP_KEY);
					if (recentObjects == null)
					{
						recentObjects = new HashMap();
						globalMap.put(RECENT_OBJECTS_CLEANUP_KEY, recentObjects);
					}
					
					// The objects are inflated here, while they still exist. They are kept as
					// reference-to-object pairs so their reference strings can still be built
					// after deletion.
					if (!CollectionsHelper.isInflated(recentUpdateList))
					{
						CollectionsHelper.inflate(recentUpdateList);
					}
					
					Iterator recentUpdateIter = recentUpdateList.referenceIterator();
					while (recentUpdateIter.hasNext())
					{
						WTReference ref = (WTReference) recentUpdateIter.next();
						// The value stored here is the live object, which getBusinessObjectRefs
						// later prefers over the reference.
						recentObjects.put(ref, ref.getObject());						
					}
				}
			}
		}, PersistenceManagerEvent.generateEventKey("PRE_REMOVE"));	
		
		getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname())
		{	    
			@Override
			public void notifyVetoableMultiObjectEvent(Object event) throws WTException 
		    {
				WTKeyedMap map = null;
				Object obj = ((IdentityServiceEvent)event).getEventTarget(); 
				if (obj != null && obj instanceof WTKeyedMap)
				{
					map = (WTKeyedMap) obj;
			        WTSet keys = map.wtKeySet();		        
					renameRecentUpdate(keys);		        	
				}
			}
		}, IdentityServiceEvent.generateEventKey("POST_CHANGE_IDENTITY"));

		getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname())
		{
			@Override
			public void notifyVetoableEvent(Object event) throws WTException
			{
				Object target = ((DeleteManagerEvent) event).getEventTarget();
				if (target instanceof RecentlyVisited)
				{
					removeFromRecentList((Persistable) target);
				}
			}
		}, DeleteManagerEvent.generateEventKey("POST_MARK_FOR_DELETE"));

		getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname())
		{
			@Override
			public void notifyVetoableEvent(Object event) throws WTException
			{
				ContainerTeamServiceEvent teamEvent = (ContainerTeamServiceEvent) event;
				WTUser deletedUser = (WTUser) teamEvent.getRemovedUser();
				ContainerTeam team = (ContainerTeam) teamEvent.getTarget();
				List allContainers = ContainerTeamHelper.service.findContainersForTeam(team);
				// Access enforcement is turned off while recent entries are removed for each
				// container of the team. The previous state is restored in the finally block.
				boolean skip = SessionServerHelper.manager.setAccessEnforced(false);
				try
				{
					int size = allContainers.size();
					for (int j = 0; j < size; j++)
					{
						ContainerTeamManaged cont = (ContainerTeamManaged) allContainers.get(j);
						removeFromRecentList(deletedUser, cont);
					}
				}
				finally
				{
					SessionServerHelper.manager.setAccessEnforced(skip);
				}
			}
		}, ContainerTeamServiceEvent.generateEventKey("REPLACE_MEMBER"));
		
		getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname())
		{
			@Override
			public void notifyVetoableMultiObjectEvent(Object param) throws WTException
			{
				ContainerTeamServiceMultiObjectEvent multiObjEvent = (ContainerTeamServiceMultiObjectEvent) param;
				WTList membersToRemove = multiObjEvent.getRemovedUsers();
				KeyedEvent event = (KeyedEvent) param;
				Object eventTarget = event.getEventTarget();

				// MULTIOBJECT: The first object is the applyTo object.
				ContainerTeamReference teamRef = (ContainerTeamReference) ((WTArrayList) eventTarget).get(0);
				ContainerTeam containerTeam = (ContainerTeam) teamRef.getObject();

				List allContainers = ContainerTeamHelper.service.findContainersForTeam(containerTeam);

				boolean skip = SessionServerHelper.manager.setAccessEnforced(false);
				try
				{
					int allContainersSize = allContainers.size();
					for (int j = 0; j < allContainersSize; j++)
					{
						int removeSize = membersToRemove.size();
						for (int i = 0; i < removeSize; i++)
						{
							ObjectReference ref = (ObjectReference) membersToRemove.get(i);
							WTUser mem = (WTUser) ref.getObject();
							removeFromRecentList(mem, (WTContainer) allContainers.get(j));
						}
					}
				}
				finally
				{
					SessionServerHelper.manager.setAccessEnforced(skip);
				}
			}
		}, ContainerTeamServiceMultiObjectEvent.generateEventKey("REMOVE_MEMBER"));
		
		getManagerService().addEventListener(new ServiceEventListenerAdapter( this.getClass().getName() )
		{
			@Override
			public void notifyVetoableEvent(Object obj) throws WTException
			{
				OrganizationServicesEvent oe = (OrganizationServicesEvent)obj;
				Object evt = null;

				// The principal's own entries are removed first. For users, their name is also
				// dropped from every cached list of other users.
				if ( (evt=oe.getEventTarget()) != null )
				{
					// clear the recent updates of the object being disabled
					removeFromRecentList( (WTPrincipal)evt );
					
					// clear the recent updates of the user being disabled in the recent updates cache of the other users
					if ( evt instanceof WTUser )
					{
						clearRecentCacheOfUser( (WTUser)evt );
					}
				}
			}
		},OrganizationServicesEvent.generateEventKey( "POST_DISABLE" ));
	}

	/**
	 * Generates a new instance of <code>StandardRecentlyVisitedService</code>.
	 * 
	 * @throws wt.util.WTException
	 * @return wt.recent.StandardRecentlyVisitedService
	 */
	public static StandardRecentlyVisitedService newStandardRecentlyVisitedService() throws WTException {
		StandardRecentlyVisitedService service = new StandardRecentlyVisitedService();
		service.initialize();
		return service;
	}

	/*
	 *  (non-Javadoc)
	 * @see wt.recent.RecentlyVisitedService#addRecentlyVisitedContainer(WTContainer)
	 */
	@Override
    public void addRecentlyVisitedContainer(final WTContainer wtc)
			throws WTException {

		if (logger.isDebugEnabled())
			logger.debug("In -> addRecentlyVisitedContainer: wtc is <"
					+ wtc + ">");

		if (wtc instanceof RecentlyVisited) {
			// A bypass flag in the MethodContext turns off all recent list tracking for the
			// current method call.
			if (getBypassRecentList().booleanValue() == true) {
				// nothing to do
			} else {
				if(checkAddAccess(wtc))
				{
					String containerType = null;
					
					// QMS libraries are filed under the "qms" list instead of their class name.
					// All other containers use the simple class name, e.g. "a.b.WTLibrary" gives
					// "WTLibrary".
					if (wtc instanceof WTLibrary &&
		    		    ( (WTLibrary)wtc).isQMSTypeContainer() )
					{
		    			containerType = QMS_TYPE;
					}
					else 
					{
						String className = ((Persistable) wtc).getConceptualClassname();
						containerType = className.substring(
								className.lastIndexOf(".") + 1, className
										.length());
					}
					
					addMethodCtxListener();
					addToRecentMCLists(wtc,
							LAST_VISITED_TYPED_CONTAINERS_PREFIX
									+ containerType, true);
				}
			}
		} else {
			if(logger.isDebugEnabled())
				logger.debug("Not a valid Object to be added to recent lists.");
		}
	}

	/*
	 *  (non-Javadoc)
	 * @see wt.recent.RecentlyVisitedService#addRecentlyVisitedContainer(WTContainer, java.lang.String)
	 */
	@Override
    public void addRecentlyVisitedContainer(final WTContainer wtc,
			final String containerType) throws WTException {

		if (logger.isDebugEnabled())
			logger
					.debug("In -> addRecentlyVisitedContainer: container is <"
							+ wtc
							+ ">, type is <"
							+ containerType + ">");

		if (wtc instanceof RecentlyVisited) {
			if (getBypassRecentList().booleanValue() == true || !checkAddAccess(wtc)) {
				// nothing to do
			} else {
				addMethodCtxListener();
				addToRecentMCLists(wtc,
						LAST_VISITED_TYPED_CONTAINERS_PREFIX
								+ containerType, true);
			}
		} else {
			if(logger.isDebugEnabled())
				logger.debug("Not a valid Object to be added to recent lists.");
		}

	}

	/*
	 *  (non-Javadoc)
	 * @see wt.recent.RecentlyVisitedService#addRecentlyVisitedObject(WTObject)
	 */
	@Override
    public void addRecentlyVisitedObject(final WTObject a)
			throws WTException {

		if (logger.isDebugEnabled())
			logger.debug("In -> addRecentlyVisitedObject: object a is <" + RecentUpdate.toRefString(a) + ">");

		if (a instanceof RecentlyVisited) {
			if (getBypassRecentList().booleanValue() == true || !checkAddAccess(a)) {
				// nothing to do
			} else {
				// check if a is a working copy
				if(isWorkingCopy(a))
				{
					 WTArrayList objList = new WTArrayList();
					 objList.add(a);
					 WTValuedMap workingWtMap = WorkInProgressHelper.service.getCheckedOutToWorkingMap(objList);
					 if (workingWtMap == null || workingWtMap.size()!=1)
					 {
						 if(logger.isDebugEnabled())
								logger.debug("Ignoring object a " + RecentUpdate.toRefString(a) + " because it is a working copy and was unable to get original copy");
						 return;
					 }
					 boolean skip = false;
					 Workable wo = null;
					 try
					 {
						 skip = SessionServerHelper.manager.setAccessEnforced(false);
						 // The original is read with access enforcement off. It is added below
						 // only if checkAddAccess passes.
						 wo = (Workable)workingWtMap.wtKeySet().persistableIterator().next();
					 }
					 finally
					 {
						 SessionServerHelper.manager.setAccessEnforced(skip);
					 }
					 
					 if(logger.isDebugEnabled())
							logger.debug("Ignoring object a " + RecentUpdate.toRefString(a) + " because it is a working copy and adding original copy to list");
					 
					 if(checkAddAccess(wo))
					 {
						 addMethodCtxListener();
						 addToRecentMCLists(wo, LAST_VISITED_OBJECTS_KEY, false);
					 }
					 return;
				}
				
				addMethodCtxListener();
				addToRecentMCLists(a, LAST_VISITED_OBJECTS_KEY, false);
			}
		} else {
			if(logger.isDebugEnabled())
				logger.debug("Not a valid Object to be added to recent lists.");
		}
	}

	/*
	 *  (non-Javadoc)
	 * @see wt.recent.RecentlyVisitedService#getLastVisitedContainer()
	 */
	@Override
    public ObjectVisitedInfo getLastVisitedContainer() throws WTException {
		if(logger.isDebugEnabled())
			logger.debug("In -> getLastVisitedContainer");

		String containerToGet = (String) PreferenceHelper.service
				.getValue(LAST_VISITED_CONTAINER_KEY, (WTContainer) null,
						(WTUser) SessionHelper.manager.getPrincipal());
		// "0" is treated as no stored last visited container. Otherwise the value has the form
		// "oid~name", split at the first '~'.
		if (containerToGet.equals("0")) {
			if(logger.isDebugEnabled())
				logger.debug("Container from preference is 0");
			return null;
		}
		int seperatorPos = containerToGet.indexOf(CLASS_TYPE_SEPARATOR);
		// When the value holds no '~', indexOf returns -1 and substring throws
		// StringIndexOutOfBoundsException.
		String oid = containerToGet.substring(0, seperatorPos);
		String name = containerToGet.substring(seperatorPos + 1);
		if(logger.isDebugEnabled())
			logger.debug("Creating ObjectVisitedInfo with oid <" + oid + ">, name <" + name + ">");
		return new wt.recent.ObjectVisitedInfo(oid, name);
	}

	/*
	 *  (non-Javadoc)
	 * @see wt.recent.RecentlyVisitedService#getRecentlyVisitedContainer(java.lang.String)
	 */
	@Override
    public ObjectVisitedInfo getRecentlyVisitedContainer(
			final String containerType) throws WTException {

		if(logger.isDebugEnabled())
			logger.debug("In -> getRecentlyVisitedContainer: container type is <" + containerType + ">");

		String listName = LAST_VISITED_TYPED_CONTAINERS_PREFIX + containerType;
		// Only container types registered by loadContainerTypes are accepted. Any other type
		// causes the WTException below.
		if (classAndType.containsValue(containerType)) {
			// Entries added in the current MethodContext are not in the database yet, so they take
			// precedence over the cache and the database.
			ObjectVisitedInfo vi = checkMCTopStack(listName);
			if(logger.isDebugEnabled())
				logger.debug("Found object <" + (vi != null?vi.toString():"null") + "> in method context stack");
			if (vi != null)
				return vi;

			//try to get results from cache firstly
			String cacheKey = getCacheKey(listName, SessionHelper.manager.getPrincipal().getName());
			// A null result means the cache has no entry for this key. An empty list means the
			// cached list is known to be empty, so the database is not queried again.
			ArrayList ovInfoList = getAccessFilteredListFromCache(cacheKey);
			if (ovInfoList == null)
			{
				// get data from DB if not in cache
				ArrayList returnList = getListFromDB(listName);
				if (returnList!=null)
				{
					getRecentUpdateCache().put(cacheKey,returnList);
					if(logger.isDebugEnabled())
						getRecentUpdateCache().printCache();
				
					// return top of stack
					return (returnList.size()>0)? (ObjectVisitedInfo) returnList.get(0) : null;
				}
			} else if (ovInfoList.size() == 0)
			{
				return null;
			} else
			{		
				// return top of stack
				return (ObjectVisitedInfo) ovInfoList.get(0);
			}
			return null;
		}
		
		// invalid container type
		Object[] args = { containerType };
		throw new WTException(RESOURCE, "0", args);
	}

	/*
	 *  (non-Javadoc)
	 * @see wt.recent.RecentlyVisitedService#getRecentlyVisitedContainerStack(java.lang.String)
	 */
	@Override
    public Vector getRecentlyVisitedContainerStack(final String containerType)
			throws WTException {

		if(logger.isDebugEnabled())
			logger.debug("In -> getRecentlyVisitedContainerStack: type is <" + containerType + ">");

		if (classAndType.containsValue(containerType)) {
			String listName = LAST_VISITED_TYPED_CONTAINERS_PREFIX
					+ containerType;
			Vector ovVector = null;

			String cacheKey = getCacheKey(listName, SessionHelper.manager
					.getPrincipal().getName());
			
			// try to get results from cache firstly
			ArrayList ovInfoList = getAccessFilteredListFromCache(cacheKey);
			if (ovInfoList == null) 
			{
				ovInfoList = getListFromDB(listName);
				// The list read from the database is cached even when empty, so later reads can
				// avoid the database.
				getRecentUpdateCache().put(cacheKey, ovInfoList);
				if(logger.isDebugEnabled())
					getRecentUpdateCache().printCache();
			}				
			//Cast arrayList as a vector and return based on stacksize
			ovVector = new Vector(ovInfoList);
			return sizedVector(ovVector, listName);
		}
		
		// invalid container type
		Object[] args = { containerType };
		throw new WTException(RESOURCE, "0", args);
	}

	/*
	 *  (non-Javadoc)
	 * @see wt.recent.RecentlyVisitedService#getRecentlyVisitedObject()
	 */
	@Override
    public ObjectVisitedInfo getRecentlyVisitedObject() throws WTException {
		if(logger.isDebugEnabled())
			logger.debug("In -> getRecentlyVisitedObject");
		ObjectVisitedInfo vi = checkMCTopStack(LAST_VISITED_OBJECTS_KEY);
		if (vi != null)
			return vi;

		String cacheKey = getCacheKey(LAST_VISITED_OBJECTS_KEY,
				SessionHelper.manager.getPrincipal().getName());
		// try to get results from cache firstly
		ArrayList ovInfoList = getAccessFilteredListFromCache(cacheKey);
		if (ovInfoList == null) {
			// get data from DB if caller made no updates
			ovInfoList = getListFromDB(LAST_VISITED_OBJECTS_KEY);
			// reset the cache list with information from DB
			getRecentUpdateCache().put(cacheKey, ovInfoList);
			if(logger.isDebugEnabled())
				getRecentUpdateCache().printCache();
		}

		return (ovInfoList.size() == 0) ? null : (ObjectVisitedInfo) ovInfoList
				.get(0);
	}

	/*
	 *  (non-Javadoc)
	 * @see wt.recent.RecentlyVisitedService#getRecentlyVisitedObjectStack()
	 */
	@Override
    public Vector getRecentlyVisitedObjectStack()
			throws WTException {

		if(logger.isDebugEnabled())
			logger.debug("In -> getRecentlyVisitedObjectStack");

		Vector ovVector = null;
		String cacheKey = getCacheKey(LAST_VISITED_OBJECTS_KEY,
				SessionHelper.manager.getPrincipal().getName());

		// try to get results from cache firstly
		ArrayList ovInfoList = getAccessFilteredListFromCache(cacheKey);
		if (ovInfoList == null) {
			// get data from DB if caller made no updates
			ovInfoList = getListFromDB(LAST_VISITED_OBJECTS_KEY);

			// reset the cache list with information from DB
			getRecentUpdateCache().put(cacheKey, ovInfoList);
			if(logger.isDebugEnabled())
				getRecentUpdateCache().printCache();
		}
		//Cast arrayList as a vector and return based on stacksize
		ovVector = new Vector(ovInfoList);
		return sizedVector(ovVector, LAST_VISITED_OBJECTS_KEY);
	}

	/*
	 *  (non-Javadoc)
	 * @see wt.recent.RecentlyVisitedService#setLastVisitedContainer(WTContainer)
	 */
	@Override
    public void setLastVisitedContainer(final WTContainer wtc)
			throws WTException {

		if(logger.isDebugEnabled())
			logger.debug("In -> setLastVisitedContainer: with wtc <" + wtc + ">");

		String containerToSet = RecentUpdate.toRefString(wtc) + CLASS_TYPE_SEPARATOR
				+ wtc.getName();
		if(logger.isDebugEnabled())
			logger.debug("Setting preference value to <" + containerToSet + ">");
		PreferenceHelper.service.setValue(LAST_VISITED_CONTAINER_KEY,
				containerToSet, (WTUser) SessionHelper.manager
						.getPrincipal());
	}

	/*
	 *  (non-Javadoc)
	 * @see wt.recent.RecentlyVisitedService#setRecentlyVisitedContainerStackSize(int, java.lang.String)
	 */
	@Override
    public void setRecentlyVisitedContainerStackSize(final int size,
			final String containerType) throws WTException {
		if(logger.isDebugEnabled())
		{
			logger.debug(
					new StringBuilder()
						.append("In -> setRecentlyVisitedContainerStackSize: " )
						.append("with size <" )
						.append(size)
						.append(">, type <" )
						.append(containerType)
						.append(">")
						.toString());
		}

		// The container type is not used: this sets the same shared OBJECTSTACKSIZE preference as
		// the object stack size.
		PreferenceHelper.service.setValue(OBJECTSTACKSIZE, Integer.valueOf(size),
				(WTUser) SessionHelper.manager.getPrincipal());
	}

	/*
	 *  (non-Javadoc)
	 * @see wt.recent.RecentlyVisitedService#setRecentlyVisitedObjectStackSize(int)
	 */
	@Override
    public void setRecentlyVisitedObjectStackSize(final int size)
			throws WTException {

		if(logger.isDebugEnabled())
			logger.debug( "In -> setRecentlyVisitedObjectStackSize: size <" + size + ">" );

		PreferenceHelper.service.setValue(OBJECTSTACKSIZE, Integer.valueOf(size),
				(WTUser) SessionHelper.manager.getPrincipal());
	}

	/*
	 *  (non-Javadoc)
	 * @see wt.recent.RecentlyVisitedService#getRecentlyVisitedContainerStackSize(java.lang.String)
	 */
	@Override
    public int getRecentlyVisitedContainerStackSize(
			final String containerType) throws WTException {

		if(logger.isDebugEnabled())
			logger.debug("In -> getRecentlyVisitedContainerStackSize: with type <" + containerType + ">");

		// Every container type returns the shared object stack size.
		int result = getRecentlyVisitedObjectStackSize();
		if(logger.isDebugEnabled())
			logger.debug("getRecentlyVisitedContainerStackSize returns <" + result + ">");

		return result;
	}

	/*
	 *  (non-Javadoc)
	 * @see wt.recent.RecentlyVisitedService#getRecentlyVisitedObjectStackSize()
	 */
	@Override
    public int getRecentlyVisitedObjectStackSize() throws WTException {
		if(logger.isDebugEnabled())
			logger.debug("In -> getRecentlyVisitedObjectStackSize");

		Object size = PreferenceHelper.service.getValue(null,
				OBJECTSTACKSIZE, "WINDCHILL",
				(WTUser) SessionHelper.manager.getPrincipal());

		if(logger.isDebugEnabled())
			logger.debug("getRecentlyVisitedObjectStackSize returns <" + size + ">");

		// The preference may come back as a String or an Integer. A missing value gives 0, which
		// getStackSize treats as "use the default".
		return size != null ? (size instanceof String ? Integer.valueOf(
				(String) size).intValue() : ((Integer) size).intValue()) : 0;
	}

	/*
	 *  (non-Javadoc)
	 * @see wt.recent.RecentlyVisitedService#addCustomStackObject(WTObject, java.lang.String)
	 */
	@Override
    public void addCustomStackObject(final WTObject a,
			final String customStackName) throws WTException {

		if(logger.isDebugEnabled())
			logger.debug("In -> addCustomStackObject: with object <" + RecentUpdate.toRefString(a) + ">, customStackName <"
				+ customStackName + ">");

		if (a instanceof RecentlyVisited) {
			if (getBypassRecentList().booleanValue() == true || !checkAddAccess(a)) {
				// nothing to do
			} else {
				addMethodCtxListener();
				addToRecentMCLists(a, LAST_VISITED_CUSTOMSTACK_KEY
						+ customStackName, false);
			}
		} else {
			if(logger.isDebugEnabled())
				logger.debug("Not a valid Object to be added to recent lists.");
		}
	}

	/*
	 *  (non-Javadoc)
	 * @see wt.recent.RecentlyVisitedService#getLatestCustomStackObject(java.lang.String)
	 */
	@Override
    public ObjectVisitedInfo getLatestCustomStackObject(
			final String customStackName) throws WTException {

		if(logger.isDebugEnabled())
			logger.debug("In -> getLatestCustomStackObject: with customStackName <" + customStackName + ">");

		String listName = LAST_VISITED_CUSTOMSTACK_KEY + customStackName;

		ObjectVisitedInfo vi = checkMCTopStack(listName);
		if (vi != null)
			return vi;

		String cacheKey = getCacheKey(listName, SessionHelper.manager
				.getPrincipal().getName());
		// try to get results from cache firstly
		ArrayList ovInfoList = getAccessFilteredListFromCache(cacheKey);
		if (ovInfoList == null) 
		{
			// get data from DB if caller made no updates
			ovInfoList = getListFromDB(listName);
			// reset the cache list with information from DB
			getRecentUpdateCache().put(cacheKey, ovInfoList);
			if(logger.isDebugEnabled())
				getRecentUpdateCache().printCache();
			}
		return (ovInfoList.size() == 0)? null : (ObjectVisitedInfo) ovInfoList.get(0);
	}

	/*
	 *  (non-Javadoc)
	 * @see wt.recent.RecentlyVisitedService#getCustomStack(java.lang.String)
	 */
	@Override
    public Vector getCustomStack(final String customStackName)
			throws WTException {

		if(logger.isDebugEnabled())
			logger.debug("In -> getCustomStack: customStackName <" + customStackName + ">");

		String listName = LAST_VISITED_CUSTOMSTACK_KEY + customStackName;

		String cacheKey = getCacheKey(listName, SessionHelper.manager
				.getPrincipal().getName());
		// try to get results from cache firstly
		ArrayList ovInfoList = getAccessFilteredListFromCache(cacheKey);
		if (ovInfoList == null) 
		{
			// get data from DB if caller made no updates
			ovInfoList = getListFromDB(listName);
			// reset the cache list with information from DB
			getRecentUpdateCache().put(cacheKey, ovInfoList);
			if(logger.isDebugEnabled())
				getRecentUpdateCache().printCache();
		}
		//Cast arrayList as a vector and return based on stacksize
		Vector ovVector = new Vector(ovInfoList);
		return sizedVector(ovVector, listName);

	}

	/*
	 *  (non-Javadoc)
	 * @see wt.recent.RecentlyVisitedService#listCustomStacks()
	 */
	@Override
    public Vector listCustomStacks() throws WTException {
		if(logger.isDebugEnabled())
			logger.debug("In -> listCustomStacks");
		Class recentUpdateClass = RecentUpdate.class;
		String column = "listKeyName";
		
		String listNameLike = LAST_VISITED_CUSTOMSTACK_KEY + "%";
		Vector resultvecotr = new Vector();
		try {
			QuerySpec qs = new QuerySpec();
			
		    int idx_rcu = qs.appendClassList(recentUpdateClass, false);
		    
		    qs.appendSelectAttribute(column, idx_rcu, false);		    
		    qs.setDistinct(true);	
		    
		    Persistable userObj = (Persistable)SessionHelper.manager.getPrincipal();
		    ObjectIdentifier userOid = PersistenceHelper.getObjectIdentifier(userObj);

		    // Restricted to the session user's own entries.
		    SearchCondition sc = new SearchCondition(recentUpdateClass, "ownerRef.key.id", "=", userOid.getId() );
		    qs.appendWhere(sc);
		    //SEARCH ONLY THE RECENTUPDATE objects that list key starts with CUSTOM_
		    qs.appendAnd();
		    qs.appendWhere(new SearchCondition(recentUpdateClass, column, "LIKE",
		    		listNameLike), 0);
		    qs.setAdvancedQueryEnabled(true);
		    if(logger.isDebugEnabled())
		    	logger.debug("Sql generated is <" + (qs != null?qs.toString(): "null") + ">");
		    QueryResult qr = PersistenceServerHelper.manager.query(qs);
		    Enumeration results = qr.getObjectVectorIfc().getVector().elements();
		    while (results.hasMoreElements()) {
		    	Object allresults[] = (Object[]) results.nextElement();
		    	String keyName = (String)allresults[0];
		    	//Skip the first 7 characters which will be CUSTOM_
		    	keyName = keyName.substring(7);
		    	if(logger.isDebugEnabled())
		    		logger.debug("Adding listname <" + keyName + "> to results");
		    	resultvecotr.addElement(keyName);
		    }
		}
		catch (WTPropertyVetoException e){
			throw new WTException(e);
		}
		if(logger.isDebugEnabled())
			logger.debug("ListCustomStacks returns <" + resultvecotr + "> results");

		return resultvecotr;
	}
	
	/**
	 * Returns a Vector of size stackSize, with 
	 * ObjectVisitedInfo objects whose OID contains
	 * the class name given. Each ObjectVisitedInfo 
	 * refers to a persistable object instance that was
	 * placed on a recently visited stack, and whose type
	 * is represented by the className param.
	 */
	@Override
    public Vector getCustomStack(final String className,
			final String customStackName) throws WTException {

		if(logger.isDebugEnabled())
			logger.debug("In -> getCustomStack: classname <" + className + ">, customStackName <" + customStackName + ">");

		String listName = LAST_VISITED_CUSTOMSTACK_KEY + customStackName;

		String cacheKey = getCacheKey(listName, SessionHelper.manager
				.getPrincipal().getName());
		// try to get results from cache firstly
		 ArrayList ovInfoList = getAccessFilteredListFromCache(cacheKey);
		if (ovInfoList == null) 
		{
			// get data from DB if caller made no updates
			ovInfoList = getListFromDB(listName);
			// reset the cache list with information from DB
			getRecentUpdateCache().put(cacheKey, ovInfoList);
			if(logger.isDebugEnabled())
				getRecentUpdateCache().printCache();
		}
	    //Convert ArrayList to vector and then call sized vector.
		Vector ovVector = new Vector(ovInfoList);
		ovVector = filterClassname(ovVector, className);
		
		//Cast arrayList as a vector and return based on stacksize
		return sizedVector(ovVector, listName);
	}

	/*
	 *  (non-Javadoc)
	 * @see wt.recent.RecentlyVisitedService#getRecentlyVisitedObjectStack(java.lang.String)
	 */
	@Override
    public Vector getRecentlyVisitedObjectStack(
			final String className) throws WTException {

		if(logger.isDebugEnabled())
			logger
					.debug("In -> getRecentlyVisitedObjectStack: classname <"
							+ className + ">");

		String cacheKey = getCacheKey(LAST_VISITED_OBJECTS_KEY, SessionHelper.manager
				.getPrincipal().getName());
		// try to get results from cache firstly
		 ArrayList ovInfoList = getAccessFilteredListFromCache(cacheKey);
		if (ovInfoList == null) 

		{
			// get data from DB if caller made no updates
			ovInfoList = getListFromDB(LAST_VISITED_OBJECTS_KEY);
			// reset the cache list with information from DB
			getRecentUpdateCache().put(cacheKey, ovInfoList);
			if(logger.isDebugEnabled())
				getRecentUpdateCache().printCache();
		}

		//Convert ArrayList to vector and then call sized vector.
		Vector ovVector = new Vector(ovInfoList);
		ovVector = filterClassname(ovVector, className);
		//Cast arrayList as a vector and return based on stacksize
		return sizedVector(ovVector, LAST_VISITED_OBJECTS_KEY);
	}

	/*
	 *  (non-Javadoc)
	 * @see wt.recent.RecentlyVisitedService#setBypassRecentList(java.lang.Boolean)
	 */
	@Override
    public void setBypassRecentList(final Boolean bypass) throws WTException {
		if(logger.isDebugEnabled())
			logger.debug("In -> setBypassRecentList: with bypass <" + bypass
				+ ">");
		MethodContext ctx = MethodContext.getContext();
		if (bypass.booleanValue()) {
			ctx.put(BYPASS_RECENT_SERVICE, bypass);
			if(logger.isDebugEnabled())
				logger.debug("Inside setBypassRecentList, setting to true");
		} else {
			ctx.remove(BYPASS_RECENT_SERVICE);
			if(logger.isDebugEnabled())
				logger.debug("Inside setBypassRecentList setting to false");
		}
	}

	/*
	 *  (non-Javadoc)
	 * @see wt.recent.RecentlyVisitedService#getBypassRecentList()
	 */
	@Override
    public Boolean getBypassRecentList() throws WTException {
	    Boolean returnVal = (MethodContext.getContext().get(
		    BYPASS_RECENT_SERVICE) != null ? Boolean.TRUE : Boolean.FALSE);
	    if(logger.isDebugEnabled())
	    	logger.debug("In -> getBypassRecentList: Bypass is <" + returnVal + ">");
	    return returnVal;
	}

	/*
	 *  (non-Javadoc)
	 * @see wt.recent.RecentlyVisitedService#addRecentlyVisitedObjectByOid(ObjectIdentifier)
	 */
	@Override
    public void addRecentlyVisitedObjectByOid(
			final ObjectIdentifier oid) throws WTException {

		if(logger.isDebugEnabled())
			logger.debug("In -> addRecentlyVisitedObjectByOid: oid <" + oid + ">");

		if (getBypassRecentList().booleanValue() == true) {
			// bypass requested for this method context - nothing to do
		} else {
			WTObject a = (WTObject) getObjectFromOID(oid);

			if (a instanceof RecentlyVisited) {
				addRecentlyVisitedObject(a);
			} else {
				if(logger.isDebugEnabled())
					logger.debug("Not a valid Object to be added to recent lists.");
			}
		}

	}

	/*
	 *  (non-Javadoc)
	 * @see wt.recent.RecentlyVisitedService#addRecentlyVisitedContainerByOid(ObjectIdentifier)
	 */
	@Override
    public void addRecentlyVisitedContainerByOid(
			final ObjectIdentifier oid) throws WTException {

		if(logger.isDebugEnabled())
			logger.debug("In -> addRecentlyVisitedContainerByOid with param objectIdentifier " + oid);

		if (getBypassRecentList().booleanValue() == true) {
			// bypass requested for this method context - nothing to do
		} else {
			Persistable obj = (Persistable) getContainerFromOID(oid);

			if (obj instanceof RecentlyVisited) {
				if (obj instanceof WTContainer) {
					addRecentlyVisitedContainer((WTContainer) obj);
				} else {
					Object[] args = { oid.toString() };
					throw new WTException(RESOURCE, "1", args);
				}
			} else {
				if(logger.isDebugEnabled())
					logger.debug("Not a valid Object to be added to recent lists.");
			}
		}

	}

	/*
	 *  (non-Javadoc)
	 * @see wt.recent.RecentlyVisitedService#addCustomStackObjectByOid(ObjectIdentifier, java.lang.String)
	 */
	@Override
    public void addCustomStackObjectByOid(
			final ObjectIdentifier oid, final String customStackName)
			throws WTException {

		if(logger.isDebugEnabled())
			logger.debug("In -> addCustomStackObjectByOid: ObjectIdentifier <" + oid + ">, customStackName <" + customStackName + ">");

		WTObject a = (WTObject) getObjectFromOID(oid);
		addCustomStackObject(a, customStackName);
	}

	/*
	 *  (non-Javadoc)
	 * @see wt.recent.RecentlyVisitedService#addRecentlyVisitedObjectByOid(ObjectIdentifier, boolean)
	 */
	@Override
    public Vector addRecentlyVisitedObjectByOid(
			final ObjectIdentifier oid, final boolean returnStack)
			throws WTException {
		if(logger.isDebugEnabled())
			logger.debug("In -> addRecentlyVisitedObjectByOid: oid <" + oid + ">, returnStack <" + returnStack + ">");

		WTObject a = (WTObject) getObjectFromOID(oid);
		if (a instanceof RecentlyVisited)
			addRecentlyVisitedObject(a);
		else {
			if(logger.isDebugEnabled())
				logger.debug("Not a valid Object to be added to recent lists.");
			return null;
		}
		return returnStack ? stackAfterAddObject(a, false, "")
				: null;
	}

	/*
	 *  (non-Javadoc)
	 * @see wt.recent.RecentlyVisitedService#addRecentlyVisitedContainer(WTContainer, boolean)
	 */
	@Override
    public Vector addRecentlyVisitedContainer(
			final WTContainer wtc, final boolean returnStack)
			throws WTException {

		if (logger.isDebugEnabled())
			logger
					.debug("In -> addRecentlyVisitedContainer: wtc <"
							+ ((wtc != null) ? wtc.toString() : "null")
							+ ">, returnStack <" + returnStack + ">");

		if (checkAddAccess(wtc))
			addRecentlyVisitedContainer(wtc);

		// The stack is returned even when the container was not added because of access. wtc must
		// not be null here, or getConceptualClassname throws.
		return returnStack ? stackAfterAddObject(wtc,
				true, wtc.getConceptualClassname()) 
				: null;
	}

	/*
	 *  (non-Javadoc)
	 * @see wt.recent.RecentlyVisitedService#removeCustomStackObjectsByOid(ObjectIdentifier [], java.lang.String)
	 */
	@Override
    public void removeCustomStackObjectsByOid(
			final ObjectIdentifier[] oids, final String customStackName)
			throws WTException {
		// If customStackName is null or oid array is null or zero length
		if (oids == null || oids.length <= 0 || customStackName == null) {
			return;
		}

		QueryResult qr = getTargetObjectsByID(oids,
				LAST_VISITED_CUSTOMSTACK_KEY + customStackName,
				(WTUser) SessionHelper.manager.getPrincipal());
		WTHashSet wcCollection = new WTHashSet();
		//Convert to a set and save in a set
		while (qr.hasMoreElements()) {
			RecentUpdate ru = (RecentUpdate) qr.nextElement();
			wcCollection.add(ru);
		}
		// Remove object reference from cache.
		updateCache(wcCollection);
		PersistenceServerHelper.manager.remove(wcCollection);
	}

	/*
	 *  (non-Javadoc)
	 * @see wt.recent.RecentlyVisitedService#addCustomStackObjectByOid(ObjectIdentifier, java.lang.String, boolean)
	 */
	@Override
    public Vector addCustomStackObjectByOid(
			final ObjectIdentifier oid, final String customStackName,
			final boolean returnStack) throws WTException {
		if (logger.isDebugEnabled()) {
			logger
					.debug("In -> addCustomStackObjectByOid: oid <"
							+ oid + ">, customStackName <"
							+ customStackName + ">, returnStack <"
							+ returnStack + ">");
		}
		WTObject wto = (WTObject) getObjectFromOID(oid);
		addCustomStackObject(wto, customStackName);
		return returnStack ? stackAfterAddObject(wto, false,
				customStackName) : null;
	}

	/*
	 *  (non-Javadoc)
	 * @see wt.recent.RecentlyVisitedService#addRecentlyVisitedContainerByOid(ObjectIdentifier, boolean)
	 */
	@Override
    public Vector addRecentlyVisitedContainerByOid(
			final ObjectIdentifier oid, final boolean returnStack)
			throws WTException {
		if (logger.isDebugEnabled())
			logger
					.debug("In -> addRecentlyVisitedContainerByOid: oid <"
							+ oid + ">, returnStack <" + returnStack
							+ ">");

		Persistable wtc = (Persistable) getContainerFromOID(oid);
		if (wtc instanceof WTContainer) {
			addRecentlyVisitedContainer((WTContainer) wtc);
		} else {
			Object[] args = { oid.toString() };
			throw new WTException(RESOURCE, "1", args);
		}

		return returnStack ? stackAfterAddObject(wtc, true,
				oid.getClassname()) 
				: null;
	}

	/*
	 *  (non-Javadoc)
	 * @see wt.recent.RecentlyVisitedService#addRecentlyVisitedObject(WTObject, boolean)
	 */
	@Override
    public Vector addRecentlyVisitedObject(final WTObject a,
			final boolean returnStack) throws WTException {
		if (logger.isDebugEnabled())
			logger
					.debug("In -> addRecentlyVisitedObject: a <" + RecentUpdate.toRefString(a) + ">, returnStack <"
							+ returnStack + ">");

		if (checkAddAccess(a)) {
			addRecentlyVisitedObject(a);
		}
		return returnStack ? stackAfterAddObject(a, false,
				"") : null;
	}

	/*
	 *  (non-Javadoc)
	 * @see wt.recent.RecentlyVisitedService#addCustomStackObject(WTObject, java.lang.String, boolean)
	 */
	@Override
    public Vector addCustomStackObject(final WTObject a,
			final String customStackName, final boolean returnStack)
			throws WTException {
		if (logger.isDebugEnabled())
			logger
					.debug("In -> addCustomStackObject: with object <" + RecentUpdate.toRefString(a) + ">, customStackName <"
							+ customStackName + ">, returnStack <"
							+ returnStack + ">");
		if (checkAddAccess(a)) {
			addCustomStackObject(a, customStackName);
		}
		return returnStack ? stackAfterAddObject(a, false,
				customStackName) : null;

	}

	/**
	 * Returns the recent stack information for the supplied list key name
	 * directly from the database, without merging any entries held in the
	 * method context.
	 *
	 * @param containerType is the list key name of the stack. may not be null
	 * @return result is Vector containing ObjectVisitedInfo objects,
	 *         most recently visited first
	 *
	 * @throws WTException if there is an internal problem
	 */
	@Override
	public Vector getFromDB(final String containerType) throws WTException {
		   final QuerySpec objectQuerySpec = getStackQuerySpec(containerType);
		   return getVectorOfOVs(PersistenceServerHelper.manager.query(objectQuerySpec));
   }

	/*
	 *  (non-Javadoc)
	 * @see wt.recent.RecentlyVisitedService#addCustomStackObjects(WTCollection, java.lang.String, WTPrincipal)
	 */
	@Override
    public void addCustomStackObjects(final WTCollection objs,
			final String customStackName, final WTPrincipal user)
			throws WTException {
		if (logger.isDebugEnabled()) {
			logger.debug("In -> addCustomStackObjects: customStackName <"
							+ customStackName + ">, user <"
							+ (user != null ? user.getName() : "null")
							+ ">");

			Iterator objsIter = objs.referenceIterator();
			while (objsIter.hasNext()) {
				WTReference objRef = (WTReference) objsIter.next();
				logger
						.debug("\t"
								+ (objRef != null ? objRef.toString() : "null"));
			}
		}
		// The property wt.recent.disableRecentUpdateCreation turns off all persisting of
		// RecentUpdate objects.
		if( DISABLE_RECENT_UPDATE_CREATION )
		{
			return;
		}

		// we only care about recently visited objects
		WTCollection objsDB = objs.subCollection(RecentlyVisited.class);
		if (objsDB.isEmpty()) {
			if(logger.isDebugEnabled()) {
	            logger.debug("WTCollection contained no valid objects to be added to recent lists.");
			}
			return;
		}

		if (getBypassRecentList().booleanValue() == true)
			return;

		// filter list based on access permissions
		WTCollection accessibleObjs = new WTArrayList();
		Iterator objsDBItr = objsDB.persistableIterator();
		while (objsDBItr.hasNext()) {
			Persistable candidate = (Persistable) objsDBItr.next();
			if (checkAddAccess(candidate))
				accessibleObjs.add(candidate);
		}

		WTCollection wcCollection = accessibleObjs;

		String listName = LAST_VISITED_CUSTOMSTACK_KEY + customStackName;
		// user must not be null; its name selects the cache list, while the database query below
		// is still filtered by the session principal.
		String cacheKey = getCacheKey(listName, user.getName());

		// gather list of object to query for existing objects in DB
		QueryResult allResults = new QueryResult();
		int size = wcCollection.size();
		// populate the array of business objects that will be used in the query
		String businessObjs[] = new String[size];
		int i = 0;
        Iterator wcCollectionItr = wcCollection.persistableIterator();
		while (wcCollectionItr.hasNext())
			businessObjs[i++] = RecentUpdate
					.toRefString(((Persistable) wcCollectionItr.next()));

		// perform the DB query in chunks
		int iterations = size % CHUNK_SIZE == 0 ? size / CHUNK_SIZE : size
				/ CHUNK_SIZE + 1;
		for (int j = 0; j < iterations; j++) {
			String[] chunk = getChunkedBORs(businessObjs, iterations, j);
			QuerySpec objectQuerySpec = getObjectQuerySpec(chunk, listName);
			QueryResult queryResult_chunk = PersistenceServerHelper.manager
					.query(objectQuerySpec);
			allResults.append(queryResult_chunk.getObjectVectorIfc());
		}

        wcCollectionItr = wcCollection.persistableIterator();
		WTObject a = null;
		RecentUpdate dbVersion;

        ArrayList allRecentUpdates = new ArrayList();

		int listSize = getStackSize(listName);
		int count = 0;
		// Iterate through the list of recent update business objects one-by-one
		while (wcCollectionItr.hasNext())
		{
			a = (WTObject) wcCollectionItr.next();
			count++;
			if(count > listSize)
			{
				//We have added enough recent updates for this customStackName.
				break;
			}
			
            try {
            	dbVersion = RecentUpdate.newRecentUpdate(a, listName);
            } catch (WTRuntimeException we) {
            	if (isIgnorableException(we)) {
            		logger.warn(
            			"The business object provided for Recently Visited tracking is invalid:" +
            			"Business Object <"+a+"> and List Name <"+listName+">" +
            			"\nThis does not represent a serious error and may be ignored." +
            			"\nFull error stack for reference is as follows:",
            			we
            		);
            		continue;
            	} else {
            		throw we;
            	}
            }

			// Search for existing items in the DB result set to fill in 'name'
			RecentUpdate oldVersion = findInQR(dbVersion, allResults);

			// An existing row is reused and only its name is refreshed, so no duplicate
			// RecentUpdate is created for the same object and list.
			if (oldVersion != null) {
				// make sure we have not already put this in the result
				if (!containsIn(oldVersion, allRecentUpdates)) {
					// carry the current name over to the stored entry
					try {
						oldVersion.setName(dbVersion.getName());
					} catch (WTPropertyVetoException e) {
						throw new WTException(e);
					}
					allRecentUpdates.add(oldVersion);
					// update cache with latest
					getRecentUpdateCache().put(cacheKey, oldVersion);
				}

			} else {
				// parameterized version will not insert duplicate
				if (!containsIn(dbVersion, allRecentUpdates)) {
					allRecentUpdates.add(dbVersion);
					// update cache with latest
					getRecentUpdateCache().put(cacheKey, dbVersion);
				}
			}

		}

 		// Unlike addMCToDBList, this save is not retried on UniquenessException.
 		WTHashSet finalCollection = new WTHashSet(allRecentUpdates);
		PersistenceHelper.manager.save(finalCollection);
	}

	/**
	 * addCustomStackObjectsByOid is a utility service.
	 * It retrieves the corresponding objects for the input oids and invokes
	 * addCustomStackObjects.
	 *
	 * @param oids array of ObjectIdentifier, may not be null
	 * @param customStackName the custom stack name, may not be null
	 */
	@Override
    public void addCustomStackObjectsByOid(
			final ObjectIdentifier[] oids, final String customStackName)
			throws WTException {
		if (oids == null)
			return;
		
		int i = 0;
		int objSize = oids.length;
		if (objSize > 0 && customStackName != null)
		{
			WTCollection a_list = new WTArrayList(objSize);
			WTObject a;
			ObjectReference a_ref;
			boolean submitAccessState = false;
			try {
				submitAccessState = SessionServerHelper.manager
						.setAccessEnforced(false);
				for (i = 0; i < oids.length; i++) {
					a_ref = ObjectReference.newObjectReference(oids[i]);
					a = (WTObject) a_ref.getObject();
					a_list.add(a);
				}
			} catch (WTException wte) {
				// i is the index reached when the lookup failed, so the message names the OID that
				// could not be resolved.
				Object[] args = { oids[i].toString() };
				throw new WTException(RESOURCE, "2", args);
			} finally {
				SessionServerHelper.manager
						.setAccessEnforced(submitAccessState);
			}

			addCustomStackObjects(a_list, customStackName, (WTUser) SessionHelper.manager
					.getPrincipal());
		}
	}

	/*
	 *  (non-Javadoc)
	 * @see wt.recent.RecentlyVisitedService#checkExistsInCustomStack(ObjectIdentifier, java.lang.String)
	 */
	@Override
	public boolean checkExistsInCustomStack(final ObjectIdentifier oid,
			final String stackName) throws WTException {
		if(logger.isDebugEnabled())
			logger.debug("In -> checkExistsInCustomStack - with stackName " + stackName + " as param");

		boolean result = checkExistsInStack(oid, LAST_VISITED_CUSTOMSTACK_KEY
				+ stackName);

		if(logger.isDebugEnabled())
			logger.debug("Out <- checkExistsInCustomStack - result is " + result);

		return result;
	}

    /*
     * (non-Javadoc)
     * 
     * @see wt.recent.RecentlyVisitedService#addRecentlyVisitedWorkspace(wt.epm.workspaces.EPMWorkspace)
     */
	@Override
    public void addRecentlyVisitedWorkspace(EPMWorkspace workspace) throws WTException {
        if (logger.isDebugEnabled()) {
            logger.debug("In -> addRecentlyVisitedWorkspace param EPMWorkspace " + workspace);
        }

        if (workspace instanceof RecentlyVisited) {
            if (getBypassRecentList().booleanValue() == true || !checkAddAccess(workspace)) {
                // nothing to do
            } else {
                addMethodCtxListener();
                addToRecentMCLists(workspace, LAST_VISITED_WORKSPACE_KEY, false);
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Not a valid Object to be added to workspace recent list.");
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see wt.recent.RecentlyVisitedService#getRecentlyVisitedWorkspaceStack()
     */
	@Override
    @SuppressWarnings("unchecked")
    public Vector<ObjectVisitedInfo> getRecentlyVisitedWorkspaceStack() throws WTException {

        if (logger.isDebugEnabled())
            logger.debug("In -> getRecentlyVisitedWorkspaceStack");

        String cacheKey = getCacheKey(LAST_VISITED_WORKSPACE_KEY, SessionHelper.manager.getPrincipal().getName());
        ArrayList stackInfoList = getAccessFilteredListFromCache(cacheKey);

        if (stackInfoList == null) {
            // get data from DB if caller made no updates
            stackInfoList = getListFromDB(LAST_VISITED_WORKSPACE_KEY);
            // reset the cache list with information from DB
            getRecentUpdateCache().put(cacheKey, stackInfoList);
            if (logger.isDebugEnabled())
                getRecentUpdateCache().printCache();
        }

        // Cast arrayList as a vector and return based on stacksize
        return sizedVector(new Vector(stackInfoList), LAST_VISITED_WORKSPACE_KEY);
    }
    
    @Override
    public Vector getAllRecentlyVisitedContexts() throws WTException 
    {
    	
    	Vector allVector = new Vector();
    	Vector typedVector = null;
    	// WorkSpace listing if CAD-X stand alone is enabled
        if( ((Boolean)PreferenceHelper.service.getValue(null,
   		    "/com/ptc/windchill/cadx/CadxStandAloneEnabled",
   		    "WINDCHILL",
   		    (WTUser)SessionHelper.manager.getPrincipal())).booleanValue() )
        {
        	 typedVector = getRecentlyVisitedWorkspaceStack();
        	 // Each context type is cut to the all-contexts stack size before merging, so the
        	 // merged result can be longer than that size.
        	 typedVector = sizedVector(typedVector,	LAST_VISITED_ALLCONTEXTS_KEY );
        	 if( typedVector != null && typedVector.size() > 0 )
        	 {
        		 allVector.addAll(typedVector);
        	 }
        }
        
        // context container types
    	String[] contexttypes = {PDMLinkProduct.class.getName(), WTLibrary.class.getName(),
    			Project2.class.getName(),PROGRAM_TYPE,QMS_TYPE};
    	for(String contexttype : contexttypes)
    	{
    		// This yields the container type string registered for the class key, e.g.
    		// PROGRAM_TYPE maps to "program".
    		typedVector = getRecentlyVisitedContainerStack((String)classAndType.get(contexttype));
    		typedVector = sizedVector(typedVector,	LAST_VISITED_ALLCONTEXTS_KEY );
    		if( typedVector != null && typedVector.size() > 0 )
    		{
    			allVector.addAll(typedVector);
    		}
    	}
    	
    	return allVector;
    }

	
	/**
	 * Returns a Vector of ObjectVisitedInfo by pushing those objects present in the corresponding
	 * MethodContext map on to the Vector obtained from the DB/cache. If that MethodContext list
	 * is null, the Vector obtained from the DB/cache is returned.
	 */
	private Vector stackAfterAddObject(Object argObj, boolean isContainer, String typeString) throws WTException {

		Vector v = null;
		String listName = null;

		if (isContainer) {
			typeString = typeString.substring(
					typeString.lastIndexOf(".") + 1, typeString.length());
			v = getRecentlyVisitedContainerStack(typeString);
			listName = LAST_VISITED_TYPED_CONTAINERS_PREFIX + typeString;
		} else if (typeString == "") {
			if(logger.isDebugEnabled())
				getRecentUpdateCache().printCache();
			if (argObj == null)
				v = getRecentlyVisitedObjectStack();
			else
				v = getRecentlyVisitedObjectStack(argObj.getClass().getName());

			listName = LAST_VISITED_OBJECTS_KEY;

		} else {
			if(logger.isDebugEnabled())
				getRecentUpdateCache().printCache();
			v = getCustomStack(typeString);
			listName = LAST_VISITED_CUSTOMSTACK_KEY + typeString;
		}

		v = pushObjectsFromMC(v, listName);
		return v;
	}

	/**
	 * Pushes those object present in the corresponding
	 * MethodContext map on to the Vector passed in.
	 * If that MethodContext list is null, the Vector
	 * passed in is returned without alteration.
	 */
	@SuppressWarnings("unchecked")
	private Vector pushObjectsFromMC(Vector v, String listName) throws WTException {
		
		WTObject a = null;
		ObjectVisitedInfo ovI = null;
		MethodContext mC = MethodContext.getContext();
		ArrayList objectHolder = (ArrayList) mC.get(listName);
		if (objectHolder != null) {
			Iterator objectHolder_iter = objectHolder.iterator();
			while(objectHolder_iter.hasNext()) {
				a = (WTObject) objectHolder_iter.next();
				ovI = new ObjectVisitedInfo(
						RecentUpdate.toRefString(a), RecentUpdate.getName(a));
				// Removes any existing equal entry so each object appears only once, then puts it
				// at the head. The last one added in the context ends up first.
				v.remove(ovI); // remove the old entry
				v.insertElementAt(ovI, 0); // push to head of list
			}
		}
		return v;

	}

	/**
	 * Returns the top object in the specified method context map,
	 * in the form of ObjectVisitedInfo. 
	 */
	@SuppressWarnings("unchecked")
	private ObjectVisitedInfo checkMCTopStack(String listName) throws WTException {

		ObjectVisitedInfo ovI = null;
		WTObject a = null;

		MethodContext mC = MethodContext.getContext();
		ArrayList objectHolder_ = (ArrayList) mC.get(listName);
		if (objectHolder_ != null) {
			Iterator oVI_iter = objectHolder_.iterator();

			// Only the first element is used, i.e. the earliest entry added in this method call,
			// not the latest.
			if (oVI_iter.hasNext()) {
				a = (WTObject) oVI_iter.next();
				ovI = new ObjectVisitedInfo(
						RecentUpdate.toRefString(a), RecentUpdate.getName(a));
			}
		}
		return ovI;
	}

	/**
     * Loads the class and type hashtable
     *
     * @exception WTException if the container types cannot be loaded
     */
	private static void loadContainerTypes() throws WTException {
		try {
			ClassInfo classInfo = WTIntrospector.getClassInfo(WTContainer.class);
			ClassInfo[] arrClassInfo = classInfo.getDescendentInfos();
			String className, containerType;

			for (int i = 0; i < arrClassInfo.length; i++) {
				className = arrClassInfo[i].getClassname();
				containerType = className.substring(
						className.lastIndexOf(".") + 1, className.length());
				// Every WTContainer descendant is registered under its simple class name, e.g.
				// "a.b.PDMLinkProduct" gives "PDMLinkProduct".
				classAndType.put(className, containerType);
			}

			// register program and qms as container types
			classInfo = WTIntrospector.getClassInfo(Project2.class);
			classAndType.put(PROGRAM_TYPE, PROGRAM_TYPE);
			classAndType.put(QMS_TYPE, QMS_TYPE);
			
		} catch (WTIntrospectionException e) {
			e.printStackTrace();
		}
	}	

	/**
	 * Adds a properties listener to a Method Context
	 */
	private void addMethodCtxListener() {
	    MethodContext mc = MethodContext.getContext();
	    // The RECENT_LIST_ADDED flag makes sure only one listener is attached per MethodContext.
	    // Without it, each add would attach another listener and the lists would be written to the
	    // database several times.
	    if (mc.get(RECENT_LIST_ADDED) == null) {
		mc.put(RECENT_LIST_ADDED, Boolean.TRUE);
		// add a listener to this MethodContext
		PropertyChangeListener pl = new PropertyChangeListener() {
		    @Override
			public void propertyChange(PropertyChangeEvent p) {
			if (p.getPropertyName().equals("wt.method.contextRegistered")
				&& p.getNewValue() == Boolean.FALSE) {
			    try {
				// Recent lists collected in the MethodContext are written to the database only
				// when the context is unregistered (contextRegistered becomes FALSE). Everything
				// added during one method call is therefore persisted once, at the end of that
				// call.
				addToRecentDBLists();
			    } catch (WTException e) {
				e.printStackTrace();
				throw new WTRuntimeException(e);
			    }
			}
		    }
		};
		mc.addPropertyChangeListener(pl);
	    }
	}

	/**
	 * Adds the Persistable obj to the MethodContext map then based on the
	 * listname either adds it to the container list or the objects list.
	 * since only containers have type this is the determining factor <br>
	 * 
	 * @param isContainer
	 */
	@SuppressWarnings("unchecked")
	private void addToRecentMCLists(Persistable obj, String listname,
					boolean isContainer) {

		if( logger.isDebugEnabled() )
			logger.debug("In -> addToRecentMCLists: persistable <" + (obj != null ? obj.toString() : "null")
				+ ">, listname <" + listname + ">, isContainer <" + isContainer
				+ ">");

		// Objects marked for delete are skipped, so no recent entry is created for them.
		if (DeleteHelper.isMarkedForDelete(obj)) {
			// objects marked for delete are not added to the recent lists
			if (logger.isDebugEnabled()) {
				logger.debug("Object is marked for delete");
			}
			return;
		}

		MethodContext mC = MethodContext.getContext();
		ArrayList objectHolder = null;
		objectHolder = (ArrayList) mC.get(listname);
		if (objectHolder == null) {
			objectHolder = new ArrayList();
			if( logger.isDebugEnabled() )
				logger.debug("objectsHolder is null - creating a new array");
			// Add the list names to preserve the ones with data
			if (isContainer) {
				if( logger.isDebugEnabled() )
					logger.debug("isContainer is true");
				// Only one container list name is kept per MethodContext: a later container list
				// of another type replaces the name, so only that list is persisted.
				mC.put(RECENT_LIST_CONTAINER_NAME, listname);
				mC.put(listname, objectHolder);
			} else if (listname.equals(LAST_VISITED_WORKSPACE_KEY)) {
				mC.put(LAST_VISITED_WORKSPACE_KEY, objectHolder);
			} else {
				if( logger.isDebugEnabled() )
					logger.debug("isContainer is false");
				if (!listname.equals(LAST_VISITED_OBJECTS_KEY)) {
					if( logger.isDebugEnabled() )
						logger.debug("List name is not <LVOBJECTS>");
					ArrayList listNames = (ArrayList) mC
							.get(RECENT_LIST_CUSTOM_NAME);
					if (listNames != null) {
						if( logger.isDebugEnabled() )
							logger.debug("listNames contains <" + (listNames != null ? listNames.size() : 0) + "> elements");
						if (!listNames.contains(listname)) {
							if( logger.isDebugEnabled() )
								logger.debug("listNames does not contain <" + listname + ">, so adding now");
							// The list is created only the first time its name is seen, so entries
							// keep accumulating in the existing holder.
							listNames.add(listname);
							mC.put(listname, objectHolder);
						}
					} else {
						listNames = new ArrayList();
						mC.put(RECENT_LIST_CUSTOM_NAME, listNames);
						listNames.add(listname);
						mC.put(listname, objectHolder);
						if( logger.isDebugEnabled() )
							logger.debug("listNames is empty, so adding <" + listname + ">");
					}

				} else {
					if( logger.isDebugEnabled() )
						logger.debug("List name is <" + LAST_VISITED_OBJECTS_KEY + ">");
					mC.put(LAST_VISITED_OBJECTS_KEY, objectHolder);
				}
			}
		}
		if( logger.isDebugEnabled() )
			logger.debug("objectsHolder has <" + (objectHolder != null ? objectHolder.size() : 0) + "> elements");
		objectHolder.add(obj);
		if( logger.isDebugEnabled() )
			logger.debug("Adding object a <" + (obj != null ? obj.toString() : "null") + "> to objectsHolder");
	}

	/**
	 * Persists all recent lists held in the MethodContext to the database.
	 */
	@SuppressWarnings("unchecked")
	private void addToRecentDBLists() throws WTException{

		if(logger.isDebugEnabled())
			logger.debug("In -> addToRecentDBLists");

		MethodContext mc = MethodContext.getContext();
		// Contexts with no authentication are skipped, so nothing is written to the database for
		// them.
		if (mc.getAuthentication() != null) {
			if(logger.isDebugEnabled())
				logger.debug("Authentication is not null");
			Transaction trns = null;
			try {
				// The lists are written in a transaction of their own, and any failure before
				// commit rolls it back. Setting trns to null after commit is what stops the
				// finally block from rolling back a committed transaction.
				trns = new Transaction();
				// persist in a separate transaction
				trns.start();
				String containername = (String) mc
						.get(RECENT_LIST_CONTAINER_NAME);
				if (containername != null && !containername.equals("")) {
					if(logger.isDebugEnabled())
						logger.debug("containerListName is <" + containername	+ ">");

					addMCToDBList(containername, true);
				} else {
					if(logger.isDebugEnabled())
						logger.debug("containerListName is null");
				}

				// The object and workspace lists are written every time. addMCToDBList returns at
				// once when the context holds no list under that key.
				addMCToDBList(LAST_VISITED_OBJECTS_KEY, false);
				addMCToDBList(LAST_VISITED_WORKSPACE_KEY, false);

				ArrayList listNames = (ArrayList) mc
				.get(RECENT_LIST_CUSTOM_NAME);
				if (listNames == null)
					logger.debug("List from context is null");
				else{
					Iterator listNames_iter = listNames.iterator();
					while (listNames_iter.hasNext()) {
						String listname = (String) listNames_iter.next();
						if (listname != null && listname != "") {
							if(logger.isDebugEnabled())
								logger.debug("customListName is <" + listname + ">");
							addMCToDBList(listname, false);
					} else {
						if(logger.isDebugEnabled())
							logger.debug("customListName is null");
					}
					}
				}

				trns.commit();
				trns = null;
			} finally {
				if (trns != null) {
					trns.rollback();
				}
			}
		}
	}

	/**
	 * Persists the objects held in the MethodContext under the given list name
	 * as RecentUpdates and updates the cache. For container lists the last
	 * visited container preference is set as well.
	 *
	 * @exception WTException on persistence failure
	 */
	@SuppressWarnings("unchecked")
	private void addMCToDBList(String listName, boolean isContainer)
			throws WTException {

	    if (logger.isDebugEnabled()) {
			logger.debug("In -> addMCToDBList: listName is <" + listName + ">, isContainer is <" + isContainer + ">");
		}

	    if( DISABLE_RECENT_UPDATE_CREATION )
		{
			return;
		}

	    logger.debug("Recent update creation is NOT disabled");
		MethodContext mc = MethodContext.getContext();

		ArrayList objectsHolder = null;
		objectsHolder = (ArrayList) mc.get(listName);
		if (objectsHolder == null) 
		{
			if(logger.isDebugEnabled())
				logger.debug("objectsHolder is null");
			return;
		}

        // gather list of recent updates to look for in DB
        WTPrincipal sessionUser = getSessionUserSafely();
        if( sessionUser == null )
        {
            return;
        }
		String cacheKey = getCacheKey(listName, sessionUser.getName());
		QueryResult allResults = new QueryResult();
		int size = objectsHolder.size();
		if(logger.isDebugEnabled())
			logger.debug("addMCToDBList: objects in memory <" + size + ">");

		// populate the array of business objects that will be used in the query
		String businessObjs[] = new String[size];
        Iterator objectsHolderItr = objectsHolder.iterator();
		int i = 0;
		while (objectsHolderItr.hasNext())
			businessObjs[i++] = RecentUpdate.toRefString((Persistable) objectsHolderItr
					.next());

		// perform the DB query in chunks
		int iterations = size % CHUNK_SIZE == 0 ? size / CHUNK_SIZE : size
				/ CHUNK_SIZE + 1;
		for (int j = 0; j < iterations; j++) {
			String[] chunk = getChunkedBORs(businessObjs, iterations, j);
			QuerySpec objectQuerySpec = getObjectQuerySpec(chunk, listName);
			// The existing rows are locked for update, so a concurrent writer cannot change them
			// between this read and the save below.
			objectQuerySpec.setLock(true);
			QueryResult queryResult_chunk = PersistenceServerHelper.manager
					.query(objectQuerySpec);
			allResults.append(queryResult_chunk.getObjectVectorIfc());
		}

        objectsHolderItr = objectsHolder.iterator();
		WTObject a = null;
        WTContainer c = null;
		RecentUpdate dbVersion;

        ArrayList allRecentUpdates = new ArrayList();

		int listSize = getStackSize(listName);
		int count = 0;
		// Iterate through the list of recent update business objects one-by-one
		while (objectsHolderItr.hasNext())
		{
			a = (WTObject) objectsHolderItr.next();
			// Objects past the stack size limit are not written. For example, with a stack size of
			// 100 and 150 objects in the context, only the first 100 in insertion order are saved.
			count++;
			if(count > listSize)
			{
				//We have added enough recent updates for this list.
				break;
			}
			
			if(a instanceof WTContainer){
				c=(WTContainer) a;
				}

            if (logger.isDebugEnabled()) {
                logger.debug("addMCToDBList: a is <" + a + "> and listName is <"
                    + listName + ">");
            }
            try {
            	dbVersion = RecentUpdate.newRecentUpdate(a, listName);
            } catch (WTRuntimeException we) {
            	if (isIgnorableException(we)) {
            		logger.warn(
            			"The business object provided for Recently Visited tracking is invalid:" +
            			"Business Object <"+a+"> and List Name <"+listName+">" +
            			"\nThis does not represent a serious error and may be ignored." +
            			"\nFull error stack for reference is as follows:",
            			we
            		);
            		continue;
            	} else {
            		throw we;
            	}
            }

            if (logger.isDebugEnabled()) {
                logger.debug("addMCToDBList: RecentUpdate.newRecentUpdate is <"
                    + (dbVersion != null ? dbVersion.toString() : "null") + ">");
            }

			// Search for existing items in the DB result set to fill in 'name'
			RecentUpdate oldVersion = findInQR(dbVersion, allResults);

			if (oldVersion != null) {
				if (logger.isDebugEnabled()) {
					logger.debug("dbVersion is not null");
				}
				// make sure we have not already put this in the result
				if (!containsIn(oldVersion, allRecentUpdates)) {
					// carry the current name over to the stored entry
					try {
						oldVersion.setName(dbVersion.getName());
					} catch (WTPropertyVetoException e) {
						throw new WTException(e);
					}
					allRecentUpdates.add(oldVersion);
					// update cache with latest
					getRecentUpdateCache().put(cacheKey, oldVersion);
					if (logger.isDebugEnabled()) {
						logger.debug("Putting dbVersion <"
								+ (oldVersion != null ? oldVersion.toString()
										: "null") + "> in list <" + cacheKey
								+ ">");
					}
				}

			} else {
				// parameterized version will not insert duplicate
				if (!containsIn(dbVersion, allRecentUpdates)) {
					allRecentUpdates.add(dbVersion);
					// update cache with latest
					getRecentUpdateCache().put(cacheKey, dbVersion);
					if (logger.isDebugEnabled()) {
						logger.debug("Putting x <"
								+ (dbVersion != null ? dbVersion.toString()
										: "null") + "> in list <" + cacheKey
								+ ">");
					}
				}
			}

		}

 		WTHashSet wcCollection = new WTHashSet(allRecentUpdates);
		// Retry loop: a UniquenessException reports the entries that already exist, so those are
		// dropped and the save is tried again with the rest. The loop ends on a successful save or
		// once nothing is left to save.
		while (true) {
			try {
				if( logger.isDebugEnabled() )
					logger
							.debug(new StringBuilder()
									.append(
											"addMCToDBList: allRecentUpdates size <")
									.append(
											allRecentUpdates != null ? (Object) Integer
													.valueOf(allRecentUpdates
															.size())
													: "null").append(">")
									.append(" and wcCollection size is <")
									.append(
											wcCollection != null ? (Object) Integer
													.valueOf(wcCollection
															.size())
													: "null").append(">")
									.toString());
				PersistenceHelper.manager.save(wcCollection);

				if (logger.isDebugEnabled())
					logger.debug("addMCToDBList: PersistenceHelper.mananager.save completed");
				
				break;
			} catch (UniquenessException uniquenessEx) {
				if (logger.isDebugEnabled())
					logger.debug("addMCToDBList: UniquenessException from PersistenceHelper.mananager.save. Will retry save");
				// remove the duplicate entries and try again to add remaining
				wcCollection.removeAll(uniquenessEx.getObjects());
				if (wcCollection.size() < 1)
					break;
			}
		}
			// Only the last WTContainer met in the loop becomes the last visited container. c
			// stays null when the list held no containers.
			if (isContainer && c != null) {
				setLastVisitedContainer(c);
			}
	}

    /**
     * Check for exceptions that can be ignored and treated as warnings. These exceptions can occur if
     * the business object passed for Recently Tracking is no longer available or an invalid parameter.
     * The function checks all nested exceptions as well for these types.
     * 
     * @param e the exception to check for ignorability.
     * @return <code>true</code> if the exception can be ignored. <code>false</code> otherwise.
     */
    private boolean isIgnorableException(Exception e) {
    	// The whole cause chain is walked. A missing object, an invalid parameter or a missing
    	// class at any depth counts as ignorable.
    	if (e instanceof ObjectNoLongerExistsException ||
			e instanceof WTInvalidParameterException ||
			e instanceof ClassNotFoundException) return true;
    	else {
    	    final Throwable cause = e.getCause();
    		if (cause != null && (cause instanceof Exception)) {
    			return isIgnorableException((Exception)cause);
    		} else {
    			return false;
    		}
    	}
	}

	/**
	 * Does a comparison of the recentUpdate object with the ArrayList of recent
	 * updates for same-ness searching via
	 * RecentUpdate.equals(RecentUpdate, boolean) method. A true or false
	 * represents a similar/different recentUpdate
	 */
	private boolean containsIn(RecentUpdate recentUpdate, ArrayList allRecentUpdates) {
		for (int j = 0; j < allRecentUpdates.size(); j++) {
			// Compares with equals(..., false), which RecentUpdate defines; the same comparison is
			// used in findInQR.
			if (((RecentUpdate) allRecentUpdates.get(j)).equals(recentUpdate, false))
				return true;
		}
		return false;
	}

	/**
	 * Convenience method for converting an oid to a persistent object
	 */
	private Persistable getObjectFromOID(ObjectIdentifier oid) throws WTException {
		boolean submitAccessState = false;
		Persistable a;
		try {
			ObjectReference a_ref;
			// The object is loaded with access enforcement off, and the previous state is always
			// restored. A failure to load is reported with message "2" and the OID.
			submitAccessState = SessionServerHelper.manager.setAccessEnforced(false);
			a_ref = ObjectReference.newObjectReference(oid);
			a = (Persistable) a_ref.getObject();
			return a;
		} catch (WTException wte) {
			if(logger.isDebugEnabled())
				logger.debug("Error getting objectRef: " + wte.getMessage());
			Object[] args = { oid.toString() };
			throw new WTException(wte, RESOURCE, "2", args);
		} finally {
			SessionServerHelper.manager.setAccessEnforced(submitAccessState);
		}
	}

	/**
	 * Convenience method for converting an oid to a persistent container
	 */
	private Persistable getContainerFromOID(ObjectIdentifier oid) throws WTException {
		boolean submitAccessState = false;
		Persistable wto;
		try {
			WTContainerRef a_ref;
			submitAccessState = SessionServerHelper.manager.setAccessEnforced(false);
			a_ref = WTContainerRef.newWTContainerRef(oid);
			wto = (Persistable) a_ref.getObject();
			return wto;
		} catch (WTException wte) {
			if(logger.isDebugEnabled())
				logger.debug("Error getting objectRef: " + wte.getMessage());
			Object[] args = { oid.toString() };
			throw new WTException(wte, RESOURCE, "2", args);
		} finally {
			SessionServerHelper.manager.setAccessEnforced(submitAccessState);
		}
	}

	/**
	 * Builds a QuerySpec object for the given list key name and returns the
	 * query spec for further execution
	 */
	private QuerySpec getStackQuerySpec(String listKeyName) throws WTException {
		SearchCondition sc;
		SessionHelper.manager.getPrincipal();
		QuerySpec objectQuerySpec = new QuerySpec(RecentUpdate.class);
		Persistable userObj = (Persistable)SessionHelper.manager.getPrincipal();
		ObjectIdentifier userOid = PersistenceHelper.getObjectIdentifier(userObj);     
		sc = new SearchCondition(RecentUpdate.class, "ownerRef.key.id" , "=" , userOid.getId());
		objectQuerySpec.appendWhere(sc);
		objectQuerySpec.appendAnd();
		sc = new SearchCondition(RecentUpdate.class, "listKeyName" , "=" , listKeyName);
		objectQuerySpec.appendWhere(sc);
		ClassAttribute sortAttribute = new ClassAttribute(RecentUpdate.class, "thePersistInfo.modifyStamp");
		// Ordered by modify time, descending, so the most recently visited entry comes first.
		objectQuerySpec.appendOrderBy(new OrderBy(sortAttribute,true),
				objectQuerySpec.getFromClause().getPosition(RecentUpdate.class));
		return objectQuerySpec;
	}

	/**
	 * Convenience method to get a vector of ObjectVisitedInfo objects from the
	 * recentUpdateInfo query result. All the entries are kept without filtering.
	 *
	 * @exception WTException
	 */
	private Vector getVectorOfOVs(QueryResult recentUpdateInfo) throws WTException {
		Vector v = new Vector();
		RecentUpdate ru;
		// make a vector of ObjectVisitedInfo objects
		while (recentUpdateInfo.hasMoreElements()) {
			ru = (RecentUpdate) recentUpdateInfo.nextElement();
			v.add(new ObjectVisitedInfo(ru));
		}
		return v;
	}

	/**
	 * Builds a QuerySpec object to get RecentUpdate records. It is populated
	 * with the array of business objects passed in and returns the query spec
	 * object for further execution.
	 *
	 * @param businessObjects
	 * @return QuerySpec
	 * @throws WTException
	 */
	private QuerySpec getObjectQuerySpec(String[] businessObjects, String listKeyName) throws WTException
    {
        SessionHelper.manager.getPrincipal();
		QuerySpec objectQuerySpec = new QuerySpec(RecentUpdate.class);
		Persistable userObj = (Persistable)SessionHelper.manager.getPrincipal();
		ObjectIdentifier userOid = PersistenceHelper.getObjectIdentifier(userObj);
		SearchCondition sc;
		sc = new SearchCondition(RecentUpdate.class, "ownerRef.key.id", "=", userOid.getId());
		objectQuerySpec.appendWhere(sc);
		objectQuerySpec.appendAnd();
		sc = new SearchCondition(RecentUpdate.class, "listKeyName" , "=" , listKeyName);
		objectQuerySpec.appendWhere(sc);
		objectQuerySpec.appendAnd();

		ClassAttribute ca = new ClassAttribute(RecentUpdate.class, "businessObjectRef");
		objectQuerySpec.appendWhere(new SearchCondition(ca, SearchCondition.IN, new ArrayExpression(businessObjects)));
		return objectQuerySpec;
	}

    /**
     * return reference to the recent update cache
     *
     * @return RecentUpdateCache
     */
	protected RecentUpdateCache getRecentUpdateCache() {
	    // The cache is created lazily and shared by all instances through a static field. The
	    // check is not synchronized.
	    if (recentUpdateCache == null) {
		try {
		    recentUpdateCache = new RecentUpdateCache();
		    if(logger.isDebugEnabled())
		    	logger.debug(">>>> New RecentUpdateCache created for caching vector of Recently visited objects");
		} catch (RemoteException e) {
		    throw new MethodServerException("Unable to create recent update cache", e);
		}
	    }
	    return recentUpdateCache;
	}

    /**
     * find a RecentUpdate in the given QueryResult.
     * The search is performed by comparing the given RecentUpdate to
     * each RecentUpdate in the query result
     *
     * @param ru the RecentUpdate to look for
     * @param allResults the query result to search
     * @return the matching RecentUpdate from the query result, or null
     */
	private RecentUpdate findInQR(RecentUpdate ru, QueryResult allResults) {
	    RecentUpdate tempRu;
	    // Rewinds the shared result before each search, so the same QueryResult can be scanned
	    // once per object.
	    allResults.reset();
	    while (allResults.hasMoreElements()) {
		tempRu = (RecentUpdate) allResults.nextElement();
		if (tempRu.equals(ru, false))
		    return tempRu;
	    }
	    return null;
	}

	/**
	 * Queries the RecentUpdates that refer to the objects of the given
	 * collection, either by master id or by business object reference
	 */
	private QueryResult getTargetObjectsByID(WTCollection objs, boolean isMasteredObjs) throws WTException {
		ObjectReference a_ref;
		QueryResult allResults = new QueryResult();

		if (objs == null || objs.size() < 1)
			return allResults;

		String[] businessObjs = new String[objs.size()];
        Iterator objsIterator = objs.persistableIterator();
		int i = 0;

		if (isMasteredObjs) {
			while (objsIterator.hasNext()) {
				a_ref = ObjectReference
						.newObjectReference(((Persistable) objsIterator.next()));
				// For Mastered objects the numeric id is matched against
				// recentObjectMasterRef.key.id, so entries for every iteration of the master are
				// found.
				businessObjs[i++] = ((ObjectIdentifier) a_ref.getKey()).idAsString();
			}
		} else {
			while (objsIterator.hasNext()) {
				businessObjs[i++] = RecentUpdate
						.toRefString((Persistable) objsIterator.next());
			}
		}

		// perform the DB query in chunks
		int size = businessObjs.length;
		int iterations = size % CHUNK_SIZE == 0 ? size / CHUNK_SIZE : size
				/ CHUNK_SIZE + 1;
        ClassAttribute ca = null;
		if (isMasteredObjs) {
			ca = new ClassAttribute(RecentUpdate.class,
					"recentObjectMasterRef.key.id");
		} else {
			ca = new ClassAttribute(RecentUpdate.class, "businessObjectRef");
		}

		for (int j = 0; j < iterations; j++) {
			String[] chunk = getChunkedBORs(businessObjs, iterations, j);
        	QuerySpec objectQuerySpec = new QuerySpec(RecentUpdate.class);
			int[] from_i = { objectQuerySpec.getFromClause().getPosition(
					RecentUpdate.class) };
			objectQuerySpec.appendWhere(new SearchCondition(ca, SearchCondition.IN,
					new ArrayExpression(chunk)), from_i);
			QueryResult queryResult_chunk = PersistenceServerHelper.manager
					.query(objectQuerySpec);
			if (queryResult_chunk != null && queryResult_chunk.size() > 0)
				allResults.append(queryResult_chunk.getObjectVectorIfc());
		}
		return allResults;
	}

	/**
	 * Uses Persistence helper to obtain the recent updates whose businessObjectRef is equal to the persistable passed in
	 */
	private QueryResult getTargetObjectsByID(Persistable persistable) throws WTException 
	{
		QuerySpec objectQuerySpec = new QuerySpec(RecentUpdate.class);
		SearchCondition sc = new SearchCondition(RecentUpdate.class, "businessObjectRef", SearchCondition.EQUAL, 
																			RecentUpdate.toRefString(persistable));

		objectQuerySpec.appendWhere(sc);
		return PersistenceServerHelper.manager.query(objectQuerySpec);
	}
	
	
	
	/**
	 * Renames the RecentUpdate objects of the given objects, and removes the
	 * ones whose objects are no longer available.
	 *
	 * @exception WTException
	 */
	private void renameRecentUpdate(WTCollection objs) throws WTException {
		if(logger.isDebugEnabled())
			logger.debug("In -> renameRecentUpdate: objs size is <" + (objs != null ? objs.size() : "null") + ">");

		if (objs != null && objs.size() > 0) {
			QueryResult temp;

	        // subcollect so we can query for Mastered objects and do the rest
			// with query by id
			WTCollection mstrCollection = objs.subCollection(
					Mastered.class, true);
            // Splits the objects into mastered and non-mastered sets, because the two are queried
            // on different columns.
            WTCollection nonMstrCollection = new WTHashSet(objs);
			// substract out the WTCollection and leave us with the diff
			nonMstrCollection.removeAll(Mastered.class, true);

			QueryResult allResults = new QueryResult();

			boolean submitAccessState = false;

			try {
				submitAccessState = SessionServerHelper.manager.setAccessEnforced(false);
				if (mstrCollection != null && mstrCollection.size() > 0) {
					temp = getTargetObjectsByID(mstrCollection, true);
					if (temp != null && temp.size() > 0) {
						allResults.append(temp.getObjectVectorIfc());
						 if(logger.isDebugEnabled())
							 logger
							 .debug(
									new StringBuilder()
									.append(" Mastered objects resultSubset size is <")
									.append(
											temp != null ? (Object) temp
													.size() : "null").append(
											">").toString());

					}
				}
				// This uses the non-short-circuit '&', so size() is evaluated even when
				// nonMstrCollection is null.
				if (nonMstrCollection != null & nonMstrCollection.size() > 0) {
					temp = getTargetObjectsByID(nonMstrCollection, false);
					if (temp != null && temp.size() > 0) {
						allResults.append(temp.getObjectVectorIfc());
						if(logger.isDebugEnabled())
							logger
							.debug(
									new StringBuilder()
									.append(" Non-mastered objects resultSubset size is <")
									.append(
											temp != null ? (Object) temp
													.size() : "null").append(
											">").toString());
					}
				}

				WTValuedMap recentUpdateToObjRefMap = new WTValuedHashMap();  // will be used for WTObjects
				WTValuedMap recentUpdateToVerRefMap = new WTValuedHashMap(1,1,2);      // will be used for Iterateds
                WTArrayList objReferences = new WTArrayList();             // batch of object references
                WTArrayList verReferences = new WTArrayList(1,2);      // batch of version references

				WTReference ref = null;
				RecentUpdate ru = null;
				while (allResults.hasMoreElements()) {
					ru = (RecentUpdate) allResults.nextElement();

					ref = referenceFactory.getReference(ru.getBusinessObjectRef());
					if (ref != null && ref instanceof ObjectReference)
					{
						objReferences.add(ref);
						recentUpdateToObjRefMap.put(ru, ref);
					}
					else if (ref != null && ref instanceof VersionReference)
					{
						verReferences.add(ref);
						recentUpdateToVerRefMap.put(ru, ref);
					}
				}

				// batch refresh all the RecentUpdate's object references in a single fetch
				RefreshSpec rs = new RefreshSpec();
				// The refresh drops deleted objects, so a reference missing from the refreshed
				// list means its object is gone. That RecentUpdate is then deleted below.
				rs.setDeleteAction(1);
				rs.setStaleAction(8);

				if (objReferences.size() > 0)
					objReferences = (WTArrayList)CollectionsHelper.manager.refresh(objReferences, rs);

				if (verReferences.size() > 0)
					verReferences = (WTArrayList)CollectionsHelper.manager.refresh(verReferences, rs);

				// now take the appropriate action for the Recent Updates
                WTSet recentUpdatesToUpdate = new WTHashSet();
                WTSet recentUpdatesToUpdateNotByInvokingUser = new WTHashSet();
                WTSet recentUpdatesToDelete = new WTHashSet();
				Iterator refIter = null;

				ArrayList wtValuedMapCollection = new ArrayList();
				wtValuedMapCollection.add(recentUpdateToObjRefMap);
				wtValuedMapCollection.add(recentUpdateToVerRefMap);

				if(logger.isDebugEnabled()) {
					logger.debug(" recentUpdateToObjRefMap size is <" + (recentUpdateToObjRefMap != null ? recentUpdateToObjRefMap.size() : "null") + ">");
					logger.debug(" recentUpdateToVerRefMap size is <" + (recentUpdateToVerRefMap != null ? recentUpdateToVerRefMap.size() : "null") + ">");
				}
				
				String invokingUser = null;

				WTPrincipal sessionUser = getSessionUserSafely();
				if( sessionUser == null )
				{
					return;
				}
				invokingUser = sessionUser.getName();

				Iterator valuedMapsIter = wtValuedMapCollection.iterator();
				while (valuedMapsIter.hasNext())
				{
					WTValuedMap wtObjRefValuedMap = (WTValuedMap) valuedMapsIter.next();

					refIter = wtObjRefValuedMap.wtKeySet().persistableIterator();
					while (refIter.hasNext())
					{
						ru = (RecentUpdate) refIter.next();
						ref = (WTReference) wtObjRefValuedMap.get(ru);
						Persistable obj = null;

						try {
							if(ref != null)
							{
								if ( ref instanceof ObjectReference && objReferences.contains(ref))
								{
									obj = ref.getObject();
								}
								else if ( ref instanceof VersionReference && verReferences.contains(ref))
								{
									obj = ref.getObject();
								}
							}
						} catch (WTRuntimeException we) {
							if (isIgnorableException(we)) {
								if(logger.isDebugEnabled()) {
									logger.debug("Skipping the object <" + ref + "> because of the following ObjectNoLongerExistsException", we);
								}
							} else {
								throw we;
							}
						}
							
						if (obj != null)
						{
	            			ru.setName(RecentUpdate.getName(obj));
	            			// update the cache as well in the under-lying map
	            			String listKeyName = ru.getListKeyName();
	            			String ownerName = ru.getOwnerRef().getName();

	            			String key = getCacheKey(listKeyName, ownerName);
	            			// Entries of the invoking user replace their place in the cache.
	            			// Entries of other users are updated in place and saved with the other
	            			// update flag, false.
	            			if (invokingUser != null && invokingUser.equals(ownerName))
	            			{
	            				recentUpdatesToUpdate.add(ru);
	            				getRecentUpdateCache().put(key, ru);
	            			}
	            			else
	            			{
	            				recentUpdatesToUpdateNotByInvokingUser.add(ru);
	            				getRecentUpdateCache().updateInPlace(key, ru);
	            			}
	            		}
	            		else
	            		{
	            			// since the object corresponding to the recent update is not available.
	            			// remove the recent update from recently used cached lists
	            			updateCache(ru);
                            recentUpdatesToDelete.add(ru);
	            		}
					}
				}

	            // update recent updates as appropriate
				if (recentUpdatesToUpdate.size() > 0) {
					PersistenceServerHelper.manager.update(recentUpdatesToUpdate, true);
					if(logger.isDebugEnabled())
						logger.debug(" recentUpdatesToUpdate size is <" + (recentUpdatesToUpdate!= null ? recentUpdatesToUpdate.size() : "null") + ">");
				}
				if (recentUpdatesToUpdateNotByInvokingUser.size() > 0) {
					PersistenceServerHelper.manager.update(recentUpdatesToUpdateNotByInvokingUser, false);
					if(logger.isDebugEnabled())
						logger.debug(" recentUpdatesToUpdate size is <" + (recentUpdatesToUpdate!= null ? recentUpdatesToUpdateNotByInvokingUser.size() : "null") + ">");
				}
	            if (recentUpdatesToDelete.size() > 0) {
	            	PersistenceServerHelper.manager.remove(recentUpdatesToDelete);
					if(logger.isDebugEnabled())
						logger.debug(" recentUpdatesToDelete size is <" + (recentUpdatesToDelete!= null ? recentUpdatesToDelete.size() : "null") + ">");
	            }

			} catch (WTPropertyVetoException e) {
				throw new WTException(e);
			} finally {
				SessionServerHelper.manager
						.setAccessEnforced(submitAccessState);
			}
			if(logger.isDebugEnabled())
				logger.debug("Out <- renameRecentUpdate");
		}
	}

	/**
	 * Deletes recent updates when a Persistable in deleted
	 */
	private void removeFromRecentList(Persistable obj) throws WTException {
		QueryResult qr = this.getTargetObjectsByID(obj);
		WTHashSet wcCollection = new WTHashSet();
		while (qr.hasMoreElements()) {
			RecentUpdate ru = (RecentUpdate) qr.nextElement();
			// Remove object reference from cache.
			updateCache(ru);
			wcCollection.add(ru);
		}
		PersistenceHelper.manager.delete(wcCollection);
	}

	/**
	 * Removes the recent updates of the objects in the map from the cache and
	 * the database. This method is invoked when the persistables are deleted.
	 */
	private void removeFromRecentList(HashMap volatileDBMap) throws WTException {
		QueryResult qr = getTargetObjectsByID(volatileDBMap);
		WTHashSet wcCollection = new WTHashSet();
		while (qr.hasMoreElements()) {
			RecentUpdate ru = (RecentUpdate) qr.nextElement();
			// Remove object reference from cache.
			updateCache(ru);
			wcCollection.add(ru);
		}
		PersistenceServerHelper.manager.remove(wcCollection);
	}

	/**
	 * THE CALLER IS RESPONSIBLE FOR UPDATING THE DATABASE
	 *
	 * This removes the recent update only from the cache, not from the database.
	 */
	private void updateCache(RecentUpdate recentUpdate) throws WTException {
		// remove objects from cache
		boolean submitAccessState = SessionServerHelper.manager
				.setAccessEnforced(false);
		try {
			String listKeyName = recentUpdate.getListKeyName();
			String ownerName = recentUpdate.getOwnerRef().getName();
			String key = getCacheKey(listKeyName, ownerName);
		
			/*
			 * Just remove the recentUpdate object from all cache list
			 */
			getRecentUpdateCache().remove(key, recentUpdate);
		} finally {
            SessionServerHelper.manager.setAccessEnforced(submitAccessState);
		}
	}

    /**
     * Queries the RecentUpdates of the objects in the given map in chunks.
     *
     * @param volatileDBMap a map containing reference->object
     * @exception WTException
     */
	private QueryResult getTargetObjectsByID(HashMap volatileDBMap) throws WTException {

		QueryResult allResults = new QueryResult();
		String businessObjectRefs[] = getBusinessObjectRefs(volatileDBMap);

		// perform the DB query in chunks
		int size = businessObjectRefs.length;
		int iterations = size % CHUNK_SIZE == 0 ? size / CHUNK_SIZE : size
				/ CHUNK_SIZE + 1;

		for (int j = 0; j < iterations; j++) {
			String[] chunk = getChunkedBORs(businessObjectRefs, iterations, j);
			QueryResult queryResult_chunk = getRecentUpdateChunk(chunk, null, null);
			allResults.append(queryResult_chunk.getObjectVectorIfc());
		}
		return allResults;
	}

	/**
	 * Retrieve RecentUpdate's in chunks from DB
	 *
	 * @param oidArr the oids of the business objects
	 * @param listKeyName the list to restrict to, may be null
	 * @param owner the owner to restrict to, may be null
	 */
	private QueryResult getTargetObjectsByID(ObjectIdentifier oidArr[], String listKeyName, WTPrincipal owner) throws WTException
	{
		QueryResult allResults = new QueryResult();

		String[] businessObjs = new String[oidArr.length];
		int i = 0;
		boolean submitAccessState = false;

		try {
			submitAccessState = SessionServerHelper.manager.setAccessEnforced(false);
			for (i = 0; i < oidArr.length; i++) {
				ObjectReference a_ref = ObjectReference.newObjectReference(oidArr[i]);
				businessObjs[i] = (String)referenceFactory.getReferenceString(a_ref);
			}
		} catch (WTException wte) {
			Object[] args = { oidArr[i].toString() };
			throw new WTException(wte, RESOURCE, "2", args);
		} finally {
			SessionServerHelper.manager.setAccessEnforced(submitAccessState);
		}


		// perform the DB query in chunks
		int size = businessObjs.length;
		int iterations = size % CHUNK_SIZE == 0 ? size / CHUNK_SIZE : size
				/ CHUNK_SIZE + 1;

		for (int j = 0; j < iterations; j++) {
			String[] chunk = getChunkedBORs(businessObjs, iterations, j);
			QueryResult queryResult_chunk = getRecentUpdateChunk(chunk, listKeyName, owner);
			allResults.append(queryResult_chunk.getObjectVectorIfc());
		}
		return allResults;
	}

	/**
	 * Takes the businessObjs array, number of iterations, and index of
	 * iterations and returns a buffer containing the chunked businessOjects
	 */
	private String[] getChunkedBORs(String[] businessObjs, int iterations, int i) {
		// Returns null when i is outside the range 0..iterations-1. Callers loop only over j <
		// iterations.
		if (i >= iterations)
			return null;
		int buffLength;
		// Only the last chunk can be short. For example, 250 objects with CHUNK_SIZE 100 gives a
		// last chunk (i=2) of 50 entries; every other chunk holds exactly CHUNK_SIZE entries.
		int mod = businessObjs.length % CHUNK_SIZE;
		if (mod != 0 && i >= (iterations - 1)) {
			buffLength = mod;
		} else
			buffLength = CHUNK_SIZE;

		String[] chunk = new String[buffLength];
		for (int j = 0; j < chunk.length; j++)
			chunk[j] = businessObjs[i * CHUNK_SIZE + j];
		return chunk;
	}

	/**
	 * Returns the RecentUpdates whose business object references are in the
	 * given array, optionally restricted to a list and an owner
	 *
	 * @exception WTException on persistence error
	 */
	private QueryResult getRecentUpdateChunk(String[] businessObjectRefs, String listKeyName, WTPrincipal owner) throws WTException
	{
		QuerySpec objectQuerySpec = new QuerySpec(RecentUpdate.class);
		int[] from_i = { objectQuerySpec.getFromClause().getPosition(
				RecentUpdate.class) };

		ClassAttribute ca = new ClassAttribute(RecentUpdate.class,
				"businessObjectRef");
		objectQuerySpec.appendWhere(new SearchCondition(ca, SearchCondition.IN,
				new ArrayExpression(businessObjectRefs)), from_i);
		if (listKeyName != null) {
			objectQuerySpec.appendAnd();
			objectQuerySpec.appendWhere(new SearchCondition(RecentUpdate.class,
					"listKeyName", "=", listKeyName), from_i);
		}
		if (owner != null) {
			objectQuerySpec.appendAnd();
			objectQuerySpec.appendWhere(new SearchCondition(RecentUpdate.class,
					"ownerRef.key.id", "=", PersistenceHelper
							.getObjectIdentifier(owner).getId()), from_i);
		}
		return PersistenceHelper.manager.find(objectQuerySpec);
	}

	/**
	 * gets the business object references of the objects in the map and returns an array.
	 */
	private String[] getBusinessObjectRefs(HashMap volatileDBMap) throws WTException {
		String[] businessObjs = new String[volatileDBMap.keySet().size()];
		int i = 0;
		Iterator setIter = volatileDBMap.keySet().iterator();
		while (setIter.hasNext()) {
			WTReference oldVerRef = (WTReference) setIter.next();
			Persistable volatileDB = (Persistable) volatileDBMap.get(oldVerRef);
			String businessObjectRef = null;
			// For principals the reference string is taken from the object identifier of the
			// object when it is available. Other types use the reference string, built from the
			// kept object if present, otherwise from the stored reference.
			if (WTPrincipal.class.isAssignableFrom(oldVerRef.getReferencedClass())) 
			{
				if(volatileDB != null)
				{
					businessObjectRef = PersistenceHelper.getObjectIdentifier(volatileDB).toString();
				}
				else
				{
					businessObjectRef = (String)referenceFactory.getReferenceString(oldVerRef);
				}
			}
			else
			{
				if(volatileDB != null)
				{
					businessObjectRef = (String)referenceFactory.getReferenceString( volatileDB );
				}
				else
				{
					businessObjectRef = (String)referenceFactory.getReferenceString( oldVerRef );
				}
			}
			businessObjs[i++] = businessObjectRef;
		}
		return businessObjs;
	}    
    /**
     * cacheKey has the tablename/listname concatenated as listKeyName^userName
     */
    private String getCacheKey(String listKeyName, String userName) {
    	if (logger.isDebugEnabled()) {
		    logger.debug("In -> getCacheKey: listKeyName is <" + listKeyName
					    + "^" + userName + ">");
		}
		// Cache keys have the form "listKeyName^userName", e.g. "LVOBJECTS^jdoe".
		return listKeyName + "^" + userName;
	}

    /**
     * returns all ofthe ObjectVisitedInfo objects in a vector that satisfy the specified
     * class name
     */
    private Vector filterClassname(Vector recentObjectsVector, String className)
    {
    	Vector _returnObjVector = new Vector();

    	if( recentObjectsVector != null )
    	{
    		Enumeration enumeration = recentObjectsVector.elements();
    		ObjectVisitedInfo ovI;
    		while( enumeration.hasMoreElements() )
    		{
    			ovI = (ObjectVisitedInfo) enumeration.nextElement();
    			// Matches by substring of the OID string, so the given class name also matches
    			// subclasses or classes whose name contains it.
    			if ( ovI.getOID().indexOf(className) != -1) 
    			{
    				_returnObjVector.add(ovI);
    			}
    		}
     	}

    	return _returnObjVector;
    }
	
    /**
     * Returns a copy of recentObjVec holding at most the stack size
     * configured for the given list
     *
     *@param recentObjVec Vector containing ObjectVisitedInfo objects
     */
	private Vector sizedVector(Vector recentObjVec, String listName) throws WTException {

		if(logger.isDebugEnabled())
			logger.debug("In -> sizedVector: recentObjVec <" + ((recentObjVec == null) ? "null" : recentObjVec.size()) + ">");
		
		if (recentObjVec == null || recentObjVec.isEmpty()) {
			if(logger.isDebugEnabled())
				logger.debug("sizedVector is returning empty results");
			return new Vector();
		}

		Vector objVector = new Vector();
        for (int i = 0; i < recentObjVec.size(); i++) {
            // Entries are cloned so callers cannot change the cached ObjectVisitedInfo objects.
            objVector.add( ((ObjectVisitedInfo)recentObjVec.get(i)).clone() );			
		}

        int nUpdateLimit = getStackSize(listName);		
		//If there are not enough Objects to satisfy the sublist return the vector,
		//If there are more than nUpdateLimit
		if (objVector.size() <= nUpdateLimit) {
			if(logger.isDebugEnabled())
				logger.debug("sizedVector is returning what it received");
			return objVector;

		}else {
			//return the subset
			if(logger.isDebugEnabled())
				logger.debug("sizedVector is returning sublist <0 thru " + nUpdateLimit + ">");
			// For example, 30 entries with a limit of 20 gives the first 20, which are the most
			// recent.
			return new Vector(objVector.subList(0, nUpdateLimit));

		}
	}

	/**
	 * Returns a java.sql.Timestamp object of 12:00:00 AM local time of the following day
	 */ 
	private static Timestamp getFutureTime()
	{
		Calendar cal = Calendar.getInstance();
		// The time is shifted into local time so the day boundary can be found by integer
		// division. The offset is then removed again, which gives local midnight at the start of
		// the next day as an absolute instant.
		long offset =  cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
		long timezoneMilli = cal.getTimeInMillis()+offset;
		long day = 24*60*60*1000;
		// Integer division truncates to the current local day, and +1 moves to the next day. For
		// example, local 15:00 on day N gives the start of day N+1.
		long nextDay = timezoneMilli/day + 1;
		long fTime = nextDay*day - offset;
		return new Timestamp(fTime);
	}

	/**
	 * Adds the one time queue entry for cleaning up the RU's
	 */
	public static void initialize(final WtQueue wtQ) throws WTException {

			// The queue is checked and changed as the administrator, and the previous effective
			// principal is always restored.
			WTPrincipal currentUser = SessionContext.setEffectivePrincipal(SessionHelper.manager.getAdministrator());
			
			try
			{
				// A new queue entry is added only if no READY cleanup entry already exists, which
				// prevents duplicate daily runs. Entries that are not READY are deleted
				// afterwards.
				if (!checkExistsQueueEntry()) {
					addEntry((ScheduleQueue)wtQ);
				}
				cleanUpFailedEntries();
			}
			catch(WTException e)
			{
				e.printStackTrace();
			}
		    finally
        	{
        	    // Restores the caller's principal even when a WTException was printed and
        	    // swallowed.
        	    SessionContext.setEffectivePrincipal(currentUser);
        	}
	}

	/**
	 * Adds entry into the scheduler queue to clean up the oldest Recent Updates 
	 */
	private static void addEntry(ScheduleQueue recentQ) throws WTException
	{
		WTPrincipal adminUser = SessionHelper.manager.getAdministrator();
		ObjectIdentifier recentQueueOID = recentQ.getPersistInfo().getObjectIdentifier();
		
		Class[] argTypes = { ObjectIdentifier.class };
		Object[] args = { recentQueueOID };
		
		//Add the entry to queue to cleanup map
		recentQ.addEntry( adminUser,
	    		CLEANUP_OLD_DEST_FROM_LIST,
				StandardRecentlyVisitedService.class.getName(),
				argTypes,
				args,
				getFutureTime());
	}
	
	/**
	 * Check whether there is an DB entry already in the queue table.
	 */
	private static boolean checkExistsQueueEntry() throws WTException 
	{
		   boolean returnBool = false;
		   final QuerySpec objectQuerySpec = new QuerySpec(ScheduleQueueEntry.class);
		   SearchCondition sc = new SearchCondition(ScheduleQueueEntry.class, "targetMethod" ,
					      SearchCondition.EQUAL, CLEANUP_OLD_DEST_FROM_LIST);
		   objectQuerySpec.appendWhere(sc);

		   objectQuerySpec.appendAnd();
		
		   sc = new SearchCondition(ScheduleQueueEntry.class, "targetClass" ,
					      SearchCondition.EQUAL, StandardRecentlyVisitedService.class.getName());
		   objectQuerySpec.appendWhere(sc);
		   
		   objectQuerySpec.appendAnd();
		   
		   sc = new SearchCondition(ScheduleQueueEntry.class, "statusInfo.code" ,
                                    SearchCondition.EQUAL, "READY");
           objectQuerySpec.appendWhere(sc);
		   
		   final QueryResult queryResult = PersistenceHelper.manager.find(objectQuerySpec);

		   if (queryResult.hasMoreElements()) 
		   {
			returnBool = true;
		   }

		   return returnBool;
	}

	/**
	 * Deletes the cleanup queue entries that are not in READY state.
	 */
    private static void cleanUpFailedEntries() throws WTException 
    {
           final QuerySpec objectQuerySpec = new QuerySpec(ScheduleQueueEntry.class);
           SearchCondition sc = new SearchCondition(ScheduleQueueEntry.class, "targetMethod" ,
                              SearchCondition.EQUAL, CLEANUP_OLD_DEST_FROM_LIST);
           objectQuerySpec.appendWhere(sc);

           objectQuerySpec.appendAnd();
        
           sc = new SearchCondition(ScheduleQueueEntry.class, "targetClass" ,
                              SearchCondition.EQUAL, StandardRecentlyVisitedService.class.getName());
           objectQuerySpec.appendWhere(sc);
           
           objectQuerySpec.appendAnd();
           
           sc = new SearchCondition(ScheduleQueueEntry.class, "statusInfo.code" ,
                                    "<>", "READY");
           objectQuerySpec.appendWhere(sc);
           
           final QueryResult qr = PersistenceHelper.manager.find(objectQuerySpec);
           while(qr.hasMoreElements()) 
           {
               try{
                   PersistenceHelper.manager.delete((Persistable) qr.nextElement());
               }catch(WTException e)
               {
                   e.printStackTrace();
               }

           }

    }
	/**
	 * This method is called only from the queue for cleanup
     * 
     * @param oid ObjectIdentifier of the schedule queue
     * @throws WTException
     */
	 public static void cleanupOldestFromList(ObjectIdentifier oid)
            throws WTException {
		 
		 try {
			 // The same default object stack size limit (wt.recent.objectStackSize, 100 by
			 // default) is passed to the database cleanup procedure for every list.
			 Object args[]={new Long(capacityObjectDefault)};
			 int bindTypes[] = { 2 };
			 PersistentObjectManager pom = PersistentObjectManager.getPom();
             pom.executeCall("RecentPK.DeleteOldestFromList", args, bindTypes, (Integer)null);
		 }finally
		 {
            // The next run is always rescheduled in the finally block, so the cleanup keeps
            // repeating daily even when the stored procedure call fails.
            addEntry((ScheduleQueue)ObjectReference.newObjectReference(oid).getObject());
        }
	}

	/**
	 * Determines if object is a working copy.
	 */
	private boolean isWorkingCopy(final WTObject a) {
		if (a instanceof Workable
				&& WorkInProgressHelper.isWorkingCopy((Workable) a))
			return true;
		else
			return false;
	}

	/**
	 * Removes the recent updates of the given user that refer to the given container.
	 */
	private void removeFromRecentList(WTUser removedUser, WTContainer removedTeamContainer) throws WTException 
	{
		WTHashSet wcCollection = new WTHashSet();
		String owerKeyId = "ownerRef.key.id";

		QuerySpec objectQuerySpec = new QuerySpec(RecentUpdate.class);
		SearchCondition ownerSc = new SearchCondition(RecentUpdate.class, owerKeyId,
				SearchCondition.EQUAL, removedUser.getPersistInfo().getObjectIdentifier().getId());

		SearchCondition masterSc = new SearchCondition(RecentUpdate.class, "businessObjectRef",
				SearchCondition.EQUAL, referenceFactory.getReferenceString(removedTeamContainer));

		objectQuerySpec.appendWhere(ownerSc, new int[] { 0 });
		objectQuerySpec.appendAnd();
		objectQuerySpec.appendWhere(masterSc, new int[] { 0 });

		PersistenceHelper.manager.find(objectQuerySpec, (ResultProcessor) wcCollection);

		// Remove objects from cache.
    	updateCache(wcCollection);
		PersistenceServerHelper.manager.remove(wcCollection);
	}
    
	/**
	 * Remove the recent updates from the cache for this collection
	 * @param collection
	 * @throws WTException
	 */
	private void updateCache( WTCollection collection ) throws WTException
	{
        Iterator iter = collection.persistableIterator();
        RecentUpdate recentUpdate;
        String listKeyName;
        String ownerName;
        String cacheKey;

        while( iter.hasNext() )
        {
            recentUpdate = (RecentUpdate)iter.next();
            listKeyName = recentUpdate.getListKeyName();
            ownerName = recentUpdate.getOwnerRef().getName();
            cacheKey = getCacheKey(listKeyName, ownerName );
            getRecentUpdateCache().remove( cacheKey, recentUpdate );
        }
	}
    
	/**
	 * Reads the given list of the session user from the database, keeping only
	 * the entries readable by the user and removing the invalid ones.
	 */
    @SuppressWarnings("unchecked")
	private ArrayList<ObjectVisitedInfo> getListFromDB(final String listKey) throws WTException
    {
        final WTArrayList returnCollection = new WTArrayList();
        final QuerySpec qSpec;
        
        final int[] decls;
              
        qSpec = new QuerySpec(RecentUpdate.class);
        decls=new int[] { qSpec.getFromClause().getPosition(RecentUpdate.class) };
        SearchCondition ncond = new SearchCondition(RecentUpdate.class,
                "ownerRef.key.id", SearchCondition.EQUAL,
                PersistenceHelper.getObjectIdentifier( SessionHelper.manager.getPrincipal() ).getId());
        qSpec.appendWhere( ncond, decls );
        qSpec.appendAnd();

        ncond = new SearchCondition(RecentUpdate.class,
                "listKeyName", SearchCondition.EQUAL,
                listKey);
        qSpec.appendWhere( ncond, decls );
        final ClassAttribute sortAttribute = new ClassAttribute( RecentUpdate.class, "thePersistInfo.modifyStamp" );
        qSpec.appendOrderBy( new OrderBy( sortAttribute, true ), decls );

        final WTArrayList recentUpdateList = (WTArrayList)PersistenceHelper.manager.find( qSpec, returnCollection );

        //Need to do access validation separately
        final ArrayList recentUpdateInfoList = new ArrayList(recentUpdateList.size());
        RecentUpdate updInfo=null;
        final Iterator iter = recentUpdateList.persistableIterator();
        while( iter.hasNext() )
        {
            try
            {
            	updInfo = (RecentUpdate)iter.next();

            	boolean submitAccessState = SessionServerHelper.manager.setAccessEnforced( false );

            	final Persistable obj;
            	try
            	{
            		// The referenced object is loaded with access enforcement off, then read
            		// access is checked for the user. Unreadable entries are left out of the
            		// result but kept in the database.
            		obj = referenceFactory.getReference( updInfo.getBusinessObjectRef() ).getObject();
            	}
            	finally
            	{
            		SessionServerHelper.manager.setAccessEnforced( submitAccessState );
            	}

            	if( AccessControlHelper.manager.hasAccess( obj , AccessPermission.READ ) )
            	{
            		recentUpdateInfoList.add( new ObjectVisitedInfo( updInfo ) );
            	}
            }
            catch(WTRuntimeException e){
                // Entries whose object no longer exists are removed from the cache and deleted
                // from the database during the read.
                if (isIgnorableException(e)) {
                if (logger.isDebugEnabled()) {
                	logger.debug(
                        "The Recently Visited object is invalid:" +
                        "<"+updInfo+">" +
                        "\nThis does not represent a serious error and may be ignored." +
                        "\nFull error stack for reference is as follows:", e);
                }
                // Remove all cache lists in which this recent update is present
                updateCache(updInfo);
                // Delete this invalid Recent Update from the database
                WTSet wcCollection = new WTHashSet();
                wcCollection.add(updInfo);
                PersistenceServerHelper.manager.remove(wcCollection);
            } else {
                throw e;
            }
            }
            
        }
        
        return recentUpdateInfoList;
    }

	/**
	 * Update recently updated Custom Stack on checkin.
	 * @param checkoutEvent
	 * @throws WTException
	 */
	private void processPostCheckinEvent( WorkInProgressServiceEvent checkoutEvent) throws WTException
	{
		if(logger.isDebugEnabled())
			logger.debug("In -> processPostCheckinEvent");

		WTKeyedMap wCMap = (WTKeyedMap) checkoutEvent.getEventTarget();
		WTSet preVersions = wCMap.wtKeySet();

		Persistable persistable ;
		Persistable postVersions;

		//Get the share maps
		WTArrayList originals = new WTArrayList(wCMap.values());

		// Share maps are fetched for the originals, and the result is not used.
		DataSharingHelper.service.getAllShareMaps(originals, null, 1);

        Iterator preVersionsIter = preVersions.persistableIterator();
		while (preVersionsIter.hasNext())
		{
			persistable = (Persistable) preVersionsIter.next();
			postVersions = ((ObjectReference)wCMap.get(persistable)).getObject();

			if(logger.isDebugEnabled() )
			{
				logger.debug("   pre target = " + getOid(persistable) + ", post target = " + getOid(postVersions));
			}
			getContainerRef( persistable );
			// Only the checked-in versions of parts, documents, CAD documents and their masters or
			// alternate representations go on the recent updates stack.
			if( postVersions instanceof WTPart ||
						postVersions instanceof WTPartMaster ||
						postVersions instanceof WTDocument ||
						postVersions instanceof WTDocumentMaster ||
						postVersions instanceof EPMDocument ||
						postVersions instanceof EPMDocumentMaster ||
            		isAssignableFrom(postVersions, "wt.part.alternaterep.WTPartAlternateRep") ||
            		isAssignableFrom(postVersions, "wt.part.alternaterep.WTPartAlternateRepMaster"))
			{
                addCustomStackObject((WTObject) postVersions,
										RECENT_UPDATES_STACK); 
			} 
		}
	}

	/**
	 * Returns the OID of the specified object if it is or can become a WTObjectIdentifier.
	 * <ol>
	 * <li>If the specified object is a WTObjectIdentifier, it will be returned directly without modification.</li>
	 * <li>If the specified object is a WTObjectReference, its key will be returned.</li>
	 * <li>If the specified object is null, null will be returned.</li>
	 * <li>Otherwise the object is treated as a Persistable and its own OID will be returned.</li>
	 * </ol>
	 * @param persistable	persistable whose OID is desired.
	 * @return	WTObjectIdentifier if this object has a valid OID, null if this object is null.
	 * @exception	WTException	this will be thrown if the OID cannot be obtained.
	 */
	private static ObjectIdentifier getOid( final Object persistable )
		throws WTException
	{
		if( persistable instanceof ObjectIdentifier )
		{
			return (ObjectIdentifier)persistable;
		}
		else if( persistable instanceof ObjectReference )
		{
			return (ObjectIdentifier)((ObjectReference)persistable).getKey();
		}
		else if( persistable == null )
		{ 
			return (ObjectIdentifier)null;
		}
		else
		{
			return PersistenceHelper.getObjectIdentifier( (Persistable)persistable );
		}
	}
	
	private WTContainerRef getContainerRef( final Persistable persistable)throws WTException
	{
		WTContainerRef container=null;
		
		if(persistable instanceof SharedContainerMap)
		{
			boolean aef=SessionServerHelper.manager.setAccessEnforced(false);
			try{
				container=((SharedContainerMap)persistable).getTargetContainerRef();
			}finally{
				SessionServerHelper.manager.setAccessEnforced(aef);
			}
		}else if(persistable instanceof WTContained)
		{
			boolean aef=SessionServerHelper.manager.setAccessEnforced(false);
			try{
				container=((WTContained)persistable).getContainerReference();
			}finally{
				SessionServerHelper.manager.setAccessEnforced(aef);
			}
		}
		return container;
	}

	/**
	 * Update recently updated Custom Stack on Create.
	 * 
	 * @param containerEvent
	 * @throws WTException
	 */
	private void processPostContainerCreateEvent(WTContainerServiceEvent containerEvent) throws WTException
	{
		if (logger.isDebugEnabled())
			logger.debug("In -> processPostContainerCreateEvent");

		Persistable container = (Persistable) containerEvent.getEventTarget();
		try 
		{
			if(container instanceof WTLibrary ||
				container instanceof PDMLinkProduct ||
					container instanceof Project2 )
			{
				addCustomStackObject((WTObject) container,
						RECENT_UPDATES_STACK);
			}

		}
		catch(Exception e)
		{
			if (logger.isDebugEnabled())
			{
				e.printStackTrace();
			}
		}
		if (logger.isDebugEnabled())
			logger.debug("Out <- processPostContainerCreateEvent");
	}
	
	/**
	 * Update recently updated Custom Stack on Post Commit.
	 * @param commitSessionEvent
	 * @throws WTException
	 */
	private void processPostCommitIterationEvent(SessionIterationEvent commitSessionEvent) throws WTException
	{
		Persistable postVersions = (Persistable) commitSessionEvent.getEventTarget();

		try 
		{
			if(postVersions instanceof WTProductConfiguration ||
					postVersions instanceof WTProductInstance2  )
			{
				addCustomStackObject((WTObject) postVersions,
						RECENT_UPDATES_STACK); 
			}

		}
		catch(Exception e)
		{
			if (logger.isDebugEnabled())
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Update recently updated Custom Stack on update.
	 *
	 * param updateEvent
	 * @throws WTException
	 */
	private void processUpdateEvent(PersistenceManagerEvent updateEvent) throws WTException
	{
		if( logger.isDebugEnabled() )
			logger.debug("In -> processUpdateEvent");

		WTCollection collection = (WTCollection) updateEvent.getEventTarget();
		Iterator postVersionsIter = collection.persistableIterator();
		Persistable postVersions;
		ArrayList originals = new ArrayList();

		while (postVersionsIter.hasNext())
		{
			postVersions = (Persistable)postVersionsIter.next();

			try 
			{
				if(postVersions instanceof WTChangeOrder2 ||
						postVersions instanceof WTChangeRequest2 ||
						postVersions instanceof ChangeIssue ||
						postVersions instanceof PromotionNotice ||
						postVersions instanceof ManagedBaseline ||
						postVersions instanceof WTLibrary ||
						postVersions instanceof PDMLinkProduct)
				{
					addCustomStackObject((WTObject) postVersions,
							RECENT_UPDATES_STACK);
				}

			}
			catch(Exception e)
			{
				if (logger.isDebugEnabled())
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Update recently updated Custom Stack on Post Store.
	 *
	 * param postStoreEvent
	 * @throws WTException
	 */
	private void processPostStoreEvent(PersistenceManagerEvent postStoreEvent) throws WTException
	{
		if( logger.isDebugEnabled() )
			logger.debug("In -> processPostStoreEvent");

		WTCollection collection = (WTCollection) postStoreEvent.getEventTarget();
		Iterator postVersionsIter = collection.persistableIterator();
		Persistable postVersions;
		ArrayList bim = new ArrayList();

		while (postVersionsIter.hasNext()) 
		{
			postVersions = (Persistable) postVersionsIter.next();

			if( postVersions instanceof WTPart ||
					postVersions instanceof WTDocument ||
					postVersions instanceof EPMDocument ||
                    isAssignableFrom(postVersions, "wt.part.alternaterep.WTPartAlternateRep"))
			{
				// Only the latest iteration that is not a working copy is recorded on store.
				if (VersionControlHelper
						.isLatestIteration((Iterated) postVersions)
						&& !WorkInProgressHelper
								.isWorkingCopy((Workable) postVersions)) 
				{
					addCustomStackObject((WTObject) postVersions,
							RECENT_UPDATES_STACK);
				}
			}
			else if (postVersions instanceof WTChangeOrder2
					|| postVersions instanceof WTChangeRequest2
					|| postVersions instanceof ChangeIssue
					|| postVersions instanceof PromotionNotice
					|| postVersions instanceof ManagedBaseline
					|| postVersions instanceof ActionItem
					|| postVersions instanceof WTChangeDirective) 
			{
				addCustomStackObject((WTObject) postVersions, 
						RECENT_UPDATES_STACK);
			}
			else if (postVersions instanceof WTProductConfiguration
					|| postVersions instanceof WTProductInstance2)
			{
				// ignore session iterations - only pick session commits
				if( !SessionIterationHelper.isSessionIteration( (SessionEditedIteration)postVersions) )
				{
					addCustomStackObject((WTObject) postVersions, 
							RECENT_UPDATES_STACK);
				}
			}
		}
	}
  
	@SuppressWarnings("unchecked")
    private ArrayList<ObjectVisitedInfo> getAccessFilteredListFromCache( String cacheKey ) throws WTException
    {
    	ArrayList<ObjectVisitedInfo> filteredList = new ArrayList<ObjectVisitedInfo>();
    	
    	ArrayList<ObjectVisitedInfo> cacheObjInfoList = getRecentUpdateCache().get(cacheKey);
    	if (cacheObjInfoList != null)
    	{
            WTKeyedMap currentList_ObjRefsMap = new WTKeyedHashMap();              // will be used for WTObjects
            WTArrayList currentList_ObjRefs = new WTArrayList();                        // batch of object references on which access will be checked
            
            WTKeyedMap currentList_VerRefsMap = new WTKeyedHashMap(1, 2);          // will be used for Iterateds
            WTArrayList currentList_VerRefs = new WTArrayList(1, 2);     // batch of version references on which access will be checked

			WTReference ref = null;
    		Iterator iter = cacheObjInfoList.iterator();
    		ObjectVisitedInfo ovI = null;
    		
    		while (iter.hasNext()) 
    		{
    			ovI = (ObjectVisitedInfo) iter.next();
    			ref = referenceFactory.getReference(ovI.getOID());
    			if (ref instanceof ObjectReference)
    			{
    				currentList_ObjRefsMap.put(ref, ovI ); 
	    			currentList_ObjRefs.add(ref);
    			}
    			else if ( ref instanceof VersionReference)
    			{
    				currentList_VerRefsMap.put(ref, ovI );
    				currentList_VerRefs.add(ref);
    			}
    		}

    		RefreshSpec deleteSpec = new RefreshSpec();
    		try
    		{
	    		// refresh with access disabled, access is checked separately
	    		deleteSpec.setDeleteAction( 1 );
	    		deleteSpec.setDisableAccess(true);
    		}
    		catch( WTPropertyVetoException exc )
    		{
    			exc.printStackTrace();
    			throw new WTException( exc );
    		}

    		boolean areAllObjectsAccessible = true; // assume true - will change that in readable check 
    		boolean areAllVersionsAccessible = true; // assume true - will change that in readable check
			
    		if( !currentList_ObjRefs.isEmpty() )
    		{
    			// get the status of all objects
    			CollectionsHelper.manager.refresh(currentList_ObjRefs, deleteSpec);
                areAllObjectsAccessible = AccessControlHelper.manager.hasAccess( currentList_ObjRefs , AccessPermission.READ );
	    	}

    		if( !currentList_VerRefs.isEmpty() )
    		{
    			// get the status of all versions
    			CollectionsHelper.manager.refresh(currentList_VerRefs, deleteSpec);

    			areAllVersionsAccessible = AccessControlHelper.manager.hasAccess( currentList_VerRefs, AccessPermission.READ );
	    	}

    		// The cached list is reused as-is only when every entry resolved to a reference and
    		// all of them are readable. Any other case rebuilds a filtered list.
    		if ( areAllObjectsAccessible && areAllVersionsAccessible && 
    										(currentList_ObjRefs.size() + currentList_VerRefs.size()) == cacheObjInfoList.size() )
    		{
    			// all the recent updates in the cache are accessible and are upto date
    			filteredList = cacheObjInfoList;
    		}
    		else
    		{
    			// there is atleast one item is not accessible, create a filtered list containing only those columns whose objects have access
    	   		if( !currentList_ObjRefs.isEmpty() )
        		{
	    			// check access for each object
	    			WTKeyedMap access = AccessControlHelper.manager.getAccess( currentList_ObjRefs, AccessPermission.READ );	    	    	
	
	    			Iterator accessIter = access.wtKeySet().referenceIterator();
	
	    			while( accessIter.hasNext() )
	    			{
	    				ref = (WTReference)accessIter.next();
	
	    				if( ((Boolean)access.get( ref )).booleanValue() == false  )
	    				{
	                        // access it not available for the user for this object , remove it from filtered list
	                        currentList_ObjRefs.remove(ref);
	    				}
	    			}
	
	                // copy from cache values whose access is available to the filtered list
                    iter = currentList_ObjRefs.referenceIterator();
    				while( iter.hasNext() )
    				{
    					ref = (WTReference)iter.next();
    					ovI = (ObjectVisitedInfo) currentList_ObjRefsMap.get(ref);
	                    if( ovI != null )
	                    {
	                        // the column is found in the cache , add it to the filtered list
	                        filteredList.add( ovI );
	                    }
	                    // Entries that are kept are taken out of the map, so whatever remains at
	                    // the end is inaccessible or stale, and those rows are deleted below.
	                    currentList_ObjRefsMap.remove(ref);
    				}
	    		}

   	   		if( !currentList_VerRefs.isEmpty() )
       		{
	    			// check access for each version
	    			WTKeyedMap access = AccessControlHelper.manager.getAccess( currentList_VerRefs, AccessPermission.READ );	    	    	
	
	    			Iterator accessIter = access.wtKeySet().referenceIterator();
	
	    			while( accessIter.hasNext() )
	    			{
	    				ref = (WTReference)accessIter.next();
	    				Persistable tmpWP = (Persistable)ref.getObject();
	    				// The reference is rebuilt from the loaded object so that removing it from
	    				// currentList_VerRefs matches the form of the stored reference.
	    				WTReference tmpWR = new ReferenceFactory().getReference(tmpWP);

	    				if( ((Boolean)access.get( ref )).booleanValue() == false  )
	    				{
	                        // access it not available for the user for this object , remove it from filtered list
	                        currentList_VerRefs.remove(tmpWR);
	    				}
	    			}
	
	                iter = currentList_VerRefs.referenceIterator();
    				while( iter.hasNext() )
    				{
    					ref = (WTReference)iter.next();
    					ovI = (ObjectVisitedInfo) currentList_VerRefsMap.get(ref);
	                    if( ovI != null )
	                    {
	                        // the column is found in the cache , add it to the filtered list
	                        filteredList.add( ovI );
	                    }
	                    currentList_VerRefsMap.remove(ref);
    				}
	    		}
    			
    			
    			// The cache is replaced only when something was filtered out.
    			if (cacheObjInfoList.size() != filteredList.size() )
    			{
    				// replace the cache containing the list of objects whose update is not accessible
    				getRecentUpdateCache().put( cacheKey, filteredList );
    			}
    			
    			// remove the RecentUpdate objects of the entries left over from the DB as well
    			if (!currentList_ObjRefsMap.isEmpty() || !currentList_VerRefsMap.isEmpty() )
    			{
                    ArrayList oidList = new ArrayList();
                    iter = currentList_ObjRefsMap.wtKeySet().referenceIterator();
                    while (iter.hasNext()) {
                        ref = (WTReference) iter.next();
                        ovI = (ObjectVisitedInfo) currentList_ObjRefsMap.get(ref);
                        if (ovI != null) {
                            oidList.add(ovI.getOID());
                        }
                    }
                  
                    iter = currentList_VerRefsMap.wtKeySet().referenceIterator();
                    while (iter.hasNext()) {
                        ref = (WTReference) iter.next();
                        ovI = (ObjectVisitedInfo) currentList_VerRefsMap.get(ref);
                        if (ovI != null) {
                            oidList.add(ovI.getOID());
                        }
                    }
                    
                    ArrayExpression businessObjs_array = new ArrayExpression(oidList.toArray());
                    QuerySpec q = new QuerySpec(RecentUpdate.class);
                    int[] from_i = new int[] { 0 };
                    // Deletion is limited to the session user's own rows for the leftover business
                    // objects.
                    SearchCondition  sc = new SearchCondition(RecentUpdate.class,
                    			"ownerRef.key.id", SearchCondition.EQUAL,
    					                SessionHelper.manager.getPrincipal().getPersistInfo().getObjectIdentifier().getId());
                    q.appendWhere( sc, from_i);
                    q.appendAnd();
                    ClassAttribute ca = new ClassAttribute(RecentUpdate.class, "businessObjectRef");
                    q.appendWhere(new SearchCondition(ca, SearchCondition.IN, businessObjs_array), from_i);
                    QueryResult queryResult = PersistenceServerHelper.manager.query(q);
                    WTHashSet wcCollection = new WTHashSet(queryResult);
                    PersistenceServerHelper.manager.remove(wcCollection); 
    			}
    		}	    	    	
    	}
        else
        {
    		// cache is empty
    		return null;
        }
    	return filteredList;
    }
 
    private boolean checkAddAccess(Object argObject) throws WTException {
    	boolean resultGood = true;
    	Persistable persistable = null;
    	
		boolean submitAccessState = SessionServerHelper.manager
				.setAccessEnforced(false);
		try {
			if (argObject == null) {
				if(logger.isDebugEnabled()) {
					logger.debug("checkAddAccess returning false because object is null");
				}
				return false;
			}
			if (argObject instanceof ObjectIdentifier) {
				persistable = (Persistable) (referenceFactory
						.getReference(((ObjectIdentifier) argObject)
								.getStringValue())).getObject();
			} else {
				persistable = (Persistable) argObject;
			}
		} catch(WTException e) {
			if(logger.isDebugEnabled()) {
				logger.debug("Exception encountered getting the persistable");
				e.printStackTrace();
			}
			
			// look for an ObjectNoLongerExistsException in the cause chain
			Throwable cause=e.getCause();
			
			while(cause!=null)
			{
				if(cause instanceof ObjectNoLongerExistsException)
				{
					if(logger.isDebugEnabled()) {
						logger.debug("checkAddAccess returning false because ObjectNoLongerExists");
					}
					return false;
				}
				cause=cause.getCause();
			}
			
			throw e;
		} finally {
			SessionServerHelper.manager.setAccessEnforced(submitAccessState);
		}
		// Objects that are not AccessControlled can always be added.
		if (persistable instanceof AccessControlled) {
			resultGood = AccessControlHelper.manager.hasAccess(
					persistable, AccessPermission.READ);
			if(logger.isDebugEnabled()) {
				logger.debug("checkAddAccess returning result <" + resultGood + "> after hasAccess check");
			}
		} else {
			if(logger.isDebugEnabled()) {
				logger.debug("checkAddAccess returning true because object is not AccessControlled");
			}
		}
		return resultGood;
	}

    /**
     * Returns the RecentlyVisited Preference size for the given listName 
     * @param listName 
     * @return int
     * @throws WTException
     */
    private int getStackSpecificSize(String listName) throws WTException 
    {
        String finalOBJECTSTACKSIZE;
        String keyOfListName;
        
        // Only the text before the first '.' is used as the key. For example, "CUSTOM_a.b" reads
        // the preference "/RecentLists/Container/CUSTOM_a_OBJECTSTACKSIZE".
        StringTokenizer st = new StringTokenizer(listName, ".");
        if( st.hasMoreTokens() )
        {
            keyOfListName = st.nextToken();            
        }
        else
        {
            keyOfListName = listName;
        }
        finalOBJECTSTACKSIZE = CONTAINER_ROOT+"/"+keyOfListName+OBJECTSTACKSIZE_PREF_NAME_SUFFIX;

        Object size = PreferenceHelper.service.getValue(null,
            finalOBJECTSTACKSIZE, "WINDCHILL",
            (WTUser) SessionHelper.manager.getPrincipal());
        
        if(logger.isDebugEnabled()) {
        	logger.debug("getStackSpecificSize returns <" + size + ">");
        }

        return size != null ? (size instanceof String ? Integer.valueOf(
            (String) size).intValue() : ((Integer) size).intValue()) : 0;        
    }


    /**
     * Returns the RecentlyVisited Preference stack size for the given listName
     * @param listName
     * @return int
     * @throws WTException
     */
    private int getStackSize(String listName) throws WTException 
    {
        int stackSize=0;

        stackSize = getStackSpecificSize(listName);
        // A list-specific size of 0 or unset falls back to the shared stack size, and the result
        // is capped at the cache's value size limit.
        if (stackSize == 0)
        {
            stackSize = getRecentlyVisitedObjectStackSize();
        }
        
        if (stackSize > getRecentUpdateCache().getCacheValuesSizeLimit())
        {
            stackSize=getRecentUpdateCache().getCacheValuesSizeLimit();
        }
        
        return stackSize;
    }


    
    /**
     *  Checks if the object represented by the oid is in the given stackName. stackName could be LVWORKSPACE, or LVOBJECTS or any custom stack
     * @param oid
     * @param stackName
     * @return boolean
     * @throws WTException
     */
    private boolean checkExistsInStack(ObjectIdentifier oid, String stackName) throws WTException {

        boolean result=false;
        
		if(logger.isDebugEnabled()) {
			logger.debug("In -> checkExistsInStack - with stackName " +  stackName + " as param");
		}
		
    	if (oid != null && stackName != null)
    	{
    		String cacheKey = getCacheKey(stackName, SessionHelper.manager.getPrincipal().getName());

			// try to get results from cache firstly
    		ArrayList ovInfoList = getAccessFilteredListFromCache( cacheKey );
			if( ovInfoList == null )
			{
				// get data from DB if caller made no updates
				ovInfoList = getListFromDB( stackName );
				// reset the cache list with information from DB
				getRecentUpdateCache().put( cacheKey, ovInfoList );
                if( logger.isDebugEnabled() )
                {
                    getRecentUpdateCache().printCache();
                }
			}

    		
            // The object is loaded only after the list is obtained. An unresolvable OID throws a
            // WTException even when the stack is empty.
            WTObject a = (WTObject) getObjectFromOID(oid);
			ObjectVisitedInfo ref = new ObjectVisitedInfo(RecentUpdate.toRefString(a), RecentUpdate.getName(a));
    		
            for(int i=0; ovInfoList != null && i<ovInfoList.size(); i++)
            {
                if( ((ObjectVisitedInfo)ovInfoList.get(i)).equals( ref ) )
                {
                    result=true;
                    break;
                }
            }

			if(logger.isDebugEnabled()) {
				logger.debug("Out <- checkExistsInStack - result is " +  result);
			}
    	}

        return result;
    }
    
 	private static boolean isAssignableFrom(final Object obj, final String className) {
		boolean result;
		if (obj == null) {
			result = false;
		} else {
			try {
				// The class is looked up by name, so a missing class simply gives false.
				result = Class.forName(className).isAssignableFrom(obj.getClass());
			}
			catch(ClassNotFoundException cnf) {
				result = false;
			}
		}
		return result;
	}
    
    /**
     * Returns the distinct list key names of all RecentUpdates in the DB
     * 
     * @return Vector of all stack names
     * 
     * @throws WTException can be kicked by PersistenceServerHelper.query
     * 
     */
    private Vector<String> listAllStacks() throws WTException {
    	if(logger.isDebugEnabled()){
    		logger.debug("In -> listAllStacks");
    	}

    	Vector<String> stackNames = new Vector<String>();  

        try{
        	QuerySpec qs = new QuerySpec();
        	int idx_rcu = qs.appendClassList(RecentUpdate.class, false);

        	qs.appendSelectAttribute("listKeyName", idx_rcu, false);	
        	qs.setDistinct(true);

        	QueryResult qr = PersistenceServerHelper.manager.query(qs);
        	Enumeration results = qr.getObjectVectorIfc().getVector().elements();

        	while (results.hasMoreElements()) {

        		Object allresults[] = (Object[]) results.nextElement();
        		String stackName = (String)allresults[0];
        		stackNames.addElement(stackName);
            
        		if(logger.isDebugEnabled()){
        			logger.debug(" listAllStacks found stack <" + stackName + ">");
        		}
        	}

        	
        }
        catch (WTPropertyVetoException e){
            throw new WTException(e);
        }
        
		if(logger.isDebugEnabled()){
			logger.debug("Out <- listAllStacks with stackNames size <" + (stackNames != null ? stackNames.size() : "null") + ">");
		}

        return stackNames;

    }

    /**
     * clear all the recent lists cache in which the specified user is present
     * this is used when a user is being disabled in the system, so that any other user who has the specified user in their
     * recent lists cache cannot find this user there.
     * 
     * @param user
     */
    private void clearRecentCacheOfUser( WTUser user ) throws WTException
    {
    	if( user == null )
    	{
    		return;
    	}
    	
    	String userName = user.getName();
    	Vector<String> allStacks = listAllStacks();
    	if( allStacks == null || allStacks.size() < 1  )
    	{
    		return;
    	}
    	
    	for( String stackName:allStacks )
    	{
            String cacheKey = getCacheKey(stackName, userName);
    		// Removes the user's cache list for every list key name found in the database, across
    		// all owners.
    		getRecentUpdateCache().remove(cacheKey);
    	}
    }
    
    /**
     * get session user safely , if for any reason no session user exists , return null 
     * @return
     * @throws WTException
     */
    private WTPrincipal getSessionUserSafely() throws WTException
    {
        WTPrincipal sessionUser = null;
        
        try {
            sessionUser = SessionHelper.manager.getPrincipal();
        } catch (OrganizationServicesException e) {
            // this may be a case of system activity, don't do recently used processing in that case
            if (logger.isDebugEnabled())
            {
                logger.debug("No session user - this appears to be processing in the context of a system process. No RecentUpdate processing to do");
                e.printStackTrace();
            }
        }
        
        return sessionUser;
    }
}
