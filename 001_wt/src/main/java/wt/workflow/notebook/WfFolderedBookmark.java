/*
 * Adds an object reference to FolderedBookmark, as WfBookmark does for Bookmark, but has no
 * factory, so callers create it and set the reference through setObjectReference.
 * getConceptualClassname names this class so that it is handled as itself. Both serialization
 * pairs write and read the reference after the superclass fields.
 */
package wt.workflow.notebook;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

/**
 * A foldered bookmark to an object of the system: it keeps a reference to the object (role A of
 * WfFolderedBookmarkObjectLink) along with the object's address.
 */
public class WfFolderedBookmark extends FolderedBookmark {
    static final long serialVersionUID = 1;

    public static final String OBJECT_REFERENCE = "objectReference";

    ObjectReference objectReference;

    /**
     * Returns the reference to the object bookmarked.
     */
    public ObjectReference getObjectReference() {
        return objectReference;
    }

    public void setObjectReference(ObjectReference objectReference) throws WTPropertyVetoException {
        this.objectReference = objectReference;
    }

    public String getConceptualClassname() {
        // Reports this class rather than FolderedBookmark, so the object is stored and described
        // as a WfFolderedBookmark.
        return WfFolderedBookmark.class.getName();
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        // The reference must follow the superclass fields here and in readExternal below, or a
        // deserialized bookmark gets its fields mixed up.
        output.writeObject(objectReference);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        objectReference = (ObjectReference) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        // Written under the OBJECT_REFERENCE name. The datastore readExternal below must use the
        // same name, class and flag to find it.
        output.writeObject(OBJECT_REFERENCE, objectReference, ObjectReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        objectReference = (ObjectReference) input.readObject(OBJECT_REFERENCE, objectReference, ObjectReference.class, true);
    }
}
