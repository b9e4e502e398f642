/*
 * Adds to a confirmable item the description of a method call for the receiving site, and carries
 * that description through both serialization routes after the parent's state. Subclasses call
 * these methods first and then add their own fields.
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
 * An item that asks the receiving site to call a method (its description).
 */
public class ActionShippingItem extends ConfirmableShippingItem {
    static final long serialVersionUID = 1;

    private MethodInvocationDesc desc;

    public static ActionShippingItem newActionShippingItem() throws WTException {
        return new ActionShippingItem();
    }

    public MethodInvocationDesc getDesc() {
        return desc;
    }

    public void setDesc(MethodInvocationDesc desc) throws WTPropertyVetoException {
        this.desc = desc;
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        // desc is written after everything the parent writes, and readExternal must read it at the
        // same position.
        out.writeObject(desc);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        desc = (MethodInvocationDesc) in.readObject();
    }

    public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException {
        super.writeExternal(store);
        // The store and the object stream have separate formats, so a new field must be added to
        // all four read and write methods.
        store.writeObject("desc", desc, MethodInvocationDesc.class, true);
    }

    public void readExternal(PersistentRetrieveIfc retrieve) throws SQLException, DatastoreException {
        super.readExternal(retrieve);
        desc = (MethodInvocationDesc) retrieve.readObject("desc", desc, MethodInvocationDesc.class, true);
    }
}
