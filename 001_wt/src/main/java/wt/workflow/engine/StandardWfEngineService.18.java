package wt.workflow.engine;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import org.apache.log4j.Logger;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.WTStringMap;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.log4j.LogR;
import wt.notify.CompositeNotificationSubscription;
import wt.notify.NotificationHelper;
import wt.notify.NotificationSubscription;
import wt.notify.NotifySubscriptionRecipient;
import wt.org.WTPrincipal;
import wt.pds.StatementSpec;
import wt.query.ClassAttribute;
import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.queue.MethodArgument;
import wt.queue.QueueHelper;
import wt.queue.ScheduleQueue;
import wt.queue.ScheduleQueueEntry;
import wt.queue.WtQueue;
import wt.queue.WtQueueEntry;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.workflow.work.WfAssignedActivity;

/**
 * This class manages the workflow process changes.
 */


public class StandardWfEngineService extends StandardManager implements WfEngineServiceSvr, WfEngineService, Serializable {


    private static final String CLASSNAME = StandardWfEngineService.class.getName();
    private ScheduleQueue workflowScheduleQueue;

    private static final String NOTIFY_ACTTVITY_PARTICIPANT;
    private static final Logger logger = LogR.getLogger("wt.workflow.engine");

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
