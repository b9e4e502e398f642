package wt.team;

import java.io.Externalizable;
import java.io.InvalidClassException;

import wt.access.AclEntrySet;
import wt.access.AdHocControlled;
import wt.admin.AdminDomainRef;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.WTStringSet;
import wt.fc.adminlock.AdministrativeLock;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.notify.Notifiable;
import wt.ownership.Ownership;
import wt.pds.PDSObjectInput;

/**
 * Persisted field set of Team. Each field is saved two ways: to an ObjectOutput stream behind a
 * version id, and by column name to a PersistentStoreIfc. A field added to one path must also be
 * added to the other path and to the matching readers.
 */
public abstract class _Team extends WTRoleHolder2 implements Notifiable,
                                  wt.fc.Identified, AdHocControlled,
                                  wt.ownership.Ownable, wt.access.PolicyAccessControlled , Externalizable
{
	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.team.teamResource";
	static final String CLASSNAME = Team.class.getName();

	/**
	* Identifies the <code>name</code> instance variable.
	* @see #getName()
	**/
	public static final   String	NAME	= "name";

	/**
	 * A value below 1 means the limit has not been looked up yet. nameValidate fills it on first
	 * use, and the one value is shared by every instance.
	 */
	static int NAME_UPPER_LIMIT = -1;

	/**
	* The team name, something like Beta Test Team, or Telecomm Users, etc.
	* @see #getName
	* @see #setName
	**/
	String name;

	/**
	* Gets the value of the <code>name</code> instance variable.  See the variable description above. 
	* @return the String
	* @see #NAME
	**/
	public String getName() { return this.name; }

	/**
	* Sets the value of the <code>name</code> variable. 
	* @param _name the <i>name</i> variable.
	* @exception wt.util.WTPropertyVetoException thrown when setting the value of <code>name</code>.
	* @see #NAME
	**/
	public void setName(String _name) throws wt.util.WTPropertyVetoException
	{
		nameValidate(_name);
		// Validation runs before the assignment, so a vetoed value leaves the previous name in
		// place.
		name = _name;
	}

	void nameValidate(String _name) throws wt.util.WTPropertyVetoException
	{
		// the stored length limit is looked up once; 200 is used when introspection fails
		if (NAME_UPPER_LIMIT < 1)
			try
			{
				// Only WTIntrospectionException falls back to 200. Any other failure here, such as
				// the cast to Integer, propagates out of setName and leaves the limit unset.
				NAME_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(NAME).getValue("UpperLimit")).intValue();
			}
			catch (WTIntrospectionException e)
			{ NAME_UPPER_LIMIT = 200; }
		// A null name is never checked and is accepted. The message reports the smaller of the
		// limit and DB_MAX_SQL_STRING_SIZE / DB_MAX_BYTES_PER_CHAR; a limit of 200 against a
		// quotient of 1333 reports 200. The event carries the current name as the old value and
		// the rejected one as the new value.
		if (_name != null && !PersistenceHelper.checkStoredLength(_name.toString(), NAME_UPPER_LIMIT, true))
			throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20",
				new java.lang.Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME, NAME),
				String.valueOf(Math.min(NAME_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))},
				new java.beans.PropertyChangeEvent(this, NAME, name, _name));
	}

	/**
	* Identifies the <code>description</code> instance variable.
	* @see #getDescription()
	**/
	public static final   String	DESCRIPTION	= "description";

	/**
	 * Follows the same lazy-lookup rule as NAME_UPPER_LIMIT.
	 */
	static int DESCRIPTION_UPPER_LIMIT = -1;

	/**
	* The team description. Text descriptor of the team.
	* @see #getDescription
	* @see #setDescription
	**/
	String description;

	/**
	* Gets the value of the <code>description</code> instance variable.  See the variable description above.
	* @return the String
	* @see #DESCRIPTION
	* @see #setDescription
	**/
	public String getDescription() { return this.description; }

	/**
	* Sets the value of the <code>description</code> variable.
	* @param _description the <i>description</i> variable.
	* @exception wt.util.WTPropertyVetoException thrown when setting the value of <code>description</code>.
	* @see #DESCRIPTION
	* @see #getDescription
	**/
	public void setDescription(String _description) throws wt.util.WTPropertyVetoException
	{
		descriptionValidate(_description);
		description = _description;
	}

	void descriptionValidate(String _description) throws wt.util.WTPropertyVetoException
	{
		// the stored length limit is looked up once; 1000 is used when introspection fails
		if (DESCRIPTION_UPPER_LIMIT < 1)
			try
			{
				DESCRIPTION_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(DESCRIPTION).getValue("UpperLimit")).intValue();
			}
			catch (WTIntrospectionException e)
			{ DESCRIPTION_UPPER_LIMIT = 1000; }
		// As for name, null is accepted and the reported maximum is the smaller of the limit and
		// the database character ceiling. On a veto the field is left untouched.
		if (_description != null && !PersistenceHelper.checkStoredLength(_description.toString(), DESCRIPTION_UPPER_LIMIT, true))
			throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20",
				new java.lang.Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME, DESCRIPTION),
				String.valueOf(Math.min(DESCRIPTION_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))},
				new java.beans.PropertyChangeEvent(this, DESCRIPTION, description, _description));
	}

	/**
	* Identifies the <code>enabled</code> instance variable.
	* @see #isEnabled()
	**/
	public static final   String	ENABLED	= "enabled";

	/**
	* Each team has an enabled flag.
	* @see #isEnabled
	* @see #setEnabled
	**/
	boolean enabled;

	/**
	* Gets the value of the <code>enabled</code> instance variable.  See the variable description above. 
	* @return the boolean
	* @see #ENABLED
	**/
	public boolean isEnabled() { return this.enabled; }

	/**
	* Sets the value of the <code>enabled</code> variable. 
	* @param _enabled the <i>enabled</i> variable.
	* @exception wt.util.WTPropertyVetoException thrown when setting the value of <code>enabled</code>.
	* @see #ENABLED
	**/
	public void setEnabled(boolean _enabled) throws wt.util.WTPropertyVetoException
	{
		enabledValidate(_enabled);
		enabled = _enabled;
	}

	/**
	 * Accepts every value, so setEnabled never vetoes. The same holds for
	 * administrativeLockValidate and inheritedDomainValidate.
	 */
	void enabledValidate(boolean _enabled) throws wt.util.WTPropertyVetoException {}

	/**
	* Identifies the <code>template</code> instance variable.
	* @see #getTemplate()
	* @see #getTemplateReference
	**/
	public static final   String	TEMPLATE	= "template";

	/**
	* Identifies the <code>template</code> reference instance variable.
	* @see #getTemplate()
	* @see #getTemplateReference
	**/
	public static final   String	TEMPLATE_REFERENCE	= "templateReference";

	/**
	* The reference to the team's template.
	* @see #getTemplate
	* @see #setTemplate
	* @see #getTemplateReference
	* @see #setTemplateReference
	**/
	ObjectReference templateReference;

	/**
	* Gets the target of the <code>templateReference</code> reference instance variable.  See the reference description above. 
	* @return the TeamTemplate
	* @see #TEMPLATE_REFERENCE
	**/
	public TeamTemplate getTemplate()
	{
		// Returns null when no reference is set. Otherwise the referenced object is resolved and
		// cast, which fails with ClassCastException if it is not a TeamTemplate.
		return templateReference != null ? (TeamTemplate)templateReference.getObject() : null;
	}

	/**
	* Gets the <code>templateReference</code> reference instance variable.  See the reference description above.
	* @return the ObjectReference
	* @see #TEMPLATE_REFERENCE
	* @see #getTemplate
	* @see #setTemplate
	* @see #setTemplateReference
	**/
	public ObjectReference getTemplateReference()
	{
		return templateReference;
	}

	/**
	* Sets the target of the <code>templateReference</code> reference instance variable. 
	* @param _template the <i>template</i> variable.
	* @exception wt.util.WTPropertyVetoException thrown when setting the value of <code>templateReference</code>.
	* @exception wt.util.WTException from newObjectReference.
	* @see #TEMPLATE_REFERENCE
	* @see #getTemplate
	* @see #getTemplateReference
	* @see #setTemplateReference
	**/
	public void setTemplate(TeamTemplate _template) throws wt.util.WTPropertyVetoException, wt.util.WTException
	{
		// A null template clears the reference. If creating the reference throws WTException,
		// setTemplateReference is not reached and the old reference stays.
		setTemplateReference(_template == null ? null : ObjectReference.newObjectReference(_template));
	}

	/**
	* Sets the <code>templateReference</code> reference instance variable.
	* @param _templateReference the <i>templateReference</i> variable.
	* @exception wt.util.WTPropertyVetoException thrown when setting the value of <code>templateReference</code>.
	* @see #TEMPLATE_REFERENCE
	* @see #getTemplate
	* @see #setTemplate
	* @see #getTemplateReference
	**/
	public void setTemplateReference(ObjectReference _templateReference) throws wt.util.WTPropertyVetoException
	{
		templateReferenceValidate(_templateReference);
		templateReference = _templateReference;
	}

	void templateReferenceValidate(ObjectReference _templateReference) throws wt.util.WTPropertyVetoException
	{
		// Only a reference whose referenced class is known and not assignable to TeamTemplate is
		// vetoed. Null references and references with no known class pass.
		if (_templateReference != null &&
			_templateReference.getReferencedClass() != null &&
			!wt.team.TeamTemplate.class.isAssignableFrom(_templateReference.getReferencedClass()))
		{
			throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "35",
					new java.lang.Object[]{new wt.introspection.PropertyDisplayName(CLASSNAME, "templateReference"),
					"ObjectReference"},
					new java.beans.PropertyChangeEvent(this, "templateReference", templateReference, _templateReference));
		}
	}

	static int EVENT_SET_UPPER_LIMIT = -1;

	/**
	* The set of strings for the event names associated with this team.
	* @see #setEventSet
	**/
	WTStringSet eventSet;

	/**
	* Gets the <code>eventSet</code> reference instance variable.  See the reference description above.
	* @return the WTStringSet
	**/
	public WTStringSet getEventSet()
	{
		return eventSet;
	}

	/**
	* Sets the <code>eventSet</code> reference instance variable.
	* @param _eventSet the <i>eventSet</i> variable.
	**/
	public void setEventSet(WTStringSet _eventSet)
	{
		// Unlike the vetoed setters, this setter and those for entrySet, ownership and domainRef
		// store the given object directly with no check, null included.
		eventSet = _eventSet;
	}

	/**
	* The access control entries of this team.
	* @see #setEntrySet
	**/
	AclEntrySet entrySet;

	/**
	* Gets the <code>entrySet</code> reference instance variable.  See the reference description above.
	* @return the AclEntrySet
	**/
	public AclEntrySet getEntrySet()
	{
		return entrySet;
	}

	/**
	* Sets the <code>entrySet</code> reference instance variable.
	* @param _entrySet the <i>entrySet</i> variable.
	**/
	public void setEntrySet(AclEntrySet _entrySet)
	{
		entrySet = _entrySet;
	}

	/**
	* Each team can optionally be in an administrative lock state.
	* @see #getAdministrativeLock
	* @see #setAdministrativeLock
	**/
	AdministrativeLock administrativeLock;

	/**
	* Gets the value of the <code>administrativeLock</code> reference instance variable.  See the reference description above. 
	* @return the AdministrativeLock
	**/
	public AdministrativeLock getAdministrativeLock() { return this.administrativeLock; }

	/**
	* Sets the value of the <code>administrativeLock</code> variable. 
	* @param _administrativeLock the <i>administrativeLock</i> variable.
	* @exception wt.util.WTPropertyVetoException thrown when setting the value of <code>administrativeLock</code>.
	**/
	public void setAdministrativeLock(AdministrativeLock _administrativeLock) throws wt.util.WTPropertyVetoException
	{
		administrativeLockValidate(_administrativeLock);
		administrativeLock = _administrativeLock;
	}

	void administrativeLockValidate(AdministrativeLock _administrativeLock) throws wt.util.WTPropertyVetoException {}

	/**
	* The user that "owns" the team.
	* @see #getOwnership
	* @see #setOwnership
	**/
	Ownership ownership;

	/**
	* Gets the <code>ownership</code> reference instance variable.  See the reference description above.
	* @return the Ownership
	**/
	public Ownership getOwnership()
	{
		return ownership;
	}

	/**
	* Sets the <code>ownership</code> reference instance variable.
	* @param _ownership the <i>ownership</i> variable.
	**/
	public void setOwnership(Ownership _ownership)
	{
		ownership = _ownership;
	}

	/**
	* Whether this team's admin domain is inherited.
	* @see #isInheritedDomain
	* @see #setInheritedDomain
	**/
	boolean inheritedDomain;

	/**
	* Gets the value of the <code>inheritedDomain</code> instance variable.  See the variable description above. 
	* @return the boolean
	**/
	public boolean isInheritedDomain() { return this.inheritedDomain; }

	/**
	* Sets the value of the <code>inheritedDomain</code> variable. 
	* @param _inheritedDomain the <i>inheritedDomain</i> variable.
	* @exception wt.util.WTPropertyVetoException thrown when setting the value of <code>inheritedDomain</code>.
	**/
	public void setInheritedDomain(boolean _inheritedDomain) throws wt.util.WTPropertyVetoException
	{
		inheritedDomainValidate(_inheritedDomain);
		inheritedDomain = _inheritedDomain;
	}

	void inheritedDomainValidate(boolean _inheritedDomain) throws wt.util.WTPropertyVetoException {}

	/**
	* Reference to this item's admin domain object.
	* @see #getDomainRef
	* @see #setDomainRef
	**/
	AdminDomainRef domainRef;

	/**
	* Gets the <code>domainRef</code> reference instance variable.  See the reference description above.
	* @return the AdminDomainRef
	**/
	public AdminDomainRef getDomainRef()
	{
		return domainRef;
	}

	/**
	* Sets the <code>domainRef</code> reference instance variable.
	* @param _domainRef the <i>domainRef</i> variable.
	**/
	public void setDomainRef(AdminDomainRef _domainRef)
	{
		domainRef = _domainRef;
	}

	/**
	* Gets the value of the <code>conceptualClassname</code> instance variable.  This is the fully qualified classname for the conceptual (largest) model class that this is the supporting object for.
	* @return the String
	**/
	public String getConceptualClassname()
	{
		// Always returns Team's class name, also when called on a subclass, because CLASSNAME is
		// fixed to Team.
		return CLASSNAME;
	}


	/**
	*   This method returns the ClassInfo object for the type
	* <code>Team</code>.
	* @see wt.introspection.ClassInfo
	*
	* @exception wt.introspection.WTIntrospectionException Thrown to cover any exception
	* that may occur while looking up the class info.
	*
	* @return the ClassInfo for the type <code>Team</code>.
	**/
	public ClassInfo getClassInfo() throws WTIntrospectionException
	{
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	/**
	*   This method return a friendly name for the object's type.
	*
	* @return the type name for this <code>Team</code>.
	**/
	public String getType()
	{
		try
		{
			return getClassInfo().getDisplayName();
		}
		catch (WTIntrospectionException e)
		{
			// When introspection fails, a name derived from the class name by
			// WTStringUtilities.tail is returned instead of an exception.
			return wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
		}
	}

	/**
	 * This id is written first on every stream and matched in readVersion. Any change to the
	 * stream layout below needs a new id and a reader for it.
	 */
	public static final   long EXTERNALIZATION_VERSION_UID = -3749744858512403380L;

	/**
	* @param output Externalizable output source
	* @exception java.io.IOException
	**/
	@Override
	public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException
	{
		// The order is id, superclass data, then the fields alphabetically.
		// readVersion_3749744858512403380L reads in exactly this order, so the two must change
		// together.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(administrativeLock);
		output.writeObject(description);
		output.writeObject(domainRef);
		output.writeBoolean(enabled);
		output.writeObject(entrySet);
		output.writeObject(eventSet);
		output.writeBoolean(inheritedDomain);
		output.writeObject(name);
		output.writeObject(ownership);
		output.writeObject(templateReference);
	}

  /**
   * Lets a subclass write WTRoleHolder2's stream data without this class's version id and fields.
   */
  protected void super_writeExternal_Team(java.io.ObjectOutput output) throws java.io.IOException{
  super.writeExternal(output);
  }
	/**
	* @param input Externalizable input source
	* @exception java.io.IOException
	* @exception java.lang.ClassNotFoundException
	**/
	@Override
	public void readExternal(java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException
	{
		long VERSIONID = input.readLong();
		// The id is consumed here, so readVersion and the per-version readers start at the
		// superclass data.
		readVersion((Team) this, input, VERSIONID, false, false);
	}

    protected void super_readExternal_Team(java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException{
    super.readExternal(input);
    }
	/**
	* @param store Persistent storage object
	* @exception java.sql.SQLException
	* @exception wt.pom.DatastoreException
	**/
	@Override
	public void writeExternal(wt.pds.PersistentStoreIfc store) throws java.sql.SQLException, wt.pom.DatastoreException
	{
		// The column-store path writes no version id. Fields go to named columns, with entrySet as
		// an inline blob and eventSet in its string form.
		super.writeExternal(store);
		store.writeObject("administrativeLock", administrativeLock, AdministrativeLock.class, false);
		store.setString(DESCRIPTION, description);
		store.writeObject("domainRef", domainRef, AdminDomainRef.class, true);
		store.setBoolean(ENABLED, enabled);
		store.setInlineObject("entrySet", "blob$entrySet", entrySet);

		store.setString("eventSet",eventSet == null ? null : eventSet.toString());

		store.setBoolean("inheritedDomain", inheritedDomain);
		store.setString(NAME, name);
		store.writeObject("ownership",ownership, Ownership.class, true);
		store.writeObject(TEMPLATE_REFERENCE, templateReference, ObjectReference.class, true);
	}

	@Override
	public void readExternal(wt.pds.PersistentRetrieveIfc retrieve) throws java.sql.SQLException, wt.pom.DatastoreException
	{
		super.readExternal(retrieve);
		administrativeLock = (AdministrativeLock) retrieve.readObject("administrativeLock", administrativeLock, AdministrativeLock.class, false);
		description = retrieve.getString(DESCRIPTION);
		domainRef = (AdminDomainRef) retrieve.readObject("domainRef", domainRef, AdminDomainRef.class, true);
		enabled = retrieve.getBoolean(ENABLED);
		entrySet = (AclEntrySet) retrieve.getInlineObject("entrySet","blob$entrySet");
		// After retrieve, eventSet is always a new WTStringSet built from the column, unless its
		// constructor throws. So a team stored with a null eventSet does not come back with a null
		// field.
		eventSet =  new WTStringSet(retrieve.getString("eventSet"));
		inheritedDomain = retrieve.getBoolean("inheritedDomain");
		name = retrieve.getString(NAME);
		ownership = (Ownership) retrieve.readObject("ownership", ownership, Ownership.class, true);
		templateReference = (ObjectReference) retrieve.readObject(TEMPLATE_REFERENCE, templateReference, ObjectReference.class, true);
	}

	/**
	 * passedOver true means the caller has already read the superclass data, so it is skipped
	 * here. Fields are read in writeExternal's order.
	 */
	boolean readVersion_3749744858512403380L(java.io.ObjectInput input, long VERSIONID, boolean passedOver) throws java.io.IOException ,ClassNotFoundException{
		if(!passedOver) {
			super.readExternal(input);
		}
		administrativeLock = (AdministrativeLock)input.readObject();
		description = (String)input.readObject();
		domainRef = (AdminDomainRef)input.readObject();
		enabled = input.readBoolean();
		entrySet = (AclEntrySet)input.readObject();
		eventSet = (WTStringSet)input.readObject();
		inheritedDomain = input.readBoolean();
		name = (String)input.readObject();
		ownership = (Ownership)input.readObject();
		templateReference = (ObjectReference)input.readObject();
		return true;
	}

  /**
   * Dispatches on the stream id. The current id uses the reader above, -2766141608808744137L uses
   * a reader on Team, and any other id goes to readOldVersion. passedSuper is only forwarded to
   * readOldVersion.
   */
  protected boolean readVersion(Team obj, java.io.ObjectInput input, long VERSIONID, boolean passedSuper, boolean passedOver)
    throws java.io.IOException, java.lang.ClassNotFoundException
  {
    boolean flag = false;
		if(VERSIONID==-3749744858512403380L){
    return readVersion_3749744858512403380L(input, VERSIONID, passedOver);
		}
    else if (VERSIONID==-2766141608808744137L){
   flag = ((Team) this).readVersion_2766141608808744137L(input, VERSIONID, passedOver);
    return flag;
    }
    else{
   // readOldVersion as defined here throws, so the rewrite request below is reached only if an
   // override in the package returns normally. It then asks for the blob read from the store to be
   // rewritten.
   flag = readOldVersion(input, VERSIONID, passedSuper, passedOver);
    if(input instanceof PDSObjectInput)//retrieve not readExternal.
    {
    EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    }
    return flag;
    }
	}

  protected boolean super_readVersion_Team(_Team obj, java.io.ObjectInput input, long VERSIONID, boolean passedSuper, boolean passedOver)
    throws java.io.IOException, java.lang.ClassNotFoundException
  {
    return super.readVersion(obj, input, VERSIONID, passedSuper, passedOver);
  }

	  boolean readOldVersion(java.io.ObjectInput input, long externalizationVersionUid, boolean passedSuper, boolean passedOver)
  throws java.io.IOException, java.lang.ClassNotFoundException
	  {
		  // Unknown ids are rejected; the message gives both the stream's id and this class's id.
		  throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + externalizationVersionUid + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	  }

}
