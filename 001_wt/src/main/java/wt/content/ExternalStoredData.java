/*
 * Adds one field, the external location, to the state a content item already carries. Both
 * serialization forms write the superclass state first and this field after it, in Java
 * externalization and in the persistent store, and the read methods take them back in the same
 * order.
 */
package wt.content;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

/**
 * Content kept outside the vault: a file at a location that the server reads (an uploaded file not yet copied into a holder).
 */
public class ExternalStoredData extends ContentItem {

    static final long serialVersionUID = 1L;

    /**
     * The location the server reads the file from; null until set.
     */
    private String externalLocation;

    public ExternalStoredData() {
    }

    public String getExternalLocation() {
        return externalLocation;
    }

    public void setExternalLocation(String externalLocation) {
        this.externalLocation = externalLocation;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(externalLocation);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        externalLocation = (String) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        // Kept in the store column "externalLocation", which readExternal below reads back by that
        // same name.
        output.setString("externalLocation", externalLocation);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        externalLocation = input.getString("externalLocation");
    }
}
