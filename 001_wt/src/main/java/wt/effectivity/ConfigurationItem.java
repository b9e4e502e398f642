/*
 * A named configuration item that serves as an effectivity context and records which
 * EffectivityType it uses. Its state is saved in two ways: through Java externalization, guarded
 * by EXTERNALIZATION_VERSION_UID, and through datastore columns named by NAME and
 * EFFECTIVITY_TYPE. Both ways store the type as a string and rebuild it through
 * EffectivityType.toEffectivityType, keeping null as null.
 */
package wt.effectivity;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.eff.EffContext;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

/**
 * A configuration item: a product configuration against which effectivity is stated, by the
 * kind of effectivity it uses.
 */
public class ConfigurationItem extends WTObject implements EffContext {
    static final long serialVersionUID = 1;

    public static final String NAME = "name";
    public static final String EFFECTIVITY_TYPE = "effectivityType";
    public static final long EXTERNALIZATION_VERSION_UID = 6114287230932671840L;

    String name;
    EffectivityType effectivityType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public EffectivityType getEffectivityType() {
        return effectivityType;
    }

    public void setEffectivityType(EffectivityType effectivityType) {
        this.effectivityType = effectivityType;
    }

    /**
     * The version goes first so that readExternal can reject an incompatible stream before reading
     * any state. The superclass state, the name and the type must be read back in this same order.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(name);
        output.writeObject(effectivityType == null ? null : effectivityType.toString());
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(getClass().getName(), "Local class not compatible: stream classdesc externalizationVersionUID="
                + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        super.readExternal(input);
        name = (String) input.readObject();
        String type = (String) input.readObject();
        // toEffectivityType looks the string up in the EffectivityType value set and is declared
        // to throw WTInvalidParameterException, so a stored string with no matching value fails
        // here.
        effectivityType = (type == null) ? null : EffectivityType.toEffectivityType(type);
    }

    /**
     * The column names come from the NAME and EFFECTIVITY_TYPE constants, which the matching
     * readExternal also uses, so changing a constant moves where the value is stored.
     */
    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(NAME, name);
        output.setString(EFFECTIVITY_TYPE, effectivityType == null ? null : effectivityType.toString());
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        name = input.getString(NAME);
        String type = input.getString(EFFECTIVITY_TYPE);
        effectivityType = (type == null) ? null : EffectivityType.toEffectivityType(type);
    }
}
