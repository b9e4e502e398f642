/*
 * A persistent binary link from a part (role A) to an export target (role B) that carries one
 * attribute, the export date. The factory sets both roles and leaves the date null until
 * setExportDate is called. The date is saved after the superclass data, both to Java object
 * streams and to the datastore. The datastore column is named by EXPORT_DATE.
 */
package wt.part;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.fc.ObjectToObjectLink;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;

/**
 * When a part (role A, "theWTPart") was last exported to an export target (role B,
 * "thePartExportTarget").
 */
@GenAsBinaryLink(superClass = ObjectToObjectLink.class,
        roleA = @GeneratedRole(name = "theWTPart", type = WTPart.class),
        roleB = @GeneratedRole(name = "thePartExportTarget", type = PartExportTarget.class),
        properties = { @GeneratedProperty(name = "exportDate", type = Timestamp.class) },
        tableProperties = @TableProperties(tableName = "PartExportInfo"))
public class PartExportInfo extends ObjectToObjectLink {

    static final long serialVersionUID = 1;

    // Serves as both the attribute name and the datastore column key, so changing it changes the
    // column read and written.
    public static final String EXPORT_DATE = "exportDate";

    private Timestamp exportDate;

    public static PartExportInfo newPartExportInfo(WTPart part, PartExportTarget target) throws WTException {
        PartExportInfo info = new PartExportInfo();
        // initialize sets both roles; exportDate remains null.
        info.initialize(part, target);
        return info;
    }

    public WTPart getTheWTPart() {
        return (WTPart) getRoleAObject();
    }

    public PartExportTarget getThePartExportTarget() {
        return (PartExportTarget) getRoleBObject();
    }

    public Timestamp getExportDate() {
        return exportDate;
    }

    // No check is made; null clears the date.
    public void setExportDate(Timestamp exportDate) {
        this.exportDate = exportDate;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        // Written after the superclass data; readExternal(ObjectInput) reads it in the same
        // position.
        output.writeObject(exportDate);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        exportDate = (Timestamp) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        // The same EXPORT_DATE key is used for writing and reading, which keeps the two in step.
        output.setTimestamp(EXPORT_DATE, exportDate);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        exportDate = input.getTimestamp(EXPORT_DATE);
    }
}
