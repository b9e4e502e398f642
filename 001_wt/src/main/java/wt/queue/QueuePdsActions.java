package wt.queue;

import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.batch.DeleteBatchSpec;
import wt.fc.batch.UpdateBatchSpec;
import wt.fc.batch.UpdateColumnExpression;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.CompositeWhereExpression;
import wt.query.ConstantExpression;
import wt.query.LogicalOperator;
import wt.query.QueryException;
import wt.query.SearchCondition;
import wt.util.WTException;

/**
 * Bulk SQL helpers for queue entries. Any queue that is not a ProcessingQueue is treated as a
 * ScheduleQueue, and the entry table is chosen to match.
 */
class QueuePdsActions{

    /**
     * Remove all entries in the specified queue from the database
     * @param queue the queue to be purged
     * @return the number of rows deleted
     */    
    static int deleteQueueEntries(WtQueue queue) throws WTException{
        int updatedRows = -1;
        // The target table must match the table in the where clause; both are chosen through
        // typeProcessQueue.
        boolean processQueue = typeProcessQueue(queue);

        DeleteBatchSpec delSpec = new DeleteBatchSpec();
        try {
            if (processQueue) {
                delSpec.setTarget(new ClassTableExpression(QueueEntry.class));
            } else { //then ScheduleQueue
                delSpec.setTarget(new ClassTableExpression(ScheduleQueueEntry.class));
            }
            // Limits the delete to this queue's entries through queueRef.key. Without it, every
            // queue's entries would be removed.
            delSpec.setWhere(queueEntriesSearchCondition(queue));
        } catch (Exception e) {
            throw new WTException(e);
        }
        updatedRows = PersistenceServerHelper.manager.execute(delSpec);
        return updatedRows;
    } // deleteQueueEntries

    /**
     * Update all entries of the queue to 'markedForDelete' = true
     * @param queue the queue in need of marking all entries
     */
    static int markForDeletion(WtQueue queue) throws WTException{
        int updatedRows = -1;
        // markForDelete is stored as 1 for true; the query in queueEntriesMarkedForDeletion
        // compares against the same value.
        Integer one = new Integer(1);
        UpdateBatchSpec upSpec = new UpdateBatchSpec();

        UpdateColumnExpression upColumn = new UpdateColumnExpression();
        try {
            if (typeProcessQueue(queue)) { //then QueueEntry
                upSpec.setTarget(new ClassTableExpression(QueueEntry.class));
                upColumn.setAttribute(new ClassAttribute(QueueEntry.class, "thePersistInfo.markForDelete"));
            } else { //then ScheduleQueueEntry
                upSpec.setTarget(new ClassTableExpression(ScheduleQueueEntry.class));
                upColumn.setAttribute(new ClassAttribute(ScheduleQueueEntry.class, "thePersistInfo.markForDelete"));
            }
            upColumn.setValue(new ConstantExpression(one));
            upSpec.setUpdateColumns(new UpdateColumnExpression[] {upColumn});
            upSpec.setWhere(queueEntriesSearchCondition(queue));
        } catch (Exception e) {
            throw new WTException(e);
        }
        // Perform the UPDATE.
        updatedRows = PersistenceServerHelper.manager.execute(upSpec);
        return updatedRows;
    } // markForDeletion

    /**
     * Identify if the queue is a ProcessingQueue.
     *
     * @param queue the queue needing to be checked for type ProcessingQueue
     */
    static boolean typeProcessQueue(WtQueue queue) {
        boolean isProcessQueue;
        // Any WtQueue that is not a ProcessingQueue, including other subclasses, falls to the
        // ScheduleQueue branch.
        if (queue instanceof ProcessingQueue) {
            isProcessQueue = true;
        }
        else { // it must be a ScheduleQueue
            isProcessQueue = false;
        }
        return isProcessQueue;
    } // typeProcessQueue
    
    /**
     * Return a SearchCondition object for all queue entries in the specified
     * queue.
     *
     * @param queue the queue to get the find criteria
     * @exception QueryException
     */
    static SearchCondition queueEntriesSearchCondition(WtQueue queue)
                                                        throws QueryException {
        SearchCondition whereClause = null;

        // determine type of queue and change table reference accordingly
        if (typeProcessQueue(queue)) { //then QueueEntry
            whereClause = new SearchCondition(QueueEntry.class,
                "queueRef.key",
                "=", PersistenceHelper.getObjectIdentifier(queue)
            );
        }
        else { //then ScheduleQueueEntry
            whereClause = new SearchCondition(ScheduleQueueEntry.class,
                "queueRef.key",
                "=", PersistenceHelper.getObjectIdentifier(queue)
            );
        }
        return whereClause;
    } // queueEntriesSearchCondition

    /**
     * Delete all entries of this queue that are marked for deletion and whose
     * status is neither READY nor RESCHEDULE.
     *
     * @param queue the queue to purge
     */
    static int deleteOtherStatus (WtQueue queue) throws WTException {
        int updatedRows = -1;
        DeleteBatchSpec delSpec = new DeleteBatchSpec();
        try {
            // init target
            if (typeProcessQueue(queue)){
                delSpec.setTarget(new ClassTableExpression(QueueEntry.class));
            } else {
                delSpec.setTarget(new ClassTableExpression(ScheduleQueueEntry.class));
            }
            // init where
            delSpec.setWhere(queueEntriesSearchCondition(queue));
            // append and markForDelete = 1
            delSpec.appendWhere(queueEntriesMarkedForDeletion(queue), LogicalOperator.AND);
            // append and status not in the list
            delSpec.appendWhere(
                queueEntriesWithStatusNot(Arrays.asList(new String[] { "READY", "RESCHEDULE" }), queue),
                LogicalOperator.AND);
        } catch (Exception e) {
            throw new WTException(e);
        }
        updatedRows = PersistenceServerHelper.manager.execute(delSpec);
        return updatedRows;
    } // deleteOtherStatus

    static SearchCondition queueEntriesMarkedForDeletion(WtQueue queue) throws WTException {
        SearchCondition whereClause = null;
        // determine type of queue and change table reference accordingly
        if (typeProcessQueue(queue)) { //then QueueEntry
            whereClause = new SearchCondition(QueueEntry.class,
                "thePersistInfo.markForDelete", "=", 1L);
        } else {
            whereClause = new SearchCondition(ScheduleQueueEntry.class,
                "thePersistInfo.markForDelete", "=", 1L);
        }
        return whereClause;
    } // queueEntriesMarkedForDeletion

    static CompositeWhereExpression queueEntriesWithStatusNot(List<String> statusList,
            WtQueue queue)
            throws WTException {
        // The conditions are joined with AND, so the result means "status not in list". An empty
        // list adds no condition.
        CompositeWhereExpression whereClause = new CompositeWhereExpression(LogicalOperator.AND);
        // determine type of queue and change table reference accordingly
        if (typeProcessQueue(queue)) {
            for (String status:statusList) {
                whereClause.append(new SearchCondition(QueueEntry.class,
                    "statusInfo.code", "<>", status));
            }
        } else {
            for (String status:statusList) {
                whereClause.append(new SearchCondition(ScheduleQueueEntry.class,
                    "statusInfo.code", "<>", status));
            }
        }
        return whereClause;
    } // queueEntriesWithStatusNot

    /**
     * Remove all entries in the specified queue from the database
     * where entry is in the list
     * @param queue the queue to be purged
     * @param entryList the list of QueueEntry or ScheduleQueueEntry to remove
     * The logic is hard coded to list of one type.
     * @return the number of rows deleted
     */
    static int deleteQueueEntries(WtQueue queue, List<? extends Persistable> entryList) throws WTException{
        int updatedRows = -1;
        DeleteBatchSpec delSpec = new DeleteBatchSpec();
        try {
            boolean processQueue = typeProcessQueue(queue);
            if (processQueue) {
                delSpec.setTarget(new ClassTableExpression(QueueEntry.class));
            } else { //then ScheduleQueue
                delSpec.setTarget(new ClassTableExpression(ScheduleQueueEntry.class));
            }
            delSpec.setWhere(queueEntriesSearchCondition(queue));
            // The entry numbers are ANDed with the queue condition, so listed entries that belong
            // to another queue are left untouched.
            delSpec.appendWhere(queueEntriesList(entryList, processQueue), LogicalOperator.AND);
        } catch (Exception e) {
            throw new WTException(e);
        }
        updatedRows = PersistenceServerHelper.manager.execute(delSpec);
        return updatedRows;
    } // deleteQueueEntries

    /**
     * Update all entries of the queue to 'markedForDelete' = true
     * where entry is in the list entryList.
     * @param queue the queue in need of marking all entries
     * @param entryList the list of QueueEntry or ScheduleQueueEntry to mark
     * The logic is hard coded to list of one type.
     */
    static int markForDeletion(WtQueue queue, List<? extends Persistable> entryList) throws WTException{
        int updatedRows = -1;
        Integer one = new Integer(1);
        UpdateBatchSpec upSpec = new UpdateBatchSpec();
        UpdateColumnExpression upColumn = new UpdateColumnExpression();
        try {
            boolean processQueue = typeProcessQueue(queue);
            if (processQueue) { //then QueueEntry
                upSpec.setTarget(new ClassTableExpression(QueueEntry.class));
                upColumn.setAttribute(new ClassAttribute(QueueEntry.class, "thePersistInfo.markForDelete"));
            } else { //then ScheduleQueueEntry
                upSpec.setTarget(new ClassTableExpression(ScheduleQueueEntry.class));
                upColumn.setAttribute(new ClassAttribute(ScheduleQueueEntry.class, "thePersistInfo.markForDelete"));
            }
            upColumn.setValue(new ConstantExpression(one));
            upSpec.setUpdateColumns(new UpdateColumnExpression[] {upColumn});
            upSpec.setWhere(queueEntriesSearchCondition(queue));
            upSpec.appendWhere(queueEntriesList(entryList, processQueue), LogicalOperator.AND);
        } catch (Exception e) {
            throw new WTException(e);
        }
        // Perform the UPDATE.
        updatedRows = PersistenceServerHelper.manager.execute(upSpec);
        return updatedRows;
    } // markForDeletion

    /**
     * SearchCondition where entryNumber is in the list entryList.
     * @param entryList the list of QueueEntry or ScheduleQueueEntry to search for
     * @param processQueue true if ProcessQueue and QueueEntry objects
     * The logic is hard coded to list of one type.
     */
    static SearchCondition queueEntriesList(List<? extends Persistable> entryList, boolean processQueue) throws QueryException {
        SearchCondition whereClause = null;
        // Every element must be of the single type matching processQueue, or the casts below throw
        // ClassCastException. For example, a list of two QueueEntry objects gives an array of two
        // entry numbers, used in an IN condition.
        long[] objects = new long[entryList.size()];
        int i = 0;
        for (ListIterator li = entryList.listIterator(); li.hasNext(); ) {
            if (processQueue) {
                objects[i++] = ((QueueEntry)li.next()).getEntryNumber();
            } else {
                objects[i++] = ((ScheduleQueueEntry)li.next()).getEntryNumber();
            }
        }
        // determine type of queue and change object reference accordingly
        if (processQueue) {
            whereClause = new SearchCondition(new ClassAttribute(
                QueueEntry.class, "entryNumber"), "IN",
                    new ArrayExpression(objects));
        } else {
           whereClause = new SearchCondition(new ClassAttribute(
                ScheduleQueueEntry.class, "entryNumber"), "IN",
                    new ArrayExpression(objects));
        }
        return whereClause;
    } // queueEntriesList
}
