/*
 * Holds a team template's name, description, enabled flag, notification events, ownership, folder,
 * ACL, lock, container and domain data on top of WTActorRoleHolder2, and saves them two ways. The
 * setters for name, description, enabled, lock, container reference and inherited domain call a
 * validate method first; a WTPropertyVetoException from it leaves the field unchanged.
 * writeExternal(ObjectOutput) and readVersion_7802878422035420423L share one field order behind a
 * version id, while the PersistentStoreIfc pair maps each field to a named column. The name and
 * description length limits live in static fields shared by every instance.
 */
package wt.team;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.access.AclEntrySet;
import wt.access.AdHocControlled;
import wt.access.PolicyAccessControlled;
import wt.admin.AdminDomainRef;
import wt.fc.BusinessInformation;
import wt.fc.EvolvableHelper;
import wt.fc.Identified;
import wt.fc.PersistenceHelper;
import wt.fc.WTStringSet;
import wt.fc.adminlock.AdministrativeLock;
import wt.folder.CabinetReference;
import wt.folder.Foldered;
import wt.folder.FolderingInfo;
import wt.folder.SubFolderReference;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainedFilterable;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.notify.Notifiable;
import wt.ownership.Ownable;
import wt.ownership.Ownership;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/** 
 * This class defines the instance variables, accessor methods
 * and validator methods for TeamTemplate.
**/

public abstract class _TeamTemplate
extends WTActorRoleHolder2
implements Notifiable, Ownable, Foldered, BusinessInformation, Identified, AdHocControlled, WTContained, WTContainedFilterable, PolicyAccessControlled, Externalizable
{
	static final long serialVersionUID = 1;

	static final String RESOURCE = "wt.team.teamResource";
	static final String CLASSNAME = TeamTemplate.class.getName();

	public static final String NAME = "name";
	/**
	 * Stays -1 until nameValidate first runs; it then holds the introspected "UpperLimit", or 128
	 * when introspection fails.
	 */
	static int NAME_UPPER_LIMIT = -1;

	/**
	 * This is a symbolic name to identify the TeamTemplate
	**/
	String name;

	public static final String DESCRIPTION = "description";

	public String getName() 
	{
		return name;
	}
	/**
	 * Protected, so only subclasses and this package can rename; validation runs before
	 * assignment, so a vetoed name leaves the old one in place.
	 */
	protected void setName( final String name )  throws WTPropertyVetoException
	{
		nameValidate(name);
		this.name = name;
	}

	void nameValidate( final String name ) throws WTPropertyVetoException
	{
		// Rejects null and whitespace-only names: "  " trims to length 0 and is vetoed just like
		// "".
		if( name==null || name.trim().length()==0 )
			throw new WTPropertyVetoException("wt.fc.fcResource","22",new Object[]{new PropertyDisplayName(CLASSNAME,"name")},new PropertyChangeEvent(this,NAME,this.name,name));
		// A value below 1 means not yet loaded, so the lookup repeats on each call until a
		// positive limit is stored.
		if (NAME_UPPER_LIMIT < 1 ) {
			try {
				NAME_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(NAME).getValue("UpperLimit")).intValue();
			} catch (WTIntrospectionException e) {
				// Fallback when introspection fails, so validation still has a bound.
				NAME_UPPER_LIMIT = 128;
			}
		}
		if ( name != null && ! wt.fc.PersistenceHelper.checkStoredLength(name.toString(), NAME_UPPER_LIMIT, true)) {
			// The message reports the smaller of the column limit and the characters that fit in
			// the largest SQL string; with a limit of 128 and, say, 4000 bytes at 3 bytes per char
			// (1333 chars), it would report 128.
			int newLen = java.lang.Math.min(NAME_UPPER_LIMIT,(wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR));
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] { new PropertyDisplayName(CLASSNAME,NAME), String.valueOf(newLen) } , new PropertyChangeEvent(this,NAME,this.name,name));
		}
	}


	/**
	 * Filled the same lazy way as NAME_UPPER_LIMIT, with 1000 as the fallback.
	 */
	static int DESCRIPTION_UPPER_LIMIT = -1;

	/**
	 * A meaningful description of the TeamTemplate
	**/
	String description;

	public String getDescription() 
	{
		return description;
	}
	public void setDescription( String description )  throws WTPropertyVetoException
	{
		descriptionValidate(description);
		this.description = description;
	}

	/**
	 * Unlike nameValidate, null and empty descriptions are accepted; only a value failing the
	 * stored-length check is vetoed.
	 */
	void descriptionValidate( String description ) throws WTPropertyVetoException
	{
		if (DESCRIPTION_UPPER_LIMIT < 1 ) {
			try {
				DESCRIPTION_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(DESCRIPTION).getValue("UpperLimit")).intValue();
			} catch (WTIntrospectionException e) {
				DESCRIPTION_UPPER_LIMIT = 1000;
			}
		}
		if ( description != null && ! wt.fc.PersistenceHelper.checkStoredLength(description.toString(), DESCRIPTION_UPPER_LIMIT, true)) {
			int newLen = java.lang.Math.min(DESCRIPTION_UPPER_LIMIT,(wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR));
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[] { new PropertyDisplayName(CLASSNAME,DESCRIPTION), String.valueOf(newLen) } , new PropertyChangeEvent(this,DESCRIPTION,this.description,description));
		}
	}


	public static final String ENABLED = "enabled";

	/**
	 * Convenience flag set to true if this object is enabled, false otherwise.
	**/
	boolean enabled;

	public boolean isEnabled() 
	{
		return enabled;
	}
	public void setEnabled( boolean enabled )  throws WTPropertyVetoException
	{
		enabledValidate(enabled);
		this.enabled = enabled;
	}

	/**
	 * Accepts every value, so setEnabled always stores its argument.
	 */
	void enabledValidate( boolean enabled ) throws WTPropertyVetoException
	{
	}


	static int EVENT_SET_UPPER_LIMIT = -1;

	/**
	 * Set of event names associated with objects of this type for notification.
	 * @see wt.notify.Notifiable
	**/
	WTStringSet eventSet;

	public WTStringSet getEventSet() 
	{
		return eventSet;
	}
	public void setEventSet( WTStringSet eventSet ) 
	{
		this.eventSet = eventSet;
	}

	/**
	 * @see wt.ownership.Ownable
	 * @see wt.ownership.Ownership
	**/
	Ownership ownership;

	public Ownership getOwnership() 
	{
		return ownership;
	}
	public void setOwnership( Ownership ownership ) 
	{
		this.ownership = ownership;
	}

	/**
	 * @see wt.folder.Foldered
	 * @see wt.folder.FolderingInfo
	**/
	FolderingInfo folderingInfo;

	public FolderingInfo getFolderingInfo() 
	{
		return folderingInfo;
	}
	public void setFolderingInfo( FolderingInfo folderingInfo ) 
	{
		this.folderingInfo = folderingInfo;
	}

	/**
	 * A null foldering info or cabinet raises NullPointerException, which is turned into a null
	 * result; getCabinet and getParentFolder follow the same pattern.
	 */
	public String getCabinetName()
	{
		try {
			return getFolderingInfo().getCabinet().getName();
		} catch (NullPointerException e) {
			return null;
		}
	}

	public CabinetReference getCabinet()
	{
		try {
			return getFolderingInfo().getCabinet();
		} catch (NullPointerException e) {
			return null;
		}
	}

	public SubFolderReference getParentFolder()
	{
		try {
			return getFolderingInfo().getParentFolder();
		} catch (NullPointerException e) {
			return null;
		}
	}

	/**
	 * @return -  the AclEntrySet for this instance
	**/
	public AclEntrySet getEntrySet ()
	{
		return entrySet;		
	}
	public void setEntrySet(AclEntrySet entrySet) 
	{
		this.entrySet = entrySet;
	}
	/**
	 * @see wt.access.AclEntrySet
	**/
	AclEntrySet entrySet;

	/**
	 * @see wt.fc.adminlock.AdministrativeLock
	**/
	AdministrativeLock administrativeLock;

	public AdministrativeLock getAdministrativeLock() 
	{
		return administrativeLock;
	}
	public void setAdministrativeLock( AdministrativeLock administrativeLock )  throws WTPropertyVetoException
	{
		administrativeLockValidate(administrativeLock);
		this.administrativeLock = administrativeLock;
	}

	void administrativeLockValidate( AdministrativeLock administrativeLock ) throws WTPropertyVetoException
	{
	}

	/**
	 * @see wt.inf.container.WTContainerRef
	**/
	WTContainerRef containerReference;

	/**
	 * Returns null when no container reference is set.
	 */
	public String getContainerName()
	{
		try {
			return getContainerReference().getName();
		} catch (NullPointerException e) {
			return null;
		}
	}
	/**
	 * Resolves the reference to its object on each call and casts it to WTContainer; null when no
	 * reference is set.
	 */
	public WTContainer getContainer() 
	{
		return containerReference!=null ? (WTContainer) containerReference.getObject() : null;
	}
	public WTContainerRef getContainerReference() 
	{
		return containerReference;
	}
	/**
	 * A null container passes null to setContainerReference, whose validation vetoes it, so this
	 * throws WTPropertyVetoException rather than clearing the container.
	 */
	public void setContainer( WTContainer containerValue ) throws WTPropertyVetoException, WTException 
	{
		setContainerReference(containerValue == null ? null : WTContainerRef.newWTContainerRef(containerValue));
	}
	public void setContainerReference( WTContainerRef containerReference )  throws WTPropertyVetoException
	{
		containerReferenceValidate(containerReference);
		this.containerReference = containerReference;
	}

	void containerReferenceValidate( WTContainerRef containerReference ) throws WTPropertyVetoException
	{
		// A reference is required and must report its referenced class.
		if( containerReference==null || containerReference.getReferencedClass()==null )
			throw new WTPropertyVetoException("wt.introspection.introspectionResource","22",new Object[]{new PropertyDisplayName(CLASSNAME,"containerReference")},new PropertyChangeEvent(this,"containerReference",this.containerReference,containerReference));
		// The referenced class must be WTContainer or a subtype; any other class is vetoed with
		// message key 35.
		if (containerReference!=null && containerReference.getReferencedClass()!=null && !wt.inf.container.WTContainer.class.isAssignableFrom(containerReference.getReferencedClass())) {
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object[] { new PropertyDisplayName(CLASSNAME,"containerReference"), "WTContainerRef" } , new PropertyChangeEvent(this,"containerReference",this.containerReference,containerReference) );
		}
	}
	public boolean isInheritedDomain()
	{
		return inheritedDomain;
	}
	public void setInheritedDomain(boolean inheritedDomain) throws WTPropertyVetoException
	{
		inheritedDomainValidate(inheritedDomain);
		this.inheritedDomain = inheritedDomain;
	}

	/**
	 * Accepts every value, so setInheritedDomain always stores its argument.
	 */
	void inheritedDomainValidate(boolean inheritedDomain) throws WTPropertyVetoException
	{
	}
	/**
	 * @see wt.admin.AdminDomainRef
	**/
	AdminDomainRef domainRef;


	boolean inheritedDomain;


	public AdminDomainRef getDomainRef() 
	{
		return domainRef;
	}
	public void setDomainRef( AdminDomainRef domainRef ) 
	{
		this.domainRef = domainRef;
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

	/**
	 * Returns the display name of the class, or the unqualified class name
	 * if introspection fails.
	**/
	public String getType ()
	{
		// If introspection fails, falls back to the text after the last dot, so
		// "wt.team.TeamTemplate" becomes "TeamTemplate".
		try {
			return getClassInfo().getDisplayName();
		} catch (WTIntrospectionException e) {
			return wt.util.WTStringUtilities.tail(getConceptualClassname(),'.'); }
	}


	/**
	 * Written first by writeExternal and compared first by readVersion to pick the reader.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = -7802878422035420423L;


	/**
	 * Serializes objects of this class for storage as a BLOB.
	 * @param output ObjectOutput stream to write to.
	**/
	public void writeExternal(ObjectOutput output) throws IOException {

		output.writeLong(EXTERNALIZATION_VERSION_UID);
		// Superclass data precedes this class's fields; the read path follows the same order.
		super.writeExternal(output);
		// Fields go out in a fixed order that readVersion_7802878422035420423L reads back exactly;
		// adding, removing or reordering one here needs the same change there, or streams already
		// written would be misread.
		output.writeObject(administrativeLock);
		output.writeObject(containerReference);
		output.writeObject(this.description);
		output.writeObject(domainRef);
		output.writeBoolean(this.enabled);
		output.writeObject(entrySet);
		output.writeObject(eventSet);
		output.writeObject(folderingInfo);
		output.writeBoolean(inheritedDomain);
		output.writeObject(this.name);
		output.writeObject(ownership);
	}

	/**
	 * Gives a subclass that overrides writeExternal access to WTActorRoleHolder2's writer alone.
	 */
	protected void super_writeExternal_TeamTemplate(ObjectOutput output) throws IOException 
	{
		super.writeExternal(output);
	}


	/**
	 * Restores objects of this class from the BLOB.
	 * @param input ObjectInput stream to read attributes from.
	**/
	public void readExternal(ObjectInput input) 
		throws IOException,ClassNotFoundException 
	{
		long version = input.readLong();
		// Both flags are false, so superclass data and all declared fields are read.
		readVersion((TeamTemplate)this,input,version,false,false);
	}

	protected void super_readExternal_TeamTemplate(ObjectInput input) 
		throws IOException,ClassNotFoundException 
	{
		super.readExternal(input);
	}


	/**
	 * Writes the attributes of this object to the persistent store.
	 *
	 * @param		persistent PersistentStoreIfc
	 * @exception	SQLException
	 * @exception	DatastoreException
	**/
	public void writeExternal(PersistentStoreIfc persistent) throws SQLException, DatastoreException 
	{
		// Superclass columns are written first; each field then goes to a named column, so the
		// order of these calls does not govern reading the way it does in the stream form.
		super.writeExternal(persistent);
		persistent.writeObject("administrativeLock",administrativeLock,AdministrativeLock.class,false);
		persistent.writeObject("containerReference",containerReference,WTContainerRef.class,true);
		persistent.setString("description",description);
		persistent.writeObject("domainRef",domainRef,AdminDomainRef.class,true);
		persistent.setBoolean("enabled",enabled);
		// The ACL entry set is stored inline, under its field name and a separate blob name.
		persistent.setInlineObject("entrySet","blob$entrySet",entrySet);
		// The string set is flattened to its toString text; a null set is stored as a null string.
		persistent.setString("eventSet",eventSet==null?null:eventSet.toString());
		persistent.writeObject("folderingInfo",folderingInfo,FolderingInfo.class,true);
		persistent.setBoolean("inheritedDomain",inheritedDomain);
		persistent.setString("name",name);
		persistent.writeObject("ownership",ownership,Ownership.class,true);
	}


	/**
	 * Reads the attributes of this object from the persistent store.
	 *
	 * @param		persistent PersistentRetrieveIfc
	 * @exception	SQLException
	 * @exception	DatastoreException
	**/
	public void readExternal(PersistentRetrieveIfc persistent) throws SQLException, DatastoreException 
	{
		super.readExternal(persistent);
		administrativeLock = (AdministrativeLock)persistent.readObject("administrativeLock",administrativeLock,AdministrativeLock.class,false);
		containerReference = (WTContainerRef)persistent.readObject("containerReference",containerReference,WTContainerRef.class,true);
		description = persistent.getString("description");
		domainRef = (AdminDomainRef)persistent.readObject("domainRef",domainRef,AdminDomainRef.class,true);
		enabled = persistent.getBoolean("enabled");
		entrySet = (AclEntrySet)persistent.getInlineObject("entrySet","blob$entrySet");
		// Always constructs a new WTStringSet from the stored text, so eventSet is rebuilt from
		// the string rather than read back as an object.
		eventSet = new WTStringSet(persistent.getString("eventSet"));
		folderingInfo = (FolderingInfo)persistent.readObject("folderingInfo",folderingInfo,FolderingInfo.class,true);
		inheritedDomain = persistent.getBoolean("inheritedDomain");
		name = persistent.getString("name");
		ownership = (Ownership)persistent.readObject("ownership",ownership,Ownership.class,true);
	}


	boolean readVersion_7802878422035420423L(ObjectInput input, long serialVersionUID, boolean superOnly)
		throws IOException,ClassNotFoundException 
	{
		// When readVersion passes declaredOnly as true, the superclass data is skipped and only
		// this class's fields are read.
		if( !superOnly )
			super.readExternal(input);
		administrativeLock = (AdministrativeLock)input.readObject();
		containerReference = (WTContainerRef)input.readObject();
		description = (String)input.readObject();
		domainRef = (AdminDomainRef)input.readObject();
		enabled = input.readBoolean();
		entrySet = (AclEntrySet)input.readObject();
		eventSet = (WTStringSet)input.readObject();
		folderingInfo = (FolderingInfo)input.readObject();
		inheritedDomain = input.readBoolean();
		name = (String)input.readObject();
		ownership = (Ownership)input.readObject();
		return true;
	}

	protected boolean readVersion(TeamTemplate thisObject, ObjectInput input, long uid, boolean superOnly, boolean declaredOnly)
		throws IOException, ClassNotFoundException {

		boolean readSuperOnly = superOnly;
		// The current id uses the reader above; one other recognized id is handed to its own
		// reader on TeamTemplate.
		if( uid == EXTERNALIZATION_VERSION_UID )
			return readVersion_7802878422035420423L(input,uid,declaredOnly);
		if( uid == -6352120117428788397L )
			return ((TeamTemplate)this).readVersion_6352120117428788397L(input,uid,declaredOnly);
		// Any other id reaches readOldVersion, which throws InvalidClassException naming both ids.
		readSuperOnly = readOldVersion(input,uid,superOnly,declaredOnly);
		if (input instanceof PDSObjectInput) wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		return readSuperOnly;
	}

	/**
	 * Exposes WTActorRoleHolder2's readVersion so subclasses can read the superclass portion for a
	 * given id.
	 */
	protected boolean super_readVersion_TeamTemplate(_TeamTemplate thisObject, ObjectInput input, long uid, boolean superOnly, boolean declaredOnly)
		throws IOException, ClassNotFoundException {
		return super.readVersion(thisObject,input,uid,superOnly,declaredOnly);
	}


	// readOldVersion(ObjectInput,...) - local version not compatible with stored version
	boolean readOldVersion(ObjectInput input, long uid, boolean superOnly, boolean declaredOnly)
		throws IOException, ClassNotFoundException {
		throw new InvalidClassException(CLASSNAME,"Local class not compatible: stream classdesc externalizationVersionUID="+uid+" local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID);
	}

}
