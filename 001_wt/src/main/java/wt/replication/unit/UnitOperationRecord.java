package wt.replication.unit;

import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.MyRole;

import java.sql.Timestamp;

import wt.content.ContentHolder;
import wt.fc.Item;
import wt.org.WTPrincipalReference;
import wt.scheduler.ScheduleItem;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The record of one replication operation (export, import, send, receive) of a unit: its
 * schedule item, its times, its status and its log (as content).
 */
@GenAsPersistable(superClass = Item.class, interfaces = { ContentHolder.class }, versions = { -4792548717924844855L }, properties = {
    @GeneratedProperty(name = "description", type = String.class),
    @GeneratedProperty(name = "startTime", type = Timestamp.class),
    @GeneratedProperty(name = "finishTime", type = Timestamp.class),
    @GeneratedProperty(name = "creator", type = WTPrincipalReference.class),
    @GeneratedProperty(name = "status", type = UnitReplicationStatus.class) },
    foreignKeys = {
    @GeneratedForeignKey(name = "SchedItemLink", foreignKeyRole = @ForeignKeyRole(name = "theScheduleItem", type = ScheduleItem.class),
        myRole = @MyRole(name = "theUnitOperationRecord"), myRoleIsRoleA = false),
    @GeneratedForeignKey(name = "UnitOperationLink", foreignKeyRole = @ForeignKeyRole(name = "unit", type = WTUnit.class),
        myRole = @MyRole(name = "theUnitOperationRecord"), myRoleIsRoleA = false) })
public abstract class UnitOperationRecord extends _UnitOperationRecord {
    // Serialized form version; keep it unless the stored fields change.
    static final long serialVersionUID = 1;

    /**
     * Sets up a new record of an operation on the unit, scheduled at the given time, with the
     * current user as creator and the status SCHEDULED.
     */
    protected void initialize(WTUnit unit, String description, ScheduleItem item, Timestamp startTime) throws WTException {
        // The base item is initialized first, so the properties below are set on an initialized
        // object.
        super.initialize();
        try {
            setUnit(unit);
            setDescription(description);
            // Without a schedule item the record gets no SchedItemLink, but it is still given the
            // status SCHEDULED.
            if (item != null) {
                setScheduleItem(item);
            }
            setStartTime(startTime);
            // The creator is the principal of the session that sets the record up. It is not
            // whoever later runs the operation.
            setCreator(WTPrincipalReference.newWTPrincipalReference(wt.session.SessionHelper.manager.getPrincipal()));
            setStatus(UnitReplicationStatus.SCHEDULED);
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }
}
