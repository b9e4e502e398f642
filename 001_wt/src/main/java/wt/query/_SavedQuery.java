/*
 * Holds a stored search's name, description, owning client, creator, scope and XML criteria, and
 * guards each setter with a validator that runs before the field is assigned, so a vetoed value
 * leaves the old one in place. The three string validators share one pattern: fetch an
 * "UpperLimit" for the property from introspection into a static cache on first use, then check
 * the stored length against it. State leaves the object two ways. writeExternal(ObjectOutput)
 * writes a version number, the superclass state and the six fields in a fixed order, and
 * readVersion must read them back in that same order. The PersistentStoreIfc pair instead maps
 * each field to a named column.
 */
package wt.query;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;

import wt.fc.EvolvableHelper;
import wt.fc.PersistenceHelper;
import wt.fc.WTObject;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.recent.RecentlyVisited;
import wt.type.TypeManaged;
import wt.util.WTPropertyVetoException;
import wt.xml.XMLLob;

/**
 * SavedQuery represents a stored search criteria.
 */
@SuppressWarnings("serial")
public abstract class _SavedQuery extends WTObject  implements RecentlyVisited,TypeManaged,Externalizable {

	/**
	 * Covers Java serialization compatibility of the class itself; the layout of the field data is
	 * versioned separately by EXTERNALIZATION_VERSION_UID.
	 */
	static final long serialVersionUID = 1L;

	static final String RESOURCE = "wt.query.queryResource";
	/**
	 * Name of the concrete SavedQuery class, used as the key for introspection lookups, in veto
	 * messages and as the conceptual class name.
	 */
	static final String CLASSNAME = SavedQuery.class.getName();

	public static final String NAME = "name";
	/**
	 * Static cache shared by every instance; -1 marks it as not yet loaded, and nameValidate fills
	 * it on first use.
	 */
	static int NAME_UPPER_LIMIT = -1;

	String name;

	public String getName() {
		return name;
	}

	public void setName(String name) throws WTPropertyVetoException {
		nameValidate(name);
		this.name = name;
	}

	void nameValidate(String name) throws WTPropertyVetoException {

		// Any value below 1 counts as unloaded, so the introspection lookup repeats until it
		// yields a positive limit or fails.
		if (NAME_UPPER_LIMIT<1)
		{		
			try {
				NAME_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo( _SavedQuery.CLASSNAME ).getPropertyDescriptor( _SavedQuery.NAME ).getValue( "UpperLimit" )).intValue();
			} catch(wt.introspection.WTIntrospectionException e){
				// On an introspection failure the fallback 200 is stored, and since it is at least
				// 1 the lookup is not tried again.
				NAME_UPPER_LIMIT = 200;
			}
		}
	
		// A null name passes; a non-null name is vetoed when PersistenceHelper.checkStoredLength
		// rejects it against the cached limit.
		if( (name != null)
		    && (!PersistenceHelper.checkStoredLength( name.toString(), NAME_UPPER_LIMIT, true ))
		  ){
					// The limit shown to the user is the smaller of the cached limit and
					// DB_MAX_SQL_STRING_SIZE / DB_MAX_BYTES_PER_CHAR, so a limit of 200 with a
					// quotient of 1000 shows 200. The event carries the current value as old and
					// the rejected one as new.
					throw new WTPropertyVetoException( "wt.introspection.introspectionResource", "20",
									new Object [] { new PropertyDisplayName( CLASSNAME, NAME ), String.valueOf( Math.min(NAME_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE/PersistenceHelper.DB_MAX_BYTES_PER_CHAR ) ) },
										new PropertyChangeEvent( this, NAME, this.name, name ) );
		}
	}

	public static final String DESCRIPTION = "description";
	/**
	 * Separate cache for description, loaded the same way as the name limit.
	 */
	static int DESCRIPTION_UPPER_LIMIT = -1;

	String description;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) throws WTPropertyVetoException {
		descriptionValidate(description);
		this.description = description;
	}

	void descriptionValidate(String description) throws WTPropertyVetoException {

		if (DESCRIPTION_UPPER_LIMIT<1)
		{		
			try {
				DESCRIPTION_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo( _SavedQuery.CLASSNAME ).getPropertyDescriptor( _SavedQuery.DESCRIPTION ).getValue( "UpperLimit" )).intValue();
			} catch(wt.introspection.WTIntrospectionException e){
				DESCRIPTION_UPPER_LIMIT = 200;
			}
		}
	
		// Same rule as for name: null is allowed, otherwise the length check against
		// DESCRIPTION_UPPER_LIMIT decides.
		if( (description != null)
		    && (!PersistenceHelper.checkStoredLength( description.toString(), DESCRIPTION_UPPER_LIMIT, true ))
		  ){
					throw new WTPropertyVetoException( "wt.introspection.introspectionResource", "20",
									new Object [] { new PropertyDisplayName( CLASSNAME, DESCRIPTION ), String.valueOf( Math.min(DESCRIPTION_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE/PersistenceHelper.DB_MAX_BYTES_PER_CHAR ) ) },
										new PropertyChangeEvent( this, DESCRIPTION, this.description, description ) );
		}
	}

	/**
	 *	OWNING_CLIENT - This is the name of the client application that created this SavedQuery.
	**/
	public static final String OWNING_CLIENT = "owningClient";
	static int OWNING_CLIENT_UPPER_LIMIT = -1;

	String owningClient;

	public String getOwningClient() {
		return owningClient;
	}

	public void setOwningClient(String owningClient) throws WTPropertyVetoException {
		owningClientValidate(owningClient);
		this.owningClient = owningClient;
	}

	void owningClientValidate(String owningClient) throws WTPropertyVetoException {
		// Rejects null and blank values before any length check, so "   " trims to length 0 and is
		// vetoed, while " a " passes this step.
		if( (owningClient==null) || (owningClient.trim().length() == 0) ){
			throw new WTPropertyVetoException( "wt.fc.fcResource", "22",
									new Object [] { new PropertyDisplayName( CLASSNAME, OWNING_CLIENT ) },
										new PropertyChangeEvent( this, OWNING_CLIENT, this.owningClient, owningClient ) );
		}

		// Loaded only after the blank check, so a blank value is vetoed without touching
		// introspection.
		if (OWNING_CLIENT_UPPER_LIMIT<1)
		{		
			try {
				OWNING_CLIENT_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo( _SavedQuery.CLASSNAME ).getPropertyDescriptor( _SavedQuery.OWNING_CLIENT ).getValue( "UpperLimit" )).intValue();
			} catch(wt.introspection.WTIntrospectionException e){
				OWNING_CLIENT_UPPER_LIMIT = 200;
			}
		}
	
		if( (owningClient != null)
		    && (!PersistenceHelper.checkStoredLength( owningClient.toString(), OWNING_CLIENT_UPPER_LIMIT, true ))
		  ){
					throw new WTPropertyVetoException( "wt.introspection.introspectionResource", "20",
									new Object [] { new PropertyDisplayName( CLASSNAME, OWNING_CLIENT ), String.valueOf( Math.min(OWNING_CLIENT_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE/PersistenceHelper.DB_MAX_BYTES_PER_CHAR ) ) },
										new PropertyChangeEvent( this, OWNING_CLIENT, this.owningClient, owningClient ) );
		}
	}

	public static final String CREATOR = "creator";

	WTPrincipalReference creator;

	public WTPrincipalReference getCreator() {
		return creator;
	}

	public void setCreator(WTPrincipalReference creator) throws WTPropertyVetoException {
		creatorValidate(creator);
		this.creator = creator;
	}

	void creatorValidate(WTPrincipalReference creator) throws WTPropertyVetoException {
		// A creator is mandatory; null is vetoed with the same resource key used for a blank
		// owning client.
		if( (creator==null) ){
			throw new WTPropertyVetoException( "wt.fc.fcResource", "22",
									new Object [] { new PropertyDisplayName( CLASSNAME, CREATOR ) },
										new PropertyChangeEvent( this, CREATOR, this.creator, creator ) );
		}
	}

	public static final String SCOPE = "scope";

	WTContainerRef scope;

	public WTContainerRef getScope() {
		return scope;
	}

	public void setScope(WTContainerRef scope) throws WTPropertyVetoException {
		scopeValidate(scope);
		this.scope = scope;
	}

	/**
	 * Empty validator: any scope, null included, is accepted.
	 */
	void scopeValidate(WTContainerRef scope) throws WTPropertyVetoException {
	}

	public static final String XML_CRITERIA = "xmlCriteria";

	XMLLob xmlCriteria;

	public XMLLob getXmlCriteria() {
		return xmlCriteria;
	}

	public void setXmlCriteria(XMLLob xmlCriteria) throws WTPropertyVetoException {
		xmlCriteriaValidate(xmlCriteria);
		this.xmlCriteria = xmlCriteria;
	}

	/**
	 * Any XML criteria value, null included, is accepted.
	 */
	void xmlCriteriaValidate(XMLLob xmlCriteria) throws WTPropertyVetoException {
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	/**
	 * Looks up introspection metadata by the conceptual class name rather than by the runtime
	 * class.
	 */
	public ClassInfo getClassInfo() throws wt.introspection.WTIntrospectionException {
		return (ClassInfo)wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
	}

	/**
	 * Provides a type's display name.
	 * @return the type's display name.
	**/
	public String getType() {
		// Prefers the introspected display name; an introspection failure is swallowed and the
		// fallback below is used.
		try {
			return getClassInfo().getDisplayName();
		} catch (WTIntrospectionException wte) {
		}
		// Fallback when no display name is available: the conceptual class name passed through
		// WTStringUtilities.tail with '.'.
		return wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
	}

	/**
	 * Written first by writeExternal(ObjectOutput) and compared by readVersion to pick the
	 * matching read layout.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 2350635082467340255L;

	public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException {
		// The version must come before everything else because readExternal reads it first to
		// decide how to parse the rest.
		output.writeLong( EXTERNALIZATION_VERSION_UID );
		super.writeExternal(output);
		// Field order here must match readVersion2350635082467340255L exactly; reordering either
		// side shifts every later field into the wrong variable.
		output.writeObject(creator);
		output.writeObject(description);
		output.writeObject(name);
		output.writeObject(owningClient);
		output.writeObject(scope);
		output.writeObject(xmlCriteria);
	}

	/**
	 * Gives subclasses a way to reach WTObject's writeExternal even when they override this
	 * class's writeExternal.
	 */
	protected void super_writeExternal_SavedQuery(java.io.ObjectOutput output) throws java.io.IOException{
		super.writeExternal(output);
	}

	public void readExternal(java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException {
		long readSerialVersionUID = input.readLong();
		// Passes false for both flags: this is a direct read, and the superclass state has not yet
		// been consumed from the stream.
		readVersion (((SavedQuery) this) , input, readSerialVersionUID, false, false);
	}

	protected void super_readExternal_SavedQuery(java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException{
		super.readExternal(input);
	}

	public void writeExternal(PersistentStoreIfc output) throws java.sql.SQLException, wt.pom.DatastoreException {
		super.writeExternal(output);
		// Creator is written with flag true and read back with true; the other object fields use
		// false on both sides, and each write and read pair must keep the same flag.
		output.writeObject("creator", creator, WTPrincipalReference.class, true);
		output.setString("description", description);
		output.setString("name", name);
		output.setString("owningClient", owningClient);
		output.writeObject("scope", scope, WTContainerRef.class, false);
		output.writeObject("xmlCriteria", xmlCriteria, XMLLob.class, false);
	}

	public void readExternal(PersistentRetrieveIfc input) throws java.sql.SQLException, wt.pom.DatastoreException {
		// Superclass columns are read first, mirroring writeExternal(PersistentStoreIfc).
		super.readExternal(input);
		creator = (WTPrincipalReference)input.readObject("creator", creator, WTPrincipalReference.class, true);
		description = input.getString("description");
		name = input.getString("name");
		owningClient = input.getString("owningClient");
		scope = (WTContainerRef)input.readObject("scope", scope, WTContainerRef.class, false);
		xmlCriteria = (XMLLob)input.readObject("xmlCriteria", xmlCriteria, XMLLob.class, false);
	}

	boolean readVersion2350635082467340255L(java.io.ObjectInput input, long readSerialVersionUID, boolean superAlreadyRead) throws java.io.IOException, java.lang.ClassNotFoundException{
		// When the caller has already read the superclass state, reading it again would consume
		// bytes meant for creator.
		if(superAlreadyRead ) {
		} else {
			super.readExternal(input);
		}
		creator = (WTPrincipalReference)input.readObject();
		description = (String)input.readObject();
		name = (String)input.readObject();
		owningClient = (String)input.readObject();
		scope = (WTContainerRef)input.readObject();
		xmlCriteria = (XMLLob)input.readObject();
		return true;
	}

	/**
	 * Dispatches on the version number read from the stream; a match reads the current layout and
	 * returns true, anything else goes to readOldVersion.
	 */
	protected boolean readVersion(SavedQuery thisObject, java.io.ObjectInput input, long readSerialVersionUID, boolean readVersionHasBeenCalledByExternalizableRead, boolean superAlreadyRead) throws java.io.IOException, java.lang.ClassNotFoundException{

		if(readSerialVersionUID ==  2350635082467340255L)
		  return readVersion2350635082467340255L(input, readSerialVersionUID, superAlreadyRead);

		if (readSerialVersionUID ==  2350635082467340255L)
		  return ((SavedQuery) this).readVersion2350635082467340255L(input, readSerialVersionUID, superAlreadyRead);

		// Reached only for an unknown version; readOldVersion here throws, so the rewrite request
		// below runs only if a subclass overrides it to return.
		boolean result = readOldVersion(input, readSerialVersionUID, readVersionHasBeenCalledByExternalizableRead, superAlreadyRead);
		if ( input instanceof PDSObjectInput)
		{
		  // For reads from a PDSObjectInput, asks EvolvableHelper to rewrite the stored blob after
		  // an older layout was read.
		  EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}

		return result;
	}

	protected boolean super_readVersion_SavedQuery(_SavedQuery thisObject, java.io.ObjectInput input, long readSerialVersionUID, boolean readVersionHasBeenCalledByExternalizableRead, boolean superAlreadyRead) throws java.io.IOException, java.lang.ClassNotFoundException{
		return super.readVersion(thisObject, input, readSerialVersionUID, readVersionHasBeenCalledByExternalizableRead, superAlreadyRead);
	}

	boolean readOldVersion(ObjectInput input, long readSerialVersionUID, boolean readVersionHasBeenCalledByExternalizableRead, boolean superAlreadyRead) throws IOException, ClassNotFoundException {
          // Rejects any version other than the current one, naming both the stream and local
          // version numbers in the message.
          throw new InvalidClassException (CLASSNAME,
		"Local class not compatible: " + "stream classdesc externalizationVersionUID=" + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}

}
