/*
 * Receives replicated units and pulls in their content. An upload, over HTTP via uploadUnit or
 * from an export directory via embUploadUnit, runs uploadUnitImpl: it creates the unit in a folder
 * chosen by team template, stores the manifest as primary content, links the origin site and
 * normally schedules uploadContent. uploadContent walks the content list and, per entry, reuses a
 * local stream matched by UFID or has the shipping service pull the file into handleReceivedIS,
 * which stores it as secondary content. Failures pass through handleDownloadException, which marks
 * the unit FAILED. Persistence events on sites and team templates queue pushes of qualifying
 * template names to peer sites.
 */
package wt.replication.receiver;

import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.admin.AdministrativeDomainHelper;
import wt.content.ApplicationData;
import wt.content.ContentHttp;
import wt.content.ContentRoleType;
import wt.content.ContentServerHelper;
import wt.content.HolderToContent;
import wt.content.Streamed;
import wt.events.KeyedEvent;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.folder.Cabinet;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.fv.FvHelper;
import wt.fv.StreamIdentity;
import wt.fv.UniquelyIdentifiedContent;
import wt.intersvrcom.InterSvrComHelper;
import wt.intersvrcom.Site;
import wt.intersvrcom.SitePrincipal;
import wt.intersvrcom.StandardInterSvrComService;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.pom.Transaction;
import wt.project.ActorRole;
import wt.project.Role;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.queue.MethodArgument;
import wt.queue.ProcessingQueue;
import wt.queue.QueueHelper;
import wt.replication.TestTime;
import wt.replication.WTReplicationException;
import wt.replication.sender.EMBContentDesc;
import wt.replication.sender.EMBWTUnitDesc;
import wt.replication.sender.StandardSenderService;
import wt.replication.unit.Manifest;
import wt.replication.unit.RepLogServiceHelper;
import wt.replication.unit.ReplicationProperties;
import wt.replication.unit.UnitContentSelectedData;
import wt.replication.unit.UnitReplicationStatus;
import wt.replication.unit.WTUnit;
import wt.replication.unit.WTUnitHelper;
import wt.replication.unit.WTUnitServerHelper;
import wt.replication.unit.WTUnitUtil;
import wt.scheduler.PersistantArg;
import wt.scheduler.PrimitiveArg;
import wt.scheduler.ScheduleItem;
import wt.scheduler.ScheduleMethodArg;
import wt.services.ManagerException;
import wt.services.ManagerService;
import wt.services.ManagerServiceFactory;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.team.TeamException;
import wt.team.TeamHelper;
import wt.team.TeamTemplate;
import wt.team.TeamTemplateReference;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Repository;
import wt.ufid.Ufid;
import wt.ufid.UfidException;
import wt.util.EnumeratorVector;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTStandardDateFormat;
import wt.wrmf.delivery.ActionPullItem;
import wt.wrmf.delivery.ActionShippingItem;
import wt.wrmf.delivery.MethodInvocationDesc;
import wt.wrmf.delivery.ShippingHelper;
import wt.wrmf.delivery.ShippingItem;
import wt.wrmf.delivery.SiteAddress;
import wt.wrmf.delivery.StreamedIS;
import wt.wrmf.delivery.TransportType;
import wt.wrmf.delivery.WTDeliveryException;

public class StandardReplicationRecvService extends StandardManager implements ReplicationRecvService, ReplicationRecvServiceSrv, Serializable {

	private static final String RESOURCE = "wt.replication.receiver.receiverResource";

	private static final String CLASSNAME = StandardReplicationRecvService.class.getName();

	private static boolean VERBOSE;

	/**
	 * When true, uploadUnitImpl discards the sender's unit number and uses the decimal string of
	 * System.currentTimeMillis() as the number instead.
	 */
	private static boolean createNewNumber;

	/**
	 * Passed to createScheduledOperation; only when true does scheduleReceiveOperation also record
	 * the ReceiveScheduled status. enableScheduleItem enables the operation of a unit's latest
	 * receive record.
	 */
	private static boolean SCHEDULE_ITEM_ENABLED;

	/**
	 * Maps a configured full team template name to the folder path where its units are stored.
	 * Filled once in performStartupProcess from the trimmed tokens of each unitStoragePath
	 * property, and consulted first by findUnitFolder.
	 */
	private static Hashtable teamTemplatePathCache;

	/**
	 * Lets the local site qualify as a replication partner beside sites flagged as product
	 * replication peers. The event listener and sendTeamTemplateDueSiteTeamTemplateChange compare
	 * against MASTER_URL, uploadUnitImpl against the local site's URL.
	 */
	private static boolean SHOW_LOCAL_SITE;
	
	/**
	 * When true, uploadUnit starts the shared timer tt and the finally block of uploadUnitImpl
	 * stops it and prints elapsed time and memory figures.
	 */
	private static boolean PERFORMANCE;
	
	private static String embLogDir;
	
	private static TestTime tt = null;
	
	/**
	 * Set in the static block to the negation of wt.replication.receiver.pullData, so with that
	 * property absent or false it is true. When false, an HTTP upload only stores the manifest and
	 * returns its receipt without scheduling uploadContent; EMB uploads are scheduled regardless.
	 */
	private static boolean AUTO_PULL;
	
	/**
	 * When true, uploadUnitImpl refuses a destination folder that is a personal cabinet or lies
	 * inside one.
	 */
	private static boolean REPL_READ_ONLY;
	
	/**
	 * With false, every candidate team template qualifies; with true, only templates whose members
	 * include the requesting site's principal and which hold the subscriber role.
	 */
	private static boolean TEAMTEMPLATE_FILTER_ENABLED;
	
	// Lifecycle template for received units, read from wt.properties (null when not set)
	private static String UNIT_RECEIVE_LIFECYCLE_TEMPLATE;
	/**
	 * Passed to createWTUnitLatestVersion together with the lifecycle template; nothing in this
	 * class assigns it, so it stays null.
	 */
	private static String UNIT_RECEIVE_LIFECYCLE_STATE = null;
	/**
	 * Compared case-insensitively with each role's string value in
	 * findQualifiedTeamTemplatesByRole.
	 */
	private static final String SUBSCRIBER_ROLE 		= "wt.project.Role.SUBSCRIBER";
	
	
	static {
		
		WTProperties props;
		
		try {
			// Reads all settings once when the class loads. Any Throwable, including the Error
			// from embLogDirInitialize, is printed and rethrown as ExceptionInInitializerError, so
			// the class cannot load at all.
			props = WTProperties.getServerProperties();
			
			VERBOSE = props.getProperty("wt.replication.verbose", false);
			
			createNewNumber = props.getProperty("wt.replication.receiver.createNewUnitNumber", false);
			
			REPL_READ_ONLY = props.getProperty("wt.replication.unit.replication_read_only", true);
			
			//EMB
			embLogDir = props.getProperty("wt.logs.dir");
			
			// Only when wt.logs.dir is unset is a fallback folder under wt.home derived and, if
			// needed, created.
			if (embLogDir == null) {
				embLogDirInitialize(props);
			}
		
			SCHEDULE_ITEM_ENABLED = props.getProperty("wt.replication.scheduleitem_enabled", true);
			SHOW_LOCAL_SITE = props.getProperty("wt.replication.showLocalSite", false);
			PERFORMANCE = props.getProperty("wt.replication.performance", false);
			
			AUTO_PULL =  props.getProperty("wt.replication.receiver.pullData", false) ? false : true;
			
			TEAMTEMPLATE_FILTER_ENABLED =  props.getProperty("wt.replication.send.teamTemplateFilteringEnable", true);
			
			UNIT_RECEIVE_LIFECYCLE_TEMPLATE = props.getProperty("wt.replication.unit.ReceiveLifecycle", "");
			if (UNIT_RECEIVE_LIFECYCLE_TEMPLATE.equals("")) {
				UNIT_RECEIVE_LIFECYCLE_TEMPLATE = null;
			}
			
		} 
		catch (Throwable exception) {
			exception.printStackTrace(System.err);
			throw new ExceptionInInitializerError(exception);
		}
	}
	
	
	/**
	 * Pairs an ApplicationData found for a stream with whether it is already content of the unit
	 * being received. getAppDataBy returns it so uploadContent can skip an attached entry or copy
	 * the stream data of an unattached one.
	 */
	private static class BooledAppData {
		
		private ApplicationData appData 		= null;
		private boolean attached 	= false;
		
		public ApplicationData getAppData() {
			return this.appData;
		}
		
		public boolean isAttached() {
			return this.attached;
		}
		
		public BooledAppData(ApplicationData appData, boolean attached) {
			this.appData 	= appData;
			this.attached 	= attached;
		}
	
	}
	
	/**
	 * Reacts to persistence events by adding an entry for
	 * sendTeamTemplateDueSiteTeamTemplateChange to a processing queue, so the push to a site runs
	 * from the queue rather than inside the event callback.
	 */
	private class WTUnitReceiverEventListener extends ServiceEventListenerAdapter {
			
			public WTUnitReceiverEventListener(String manager_name) {
				 super(manager_name);
				}
				
			// Called for the POST_MODIFY, POST_DELETE and POST_STORE events registered at startup.
			public void notifyVetoableEvent(Object eventObject) throws WTException, WTPropertyVetoException {
				
				// Events that are not KeyedEvent carry no key or target and are ignored.
				if (!(eventObject instanceof KeyedEvent)) {
					return;
				}
				
				KeyedEvent  keyedEvent = (KeyedEvent)eventObject;
				String eventKey  = keyedEvent.getEventKey();
				Object obj = keyedEvent.getEventTarget();
				
				// A modified replication site gets its qualified team templates queued for sending.
				if (obj instanceof Site && keyedEvent.getEventType().equals("POST_MODIFY")) {
					

					Site site = (Site)obj;
					// Only a product replication peer, or the master site itself when
					// SHOW_LOCAL_SITE is on, gets templates pushed. The queue is created on first
					// use.
					if  ( (site != null) && (site.isProdReplPeer() || (site.getUrl().equals(StandardInterSvrComService.MASTER_URL) && SHOW_LOCAL_SITE))){
						String queueName = "DispatchTeamTemplate0914";

						ProcessingQueue dueQueue = QueueHelper.manager.getQueue(queueName);
						if (dueQueue == null) {
							dueQueue = QueueHelper.manager.createQueue(queueName);
						}
						// A fresh session context is installed for adding the entry and the
						// caller's context is restored in the finally block, so the event's own
						// session is unchanged even if addEntry throws.
						SessionContext previousSession =  SessionContext.newContext();
						
						try {
							WTPrincipal principal = SessionHelper.manager.getPrincipal();
							Class[] argTypes = new Class[] { ObjectReference.class };
							ObjectReference ref = ObjectReference.newObjectReference(site);
							Object[] argValues = new Object[] { ref };
							dueQueue.addEntry(principal, "sendTeamTemplateDueSiteTeamTemplateChange", StandardReplicationRecvService.class.getName(), argTypes, argValues);
						} finally {
							SessionContext.setContext(previousSession);
						}
					}

					
				}
				
				// A changed team template gets the qualified team templates queued for every replication site.
				if (obj instanceof TeamTemplate) {
					
					TeamTemplate teamTemplate = (TeamTemplate)obj;
					
					// Storing, modifying or deleting any team template can change which templates
					// qualify for a site, so each qualifying site gets its own queue entry
					// carrying a reference to that site.
					if (keyedEvent.getEventType().equals("POST_MODIFY") ||
							keyedEvent.getEventType().equals("POST_DELETE") ||
							keyedEvent.getEventType().equals("POST_STORE")) {
						Enumeration allSites = InterSvrComHelper.service.getAllSites();
						Site site = null; 
						while (allSites.hasMoreElements()) {
							site = (Site)allSites.nextElement();
							if  ( (site != null) && (site.isProdReplPeer() || (site.getUrl().equals(StandardInterSvrComService.MASTER_URL) && SHOW_LOCAL_SITE))) {
								String queueName = "DispatchTeamTemplate0914";
								ProcessingQueue dueQueue = QueueHelper.manager.getQueue(queueName);
								if (dueQueue == null) {
									dueQueue = QueueHelper.manager.createQueue(queueName);
								}
								SessionContext previousSession =  SessionContext.newContext();
								
								try {
									// Unlike the site branch, this one switches the temporary
									// session to the administrator before reading the principal
									// that owns the queue entry.
									SessionHelper.manager.setAdministrator();
									WTPrincipal principal = SessionHelper.manager.getPrincipal();
									Class[] argTypes = new Class[] { ObjectReference.class };
									ObjectReference ref = ObjectReference.newObjectReference(site);
									Object[] argValues = new Object[] { ref };
									dueQueue.addEntry(principal, "sendTeamTemplateDueSiteTeamTemplateChange", StandardReplicationRecvService.class.getName(), argTypes, argValues);
								} finally {
									SessionContext.setContext(previousSession);
								}
								
							}
							
						}
						
					}
				}

				return;
				
			}
				

 
	}


	public String getConceptualClassname() {
		return CLASSNAME;
	}


	/**
	 * Constructs the service and runs initialize on it before returning it.
	 */
	public static StandardReplicationRecvService newStandardReplicationRecvService() throws WTException {
		StandardReplicationRecvService service = new StandardReplicationRecvService();
		service.initialize();
		return service;
	}


	/**
	 * Registers the listener for the three persistence events, then builds teamTemplatePathCache
	 * from the numbered unitStoragePath properties. A malformed or duplicate entry throws
	 * ExceptionInInitializerError, an Error that the WTException handler below does not catch.
	 */
	protected void performStartupProcess() throws ManagerException {
		
		// Listen for persistence events on sites and team templates.
		WTUnitReceiverEventListener unitReceiverEvent = new WTUnitReceiverEventListener(getConceptualClassname());
		getManagerService().addEventListener(unitReceiverEvent, PersistenceManagerEvent.generateEventKey("POST_MODIFY"));
		getManagerService().addEventListener(unitReceiverEvent, PersistenceManagerEvent.generateEventKey("POST_DELETE"));
		getManagerService().addEventListener(unitReceiverEvent, PersistenceManagerEvent.generateEventKey("POST_STORE"));		

		try {
			String fullTeamTemplateName = null;
			String unitFolderPath = null;
			
			// The cache is rebuilt from scratch at each startup, so properties removed since an
			// earlier start leave no entries behind.
			teamTemplatePathCache = new Hashtable();
			
			WTProperties wtproperties;
			try {
				wtproperties = WTProperties.getServerProperties();
			}
			catch (IOException e) {
				throw  new WTException(e);
			}
				
			String unitStoragePath;
			// Indexes are read from 1 upward and stop at the first missing number: with entries
			// .1, .2 and .4 defined, only .1 and .2 are loaded.
			for (int idx = 1; (unitStoragePath = wtproperties.getProperty("wt.replication.receiver.unitStoragePath." + idx)) != null; idx++) {
					
				// Each value is split on commas into template name and folder, e.g. "Design (/A),
				// /Units" gives "Design (/A)" and "/Units" after trimming. A value without a comma
				// makes the second nextElement throw NoSuchElementException, and tokens after the
				// second are ignored.
				StringTokenizer tokens = new StringTokenizer(unitStoragePath, ",");
				fullTeamTemplateName = ((String)tokens.nextElement()).trim();
				unitFolderPath = ((String)tokens.nextElement()).trim();

				// A template name must not start with "/" and the folder must; either mistake
				// stops startup.
				if (fullTeamTemplateName.startsWith("/") || (!unitFolderPath.startsWith("/"))) {
					System.err.println("*****Error: The full team template name: " +
							fullTeamTemplateName +
							" or unit folder: " +
							unitFolderPath + 
							" are of wrong syntax. Skipping.");
					System.err.println("Correct syntax: domainName.teamTemplateName, folderPath (with a leading /, e.g. /System)");
					System.err.println("            or: teamTemplateName (/domainName), folderPath (with a leading /, e.g. /System)");
					throw new ExceptionInInitializerError();
				}


				// Names are matched exactly, so the same template listed twice is fatal, while two
				// differently written names for one template both load.
				if(teamTemplatePathCache.get(fullTeamTemplateName) == null) {
					teamTemplatePathCache.put(fullTeamTemplateName, unitFolderPath);
				}
				else {
					System.err.println("Error: Duplicate unit folder specified for full teamTemplate name: " +
							fullTeamTemplateName + ".");
					throw new ExceptionInInitializerError();
				}
				
			}

		}
			catch (WTException wte) {
			throw new ManagerException(this, wte);
		}
	}

	/**
	 * Create a WTUnit object and attach the first ApplicationData into the WTUnit object
	 */
	public static ShippingItem uploadUnit(String unitNumber, String unitName, String fullTeamTemplateName, Boolean overwrite, Timestamp receivedDate, String sourceSiteUrl, ObjectReference sourceRef, InputStream is) throws WTReplicationException {
		
		// The timer goes into the shared static field and is stopped in the finally block of
		// uploadUnitImpl. This entry always passes the GZIPHttpPipe transport, a null description
		// and a null export directory.
		if (PERFORMANCE) {
			tt  = new TestTime();
			tt.start();
			System.out.println("Receiver uploadUnit() at start: Free memory is " + tt.getFreeMemory() + " bytes");
			System.out.println("Receiver uploadUnit() at start: Total memory is " + tt.getTotalMemory() + " bytes");
		}
		
		return uploadUnitImpl(unitNumber, unitName, fullTeamTemplateName, overwrite, receivedDate, sourceSiteUrl, sourceRef, null, null, "GZIPHttpPipe", is);
	}


	/**
	 * Scheduled target created by scheduleReceiveOperation, receiving its four arguments in order.
	 * It marks the unit in process, fires PRE_RECEIVE, collects the content list, sends one pull
	 * request per entry not already present locally, then marks the unit successful and fires
	 * POST_RECEIVE unless some step left it FAILED. Messages go to the unit operation log
	 * registered here and unregistered in the finally block.
	 */
	public static void uploadContent(UnitReceiveRecord handle, String transportType, String embDir, Locale userLocale) throws WTReplicationException, WTException, WTPropertyVetoException {
		
		try {
			RepLogServiceHelper.registerUnitOperationLog(handle, true, userLocale);
			String timeStamp = WTStandardDateFormat.format(new java.util.Date());
			RepLogServiceHelper.writeLogMessage(RESOURCE, "18", new Object[] { timeStamp });
			
			WTUnit unit = handle.getUnit();
	
			try {
	
				WTUnitHelper.ReceiveStarted(unit);
	
			}
			catch (WTException e1) {
				// A failure to switch to in-process status is logged and thrown directly, not
				// through handleDownloadException, so the unit is not marked FAILED here.
				RepLogServiceHelper.writeLogMessage(RESOURCE, "22", new Object[] {unit.getIdentity(), UnitReplicationStatus.IN_PROCESS.getDisplay()});
				throw new WTReplicationException(e1, RESOURCE, "22", new Object[] {unit.getIdentity(), UnitReplicationStatus.IN_PROCESS.getDisplay()});
			}
	
			((StandardReplicationRecvService) ManagerServiceFactory.getDefault().getManager(StandardReplicationRecvService.class)).dispatchVetoableEvent("PRE_RECEIVE", unit);
			
			if (VERBOSE)
				System.out.println("***StandardReplicationRecvService.PRE_RECEIVE event dispatched for " + unit);
	
			boolean isEmb = false;
			
			// Only "EMBPipe", ignoring surrounding spaces, selects the export-directory path; a
			// null transport becomes GZIPHttpPipe and any other value is handed to the shipping
			// service unchanged.
			if (transportType != null) {
				if (transportType.trim().equals("EMBPipe")) {
					isEmb = true;
				}
			}
			else {
				transportType = "GZIPHttpPipe";
			}
			
			Site originSite = null;
			
			try {
				// The origin site is the first site linked to the unit by the cameFrom role of
				// CameFromUnit, stored by uploadUnitImpl; a lookup error is swallowed and leaves
				// it null.
				Enumeration enums = PersistenceHelper.manager.navigate(unit, "cameFrom", CameFromUnit.class);
				
				if (enums.hasMoreElements()) {
					originSite = (Site) enums.nextElement();
				}
				
			}
			catch (WTException e) {
				if (VERBOSE) {
					new WTReplicationException(e).printStackTrace();
				}
			}
			
			// HTTP pulls need the origin site's URL, so without it the receive fails; an EMB
			// receive reads local files and may proceed with no origin site.
			if (originSite == null && (!isEmb)) {
				throw handleDownloadException(unit, null, "5", new Object[] { unit.getName(), unit.getNumber() });
			}
			
			if (isEmb) {
				embWriteLogHeader(unit, originSite, embDir);
			}
	
			ActionPullItem pushItem = null;
			MethodInvocationDesc invDesc = null;
			SiteAddress sa = null;
			// This local shadows the static timer field of the same name.
			TransportType tt = null;
	
			try {
	
				// One pull item, invocation descriptor, site address and transport are built once
				// and reused for every entry; each iteration overwrites the arguments and URL
				// before sending. The five declared argument types match the leading parameters of
				// handleReceivedIS and embHandleReceivedIS, which take the received stream as a
				// sixth parameter.
				pushItem = ShippingHelper.service.createActionPullItem();
				invDesc = MethodInvocationDesc.newMethodInvocationDesc();
				invDesc.setTargetClass(StandardReplicationRecvService.class.getName());
				
				if (isEmb) { 
					invDesc.setTargetMethod("embHandleReceivedIS");
				}
				else {
					invDesc.setTargetMethod("handleReceivedIS");
				}
				
				String argTypes[] = { ObjectReference.class.getName(), String.class.getName(), String.class.getName(), String.class.getName(), Ufid.class.getName() };
				invDesc.setArgTypes(argTypes);
	
				sa = SiteAddress.newSiteAddress();
				tt = TransportType.newTransportType();
				tt.setTransportType(transportType);
	
			}
			catch (WTException wte) {
				throw handleDownloadException(unit, wte, null, null);
			}
			catch (WTPropertyVetoException wtpve) {
				throw handleDownloadException(unit, wtpve, null, null);
			}
	
			String fileName = null;
			String description = null;
			String fullUrl = null;
			String uploadedFromPath = null;
			String ufidStr = null;
			Enumeration unitContentList = null;
			// Stays null on an EMB receive with no origin site; the HTTP branch below only runs
			// after the origin site check, so there it is set.
			String originSiteUrl = (originSite==null) ? null : originSite.getUrl(); 
	
			// EMB entries come from the descriptor files in the export directory and HTTP entries
			// from the stored manifest; a missing HTTP content list fails the receive with message
			// "1".
			if (isEmb) {
				unitContentList = findEmbEntryInfo(unit, embDir);
			}
			else {
				unitContentList = findManifestInfo(unit);
				if (unitContentList == null) {
					throw handleDownloadException(unit, null, "1", new Object[] { unit.getName(), unit.getNumber() });
				}
			}
			while (unitContentList.hasMoreElements()) {
				
				if (isEmb) {
					EMBContentDesc embCD = (EMBContentDesc)unitContentList.nextElement();
					fullUrl = embDir + File.separator + embCD.getFileName();
					fileName = embCD.getFileName();
					description = embCD.getDescription();
					uploadedFromPath = embCD.getPath();
					ufidStr = embCD.getUfid();
				}
				else {
					UnitContentSelectedData ud = (UnitContentSelectedData) unitContentList.nextElement();
					fullUrl =  ud.getUrl();
					fileName = ud.getFileName();
					description = ud.getDescription();
					uploadedFromPath = ud.getUploadedFromPath();
					ufidStr = ud.getUfid();
					
					// A content URL that starts with the origin site's URL is pulled through
					// ContentHttp's viewContent method; any other URL has its site URL and pull
					// method derived from the URL itself.
					if (fullUrl.startsWith(originSiteUrl)) {
						pushItem.setPullMethod(ContentHttp.class.getName() + "/" + "viewContent");
					}
					else {
						
						try {
							
							URL url = new URL(fullUrl);
							String protocol = url.getProtocol();
							String host 		= url.getHost();
							int port 			= url.getPort();					
							String siteUrl = (((protocol != null) && (protocol.equalsIgnoreCase("http")) 
												&& (port > 0)&& (port != 80))
												||((protocol != null) && (protocol.equalsIgnoreCase("https")) 
														&& (port > 0)&& (port != 443))
												) ? 
										(protocol + "://" + host + ':' + port) : (protocol + "://" + host);						
							
							// The last two path segments name the pull method; the segments before them form the site url.
							String path = url.getPath();
							StringTokenizer tokens = new StringTokenizer(path, "/");
							
							String actionName = null; 
							String classFormName = null;
							String prefix = null;
							
							String tmp1 = null;
							String tmp2 = null;
							String tmp3 = null;
							String tmp4 = null;
							
							prefix = "";
							if (tokens.hasMoreElements())
								tmp1 = (String)tokens.nextElement();
							
							if (tokens.hasMoreElements())
								tmp2 = (String)tokens.nextElement();
							
							if (tokens.hasMoreElements())
								tmp3 = (String)tokens.nextElement();							
							
							// After the three primed reads, each further segment shifts the window
							// and appends the oldest one to prefix, so the window ends on the last
							// three segments. For /p/q/r/s/t, prefix becomes "/p/q", actionName
							// "r" and classFormName "s"; the final segment t is not used. With
							// exactly three segments prefix stays empty and the first two name the
							// method.
							while (tokens.hasMoreElements()) {
								tmp4 = (String)tokens.nextElement();
								prefix += "/" + tmp1;
								tmp1 = tmp2;
								tmp2 = tmp3;
								tmp3 = tmp4;
							}
							
							actionName = tmp1;
							classFormName = tmp2;
							
							// originSiteUrl keeps this derived value for later entries, both for
							// the startsWith test above and as the address the item is sent to.
							originSiteUrl = siteUrl + prefix;
							
							pushItem.setPullMethod(actionName + "/" + classFormName);
						}
						catch (MalformedURLException e) {
							throw new WTException(e);
						}
						
					}
				}
	
				
				
				ApplicationData appData = null;
				Ufid ufid = null;
					
				// A UFID string allows reuse of a stream already on this site. Without one the
				// entry is always pulled; a string that cannot be parsed or resolved fails the
				// receive with message "20".
				if (ufidStr!= null) {
					
					ufid = constructUfidFromString(ufidStr);
					
					if (ufid != null) {
						
						StreamIdentity si = null;
						
						try {
							
							if (VERBOSE) {
								System.out.println("   ==: has the Federatable? " + FederatableServerHelper.service.hasCorrespondingObject(ufid));
							}
							// A StreamIdentity found here means the stream already exists on this
							// site; none found means it has to be pulled, with the parsed UFID
							// passed along.
							si = (StreamIdentity)FederatableServerHelper.service.findCorrespondingObject(ufid);
						} catch (UfidException e1) {
							throw handleDownloadException(unit, null, "20", new Object[] { ufidStr });
						}
						
						if (VERBOSE) {
							if (si == null) {
								System.out.println("   ---!!! at uploadContent... the StreamIdentity not found ...");
							}
							else {
								System.out.println("    ---At uploadContent...and the StreamIdentity found ..." + si.getStreamId());
							}
						}
						
						if (si != null) {
							
							try {
								// A null result means the identity exists but no ApplicationData
								// uses its stream, which fails the receive with message "21".
								BooledAppData bad = getAppDataBy(unit, si);
								
								if (bad == null) {
									if (VERBOSE)
										System.out.println(" --- - - - - ----      AppData is null");
									throw handleDownloadException(unit, null, "21", new Object[] { ""+si.getStreamId() });
								}
								
								// The same stream is already content of this unit, so the entry
								// needs no work.
								if (bad.isAttached()) {
									if (VERBOSE) {
										System.out.println("     AppData is attched to the UNIT! skip this entry..........");
									}									
									continue;
								}
								else {
									if (VERBOSE) {
										System.out.println("Stream already in this site!! attach the stream to theis applicationdata");
									}
									
									// The stream is already stored locally: attach it to the unit without pulling it again.
									appData =  ApplicationData.newApplicationData(unit);
										
									// The new SECONDARY record shares the found record's stored
									// stream, size, format and creator, while name, description
									// and upload path come from this entry; no bytes are
									// transferred.
									appData.setFileName(fileName);
									appData.setFileSize(bad.getAppData().getFileSize());
									appData.setRole(ContentRoleType.SECONDARY);
									appData.setDescription(description);
									
									appData.setFormat(bad.getAppData().getFormat());
									appData.setStreamData(bad.getAppData().getStreamData());
									appData.setUploadedFromPath(uploadedFromPath);
									appData.setCreatedBy(bad.getAppData().getCreatedBy());
									
									
									// The unit is locked and refreshed before the record and its
									// HolderToContent link are stored in one transaction; if
									// either store fails, the finally block rolls back both.
									Transaction tran = new Transaction();
									try {
										tran.start();
	
										unit =  (WTUnit)WTUnitUtil.lockAndRefreshPersistentObject(unit);
										
										ApplicationData tmpData = (ApplicationData)PersistenceHelper.manager.store(appData);
										
										HolderToContent holdToContent = HolderToContent.newHolderToContent(unit, tmpData);
										holdToContent = (HolderToContent) PersistenceHelper.manager.store(holdToContent);

										tran.commit();
										tran = null;
	
									}
									finally {
										if (tran != null) {
											tran.rollback();
											tran = null;
										}
									}
																										
									continue;
								
								}
									
							}
							catch (WTException we) {
								// A failure here is reported against the whole unit and ends the
								// loop; entries attached in earlier iterations stay committed.
								throw handleDownloadException(unit, we, "1", new Object[] { unit.getName(), unit.getNumber(), fullUrl });
							}
							catch (WTPropertyVetoException wtpve) {
								throw handleDownloadException(unit, wtpve, "2", new Object[] { appData.getIdentity(), ContentRoleType.SECONDARY.toString() });
							}
							
						}
						
					}
					else {
						throw handleDownloadException(unit, null, "20", new Object[] { ufidStr });
					}
					
				}
				
			
				try {
					
					ObjectReference unitRef = ObjectReference.newObjectReference(unit);
					// The arguments follow the declared argument types; ufid is null when the
					// entry had no UFID string and is passed on as null.
					invDesc.setArgs(  new Serializable[] { unitRef, fileName, description, uploadedFromPath, ufid});
					pushItem.setDesc(invDesc);
					
					// EMB items point at a local file URL and leave the site address unset; HTTP
					// items are addressed to the origin site URL, stored or derived.
					if (isEmb) {
						pushItem.setFullUrl("file://" + fullUrl);
					}
					else {
						pushItem.setFullUrl(fullUrl);
						sa.setAddress(originSiteUrl);
					}
					
					// One immediate item per entry; any delivery failure fails the whole receive
					// with message "23", naming the target address and URL.
					ShippingHelper.service.sendImmediateItem(pushItem, sa, tt);
						
				}
				catch (WTPropertyVetoException wte) {
					throw handleDownloadException(unit, wte, "23", new Object[] { sa.getAddress(), fullUrl });
					
				}	
				catch (WTDeliveryException wte) {
					throw handleDownloadException(unit, wte, "23", new Object[] { sa.getAddress(), fullUrl });
				}
				catch (WTException wte) {
					throw handleDownloadException(unit, wte, "23", new Object[] { sa.getAddress(), fullUrl });
				}
			}
			
			try {
				
				// The unit is re-read so a FAILED status written by handleDownloadException during
				// the pulls is seen. Only a unit not FAILED becomes successful and gets
				// POST_RECEIVE; the failure path fires that event itself.
				PersistenceHelper.manager.refresh(unit);
				
				if (!unit.getReceiverStatus().equals(UnitReplicationStatus.FAILED)) {
					WTUnitHelper.ReceiveSuccessful(handle);
					((StandardReplicationRecvService) ManagerServiceFactory.getDefault().getManager(StandardReplicationRecvService.class)).dispatchVetoableEvent("POST_RECEIVE", unit);
				}
				
			}
			catch (WTException wte) {
				
				RepLogServiceHelper.writeLogMessage(RESOURCE, "22", new Object[] {unit.getIdentity(), UnitReplicationStatus.COMPLETE.getDisplay()});
				throw new WTReplicationException(wte, RESOURCE, "22", new Object[] {unit.getIdentity(), UnitReplicationStatus.COMPLETE.getDisplay()} );
				
			}
			
		}
		finally {
			// Runs on both success and failure, closing the operation log opened at the top with
			// an end stamp.
			String timeStamp = WTStandardDateFormat.format(new java.util.Date());
			RepLogServiceHelper.writeLogMessage(RESOURCE, "19", new Object[] { timeStamp });
			RepLogServiceHelper.unregisterUnitOperationLog();
			
		}
		
		
	}


	/**
	 * Delivery target for one pulled content file on the HTTP path, and the second half of
	 * embHandleReceivedIS. It stores the stream as new SECONDARY content of the unit, then records
	 * a StreamIdentity for the new stream id and binds the sender's UFID to it, so a later receive
	 * of the same UFID can reuse the stream through getAppDataBy.
	 */
	public static void handleReceivedIS(ObjectReference unitRef, String fileName, String description, String uploadedFromPath, Ufid ufid, InputStream is) throws WTReplicationException {
		
		if (VERBOSE) {
			System.out.println("---" + "handleReceivedIS: " + unitRef + " >>>"
								+ "fileName: " + fileName
								+ ", "
								+ "description: " + description
								+ ", "
								+ "uploadedFromPath: " + uploadedFromPath
								+ ", "
								+ "ufid: " + ufid
							);
		}
		
		WTUnit unit = (WTUnit) unitRef.getObject();
		ApplicationData ad = null;
		
		try {
		
			// No stream means nothing arrived; the receive fails with message "11".
			if (is == null) {
				throw handleDownloadException(unit, null, "11", new Object[] { "", unit.getNumber() });
			}
			
			Transaction tran = new Transaction();
			try {
				
				tran.start();
				ad =  ApplicationData.newApplicationData(unit);
				
				if (fileName != null) {
					ad.setFileName(fileName);
				}
				
				if (description != null) {
					ad.setDescription(description);
				}
				
				if (uploadedFromPath != null) {
					ad.setUploadedFromPath(uploadedFromPath);
				}
				
				ad.setRole(ContentRoleType.SECONDARY);
				
				PersistenceServerHelper.manager.lock(unit, 5, 10);
				
				ad = ContentServerHelper.service.updateContent(unit, ad, is);
				// The id of the stream just stored is the key that links it to a StreamIdentity
				// and, through that, to the sender's UFID.
				long streamId = ((UniquelyIdentifiedContent)ad.getStreamData().getObject()).getStreamId();
				
				// a freshly stored stream must not have a StreamIdentity yet
				StreamIdentity si = FvHelper.findStreamIdentity(streamId);
				
				if (si != null) {
					if (VERBOSE) {
						System.out.println("---- handleReceivedIS...StreamIdentity shld be NULL");
					}
					
					// The exception leaves the transaction uncommitted, so the finally block rolls
					// back the content just stored.
					throw new WTReplicationException();
				}
				
				si = StreamIdentity.newStreamIdentity();
				si.setStreamId(streamId);				
				si = (StreamIdentity) PersistenceHelper.manager.save(si);
				FederatableServerHelper.service.assignAndStoreUfid(si, ufid);
				
				tran.commit();
				tran = null;
			}
			catch (WTPropertyVetoException wtpve) {
				throw handleDownloadException(unit, wtpve, "2", new Object[] { ad.getIdentity(), ContentRoleType.SECONDARY.toString() });
			}
			catch (FileNotFoundException fnfe) { 
				throw handleDownloadException(unit, fnfe, "1", new Object[] { unit.getName(), unit.getNumber() });
			}
			catch (IOException ioe) { 
				throw handleDownloadException(unit, ioe, "1", new Object[] { unit.getName(), unit.getNumber() }); 
			}
			catch (PropertyVetoException pve) {
				throw handleDownloadException(unit, pve, "1", new Object[] { unit.getName(), unit.getNumber() });
			}
			finally {
				// tran is non-null only when commit was not reached, so content and identity are
				// committed together or not at all.
				if (tran != null) {
					tran.rollback();
					tran = null;
				}
			}
			
		}
		catch (WTException wte) {
			throw handleDownloadException(unit, wte, null, null);
		}

		
		
	}
	
	
	
	
	
	/**
	 * Variant for export-directory receives: the stream begins with a serialized EMBContentDesc
	 * header, which is read and type-checked before the same underlying stream is handed to
	 * handleReceivedIS. A header of another type, an I/O error or an unknown class fails the
	 * receive with message "14" naming the file.
	 */
	public static void embHandleReceivedIS(ObjectReference unitRef, String fileName, String description, String uploadedFromPath, Ufid ufid, InputStream is) throws WTReplicationException {
		
		try {
			
			ObjectInputStream ois = new ObjectInputStream(is);
			Object obj = ois.readObject();
			
			if (! (obj instanceof EMBContentDesc)) { 
				throw handleDownloadException((WTUnit) unitRef.getObject(), null, "14", new Object[] { fileName });
			}
			
			handleReceivedIS(unitRef, fileName, description, uploadedFromPath, ufid, is);
			
		}
		catch (IOException ioe) { 
			throw handleDownloadException((WTUnit) unitRef.getObject(), ioe, "14", new Object[] { fileName });
		}
		catch (ClassNotFoundException cnfe) {
			throw handleDownloadException((WTUnit) unitRef.getObject(), cnfe, "14", new Object[] { fileName });
		}
	}


	/**
	 * Get a Vector of Team Templates name.
	 */
	public static ShippingItem responseTeamTemplateRequest(String requestingSiteURL) {
		
		// Errors are returned, not thrown: every failure, including a missing master URL or an
		// unknown requesting site under filtering, becomes the Throwable argument of the reply
		// item, whose template list is then null.
		try {
			Vector qualifiedTeamTemplates = null;
			WTPrincipal uploadedSitePrincipal = null;
			
			// The principal is looked up only when filtering is on; with filtering off it stays
			// null and the unfiltered path of findQualifiedTeamTemplatesByRole never reads it.
			if (TEAMTEMPLATE_FILTER_ENABLED)
				uploadedSitePrincipal = findPrincipal(requestingSiteURL);

			// Without a master URL the reply could not name this site, so an error reply is
			// returned at once.
			if (StandardInterSvrComService.MASTER_URL == null) {
				WTReplicationException wrep = new WTReplicationException(RESOURCE, "8", new Object[] {"Local URL for Receiver Side"});
				wrep.printStackTrace();
				return returnTeamTemplates(null, wrep);
			}
			
			if ((uploadedSitePrincipal == null)  &&  TEAMTEMPLATE_FILTER_ENABLED) {
				WTReplicationException wrep = new WTReplicationException(RESOURCE, "15", new Object[] {requestingSiteURL, StandardInterSvrComService.MASTER_URL});
				wrep.printStackTrace();
				return returnTeamTemplates(null, wrep);
			}
			
			Vector qualifiedTeamTemplates1 = new Vector();
			
			qualifiedTeamTemplates = findQualifiedTeamTemplates(uploadedSitePrincipal, TEAMTEMPLATE_FILTER_ENABLED);
			
			return returnTeamTemplates(qualifiedTeamTemplates, null);

			
		} 
		catch (Throwable t) {
			if (VERBOSE) {
				System.out.println("@StandardReplicationRecvService/responseTeamTemplateRequest, exception as follows: ");
				t.printStackTrace();
			}
			return returnTeamTemplates(null, t);
		}
	
	}

	
	/**
	 * Wraps the unit in a ReceiverServiceEvent and dispatches it under that event's key; any
	 * WTException raised while dispatching reaches the caller.
	 */
	protected void dispatchVetoableEvent(String eventType, WTUnit unit) throws WTException {
		ReceiverServiceEvent event = new ReceiverServiceEvent(this, eventType, unit);
		getManagerService().dispatchVetoableEvent(event, event.getEventKey());
	}
	
	
	/**
	 * Declares the PRE_RECEIVE and POST_RECEIVE branches that uploadContent and
	 * handleDownloadException dispatch.
	 */
	public void registerEvents(ManagerService mgr) {
		mgr.addEventBranch(ReceiverServiceEvent.generateEventKey("PRE_RECEIVE"), ReceiverServiceEvent.class.getName(), "PRE_RECEIVE");
		mgr.addEventBranch(ReceiverServiceEvent.generateEventKey("POST_RECEIVE"), ReceiverServiceEvent.class.getName(), "POST_RECEIVE");
	}

	
	/**
	 * Entry point for export-directory receives: the directory must hold a gzip-compressed
	 * wtunit.manifest whose first serialized object is an EMBWTUnitDesc. Its number, name,
	 * description and site URL feed uploadUnitImpl with overwrite on, the current time, no source
	 * reference and the EMBPipe transport. Any problem reading the descriptor raises message "12"
	 * with the manifest's path.
	 */
	public void embUploadUnit(String embDir, String fullTeamTemplateName) throws WTReplicationException, WTException {
		
		File manifest = new File(embDir, "wtunit.manifest");
		
		if (!manifest.exists()) {
			throw new WTReplicationException(RESOURCE, "12", new Object[] { embDir + File.separator + "wtunit.manifest" });
		}
		
		FileInputStream fis = null;
		GZIPInputStream gzipis = null;
		ObjectInputStream ois = null;
		EMBWTUnitDesc unitDesc = null;
		
		
		try {
			fis = new FileInputStream(manifest);
			gzipis = new GZIPInputStream(fis);
			ois = new ObjectInputStream(gzipis);
			
			Object obj = ois.readObject();
			
			if (obj instanceof EMBWTUnitDesc) {
				unitDesc = (EMBWTUnitDesc)obj;
				
				if (VERBOSE)
					System.out.println("Successfully retireved wtunit info from file: " + embDir + File.separator + "wtunit.manifest");
			}
			else {
				throw new WTReplicationException(RESOURCE, "12", new Object[] { embDir + File.separator + "wtunit.manifest"  });
			}
			
		}
		catch (FileNotFoundException e) {
			throw new WTReplicationException(e, RESOURCE, "12", new Object[] { embDir + File.separator + "wtunit.manifest" });
		}
		catch (StreamCorruptedException e) {
			throw new WTReplicationException(e, RESOURCE, "12", new Object[] { embDir + File.separator + "wtunit.manifest" });
		}
		catch (IOException e) {
			throw new WTReplicationException(e, RESOURCE, "12", new Object[] { embDir + File.separator + "wtunit.manifest" });
		} catch (ClassNotFoundException e) {
			throw new WTReplicationException(e, RESOURCE, "12", new Object[] { embDir + File.separator + "wtunit.manifest" });
		}
		
		String unitNumber = unitDesc.getNumber();
		String unitName = unitDesc.getName();
		String unitDescription = unitDesc.getDescription();
		String unitSiteUrl = unitDesc.getSiteUrl();
		String fullTeamTemplateStr = fullTeamTemplateName;
		
		// An explicit template name wins; null or blank falls back to the one recorded in the
		// descriptor.
		if (fullTeamTemplateStr == null || fullTeamTemplateStr.trim().length() == 0) {
			fullTeamTemplateStr = unitDesc.getFullTeamTemplateName();
		}
		
		
		// The gzip stream the descriptor was read from is passed on as the manifest content to
		// store. With the EMBPipe transport a failure comes back as a thrown exception, and
		// success returns null, which is discarded here.
		uploadUnitImpl(unitNumber, unitName, fullTeamTemplateStr, new Boolean(true), new Timestamp(System.currentTimeMillis()),
				unitSiteUrl, null, unitDescription, embDir, "EMBPipe", gzipis);
		
	}

	
	/**
	 * Builds the reply to an HTTP sender: an item invoking
	 * StandardSenderService.uploadUnitComplete with the source reference, this site's URL and the
	 * error, null on success. If building the descriptor fails, the item is returned without one
	 * and the failure is printed only when VERBOSE.
	 */
	private static ActionShippingItem returnHttpReceipt(ObjectReference sourceRef, String targetSiteUrl, Throwable t) {
		if (VERBOSE && (t!= null)) {
			System.out.println("RETURNING RECEIPT WITH ERROR>>>>>>>>>>");
			t.printStackTrace();
		}
		ActionShippingItem msgShipItem = ShippingHelper.service.createActionShippingItem();
		MethodInvocationDesc invDesc = null;

		try {
			invDesc = MethodInvocationDesc.newMethodInvocationDesc();
			invDesc.setTargetClass(StandardSenderService.class.getName());
			invDesc.setTargetMethod("uploadUnitComplete");
			String argTypes[] = { ObjectReference.class.getName(), String.class.getName(), Throwable.class.getName() };
			invDesc.setArgTypes(argTypes);
			Serializable args[] = { sourceRef, targetSiteUrl, t };
			invDesc.setArgs(args);
			msgShipItem.setDesc(invDesc);
		}
		catch (WTPropertyVetoException wte) {
			if (VERBOSE) {
				wte.printStackTrace();
			}
		}
		catch (WTException wte) {
			if (VERBOSE) {
				wte.printStackTrace();
			}
		}
		return msgShipItem;
	}


	
	/**
	 * Creates a schedule item targeting uploadContent and the UnitReceiveRecord that tracks it,
	 * stores both in one transaction, then fires RECEIVE_SCHEDULED. The queue is the shared
	 * replication queue or the receive-only one, as ReplicationProperties.ONE_QUEUE_FOR_REPL
	 * selects.
	 */
	public static void scheduleReceiveOperation(WTUnit unit, Timestamp startTime, 
			String itemDescription, String transportType,
			String embDir, Locale userLocale) throws WTException, WTPropertyVetoException {    		
		
		ScheduleItem item = ScheduleItem.newScheduleItem();

		if (ReplicationProperties.ONE_QUEUE_FOR_REPL) {
			item.setQueueName("ReplicationQueue");
		}
		else {
			item.setQueueName("ReplicationReceiveQueue");
		}

		item.setTargetClass(StandardReplicationRecvService.class.getName());
		item.setTargetMethod("uploadContent");
		item.setToBeRun(1L);
		item.setStartDate(startTime);
		item.setItemName("ReplicationUnitReceive");
		item.setItemDescription(itemDescription);

		// The record copies the unit's current receiver status and the item's start date; it
		// becomes the first argument uploadContent receives.
		UnitReceiveRecord handle = UnitReceiveRecord.newUnitReceiveRecord(unit, null, null, item.getStartDate());
		handle.setStatus(unit.getReceiverStatus());

		item.setTargetClass(StandardReplicationRecvService.class.getName());
		item.setTargetMethod("uploadContent");

		// Sequence numbers 0 to 3 fix the order of the values handed to the target and match
		// uploadContent's parameters: record, transport type, export directory, locale. embDir and
		// userLocale may be null.
		ScheduleMethodArg[] args = new ScheduleMethodArg[4];

		PersistantArg arg1 = PersistantArg.newPersistantArg();
		arg1.setClassName(UnitReceiveRecord.class.getName());
		arg1.setArgRef(ObjectReference.newObjectReference(handle));
		arg1.setSequenceNumber(0);
		args[0] = arg1;

		PrimitiveArg arg2 = PrimitiveArg.newPrimitiveArg();
		arg2.setArgVal(new MethodArgument(String.class, transportType));
		arg2.setSequenceNumber(1);
		args[1] = arg2;

		PrimitiveArg arg3 = PrimitiveArg.newPrimitiveArg();
		arg3.setArgVal(new MethodArgument(String.class, embDir));
		arg3.setSequenceNumber(2);
		args[2] = arg3;
		
		PrimitiveArg arg4 = PrimitiveArg.newPrimitiveArg();
		arg4.setArgVal(new MethodArgument(Locale.class, userLocale));
		arg4.setSequenceNumber(3);
		args[3] = arg4;

		// The scheduled operation and the ReceiveScheduled status commit together; the event below
		// fires only after a successful commit, because any exception leaves the method first.
		Transaction tran = new Transaction();
		try{

			tran.start();

			WTUnitServerHelper.service.createScheduledOperation(handle, item, args, SCHEDULE_ITEM_ENABLED);

			if (SCHEDULE_ITEM_ENABLED) {
				WTUnitHelper.ReceiveScheduled(handle);
			}

			tran.commit();
			tran = null;
		}
		finally{
			if (tran != null){
				tran.rollback();
				tran = null;
			} 
		}  
		((StandardReplicationRecvService) ManagerServiceFactory.getDefault().getManager(StandardReplicationRecvService.class)).dispatchVetoableEvent("RECEIVE_SCHEDULED", unit);
		if (VERBOSE) {
			System.out.println("scheduleReceiveOperation. Just dispatched RECEIVE_SCHEDULED");
		}

		return;
	}

	
	/**
	 * Builds the schedule description from the unit identity and, when the site is known, its name
	 * and URL, then schedules with no locale. A null time is rejected with a WTException, which
	 * uploadUnitImpl reports as message "10".
	 */
	private static void scheduleUpload(WTUnit unit, Site site, Timestamp receiveTs, String embDir, String transportType) throws WTException, WTPropertyVetoException {
		
		if (receiveTs == null) {
			throw new WTException("null TimeStamp found; Can not put to ScheduleQueue");
		}
		
		String itemDesc = "Replication Unit: " + unit.getIdentity();
		itemDesc += ((site == null) ? ("") : ("; Replicated from Site: " + site.getName() + ", " + site.getUrl()));
		
		// Descriptions longer than 200 characters are cut to the first 200, e.g. a 230 character
		// text loses its last 30.
		if (itemDesc.length() > 200) {
			itemDesc = itemDesc.substring(0, 200);
		}
		
		scheduleReceiveOperation(unit, receiveTs, itemDesc, transportType, embDir, null);

	}
	
	
	/**
	 * Enables the scheduled operation of the unit's latest receive record; a WTException is
	 * printed and null returned instead of the record.
	 */
	public static UnitReceiveRecord enableScheduleItem(WTUnit unit) {
		UnitReceiveRecord aRep = null;
		
		try {
			aRep = (UnitReceiveRecord)WTUnitHelper.service.getLatestOperationRecord(unit, UnitReceiveRecord.class);
			WTUnitServerHelper.service.enableScheduledOperation(aRep);
		}
		catch (WTException wte) {
			aRep = null;
			wte.printStackTrace();
		}
		
		return aRep;
	}

	
	
	/**
	 * Returns the unit's content list from its Manifest, or null after printing the error;
	 * uploadContent treats null as a failed receive.
	 */
	private static Enumeration findManifestInfo(WTUnit unit) {
		Manifest manifest = new Manifest(unit);
		try {
			return manifest.getUnitContentList();
		}
		catch (WTException wte) {
			wte.printStackTrace();
		}
		return null;
	}
	
	
	
	/**
	 * Central failure path for receives: builds the exception for the caller to throw, logs the
	 * message key with its parameters when one is given, prints the stack, and unless the unit is
	 * already FAILED marks it failed and fires POST_RECEIVE. If marking fails, only message "22"
	 * is written to the log.
	 */
	private static WTReplicationException handleDownloadException(WTUnit unit, Throwable t, String messageKey, Object[] params) {
		
		WTReplicationException wte1 = null;
		
		// Without a message key the cause is wrapped as is and nothing is written to the operation
		// log.
		if (messageKey != null) {
			wte1 = new WTReplicationException(t, RESOURCE, messageKey, params);
			
			try {
				RepLogServiceHelper.writeLogMessage(RESOURCE, messageKey, params);
			}
			catch (WTException wte2) {
				if (VERBOSE) {
					wte2.printStackTrace();
				}
			}
		}
		else {
			wte1 = new WTReplicationException(t);
			
		}
		
		wte1.printStackTrace();
		
		if (unit.getReceiverStatus().equals(UnitReplicationStatus.FAILED)) {
			return wte1;
		}
		try {
			
			WTUnitHelper.ReceiveFailed(unit);
			((StandardReplicationRecvService) ManagerServiceFactory.getDefault().getManager(StandardReplicationRecvService.class)).dispatchVetoableEvent("POST_RECEIVE", unit);
		}
		catch (WTException wte2) {
			
			wte2.printStackTrace();
			
			try {
				RepLogServiceHelper.writeLogMessage(RESOURCE, "22", new Object[] {unit.getIdentity(), UnitReplicationStatus.FAILED.getDisplay()});
			}
			catch (WTException wte3) {;}
			
			
		}
		
		return wte1;
	}
	
	
	/**
	 * Copies the content of an ApplicationData to a file named _fileName in
	 * src\wt\replication\test under wt.home, reading 8192 bytes at a time; errors are printed, not
	 * thrown.
	 */
	private static void testReceivedAppData(ApplicationData theAppData, String _fileName) {
		try {
			StreamedIS sis = StreamedIS.newStreamedIS(theAppData.getStreamData());
			InputStream is = sis.getStream();
			
			String wtHome = WTProperties.getServerProperties().getProperty("wt.home");
			String targetDirPath = new String(wtHome + "\\src\\wt\\replication\\test");
			
			File targetDir = new File(targetDirPath, _fileName);
			
			FileOutputStream fos = new FileOutputStream(targetDir);
			byte[] bs = new byte[8192];
			int length = 0;
			
			while ((length = is.read(bs, 0, bs.length)) > 0) {
				fos.write(bs, 0, length);
			}
			
			fos.close();
			
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
		}
		catch (WTException wte) {
			wte.printStackTrace();
		}
	}

	
	/**
	 * Builds the reply to a team template request: an item invoking
	 * StandardSenderService.saveRemoteTeamTemplates with this site's master URL, the template
	 * names and the error. responseTeamTemplateRequest passes either a list or an error.
	 */
	private static ShippingItem returnTeamTemplates(Vector teamTemplates, Throwable t) {
		ActionShippingItem msgShipItem = ShippingHelper.service.createActionShippingItem();
		MethodInvocationDesc invDesc = null;

		try {
			invDesc = MethodInvocationDesc.newMethodInvocationDesc();
			invDesc.setTargetClass(StandardSenderService.class.getName());
			invDesc.setTargetMethod("saveRemoteTeamTemplates");
			String argTypes[] = { String.class.getName(), Vector.class.getName(), Throwable.class.getName() };
			invDesc.setArgTypes(argTypes);
			Serializable args[] = { StandardInterSvrComService.MASTER_URL, teamTemplates, t };
			invDesc.setArgs(args);
			msgShipItem.setDesc(invDesc);
		}
		catch (WTPropertyVetoException wte) {
			if (VERBOSE) {
				wte.printStackTrace();
			}
		}
		catch (WTException wte) {
			if (VERBOSE) {
				wte.printStackTrace();
			}
		}
		return msgShipItem;
	}
	
	
	/**
	 * Queue target that pushes the current qualifying template names to one site, sent immediately
	 * over GZIPHttpPipe to the site's URL and invoking saveRemoteTeamTemplates there. A site
	 * without a matching principal still gets a push, with an empty list; a failed template lookup
	 * sends nothing.
	 */
	public static void sendTeamTemplateDueSiteTeamTemplateChange(ObjectReference siteRef) {
		
		Vector qualifiedTeamTemplates;
		Site site = (Site)siteRef.getObject();
		
		// The qualifying test is applied again when the queue runs the entry, so a site that no
		// longer qualifies is skipped.
		if  ( (site != null) && (site.isProdReplPeer() || (site.getUrl().equals(StandardInterSvrComService.MASTER_URL) && SHOW_LOCAL_SITE))) {

			WTPrincipal sitePrincipal = findPrincipal(site.getUrl());
			qualifiedTeamTemplates = new Vector();
			
			if (sitePrincipal != null) {
				try {
					qualifiedTeamTemplates = findQualifiedTeamTemplates(sitePrincipal, TEAMTEMPLATE_FILTER_ENABLED);
				} catch (WTException e2) {
					System.err.println("Can not find the qualified teamTemplates for site: " +
							site.getName() + " for Product Replication purpose."); 
					e2.printStackTrace();
					return;
				}
			}
			
			try {
				SiteAddress sa = SiteAddress.newSiteAddress();
				TransportType tt = TransportType.newTransportType();
				sa.setAddress(site.getUrl());
				tt.setTransportType("GZIPHttpPipe");
				
				ActionShippingItem pushItem = new ActionShippingItem();
				MethodInvocationDesc invDesc = MethodInvocationDesc.newMethodInvocationDesc();
				invDesc.setTargetClass(StandardSenderService.class.getName());
				invDesc.setTargetMethod("saveRemoteTeamTemplates");
				String argTypes[] = {String.class.getName(), Vector.class.getName(), Throwable.class.getName() };
				invDesc.setArgTypes(argTypes);
				
				Serializable args[] = { StandardInterSvrComService.MASTER_URL, qualifiedTeamTemplates, null };
				invDesc.setArgs(args);
				pushItem.setDesc(invDesc);
				ShippingHelper.service.sendImmediateItem(pushItem, sa, tt);
				
			}
			catch (WTException e1) {
				System.err.println("Can not send the updated qualified teamTemplates to site: " +
						site.getName() + " for Product Replication purpose."); 
				e1.printStackTrace();
			}
			catch (WTPropertyVetoException e1) {
				System.err.println("Can not send the updated qualified teamTemplates to site: " +
						site.getName() + " for Product Replication purpose."); 
				e1.printStackTrace();
			}
			

		}
		
	}
	

	/**
	 * Looks for ApplicationData whose stored stream has the identity's stream id, first among the
	 * unit's own content, then anywhere. Returns attached=true for a hit on the unit,
	 * attached=false for a hit elsewhere, and null when none exists or a query fails, so callers
	 * cannot tell a failure from no match.
	 */
	private static BooledAppData getAppDataBy(WTUnit unit, StreamIdentity si) {
		
		QuerySpec queryApp = null;
		
		ApplicationData appData = null;
		long streamId = 0;
		
		
		int ix_app = 0;
		int ix_holder = 0;
		int ix_streamed = 0;
		
		try {
			
			// First look for application data of this stream already attached to the unit.
			queryApp =  new QuerySpec(ApplicationData.class);
			// Each index returned by addClassList names that class in the joins below; only
			// ApplicationData is selected.
			ix_app =  queryApp.addClassList(ApplicationData.class, true);
			ix_holder = queryApp.addClassList(HolderToContent.class, false);
			ix_streamed = queryApp.addClassList(Streamed.class, false);
			
			streamId = si.getStreamId();
			
			// Joins ApplicationData to its Streamed record, filters on the stream id, and requires
			// a HolderToContent whose role A is the unit and role B is this ApplicationData.
			queryApp.appendWhere(new SearchCondition(ApplicationData.class, "streamData.key.id",
								  Streamed.class,
                        			 "thePersistInfo.theObjectIdentifier.id"), ix_app, ix_streamed);
			queryApp.appendAnd();
			queryApp.appendWhere(new SearchCondition(Streamed.class, "streamId",
							"=",
							 streamId),
                        ix_streamed, -1);
			queryApp.appendAnd();
			queryApp.appendWhere(new SearchCondition(HolderToContent.class, "roleAObjectRef.key.id",
								 	"=",
									 PersistenceHelper.getObjectIdentifier(unit).getId()),
									 ix_holder, -1);
			queryApp.appendAnd();
			queryApp.appendWhere(new SearchCondition(ApplicationData.class, "thePersistInfo.theObjectIdentifier.id",
							 HolderToContent.class, "roleBObjectRef.key.id"),
							 ix_app, ix_holder);

			// Navigating from the unit with the spec yields ApplicationData objects directly, so
			// the first hit is cast without unpacking.
			QueryResult qr1 = PersistenceHelper.manager.navigate(unit, "theContentItem", queryApp, true);
			if (qr1.hasMoreElements()) {
				appData = (ApplicationData) qr1.nextElement();
				return new BooledAppData(appData, true);
			}
			else {
				
				// Otherwise look for any application data of this stream.
				queryApp =  new QuerySpec(ApplicationData.class);
				ix_app =  queryApp.addClassList(ApplicationData.class, true);
				ix_streamed = queryApp.addClassList(Streamed.class, false);
				
				streamId = si.getStreamId();
				
				queryApp.appendWhere(new SearchCondition(ApplicationData.class, "streamData.key.id",
									  Streamed.class,
	                        			 "thePersistInfo.theObjectIdentifier.id"), ix_app, ix_streamed);
				queryApp.appendAnd();
				queryApp.appendWhere(new SearchCondition(Streamed.class, "streamId",
								"=",
								 streamId),
	                        ix_streamed, -1);
				
				// find returns rows of selected objects, so the ApplicationData is taken at ix_app
				// from the row array; only the first match is used.
				QueryResult qr2 = PersistenceHelper.manager.find(queryApp);
				
				if (qr2.hasMoreElements()) {
					appData = (ApplicationData)((Object[]) qr2.nextElement())[ix_app];
					return new BooledAppData(appData, false);
				}
				
				return null;
				
			}
		}
		catch (Exception wte) {
			new WTReplicationException(wte).printStackTrace();
			return null;
		}
		
	}
	
	
	/**
	 * Shared by HTTP and EMB uploads. In order: resolve the local site, validate the origin site
	 * for HTTP, choose the unit number and folder, refuse personal cabinets, then in one
	 * transaction create the unit, store the manifest and link the origin site, and finally
	 * schedule the content receive. Each failure becomes a receipt through returnReceipt: a reply
	 * item for HTTP, a thrown exception for EMB.
	 */
	private static ShippingItem uploadUnitImpl(String unitNumber, String unitName, String fullTeamTemplateName, Boolean overwrite, Timestamp receivedDate, 
			String sourceSiteUrl, ObjectReference sourceRef, String unitDescription, String embDir, String transportType, InputStream is) throws WTReplicationException {

		boolean overwriteUnit = overwrite.booleanValue();
		boolean isEmb = false;
		
		if (transportType != null) {
			if (transportType.trim().equals("EMBPipe")) {
				isEmb = true;
			}
		}
		
		String unitReceiverFolder = null;
		Site localSite = null;
			
		try {
			// Without a local site the receipt cannot carry this site's URL, so the text "local
			// URL for Receiver Side" goes in its place.
			localSite = InterSvrComHelper.service.getLocalSite();
		}
		catch (WTException e1) {
			WTReplicationException wrep = new WTReplicationException(e1, RESOURCE, "8", new Object[] {"Local URL for Receiver Side"});
			return returnReceipt(sourceRef, "local URL for Receiver Side", wrep, isEmb);
			
		}
	
		if (localSite == null) {
			WTReplicationException wrep = new WTReplicationException(RESOURCE, "8", new Object[] {"Local URL for Receiver Side"});
			return returnReceipt(sourceRef, "local URL for Receiver Side", wrep, isEmb);
			
		}
		
		String localSiteUrl = localSite.getUrl();
		
		boolean autoSchedule = true;
		Timestamp receiveTimeStamp = new Timestamp(System.currentTimeMillis());
		
		if (autoSchedule && receiveTimeStamp == null) {
			return returnReceipt(sourceRef, localSiteUrl, new WTReplicationException(RESOURCE, "3", new Object[0]), isEmb);
		}
		
		WTUnit unit = null;
		ApplicationData ad = null;
		
		try {
			
			Site originSite;
	
			try {
	
				originSite = InterSvrComHelper.service.getSite(sourceSiteUrl);
				
				// For HTTP the origin must be a known site and either a product replication peer
				// or this site itself with SHOW_LOCAL_SITE on; EMB receives skip both checks and
				// continue with whatever getSite returned.
				if (!isEmb) {
					
					if (originSite == null) { 
						WTReplicationException wrep = new WTReplicationException(RESOURCE, "8", new Object[] {sourceSiteUrl});
						return returnReceipt(sourceRef, localSite.getUrl(), wrep, isEmb);
					}
						
					if (!(originSite.isProdReplPeer() || (originSite.getUrl().equals(localSite.getUrl()) && SHOW_LOCAL_SITE))) {
						WTReplicationException wrep = new WTReplicationException(RESOURCE, "17", new Object[] {originSite.getUrl(), localSite.getUrl()});
						return returnReceipt(sourceRef, localSite.getUrl(), wrep, isEmb);
					}
				}
	
			}
			catch (WTException e) {
				// On EMB the lookup error is passed on unwrapped; on HTTP it is wrapped as message
				// "8" naming the source URL.
				if (isEmb) {
					return returnReceipt(sourceRef, localSite.getUrl(), e, true);
				}
				else {
					WTReplicationException wrep = new WTReplicationException(e, RESOURCE, "8", new Object[] {sourceSiteUrl});
					return returnReceipt(sourceRef, localSite.getUrl(), wrep, false);
				}
			}
			
			if (createNewNumber) {
				unitNumber = Long.toString(System.currentTimeMillis());
			}
			
			// The folder comes from teamTemplatePathCache or the team template's own location; an
			// unresolved name rejects the upload with message "16" before anything is stored.
			unitReceiverFolder = findUnitFolder(fullTeamTemplateName);
			
			if (unitReceiverFolder == null) {
				WTReplicationException wrep = new WTReplicationException(RESOURCE, "16", new Object[] {unitName, unitNumber, fullTeamTemplateName, localSiteUrl});
				return returnReceipt(sourceRef, localSite.getUrl(), wrep, isEmb);
			}

			// Replicated units may not be stored in a personal cabinet.
			if (REPL_READ_ONLY) {
				// The test covers both the cabinet itself and any folder inside one.
				Folder pCabinet = FolderHelper.service.getFolder(unitReceiverFolder);
				if (((pCabinet instanceof Cabinet) && FolderHelper.isPersonalCabinet((Cabinet)pCabinet)) ||
							FolderHelper.inPersonalCabinet(pCabinet)) {
					WTReplicationException wrep = new WTReplicationException(RESOURCE, "25", new Object[] {unitName, fullTeamTemplateName, unitReceiverFolder});
					wrep.printStackTrace();
					return returnReceipt(sourceRef, localSite.getUrl(), wrep, isEmb);
				}
			}
			
			Transaction tran = new Transaction();
			
			try {
				
				tran.start();
	
				UnitReplicationStatus aStatus = UnitReplicationStatus.SUSPENDED;
				
				// The unit starts with SUSPENDED as sender status, NOT_APPLICABLE as receiver
				// status and EMPTY as operation status; ReceiveEmpty then records the empty
				// receive state before any content exists.
				unit = WTUnitHelper.createWTUnitLatestVersion(
						unitNumber,
						unitName,
						unitDescription, 
						unitReceiverFolder,
	
						UNIT_RECEIVE_LIFECYCLE_TEMPLATE,
						UNIT_RECEIVE_LIFECYCLE_STATE,
	
						fullTeamTemplateName,
	
						aStatus, //fromRepSenderStatus
						UnitReplicationStatus.NOT_APPLICABLE,	 //fromRepReceiverStatus	
						UnitReplicationStatus.EMPTY); //fromUnitOpStatus
	
				WTUnitHelper.ReceiveEmpty(unit);
				
				// The manifest is stored as the unit's PRIMARY content named manifest.xml, read
				// from the incoming stream; for EMB this is the gzip stream of wtunit.manifest.
				ad =  ApplicationData.newApplicationData(unit);
				ad.setRole(ContentRoleType.PRIMARY);
				ad.setFileName("manifest.xml");

				PersistenceServerHelper.manager.lock(unit, 5, 5);
				
				ad = ContentServerHelper.service.updateContent(unit, ad, is);
				
				// For HTTP the origin site is set here; for EMB a site not found by URL leaves the
				// unit without a cameFrom link, which uploadContent accepts on its EMB path.
				if (originSite != null) {
					// link the unit to the site it came from
					CameFromUnit aUnit = CameFromUnit.newCameFromUnit(originSite, unit);
					aUnit = (CameFromUnit) PersistenceHelper.manager.save(aUnit);
				}
				
				tran.commit();
				tran = null;
	
			}
			finally {
				// Rollback undoes the unit, manifest and link together when any step before commit
				// fails.
				if (tran != null) {
					tran.rollback();
					tran = null;
				}
			}
	
			// An HTTP upload with AUTO_PULL off stops after storing the manifest and still reports
			// success. EMB uploads reaching this point are always scheduled.
			if (!isEmb && (!autoSchedule || !AUTO_PULL)) {
				return returnReceipt(sourceRef, localSiteUrl, null, isEmb);
			}
			
			try {
				// The receive is scheduled for the time taken on entry; a scheduling failure is
				// reported as message "10" while the unit and manifest stay committed.
				scheduleUpload(unit, originSite, receiveTimeStamp, embDir, transportType);
			}
			catch (WTException wte) {
				WTReplicationException wrep = new WTReplicationException(wte, RESOURCE, "10", new Object[] { unitName, unitNumber });
				return returnReceipt(sourceRef, localSiteUrl, wrep, isEmb);
			}
			
			return returnReceipt(sourceRef, localSiteUrl, null, isEmb);
	
		}
		catch (WTException wte) {
			// WTException, the I/O exceptions and PropertyVetoException get their own messages and
			// any other Throwable is wrapped generically; each is reported with the local site's
			// URL.
			WTReplicationException wrep = new WTReplicationException(wte, RESOURCE, "0", new Object[] { unitName, unitReceiverFolder });
			return returnReceipt(sourceRef, localSite.getUrl(), wrep, isEmb);
	
		}
		catch (FileNotFoundException fnfe) { 
			WTReplicationException wrep = new WTReplicationException(fnfe, RESOURCE, "1", new Object[] { unit.getName(), unit.getNumber() });
			return returnReceipt(sourceRef, localSite.getUrl(), wrep, isEmb);
	
		}
		catch (IOException ioe) { 
			WTReplicationException wrep = new WTReplicationException(ioe, RESOURCE, "1", new Object[] { unitName, unit.getNumber() });
			return returnReceipt(sourceRef, localSite.getUrl(), wrep, isEmb);
			
		}
		catch (PropertyVetoException pve) { 
			WTReplicationException wrep = new WTReplicationException(RESOURCE, "2", new Object[] { ad.getIdentity(), ContentRoleType.PRIMARY.toString() });
			return returnReceipt(sourceRef, localSite.getUrl(), wrep, isEmb);
			
		}  
		catch (Throwable t) {
			WTReplicationException wrep = new WTReplicationException(t);    	    		
			return returnReceipt(sourceRef, localSite.getUrl(), wrep, isEmb);
		}
		finally {
			// Stops the timer that uploadUnit started and prints the elapsed time and memory
			// figures.
			if (PERFORMANCE) {
				tt.stop();
				System.out.println("Receiver uploadUnit(): time to save manifest is " + tt.getElapsedTime() + " msec");
				System.out.println("Receiver uploadUnit() at the end: Free memory is " + tt.getFreeMemory() + " bytes");
				System.out.println("Receiver uploadUnit() at the end: Total memory is " + tt.getTotalMemory() + " bytes");
			}
		}
		
	}
	
	
	/**
	 * EMB callers get exceptions: an error is thrown and success returns null. HTTP callers get
	 * the reply item from returnHttpReceipt, carrying the error if any.
	 */
	private static ShippingItem returnReceipt(ObjectReference unitRef, String targetSiteUrl, Throwable t, boolean isEmb) throws WTReplicationException {
		
		if (isEmb) {
			
			if (t !=null) {
				System.err.println("Can not create WTUnit object, or attach manifest to WTUnit for EMB replication.");
				t.printStackTrace();
				throw new WTReplicationException(t);
			}
			else { 
				return null;
			}
			
		}
		else {
			return returnHttpReceipt(unitRef, targetSiteUrl, t);
		}
	}
	
	
	/**
	 * Reads every file in the export directory except embSender.log and wtunit.manifest as a
	 * gzip-compressed serialized EMBContentDesc, in the order File.list returns, which it does not
	 * guarantee. A missing directory raises message "13"; a file that cannot be read raises
	 * message "14" naming it.
	 */
	private static Enumeration findEmbEntryInfo (WTUnit unit, String embDir) throws WTReplicationException {
		
		EnumeratorVector ev = new EnumeratorVector();
		
		File dir = new File(embDir);
		
		if ((embDir == null) || (!(dir.exists())) || (!(dir.isDirectory()))) {
			
			throw new WTReplicationException(RESOURCE, "13", new Object[] { embDir });
		}
		
		String[] fileList = dir.list();
		
		FileInputStream fis = null;
		GZIPInputStream gzis = null;
		ObjectInputStream ois = null;
		EMBContentDesc entryInfo = null;
		
		for (int i = 0; i < fileList.length; i++) {
			
			if ((fileList[i].equals("embSender.log")
					|| fileList[i].equals("wtunit.manifest"))) {
				continue;
			}
			
			File entryFile = new File(embDir, fileList[i]);
			
			try {
				fis = new FileInputStream(entryFile);
				gzis = new GZIPInputStream(fis);
				ois = new ObjectInputStream(gzis);
				
				entryInfo = (EMBContentDesc)ois.readObject();
				ev.addElement(entryInfo);
				
			}
			catch (IOException e) {
				throw new WTReplicationException(e, RESOURCE, "14", new Object[] { embDir + File.separator + fileList[i] });
			} 
			catch (ClassNotFoundException e) {
				throw new WTReplicationException(e, RESOURCE, "14", new Object[] { embDir + File.separator + fileList[i] });
			}
		}
		
		return ev;
	
	}
	
	
	/**
	 * Fallback when wt.logs.dir is unset: uses the logs subfolder of wt.home and creates that
	 * single folder if missing. A missing wt.home or a failed mkdir aborts class loading.
	 */
	private static void embLogDirInitialize(WTProperties props) {
		
		embLogDir = props.getProperty("wt.home");
		
		if (embLogDir == null) {
			throw new ExceptionInInitializerError("Can not make directory for EMBReceiver Log.");
		}
		
		embLogDir += File.separator + "logs";
		
		File eld = new File(embLogDir);
		
		if ((!(eld.exists())) &&  (!(eld.mkdir()))) {
			throw new ExceptionInInitializerError("Can not make directory <" +
							embLogDir +
							"> for EMBReceiver Log.");
		}
			
	}
	
	
	/**
	 * Writes a banner describing the EMB receive to standard output, and only when VERBOSE;
	 * embLogDir is not used here.
	 */
	private static void embWriteLogHeader (WTUnit unit, Site aSite, String embDir) {
		
		if (VERBOSE){
			System.out.println("----****----****----****----****----****----****----****----****----");
			System.out.println("EMB root folder: " + embDir);
			System.out.println("Sender's site: " + ((aSite == null) ? ("Not Specified") : (aSite.getUrl())));
			System.out.println("Date: " + (new Date(System.currentTimeMillis())).toString());
			System.out.println("WTUnit information: ");
			System.out.println("       WTUnit Name: " + unit.getName());
			System.out.println("       WTUnit Number: " + unit.getNumber());
			System.out.println("       WTUnit Identity: " + unit.getIdentity());
			System.out.println("--------------------------------------------------------------------");
		}
		
	}
	
	
	/**
	 * Maps a site URL to the first principal linked to its Site through the principal role of
	 * SitePrincipal; an unknown site, no link or any error yields null.
	 */
	private static WTPrincipal findPrincipal(String siteUrl) {
		
		WTPrincipal siteCounterPart = null;
		Site site = null;		
		try {
			
			try {
				site = InterSvrComHelper.service.getSite(siteUrl);
			}
			catch (WTException e) {
				return null;
			}
			
			if (site == null) { 
				return null;
			}			
			Enumeration enum2 = PersistenceHelper.manager.navigate(site, "principal", SitePrincipal.class);
			if (enum2.hasMoreElements()) {
				Object obj = (enum2.nextElement());
				siteCounterPart = (WTPrincipal) obj;
			}
			
		}
		catch (Throwable t) {
			return null;			
		}

		return siteCounterPart;
	}
	
	
	/**
	 * Same principal class: equal names match. A group in the first position matches a user in the
	 * second when the user is a member; every other mix, including user first and group second,
	 * does not match. Callers pass the template member first and the site principal second.
	 */
	private static boolean checkPrincipalMatch(WTPrincipal wtprinc1, WTPrincipal wtprinc2) {
		
		if (wtprinc1.getClass().getName().equals(wtprinc2.getClass().getName())) {
			return wtprinc1.getName().equals(wtprinc2.getName());
		}
		
		if (wtprinc1 instanceof WTGroup && wtprinc2 instanceof WTUser) {
			WTGroup wtg = (WTGroup) wtprinc1;
			try {
				return wtg.isMember(wtprinc2);
			}
			catch (WTException wte) {
				if (VERBOSE) {
					wte.printStackTrace();
				}
				return false;
			}
		}
		else {
			return false;
		}
		
	}

	/**
	 * Qualifies templates by the subscriber role.
	 */
	private static Vector findQualifiedTeamTemplates(WTPrincipal wtprinc, boolean teamTemplateFilterEnable) throws WTException {
		return findQualifiedTeamTemplatesByRole(wtprinc, teamTemplateFilterEnable, SUBSCRIBER_ROLE);
	}

	/**
	 * Names of the candidate team templates that have the principal as a member and contain the given role.
	 * Without filtering, all candidate team templates are returned.
	 */
	private static Vector findQualifiedTeamTemplatesByRole(WTPrincipal wtprinc, boolean teamTemplateFilterEnable, String roleName) throws WTException {
		
		Vector namedTemplates =  new Vector();
		
		TeamTemplate theTeamTemplate = null;
		// With filtering off every candidate is returned, named from getDomainRef().getName() and
		// the template name joined by a dot, not from the domain path.
		Vector candidateTemplates = TeamHelper.service.findCandidateTeamTemplates();
		
		if (!teamTemplateFilterEnable) {
			for (int i = 0; i < candidateTemplates.size(); i++) {
				theTeamTemplate = (TeamTemplate) ((TeamTemplateReference) candidateTemplates.elementAt(i)).getObject();
				String name = theTeamTemplate.getDomainRef().getName() + "." + theTeamTemplate.getName();
				namedTemplates.addElement(name);
			}
			return namedTemplates;
		}
		else if (VERBOSE) {
			System.out.println
					("-~-~-~-~-~-~-~-~-~  Candidate Team Templates list -~-~-~-~-~-~-~-~-~-~-~-~-~-~");
		}
		
		boolean hasThePrincipal = false;
		boolean hasTheSubscriberRole = false;
		Enumeration theRoles;
		
		Role theRole = null;

		// With filtering on, a template qualifies when any member matches the principal through
		// checkPrincipalMatch and any of its roles equals roleName ignoring case; both flags are
		// reset for each template.
		for (int j = 0; j < candidateTemplates.size(); j++) {
		
			hasThePrincipal  = false;
			hasTheSubscriberRole = false;
			
			theTeamTemplate = (TeamTemplate) ((TeamTemplateReference) candidateTemplates.elementAt(j)).getObject();

			Vector wpReferences = TeamHelper.service.getMembers(theTeamTemplate);
			
			for (int i = 0; i < wpReferences.size(); i++) {
				
				hasThePrincipal = checkPrincipalMatch(((WTPrincipalReference) wpReferences.elementAt(i)).getPrincipal(), wtprinc);
				
				if (hasThePrincipal) {
					break;
				}
			}
			
			if (VERBOSE) {
				System.out.println(theTeamTemplate.getDomainRef().getName() + "." + theTeamTemplate.getName());
				System.out.println("hasThePrincipal: " + hasThePrincipal);
			}
			
			if (hasThePrincipal) {
				theRoles = theTeamTemplate.getRoles().elements();
				theRole = null;
				while (theRoles.hasMoreElements()) {
	
					theRole = (Role) theRoles.nextElement();
					if (VERBOSE) {
						System.out.println("Role: " + theRole.getStringValue());
					}
					if (theRole.getStringValue().equalsIgnoreCase(roleName)) {
						hasTheSubscriberRole = true;
						break;
					}
					
				}
				
				if (VERBOSE) {
					System.out.println("hasTheRole: " + hasTheSubscriberRole);
					System.out.println("");
				}
				
				if (hasThePrincipal && hasTheSubscriberRole) {
					
	        		AdminDomainRef domainRef = theTeamTemplate.getDomainRef();
	        		
	        		// The domain path drops its leading slash, e.g. "/A/B" and template "T" give
	        		// "A/B.T"; the bare path "/" of the root domain is replaced by ROOT_DOMAIN,
	        		// giving ROOT_DOMAIN + ".T". A null path is used unchanged.
	        		String domainPath = AdministrativeDomainHelper.manager.getDomainPath(domainRef);
	        		
	        		if (domainPath != null && domainPath.length() == 1 && domainPath.charAt(0) == '/' && AdministrativeDomainHelper.ROOT_DOMAIN.equals(domainRef.getName())) {
	        			domainPath = AdministrativeDomainHelper.ROOT_DOMAIN;
	        		}
	        		else if (domainPath != null && domainPath.length() > 1 && domainPath.charAt(0) == '/') {
	        			domainPath = domainPath.substring(1);
	        		}
					namedTemplates.addElement(domainPath + "." + theTeamTemplate.getName());
					
				}
			}
			
		}
		
		if (VERBOSE) {
			System.out.println
			("-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~");
		}
		
		return namedTemplates;
	}


	/**
	 * Alternative qualification: a template qualifies when the principal is a member and any of
	 * its roles has CREATOR among its actor role targets. Names use the domain name rather than
	 * the domain path, and with filtering off all candidates are returned.
	 */
	private static Vector findQualifiedTeamTemplatesByCreatorRole(WTPrincipal wtprinc, boolean teamTemplateFilterEnable) throws WTException {
		
		Vector namedTemplates =  new Vector();
		
		TeamTemplate theTeamTemplate = null;
		Vector wpReferences = null;
		Vector candidateTemplates = TeamHelper.service.findCandidateTeamTemplates();
		
		if (!teamTemplateFilterEnable) {
			for (int i = 0; i < candidateTemplates.size(); i++) {
				theTeamTemplate = (TeamTemplate) ((TeamTemplateReference) candidateTemplates.elementAt(i)).getObject();
				String name = theTeamTemplate.getDomainRef().getName() + "." + theTeamTemplate.getName();
				namedTemplates.addElement(name);
			}
			return namedTemplates;
		}
		
		boolean hasThePrincipal = false;
		Enumeration theRoles;
		Enumeration theActorRoleTargets;
		
		ActorRole theActorRole;
		boolean hasTheCreatorRole = false;
		
		
		
		for (int j = 0; j < candidateTemplates.size(); j++) {
		
			hasThePrincipal  = false;
			hasTheCreatorRole =	false;			
			theTeamTemplate = (TeamTemplate) ((TeamTemplateReference) candidateTemplates.elementAt(j)).getObject();
			
			wpReferences = TeamHelper.service.getMembers(theTeamTemplate);
			
			for (int i = 0; i < wpReferences.size(); i++) {
				
				hasThePrincipal = checkPrincipalMatch(((WTPrincipalReference) wpReferences.elementAt(i)).getPrincipal(), wtprinc);
				
				if (hasThePrincipal) {
					break;
				}
			}
			
			if (!hasThePrincipal)
				continue;
			
			theRoles = theTeamTemplate.getRoles().elements();
			hasTheCreatorRole = false;
			while (theRoles.hasMoreElements()) {
	
				// The inner loop stops at the first CREATOR, and the outer loop stops once one was
				// found.
				theActorRoleTargets = theTeamTemplate.getActorRoleTarget((Role)theRoles.nextElement());
				theActorRole = null;
				
				while (theActorRoleTargets.hasMoreElements()) {
					theActorRole = (ActorRole)theActorRoleTargets.nextElement();
					if (theActorRole.equals(ActorRole.CREATOR)) {
						hasTheCreatorRole = true;
						break;
					}
				}
				
				if (hasTheCreatorRole) {
					break;
				}
				
			}
			
			if (hasThePrincipal && hasTheCreatorRole) {
				namedTemplates.addElement(theTeamTemplate.getDomainRef().getName() + "." + theTeamTemplate.getName());
			}
			
		}
		
		return namedTemplates;
		
	}


	/**
	 * Resolves a template name to a storage folder: a mapping from teamTemplatePathCache wins,
	 * otherwise the name is parsed and the template's own location returned. Null, an unparseable
	 * name, an unknown template or a lookup error gives null, which uploadUnitImpl reports as
	 * message "16".
	 */
	private static String findUnitFolder(String fullTeamTemplateName) {
		
		// Expected form: "teamTemplateName (/domainName)"
		if (fullTeamTemplateName == null) {
			return null;
		}
		
		String theUnitReceiverFolder = (String) teamTemplatePathCache.get(fullTeamTemplateName);
		
		if (theUnitReceiverFolder != null) {
			return theUnitReceiverFolder;
		}
		
		// The split is at the first " (": for "Design (/A/B)" the name is "Design" and the
		// remainder "/A/B)" loses its first character and its last, giving domain "A/B". The first
		// character is dropped whatever it is.
		int indexA  = fullTeamTemplateName.indexOf(" (");
		if (indexA == -1) {
			return null;
		}
		
		try {
			
			String name = fullTeamTemplateName.substring(0,indexA);
			String domainName = fullTeamTemplateName.substring(indexA + " (".length());
			domainName = domainName.substring(1, domainName.length() - ")".length());
			
			AdministrativeDomain ad = AdministrativeDomainHelper.manager.getDomain(domainName);
			TeamTemplate theTeamTemplate = TeamHelper.service.getTeamTemplate(ad, name);
			if (VERBOSE)
				System.out.println("  !!! theTeamTemplate: " + theTeamTemplate + " found for teamTemplateName: " + name + " and domain: " + ad);
			
			if (theTeamTemplate == null) {
				return null;
			}
        	
			return theTeamTemplate.getLocation();
			
		}
		catch (TeamException wtte) {
			wtte.printStackTrace();
			return null;
		}
		catch (WTException wte) {
			wte.printStackTrace();
			return null;
		}
		
	}

	
	/**
	 * Parses the UFID string into a Ufid, creating and inserting the Repository when it is not
	 * known yet; a malformed string or a WTException gives null, which uploadContent reports as
	 * message "20".
	 */
	private static Ufid constructUfidFromString(String ufidStr) {
		
		Ufid r = null;
		
		if ((ufidStr == null) || (ufidStr.trim() == "")) {
			return null;
		}
		
		try {
			
			// Format: ufid|repositoryGuid|repositoryDescription
			int rs = ufidStr.indexOf("|");
			// A missing first separator, or one at position 0 leaving an empty ufid part, rejects
			// the string; a second separator must follow the first.
			if (rs <= 0) {
				return null;
			}
			
			
			int r_e = ufidStr.indexOf("|", rs + 1);
			if (r_e <= 0) {
				return null;
			}
			
			int rd_s = r_e + 1;
			
			// For "abc|R1|desc" the separators sit at 3 and 6, giving ufid "abc", repository "R1"
			// and description "desc"; the description runs to the end, so it may itself contain
			// "|".
			String gufidStr = ufidStr.substring(0, rs);
			String rrStr = ufidStr.substring(rs + 1 , r_e);
			String rdescp = ufidStr.substring(rd_s);
			
			// An unknown repository is created from the given id and description and inserted at
			// once, before the Ufid is built.
			Repository rr = FederatableServerHelper.getRepository(rrStr);
			
			if (rr == null) {
				rr = Repository.newRepository(rrStr, rdescp);
				PersistenceServerHelper.manager.insert(rr);
			}
			
			r = new Ufid(gufidStr, rr);
			
		}
		catch (WTException e) {
			if (VERBOSE) {
				e.printStackTrace();
			}
			return null;
		}
		return r;

	}

}
