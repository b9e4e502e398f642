package wt.scheduler;

import java.util.Enumeration;

import wt.query.QuerySpec;
import wt.queue.MethodArgument;
import wt.queue.WtQueue;
import wt.util.WTException;

/**
 * The scheduler: it keeps schedule items and runs each item's method on its schedule queue at the
 * item's times, recording each run in a ScheduleHistory.
 */
public interface SchedulingService {

    /**
     * Returns the items that the given query selects.
     */
    public Enumeration getScheduleItems(QuerySpec queryspec) throws WTException;

    /**
     * Stores the item with the arguments of its method and schedules its first run.
     */
    public ScheduleItem addItem(ScheduleItem scheduleitem, ScheduleMethodArg[] args) throws WTException;

    /**
     * Like addItem, on the given queue.
     */
    public ScheduleItem addItem(ScheduleItem scheduleitem, ScheduleMethodArg[] args, WtQueue wtqueue) throws WTException;

    /**
     * Marks the item cancelled, so it is not run again.
     */
    public void cancelItem(ScheduleItem scheduleitem) throws WTException;

    public ScheduleItem modifyItem(ScheduleItem scheduleitem) throws WTException;

    /**
     * Starts the item's run on its schedule queue.
     */
    public void startExecution(ScheduleItem scheduleitem) throws WTException;

    /**
     * The arguments, in order. Their types form the signature that ScheduleItem.execute looks up,
     * so this order and these types must match the target method's parameters.
     */
    public MethodArgument[] getItemMethodArguments(ScheduleItem scheduleitem) throws WTException;

    public Enumeration getItemMethodArgs(ScheduleItem scheduleitem) throws WTException;

    /**
     * The ScheduleHistory records of the item's runs.
     */
    public Enumeration getItemHistories(ScheduleItem scheduleitem) throws WTException;

    public void removeItem(ScheduleItem scheduleitem) throws WTException;

    public void removeItem(ScheduleItem scheduleitem, boolean startupInitialization) throws WTException;

    /**
     * Runs the item now instead of waiting for its next time.
     */
    public ScheduleItem executeItemImmediately(ScheduleItem scheduleitem) throws WTException;

    public boolean isQueueEntryActive(ScheduleItem scheduleitem) throws WTException;

    /**
     * Returns how many running executions of the item were aborted.
     */
    public int abortExecutingItems(ScheduleItem scheduleitem) throws WTException;

    public boolean removeMethodFromScheduleQueue(ScheduleItem scheduleitem, boolean startupInitialization) throws WTException;
}
