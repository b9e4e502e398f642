/*
 * Builds a bookmark that points at a persisted object by reference as well as by URL. The factory
 * fills in the name, the URL and the reference, and files the bookmark under a notebook or a
 * notebook folder. The two writeExternal/readExternal pairs carry the reference through Java
 * serialization and through the datastore, each after the fields of Bookmark.
 */
package wt.workflow.notebook;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URL;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.workflow.collaboration.CollaborationContainer;

/**
 * A bookmark to an object of the system (rather than to any web address): it keeps a reference to
 * the object along with the object's address.
 */
public class WfBookmark extends Bookmark {
    static final long serialVersionUID = 1;

    public static final String OBJECT_REFERENCE = "objectReference";

    ObjectReference objectReference;

    /**
     * Returns a new bookmark to the object, filed in the container (a notebook or a notebook
     * folder).
     */
    public static WfBookmark newWfBookmark(String name, URL url, ObjectReference objectReference, CollaborationContainer container)
        throws WTException {
        WfBookmark bookmark = new WfBookmark();
        try {
            bookmark.setName(name);
            bookmark.setUrl(url);
            // The field is assigned directly rather than through setObjectReference, so no
            // property veto can come from this step.
            bookmark.objectReference = objectReference;
            // A container that is neither a Notebook nor a NotebookFolder, including null, leaves
            // the bookmark unfiled without raising an error.
            if (container instanceof Notebook) {
                bookmark.setNotebook((Notebook) container);
            } else if (container instanceof NotebookFolder) {
                bookmark.setFolder((NotebookFolder) container);
            }
        } catch (WTPropertyVetoException e) {
            // Vetoes from the name, URL and container setters are wrapped, so callers deal only
            // with WTException.
            throw new WTException(e);
        }
        return bookmark;
    }

    /**
     * Returns the reference to the object bookmarked.
     */
    public ObjectReference getObjectReference() {
        return objectReference;
    }

    public void setObjectReference(ObjectReference objectReference) throws WTPropertyVetoException {
        this.objectReference = objectReference;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        // The superclass fields go first and the reference after them. readExternal below reads in
        // the same order, and changing either side alone puts the stream out of step.
        super.writeExternal(output);
        output.writeObject(objectReference);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        objectReference = (ObjectReference) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        // readExternal reads with the same column name, class and flag. Both sides must change
        // together.
        output.writeObject(OBJECT_REFERENCE, objectReference, ObjectReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        objectReference = (ObjectReference) input.readObject(OBJECT_REFERENCE, objectReference, ObjectReference.class, true);
    }
}
