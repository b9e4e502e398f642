package wt.scheduler;

import wt.util.WTException;

/**
 * A schedule item cannot be changed or run as asked.
 */
public class SchedulerException extends WTException {
    /**
     * The version for Java serialization.
     */
    static final long serialVersionUID = 1;

    /**
     * The message comes from resource and key, with inserts filled in.
     */
    public SchedulerException(Throwable cause, String resource, String key, Object[] inserts) {
        super(cause, resource, key, inserts);
    }
}
