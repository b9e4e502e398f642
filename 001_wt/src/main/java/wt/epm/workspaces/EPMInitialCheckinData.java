/*
 * Holds a reference to the object that a first check-in from a workspace created. It writes and
 * reads that reference both through Java object streams and through the persistence layer's named
 * columns. Each pair of methods handles the superclass first and then the one field.
 */
package wt.epm.workspaces;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

/**
 * Records the first check-in of an object made in a workspace: the new object it made.
 */
public class EPMInitialCheckinData extends WTObject {

    static final long serialVersionUID = 1L;

    private ObjectReference newObjectReference;

    public ObjectReference getNewObjectReference() {
        return newObjectReference;
    }

    public void setNewObjectReference(ObjectReference newObjectReference) {
        this.newObjectReference = newObjectReference;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        // readExternal must read in this same order, after the superclass data.
        output.writeObject(newObjectReference);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        newObjectReference = (ObjectReference) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        // The column name used here and the one in the read below must be the same string.
        output.writeObject("newObjectReference", newObjectReference, ObjectReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        newObjectReference = (ObjectReference) input.readObject("newObjectReference", newObjectReference, ObjectReference.class, true);
    }
}
