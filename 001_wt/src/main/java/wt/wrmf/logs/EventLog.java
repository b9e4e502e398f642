package wt.wrmf.logs;

import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * A named event log; its records are in the file of its name (and backups by segment number).
 */
public class EventLog extends _EventLog {

    static final long serialVersionUID = 1;

    public static EventLog newEventLog(String name) throws WTException {
        EventLog log = new EventLog();
        try {
            // A veto from setName is rethrown as a WTException, so callers handle one exception
            // type.
            log.setName(name);
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return log;
    }
}
