package wt.replication.export;

import java.sql.Timestamp;
import java.util.Locale;

import wt.replication.unit.WTUnit;
import wt.method.RemoteInterface;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Exports units: fills a unit with the export of its seed structures, now or on a schedule.
 */
@RemoteInterface
public interface ExportService {

    public WTUnit populateUnit(WTUnit unit) throws WTException;

    /**
     * Declares WTPropertyVetoException beside WTException, so callers must handle both.
     */
    public void scheduleExportOperation(WTUnit unit, Timestamp scheduledTime, String description, Locale locale)
        throws WTException, WTPropertyVetoException;
}
