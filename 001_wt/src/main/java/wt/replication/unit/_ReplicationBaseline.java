/*
 * Base for a replication baseline that carries two flags, asExported and asImported, and a Lock,
 * with read-only lock details derived from that lock. Each setter runs its validator before
 * assigning, and only the lock validator can veto, by rejecting null. The lock-detail getters
 * return false or null whenever the lock or its locker is missing. Stream externalization writes a
 * version marker, the superclass data, then the two flags and the lock, and the versioned reader
 * consumes them in that same order; the datastore methods store and load the same three fields
 * under named columns after the superclass.
 */
package wt.replication.unit;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.fc.EvolvableHelper;
import wt.fc.WTObject;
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
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;
import wt.vc.baseline.Baseline;

public abstract class _ReplicationBaseline extends WTObject implements Baseline, Externalizable
{
	  static final long serialVersionUID = 1L;

	  static final String RESOURCE = "wt.replication.unit.unitResource";
	  static final String CLASSNAME = ReplicationBaseline.class.getName();

	  public static final String AS_EXPORTED = "asExported";
	  /**
	   * Starts false on a new object until it is set or read back.
	   */
	  boolean asExported = false;

	  public boolean isAsExported()
	  {
	    return this.asExported;
	  }

	  public void setAsExported(boolean theAsExported)
	    throws WTPropertyVetoException
	  {
	    asExportedValidate(theAsExported);
	    this.asExported = theAsExported;
	  }

	  /**
	   * Accepts every value, so setAsExported never vetoes.
	   */
	  void asExportedValidate(boolean theAsExported)
	    throws WTPropertyVetoException
	  {
	  }

	  public static final String AS_IMPORTED = "asImported";
	  boolean asImported = false;

	  public boolean isAsImported()
	  {
	    return this.asImported;
	  }

	  public void setAsImported(boolean theAsImported)
	    throws WTPropertyVetoException
	  {
	    asImportedValidate(theAsImported);
	    this.asImported = theAsImported;
	  }

	  /**
	   * Accepts every value, so setAsImported never vetoes.
	   */
	  void asImportedValidate(boolean theAsImported)
	    throws WTPropertyVetoException
	  {
	  }

	  /**
	   * Null on a new object; the lock getters below tolerate that.
	   */
	  Lock lock;

	  public Lock getLock()
	  {
	    return this.lock;
	  }

	  public void setLock(Lock theLock)
	    throws WTPropertyVetoException
	  {
	    lockValidate(theLock);
	    this.lock = theLock;
	  }

	  void lockValidate(Lock theLock)
	    throws WTPropertyVetoException
	  {
	    boolean amNull = theLock == null;

	    // A null lock is vetoed with a PropertyChangeEvent whose old value is the current lock and
	    // whose new value is null, using message key "22" of wt.fc.fcResource with the lock
	    // property's display name as argument.
	    if (amNull)
	    {
	      PropertyChangeEvent wtpve = new PropertyChangeEvent(this, "lock", this.lock, theLock);

	      throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] { new PropertyDisplayName(CLASSNAME, "lock") }, wtpve);
	    }
	  }

	  /**
	   * With no lock, calling isSeized on null throws NullPointerException, which is caught so the
	   * method returns false.
	   */
	  public boolean isLocked()
	  {
	    try
	    {
	      Lock la = getLock();
	      return la.isSeized();
	    }
	    catch (NullPointerException npe)
	    {
	    }
	    return false;
	  }

	  public Timestamp getLockDate()
	  {
	    try
	    {
	      // Returns null when there is no lock, by catching the NullPointerException.
	      return getLock().getDate();
	    }
	    catch (NullPointerException npe)
	    {
	    }
	    return null;
	  }

	  public String getLockNote()
	  {
	    try
	    {
	      return getLock().getNote();
	    }
	    catch (NullPointerException npe)
	    {
	    }
	    return null;
	  }

	  public WTPrincipalReference getLocker()
	  {
	    try
	    {
	      return getLock().getLocker();
	    }
	    catch (NullPointerException npe)
	    {
	    }
	    return null;
	  }

	  /**
	   * Either a missing lock or a lock without a locker yields null through the caught
	   * NullPointerException.
	   */
	  public String getLockerEMail()
	  {
	    try
	    {
	      return getLock().getLocker().getEMail();
	    }
	    catch (NullPointerException npe)
	    {
	    }
	    return null;
	  }

	  public String getLockerName()
	  {
	    try
	    {
	      return getLock().getLocker().getName();
	    }
	    catch (NullPointerException npe)
	    {
	    }
	    return null;
	  }

	  public String getLockerFullName()
	  {
	    try
	    {
	      return getLock().getLocker().getFullName();
	    }
	    catch (NullPointerException npe)
	    {
	    }
	    return null;
	  }

	  public String getConceptualClassname()
	  {
	    return CLASSNAME;
	  }

	  public ClassInfo getClassInfo()
	    throws WTIntrospectionException
	  {
	    return WTIntrospector.getClassInfo(getConceptualClassname());
	  }

	  public String getType()
	  {
	    try
	    {
	      return getClassInfo().getDisplayName();
	    } catch (WTIntrospectionException wtie) {
	    }
	    // On an introspection failure this falls back to the last dot-separated segment, e.g.
	    // ReplicationBaseline.
	    return WTStringUtilities.tail(getConceptualClassname(), '.');
	  }

	public static final long EXTERNALIZATION_VERSION_UID = 4433712680048259534L;

	public void writeExternal(ObjectOutput output) throws IOException {
		// The order here (marker, superclass data, asExported, asImported, lock) must match
		// readVersion4433712680048259534L exactly.
		output.writeLong(4433712680048259534L);
		super.writeExternal(output);
		output.writeBoolean(this.asExported);
		output.writeBoolean(this.asImported);
		output.writeObject(this.lock);
	}

	protected void super_writeExternal_ReplicationBaseline(ObjectOutput output) throws IOException {
		super.writeExternal(output);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();

		readVersion((ReplicationBaseline)this, input, version, false, false);
	}

	protected void super_readExternal_ReplicationBaseline(ObjectInput input)
			throws IOException, ClassNotFoundException {
		super.readExternal(input);
	}

	public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException {
		super.writeExternal(store);
		// Column names match the AS_EXPORTED and AS_IMPORTED constants; readExternal must read the
		// same names.
		store.setBoolean("asExported", this.asExported);
		store.setBoolean("asImported", this.asImported);
		store.writeObject("lock", this.lock, Lock.class, true);
	}

	public void readExternal(PersistentRetrieveIfc retrieve)
			throws SQLException, DatastoreException {
		super.readExternal(retrieve);
		this.asExported = retrieve.getBoolean("asExported");
		this.asImported = retrieve.getBoolean("asImported");
		// Passes the current lock to readObject as the existing value and casts the result back to
		// Lock.
		this.lock = ((Lock)retrieve.readObject("lock", this.lock, Lock.class, true));
	}

	boolean readVersion4433712680048259534L(ObjectInput input, long cnt, boolean calledFromRedefined) throws IOException, ClassNotFoundException {
		// Skipped only when a redefining caller has already read the superclass state.
		if (!calledFromRedefined) {
			super.readExternal(input);
		}
		this.asExported = input.readBoolean();
		this.asImported = input.readBoolean();
		this.lock = ((Lock)input.readObject());
		return true;
	}

	protected boolean readVersion(ReplicationBaseline redefiningObj, ObjectInput input, long cnt,
			boolean calledFromRedefined, boolean manyToMany)
			throws IOException, ClassNotFoundException {
		boolean result = false;

		if (cnt == 4433712680048259534L) {
			result = readVersion4433712680048259534L(input, cnt, calledFromRedefined);
		} else if (cnt == 4433712680048259534L) {
			result = ((ReplicationBaseline) this).readVersion4433712680048259534L(input, cnt, calledFromRedefined);
		} else {
			// Any other marker reaches readOldVersion, which throws InvalidClassException, so no
			// older format is accepted.
			result = this.readOldVersion(input, cnt, calledFromRedefined, manyToMany);

			if (input instanceof PDSObjectInput) {
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			}
		}

		return result;
	}

	protected boolean super_readVersion_ReplicationBaseline(_ReplicationBaseline redefiningObj, ObjectInput input, long cnt,
			boolean calledFromRedefined, boolean manyToMany)
			throws IOException, ClassNotFoundException {
		return super.readVersion(redefiningObj, input, cnt, calledFromRedefined, manyToMany);
	}

	boolean readOldVersion(ObjectInput input, long cnt, boolean calledFromRedefined, boolean manyToMany)
			throws IOException, ClassNotFoundException {
		throw new InvalidClassException(CLASSNAME,
				"Local class not compatible: stream classdesc externalizationVersionUID=" + cnt
						+ " local class externalizationVersionUID=" + 4433712680048259534L);
	}
}
