/*
 * Holds, for one serial numbered instance version (the context) and one path occurrence, a
 * reference to the serial numbered instance master built in at that place. The factory sets the
 * context, then the occurrence, then the mapped instance, and turns any property veto into a
 * WTException. The context and occurrence belong to the AbstractPathOccurrenceData superclass, and
 * this class adds only the reference field. Both externalization pairs handle the superclass
 * fields first and this reference last, so each read mirrors its write.
 */
package wt.configuration;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.occurrence.PathOccurrence;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Maps, in a serial numbered instance, a path occurrence to the serial numbered instance (its
 * master) that is built in at that place.
 */
@GenAsPersistable
public class SerialNumberPathMapping extends AbstractPathOccurrenceData implements SerialNumberMapping {
    static final long serialVersionUID = 1;

    /**
     * Kept as a reference, not as the object; null means nothing is mapped yet.
     */
    ObjectReference serializedInstanceReference;

    public static SerialNumberPathMapping newSerialNumberPathMapping(SerialNumberedConfiguredInstanceVersion instance, PathOccurrence occurrence,
            SerialNumberedConfiguredInstanceMaster serializedInstance) throws WTException {
        // The result is not stored here; callers such as addMapping save it through the occurrence
        // service.
        SerialNumberPathMapping mapping = new SerialNumberPathMapping();
        try {
            mapping.setContext(instance);
            mapping.setOcc(occurrence);
            mapping.setSerializedInstance(serializedInstance);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return mapping;
    }

    public SerialNumberedInstanceIfc getSerializedInstance() {
        // Resolves the object through the reference on each call; a null reference gives null
        // instead of failing.
        return serializedInstanceReference != null ? (SerialNumberedInstanceIfc) serializedInstanceReference.getObject() : null;
    }

    public ObjectReference getSerializedInstanceReference() {
        return serializedInstanceReference;
    }

    public void setSerializedInstance(SerialNumberedInstanceIfc serializedInstance) throws WTPropertyVetoException, WTException {
        // Passing null clears the mapping rather than building a reference to nothing.
        serializedInstanceReference = (serializedInstance == null) ? null : ObjectReference.newObjectReference(serializedInstance);
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        // Written after the superclass fields so that readExternal(ObjectInput) finds it at the
        // same position.
        output.writeObject(serializedInstanceReference);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        serializedInstanceReference = (ObjectReference) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        // The column name given here must match the one read in
        // readExternal(PersistentRetrieveIfc).
        output.writeObject("serializedInstanceReference", serializedInstanceReference, ObjectReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        serializedInstanceReference = (ObjectReference) input.readObject("serializedInstanceReference", serializedInstanceReference,
                ObjectReference.class, true);
    }
}
