/*
 * Runs persistent scheduled jobs: a ScheduleItem names a target method, a queue, a run limit and a
 * period, and a ScheduleQueueEntry calls the static executeScheduledItem with the item's
 * identifier at its next time. Adding, starting or modifying an item stores it, queues an entry
 * and creates a READY ScheduleHistory. executionKernel marks that history EXECUTING, runs the item
 * and records the outcome, then either finishes the item or computes the next time and a new READY
 * history. Cancelling aborts open histories and drops the entry, after commit when a transaction
 * is active. Pre-delete listeners cascade deletes, and a background thread schedules recurring
 * history purging configured from server properties.
 */
package wt.scheduler;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.events.KeyedEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceManagerEvent;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.fv.master.ContReplHistory;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.org.UserNotFoundException;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pds.PartialResultException;
import wt.pds.StatementSpec;
import wt.pom.Transaction;
import wt.pom.TransactionListener;
import wt.pom.WTConnection;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.queue.MethodArgument;
import wt.queue.ScheduleQueue;
import wt.queue.ScheduleQueueEntry;
import wt.queue.StatusInfo;
import wt.queue.WtQueue;
import wt.services.ManagerService;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.services.StandardManagerServiceEvent;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

/**
 * Serves both as the manager instance that registers the listeners and as the static entry point
 * that queue entries call; the static fields hold configuration shared by every instance and
 * thread.
 */
public class StandardSchedulingService extends StandardManager
	implements SchedulingService, Serializable
{

    /**
     * Resource bundle for the localized errors thrown here; the keys used in this class are "3",
     * "4", "6", "7" and "8".
     */
    private static final String RESOURCE =
        "wt.scheduler.schedulerResource";
    /**
     * Returned as the conceptual class name and stored in every queue entry as the class whose
     * static method the queue invokes.
     */
    private static final String CLASSNAME =
        StandardSchedulingService.class.getName();

    private static boolean VERBOSE =
        false;
    private static boolean DEBUG_FULL_INFO =
        false;

    private static final Logger logger =
        LogR.getLogger("wt.scheduler");
    /**
     * Method name written into queue entries; it must match the static
     * executeScheduledItem(ObjectIdentifier) below, because the queue calls it by name with an
     * ObjectIdentifier argument.
     */
    private static final String REGULAR_EXECUTION_METHOD =
        "executeScheduledItem";
    /**
     * Passed together with LOCK_RETRY_TIMES to the lock calls that take retry arguments;
     * modifyItem and setNextTime lock without them.
     */
    private static final int LOCK_TIMEOUT = 1;
    /**
     * Set from wt.scheduler.lock_retry_times in the static initializer, defaulting to 600.
     */
    private static int LOCK_RETRY_TIMES;
    private static final int DELAY_QUEUE_ENTRY_EXEC = 5;
    private static final boolean HISTORY_PURGING_USING_THREAD = true;
    /**
     * The purge settings are loaded once in the static initializer: whether to start purging at
     * all, whether histories of running items may be purged, the age cut-off in days, and the
     * interval in days (or in seconds when PURGE_INTERVAL_IN_SECONDS is set), which is forced to
     * at least 1.
     */
    private static boolean PURGE_OLD_HISTORY_ITEMS;
    private static boolean PURGE_EXECUTING_HISTORIES;
    private static int PURGE_OLD_HISTORY_OLDER_THAN;
    private static int PURGE_OLD_HISTORY_INTERVAL;
    private static boolean PURGE_INTERVAL_IN_SECONDS;

    /**
     * Item created by the latest activateScheduleHistoryPurging call, or null if that call failed;
     * purgeOldHistories compares item names against it so that the purge item's own histories are
     * spared.
     */
    private static ScheduleItem g_scheduledHistoryPurging = null;

    /**
     * Row limit for each purge query; every batch is deleted and the query is repeated until it
     * returns nothing.
     */
    private static final int HISTORY_PURGING_QUERY_SIZE = 600;
    /**
     * The purge item is found again by this name inside PURGE_SCHEDULE_HISTORY_QUEUE_NAME, which
     * lets cancelHistoryPurging remove the previous item on each initialize.
     */
    private static final String PURGE_HISTORY_SCHEDULE_ITEM_NAME =
        "purgeOldHistories";
    private static final String PURGE_SCHEDULE_HISTORY_QUEUE_NAME =
        "commonScheduleQueue";
    private static final long SLEEP_PURGING_THREAD = 2;
    /**
     * When false, initialize neither cancels nor spawns history purging.
     */
    private static boolean executeQueues;
    /**
     * Handles single-object keyed events and acts only on PRE_DELETE, either cascading from a
     * ScheduleItem to its own rows or removing the items whose arguments refer to some other
     * object being deleted.
     */
    class SchedulerEventListener extends ServiceEventListenerAdapter {
    	
        public SchedulerEventListener(String s) {
            super(s);
        }

        public void notifyVetoableEvent(Object eventObject)
            throws WTException
        {
            // An event that is not keyed has no type or target to inspect, so it is ignored.
            if(!(eventObject instanceof wt.events.KeyedEvent))
                return;
            wt.events.KeyedEvent keyedevent = (wt.events.KeyedEvent)eventObject;
            StandardSchedulingService.logger.debug((new StringBuilder()).append("StandardSchedulerService: event listened = ").append(keyedevent).toString());
            Object eventTarget = keyedevent.getEventTarget();
            // Deleting an item first removes its histories and method arguments so that no row is
            // left pointing at the deleted item.
            if(eventTarget instanceof ScheduleItem && keyedevent.getEventType().equals("PRE_DELETE"))
            {
                for(Enumeration enumeration = StandardSchedulingService.this.getItemHistories((ScheduleItem)eventTarget); enumeration.hasMoreElements() && enumeration != null;)
                {
                    ScheduleHistory schedulehistory = (ScheduleHistory)enumeration.nextElement();
                    wt.fc.PersistenceHelper.manager.delete(schedulehistory);
                }

                for(Enumeration methodArgEnumeration = StandardSchedulingService.this.getItemMethodArgs((ScheduleItem)eventTarget); methodArgEnumeration.hasMoreElements() && methodArgEnumeration != null;)
                {
                    ScheduleMethodArg schedulemethodarg = (ScheduleMethodArg)methodArgEnumeration.nextElement();
                    if(schedulemethodarg != null)
                        wt.fc.PersistenceHelper.manager.delete(schedulemethodarg);
                }

            }
            // For any other persistable, PersistantArg rows whose argRef key equals its identifier
            // reveal the schedule items that would be left with a dangling argument; those items
            // are removed.
            if(!(eventTarget instanceof ScheduleItem) && !(eventTarget instanceof ScheduleHistory) && !(eventTarget instanceof ScheduleMethodArg) && keyedevent.getEventType().equals("PRE_DELETE"))
            {
                if(StandardSchedulingService.logger.isTraceEnabled())
                {
                    StandardSchedulingService.logger.trace("-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-");
                    StandardSchedulingService.logger.trace((new StringBuilder()).append(" Scheduler --> Arg event: ").append(eventObject.hashCode()).toString());
                    StandardSchedulingService.logger.trace("-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-");
                }
                wt.query.QuerySpec queryspec = new QuerySpec(PersistantArg.class);
                queryspec.appendWhere(new SearchCondition(PersistantArg.class, "argRef.key", "=", wt.fc.PersistenceHelper.getObjectIdentifier((Persistable)eventTarget)));
                QueryResult queryresult = wt.fc.PersistenceHelper.manager.find(queryspec);
                // The items are only collected while the query result is walked and are deleted
                // after it is exhausted, so the rows being read are not removed mid-iteration.
                Vector vector = new Vector(79);
                do
                {
                    if(!queryresult.hasMoreElements())
                        break;
                    PersistantArg persistantarg = (PersistantArg)queryresult.nextElement();
                    ScheduleItem scheduleitem = persistantarg.getScheduleItem();
                    vector.addElement(scheduleitem);
                    // The item's queue entry is dropped so that the queue does not call
                    // executeScheduledItem for an item that is about to be deleted.
                    try
                    {
                        ObjectReference objectreference = scheduleitem.getQeReference();
                        if(objectreference != null)
                        {
                            ScheduleQueueEntry schedulequeueentry = (ScheduleQueueEntry)objectreference.getObject();
                            if(schedulequeueentry != null)
                                wt.queue.QueueHelper.manager.deleteEntry(schedulequeueentry.getQueue(), schedulequeueentry);
                        }
                    }
                    catch(Exception exception)
                    {
                        // a queue entry that no longer exists is ignored
                        if(!(exception instanceof ObjectNoLongerExistsException) && !(exception instanceof WTRuntimeException))
                            throw new WTException(exception);
                    }
                    // Only a READY latest history, the one waiting for the next run, is deleted
                    // here; histories in other states are not touched by this loop.
                    ScheduleHistory latestHistory = scheduleitem.getLatestSchedHistory();
                    if(latestHistory != null)
                    {
                        SchedStatusInfo schedstatusinfo = latestHistory.getInstanceStatus();
                        if(schedstatusinfo.getCode().equals("READY"))
                            wt.fc.PersistenceHelper.manager.delete(latestHistory);
                    }
                } while(true);
                for(int i = 0; i < vector.size(); i++)
                {
                    ScheduleItem itemToDelete = (ScheduleItem)vector.elementAt(i);
                    wt.fc.PersistenceHelper.manager.delete(itemToDelete);
                }

            }
        }
    }

    /**
     * Bulk counterpart registered for PRE_DELETE multi-object events; it splits the deleted
     * collection by class and handles each class subset on its own.
     */
    class SchedulerMultiObjectEventListener extends ServiceEventListenerAdapter {
    	
        public SchedulerMultiObjectEventListener(String s) {
            super(s);
        }

        public void notifyVetoableMultiObjectEvent(Object eventObject)
            throws WTException
        {
            if(!(eventObject instanceof wt.events.KeyedEvent))
                return;
            KeyedEvent keyedevent = (wt.events.KeyedEvent)eventObject;
            StandardSchedulingService.logger.debug((new StringBuilder()).append("StandardSchedulerService: notifyVetoableMultiObjectEvent: event listened = ").append(keyedevent).toString());
            // For pre-delete the event target is a WTCollection of the objects being deleted.
            if(keyedevent.getEventType().equals("PRE_DELETE"))
            {
                WTCollection wtcollection = (WTCollection)keyedevent.getEventTarget();
                Iterator classes = wtcollection.classIterator();
                while(classes.hasNext())
                {
                    Class targetClass = (Class)classes.next();
                    if(StandardSchedulingService.logger.isTraceEnabled())
                    {
                        StandardSchedulingService.logger.trace("-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-");
                        StandardSchedulingService.logger.trace((new StringBuilder()).append(" Scheduler --> Multi-Object event: Processing objects of class ").append(targetClass.toString()).toString());
                        StandardSchedulingService.logger.trace("-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-");
                    }
                    // The first element's type classifies the whole subset; a reference is
                    // resolved only so that this type can be tested.
                    WTCollection classCollection = wtcollection.subCollection(targetClass, false);
                    Object firstObject = classCollection.iterator().next();
                    if(firstObject instanceof ObjectReference)
                        firstObject = ((ObjectReference)firstObject).getObject();
                    StandardSchedulingService.logger.debug((new StringBuilder()).append("StandardSchedulerService: notifyVetoableMultiObjectEvent: collection contains objects of ").append(firstObject.getClass().getName()).toString());
                    // For deleted items, all of their histories and all of their method arguments
                    // are each fetched with a single IN query and deleted as one set; empty sets
                    // are skipped so that no empty delete is issued.
                    if(firstObject instanceof ScheduleItem)
                    {
                        WTCollection histories = StandardSchedulingService.this.getItemsHistories(classCollection);
                        WTSet wtset = new WTHashSet(histories);
                        if(StandardSchedulingService.logger.isTraceEnabled())
                        {
                            StandardSchedulingService.logger.trace("-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-");
                            StandardSchedulingService.logger.trace((new StringBuilder()).append(" Scheduler --> Multi-Object Arg event: found ").append(wtset.size()).append(" ScheduleHistories").toString());
                            StandardSchedulingService.logger.trace("-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-");
                        }
                        if(!wtset.isEmpty())
                            wt.fc.PersistenceHelper.manager.delete(wtset);
                        WTCollection methodArgs = StandardSchedulingService.this.getItemsMethodArgs(classCollection);
                        wtset = new WTHashSet(methodArgs);
                        if(StandardSchedulingService.logger.isTraceEnabled())
                        {
                            StandardSchedulingService.logger.trace("-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-");
                            StandardSchedulingService.logger.trace((new StringBuilder()).append(" Scheduler --> Multi-Object Arg event: found ").append(wtset.size()).append(" PersistantArgs").toString());
                            StandardSchedulingService.logger.trace("-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-");
                        }
                        if(!wtset.isEmpty())
                            wt.fc.PersistenceHelper.manager.delete(wtset);
                    }
                    // For deleted content replication histories, the replication records that
                    // point at them and the schedule links whose role B is such a record are
                    // deleted as well.
                    if(firstObject instanceof ContReplHistory) {
                        try{
                            wt.query.QuerySpec queryspec = new QuerySpec();
                            // The link and record classes are loaded by name and the history
                            // attribute name is read from a public static field, so a missing
                            // class or field is only logged and this cascade is skipped.
                            Class linkClass = Class.forName("wt.dataops.scheduler.ScheduleRecordLink");
                            Class recordClass = Class.forName("wt.dataops.replication.ContentReplRecord");
                            // The link and the record are selected (true) and the history is only
                            // joined (false), so each result row is a two-element array holding
                            // the link and then the record.
                            int linkIndex = queryspec.appendClassList(linkClass, true);
                            int recordIndex = queryspec.appendClassList(recordClass, true);
                            int historyIndex = queryspec.appendClassList(ContReplHistory.class, false);
                            String historyRefAttribute = (String)recordClass.getField("CONT_REPL_HISTORY_REFERENCE").get(null);
                            queryspec.appendWhere(new SearchCondition(linkClass, "roleBObjectRef.key.id", recordClass, "thePersistInfo.theObjectIdentifier.id"), new int[] {
                                linkIndex, recordIndex
                            });
                            queryspec.appendAnd();
                            queryspec.setAdvancedQueryEnabled(true);
                            queryspec.appendWhere(new SearchCondition(new ClassAttribute(ContReplHistory.class, "thePersistInfo.theObjectIdentifier.id"), "IN", new ArrayExpression(classCollection.toIdArray())), new int[] {
                                historyIndex, -1
                            });
                            queryspec.appendAnd();
                            queryspec.appendWhere(new SearchCondition(recordClass, (new StringBuilder()).append(historyRefAttribute).append(".").append("key").append(".").append("id").toString(), ContReplHistory.class, "thePersistInfo.theObjectIdentifier.id"), new int[] {
                                recordIndex, historyIndex
                            });
                            
                            // The query is repeated until it finds nothing; each pass deletes
                            // every row it returned, and a PartialResultException still supplies
                            // the rows that were read, so the next pass sees only what remains.
                            do{
                            	QueryResult queryresult = null;
	                            try{
	                                queryresult = wt.fc.PersistenceHelper.manager.find((StatementSpec)queryspec);
	                            }
	                            catch(PartialResultException partialresultexception){
	                                queryresult = partialresultexception.getQueryResult();
	                            }
	                            if(!queryresult.hasMoreElements())
	                                break;
	                            for(; queryresult.hasMoreElements(); ){
	                            	Object row[] = (Object[])queryresult.nextElement();
	                                if(row != null && row.length == 2)
	                                {	
	                                	 wt.fc.PersistenceHelper.manager.delete((Persistable)row[0]);
	 	                                wt.fc.PersistenceHelper.manager.delete((Persistable)row[1]);
	 	                                if(StandardSchedulingService.logger.isTraceEnabled()){
	 	                                    StandardSchedulingService.logger.trace((new StringBuilder()).append("Removed : ").append(row[0]).append(" and ").append(row[1]).toString());
	 	                                }
                                    }
                                }
                            }
                            while(true);                                 
                            
                        }catch(wt.util.WTException wtexception){
                            // A persistence failure is logged and rethrown, so the delete event
                            // fails with it; the reflection failures below are only logged.
                            StandardSchedulingService.logger.debug("Unable to purge Histories.", wtexception);
                            throw wtexception;
                        }
                        catch(ClassNotFoundException classnotfoundexception){
                            StandardSchedulingService.logger.debug("Unable to purge Histories.", classnotfoundexception);
                        }
                        catch(NoSuchFieldException nosuchfieldexception){
                            StandardSchedulingService.logger.debug("Unable to purge Histories.", nosuchfieldexception);
                        }
                        catch(IllegalAccessException illegalaccessexception){
                            StandardSchedulingService.logger.debug("Unable to purge Histories.", illegalaccessexception);
                        }
                    }
                    // Any other class is treated as possible argument targets: the ScheduleItems
                    // joined through PersistantArg.argRef to these ids are the items to remove.
                    if(!(firstObject instanceof ScheduleItem) && !(firstObject instanceof ScheduleHistory) && !(firstObject instanceof ScheduleMethodArg))
                    {
                        long targetIds[] = classCollection.toIdArray();
                        wt.query.QuerySpec itemQuery = new QuerySpec();
                        int argIndex = itemQuery.addClassList(PersistantArg.class, false);
                        int itemIndex = itemQuery.addClassList(ScheduleItem.class, true);
                        itemQuery.setAdvancedQueryEnabled(true);
                        itemQuery.appendWhere(new SearchCondition(new ClassAttribute(PersistantArg.class, "argRef.key.id"), "IN", new ArrayExpression(targetIds)), argIndex, -1);
                        itemQuery.appendAnd();
                        itemQuery.appendWhere(new SearchCondition(ScheduleItem.class, "thePersistInfo.theObjectIdentifier.id", PersistantArg.class, "theScheduleItemReference.key.id"), itemIndex, argIndex);
                        WTSet affectedItems = new WTHashSet();
                        // Collecting the items into a WTHashSet keeps an item only once, even when
                        // several of its arguments point into the deleted objects.
                        affectedItems.addAll(wt.fc.PersistenceServerHelper.manager.query(itemQuery));
                        if(StandardSchedulingService.logger.isTraceEnabled())
                        {
                            StandardSchedulingService.logger.trace("-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-");
                            StandardSchedulingService.logger.trace((new StringBuilder()).append(" Scheduler --> Multi-Object Arg event: found ").append(affectedItems.size()).append(" ScheduleItems").toString());
                            StandardSchedulingService.logger.trace("-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-");
                        }
                        if(!affectedItems.isEmpty())
                        {
                            // Queue entries are found by joining on the items' qeReference ids;
                            // only the entry column is selected, so element 0 of each row is the
                            // entry.
                            long itemIds[] = affectedItems.toIdArray();
                            wt.query.QuerySpec queueEntryQuery = new QuerySpec();
                            int queueEntryIndex = queueEntryQuery.addClassList(ScheduleQueueEntry.class, true);
                            int scheduleItemIndex = queueEntryQuery.addClassList(ScheduleItem.class, false);
                            queueEntryQuery.setAdvancedQueryEnabled(true);
                            queueEntryQuery.appendWhere(new SearchCondition(new ClassAttribute(ScheduleItem.class, "thePersistInfo.theObjectIdentifier.id"), "IN", new ArrayExpression(itemIds)), scheduleItemIndex, -1);
                            queueEntryQuery.appendAnd();
                            queueEntryQuery.appendWhere(new SearchCondition(ScheduleQueueEntry.class, "thePersistInfo.theObjectIdentifier.id", ScheduleItem.class, "qeReference.key.id"), queueEntryIndex, scheduleItemIndex);
                            QueryResult queueEntryResult = wt.fc.PersistenceServerHelper.manager.query(queueEntryQuery);
                            java.util.List list = new ArrayList();
                            while(queueEntryResult.hasMoreElements()) 
                                list.add((ScheduleQueueEntry)((Persistable[])queueEntryResult.nextElement())[0]);
                            if(StandardSchedulingService.logger.isTraceEnabled())
                            {
                                StandardSchedulingService.logger.trace("-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-");
                                StandardSchedulingService.logger.trace((new StringBuilder()).append(" Scheduler --> Multi-Object Arg event: found ").append(list.size()).append(" ScheduleQueueEntry objects").toString());
                                StandardSchedulingService.logger.trace("-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-");
                            }
                            int unusedCount = 0;
                            boolean transactionActive;
                            try{
                                transactionActive = ((WTConnection)MethodContext.getContext().getConnection()).getTransactionMonitor().isTransactionActive();
                            }catch(Exception exception){
                                throw new WTException(exception);
                            }
                            // Inside an active transaction the entries are deleted only after
                            // commit by SchedulingServiceTransactionListener, so a rollback of the
                            // surrounding delete leaves the queue untouched; without a transaction
                            // they are deleted at once.
                            if(transactionActive)
                            {
                                TransactionListener transactionlistener = new SchedulingServiceTransactionListener(list);
                                Transaction.addTransactionListener(transactionlistener);
                            } else
                            {
                                wt.queue.QueueHelper.manager.deleteEntries(list);
                            }
                            // The items themselves are deleted last, after their queue entries
                            // have been handled.
                            wt.fc.PersistenceHelper.manager.delete(affectedItems);
                        }
                    }
                }

            }
        }
    }


    public StandardSchedulingService()
    {
    }

    public String getConceptualClassname()
    {
        return CLASSNAME;
    }

    /**
     * Registers the multi-object listener for persistence PRE_DELETE events and the single-object
     * listener under the ALL_SERVICES_STARTED key, both named by the conceptual class name.
     */
    protected void performStartupProcess()
    {
        logger.debug((new StringBuilder()).append("performStartupProcess: Performing startup").toString());
        SchedulerEventListener schedulereventlistener = new SchedulerEventListener(getConceptualClassname());
        SchedulerMultiObjectEventListener schedulermultiobjecteventlistener = new SchedulerMultiObjectEventListener(getConceptualClassname());
        getManagerService().addEventListener(schedulermultiobjecteventlistener, PersistenceManagerEvent.generateEventKey("PRE_DELETE"));
        getManagerService().addEventListener(schedulereventlistener, StandardManagerServiceEvent.generateEventKey("ALL_SERVICES_STARTED"));
    }
    
    /**
     * Removes any existing purge item and then spawns a thread that creates a new one for the
     * given queue, so each initialization replaces the earlier item instead of adding beside it;
     * with wt.queue.executeQueues false nothing happens.
     */
    public static void initialize(WtQueue wtqueue) throws WTException {
        if(logger.isDebugEnabled())
            logger.debug((new StringBuilder()).append("initialize: Initializing for queue ").append(wtqueue).toString());
        if(executeQueues){
            cancelHistoryPurging();
            logger.debug("Spawn Schedule History Purging...");
            spawnScheduleHistoryPurging(PURGE_OLD_HISTORY_ITEMS, wtqueue);
        }
    }

    public void registerEvents(ManagerService managerservice)
    {
    }

    /**
     * Called by the schedule queue with the identifier stored in addEntryToQueue; it always asks
     * executionKernel to advance the next time of repeating items.
     */
    public static StatusInfo executeScheduledItem(ObjectIdentifier objectidentifier)
    {
        return executionKernel(objectidentifier, true);
    }

    public static StandardSchedulingService newStandardSchedulingService()
        throws WTException
    {
        StandardSchedulingService standardschedulingservice = new StandardSchedulingService();
        standardschedulingservice.initialize();
        return standardschedulingservice;
    }

    /**
     * A null query returns every ScheduleItem; otherwise the caller's query is run unchanged.
     */
    public Enumeration getScheduleItems(QuerySpec queryspec)
        throws WTException
    {
        QuerySpec itemQuery = null;
        if(queryspec == null)
            itemQuery = new QuerySpec(ScheduleItem.class);
        else
            itemQuery = queryspec;
        return wt.fc.PersistenceHelper.manager.find(itemQuery);
    }

    public ScheduleItem addItem(ScheduleItem scheduleitem, ScheduleMethodArg aschedulemethodarg[])
        throws WTException
    {
        return addItem(scheduleitem, aschedulemethodarg, null);
    }

    /**
     * Stores a new item with its arguments and, unless toBeRun is 0, queues its first run and
     * creates its READY history, all in one transaction. A past start date is moved to now and a
     * missing next time takes the start date; for example a start date an hour ago with no next
     * time yields next time = now. A null wtqueue means the queue named by the item is looked up,
     * or created if absent.
     */
    public ScheduleItem addItem(ScheduleItem scheduleitem, ScheduleMethodArg aschedulemethodarg[], WtQueue wtqueue)
        throws WTException
    {
        Transaction transaction = new Transaction();
        try
        {
            transaction.start();
            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
            if(scheduleitem.getStartDate().before(timestamp))
                scheduleitem.setStartDate(timestamp);
            if(scheduleitem.getNextTime() == null)
                scheduleitem.setNextTime(scheduleitem.getStartDate());
            // The item is stored before the arguments so that each argument can reference the
            // stored copy.
            ScheduleItem storedItem = (ScheduleItem)wt.fc.PersistenceHelper.manager.store(scheduleitem);
            if(aschedulemethodarg != null)
            {
                for(int i = 0; i < aschedulemethodarg.length; i++)
                {
                    aschedulemethodarg[i].setScheduleItem(storedItem);
                    wt.fc.PersistenceServerHelper.manager.insert(aschedulemethodarg[i]);
                }

            }
            // An item without a principal takes the session principal of whoever adds it.
            if(storedItem.getPrincipalRef() == null)
                storedItem.setPrincipalRef(WTPrincipalReference.newWTPrincipalReference(wt.session.SessionHelper.manager.getPrincipal()));
            // toBeRun 0 means store only; any other value gets a queue entry and a READY history,
            // which must exist before the first run because executionKernel executes an item only
            // when its latest history is READY.
            if(storedItem.getToBeRun() != 0L)
            {
                storedItem.setQeReference(ObjectReference.newObjectReference(addEntryToQueue(storedItem, REGULAR_EXECUTION_METHOD, wtqueue)));
                createScheduleHistory(storedItem);
            }
            // This update saves the principal and queue reference that were set after the initial
            // store.
            wt.fc.PersistenceServerHelper.manager.update(storedItem);
            logger.debug((new StringBuilder()).append("Added schedule item : ").append(storedItem).toString());
            transaction.commit();
            // Nulling the transaction marks the commit as done, so the finally block rolls back
            // only when an exception skipped the commit; the other methods use the same pattern.
            transaction = null;
 
            return storedItem;
        }
        catch(Exception exception)
        {
            // Any failure, checked or not, is logged and rethrown as a WTException with resource
            // key 6.
            logger.error("Could not add item to db", exception);
            throw new WTException(exception, RESOURCE, "6", null);
        }
        finally
        {
            if(transaction != null)
                transaction.rollback();
        }
    }

    public void cancelItem(ScheduleItem scheduleitem)
        throws WTException
    {
        cancelItem(scheduleitem, false);
    }

    /**
     * Marks the item cancelled and aborts its open histories under a lock in one transaction, then
     * removes its queue entry unless a run is in progress. With startupInitialization the entry is
     * deleted at once in its own transaction; otherwise the deletion waits for the caller's commit
     * when a transaction is active.
     */
    private void cancelItem(ScheduleItem scheduleitem, boolean startupInitialization)
        throws WTException
    {
        ScheduleItem restoredItem = null;
        boolean removeFromQueue = true;
        Transaction transaction = new Transaction();
        try
        {
            transaction.start();
            // A null item returns before any lock, and the finally block then rolls back the
            // transaction that was just started.
            if(scheduleitem == null)
                return;
            // executionKernel locks the same item, so the status read below and the writes that
            // follow cannot interleave with its locked steps.
            wt.fc.PersistenceServerHelper.manager.lock(scheduleitem, LOCK_RETRY_TIMES, LOCK_TIMEOUT);
            restoredItem = (ScheduleItem)wt.fc.PersistenceServerHelper.manager.restore(scheduleitem);
            ScheduleHistory schedulehistory = restoredItem.getLatestSchedHistory();
            if(schedulehistory != null)
            {
                SchedStatusInfo schedstatusinfo = schedulehistory.getInstanceStatus();
                // A run that is EXECUTING or ERROR CONTINUED keeps its queue entry;
                // executionKernel sees the cancelled flag when it records the outcome and then
                // creates no new history.
                if(schedstatusinfo != null && (schedstatusinfo.getCode().equals("EXECUTING") || schedstatusinfo.getCode().equals("ERROR CONTINUED")))
                    removeFromQueue = false;
            }
            // Open histories, including the waiting READY one, become ABORTED in the same
            // transaction that sets the cancelled flag.
            abortExecutingItems(restoredItem);
            restoredItem.setCancelled(true);
            wt.fc.PersistenceHelper.manager.modify(restoredItem);
            if(logger.isDebugEnabled())
            {
                logger.debug("-----------------------------------");
                logger.debug((new StringBuilder()).append("Canceled schedule item : ").append(restoredItem).toString());
                logger.debug((new StringBuilder()).append("item Id: ").append(restoredItem.getIdentity()).toString());
                logger.debug("-----------------------------------");
            }
            transaction.commit();
            transaction = null;
        }
        catch(ObjectNoLongerExistsException objectnolongerexistsexception)
        {
            logger.debug("StandardSchedulingService:cancelItem::Caught ObjectNoLongerExistsException while cancelling ScheduleItem");
            throw objectnolongerexistsexception;
        }
        catch(Exception exception)
        {
            throw new WTException(exception, RESOURCE, "8", null);
        }
        finally
        {
            if(transaction != null)
                transaction.rollback();
        }
        // If cancellation failed, an exception has already left the method, so restoredItem is
        // non-null here.
        if(removeFromQueue)
            removeMethodFromScheduleQueue(restoredItem, startupInitialization);
    }

    /**
     * Copies the schedule fields from the given item onto a locked, refreshed copy, replaces its
     * READY history and queue entry, and clears the cancelled flag. An item whose latest run is
     * EXECUTING is refused; that refusal, like any other failure, leaves as a WTException with key
     * 7.
     */
    public ScheduleItem modifyItem(ScheduleItem scheduleitem)
        throws WTException
    {
        ScheduleQueueEntry schedulequeueentry;
        ScheduleItem modifiedItem;
        Transaction transaction;
        transaction = new Transaction();
        modifiedItem = null;
        try{
            transaction.start();
            // The clone keeps the caller's requested values whatever refresh does to the instance
            // passed in.
            ScheduleItem requestedItem = (ScheduleItem)scheduleitem.clone();
            wt.fc.PersistenceServerHelper.manager.lock(scheduleitem);
            ScheduleItem refreshedItem = (ScheduleItem)wt.fc.PersistenceHelper.manager.refresh(scheduleitem);
            ScheduleHistory schedulehistory = refreshedItem.getLatestSchedHistory();
            if(schedulehistory != null && schedulehistory.getInstanceStatus().getCode().equals("EXECUTING"))
                throw new SchedulerException(null, RESOURCE, "3", null);
            // The waiting READY history is deleted because a new one is created below when the
            // item is requeued.
            if(schedulehistory != null && schedulehistory.getInstanceStatus().getCode().equals("READY"))
                wt.fc.PersistenceHelper.manager.delete(schedulehistory);
            ObjectReference objectreference = refreshedItem.getQeReference();
            schedulequeueentry = null;
            // A queue entry that can no longer be loaded is treated as absent.
            if(objectreference != null)
                try
                {
                    schedulequeueentry = (ScheduleQueueEntry)objectreference.getObject();
                }
                catch(WTRuntimeException wtruntimeexception)
                {
                    schedulequeueentry = null;
                }
            refreshedItem.setQueueName(requestedItem.getQueueName());
            refreshedItem.setTargetClass(requestedItem.getTargetClass());
            refreshedItem.setTargetMethod(requestedItem.getTargetMethod());
            refreshedItem.setToBeRun(requestedItem.getToBeRun());
            refreshedItem.setPeriodicity(requestedItem.getPeriodicity());
            refreshedItem.setItemName(requestedItem.getItemName());
            refreshedItem.setItemDescription(requestedItem.getItemDescription());
            // The next time comes from the request, falling back to the request's start date when
            // the request has none.
            refreshedItem.setNextTime(requestedItem.getNextTime());
            if(refreshedItem.getNextTime() == null)
                refreshedItem.setNextTime(requestedItem.getStartDate());
            // Requeue while runs remain: a negative toBeRun means unlimited, otherwise it must
            // exceed runCount; for example toBeRun 5 with runCount 3 is requeued, while toBeRun 3
            // with runCount 3 is not.
            if(refreshedItem.getToBeRun() < 0L || refreshedItem.getToBeRun() > refreshedItem.getRunCount())
            {
                refreshedItem.setQeReference(ObjectReference.newObjectReference(addEntryToQueue(refreshedItem, REGULAR_EXECUTION_METHOD)));
                createScheduleHistory(refreshedItem);
            }
            refreshedItem.setCancelled(false);
            wt.fc.PersistenceHelper.manager.modify(refreshedItem);
            logger.debug((new StringBuilder()).append("Modified schedule item : ").append(refreshedItem).toString());
            transaction.commit();
            transaction = null;
            modifiedItem = refreshedItem;
        }
        catch(Exception exception){
            logger.error("Could not modify schedule item", exception);
            throw new WTException(exception, RESOURCE, "7", null);
        }
        finally
        {
            if(transaction != null)
                transaction.rollback();
        }
        // the old queue entry is removed once the surrounding transaction, if any, commits
        try{
            // The old entry is removed only after the new one is stored; failures here are
            // swallowed so that the modified item is still returned.
            if (schedulequeueentry != null) {
                boolean bUseTransactionListener = true;
                try {
                    bUseTransactionListener = ((WTConnection)
                            MethodContext.getContext().getConnection()).getTransactionMonitor().isTransactionActive();
                } catch (Exception ex) {
                    throw new WTException(ex);
                }
                if (bUseTransactionListener) {
                    TransactionListener transactionlistener = new SchedulingServiceTransactionListener(schedulequeueentry);
                    Transaction.addTransactionListener(transactionlistener);
                }else {
                    wt.queue.QueueHelper.manager.deleteEntry(schedulequeueentry.getQueue(), schedulequeueentry);
                }
            }
        }
        catch(ObjectNoLongerExistsException objectnolongerexistsexception){ }
        catch(Exception exception){ }
        return modifiedItem;
    }

    /**
     * Restarts an existing item: the next time is reset to the start date, itself clamped to now,
     * a queue entry and a READY history are created unless toBeRun is 0, and the cancelled flag is
     * cleared. Unlike addItem, errors pass through unwrapped.
     */
    public void startExecution(ScheduleItem scheduleitem)
        throws WTException
    {
        Transaction transaction = new Transaction();
        try
        {
            transaction.start();
            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
            if(scheduleitem.getStartDate().before(timestamp))
                scheduleitem.setStartDate(timestamp);
            scheduleitem.setNextTime(scheduleitem.getStartDate());
            if(scheduleitem.getPrincipalRef() == null)
                scheduleitem.setPrincipalRef(WTPrincipalReference.newWTPrincipalReference(wt.session.SessionHelper.manager.getPrincipal()));
            if(scheduleitem.getToBeRun() != 0L)
            {
                scheduleitem.setQeReference(ObjectReference.newObjectReference(addEntryToQueue(scheduleitem, REGULAR_EXECUTION_METHOD)));
                createScheduleHistory(scheduleitem);
            }
            if(scheduleitem.isCancelled())
                scheduleitem.setCancelled(false);
            wt.fc.PersistenceHelper.manager.modify(scheduleitem);
            transaction.commit();
            transaction = null;
        }
        finally
        {
            if(transaction != null)
                transaction.rollback();
        }
    }

    /**
     * Returns the item's arguments as an array indexed by sequence number, the order in which the
     * target method receives them. The stored sequence numbers must be exactly 0 to n-1 for n
     * arguments, since the array has n slots.
     */
    public MethodArgument[] getItemMethodArguments(ScheduleItem scheduleitem)
        throws WTException
    {
        QuerySpec queryspec = new QuerySpec(ScheduleMethodArg.class);
        queryspec.appendWhere(new SearchCondition(ScheduleMethodArg.class, "theScheduleItemReference.key", "=", wt.fc.PersistenceHelper.getObjectIdentifier(scheduleitem)));
        wt.fc.QueryResult queryresult = wt.fc.PersistenceHelper.manager.find(queryspec);
        MethodArgument amethodargument[] = new MethodArgument[queryresult.size()];
        while(queryresult.hasMoreElements()) 
        {
            ScheduleMethodArg schedulemethodarg = (ScheduleMethodArg)queryresult.nextElement();
            amethodargument[schedulemethodarg.getSequenceNumber()] = schedulemethodarg.getMethodArgument();
        }
        return amethodargument;
    }

    public Enumeration getItemMethodArgs(ScheduleItem scheduleitem)
        throws WTException
    {
        QuerySpec queryspec = new QuerySpec(ScheduleMethodArg.class);
        queryspec.appendWhere(new SearchCondition(ScheduleMethodArg.class, "theScheduleItemReference.key", "=", wt.fc.PersistenceHelper.getObjectIdentifier(scheduleitem)));
        return wt.fc.PersistenceHelper.manager.find(queryspec);
    }

    /**
     * Histories of one item, oldest submission first.
     */
    public Enumeration getItemHistories(ScheduleItem scheduleitem)
        throws WTException
    {
        QuerySpec queryspec = new QuerySpec(ScheduleHistory.class);
        queryspec.appendWhere(new SearchCondition(ScheduleHistory.class, "theScheduleItemReference.key", "=", wt.fc.PersistenceHelper.getObjectIdentifier(scheduleitem)));
        ClassAttribute classattribute = new ClassAttribute(ScheduleHistory.class, "submissionTime");
        queryspec.appendOrderBy(new OrderBy(classattribute, false), queryspec.getFromClause().getPosition(ScheduleHistory.class));
        return wt.fc.PersistenceServerHelper.manager.query(queryspec);
    }

    public void removeItem(ScheduleItem scheduleitem)
        throws WTException
    {
        removeItem(scheduleitem, false);
    }

    /**
     * Cancels and then deletes the item while one outer transaction is open; cancelItem starts its
     * own transaction inside it. If the item has already gone, the method returns quietly and the
     * finally block rolls back.
     */
    public void removeItem(ScheduleItem scheduleitem, boolean startupInitialization)
        throws WTException
    {
        Transaction transaction = new Transaction();
        try
        {
            transaction.start();
            cancelItem(scheduleitem, startupInitialization);
            // The item is relocked and refreshed so the delete works on the state that cancelItem
            // has just written.
            wt.fc.PersistenceServerHelper.manager.lock(scheduleitem, LOCK_RETRY_TIMES, LOCK_TIMEOUT);
            ScheduleItem refreshedItem = (ScheduleItem)wt.fc.PersistenceHelper.manager.refresh(scheduleitem);
            if(logger.isDebugEnabled())
                logger.debug((new StringBuilder()).append("removeItem : Deleting item ").append(refreshedItem).toString());
            wt.fc.PersistenceHelper.manager.delete(refreshedItem);
            transaction.commit();
            transaction = null;
        }
        catch(ObjectNoLongerExistsException objectnolongerexistsexception)
        {
            return;
        }
        finally
        {
            if(transaction != null)
                transaction.rollback();
        }
    }

    /**
     * Now plus 5000 ms; for example 12:00:00.000 gives 12:00:05.000.
     */
    private Timestamp getImmediateTimeStamp()
    {
        long immediateMillis = (new Timestamp(System.currentTimeMillis())).getTime() + 5000L;
        return new Timestamp(immediateMillis);
    }

    /**
     * Runs an item about five seconds from now. A queued item just has its entry moved to that
     * time; an item without an entry gets one more allowed run and is requeued through modifyItem,
     * so toBeRun 2 with runCount 2 becomes toBeRun 3, which exceeds the run count and gets a new
     * entry. The final refresh returns the stored state.
     */
    public ScheduleItem executeItemImmediately(ScheduleItem scheduleitem)
        throws WTException
    {
        ScheduleItem refreshedItem = (ScheduleItem)wt.fc.PersistenceHelper.manager.refresh(scheduleitem);
        ObjectReference objectreference = refreshedItem.getQeReference();
        if(objectreference != null && objectreference.getKey() != null)
            setQueueEntryExecutionTime(refreshedItem, getImmediateTimeStamp());
        else
        {
            refreshedItem.setToBeRun(refreshedItem.getToBeRun() + 1L);
            refreshedItem.setNextTime(getImmediateTimeStamp());
            modifyItem(refreshedItem);
        }
        refreshedItem = (ScheduleItem)wt.fc.PersistenceHelper.manager.refresh(refreshedItem);
        return refreshedItem;
    }

    /**
     * True only when the item has an entry whose queue is enabled and neither STOPPED nor
     * SUSPENDED; a missing reference or an entry that cannot be loaded gives false.
     */
    public boolean isQueueEntryActive(ScheduleItem scheduleitem)
        throws WTException
    {
        ObjectReference objectreference = scheduleitem.getQeReference();
        if(objectreference == null || objectreference.getKey() == null)
            return false;
        try
        {
            ScheduleQueueEntry schedulequeueentry = (ScheduleQueueEntry)objectreference.getObject();
            if(schedulequeueentry.getQueue().isEnabled() && !schedulequeueentry.getQueue().getQueueState().equals("STOPPED") && !schedulequeueentry.getQueue().getQueueState().equals("SUSPENDED"))
                return true;
        }
        catch(ObjectNoLongerExistsException objectnolongerexistsexception)
        {
            return false;
        }
        catch(WTRuntimeException wtruntimeexception)
        {
            return false;
        }
        return false;
    }

    /**
     * Bulk form of getItemHistories for many items: one IN query over their ids, with no ordering.
     */
    protected WTCollection getItemsHistories(WTCollection wtcollection)
        throws WTException
    {
        long itemIds[] = wtcollection.toIdArray();
        QuerySpec queryspec = new QuerySpec(ScheduleHistory.class);
        queryspec.appendWhere(new SearchCondition(new ClassAttribute(ScheduleHistory.class, "theScheduleItemReference.key.id"), "IN", new ArrayExpression(itemIds)));
        QueryResult queryresult = wt.fc.PersistenceServerHelper.manager.query(queryspec);
        WTCollection histories = new WTArrayList();
        histories.addAll(queryresult);
        return histories;
    }

    /**
     * The same bulk IN query, for the method arguments of many items.
     */
    protected WTCollection getItemsMethodArgs(WTCollection wtcollection)
        throws WTException
    {
        long itemIds[] = wtcollection.toIdArray();
        QuerySpec queryspec = new QuerySpec(ScheduleMethodArg.class);
        queryspec.appendWhere(new SearchCondition(new ClassAttribute(ScheduleMethodArg.class, "theScheduleItemReference.key.id"), "IN", new ArrayExpression(itemIds)));
        QueryResult queryresult = wt.fc.PersistenceServerHelper.manager.query(queryspec);
        WTCollection methodArgs = new WTArrayList();
        methodArgs.addAll(queryresult);
        return methodArgs;
    }

    /**
     * Runs one scheduled execution in three steps: a locked transaction decides whether to run and
     * marks the READY history EXECUTING, the item's execute runs outside any transaction, and a
     * second locked transaction records the outcome and prepares the next run. The result is
     * COMPLETED when nothing more is to run, RESCHEDULE with the next time when the item repeats,
     * FAILED when the item was deleted, and otherwise the status as it stood when another error
     * was caught.
     */
    private static StatusInfo executionKernel(ObjectIdentifier objectidentifier, boolean reschedule)
    {
        ScheduleItem scheduleitem;
        SchedStatusInfo schedstatusinfo = null;
        String preRefreshItemName = null;
        try
        {
            schedstatusinfo = SchedStatusInfo.newSchedStatusInfo("EXECUTING");
            // This unlocked read only supplies the name for logging and the object to lock.
            ScheduleItem scheduleItemPreRefresh = (ScheduleItem)wt.fc.PersistenceHelper.manager.refresh(objectidentifier);
            preRefreshItemName = scheduleItemPreRefresh.getItemName();
            logger.debug("Scheduler execution - in: " + preRefreshItemName);
            ScheduleHistory latestHistory = null;
            Transaction transaction = new Transaction();
            try
            {
                transaction.start();
                wt.fc.PersistenceServerHelper.manager.lock(scheduleItemPreRefresh, LOCK_RETRY_TIMES, LOCK_TIMEOUT);
                scheduleitem = (ScheduleItem)wt.fc.PersistenceHelper.manager.refresh(scheduleItemPreRefresh);
                latestHistory = scheduleitem.getLatestSchedHistory();
                // Decision: cancelled gives COMPLETED; a READY latest history with no earlier run
                // still active runs now; a READY history with an earlier run still active gives
                // RESCHEDULE; anything else, including no history, gives COMPLETED.
                if(scheduleitem.isCancelled())
                {
                    schedstatusinfo.setCode("COMPLETED");
                } else
                if((latestHistory != null) && latestHistory.getInstanceStatus().getCode().equals("READY"))
                {
                    Boolean unusedFlag = Boolean.valueOf(false);
                    if(!previousExecutingScheduleStatus(scheduleitem))
                    {
                        ScheduleItem scheduleItem;
                        scheduleItem = scheduleitem;
                        // The run count rises and the history turns EXECUTING in the same
                        // transaction, so both changes are committed before the target method
                        // runs.
                        scheduleitem.setRunCount(scheduleitem.getRunCount() + 1L);
                        wt.fc.PersistenceServerHelper.manager.update(scheduleItem);
                        wt.fc.PersistenceServerHelper.manager.lock(latestHistory, LOCK_RETRY_TIMES, LOCK_TIMEOUT);
                        latestHistory = (ScheduleHistory)wt.fc.PersistenceHelper.manager.refresh(latestHistory);
                        schedstatusinfo = SchedStatusInfo.newSchedStatusInfo("EXECUTING");
                        latestHistory.setInstanceStatus(schedstatusinfo);
                        latestHistory.setExecutionStartTime(new Timestamp(System.currentTimeMillis()));
                        wt.fc.PersistenceServerHelper.manager.update(latestHistory);
                    } else
                    {
                        schedstatusinfo = SchedStatusInfo.newSchedStatusInfo("RESCHEDULE");
                    }
                } else
                {
                    schedstatusinfo.setCode("COMPLETED");
                }
                transaction.commit();
                transaction = null;
            }
            finally
            {
                if(transaction != null)
                {
                    transaction.rollback();
                }
            }
            // A COMPLETED decision returns at once, leaving the queue reference and histories
            // untouched.
            if(schedstatusinfo.getCode().equals("COMPLETED"))
            {
                logger.debug("schedule item COMPLETED");
                return schedstatusinfo;
            }
            SchedStatusInfo runStatus = SchedStatusInfo.newSchedStatusInfo("EXECUTING");
            // An item whose latest history was not READY is completed above, without calling
            // execute.
            if(schedstatusinfo.getCode().equals("EXECUTING"))
                runStatus = scheduleitem.execute();
            else
            if(schedstatusinfo.getCode().equals("RESCHEDULE"))
            {
                logger.debug("the previous schedule is still executing hence rescheduling");
                runStatus = schedstatusinfo;
            }
            // The outcome step locks and refreshes the item again because execute ran without a
            // lock and the item may have changed meanwhile.
            Transaction outcomeTransaction;
            outcomeTransaction = new Transaction();
            try
            {
                outcomeTransaction.start();
                wt.fc.PersistenceServerHelper.manager.lock(scheduleitem, LOCK_RETRY_TIMES, LOCK_TIMEOUT);
                scheduleitem = (ScheduleItem)wt.fc.PersistenceHelper.manager.refresh(scheduleitem);
                // A CountedHistory is not updated here unless this run was a RESCHEDULE; every
                // other history takes the run status and a completion time.
                if(!(latestHistory instanceof CountedHistory) || runStatus.getCode().equals("RESCHEDULE"))
                {
                    wt.fc.PersistenceServerHelper.manager.lock(latestHistory, LOCK_RETRY_TIMES, LOCK_TIMEOUT);
                    ScheduleHistory schedulehistory = (ScheduleHistory)wt.fc.PersistenceHelper.manager.refresh(latestHistory);
                    schedulehistory.setInstanceStatus(runStatus);
                    // A RESCHEDULE history never got a start time in the first step, so it
                    // receives one now.
                    if(runStatus.getCode().equals("RESCHEDULE"))
                        schedulehistory.setExecutionStartTime(new Timestamp(System.currentTimeMillis()));
                    schedulehistory.setCompletionTime(new Timestamp(System.currentTimeMillis()));
                    wt.fc.PersistenceServerHelper.manager.update(schedulehistory);
                }
                // Finished when toBeRun is non-negative and no greater than runCount, for example
                // toBeRun 3 after the third run with runCount 3; the queue reference is then
                // cleared. A negative toBeRun never finishes this way.
                if(scheduleitem.getToBeRun() >= 0L && scheduleitem.getToBeRun() <= scheduleitem.getRunCount())
                    scheduleitem.setQeReference(null);
                else
                {
                    // The next time is advanced only when reschedule is set, and a new READY
                    // history is created only for an uncancelled item, so the next call finds a
                    // READY history.
                    if(reschedule)
                    {
                        logger.debug((new StringBuilder()).append("********* rescheduling: ").append(scheduleitem.getItemName()).toString());
                        scheduleitem.setNextTime(computeNextTime(scheduleitem));
                    }
                    if(!scheduleitem.isCancelled())
                        createScheduleHistory(scheduleitem);
                }
                wt.fc.PersistenceServerHelper.manager.update(scheduleitem);
                outcomeTransaction.commit();
                outcomeTransaction = null;
            }
            finally
            {
                if(outcomeTransaction != null)
                {
                    outcomeTransaction.rollback();
                }
            }
            // The returned code mirrors the stored state: COMPLETED when cancelled or finished,
            // otherwise RESCHEDULE carrying the item's newly stored next time.
            if(scheduleitem.isCancelled())
                schedstatusinfo.setCode("COMPLETED");
            else
            if(scheduleitem.getToBeRun() >= 0L && scheduleitem.getToBeRun() <= scheduleitem.getRunCount())
            {
                schedstatusinfo.setCode("COMPLETED");
            } else
            {
                schedstatusinfo.setCode("RESCHEDULE");
                try
                {
                    schedstatusinfo.setRescheduleTime(scheduleitem.getNextTime());
                }
                catch(wt.util.WTPropertyVetoException vetoException) { }
            }
        }
        catch(ObjectNoLongerExistsException objectnolongerexistsexception)
        {
            // A deleted item is reported as FAILED with the exception's message; any other error
            // is only logged and the status is returned as it stood.
            logger.debug("Schedule item is deleted.", objectnolongerexistsexception);
            schedstatusinfo.setCode("FAILED");
            schedstatusinfo.setMessage(objectnolongerexistsexception.getLocalizedMessage());
        }
        catch(Exception exception)
        {
            logger.error("StandardSchedulingService.executeScheduleItem is not executed completly", exception);
        }
        logger.debug("Scheduler execution - out: " + preRefreshItemName);
        return schedstatusinfo;
    }

    private static ScheduleQueueEntry addEntryToQueue(ScheduleItem scheduleitem, String methodName)
        throws WTException
    {
        return addEntryToQueue(scheduleitem, methodName, null);
    }

    /**
     * Queues one call of CLASSNAME.methodName(ObjectIdentifier) for the item at its next time,
     * owned by the session principal. The target is the given queue when it is a ScheduleQueue,
     * otherwise the queue named by the item, which is created if missing.
     */
    private static ScheduleQueueEntry addEntryToQueue(ScheduleItem scheduleitem, String methodName, WtQueue wtqueue)
        throws WTException
    {
        if(logger.isDebugEnabled())
        {
            logger.debug((new StringBuilder()).append("addEntryToQueue: ScheduleItem= ").append(scheduleitem).toString());
            logger.debug((new StringBuilder()).append("addEntryToQueue: method= ").append(methodName).toString());
            logger.debug((new StringBuilder()).append("addEntryToQueue: queue= ").append(wtqueue).toString());
        }
        Object unusedQueue = null;
        ScheduleQueue schedulequeue;
        ScheduleQueueEntry schedulequeueentry;
        if(wtqueue != null && (wtqueue instanceof ScheduleQueue))
        {
            schedulequeue = (ScheduleQueue)wtqueue;
        } else
        {
            schedulequeue = (ScheduleQueue)wt.queue.QueueHelper.manager.getQueue(scheduleitem.getQueueName(), wt.queue.ScheduleQueue.class);
            if(schedulequeue == null)
                schedulequeue = wt.queue.QueueHelper.manager.createScheduleQueue(scheduleitem.getQueueName(), true);
        }
        logger.debug("Created or got a scheduling queue");
        WTPrincipal wtprincipal = wt.session.SessionHelper.manager.getPrincipal();
        Timestamp timestamp = scheduleitem.getNextTime();
        schedulequeueentry = schedulequeue.addEntry(wtprincipal, methodName, CLASSNAME, new Class[] {
            wt.fc.ObjectIdentifier.class
        }, new Object[] {
            wt.fc.PersistenceHelper.getObjectIdentifier(scheduleitem)
        }, timestamp);
        logger.debug("Added entry to schedule queue");
        return schedulequeueentry;
    }

    /**
     * Creates and inserts the READY history that executionKernel waits for. If the item's last
     * argument by sequence number is typed as a ScheduleHistory subclass, the history is built by
     * that class's static factory and the argument is pointed at it, so the target method receives
     * this run's history.
     */
    private static void createScheduleHistory(ScheduleItem scheduleitem)
        throws WTException
    {
        try
        {
            QuerySpec queryspec = new QuerySpec(ScheduleMethodArg.class);
            queryspec.appendWhere(new SearchCondition(ScheduleMethodArg.class, "theScheduleItemReference.key", "=", wt.fc.PersistenceHelper.getObjectIdentifier(scheduleitem)));
            QueryResult queryresult = wt.fc.PersistenceHelper.manager.find(queryspec);
            int argCount = queryresult.size();
            ScheduleMethodArg schedulemethodarg = null;
            MethodArgument methodargument = null;
            Class argClass = null;
            // the last argument may name the ScheduleHistory subclass to create
            while(queryresult.hasMoreElements()) 
            {
                schedulemethodarg = (ScheduleMethodArg)queryresult.nextElement();
                // Only the argument with sequence number argCount-1 is kept; with three arguments
                // that is the one numbered 2.
                if(schedulemethodarg.getSequenceNumber() == argCount - 1)
                    break;
                schedulemethodarg = null;
            }
            if(schedulemethodarg != null)
            {
                methodargument = schedulemethodarg.getMethodArgument();
                argClass = methodargument.getArgType();
            }
            ScheduleHistory schedulehistory = null;
            if(argClass != null && wt.scheduler.ScheduleHistory.class.isAssignableFrom(argClass))
            {
                String argTypeName = methodargument.getArgType().getName();
                // The factory name is "new" plus the simple class name; a class CountedHistory in
                // any package gives newCountedHistory, which is called with no arguments.
                String simpleName = argTypeName.substring(argTypeName.lastIndexOf('.') + 1);
                java.lang.reflect.Method factoryMethod = argClass.getMethod((new StringBuilder()).append("new").append(simpleName).toString(), new Class[0]);
                schedulehistory = (ScheduleHistory)factoryMethod.invoke(null, new Object[0]);
            } else
            {
                schedulehistory = ScheduleHistory.newScheduleHistory();
            }
            SchedStatusInfo schedstatusinfo = SchedStatusInfo.newSchedStatusInfo("READY");
            schedulehistory.setInstanceStatus(schedstatusinfo);
            schedulehistory.setScheduleItem(scheduleitem);
            schedulehistory.setSubmissionTime(new Timestamp(System.currentTimeMillis()));
            wt.fc.PersistenceServerHelper.manager.insert(schedulehistory);
            ObjectReference historyReference = ObjectReference.newObjectReference(schedulehistory);
            // The cast requires that last argument to be a PersistantArg, whose argRef holds the
            // reference to the new history.
            if(argClass != null && wt.scheduler.ScheduleHistory.class.isAssignableFrom(argClass))
            {
                ((PersistantArg)schedulemethodarg).setArgRef(historyReference);
                wt.fc.PersistenceServerHelper.manager.update(schedulemethodarg);
            }
            logger.debug("Created schedule history");
        }
        catch(Exception exception)
        {
            // Any failure, from the query through reflection to the insert, is reported as a
            // SchedulerException with key 4.
            throw new SchedulerException(null, RESOURCE, "4", null);
        }
    }

    /**
     * Returns the first run time not before now that follows the item's next time. A future next
     * time is kept; otherwise one period is added, then more until it is no longer before now. For
     * an hourly item with next time now-3.5h, one step gives now-2.5h and the loop goes to
     * now-1.5h, now-0.5h and stops at now+0.5h. With periodicity 0 the past time is returned
     * unchanged.
     */
    private static Timestamp computeNextTime(ScheduleItem scheduleitem)
    {
        long nextMillis;
        if(scheduleitem.getNextTime().getTime() > System.currentTimeMillis())
            nextMillis = scheduleitem.getNextTime().getTime();
        else
            nextMillis = scheduleitem.getNextTime().getTime() + computePeriodicity(scheduleitem);
        Timestamp timestamp = new Timestamp(nextMillis);
        Timestamp currentTime = new Timestamp(System.currentTimeMillis());
        if(logger.isDebugEnabled())
        {
            logger.debug((new StringBuilder()).append("About now = ").append(currentTime.toGMTString()).toString());
            logger.debug((new StringBuilder()).append("Next time = ").append(timestamp.toGMTString()).toString());
        }
        while(scheduleitem.getPeriodicity() != 0L && timestamp.before(currentTime))
        {
            nextMillis = timestamp.getTime() + computePeriodicity(scheduleitem);
            timestamp = new Timestamp(nextMillis);
            if(logger.isDebugEnabled())
                logger.debug((new StringBuilder()).append("Next time = ").append(timestamp.toGMTString()).toString());
        }

        return timestamp;
    }

    /**
     * Adds an item unless one with the same name already exists in its queue, in which case the
     * existing item is returned. A missing queue is created first, with queueArgument when given;
     * queue creation and the search share one transaction, and the add runs afterwards through the
     * service in its own transaction.
     */
    public static ScheduleItem addItemUnique(ScheduleItem scheduleitem, ScheduleMethodArg aschedulemethodarg[], String queueArgument)
        throws WTException
    {
        ScheduleQueue schedulequeue = null;
        ScheduleItem schedulitem = null;
        boolean found = false;
        Transaction transaction = new Transaction();
        try
        {
            transaction.start();
            schedulequeue = (ScheduleQueue)wt.queue.QueueHelper.manager.getQueue(scheduleitem.getQueueName(), wt.queue.ScheduleQueue.class);
            if(schedulequeue == null)
            {
                logger.debug("ScheduleQueue not found.");
                if(queueArgument == null)
                    wt.queue.QueueHelper.manager.createScheduleQueue(scheduleitem.getQueueName());
                else
                    wt.queue.QueueHelper.manager.createScheduleQueue(scheduleitem.getQueueName(), queueArgument);
            } else
            {
                logger.debug((new StringBuilder()).append("ScheduleQueue: ").append(schedulequeue).toString());
            }
            QuerySpec queryspec = new QuerySpec(ScheduleItem.class);
            queryspec.appendWhere(new SearchCondition(ScheduleItem.class, "queueName", "=", scheduleitem.getQueueName()));
            // Names are compared in Java rather than in the query, so every item of the queue is
            // read until a match is found.
            for(Enumeration enumeration = SchedulingHelper.service.getScheduleItems(queryspec); enumeration.hasMoreElements();)
            {
                schedulitem = (ScheduleItem)enumeration.nextElement();
                if(schedulitem.getItemName().equals(scheduleitem.getItemName()))
                {
                    if(logger.isDebugEnabled())
                    {
                        logger.debug("-----------------------------------------------------------");
                        logger.debug("StandardSchedulingService - item already exists: ");
                        logger.debug((new StringBuilder()).append("schedItem: ").append(schedulitem).toString());
                        logger.debug("-----------------------------------------------------------");
                    }
                    found = true;
                    break;
                }
            }

            transaction.commit();
            transaction = null;
        }
        catch(WTException wtexception)
        {
            logger.debug((new StringBuilder()).append("Schedule item: ").append(scheduleitem).toString(), wtexception);
            throw wtexception;
        }
        finally
        {
            if(transaction != null)
                transaction.rollback();
        }
        if(found)
        {
            return schedulitem;
        } else
        {
            if(logger.isDebugEnabled())
            {
                logger.debug("--------------------------------------------------->>");
                logger.debug("StandardSchedulingService - item not found, adds it");
                logger.debug("--------------------------------------------------->>");
            }
            return SchedulingHelper.service.addItem(scheduleitem, aschedulemethodarg);
        } 
    }

    /**
     * Moves the item's existing queue entry to the given time and returns it, or returns null when
     * the reference resolves to nothing. The item must have a queue reference;
     * executeItemImmediately checks for one before calling.
     */
    private static ScheduleQueueEntry setQueueEntryExecutionTime(ScheduleItem scheduleitem, Timestamp timestamp)
        throws WTException
    {
        ObjectReference objectreference = scheduleitem.getQeReference();
        ScheduleQueue schedulequeue = (ScheduleQueue)wt.queue.QueueHelper.manager.getQueue(scheduleitem.getQueueName(), wt.queue.ScheduleQueue.class);
        ScheduleQueueEntry schedulequeueentry = (ScheduleQueueEntry)objectreference.getObject();
        if(schedulequeueentry != null) {
            try {
                if(logger.isTraceEnabled()) {
                    logger.trace("~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-");
                }
                schedulequeueentry.setScheduleTime(timestamp);
                wt.queue.QueueHelper.manager.updateQueueEntry(schedulequeue, schedulequeueentry);
                if(logger.isTraceEnabled()) {
                    logger.trace((new StringBuilder()).append("Scheduler - setQueueEntryExecutionTime - time: ").append(timestamp).toString());
                    logger.trace("~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-~-");
                }
            }
            catch(WTPropertyVetoException wtpropertyvetoexception){
                logger.debug("", wtpropertyvetoexception);
                throw new WTException(wtpropertyvetoexception);
            }
        }
        return schedulequeueentry;
    }
    
    /**
     * Sets the next time, or now when null, and clears the cancelled flag under a lock; this
     * method itself neither creates nor moves a queue entry.
     */
    public static void setNextTime(ScheduleItem scheduleitem, Timestamp timestamp)
        throws WTException
    {
        Transaction transaction = new Transaction();
        if(timestamp == null) {
            timestamp = new Timestamp(System.currentTimeMillis());
        }
        try
        {
            transaction.start();
            wt.fc.PersistenceServerHelper.manager.lock(scheduleitem);
            ScheduleItem refreshedItem = (ScheduleItem)wt.fc.PersistenceHelper.manager.refresh(scheduleitem);
            refreshedItem.setCancelled(false);
            refreshedItem.setNextTime(timestamp);
            wt.fc.PersistenceHelper.manager.modify(refreshedItem);
            logger.debug((new StringBuilder()).append("Modified schedule item next time: ").append(refreshedItem).toString());
            transaction.commit();
            transaction = null;
        }
        catch(WTException wtexception)
        {
            logger.error("Could not modify schedule item next time", wtexception);
            throw wtexception;
        }
        finally
        {
            if(transaction != null)
                transaction.rollback();
        }
    }

    /**
     * Returns the first item of the queue with the given name, or null when none matches or the
     * query fails.
     */
    public static ScheduleItem retrieveScheduleItem(String itemName, String queueName)
    {
        ScheduleItem scheduleitem = null;
        boolean found = false;
        try
        {
            QuerySpec queryspec = new QuerySpec(ScheduleItem.class);
            queryspec.appendWhere(new SearchCondition(ScheduleItem.class, "queueName", "=", queueName));
            for(Enumeration enumeration = SchedulingHelper.service.getScheduleItems(queryspec); enumeration.hasMoreElements();)
            {
                scheduleitem = (ScheduleItem)enumeration.nextElement();
                if(scheduleitem.getItemName().equals(itemName))
                {
                    if(logger.isTraceEnabled())
                    {
                        logger.trace("-----------------------------------------------------------");
                        logger.trace("retrieveScheduleItem - found:");
                        logger.trace(scheduleitem);
                        logger.trace("-----------------------------------------------------------");
                    }
                    found = true;
                    break;
                }
            }

        }
        catch(Exception exception)
        {
            logger.trace("", exception);
        }
        // The found flag is needed because scheduleitem still holds the last item examined even
        // when none matched.
        if(found)
            return scheduleitem;
        else
            return null;
    }

    /**
     * Sets every EXECUTING, ERROR CONTINUED or READY history of the item to ABORTED, locking and
     * restoring each one first, and returns how many were changed; histories in other states are
     * left as they are.
     */
    public int abortExecutingItems(ScheduleItem scheduleitem)
        throws WTException
    {
        int i;

        i = 0;
        QueryResult queryresult = wt.fc.PersistenceHelper.manager.navigate(scheduleitem, "history", ScheduleItemHistory.class);
        while(queryresult.hasMoreElements()) 
        {
            ScheduleHistory schedulehistory = (ScheduleHistory)queryresult.nextElement();
            wt.fc.PersistenceServerHelper.manager.lock(schedulehistory, LOCK_RETRY_TIMES, LOCK_TIMEOUT);
            schedulehistory = (ScheduleHistory)wt.fc.PersistenceServerHelper.manager.restore(schedulehistory);
            SchedStatusInfo schedstatusinfo = schedulehistory.getInstanceStatus();
            if(0 == schedstatusinfo.getCode().compareTo("EXECUTING") || 0 == schedstatusinfo.getCode().compareTo("ERROR CONTINUED") || 0 == schedstatusinfo.getCode().compareTo("READY"))
            {
                schedstatusinfo.setCode("ABORTED");
                wt.fc.PersistenceServerHelper.manager.update(schedulehistory);
                i++;
            }
        }
        if(logger.isDebugEnabled())
        {
            logger.debug("-------------------------------");
            logger.debug((new StringBuilder()).append("Aborted ").append(i).append(" associated executing session item(s).").toString());
            logger.debug("-------------------------------");
        }
        return i;
    }

    /**
     * Deletes the item's queue entry and clears the queue reference on the in-memory item only;
     * saving the item is left to the caller. Returns true only when an entry was found.
     */
    public boolean removeMethodFromScheduleQueue(ScheduleItem scheduleitem, boolean startupInitialization)
        throws WTException
    {
        if(logger.isDebugEnabled()) {
            logger.debug("removeMethodFromScheduleQueue: startupInitialization=" + startupInitialization + 
            		    " for ScheduleItem : " + scheduleitem);
        }
        boolean removed = false;
        if(scheduleitem == null)
            return removed;
        ObjectReference objectreference = scheduleitem.getQeReference();
        if(objectreference == null)
            return removed;
        ScheduleQueueEntry schedulequeueentry = null;
        try {
            // Any failure to load the entry, for example because it was already deleted, counts as
            // no entry.
            schedulequeueentry = (ScheduleQueueEntry)objectreference.getObject();
         }catch(Exception exception) { }
        if(schedulequeueentry != null)     {
            // At startup the entry is deleted at once through the persistence manager in its own
            // transaction; otherwise, as in the listeners, the queue deletion waits for commit
            // when a transaction is active.
            if(startupInitialization) {
                Transaction transaction = new Transaction();
                try {
                    transaction.start();
                    if(logger.isDebugEnabled()) {
                        logger.debug("removeMethodFromScheduleQueue: Deleting queue entry " + schedulequeueentry );
                    }
                    wt.fc.PersistenceHelper.manager.delete(schedulequeueentry); 
                    transaction.commit();
                    transaction = null;
                }
                finally {
                    if(transaction != null) {
                        transaction.rollback();
                    }
                }
            }
            else {
                boolean bUseTransactionListener = true;
                try {
                    bUseTransactionListener = ((WTConnection)
                            MethodContext.getContext().getConnection()).getTransactionMonitor().isTransactionActive();
                } catch (Exception ex) {
                    throw new WTException(ex);
                }
                if (bUseTransactionListener) {
                    TransactionListener transactionlistener = new SchedulingServiceTransactionListener(schedulequeueentry);
                    Transaction.addTransactionListener(transactionlistener);
                }
                else {
                    wt.queue.QueueHelper.manager.deleteEntry(schedulequeueentry.getQueue(), schedulequeueentry);
                }
            }
            scheduleitem.setQeReference(null);
            removed = true;
        }
        if (logger.isDebugEnabled() ) {
            logger.debug("======================================");
            logger.debug("removeMethodFromScheduleQueue finished");
            logger.debug("======================================");
        }
        return removed;
    }

    /**
     * Converts periodicity to milliseconds by measurement unit: 0 seconds, 1 minutes, 2 hours, 3
     * days, 4 calendar months and 5 calendar years counted from the next time; any other unit
     * falls back to seconds. For example periodicity 2 with unit 3 gives 2 × 86,400,000 =
     * 172,800,000. Month and year lengths vary, so those results depend on the next time and the
     * default time zone.
     */
    private static long computePeriodicity(ScheduleItem scheduleitem)
    {
        switch(scheduleitem.getMeasurementUnit())
        {
        case 0:
            return scheduleitem.getPeriodicity() * 1000L;

        case 1:
            return scheduleitem.getPeriodicity() * 60L * 1000L;

        case 2:
            return scheduleitem.getPeriodicity() * 60L * 60L * 1000L;

        case 3:
            return scheduleitem.getPeriodicity() * 60L * 60L * 24L * 1000L;

        case 4:
        {
            // months: calendar field 2
            Date date = new Date(scheduleitem.getNextTime().getTime());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            long startMillis = calendar.getTimeInMillis();
            calendar.add(Calendar.MONTH, (int)scheduleitem.getPeriodicity());
            return calendar.getTimeInMillis() - startMillis;
        }

        case 5:
        {
            // years: calendar field 1
            Date date = new Date(scheduleitem.getNextTime().getTime());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            long startMillis = calendar.getTimeInMillis();
            calendar.add(Calendar.YEAR, (int)scheduleitem.getPeriodicity());
            return calendar.getTimeInMillis() - startMillis;
        }
        }
        return scheduleitem.getPeriodicity() * 1000L;
    }

    /**
     * Reports whether an earlier run of the item is still active: after skipping the newest
     * history, the first older one that is not RESCHEDULE decides, giving true for EXECUTING or
     * ERROR CONTINUED. Newest to oldest READY, RESCHEDULE, EXECUTING gives true; READY, COMPLETED,
     * EXECUTING gives false; no older history gives false.
     */
    private static Boolean previousExecutingScheduleStatus(ScheduleItem scheduleitem)
        throws WTException
    {
        QuerySpec queryspec = new QuerySpec(ScheduleHistory.class);
        queryspec.appendWhere(new SearchCondition(ScheduleHistory.class, "theScheduleItemReference.key", "=", wt.fc.PersistenceHelper.getObjectIdentifier(scheduleitem)), new int[] {
            queryspec.getFromClause().getPosition(ScheduleHistory.class)
        });
        ClassAttribute classattribute = new ClassAttribute(ScheduleHistory.class, "submissionTime");
        // Here true orders newest submission first, the reverse of getItemHistories.
        queryspec.appendOrderBy(new OrderBy(classattribute, true), new int[] {
            queryspec.getFromClause().getPosition(ScheduleHistory.class)
        });
        QueryResult queryresult = wt.fc.PersistenceServerHelper.manager.query(queryspec);
        String unusedCode = null;
        // the most recent history is the current one and is skipped
        if(queryresult.hasMoreElements())
        {
            queryresult.nextElement();
        }
        while(queryresult.hasMoreElements()) 
        {
            ScheduleHistory olderHistory = (ScheduleHistory)queryresult.nextElement();
            String code = olderHistory.getInstanceStatus().getCode();
            if(!code.equals("RESCHEDULE"))
            {
                if(code.equals("EXECUTING") || code.equals("ERROR CONTINUED"))
                    return Boolean.valueOf(true);
                else
                    return Boolean.valueOf(false);
            }
        }
        return Boolean.valueOf(false);
    }

    /**
     * Deletes queue entries after the enclosing transaction commits, either one entry or a list,
     * and does nothing on rollback so that the entries survive it.
     */
    public static class SchedulingServiceTransactionListener
        implements TransactionListener
    {
        ScheduleQueueEntry queueEntry = null;
        List<ScheduleQueueEntry> entries = null;

        public SchedulingServiceTransactionListener(ScheduleQueueEntry scheduleQueueEntry)
        {
            queueEntry = scheduleQueueEntry;
        }

        public SchedulingServiceTransactionListener(List<ScheduleQueueEntry> lscheduleQueueEntry)
        {
            entries = lscheduleQueueEntry;
        }

        /**
         * The deletion runs as administrator with access enforcement off in a fresh session
         * context; afterwards the access setting and then the caller's context are restored, and a
         * failure is printed and rethrown unchecked.
         */
        public void notifyCommit()
        {
            SessionContext sessionContext = SessionContext.newContext();

            try {
            	SessionHelper.manager.setAdministrator();
            	boolean oldSetting = SessionServerHelper.manager.setAccessEnforced(false);
            	try {
                    if (queueEntry == null) {
                        wt.queue.QueueHelper.manager.deleteEntries(entries);
                    } else {
                        wt.queue.QueueHelper.manager.deleteEntry(queueEntry.getQueue(), queueEntry);
                    }
            	}
            	finally {
            		SessionServerHelper.manager.setAccessEnforced(oldSetting);
            	}
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
                throw new WTRuntimeException(exception);
            }
            finally {
            	SessionContext.setContext(sessionContext);
            }
        }

        public void notifyRollback()
        {
        }

    }


    /**
     * Background task that creates the history purge item as administrator on its own thread.
     */
    static class ScheduleHistoryPurging
        implements Runnable
    {

        public ScheduleHistoryPurging(SessionContext sessioncontext, WtQueue wtqueue)
        {
            sessionCtxt = sessioncontext;
            queue = wtqueue;
        }

        public void run()
        {
            SessionContext sessioncontext = null;
            wt.method.MethodContext methodcontext = null;
            try
            {
                if(StandardSchedulingService.logger.isTraceEnabled())
                {
                    StandardSchedulingService.logger.trace("==================================================");
                    StandardSchedulingService.logger.trace("Entering ScheduleHistoryPurging thread: ");
                    StandardSchedulingService.logger.trace("==================================================");
                }
                // The thread runs at priority 1, the lowest, and waits 2000 ms before touching the
                // database.
                Thread.currentThread().setPriority(1);
                Thread.sleep(2000L);
                if(StandardSchedulingService.logger.isTraceEnabled())
                {
                    StandardSchedulingService.logger.trace("==================================================");
                    StandardSchedulingService.logger.trace("Executing ScheduleHistoryPurging thread: ");
                    StandardSchedulingService.logger.trace("==================================================");
                }
                // The thread registers its own MethodContext and installs the administrator
                // session context it was given; the finally block unregisters the one and restores
                // the other.
                methodcontext = new MethodContext("", null);
                sessioncontext = SessionContext.setContext(sessionCtxt);
                wt.session.SessionHelper.manager.setAdministrator();
                boolean oldAccessEnforced = wt.session.SessionServerHelper.manager.setAccessEnforced(false);
                try {
                    activateScheduleHistoryPurging(queue);
                }
                finally {
                    wt.session.SessionServerHelper.manager.setAccessEnforced(oldAccessEnforced);
                }
            }
            catch(Exception exception)
            {
                StandardSchedulingService.logger.debug("Unable to spawn History Purging thread.", exception);
            }
            finally
            {
                if(methodcontext != null)
                    methodcontext.unregister();
                if(sessioncontext != null)
                    SessionContext.setContext(sessioncontext);
            }
        }

        private SessionContext sessionCtxt;
        private WtQueue queue;
    }


    /**
     * Starts the purge thread when purge is true. The caller's session context is swapped for a
     * new one set to administrator, that context is handed to the thread, and the caller's context
     * is restored in finally; failing to find the administrator is reported on standard error.
     */
    private static void spawnScheduleHistoryPurging(boolean purge, WtQueue wtqueue)
    {
        if(logger.isDebugEnabled())
        {
            logger.debug((new StringBuilder()).append("spawnScheduleHistoryPurging: bPurge=").append(purge).toString());
            logger.debug((new StringBuilder()).append("spawnScheduleHistoryPurging: queue=").append(wtqueue).toString());
        }
        SessionContext sessioncontext = SessionContext.newContext();
        try
        {
            wt.session.SessionHelper.manager.setAdministrator();
            if(purge)
            {
                SessionContext adminContext = SessionContext.getContext();
                (new Thread(Thread.currentThread().getThreadGroup(), new ScheduleHistoryPurging(adminContext, wtqueue))).start();
            }
        }
        catch(UserNotFoundException usernotfoundexception)
        {
            System.err.println("ScheduleHistoryPurging: failed to set Administrator (ok if installation)");
        }
        catch(Exception exception)
        {
            logger.debug("Unable to activate History Purging.", exception);
        }
        finally
        {
            SessionContext.setContext(sessioncontext);
        }
    }

    /**
     * Builds the recurring purge item: it starts now, repeats without limit (toBeRun -1) in
     * commonScheduleQueue, and calls purgeOldHistories with two arguments in parameter order.
     * Returns the stored item, or null on failure, and records the result in
     * g_scheduledHistoryPurging either way.
     */
    private static ScheduleItem activateScheduleHistoryPurging(WtQueue wtqueue)
    {
        if(logger.isDebugEnabled())
            logger.debug((new StringBuilder()).append("activateScheduleHistoryPurging: queue=").append(wtqueue).toString());
        ScheduleItem scheduleitem = null;
        try
        {
            ScheduleItem purgeItem = ScheduleItem.newScheduleItem();
            purgeItem.setStartDate(new Timestamp(System.currentTimeMillis()));
            purgeItem.setNextTime(new Timestamp(System.currentTimeMillis()));
            purgeItem.setItemDescription("Clean up of old History items");
            purgeItem.setItemName(PURGE_HISTORY_SCHEDULE_ITEM_NAME);
            purgeItem.setMethod(StandardSchedulingService.class.getName(), "purgeOldHistories");
            purgeItem.setQueueName(PURGE_SCHEDULE_HISTORY_QUEUE_NAME);
            purgeItem.setToBeRun(-1L);
            // Days to seconds: the default interval of 1 gives 86,400; with
            // PURGE_INTERVAL_IN_SECONDS the property value is used as is.
            long periodicity = (long)PURGE_OLD_HISTORY_INTERVAL * 24L * 3600L;
            if(PURGE_INTERVAL_IN_SECONDS)
                periodicity = PURGE_OLD_HISTORY_INTERVAL;
            purgeItem.setPeriodicity(periodicity);
            ScheduleMethodArg aschedulemethodarg[] = new ScheduleMethodArg[2];
            // Age in days to seconds: the default 30 gives 2,592,000, which purgeOldHistories
            // turns back into milliseconds.
            long olderThanSeconds = (long)PURGE_OLD_HISTORY_OLDER_THAN * 24L * 3600L;
            Long olderThanValue = new Long(olderThanSeconds);
            PrimitiveArg primitivearg = PrimitiveArg.newPrimitiveArg();
            primitivearg.setSequenceNumber(0);
            primitivearg.setArgVal(new MethodArgument(olderThanValue.getClass(), olderThanValue));
            aschedulemethodarg[0] = primitivearg;
            // The last argument is a Boolean, not a history type, so createScheduleHistory makes a
            // plain ScheduleHistory for this item.
            Boolean purgeExecutingValue = new Boolean(PURGE_EXECUTING_HISTORIES);
            PrimitiveArg purgeExecutingArg = PrimitiveArg.newPrimitiveArg();
            purgeExecutingArg.setSequenceNumber(1);
            purgeExecutingArg.setArgVal(new MethodArgument(purgeExecutingValue.getClass(), purgeExecutingValue));
            aschedulemethodarg[1] = purgeExecutingArg;
            scheduleitem = SchedulingHelper.service.addItem(purgeItem, aschedulemethodarg, wtqueue);
        }
        catch(Exception exception)
        {
            logger.debug("Unable to create History Purging item.", exception);
            scheduleitem = null;
        }
        g_scheduledHistoryPurging = scheduleitem;
        return scheduleitem;
    }

    /**
     * Removes an existing purge item found by its name and queue, deleting its queue entry
     * immediately as at startup, and reports whether one was removed; the caller's session context
     * is restored afterwards.
     */
    private static boolean cancelHistoryPurging()
    {
        if(logger.isDebugEnabled())
            logger.debug("cancelHistoryPurging: Cancelling History Purging process");
        boolean bCancelled = false;
        SessionContext saveCtxt = SessionContext.newContext();
        try
        {
            wt.session.SessionHelper.manager.setAdministrator();
            ScheduleItem scheduleitem = retrieveScheduleItem(PURGE_HISTORY_SCHEDULE_ITEM_NAME, PURGE_SCHEDULE_HISTORY_QUEUE_NAME);
            if(scheduleitem != null)
            {
                SchedulingHelper.service.removeItem(scheduleitem, true);
                bCancelled = true;
            }
        }
        catch(WTException wtexception)
        {
            logger.debug("Unable to cancel History Purging.", wtexception);
        }
        finally
        {
            SessionContext.setContext(saveCtxt);
        }
        return bCancelled;
    }

    /**
     * Deletes histories submitted at or before now minus olderThanSeconds and returns how many.
     * Finished ones, meaning any status other than READY, EXECUTING or ERROR CONTINUED, go first;
     * with purgeExecuting, older non-READY histories are also removed and their items cancelled.
     * For example 2,592,000 seconds targets histories submitted 30 days ago or earlier.
     */
    public static long purgeOldHistories(Long olderThanSeconds, Boolean purgeExecuting)
        throws WTException
    {
        long purgedCount = 0L;
        int removedCount = 0;
        Transaction transaction = new Transaction();
        try
        {
            QuerySpec queryspec = new QuerySpec(ScheduleHistory.class);
            // Seconds become milliseconds before being subtracted from now.
            Timestamp timestamp = new Timestamp(System.currentTimeMillis() - olderThanSeconds.longValue() * 1000L);
            if(logger.isTraceEnabled())
            {
                logger.trace((new StringBuilder()).append(" seconds back:    ").append(olderThanSeconds.longValue() / 1000L).toString());
                logger.trace((new StringBuilder()).append(" Time now:        ").append(new Timestamp(System.currentTimeMillis())).toString());
                logger.trace((new StringBuilder()).append(" deleting before: ").append(timestamp).toString());
            }
            queryspec.appendWhere(new SearchCondition(ScheduleHistory.class, "submissionTime", "<=", timestamp));
            queryspec.appendAnd();
            queryspec.appendOpenParen();
            queryspec.appendWhere(new SearchCondition(ScheduleHistory.class, "instanceStatus.code", "<>", "READY"));
            queryspec.appendAnd();
            queryspec.appendWhere(new SearchCondition(ScheduleHistory.class, "instanceStatus.code", "<>", "EXECUTING"));
            queryspec.appendAnd();
            queryspec.appendWhere(new SearchCondition(ScheduleHistory.class, "instanceStatus.code", "<>", "ERROR CONTINUED"));
            queryspec.appendCloseParen();
            // Each find returns at most 600 rows; the loop deletes them and queries again until
            // nothing matches, so any number of histories is purged in batches.
            queryspec.setQueryLimit(HISTORY_PURGING_QUERY_SIZE);
            queryspec.setAdvancedQueryEnabled(true);
            int queryCount = 0;
            do
            {
                queryCount++;
                QueryResult queryresult = null;
                try{
                    queryresult = wt.fc.PersistenceHelper.manager.find((StatementSpec)queryspec);
                }
                catch(PartialResultException partialresultexception){
                    queryresult = partialresultexception.getQueryResult();
                }
                if(!queryresult.hasMoreElements())
                    break;
                logger.debug((new StringBuilder()).append("Scheduler - purgeOldHistories query# ").append(queryCount).toString());
                while(queryresult.hasMoreElements()) 
                {
                    ScheduleHistory schedulehistory = (ScheduleHistory)queryresult.nextElement();
                    wt.fc.PersistenceHelper.manager.delete(schedulehistory);
                    purgedCount++;
                    if(logger.isTraceEnabled())
                        logger.trace((new StringBuilder()).append("Removed ScheduleHistory: ").append(schedulehistory).append(" - status: ").append(schedulehistory.getInstanceStatus().getCode()).toString());
                }
            } while(true);
            // The second pass drops the exclusions for EXECUTING and ERROR CONTINUED; READY
            // histories, which wait for the next run, are never purged.
            if(purgeExecuting.booleanValue())
            {
                QuerySpec executingQuery = new QuerySpec(ScheduleHistory.class);
                executingQuery.appendWhere(new SearchCondition(ScheduleHistory.class, "submissionTime", "<=", timestamp));
                executingQuery.appendAnd();
                executingQuery.appendWhere(new SearchCondition(ScheduleHistory.class, "instanceStatus.code", "<>", "READY"));
                executingQuery.setQueryLimit(HISTORY_PURGING_QUERY_SIZE);
                executingQuery.setAdvancedQueryEnabled(true);
                queryCount = 0;
                removedCount = 0;
                do
                {
                    // Stops once removals fall behind the pass count: pass 1 always runs, and pass
                    // k+1 runs only if at least k histories have been removed so far. A batch
                    // whose rows are all spared, such as the purge item's own histories, therefore
                    // ends the loop instead of returning the same rows again.
                    if(removedCount < queryCount)
                        break;
                    queryCount++;
                    QueryResult executingResult = null;
                    try{
                        executingResult = wt.fc.PersistenceHelper.manager.find((StatementSpec)executingQuery);
                    }catch(PartialResultException partialresultexception){
                    	executingResult = partialresultexception.getQueryResult();
                    }
                    if(!executingResult.hasMoreElements())
                        break;
                    logger.debug((new StringBuilder()).append("Scheduler - purgeOldHistories executing items - query# ").append(queryCount).toString());
                    while(executingResult.hasMoreElements())  {
                        ScheduleHistory history = (ScheduleHistory)executingResult.nextElement();
                        ScheduleItem scheduleitem = null;
                        try{
                        	scheduleitem = history.getScheduleItem();
                        }
                        catch(Exception exception){
                        	wt.fc.PersistenceHelper.manager.delete(history);
                            removedCount++;
                            purgedCount++;
                            if(logger.isTraceEnabled())
                                logger.trace((new StringBuilder()).append("Removed ScheduleHistory: ").append(history).append(" - status: ").append(history.getInstanceStatus().getCode()).toString());
                        }
                        // Histories of the purge item itself are kept; for any other item, the
                        // item is cancelled and the history deleted in one transaction. When no
                        // purge item was recorded, this branch removes nothing.
                        if(scheduleitem != null && g_scheduledHistoryPurging != null && !scheduleitem.getItemName().equals(g_scheduledHistoryPurging.getItemName()))
                        {
                            if(transaction == null)
                                transaction = new Transaction();
                            transaction.start();
                            SchedulingHelper.service.cancelItem(scheduleitem);
                            wt.fc.PersistenceHelper.manager.delete(history);
                            removedCount++;
                            purgedCount++;
                            transaction.commit();
                            transaction = null;
                            if(logger.isTraceEnabled())
                                logger.trace((new StringBuilder()).append("Removed ScheduleHistory: ").append(history).append(" - status: ").append(history.getInstanceStatus().getCode()).toString());
                        }
                    }
                } while(true);
            }
        }
        catch(WTException wtexception)
        {
            logger.debug("Unable to purge Histories.", wtexception);
            throw wtexception;
        }
        finally
        {
            if(transaction != null)
                transaction.rollback();
        }
        if(logger.isTraceEnabled())
        {
            logger.trace("==========================================");
            logger.trace((new StringBuilder()).append("Total purged histories: ").append(purgedCount).toString());
            logger.trace("==========================================");
        }
        return purgedCount;
    }

    /**
     * Sets the defaults, then overrides them from server properties; the SchedulerProperties flags
     * can raise the log level, and an interval of zero or less becomes 1. Any failure aborts class
     * initialization.
     */
    static 
    {
        VERBOSE = false;
        DEBUG_FULL_INFO = false;
        PURGE_OLD_HISTORY_ITEMS = true;
        PURGE_EXECUTING_HISTORIES = false;
        PURGE_INTERVAL_IN_SECONDS = false;
        executeQueues = true;
        try
        {
            WTProperties wtproperties = WTProperties.getServerProperties();
            PURGE_OLD_HISTORY_ITEMS = wtproperties.getProperty("wt.scheduler.purgeHistoryItems", true);
            PURGE_EXECUTING_HISTORIES = wtproperties.getProperty("wt.scheduler.purgeHistoryExecutingItems", false);
            PURGE_OLD_HISTORY_OLDER_THAN = wtproperties.getProperty("wt.scheduler.purgeHistoryItemsOlderThan", 30);
            PURGE_OLD_HISTORY_INTERVAL = wtproperties.getProperty("wt.scheduler.purgeHistoryItemsInterval", 1);
            PURGE_INTERVAL_IN_SECONDS = wtproperties.getProperty("wt.scheduler.purgeHistoryIntervalInSeconds", false);
            LOCK_RETRY_TIMES = wtproperties.getProperty("wt.scheduler.lock_retry_times", 600);
            executeQueues = wtproperties.getProperty("wt.queue.executeQueues", true);
            if(SchedulerProperties.VERBOSE)
                logger.setLevel(Level.DEBUG);
            if(SchedulerProperties.DEBUG_FULL_INFO)
                logger.setLevel(Level.ALL);
            if(PURGE_OLD_HISTORY_INTERVAL <= 0)
                PURGE_OLD_HISTORY_INTERVAL = 1;
        }
        catch(Throwable throwable)
        {
            logger.error("", throwable);
            throw new ExceptionInInitializerError(throwable);
        }
    }

	
}
