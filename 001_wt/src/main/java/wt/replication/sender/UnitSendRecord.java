package wt.replication.sender;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;

import java.sql.Timestamp;

import wt.fc.ObjectReference;
import wt.intersvrcom.Site;
import wt.lifecycle.LifeCycleManaged;
import wt.replication.unit.UnitOperationRecord;
import wt.replication.unit.WTUnit;
import wt.scheduler.ScheduleItem;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The record of one sending of a unit to another site: the site, the user and team template it
 * is sent for, and the life cycle state of the sending.
 */
@GenAsPersistable(superClass = UnitOperationRecord.class, interfaces = { LifeCycleManaged.class }, versions = { 7934572988745633506L },
    properties = {
    @GeneratedProperty(name = "toUser", type = String.class),
    @GeneratedProperty(name = "toTeamTemplate", type = String.class),
    @GeneratedProperty(name = "theSiteReference", type = ObjectReference.class) })
public class UnitSendRecord extends _UnitSendRecord {
    static final long serialVersionUID = 1;

    /**
     * A new record of the sending of the unit to the site at the start time. The status message
     * is the record's description; the messages of success and failure go with the schedule item,
     * whose description the caller sets.
     */
    public static UnitSendRecord newUnitSendRecord(WTUnit unit, Site site, ScheduleItem item, String succMessage, String failMessage,
        String statusMsg, Timestamp startTime) throws WTException {
        // Use this factory, not the constructor, so that initialize runs on every record.
        UnitSendRecord record = new UnitSendRecord();
        // The status message becomes the record's description.
        record.initialize(unit, statusMsg, item, startTime);
        try {
            // A null site leaves the record with no destination site.
            if (site != null) {
                record.setSite(site);
            }
        }
        catch (WTPropertyVetoException e) {
            // A veto on the site is rethrown as a WTException, so callers see one exception type.
            throw new WTException(e);
        }
        return record;
    }
}
