/*
 * Stores the CAD file name held by a CAD document master within a context, with references to that
 * master and that context. The state is saved in two ways: to an object stream in fixed order, and
 * to the persistent store by column name. In both, the superclass state comes first and the three
 * fields follow. Reads must mirror writes exactly, so any new field has to be added at the same
 * place in each pair.
 */
package wt.epm;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

/**
 * Records the CAD file name of a CAD document master within a context (a project, or the
 * product's namespace): a CAD name is unique within its context.
 */
public class EPMCADNamespace extends wt.fc.WTObject {

    static final long serialVersionUID = 1L;

    /**
     * The CAD file name itself, saved in the store under the column "CADName"; only this class's
     * code sets it, with no check for uniqueness.
     */
    private String CADName;
    private ObjectReference masterReference;
    private ObjectReference contextReference;

    public String getCADName() {
        return CADName;
    }

    public void setCADName(String CADName) {
        this.CADName = CADName;
    }

    /** The CAD document master that holds the name. */
    public ObjectReference getMasterReference() {
        return masterReference;
    }

    public void setMasterReference(ObjectReference masterReference) {
        this.masterReference = masterReference;
    }

    /** The context the name is unique in. */
    public ObjectReference getContextReference() {
        return contextReference;
    }

    public void setContextReference(ObjectReference contextReference) {
        this.contextReference = contextReference;
    }

    /**
     * The stream form writes the superclass state, then the name, the master and the context, in
     * that order. readExternal reads them back by position, so reordering either method breaks
     * every stream written before the change.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(CADName);
        output.writeObject(masterReference);
        output.writeObject(contextReference);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        CADName = (String) input.readObject();
        masterReference = (ObjectReference) input.readObject();
        contextReference = (ObjectReference) input.readObject();
    }

    /**
     * The store form saves each field by its column name rather than by position. Both references
     * pass through writeObject with ObjectReference as their declared type.
     */
    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString("CADName", CADName);
        output.writeObject("masterReference", masterReference, ObjectReference.class, true);
        output.writeObject("contextReference", contextReference, ObjectReference.class, true);
    }

    /**
     * The current field values are handed to readObject along with the column name and type, and
     * the result replaces the field.
     */
    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        CADName = input.getString("CADName");
        masterReference = (ObjectReference) input.readObject("masterReference", masterReference, ObjectReference.class, true);
        contextReference = (ObjectReference) input.readObject("contextReference", contextReference, ObjectReference.class, true);
    }
}
