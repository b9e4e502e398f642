/*
 * A confirmable item that names, by tracking ID, the item it confirms. AlertItem extends it to
 * carry a failure as well.
 */
package wt.wrmf.delivery;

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
 * The confirmation that the item with the confirmed tracking ID was delivered.
 */
public class Receipt extends ConfirmableShippingItem {
    static final long serialVersionUID = 1;

    /**
     * The tracking ID of the item being confirmed, not the receipt's own.
     */
    private TrackingID confirmsID;

    public static Receipt newReceipt() throws WTException {
        return new Receipt();
    }

    public TrackingID getConfirmsID() {
        return confirmsID;
    }

    public void setConfirmsID(TrackingID confirmsID) throws WTPropertyVetoException {
        this.confirmsID = confirmsID;
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        // confirmsID is written after the parent's fields, and AlertItem adds its failure after
        // this one, so reads must follow the same order through all three levels.
        out.writeObject(confirmsID);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        confirmsID = (TrackingID) in.readObject();
    }

    public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException {
        super.writeExternal(store);
        // The ID is stored as a nested TrackingID under the name confirmsID, and readExternal
        // reads it back under the same name.
        store.writeObject("confirmsID", confirmsID, TrackingID.class, true);
    }

    public void readExternal(PersistentRetrieveIfc retrieve) throws SQLException, DatastoreException {
        super.readExternal(retrieve);
        confirmsID = (TrackingID) retrieve.readObject("confirmsID", confirmsID, TrackingID.class, true);
    }
}
