/*
 * A persistent binary link from a parent path occurrence (role A) to a child occurrence that can
 * itself be a parent (role B). Its own attributes are a name and an optional context reference.
 * The factory initializes both roles, and the getters cast the role objects back to their types.
 * The two attributes are saved after the superclass data by two parallel pairs of methods, one for
 * Java object streams and one for the datastore. In each pair, reads must follow the order of
 * writes.
 */
package wt.part;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.fc.ObjectToObjectLink;
import wt.fc.Persistable;
import wt.occurrence.CombinedPathOccurrence;
import wt.occurrence.PathOccurrence;
import wt.occurrence.PathOccurrenceMasterContext;
import wt.occurrence.PathParentableOccurrence;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * A combined path occurrence of a part structure: a path occurrence (role A, "parent") continued
 * by a path occurrence or a combined one (role B, "child"), named and seen in the context of the
 * parent's product.
 */
@GenAsBinaryLink(superClass = ObjectToObjectLink.class, interfaces = { CombinedPathOccurrence.class },
        roleA = @GeneratedRole(name = "parent", type = PathOccurrence.class),
        roleB = @GeneratedRole(name = "child", type = PathParentableOccurrence.class),
        properties = {
            @GeneratedProperty(name = "name", type = String.class),
            @GeneratedProperty(name = "contextReference", type = ObjectReference.class)
        },
        tableProperties = @TableProperties(tableName = "PartCombinedPathOccurrence"))
public class PartCombinedPathOccurrence extends ObjectToObjectLink implements CombinedPathOccurrence {

    static final long serialVersionUID = 1;

    private String name;
    private ObjectReference contextReference;

    // initialize from ObjectToObjectLink sets both roles; the name and context stay null until
    // set.
    public static PartCombinedPathOccurrence newPartCombinedPathOccurrence(PathOccurrence parent, PathParentableOccurrence child)
            throws WTException {
        PartCombinedPathOccurrence occurrence = new PartCombinedPathOccurrence();
        occurrence.initialize(parent, child);
        return occurrence;
    }

    public PathOccurrence getParent() {
        // The cast holds because the factory takes role A as a PathOccurrence.
        return (PathOccurrence) getRoleAObject();
    }

    public PathParentableOccurrence getChild() {
        return (PathParentableOccurrence) getRoleBObject();
    }

    public String getName() {
        return name;
    }

    // Accepts any value, null included; nothing here throws the declared veto exception.
    public void setName(String name) throws WTPropertyVetoException {
        this.name = name;
    }

    public PathOccurrenceMasterContext getContext() {
        // Only the reference is held; getObject resolves it on each call, and the result is null
        // when no context was set.
        return contextReference == null ? null : (PathOccurrenceMasterContext) contextReference.getObject();
    }

    public void setContext(PathOccurrenceMasterContext context) throws WTPropertyVetoException, WTException {
        // The context must also be Persistable, or the cast throws ClassCastException; null clears
        // the reference.
        contextReference = context == null ? null : ObjectReference.newObjectReference((Persistable) context);
    }

    // Reports this class as the conceptual class name.
    public String getConceptualClassname() {
        return PartCombinedPathOccurrence.class.getName();
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        // Superclass state first, then name, then the context reference; readExternal(ObjectInput)
        // reads them back in the same order.
        super.writeExternal(output);
        output.writeObject(name);
        output.writeObject(contextReference);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        name = (String) input.readObject();
        contextReference = (ObjectReference) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        // The column names "name" and "contextReference" must match those used in
        // readExternal(PersistentRetrieveIfc).
        output.setString("name", name);
        output.writeObject("contextReference", contextReference, ObjectReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        name = input.getString("name");
        contextReference = (ObjectReference) input.readObject("contextReference", contextReference, ObjectReference.class, true);
    }
}
