/*
 * A persisted life cycle template: its name, description, basic and routing flags and a reference
 * to a phase template. The stream pair writes a version number, then the superclass state, then
 * the fields in a fixed order. The datastore pair stores each field under its string constant
 * after the superclass part. Both paths store the flags as plain booleans and the phase template
 * as an ObjectReference, so unlike LifeCycleSignature nothing here is parsed from text on read.
 */
package wt.lifecycle;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

/**
 * A life cycle template: the phases an object goes through, starting with the phase its phase template reference names. A basic life cycle has no gates.
 */
@GenAsPersistable
public class LifeCycleTemplate extends WTObject {
    static final long serialVersionUID = 1;

    public static final String NAME = "name";
    String name;

    public String getName() {
        return name;
    }

    public void setName(String name) throws WTPropertyVetoException {
        this.name = name;
    }

    public static final String DESCRIPTION = "description";
    String description;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) throws WTPropertyVetoException {
        this.description = description;
    }

    public static final String BASIC = "basic";
    /**
     * Marks a basic life cycle, which per the class comment has no gates;
     * LifeCycleTemplateReference copies this flag so it can be read without loading the template.
     */
    boolean basic;

    public boolean isBasic() {
        return basic;
    }

    public void setBasic(boolean basic) throws WTPropertyVetoException {
        this.basic = basic;
    }

    public static final String ROUTING = "routing";
    boolean routing;

    /**
     * Whether the template routes its object through workflows; only then do the phase
     * workflows' deadlines apply to the object.
     */
    public boolean isRouting() {
        return routing;
    }

    public void setRouting(boolean routing) throws WTPropertyVetoException {
        this.routing = routing;
    }

    public static final String PHASE_TEMPLATE_ID = "phaseTemplateId";
    /**
     * Reference to the phase template the class comment calls the starting phase; each
     * PhaseTemplate's successor leads on from there.
     */
    ObjectReference phaseTemplateId;

    public ObjectReference getPhaseTemplateId() {
        return phaseTemplateId;
    }

    public void setPhaseTemplateId(ObjectReference phaseTemplateId) throws WTPropertyVetoException {
        this.phaseTemplateId = phaseTemplateId;
    }

    /**
     * Checked by readExternal(ObjectInput) against the first long of the stream; any other value
     * throws InvalidClassException before the superclass or fields are read.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 1158238861660724L;

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(name);
        output.writeObject(description);
        // basic and routing are written in this order and read back in the same order; swapping
        // either pair of lines would exchange the two flags.
        output.writeBoolean(basic);
        output.writeBoolean(routing);
        output.writeObject(phaseTemplateId);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(getClass().getName(), "Local class not compatible: stream classdesc externalizationVersionUID="
                + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        super.readExternal(input);
        name = (String) input.readObject();
        description = (String) input.readObject();
        basic = input.readBoolean();
        routing = input.readBoolean();
        phaseTemplateId = (ObjectReference) input.readObject();
    }

    /**
     * The superclass part is written first, then each field under its name constant;
     * readExternal(PersistentRetrieveIfc) reads them back the same way.
     */
    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(NAME, name);
        output.setString(DESCRIPTION, description);
        output.setBoolean(BASIC, basic);
        output.setBoolean(ROUTING, routing);
        output.writeObject(PHASE_TEMPLATE_ID, phaseTemplateId, ObjectReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        name = input.getString(NAME);
        description = input.getString(DESCRIPTION);
        basic = input.getBoolean(BASIC);
        routing = input.getBoolean(ROUTING);
        phaseTemplateId = (ObjectReference) input.readObject(PHASE_TEMPLATE_ID, phaseTemplateId, ObjectReference.class, true);
    }
}
