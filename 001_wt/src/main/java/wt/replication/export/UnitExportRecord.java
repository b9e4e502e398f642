package wt.replication.export;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import java.sql.Timestamp;

import wt.replication.unit.UnitOperationRecord;
import wt.replication.unit.WTUnit;
import wt.scheduler.ScheduleItem;
import wt.util.WTException;

/**
 * The record of one run of the exports of a unit.
 */
@GenAsPersistable(superClass = UnitOperationRecord.class, versions = { -1478797847709594882L })
public class UnitExportRecord extends _UnitExportRecord {
    static final long serialVersionUID = 1;

    public static UnitExportRecord newUnitExportRecord(WTUnit unit, String description, ScheduleItem item, Timestamp startTime)
        throws WTException {
        UnitExportRecord record = new UnitExportRecord();
        // All fields come from the operation record's initialize, the same one the import and
        // receive records use.
        record.initialize(unit, description, item, startTime);
        return record;
    }
}
