package wt.workflow.templates;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Vector;

import wt.access.PolicyAccessControlled;
import wt.admin.AdminDomainRef;
import wt.content.ContentHolder;
import wt.content.HttpContentOperation;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.fc.WTStringSet;
import wt.fc.adminlock.AdministrativeLock;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.locks.Lock;
import wt.notify.Notifiable;
import wt.org.WTPrincipalReference;
import wt.ownership.Ownership;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.type.TypeManaged;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;
import wt.vc.ControlBranch;
import wt.vc.IterationIdentifier;
import wt.vc.IterationInfo;
import wt.vc.Mastered;
import wt.vc.wip.CheckoutInfo;
import wt.vc.wip.Workable;

/** Generated Persistent (coded) Class
 *
 */
public abstract class _TaskFormTemplate extends WTObject implements TaskFormDefinition, ContentHolder, Notifiable, Workable, WTContained, PolicyAccessControlled, TypeManaged, Externalizable {
static final long		serialVersionUID	= 1L;
	static final String RESOURCE = "wt.workflow.templates.templatesResource";
	/**
	 * CLASSNAME is the concrete TaskFormTemplate name, not this abstract class's name. Veto
	 * messages, display names and introspection all use it.
	 */
	static final String CLASSNAME = wt.workflow.templates.TaskFormTemplate.class.getName();
	// -------------------------------------------------------------------------
	// Persistent fields
	// -------------------------------------------------------------------------
	/**
	 * Name of the creator attribute.
	 */
	public static final  String CREATOR = "creator";
	/**
	 * A reference to the principal that created this object.
	 * @see #getCreator()
	 * @see #setCreator(WTPrincipalReference)
	 */
	WTPrincipalReference creator;
	/**
	 * Attributes with the "master>" prefix are reached through the master object. The getters and
	 * setters below delegate to getMaster() instead of holding a field of their own.
	 */
	public static final  String NAME = "master>name";
	public static final  String DESCRIPTION = "master>description";
	public static final  String ENABLED = "master>enabled";
	public static final  String LOCALE = "master>locale";
	public static final  String TASK_TYPE = "master>taskType";
	public static final  String TYPE_FORMAT = "master>typeFormat";
	public static final  String PBO_CLASS = "master>pboClass";
	/**
	 * An attribute which is the reference to the master of this object.
	 * Objects in the pdm architecture are versioned.  All the versions of an
	 * object are associated with a master object.  Since the version object
	 * extends this class this field is required.  Applications should ensure
	 * that this attribute is correctly set.  Its value can be retrieved by
	 * calling the getMasterReference method.
	 * <p/>
	 * @see #getMasterReference()
	 * @see #setMasterReference(ObjectReference)
	 */
	TaskFormTemplateMasterReference masterReference;
	/**
	 * These content fields are carried only by non-PDS serialized streams. They are not part of
	 * the persistent columns written by writeExternal(PersistentStoreIfc).
	 */
	Vector contentVector;
	boolean hasContents;
	HttpContentOperation operation;
	Vector httpVector;
	// -------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------
	public _TaskFormTemplate() { }
	// -------------------------------------------------------------------------
	// Constraints
	// -------------------------------------------------------------------------
	/** Constraint method for creator
	 * @param creator -creator
	 * @exception WTPropertyVetoException The exception notification.
	 */
	void creatorValidate(WTPrincipalReference creator) throws WTPropertyVetoException { 
			if (creator == null) {
				// creator is mandatory. A null value is vetoed with message 22 from fcResource,
				// which names the creator attribute.
				throw new WTPropertyVetoException(wt.fc.fcResource.class.getName(),"22",new Object[] {new PropertyDisplayName(CLASSNAME, CREATOR)}, new PropertyChangeEvent(this, CREATOR, this.creator, creator));
			}
	}
	/** Constraint method for masterReference
	 * @param masterReference -masterReference
	 * @exception WTPropertyVetoException The exception notification.
	 * @see wt.vc.Mastered
	 */
	void masterReferenceValidate(ObjectReference masterReference) throws WTPropertyVetoException { 
			// A reference whose resolved class is not a Mastered type is vetoed with message 35. A
			// reference whose class is unresolved passes this check and is caught by the next one.
			if (((masterReference != null) && (masterReference.getReferencedClass()!=null)) && (!(Mastered.class.isAssignableFrom(masterReference.getReferencedClass())))) {
				throw new WTPropertyVetoException("wt.introspection.introspectionResource","35",new Object[] {new PropertyDisplayName(CLASSNAME, "masterReference"),"TaskFormTemplateMasterReference"}, new PropertyChangeEvent(this, "masterReference", this.masterReference, this.masterReference));
			}
			// A null reference, or one with no referenced class, is always vetoed. setMaster(null)
			// passes null through to here, so it ends in this veto as well.
			if (((masterReference == null) || (masterReference.getReferencedClass()==null))) {
				throw new WTPropertyVetoException("wt.introspection.introspectionResource","22",new Object[] {new PropertyDisplayName(CLASSNAME, "masterReference")}, new PropertyChangeEvent(this, "masterReference", this.masterReference, this.masterReference));
			}
	}
	// -------------------------------------------------------------------------
	// Generated getters and setters for Persistable fields
	// -------------------------------------------------------------------------
	/**
	 * Returns the reference to the principal that created this object.
	 * @return The reference to the creator.
	 * @see #setCreator(WTPrincipalReference)
	 */
	public WTPrincipalReference getCreator() {
	return creator;
	}
	/**
	 * Sets the reference to the principal that created this object.
	 * @param creator The reference to the creator; must not be null.
	 * @exception WTPropertyVetoException The exception notification.
	 * @see #getCreator()
	 */
	public void setCreator(WTPrincipalReference creator) throws wt.util.WTPropertyVetoException {
	 	// Each setter validates before it assigns, so a vetoed value leaves the previous value in
	 	// place. The same order holds for every setter that has a Validate hook.
	 	creatorValidate(creator);
		this.creator = creator;
	}
public String getName() {
	try {
		// The NullPointerException catch makes the getter return null when there is no master
		// reference, or when the reference resolves to null. It also hides any
		// NullPointerException raised inside the master's own getter.
		return ((wt.workflow.templates.TaskFormTemplateMaster)getMaster()).getName();
		}catch(NullPointerException e) {
			return null;
		}
     }
/**
 * The setters through the master have no null guard. With no master set, they throw
 * NullPointerException instead of a veto.
 */
public void setName(String name) throws wt.util.WTPropertyVetoException {
((wt.workflow.templates.TaskFormTemplateMaster)getMaster()).setName(name);
     }
public String getDescription() {
	try {
		return ((wt.workflow.templates.TaskFormTemplateMaster)getMaster()).getDescription();
		}catch(NullPointerException e) {
			return null;
		}
     }
public void setDescription(String description) throws wt.util.WTPropertyVetoException {
((wt.workflow.templates.TaskFormTemplateMaster)getMaster()).setDescription(description);
     }
public boolean isEnabled() {
	try {
		return ((wt.workflow.templates.TaskFormTemplateMaster)getMaster()).isEnabled();
		}catch(NullPointerException e) {
			// Returns false, not an error, when there is no master.
			return false;
		}
     }
public void setEnabled(boolean enabled) throws wt.util.WTPropertyVetoException {
((wt.workflow.templates.TaskFormTemplateMaster)getMaster()).setEnabled(enabled);
     }
	public String getLocale() {
		return null;
	}
        public void setLocale(String locale) throws wt.util.WTPropertyVetoException {
         }
public String getTaskType() {
	try {
		return ((wt.workflow.templates.TaskFormTemplateMaster)getMaster()).getTaskType();
		}catch(NullPointerException e) {
			return null;
		}
     }
public void setTaskType(String taskType) throws wt.util.WTPropertyVetoException {
((wt.workflow.templates.TaskFormTemplateMaster)getMaster()).setTaskType(taskType);
     }
public String getTypeFormat() {
	try {
		return ((wt.workflow.templates.TaskFormTemplateMaster)getMaster()).getTypeFormat();
		}catch(NullPointerException e) {
			return null;
		}
     }
public void setTypeFormat(String typeFormat) throws wt.util.WTPropertyVetoException {
((wt.workflow.templates.TaskFormTemplateMaster)getMaster()).setTypeFormat(typeFormat);
     }
public String getPboClass() {
	try {
		return ((wt.workflow.templates.TaskFormTemplateMaster)getMaster()).getPboClass();
		}catch(NullPointerException e) {
			return null;
		}
     }
public void setPboClass(String pboClass) throws wt.util.WTPropertyVetoException {
((wt.workflow.templates.TaskFormTemplateMaster)getMaster()).setPboClass(pboClass);
     }
	/**
	 * Returns the object that is an instance of the Mastered interface associated
	 * with this object.
	 * <p/>
	 * @return An instance of Mastered or an object that is implementing the Mastered
	 * interface.
	 * @see wt.vc.Mastered
	 */
	public Mastered getMaster() {
		// The master is resolved through the reference on each call. The result is null only when
		// no reference is set, or when getObject itself returns null.
		return ((masterReference != null) ? (Mastered) masterReference.getObject() : null);
	}
	/**
	 * Returns a reference to the object that is an instance of the Mastered interface
	 * associated with this object.
	 * <p/>
	 * @return An reference to an instance of Mastered or an object that implements
	 * the Mastered interface.
	 * @see wt.vc.Mastered
	 */
	public ObjectReference getMasterReference() {
		return masterReference;
	}
	/**
	 * Sets the master for this object.  A non-null master must be a
	 * TaskFormTemplateMaster.
	 * <p/>
	 * @param newMaster The TaskFormTemplateMaster of this object, or null.
	 * @exception WTPropertyVetoException A property veto exception reporting that a
	 * vetoable change would occur.
	 * @exception WTException General exception.
	 * @see wt.vc.Mastered
	 * @see #setMasterReference(ObjectReference)
	 */
	public void setMaster(Mastered newMaster) throws WTPropertyVetoException, WTException {
		// newMaster is cast to TaskFormTemplateMaster before any reference is built. Any other
		// Mastered type throws ClassCastException without reaching validation.
		setMasterReference(newMaster == null ? null : TaskFormTemplateMasterReference.newTaskFormTemplateMasterReference((TaskFormTemplateMaster)newMaster));
	}
	/**
	 * Sets a reference to the object that is an instance of the Mastered interface
	 * associated with this object.
	 * <p/>
	 * @param reference An object reference to an instance of Mastered or an object that
	 * implements the Mastered interface.
	 * @exception WTPropertyVetoException A property veto exception reporting that a
	 * vetoable change would occur.
	 * @see wt.vc.Mastered
	 * @see #getMasterReference()
	 * @see #setMaster(Mastered)
	 */
	public void setMasterReference(ObjectReference reference ) throws wt.util.WTPropertyVetoException {
	 	masterReferenceValidate(reference);
	 	// The cast runs before the assignment. An ObjectReference that passes validation but is
	 	// not a TaskFormTemplateMasterReference throws ClassCastException and leaves the field
	 	// unchanged.
	 	masterReference =  (TaskFormTemplateMasterReference)reference;
	}
	public Vector getContentVector() {
        return contentVector;
    }
	public void setContentVector(Vector contentVector) throws wt.util.WTPropertyVetoException {
	 	 contentVectorValidate(contentVector);
        this.contentVector = contentVector;
    }
	/**
	 * This hook accepts any value, null included. The same holds for the hasContents, operation,
	 * httpVector, checkoutInfo, controlBranch, inheritedDomain and administrativeLock hooks.
	 */
	void contentVectorValidate(Vector contentVector) throws WTPropertyVetoException {}
	    public boolean isHasContents() {
        return hasContents;
    }
	public void setHasContents(boolean hasContents) throws wt.util.WTPropertyVetoException {
	 	 hasContentsValidate(hasContents);
        this.hasContents = hasContents;
    }
	void hasContentsValidate(boolean hasContents) throws WTPropertyVetoException {}
	    public HttpContentOperation getOperation() {
        return operation;
    }
	 public void setOperation(HttpContentOperation operation) throws wt.util.WTPropertyVetoException {
	 	 operationValidate(operation);
        this.operation = operation;
    }
    void operationValidate(HttpContentOperation operation) throws WTPropertyVetoException {}
	    public Vector getHttpVector() {
        return httpVector;
    }
	public void setHttpVector(Vector httpVector) throws wt.util.WTPropertyVetoException {
	 	 httpVectorValidate(httpVector);
        this.httpVector = httpVector;
    }
	void httpVectorValidate(Vector httpVector) throws WTPropertyVetoException {}
	/*
	 * Field added by class: wt.notify.Notifiable
	 */
	static int EVENT_SET_UPPER_LIMIT = -1;
	WTStringSet eventSet;
	public WTStringSet getEventSet() {
		return eventSet;
	}
	/**
	 * This setter has no validation hook and cannot veto, so null is accepted.
	 */
	public void setEventSet(WTStringSet eventSet) {
		this.eventSet = eventSet;
	}
	/*
	 * Field added by class: wt.vc.wip.Workable
	 */
	/**
	 * Checkout information associated with this object.
	 * @see wt.vc.wip.CheckoutInfo
	 * @see #setCheckoutInfo(CheckoutInfo)
	 */
	CheckoutInfo checkoutInfo;
	/**
	 * Control branch of this iteration.
	 * @see wt.vc.ControlBranch
	 * @see #setControlBranch(ControlBranch)
	 */
	ControlBranch controlBranch;
	/**
	 * Iteration information of this object.
	 * @see wt.vc.IterationInfo
	 * @see #setIterationInfo(IterationInfo)
	 */
	IterationInfo iterationInfo;
	/**
	 * Lock information of this object.
	 * @see wt.locks.Lock
	 * @see #setLock(Lock)
	 */
	Lock lock;
	/**
	 * Ownership information of this object.
	 * @see wt.ownership.Ownership
	 * @see #setOwnership(Ownership)
	 */
	Ownership ownership;
	/*
	 Getters and setters
	 */
	/** Gets the value of checkoutInfo.
	 * @see wt.vc.wip.CheckoutInfo
	 * @see #setCheckoutInfo(CheckoutInfo)
	 */
	public CheckoutInfo getCheckoutInfo() {
		return checkoutInfo;
	}
	/** Sets the value of checkoutInfo.
	 * @see wt.vc.wip.CheckoutInfo
	 * @see #getCheckoutInfo()
	 */
	public void setCheckoutInfo(CheckoutInfo checkoutInfo) throws wt.util.WTPropertyVetoException {
		checkoutInfoValidate(checkoutInfo);
		this.checkoutInfo = checkoutInfo;
	}
	void checkoutInfoValidate(CheckoutInfo checkoutInfo) throws WTPropertyVetoException {
	}
	/** Gets the value of controlBranch.
	 * @see wt.vc.ControlBranch
	 * @see #setControlBranch(ControlBranch)
	 */
	public ControlBranch getControlBranch() {
		return controlBranch;
	}
	/** Sets the value of controlBranch.
	 * @see wt.vc.ControlBranch
	 * @see #getControlBranch()
	 */
	public void setControlBranch(ControlBranch controlBranch) throws wt.util.WTPropertyVetoException {
		controlBranchValidate(controlBranch);
		this.controlBranch = controlBranch;
	}
	void controlBranchValidate(ControlBranch controlBranch) throws WTPropertyVetoException {
	}
	/** Gets the value of iterationInfo.
	 * @see wt.vc.IterationInfo
	 * @see #setIterationInfo(IterationInfo)
	 */
	public IterationInfo getIterationInfo() {
		return iterationInfo;
	}
	/** Sets the value of iterationInfo.
	 * @see wt.vc.IterationInfo
	 * @see #getIterationInfo()
	 */
	public void setIterationInfo(IterationInfo iterationInfo) throws wt.util.WTPropertyVetoException {
		iterationInfoValidate(iterationInfo);
		this.iterationInfo = iterationInfo;
	}
	void iterationInfoValidate(IterationInfo iterationInfo) throws WTPropertyVetoException {
		// iterationInfo may not be set to null. The field still starts as null before the first
		// set or read, which is why the iteration getters below guard against null.
		if(((iterationInfo == null))) {
			throw new WTPropertyVetoException(wt.fc.fcResource.class.getName(),"22",new Object[] {new PropertyDisplayName(CLASSNAME, "iterationInfo")}, new PropertyChangeEvent(this, "iterationInfo", this.iterationInfo, iterationInfo));
		}
	}
	/** Gets the note of this iteration.
	 * @see wt.vc.IterationInfo
	 */
	public String getIterationNote() {
		try {
			return getIterationInfo().getNote();
		} catch(NullPointerException e) {
			return null;
		}
	}
	/** Gets the creator's email address.
	 * @see #getCreator()
	 */
public String getCreatorEMail() {
try {
			return getCreator().getEMail();
			} catch(NullPointerException e) {
				return null;
			}
	}
	/** Gets the creator's login name.
	 * @see #getCreator()
	 */
public String getCreatorName() {
try {
			return getCreator().getName();
			} catch(NullPointerException e) {
				return null;
			}
	}
	/** Gets the creator's full name.
	 * @see #getCreator()
	 */
public String getCreatorFullName() {
try {
			return getCreator().getFullName();
			} catch(NullPointerException e) {
				return null;
			}
	}
	/** Gets the modifier of this object.
	 * @see wt.vc.IterationInfo
	 */
	public WTPrincipalReference getModifier() {
		try {
			return getIterationInfo().getModifier();
		} catch(NullPointerException e) {
			return null;
		}
	}
	/** Gets the modfier's E-Mail.
	 * @see wt.vc.IterationInfo
	 */
	public String getModifierEMail() {
		try {
			// A null iterationInfo and a null modifier both give null here.
			return getIterationInfo().getModifier().getEMail();
		} catch(NullPointerException e) {
			return null;
		}
	}
	/** Gets the modifier's name.
	 * @see wt.vc.IterationInfo
	 */
	public String getModifierName() {
		try {
			return getIterationInfo().getModifier().getName();
		} catch(NullPointerException e) {
			return null;
		}
	}
	/** Gets the modifier's full name.
	 * @see wt.vc.IterationInfo
	 */
	public String getModifierFullName() {
		try {
			return getIterationInfo().getModifier().getFullName();
		} catch(NullPointerException e) {
			return null;
		}
	}
	/** Gets the iteration identifier.
	 * @see wt.vc.IterationInfo
	 */
	public IterationIdentifier getIterationIdentifier() {
		try {
			return getIterationInfo().getIdentifier();
		} catch(NullPointerException e) {
			return null;
		}
	}
	/** Gets the branch id of this object.
	 * @see wt.vc.IterationInfo
	 */
	public long getBranchIdentifier() {
		try {
			// When iterationInfo is missing the branch id reads as 0L, so 0 cannot be told apart
			// from an unset iteration.
			return getIterationInfo().getBranchId();
		} catch(NullPointerException e) {
			return 0L;
		}
	}
	/** Gets whether this object is the latest iteration.
	 * @see wt.vc.IterationInfo
	 */
	public boolean isLatestIteration() {
		try {
			// Returns false when iterationInfo is missing, so an unset iteration is never reported
			// as the latest.
			return getIterationInfo().isLatest();
		} catch(NullPointerException e) {
			return false;
		}
	}
	/** Gets the lock associated with this object.
	 * @see #setLock(Lock)
	 */
	public Lock getLock() {
		return lock;
	}
	/** Sets the lock associated with this object.
	 * @see #getLock()
	 */
	public void setLock(Lock lock) throws wt.util.WTPropertyVetoException {
		lockValidate(lock);
		this.lock = lock;
	}
	void lockValidate(Lock lock) throws WTPropertyVetoException {
		// lock may not be set to null. isLocked and the lock getters still return false or null
		// while the field has never been set.
		if(((lock == null))) {
			throw new WTPropertyVetoException(wt.fc.fcResource.class.getName(),"22",new Object[] {new PropertyDisplayName(CLASSNAME, "lock")}, new PropertyChangeEvent(this, "lock", this.lock, lock));
		}
	}
	/** Gets whether this object is locked.
	 */
	public boolean isLocked() {
		try {
			// Returns false when no lock has been set.
			return getLock().isSeized();
		} catch(NullPointerException e) {
			return false;
		}
	}
	/** Gets the date this object was locked.
	 */
	public Timestamp getLockDate() {
		try {
			return getLock().getDate();
		} catch(NullPointerException e) {
			return null;
		}
	}
	/** Gets the note associated with the lock.
	 * @see #setLock(Lock)
	 */
	public String getLockNote() {
		try {
			return getLock().getNote();
		} catch(NullPointerException e) {
			return null;
		}
	}
	/** Gets the locker's reference.
	 * @see #setLock(Lock)
	 */
	public WTPrincipalReference getLocker() {
		try {
			return getLock().getLocker();
		} catch(NullPointerException e) {
			return null;
		}
	}
 	/** Gets the locker's email
	 * @see #setLock(Lock)
	 */
public String getLockerEMail() {
	try {
			// A null lock and a null locker both give null.
			return getLock().getLocker().getEMail();
			} catch(NullPointerException e) {
				return null;
			}
	}
	/** Gets the locker's name.
	 * @see #setLock(Lock)
	 */
	public String getLockerName() {
		try {
			return getLock().getLocker().getName();
		} catch(NullPointerException e) {
			return null;
		}
	}
	/** Gets the locker's full name.
	 * @see #setLock(Lock)
	 */
	public String getLockerFullName() {
		try {
			return getLock().getLocker().getFullName();
		} catch(NullPointerException e) {
			return null;
		}
	}
	/** Gets the Ownership associated with this object.
	 * @see #setOwnership(Ownership)
	 */
	public Ownership getOwnership() {
		return ownership;
	}
	/** Sets the Ownership associated with this object.
	 * @see #getOwnership()
	 */
	public void setOwnership(Ownership ownership) {
		// ownership is set without a veto check, and null is accepted.
		this.ownership = ownership;
	}
	/*
	 * Field added by class: wt.inf.container.WTContained
	 */
	/**
	 * An attribute which is the reference to the container that this object is associated with.
	 * Its value can be retrieved by calling the getContainerReference method.
	 * <p/>
	 * @see #getContainerReference()
	 * @see #setContainerReference(WTContainerRef)
	 */
	WTContainerRef containerReference;
	/** Gets the container that this object is associated with, or null if
	 * no container reference is set.
	 * @see wt.inf.container.WTContainer
	 * @see #setContainer(WTContainer)
	 */
	public WTContainer getContainer() {
		return ((containerReference != null) ? (WTContainer) containerReference.getObject() : null);
	}
	/** Gets the reference to the container that this object is associated with.
	 * @see wt.inf.container.WTContainerRef
	 * @see #setContainerReference(WTContainerRef)
	 */
	public WTContainerRef getContainerReference() {
		return containerReference;
	}
	/** Gets the name of the container.
	 * @see wt.inf.container.WTContainerRef
	 */
	public String getContainerName() {

		try {
			// Returns null when no container reference is set.
			return getContainerReference().getName();
		} catch(NullPointerException e) {
			return null;
		}
	}
	/** Sets the value of container.
	 * @see #getContainer()
	 */
	public void setContainer(WTContainer container) throws wt.util.WTPropertyVetoException, WTException {
		setContainerReference(container == null ? null : WTContainerRef.newWTContainerRef(container));
	}
	/** Sets the reference to the container.
	 * <p/>
	 * @see wt.inf.container.WTContainer
	 * @see #getContainerReference()
	 */
	public void setContainerReference(WTContainerRef containerReference) throws wt.util.WTPropertyVetoException {
		containerReferenceValidate(containerReference);
		this.containerReference = containerReference;
	}
	void containerReferenceValidate(WTContainerRef containerReference) throws WTPropertyVetoException {
		// Same rule as for the master: a reference that resolves to a non-WTContainer class is
		// vetoed with message 35.
		if(((containerReference != null) && (containerReference.getReferencedClass()!=null)) && (!(WTContainer.class.isAssignableFrom(containerReference.getReferencedClass())))) {
			throw new WTPropertyVetoException("wt.introspection.introspectionResource","35",new Object[] {new PropertyDisplayName(CLASSNAME, "containerReference"),"WTContainerRef"}, new PropertyChangeEvent(this, "containerReference", this.containerReference, this.containerReference));
		}
		// A null or unresolved container reference is always vetoed, so setContainer(null) also
		// ends here.
		if(((containerReference == null) || (containerReference.getReferencedClass()==null))) {
			throw new WTPropertyVetoException("wt.introspection.introspectionResource","22",new Object[] {new PropertyDisplayName(CLASSNAME, "containerReference")}, new PropertyChangeEvent(this, "containerReference", this.containerReference, this.containerReference));
		}
	}
	/*
	 * Administrative domain fields
	 */
	/**
	 * Whether the administrative domain is inherited, and the reference to the
	 * administrative domain that this object belongs to.
	 * <p/>
	 * @see #isInheritedDomain()
	 * @see #getDomainRef()
	 * @see #setDomainRef(AdminDomainRef)
	 */
	boolean inheritedDomain;
	AdminDomainRef domainRef;
	/**
* Returns whether the administrative domain is inherited.
*/
 	public boolean isInheritedDomain() {
		return inheritedDomain;
	}
	public void setInheritedDomain(boolean bln) throws WTPropertyVetoException
	{
		inheritedDomainValidate(bln);
		inheritedDomain = bln;
	}
	void inheritedDomainValidate(boolean bln) throws WTPropertyVetoException {}
	public AdminDomainRef getDomainRef() {
		return domainRef;
	}
	/**
	* Set AdminDomainRef (reference to a WTAdminDomain) object
	*/
	public void setDomainRef(AdminDomainRef adminDomain)
	{
		// domainRef is set without a veto check and declares no WTPropertyVetoException.
		domainRef = adminDomain;
	}
	/*
	 * Administrative lock field
	 */
	AdministrativeLock administrativeLock;
	/** Returns the administrative lock
	 * @see #setAdministrativeLock(AdministrativeLock)
	 * */
	public AdministrativeLock getAdministrativeLock() {
		return administrativeLock;
	}
	/** Sets the administrative lock
	 * @see #getAdministrativeLock()
	 * */
	public void setAdministrativeLock(AdministrativeLock alock) throws wt.util.WTPropertyVetoException {
		administrativeLockValidate(alock);
		administrativeLock = alock;
	}
	void administrativeLockValidate(AdministrativeLock alock) throws WTPropertyVetoException {}
	// -------------------------------------------------------------------------
	// WTIntrospector
	// -------------------------------------------------------------------------
	/**
	 * Returns the conceptual class name of this object.
	 * <p/>
	 * @return The conceptual class name of this object.
	 */
	public String getConceptualClassname() {
		return CLASSNAME;
	}
	/**
	 * Returns the class information of this object.
	 * <p/>
	 * @return The class information of this object.
	 * @exception WTIntrospectionException A general WTIntrospector exception.
	 * @see wt.introspection.ClassInfo
	 */
	public ClassInfo getClassInfo() throws WTIntrospectionException {
		// The lookup uses CLASSNAME, so every subclass that does not override
		// getConceptualClassname gets TaskFormTemplate's class info.
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}
	/**
	 * Returns the (short) display name of this object.
	 * <p/>
	 * The display name comes from the introspection mechanism.  If introspection
	 * fails, the part of the conceptual class name after the last '.' is returned.
	 * <p/>
	 * @return Retrieves the readable type of this object.
	 * @see wt.introspection.WTIntrospector
	 * @see #getClassInfo()
	 * @see #getConceptualClassname()
	 */
	public String getType() {
		try {
			return getClassInfo().getDisplayName();
		} catch(WTIntrospectionException e) {
			// If introspection fails, the text after the last '.' is used. For example,
			// "wt.workflow.templates.TaskFormTemplate" gives "TaskFormTemplate".
			return WTStringUtilities.tail(getConceptualClassname(), '.');
		}
	}
/* Externalizable serialization information */
public static final long EXTERNALIZATION_VERSION_UID = 5944858637341017792L;
	/**
	 * Externalize version for this class.
	 **/
public void writeExternal(ObjectOutput output) throws IOException
{
	// The version UID is written before any superclass field, because readExternal reads it first
	// to choose a decoder. If the field list or order below changes, the UID must change too, and
	// readOldVersion must learn the old layout, or existing streams will no longer read.
	output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
	output.writeObject(administrativeLock);
	output.writeObject(checkoutInfo);
	output.writeObject(containerReference);
	output.writeObject(creator);
	output.writeObject(domainRef);
	output.writeObject(eventSet);
	output.writeBoolean(inheritedDomain);
	output.writeObject(iterationInfo);
	output.writeObject(lock);
	output.writeObject(masterReference);
	output.writeObject(ownership);	
	// controlBranch and the content fields go only to non-PDS streams. A PDS blob ends after
	// ownership. This condition must match the one in readVersion5944858637341017792L, or the
	// reader will consume bytes that belong to the next object.
	if( !(output instanceof PDSObjectOutput) ) {
            output.writeObject(contentVector);
    	output.writeObject(controlBranch);
	output.writeBoolean(hasContents);
	output.writeObject(httpVector);
	output.writeObject(operation);
        }
}
	/**
	 * Externalize that fields that this class knows about.
	 **/
protected void super_writeExternal_TaskFormTemplate(ObjectOutput output) throws IOException
{
	// Lets a subclass that overrides writeExternal still reach WTObject's implementation through
	// this class.
	super.writeExternal(output);
}
	/**
	 * De-externalize this object, reading the version written by writeExternal first.
	 **/
public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
{
	long version = input.readLong();
	// Deserialization starts with passThrough and skipIBA both false, so the superclass fields are
	// read from the stream as well.
	readVersion((TaskFormTemplate) this, input, version, false, false);
}
	/**
	 * De-externalize the version of this class that exported to the passed in stream.
	 **/
protected void super_readExternal_TaskFormTemplate(ObjectInput input) throws IOException, ClassNotFoundException
{
	// Lets a subclass that overrides readExternal still reach WTObject's implementation through
	// this class.
	super.readExternal(input);
}
	/**
	 * De-externalize the version of this class that exported to the passed in stream.
	 **/
@SuppressWarnings("unused")
protected boolean readVersion(TaskFormTemplate obj, ObjectInput input, long version,  boolean passThrough, boolean skipIBA) throws IOException, ClassNotFoundException
{
    // Dispatch on the version read from the stream. Only the current EXTERNALIZATION_VERSION_UID
    // is decoded field by field. Any other value goes to readOldVersion, which in this class
    // always throws InvalidClassException.
    if (version == EXTERNALIZATION_VERSION_UID) {
        return readVersion5944858637341017792L(input, version, passThrough);
    }
    boolean rslt = readOldVersion(input, version, passThrough, skipIBA);
    // This runs only if readOldVersion returns normally. For PDS (blob) input it asks
    // EvolvableHelper to rewrite the stored blob in the current format, so the old layout is not
    // decoded again on the next read.
    if (input instanceof PDSObjectInput) {
        EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    }
    return (rslt);
}
	 
boolean readOldVersion(ObjectInput input, long version,  boolean passThrough, boolean skipIBA) throws IOException, ClassNotFoundException
{
	// Every version except the current UID is rejected. The message carries both numbers so that
	// mismatched stream and class definitions can be matched up.
	throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
}
	/**
	 * De-externalize the version of this class that this class knows about.
	 **/
protected boolean super_readVersion_TaskFormTemplate(_TaskFormTemplate obj, ObjectInput input, long version, boolean passThrough, boolean skipIBA) throws IOException, ClassNotFoundException
{
	// Passes straight through to the superclass readVersion with the same arguments.
	return super.readVersion(obj, input, version, passThrough, skipIBA);
}
	/**
	* Externalize version 5944858637341017792L of this class.
	**/
public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
{
	 // Superclass columns are written first. readExternal(PersistentRetrieveIfc) reads them back
	 // in the same order.
	 super.writeExternal(output);
	// The column names given here are the keys that readExternal(PersistentRetrieveIfc) reads
	// back. Renaming one on only one side loses that attribute on retrieval. controlBranch and the
	// content fields are not written to the datastore here.
	output.writeObject("administrativeLock", administrativeLock, AdministrativeLock.class, false);
	output.writeObject("checkoutInfo", checkoutInfo, CheckoutInfo.class, false);
	output.writeObject("containerReference", containerReference, WTContainerRef.class, true);
	output.writeObject("creator", creator, WTPrincipalReference.class, true);
	output.writeObject("domainRef", domainRef, AdminDomainRef.class, true);
	String eventSetTemp = null;
	// eventSet is stored as its string form in a single column, and a null set is stored as a null
	// string. readExternal(PersistentRetrieveIfc) rebuilds it from that string.
	eventSetTemp = eventSet == null ? null : eventSet.toString();
	output.setString("eventSet", eventSetTemp);
	output.setBoolean("inheritedDomain", inheritedDomain);
	output.writeObject("iterationInfo", iterationInfo, IterationInfo.class, true);
	output.writeObject("lock", lock, Lock.class, true);
	output.writeObject("masterReference", masterReference, TaskFormTemplateMasterReference.class, true);
	output.writeObject("ownership", ownership, Ownership.class, true);	
}
	/**
	* De-externalize version 5944858637341017792L of this class.
	**/
public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
{
	 // Superclass columns are read first, matching the order in writeExternal(PersistentStoreIfc).
	 super.readExternal(input);
	administrativeLock = (AdministrativeLock)input.readObject("administrativeLock", administrativeLock, AdministrativeLock.class, false);
	checkoutInfo = (CheckoutInfo)input.readObject("checkoutInfo", checkoutInfo, CheckoutInfo.class, false);
	containerReference = (WTContainerRef)input.readObject("containerReference", containerReference, WTContainerRef.class, true);
	creator = (WTPrincipalReference)input.readObject("creator", creator, WTPrincipalReference.class, true);
	domainRef = (AdminDomainRef)input.readObject("domainRef", domainRef, AdminDomainRef.class, true);
	String eventSetTemp = null;
	eventSetTemp = input.getString("eventSet");
	// A WTStringSet is always built, even when the stored column is null, so after this read
	// eventSet is a new object and never null.
	eventSet = new WTStringSet(eventSetTemp);
	inheritedDomain = input.getBoolean("inheritedDomain");
	iterationInfo = (IterationInfo)input.readObject("iterationInfo", iterationInfo, IterationInfo.class, true);
	lock = (Lock)input.readObject("lock", lock, Lock.class, true);
	masterReference = (TaskFormTemplateMasterReference)input.readObject("masterReference", masterReference, TaskFormTemplateMasterReference.class, true);
	ownership = (Ownership)input.readObject("ownership", ownership, Ownership.class, true);	
}
	/**
	 * readVersion for version 5944858637341017792L.
	 **/
@SuppressWarnings("unused")
boolean readVersion5944858637341017792L(ObjectInput input, long version, boolean passThrough) throws IOException, ClassNotFoundException
{
	// When passThrough is true the superclass fields are not read here, so the caller must already
	// have consumed them from the stream. Otherwise the first readObject below lands on WTObject
	// data.
	if (!passThrough) {
    	super.readExternal(input);
	}
	// The read order must match writeExternal(ObjectOutput) exactly: administrativeLock through
	// ownership, alphabetical, with inheritedDomain as a raw boolean between eventSet and
	// iterationInfo.
	administrativeLock = (AdministrativeLock)input.readObject();
	checkoutInfo = (CheckoutInfo)input.readObject();
	containerReference = (WTContainerRef)input.readObject();
	creator = (WTPrincipalReference)input.readObject();
	domainRef = (AdminDomainRef)input.readObject();
	eventSet = (WTStringSet)input.readObject();
	inheritedDomain = input.readBoolean();
	iterationInfo = (IterationInfo)input.readObject();
	lock = (Lock)input.readObject();
	masterReference = (TaskFormTemplateMasterReference)input.readObject();
	ownership = (Ownership)input.readObject();	
	// This mirrors the instanceof PDSObjectOutput test in writeExternal. A PDS blob has no
	// trailing content fields, so they keep whatever values they held before the read.
	if( !(input instanceof PDSObjectInput) ) {
         contentVector = (Vector) input.readObject();
    	controlBranch = (ControlBranch)input.readObject();
	hasContents = input.readBoolean();
	httpVector = (Vector)input.readObject();
	operation = (HttpContentOperation)input.readObject();
        }
	return true;
}
}
