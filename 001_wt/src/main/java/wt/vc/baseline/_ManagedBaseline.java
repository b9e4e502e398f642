/*
 * Holds the persistent state of a managed baseline: number, name, description, top object, lock,
 * container, federation and type data. Each setter runs its validator before assigning, and the
 * validator throws WTPropertyVetoException to reject the value. String length limits are static
 * and are resolved lazily from introspection, so all instances share them. Two serialization paths
 * exist: a stream form led by a version UID, and a column form for the datastore. Stream reads
 * dispatch on that UID, so the field order in writeExternal and in the matching reader must stay
 * identical.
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

import wt.access.IdentityAccessControlled;
import wt.enterprise.Managed;
import wt.facade.persistedcollection.PersistedCollectable;
import wt.fc.EvolvableHelper;
import wt.fc.IdentityHelper;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.iba.value.AttributeContainer;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.locks.Lock;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.projmgmt.deliverable.SubjectOfDeliverable;
import wt.type.TypeDefinitionReference;
import wt.ufid.Federatable;
import wt.ufid.FederatableInfo;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public abstract class _ManagedBaseline extends Managed implements Baseline, Federatable, IdentityAccessControlled, ManagedBaselineTypeInterface, PersistedCollectable, AbstractBaseline, SubjectOfDeliverable, Externalizable {
	static final long serialVersionUID = 1L;
	static final String RESOURCE = "wt.vc.baseline.baselineResource";
	/**
	 * Uses the concrete ManagedBaseline name rather than this class's, so introspection lookups,
	 * veto messages and getConceptualClassname all describe the concrete type.
	 */
	static final String CLASSNAME = ManagedBaseline.class.getName();
	public static final String NUMBER = "number";
	
	String number;
	/**
	 * A value below 1 means the limit is not yet resolved; numberValidate fills it in on first
	 * use, and every instance then shares it.
	 */
	static int NUMBER_UPPER_LIMIT = -1;
	
	public String getNumber() {
		return number;
	}
	
	public void setNumber(String number) throws WTPropertyVetoException {
		numberValidate(number);
		// Validation checks the string as passed, and only afterwards is it stored upper-cased, so
		// "bl-1" is kept as "BL-1"; null stays null.
		this.number = number != null ? number.toUpperCase() : null;
	}
	
	void numberValidate(String number) throws WTPropertyVetoException {
		// The number is part of the object's identity, so it is refused once IdentityHelper
		// reports the identity as no longer changeable.
		if (!IdentityHelper.isChangeable(this)) {
			throw new WTPropertyVetoException("wt.fc.fcResource", "36", new Object[] { new PropertyDisplayName(CLASSNAME, "number") }, new PropertyChangeEvent(this, "number", this.number, number));
		}
		if (NUMBER_UPPER_LIMIT < 1) {
			try {
				// Reads the "UpperLimit" value from the introspected property descriptor; if
				// introspection throws, the fixed 200 is used instead.
				NUMBER_UPPER_LIMIT = ((Integer) WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("number").getValue("UpperLimit")).intValue();
			} catch (WTIntrospectionException e) {
				NUMBER_UPPER_LIMIT = 200;
			}
		}
		// A null number skips the length check, so clearing the field is only subject to the
		// identity rule above.
		if (number != null && !PersistenceHelper.checkStoredLength(number.toString(), NUMBER_UPPER_LIMIT, true)) {
			// The reported maximum is the smaller of the configured limit and the datastore's
			// string size divided by bytes per char, so with a limit of 200 and a quotient of 1000
			// the message cites 200.
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] { new PropertyDisplayName(CLASSNAME, "number"), String.valueOf(Math.min(NUMBER_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) }, new PropertyChangeEvent(this, "number", this.number, number));
		}
	}
	
	static int NAME_UPPER_LIMIT = -1;
	String name;
	
	public static final String NAME = "name";
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) throws WTPropertyVetoException {
		nameValidate(name);
		this.name = name;
	}
	
	/**
	 * Follows the same steps as numberValidate: an identity-changeable check, lazy resolution of
	 * the limit with a fallback of 200, then a stored-length check that skips null.
	 */
	void nameValidate(String name) throws WTPropertyVetoException {
		if (!IdentityHelper.isChangeable(this)) {
			throw new WTPropertyVetoException("wt.fc.fcResource", "36", new Object[] { new PropertyDisplayName(CLASSNAME, "name") }, new PropertyChangeEvent(this, "name", this.name, name));
		}
		if (NAME_UPPER_LIMIT < 1) {
			try {
				NAME_UPPER_LIMIT = ((Integer) WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("name").getValue("UpperLimit")).intValue();
			} catch (WTIntrospectionException e) {
				NAME_UPPER_LIMIT = 200;
			}
		}
		if (name != null && !PersistenceHelper.checkStoredLength(name.toString(), NAME_UPPER_LIMIT, true)) {
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] { new PropertyDisplayName(CLASSNAME, "name"), String.valueOf(Math.min(NAME_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) }, new PropertyChangeEvent(this, "name", this.name, name));
		}
	}
	
	static int DESCRIPTION_UPPER_LIMIT = -1;
	String description;
	
	public static final String DESCRIPTION = "description";
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) throws WTPropertyVetoException {
		descriptionValidate(description);
		this.description = description;
	}
	
	/**
	 * Unlike number and name, description has no identity check, so it can change at any time; its
	 * fallback limit is 4000 instead of 200.
	 */
	void descriptionValidate(String description) throws WTPropertyVetoException {
		if (DESCRIPTION_UPPER_LIMIT < 1) {
			try {
				DESCRIPTION_UPPER_LIMIT = ((Integer) WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("description").getValue("UpperLimit")).intValue();
			} catch (WTIntrospectionException e) {
				DESCRIPTION_UPPER_LIMIT = 4000;
			}
		}
		if (description != null && !PersistenceHelper.checkStoredLength(description.toString(), DESCRIPTION_UPPER_LIMIT, true)) {
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] { new PropertyDisplayName(CLASSNAME, "description"), String.valueOf(Math.min(DESCRIPTION_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) }, new PropertyChangeEvent(this, "description", this.description, description));
		}
	}
	
	public static final String TOP_OBJECT = "topObject";
	public static final String TOP_OBJECT_REFERENCE = "topObjectReference";
	ObjectReference topObjectReference;
	
	/**
	 * Resolves the object through the stored reference on each call, and returns null when no
	 * reference is set.
	 */
	public Baselineable getTopObject() {
		return topObjectReference != null ? (Baselineable) topObjectReference.getObject() : null;
	}
	
	public ObjectReference getTopObjectReference() {
		return topObjectReference;
	}
	
	public void setTopObject(Baselineable topObject) throws WTPropertyVetoException, WTException {
		// A null top object clears the reference; otherwise a fresh ObjectReference is built and
		// passes through the same validation as a direct setTopObjectReference call.
		setTopObjectReference(topObject == null ? (ObjectReference) null : ObjectReference.newObjectReference(topObject));
	}
	
	public void setTopObjectReference(ObjectReference topObjectReference) throws WTPropertyVetoException {
		topObjectReferenceValidate(topObjectReference);
		this.topObjectReference = topObjectReference;
	}
	
	void topObjectReferenceValidate(ObjectReference topObjectReference) throws WTPropertyVetoException {
		// Accepts null, or a reference whose referenced class is unknown; otherwise the class must
		// be Baselineable.
		if (topObjectReference != null && topObjectReference.getReferencedClass() != null && !Baselineable.class.isAssignableFrom(topObjectReference.getReferencedClass())) {
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object[] { new PropertyDisplayName(CLASSNAME, "topObjectReference"), "ObjectReference" }, new PropertyChangeEvent(this, "topObjectReference", this.topObjectReference, this.topObjectReference));
		}
	}
	
	Lock lock;
	
	public Lock getLock() {
		return lock;
	}
	
	public void setLock(Lock lock) throws WTPropertyVetoException {
		lockValidate(lock);
		this.lock = lock;
	}
	
	/**
	 * Only the setter refuses null; the field itself can still be null after construction or a
	 * read, which is why the lock accessors below guard against it.
	 */
	void lockValidate(Lock lock) throws WTPropertyVetoException {
		if (lock == null) {
			throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] { new PropertyDisplayName(CLASSNAME, "lock") }, new PropertyChangeEvent(this, "lock", this.lock, lock));
		}
	}
	
	/**
	 * A missing lock makes getLock() return null, and the caught NullPointerException turns that
	 * into false.
	 */
	public boolean isLocked() {
		try {
			return getLock().isSeized();
		} catch (NullPointerException e) {
			return false;
		}
	}
	
	public Timestamp getLockDate() {
		try {
			return getLock().getDate();
		} catch (NullPointerException e) {
			return null;
		}
	}
	
	public String getLockNote() {
		try {
			return getLock().getNote();
		} catch (NullPointerException e) {
			return null;
		}
	}
	
	public WTPrincipalReference getLocker() {
		try {
			return getLock().getLocker();
		} catch (NullPointerException e) {
			return null;
		}
	}
	
	/**
	 * The catch covers both a null lock and a null locker reference, and either case returns null.
	 */
	public String getLockerEMail() {
		try {
			return getLock().getLocker().getEMail();
		} catch (NullPointerException e) {
			return null;
		}
	}
	
	public String getLockerName() {
		try {
			return getLock().getLocker().getName();
		} catch (NullPointerException e) {
			return null;
		}
	}
	
	public String getLockerFullName() {
		try {
			return getLock().getLocker().getFullName();
		} catch (NullPointerException e) {
			return null;
		}
	}
	
	FederatableInfo federatableInfo;
	
	public FederatableInfo getFederatableInfo() {
		return federatableInfo;
	}
	
	public void setFederatableInfo(FederatableInfo federatableInfo) throws WTPropertyVetoException {
		federatableInfoValidate(federatableInfo);
		this.federatableInfo = federatableInfo;
	}
	
	/**
	 * Like lock, the setter refuses null, but a newly built instance starts with a null field.
	 */
	void federatableInfoValidate(FederatableInfo federatableInfo) throws WTPropertyVetoException {
		if (federatableInfo == null) {
			throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] { new PropertyDisplayName(CLASSNAME, "federatableInfo") }, new PropertyChangeEvent(this, "federatableInfo", this.federatableInfo, federatableInfo));
		}
	}
	
	/**
	 * Starts as a new instance rather than null; the setter does no validation, so a caller can
	 * still store null.
	 */
	ManagedBaselineTypeInfo typeInfoManagedBaseline = new ManagedBaselineTypeInfo();
	
	public ManagedBaselineTypeInfo getTypeInfoManagedBaseline() {
		return typeInfoManagedBaseline;
	}
	
	public void setTypeInfoManagedBaseline(ManagedBaselineTypeInfo typeInfoManagedBaseline) {
		this.typeInfoManagedBaseline = typeInfoManagedBaseline;
	}
	
	WTContainerRef containerReference;
	
	/**
	 * Returns null when no container reference is set, through the caught NullPointerException.
	 */
	public String getContainerName() {
		try {
			return getContainerReference().getName();
		} catch (NullPointerException e) {
			return null;
		}
	}
	
	public WTContainer getContainer() {
		return containerReference != null ? (WTContainer) containerReference.getObject() : null;
	}
	
	public WTContainerRef getContainerReference() {
		return containerReference;
	}
	
	public void setContainer(WTContainer container) throws WTPropertyVetoException, WTException {
		// A null container produces a null reference, which containerReferenceValidate then
		// refuses, so a container can be changed but not removed.
		setContainerReference(container == null ? (WTContainerRef) null : WTContainerRef.newWTContainerRef(container));
	}
	
	public void setContainerReference(WTContainerRef containerReference) throws WTPropertyVetoException {
		containerReferenceValidate(containerReference);
		this.containerReference = containerReference;
	}
	
	/**
	 * The checks run in order: the identity must be changeable, the reference must be non-null
	 * with a known class, and that class must be a WTContainer.
	 */
	void containerReferenceValidate(WTContainerRef containerReference) throws WTPropertyVetoException {
		if (!IdentityHelper.isChangeable(this)) {
			throw new WTPropertyVetoException("wt.fc.fcResource", "36", new Object[] { new PropertyDisplayName(CLASSNAME, "containerReference") }, new PropertyChangeEvent(this, "containerReference", this.containerReference, this.containerReference));
		}
		if (containerReference == null || containerReference.getReferencedClass() == null) {
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", new Object[] { new PropertyDisplayName(CLASSNAME, "containerReference") }, new PropertyChangeEvent(this, "containerReference", this.containerReference, this.containerReference));
		}
		if (containerReference == null || containerReference.getReferencedClass() == null || WTContainer.class.isAssignableFrom(containerReference.getReferencedClass())) {
			return;
		} else {
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object[] { new PropertyDisplayName(CLASSNAME, "containerReference"), "WTContainerRef" }, new PropertyChangeEvent(this, "containerReference", this.containerReference, this.containerReference));
		}
	}
	
	boolean strict = true;
	
	public boolean isStrict() {
		return strict;
	}
	
	public void setStrict(boolean strict) throws WTPropertyVetoException {
		strictValidate(strict);
		this.strict = strict;
	}
	
	/**
	 * Empty, so every value of strict is accepted.
	 */
	void strictValidate(boolean strict) throws WTPropertyVetoException {
	}
	
	boolean dirty = false;
	TypeDefinitionReference typeDefinitionReference;
	AttributeContainer theAttributeContainer;
	/**
	 * The same value is written first by writeExternal(ObjectOutput) and matched first in
	 * readVersion; it must change whenever the stream layout changes.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = -6840598184985539703L;
	
	public boolean isDirty() {
		return dirty;
	}
	
	public void setDirty(boolean dirty) throws WTPropertyVetoException {
		dirtyValidate(dirty);
		this.dirty = dirty;
	}
	
	/**
	 * Empty, so every value of dirty is accepted.
	 */
	void dirtyValidate(boolean dirty) throws WTPropertyVetoException {
	}
	
	public TypeDefinitionReference getTypeDefinitionReference() {
		return typeDefinitionReference;
	}
	
	public void setTypeDefinitionReference(TypeDefinitionReference typeDefinitionReference) throws WTPropertyVetoException {
		typeDefinitionReferenceValidate(typeDefinitionReference);
		this.typeDefinitionReference = typeDefinitionReference;
	}
	
	/**
	 * Non-null is the only rule, and nothing checks the referenced type.
	 */
	void typeDefinitionReferenceValidate(TypeDefinitionReference typeDefinitionReference) throws WTPropertyVetoException {
		if (typeDefinitionReference == null) {
			throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] { new PropertyDisplayName(CLASSNAME, "typeDefinitionReference") }, new PropertyChangeEvent(this, "typeDefinitionReference", this.typeDefinitionReference, typeDefinitionReference));
		}
	}
	
	public AttributeContainer getAttributeContainer() {
		return theAttributeContainer;
	}
	
	/**
	 * No validation is done here, and null is accepted.
	 */
	public void setAttributeContainer(AttributeContainer value) {
		theAttributeContainer = value;
	}
	
	public String getConceptualClassname() {
		return CLASSNAME;
	}
	
	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}
	
	/**
	 * Prefers the introspected display name; on failure it falls back to the trailing segment of
	 * the class name after the last '.'.
	 */
	public String getType() {
		try {
			return getClassInfo().getDisplayName();
		} catch (WTIntrospectionException e) {
			return WTStringUtilities.tail(getConceptualClassname(), '.');
		}
	}
	
	/**
	 * The version UID must come first, because readExternal reads it before anything else to
	 * choose a reader.
	 */
	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(-6840598184985539703L);
		super.writeExternal(output);
		// From here on the order is fixed and must match readVersion_6840598184985539703L field
		// for field.
		output.writeObject(containerReference);
		output.writeObject(description);
		output.writeBoolean(dirty);
		output.writeObject(lock);
		output.writeObject(name);
		output.writeObject(number);
		output.writeBoolean(strict);
		output.writeObject(topObjectReference);
		output.writeObject(typeDefinitionReference);
		output.writeObject(typeInfoManagedBaseline);
		// Federation info and the attribute container travel only in the plain stream form; the
		// PDS form skips them, and the reader applies the same test so both sides stay aligned.
		if (!(output instanceof PDSObjectOutput)) {
			output.writeObject(federatableInfo);
			output.writeObject(theAttributeContainer);
		}
	}
	
	/**
	 * Lets subclasses that override writeExternal still reach the Managed implementation directly.
	 */
	protected void super_writeExternal_ManagedBaseline(ObjectOutput output) throws IOException {
		super.writeExternal(output);
	}
	
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long externalizationVersionUID = input.readLong();
		// Uses the stream's UID to choose the reader, and passes false for both the passive and
		// filtered flags, so superclass state is read too.
		readVersion((ManagedBaseline) this, input, externalizationVersionUID, false, false);
	}
	
	protected void super_readExternal_ManagedBaseline(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
	}
	
	/**
	 * Stores each field under a named column instead of by position, so order matters less than in
	 * the stream form; federatableInfo and the attribute container are not written here.
	 */
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.writeObject("containerReference", containerReference, WTContainerRef.class, true);
		output.setString("description", description);
		output.setBoolean("dirty", dirty);
		output.writeObject("lock", lock, Lock.class, true);
		output.setString("name", name);
		output.setString("number", number);
		output.setBoolean("strict", strict);
		output.writeObject("topObjectReference", topObjectReference, ObjectReference.class, true);
		output.writeObject("typeDefinitionReference", typeDefinitionReference, TypeDefinitionReference.class, true);
		output.writeObject("typeInfoManagedBaseline", typeInfoManagedBaseline, ManagedBaselineTypeInfo.class, true);
	}
	
	/**
	 * Column names must match those in writeExternal(PersistentStoreIfc); the current field value
	 * is passed to readObject along with the name and class.
	 */
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		containerReference = (WTContainerRef) input.readObject("containerReference", containerReference, WTContainerRef.class, true);
		description = input.getString("description");
		dirty = input.getBoolean("dirty");
		lock = (Lock) input.readObject("lock", lock, Lock.class, true);
		name = input.getString("name");
		number = input.getString("number");
		strict = input.getBoolean("strict");
		topObjectReference = (ObjectReference) input.readObject("topObjectReference", topObjectReference, ObjectReference.class, true);
		typeDefinitionReference = (TypeDefinitionReference) input.readObject("typeDefinitionReference", typeDefinitionReference, TypeDefinitionReference.class, true);
		typeInfoManagedBaseline = (ManagedBaselineTypeInfo) input.readObject("typeInfoManagedBaseline", typeInfoManagedBaseline, ManagedBaselineTypeInfo.class, true);
	}
	
	/**
	 * When passive is true the superclass state is not read, and only this class's fields are
	 * consumed from the stream.
	 */
	boolean readVersion_6840598184985539703L(ObjectInput input, long readSUID, boolean passive) throws IOException, ClassNotFoundException {
		if (!passive) {
			super.readExternal(input);
		}
		containerReference = (WTContainerRef) input.readObject();
		description = (String) input.readObject();
		dirty = input.readBoolean();
		lock = (Lock) input.readObject();
		name = (String) input.readObject();
		number = (String) input.readObject();
		strict = input.readBoolean();
		topObjectReference = (ObjectReference) input.readObject();
		typeDefinitionReference = (TypeDefinitionReference) input.readObject();
		typeInfoManagedBaseline = (ManagedBaselineTypeInfo) input.readObject();
		// Mirrors the PDSObjectOutput test in writeExternal, so these two objects are read only
		// from plain streams.
		if (!(input instanceof PDSObjectInput)) {
			federatableInfo = (FederatableInfo) input.readObject();
			theAttributeContainer = (AttributeContainer) input.readObject();
		}
		return true;
	}
	
	/**
	 * The current UID is read here; two older UIDs go to ManagedBaseline's readers of the same
	 * name. Any other UID goes to readOldVersion. Each reader receives the filtered flag in its
	 * passive position.
	 */
	protected boolean readVersion(ManagedBaseline thisIn, ObjectInput input, long readSUID, boolean passive, boolean filtered) throws IOException, ClassNotFoundException {
		int evolutionDepth = 1;
		if (readSUID == -6840598184985539703L) {
			return readVersion_6840598184985539703L(input, readSUID, filtered);
		} else if (readSUID == -3932827367806281375L) {
			return ((ManagedBaseline) this).readVersion_3932827367806281375L(input, readSUID, filtered);
		} else if (readSUID == -6799293740538619438L) {
			return ((ManagedBaseline) this).readVersion_6799293740538619438L(input, readSUID, filtered);
		} else {
			boolean success = false;
			success = readOldVersion(input, readSUID, passive, filtered);
			// For datastore input of an evolved layout, this asks EvolvableHelper to rewrite the
			// stored object.
			if (input instanceof PDSObjectInput) {
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			}
			return success;
		}
	}
	
	/**
	 * Gives subclasses access to Managed's version dispatch, which is bypassed when readVersion is
	 * overridden.
	 */
	protected boolean super_readVersion_ManagedBaseline(_ManagedBaseline thisIn, ObjectInput input, long readSUID, boolean passive, boolean filtered) throws IOException, ClassNotFoundException {
		return super.readVersion(thisIn, input, readSUID, passive, filtered);
	}
	
	boolean readOldVersion(ObjectInput input, long suid, boolean passive, boolean filtered) throws IOException, ClassNotFoundException {
		// Any UID not matched in readVersion ends here with an InvalidClassException naming both
		// the stream UID and the local UID.
		throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + suid + " local class externalizationVersionUID=" + -6840598184985539703L);
	}
	
}
