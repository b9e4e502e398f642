/*
 * An action item that also carries the description of a payload stream. Only the description is
 * serialized, and the stream is opened from it when it is needed.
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
 * An action item that carries a payload stream: the method called at the receiving site reads it.
 */
public class PayloadShippingItem extends ActionShippingItem {
    static final long serialVersionUID = 1;

    private PayloadInputStreamDesc payload;

    public static PayloadShippingItem newPayloadShippingItem() throws WTException {
        return new PayloadShippingItem();
    }

    public PayloadInputStreamDesc getPayload() {
        return payload;
    }

    public void setPayload(PayloadInputStreamDesc payload) throws WTPropertyVetoException {
        this.payload = payload;
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        // The payload is written after the parent's action description, and readExternal reads it
        // at the same position.
        out.writeObject(payload);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        // The parent's fields come first here as well, so the stream is positioned at the payload
        // when it is read.
        payload = (PayloadInputStreamDesc) in.readObject();
    }

    public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException {
        super.writeExternal(store);
        // The payload is stored as a small object, so the whole description must be serializable,
        // including any nested payload such as the one held by ObjectIS.
        store.setSmallObject("payload", payload);
    }

    public void readExternal(PersistentRetrieveIfc retrieve) throws SQLException, DatastoreException {
        super.readExternal(retrieve);
        payload = (PayloadInputStreamDesc) retrieve.getSmallObject("payload");
    }
}
