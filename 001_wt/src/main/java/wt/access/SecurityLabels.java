package wt.access;

import java.sql.SQLException;

import wt.fc.ObjectMappable;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

/**
 * The security labels of an object, kept as their string form ("label=value,..."), stored in
 * line with the object.
 */
public class SecurityLabels implements ObjectMappable, java.io.Serializable {

    static final long serialVersionUID = 1L;

    private String labels;

    public SecurityLabels() {
    }

    protected SecurityLabels(String labels) {
        this.labels = labels;
    }

    public static SecurityLabels newSecurityLabels(String labels) throws wt.util.WTException {
        return new SecurityLabels(labels);
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        output.setString("labels", labels);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        labels = input.getString("labels");
    }

    public String toString() {
        return labels;
    }
}
