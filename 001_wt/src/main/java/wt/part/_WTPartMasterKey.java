/*
 * Carries the organization and container references that make up a part master key, with setters
 * that vet each value through a validate method before storing it. It can be saved through
 * ObjectOutput, as a version id followed by the superclass data and then the fields. It can also
 * be saved through PersistentStoreIfc, as named values for namespaceReference and
 * organizationReference only. Reading from a stream checks the version id and accepts only the
 * current one; any other id raises InvalidClassException.
 */
package wt.part;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.SemanticKey;
import wt.inf.container.WTContainedIdentified;
import wt.inf.container.WTContainerNamespace;
import wt.inf.container.WTContainerRef;
import wt.org.OrganizationOwnedIdentificationObjectNamespace;
import wt.org.WTPrincipalReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public abstract class _WTPartMasterKey extends SemanticKey 
	implements
		OrganizationOwnedIdentificationObjectNamespace,
		WTContainerNamespace,
		Externalizable {

	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.part.partResource";
	/**
	 * Resolves to the subclass name, which getConceptualClassname, getType and the veto messages
	 * use.
	 */
	static final String CLASSNAME = WTPartMasterKey.class.getName();

	WTPrincipalReference organizationReference;

	public WTPrincipalReference getOrganizationReference() {
		return (WTPrincipalReference) organizationReference;
	}

	/**
	 * Validation precedes the assignment, so a vetoed reference leaves the old one in place.
	 */
	public void setOrganizationReference(WTPrincipalReference value) throws WTPropertyVetoException{
		organizationReferenceValidate(value);
		organizationReference = value;
		return;
	}

	void organizationReferenceValidate (WTPrincipalReference value) throws WTPropertyVetoException {
		// The changeability check runs before the null check, so a key that cannot change reports
		// the changeability veto even when the value is null.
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
	 * Accepts any value, null included; both container reference validators below behave the same
	 * way.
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

	public _WTPartMasterKey(){
	super();
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public wt.introspection.ClassInfo getClassInfo()
		throws wt.introspection.WTIntrospectionException {
		return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
	}

	public java.lang.String getType()
	{
		try {
			// Prefers the introspected display name; if introspection fails, it falls back to
			// WTStringUtilities.tail of the conceptual class name with '.' as the separator.
			return getClassInfo().getDisplayName();
		} catch (wt.introspection.WTIntrospectionException introspectionexception) {
			return wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');		}
	}

	public static final long EXTERNALIZATION_VERSION_UID = -4236362769123525171L;

	public void writeExternal(ObjectOutput output) throws IOException {
		// The version id goes first, then the superclass data, then namespaceReference and
		// organizationReference, in the order readVersion_4236362769123525171L reads them.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(namespaceReference);
		output.writeObject(organizationReference);
		// For a PDSObjectOutput, the contained-identified and container references are not
		// written, matching the PDSObjectInput test on the reading side.
		if(!(output instanceof wt.pds.PDSObjectOutput)) {
			output.writeObject(containedIdentified);
			output.writeObject(containerReference);
		}
		
	}
	/**
	 * Writes only the superclass part, without this class's version id or fields.
	 */
	protected void super_writeExternal_WTPartMasterKey(ObjectOutput output) throws IOException {
		super.writeExternal(output);}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException 
	{
		long version = input.readLong();
		// Passing anchor as false makes the reader consume the superclass part too; the cast
		// requires this object to be a WTPartMasterKey.
		readVersion((WTPartMasterKey)this,input,version,false,false);
	}
	protected void super_readExternal_WTPartMasterKey(ObjectInput input) throws IOException, ClassNotFoundException
	{
		super.readExternal(input);
	}
	/**
	 * Stores named values after the superclass part; containedIdentified and containerReference
	 * are not stored through this path.
	 */
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException{
		super.writeExternal(output);
		output.writeObject( "namespaceReference" , this.namespaceReference , WTContainerRef.class, false );

		output.writeObject( "organizationReference" , this.organizationReference , WTPrincipalReference.class, true );
	}
	/**
	 * Mirrors the store method by reading the same two names with the same types and flags,
	 * passing in the current field values.
	 */
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException{
		super.readExternal(input);
		this.namespaceReference = (WTContainerRef) input.readObject( "namespaceReference" , this.namespaceReference , WTContainerRef.class, false);

		this.organizationReference = (WTPrincipalReference) input.readObject( "organizationReference" , this.organizationReference , WTPrincipalReference.class, true);
	}
	boolean readVersion_4236362769123525171L(ObjectInput input, long version, boolean passThrough) throws IOException, ClassNotFoundException{
		// When passThrough is false, the superclass data precedes this class's fields in the
		// stream and is read first.
		if(!passThrough){
			super.readExternal(input);
		}
		namespaceReference = (WTContainerRef)input.readObject();
		organizationReference = (WTPrincipalReference)input.readObject();
		if(!(input instanceof wt.pds.PDSObjectInput)) {
			containedIdentified = (WTContainedIdentified)input.readObject();
			containerReference = (WTContainerRef)input.readObject();
		}
		return true;
	}
	protected boolean readVersion (WTPartMasterKey root, ObjectInput input, long version, boolean isLast, boolean anchor) throws IOException, ClassNotFoundException{
		boolean passTrhough = true;
		// Only the current id is read directly; any other id falls to readOldVersion.
		if(version==-4236362769123525171L){
			return readVersion_4236362769123525171L(input, version, anchor);
		}
		if(version==-4236362769123525171L){
			return ((WTPartMasterKey)this).readVersion_4236362769123525171L(input, version, anchor);
		}
		// Here readOldVersion throws InvalidClassException, so any other version id fails the
		// read.
		passTrhough = readOldVersion(input, version, isLast, anchor);
		if(input instanceof wt.pds.PDSObjectInput) {
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
		return passTrhough;
	}
	protected boolean super_readVersion_WTPartMasterKey (_WTPartMasterKey root, ObjectInput input, long version, boolean isLast, boolean anchor) throws IOException, ClassNotFoundException
	{
		return super.readVersion(root,input,version,isLast,anchor);
	}
	boolean readOldVersion(ObjectInput input, long version, boolean isLast, boolean anchor) throws IOException, ClassNotFoundException {
		// The message reports both the stream's version id and EXTERNALIZATION_VERSION_UID.
		throw new InvalidClassException(CLASSNAME,"Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}
}
