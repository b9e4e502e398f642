package wt.preference;

/**
 * Abstract link between a WTContainer (role A) and a PreferenceInstance (role B), externalized
 * behind a version stamp.
 */
public abstract class
		_TheWTContainerThePreferenceInstance
		extends wt.fc.ForeignKeyLink
		implements java.io.Externalizable
{
	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.preference.preferenceResource";
	/**
	 * Names the concrete subclass, not this abstract class, so introspection and error messages
	 * report the subclass.
	 */
	static final String CLASSNAME = TheWTContainerThePreferenceInstance.class.getName();

	

	/**
	* Role ID for theWTContainer.
	*/
	public static final String WTCONTAINER_ROLE	= "theWTContainer";	


	/**
	* Get the role play value for the WTCONTAINER_ROLE role. (theWTContainer)
	* @return the WTContainer
	**/
	public wt.inf.container.WTContainer getWTContainer()
	{
		// Casts role A, so a role A object that is not a WTContainer raises ClassCastException
		// here.
		return	(wt.inf.container.WTContainer)getRoleAObject();
	}

	/**
	* Set the role play value for the WTCONTAINER_ROLE role. (theWTContainer)
	* @param aWTContainer the WTContainer
	**/
	public void setWTContainer( wt.inf.container.WTContainer aWTContainer )
		throws wt.util.WTPropertyVetoException
	{
		setRoleAObject( aWTContainer );

		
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
			// Falls back to a name derived from the class name, so getType never throws when
			// introspection fails.
			result = wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
		}
		return result;
	}

	/*************************************************************************
	 * Externalizable Interface Methods for revision TheWTContainerThePreferenceInstance
	 *************************************************************************/

	public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

	/**
	* Write local attributes to a stream.
	* @param output A stream to write to.
	*/

	public void writeExternal( java.io.ObjectOutput output )
		throws java.io.IOException
	{
		// The stamp goes out before the superclass fields, and readExternal reads it first, so the
		// two orders must stay matched.
		output.writeLong( EXTERNALIZATION_VERSION_UID );
		super.writeExternal( output );
	}

	/**
	* Write super class.
	* @param output A stream to write to.
	*/

	protected void super_writeExternal_TheWTContainerThePreferenceInstance( java.io.ObjectOutput output )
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
		// isSerializable is false here and becomes skipSuper, so the superclass fields are always
		// read on this path.
		readVersion((TheWTContainerThePreferenceInstance)this, input, readSerialVersionUID, false, false);
	}
	
	/**
	* Read super class.
	* @param input A stream to read from.
	*/

	protected void super_readExternal_TheWTContainerThePreferenceInstance( java.io.ObjectInput input )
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
		// The datastore path writes no version stamp, only what the superclass stores.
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
	 * Reader for the current layout: the superclass fields and no local fields; skipSuper true
	 * leaves them unread.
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
		TheWTContainerThePreferenceInstance me, 
		java.io.ObjectInput input, 
		long readSerialVersionUID,
		boolean wasExternalizable,
		boolean isSerializable
	)
		throws java.io.IOException, java.lang.ClassNotFoundException
	{
		int methodCount = 1;
		// A matching stamp takes the current layout, and any other stamp goes to readOldVersion.
		if (readSerialVersionUID == EXTERNALIZATION_VERSION_UID)
			return readVersion2454203546147727912L( input, readSerialVersionUID, isSerializable );

		boolean o = readOldVersion( input, readSerialVersionUID, wasExternalizable, isSerializable );
		// Reached only if readOldVersion returns, as an override may; for PDS input it flags the
		// stored blob to be rewritten in the current form.
		if (input instanceof wt.pds.PDSObjectInput) wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		return o;
	}

	protected boolean super_readVersion_TheWTContainerThePreferenceInstance
	( 
		_TheWTContainerThePreferenceInstance me, 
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
		// Any stamp other than EXTERNALIZATION_VERSION_UID is rejected, and the message carries
		// both values.
		throw new java.io.InvalidClassException( CLASSNAME,
			"Local class not compatible:" + 
			" stream classdesc externalizationVersionUID=" + readSerialVersionUID + 
			" local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
	}
}
