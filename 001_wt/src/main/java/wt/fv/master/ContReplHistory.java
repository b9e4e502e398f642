package wt.fv.master;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import wt.scheduler.CountedHistory;
import wt.util.WTException;

/**
 * The history of a scheduled content replication run; its replication records point at it.
 */
@GenAsPersistable(superClass = CountedHistory.class)
public class ContReplHistory extends CountedHistory {
    static final long serialVersionUID = 1;

    /**
     * Create histories through this method so that initialize runs before the history is stored or
     * used.
     */
    public static ContReplHistory newContReplHistory() throws WTException {
        ContReplHistory history = new ContReplHistory();
        history.initialize();
        return history;
    }
}
