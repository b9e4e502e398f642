package wt.units.service;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.units.display.QuantityOfMeasure;

/**
 * The light view of a quantity of measure: its name and base unit and, for a stored one, its
 * description, counterpart identifier, display units by measurement system name, object
 * identifier and update count.
 */
public class QuantityOfMeasureDefaultView implements Serializable {
    private static final long serialVersionUID = 1;

    private final String name;
    private final String baseUnit;
    private String description;
    private String counterpartID;
    private final Hashtable<String, String> displayUnits = new Hashtable<String, String>();
    private ObjectIdentifier objectID;
    private int updateCount;

    /**
     * A view made this way has a null description, counterpart and object identifier, no display
     * units, and update count 0.
     */
    public QuantityOfMeasureDefaultView(String name, String baseUnit) {
        this.name = name;
        this.baseUnit = baseUnit;
    }

    /** The view of the stored quantity of measure. */
    public QuantityOfMeasureDefaultView(QuantityOfMeasure qom) {
        this(qom.getName(), qom.getBaseUnitSymbol());
        description = qom.getDescription();
        counterpartID = qom.getCounterpartID();
        // Keys are measurement system names. The view's own table is filled once here and is not
        // refreshed from the quantity later.
        for (Enumeration<String> e = qom.displayUnitsKeys(); e.hasMoreElements();) {
            String system = e.nextElement();
            displayUnits.put(system, qom.getDisplayUnitString(system));
        }
        objectID = PersistenceHelper.getObjectIdentifier(qom);
        // The update count as of this moment; later changes to the stored quantity do not reach
        // the view.
        updateCount = qom.getPersistInfo().getUpdateCount();
    }

    public String getName() {
        return name;
    }

    public String getBaseUnit() {
        return baseUnit;
    }

    public String getDescription() {
        return description;
    }

    public String getCounterpartID() {
        return counterpartID;
    }

    /** The names of the measurement systems the view has a display unit for. */
    public Enumeration<String> displayUnitsKeys() {
        // Hashtable keys come in no set order.
        return displayUnits.keys();
    }

    /**
     * Null when the view has no display unit for that measurement system.
     */
    public String getDisplayUnitString(String system) {
        return displayUnits.get(system);
    }

    public ObjectIdentifier getObjectID() {
        return objectID;
    }

    public int getUpdateCount() {
        return updateCount;
    }

    public String toString() {
        return name;
    }
}
