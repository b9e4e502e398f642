/*
 * Value object naming the source of a built object by its unique id, mapped through
 * ObjectMappable. writeExternal and readExternal move the id under the UNIQUE_ID key, so both must
 * keep using the same key. The factory sets the id directly, and null is accepted.
 */
package wt.build;

import java.io.Serializable;
import java.sql.SQLException;

import wt.fc.ObjectMappable;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

/**
 * Identifies the source object that a built object came from, by the unique id of the source.
 */
public class BuildReference implements ObjectMappable, Serializable {
    static final long serialVersionUID = 1;

    /**
     * The key under which the id is written and read. Changing it stops values stored under the
     * old key from being read back.
     */
    public static final String UNIQUE_ID = "uniqueId";

    private String uniqueId;

    public static BuildReference newBuildReference(String uniqueId) {
        BuildReference reference = new BuildReference();
        reference.uniqueId = uniqueId;
        return reference;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        output.setString(UNIQUE_ID, uniqueId);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        uniqueId = input.getString(UNIQUE_ID);
    }
}
