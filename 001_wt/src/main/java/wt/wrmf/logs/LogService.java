package wt.wrmf.logs;

import wt.method.RemoteInterface;
import wt.util.WTException;

/**
 * Keeps the event logs of the delivery framework: each log is a stored object naming an XML file
 * of records in the log directory.
 */
@RemoteInterface
public interface LogService {

    /** Appends the record to the log's file; returns the log as saved (its segment may change). */
    public EventLog writeRecord(EventLog log, LogRecord record) throws WTException;

    public EventLog createLog(String name) throws WTException;

    /**
     * Pass the log as last returned by writeRecord, because its segment may differ from an older
     * copy.
     */
    public void deleteLog(EventLog log) throws WTException;

    /** The log of that name, or null. */
    public EventLog getLog(String name) throws WTException;
}
