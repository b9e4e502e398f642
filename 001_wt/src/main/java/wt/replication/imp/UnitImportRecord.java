package wt.replication.imp;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import java.sql.Timestamp;

import wt.replication.unit.UnitOperationRecord;
import wt.replication.unit.WTUnit;
import wt.scheduler.ScheduleItem;
import wt.util.WTException;

/**
 * The record of one run of the imports of a unit.
 */
@GenAsPersistable(superClass = UnitOperationRecord.class, versions = { -1478797847709594882L })
public class UnitImportRecord extends _UnitImportRecord {
    static final long serialVersionUID = 1;

    public static UnitImportRecord newUnitImportRecord(WTUnit unit, String description, ScheduleItem item, Timestamp startTime)
        throws WTException {
        UnitImportRecord record = new UnitImportRecord();
        // All fields come from the operation record's initialize, the same one the export and
        // receive records use.
        record.initialize(unit, description, item, startTime);
        return record;
    }
}
