/*
 * Holds one iteration of a package: its identity, spec, iteration number and the latest and locked
 * flags. newBACPackage is the only place that sets name, number, spec and iteration, since they
 * have no setters; a new spec or iteration needs a new object. The object can be saved in two
 * ways. The object stream path starts with a version number and then writes the fields in a fixed
 * order. The datastore path stores each field under its column name constant. Each read method
 * must take the fields back exactly as its matching write method put them.
 */
package com.ptc.windchill.bac;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;

/**
 * An iteration of a BAC package: a named set of administrative objects, given by its spec (a
 * collection category or a spec file), that is exported to target systems. Each export of a
 * refreshed package makes a new iteration; the latest one carries the latest flag. A locked
 * package is exported as it is and cannot be refreshed.
 */
public class BACPackage extends WTObject {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = BACPackage.class.getName();

    /**
     * Column keys for the datastore path; a field's constant must stay the same in both
     * writeExternal(PersistentStoreIfc) and readExternal(PersistentRetrieveIfc), or the read finds
     * nothing under it.
     */
    public static final String NAME = "name";
    public static final String NUMBER = "number";
    public static final String DESCRIPTION = "description";
    public static final String SPEC = "spec";
    public static final String ITERATION = "iteration";
    public static final String LATEST = "latest";
    public static final String LOCKED = "locked";

    /**
     * Written first on the object stream and compared first on read. It must change whenever the
     * stream layout below changes, so that streams written in the old layout are rejected instead
     * of misread.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 4410783315470651201L;

    String name;
    String number;
    String description;
    String spec;
    int iteration;
    boolean latest;
    boolean locked;

    /**
     * initialize() runs before the fields are set. A new iteration starts as latest, and stays
     * unlocked because locked keeps its default false.
     */
    public static BACPackage newBACPackage(String name, String number, String description, String spec, int iteration) throws WTException {
        BACPackage pkg = new BACPackage();
        pkg.initialize();
        pkg.name = name;
        pkg.number = number;
        pkg.description = description;
        pkg.spec = spec;
        pkg.iteration = iteration;
        pkg.latest = true;
        return pkg;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** The spec: a collection category name, or the contents of a spec file. */
    public String getSpec() {
        return spec;
    }

    public int getIteration() {
        return iteration;
    }

    public boolean isLatest() {
        return latest;
    }

    public void setLatest(boolean latest) {
        this.latest = latest;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * The order here is the contract with readExternal(ObjectInput): the version, the superclass
     * state, the four strings, the iteration, then latest and locked.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(name);
        output.writeObject(number);
        output.writeObject(description);
        output.writeObject(spec);
        output.writeInt(iteration);
        output.writeBoolean(latest);
        output.writeBoolean(locked);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        // A stream with another version number is rejected before the superclass state or any
        // field is read, so this object's fields stay as they were.
        if (version != EXTERNALIZATION_VERSION_UID)
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
                    + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        super.readExternal(input);
        name = (String) input.readObject();
        number = (String) input.readObject();
        description = (String) input.readObject();
        spec = (String) input.readObject();
        iteration = input.readInt();
        latest = input.readBoolean();
        locked = input.readBoolean();
    }

    /**
     * There is no version number on this path, because every field is stored and fetched by its
     * column key rather than by position.
     */
    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(NAME, name);
        output.setString(NUMBER, number);
        output.setString(DESCRIPTION, description);
        output.setString(SPEC, spec);
        output.setInt(ITERATION, iteration);
        output.setBoolean(LATEST, latest);
        output.setBoolean(LOCKED, locked);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        name = input.getString(NAME);
        number = input.getString(NUMBER);
        description = input.getString(DESCRIPTION);
        spec = input.getString(SPEC);
        iteration = input.getInt(ITERATION);
        latest = input.getBoolean(LATEST);
        locked = input.getBoolean(LOCKED);
    }
}
