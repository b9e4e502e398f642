package wt.projmgmt.monitor;

import wt.projmgmt.execution.ExecutionObject;
import wt.projmgmt.resource.Work;
import wt.util.WTException;

/**
 * The monitored values of a plan, activity, work item or deliverable: status, estimated finish,
 * work and cost. The percent complete is the share of the total work that is performed.
 */
public class MonitorInfo extends _MonitorInfo {

    static final long serialVersionUID = 1L;

    public MonitorInfo() {
    }

    public static MonitorInfo newMonitorInfo() throws WTException {
        return new MonitorInfo();
    }

    /** The monitored values of the object, as they are now. */
    public static MonitorInfo newMonitorInfo(ExecutionObject object) throws WTException {
        // Percent complete is not copied, because getPercentComplete derives it from the work
        // values set here.
        MonitorInfo info = new MonitorInfo();
        info.setExecStatus(object.getHealthStatus());
        info.setFinishDate(object.getEstimatedFinishDate());
        info.setTotalWork(object.getTotalWork());
        info.setPerformedWork(object.getPerformedWork());
        info.setTotalWorkCost(object.getTotalWorkCost());
        info.setCurrentWorkCost(object.getCurrentWorkCost());
        return info;
    }

    /** The performed work as a percentage (0 to 100) of the total work. */
    public int getPercentComplete() {
        Work total = getTotalWork();
        Work performed = getPerformedWork();
        // No work values, or a total of zero or less, gives 0 rather than a division by zero.
        if (total == null || performed == null || total.doubleValue() <= 0.0) {
            return 0;
        }
        // Example: 7.5 performed of 30 total gives round(25.0) = 25. 40 of 30 gives 133, cut to
        // 100 below; negative work gives 0.
        long percent = Math.round(100.0 * performed.doubleValue() / total.doubleValue());
        return (int) Math.max(0L, Math.min(100L, percent));
    }

    /** Gives the object these values, and returns it. */
    public ExecutionObject setToObject(ExecutionObject object) throws WTException {
        object.setHealthStatus(getExecStatus());
        object.setEstimatedFinishDate(getFinishDate());
        object.setTotalWork(getTotalWork());
        object.setPerformedWork(getPerformedWork());
        object.setTotalWorkCost(getTotalWorkCost());
        object.setCurrentWorkCost(getCurrentWorkCost());
        // Derived from this info's work values, so it always agrees with the total and performed
        // work just set.
        object.setPercentComplete(getPercentComplete());
        return object;
    }
}
