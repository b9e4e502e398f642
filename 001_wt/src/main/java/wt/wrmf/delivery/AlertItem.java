/*
 * A receipt that also carries the Throwable describing a failure. Both serialization routes write
 * it after the receipt's own fields.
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
 * Tells the sender that the item with the confirmed tracking ID failed, with the failure.
 */
public class AlertItem extends Receipt {
    static final long serialVersionUID = 1;

    private Throwable alert;

    public static AlertItem newAlertItem() throws WTException {
        return new AlertItem();
    }

    public Throwable getAlert() {
        return alert;
    }

    public void setAlert(Throwable alert) throws WTPropertyVetoException {
        this.alert = alert;
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        // The Throwable goes through Java serialization, so its fields and cause chain must be
        // serializable, and its class must be loadable where it is read.
        out.writeObject(alert);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        alert = (Throwable) in.readObject();
    }

    public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException {
        super.writeExternal(store);
        // In the store the failure is kept as a small object under the name alert, not as a nested
        // mapped object like the TrackingID in Receipt.
        store.setSmallObject("alert", alert);
    }

    public void readExternal(PersistentRetrieveIfc retrieve) throws SQLException, DatastoreException {
        super.readExternal(retrieve);
        alert = (Throwable) retrieve.getSmallObject("alert");
    }
}
