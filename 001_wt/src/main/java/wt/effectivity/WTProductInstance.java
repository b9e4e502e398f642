/*
 * A built instance of a configuration item that acts as an effectivity context. It holds a serial
 * number, a build date and references to its configuration item and to a ProductSolution. Its
 * state is saved in two ways: through Java externalization with a version check, and through
 * datastore columns named by the string constants, where the two references are written as nested
 * ObjectReference values. StandardEffectivityService finds instances by joining
 * configItemReference to a ConfigurationItem.
 */
package wt.effectivity;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.eff.EffContext;
import wt.eff.ProductSolution;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

/**
 * One built instance of a configuration item, known by its serial number and build date.
 */
public class WTProductInstance extends WTObject implements EffContext {
    static final long serialVersionUID = 1;

    public static final String SERIAL_NUMBER = "serialNumber";
    public static final String BUILD_DATE = "buildDate";
    public static final String CONFIG_ITEM_REFERENCE = "configItemReference";
    public static final String SOLUTION_REFERENCE = "solutionReference";
    public static final long EXTERNALIZATION_VERSION_UID = -4418034620281979313L;

    String serialNumber;
    Timestamp buildDate;
    ObjectReference configItemReference;
    ObjectReference solutionReference;

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public Timestamp getBuildDate() {
        return buildDate;
    }

    public void setBuildDate(Timestamp buildDate) {
        this.buildDate = buildDate;
    }

    public ConfigurationItem getConfigItem() {
        // The reference is resolved through getObject on every call. With no reference set the
        // method returns null, and the cast expects the reference to point at a ConfigurationItem.
        return (configItemReference == null) ? null : (ConfigurationItem) configItemReference.getObject();
    }

    public ObjectReference getConfigItemReference() {
        return configItemReference;
    }

    public void setConfigItemReference(ObjectReference configItemReference) {
        this.configItemReference = configItemReference;
    }

    /** The product (solution) this is an instance of, such as a part master. */
    public ProductSolution getSolution() {
        // This follows the same pattern as getConfigItem: null when no reference is set, otherwise
        // the referenced object cast to ProductSolution.
        return (solutionReference == null) ? null : (ProductSolution) solutionReference.getObject();
    }

    public ObjectReference getSolutionReference() {
        return solutionReference;
    }

    public void setSolutionReference(ObjectReference solutionReference) {
        this.solutionReference = solutionReference;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        // The version goes first so that readExternal can reject an incompatible stream before
        // reading any state. The superclass state and the four fields must be read back in this
        // same order.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(serialNumber);
        output.writeObject(buildDate);
        output.writeObject(configItemReference);
        output.writeObject(solutionReference);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(getClass().getName(), "Local class not compatible: stream classdesc externalizationVersionUID="
                + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        super.readExternal(input);
        serialNumber = (String) input.readObject();
        // The casts follow the write order of serial number, build date and then the two
        // references; each of them may be null, as it was written.
        buildDate = (Timestamp) input.readObject();
        configItemReference = (ObjectReference) input.readObject();
        solutionReference = (ObjectReference) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(SERIAL_NUMBER, serialNumber);
        output.setTimestamp(BUILD_DATE, buildDate);
        // The references are stored as nested ObjectReference values under their column names, not
        // as strings, which lets the query in StandardEffectivityService reach
        // configItemReference.key.id.
        output.writeObject(CONFIG_ITEM_REFERENCE, configItemReference, ObjectReference.class, true);
        output.writeObject(SOLUTION_REFERENCE, solutionReference, ObjectReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        serialNumber = input.getString(SERIAL_NUMBER);
        buildDate = input.getTimestamp(BUILD_DATE);
        // readObject receives the column name, the current field value and the expected class, and
        // its result replaces the field.
        configItemReference = (ObjectReference) input.readObject(CONFIG_ITEM_REFERENCE, configItemReference, ObjectReference.class, true);
        solutionReference = (ObjectReference) input.readObject(SOLUTION_REFERENCE, solutionReference, ObjectReference.class, true);
    }
}
