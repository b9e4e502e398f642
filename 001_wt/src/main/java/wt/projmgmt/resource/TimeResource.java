/*
 * Adds a utilization ceiling and an overtime rate to a project resource, and carries both through
 * two serialization paths: object streams and the persistent store's named columns. Each write
 * method calls the superclass first, and each read follows the same order, so these fields come
 * after the inherited ones.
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
 * A person, role, piece of equipment or facility a project books for time, up to a percentage of
 * its time.
 */
public class TimeResource extends ProjectResource {

    static final long serialVersionUID = 1L;

    /**
     * Starts at 100; the setter accepts any int without a check.
     */
    private int maxPercentUtilization = 100;
    private CurrencyRate overtimeRate = new CurrencyRate(0.0);

    public TimeResource() {
    }

    public int getMaxPercentUtilization() {
        return maxPercentUtilization;
    }

    public void setMaxPercentUtilization(int value) {
        this.maxPercentUtilization = value;
    }

    /** The rate of an hour of overtime work. */
    public CurrencyRate getOvertimeRate() {
        return overtimeRate;
    }

    public void setOvertimeRate(CurrencyRate value) {
        this.overtimeRate = value;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeInt(maxPercentUtilization);
        output.writeObject(overtimeRate);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        maxPercentUtilization = input.readInt();
        // On the object stream, a null rate is written and read back as null.
        overtimeRate = (CurrencyRate) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setInt("maxPercentUtilization", maxPercentUtilization);
        // The store path writes a null rate as 0.0, and the read below always builds a new
        // CurrencyRate, so the rate is never null after a round trip through the store.
        output.setDouble("overtimeRate", overtimeRate == null ? 0.0 : overtimeRate.doubleValue());
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        maxPercentUtilization = input.getInt("maxPercentUtilization");
        overtimeRate = new CurrencyRate(input.getDouble("overtimeRate"));
    }
}
