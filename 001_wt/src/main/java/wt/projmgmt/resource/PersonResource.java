/*
 * Models a person on a project as a time resource tied to a principal reference, carrying an
 * hourly standard rate and a fixed cost per use that start at zero. The factory attaches it to a
 * plan. Both externalization paths store the superclass fields first and then the principal, rate
 * and cost, and each reader must take them back in that same order.
 */
package wt.projmgmt.resource;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import wt.org.WTPrincipalReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.projmgmt.execution.ProjectPlan;
import wt.util.WTException;

/**
 * A person working on a project: a principal, with the cost of its work.
 */
public class PersonResource extends TimeResource implements CostResource {

    static final long serialVersionUID = 1L;

    /**
     * Null until set; the factory does not fill it, so a caller must assign the principal
     * separately.
     */
    private WTPrincipalReference principalRef;
    private CurrencyRate standardRate = new CurrencyRate(0.0);
    private Currency costPerUse = new Currency(0.0);

    public PersonResource() {
    }

    public static PersonResource newPersonResource(ProjectPlan plan) throws WTException {
        PersonResource resource = new PersonResource();
        try {
            // A veto raised while setting the plan is wrapped in a WTException.
            resource.setPlan(plan);
        }
        catch (wt.util.WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return resource;
    }

    public WTPrincipalReference getPrincipalRef() {
        return principalRef;
    }

    public void setPrincipalRef(WTPrincipalReference value) {
        this.principalRef = value;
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
        output.writeObject(principalRef);
        output.writeObject(standardRate);
        output.writeObject(costPerUse);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        principalRef = (WTPrincipalReference) input.readObject();
        standardRate = (CurrencyRate) input.readObject();
        costPerUse = (Currency) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        // The principal is saved as a reference object, while the rate and cost below are
        // flattened to plain doubles.
        output.writeObject("principalRef", principalRef, WTPrincipalReference.class, true);
        // A null rate or cost becomes 0.0 in storage and is read back as a zero-valued object, so
        // null does not survive a reload.
        output.setDouble("standardRate", standardRate == null ? 0.0 : standardRate.doubleValue());
        output.setDouble("costPerUse", costPerUse == null ? 0.0 : costPerUse.doubleValue());
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        principalRef = (WTPrincipalReference) input.readObject("principalRef", principalRef, WTPrincipalReference.class, true);
        standardRate = new CurrencyRate(input.getDouble("standardRate"));
        costPerUse = new Currency(input.getDouble("costPerUse"));
    }
}
