/*
 * Holds the stored state of a named event log (its name, the number of its current segment and its
 * lock) and moves it along two paths: Java externalization to a stream, and named columns in the
 * datastore. Each setter runs a matching validate method before it assigns, so a refused value
 * leaves the field as it was. The lock getters reach through the Lock to its locker and return
 * false or null when any link in that chain is missing. A stream read starts with a version
 * number, which readVersion uses to pick the reader that matches the field order of writeExternal.
 */
package wt.wrmf.logs;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.fc.EvolvableHelper;
import wt.fc.PersistenceHelper;
import wt.fc.WTObject;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.locks.Lock;
import wt.locks.Lockable;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public abstract class _EventLog extends WTObject
  implements Lockable, Externalizable
{
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.wrmf.logs.logsResource";
    static final String CLASSNAME = EventLog.class.getName();
    public static final String NAME = "name";
    /**
     * Upper bound on the stored length of the name; -1 means it has not been looked up yet, and
     * nameValidate fills it in on first use.
     */
    static int NAME_UPPER_LIMIT = -1;
    String name;
    public static final String CURRENT_SEGMENT = "currentSegment";
    /**
     * Segment number used by the log file code to name backups on rollover; currentSegmentValidate
     * has an empty body, so setCurrentSegment takes every int value.
     */
    int currentSegment;
    Lock lock;
    /**
     * Written first by writeExternal and compared by readVersion; a stream carrying any other
     * value is sent to readOldVersion.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 6622378628455397270L;

    public String getName()
    {
        return name;
    }

    void setName(String name)
      throws WTPropertyVetoException
    {
        nameValidate(name);
        this.name = name;
    }

    void nameValidate(String value) throws WTPropertyVetoException {
        // The limit comes from the class's introspection data for the name property, looked up
        // once; if that lookup throws, 200 is used instead.
        if (NAME_UPPER_LIMIT < 1) {
            try {
                NAME_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("name").getValue("UpperLimit")).intValue();
            } catch (WTIntrospectionException e) {
                NAME_UPPER_LIMIT = 200;
            }
        }
        // A null name passes; any other name must fit NAME_UPPER_LIMIT once stored.
        if ((value != null) && (!(PersistenceHelper.checkStoredLength(value.toString(), NAME_UPPER_LIMIT, true))))
        {
            // The reported maximum is the smaller of the limit and DB_MAX_SQL_STRING_SIZE /
            // DB_MAX_BYTES_PER_CHAR; for example, with a limit of 200 and a quotient of 1000, the
            // message reports 200.
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] { new PropertyDisplayName(CLASSNAME, "name"), String.valueOf(Math.min(NAME_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) }, new PropertyChangeEvent(this, "name", name, value));
        }
    }

    public int getCurrentSegment() {
        return currentSegment;
    }

    void setCurrentSegment(int currentSegment)
      throws WTPropertyVetoException
    {
        currentSegmentValidate(currentSegment);
        this.currentSegment = currentSegment;
    }

    void currentSegmentValidate(int value)
      throws WTPropertyVetoException
    {
    }

    public Lock getLock() {
        return lock;
    }

    public void setLock(Lock lock)
      throws WTPropertyVetoException
    {
        lockValidate(lock);
        this.lock = lock;
    }

    void lockValidate(Lock value) throws WTPropertyVetoException {
        // A null lock is refused here, so setLock can never clear the field; only the readExternal
        // methods can leave it null.
        if (value == null) {
            throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] { new PropertyDisplayName(CLASSNAME, "lock") }, new PropertyChangeEvent(this, "lock", lock, value));
        }
    }

    public boolean isLocked()
    {
        // With no lock, getLock() returns null and the call throws NullPointerException, which is
        // caught so the answer is false.
        try {
            return getLock().isSeized();
        } catch (NullPointerException e) {
        }
        return false;
    }

    public Timestamp getLockDate()
    {
        try {
            return getLock().getDate();
        } catch (NullPointerException e) {
        }
        return null;
    }

    public String getLockNote() {
        try {
            return getLock().getNote();
        } catch (NullPointerException e) {
        }
        return null;
    }

    public WTPrincipalReference getLocker() {
        try {
            return getLock().getLocker();
        } catch (NullPointerException e) {
        }
        return null;
    }

    public String getLockerEMail() {
        try {
            // A missing lock and a lock with no locker both end in the caught
            // NullPointerException, and so both return null.
            return getLock().getLocker().getEMail();
        } catch (NullPointerException e) {
        }
        return null;
    }

    public String getLockerName() {
        try {
            return getLock().getLocker().getName();
        } catch (NullPointerException e) {
        }
        return null;
    }

    public String getLockerFullName() {
        try {
            return getLock().getLocker().getFullName();
        } catch (NullPointerException e) {
        }
        return null;
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo()
      throws WTIntrospectionException
    {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public String getType()
    {
        // If introspection fails, the type falls back to the conceptual class name cut by
        // WTStringUtilities.tail at '.'.
        try {
            return getClassInfo().getDisplayName();
        } catch (WTIntrospectionException e) {
        }
        return WTStringUtilities.tail(getConceptualClassname(), '.');
    }

    public void writeExternal(ObjectOutput output)
      throws IOException
    {
        // The version goes out before anything else so readExternal can choose a reader before it
        // reads a field; after the superclass data the order (currentSegment, lock, name) must
        // match readVersion6622378628455397270L.
        output.writeLong(6622378628455397270L);
        super.writeExternal(output);
        output.writeInt(currentSegment);
        output.writeObject(lock);
        output.writeObject(name);
    }

    protected void super_writeExternal_EventLog(ObjectOutput output)
      throws IOException
    {
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input)
      throws IOException, ClassNotFoundException
    {
        long readSerialVersionUID = input.readLong();
        // superDone is false, so the chosen reader also reads the superclass data before this
        // class's fields.
        readVersion((EventLog)this, input, readSerialVersionUID, false, false);
    }

    protected void super_readExternal_EventLog(ObjectInput input)
      throws IOException, ClassNotFoundException
    {
        super.readExternal(input);
    }

    public void writeExternal(PersistentStoreIfc output)
      throws SQLException, DatastoreException
    {
        // Fields are stored under named columns, and the readExternal below must read back the
        // same three names.
        super.writeExternal(output);
        output.setInt("currentSegment", currentSegment);
        output.writeObject("lock", lock, Lock.class, true);
        output.setString("name", name);
    }

    public void readExternal(PersistentRetrieveIfc input)
      throws SQLException, DatastoreException
    {
        super.readExternal(input);
        currentSegment = input.getInt("currentSegment");
        lock = ((Lock)input.readObject("lock", lock, Lock.class, true));
        name = input.getString("name");
    }

    boolean readVersion6622378628455397270L(ObjectInput input, long readSerialVersionUID, boolean superDone)
      throws IOException, ClassNotFoundException
    {
        // When superDone is true the caller has already read the superclass data, so only
        // currentSegment, lock and name are read here, in the order writeExternal wrote them.
        if (superDone == true)
            ;
        else
            super.readExternal(input);
        currentSegment = input.readInt();
        lock = ((Lock)input.readObject());
        name = ((String)input.readObject());
        return true;
    }

    protected boolean readVersion(EventLog thisObject, ObjectInput input, long readSerialVersionUID, boolean passThrough, boolean superDone)
      throws IOException, ClassNotFoundException
    {
        if (readSerialVersionUID == 6622378628455397270L)
        {
            return readVersion6622378628455397270L(input, readSerialVersionUID, superDone);
        }if (readSerialVersionUID == 6622378628455397270L)
        {
            return ((EventLog)this).readVersion6622378628455397270L(input, readSerialVersionUID, superDone);
        }

        // Any version other than the current one goes to readOldVersion; if that returns, a
        // datastore-backed input (PDSObjectInput) also asks for the object to be written back in
        // its current form.
        boolean success = readOldVersion(input, readSerialVersionUID, passThrough, superDone);

        if ((input instanceof PDSObjectInput))
        {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }

        return success;
    }

    protected boolean super_readVersion_EventLog(_EventLog thisObject, ObjectInput input, long readSerialVersionUID, boolean passThrough, boolean superDone)
      throws IOException, ClassNotFoundException
    {
        return super.readVersion(thisObject, input, readSerialVersionUID, passThrough, superDone);
    }

    boolean readOldVersion(ObjectInput input, long readSerialVersionUID, boolean passThrough, boolean superDone)
      throws IOException, ClassNotFoundException
    {
        // The message gives both the version found in the stream and the local one, so a mismatch
        // can be told apart from other read failures.
        throw new InvalidClassException(CLASSNAME, new StringBuilder().append("Local class not compatible: stream classdesc externalizationVersionUID=").append(readSerialVersionUID).append(" local class externalizationVersionUID=").append(6622378628455397270L).toString());
    }
}
