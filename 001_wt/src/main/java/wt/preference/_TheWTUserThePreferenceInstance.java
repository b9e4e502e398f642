package wt.preference;

/**
 * Abstract link between a WTUser (role A) and a PreferenceInstance (role B), externalized behind a
 * version stamp.
 */
public abstract class
		_TheWTUserThePreferenceInstance
		extends wt.fc.ForeignKeyLink
		implements java.io.Externalizable
{
	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.preference.preferenceResource";
	/**
	 * Names the concrete subclass, so introspection and error messages report it rather than this
	 * abstract class.
	 */
	static final String CLASSNAME = TheWTUserThePreferenceInstance.class.getName();

	

	/**
	* Role ID for theWTUser.
	*/
	public static final String WTUSER_ROLE	= "theWTUser";	


	/**
	* Get the role play value for the WTUSER_ROLE role. (theWTUser)
	* @return the WTUser
	**/
	public wt.org.WTUser getWTUser()
	{
		// Casts role A, so a role A object that is not a WTUser raises ClassCastException here.
		return	(wt.org.WTUser)getRoleAObject();
	}

	/**
	* Set the role play value for the WTUSER_ROLE role. (theWTUser)
	* @param aWTUser the WTUser
	**/
	public void setWTUser( wt.org.WTUser aWTUser )
		throws wt.util.WTPropertyVetoException
	{
		setRoleAObject( aWTUser );

		
	}

	

	/**
	* Role ID for thePreferenceInstance.
	*/
	public static final String PREFERENCE_INSTANCE_ROLE	= "thePreferenceInstance";	


	/**
	* Get the role play value for the PREFERENCE_INSTANCE_ROLE role. (thePreferenceInstance)
	* @return the PreferenceInstance
	**/
	public wt.preference.PreferenceInstance getPreferenceInstance()
	{
		return	(wt.preference.PreferenceInstance)getRoleBObject();
	}

	/**
	* Set the role play value for the PREFERENCE_INSTANCE_ROLE role. (thePreferenceInstance)
	* @param aPreferenceInstance the PreferenceInstance
	**/
	public void setPreferenceInstance( wt.preference.PreferenceInstance aPreferenceInstance )
		throws wt.util.WTPropertyVetoException
	{
		setRoleBObject( aPreferenceInstance );

		
	}

	/**
	* Returns the name of the concrete class that implements this interface.
	*/
	public String getConceptualClassname   ()
	{
		return CLASSNAME;
	}

	/**
	* Returns the ClassInfo object associated with the concrete class that implements this interface.
	* @exception wt.introspection.WTIntrospectionException
	*/
	public wt.introspection.ClassInfo getClassInfo()
		throws wt.introspection.WTIntrospectionException
	{
		return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
	}

	/**
	* Returns the display name of the type, or the short class name if introspection fails.
	*/
	public String getType()
	{
		String result = "";
		try
		{
			result = getClassInfo().getDisplayName();
		}
		catch (wt.introspection.WTIntrospectionException e)
		{
			// Falls back to a name derived from the class name, so getType never throws on
			// introspection failure.
			result = wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
		}
		return result;
	}

	/*************************************************************************
	 * Externalizable Interface Methods for revision TheWTUserThePreferenceInstance
	 *************************************************************************/

	public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

	/**
	* Write local attributes to a stream.
	* @param output A stream to write to.
	*/

	public void writeExternal( java.io.ObjectOutput output )
		throws java.io.IOException
	{
		// The stamp precedes the superclass fields, and readExternal consumes it first, so both
		// orders must change together.
		output.writeLong( EXTERNALIZATION_VERSION_UID );
		super.writeExternal( output );
	}

	/**
	* Write super class.
	* @param output A stream to write to.
	*/

	protected void super_writeExternal_TheWTUserThePreferenceInstance( java.io.ObjectOutput output )
		throws java.io.IOException
	{
		super.writeExternal( output );
	}

	/**
	* Read local attributes from a stream.
	* @param input A stream to read from.
	*/

	public void readExternal( java.io.ObjectInput input )
		throws java.io.IOException, java.lang.ClassNotFoundException
	{
		// Reads the stamp written by writeExternal before any superclass field.
		long readSerialVersionUID = input.readLong();
		// isSerializable is false and becomes skipSuper, so the superclass fields are always read
		// here.
		readVersion((TheWTUserThePreferenceInstance)this, input, readSerialVersionUID, false, false);
	}
	
	/**
	* Read super class.
	* @param input A stream to read from.
	*/

	protected void super_readExternal_TheWTUserThePreferenceInstance( java.io.ObjectInput input )
		throws java.io.IOException, java.lang.ClassNotFoundException
	{
		super.readExternal( input );
	}

	/**
	* Write local attributes to a stream.
	* @param output A stream to write to.
	*/

	public void writeExternal( wt.pds.PersistentStoreIfc output )
		throws java.sql.SQLException, wt.pom.DatastoreException
	{
		// No version stamp on the datastore path, only the superclass columns.
		super.writeExternal( output );
	}

	/**
	* Read local attributes from a stream.
	* @param input A stream to read from.
	*/

	public void readExternal( wt.pds.PersistentRetrieveIfc input )
		throws java.sql.SQLException, wt.pom.DatastoreException
	{
		super.readExternal( input );
	}
	
	/**
	 * Current-layout reader: there are no local fields, and skipSuper true skips the superclass
	 * fields.
	 */
	boolean readVersion2454203546147727912L( java.io.ObjectInput input, long readSerialVersionUID, boolean skipSuper )
		throws java.io.IOException, java.lang.ClassNotFoundException
	{
		if ( !skipSuper )
			super.readExternal( input );
		return true;

	}

	protected boolean readVersion
	( 
		TheWTUserThePreferenceInstance me, 
		java.io.ObjectInput input, 
		long readSerialVersionUID,
		boolean wasExternalizable,
		boolean isSerializable
	)
		throws java.io.IOException, java.lang.ClassNotFoundException
	{
		int methodCount = 1;
		// Only an exact stamp match takes the current layout, and everything else goes to
		// readOldVersion.
		if (readSerialVersionUID == EXTERNALIZATION_VERSION_UID)
			return readVersion2454203546147727912L( input, readSerialVersionUID, isSerializable );

		boolean o = readOldVersion( input, readSerialVersionUID, wasExternalizable, isSerializable );
		// Runs only if readOldVersion returns, as an override may; PDS input then marks the blob
		// for rewrite in the current form.
		if (input instanceof wt.pds.PDSObjectInput) wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		return o;
	}

	protected boolean super_readVersion_TheWTUserThePreferenceInstance
	( 
		_TheWTUserThePreferenceInstance me, 
		java.io.ObjectInput input, 
		long readSerialVersionUID,
		boolean wasExternalizable,
		boolean isSerializable
	)
		throws java.io.IOException, java.lang.ClassNotFoundException
	{
		return super.readVersion( me, input, readSerialVersionUID, wasExternalizable, isSerializable );
	}

	boolean readOldVersion( java.io.ObjectInput input, long readSerialVersionUID, boolean wasExternalizable, boolean isSerializable )
		throws java.io.IOException, java.lang.ClassNotFoundException
	{
		// Rejects every stamp but EXTERNALIZATION_VERSION_UID and reports both values.
		throw new java.io.InvalidClassException( CLASSNAME,
			"Local class not compatible:" + 
			" stream classdesc externalizationVersionUID=" + readSerialVersionUID + 
			" local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
	}
}
