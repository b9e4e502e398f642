package wt.replication.receiver;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import java.sql.Timestamp;

import wt.replication.unit.UnitOperationRecord;
import wt.replication.unit.WTUnit;
import wt.scheduler.ScheduleItem;
import wt.util.WTException;

/**
 * The record of one run of the receipt of a unit sent by another site. It adds no fields to those
 * of an operation record.
 */
@GenAsPersistable(superClass = UnitOperationRecord.class)
public class UnitReceiveRecord extends UnitOperationRecord {
    static final long serialVersionUID = 1;

    public static UnitReceiveRecord newUnitReceiveRecord(WTUnit unit, String description, ScheduleItem item, Timestamp startTime)
        throws WTException {
        UnitReceiveRecord record = new UnitReceiveRecord();
        // All fields come from the shared operation record initialize, like the export and import
        // records.
        record.initialize(unit, description, item, startTime);
        return record;
    }

    /**
     * Reports this class's own name, so the record is typed as a receive record rather than as its
     * parent operation record.
     */
    public String getConceptualClassname() {
        return UnitReceiveRecord.class.getName();
    }
}
