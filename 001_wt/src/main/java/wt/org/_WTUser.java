package wt.org;

import java.io.Externalizable;
import java.net.URL;
import java.security.cert.Certificate;
import java.sql.Date;
import java.util.Locale;
import java.util.Vector;

import wt.access.AclEntrySet;
import wt.access.AdHocControlled;
import wt.content.ContentItem;
import wt.content.DataFormatReference;
import wt.content.FormatContentHolder;
import wt.content.HttpContentOperation;
import wt.fc.WTStringSet;
import wt.filter.NavigationCriteriaOwner;
import wt.notify.Notifiable;
import wt.workflow.notebook.SubjectOfNotebook;

/**
 * Stores information about a user.
**/
public abstract class _WTUser extends WTPrincipal implements Notifiable, AdHocControlled, SubjectOfNotebook, FormatContentHolder, NavigationCriteriaOwner, Externalizable {
	
	static final long serialVersionUID = 1;

	static final String RESOURCE = "wt.org.orgResource";
	static final String CLASSNAME = WTUser.class.getName();

	/**
	* This is the name of the user's account.
	**/
	public static final String AUTHENTICATION_NAME = "authenticationName";
	/**
	 * Each -1 upper limit is a "not yet loaded" marker. Only the last-name and e-mail limits are
	 * loaded by code in this class.
	 */
	static int AUTHENTICATION_NAME_UPPER_LIMIT = -1;
	String authenticationName;

	/**
	* This is the user's x.509 certificates.
	**/
	public static final String CERTIFICATES = "certificates";
	Certificate[] certificates;

	/**
	* This is the user's fax number. There is no standard format for this field. For LDAP support, this can map
	* to only one value.
	**/
	public static final String FAX_NUMBER = "faxNumber";
	static int FAX_NUMBER_UPPER_LIMIT = -1;
	String faxNumber;

	/**
	* This is the user's locale.
	**/
	public static final String LOCALE = "locale";
	Locale locale;

	/**
	* This is the user's mobile phone number. There is no standard format for this field. For LDAP support, this
	* can map to only one value.
	**/
	public static final String MOBILE_PHONE_NUMBER = "mobilePhoneNumber";
	static int MOBILE_PHONE_NUMBER_UPPER_LIMIT = -1;
	String mobilePhoneNumber;

	/**
	* This is the organization the user belongs to.
	**/
	public static final String ORGANIZATION_NAME = "organizationName";
	static int ORGANIZATION_NAME_UPPER_LIMIT = -1;
	String organizationName;

	/**
	* This is the user's postal address. The content of this value is dependent on the circumstances of the user's
	* business. It would normally be the address required to send paper mail. For LDAP support, this can map
	* to only one value.
	**/
	public static final String POSTAL_ADDRESS = "postalAddress";
	static int POSTAL_ADDRESS_UPPER_LIMIT = -1;
	String postalAddress;

	/**
	* This is usually the primary telephone number of the user's work place. For LDAP support, this can map to
	* only one value.
	**/
	public static final String TELEPHONE_NUMBER = "telephoneNumber";
	static int TELEPHONE_NUMBER_UPPER_LIMIT = -1;
	String telephoneNumber;

	/**
	* This is the URL for the user's home page.
	**/
	public static final String WEB_SITE = "webSite";
	URL webSite;

	/**
	* This is the user's last name.
	**/
	public static final String LAST = "last";
	static int LAST_UPPER_LIMIT = -1;
	String last;

	public String getLast () {
		return last;
	}

	public void setLast ( String last ) throws wt.util.WTPropertyVetoException {
		lastValidate ( last );
		this.last = last;
	}

	void lastValidate ( String last ) throws wt.util.WTPropertyVetoException {
	    // A limit below 1 means it has not been loaded yet. The limit is static, so the first call
	    // loads it for all instances. If introspection fails, the fallback of 200 is kept and
	    // never retried.
	    if ( LAST_UPPER_LIMIT < 1) {
			try {
		    	LAST_UPPER_LIMIT = ((Integer)wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(LAST).getValue("UpperLimit")).intValue();
			} catch (wt.introspection.WTIntrospectionException e) {
		    	LAST_UPPER_LIMIT = 200;
			}
	    }
	
	    // Null always passes. The message reports the smaller of the configured limit and the
	    // database character capacity. For example, with a limit of 200 and a capacity of 1333
	    // characters, it shows 200.
	    if ( last != null && ! wt.fc.PersistenceHelper.checkStoredLength(last.toString(), LAST_UPPER_LIMIT,true)) 
			throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource",
				"20",
					new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, LAST),
					 		   	String.valueOf(Math.min(LAST_UPPER_LIMIT,wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE/wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) },
	        			new java.beans.PropertyChangeEvent(this, LAST, this.last, last) );
	}

	/**
	* This flag is to determine if the user is allowed to be a part of automatic synchronization of users from
	* LDAP to the database.
	**/
	boolean allowLDAPSynchronization = true;
	public static final String ALLOW_LDAPSYNCHRONIZATION = "allowLDAPSynchronization";

	public boolean isAllowLDAPSynchronization () {
		return allowLDAPSynchronization;
	}

	public void setAllowLDAPSynchronization ( boolean allowLDAPSynchronization ) throws wt.util.WTPropertyVetoException {
		allowLDAPSynchronizationValidate ( allowLDAPSynchronization );
		this.allowLDAPSynchronization = allowLDAPSynchronization;
	}

	void allowLDAPSynchronizationValidate ( boolean allowLDAPSynchronization ) throws wt.util.WTPropertyVetoException {
	}

	/**
	* represents the time the last LDAP Group and Member Synchronization successfully finished for directory where the user was sourced.
	**/
	public static final String LAST_SYNC_TIME = "lastSyncTime";
	Date lastSyncTime;

	public Date getLastSyncTime () {
		return lastSyncTime;
	}

	public void setLastSyncTime ( Date lastSyncTime ) throws wt.util.WTPropertyVetoException {
		lastSyncTimeValidate ( lastSyncTime );
		this.lastSyncTime = lastSyncTime;
	}

	void lastSyncTimeValidate ( Date lastSyncTime ) throws wt.util.WTPropertyVetoException {
	}

	/**
	* This is the users full name. This should typically be a combination of the first
	* and last name, but this is not enforced.
	**/
	public static final String FULL_NAME = "fullName";
	static int FULL_NAME_UPPER_LIMIT = -1;
	String fullName;

	/**
	* This is the user's electronic mail address.
	**/
	public static final String E_MAIL = "eMail";
	static int E_MAIL_UPPER_LIMIT = -1;
	String eMail;

	public String getEMail () throws wt.util.WTException {
		return eMail;
	}

	public void setEMail ( String eMail ) throws wt.util.WTException, wt.util.WTPropertyVetoException {
		eMailValidate ( eMail );
		this.eMail = eMail;
	}

	void eMailValidate ( String eMail ) throws wt.util.WTPropertyVetoException {
	    // Same lazy, shared loading as the last-name limit, with a fallback of 256 characters.
	    if ( E_MAIL_UPPER_LIMIT < 1) {
			try {
		    	E_MAIL_UPPER_LIMIT = ((Integer)wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(E_MAIL).getValue("UpperLimit")).intValue();
			} catch (wt.introspection.WTIntrospectionException e) {
		    	E_MAIL_UPPER_LIMIT = 256;
			}
	    }
	
	    // Null always passes this check.
	    if ( eMail != null && ! wt.fc.PersistenceHelper.checkStoredLength(eMail.toString(), E_MAIL_UPPER_LIMIT,true)) 
			throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource",
				"20",
					new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, E_MAIL),
					 		   	String.valueOf(Math.min(E_MAIL_UPPER_LIMIT,wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE/wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) },
	        			new java.beans.PropertyChangeEvent(this, E_MAIL, this.eMail, eMail) );
	}

	static int EVENT_SET_UPPER_LIMIT = -1;
	/**
	* Format = <ruleName>|<ruleName>|...
	**/
	WTStringSet eventSet;

	public WTStringSet getEventSet () {
	    return eventSet;
	}

	/**
	 * No validation is done, so null is accepted and stored as is.
	 */
	public void setEventSet ( WTStringSet eventSet ) {
	    this.eventSet = eventSet;
	}

	/**
	* Access control list.
	**/
	AclEntrySet entrySet;

	public AclEntrySet getEntrySet () {
	    return entrySet;
	}

	/**
	 * No validation is done, so null is accepted and stored as is.
	 */
	public void setEntrySet ( AclEntrySet entrySet ) {
	    this.entrySet = entrySet;
	}

	/**
	* The primary content item.
	**/
	ContentItem primary;

	public ContentItem getPrimary () {
		return primary;
	}

	public void setPrimary ( ContentItem primary ) throws wt.util.WTPropertyVetoException {
		primaryValidate ( primary );
		this.primary = primary;
	}

	void primaryValidate ( ContentItem primary ) throws wt.util.WTPropertyVetoException {
	}

	/**
	* This indicates the format of the primary content item.
	**/
	DataFormatReference format;

	public DataFormatReference getFormat () {
		return format;
	}

	public void setFormat ( DataFormatReference format ) throws wt.util.WTPropertyVetoException {
		formatValidate ( format );
		this.format = format;
	}

	void formatValidate ( DataFormatReference format ) throws wt.util.WTPropertyVetoException {
	    // Format is the only property here whose validator rejects null, so setFormat(null) always
	    // throws.
	    if (format == null) {
			throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", "22",
				new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "format") },
				new java.beans.PropertyChangeEvent(this, "format", this.format, format) );
	    }
	}

	/**
	* Returns the name of the format, or null if no format is set.
	**/
	public String getFormatName () {
		String result;
	
		// A missing format raises NullPointerException, which is turned into null. Any
		// NullPointerException thrown inside getFormatName is also turned into null.
		try {
		    result = getFormat().getFormatName();
		} catch (NullPointerException e) {
		    result = null;
		}
	    return result;
	}

	/**
	* This allows the association of content with any instance of this class.
	* @see ContentItem
	**/
	Vector contentVector;

	public Vector getContentVector () {
		return contentVector;
	}

	public void setContentVector ( Vector contentVector ) throws wt.util.WTPropertyVetoException {
		contentVectorValidate ( contentVector );
		this.contentVector = contentVector;
	}

	void contentVectorValidate ( Vector contentVector ) throws wt.util.WTPropertyVetoException {
	}

	/**
	* The primary content item was copied to the client.
	**/
	boolean hasContents;

	public boolean isHasContents () {
		return hasContents;
	}

	public void setHasContents ( boolean hasContents ) throws wt.util.WTPropertyVetoException {
		hasContentsValidate ( hasContents );
		this.hasContents = hasContents;
	}

	void hasContentsValidate ( boolean hasContents ) throws wt.util.WTPropertyVetoException {
	}

	/**
	* The last operation queued on this instance of content holder.  Note: the operation
	* does not necessarily have to be verified.
	**/
	HttpContentOperation operation;

	public HttpContentOperation getOperation () {
		return operation;
	}

	public void setOperation ( HttpContentOperation operation ) throws wt.util.WTPropertyVetoException {
		operationValidate ( operation );
		this.operation = operation;
	}

	void operationValidate ( HttpContentOperation operation ) throws wt.util.WTPropertyVetoException {
	}

	/**
	*  The set of http content operations associated with this instance of content holder.
	**/
	Vector httpVector;

	public Vector getHttpVector () {
		return httpVector;
	}

	public void setHttpVector ( Vector httpVector ) throws wt.util.WTPropertyVetoException {
		httpVectorValidate ( httpVector );
		this.httpVector = httpVector;
	}

	void httpVectorValidate ( Vector httpVector ) throws wt.util.WTPropertyVetoException {
	}

	public String getConceptualClassname () {
	    return CLASSNAME;
	}
	
	public wt.introspection.ClassInfo getClassInfo () throws wt.introspection.WTIntrospectionException {
	    return wt.introspection.WTIntrospector.getClassInfo( getConceptualClassname());
	}
	
	public String getType () {
		String type ;
	    // If introspection fails, the name falls back to one derived from the conceptual class
	    // name, so getType never throws WTIntrospectionException.
	    try {
	       type = getClassInfo().getDisplayName();
	    } catch (wt.introspection.WTIntrospectionException e) {
	       type =  wt.util.WTStringUtilities.tail(getConceptualClassname(),'.');
		}
	    return type;
	}
	
	/**
	 * Tags every stream written by writeExternal. If the written field layout changes, this value
	 * must change and readVersion must dispatch the old value to a reader for the old layout, or
	 * old streams fail with InvalidClassException.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 3143044821044483682L;

	public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException {
		// The version UID is written first, before the superclass data, because readExternal reads
		// it first to choose the reader.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal( output );
		output.writeBoolean( this.allowLDAPSynchronization );
		output.writeObject( this.eMail );
		output.writeObject( this.entrySet );
		output.writeObject( this.eventSet );
		output.writeObject( this.format );
		output.writeObject( this.fullName );
		output.writeObject( this.last );
		output.writeObject( this.lastSyncTime );
	
		// Persistent-store streams stop here. The rest of the fields are written only for other
		// streams, and readVersion3143044821044483682L skips them under the matching test.
		if ( !(output instanceof wt.pds.PDSObjectOutput)) {
			// Write meta data for this class
			output.writeObject( this.authenticationName );
			output.writeObject( this.certificates );
			output.writeObject( this.contentVector );
			output.writeObject( this.faxNumber );
			output.writeBoolean( this.hasContents );
			output.writeObject( this.httpVector );
			output.writeObject( this.locale );
			output.writeObject( this.mobilePhoneNumber );
			output.writeObject( this.operation );
			output.writeObject( this.organizationName );
			output.writeObject( this.postalAddress );
			output.writeObject( this.primary );
			output.writeObject( this.telephoneNumber );
			output.writeObject( this.webSite );
		}
	}

	/**
	 * Lets subclasses reach the superclass's writeExternal directly, bypassing the override in
	 * this class.
	 */
	protected void super_writeExternal_WTUser( java.io.ObjectOutput output) throws java.io.IOException {
		 super.writeExternal(output);
	}

	public void readExternal(java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException {
		long streamVersion = input.readLong();
		// Not latest and not skipping super, so the superclass data is read before this class's
		// fields.
		this.readVersion((WTUser)this, input, streamVersion, false, false);
	}

	/**
	 * Lets subclasses reach the superclass's readExternal directly, bypassing the version dispatch
	 * in this class.
	 */
	protected void super_readExternal_WTUser( java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException {
		super.readExternal(input);
	}

	/**
	 * Columns are keyed by name, but the superclass's columns are still written first, and
	 * readExternal reads them first too.
	 */
	public void writeExternal(wt.pds.PersistentStoreIfc pstore) throws java.sql.SQLException, wt.pom.DatastoreException {
		super.writeExternal( pstore );
		pstore.setBoolean( ALLOW_LDAPSYNCHRONIZATION, this.allowLDAPSynchronization );
		pstore.setString( E_MAIL, this.eMail );
		// The ACL entries are stored inline under a blob column, not as a plain string column.
		pstore.setInlineObject( "entrySet", "blob$entrySet", this.entrySet );
		// The set is stored as its string form, written as null when there is no set.
		pstore.setString( "eventSet", ((this.eventSet == null) ? null : this.eventSet.toString()) );
		pstore.writeObject( "format", this.format, DataFormatReference.class, true );
		pstore.setString( FULL_NAME, this.fullName );
		pstore.setString( LAST, this.last );
		pstore.setDate( LAST_SYNC_TIME, this.lastSyncTime );
	}

	public void readExternal(wt.pds.PersistentRetrieveIfc pstore) throws java.sql.SQLException, wt.pom.DatastoreException {
		super.readExternal( pstore );
		this.allowLDAPSynchronization = pstore.getBoolean( ALLOW_LDAPSYNCHRONIZATION );
		this.eMail = pstore.getString( E_MAIL );
		this.entrySet = (AclEntrySet) pstore.getInlineObject( "entrySet", "blob$entrySet" );
		// A new WTStringSet is always built from the stored string, even when the column read back
		// is null.
		this.eventSet = new WTStringSet( pstore.getString( "eventSet" ) );
		this.format = (DataFormatReference) pstore.readObject( "format", this.format, DataFormatReference.class, true );
		this.fullName = pstore.getString( FULL_NAME );
		this.last = pstore.getString( LAST );
		this.lastSyncTime = pstore.getDate( LAST_SYNC_TIME );
	}

	boolean readVersion3143044821044483682L( java.io.ObjectInput input, long streamVersion, boolean skipSuper ) throws java.io.IOException, java.lang.ClassNotFoundException {
		if (!skipSuper) super.readExternal(input);  // read superclass data
	
		// Fields are read in exactly the order writeExternal writes them. Adding, removing or
		// reordering a field on one side without the other shifts every later value and breaks the
		// casts.
		this.allowLDAPSynchronization = input.readBoolean();
		this.eMail = (String) input.readObject();
		this.entrySet = (AclEntrySet) input.readObject();
		this.eventSet = (WTStringSet) input.readObject();
		this.format = (DataFormatReference) input.readObject();
		this.fullName = (String) input.readObject();
		this.last = (String) input.readObject();
		this.lastSyncTime = (Date) input.readObject();
	
		// Must mirror the PDSObjectOutput test in writeExternal. These fields are neither written
		// nor read for persistent-store streams, so both sides must skip them together.
		if ( !(input instanceof wt.pds.PDSObjectInput)) {
			// Read meta data for this class
			this.authenticationName = (String) input.readObject();
			this.certificates = (Certificate[]) input.readObject();
			this.contentVector = (Vector) input.readObject();
			this.faxNumber = (String) input.readObject();
			this.hasContents = input.readBoolean();
			this.httpVector = (Vector) input.readObject();
			this.locale = (Locale) input.readObject();
			this.mobilePhoneNumber = (String) input.readObject();
			this.operation = (HttpContentOperation) input.readObject();
			this.organizationName = (String) input.readObject();
			this.postalAddress = (String) input.readObject();
			this.primary = (ContentItem) input.readObject();
			this.telephoneNumber = (String) input.readObject();
			this.webSite = (URL) input.readObject();
		}

		return true;
	}

	protected boolean readVersion( WTUser thisObject, java.io.ObjectInput input, long streamVersion, boolean localObjectIsLatest, boolean skipSuper ) throws java.io.IOException, java.lang.ClassNotFoundException {
		// Dispatches on the version read from the stream. The current version is read by this
		// class; other listed versions go to matching methods on WTUser; any other value falls
		// through to readOldVersion.
		if (streamVersion == 3143044821044483682L) {
			return this.readVersion3143044821044483682L(input, streamVersion, skipSuper);
		}
	
		if (streamVersion == 3143044821044483682L) {
			return ((WTUser)this).readVersion3143044821044483682L(input, streamVersion, skipSuper);
		}
	
		if (streamVersion == 5550417080890240025L) {
			return ((WTUser)this).readVersion5550417080890240025L(input, streamVersion, skipSuper);
		}
	
		if (streamVersion == -173851363435840950L) {
			return ((WTUser)this).readVersion_173851363435840950L(input, streamVersion, skipSuper);
		}
	
		if (streamVersion == 6298442528846068450L) {
			return ((WTUser)this).readVersion6298442528846068450L(input, streamVersion, skipSuper);
		}
	
		if (streamVersion == -1247246268716803664L) {
			return ((WTUser)this).readVersion_1247246268716803664L(input, streamVersion, skipSuper);
		}
	
		if (streamVersion == 5506730872833963351L) {
			return ((WTUser)this).readVersion5506730872833963351L(input, streamVersion, skipSuper);
		}

		// readOldVersion here always throws InvalidClassException, so an unknown version fails the
		// read instead of leaving fields unset. When a persistent-store stream does get past it, a
		// rewrite of the stored blob is requested.
		boolean success = readOldVersion( input, streamVersion, localObjectIsLatest, skipSuper );
		if (input instanceof wt.pds.PDSObjectInput) {
	    	wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
		return success;
	}

	/**
	 * Lets subclasses reach the superclass's version dispatch, bypassing the readVersion defined
	 * here.
	 */
	protected boolean super_readVersion_WTUser( _WTUser thisObject, java.io.ObjectInput input, long streamVersion, boolean localObjectIsLatest, boolean skipSuper ) throws java.io.IOException, java.lang.ClassNotFoundException {
		return super.readVersion(thisObject, input, streamVersion, localObjectIsLatest, skipSuper);
	}

	boolean readOldVersion( java.io.ObjectInput input, long streamVersion, boolean localObjectIsLatest, boolean skipSuper ) throws java.io.IOException, java.lang.ClassNotFoundException {
	    throw new java.io.InvalidClassException(CLASSNAME,
					      "Local class not compatible: stream classdesc externalizationVersionUID="+streamVersion+" local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID);
	}
}
