package wt.queue;

import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import wt.fc.Persistable;
import wt.method.RemoteInterface;
import wt.util.WTException;

/**
 * This class provides methods to access, enable, create and delete queues including methods to get 
 * information on the entries that are processed by those queues.
 *
 */
@RemoteInterface
public interface QueueService {

    /**
     * Get an enumeration of all queues regardless of type.
     *
     * @return Enumeration containing all queues regardless of type.
     * @exception WTException if unexpected problem occurred
     */
    Enumeration queues()
	throws WTException;

    /**
     * Get an enumeration of all queues with queue class type of queueType.
     *
     * @param queueType Class type of queue.  Unpredictable results can occur if queueType is not either 
     * ProcessQueue.class or ScheduleQueue.class
     * @return Enumeration containing all queues with queue class type of queueType.
     * @exception WTException if unexpected problem occurred
     */
    Enumeration queues(Class queueType)
	throws WTException;

    /**
     * Get PersistentQueue associated with queueName
     *
     * @return The Queue associated with queueName
     * @exception WTException if unexpected problem occurred
     */
    ProcessingQueue getQueue(String queueName)
	throws WTException;

    /**
     *
     * Get a WtQueue  with queue class type of queueName
     * @param String queueName name of the queue
     * @param Class queueType class type of queue. This can be wt.queue.ProcessQueue or wt.queue.ScheduleQueue
     * @return WtQueue a WtQueue matching the name and queue class type supplied .
     * @exception WTException if unexpected problem occurred
     *
     */
    WtQueue getQueue(String queueName, Class queueType)
	throws WTException;

     /**
     * Start all queues regardless of type.
     * @exception WTException if unexpected problem occurred
     */
    void startAllQueues()
	throws WTException;

    /**
     * Stop all queues regardless of type.
     * @exception WTException if unexpected problem occurred
     */
    void stopAllQueues()
	throws WTException;

    /**
     * Enables or disables the queue passed in by setting the state attribute to QUEUE_ENABLED
     * depending on value of boolean parameter.
     *
     * @param queue Queue to update state
     * @exception WTException if unexpected problem occurred
     * @return  Returns the ProcessQueue after update.
     */
    ProcessingQueue enableQueue(ProcessingQueue queue, boolean state)
	throws WTException;

    /**
     * Enables or disables the queue passed in by setting the state attribute to QUEUE_ENABLED
     * depending on value of boolean parameter.
     * @param ScheduleQueue queue the queue to update state
     * @param boolean state the state of the queue (enabled/disabled)
     * @exception WTException if unexpected problem occurred
     * @return  Returns the ScheduleQueue after update.
     */
    ScheduleQueue enableQueue(ScheduleQueue queue, boolean state)
	throws WTException;


    /**
     * Creates a processing queue by name.
     */
    ProcessingQueue createQueue(String queueName)
	throws WTException;

    /**
     * Creates a schedule queue by name.
     */
    ScheduleQueue createScheduleQueue(String queueName)
	throws WTException;

    /**
     * Delete the Queue only if it is disabled, all of the entries associated with the Queue
     * are deleted aswell.
     *
     * @param queue Queue that is to be deleted
     * @exception WTException if unexpected problem occurred
     * @exception  NotAssociatedException if an attempt to delete a non associated queue
     * with current queue storage facility
     */
    ProcessingQueue deleteQueue(ProcessingQueue queue)
	throws WTException;

    /**
     * Delete the Queue only if it is disabled, all of the entries associated with the Queue
     * are deleted aswell.
     * @param ScheduleQueue queue the queue that is to be deleted
     * @exception WTException if unexpected problem occurred
     */
    ScheduleQueue deleteQueue(ScheduleQueue queue)
	throws WTException;

    /**
     * Checks to see if the Queue is active (persistenceState is QUEUE_ACTIVE)
     *
     * @param queue Queue to check state
     * @exception WTException if unexpected problem occurred
     * @return  True if the persistenceState of the Queue is QUEUE_ACTIVE
     * @deprecated
     */
    @Deprecated
    boolean isActive(ProcessingQueue queue)
	throws WTException;

    /**
     * Checks to see if the Queue is active (persistenceState is QUEUE_ACTIVE)
     * @param ScheduleQueue queue the queue to check state
     * @exception WTException if unexpected problem occurred
     * @return  True if the persistenceState of the Queue is QUEUE_ACTIVE
     */
    @Deprecated
    boolean isActive(ScheduleQueue queue)
	throws WTException;

    /**
     * Gets the interval (cycleTime in seconds) that the queue will be run
     *
     * @param queue queue to check
     * @exception WTException if unexpected problem occurred
     * @return Returns the interval (seconds) that the queue will be run.
     * @deprecated
     */
    @Deprecated
    long getInterval(ProcessingQueue queue)
	throws WTException;

    /**
     * Starts the Queue and sets the persistence state to QUEUE_ACTIVE
     *
     * @param queue Queue to start
     * @exception WTException if unexpected problem occurred
     * @return  Returns the ProcessQueue after update.
     */
    ProcessingQueue startQueue(ProcessingQueue queue)
	throws WTException;

    /**
     * Starts the Queue and sets the persistence state to QUEUE_ACTIVE
     * @param ScheduleQueue queue the queue to start
     * @exception WTException if unexpected problem occurred
     * @return  Returns the ScheduleQueue after update.
     */
    ScheduleQueue startQueue(ScheduleQueue queue)
	throws WTException;

    /**
     * Stops the Queue and sets the persistence state to QUEUE_INACTIVE
     *
     * @param queue Queue to stop
     * @exception WTException if unexpected problem occurred
     * @return  Returns the ProcessQueue after update
     */
    ProcessingQueue stopQueue(ProcessingQueue queue)
	throws WTException;

    /**
     * Stops the Queue and sets the persistence state to QUEUE_INACTIVE
     * @param ScheduleQueue queue the queue to stop
     * @exception WTException if unexpected problem occurred
     * @return  Returns the ScheduleQueue after update
     */
    ScheduleQueue stopQueue(ScheduleQueue queue)
	throws WTException;

    /**
     * Sets the interval (cycleTime in milliseconds) that the queue will be run
     *
     * @param queue Queue to set interval
     * @param interval length of interval (Milliseconds).
     * @exception WTException if unexpected problem occurred
     * @return  Returns the ProcessQueue after update.
     * @deprecated
     */
    @Deprecated
    ProcessingQueue setInterval(ProcessingQueue queue, long interval)
	throws WTException;

    /**
     * Delete all of the queue entries for a specified queue  this is regardless of
     * status of the queue entry.
     *
     * @param queue Queue to delete entries
     * @exception WTException if unexpected problem occurred
     */
    void deleteEntries(ProcessingQueue queue)
	throws WTException;

   /**
     * Delete all of the entries of the specified ScheduleQueue.
     * @param ScheduleQueue queue the queue to delete entries from
     * @exception WTException  if unexpected problem occurred
     */
    void deleteEntries(ScheduleQueue queue)
	throws WTException;

   /**
     * Passing in an object (in the list) that is not on the queue
     * will have no effect.
     *
     * Delete each of the QueueEntry or ScheduleQueueEntry in the list. Note this will work
     * if and only if the list contains all ProcessQueueEntrys ot by all ScheduleQueueEntrys.
     * @param List list of QueueEntrys or ScheduleQueueEntrys to delete from their Queue.
     * @throws WTException  if unexpected problem occurred
     *
     **/
    void deleteEntries(List<? extends Persistable> queueEntries)
	throws WTException;

    /**
     * Delete all of the queue entries for a specified queue based on the queue entry status
     *
     * @param queue Queue to delete entries
     * @param status status of queue entries to delete
     * @exception WTException if unexpected problem occurred
     */
    void deleteEntries(ProcessingQueue queue, String status)
	throws WTException;

    /**
     * Delete all of the ScheduleQueueEntry's for a specified ScheduleQueue based on the ScheduleQueueEntry's
     * status
     * @param ScheduleQueue queue to delete entries
     * @param status String status of schedule queue entries to delete
     * @exception  WTException  if unexpected problem occurred
     */
    void deleteEntries(ScheduleQueue queue, String status)
	throws WTException;

    /**
     * Get an enumeration of the QueueEntry's for a specified Queue.
     *
     * @param queue PersistentQueue to retrieve entries from.
     * @exception WTException if unexpected problem occurred
     * @return Enumeration of QueueEntry current on the Queue.
     */
    Enumeration queueEntries(ProcessingQueue queue)
	throws WTException;

    /**
     * Get an enumeration of the ScheduleQueueEntry's for a specified ScheduleQueue
     * @param ScheduleQueue queue the ScheduleQueue to retrieve entries from
     * @exception WTException if unexpected problem occurred
     * @return  Enumeration of the ScheduleQueueEntry's on the queue
     */
    Enumeration queueEntries(ScheduleQueue queue)
	throws WTException;

    /**
     * Get an enumeration of the QueueEntry's for a specified Queue and QueueEntry status.
     *
     * @param queue PersistentQueue to retrieve entries from.
     * @param status status of the entries to retrieve
     * @exception WTException if unexpected problem occurred
     * @return Enumeration of QueueEntry current on the Queue with status.
     */
    Enumeration queueEntries(ProcessingQueue queue, String status)
	throws WTException;

    /**
     * Get an enumeration of the QueueEntry's for a specified Queue and Vector of QueueEntry's status.
     *
     * @param queue PersistentQueue to retrieve entries from.
     * @param status Vector of status values
     * @exception WTException if unexpected problem occurred
     * @return Enumeration of QueueEntry current on the Queue with status.
     */
    Enumeration queueEntries(ProcessingQueue queue, Vector status)
	throws WTException;

    /**
     * Get an enumeration of the ScheduleQueueEntry's for a specified ScheduleQueue with
     * a matching status.
     * @param ScheduleQueue queue the ScheduleQueue to retrieve entries from
     * @param String status the status of the ScheduleQueueEntry's to retrieve
     * @exception  WTException  if unexpected problem occurred
     * @return Enumeration of the ScheduleQueueEntry's of on the ScheduleQueue with the specified status
     */
    Enumeration queueEntries(ScheduleQueue queue, String status)
	throws WTException;

    /**
     * Saves the queue's executionHost and returns the queue.
     *
     * @param queue Queue with updated executionHost.
     * @param executionHost Name/url of the server that the queue will reside on.
     * @return PersistentQueue with updated executionHost
     * @exception WTException if unexpected problem occurred
     */
    ProcessingQueue setQueueExecutionHost(ProcessingQueue queue, String executionHost)
	throws WTException;

    /**
     * Saves and returns the ScheduleQueue with updated execution host
     * @param queue the queue to save
     * @param executionHost the execution host of the ScheduleQueue
     * @return  the updated ScheduleQueue
     * @exception  WTException if unexpected problem occurred
     * @see WtQueue#setExecutionHost(String)
     */
    ScheduleQueue setQueueExecutionHost(ScheduleQueue queue, String executionHost)
	throws WTException;

    /**
     * Use this method to create a new queue.  If a queue by the name "queueName" already exists
     * an exception will be thrown indicating this.  The new queue is then set to the QUEUE_ENABLED
     * state and it is set to active.  When a new queue is created it will begin to run immediately,
     * executing any queue entries that are added to it.
     *
     * @param queueName String name of the queue
     * @exception WTException if the queue already exists
     * @return the new queue
     */
    ProcessingQueue createQueue(String queueName, String executionHost)
	throws WTException;

    /**
     * Use this method to create a queue.  If a queue by the name "queueName" already
     * exists then that queue is returned.  If no queue exists, a new queue is created with
     * the name "queueName"
     *
     * @param queueName the name of the Queue that will be created or retrieved
     * @param returnExisting if set to true then existing queue will be returned
     * @exception WTException if unexpected problem occurred
     * @return new or existing queue
     */
    ProcessingQueue createQueue(String queueName, boolean returnExisting)
	throws WTException;

    /**
     * Use this method to create a queue.  If a queue by the name "queueName" already
     * exists then that queue is returned.  If no queue exists, a new queue is created with
     * the name "queueName".  The returnExisting and setActive flags indicate whether or not it
     * should return a queue if it already exists and whether it should start the queue if it has
     * to create it.
     *
     * @exception WTException if unexpected problem occurred
     * @return new or existing queue
     */
    ProcessingQueue createQueue(String queueName, boolean returnExisting, boolean setActive)
	throws WTException;

    /**
     * Creates a schedule queue that will run on the given execution host.
     */
    ScheduleQueue createScheduleQueue(String queueName, String executionHost)
	throws WTException;

    /**
     * Creates a schedule queue, or returns the existing one of that name when returnExisting is
     * true.
     */
    ScheduleQueue createScheduleQueue(String queueName, boolean returnExisting)
	throws WTException;

    /**
     * This method resets the entry to a Ready status on the queue so that it gets processed.
     *
     * @param queue Queue queue that holds the entry to be reset to ready
     * @param stringEntry queue entry to be reset to ready.
     * @exception WTException if unexpected problem occurred
     */
    void resetQueueEntry(ProcessingQueue queue, String stringEntry)
	throws WTException;

    /**
     * This method determines the type of a WtQueue, casts it so that it can determine
     * which queueentry to use. Finally it sets a queue with status READY, causing the queue entry
     * to get processed.
     *
     * @param  WtQueue queue the queue that the entry  will be reset to ready.
     * @param  String entry the name of a queue entry to reset to ready.
     * @exception  WTException  if unexpected problem occurred
     */
    void resetQueueEntry(ScheduleQueue queue, String entry)
	throws WTException;

    /**
     *  Resets entries of the queue to ready so that they are executed again.
     *
     * @param  WtQueue queue that the entry is associated with.
     * @deprecated
     * @exception WTException if unexpected problem occurred
     */
    @Deprecated
    public void resetQueueEntry(ScheduleQueue queue)
	throws WTException;

    /**
     * Deletes the entry corresponding to the id of queueEntry (queueEntry.getEntryNumber()).
     *
     * @param queueInfo QueueInfo corresponding to the queue that is to be acted on.
     * @param queueEntry QueueEntry that is to be deleted.
     * @exception WTException if unexpected problem occurred
     */
    void deleteEntry(QueueInfo queueInfo, QueueEntryInfo queueEntry)
	throws WTException;

    /**
     * Deletes the entry corresponding with wtQueueEntry from the queue wtQueue.
     *
     * @param wtQueue the queue that the wtQueueEntry should be delete from
     * @param wtQueueEntry the entry to be deleted from the queue wtQueue.
     */
    void deleteEntry(WtQueue wtQueue , WtQueueEntry wtQueueEntry )
	throws WTException;

    /**
     * Applies the changes described by updInfo to an entry of the queue and returns the updated
     * entry.
     */
    WtQueueEntry updateQueueEntry(WtQueue queue, UpdateEntry updInfo)
	throws WTException;

    /**
     * Saves the given entry of the queue and returns the result.
     */
    WtQueueEntry updateQueueEntry(WtQueue queue, WtQueueEntry wtQueueEntry)
	throws WTException;

    /**
     *  Sets the timer interval for the queue to a new value.
     *
     * @param queue the queue to set the polling interval on.
     * @param String seconds the number of seconds to set the queues polling interval to.
     * @deprecated
     * @exception WTException if unexpected problem occurred
     */
    @Deprecated
    WtQueue setPollingInterval(WtQueue queue, String seconds)
	throws WTException;

    /**
     * Takes the suspend duration as a string of seconds and returns the updated queue.
     */
    WtQueue setSuspendDuration(WtQueue queue, String seconds)
	throws WTException;

    /**
     * Takes the number of exception retries as a string and returns the updated queue.
     */
    WtQueue setExceptionRetries(WtQueue queue, String failedCount)
	throws WTException;

    /**
     * Enables thread-pool execution for the queue.
     */
    WtQueue enableThreadPoolExecution(WtQueue queue)
	throws WTException;

    /**
     * Turns thread-pool execution on or off depending on useThreadPool and returns the updated
     * queue.
     */
    WtQueue enableThreadPoolExecution(WtQueue queue, boolean useThreadPool)
	throws WTException;
	
	/**
	 * Deprecated entry point to start processing of the given processing queue.
	 */
	@Deprecated
    void startProcessing(ProcessingQueue processingQueue)
	throws WTException;

}
