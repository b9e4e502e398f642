package wt.scheduler;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import wt.util.WTException;

/**
 * A history whose outcome is recorded by the method that the run executes (it is passed to it
 * as an argument), not by the scheduler when the method returns.
 */
@GenAsPersistable(superClass = ScheduleHistory.class)
public class CountedHistory extends ScheduleHistory {
    static final long serialVersionUID = 1;

    /**
     * initialize runs before return. execScheduled leaves the status of a CountedHistory to the
     * four-argument method.
     */
    public static CountedHistory newCountedHistory() throws WTException {
        CountedHistory history = new CountedHistory();
        history.initialize();
        return history;
    }
}
