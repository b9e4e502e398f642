/*
 * Holds the number, name, organization and container references that identify a part master, and
 * vets each change through a validate method that its setter calls before assigning the field. The
 * number and name checks look up an upper length limit once through introspection and cache it in
 * a static field that all instances share. Writing emits a version id, then the superclass data,
 * then the fields in a fixed order. Reading takes the id first and routes through readVersion,
 * which accepts only the current id and otherwise raises InvalidClassException.
 */
package wt.part;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EvolvableHelper;
import wt.fc.IdentificationObject;
import wt.inf.container.WTContainedIdentified;
import wt.inf.container.WTContainerNamespace;
import wt.inf.container.WTContainerRef;
import wt.org.OrganizationOwnedIdentificationObjectNamespace;
import wt.org.WTPrincipalReference;
import wt.util.WTPropertyVetoException;

public abstract class _WTPartMasterIdentity extends IdentificationObject 
	implements
		OrganizationOwnedIdentificationObjectNamespace,
		WTContainerNamespace,
		Externalizable {

	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.part.partResource";
	/**
	 * Names the concrete subclass, not this abstract class, so introspection lookups, veto
	 * messages and getConceptualClassname all use the subclass name.
	 */
	static final String CLASSNAME = WTPartMasterIdentity.class.getName();

	public static final String NUMBER = "number";
	String number;

	public String getNumber() {
		return (String) number;
	}

	/**
	 * Validation runs first, so a veto leaves the old number in place.
	 */
	public void setNumber(String value) throws WTPropertyVetoException{
		numberValidate(value);
		number = value;
		return;
	}

	void numberValidate (String value) throws WTPropertyVetoException {
		// The number cannot change once IdentityHelper.isChangeable reports this object as not
		// changeable; the veto carries both the old and the proposed value.
		if(!wt.fc.IdentityHelper.isChangeable(this))
		throw new WTPropertyVetoException("wt.fc.fcResource","36",new Object[]{new wt.introspection.PropertyDisplayName(CLASSNAME,NUMBER)},new java.beans.PropertyChangeEvent(this,NUMBER,number,value));
		// The limit is looked up only while the cached value is below 1; after the first lookup,
		// later calls reuse it.
		if(NUMBER_UPPER_LIMIT < 1) {
			int upperLimit = 0;
			try {
				upperLimit = ((Integer) wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(NUMBER).getValue("UpperLimit")).intValue();
				}catch( wt.introspection.WTIntrospectionException e) {
					// If introspection fails, the limit falls back to 40, and that fallback is
					// cached too, so the property descriptor is not queried again.
					upperLimit = 40;			}
			NUMBER_UPPER_LIMIT = upperLimit;		}
		// A null number passes; any other value is vetoed when PersistenceHelper.checkStoredLength
		// rejects it for the cached limit.
		if(((value != null) && !wt.fc.PersistenceHelper.checkStoredLength(value.toString(), NUMBER_UPPER_LIMIT, true))){
			// The reported maximum is the smaller of the limit and DB_MAX_SQL_STRING_SIZE divided
			// by DB_MAX_BYTES_PER_CHAR; for example, a limit of 40 is shown as 40 unless that
			// quotient is smaller.
			throw new WTPropertyVetoException("wt.introspection.introspectionResource","20",new Object[]{new wt.introspection.PropertyDisplayName(CLASSNAME,NUMBER),String.valueOf(Math.min(NUMBER_UPPER_LIMIT,wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE/wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))},new java.beans.PropertyChangeEvent(this,NUMBER,number,value));
		}}
	/**
	 * Static and shared by all instances; -1 marks the limit as not yet looked up.
	 */
	static int NUMBER_UPPER_LIMIT = -1;

	public static final String NAME = "name";
	String name;

	public String getName() {
		return (String) name;
	}

	public void setName(String value) throws WTPropertyVetoException{
		nameValidate(value);
		name = value;
		return;
	}

	void nameValidate (String value) throws WTPropertyVetoException {
		// Unlike number, name is not gated on changeability, but null, empty or whitespace-only
		// values such as "   " are vetoed before the length check runs.
		if(value == null || value.trim().length() == 0) {
			throw new WTPropertyVetoException("wt.fc.fcResource","22",new Object[]{new wt.introspection.PropertyDisplayName(CLASSNAME,NAME)},new java.beans.PropertyChangeEvent(this,NAME,name,value));		}
		if(NAME_UPPER_LIMIT < 1) {
			int upperLimit = 0;
			try {
				upperLimit = ((Integer) wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(NAME).getValue("UpperLimit")).intValue();
				}catch( wt.introspection.WTIntrospectionException e) {
					// When introspection fails, the name limit falls back to 60 and is cached the
					// same way as the number limit.
					upperLimit = 60;			}
			NAME_UPPER_LIMIT = upperLimit;		}
		if(((value != null) && !wt.fc.PersistenceHelper.checkStoredLength(value.toString(), NAME_UPPER_LIMIT, true))){
			throw new WTPropertyVetoException("wt.introspection.introspectionResource","20",new Object[]{new wt.introspection.PropertyDisplayName(CLASSNAME,NAME),String.valueOf(Math.min(NAME_UPPER_LIMIT,wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE/wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))},new java.beans.PropertyChangeEvent(this,NAME,name,value));
		}}
	static int NAME_UPPER_LIMIT = -1;

	WTPrincipalReference organizationReference;

	public WTPrincipalReference getOrganizationReference() {
		return (WTPrincipalReference) organizationReference;
	}

	public void setOrganizationReference(WTPrincipalReference value) throws WTPropertyVetoException{
		organizationReferenceValidate(value);
		organizationReference = value;
		return;
	}

	void organizationReferenceValidate (WTPrincipalReference value) throws WTPropertyVetoException {
		// Changing the organization needs a changeable object and a non-null reference; the
		// changeability check runs first, so a locked object reports that veto even for null.
		if(!wt.fc.IdentityHelper.isChangeable(this))
		throw new WTPropertyVetoException("wt.fc.fcResource","36",new Object[]{new wt.introspection.PropertyDisplayName(CLASSNAME,"organizationReference")},new java.beans.PropertyChangeEvent(this,"organizationReference",organizationReference,value));
		if(value == null) {
			throw new WTPropertyVetoException("wt.fc.fcResource","22",new Object[]{new wt.introspection.PropertyDisplayName(CLASSNAME,"organizationReference")},new java.beans.PropertyChangeEvent(this,"organizationReference",organizationReference,value));		}}

	WTContainedIdentified containedIdentified;

	public WTContainedIdentified getContainedIdentified() {
		return (WTContainedIdentified) containedIdentified;
	}

	public void setContainedIdentified(WTContainedIdentified value) throws WTPropertyVetoException{
		containedIdentifiedValidate(value);
		containedIdentified = value;
		return;
	}

	/**
	 * Performs no checks, so any value, null included, is accepted; the two container reference
	 * validators below behave the same way.
	 */
	void containedIdentifiedValidate (WTContainedIdentified value) throws WTPropertyVetoException {}

	WTContainerRef containerReference;

	public WTContainerRef getContainerReference() {
		return (WTContainerRef) containerReference;
	}

	public void setContainerReference(WTContainerRef value) throws WTPropertyVetoException{
		containerReferenceValidate(value);
		containerReference = value;
		return;
	}

	void containerReferenceValidate (WTContainerRef value) throws WTPropertyVetoException {}

	WTContainerRef namespaceReference;

	public WTContainerRef getNamespaceReference() {
		return (WTContainerRef) namespaceReference;
	}

	public void setNamespaceReference(WTContainerRef value) throws WTPropertyVetoException{
		namespaceReferenceValidate(value);
		namespaceReference = value;
		return;
	}

	void namespaceReferenceValidate (WTContainerRef value) throws WTPropertyVetoException {}

	public _WTPartMasterIdentity(){
	super();
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public wt.introspection.ClassInfo getClassInfo()
		throws wt.introspection.WTIntrospectionException {
		return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
	}

	public static final long EXTERNALIZATION_VERSION_UID = -1918304478361300836L;

	public void writeExternal(ObjectOutput output) throws IOException {
		// The version id goes first, so readExternal can choose the matching reader before it
		// touches any field data.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		// The field order here must match readVersion_1918304478361300836L exactly: name,
		// namespaceReference, number, organizationReference.
		output.writeObject(name);
		output.writeObject(namespaceReference);
		output.writeObject(number);
		output.writeObject(organizationReference);
		// For a PDSObjectOutput, the contained-identified and container references are left out of
		// the stream; the reader skips them under the matching PDSObjectInput test.
		if(!(output instanceof wt.pds.PDSObjectOutput)) {
			output.writeObject(containedIdentified);
			output.writeObject(containerReference);
		}
		
	}
	/**
	 * Writes only the superclass part, without this class's version id or fields.
	 */
	protected void super_writeExternal_WTPartMasterIdentity(ObjectOutput output) throws IOException {
		super.writeExternal(output);}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException 
	{
		long version = input.readLong();
		// Passing anchor as false makes the chosen reader also read the superclass part; the cast
		// requires this object to be a WTPartMasterIdentity at run time.
		readVersion((WTPartMasterIdentity)this,input,version,false,false);
	}
	protected void super_readExternal_WTPartMasterIdentity(ObjectInput input) throws IOException, ClassNotFoundException
	{
		super.readExternal(input);
	}
	boolean readVersion_1918304478361300836L(ObjectInput input, long version, boolean passThrough) throws IOException, ClassNotFoundException{
		// When passThrough is false, the superclass data still sits in the stream ahead of this
		// class's fields and must be consumed first.
		if(!passThrough){
			super.readExternal(input);
		}
		name = (String)input.readObject();
		namespaceReference = (WTContainerRef)input.readObject();
		number = (String)input.readObject();
		organizationReference = (WTPrincipalReference)input.readObject();
		if(!(input instanceof wt.pds.PDSObjectInput)) {
			containedIdentified = (WTContainedIdentified)input.readObject();
			containerReference = (WTContainerRef)input.readObject();
		}
		return true;
	}
	protected boolean readVersion (WTPartMasterIdentity root, ObjectInput input, long version, boolean isLast, boolean anchor) throws IOException, ClassNotFoundException{
		boolean passTrhough = true;
		// Only the current id is read directly; any other id goes to readOldVersion.
		if(version==-1918304478361300836L){
			return readVersion_1918304478361300836L(input, version, anchor);
		}
		if(version==-1918304478361300836L){
			return ((WTPartMasterIdentity)this).readVersion_1918304478361300836L(input, version, anchor);
		}
		// Here readOldVersion throws InvalidClassException, so a stream carrying any other version
		// id fails instead of being read.
		passTrhough = readOldVersion(input, version, isLast, anchor);
		if(input instanceof wt.pds.PDSObjectInput) {
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
		return passTrhough;
	}
	protected boolean super_readVersion_WTPartMasterIdentity (_WTPartMasterIdentity root, ObjectInput input, long version, boolean isLast, boolean anchor) throws IOException, ClassNotFoundException
	{
		// Exposes the superclass readVersion under a name specific to this class.
		return super.readVersion(root,input,version,isLast,anchor);
	}
	boolean readOldVersion(ObjectInput input, long version, boolean isLast, boolean anchor) throws IOException, ClassNotFoundException {
		// The message shows both the stream's version id and EXTERNALIZATION_VERSION_UID.
		throw new InvalidClassException(CLASSNAME,"Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}
}
