/*
 * Records a deadline change as the deadline's value before and after the change, on top of what
 * ProjMgmtEvent holds. Both timestamps go through stream serialization and datastore storage, and
 * each path handles the superclass first so the inherited fields come ahead of the deadlines.
 */
package wt.projmgmt.monitor;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The event of a change of the deadline of a plan, activity or deliverable.
 */
public class DeadlineChangeEvent extends ProjMgmtEvent {

    static final long serialVersionUID = 1L;

    /**
     * Either deadline may be null; the setters store whatever they are given without any check.
     */
    private Timestamp oldDeadline;
    private Timestamp newDeadline;

    public DeadlineChangeEvent() {
    }

    /**
     * Use this to build the event: unlike the bare constructor, it calls initialize() before
     * returning.
     */
    public static DeadlineChangeEvent newDeadlineChangeEvent() throws WTException {
        DeadlineChangeEvent event = new DeadlineChangeEvent();
        event.initialize();
        return event;
    }

    public Timestamp getOldDeadline() {
        return oldDeadline;
    }

    public void setOldDeadline(Timestamp value) throws WTPropertyVetoException {
        this.oldDeadline = value;
    }

    public Timestamp getNewDeadline() {
        return newDeadline;
    }

    public void setNewDeadline(Timestamp value) throws WTPropertyVetoException {
        this.newDeadline = value;
    }

    public String getConceptualClassname() {
        return DeadlineChangeEvent.class.getName();
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(oldDeadline);
        output.writeObject(newDeadline);
    }

    /**
     * Reads must mirror writeExternal exactly: superclass fields first, then the old deadline,
     * then the new one. Swapping the two reads would swap the values.
     */
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        oldDeadline = (Timestamp) input.readObject();
        newDeadline = (Timestamp) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setTimestamp("oldDeadline", oldDeadline);
        output.setTimestamp("newDeadline", newDeadline);
    }

    /**
     * Each value is fetched by column name, so these names must match those used by the store
     * method above.
     */
    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        oldDeadline = input.getTimestamp("oldDeadline");
        newDeadline = input.getTimestamp("newDeadline");
    }
}
