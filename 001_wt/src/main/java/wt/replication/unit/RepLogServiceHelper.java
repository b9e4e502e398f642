package wt.replication.unit;

import java.util.Locale;

import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.wrmf.logs.EventLog;
import wt.wrmf.logs.LogHelper;
import wt.wrmf.logs.LogRecord;

/**
 * Writes the messages of a running replication operation to the "replication" event log, each
 * as a record whose target is the unit. The operation registers its record (and the locale of its
 * messages) for the current thread while it runs.
 */
public class RepLogServiceHelper {

    public static final String LOG_NAME = "replication";

    /**
     * Held per thread, so operations on different threads log under their own records. Pooled
     * threads keep the value, so pair every register with unregister.
     */
    private static final ThreadLocal<Object[]> current = new ThreadLocal<Object[]>();

    public static void registerUnitOperationLog(UnitOperationRecord record, Locale locale) {
        // A second registration on the same thread replaces the first.
        current.set(new Object[] { record, locale });
    }

    /**
     * The receiver's form of the registration: the record and locale are registered as above; the
     * flag does not change where the messages go (always the "replication" event log).
     */
    public static void registerUnitOperationLog(UnitOperationRecord record, boolean remote, Locale locale) {
        registerUnitOperationLog(record, locale);
    }

    public static void unregisterUnitOperationLog() {
        current.remove();
    }

    /**
     * Writes the localized message to the event log under the registered operation (or only to
     * the trace file when none is registered).
     */
    public static void writeLogMessage(String resource, String key, Object[] args) throws WTException {
        Object[] op = current.get();
        // With no registration, messages use the server's default locale.
        Locale locale = (op == null) ? Locale.getDefault() : (Locale) op[1];
        String message = WTMessage.getLocalizedMessage(resource, key, args, locale);
        // Every message goes to the trace file, whether or not an operation is registered.
        ReplicationLog.writeLog(message);
        if (op == null) {
            return;
        }
        UnitOperationRecord record = (UnitOperationRecord) op[0];
        WTUnit unit = record.getUnit();
        String event = record.getClass().getName();
        // The event name is the record's simple class name, for example UnitSendRecord for a send.
        event = event.substring(event.lastIndexOf('.') + 1);
        LogRecord logRecord = new LogRecord(SessionHelper.manager.getPrincipal().getName(), LOG_NAME, event,
            (unit == null) ? null : unit.getName(), (unit == null) ? null : unit.getNumber(), message);
        EventLog log = LogHelper.service.getLog(LOG_NAME);
        // The log is created on first use, so no setup step is needed before the first write.
        if (log == null) {
            log = LogHelper.service.createLog(LOG_NAME);
        }
        LogHelper.service.writeRecord(log, logRecord);
    }
}
