/*
 * Stores the name and number shared by all versions of a variance, which WTVariance reads through
 * getMaster(). Stream serialization writes a version marker, the inherited state, then name and
 * number, and readExternal must take them back in the same order. Database persistence saves and
 * loads the two fields under the NAME and NUMBER keys after the inherited columns. A new field
 * needs all four methods extended.
 */
package wt.change2;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import wt.enterprise.Master;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

/**
 * The master of variances (deviations and waivers): the name and number their versions share.
 */
@GenAsPersistable
public class WTVarianceMaster extends Master {
    static final long serialVersionUID = 1;

    /**
     * Used by both the store and retrieve methods, so one constant governs the column in both
     * directions.
     */
    public static final String NAME = "name";
    String name;

    public String getName() {
        return name;
    }

    /**
     * No check is made, so null or empty names are accepted and persisted unchanged.
     */
    public void setName(String name) throws WTPropertyVetoException {
        this.name = name;
    }

    public static final String NUMBER = "number";
    String number;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) throws WTPropertyVetoException {
        this.number = number;
    }

    /**
     * Changing this makes earlier streams of this master fail with InvalidClassException.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 1009794391085620L;

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        // readExternal assigns the first object after the inherited state to name, so this write
        // has to stay before number.
        output.writeObject(name);
        output.writeObject(number);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(getClass().getName(), "Local class not compatible: stream classdesc externalizationVersionUID="
                + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        super.readExternal(input);
        // A non-String at this position causes ClassCastException. A null written for an unset
        // name reads back as null.
        name = (String) input.readObject();
        number = (String) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(NAME, name);
        output.setString(NUMBER, number);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        name = input.getString(NAME);
        number = input.getString(NUMBER);
    }
}
