package wt.sandbox;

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
import wt.vc.baseline.Baseline;
import wt.vc.baseline.NonStrictBaseline;

/**
 * Abstract base for SandboxBaseline that holds the lock, the container reference, the dirty flag
 * and the persistence info. It serializes them both to an object stream and to a persistent store,
 * and the two paths must stay in step.
 */
public abstract class _SandboxBaseline
    implements Baseline, WTContained,
               NonStrictBaseline,
               Externalizable {
    static final long serialVersionUID = 1;
    final static String RESOURCE =
        "wt.sandbox.sandboxResource";
    /**
     * This names the concrete SandboxBaseline, not this abstract class, and serves as the
     * conceptual class name for veto messages and introspection.
     */
    final static String CLASSNAME =
        SandboxBaseline.class.getName();

    /**
     *__________________________________________________________________________
     * LOCKING
     *__________________________________________________________________________
     **/

    //
    // lock
    //
    Lock lock;

    public Lock getLock()
	{
	    return this.lock;
	}

    public void setLock(Lock inlock) throws WTPropertyVetoException
	{
	    lockValidate(inlock);
	    this.lock = inlock;
	}

    void lockValidate(Lock inlock) throws WTPropertyVetoException
	{
	    // A null lock is vetoed, so the lock field is null only until it is first set or is read
	    // back as null. The lock accessors below return false or null in that case.
	    if (inlock == null)
		{
		    throw new WTPropertyVetoException(
"wt.fc.fcResource",
"22",
new Object[] {new PropertyDisplayName(CLASSNAME, "lock")},
new PropertyChangeEvent(this, "lock", this.lock, inlock));
		}
	}

    /**
     * Tells whether the receiver is locked.
     *
     * @return  true if the lock is seized, false if it is not or there is no lock.
     */
    public boolean isLocked()
	{
	    // A null lock surfaces here as NullPointerException and is reported as not locked.
	    try
		{
		    return getLock().isSeized();
		}
	    catch (NullPointerException e)
		{
		    return false;
		}
	}

    /**
     * Get timestamp for instance locking.
     *
     * @return  Date of the lock, or null if there is no lock.
     */
    public Timestamp getLockDate()
	{
	    try
		{
		    return getLock().getDate();
		}
	    catch (NullPointerException e)
		{
		    return null;
		}
	}

    /**
     * Get note for instance locking.
     *
     * @return  The lock note, or null if there is no lock.
     */
    public String getLockNote()
	{
	    try
		{
		    return getLock().getNote();
		}
	    catch (NullPointerException e)
		{
		    return null;
		}
	}

    /**
     * Gets the locker of this object.
     *
     * @return  The locker of this object, or null.
     */
    public WTPrincipalReference getLocker()
	{
	    try
		{
		    return getLock().getLocker();
		}
	    catch (NullPointerException e)
		{
		    return null;
		}
	}

    /**
     * Gets the email address of the person who locked this object.
     *
     * @return  The email address of the person who locked this object, or null.
     */
    public String getLockerEMail()
	{
	    try
		{
		    // Both a null lock and a null locker end in NullPointerException, so either case
		    // yields null.
		    return getLock().getLocker().getEMail();
		}
	    catch (NullPointerException e)
		{
		    return null;
		}
	}

    /**
     * Get the name of the person who locked this object.
     *
     * @return  String The name of the person who locked this object, or null.
     */
    public String getLockerName()
	{
	    try
		{
		    return getLock().getLocker().getName();
		}
	    catch (NullPointerException e)
		{
		    return null;
		}
	}

    /**
     * Get the full name of the person who locked this object.
     *
     * @return  The full name of the person who locked this object, or null.
     */
    public String getLockerFullName()
	{
	    try
		{
		    return getLock().getLocker().getFullName();
		}
	    catch (NullPointerException e)
		{
		    return null;
		}
	}

    /**
     *__________________________________________________________________________
     * PERSISTENCE
     *__________________________________________________________________________
     **/

    //
    // thePersistInfo
    //
    PersistInfo thePersistInfo = new PersistInfo();

    /**
     * Returns the persistence information of this persistent instance.
     * @return PersistInfo object
     */
    public PersistInfo getPersistInfo()
	{
	    return this.thePersistInfo;
	}

    /**
     * Sets the persistence information.
     * @param inInfo
     */
    public void setPersistInfo(PersistInfo inInfo)
	{
	    this.thePersistInfo = inInfo;
	}

    /**
     *__________________________________________________________________________
     * UTILITIES
     *__________________________________________________________________________
     **/

    //
    // containerReference
    //
    WTContainerRef containerReference;

    /**
     * Get the name of the container.
     *
     * @return container name, or null if there is no container reference
     * @see #getContainerReference
     */

    public String getContainerName()
	{
	    try
		{
		    // A missing container reference yields null rather than an exception.
		    return getContainerReference().getName();
		}
	    catch (NullPointerException e)
		{
		    return null;
		}
	}

    /**
     * The container wrapper.
     * @return the referenced container, or null if there is no reference.
     * @see #containerReference
     */
    public WTContainer getContainer()
	{
	    // The cast holds because containerReferenceValidate only admits references whose class is
	    // a WTContainer type.
	    return (containerReference != null) ?
		(WTContainer)containerReference.getObject() : null;
	}

    /**
     * Get the reference to the container.
     *
     * @return container reference
     * @see #getContainer
     * @see #setContainerReference
     */

    public WTContainerRef getContainerReference()
	{
	    return containerReference;
	}

    /**
     * Establish a use of an explicit WTContainer.
     * @param container container or null.
     * @throws WTPropertyVetoException container is null or invalid.
     * @throws WTException Could not acquire a reference for the container.
     * @see #setContainerReference
     */
    public void setContainer(WTContainer container)
	throws WTPropertyVetoException, WTException
	{
	    // A null container becomes a null reference, which containerReferenceValidate vetoes.
	    setContainerReference
		((container == null) ? null :
		 WTContainerRef.newWTContainerRef(container));
	}

    /**
     * Establish a use of an explicit WTContainer.
     * @param containerReference container reference or null.
     * @throws WTPropertyVetoException container is null or invalid.
     * @see #getContainerReference
     * @see #setContainer
     */
    public void setContainerReference
	(WTContainerRef containerReference)
	throws WTPropertyVetoException
	{
	    containerReferenceValidate(containerReference);
	    this.containerReference = containerReference;
	}

    void containerReferenceValidate(WTContainerRef inref)
	throws WTPropertyVetoException
	{
	    // This rejects both a missing reference and a reference whose referenced class is unknown.
	    if (inref == null || inref.getReferencedClass() == null)
		{
		    throw new WTPropertyVetoException(
"wt.introspection.introspectionResource",
"22",
new Object[] {new PropertyDisplayName(CLASSNAME, "containerReference")},
new PropertyChangeEvent(this, "containerReference",
			this.containerReference, this.containerReference));
		}
	    // Past the first check the reference and its class are non-null, so only the type test can
	    // still veto.
	    if (inref != null && inref.getReferencedClass() != null)
		{
		    if (!WTContainer.class.isAssignableFrom
			(inref.getReferencedClass()))
			{
			    throw new WTPropertyVetoException(
"wt.introspection.introspectionResource",
"35",
new Object[] {new PropertyDisplayName(CLASSNAME, "containerReference"),
	          "WTContainerRef"},
new PropertyChangeEvent(this, "containerReference",
			this.containerReference, this.containerReference));
			}
		}
	}

    //
    // dirty
    //
    boolean dirty = false;

    /**
     * @return current value of dirty.
     * @see #setDirty
     */
    public boolean isDirty()
	{
	    return this.dirty;
	}

    /**
     * @param value new value of dirty.
     * @see #isDirty
     */
    public void setDirty(boolean value) throws WTPropertyVetoException
	{
	    dirtyValidate(value);
	    this.dirty = value;
	}

    /**
     * This accepts every value; it is kept as the validation hook that setDirty calls.
     */
    void dirtyValidate(boolean value)
	throws WTPropertyVetoException
	{
	}

    public String toString()
	{
	    // Every instance prints the same text, the conceptual class name.
	    return getConceptualClassname();
	}

    /**
     * Return the classname.
     * @return conceptual classname.
     */
    public String getConceptualClassname()
	{
	    return CLASSNAME;
	}

    /**
     * Return a ClassInfo for this conceptual class.
     * @return self's ClassInfo
     * @throws WTIntrospectionException ClassInfo unavailable
     */
    public ClassInfo getClassInfo()
        throws WTIntrospectionException
        {
            return WTIntrospector.getClassInfo
		(getConceptualClassname());
        }

    /**
     * Returns a user-friendly type name: the display name of the
     * conceptual class, or its simple name if that is unavailable.
     *
     * @return String
     */
    public String getType()
        {
	    try
		{
		    // If introspection fails, the text after the last '.' is used, e.g.
		    // wt.sandbox.SandboxBaseline gives SandboxBaseline.
		    return getClassInfo().getDisplayName();
		}
	    catch (WTIntrospectionException ignore)
		{
		}
	    return WTStringUtilities.tail
		(getConceptualClassname(), '.');
        }

    /**
     * Compares two objects for persistent identity.
     *
     * @return boolean true if the referenced objects are persistently identical.
     */
    public boolean equals(final Object that)
	{
	    // Equality is persistent identity, so hashCode must come from PersistenceHelper too to
	    // keep the equals/hashCode contract.
	    return PersistenceHelper.equals(this, that);
	}

    /**
     * Returns the hash code for this persistable object.
     *
     * @return int Object's hashcode.
     */
    public int hashCode()
	{
	    return PersistenceHelper.hashCode(this);
	}

    /**
     * Stream writes lead with this value and readVersion dispatches on it. Changing the written
     * fields means changing this value while still handling streams tagged with the old one.
     */
    public final static long EXTERNALIZATION_VERSION_UID = -3058222408490329287L;

    public void writeExternal(ObjectOutput output) throws IOException	{
        // The order is version, containerReference, dirty, lock, thePersistInfo, and
        // readVersion_3058222408490329287L reads in exactly this order.
        output.writeLong(EXTERNALIZATION_VERSION_UID);

output.writeObject(this.containerReference);
output.writeBoolean(this.dirty);
output.writeObject(this.lock);
output.writeObject(this.thePersistInfo);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException	{
        long version = input.readLong();
        // Plain stream reads are always strict and never marked evolved. The cast that follows
        // requires this object to be a SandboxBaseline, or it throws ClassCastException.
        final boolean lenient = false;
        final boolean evolved = false;
	((SandboxBaseline) this).readVersion((SandboxBaseline) this, input, version, lenient, evolved);
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException	{


// The column names here must match those read in readExternal(PersistentRetrieveIfc).
output.writeObject("containerReference", this.containerReference, WTContainerRef.class, true);
output.setBoolean("dirty", this.dirty);
output.writeObject("lock", this.lock, Lock.class, true);
output.writeObject("thePersistInfo", this.thePersistInfo, PersistInfo.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException	{

this.containerReference = (WTContainerRef) input.readObject("containerReference", this.containerReference, WTContainerRef.class, true);
// The dirty flag is taken as stored, without going through setDirty or its validation.
this.dirty = input.getBoolean("dirty");
this.lock = (Lock) input.readObject("lock", this.lock, Lock.class, true);
this.thePersistInfo = (PersistInfo) input.readObject("thePersistInfo", this.thePersistInfo, PersistInfo.class, true);
    }

    boolean readVersion_3058222408490329287L(final ObjectInput input,
	final long version,
	final boolean evolved)
	throws IOException, ClassNotFoundException
    {

// Fields are read positionally, so this order must mirror writeExternal(ObjectOutput). The lock
// and container reference are assigned directly, so no veto applies and either may come back null.
this.containerReference = (WTContainerRef) input.readObject();
this.dirty = input.readBoolean();
this.lock = (Lock) input.readObject();
this.thePersistInfo = (PersistInfo) input.readObject();
return true;
    }

    protected boolean readVersion(SandboxBaseline instance,
	final ObjectInput input,
	long version,
	final boolean lenient,
	final boolean evolved)
	throws IOException, ClassNotFoundException
    {
        // Only the current version is read directly; every other value falls through to
        // readOldVersion.
        if (version == EXTERNALIZATION_VERSION_UID) {
            return readVersion_3058222408490329287L(input, version, evolved);
        }
        if (version == -3058222408490329287L) {
            return ((SandboxBaseline) this).readVersion_3058222408490329287L(input, version, evolved);
        }


        // Here readOldVersion always throws, so the rewrite request runs only if an override
        // returns. It is made only for datastore input (PDSObjectInput), so an evolved blob can be
        // stored again in the current layout.
        boolean result = readOldVersion(input, version, lenient, evolved);
        if (input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return result;
    }

    boolean readOldVersion(final ObjectInput input,
                                       long version,
                                       final boolean lenient, final boolean evolved)
        throws IOException, ClassNotFoundException {

        // For example, a stream tagged 5 fails with "stream classdesc
        // externalizationVersionUID=5".
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version +
          " local class externalizationVersionUID=" + -3058222408490329287L);

    }



}
