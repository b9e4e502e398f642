/*
 * Models bookable equipment as a time resource with a label, an hourly standard rate and a fixed
 * cost per use, with both amounts starting at zero. The factory ties a new resource to a plan.
 * Each of the two externalization paths first lets the superclass handle its own fields and then
 * adds these three, so each read must mirror its write in order.
 */
package wt.projmgmt.resource;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.projmgmt.execution.ProjectPlan;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * A piece of equipment a project books for time, with the cost of its use and a label.
 */
public class EquipmentResource extends TimeResource implements CostResource {

    static final long serialVersionUID = 1L;

    private String equipmentLabel;
    /**
     * These zero defaults mean a new resource costs nothing until its rates are set.
     */
    private CurrencyRate standardRate = new CurrencyRate(0.0);
    private Currency costPerUse = new Currency(0.0);

    public EquipmentResource() {
    }

    public static EquipmentResource newEquipmentResource(ProjectPlan plan) throws WTException {
        EquipmentResource resource = new EquipmentResource();
        try {
            // A veto on the plan is rethrown as a WTException, so callers see one exception type.
            resource.setPlan(plan);
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return resource;
    }

    public String getEquipmentLabel() {
        return equipmentLabel;
    }

    public void setEquipmentLabel(String value) throws WTPropertyVetoException {
        this.equipmentLabel = value;
    }

    public CurrencyRate getStandardRate() {
        return standardRate;
    }

    public void setStandardRate(CurrencyRate value) {
        this.standardRate = value;
    }

    public Currency getCostPerUse() {
        return costPerUse;
    }

    public void setCostPerUse(Currency value) {
        this.costPerUse = value;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(equipmentLabel);
        // The stream order is label, rate, cost, and it must match readExternal exactly; swapping
        // two writes would cast the wrong object on read.
        output.writeObject(standardRate);
        output.writeObject(costPerUse);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        equipmentLabel = (String) input.readObject();
        standardRate = (CurrencyRate) input.readObject();
        costPerUse = (Currency) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString("equipmentLabel", equipmentLabel);
        // A null rate or cost is stored as 0.0, so after a reload it comes back as a zero-valued
        // object, not null.
        output.setDouble("standardRate", standardRate == null ? 0.0 : standardRate.doubleValue());
        output.setDouble("costPerUse", costPerUse == null ? 0.0 : costPerUse.doubleValue());
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        equipmentLabel = input.getString("equipmentLabel");
        standardRate = new CurrencyRate(input.getDouble("standardRate"));
        costPerUse = new Currency(input.getDouble("costPerUse"));
    }
}
