/*
 * Stores one added enumeration value as a persistent object that holds its container reference,
 * the enumerated type's class name and the internal value. The factory sets the three fields once
 * and there are no setters, so after that they change only when read back. Two pairs of methods
 * move the fields, one for Java object streams and one for datastore columns. Each pair calls the
 * superclass first and then handles the fields in a single fixed order.
 */
package wt.fc.dynamicenum;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.inf.container.WTContainerRef;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

/**
 * A value added to an enumerated type in one container (such as a role defined in an
 * organization): the container, the enumerated type's class name and the internal value.
 */
public class DynamicEnumerationValue extends wt.fc.WTObject {

    static final long serialVersionUID = 1L;

    private WTContainerRef containerReference;
    private String enumClassname;
    private String value;

    public static DynamicEnumerationValue newDynamicEnumerationValue(WTContainerRef container, String enumClassname, String value)
            throws wt.util.WTException {
        DynamicEnumerationValue instance = new DynamicEnumerationValue();
        instance.initialize();
        instance.containerReference = container;
        instance.enumClassname = enumClassname;
        instance.value = value;
        return instance;
    }

    public WTContainerRef getContainerReference() {
        return containerReference;
    }

    public String getEnumClassname() {
        return enumClassname;
    }

    public String getValue() {
        return value;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        // These are written in the same order that readExternal reads them, so changing one side
        // alone misreads the stream.
        output.writeObject(containerReference);
        output.writeObject(enumClassname);
        output.writeObject(value);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        containerReference = (WTContainerRef) input.readObject();
        enumClassname = (String) input.readObject();
        value = (String) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        // The column names here match the names that DynamicEnumerationHelper's queries filter on,
        // so renaming one breaks those lookups.
        output.writeObject("containerReference", containerReference, WTContainerRef.class, true);
        output.setString("enumClassname", enumClassname);
        output.setString("value", value);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        // Each column is read back under the name it was written with in writeExternal.
        containerReference = (WTContainerRef) input.readObject("containerReference", containerReference, WTContainerRef.class, true);
        enumClassname = input.getString("enumClassname");
        value = input.getString("value");
    }
}
