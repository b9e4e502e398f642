/*
 * Represents an owner change as a pair of principal references, old and new, on top of
 * ProjMgmtEvent. It follows the same pattern as DeadlineChangeEvent: a factory that initializes,
 * plain getters and setters, and two serialization paths that each handle the superclass first.
 */
package wt.projmgmt.monitor;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import wt.org.WTPrincipalReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The event of a change of the owner of a plan, activity or deliverable.
 */
public class OwnerChangeEvent extends ProjMgmtEvent {

    static final long serialVersionUID = 1L;

    /**
     * The owners are held as references rather than principals; the setters store any value, null
     * included, without checks.
     */
    private WTPrincipalReference oldOwner;
    private WTPrincipalReference newOwner;

    public OwnerChangeEvent() {
    }

    /**
     * Use this factory rather than the constructor so that initialize() runs.
     */
    public static OwnerChangeEvent newOwnerChangeEvent() throws WTException {
        OwnerChangeEvent event = new OwnerChangeEvent();
        event.initialize();
        return event;
    }

    public WTPrincipalReference getOldOwner() {
        return oldOwner;
    }

    public void setOldOwner(WTPrincipalReference value) throws WTPropertyVetoException {
        this.oldOwner = value;
    }

    public WTPrincipalReference getNewOwner() {
        return newOwner;
    }

    public void setNewOwner(WTPrincipalReference value) throws WTPropertyVetoException {
        this.newOwner = value;
    }

    public String getConceptualClassname() {
        return OwnerChangeEvent.class.getName();
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(oldOwner);
        output.writeObject(newOwner);
    }

    /**
     * The read order must match writeExternal: superclass state, then oldOwner, then newOwner.
     * Both are cast back to WTPrincipalReference, so a stream holding another type in either place
     * fails with ClassCastException.
     */
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        oldOwner = (WTPrincipalReference) input.readObject();
        newOwner = (WTPrincipalReference) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.writeObject("oldOwner", oldOwner, WTPrincipalReference.class, true);
        output.writeObject("newOwner", newOwner, WTPrincipalReference.class, true);
    }

    /**
     * Each reference is read back under the same column name it was stored under; the current
     * field value and the class are also passed to readObject.
     */
    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        oldOwner = (WTPrincipalReference) input.readObject("oldOwner", oldOwner, WTPrincipalReference.class, true);
        newOwner = (WTPrincipalReference) input.readObject("newOwner", newOwner, WTPrincipalReference.class, true);
    }
}
