/*
 * Serializable snapshot of a measurement system. It is built from a name alone or copied from a
 * stored MeasurementSystem. The copying constructor puts each base symbol into the view's own
 * table and records the object identifier and update count, so later changes to the system's table
 * do not show in the view. A view built from a name alone has null description, identifier and
 * counterpart, no symbols and update count 0.
 */
package wt.units.service;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.units.display.MeasurementSystem;

/**
 * The light view of a measurement system: its name and, for a stored system, its description,
 * counterpart identifier, base symbols, object identifier and update count.
 */
public class MeasurementSystemDefaultView implements Serializable {
    private static final long serialVersionUID = 1;

    private final String name;
    private String description;
    private String counterpartID;
    private final Hashtable<String, String> baseSymbols = new Hashtable<String, String>();
    private ObjectIdentifier objectID;
    private int updateCount;

    public MeasurementSystemDefaultView(String name) {
        this.name = name;
    }

    /** The view of the stored measurement system. */
    public MeasurementSystemDefaultView(MeasurementSystem system) {
        this(system.getName());
        description = system.getDescription();
        counterpartID = system.getCounterpartID();
        // The system offers only its keys and single lookups, so the symbols are copied one entry
        // at a time.
        for (Enumeration<String> e = system.baseSymbolsKeys(); e.hasMoreElements();) {
            String base = e.nextElement();
            baseSymbols.put(base, system.getBaseSymbol(base));
        }
        // The identifier and update count are taken when the view is built and are not refreshed
        // afterwards.
        objectID = PersistenceHelper.getObjectIdentifier(system);
        updateCount = system.getPersistInfo().getUpdateCount();
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getCounterpartID() {
        return counterpartID;
    }

    public Enumeration<String> baseSymbolsKeys() {
        return baseSymbols.keys();
    }

    public String getBaseSymbol(String base) {
        return baseSymbols.get(base);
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
