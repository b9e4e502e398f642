package wt.replication.unit;

import wt.scheduler.ScheduleItem;
import wt.scheduler.ScheduleMethodArg;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The server side of the replication unit service: the scheduled operations of units.
 */
public interface WTUnitServerService {

    /**
     * This service is reached through WTUnitServerHelper.service. Each method takes the operation
     * record whose schedule it manages.
     */
    public void deleteScheduledOperation(UnitOperationRecord operation) throws WTException, WTPropertyVetoException;

    public void createScheduledOperation(UnitOperationRecord operation, ScheduleItem item, ScheduleMethodArg[] args, boolean scheduleActive)
        throws WTException;

    public void enableScheduledOperation(UnitOperationRecord operation) throws WTException;
}
