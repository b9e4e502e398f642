package wt.replication.imp;

import java.beans.PropertyVetoException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Locale;

import wt.replication.unit.WTUnit;
import wt.method.RemoteInterface;
import wt.util.WTException;

/**
 * Imports units: schedules the import of the objects a received unit holds.
 */
@RemoteInterface
public interface ImportService {

    /**
     * Declares bean veto, file and I/O exceptions besides WTException, so callers must catch or
     * declare all of them.
     */
    public void scheduleImportOperation(WTUnit unit, Timestamp runDate, String description, byte[] seedData, Locale locale)
        throws WTException, PropertyVetoException, FileNotFoundException, IOException;
}
