/*
 * Stores a named annotation set tied to one target object through an ObjectReference built when
 * the set is created. getTarget resolves that reference and casts the result to AnnotationTarget.
 * The two writeExternal/readExternal pairs carry the name and the reference after the superclass's
 * fields, one pair over Java object streams and one over named columns. Each read must follow the
 * order of its matching write.
 */
package wt.annotation;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;

/**
 * A named set of annotations on the structure of a target (a part iteration), which it refers to
 * by targetReference.
 */
@GenAsPersistable
public class StructuredAnnotationSet extends WTObject implements AnnotationSet {
    static final long serialVersionUID = 1;

    private String name;
    private ObjectReference targetReference;

    public static StructuredAnnotationSet newStructuredAnnotationSet(String name, AnnotationTarget target) throws WTException {
        StructuredAnnotationSet set = new StructuredAnnotationSet();
        set.name = name;
        // The target must also be a Persistable, or this cast throws ClassCastException.
        set.targetReference = ObjectReference.newObjectReference((Persistable) target);
        // With no setters, name and target change after creation only through readExternal.
        return set;
    }

    public String getName() {
        return name;
    }

    public ObjectReference getTargetReference() {
        return targetReference;
    }

    public AnnotationTarget getTarget() {
        // An unset reference gives null; otherwise the referenced object is cast to
        // AnnotationTarget.
        return (targetReference == null) ? null : (AnnotationTarget) targetReference.getObject();
    }

    /**
     * No version number precedes the fields, so the stream holds the superclass fields, then name,
     * then targetReference.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(name);
        output.writeObject(targetReference);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        name = (String) input.readObject();
        targetReference = (ObjectReference) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString("name", name);
        output.writeObject("targetReference", targetReference, ObjectReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        name = input.getString("name");
        // The current reference is passed in with the column name and class, and the returned
        // object replaces it.
        targetReference = (ObjectReference) input.readObject("targetReference", targetReference, ObjectReference.class, true);
    }
}
