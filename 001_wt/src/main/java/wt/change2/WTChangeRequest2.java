/*
 * Change request whose name and number live on its WTChangeRequest2Master, reached through
 * getMaster() via the master/iteration foreign key in the annotation. For object streams a version
 * marker precedes the inherited state, and readExternal rejects a different marker before reading
 * further. The persistent-store methods store nothing beyond the inherited columns.
 */
package wt.change2;

import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.MyRole;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import wt.enterprise.RevisionControlled;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

/**
 * A change request: asks for a change to product data.
 */
@GenAsPersistable(foreignKeys = @GeneratedForeignKey(name = "WTChangeRequest2MasterIteration",
    foreignKeyRole = @ForeignKeyRole(name = "master", type = WTChangeRequest2Master.class), myRole = @MyRole(name = "iteration")))
public class WTChangeRequest2 extends RevisionControlled implements VersionableChangeItem {
    static final long serialVersionUID = 1;

    // Yields null when no master is set. A master of another class triggers ClassCastException at
    // the cast.
    public String getName() {
        WTChangeRequest2Master master = (WTChangeRequest2Master) getMaster();
        return (master == null) ? null : master.getName();
    }

    // Same master as getName, so both values come from one object and are null together.
    public String getNumber() {
        WTChangeRequest2Master master = (WTChangeRequest2Master) getMaster();
        return (master == null) ? null : master.getNumber();
    }

    // Each stream read compares its first long to this; a new value makes earlier streams of this
    // class unreadable.
    public static final long EXTERNALIZATION_VERSION_UID = 2173954859602484L;

    public void writeExternal(ObjectOutput output) throws IOException {
        // Has to come first since readExternal reads the marker before delegating.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        // Mismatch aborts with InvalidClassException, reporting stream and local values, before
        // inherited fields are read.
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(getClass().getName(), "Local class not compatible: stream classdesc externalizationVersionUID="
                + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        super.readExternal(input);
    }

    // No marker here; only inherited columns reach the store.
    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
    }
}
