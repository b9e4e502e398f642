/*
 * Holds a persistent history entry for a supersede group: who made the changes, the list of change
 * records, and a reference to the group. There are two ways to serialize it. Java object streams
 * go through writeExternal(ObjectOutput) and readExternal(ObjectInput), and the datastore goes
 * through the PersistentStoreIfc and PersistentRetrieveIfc pair. In both, the superclass fields
 * come first and then these three fields, and each read must match the order of its write.
 */
package wt.supersede;

import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.org.WTPrincipalReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * What one transaction changed in a supersede group: the change records (masters added or
 * removed, superseded or superseding), who made them, and the group.
 */
@GenAsPersistable(superClass = WTObject.class,
        properties = {
                @GeneratedProperty(name = "historyCreatedBy", type = WTPrincipalReference.class),
                @GeneratedProperty(name = "supersedeChangeRecords", type = List.class) },
        foreignKeys = { @GeneratedForeignKey(myRoleIsRoleA = false,
                foreignKeyRole = @ForeignKeyRole(name = "supersedeGroup", type = SupersedeGroup.class,
                        constraints = @PropertyConstraints(required = true)),
                myRole = @MyRole(name = "supersedeHistories")) })
public class SupersedeHistory extends WTObject {

    static final long serialVersionUID = 1L;

    // This number is written ahead of all stream data. readExternal refuses a stream that carries
    // any other number.
    public static final long EXTERNALIZATION_VERSION_UID = 1L;

    public static final String HISTORY_CREATED_BY = "historyCreatedBy";
    public static final String SUPERSEDE_CHANGE_RECORDS = "supersedeChangeRecords";
    // This is the stored property name of the reference field. The foreign key role is declared as
    // supersedeGroup.
    public static final String SUPERSEDE_GROUP_REFERENCE = "supersedeGroupReference";

    private WTPrincipalReference historyCreatedBy;
    private List<SupersedeChangeRecord> supersedeChangeRecords;
    private ObjectReference supersedeGroupReference;

    public WTPrincipalReference getHistoryCreatedBy() {
        return historyCreatedBy;
    }

    public void setHistoryCreatedBy(WTPrincipalReference historyCreatedBy) throws WTPropertyVetoException {
        this.historyCreatedBy = historyCreatedBy;
    }

    // The stored list itself is returned, not a copy, so changes the caller makes to it change
    // this history.
    public List<SupersedeChangeRecord> getSupersedeChangeRecords() {
        return supersedeChangeRecords;
    }

    public void setSupersedeChangeRecords(List<SupersedeChangeRecord> supersedeChangeRecords) throws WTPropertyVetoException {
        // A copy of the given list is stored, so later changes to the caller's list have no effect
        // here. A null list stays null.
        this.supersedeChangeRecords = supersedeChangeRecords == null ? null : new ArrayList<SupersedeChangeRecord>(supersedeChangeRecords);
    }

    public SupersedeGroup getSupersedeGroup() {
        // The reference is resolved to the group object. If no reference is set, the result is
        // null.
        return supersedeGroupReference == null ? null : (SupersedeGroup) supersedeGroupReference.getObject();
    }

    public ObjectReference getSupersedeGroupReference() {
        return supersedeGroupReference;
    }

    public void setSupersedeGroup(SupersedeGroup group) throws WTPropertyVetoException, WTException {
        // Passing null clears the reference. Otherwise a new ObjectReference to the group is
        // stored.
        setSupersedeGroupReference(group == null ? null : ObjectReference.newObjectReference(group));
    }

    public void setSupersedeGroupReference(ObjectReference supersedeGroupReference) throws WTPropertyVetoException {
        this.supersedeGroupReference = supersedeGroupReference;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        // The order here is version, then superclass fields, then the principal, the records and
        // the group. readExternal reads them back in this same order.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(historyCreatedBy);
        output.writeObject(supersedeChangeRecords);
        output.writeObject(supersedeGroupReference);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        // For example, a stream written with version 2 fails here with InvalidClassException,
        // before anything else is read.
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(getClass().getName(), "Local class not compatible: stream classdesc externalizationVersionUID="
                    + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        super.readExternal(input);
        historyCreatedBy = (WTPrincipalReference) input.readObject();
        // The cast is unchecked, so the elements are not checked to be SupersedeChangeRecord when
        // they are read.
        supersedeChangeRecords = (List<SupersedeChangeRecord>) input.readObject();
        supersedeGroupReference = (ObjectReference) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.writeObject(HISTORY_CREATED_BY, historyCreatedBy, WTPrincipalReference.class, true);
        // The two references are written with writeObject under their property names, while the
        // records list goes through setObject as a single value.
        output.setObject(SUPERSEDE_CHANGE_RECORDS, supersedeChangeRecords);
        output.writeObject(SUPERSEDE_GROUP_REFERENCE, supersedeGroupReference, ObjectReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        historyCreatedBy = (WTPrincipalReference) input.readObject(HISTORY_CREATED_BY, historyCreatedBy, WTPrincipalReference.class, true);
        // The list is read back with getObject under the same name that setObject used.
        supersedeChangeRecords = (List<SupersedeChangeRecord>) input.getObject(SUPERSEDE_CHANGE_RECORDS);
        supersedeGroupReference = (ObjectReference) input.readObject(SUPERSEDE_GROUP_REFERENCE, supersedeGroupReference, ObjectReference.class, true);
    }
}
