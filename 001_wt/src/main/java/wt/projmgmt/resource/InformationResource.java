/*
 * Represents a project resource that points at another persistent object through an
 * ObjectReference. The factory binds a new resource to a plan, getObject resolves the reference on
 * demand, and both externalization paths save the reference after the superclass fields.
 * Deliverable.getTarget goes through getObject to find what a deliverable produces.
 */
package wt.projmgmt.resource;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.projmgmt.execution.ProjectPlan;
import wt.util.WTException;

/**
 * A piece of information a project works with or delivers: a reference to an object (a
 * document, a part, ...) of the system.
 */
public class InformationResource extends ProjectResource {

    static final long serialVersionUID = 1L;

    private ObjectReference infoObjectRef;

    public InformationResource() {
    }

    public static InformationResource newInformationResource(ProjectPlan plan) throws WTException {
        InformationResource resource = new InformationResource();
        try {
            // A veto on setting the plan surfaces as a WTException that wraps it.
            resource.setPlan(plan);
        }
        catch (wt.util.WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return resource;
    }

    public ObjectReference getInfoObjectRef() {
        return infoObjectRef;
    }

    public void setInfoObjectRef(ObjectReference value) {
        this.infoObjectRef = value;
    }

    /** The object the resource stands for, or null. */
    public Persistable getObject() {
        // A missing reference yields null, which Deliverable.getTarget passes on as having no
        // target.
        return (infoObjectRef == null) ? null : infoObjectRef.getObject();
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(infoObjectRef);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        infoObjectRef = (ObjectReference) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        // The reference is kept under the column name infoObjectRef; readExternal must use the
        // same name and class to restore it.
        output.writeObject("infoObjectRef", infoObjectRef, ObjectReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        infoObjectRef = (ObjectReference) input.readObject("infoObjectRef", infoObjectRef, ObjectReference.class, true);
    }
}
