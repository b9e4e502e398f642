package wt.workflow.forum;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.admin.AdminDomainRef;
import wt.admin.DomainAdministered;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.fc.WTStringSet;
import wt.index.Indexable;
import wt.index.IndexerSet;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.notify.ObjectSubscriptionListener;
import wt.ownership.Ownable;
import wt.ownership.Ownership;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;
import wt.workflow.collaboration.CollaborationContainer;
import wt.workflow.collaboration.CollaborationTemplate;

/**
 * Persistent base for discussions: ownership, definition, container, domain,
 * indexing and event subscription.
 **/
 public abstract class _Discussion
extends WTObject
 implements Ownable,CollaborationContainer,ObjectSubscriptionListener,WTContained,Indexable,DomainAdministered,Externalizable
 {
	/**
	 * Kept fixed. The field layout is versioned separately by EXTERNALIZATION_VERSION_UID, which
	 * is written ahead of the fields.
	 */
	static final long serialVersionUID=1;

	/**
	 * RESOURCE - This is the name of the resource bundle where this object's properties are stored.
	 **/
	static final String RESOURCE = "wt.workflow.forum.forumResource";

	/**
	 * CLASSNAME - This is the name of this class. Defined to facilitate Introspection.
	 **/
	static final String CLASSNAME = Discussion.class.getName ();

	/**
	 * STATE - This is the symbolic constant representing the property 'state'.
	 * Added by Introspection.
	 **/
	public static final String STATE="state";

	/**
	 *  The state is not used by this class.
	**/
	Integer state;

	/**
	 * An instance of ownership object.
	**/
	Ownership ownership;

	/** 
	 * A reference to the definition of the DiscussionForum
	 */
	ObjectReference definitionReference;

	/**
	 *  The state is not used by this class.
	**/
	protected Integer getState() {
		return state;
	}

	/**
	 *  The state is not used by this class.
	**/
	protected void setState(Integer value) throws WTPropertyVetoException{
		stateValidate(value);
		state = value;
	}
	void stateValidate(Integer value) throws WTPropertyVetoException {}

	/**
	 * This method provides access to the ownership associated with this object.
	 * @return Ownership
	 */
	public Ownership getOwnership() {
		return ownership;
	}

	/**
	 * This method is used to change the ownership of this object.
	 * @param v
	**/
	public void setOwnership(Ownership v) {
		ownership = v;
	}

	/** 
	 * Get method for CollaborationTemplate
	 */
	public CollaborationTemplate getDefinition() {
		// Resolves the template through the reference. With no reference set it returns null
		// instead of failing.
		return (definitionReference != null ? (CollaborationTemplate) definitionReference.getObject() : null);
	}

	/** 
	 * Get method for ObjectReference
	 */
	public ObjectReference getDefinitionReference() {
		return definitionReference;
	}

	/**
	 * Set method for CollaborationTemplate
	**/
	public void setDefinition(CollaborationTemplate value) throws WTPropertyVetoException,WTException {
		// A null template becomes a null reference, which definitionReferenceValidate vetoes, so
		// this setter cannot clear the definition.
		setDefinitionReference((value==null) ? null : ObjectReference.newObjectReference(value));
	}

	/**
	 * Set method for ObjectReference
	**/
	public void setDefinitionReference(ObjectReference value) throws WTPropertyVetoException {
		definitionReferenceValidate(value);
		definitionReference = value;
	}
	void definitionReferenceValidate(ObjectReference value) throws WTPropertyVetoException {
		// Vetoes a null reference and one with no referenced class. The event carries the current
		// value as both old and new because the change is refused.
		if ((value == null) || (value.getReferencedClass() == null))
			throw new WTPropertyVetoException("wt.introspection.introspectionResource",
						"22",
						new Object[] {new PropertyDisplayName(CLASSNAME,"definitionReference")},
						new PropertyChangeEvent(this,"definitionReference",definitionReference,definitionReference));
		// Also vetoes references whose class is not assignable to CollaborationTemplate.
		// Subclasses of the template pass.
		if ((value != null) && (value.getReferencedClass() != null) && (!CollaborationTemplate.class.isAssignableFrom(value.getReferencedClass())))
			throw new WTPropertyVetoException("wt.introspection.introspectionResource",
						"35",
						new Object[] {new PropertyDisplayName(CLASSNAME,"definitionReference"), "ObjectReference"},
						new PropertyChangeEvent(this,"definitionReference",definitionReference,definitionReference));
	}

	/**
	 * EVENT_SET_UPPER_LIMIT - This is the maximum length allowed for instances of this class.
	 * EVENT_SET_UPPER_LIMIT is initialized to -1
	 **/
	static int EVENT_SET_UPPER_LIMIT = -1;

	/**
	 * A set of event types that the users can register with the event.
	**/
	WTStringSet eventSet;

	/**
	 * Get method for WTStringSet
	 */
	public WTStringSet getEventSet() {
		return eventSet;
	}

	/**
	 * Set method for WTStringSet
	**/
	public void setEventSet(WTStringSet v) {
		eventSet = v;
	}

	/** 
	 * Returns the name of the container, or null if there is no container reference.
	 */
	public String getContainerName() {
		try {
			// With no container reference set, the NullPointerException is caught and null is
			// returned, so callers must handle a null name.
			return (getContainerReference().getName());
		}
		catch (NullPointerException nlpe) {
			return null;
		}
	}

	/**
	 * The container for the object.
	**/
	WTContainerRef containerReference;

	/**
	 * Get method for WTContainer
	 * @see WTContainer
	 */
	public WTContainer getContainer() {
		// Resolves the container through the reference. With no reference set it returns null
		// instead of failing.
		return (containerReference != null ? (WTContainer) containerReference.getObject() : null);
	}

	/**
	 * Get method for the WTContainerRef
	 * @see wt.inf.container.WTContainerRef
	 */
	public WTContainerRef getContainerReference() {
		return containerReference;
	}

	/**
	 * Set method for WTContainer
	 * @see WTContainer
	**/
	public void setContainer(WTContainer value) throws WTPropertyVetoException,WTException {
		// A null container becomes a null reference, which containerReferenceValidate vetoes, so
		// this setter cannot clear the container.
		setContainerReference((value==null) ? null : WTContainerRef.newWTContainerRef(value));
	}

	/**
	 * Set method for WTContainerRef
	 * @see wt.inf.container.WTContainerRef
	**/
	public void setContainerReference(WTContainerRef value) throws WTPropertyVetoException {
		containerReferenceValidate(value);
		containerReference = value;
	}
	void containerReferenceValidate(WTContainerRef value) throws WTPropertyVetoException {
		// Same rule as for the definition: null, or a reference with no referenced class, is
		// refused.
		if ((value == null) || (value.getReferencedClass() == null))
			throw new WTPropertyVetoException("wt.introspection.introspectionResource",
						"22",
						new Object[] {new PropertyDisplayName(CLASSNAME,"containerReference")},
						new PropertyChangeEvent(this,"containerReference",containerReference,containerReference));
		// Only classes assignable to WTContainer are accepted.
		if ((value != null) && (value.getReferencedClass() != null) && (!WTContainer.class.isAssignableFrom(value.getReferencedClass())))
			throw new WTPropertyVetoException("wt.introspection.introspectionResource",
						"35",
						new Object[] {new PropertyDisplayName(CLASSNAME,"containerReference"), "WTContainerRef"},
						new PropertyChangeEvent(this,"containerReference",containerReference,containerReference));
	}

	/**
	 * INDEXER_SET_UPPER_LIMIT - This is the maximum length allowed for instances of this class.
	 * INDEXER_SET_UPPER_LIMIT is initialized to -1
	 **/
	static int INDEXER_SET_UPPER_LIMIT = -1;

	/**
	 * This is a field used to hold a set of indexers to index this object.
	**/
	IndexerSet indexerSet;

	/**
	 * Get method for IndexerSet
	 */
	public IndexerSet getIndexerSet() {
		return indexerSet;
	}

	/**
	 * Set method for IndexerSet
	**/
	public void setIndexerSet(IndexerSet v) {
		indexerSet = v;
	}

	/**
	 * Indicates whether the administrative domain is inherited.
	**/
	boolean inheritedDomain;

	/**
	 * Get method for indicator of inherited domain
	 */
	public boolean isInheritedDomain() {
		return inheritedDomain;
	}

	/**
	 * Set method for indicator of inherited domain
	**/
	public void setInheritedDomain(boolean v) throws WTPropertyVetoException {
		inheritedDomainValidate(v);
		inheritedDomain = v;
	}
	void inheritedDomainValidate(boolean value) throws WTPropertyVetoException {}

	/**
	 * The reference to the administrative domain in which this object resides.
	**/
	AdminDomainRef domainRef;

	/**
	 * Get method for AdminDomainRef
	 */
	public AdminDomainRef getDomainRef() {
		return domainRef;
	}

	/**
	 * Set method for AdminDomainRef
	**/
	public void setDomainRef(AdminDomainRef v) {
		domainRef = v;
	}

	/**
	 * Provides the name of the java class used to instantiate a persistent instance of this class.
	**/
	public String getConceptualClassname() {
		// Returns the name of Discussion, not of this base class, so introspection and display
		// names resolve against the concrete class.
		return CLASSNAME; 
	}

	/**
	 * Provides the ClassInfo for this class.
	**/
	public ClassInfo getClassInfo() throws WTIntrospectionException { 
		return WTIntrospector.getClassInfo(getConceptualClassname()); 
	}

	/**
	 * Provides a Localized display string for the class.
	**/
	public String getType() {
		try {
			return getClassInfo().getDisplayName(); 
		}
		catch (WTIntrospectionException e) { 
			// If introspection fails, a string derived from the class name is returned, so getType
			// never throws.
			return WTStringUtilities.tail(getConceptualClassname(), '.');
		}
	}
	/**
	 * Written first in every Externalizable stream, and readVersion compares the stored value
	 * against it. Any change to the field list or its order needs a new value, or old streams
	 * would be read with the new layout.
	 */
	public static final long EXTERNALIZATION_VERSION_UID =-5219849194104465754L;

	public void writeExternal(java.io.ObjectOutput output) throws IOException {
		// The UID must come before the superclass data because readExternal reads it before
		// anything else.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		// Streams carry no field names, so this order must match readVersion_5219849194104465754L
		// exactly.
		output.writeObject(containerReference);
		output.writeObject(definitionReference);
		output.writeObject(domainRef);
		output.writeObject(eventSet);
		output.writeObject(indexerSet);
		output.writeBoolean(inheritedDomain);
		output.writeObject(ownership);
		output.writeObject(state);
	}

	protected void super_writeExternal_Discussion (ObjectOutput output) throws IOException {
		super.writeExternal (output);
	}


	public void readExternal(java.io.ObjectInput input) throws IOException, ClassNotFoundException {
		long readExternalSerialVersionUID=input.readLong();
		// Both flags are false, so the matching version reader also reads the superclass portion.
		readVersion((Discussion)this, input, readExternalSerialVersionUID, false, false);
	}

	protected void super_readExternal_Discussion(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
	}

	public void writeExternal(PersistentStoreIfc output)
	throws SQLException, DatastoreException {
		super.writeExternal(output);
		// The column store keys each value by name, so this order need not match the stream order.
		output.writeObject("containerReference", containerReference, WTContainerRef.class, true);
		output.writeObject("definitionReference",definitionReference,ObjectReference.class,true);
		output.writeObject("domainRef", domainRef, AdminDomainRef.class, true);
		// The sets are stored as text, and readExternal rebuilds them from that text. The toString
		// form and the String constructors must stay compatible.
		output.setString("eventSet",((eventSet == null) ? null : eventSet.toString()));
		output.setString("indexerSet",((indexerSet == null) ? null : indexerSet.toString()));
		output.setBoolean("inheritedDomain",inheritedDomain);
		output.writeObject("ownership",ownership,Ownership.class,true);
		output.setIntObject("state",state);
	}

	public void readExternal(PersistentRetrieveIfc input)
	throws SQLException, DatastoreException {
		super.readExternal(input);
		containerReference = (WTContainerRef)input.readObject("containerReference",containerReference,WTContainerRef.class,true);
		definitionReference = (ObjectReference)input.readObject("definitionReference",definitionReference,ObjectReference.class,true);
		domainRef = (AdminDomainRef)input.readObject("domainRef",domainRef,AdminDomainRef.class,true);
		// A new set is always built here, whatever text the column holds.
		eventSet = new WTStringSet (input.getString("eventSet"));
		indexerSet = new IndexerSet (input.getString("indexerSet"));
		inheritedDomain = input.getBoolean("inheritedDomain");
		ownership = (Ownership)input.readObject("ownership",ownership,Ownership.class,true);
		state = input.getIntObject("state");
	}

	boolean readVersion_5219849194104465754L(ObjectInput input, long readExternalSerialVersionUID, boolean withRecursion)
			throws IOException, ClassNotFoundException {
		// When false, the superclass data is read first, matching writeExternal, which writes it
		// right after the UID.
		if (!withRecursion) {
			super.readExternal(input);
		}
		containerReference = (WTContainerRef)input.readObject();
		definitionReference = (ObjectReference)input.readObject();
		domainRef = (AdminDomainRef)input.readObject();
		eventSet = (WTStringSet)input.readObject();
		indexerSet = (IndexerSet)input.readObject();
		inheritedDomain = input.readBoolean();
		ownership = (Ownership)input.readObject();
		state = (Integer)input.readObject();
		return true;
	}


	protected boolean readVersion(Discussion instance, ObjectInput input, long readExternalSerialVersionUID, boolean withRecursion, boolean local)
			throws IOException, ClassNotFoundException {

		if (readExternalSerialVersionUID == EXTERNALIZATION_VERSION_UID) {
			// The local argument is passed on as withRecursion.
			return readVersion_5219849194104465754L(input, readExternalSerialVersionUID, local);
		}
		if (readExternalSerialVersionUID == -1286026204727058357L) {
			return ((Discussion)this).readVersion_1286026204727058357L(input, readExternalSerialVersionUID, local);
		}
		
		 // The UID is unrecognised. readOldVersion in this class always throws
		 // InvalidClassException, so the lines below run only when an override returns normally.
		 boolean result = readOldVersion(input, readExternalSerialVersionUID, withRecursion, local);
		 if(input instanceof PDSObjectInput){
			  // For input from the persistence layer, this asks for the stored blob to be written
			  // back in the current layout.
			  EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
		 return result;

	}

	protected boolean super_readVersion_Discussion(_Discussion instance, ObjectInput input, long readExternalSerialVersionUID, boolean withRecursion, boolean local)
			throws IOException, ClassNotFoundException {
		return super.readVersion(instance, input, readExternalSerialVersionUID, withRecursion, local);
	}

	boolean readOldVersion(ObjectInput input, long readExternalSerialVersionUID, boolean withRecursion, boolean local)
			throws IOException, ClassNotFoundException {


		throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readExternalSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}


 }
