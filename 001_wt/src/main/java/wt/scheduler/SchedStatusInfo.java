package wt.scheduler;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;

import wt.queue.StatusInfo;
import wt.util.WTException;

/**
 * The status of a run of a schedule item (READY, EXECUTING, RESCHEDULE, COMPLETED, FAILED,
 * ABORTED, ...), kept in its ScheduleHistory.
 */
@GenAsObjectMappable(superClass = StatusInfo.class)
public class SchedStatusInfo extends StatusInfo {
    static final long serialVersionUID = 1;

    /**
     * code is a StatusInfo code, such as StatusInfo.COMPLETED, which execScheduled passes.
     */
    public static SchedStatusInfo newSchedStatusInfo(String code) throws WTException {
        SchedStatusInfo info = new SchedStatusInfo();
        info.initialize(code);
        return info;
    }
}
