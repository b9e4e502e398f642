package wt.projmgmt.monitor;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The event of a change of the status, percent complete or finish of a plan, activity or deliverable: its monitored values before and after.
 */
public class StatusChangeEvent extends ProjMgmtEvent {

    static final long serialVersionUID = 1L;

    /**
     * The monitored values before and after the change. Percent complete in each is derived from
     * its own work values.
     */
    private MonitorInfo oldInfo;
    private MonitorInfo newInfo;

    public StatusChangeEvent() {
    }

    public static StatusChangeEvent newStatusChangeEvent() throws WTException {
        StatusChangeEvent event = new StatusChangeEvent();
        event.initialize();
        return event;
    }

    public MonitorInfo getOldInfo() {
        return oldInfo;
    }

    public void setOldInfo(MonitorInfo value) throws WTPropertyVetoException {
        this.oldInfo = value;
    }

    public MonitorInfo getNewInfo() {
        return newInfo;
    }

    public void setNewInfo(MonitorInfo value) throws WTPropertyVetoException {
        this.newInfo = value;
    }

    public String getConceptualClassname() {
        return StatusChangeEvent.class.getName();
    }

    /**
     * The infos follow the base fields, old then new; readExternal(ObjectInput) must read them in
     * this same order. Either may be null.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(oldInfo);
        output.writeObject(newInfo);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        oldInfo = (MonitorInfo) input.readObject();
        newInfo = (MonitorInfo) input.readObject();
    }

    /**
     * Stored under the names "oldInfo" and "newInfo" as MonitorInfo;
     * readExternal(PersistentRetrieveIfc) must use the same names and class.
     */
    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.writeObject("oldInfo", oldInfo, MonitorInfo.class, true);
        output.writeObject("newInfo", newInfo, MonitorInfo.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        oldInfo = (MonitorInfo) input.readObject("oldInfo", oldInfo, MonitorInfo.class, true);
        newInfo = (MonitorInfo) input.readObject("newInfo", newInfo, MonitorInfo.class, true);
    }
}
