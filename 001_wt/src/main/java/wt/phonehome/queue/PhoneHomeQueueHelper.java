/*
 * Schedules report-generation and report-sending calls as entries on a shared schedule queue; each
 * entry names a target class, a method, its argument types and values, and a run time. The two
 * public set-up methods build the argument arrays and hand them to setUpQueue. setUpQueue acts
 * only when an administrator is found: it fetches or creates the queue, runs doesEntryExist (which
 * also deletes entries in states other than READY, RESCHEDULE or EXECUTING), then adds the entry
 * in an administrator context. A generation entry is skipped while one is already waiting, while
 * send entries are not checked for duplicates. modifyGenerateQueue instead pulls a waiting
 * generation entry earlier. Errors met while scheduling are logged rather than thrown.
 */
package wt.phonehome.queue;

import com.ptc.wa.create.WAReportCreationManager;
import com.ptc.wa.send.WAReportSendManager;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.httpgw.WTContextBeanHandler;
import wt.log4j.LogR;
import wt.method.AuthenticationException;
import wt.method.RemoteMethodServer;
import wt.org.WTPrincipal;
import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.queue.QueueHelper;
import wt.queue.ScheduleQueue;
import wt.queue.ScheduleQueueEntry;
import wt.session.SessionHelper;
import wt.util.WTException;

public final class PhoneHomeQueueHelper {

    private static final Logger logger = LogR.getLogger(PhoneHomeQueueHelper.class.getName());

    /**
     * Every entry made here goes to this one queue, which getScheduleQueue creates under this name
     * if it is missing.
     */
    private static final String QUEUE_NAME = "commonScheduleQueue";
    /**
     * These class and method names are stored in each entry, and they are also the pair
     * checkExistsQueueEntry matches on. Renaming a target therefore stops existing entries from
     * being recognised as duplicates or being moved.
     */
    private static final String GEN_QUEUE_METHOD = "generateReportFromQueue";
    private static final String GEN_QUEUE_CLASS =
            WAReportCreationManager.class.getName();
    private static final String SEND_QUEUE_METHOD = "sendReportFromQueue";
    private static final String SEND_QUEUE_CLASS =
            WAReportSendManager.class.getName();

    /**
     * Moves a waiting generation entry earlier, or creates one if none is waiting. Only an earlier
     * time is applied: for an entry due at 10:00, a nextRun of 09:00 updates it to 09:00, while
     * 11:00 leaves it at 10:00 and creates nothing. retryCount is used only when a new entry is
     * created.
     */
    public static void modifyGenerateQueue(final Integer retryCount, Timestamp nextRun)
    {
        try
        {
            boolean existingEntry = false;
            // Entries come back in any status, but only READY and RESCHEDULE count as waiting
            // here. An EXECUTING or finished entry therefore does not stop a new one from being
            // requested.
            QueryResult result = PhoneHomeQueueHelper.checkExistsQueueEntry(GEN_QUEUE_CLASS, GEN_QUEUE_METHOD);
            if(logger.isDebugEnabled())logger.debug("No. of existing queue entries: "+result.size());
            while(result.hasMoreElements())
            {
                ScheduleQueueEntry entry = (ScheduleQueueEntry)result.nextElement();
                String status = entry.getStatusInfo().getCode();
                if(status.equals("RESCHEDULE") || status.equals("READY"))
                {
                    if(logger.isDebugEnabled()) logger.debug("Updating existing entry : "+entry);
                    existingEntry = true;
                    if(entry.getScheduleTime().after(nextRun))
                    {
                        entry.setScheduleTime(nextRun);
                        QueueHelper.manager.updateQueueEntry(PhoneHomeQueueHelper.getScheduleQueue(),entry);
                    }
                    // The loop stops at the first waiting entry, so if several are waiting, only
                    // that one can be moved earlier.
                    break;
                }
            }
            if(!existingEntry)
            {
                if(logger.isDebugEnabled())logger.debug("No existing entry found. Creating new one.");
                // setUpGenerateQueue repeats the existence check, and it may delete entries in
                // other states before adding a new one.
                setUpGenerateQueue(retryCount, nextRun);
            }
        }
        catch(Exception e)
        {
            // A failed query or update is only logged, so the caller gets no signal that the entry
            // was not changed.
            logger.error("Error modifying report generation queue entry", e);
        }
        
    }
    
    public static void setUpGenerateQueue(final Integer retryCount,
            final Timestamp nextRun)
    {
        if(logger.isDebugEnabled())
        {
            logger.debug(" IN : setUpGenerateQueue (PhoneHomeQueueHelper)");
            logger.debug("Scheduling System Quality Agent report generation for: "+nextRun);
        }
        // argTypes and args are parallel arrays, so they must keep the same length and order, with
        // position i of args matching type i.
        final Class<?>[] argTypes =
        {   Integer.class};
        final Object[] args =
        { retryCount};
        // Because setUpQueue refuses a second generation entry while one is waiting, a call made
        // at that time discards both retryCount and nextRun.
        setUpQueue(nextRun, GEN_QUEUE_CLASS, GEN_QUEUE_METHOD, argTypes, args);
    }

    /**
     * Queue up a System Quality Agent task request to send data to PTC.
     * @param retryCount
     * @param reportPath Path where report has been created that needs to be
     *                   sent to PTC.
     */
    public static void setUpSendQueue(final Integer retryCount,
            final String reportPath, final Timestamp nextRun)
    {

        if(logger.isDebugEnabled())
        {
            logger.debug("IN : setUpSendQueue (PhoneHomeQueueHelper)"
                    +", creating queue entry for sending report ");
            logger.debug("Scheduling System Quality Agent report sending for: "+nextRun);
        }
        // The same parallel-array rule applies, here with two values. setUpQueue never treats send
        // entries as duplicates, so each call made while an administrator exists adds a new entry.
        final Class<?>[] argTypes =
        {   Integer.class, String.class};
        final Object[] args =
        { retryCount, reportPath};
        setUpQueue(nextRun, SEND_QUEUE_CLASS, SEND_QUEUE_METHOD, argTypes, args);
        
        if(logger.isDebugEnabled()) logger.debug("OUT : setUpSendQueue");
    }

    private static void addQueueEntry(final ScheduleQueue scheduleQueue,
            final String serviceName, final String methodName,
            final Timestamp nextRun, final Class<?>[] argTypes, final Object[] args) throws Exception
    {
        logger.trace("ServerFlag = " + RemoteMethodServer.ServerFlag);
        // The entry is created inside an administrator context, so the principal read in the
        // callable, and passed to addEntry, comes from that context.
        WTContextBeanHandler.runOperationAsAdmin(null, new Callable<ScheduleQueueEntry>()
        {
            public ScheduleQueueEntry call()
            {
                ScheduleQueueEntry addedQueueEntry = null;
                try
                {
                    final WTPrincipal installUser = SessionHelper.manager.getPrincipal();
                    addedQueueEntry = scheduleQueue.addEntry(installUser, methodName, serviceName, argTypes, args, nextRun);
                }
                catch(WTException e)
                {
                    // Both failure kinds are logged and null is returned. The result of
                    // runOperationAsAdmin is not used, so addQueueEntry returns normally even when
                    // no entry was added.
                    logger.error("Error adding queue entry", e);
                }
                catch(AuthenticationException e)
                {
                    logger.error("Authentication exception when trying to add a queue entry", e);
                }
                return addedQueueEntry;
            }
        });
    }

    
    private static ScheduleQueue addScheduleQueue() throws WTException
    {
        // The context handler is released in the finally block whether or not queue creation
        // throws.
        WTContextBeanHandler bh = new WTContextBeanHandler(null);
        ScheduleQueue queue = null;
        try
        {
            queue = QueueHelper.manager.createScheduleQueue(QUEUE_NAME);
        }
        finally
        {
            bh.destroy();
        }
        return queue;
    }

    /**
     * Finds the queue entries for the given class and method.
     * @param serviceName
     * @param methodName
     * @return matching queue entries
     */
    private static QueryResult checkExistsQueueEntry(final String serviceName, final String methodName) throws Exception
    {
        // Matches on method name and class name only, with no filter on queue or status, and runs
        // in an administrator context.
        return (QueryResult)WTContextBeanHandler.runOperationAsAdmin(null, new Callable<QueryResult>()
        {

            public QueryResult call() throws WTException
            {
                final QuerySpec querySpec = new QuerySpec(ScheduleQueueEntry.class);
                // add condition for the method name
                final SearchCondition methodNameSearchCondition = new SearchCondition(ScheduleQueueEntry.class, "targetMethod", "=", methodName);
                querySpec.appendWhere(methodNameSearchCondition, new int[]
                { 0, 1});
                querySpec.appendAnd();

                // add condition for the class name
                final SearchCondition classNameSearchCondition = new SearchCondition(ScheduleQueueEntry.class, "targetClass", "=", serviceName);
                querySpec.appendWhere(classNameSearchCondition, new int[]
                { 0, 1});
                return PersistenceHelper.manager.find((StatementSpec)querySpec);
            }
        });
    }
    
    /**
     * Reports whether a matching entry is waiting. As a side effect, it deletes entries whose
     * status is not READY, RESCHEDULE or EXECUTING.
     */
    private static boolean doesEntryExist(final ScheduleQueue scheduleQueue, final String serviceName, final String methodName) throws Exception
    {
        final WTContextBeanHandler bh = new WTContextBeanHandler(null);
        boolean exists = false;
        try
        {
            final QueryResult qr = checkExistsQueueEntry(serviceName, methodName);
            // Using a set means each status is deleted once, however many entries share it. For
            // example, matching entries in states S, S and T lead to two delete calls, one for S
            // and one for T.
            final HashSet<String> statusToRemove = new HashSet<String>();
            while (qr.hasMoreElements())
            {
                final ScheduleQueueEntry qe = (ScheduleQueueEntry) qr.nextElement();
                final String statusCode = qe.getStatusInfo().getCode();
                if (statusCode.equals("RESCHEDULE")
                        || statusCode.equals("READY"))
                {
                    exists = true;
                }
                else if(statusCode.equals("EXECUTING"))
                {
                    // executing entries are not removed
                    exists = false;
                }
                else
                {
                    exists = false;
                    statusToRemove.add(qe.getStatusInfo().getCode());
                    if(logger.isDebugEnabled())
                    {
                       logger.debug("Found queue entry in a "+qe.getStatusInfo().getCode()+" state");
                    }
                }
            }
            
            if(statusToRemove != null && !statusToRemove.isEmpty())
            {
                final Iterator<String> it = statusToRemove.iterator();
                while(it.hasNext())
                {
                    final String statusCode = it.next();
                    // The delete call names only the queue and the status code. Every entry in
                    // that queue with that status is passed for removal, not just entries for this
                    // class and method.
                    removeQueueEntriesForStatus(scheduleQueue, statusCode);
                }
            }
        }
        finally
        {
            bh.destroy();
        }
        return exists;
    }
    
    /**
     * Get the common schedule queue or create it if it doesn't already exist.
     * @return common schedule queue
     * @throws WTException
     */
    private static ScheduleQueue getScheduleQueue() throws WTException
    {
        // The queue is looked up on each call rather than cached, so a queue created elsewhere is
        // found on the next call.
        ScheduleQueue scheduleQueue = (ScheduleQueue)QueueHelper.manager.getQueue(QUEUE_NAME, ScheduleQueue.class);

        // create CommonScheduleQueue
        if (scheduleQueue == null) {
            scheduleQueue = addScheduleQueue();
        }
        return scheduleQueue;
    }

    /**
     * Checks for the presence of an Administrator.
     * @return true if Administrator is found
     */
    private static boolean isAdminInstalled()
    {
        // Returns false both when no administrator exists and when the lookup throws WTException.
        // In either case setUpQueue schedules nothing, which the log texts describe as expected
        // during installation.
        boolean exists = false;
        final WTContextBeanHandler bh = new WTContextBeanHandler(null);
        try
        {
            final WTPrincipal installUser = SessionHelper.manager.getAdministrator();
            if (installUser == null)
            {
                logger.warn("No Administrator found when trying to set up System Quality Agent queue (OK if Installation):");
            }
            else
            {
                exists = true;
            }
        }
        catch(WTException e)
        {
            logger.warn("Error checking for Administrator when setting up System Quality Agent queue (OK if Installation):" + e.getLocalizedMessage());
            if (logger.isDebugEnabled())
            {
                logger.debug(e.getLocalizedMessage(), e);
            }
        }
        finally
        {
            bh.destroy();
        }
        return exists;
    }

    /**
	 * Remove queue entries with a certain status code.
	 * 
	 * @param scheduleQueue
	 *            ScheduleQueue to look for entries in
	 * @param statusCode
	 *            status code to look for
	 * @throws Exception
	 */
    private static void removeQueueEntriesForStatus(final ScheduleQueue scheduleQueue, final String statusCode) throws Exception
    {
        // Errors are logged inside the callable, so after a failed delete, doesEntryExist goes on
        // to the next status.
        WTContextBeanHandler.runOperationAsAdmin(null, new Callable<Void>() {

            public Void call()
            {
                try
                {
                    QueueHelper.manager.deleteEntries(scheduleQueue, statusCode);
                }
                catch (WTException e)
                {
                    logger.error("Exception removing queue entries for the " + statusCode + " status", e);
                }
                return null;
            }});
    }
    
    /**
     * Schedule the job in the common scheduler queue.
     * 
     * @param nextRun When job can be started
     * @param serviceName class to run when job executes
     * @param methodName method in serviceName to run when job executes
     * @param argTypes array of object types serializable by the JVM
     * @param args array of objects serializable by the JVM
     */
    private static void setUpQueue(final Timestamp nextRun,
            final String serviceName, final String methodName, final Class<?>[] argTypes,
            final Object[] args) {
        // Without an administrator, no entry is created and this method logs nothing further.
        if (isAdminInstalled()) {
            try {

               final  ScheduleQueue scheduleQueue = getScheduleQueue();
                // doesEntryExist is the left operand, so it always runs and may delete entries
                // even for send requests. Its result blocks the add only when the target is the
                // generation class, compared ignoring case.
                if(doesEntryExist(scheduleQueue, serviceName, methodName)  && GEN_QUEUE_CLASS.equalsIgnoreCase(serviceName))
                {
                    logger.debug("Queue entry already exists, will not schedule a new one");
                }
                else
                {
                   addQueueEntry(scheduleQueue, serviceName, methodName, nextRun, argTypes, args);
                }
            }
            catch (Exception e)
            {
                // Only the message is logged at error level; the stack trace appears only when
                // debug logging is on.
                logger.error("There was an error setting up the System Quality Agent queue (OK if Installation): "
                        + e.getLocalizedMessage());
                if (logger.isDebugEnabled())
                {
                    logger.debug(e.getLocalizedMessage(), e);
                }
            }
        }
    }

    private PhoneHomeQueueHelper()
    {
    }

}
