/*
 * A path occurrence data item that adds a reference to the overriding version to the context,
 * occurrence and master kept by its superclass. The factory fills context, occurrence and override
 * in one step, and each serialized form appends the override reference after the superclass
 * fields.
 */
package wt.configuration;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.occurrence.PathOccurrence;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Overrides, in a configuration, the version found at a path occurrence with another version
 * (pathOverride).
 */
@GenAsPersistable
public class BaselineConfigurationPathOverride extends AbstractPathOccurrenceData implements BaselineConfigurationOverride {
    static final long serialVersionUID = 1;

    /**
     * Null until setPathOverride is given a non-null object; getPathOverride then returns null.
     */
    ObjectReference pathOverrideReference;

    public static BaselineConfigurationPathOverride newBaselineConfigurationPathOverride(BaselineConfigurationVersion configuration,
            PathOccurrence occurrence, Persistable pathOverride) throws WTException {
        BaselineConfigurationPathOverride override = new BaselineConfigurationPathOverride();
        // A veto from any setter is rethrown as a WTException, so callers of the factory handle
        // only WTException; the master is not set here.
        try {
            override.setContext(configuration);
            override.setOcc(occurrence);
            override.setPathOverride(pathOverride);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return override;
    }

    public Persistable getPathOverride() {
        return pathOverrideReference != null ? pathOverrideReference.getObject() : null;
    }

    public ObjectReference getPathOverrideReference() {
        return pathOverrideReference;
    }

    public void setPathOverride(Persistable pathOverride) throws WTPropertyVetoException, WTException {
        pathOverrideReference = (pathOverride == null) ? null : ObjectReference.newObjectReference(pathOverride);
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        // Written after the superclass fields, and readExternal reads it at the same place, so
        // both overrides must keep calling super first.
        output.writeObject(pathOverrideReference);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        pathOverrideReference = (ObjectReference) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        // Stored under the name pathOverrideReference, the same name that
        // readExternal(PersistentRetrieveIfc) looks it up by.
        output.writeObject("pathOverrideReference", pathOverrideReference, ObjectReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        pathOverrideReference = (ObjectReference) input.readObject("pathOverrideReference", pathOverrideReference, ObjectReference.class, true);
    }
}
