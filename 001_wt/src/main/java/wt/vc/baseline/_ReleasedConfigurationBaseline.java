/*
 * Abstract persistent base for ReleasedConfigurationBaseline that holds a container reference, a
 * lock and persistence info, with validating setters and null-tolerant lock accessors. Data leaves
 * and enters through two paths. The stream path writes a version long followed by the three
 * fields, and readExternal dispatches on that long through readVersion. The datastore path writes
 * and reads the same three fields under fixed names. Equality and hashing are delegated to
 * PersistenceHelper.
 */
package wt.vc.baseline;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.fc.EvolvableHelper;
import wt.fc.PersistInfo;
import wt.fc.PersistenceHelper;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.locks.Lock;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public abstract class _ReleasedConfigurationBaseline implements WTContained, Baseline, Externalizable {

    static final long serialVersionUID = 1L;

    static final String RESOURCE = "wt.vc.baseline.baselineResource";
    /**
     * Names the concrete subclass, so toString, introspection lookups and veto messages all report
     * ReleasedConfigurationBaseline rather than this abstract class.
     */
    static final String CLASSNAME = ReleasedConfigurationBaseline.class.getName();

    /**
     * Setters require a non-null reference to a WTContainer class, but both readExternal paths
     * assign this field directly without running containerReferenceValidate.
     */
    WTContainerRef containerReference;

    /**
     * A missing reference makes getName raise NullPointerException, which is caught so callers get
     * null instead of an exception.
     */
    public String getContainerName() {
        try {
            return getContainerReference().getName();
        } catch (NullPointerException npe) {
            return null;
        }
    }

    public WTContainer getContainer() {
        return (WTContainer) (containerReference == null ? null : containerReference.getObject());
    }

    public WTContainerRef getContainerReference() {
        return containerReference;
    }

    /**
     * A null container becomes a null reference, which containerReferenceValidate vetoes, so the
     * container cannot be cleared through either setter.
     */
    public void setContainer(WTContainer container) throws WTPropertyVetoException, WTException {
        setContainerReference(container == null ? null : WTContainerRef.newWTContainerRef(container));
    }

    public void setContainerReference(WTContainerRef containerReference) throws WTPropertyVetoException {
        containerReferenceValidate(containerReference);
        this.containerReference = containerReference;
    }

    /**
     * Raises veto message 22 when the reference or its referenced class is null, and message 35
     * when the referenced class is not a WTContainer; the event carries the current value as both
     * old and new.
     */
    void containerReferenceValidate(WTContainerRef containerReference) throws WTPropertyVetoException {
        if (containerReference == null || containerReference.getReferencedClass() == null) {
            throw new WTPropertyVetoException ("wt.introspection.introspectionResource", "22", new Object[] {new PropertyDisplayName(CLASSNAME, "containerReference")}, new PropertyChangeEvent(this, "containerReference", this.containerReference, this.containerReference));
        } else if (containerReference != null && containerReference.getReferencedClass() != null) {
            if (!WTContainer.class.isAssignableFrom(containerReference.getReferencedClass())) {
                throw new WTPropertyVetoException ("wt.introspection.introspectionResource", "35", new Object[] {new PropertyDisplayName(CLASSNAME, "containerReference"), "WTContainerRef"}, new PropertyChangeEvent(this, "containerReference", this.containerReference, this.containerReference));
            }
        }
    }

    /**
     * Starts as a fresh PersistInfo so new objects never return null here; setPersistInfo stores
     * whatever it is given, including null.
     */
    PersistInfo thePersistInfo = new PersistInfo();
    Lock lock;

    public PersistInfo getPersistInfo() {
        return thePersistInfo;
    }

    public void setPersistInfo(PersistInfo persistInfo) {
        this.thePersistInfo = persistInfo;
    }

    public Lock getLock() {
        return lock;
    }

    /**
     * A null lock is vetoed, so once set the lock can be replaced but not removed through this
     * setter.
     */
    public void setLock(Lock lock) throws WTPropertyVetoException {
        lockValidate(lock);
        this.lock = lock;
    }

    void lockValidate(Lock lock) throws WTPropertyVetoException {
        if (lock == null) {
            throw new WTPropertyVetoException ("wt.fc.fcResource", "22", new Object[] {new PropertyDisplayName(CLASSNAME, "lock")}, new PropertyChangeEvent(this, "lock", this.lock, lock));
        }
    }

    /**
     * With no lock the caught NullPointerException yields false, so an object without a lock reads
     * as unlocked.
     */
    public boolean isLocked() {
        try {
            return getLock().isSeized();
        } catch (NullPointerException npe) {
            return false;
        }
    }

    public Timestamp getLockDate() {
        try {
            return getLock().getDate();
        } catch (NullPointerException npe) {
            return null;
        }
    }

    public String getLockNote() {
        try {
            return getLock().getNote();
        } catch (NullPointerException npe) {
            return null;
        }
    }

    public WTPrincipalReference getLocker() {
        try {
            return getLock().getLocker();
        } catch (NullPointerException npe) {
            return null;
        }
    }

    /**
     * Returns null when either the lock or its locker is missing, since both dereferences sit
     * inside the same try.
     */
    public String getLockerEMail() {
        try {
            return getLock().getLocker().getEMail();
        } catch (NullPointerException npe) {
            return null;
        }
    }

    public String getLockerName() {
        try {
            return getLock().getLocker().getName();
        } catch (NullPointerException npe) {
            return null;
        }
    }

    public String getLockerFullName() {
        try {
            return getLock().getLocker().getFullName();
        } catch (NullPointerException npe) {
            return null;
        }
    }

    @Override
    public String toString() {
        return getConceptualClassname();
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * When introspection fails the display name falls back to the text after the last dot, e.g.
     * "ReleasedConfigurationBaseline".
     */
    public String getType() {
        try {
            return getClassInfo().getDisplayName();
        } catch (WTIntrospectionException wte) {
            return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }

    @Override
    public boolean equals(Object obj) {
        // PersistenceHelper supplies both equals and hashCode, which keeps the two consistent with
        // each other.
        return PersistenceHelper.equals(this, obj);
    }

    @Override
    public int hashCode() {
        return PersistenceHelper.hashCode(this);
    }

    /**
     * Written as the first long of every stream; readVersion accepts only this exact value, so
     * changing it makes earlier streams fail in readOldVersion.
     */
    public static final long EXTERNALIZATION_VERSION_UID =8429165241566957310L;

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);

        // The order containerReference, lock, thePersistInfo must match
        // readVersion8429165241566957310L exactly.
        output.writeObject(containerReference);
        output.writeObject(lock);
        output.writeObject(thePersistInfo);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        readVersion((ReleasedConfigurationBaseline) this, input, version, false, false);
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        // These column names must match those read back in readExternal(PersistentRetrieveIfc).
        output.writeObject( "containerReference", containerReference, WTContainerRef.class, true );
        output.writeObject( "lock", lock, Lock.class, true );
        output.writeObject( "thePersistInfo", thePersistInfo, PersistInfo.class, true );
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        containerReference = (WTContainerRef) input.readObject( "containerReference", containerReference, WTContainerRef.class, true );
        lock = (Lock) input.readObject( "lock", lock, Lock.class, true );
        thePersistInfo = (PersistInfo) input.readObject( "thePersistInfo", thePersistInfo, PersistInfo.class, true );
    }

    /**
     * Reads the three objects in the order writeExternal(ObjectOutput) wrote them and returns
     * true.
     */
    boolean readVersion8429165241566957310L(ObjectInput input, long classVersionID , boolean useStreamMode) throws IOException, ClassNotFoundException {
            containerReference = (WTContainerRef) input.readObject();
            lock = (Lock) input.readObject();
            thePersistInfo = (PersistInfo) input.readObject();
        return true;
    }

    protected boolean readVersion(ReleasedConfigurationBaseline theObject, ObjectInput input, long classVersionID , boolean useStreamMode, boolean skipList) throws IOException, ClassNotFoundException {

        int objectsRead = 1;
        // Only the current UID is read directly; any other value goes to readOldVersion.
        if (classVersionID == EXTERNALIZATION_VERSION_UID) {
            return readVersion8429165241566957310L(input,classVersionID,skipList);
        } else {
            boolean success = readOldVersion(input, classVersionID, useStreamMode, skipList);
            // On datastore blob input, asks EvolvableHelper to rewrite the object after a
            // successful read of an older version.
            if (input instanceof PDSObjectInput) {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
            return success;
        }
    }

    boolean readOldVersion(ObjectInput input, long classVersionID,  boolean useStreamMode, boolean skipList) throws IOException, ClassNotFoundException {
        // The message reports both the stream's UID and the local UID so a mismatch can be
        // diagnosed.
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + classVersionID +  " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

}
