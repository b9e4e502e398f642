/*
 * Models a consumable project resource as a unit label plus a maximum count of units, with a
 * factory that attaches it to a plan. Both externalization paths append the count and the label
 * after the superclass fields.
 */
package wt.projmgmt.resource;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;

/**
 * A material used by a project, of which a number of units is available.
 */
public class MaterialResource extends ProjectResource {

    static final long serialVersionUID = 1L;

    /**
     * Defaults to 0 until set; no range check is made, so a negative count is stored as given.
     */
    private int maxUnits;
    private String materialLabel;

    public MaterialResource() {
    }

    public static MaterialResource newMaterialResource(wt.projmgmt.execution.ProjectPlan plan) throws WTException {
        MaterialResource resource = new MaterialResource();
        try {
            resource.setPlan(plan);
        }
        catch (wt.util.WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return resource;
    }

    /** The unit in which the material is counted. */
    public String getMaterialLabel() {
        return materialLabel;
    }

    public void setMaterialLabel(String value) throws wt.util.WTPropertyVetoException {
        this.materialLabel = value;
    }

    public int getMaxUnits() {
        return maxUnits;
    }

    public void setMaxUnits(int value) {
        this.maxUnits = value;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        // The int is written before the label, and readExternal reads them in that order; changing
        // one side without the other would misread the stream.
        output.writeInt(maxUnits);
        output.writeObject(materialLabel);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        maxUnits = input.readInt();
        materialLabel = (String) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        // The column names here and in the reading method must stay identical for the values to
        // load back.
        output.setInt("maxUnits", maxUnits);
        output.setString("materialLabel", materialLabel);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        maxUnits = input.getInt("maxUnits");
        materialLabel = input.getString("materialLabel");
    }
}
