/*
 * Holds the per-iteration bookkeeping of a versioned object (note, latest flag, branch id,
 * identifier, creator, modifier, predecessor, derivation source, state and iterated class) and
 * moves it between memory, Java object streams and a persistent store. Every setter except
 * setIteratedClass first calls a matching validate method, so a rejected value throws
 * WTPropertyVetoException and leaves the field unchanged. Note and state lengths are checked
 * against limits that are read lazily from introspection metadata and cached in static fields. The
 * stream writer puts EXTERNALIZATION_VERSION_UID first, and readExternal uses that long to pick a
 * field reader in readVersion. The store pair maps each field to a named column.
 */
package wt.vc;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyDescriptor;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectMappable;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;

public abstract class _IterationInfo implements ObjectMappable, Externalizable {
    static final long serialVersionUID = 1;
    /**
     * Name of the concrete IterationInfo class. It is used as the introspection key, in veto
     * messages and as the conceptual class name.
     */
    static final String CLASSNAME = IterationInfo.class.getName();
    static final String RESOURCE = "wt.vc.vcResource";

    public static final String NOTE = "note";
    /**
     * -1 means the limit is not yet loaded. noteValidate treats any value below 1 the same way, so
     * the lookup repeats until a positive limit is cached.
     */
    static int NOTE_UPPER_LIMIT = -1;
    String note;
    public String getNote() {
        return note;
    }

    protected void setNote(String _note) throws WTPropertyVetoException {
        noteValidate( _note );
        note = _note;
    }

    /**
     * A null note always passes. On first use the limit comes from the "UpperLimit" value of the
     * note property descriptor, or 4000 if introspection throws.
     * PersistenceHelper.checkStoredLength then decides whether the text fits.
     */
    void noteValidate(String _note) throws WTPropertyVetoException {
        if (NOTE_UPPER_LIMIT < 1) {
            try {
                PropertyDescriptor propertyDescriptor = WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(NOTE);
                NOTE_UPPER_LIMIT = ((Integer) propertyDescriptor.getValue("UpperLimit")).intValue();
            } catch (WTIntrospectionException ie) {
                NOTE_UPPER_LIMIT = 4000;
            }
        }
        if (_note != null && !PersistenceHelper.checkStoredLength(_note.toString(), NOTE_UPPER_LIMIT, true)) {
            // The message shows the smaller of the cached limit and DB_MAX_SQL_STRING_SIZE /
            // DB_MAX_BYTES_PER_CHAR, so a database cap below the metadata limit is the one
            // reported. The event carries the current note as old value and the rejected one as
            // new value.
            throw new WTPropertyVetoException(
                    "wt.introspection.introspectionResource",
                    "20",
                    new Object[] { new PropertyDisplayName(CLASSNAME, NOTE),
                        String.valueOf(Math.min(NOTE_UPPER_LIMIT,
                                    PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) },
                    new PropertyChangeEvent(this, NOTE, note,  _note) );
        }
    }

    public static final String LATEST = "latest";
    /**
     * New instances start out marked as latest.
     */
    boolean latest = true;
    public boolean isLatest() {
        return latest;
    }

    protected void setLatest(boolean _latest) throws WTPropertyVetoException {
        latestValidate( _latest );
        latest = _latest;
    }

    /**
     * Accepts every value; the setter calls it only to keep the validate-then-assign pattern.
     */
    void latestValidate(boolean _latest) throws WTPropertyVetoException {
    }

    public static final String BRANCH_ID = "branchId";
    /**
     * Zero until a branch id is set or read back from a stream or store.
     */
    long branchId = 0L;
    public long getBranchId() {
        return branchId;
    }

    protected void setBranchId(long _branchId) throws WTPropertyVetoException {
        branchIdValidate( _branchId );
        branchId = _branchId;
    }

    void branchIdValidate(long _branchId) throws WTPropertyVetoException {
    }

    public static final String ITERATED_CLASS = "iteratedClass";
      Class iteratedClass;
    public Class getIteratedClass() {
        return iteratedClass;
    }

    /**
     * Public and unvalidated, so null is accepted. This field is never written to the persistent
     * store.
     */
    public void setIteratedClass(Class _iteratedClass) {
        iteratedClass = _iteratedClass;
    }

    public static final String IDENTIFIER = "identifier";
      IterationIdentifier identifier;
    public IterationIdentifier getIdentifier() {
        return identifier;
    }

    protected void setIdentifier(IterationIdentifier _identifier) throws WTPropertyVetoException {
        identifierValidate( _identifier);
        identifier = _identifier;
    }

    /**
     * Rejects null using the fcResource message keyed "22", with the property's display name as
     * the argument. The same rule applies to modifier, predecessor, creator and derivedFrom below.
     */
    void identifierValidate(IterationIdentifier _identifier) throws WTPropertyVetoException {
        if (_identifier == null) {
            throw new WTPropertyVetoException(
                    "wt.fc.fcResource",
                    "22",
                    new Object[] { new PropertyDisplayName(CLASSNAME, IDENTIFIER) },
                    new PropertyChangeEvent(this, IDENTIFIER, identifier, _identifier));
        }
    }

    public static final String MODIFIER = "modifier";
      WTPrincipalReference modifier;
    public WTPrincipalReference getModifier() {
        return modifier;
    }

    protected void setModifier(WTPrincipalReference _modifier) throws WTPropertyVetoException {
        modifierValidate( _modifier);
        modifier = _modifier;
    }

    void modifierValidate(WTPrincipalReference _modifier) throws WTPropertyVetoException {
        if (_modifier == null) {
            throw new WTPropertyVetoException(
                    "wt.fc.fcResource",
                    "22",
                    new Object[] { new PropertyDisplayName(CLASSNAME, MODIFIER) },
                    new PropertyChangeEvent(this, MODIFIER, modifier, _modifier));
        }
    }

    public static final String PREDECESSOR = "predecessor";
      ObjectReference predecessor;
    public ObjectReference getPredecessor() {
        return predecessor;
    }

    protected void setPredecessor(ObjectReference _predecessor) throws WTPropertyVetoException {
        predecessorValidate( _predecessor);
        predecessor = _predecessor;
    }

    void predecessorValidate(ObjectReference _predecessor) throws WTPropertyVetoException {
        if (_predecessor == null) {
            throw new WTPropertyVetoException(
                    "wt.fc.fcResource",
                    "22",
                    new Object[] { new PropertyDisplayName(CLASSNAME, PREDECESSOR) },
                    new PropertyChangeEvent(this, PREDECESSOR, predecessor, _predecessor));
        }
    }

    public static final String STATE = "state";
    static int STATE_UPPER_LIMIT = -1;
      /**
       * Defaults to CONTROLLED, so a fresh instance already holds a non-null state without calling
       * setState.
       */
      IterationState state = IterationState.CONTROLLED;
    public IterationState getState() {
        return state;
    }

    public void setState(IterationState _state) throws WTPropertyVetoException {
        stateValidate( _state);
        state = _state;
    }

    /**
     * Null is vetoed first. The length check then measures the state's toString(), which is also
     * the text writeExternal(PersistentStoreIfc) stores. The limit is loaded the same way as the
     * note limit, with 30 as the fallback.
     */
    void stateValidate(IterationState _state) throws WTPropertyVetoException {
        if (_state == null) {
            throw new WTPropertyVetoException(
                    "wt.fc.fcResource",
                    "22",
                    new Object[] { new PropertyDisplayName(CLASSNAME, STATE) },
                    new PropertyChangeEvent(this, STATE, state,  _state) );
        }
        if (STATE_UPPER_LIMIT < 1) {
            try {
                PropertyDescriptor propertyDescriptor = WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(STATE);
                STATE_UPPER_LIMIT = ((Integer) propertyDescriptor.getValue("UpperLimit")).intValue();
            } catch (WTIntrospectionException ie) {
                STATE_UPPER_LIMIT = 30;
            }
        }
        if (_state != null && !PersistenceHelper.checkStoredLength(_state.toString(), STATE_UPPER_LIMIT, true)) {
            throw new WTPropertyVetoException(
                    "wt.introspection.introspectionResource",
                    "20",
                    new Object[] { new PropertyDisplayName(CLASSNAME, STATE),
                        String.valueOf(Math.min(STATE_UPPER_LIMIT,
                                    PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) },
                    new PropertyChangeEvent(this, STATE, state,  _state) );
        }
    }

    public static final String CREATOR = "creator";
      WTPrincipalReference creator;
    public WTPrincipalReference getCreator() {
        return creator;
    }

    protected void setCreator(WTPrincipalReference _creator) throws WTPropertyVetoException {
        creatorValidate( _creator);
        creator = _creator;
    }

    void creatorValidate(WTPrincipalReference _creator) throws WTPropertyVetoException {
        if (_creator == null) {
            throw new WTPropertyVetoException(
                    "wt.fc.fcResource",
                    "22",
                    new Object[] { new PropertyDisplayName(CLASSNAME, CREATOR) },
                    new PropertyChangeEvent(this, CREATOR, creator, _creator));
        }
    }

    public static final String DERIVED_FROM = "derivedFrom";
      ObjectReference derivedFrom;
    public ObjectReference getDerivedFrom() {
        return derivedFrom;
    }

    protected void setDerivedFrom(ObjectReference _derivedFrom) throws WTPropertyVetoException {
        derivedFromValidate( _derivedFrom);
        derivedFrom = _derivedFrom;
    }

    void derivedFromValidate(ObjectReference _derivedFrom) throws WTPropertyVetoException {
        if (_derivedFrom == null) {
            throw new WTPropertyVetoException(
                    "wt.fc.fcResource",
                    "22",
                    new Object[] { new PropertyDisplayName(CLASSNAME, DERIVED_FROM) },
                    new PropertyChangeEvent(this, DERIVED_FROM, derivedFrom, _derivedFrom));
        }
    }

        /**
         * Returns the conceptual class name, not any field values.
         */
        @Override
        public String toString() {
            return getConceptualClassname();
        }

        @Override
        public String getConceptualClassname() {
            return CLASSNAME;
        }

        public ClassInfo getClassInfo() throws WTIntrospectionException {
            return WTIntrospector.getClassInfo(getConceptualClassname());
        }

    /**
     * Written ahead of the fields so the reader can choose a matching layout before consuming
     * anything else.
     */
    public static final long EXTERNALIZATION_VERSION_UID = -3947912494321225122L;

        /**
         * The field order here must match readVersion_3947912494321225122L exactly, since the
         * stream has no field names.
         */
        @Override
        public void writeExternal(ObjectOutput output) throws IOException {
            output.writeLong(EXTERNALIZATION_VERSION_UID);
            
            output.writeLong(branchId);
            output.writeObject(creator);
            output.writeObject(derivedFrom);
            output.writeObject(identifier);
            output.writeBoolean(latest);
            output.writeObject(modifier);
            output.writeObject(note);
            output.writeObject(predecessor);
            // The state travels as its string value, and a null state stays null.
            output.writeObject(state == null ? null : state.getStringValue());

            // Persistent-store blob streams skip iteratedClass. The reader uses the same
            // PDSObjectInput test to stay aligned.
            if ( ! (output instanceof PDSObjectOutput) ) {
                output.writeObject(iteratedClass);
            }
        }

        @Override
        public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
            long version = input.readLong();
            // A top-level read, so both skipSuperClasses and retrieveLater are false.
            readVersion((IterationInfo) this, input, version, false, false);
        }

        /**
         * Stores each field under its property-name constant. iteratedClass has no column and is
         * not saved.
         */
        @Override
        public void writeExternal(PersistentStoreIfc pstore) throws SQLException, DatastoreException {
            pstore.setLong(BRANCH_ID, branchId);
            pstore.writeObject(CREATOR, creator,  WTPrincipalReference.class, true);
            pstore.writeObject(DERIVED_FROM, derivedFrom,  ObjectReference.class, true);
            pstore.writeObject(IDENTIFIER, identifier,  IterationIdentifier.class, true);
            pstore.setBoolean(LATEST, latest);
            pstore.writeObject(MODIFIER, modifier,  WTPrincipalReference.class, true);
            pstore.setString(NOTE, note);
            pstore.writeObject(PREDECESSOR, predecessor,  ObjectReference.class, true);
            pstore.setString(STATE, state == null ? null : state.toString());
        }

        @Override
        public void readExternal(PersistentRetrieveIfc pstore) throws SQLException, DatastoreException {
            branchId = pstore.getLong(BRANCH_ID);
            creator = (WTPrincipalReference) pstore.readObject(CREATOR, creator,  WTPrincipalReference.class, true);
            derivedFrom = (ObjectReference) pstore.readObject(DERIVED_FROM, derivedFrom,  ObjectReference.class, true);
            identifier = (IterationIdentifier) pstore.readObject(IDENTIFIER, identifier,  IterationIdentifier.class, true);
            latest = pstore.getBoolean(LATEST);
            modifier = (WTPrincipalReference) pstore.readObject(MODIFIER, modifier,  WTPrincipalReference.class, true);
            note = pstore.getString(NOTE);
            predecessor = (ObjectReference) pstore.readObject(PREDECESSOR, predecessor,  ObjectReference.class, true);

            // If the column is null, state keeps its current value, which on a new instance is
            // CONTROLLED.
            String _state = pstore.getString(STATE);
            if(_state != null) {
                    // First tries the constrained enum registered for this concrete class. Only
                    // when that yields null does it fall back to the plain IterationState set.
                    state = (IterationState) ClassInfo.getConstrainedEnum(getClass(), STATE, _state);
                    if(state == null) {
                            state = IterationState.toIterationState(_state);
                    }
            }
        }

        /**
         * Reads fields in the order writeExternal(ObjectOutput) writes them and always returns
         * true.
         */
        boolean readVersion_3947912494321225122L(ObjectInput input, long version, boolean skipSuperClasses)
            throws IOException, ClassNotFoundException {

            branchId = input.readLong();
            creator = (WTPrincipalReference) input.readObject();
            derivedFrom = (ObjectReference) input.readObject();
            identifier = (IterationIdentifier) input.readObject();
            latest = input.readBoolean();
            modifier = (WTPrincipalReference) input.readObject();
            note = (String) input.readObject();
            predecessor = (ObjectReference) input.readObject();
            String _state = (String) input.readObject();
            try {
                // The generic enumerated-type lookup is tried first. If it throws
                // WTInvalidParameterException, the string is resolved against IterationState's own
                // value set.
                state = (IterationState) EnumeratedTypeUtil.toEnumeratedType(_state);
            } catch (WTInvalidParameterException iee) {
                state = IterationState.toIterationState(_state);
            }

            if ( !(input instanceof PDSObjectInput ) ) {
                iteratedClass = (Class) input.readObject();
            }

            return true;
        }

        /**
         * Dispatches on the stream version. The current UID and the other listed versions go to
         * their readers. Any other value goes to readOldVersion, and for PDSObjectInput a blob
         * rewrite is also requested so the stored copy is brought up to the current layout.
         */
        protected boolean readVersion(IterationInfo root, ObjectInput input, long version, boolean skipSuperClasses, boolean retrieveLater)
             throws IOException, ClassNotFoundException {

            if (version == EXTERNALIZATION_VERSION_UID) {
                return readVersion_3947912494321225122L(input, version, retrieveLater);
            }
            else
            if (version == -3947912494321225122L) {
                return ((IterationInfo) this).readVersion_3947912494321225122L(input, version, retrieveLater);
            }
            else
            if (version == -5181186663017957433L) {
                // This older layout is read by IterationInfo's own reader. Unlike the final
                // branch, this branch requests no blob rewrite.
                return ((IterationInfo) this).readVersion_5181186663017957433L(input, version, retrieveLater);
            }
            else {
                boolean ret = readOldVersion(input, version, skipSuperClasses, retrieveLater);
                if (input instanceof PDSObjectInput)
                    EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();  // there was an older version, so we need to rewrite the blob
                return ret;
            }
        }

        /**
         * Throws InvalidClassException naming both the stream's UID and the local UID, so an
         * unlisted version fails the read.
         */
        boolean readOldVersion(ObjectInput input, long version, boolean skipSuperClasses, boolean retrieveLater)
            throws IOException, ClassNotFoundException {
                throw new InvalidClassException(CLASSNAME,
                "Local class not compatible: stream classdesc externalizationVersionUID=" + version
                    + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
}
