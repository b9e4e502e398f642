/*
 * Sends replication units (WTUnit) from this server to other sites, either as a shipping item that
 * runs uploadUnit on the receiver service over an HTTP pipe, or as files written into a folder
 * through the EMB pipe. scheduleSendOperation stores a UnitSendRecord with a ScheduleItem; the
 * scheduler later calls doScheduledSend, which goes through SenderHelper.service to
 * uploadUnitInitialize, and the receiver's outcome comes back through uploadUnitComplete, which
 * marks the record successful or failed. The class also keeps a local cache of each remote site's
 * team template names. It schedules periodic findRemoteTeamTemplates requests at startup and on
 * Site store, modify and delete events, and saveRemoteTeamTemplates replaces the cached rows when
 * a reply arrives. Static settings read once from server properties control logging, transport
 * choice, refresh timing and which sites qualify.
 */
package wt.replication.sender;

import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import wt.content.ApplicationData;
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
import wt.fv.FvHelper;
import wt.fv.StreamIdentity;
import wt.fv.UniquelyIdentifiedContent;
import wt.intersvrcom.InterSvrComHelper;
import wt.intersvrcom.Site;
import wt.intersvrcom.StandardInterSvrComService;
import wt.lifecycle.LifeCycleHelper;
import wt.org.UserNotFoundException;
import wt.pom.Transaction;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.queue.MethodArgument;
import wt.queue.QueueHelper;
import wt.queue.ScheduleQueue;
import wt.replication.TestTime;
import wt.replication.WTReplicationException;
import wt.replication.receiver.StandardReplicationRecvService;
import wt.replication.receiver.receiverResource;
import wt.replication.unit.Manifest;
import wt.replication.unit.RepLogServiceHelper;
import wt.replication.unit.ReplicationProperties;
import wt.replication.unit.UnitOperationLink;
import wt.replication.unit.UnitReplicationStatus;
import wt.replication.unit.WTUnit;
import wt.replication.unit.WTUnitHelper;
import wt.replication.unit.WTUnitServerHelper;
import wt.scheduler.PersistantArg;
import wt.scheduler.PrimitiveArg;
import wt.scheduler.ScheduleHistory;
import wt.scheduler.ScheduleItem;
import wt.scheduler.ScheduleMethodArg;
import wt.scheduler.SchedulingHelper;
import wt.scheduler.StandardSchedulingService;
import wt.services.ManagerException;
import wt.services.ManagerServiceFactory;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.team.TeamHelper;
import wt.team.TeamTemplate;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Ufid;
import wt.ufid.UfidException;
import wt.util.EnumeratorVector;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTStandardDateFormat;
import wt.wrmf.delivery.ActionShippingItem;
import wt.wrmf.delivery.DeliveryStatus;
import wt.wrmf.delivery.MethodInvocationDesc;
import wt.wrmf.delivery.ObjectIS;
import wt.wrmf.delivery.Outbox;
import wt.wrmf.delivery.PayloadShippingItem;
import wt.wrmf.delivery.ShippingHelper;
import wt.wrmf.delivery.SiteAddress;
import wt.wrmf.delivery.StreamedIS;
import wt.wrmf.delivery.TransportType;

/**
 * This class is an implementation for SenderService. 
 */
public class StandardSenderService extends StandardManager
    implements SenderService, SenderServiceSrv, java.io.Serializable {
  /**
   * Bundle for the numeric message keys used by the exceptions and RepLogServiceHelper log lines
   * below; the same key is usually logged and then thrown.
   */
  private static final String RESOURCE = "wt.replication.sender.senderResource";
  private static final String CLASSNAME = StandardSenderService.class.getName();

  private static boolean VERBOSE = false;
  /**
   * Time of day in hh:mm:ss form that getPropertiesInitialTime aligns team template refreshes to;
   * with the empty default, Time.valueOf fails and the refresh starts at the current time.
   */
  private static String SENDER_START_TIME = "";
  /**
   * Refresh period in minutes; addThisScheduledItem and lookForExistingScheduleItem multiply it by
   * 60 because schedule item periodicity is in seconds, so the default 360 becomes 21600.
   */
  private static long REFRESH_RMT_TEAMTEMPLATE_PERIOD = 360; // 6 hrs in minutes
  /**
   * Handed to createScheduledOperation when a send is scheduled, deciding whether its schedule
   * item starts enabled; enableScheduleItem can enable it later.
   */
  private static boolean SCHEDULE_ITEM_ENABLED = true;
  /**
   * Static, so every findRemoteTeamTemplates call in this server process shares it; once set,
   * later requests go out without the startup delay.
   */
  private static boolean waitingDone = false;
  /**
   * Base folder for EMB sends that give no folder path; falls back to the wt.temp property.
   */
  private static String EMB_PATH = "";
  /** Property to determine whether to show local site (internal sender/recver) or not **/
  private static boolean SHOW_LOCAL_SITE = false;
  /**
   * Transport name for every non-EMB send scheduled by scheduleSendOperation; the team template
   * request uses a fixed GZIPHttpPipe instead.
   */
  private static String PREFERRED_HTTP_PIPE = "GZIPHttpPipe";
  /**
   * When true, uploadUnitInitialize and uploadUnitComplete print elapsed times; the TestTime
   * object is created only in that case.
   */
  private static boolean PERFORMANCE; //do not output nor calculate performance data by default

  /** Lifecycle template name for send records (wt.replication.sender.SendingLifecycle) */
  private static String LINK_LIFECYCLE_TEMPLATE = null; //turn off by default

  /** Specially named ScheduleItem for the site refresh task. **/
  private static final String TEAMTEMPLATE_CACHE_QUEUE_NAME  = "ReplGetRmtTeamTemplate";
  /**
   * Item name that lookForExistingScheduleItem uses to recognize the refresh item among items on
   * the queue above.
   */
  private static final String TEAMTEMPLATE_SCHEDULE_ITEM_NAME ="rmtFolderRequest";
  
  /**
   * When false, startup still registers the Site listeners but schedules no team template
   * requests.
   */
  private static boolean EXECUTE_QUEUES = true;

  static {

    // Any failure while reading properties becomes an ExceptionInInitializerError, so the class
    // fails to load instead of running with the field defaults.
    try {
      WTProperties wtProperties = WTProperties.getServerProperties();

      VERBOSE = wtProperties.getProperty("wt.replication.verbose", false);

      EMB_PATH =
          wtProperties.getProperty("wt.replication.embtransport.folder",
                                   wtProperties.getProperty("wt.temp"));

      REFRESH_RMT_TEAMTEMPLATE_PERIOD = wtProperties.getProperty("wt.replication.sender.cacheRemoteTeamTemplates.period", 360);

      SENDER_START_TIME = wtProperties.getProperty("wt.replication.sender.senderstarttime", "");

      SHOW_LOCAL_SITE = wtProperties.getProperty("wt.replication.showLocalSite", false);

      SCHEDULE_ITEM_ENABLED = wtProperties.getProperty("wt.replication.scheduleitem_enabled", true);

      PREFERRED_HTTP_PIPE = wtProperties.getProperty("wt.replication.sender.internet.preferredPipe", "GZIPHttpPipe");

      PERFORMANCE = wtProperties.getProperty("wt.replication.performance", false);

      EXECUTE_QUEUES = wtProperties.getProperty( "wt.queue.executeQueues", true);

      // The empty default is turned into null below, so a single null test in
      // scheduleSendOperation and addLifeCycleUnitSendRecord decides whether send records get a
      // lifecycle.
      LINK_LIFECYCLE_TEMPLATE = wtProperties.getProperty("wt.replication.sender.SendingLifecycle", "");

      if( LINK_LIFECYCLE_TEMPLATE.equals(""))
        LINK_LIFECYCLE_TEMPLATE = null;

      // A zero or negative period would stop the forward-stepping loop in getPropertiesInitialTime
      // from ever passing the current time, so such values fall back to six hours.
      if (REFRESH_RMT_TEAMTEMPLATE_PERIOD <= 0)
        REFRESH_RMT_TEAMTEMPLATE_PERIOD = 360;

    }
    catch (Throwable t) {
      t.printStackTrace(System.err);
      throw new ExceptionInInitializerError(t);
    }
  }

  /**
   * Inner listener, registered in performStartupProcess, that keeps the team template schedule and
   * cache in step with stored, modified and deleted Site objects.
   */
  class WTUnitSenderEventListener extends ServiceEventListenerAdapter {
    public WTUnitSenderEventListener(String serviceName) {
      super(serviceName);
    }

    public void notifyVetoableEvent(Object eventObj) throws WTException, WTPropertyVetoException {

      // Only a KeyedEvent carries the target and type read below; any other event object is
      // ignored.
      if (!(eventObj instanceof KeyedEvent))
        return;
      KeyedEvent event = (KeyedEvent)eventObj;
      event.getEventKey();
      Object target = event.getEventTarget();
      
      // Targets other than Site are ignored.
      if( target instanceof Site)
      {
          Site site = (Site) target;
          // These are the three event types registered in performStartupProcess;
          // refreshRmtTeamTemplateOnSiteChange splits them again by type.
          if (event.getEventType().equals("POST_MODIFY") 
              || event.getEventType().equals("PRE_DELETE") 
              || event.getEventType().equals("POST_STORE"))
          {
            refreshRmtTeamTemplateOnSiteChange(site, event);
          }
      }
    }
  }

  /**
   * Also passed as the service name of the Site listener.
   */
  public String getConceptualClassname() {
    return CLASSNAME;
  }

  /** Factory method to construct an instance of this class.
   * @return an instance of this class.
   * @throws WTException
   */
  public static StandardSenderService newStandardSenderService() throws WTException {
    // initialize runs before the instance is returned, so callers never receive an uninitialized
    // manager.
    StandardSenderService instance = new StandardSenderService();
    instance.initialize();

    return instance;
  }

  /** Performs start-up tasks such as registering a change event listener.
   * @exception ManagerException
   */
  protected void performStartupProcess() throws ManagerException {
    // One listener instance receives all three persistence event types registered below.
    WTUnitSenderEventListener l = new WTUnitSenderEventListener(getConceptualClassname());

    getManagerService().addEventListener(l, PersistenceManagerEvent.generateEventKey("POST_MODIFY"));
    getManagerService().addEventListener(l, PersistenceManagerEvent.generateEventKey("PRE_DELETE"));
    getManagerService().addEventListener(l, PersistenceManagerEvent.generateEventKey("POST_STORE"));


    // Team template scheduling happens only when wt.queue.executeQueues is true.
    if ( EXECUTE_QUEUES )
      {
          // The context returned here is restored in the finally block, so the administrator
          // identity set below does not stay on this thread after startup.
          SessionContext ctx = SessionContext.newContext();
          try
    	  {
              // Scheduling and the schedule item queries it performs run as the administrator.
              SessionHelper.manager.setAdministrator();
              // Either reschedules an existing refresh item or adds one item per qualifying site.
              scheduleRemoteTeamTemplateFinding();
    	  }
          catch(UserNotFoundException ex)
    	  {
              // A missing administrator only logs a line; startup finishes without scheduling.
              System.err.println("wt.replication.senderService: failed to set Administrator (ok if installation)");
    	  }
          catch(Exception ex)
    	  {
              // Any other failure aborts the service start as a ManagerException.
              throw new ManagerException ( this, ex, "Couldn't initialize wt.replication.senderService.");
    	  }
          finally
    	  {
              SessionContext.setContext(ctx);
    	  }
      }
  }

  /**
   * Dispatches a vetoable sender service event for the given send record.
   * @param eventType - the sender service event type
   * @param source - the source of the event ()
   */
  protected void dispatchVetoableEvent(String eventType, UnitSendRecord source) throws WTException {
    // Wraps the send record in a SenderServiceEvent whose key decides which registered listeners
    // receive it; this class uses it for SEND_SCHEDULED, PRE_SEND and POST_SEND.
    SenderServiceEvent event = new SenderServiceEvent(this, eventType, source);
    getManagerService().dispatchVetoableEvent(event, event.getEventKey());
  }
  
  /**
   * Requests the team templates of the given remote site.
   * It's meant to be scheduled.
   */
  public static void findRemoteTeamTemplates( Site site )
    throws WTException
  {
    
    // Delay the first request after startup.
    if (!waitingDone)
      {
	// Before the first request after class load, the calling thread sleeps 30 s when the local
	// site is shown and 300 s otherwise. An interrupt cuts the wait short but still sets
	// waitingDone. The sleep also happens when this is reached from uploadUnitComplete.
	try {
	  if (SHOW_LOCAL_SITE) Thread.sleep(30000);
	  else Thread.sleep(300000); //wait 5 minutes
	}
	catch (InterruptedException ie)
	  {
	  }
	waitingDone = true;
      }
    
    // Builds an action item asking the remote receiver service to run responseTeamTemplateRequest
    // with this server's master URL as its only argument; the answer is handled by
    // saveRemoteTeamTemplates.
    try
      {
	// Send the request to the remote site
	SiteAddress destination = SiteAddress.newSiteAddress();
	TransportType tt = TransportType.newTransportType();

	destination.setAddress(site.getUrl());
	// The transport is fixed here and does not follow PREFERRED_HTTP_PIPE.
	tt.setTransportType("GZIPHttpPipe");
	ActionShippingItem descItem = new ActionShippingItem();
	MethodInvocationDesc desc = MethodInvocationDesc.newMethodInvocationDesc();
	desc.setTargetClass(StandardReplicationRecvService.class.getName());
	desc.setTargetMethod("responseTeamTemplateRequest");
	desc.setArgTypes(new String [] { String.class.getName() } );
	desc.setArgs(new Serializable [] { StandardInterSvrComService.MASTER_URL } );
	descItem.setDesc(desc);
	
	// Sent at once without waiting for an answer, so this method returns before any team templates
	// are stored.
	ShippingHelper.service.sendImmediateItem(descItem,destination,tt);
	
      }
    catch (WTPropertyVetoException e)
      {
	// A property veto while building the request is only logged; a WTException from sending still
	// reaches the caller.
	System.err.println("Can not schedule to find remote site teamTemplates:");
	e.printStackTrace();
      }
  }
  
  /**This is the response to the above request, and is called by the remote site.
   */
  
  public static void saveRemoteTeamTemplates(String remoteSite, Vector teamTemplateNames, Throwable status)
    throws WTException
  {

    // A non-null status is reported as key 10 naming the site, and the cached templates stay
    // unchanged.
    if (status != null)
    {
      WTException wte = new WTException(status, RESOURCE, "10", new Object[]{remoteSite});
      wte.printStackTrace();
      throw wte;
    }

    // remoteSite is looked up as a Site; an unknown one gives key 5.
    Site theRemoteSite = InterSvrComHelper.service.getSite(remoteSite);
    if( theRemoteSite == null )
    {
        WTException wte = new WTException(RESOURCE, "5", new Object[]{remoteSite});
        wte.printStackTrace();
        throw wte;
    }

    // Templates are accepted only from production replication peers, or from the local master site
    // when SHOW_LOCAL_SITE is set. For example, a non-peer remote URL is rejected with key 16 even
    // when showLocalSite is true.
    if( !theRemoteSite.isProdReplPeer() &&
        !(theRemoteSite.getUrl().equals(StandardInterSvrComService.MASTER_URL)
          && SHOW_LOCAL_SITE) )
    {
      WTException wte = new WTException(RESOURCE, "16", new Object[]{remoteSite});
      wte.printStackTrace();
      throw wte;
    }

    // Delete and save share one transaction, so a malformed name in saveRmtTeamTemplates also
    // rolls back the delete and the old cache remains.
    Transaction trx = new Transaction();
    try
    {
      trx.start();
      deleteRmtTeamTemplates(theRemoteSite);
      saveRmtTeamTemplates(theRemoteSite, teamTemplateNames);
      trx.commit();
      // Nulling trx after commit keeps the finally block from rolling back a committed
      // transaction.
      trx = null;
    }
    catch( Throwable exc )
    {
      if (VERBOSE)
      {
          System.err.println("***Problem exists while executing StandardSenderService/saveRemoteTeamTemplates()....");
          System.err.println("   remote site is " + remoteSite + "; Exception is as follows: " );
        exc.printStackTrace();
      }
      // WTException and its subtypes reach the caller after the rollback.
      if( exc instanceof WTException )
        throw ((WTException)exc);

      // Other kinds of exceptions are swallowed.
    }
    finally
    {
      // Runs on every failure path, including the swallowed ones, so a partial delete is never
      // committed.
      if( trx != null )
      {
        trx.rollback();
        trx = null;
      }
    }
  }

  /** Stores an application data object of a particular content role
   * in the content of the unit identified by unitNumber with a content path representing
   * a temporary file on the server.
   * @param unitNumber the number of the unit to be updated.
   * @param path the name of the temporary file containing the content data.
   * @param aRole the content role of the content data.
   * @return WTUnit the unit updated by this operation.
   */
  public WTUnit addContentToUnit(String unitNumber,
                                 String path,
                                 wt.content.ContentRoleType aRole) throws WTException {
    WTUnit unit = null;

    // Matches on master number only. When several versions or iterations share the number, the
    // unit the query returns first is updated; the version-and-iteration overload picks one
    // explicitly.
    QuerySpec qs = new QuerySpec(WTUnit.class);
    qs.appendWhere(new SearchCondition(WTUnit.class, "master>number", SearchCondition.EQUAL,
                                       unitNumber, false));
    QueryResult qr = PersistenceHelper.manager.find(qs);

    // No unit with that number gives key 1 with the number appended.
    if (qr.hasMoreElements() == false) {
      throw new WTException(RESOURCE, "1", new Object[] {" with unit number " + unitNumber});
    }

    unit = (WTUnit)qr.nextElement();

    // A new ApplicationData with the given role is attached to the unit, and updateContent loads
    // the file at path into it; file and veto failures all surface as WTException.
    ApplicationData newAD = ApplicationData.newApplicationData(unit);

    try {
      newAD.setRole(aRole);
      ContentServerHelper.service.updateContent(unit, newAD, path);
    }
    catch (java.io.FileNotFoundException fne) {
      throw new WTException(fne);
    }
    catch (java.io.IOException ioe) {
      throw new WTException(ioe);
    }
    catch (java.beans.PropertyVetoException pve) {
      throw new WTException(pve);
    }
    return unit;
  }

  /**
   * Uploads the unit identified by aTransInfo to the site of that record.
   * @param aTransInfo unit send record of the unit to upload.
   */
  public WTUnit uploadUnitInitialize(UnitSendRecord aTransInfo, String srcSiteName,
                                     String transport, java.lang.String folderPath, boolean checkTimestamp, java.sql.Timestamp timestamp) 
    throws WTReplicationException,WTException
  {
    // Timing covers manifest building, the content query and handing the item to the shipping
    // service.
    TestTime myTiming = null;
    if (PERFORMANCE)
      {
	myTiming = new TestTime();
	myTiming.start();
      }
	
    // The record supplies both the unit to send and its destination; the site may be null only for
    // EMB sends.
    WTUnit udtFromUnit = aTransInfo.getUnit();
    Site theSite = aTransInfo.getSite();
    // A destination site is required for every transport except EMBPipe, where the folder path
    // takes its place; the missing case is logged and thrown as key 15.
    if (theSite == null && !transport.equals("EMBPipe"))
    {
      RepLogServiceHelper.writeLogMessage(RESOURCE, "15",
                                          new Object[] {transport});
      throw new WTReplicationException(RESOURCE, "15",
                                       new Object[] {transport});
    }

    // A timestamp check needs a timestamp to send; scheduled sends get the scheduling time here
    // from scheduleSendOperation.
    if( checkTimestamp && timestamp == null )
    {
      RepLogServiceHelper.writeLogMessage(RESOURCE, "2",
                                          new Object[] { udtFromUnit.getName(),
                                                         udtFromUnit.getNumber() });
      throw new WTReplicationException(RESOURCE, "2",
                                       new Object[] { udtFromUnit.getName(),
                                                      udtFromUnit.getNumber() });
    }

    // Only a unit whose export status is NOT_APPLICABLE and whose receiver status is COMPLETE has
    // its manifest DOM tree built before sending; IO and veto errors there become key 7.
    if (udtFromUnit.getExportStatus().equals(UnitReplicationStatus.NOT_APPLICABLE) &&
        udtFromUnit.getReceiverStatus().equals(UnitReplicationStatus.COMPLETE)) {

      Manifest manifest = new Manifest(udtFromUnit);

      try {
        manifest.createManifestDomTree();
      }
      catch (java.io.IOException e) {
        RepLogServiceHelper.writeLogMessage(RESOURCE, "7",
                                            new Object[] { udtFromUnit.getName(),
                                                           udtFromUnit.getNumber() });
        throw new WTReplicationException(e, RESOURCE, "7",
                                         new Object[] { udtFromUnit.getName(),
                                                        udtFromUnit.getNumber() });
      }
      catch( PropertyVetoException e )
      {
        RepLogServiceHelper.writeLogMessage(RESOURCE, "7",
                                            new Object[] { udtFromUnit.getName(),
                                                           udtFromUnit.getNumber() });
        throw new WTReplicationException(e, RESOURCE, "7",
                                         new Object[] { udtFromUnit.getName(),
                                                        udtFromUnit.getNumber() });
      }
    }

    // Reference to the send record, sent as the last uploadUnit argument. It comes back to
    // uploadUnitComplete and is read as args[6] in updateUnitSentToSiteLinkStatus.
    ObjectReference mo = ObjectReference.newObjectReference(aTransInfo);

    // Find the content streams
    // Get the ApplicationData
    QuerySpec qs = new QuerySpec();
    // Only ApplicationData is selected; HolderToContent is joined in unselected, so each result
    // row should hold a single element.
    int appIdx =  qs.addClassList(ApplicationData.class,true);
    int holdIdx =  qs.addClassList(HolderToContent.class,false);
    // Rows are limited to content links whose role A is this unit, joined on role B to the
    // ApplicationData id, and to content of PRIMARY role.
    qs.appendWhere( new SearchCondition(HolderToContent.class, "roleAObjectRef.key.id",
                                        "=", PersistenceHelper.getObjectIdentifier(udtFromUnit).getId()),
                    holdIdx);
    qs.appendAnd();
    qs.appendWhere( new SearchCondition(ApplicationData.class, "thePersistInfo.theObjectIdentifier.id",
                                        HolderToContent.class, "roleBObjectRef.key.id"),
                    appIdx, holdIdx);
    qs.appendAnd();
    qs.appendWhere( new SearchCondition(ApplicationData.class, "role",
                                        "=", ContentRoleType.PRIMARY.toString()), appIdx);

    QueryResult qr = PersistenceHelper.manager.find(qs);

    // The unit must have exactly one primary content item. Zero or several rows leave ad null and
    // give key 3, and a row with more than one element gives key 9.
    ApplicationData ad = null;
    // Get the primary content
    if (qr.size() == 1)
    {
      Object obj = qr.nextElement();
      if( obj instanceof Object[] )
      {
        Object[] adContent = (Object[])obj;
        if( adContent[0] instanceof ApplicationData )
        {
          ad = (ApplicationData)adContent[0];
          if( adContent.length > 1 )
          {
            RepLogServiceHelper.writeLogMessage(RESOURCE, "9",
                                                new Object[] { udtFromUnit.getName(),
                                                               udtFromUnit.getNumber(),
                                                               ""+adContent.length });
            throw new WTReplicationException(RESOURCE, "9",
                                             new Object[] { udtFromUnit.getName(),
                                                            udtFromUnit.getNumber(),
                                                            ""+adContent.length });
          }
        }
      }
    }

    if( ad == null )
    {
      RepLogServiceHelper.writeLogMessage(RESOURCE, "3",
                                          new Object[] { udtFromUnit.getName(), udtFromUnit.getNumber() });
      throw new WTReplicationException(RESOURCE, "3",
                                       new Object[] { udtFromUnit.getName(), udtFromUnit.getNumber() });
    }

    // The primary content's stream reference becomes the payload stream for the HTTP path and the
    // manifest stream for EMB.
    ObjectReference mf = ad.getStreamData();

    StreamedIS is = StreamedIS.newStreamedIS(mf);

    // The local site supplies the host URL sent to the receiver and the URL compared in the peer
    // check below; without it the send stops with key 4.
    Site host = InterSvrComHelper.service.getLocalSite();
    if (host == null) {
      RepLogServiceHelper.writeLogMessage(RESOURCE, "4",
                                          new Object[] {"", new Integer(0)});
      throw new WTReplicationException(RESOURCE, "4",
                                       new Object[] {"", new Integer(0)});
    }

    // Same peer rule as saveRemoteTeamTemplates, skipped when no site is given as with EMB; the
    // local site passes only if SHOW_LOCAL_SITE is set.
    if( theSite != null &&
        !theSite.isProdReplPeer() &&
        !(theSite.getUrl().equals(host.getUrl())
          && SHOW_LOCAL_SITE) )
    {
      RepLogServiceHelper.writeLogMessage(RESOURCE,"16",
                                          new Object[]{ theSite.getName()+": "+theSite.getUrl() });
      throw new WTReplicationException(RESOURCE,"16",
                                       new Object[] { theSite.getName()+": "+theSite.getUrl() });
    }

    try
    {
      // The record is marked started before either transport runs; a veto is only printed and the
      // send goes on.
      WTUnitHelper.SendStarted(aTransInfo);
    }
    catch( WTPropertyVetoException e )
    {
      e.printStackTrace();
    }

    // EMB sends finish in this branch: the files are written, the record is marked successful and
    // the unit is returned. A WTReplicationException marks the record failed and is rethrown.
    if (transport.trim().equals("EMBPipe"))
    {
      try
      {
        embUploadUnitInitialize(udtFromUnit, mf, theSite, srcSiteName, folderPath);
          WTUnitHelper.SendSuccessful(aTransInfo);
      }
      catch( WTReplicationException ex )
      {
        try
        {
          ex.printStackTrace();
          WTUnitHelper.SendFailed(aTransInfo);
        }
        catch( WTPropertyVetoException e )
        {
          e.printStackTrace();
        }
        throw ex;
      }
      catch( WTPropertyVetoException e )
      {
        // A veto from SendSuccessful is only printed; the files are already written by then.
        e.printStackTrace();
      }

      return udtFromUnit;
    }

    try
    {

      // Create a SiteAddress
      SiteAddress sa = SiteAddress.newSiteAddress();
      // The destination is the site URL. theSite cannot be null here, because the only null-site
      // case, EMBPipe, has returned above.
      TransportType tt = TransportType.newTransportType();
      sa.setAddress(theSite.getUrl());
      tt.setTransportType(transport);

      // Create a payload shipping item
      PayloadShippingItem rsi = ShippingHelper.service.createPayloadShippingItem();

      // Runs the receiver's uploadUnit with seven arguments. Their types and order must match the
      // list below and that method's parameters: number, name, source site name, check flag,
      // timestamp, host URL and send record reference.
      MethodInvocationDesc desc = MethodInvocationDesc.newMethodInvocationDesc();
      desc.setTargetClass(StandardReplicationRecvService.class.getName());
      desc.setTargetMethod("uploadUnit");
      desc.setArgTypes(new String [] { String.class.getName(),
                                       String.class.getName(),
                                       String.class.getName(),
                                       Boolean.class.getName(),
                                       Timestamp.class.getName(),
                                       String.class.getName(),
                                       ObjectReference.class.getName()
      });

      desc.setArgs(new Serializable [] { udtFromUnit.getNumber(),
                                         udtFromUnit.getName(),
                                         srcSiteName,
                                         new Boolean(checkTimestamp),
                                         timestamp,
                                         host.getUrl(),
                                         mo
      });

      rsi.setDesc(desc);

      // The primary content stream travels as the payload of the same item.
      rsi.setPayload(is);

      // PRE_SEND is dispatched before shipping, through the manager instance registered with the
      // service factory.
      StandardSenderService ssc = (StandardSenderService)ManagerServiceFactory.getDefault().getManager(StandardSenderService.class);
      ssc.dispatchVetoableEvent("PRE_SEND", aTransInfo);
      if (VERBOSE) System.out.println("***StandardSenderService. PRE_SEND event dispatched for " + aTransInfo );

      // Handing the item over does not change the record; success or failure is set later by
      // uploadUnitComplete or updateUnitSentToSiteLinkStatus.
      ShippingHelper.service.sendImmediateItem(rsi, sa, tt);
      if (PERFORMANCE)
      {
        // myTiming is non-null here because it was created under the same static PERFORMANCE flag.
        myTiming.stop();
        System.out.println ("Sender: Time for manifest preparation and sending to queue is " + myTiming.getElapsedTime() + " msec");
      }

      if (VERBOSE)
      {
        System.out.println("at Sender's side, wtUnit.getVersionIdentifier().getValue() is --"  + udtFromUnit.getVersionIdentifier().getValue());
        System.out.println("at sender's side, wtUnit.getIterationIdentifier().getValue() is --"  + udtFromUnit.getIterationIdentifier().getValue());
      }
    }
    catch( WTPropertyVetoException e )
    {
      // A veto while building the item is logged and thrown as key 8 with the site URL; the record
      // keeps the started state set above.
      RepLogServiceHelper.writeLogMessage(RESOURCE, "8",
                                          new Object[] { udtFromUnit.getName(),
                                                         udtFromUnit.getNumber(),
                                                         theSite.getUrl() });
      throw new WTReplicationException(e, RESOURCE, "8",
                                       new Object[] { udtFromUnit.getName(),
                                                      udtFromUnit.getNumber(),
                                                      theSite.getUrl() });
    }
    return udtFromUnit;
  }


  /** Stores an application data object of a particular content role
   * in the content of the unit identified by unitNumber, unitVersion and unitIteration with a content path representing
   * a temporary file on the server.
   * @param unitNumber the number of the unit to be updated.
   * @param unitVersion the version of the unit to be updated.
   * @param unitIteration the iteration of the unit to be updated.
   * @param path the name of the temporary file containing the content data.
   * @param aRole the content role of the content data.
   * @return WTUnit the unit updated by this operation.
   */
  public WTUnit addContentToUnit(String unitNumber, String unitVersion, String unitIteration, String path, wt.content.ContentRoleType aRole)
    throws WTException
  {
    WTUnit unit = null;

    QuerySpec qs = new QuerySpec(WTUnit.class);
    qs.appendWhere(new SearchCondition(WTUnit.class, "master>number", SearchCondition.EQUAL,unitNumber, false));
    QueryResult qr = PersistenceHelper.manager.find(qs);

    if (qr.hasMoreElements() == false)
    {
      throw new WTException(RESOURCE, "1", new Object[] {" with unit number " + unitNumber + ", version " + unitVersion + " and iteration " + unitIteration});
    }
    WTUnit udtUnit = null;
    
    String wtUnitVersion = null;
    String wtUnitIteration = null;
    
    // Walks every unit with that number and stops at the first whose version and iteration strings
    // both match exactly. For example, with iterations A.1 and A.2, asking for "A" and "2" picks
    // A.2.
    while (qr.hasMoreElements())
    {
      udtUnit = (WTUnit)qr.nextElement();
      wtUnitVersion = udtUnit.getVersionIdentifier().getValue();
      wtUnitIteration = udtUnit.getIterationIdentifier().getValue();
      
      if( (wtUnitVersion.equals(unitVersion)) && (wtUnitIteration.equals(unitIteration)) )
      {
        unit = udtUnit;
        break;
      }
    }
    
    // A number that exists without the requested version and iteration gives the same key 1 as an
    // unknown number.
    if (unit == null)
    {
      throw new WTException(RESOURCE, "1", new Object[] {" with unit number " + unitNumber + ", version " + unitVersion + " and iteration " + unitIteration});
    }

    ApplicationData newAD = ApplicationData.newApplicationData(unit);

    try
    {
      newAD.setRole(aRole);
      ContentServerHelper.service.updateContent(unit, newAD, path);
    }
    catch (java.io.FileNotFoundException fne) {
      throw new WTException(fne);
    }
    catch (java.io.IOException ioe) {
      throw new WTException(ioe);
    }
    catch (java.beans.PropertyVetoException pve) {
      throw new WTException(pve);
    }
    return unit;
  }


  // TEST CODE
  public void testManifest (WTUnit aUnit, ApplicationData aAppl, String aInputFilePath) throws WTException
  {
    try
    {
      // Runs the Manifest calls in sequence: add content, read metadata from the file under key
      // META, fetch both back, list metadata names, then build the DOM tree and fill secondary
      // fields. Errors are only printed.
      Manifest aManifest = new Manifest(aUnit);
      long aID = aManifest.addContent(aAppl);
      InputStream aStream = new FileInputStream(aInputFilePath);
      aManifest.addMetadata(aStream, "META");
      Streamed aContent = aManifest.getContentItem(aID);
      if ( VERBOSE ) System.out.println("Manifest.getContentItem() test: Streamed object for content is " + aContent);

      Enumeration elements = aManifest.getMetadataList();
      while (elements.hasMoreElements())
      {
        if ( VERBOSE ) System.out.println("Manifest.getMetadataList() test: Elements of metadata list are " +
                           (String) elements.nextElement());
      }

      Streamed aMetadata = aManifest.getMetadata("META");
      if ( VERBOSE ) System.out.println("Manifest.getMetadata(\"META\") test:Streamed  object for META is " + aMetadata);

      aManifest.createManifestDomTree();
      aManifest.fillUnitSecondaryFields();
    }
    catch (FileNotFoundException badInFE)
    {
      badInFE.printStackTrace();
    }
    catch (IOException badIOE)
    {
      badIOE.printStackTrace();
    }
    catch (PropertyVetoException e)
    {
      e.printStackTrace();
    }
  }
  // END TEST CODE

  /** Stores an application data object of a particular content role
   * in the content of the unit identified in aRef with a content path representing
   * a temporary file on the server.
   * @param ref the reference of the unit to be updated.
   * @param path the name of the temporary file containing the content data.
   * @param aRole the content role of the content data.
   * @return WTUnit the unit updated by this operation.
   */
  public WTUnit addContentToUnit(ObjectReference ref, String path, wt.content.ContentRoleType aRole) throws WTException {
    // The reference must resolve to a WTUnit, or the cast throws ClassCastException; unlike the
    // other overloads, no query is made.
    WTUnit unit = (WTUnit)ref.getObject();
    ApplicationData newAD = ApplicationData.newApplicationData(unit);
    try {
      newAD.setRole(aRole);
      ContentServerHelper.service.updateContent(unit, newAD, path);
    }
    catch (java.io.FileNotFoundException fne) {
      throw new WTException(fne);
    }
    catch (java.io.IOException ioe) {
      throw new WTException(ioe);
    }
    catch (java.beans.PropertyVetoException pve) {
      throw new WTException(pve);
    }
    return unit;
  }

  public  Enumeration getRemoteTeamTemplates(Site aSite)
      throws WTException
  {
    EnumeratorVector resultVector = new EnumeratorVector();
    QueryResult qr = null;
    String tempRslt = "";
    // Reads the cached RemoteSiteTeamTemplate rows that saveRmtTeamTemplates stored for this site.
    qr = PersistenceHelper.manager.navigate(aSite, "teamTemplate",
                                            RemoteSiteTeamTemplateLink.class);

    while (qr.hasMoreElements())
    {
      RemoteSiteTeamTemplate rsTeamTemplate = (RemoteSiteTeamTemplate) qr.nextElement();
      // Formats each entry as the name followed by the domain in parentheses after a slash; name
      // "Design" with domain "Eng" gives "Design (/Eng)".
      tempRslt = rsTeamTemplate.getName() + " (" + "/" + rsTeamTemplate.getDomain() + ")";
      resultVector.addElement(tempRslt);
    }
    return resultVector;

  }

  /**
   * This method is called to send the specified unit to the
   * specified remote site(s) at a specified time for synchronization with the
   * specified team template.
   */
  public void scheduleSendOperation(WTUnit unit,
                                    String teamTemplateName,
                                    Site site, /* Site optional for EMB */
                                    boolean useEmb,
                                    String folderPath,
                                    Timestamp sendTime,
                                    boolean checkTimestamp,
                                    String succMessage,
                                    String failMessage,
                                    String statusMsg,
                                    Locale userLocale)
      throws WTException, WTPropertyVetoException
  {

    ScheduleItem item = null;

    String transStr = null;

    // EMB sends use EMBPipe; all others use the configured HTTP pipe.
    if (useEmb)
    {
      transStr = "EMBPipe";
    }
    else
    {
      transStr = PREFERRED_HTTP_PIPE; //based on property
    }


    // The item runs doScheduledSend once at sendTime, on the replication queue chosen by
    // ReplicationProperties.ONE_QUEUE_FOR_REPL.
    item = ScheduleItem.newScheduleItem();

    // send to queue specified
    if (ReplicationProperties.ONE_QUEUE_FOR_REPL)
      item.setQueueName("ReplicationQueue");
    else item.setQueueName("ReplicationSendQueue");
    
    item.setTargetClass(StandardSenderService.class.getName());
    item.setTargetMethod("doScheduledSend");
    item.setToBeRun(1);
    item.setStartDate(sendTime);
    item.setItemName("ReplicationUnitSend");

    // set up a vector containing the method arguments.
    ScheduleMethodArg[] args = new ScheduleMethodArg[7];

    // Sequence numbers 0 to 6 line up with the seven parameters of doScheduledSend. Slot 0 is a
    // PersistantArg created here with no referenced object; slots 1 to 6 carry team template name,
    // transport, folder path, check flag, timestamp and locale.
    PersistantArg pa = PersistantArg.newPersistantArg();
    pa.setSequenceNumber(0);
    args[0] = pa;

    // Team Template argument
    PrimitiveArg pa1 = PrimitiveArg.newPrimitiveArg();
    // The team template name later fills the srcSiteName parameter of uploadUnitInitialize.
    pa1.setArgVal( new MethodArgument (String.class, teamTemplateName));
    pa1.setSequenceNumber(1);
    args[1] = pa1;

    // Transport type argument
    PrimitiveArg pa2 = PrimitiveArg.newPrimitiveArg();
    pa2.setArgVal(new MethodArgument( String.class, transStr));
    pa2.setSequenceNumber(2);
    args[2] = pa2;

    // Folder path argument
    PrimitiveArg pa3 = PrimitiveArg.newPrimitiveArg();
    pa3.setArgVal( new MethodArgument( String.class, folderPath));
    pa3.setSequenceNumber(3);
    args[3] = pa3;

    // Check timestamp flag argument
    PrimitiveArg pa4 = PrimitiveArg.newPrimitiveArg();
    pa4.setArgVal( new MethodArgument( new Boolean(checkTimestamp).getClass(), new Boolean(checkTimestamp)));
    pa4.setSequenceNumber(4);
    args[4] = pa4;

    // Unit timestamp argument
    PrimitiveArg pa5 = PrimitiveArg.newPrimitiveArg();
    // The timestamp sent is the scheduling time, not sendTime; it reaches uploadUnitInitialize, so
    // the null-timestamp check there is met.
    Timestamp ts = new Timestamp( System.currentTimeMillis() );
    pa5.setArgVal( new MethodArgument( ts.getClass(), ts));
    pa5.setSequenceNumber(5);
    args[5] = pa5;

    // User locale for log message output
    PrimitiveArg pa6 = PrimitiveArg.newPrimitiveArg();
    pa6.setArgVal( new MethodArgument( Locale.class, userLocale));
    pa6.setSequenceNumber(6);
    args[6] = pa6;

    // The success message also becomes the schedule item description when it is given.
    if( succMessage != null )
      item.setItemDescription(succMessage);

    // The record ties unit, site, item and messages together with the item's start date, and
    // starts in SCHEDULED status.
    UnitSendRecord newTransfer = UnitSendRecord.newUnitSendRecord( unit,
                                                                   site,
                                                                   item,
                                                                   succMessage,
                                                                   failMessage,
                                                                   statusMsg,
                                                                   item.getStartDate());
    newTransfer.setStatus( UnitReplicationStatus.SCHEDULED);

    /** Optionally, create a life cycle template override for expected state */
    if( LINK_LIFECYCLE_TEMPLATE != null )
      {
        // Applied before createScheduledOperation receives the record.
        addLifeCycleUnitSendRecord(newTransfer, LINK_LIFECYCLE_TEMPLATE, unit);
      }

    // Record, item and arguments are created in one transaction. If createScheduledOperation
    // fails, the rollback in finally undoes what it stored and the exception propagates.
    Transaction trx = new Transaction();
    try
    {
      trx.start();
      WTUnitServerHelper.service.createScheduledOperation(newTransfer, item, args, SCHEDULE_ITEM_ENABLED);
      trx.commit();
      trx=null;
    }
    finally
    {
      if (trx != null) trx.rollback();
    }

    // Dispatched only after commit, so SEND_SCHEDULED listeners see a stored record; a failed
    // scheduling never reaches this line.
    dispatchVetoableEvent( "SEND_SCHEDULED", newTransfer);
    if (VERBOSE) System.out.println("scheduleSendOperation. Just dispatched SEND_SCHEDULED");

  }


  /**
   * This method is called to get all of the UnitSendRecords for a specified unit.
   */
  public Enumeration getAllSendRecordsForUnit(WTUnit unit) throws WTException
  {
    // Follows UnitOperationLink from the unit through role theUnitOperationRecord, with the
    // QuerySpec restricting targets to UnitSendRecord.
    QuerySpec qs = new QuerySpec(UnitSendRecord.class,UnitOperationLink.class);
    Enumeration enumeration =  PersistenceHelper.manager.navigate( unit,
                                                                   "theUnitOperationRecord",
                                                                   qs, true);
    return enumeration;
  }

  /**
   * This method is called to find and retrieve all UnitSendRecords
   * for a given unit that are destined for a given site that have
   * a given ScheduleHistory status.
   *
   * @returns QueryResult containing zero or more UnitSendRecords.
   */
  public QueryResult getSendRecordsByScheduleStatus(WTUnit unit,
                                                    String siteName,
                                                    String statusCode)
    throws WTException
  {

    // UnitSendRecord is class index 0 of this spec, which is why record-side conditions below name
    // index 0; Site, ScheduleItem and ScheduleHistory are joined in but not selected.
    QuerySpec qs = new QuerySpec(UnitSendRecord.class, UnitOperationLink.class);
    int sitePos = qs.addClassList( Site.class, false);
    int itemPos = qs.addClassList( ScheduleItem.class, false);
    int historyPos = qs.addClassList( ScheduleHistory.class, false);
    // The joins match the site by name, tie the record to that site and to its schedule item, tie
    // a history to the same item, and require the history's status code to equal statusCode.
    qs.appendWhere(new SearchCondition(Site.class, "name", SearchCondition.EQUAL, siteName), sitePos);
    qs.appendAnd();
    qs.appendWhere(new SearchCondition(UnitSendRecord.class, "theSiteReference.key.id", Site.class,"thePersistInfo.theObjectIdentifier.id"),
                   0,sitePos );
    qs.appendAnd();
    qs.appendWhere(new SearchCondition(UnitSendRecord.class, "theScheduleItemReference.key.id", ScheduleItem.class, "thePersistInfo.theObjectIdentifier.id"),
                   0, itemPos );
    qs.appendAnd();
    qs.appendWhere(new SearchCondition(ScheduleHistory.class, "theScheduleItemReference.key.id", ScheduleItem.class, "thePersistInfo.theObjectIdentifier.id"),
                   historyPos, itemPos );
    qs.appendAnd();
    qs.appendWhere(new SearchCondition(ScheduleHistory.class, "instanceStatus.code", SearchCondition.EQUAL, statusCode),
                   historyPos );

    if (VERBOSE) System.out.println("getSendRecordsByScheduleStatus.QS is: "+qs);
    return PersistenceHelper.manager.navigate(unit, "theUnitOperationRecord", qs, true );
  }

  /**
   * This method is called to find and retrieve all UnitSendRecords
   * for a given unit that are destined for a given site that have
   * the given sender status.
   *
   * @returns QueryResult containing zero or more UnitSendRecords.
   */
  public QueryResult getSendRecordsBySenderStatus(WTUnit unit,
                                                  String siteName,
                                                  UnitReplicationStatus status)
    throws WTException
  {

    // Same site join as above, plus a direct filter on the record's sender status.
    QuerySpec qs = new QuerySpec(UnitSendRecord.class, UnitOperationLink.class);
    int sitePos = qs.addClassList( Site.class, false);
    qs.appendWhere(new SearchCondition(Site.class, "name", SearchCondition.EQUAL, siteName), sitePos);
    qs.appendAnd();
    qs.appendWhere(new SearchCondition(UnitSendRecord.class, "theSiteReference.key.id", Site.class,"thePersistInfo.theObjectIdentifier.id"),
                   0,sitePos );
    qs.appendAnd();
    qs.appendWhere(new SearchCondition(UnitSendRecord.class, "status", SearchCondition.EQUAL, status), 0 );

    if (VERBOSE) System.out.println("getSendRecordsBySenderStatus. QS is: "+qs);
    return PersistenceHelper.manager.navigate(unit, "theUnitOperationRecord", qs, true );
  }

  public QueryResult getAllSendRecordsForSite(WTUnit unit,
                                              String siteName)
    throws WTException
  {

    // Same site join with no status filter, returning every send record of the unit for that site
    // name.
    QuerySpec qs = new QuerySpec(UnitSendRecord.class, UnitOperationLink.class);
    int sitePos = qs.addClassList( Site.class, false);
    qs.appendWhere(new SearchCondition(Site.class, "name", SearchCondition.EQUAL, siteName), sitePos);
    qs.appendAnd();
    qs.appendWhere(new SearchCondition(UnitSendRecord.class, "theSiteReference.key.id", Site.class,"thePersistInfo.theObjectIdentifier.id"),
                   0,sitePos );

    if (VERBOSE) System.out.println("getSendRecordsBySenderStatus. QS is: "+qs);
    return PersistenceHelper.manager.navigate(unit, "theUnitOperationRecord", qs, true );
  }


  /**
   * A send counts as active while any record for the site is in a state other than COMPLETE or
   * FAILED. Records SCHEDULED and COMPLETE give true; no records give false.
   */
  public boolean isSendOperationActive(WTUnit unit, String siteName) throws WTException
  {
    QueryResult qr = getAllSendRecordsForSite(unit, siteName);
    UnitSendRecord str;
    while (qr.hasMoreElements())
    {
      str = (UnitSendRecord)qr.nextElement();
      if( str.getStatus() != UnitReplicationStatus.COMPLETE &&
          str.getStatus() != UnitReplicationStatus.FAILED )
        return true;
    }
    return false;
  }

  /**
   * Receives the outcome of an HTTP send. aUnitTransfer is the record reference that
   * uploadUnitInitialize passed last to uploadUnit, and a null theEx takes the success branch.
   */
  static public void uploadUnitComplete(ObjectReference aUnitTransfer, String destSite, Throwable theEx)
      throws WTReplicationException, WTException
  {
    try
    {
      UnitSendRecord usr = (UnitSendRecord)aUnitTransfer.getObject();
      // A reference that resolves to nothing gives key 13 with the reference text.
      if( usr == null ) {

        throw new WTReplicationException(RESOURCE, "13",
                                         new Object[] {" with ObjectReference " +
                                                       aUnitTransfer.toString()});
      }

      WTUnit unit = usr.getUnit();
      StandardSenderService ssc = (StandardSenderService)ManagerServiceFactory.getDefault().getManager(StandardSenderService.class);
      // POST_SEND is dispatched before the status is set, for successful and failed sends alike.
      ssc.dispatchVetoableEvent("POST_SEND", usr);
      if (VERBOSE) System.out.println("***StandardSenderService.POST_SEND event dispatched for " + usr );

      if (theEx != null)
      {
        // A failure whose message carries either of two receiver resource keys triggers a new team
        // template request for the site before the record is marked failed.
        refreshTeamTemplateUponFolderProblem( usr.getSite(), theEx );

        theEx.printStackTrace();
        WTUnitHelper.SendFailed(usr);

        RepLogServiceHelper.writeLogMessage(RESOURCE, "8",
                                            new Object[] { unit.getName(),
                                                           unit.getNumber(),
                                                           destSite });
        // This key 8 exception passes through the catch below unchanged.
        throw new WTReplicationException(RESOURCE, "8",
                                         new Object[] { unit.getName(), unit.getNumber(), destSite });
      }
      else
      {
        WTUnitHelper.SendSuccessful(usr);
        if (PERFORMANCE)
        {
          // The figure is measured from the static start time kept in Outbox.
          long sendTime = System.currentTimeMillis() - Outbox.startSendManifestToNetwork;
          System.out.println ("Sender:Time to send manifest through network is " + sendTime + " msec");
        }
      }

    }
    catch (Throwable throwable)
    {
      // Every failure leaves as WTReplicationException or WTException; anything else is wrapped in
      // a WTReplicationException.
      if (VERBOSE)
      {
        System.err.println("***Problem exists while executing StandardSenderService/uploadUnitComplete()....");
        System.err.println("   SendRecord is " + aUnitTransfer + "; remote site is " + destSite);
        System.err.println("   Exception is as follows: ");
        throwable.printStackTrace();
      }
      if( throwable instanceof WTReplicationException )
        throw ((WTReplicationException)throwable);
      else if( throwable instanceof WTException )
        throw ((WTException)throwable);
      else throw new WTReplicationException(throwable);
    }
  }

  /**
   * This method is called to coordinate the update of ExportStatus,
   * ReceiverStatus, and ImportStatus for a unit.  If any of the
   * passed status values is null, the corresponding status value of
   * the WTUnit is not changed.
   * @param unit the unit to be updated.
   * @param exportStatus the new export status for the specified unit.
   * @param receiverStatus the new receiver status for the specified unit.
   * @param importStatus the new import status for the specified unit.
   */
  private static void updateUnitStatus( WTUnit unit,
                                        UnitReplicationStatus exportStatus,
                                        UnitReplicationStatus receiverStatus,
                                        UnitReplicationStatus importStatus)
    throws WTException
  {

    // Each null status leaves the matching field unchanged; the unit is still written even when
    // all three are null.
    if( exportStatus != null )
      unit.setExportStatus( exportStatus );

    if( receiverStatus != null )
      unit.setReceiverStatus( receiverStatus );

    if( importStatus != null )
      unit.setImportStatus( importStatus);

    // It is assumed that the caller wrapped this call inside a transaction
    PersistenceServerHelper.manager.update( unit );
  }


  /**
   * This method is called to coordinate the update of the UnitSendRecord for
   * the unit that is associated with the specified action shipping item
   */
  private void updateUnitSentToSiteLinkStatus( ActionShippingItem item )
    throws WTException, WTPropertyVetoException
  {
    // Maps the delivery status of an uploadUnit shipping item onto the send record carried in its
    // arguments.
    ObjectReference sendRecordRef = null;

    // Check to see if the method being invoked was the one we're interested in
    String classname = item.getDesc().getTargetClass();
    String method    = item.getDesc().getTargetMethod();
    String siteName = null;

    // Items for other classes or methods, such as team template requests, are ignored.
    if (classname.equals(StandardReplicationRecvService.class.getName()) && method.equals("uploadUnit"))
    {

      // get receiver address Site Name value
      siteName = item.getItemLabel().getDestination().getAddress();
      InterSvrComHelper.service.getSite(siteName);

      // get the send record reference of this shipping item
      Serializable[] args = item.getDesc().getArgs();
      sendRecordRef = null;

      // Get the reference of the send record of this shipping item
      if (args[6] != null && args[6] instanceof ObjectReference)
      {
        // Slot 6 holds the send record reference placed there by uploadUnitInitialize.
        sendRecordRef = (ObjectReference) args[6];

        UnitSendRecord usr = (UnitSendRecord) sendRecordRef.getObject();

        // DELIVERED, FAILED, IN_TRANSPORT and NOT_SENT map to successful, failed, started and
        // scheduled; any other status leaves the record unchanged.
        DeliveryStatus ds = item.getStatus();

        // set sender status
        if( ds.equals( DeliveryStatus.DELIVERED ))
          WTUnitHelper.SendSuccessful( usr );
        else if( ds.equals( DeliveryStatus.FAILED ))
          WTUnitHelper.SendFailed( usr );
        else if( ds.equals( DeliveryStatus.IN_TRANSPORT ))
          WTUnitHelper.SendStarted( usr );
        else if( ds.equals( DeliveryStatus.NOT_SENT ))
          WTUnitHelper.SendScheduled( usr );
      }
    }
  }

  /**
   * Target of the schedule item built in scheduleSendOperation; its parameters follow that item's
   * argument sequence numbers 0 to 6.
   */
  public static void doScheduledSend( UnitSendRecord record,
                                      String fullDomainTeamTemplateName,
                                      String transportStr,
                                      String fileName,
                                      Boolean checkTS,
                                      Timestamp unitTS,
                                      Locale userLocale)
    throws WTException
  {

    try
    {
      // The log is registered for the record and locale before any message is written, and
      // unregistered in finally on every path. Keys 17 and 18 bracket the send with its start and
      // end times.
      RepLogServiceHelper.registerUnitOperationLog( record, userLocale);
      String sentDate = WTStandardDateFormat.format( new Date() );
      RepLogServiceHelper.writeLogMessage(RESOURCE, "17",
                                          new Object[] { sentDate });

      // Goes through SenderHelper.service rather than calling this class directly; the team
      // template name fills uploadUnitInitialize's srcSiteName parameter.
      SenderHelper.service.uploadUnitInitialize( record,
                                                 fullDomainTeamTemplateName,
                                                 transportStr,
                                                 fileName,
                                                 checkTS.booleanValue(),
                                                 unitTS );
    }
    catch( Throwable e )
    {
      // The failure is logged as key 8; a null site, as with EMB sends, is shown as "(any site)".
      // Non-WTException causes are wrapped.
      RepLogServiceHelper.writeLogMessage(RESOURCE, "8",
                                          new Object[] { record.getUnit().getName(),
                                                         record.getUnit().getNumber(),
                                                         record.getSite() == null ?
                                                         "(any site)" : record.getSite().getName() });
      if( e instanceof WTException )
        throw ((WTException)e);
      else throw new WTException(e);
    }
    finally
    {
      String sentDate = WTStandardDateFormat.format( new Date() );
      RepLogServiceHelper.writeLogMessage(RESOURCE, "18",
                                          new Object[] { sentDate });
      RepLogServiceHelper.unregisterUnitOperationLog();
    }
  }

  /**
   * Attaches the named lifecycle template and the unit's team template to the send record; any
   * failure is printed and scheduling continues without them.
   */
  private static void addLifeCycleUnitSendRecord (UnitSendRecord aSendRecord, String aLinkTemplate, WTUnit aUnit)
  {
    UnitSendRecord theUnitSendRecord;
    UnitSendRecord theUnitSendRecord2;
    String theLifeCycleTemplate = aLinkTemplate;
    TeamTemplate aTeamTemplate = null;

    if (theLifeCycleTemplate == null)
      {
        return; //keep default behavior
      }

    try
      {
        // The team template is set on the record returned by setLifeCycle, so an exception from
        // the lifecycle step skips it as well.
        theUnitSendRecord =  (UnitSendRecord) LifeCycleHelper.setLifeCycle(aSendRecord, LifeCycleHelper.service.getLifeCycleTemplate(theLifeCycleTemplate));
        // grab Unit's team template as well
        aTeamTemplate = TeamHelper.service.getTeamTemplate(aUnit);
        if (aTeamTemplate != null)
          {
            theUnitSendRecord2 =  (UnitSendRecord) TeamHelper.setTeamTemplate (theUnitSendRecord, aTeamTemplate);
          }
      }
    catch (WTException e)
      {
        // Setting lifecycle is not a critical op - catch exception to allow rest of link attributes to be set
        e.printStackTrace();
      }
    catch (WTPropertyVetoException e)
      {
        // Setting lifecycle is not a critical op - catch exception to allow rest of link attributes to be set
        e.printStackTrace();
      }
  }

  /**
   * Requires exactly one match: none gives key 12 and more than one gives key 6, both naming the
   * site and unit number.
   */
  private static UnitSendRecord getUniqueSendRecordByScheduleStatus( WTUnit unit, Site site, String jobStatus)
    throws WTException, WTReplicationException
  {

    StandardSenderService ms = (StandardSenderService)ManagerServiceFactory.getDefault().getManager(StandardSenderService.class);
    QueryResult sr = ms.getSendRecordsByScheduleStatus(unit, site.getName(), jobStatus);

    if( sr.size() == 0 )
      throw new WTReplicationException( RESOURCE, "12", new Object[] { site.getName(),
                                                                   unit.getNumber() } );

    else if( sr.size() > 1 )
      throw new WTReplicationException( RESOURCE, "6", new Object[]{ site.getName(),
                                                                       unit.getNumber()});


    return (UnitSendRecord) sr.nextElement();
  }

  /**
   * Same uniqueness rule as above, matched on sender status instead of schedule history status.
   */
  private static UnitSendRecord getUniqueSendRecordBySenderStatus( WTUnit unit, Site site, UnitReplicationStatus statusCode)
    throws WTException, WTReplicationException
  {

    StandardSenderService ms = (StandardSenderService)ManagerServiceFactory.getDefault().getManager(StandardSenderService.class);
    QueryResult sr = ms.getSendRecordsBySenderStatus(unit, site.getName(), statusCode);

    if( sr.size() == 0 )
      throw new WTReplicationException( RESOURCE, "12", new Object[] { site.getName(),
                                                                   unit.getNumber() } );

    else if( sr.size() > 1 )
      throw new WTReplicationException( RESOURCE, "6", new Object[]{ site.getName(),
                                                                       unit.getNumber()});


    return (UnitSendRecord) sr.nextElement();
  }

  /**
   * Reports the outcome as the string "success" or "failure" instead of throwing; a WTException is
   * printed and turned into "failure".
   */
  static public String enableScheduleItem( UnitSendRecord send)
  {
    String toRet = "success";
    try
    {
      WTUnitServerHelper.service.enableScheduledOperation(send);
    }
    catch (WTException e)
    {
      e.printStackTrace();
      toRet = "failure";
    }
    return toRet;
  }


  /* EMB SENDER PRIVATE METHODS */

  private void embUploadUnitInitialize(WTUnit wtunit, ObjectReference stream, Site receiver,
                                       String sender, String receiverFolderPath)
      throws WTReplicationException
  {
    // With no folder given, the folder is EMB_PATH plus "WTUnit." and the unit number. For
    // EMB_PATH /tmp and unit 0042 on a "/" file system, that is /tmp/WTUnit.0042.
    if (receiverFolderPath == null || receiverFolderPath.trim().length()  < 1)
      receiverFolderPath = EMB_PATH + File.separator + "WTUnit." + wtunit.getNumber();
    
    try
    {
      File embFolder = new File( receiverFolderPath);
      if( !embFolder.isDirectory()) { // It's not a directory
      }

      // An existing target must be an empty directory. A plain file or a non-empty directory gives
      // key 14, so files from an earlier send are not overwritten.
      if( embFolder.exists() == true )
      {
      
        if (embFolder.isDirectory() == false)
          throw new WTReplicationException(RESOURCE, "14",
                                           new Object[] { receiverFolderPath });
        if( embFolder.list().length > 0)
          throw new WTReplicationException(RESOURCE, "14",
                                           new Object[] { receiverFolderPath });
      }
      else
      // It doesn't exist, try to create it
      {
          // mkdir creates only the last folder level, so a missing parent makes this fail.
          if( !embFolder.mkdir() )
          {
              System.err.println("Can not make directory for EMB folder: <"+receiverFolderPath+">.");
              throw new WTReplicationException();
          }
      }
    }
    catch( Exception e )
    {
      // Every failure in this block, including the key 14 exceptions thrown above, is rethrown as
      // key 14 with the folder path.
      throw new WTReplicationException(RESOURCE, "14",
                                       new Object[] { receiverFolderPath });
    }

    // The log file lives inside the target folder, so it can only be opened after the folder
    // check.
    EMBSenderLog embLog = new EMBSenderLog(receiverFolderPath, "embSender.log");

    try
    {
      embLog.openLog();
    }
    catch( WTException e )
    {
      throw new WTReplicationException(e);
    }

    // The header is written before anything is shipped, so a failed send still leaves a log naming
    // the unit.
    embWriteHeader( embLog, wtunit, receiver, sender );

    PayloadShippingItem bin = null;
    SiteAddress dest = null;
    TransportType tt = null;

    // One shipping item, address and transport serve every file written below; only the payload
    // and the address change between sends.
    try
    {
      dest = SiteAddress.newSiteAddress();
      tt = TransportType.newTransportType();
      tt.setTransportType("EMBPipe");

      bin = ShippingHelper.service.createPayloadShippingItem();
    }
    catch( WTException e )
    {
      embLog.onException( e, "Failed while preparing to send through EMB Pipe.");
      throw new WTReplicationException(e);
    }
    catch( WTPropertyVetoException e)
    {
      embLog.onException( e, "Failed while preparing to send through EMB Pipe.");
      throw new WTReplicationException(e);
    }

    // Send the WTUnit description together with the primary stream as wtunit.manifest
    try
    {
      // The manifest pairs a unit description (name, number, description, local site URL, and the
      // sender string as full team template name) with the primary content stream.
      EMBWTUnitDesc transferableUnit = new EMBWTUnitDesc();
      transferableUnit.setDescription(wtunit.getDescription());
      transferableUnit.setName( wtunit.getName());
      transferableUnit.setNumber( wtunit.getNumber() );
      // send current site url as sender
      transferableUnit.setSiteUrl( InterSvrComHelper.service.getLocalSite().getUrl());
      transferableUnit.setFullTeamTemplateName( sender );

      StreamedIS sis = StreamedIS.newStreamedIS(stream);
      bin.setPayload(new ObjectIS(transferableUnit,sis));

      // The manifest file is always named wtunit.manifest inside the target folder.
      dest.setAddress( receiverFolderPath + File.separator + "wtunit.manifest");
      ShippingHelper.service.sendImmediateItem(bin,dest,tt);
    }
    catch( WTException e )
    {
      embLog.onException( e, "Failed to send manifest through EMB Pipe.");
      throw new WTReplicationException(e);
    }
    catch( WTPropertyVetoException e )
    {
      embLog.onException( e, "Failed to send manifest through EMB Pipe.");
      throw new WTReplicationException(e);
    }

    embLog.writeLog("Succesfully send manifest through EMB Pipe.");

    // Send all content
    StreamedIS sis = null;
    // One content descriptor is reused for every secondary file, with its fields overwritten for
    // each item.
    EMBContentDesc contentDesc = new EMBContentDesc();

    ApplicationData theAD = null;

    int index = 0;
    QueryResult contents = new QueryResult();
    try
    {
      // Visits every content item of the unit; only those with SECONDARY role are written, each to
      // a file named after its own file name.
      contents = PersistenceHelper.manager.navigate(wtunit, "theContentItem", HolderToContent.class);
    }
    catch( WTException e )
    {
      embLog.onException( e, "Failed to find all ApplicationData objects associated with this WTUnit object.");
      throw new WTReplicationException(e);
    }

    while (contents.hasMoreElements())
    {
      theAD = (ApplicationData)contents.nextElement();
      ContentRoleType theType = theAD.getRole();

      // Only content with role SECONDARY is sent.
      if( theType.equals( ContentRoleType.SECONDARY) == false) continue;
      
      contentDesc.setDescription(theAD.getDescription());
      contentDesc.setFileName(theAD.getFileName());

      Object obj = null;
      try
      {
        obj = theAD.getStreamData().getObject();
      }
      catch (WTException e)
      {
        throw new WTReplicationException(e);
      }
      // Stream data that is not UniquelyIdentifiedContent stops the send with a
      // WTReplicationException that carries no message key.
      if (obj instanceof UniquelyIdentifiedContent == false)
      {
        if (VERBOSE) System.out.println("--Object is not wt.fv.UniquelyIdentifiedContent: "+obj);
        throw new WTReplicationException();
      }
      
      UniquelyIdentifiedContent uiContent = (UniquelyIdentifiedContent)obj;
      StreamIdentity si = null;
      try
      {
        // Each stream needs a StreamIdentity, which is created and saved when none exists for its
        // stream id. That identity needs a Ufid, which is assigned and stored when missing, and
        // the Ufid text goes into the descriptor.
        si = FvHelper.findStreamIdentity( uiContent.getStreamId() );
    	if( si == null )
    	{
            si = StreamIdentity.newStreamIdentity();
            si.setStreamId( uiContent.getStreamId() );
            si = (StreamIdentity )PersistenceHelper.manager.save(si);
    	}
      }
      catch (WTException e)
      {
    	  throw new WTReplicationException(e);
      }
      catch (WTPropertyVetoException e)
      {
    	  throw new WTReplicationException(e);
      }

      Ufid ufid = null;

      try
      {
        ufid = FederatableServerHelper.service.getUfid(si);
        if( ufid == null )
        {
    	FederatableServerHelper.service.setUfid(si);
    	ufid = FederatableServerHelper.service.getUfid(si);
    	FederatableServerHelper.service.assignAndStoreUfid( si, ufid );
        }
      }
      catch (UfidException e)
      {
    	  throw new WTReplicationException(e);
      }
      if( ufid != null )
      {
    	contentDesc.setUfid( ufid.toString() );
      }

      // The path the content was originally uploaded from travels with the file.
      contentDesc.setPath(theAD.getUploadedFromPath());

      try
      {
        sis = StreamedIS.newStreamedIS(theAD.getStreamData());
        bin.setPayload(new ObjectIS(contentDesc,sis));
        dest.setAddress(receiverFolderPath+File.separator+contentDesc.getFileName());
        ShippingHelper.service.sendImmediateItem(bin,dest,tt);
        // index counts the files written; it feeds the ordinal in failure messages and the final
        // count.
        index++;
      }
      catch( WTException e )
      {
        embLog.onException( e, "Failed to send " + (index+1) + "th ApplicationData: " + theAD.getIdentity());
        throw new WTReplicationException(e);
      }
      catch( WTPropertyVetoException e )
      {
        embLog.onException( e, "Failed to send " + (index+1) + "th ApplicationData: " + theAD.getIdentity());
        throw new WTReplicationException(e);
      }
    }

    // After all secondary content is sent, the count is logged and the log is closed.
    embLog.writeLog("The count of ApplicationData objects with RoleType.SECONDARY is: "+index);
    embLog.closeLog();
  }

  /**
   * Writes a fixed header block to the EMB log: sender and receiver URLs, the current time, the
   * sender string as Domain.TeamTemplate name, and the unit's name, number and identity. A null
   * receiver prints "(Not specified)".
   */
  private void embWriteHeader( EMBSenderLog embLog, WTUnit wtunit, Site receiver, String sender)
  {
    embLog.writeLog("---****----****----****----****----****----****----****----****----");
    embLog.writeLog("Sender's site (From): "+StandardInterSvrComService.MASTER_URL);
    embLog.writeLog(
        "Receiver's site (To): "+((receiver == null) ?
                                  "(Not specified)" : receiver.getUrl()));
    Date cur = new Date( System.currentTimeMillis() );
    embLog.writeLog("Date/Time: "+cur.toString());
    embLog.writeLog("Domain.TeamTemplate Name: "+sender);
    embLog.writeLog("WTUnit information: ");
    embLog.writeLog("       WTUnit Name: "+wtunit.getName());
    embLog.writeLog("       WTUnit Number: "+wtunit.getNumber());
    embLog.writeLog("       WTUnit Identity: "+wtunit.getIdentity());
    embLog.writeLog("-------------------------------------------------------------------");
  }

  //THIS BLOCK OF PRIVATE IMPLEMENTATION METHODS DEAL WITH FINDING AND SAVING REMOTE TEAM TEMPLATES

  private void scheduleRemoteTeamTemplateFinding()
  {
    // If a refresh item already exists it is only rescheduled; otherwise one item, added with
    // addItemUnique, is scheduled for each qualifying site.
    try
    {
      // Look for an existing schedule item that meets our requirements and if so, 
      // then update it with new start-date.
      boolean existingFound = lookForExistingScheduleItem();
      Site site = null;
      Enumeration siteEnum = InterSvrComHelper.service.getAllSites();
      while( siteEnum != null && siteEnum.hasMoreElements() )
      {
        site = (Site) siteEnum.nextElement();
        if( !existingFound ) // No existing found that meets our requirements
        {
          // Because && binds tighter than ||, this means (local master site and SHOW_LOCAL_SITE)
          // or production peer.
          if( site.getUrl().equals(StandardInterSvrComService.MASTER_URL)
              && SHOW_LOCAL_SITE || site.isProdReplPeer() )
          {
            addThisScheduledItem(site, true);
          }
        }
      }
    }
    catch (QueryException e)
    {
      System.err.println("Can not schedule to find remote site teamTemplates:");
      e.printStackTrace();
    }
    catch (WTException e)
    {
      System.err.println("Can not schedule to find remote site teamTemplates:");
      e.printStackTrace();
    }
  }

  /**
   * Clears queue entries first, then refreshes, cancels, refreshes again and deletes each
   * ScheduleItem on the refresh queue; the second refresh reads the item as cancelItem left it.
   */
  private void removeAllScheduledItems()
  {
    try
    {
      
      // STEP 1. Delete queue entries.
      deleteScheduleQueueEntries();

      // STEP 2. Find actual ScheduleItem objects.
      QuerySpec qs = new QuerySpec(ScheduleItem.class);
      qs.appendWhere(new SearchCondition(ScheduleItem.class, "queueName", SearchCondition.EQUAL,
                                         TEAMTEMPLATE_CACHE_QUEUE_NAME));
      Enumeration results = SchedulingHelper.service.getScheduleItems(qs);
      ScheduleItem item;
      while( results.hasMoreElements() )
      {
        item = (ScheduleItem) results.nextElement();
        
        // Refresh the item before cancelling and before deleting it.
        ScheduleItem item2 = (ScheduleItem)PersistenceHelper.manager.refresh(item);
        SchedulingHelper.service.cancelItem(item2);

        ScheduleItem item3 = (ScheduleItem)PersistenceHelper.manager.refresh(item2);
        PersistenceHelper.manager.delete( item3 );
        if (VERBOSE)
          System.out.println("Deleted one entry for ScheduleItem: " + item3.getItemName() + "-- <"+item3.getIdentity()+">.");
      }
    }
    catch( WTException e )
    {
      e.printStackTrace();
    }
  }


  private void deleteScheduleQueueEntries()
  {
    try
    {
      // A missing queue is skipped; errors are only printed.
      ScheduleQueue queue = (ScheduleQueue)
          QueueHelper.manager.getQueue(TEAMTEMPLATE_CACHE_QUEUE_NAME,
                                       ScheduleQueue.class);
      if( queue != null )
        QueueHelper.manager.deleteEntries(queue);
    }
    catch( WTException e )
    {
      e.printStackTrace();
    }
  }

  private static void deleteRmtTeamTemplates(Site site) throws WTException
  {
    RemoteSiteTeamTemplate rstt = null;
    // Deletes every cached RemoteSiteTeamTemplate reached from the site over
    // RemoteSiteTeamTemplateLink, within the transaction opened by saveRemoteTeamTemplates when
    // called from there.
    QueryResult qr = PersistenceHelper.manager.navigate(site, "teamTemplate",
                                                        RemoteSiteTeamTemplateLink.class);

    while( qr.hasMoreElements() )
    {
      rstt = (RemoteSiteTeamTemplate) qr.nextElement();

      PersistenceHelper.manager.delete(rstt);
      if (VERBOSE) System.out.println("delete one team template for site "+site.getName()+": "+rstt.getDomain()+"."+rstt.getName());
    }
  }

  private static void saveRmtTeamTemplates(Site site, Vector sentCache) throws WTException
  {
    // A null vector stores nothing; after the delete in saveRemoteTeamTemplates, the site is left
    // with no cached templates.
    if( sentCache == null )
      return;

    RemoteSiteTeamTemplate rstt = null;
    String rmtTeamTemplate = null;
    String domain = null, name = null;
    int i = -1;

    if (VERBOSE) System.out.println("save remote teamTemplates from site "+site.getName()+"; Num of team templates: " + sentCache.size());
    // i starts at -1 and is incremented before use, so elements 0 to size-1 are visited in order.
    while( (i+1) < sentCache.size() )
    {
      i++;
      rmtTeamTemplate = (String) sentCache.elementAt(i);
      // Splits at the first dot: "Eng.Design" gives domain "Eng" and name "Design", and "A.B.C"
      // gives domain "A" and name "B.C". An entry without a dot fails the whole save.
      int pos = rmtTeamTemplate.indexOf(".");
      if( pos == -1 )
        throw new WTException("The received domain and name: <"+rmtTeamTemplate+"> from site <"
                              +site.getUrl()+"> is corrupted.");
      domain = rmtTeamTemplate.substring(0,pos);
      name = rmtTeamTemplate.substring(pos+1);
      try
      {
        rstt = RemoteSiteTeamTemplate.newRemoteSiteTeamTemplate();
        rstt.setDomain(domain);
        rstt.setName( name );
      }
      catch (WTPropertyVetoException e)
      {
        throw new WTException(e);
      }
      
      // The template is saved before the link that refers to it is created and saved.
      PersistenceHelper.manager.save( rstt );
      
      RemoteSiteTeamTemplateLink link = RemoteSiteTeamTemplateLink.
          newRemoteSiteTeamTemplateLink(site, rstt);
      
      PersistenceHelper.manager.save( link );
      
      if (VERBOSE) System.out.println("Successfully saved the team template and link with domain: "+domain+"; name: "+name);

    }
  }

  private static void refreshTeamTemplateUponFolderProblem( Site site, Throwable cause)
  {
    // Templates are requested again only when the failure message contains the receiverResource
    // class name followed by "/0" or "/16"; a null message or any other key does nothing.
    String substr = cause.getMessage();
    int index;
    if( substr != null )
    {
      index = substr.indexOf( receiverResource.class.getName() + "/0");
      if( index == -1 )
        index = substr.indexOf( receiverResource.class.getName()+ "/16" );
      
      if( index == -1 )
        return;
      
      try
      {
        // Errors from the request are swallowed so the caller's own failure handling goes on; on
        // the first call after class load this also waits in findRemoteTeamTemplates.
        findRemoteTeamTemplates( site );
      }
      catch( WTException e )
      {
        if (VERBOSE) e.printStackTrace();
      }
    }
  }


  private void  refreshRmtTeamTemplateOnSiteChange( Site site, KeyedEvent kevent )
    throws WTException
  {
    // A modified site passes both tests: its old item and cache are removed, and a new item is
    // added if it still qualifies, so a site that stops being a peer loses its refresh. A deleted
    // site is only removed; a stored one is only added.
    if( (kevent.getEventType().equals("POST_MODIFY")
         || kevent.getEventType().equals("PRE_DELETE")))
    {
      removeThisScheduledItem( site );
      try
      {
        deleteRmtTeamTemplates( site );
      }
      catch (WTException e)
      {
        System.err.println("Can not delete RemoteSiteTeamTemplate associated with site <"
                           +site.getUrl()+">.");
        // Delete failures are logged and rethrown to the listener's caller.
        throw e;
      }
    }

    if( (kevent.getEventType().equals("POST_MODIFY") ||
         kevent.getEventType().equals("POST_STORE")) &&
        ((site.getUrl().equals(StandardInterSvrComService.MASTER_URL)
          && SHOW_LOCAL_SITE)
         || site.isProdReplPeer() ))
    {
      // Added with plain addItem, not addItemUnique as at startup.
      addThisScheduledItem( site, false );
    }
  }

  /**
   * This method checks to see if the particular Schedule Item for this Site exists, and
   * if so, then it cancels and deletes that item.
   */
  private void removeThisScheduledItem( Site site )
  {
    // Scans every item on the refresh queue and checks its first method argument, which
    // addThisScheduledItem sets to the site. The first item whose site identity matches is
    // cancelled, refreshed and deleted, and the scan stops.
    try
    {
      QuerySpec qs = new QuerySpec(ScheduleItem.class);
      qs.appendWhere(new SearchCondition(ScheduleItem.class, "queueName",
                                         SearchCondition.EQUAL, TEAMTEMPLATE_CACHE_QUEUE_NAME));
      QueryResult qr = PersistenceHelper.manager.find(qs);
      ScheduleItem item;
      while( qr.hasMoreElements() )
      {
        item = (ScheduleItem) qr.nextElement();
        // Refreshed so that the argument lookup and cancel work on the stored state of the item.
        item = (ScheduleItem) PersistenceHelper.manager.refresh(item);

        // For each instance found, compare the site from the MethodArgument with the
        // site that was passed in to us.  If they are the same, then cancel it and break out.
        Enumeration args = SchedulingHelper.service.getItemMethodArgs(item);
        PersistantArg attrArg = null;
        if( args.hasMoreElements() )
        {
          attrArg = (PersistantArg) args.nextElement();
          Site argSite = (Site)attrArg.getArgRef().getObject();
          // Sites are compared by getIdentity, not by object id.
          if( argSite.getIdentity().equals(site.getIdentity()) )
          {
            SchedulingHelper.service.cancelItem(item);
            ScheduleItem item3 = (ScheduleItem) PersistenceHelper.manager.refresh(item);
            PersistenceHelper.manager.delete(item3);
            if (VERBOSE) System.out.println("delete schedule item for site "+site.getName());
            break;
          }
        }
      }
    }
    catch( WTException e )
    {
      // Failures are silent unless VERBOSE is set.
      if (VERBOSE) e.printStackTrace();
    }
  }

  /**
   * Schedules the periodic request for the team templates of the given site.
   */
  private void addThisScheduledItem( Site site, boolean forceUnique )
  {
    try
    {
      ScheduleItem item = ScheduleItem.newScheduleItem();
      // The period is set before getPropertiesInitialTime, which steps by it; the 360-minute
      // default repeats every 21600 seconds.
      item.setPeriodicity( REFRESH_RMT_TEAMTEMPLATE_PERIOD*60l );
      
      Timestamp ts = getPropertiesInitialTime(item);
      item.setStartDate(ts);
      item.setItemDescription("Get remote site team templates");
      item.setItemName( TEAMTEMPLATE_SCHEDULE_ITEM_NAME );
      
      //Specify the class and method to request
      item.setMethod(StandardSenderService.class.getName(), "findRemoteTeamTemplates");
      // The queue that we want this to go into.
      item.setQueueName( TEAMTEMPLATE_CACHE_QUEUE_NAME );
      //Specify how many times we want this to run.  -1 always run
      item.setToBeRun(-1);
      
      
      // The single argument is a reference to the site at sequence 0, matching the one Site
      // parameter of findRemoteTeamTemplates.
      ScheduleMethodArg[] args = new ScheduleMethodArg[1];
      int seq = 0;
      PersistantArg pArg = (PersistantArg)null;
      pArg = PersistantArg.newPersistantArg();
      pArg.setClassName(Site.class.getName());
      pArg.setSequenceNumber(seq++);
      pArg.setArgRef( ObjectReference.newObjectReference( site ));
      args[pArg.getSequenceNumber()] = pArg;

      // Startup passes true and uses addItemUnique; site events pass false and use plain addItem.
      if( forceUnique )
      {
        StandardSchedulingService.addItemUnique(item, args, null );
      }
      else
      {
        SchedulingHelper.service.addItem(item, args);
      }
      if (VERBOSE) System.out.println("Add scheduleItem for site: "+site.getName());
    }
    catch (QueryException e)
    {
      System.err.println("Can not schedule to find remote site team templates: <"+site.getUrl()+">.");
      e.printStackTrace();
    }
    catch (WTException e) {
      System.err.println("Can not schedule to find remote site team templates: <"+site.getUrl()+">.");
      e.printStackTrace();
    }
    catch (WTPropertyVetoException e) {
      System.err.println("Can not schedule to find remote site team templates: <"+site.getUrl()+">.");
      e.printStackTrace();
    }
  }

  /**
   * Looks for an existing team template schedule item and, if one is found,
   * updates its periodicity and start date.
   */
  private boolean lookForExistingScheduleItem( )
  {
    // Takes the first item on the refresh queue named rmtFolderRequest, rewrites its period and
    // start date from the current properties, saves it with modifyItem and returns true. Other
    // items are left alone; false means none matched or the query failed.
    boolean foundOne = false;
    try
    {
      QuerySpec qs = new QuerySpec(ScheduleItem.class);
      qs.appendWhere(new SearchCondition(ScheduleItem.class, "queueName",
                                         SearchCondition.EQUAL, TEAMTEMPLATE_CACHE_QUEUE_NAME));

      Enumeration results = SchedulingHelper.service.getScheduleItems(qs);
      ScheduleItem item;
      while( results.hasMoreElements() )
      {
        item = (ScheduleItem) results.nextElement();
        if( item.getItemName().equals(TEAMTEMPLATE_SCHEDULE_ITEM_NAME) )
        {
          foundOne = true;
          item.setPeriodicity( REFRESH_RMT_TEAMTEMPLATE_PERIOD*60l );
      
          Timestamp ts = getPropertiesInitialTime(item);
          item.setStartDate(ts);
          item = SchedulingHelper.service.modifyItem(item);

          if (VERBOSE)
          {
            ScheduleQueue queue = (ScheduleQueue)
                QueueHelper.manager.getQueue(item.getQueueName(), ScheduleQueue.class);
            
            System.out.println("===========================================================");
            System.out.println("StandardSenderService - Found existing schedule item");
            System.out.println("schedItem: "+item);
            System.out.println("queue state: "+queue.getQueueState());
            System.out.println("===========================================================");
          }
          break;
        }
      }
    }
    catch( WTException e )
    {
      if (VERBOSE) e.printStackTrace();
    }
    return foundOne;
  }
    
  /**
   * Returns the first moment not before now that lies a whole number of periods from today's
   * configured start time. The item's periodicity, in seconds, must already be set, as both
   * callers ensure.
   */
  private Timestamp getPropertiesInitialTime( ScheduleItem item )
  {
    // currentTime is the fixed reference point; cur is the candidate that moves by whole periods.
    Timestamp currentTime = new Timestamp( System.currentTimeMillis() );
    Timestamp cur = new Timestamp( System.currentTimeMillis() );
    try
      {
        // Start time of day, hh:mm:ss
        Time time = Time.valueOf( SENDER_START_TIME );
        if (VERBOSE)
          {
            System.out.println("-------------------------------------------------------------");
            System.out.print("StandardSenderService - user time:  ");
            System.out.println(time.toString());
          }
        
        // The time of day is copied onto today's date with the deprecated Date setters, in the
        // server's local time zone.
        cur.setHours( time.getHours());
        cur.setMinutes( time.getMinutes());
        cur.setSeconds( time.getSeconds());
        
        // add in periodicity sums until it is later
        while( cur.before(currentTime) )
          {
            // Stepping forward with start 02:00, a 6 h period and now 09:30 goes 08:00, then
            // 14:00, which ends the loop; the backward loop then stops at once because 08:00 is
            // before now.
            long curMillis = cur.getTime() + item.getPeriodicity()*1000l;
            cur = new Timestamp( curMillis );
            if (VERBOSE) System.out.println(" adding "+item.getPeriodicity()/60l+" min          "+cur.toString());
          }
        
        // now subtract off periodicity sums while staying after the current time
        while( cur.after(currentTime) )
          {
            // Stepping back only while the earlier slot stays after now: start 23:00 with now
            // 09:30 goes to 17:00, then 11:00, and stops because 05:00 would be before now, so
            // 11:00 is returned.
            long curMillis = cur.getTime() - item.getPeriodicity()*1000l;
            Timestamp cur2 = new Timestamp( curMillis );
            if( cur2.before(currentTime) ) {
              break;
            }
            cur = cur2;
            if (VERBOSE) System.out.println(" subtracting "+item.getPeriodicity()/60l+" min          "+cur.toString());
          }
      }
    catch( Exception ee )
      {
        // A malformed or empty start time leaves cur at the current time, because valueOf throws
        // before any setter runs.
        if (VERBOSE) System.out.print("Initial time malformed or not set.");
        if (VERBOSE) System.out.print("Adopting current time as start time for process.");
      }

    if (VERBOSE)
      {
        System.out.println("-------------------------------------------------------------");
        System.out.print("StandardSenderService - initial time: ");
        System.out.println(cur.toString());
        System.out.println("-------------------------------------------------------------");
      }
    
    // The result becomes the item's start date, from which the scheduler repeats it every period.
    return cur;
  }
}
