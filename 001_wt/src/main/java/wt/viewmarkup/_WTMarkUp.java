/*
 * Abstract base class holding the state of a markup object: name, description, additional info,
 * markup type, format, lock, ownership and ACL entry set, plus content fields used only in memory
 * or on ordinary streams. Each checked setter calls its property's validate method before
 * assigning, so a WTPropertyVetoException leaves the field unchanged. The three string limits are
 * resolved lazily from introspection and cached in static fields shared by all instances. State is
 * saved either to an ObjectOutput stream, led by a version long that readExternal dispatches on
 * through readVersion, or to a PersistentStoreIfc by column name. Each write order must match its
 * read order exactly.
 */
package wt.viewmarkup;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

import wt.access.AclEntrySet;
import wt.access.AdHocControlled;
import wt.content.ContentItem;
import wt.content.DataFormatReference;
import wt.content.HttpContentOperation;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.Item;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.locks.Lock;
import wt.ownership.Ownable;
import wt.ownership.Ownership;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.ufid.FederatableInfo;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public abstract class _WTMarkUp extends Item implements MarkUp, Ownable, AdHocControlled, Externalizable {

    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.viewmarkup.viewmarkupResource";
    /**
     * Takes the name of the concrete WTMarkUp class, not this abstract one, so introspection
     * lookups and veto messages refer to WTMarkUp.
     */
    static final String CLASSNAME = WTMarkUp.class.getName();
    /**
     * Written first on every stream; readVersion compares the value read back with it to choose
     * the matching field layout.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 4541290625043796489L;

    // Property - allowCopyForward
    public static final String ALLOW_COPY_FORWARD = "allowCopyForward";
    /**
     * Starts true for a new instance; its validator accepts every value, so setAllowCopyForward
     * never vetoes.
     */
    boolean allowCopyForward = true;

    public boolean isAllowCopyForward() {
        return allowCopyForward;
    }

    public void setAllowCopyForward(boolean value) throws wt.util.WTPropertyVetoException {
        allowCopyForwardValidate(value);
        allowCopyForward = value;
    }

    void allowCopyForwardValidate(boolean newValue) throws wt.util.WTPropertyVetoException {
    }

    // Property - description
    static int DESCRIPTION_UPPER_LIMIT = -1;
    String description;

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) throws wt.util.WTPropertyVetoException {
        descriptionValidate(value);
        description = value;
    }

    void descriptionValidate(String newValue) throws wt.util.WTPropertyVetoException {
        // A limit below 1 means not yet resolved. The first call reads "UpperLimit" from the
        // introspected description property and keeps it in the static field for all instances; if
        // introspection fails, 2000 is used. A resolved value below 1 would repeat the lookup on
        // every call.
        if (DESCRIPTION_UPPER_LIMIT < 1) {
            try {
                DESCRIPTION_UPPER_LIMIT = ((Integer) WTIntrospector.getClassInfo(CLASSNAME).
                        getPropertyDescriptor("description").getValue("UpperLimit")).intValue();
            } catch (WTIntrospectionException e) {
                DESCRIPTION_UPPER_LIMIT = 2000;
            }
        }
        // Null passes. Otherwise PersistenceHelper.checkStoredLength judges the text against the
        // resolved limit.
        if (newValue != null && !wt.fc.PersistenceHelper.checkStoredLength(newValue.toString(),
                DESCRIPTION_UPPER_LIMIT, true)) {

            // The message cites the smaller of the limit and DB_MAX_SQL_STRING_SIZE /
            // DB_MAX_BYTES_PER_CHAR. For example, with a limit of 2000 and a quotient of 1000, it
            // reports 1000. The event carries the old and new value, and the field is not
            // assigned.
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[]{new PropertyDisplayName(CLASSNAME, "description"), String.valueOf(Math.min(DESCRIPTION_UPPER_LIMIT, (wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE) / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))}, new PropertyChangeEvent(this, "description", description, newValue));
        }


    }


    // Property - additionalInfo
    static int ADDITIONAL_INFO_UPPER_LIMIT = -1;
    String additionalInfo;

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(String value) throws wt.util.WTPropertyVetoException {
        additionalInfoValidate(value);
        additionalInfo = value;
    }

    void additionalInfoValidate(String newValue) throws wt.util.WTPropertyVetoException {
        // Same lazy, shared resolution as the description limit, with the same fallback of 2000
        // when introspection fails.
        if (ADDITIONAL_INFO_UPPER_LIMIT < 1) {
            try {
                ADDITIONAL_INFO_UPPER_LIMIT = ((Integer) WTIntrospector.getClassInfo(CLASSNAME).
                        getPropertyDescriptor("additionalInfo").getValue("UpperLimit")).intValue();
            } catch (WTIntrospectionException e) {
                ADDITIONAL_INFO_UPPER_LIMIT = 2000;
            }
        }
        if (newValue != null && !wt.fc.PersistenceHelper.checkStoredLength(newValue.toString(),
                ADDITIONAL_INFO_UPPER_LIMIT, true)) {

            // Reports the smaller of the limit and the database-derived character count, as the
            // description check does.
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[]{new PropertyDisplayName(CLASSNAME, "additionalInfo"), String.valueOf(Math.min(ADDITIONAL_INFO_UPPER_LIMIT, (wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE) / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))}, new PropertyChangeEvent(this, "additionalInfo", additionalInfo, newValue));
        }


    }


    // Property - name
    static int NAME_UPPER_LIMIT = -1;
    String name;

    public String getName() {
        return name;
    }

    public void setName(String value) throws wt.util.WTPropertyVetoException {
        nameValidate(value);
        name = value;
    }

    void nameValidate(String newValue) throws wt.util.WTPropertyVetoException {
        // The name is required. Null, "" and whitespace such as "   " are all vetoed with the
        // fcResource "22" message before any length check runs.
        if (newValue == null || newValue.trim().length() == 0) {
            throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[]{new PropertyDisplayName(CLASSNAME, "name")}, new PropertyChangeEvent(this, "name", name, newValue));
        }

        // Resolved once and shared like the other limits, but the fallback when introspection
        // fails is 60 characters.
        if (NAME_UPPER_LIMIT < 1) {
            try {
                NAME_UPPER_LIMIT = ((Integer) WTIntrospector.getClassInfo(CLASSNAME).
                        getPropertyDescriptor("name").getValue("UpperLimit")).intValue();
            } catch (WTIntrospectionException e) {
                NAME_UPPER_LIMIT = 60;
            }
        }
        if (newValue != null && !wt.fc.PersistenceHelper.checkStoredLength(newValue.toString(),
                NAME_UPPER_LIMIT, true)) {

            // For example, a 70-character name against a limit of 60 is vetoed here, and the
            // message cites 60 unless the database-derived count is smaller.
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[]{new PropertyDisplayName(CLASSNAME, "name"), String.valueOf(Math.min(NAME_UPPER_LIMIT, (wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE) / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))}, new PropertyChangeEvent(this, "name", name, newValue));
        }

    }


    // Property - MarkUpType
    MarkUpType MarkUpType_2 = MarkUpType.getMarkUpTypeDefault();

    /**
     * MarkUpType_2 starts as MarkUpType.getMarkUpTypeDefault(), and the setter refuses null, so
     * this is non-null unless a read path sets it.
     */
    public MarkUpType getMarkUpType() {
        return MarkUpType_2;
    }

    public void setMarkUpType(MarkUpType value) throws wt.util.WTPropertyVetoException {
        MarkUpTypeValidate(value);
        MarkUpType_2 = value;
    }

    /**
     * Only null is vetoed; any MarkUpType instance is accepted.
     */
    void MarkUpTypeValidate(MarkUpType newValue) throws wt.util.WTPropertyVetoException {
        if (newValue == null) {
            throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[]{new PropertyDisplayName(CLASSNAME, "MarkUpType")}, new PropertyChangeEvent(this, "MarkUpType", MarkUpType_2, newValue));
        }
    }


    // Property - primary
    ContentItem primary;

    public ContentItem getPrimary() {
        return primary;
    }

    public void setPrimary(ContentItem value) throws wt.util.WTPropertyVetoException {
        primaryValidate(value);
        primary = value;
    }

    void primaryValidate(ContentItem newValue) throws wt.util.WTPropertyVetoException {
    }


    // Property - format
    DataFormatReference format;

    public DataFormatReference getFormat() {
        return format;
    }

    public void setFormat(DataFormatReference value) throws wt.util.WTPropertyVetoException {
        formatValidate(value);
        format = value;
    }

    /**
     * A null format is vetoed, so only a read path can leave format null.
     */
    void formatValidate(DataFormatReference newValue) throws wt.util.WTPropertyVetoException {
        if (newValue == null) {
            throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[]{new PropertyDisplayName(CLASSNAME, "format")}, new PropertyChangeEvent(this, "format", format, newValue));
        }
    }

    /**
     * Returns null instead of throwing when format is null. Any NullPointerException raised inside
     * getFormatName is also turned into null.
     */
    public String getFormatName() {
        try {
            return getFormat().getFormatName();
        } catch (java.lang.NullPointerException e) {
            return null;
        }
    }

    // Property - contentVector
    Vector contentVector;

    /**
     * Like primary, hasContents, operation and httpVector, this field has an empty validator, so
     * any value, including null, is accepted.
     */
    public Vector getContentVector() {
        return contentVector;
    }

    public void setContentVector(Vector value) throws wt.util.WTPropertyVetoException {
        contentVectorValidate(value);
        contentVector = value;
    }

    void contentVectorValidate(Vector newValue) throws wt.util.WTPropertyVetoException {
    }


    // Property - hasContents
    boolean hasContents;

    public boolean isHasContents() {
        return hasContents;
    }

    public void setHasContents(boolean value) throws wt.util.WTPropertyVetoException {
        hasContentsValidate(value);
        hasContents = value;
    }

    void hasContentsValidate(boolean newValue) throws wt.util.WTPropertyVetoException {
    }


    // Property - operation
    HttpContentOperation operation;

    public HttpContentOperation getOperation() {
        return operation;
    }

    public void setOperation(HttpContentOperation value) throws wt.util.WTPropertyVetoException {
        operationValidate(value);
        operation = value;
    }

    void operationValidate(HttpContentOperation newValue) throws wt.util.WTPropertyVetoException {
    }


    // Property - httpVector
    Vector httpVector;

    public Vector getHttpVector() {
        return httpVector;
    }

    public void setHttpVector(Vector value) throws wt.util.WTPropertyVetoException {
        httpVectorValidate(value);
        httpVector = value;
    }

    void httpVectorValidate(Vector newValue) throws wt.util.WTPropertyVetoException {
    }


    // Property - lock
    Lock lock;

    public Lock getLock() {
        return lock;
    }

    public void setLock(Lock value) throws wt.util.WTPropertyVetoException {
        lockValidate(value);
        lock = value;
    }

    /**
     * Vetoes null; the lock helpers below still guard against a null lock reached through the read
     * paths.
     */
    void lockValidate(Lock newValue) throws wt.util.WTPropertyVetoException {
        if (newValue == null) {
            throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[]{new PropertyDisplayName(CLASSNAME, "lock")}, new PropertyChangeEvent(this, "lock", lock, newValue));
        }
    }

    /**
     * False when there is no lock, rather than a NullPointerException.
     */
    public boolean isLocked() {
        try {
            return (getLock().isSeized());
        } catch (java.lang.NullPointerException e) {
            return false;
        }
    }

    /**
     * Null when no lock is present.
     */
    public java.sql.Timestamp getLockDate() {
        try {
            return (getLock().getDate());
        } catch (java.lang.NullPointerException e) {
            return null;
        }
    }

    public String getLockNote() {
        try {
            return (getLock().getNote());
        } catch (java.lang.NullPointerException e) {
            return null;
        }
    }

    public wt.org.WTPrincipalReference getLocker() {
        try {
            return (getLock().getLocker());
        } catch (java.lang.NullPointerException e) {
            return null;
        }
    }

    public String getLockerEMail() {
        try {
            // Null when either the lock or its locker is missing. For example, a lock whose
            // getLocker() returns null gives null here.
            return (getLock().getLocker().getEMail());
        } catch (java.lang.NullPointerException e) {
            return null;
        }
    }

    public String getLockerName() {
        try {
            // Same null-on-missing rule as getLockerEMail, applied to the locker's name.
            return (getLock().getLocker().getName());
        } catch (java.lang.NullPointerException e) {
            return null;
        }
    }

    public String getLockerFullName() {
        try {
            return (getLock().getLocker().getFullName());
        } catch (java.lang.NullPointerException e) {
            return null;
        }
    }


    // Property - federatableInfo
    FederatableInfo federatableInfo;

    public FederatableInfo getFederatableInfo() {
        return federatableInfo;
    }

    public void setFederatableInfo(FederatableInfo value) throws wt.util.WTPropertyVetoException {
        federatableInfoValidate(value);
        federatableInfo = value;
    }

    /**
     * Vetoes null, but neither the stream nor the store path runs this check, so reads may still
     * leave it null.
     */
    void federatableInfoValidate(FederatableInfo newValue) throws wt.util.WTPropertyVetoException {
        if (newValue == null) {
            throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[]{new PropertyDisplayName(CLASSNAME, "federatableInfo")}, new PropertyChangeEvent(this, "federatableInfo", federatableInfo, newValue));
        }
    }


    // Property - ownership
    Ownership ownership;

    /**
     * Accesses the Ownership for this Object
     */
    public Ownership getOwnership() {
        return ownership;
    }

    /**
     * Mutates the Ownership for this Object
     */
    public void setOwnership(Ownership ownership) {
        // Assigns without any validation or veto, unlike the generated setters above.
        this.ownership = ownership;
    }


    // Property - entrySet
    AclEntrySet entrySet;

    /**
     * Accesses the AclEntrySet for this ad hoc controlled object
     */
    public AclEntrySet getEntrySet() {
        return entrySet;
    }

    /**
     * Mutates the AclEntrySet for this ad hoc controlled object
     */
    public void setEntrySet(AclEntrySet entrySet) {
        // Like setOwnership, no validation, so null is accepted.
        this.entrySet = entrySet;
    }


    /**
     * Returns the concrete WTMarkUp class name even when called on a subclass, so getClassInfo and
     * getType describe WTMarkUp.
     */
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public wt.introspection.ClassInfo getClassInfo()
            throws wt.introspection.WTIntrospectionException {
        return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * Uses the introspected display name. If introspection fails, it falls back to a short form
     * cut from the conceptual class name at '.', so the call does not throw.
     */
    public String getType() {
        try {
            return getClassInfo().getDisplayName();
        } catch (wt.introspection.WTIntrospectionException e) {

            return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }


    public void writeExternal(ObjectOutput output)
            throws IOException {
        // The version must come before Item's state, because readExternal reads this long first to
        // pick the layout.
        output.writeLong(EXTERNALIZATION_VERSION_UID);

        super.writeExternal(output);

        // pre-process the non-String unbounded extensible enumerations
        String _MarkUpType = MarkUpType_2 == null ? null : MarkUpType_2.getStringValue();

        // Write the state information for this object...
        output.writeObject(_MarkUpType);
        // This order must match readVersion4541290625043796489L field for field. Reordering or
        // adding a field needs a new version UID and a reader for it.
        output.writeObject(additionalInfo);
        output.writeBoolean(allowCopyForward);
        output.writeObject(description);
        output.writeObject(entrySet);
        output.writeObject(format);
        output.writeObject(lock);
        output.writeObject(name);
        output.writeObject(ownership);


        // the remaining state is not written to the persistent store stream
        if (!(output instanceof PDSObjectOutput)) {
            // Write the state information for this object...
            output.writeObject(contentVector);
            // These six fields are written only to non-PDS streams, and the reader skips them for
            // PDSObjectInput. Writer and reader must therefore be the same kind of stream.
            output.writeObject(federatableInfo);
            output.writeBoolean(hasContents);
            output.writeObject(httpVector);
            output.writeObject(operation);
            output.writeObject(primary);
        }
    }

    /**
     * Lets subclasses write only Item's state, skipping every field of this class.
     */
    protected void super_writeExternal_WTMarkUp(ObjectOutput output)
            throws IOException {
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input)
            throws IOException, ClassNotFoundException {

        long readSerialVersionUID = input.readLong();
        // Passes false for both pass flags, so Item's state is read inside
        // readVersion4541290625043796489L before this class's fields.
        readVersion((WTMarkUp) this, input, readSerialVersionUID, false, false);
    }

    protected void super_readExternal_WTMarkUp(ObjectInput input)
            throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    /**
     * The store path writes no version long and stores none of the six content fields. The type is
     * written with toString() here, but with getStringValue() on streams.
     */
    public void writeExternal(PersistentStoreIfc store)
            throws java.sql.SQLException, wt.pom.DatastoreException {
        super.writeExternal(store);

        // pre-process the non-String unbounded extensible enumerations
        String _MarkUpType = MarkUpType_2 == null ? null : MarkUpType_2.toString();

        // Write the state information for this object...
        store.setString("MarkUpType", _MarkUpType);
        store.setString("additionalInfo", additionalInfo);
        store.setBoolean("allowCopyForward", allowCopyForward);
        store.setString("description", description);
        // The ACL entry set is kept as an inline object under two column names, which
        // getInlineObject must use unchanged.
        store.setInlineObject("entrySet", "blob$entrySet", entrySet);
        store.writeObject("format", format, wt.content.DataFormatReference.class, true);
        store.writeObject("lock", lock, wt.locks.Lock.class, true);
        store.setString("name", name);
        store.writeObject("ownership", ownership, wt.ownership.Ownership.class, true);
    }

    public void readExternal(PersistentRetrieveIfc retrieve)
            throws java.sql.SQLException, wt.pom.DatastoreException {
        super.readExternal(retrieve);

        // pre-process the non-String unbounded extensible enumerations
        String MarkUpTypeString = retrieve.getString("MarkUpType");
        // When the column is null, MarkUpType_2 keeps its current value. Otherwise the constrained
        // enum for the runtime class is tried first, then MarkUpType.toMarkUpType.
        if (MarkUpTypeString != null) {
            MarkUpType_2 = (MarkUpType) ClassInfo.getConstrainedEnum(this.getClass(), "MarkUpType", MarkUpTypeString);
            if (MarkUpType_2 == null)
                MarkUpType_2 = MarkUpType.toMarkUpType(MarkUpTypeString);
        }
        // Read the state information for this object...
        additionalInfo = retrieve.getString("additionalInfo");
        allowCopyForward = retrieve.getBoolean("allowCopyForward");
        description = retrieve.getString("description");
        entrySet = (AclEntrySet) retrieve.getInlineObject("entrySet",
                "blob$entrySet");
        // The current field value is passed to readObject together with the expected class.
        format = (DataFormatReference) retrieve.readObject("format", format, wt.content.DataFormatReference.class, true);
        lock = (Lock) retrieve.readObject("lock", lock, wt.locks.Lock.class, true);
        name = retrieve.getString("name");
        ownership = (Ownership) retrieve.readObject("ownership", ownership, wt.ownership.Ownership.class, true);
    }

    /**
     * Reads the layout written by writeExternal(ObjectOutput). passTheSuper true skips Item's
     * state, for callers that have already read it.
     */
    boolean readVersion4541290625043796489L(ObjectInput input, long readSerialVersionUID,
                                            boolean passTheSuper)
            throws IOException, ClassNotFoundException {

        if (!passTheSuper) {
            super.readExternal(input);
        }

        String MarkUpTypeTemp = (String) input.readObject();
        try {
            // If EnumeratedTypeUtil rejects the string with WTInvalidParameterException,
            // MarkUpType.toMarkUpType is used instead.
            MarkUpType_2 = (MarkUpType) EnumeratedTypeUtil.toEnumeratedType(MarkUpTypeTemp);
        } catch (wt.util.WTInvalidParameterException e) {
            MarkUpType_2 = MarkUpType.toMarkUpType(MarkUpTypeTemp);
        }
        additionalInfo = (String) input.readObject();
        allowCopyForward = input.readBoolean();
        description = (String) input.readObject();
        entrySet = (AclEntrySet) input.readObject();
        format = (DataFormatReference) input.readObject();
        lock = (Lock) input.readObject();
        name = (String) input.readObject();
        ownership = (Ownership) input.readObject();

        // These fields are present only when the stream is not PDSObjectInput, mirroring the
        // writer. A null aggregate leaves its Vector field null.
        if (!(input instanceof PDSObjectInput)) {
            Vector contentVectorTemp = null;
            Object aggregate = input.readObject();
            if (aggregate != null) {
                contentVectorTemp = (Vector) aggregate;
            }
            contentVector = contentVectorTemp;
            federatableInfo = (FederatableInfo) input.readObject();
            hasContents = input.readBoolean();
            Vector httpVectorTemp = null;
            aggregate = input.readObject();
            if (aggregate != null) {
                httpVectorTemp = (Vector) aggregate;
            }
            httpVector = httpVectorTemp;
            operation = (HttpContentOperation) input.readObject();
            primary = (ContentItem) input.readObject();
        }
        return true;
    }

    /**
     * A matching UID goes straight to the current reader, with passTheSuperOnTheSet as its skip
     * flag. Any other UID goes to readOldVersion.
     */
    protected boolean readVersion(WTMarkUp thisObject, ObjectInput input, long readSerialVersionUID,
                                  boolean passTheSuper, boolean passTheSuperOnTheSet)
            throws IOException, ClassNotFoundException {

        if (readSerialVersionUID == EXTERNALIZATION_VERSION_UID) {
            return readVersion4541290625043796489L(input, readSerialVersionUID, passTheSuperOnTheSet);
        }

        boolean oldVersionReadSuccessfully;

        oldVersionReadSuccessfully = readOldVersion(input, readSerialVersionUID,
                passTheSuper, passTheSuperOnTheSet);

        // Reached only if readOldVersion returns. For PDS input, a rewrite of the blobbed object
        // is then requested.
        if (input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }

        return oldVersionReadSuccessfully;
    }

    /**
     * Gives subclasses Item's readVersion, bypassing this class's dispatch.
     */
    protected boolean super_readVersion_WTMarkUp(_WTMarkUp thisObject, ObjectInput input, long readSerialVersionUID,
                                                 boolean passTheSuper, boolean passTheSuperOnTheSet)
            throws IOException, ClassNotFoundException {
        return super.readVersion(thisObject, input, readSerialVersionUID, passTheSuper, passTheSuperOnTheSet);
    }

    boolean readOldVersion(ObjectInput input, long unknownSerialVersionUID,
                           boolean passTheSuper, boolean passTheSuperOnTheSet)
            throws IOException, ClassNotFoundException {

        // Always throws, so a stream carrying any UID other than EXTERNALIZATION_VERSION_UID
        // fails. The message states the stream's UID next to the local one.
        throw new java.io.InvalidClassException(CLASSNAME,
                "Local class not compatible: stream classdesc externalizationVersionUID=" +
                        unknownSerialVersionUID +
                        " local class externalizationVersionUID=" +
                        EXTERNALIZATION_VERSION_UID);
    }
}
