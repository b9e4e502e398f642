/*
 * A persistable record with no fields of its own. Its serialization code only wraps the superclass
 * state with a stream version check, and its persistent-store form adds nothing to the superclass
 * columns.
 */
package wt.eff;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

/**
 * Records the change that created or deleted an effectivity statement.
 */
@GenAsPersistable
public class EffChangeAudit extends WTObject {
    static final long serialVersionUID = 1;

    /**
     * Leads the object stream so that reading can refuse a stream written with another layout.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 3422248589988404L;

    public void writeExternal(ObjectOutput output) throws IOException {
        // The version goes before the superclass state, and readExternal expects the same order.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        if (version != EXTERNALIZATION_VERSION_UID) {
            // A mismatch throws InvalidClassException before the superclass state is read.
            throw new InvalidClassException(getClass().getName(), "Local class not compatible: stream classdesc externalizationVersionUID="
                + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        super.readExternal(input);
    }

    /**
     * No columns are added beyond those the superclass writes.
     */
    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
    }
}
