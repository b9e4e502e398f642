/*
 * The document master holding the number and name shared by its versions. It saves them in two
 * forms: an object stream led by a version number that reading checks, and the NUMBER and NAME
 * columns of the persistent store.
 */
package wt.doc;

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
 * The master of a document: the number and name all its versions share.
 */
public class WTDocumentMaster extends Master {
    static final long serialVersionUID = 1;

    /**
     * Column names shared by the persistent-store read and write, so both sides always use the
     * same keys.
     */
    public static final String NUMBER = "number";
    public static final String NAME = "name";

    String number;
    String name;

    public static WTDocumentMaster newWTDocumentMaster() throws wt.util.WTException {
        WTDocumentMaster masterObj = new WTDocumentMaster();
        masterObj.initialize();
        return masterObj;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) throws WTPropertyVetoException {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) throws WTPropertyVetoException {
        this.name = name;
    }

    /**
     * Leads the object stream; readExternal refuses any stream whose first long differs, so change
     * it only when the stream layout changes.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 1588472634019283754L;

    public void writeExternal(ObjectOutput output) throws IOException {
        // Stream order is version, superclass state, number, then name; readExternal must read in
        // exactly this order.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(number);
        output.writeObject(name);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        // A mismatch throws InvalidClassException before any further field is read.
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(getClass().getName(), "Local class not compatible: stream classdesc externalizationVersionUID="
                + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        super.readExternal(input);
        number = (String) input.readObject();
        name = (String) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(NUMBER, number);
        output.setString(NAME, name);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        // Reads back the same two columns writeExternal set, after the superclass state.
        number = input.getString(NUMBER);
        name = input.getString(NAME);
    }
}
