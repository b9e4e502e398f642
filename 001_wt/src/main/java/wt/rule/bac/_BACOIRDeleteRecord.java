/*
 * Abstract base of BACOIRDeleteRecord, holding three String fields: name, typeId and isEnabled.
 * Each setter runs a validator first; it rejects null or blank text and text too long to store,
 * using a length limit read once from introspection metadata. The fields travel two ways. Stream
 * externalization writes a version id, then the superclass state, then isEnabled, name and typeId
 * in that order. readExternal needs exactly that order and that id. The datastore path reads and
 * writes the same three fields as named columns.
 */
package wt.rule.bac;

import com.ptc.windchill.bac.BACDeleteRecord;
import com.ptc.windchill.bac.search.SearchableByContainer;
import com.ptc.windchill.bac.search.SearchableByISEnabled;
import com.ptc.windchill.bac.search.SearchableByName;
import com.ptc.windchill.bac.search.SearchableByObjectType;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.PersistenceHelper;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public abstract class _BACOIRDeleteRecord extends BACDeleteRecord implements SearchableByContainer, SearchableByName, SearchableByObjectType,
        SearchableByISEnabled, Externalizable {

    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.rule.bac.bacResource";
    static final String CLASSNAME = BACOIRDeleteRecord.class.getName();

    /**
     * Cached length limit for name; -1 means it has not been loaded yet.
     */
    static int NAME_UPPER_LIMIT = -1;

    String name;

    public String getName() {
        return name;
    }

    public void setName(String value) throws WTPropertyVetoException {
        nameValidate(value);
        this.name = value;
    }

    void nameValidate(String value) throws WTPropertyVetoException {
        // Trimming first means a value of only spaces counts as blank and is rejected.
        if (value == null || value.trim().length() == 0) {
            throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] { new PropertyDisplayName(CLASSNAME, "name") },
                    new PropertyChangeEvent(this, "name", this.name, value));
        }
        // Loaded on first use from the "UpperLimit" value in the name property descriptor, with
        // 200 as the fallback when introspection fails. Any value below 1 causes a reload on the
        // next call.
        if (NAME_UPPER_LIMIT < 1) {
            try {
                NAME_UPPER_LIMIT = ((Integer) WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("name").getValue("UpperLimit")).intValue();
            } catch (WTIntrospectionException wtie) {
                NAME_UPPER_LIMIT = 200;
            }
        }
        if (value != null && !PersistenceHelper.checkStoredLength(value.toString(), NAME_UPPER_LIMIT, true)) {
            // The reported maximum is the smaller of the limit and DB_MAX_SQL_STRING_SIZE /
            // DB_MAX_BYTES_PER_CHAR.
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20",
                    new Object[] { new PropertyDisplayName(CLASSNAME, "name"),
                            String.valueOf(Math.min(NAME_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) },
                    new PropertyChangeEvent(this, "name", this.name, value));
        }
    }

    /**
     * Cached length limit for typeId, loaded the same way as the name limit.
     */
    static int TYPE_ID_UPPER_LIMIT = -1;

    String typeId;

    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(String value) throws WTPropertyVetoException {
        typeIdValidate(value);
        this.typeId = value;
    }

    /**
     * Same checks as nameValidate, applied to the typeId property.
     */
    void typeIdValidate(String value) throws WTPropertyVetoException {
        if (value == null || value.trim().length() == 0) {
            throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] { new PropertyDisplayName(CLASSNAME, "typeId") },
                    new PropertyChangeEvent(this, "typeId", this.typeId, value));
        }
        if (TYPE_ID_UPPER_LIMIT < 1) {
            try {
                TYPE_ID_UPPER_LIMIT = ((Integer) WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("typeId").getValue("UpperLimit")).intValue();
            } catch (WTIntrospectionException wtie) {
                TYPE_ID_UPPER_LIMIT = 200;
            }
        }
        if (value != null && !PersistenceHelper.checkStoredLength(value.toString(), TYPE_ID_UPPER_LIMIT, true)) {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20",
                    new Object[] { new PropertyDisplayName(CLASSNAME, "typeId"),
                            String.valueOf(Math.min(TYPE_ID_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) },
                    new PropertyChangeEvent(this, "typeId", this.typeId, value));
        }
    }

    /**
     * Cached length limit for isEnabled, loaded the same way as the name limit.
     */
    static int IS_ENABLED_UPPER_LIMIT = -1;

    String isEnabled;

    public String getIsEnabled() {
        return isEnabled;
    }

    public void setIsEnabled(String value) throws WTPropertyVetoException {
        isEnabledValidate(value);
        this.isEnabled = value;
    }

    /**
     * Same checks as nameValidate, applied to the isEnabled property. A value of "true" or "false"
     * always fits within the 200 fallback.
     */
    void isEnabledValidate(String value) throws WTPropertyVetoException {
        if (value == null || value.trim().length() == 0) {
            throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] { new PropertyDisplayName(CLASSNAME, "isEnabled") },
                    new PropertyChangeEvent(this, "isEnabled", this.isEnabled, value));
        }
        if (IS_ENABLED_UPPER_LIMIT < 1) {
            try {
                IS_ENABLED_UPPER_LIMIT = ((Integer) WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("isEnabled").getValue("UpperLimit"))
                        .intValue();
            } catch (WTIntrospectionException wtie) {
                IS_ENABLED_UPPER_LIMIT = 200;
            }
        }
        if (value != null && !PersistenceHelper.checkStoredLength(value.toString(), IS_ENABLED_UPPER_LIMIT, true)) {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20",
                    new Object[] { new PropertyDisplayName(CLASSNAME, "isEnabled"),
                            String.valueOf(Math.min(IS_ENABLED_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) },
                    new PropertyChangeEvent(this, "isEnabled", this.isEnabled, value));
        }
    }

    @Override
    public String getConceptualClassname() {
        // Reports the concrete subclass name, so introspection and the validators' metadata
        // lookups use BACOIRDeleteRecord.
        return CLASSNAME;
    }

    @Override
    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public String getType() {
        try {
            return getClassInfo().getDisplayName();
        } catch (WTIntrospectionException intrE) {
            // If introspection fails, the type shown is a tail of the class name cut at '.'.
            return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }

    /**
     * Version id that writeExternal puts first in the stream and that readVersion compares
     * against.
     */
    public static final long EXTERNALIZATION_VERSION_UID = -3119741320180800877L;

    protected boolean super_readVersion_BACOIRDeleteRecord(_BACOIRDeleteRecord localObject, ObjectInput localObjectInput, long readSerialVersionUID,
            boolean amp2, boolean amp3) throws IOException, ClassNotFoundException {
        return super.readVersion(localObject, localObjectInput, readSerialVersionUID, amp2, amp3);
    }

    /**
     * Reads the fields in the order writeExternal writes them: isEnabled, name, typeId. When
     * restoredSuperCalled is true, the superclass state has already been read and is not read
     * again.
     */
    boolean readVersion_3119741320180800877L(ObjectInput input, long readSerialVersionUID, boolean restoredSuperCalled)
            throws IOException, ClassNotFoundException {
        if (!restoredSuperCalled) {
            super.readExternal(input);
        }
        isEnabled = (String) input.readObject();
        name = (String) input.readObject();
        typeId = (String) input.readObject();
        return true;
    }

    /**
     * Only an exact version match reads the fields. Any other id goes to readOldVersion, which
     * throws in this class, so the rewrite request below is reached only if an override returns.
     */
    protected boolean readVersion(BACOIRDeleteRecord object, ObjectInput input, long readSerialVersionUID, boolean skipSuper, boolean skipSuperRead)
            throws IOException, ClassNotFoundException {
        boolean result = false;
        if (readSerialVersionUID == EXTERNALIZATION_VERSION_UID) {
            return readVersion_3119741320180800877L(input, readSerialVersionUID, skipSuperRead);
        }
        result = readOldVersion(input, readSerialVersionUID, skipSuper, skipSuperRead);
        if (input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return result;
    }

    boolean readOldVersion(ObjectInput input, long readSerialVersionUID, boolean skipSuper, boolean skipSuperRead)
            throws IOException, ClassNotFoundException {
        // The message gives both the stream's version id and the local one, to help diagnose a
        // mismatch.
        throw new InvalidClassException(CLASSNAME,
                "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID
                        + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

    protected void super_writeExternal_BACOIRDeleteRecord(ObjectOutput output) throws IOException {
        super.writeExternal(output);
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        // This literal is EXTERNALIZATION_VERSION_UID, and readExternal expects it first.
        output.writeLong(-3119741320180800877L);
        // Superclass state is written before the three fields; readVersion reads in the same
        // order.
        super.writeExternal(output);
        Object enabledValue = isEnabled;
        output.writeObject(enabledValue);
        Object nameValue = name;
        output.writeObject(nameValue);
        Object typeIdValue = typeId;
        output.writeObject(typeIdValue);
    }

    protected void super_readExternal_BACOIRDeleteRecord(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // The version id must be read before anything else. Both skip flags are false, so the
        // superclass state is read as well.
        long readSerialVersionUID = input.readLong();
        // The cast succeeds only because every concrete instance is a BACOIRDeleteRecord.
        BACOIRDeleteRecord tmp = (BACOIRDeleteRecord) this;
        readVersion(tmp, input, readSerialVersionUID, false, false);
    }

    @Override
    public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException {
        // Column names here must match those in readExternal(PersistentRetrieveIfc).
        super.writeExternal(store);
        String fieldValue = isEnabled;
        store.setString("isEnabled", fieldValue);
        fieldValue = name;
        store.setString("name", fieldValue);
        fieldValue = typeId;
        store.setString("typeId", fieldValue);

    }

    @Override
    public void readExternal(PersistentRetrieveIfc retrieve) throws SQLException, DatastoreException {
        // Fields are assigned directly, without the setters, so stored values are not validated
        // again on retrieval.
        super.readExternal(retrieve);
        isEnabled = retrieve.getString("isEnabled");
        name = retrieve.getString("name");
        typeId = retrieve.getString("typeId");

    }

}
