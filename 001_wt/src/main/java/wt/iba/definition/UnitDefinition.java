/*
 * Holds a unit attribute definition's name, display name and a reference to its quantity of
 * measure. It moves these three fields in and out of two forms: Java object streams and the
 * persistent store's named columns. The factory initializes a new instance and then fills the
 * fields. Each read method takes the superclass's fields first, then its own, matching the
 * matching write method.
 */
package wt.iba.definition;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

/**
 * A stored definition of an instance-based attribute whose values are measures with units: its
 * name, display name and the quantity of measure (such as length) of its values.
 */
public class UnitDefinition extends wt.fc.WTObject {

    /**
     * Changing this value makes object streams written with the old value fail to deserialize.
     */
    static final long serialVersionUID = 1L;

    private String name;
    private String displayName;
    private ObjectReference theQuantityOfMeasureReference;

    public static UnitDefinition newUnitDefinition(String name, String displayName, ObjectReference quantityOfMeasure)
            throws wt.util.WTException {
        UnitDefinition definition = new UnitDefinition();
        definition.initialize();
        definition.name = name;
        definition.displayName = displayName;
        definition.theQuantityOfMeasureReference = quantityOfMeasure;
        return definition;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The reference to the quantity of measure (wt.units.display.QuantityOfMeasure) of the values. */
    public ObjectReference getQuantityOfMeasureReference() {
        return theQuantityOfMeasureReference;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(name);
        output.writeObject(displayName);
        output.writeObject(theQuantityOfMeasureReference);
    }

    /**
     * Stream reads go by position: name, displayName, then the reference, as
     * writeExternal(ObjectOutput) writes them. Reordering one side without the other puts values
     * in the wrong fields or fails the cast.
     */
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        name = (String) input.readObject();
        displayName = (String) input.readObject();
        theQuantityOfMeasureReference = (ObjectReference) input.readObject();
    }

    /**
     * The column names written here must match those read in readExternal(PersistentRetrieveIfc).
     */
    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString("name", name);
        output.setString("displayName", displayName);
        output.writeObject("theQuantityOfMeasureReference", theQuantityOfMeasureReference, ObjectReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        name = input.getString("name");
        displayName = input.getString("displayName");
        theQuantityOfMeasureReference = (ObjectReference) input.readObject("theQuantityOfMeasureReference", theQuantityOfMeasureReference,
                ObjectReference.class, true);
    }
}
