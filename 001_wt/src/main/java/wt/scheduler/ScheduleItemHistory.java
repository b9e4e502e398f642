package wt.scheduler;

/**
 * The link of a schedule item to the histories of its runs.
 */
public class ScheduleItemHistory extends _ScheduleItemHistory {
    static final long serialVersionUID = 1;

    /**
     * Takes no initialization, unlike newScheduleItem, and carries no fields of its own.
     */
    public static ScheduleItemHistory newScheduleItemHistory() {
        return new ScheduleItemHistory();
    }
}
