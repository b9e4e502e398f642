package wt.units.display;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

/**
 * A quantity of measure of the units database (e.g. length): its name, description, the symbol
 * of its base unit, the identifier of its counterpart in an outside system, and the unit its
 * values are shown in for each measurement system (by the system's name; stored as
 * "system=unit" lines).
 */
@GenAsPersistable
public class QuantityOfMeasure extends WTObject {
    static final long serialVersionUID = 1;

    private String name;
    private String description;
    private String baseUnitSymbol;
    private String counterpartID;
    /**
     * Keyed by the measurement system's name, not the object, so two systems with one name share
     * an entry.
     */
    private Hashtable<String, String> displayUnits = new Hashtable<String, String>();

    /**
     * name has no setter; this factory is the only place it is set.
     */
    public static QuantityOfMeasure newQuantityOfMeasure(String name, String baseUnitSymbol) {
        QuantityOfMeasure qom = new QuantityOfMeasure();
        qom.name = name;
        qom.baseUnitSymbol = baseUnitSymbol;
        return qom;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) throws WTPropertyVetoException {
        this.description = description;
    }

    public String getBaseUnitSymbol() {
        return baseUnitSymbol;
    }

    public void setBaseUnitSymbol(String baseUnitSymbol) throws WTPropertyVetoException {
        this.baseUnitSymbol = baseUnitSymbol;
    }

    public String getCounterpartID() {
        return counterpartID;
    }

    public void setCounterpartID(String counterpartID) throws WTPropertyVetoException {
        this.counterpartID = counterpartID;
    }

    /** The display of the values in the measurement system, or null (shown in the base unit). */
    public DefaultUnitDisplayInfo getDisplayUnit(MeasurementSystem system) {
        // A null system throws. Each call builds a new DefaultUnitDisplayInfo from the stored
        // string.
        String units = getDisplayUnitString(system.getName());
        return units == null ? null : new DefaultUnitDisplayInfo(units);
    }

    /** The display unit in the measurement system of the name, or null. */
    public String getDisplayUnitString(String systemName) {
        return displayUnits.get(systemName);
    }

    /** Sets the display in the measurement system; null removes it. */
    public void setDisplayUnit(MeasurementSystem system, DefaultUnitDisplayInfo info) {
        // Removing a system that has no entry does nothing.
        if (info == null)
            displayUnits.remove(system.getName());
        else
            displayUnits.put(system.getName(), info.getUnits());
    }

    /** The names of the measurement systems that have a display unit. */
    public Enumeration<String> displayUnitsKeys() {
        // Enumerates the live table in no set order.
        return displayUnits.keys();
    }

    public String toString() {
        return name;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(name);
        output.writeObject(description);
        output.writeObject(baseUnitSymbol);
        output.writeObject(counterpartID);
        // Uses MeasurementSystem.encode, so its line format and null-for-empty rule apply here
        // too. readExternal must read the fields in this exact order.
        output.writeObject(MeasurementSystem.encode(displayUnits));
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        name = (String) input.readObject();
        description = (String) input.readObject();
        baseUnitSymbol = (String) input.readObject();
        counterpartID = (String) input.readObject();
        displayUnits = MeasurementSystem.decode((String) input.readObject());
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString("name", name);
        output.setString("description", description);
        output.setString("baseUnitSymbol", baseUnitSymbol);
        output.setString("counterpartID", counterpartID);
        // These column names must match those read by readExternal below.
        output.setString("displayUnits", MeasurementSystem.encode(displayUnits));
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        name = input.getString("name");
        description = input.getString("description");
        baseUnitSymbol = input.getString("baseUnitSymbol");
        counterpartID = input.getString("counterpartID");
        displayUnits = MeasurementSystem.decode(input.getString("displayUnits"));
    }
}
