/*
 * Persistable record of a measurement system: name, description, counterpart identifier and a
 * table from base unit to symbol. For both Java serialization and database storage, encode
 * flattens the table into newline-separated "key=value" text, and decode rebuilds it on read. Each
 * readExternal must read its fields in the same order that the matching writeExternal writes them.
 */
package wt.units.display;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

/**
 * A measurement system of the units database (e.g. SI, US customary): its name, description, the
 * identifier of its counterpart in an outside system, and the symbol it gives each base unit
 * (stored as "base=symbol" lines).
 */
@GenAsPersistable
public class MeasurementSystem extends WTObject {
    static final long serialVersionUID = 1;

    private String name;
    private String description;
    private String counterpartID;
    /**
     * Never null: it starts empty here and is replaced only by decode, which always returns a
     * table.
     */
    private Hashtable<String, String> baseSymbols = new Hashtable<String, String>();

    /**
     * Only the name is set; description and counterpart stay null and the symbol table stays empty
     * until the setters fill them.
     */
    public static MeasurementSystem newMeasurementSystem(String name) {
        MeasurementSystem ms = new MeasurementSystem();
        ms.name = name;
        return ms;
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

    public String getCounterpartID() {
        return counterpartID;
    }

    public void setCounterpartID(String counterpartID) throws WTPropertyVetoException {
        this.counterpartID = counterpartID;
    }

    /** The symbol the system gives the base unit, or null. */
    public String getBaseSymbol(String base) {
        return baseSymbols.get(base);
    }

    /** Sets (or, for null or empty, removes) the symbol of the base unit. */
    public void setBaseSymbol(String base, String symbol) {
        // A blank symbol removes the entry, so encode never writes a "base=" line. Other symbols
        // are trimmed, so " mm " is stored as "mm".
        if (symbol == null || symbol.trim().length() == 0)
            baseSymbols.remove(base);
        else
            baseSymbols.put(base, symbol.trim());
    }

    public Enumeration<String> baseSymbolsKeys() {
        return baseSymbols.keys();
    }

    public String toString() {
        return name;
    }

    /** "key=value" lines of the map. */
    static String encode(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : map.entrySet())
            sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        // An empty table gives null rather than "", so it is stored as a null column; decode turns
        // null back into an empty table.
        return sb.length() == 0 ? null : sb.toString();
    }

    static Hashtable<String, String> decode(String text) {
        Hashtable<String, String> map = new Hashtable<String, String>();
        if (text != null)
            for (String line : text.split("\n")) {
                // The key ends at the first '=', so "mm=a=b" gives key "mm" and value "a=b".
                int eq = line.indexOf('=');
                // eq > 0 skips lines without '=' and lines whose key would be empty, such as "=x".
                if (eq > 0)
                    map.put(line.substring(0, eq), line.substring(eq + 1));
            }
        return map;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        // The superclass state is written first, and the matching readExternal reads it back
        // first.
        super.writeExternal(output);
        output.writeObject(name);
        output.writeObject(description);
        output.writeObject(counterpartID);
        // The table travels as one encoded string, the same form used for the database column
        // below.
        output.writeObject(encode(baseSymbols));
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        name = (String) input.readObject();
        description = (String) input.readObject();
        counterpartID = (String) input.readObject();
        baseSymbols = decode((String) input.readObject());
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString("name", name);
        output.setString("description", description);
        output.setString("counterpartID", counterpartID);
        // The table is stored under the column "baseSymbols" as encoded text, or as null when it
        // is empty.
        output.setString("baseSymbols", encode(baseSymbols));
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        name = input.getString("name");
        description = input.getString("description");
        counterpartID = input.getString("counterpartID");
        baseSymbols = decode(input.getString("baseSymbols"));
    }
}
