/*
 * Holds what a receiving site needs to pull the data for an action item: the URL, the pull method
 * and a description of the method that handles the pulled stream. Both serialization routes, the
 * object stream and the persistent store, write the three fields after the parent's fields and
 * read them back in the same order.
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
 * An action item whose data the receiving site pulls from a URL with a pull method; the pipe
 * description says what is done with the pulled stream.
 */
public class ActionPullItem extends ActionShippingItem {
    static final long serialVersionUID = 1;

    private String fullUrl;
    private String pullMethod;
    /**
     * Kept apart from the inherited desc field: this one describes only what is done with the
     * pulled stream.
     */
    private MethodInvocationDesc pipeDesc;

    public static ActionPullItem newActionPullItem() throws WTException {
        return new ActionPullItem();
    }

    public String getFullUrl() {
        return fullUrl;
    }

    public void setFullUrl(String fullUrl) throws WTPropertyVetoException {
        this.fullUrl = fullUrl;
    }

    public String getPullMethod() {
        return pullMethod;
    }

    public void setPullMethod(String pullMethod) throws WTPropertyVetoException {
        this.pullMethod = pullMethod;
    }

    public MethodInvocationDesc getPipeDesc() {
        return pipeDesc;
    }

    public void setPipeDesc(MethodInvocationDesc pipeDesc) throws WTPropertyVetoException {
        this.pipeDesc = pipeDesc;
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        // ObjectInput reads by position, so fullUrl, pullMethod and pipeDesc must be read in
        // exactly this order. A new field has to be added at the same place in both methods.
        out.writeObject(fullUrl);
        out.writeObject(pullMethod);
        out.writeObject(pipeDesc);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The parent is read first, so the stream is already past the inherited fields when the
        // three fields of this class are read.
        super.readExternal(in);
        fullUrl = (String) in.readObject();
        pullMethod = (String) in.readObject();
        pipeDesc = (MethodInvocationDesc) in.readObject();
    }

    public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException {
        super.writeExternal(store);
        store.setString("fullUrl", fullUrl);
        store.setString("pullMethod", pullMethod);
        // pipeDesc is stored as a nested object under the name pipeDesc. The same flag is passed
        // back when it is read.
        store.writeObject("pipeDesc", pipeDesc, MethodInvocationDesc.class, true);
    }

    public void readExternal(PersistentRetrieveIfc retrieve) throws SQLException, DatastoreException {
        super.readExternal(retrieve);
        fullUrl = retrieve.getString("fullUrl");
        pullMethod = retrieve.getString("pullMethod");
        // The current value is passed in together with the name and class, and the returned object
        // replaces it.
        pipeDesc = (MethodInvocationDesc) retrieve.readObject("pipeDesc", pipeDesc, MethodInvocationDesc.class, true);
    }
}
