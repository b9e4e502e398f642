/*
 * Records a deleted link between a preference client and a preference definition: the client name
 * and id, the definition name and id, and a visibility string, all added to the BACDeleteRecord
 * state. Each setter validates before it assigns. The name and id validators reject null or blank
 * text. The visibility validator checks only length, so null or empty visibility is accepted.
 * Length limits are read lazily through introspection into static fields shared by all instances,
 * with fixed fallbacks. Object-stream writes put a version number, the superclass state and then
 * the five fields in a fixed order; readVersion reads that order back only when the version
 * matches and otherwise throws. The persistent-store methods map the same five fields by column
 * name.
 */
package wt.preference.bac;

/**
 * Delete record for preference client links.
 */

public abstract class _PClientLinkDeleteRecord extends com.ptc.windchill.bac.BACDeleteRecord implements wt.preference.bac.search.SearchableByPreference, wt.preference.bac.search.SearchableByPreferenceClient, java.io.Externalizable {

    static final long serialVersionUID =1;

    static final String RESOURCE = "wt.preference.bac.bacResource";
    /**
     * Taken from the concrete PClientLinkDeleteRecord, so introspection lookups and veto messages
     * use the subclass's name.
     */
    static final String CLASSNAME = PClientLinkDeleteRecord.class.getName();

    /**
     * visibility
     * @see wt.preference.bac.search.SearchableByPreference
     */
    
    static int VISIBILITY_UPPER_LIMIT=-1;
    /**
     * Unlike the other fields here, visibility has no null or blank check. Null passes because the
     * length check below is skipped for null, and "" passes as long as it fits the limit.
     */
    String visibility;

    
    public String getVisibility() { return visibility; }
    /**
     * Assignment follows validation, so a vetoed value leaves the old visibility unchanged.
     */
    public void   setVisibility( String _visibility_ ) throws wt.util.WTPropertyVetoException {
	    visibilityValidate( _visibility_ );
	    this.visibility = _visibility_;
    }



	void visibilityValidate( String _visibility_ ) throws wt.util.WTPropertyVetoException {
    	// The static limit starts at -1, so the first call loads it; once it holds a value of 1 or
    	// more, every instance reuses it.
    	if (VISIBILITY_UPPER_LIMIT < 1 ) {
        	try {
        		// Reads the "UpperLimit" value from the visibility property descriptor and unboxes
        		// it as an Integer.
        		VISIBILITY_UPPER_LIMIT = ((java.lang.Integer)wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(
        			"visibility").getValue("UpperLimit")).intValue();
        	} catch ( wt.introspection.WTIntrospectionException wie) {
        		// Fallback used only when introspection fails.
        		VISIBILITY_UPPER_LIMIT = 200;
        	}
    	}
    	// When the check fails, the message shows the smaller of the cached limit and
    	// DB_MAX_SQL_STRING_SIZE / DB_MAX_BYTES_PER_CHAR. For example, a limit of 200 against a
    	// quotient of 1000 shows 200.
    	if ( _visibility_ != null && !wt.fc.PersistenceHelper.checkStoredLength(_visibility_.toString(), 
    		VISIBILITY_UPPER_LIMIT, true) ) {
    		throw new wt.util.WTPropertyVetoException( "wt.introspection.introspectionResource", 
    			"20",
    			new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "visibility"),
    			String.valueOf(Math.min(VISIBILITY_UPPER_LIMIT, 
    			wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE/wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) }, 
    			new java.beans.PropertyChangeEvent( this, "visibility", visibility, _visibility_) );
    	}
    }

    /**
     * The name of the preference definition to which the client refers. Never <b>null</b>.
     * @see wt.preference.bac.search.SearchableByPreference
     */
    
    static int DEFINITION_NAME_UPPER_LIMIT=-1;
    /**
     * Only setDefinitionName validates; the read methods assign straight from the stream or store.
     */
    String definitionName;

    
    public String getDefinitionName() { return definitionName; }
    public void   setDefinitionName( String _definitionName_ ) throws wt.util.WTPropertyVetoException {
	    definitionNameValidate( _definitionName_ );
	    this.definitionName = _definitionName_;
    }



	void definitionNameValidate( String _definitionName_ ) throws wt.util.WTPropertyVetoException {
    	// Null and whitespace-only names are vetoed: "   " trims to length 0. The event carries
    	// the current and the proposed value.
    	if ( _definitionName_==null || _definitionName_.trim().length()==0 )
    		throw new wt.util.WTPropertyVetoException( "wt.fc.fcResource", 
        		"22",
        		new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "definitionName") },
        		new java.beans.PropertyChangeEvent( this, "definitionName", definitionName, _definitionName_) );
    	// Loaded on the first validation and cached for all instances; the fallback is 450, larger
    	// than the 200 used for the id fields and visibility.
    	if (DEFINITION_NAME_UPPER_LIMIT < 1 ) {
        	try {
        		DEFINITION_NAME_UPPER_LIMIT = ((java.lang.Integer)wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(
        			"definitionName").getValue("UpperLimit")).intValue();
        	} catch ( wt.introspection.WTIntrospectionException wie) {
        		DEFINITION_NAME_UPPER_LIMIT = 450;
        	}
    	}
    	if ( _definitionName_ != null && !wt.fc.PersistenceHelper.checkStoredLength(_definitionName_.toString(), 
    		DEFINITION_NAME_UPPER_LIMIT, true) ) {
    		throw new wt.util.WTPropertyVetoException( "wt.introspection.introspectionResource", 
    			"20",
    			new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "definitionName"),
    			String.valueOf(Math.min(DEFINITION_NAME_UPPER_LIMIT, 
    			wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE/wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) }, 
    			new java.beans.PropertyChangeEvent( this, "definitionName", definitionName, _definitionName_) );
    	}
    }

    /**
     * The identifier of the preference definition to which the client refers. Never <b>null</b>.
     * @see wt.preference.bac.search.SearchableByPreference
     */
    
    static int DEFINITION_ID_UPPER_LIMIT=-1;
    /**
     * Only setDefinitionId validates; the read methods assign straight from the stream or store.
     */
    String definitionId;

    
    public String getDefinitionId() { return definitionId; }
    public void   setDefinitionId( String _definitionId_ ) throws wt.util.WTPropertyVetoException {
	    definitionIdValidate( _definitionId_ );
	    this.definitionId = _definitionId_;
    }



	void definitionIdValidate( String _definitionId_ ) throws wt.util.WTPropertyVetoException {
    	// Rejects null and blank ids, the same rule as for definitionName.
    	if ( _definitionId_==null || _definitionId_.trim().length()==0 )
    		throw new wt.util.WTPropertyVetoException( "wt.fc.fcResource", 
        		"22",
        		new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "definitionId") },
        		new java.beans.PropertyChangeEvent( this, "definitionId", definitionId, _definitionId_) );
    	// Loaded lazily into a static field; if introspection fails, the fallback is 200.
    	if (DEFINITION_ID_UPPER_LIMIT < 1 ) {
        	try {
        		DEFINITION_ID_UPPER_LIMIT = ((java.lang.Integer)wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(
        			"definitionId").getValue("UpperLimit")).intValue();
        	} catch ( wt.introspection.WTIntrospectionException wie) {
        		DEFINITION_ID_UPPER_LIMIT = 200;
        	}
    	}
    	if ( _definitionId_ != null && !wt.fc.PersistenceHelper.checkStoredLength(_definitionId_.toString(), 
    		DEFINITION_ID_UPPER_LIMIT, true) ) {
    		throw new wt.util.WTPropertyVetoException( "wt.introspection.introspectionResource", 
    			"20",
    			new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "definitionId"),
    			String.valueOf(Math.min(DEFINITION_ID_UPPER_LIMIT, 
    			wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE/wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) }, 
    			new java.beans.PropertyChangeEvent( this, "definitionId", definitionId, _definitionId_) );
    	}
    }

    /**
     * client name
     * @see wt.preference.bac.search.SearchableByPreferenceClient
     */
    
    static int CLIENT_NAME_UPPER_LIMIT=-1;
    /**
     * Same rules as definitionName: non-blank, with a lazily loaded limit that falls back to 450.
     */
    String clientName;

    
    public String getClientName() { return clientName; }
    public void   setClientName( String _clientName_ ) throws wt.util.WTPropertyVetoException {
	    clientNameValidate( _clientName_ );
	    this.clientName = _clientName_;
    }



	void clientNameValidate( String _clientName_ ) throws wt.util.WTPropertyVetoException {
    	// Null and whitespace-only client names are vetoed before any length check.
    	if ( _clientName_==null || _clientName_.trim().length()==0 )
    		throw new wt.util.WTPropertyVetoException( "wt.fc.fcResource", 
        		"22",
        		new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "clientName") },
        		new java.beans.PropertyChangeEvent( this, "clientName", clientName, _clientName_) );
    	if (CLIENT_NAME_UPPER_LIMIT < 1 ) {
        	try {
        		CLIENT_NAME_UPPER_LIMIT = ((java.lang.Integer)wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(
        			"clientName").getValue("UpperLimit")).intValue();
        	} catch ( wt.introspection.WTIntrospectionException wie) {
        		CLIENT_NAME_UPPER_LIMIT = 450;
        	}
    	}
    	// Runs only after the blank check has passed, so the value here is non-null.
    	if ( _clientName_ != null && !wt.fc.PersistenceHelper.checkStoredLength(_clientName_.toString(), 
    		CLIENT_NAME_UPPER_LIMIT, true) ) {
    		throw new wt.util.WTPropertyVetoException( "wt.introspection.introspectionResource", 
    			"20",
    			new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "clientName"),
    			String.valueOf(Math.min(CLIENT_NAME_UPPER_LIMIT, 
    			wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE/wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) }, 
    			new java.beans.PropertyChangeEvent( this, "clientName", clientName, _clientName_) );
    	}
    }

    /**
     * client identifier
     * @see wt.preference.bac.search.SearchableByPreferenceClient
     */
    
    static int CLIENT_ID_UPPER_LIMIT=-1;
    /**
     * Same rules as definitionId: non-blank, with a limit that falls back to 200.
     */
    String clientId;

    
    public String getClientId() { return clientId; }
    public void   setClientId( String _clientId_ ) throws wt.util.WTPropertyVetoException {
	    clientIdValidate( _clientId_ );
	    this.clientId = _clientId_;
    }



	void clientIdValidate( String _clientId_ ) throws wt.util.WTPropertyVetoException {
    	// Null and whitespace-only client ids are vetoed before the limit is loaded.
    	if ( _clientId_==null || _clientId_.trim().length()==0 )
    		throw new wt.util.WTPropertyVetoException( "wt.fc.fcResource", 
        		"22",
        		new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "clientId") },
        		new java.beans.PropertyChangeEvent( this, "clientId", clientId, _clientId_) );
    	// Each of the five limits is a separate static field, so loading one does not load the
    	// others.
    	if (CLIENT_ID_UPPER_LIMIT < 1 ) {
        	try {
        		CLIENT_ID_UPPER_LIMIT = ((java.lang.Integer)wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(
        			"clientId").getValue("UpperLimit")).intValue();
        	} catch ( wt.introspection.WTIntrospectionException wie) {
        		CLIENT_ID_UPPER_LIMIT = 200;
        	}
    	}
    	if ( _clientId_ != null && !wt.fc.PersistenceHelper.checkStoredLength(_clientId_.toString(), 
    		CLIENT_ID_UPPER_LIMIT, true) ) {
    		throw new wt.util.WTPropertyVetoException( "wt.introspection.introspectionResource", 
    			"20",
    			new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "clientId"),
    			String.valueOf(Math.min(CLIENT_ID_UPPER_LIMIT, 
    			wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE/wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) }, 
    			new java.beans.PropertyChangeEvent( this, "clientId", clientId, _clientId_) );
    	}
    }

    /**
     * Returns the name of the conceptual class for this object.
     * @return name of the conceptual class
     */
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    /**
     * Get the <code>ClassInfo</code> for the conceptual class of this object.
     * @throws WTIntrospectionException
     * @return <code>ClassInfo</code> for this object
     */
    public wt.introspection.ClassInfo getClassInfo() throws wt.introspection.WTIntrospectionException {
        return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * If introspection fails, falls back to WTStringUtilities.tail of the class name at '.', so
     * the type text is still returned instead of an exception.
     */
    public String getType() {
        try {
            return getClassInfo().getDisplayName();
        } catch (wt.introspection.WTIntrospectionException wte) {
            return wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }

	/**
	 * The externalization version identifier for this Externalizable object.
	 */

	public static final long EXTERNALIZATION_VERSION_UID =-3759474040276773917L;

	/**
	 * Writes an externalized form of this object to the specified output
	 * stream, to be read back by the corresponding readExternal() method.
	 * @param output The output stream to write the externalized form of this object.
	**/
	public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException {
		// The version must come first, because readExternal reads it before anything else to
		// choose a reader.
		output.writeLong(EXTERNALIZATION_VERSION_UID);

		// Superclass state, then clientId, clientName, definitionId, definitionName and
		// visibility; readVersion_3759474040276773917L must read in exactly this order, or the
		// values land in the wrong fields.
		super.writeExternal(output);
		output.writeObject(clientId);
		output.writeObject(clientName);
		output.writeObject(definitionId);
		output.writeObject(definitionName);
		output.writeObject(visibility);
	}

	/**
	 * Gives subclasses the plain BACDeleteRecord write, without the version number or the five
	 * fields.
	 */
	protected void super_writeExternal_PClientLinkDeleteRecord(java.io.ObjectOutput output) throws java.io.IOException {
		super.writeExternal(output);
	}

	/**
	 * Reads an externalized form of this object from the specified input
	 * stream. Only the current externalization version is supported.
	 * @param input The input stream containing the externalized form of this object.
	**/
	@SuppressWarnings("deprecation")
	public void readExternal(java.io.ObjectInput input) throws java.io.IOException, ClassNotFoundException {

		// Version UID Member
		long version = input.readLong();

		// call the helper.
		readVersion((PClientLinkDeleteRecord)this, input, version, false, false);

	}

	@SuppressWarnings("deprecation")
	protected void super_readExternal_PClientLinkDeleteRecord(java.io.ObjectInput input) throws java.io.IOException, ClassNotFoundException {
		super.readExternal(input);
	}

	/**
	 * The column names here must match those used by the store-reading method below.
	 */
	public void writeExternal(wt.pds.PersistentStoreIfc store) throws java.sql.SQLException, wt.pom.DatastoreException {
		super.writeExternal(store);
		store.setString( "clientId", clientId);
		store.setString( "clientName", clientName);
		store.setString( "definitionId", definitionId);
		store.setString( "definitionName", definitionName);
		store.setString( "visibility", visibility);
	}

	/**
	 * Reads the same five columns without validation, so a stored blank or overlong value is taken
	 * as it is.
	 */
	public void readExternal(wt.pds.PersistentRetrieveIfc retrieve) throws java.sql.SQLException, wt.pom.DatastoreException {
		super.readExternal(retrieve);
		clientId = (String)retrieve.getString( "clientId");
		clientName = (String)retrieve.getString( "clientName");
		definitionId = (String)retrieve.getString( "definitionId");
		definitionName = (String)retrieve.getString( "definitionName");
		visibility = (String)retrieve.getString( "visibility");
	}

	@SuppressWarnings("deprecation")
	boolean readVersion_3759474040276773917L(java.io.ObjectInput input, long version, boolean no_base)
		throws java.io.IOException, ClassNotFoundException {
		// Set to false by readExternal, so the superclass state is read first; true lets a caller
		// that has already consumed it skip it.
		if ( !no_base )
			super.readExternal(input);

		// The casts assume the stream holds Strings in the written order; a different object type
		// would raise ClassCastException.
		clientId = (String)input.readObject();
		clientName = (String)input.readObject();
		definitionId = (String)input.readObject();
		definitionName = (String)input.readObject();
		visibility = (String)input.readObject();
		return true;
	}

	@SuppressWarnings("deprecation")
	protected boolean readVersion(PClientLinkDeleteRecord _this, java.io.ObjectInput input, long version, boolean delegated, boolean no_base)
		throws java.io.IOException, ClassNotFoundException {
		// Only the exact current version is read; any other number is passed to readOldVersion.
		if ( EXTERNALIZATION_VERSION_UID == version )
			return readVersion_3759474040276773917L(input, version, no_base);
        // readOldVersion always throws in this class, so the rewrite request for PDSObjectInput
        // runs only if a same-package subclass overrides it to return.
        boolean b = readOldVersion(input, version, delegated, no_base);
        if (input instanceof wt.pds.PDSObjectInput)
	         wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		return b;
	}

	@SuppressWarnings("deprecation")
	protected boolean super_readVersion_PClientLinkDeleteRecord(_PClientLinkDeleteRecord _this,java.io.ObjectInput input, long version, boolean delegated, boolean no_base)
		throws java.io.IOException, ClassNotFoundException {
		// Exposes the superclass's version dispatch to subclasses, without this class's field
		// reading.
		return super.readVersion(_this, input, version, delegated, no_base);
	}

	@SuppressWarnings("deprecation")
	boolean readOldVersion(java.io.ObjectInput input, long version, boolean delegated, boolean no_base)
		throws java.io.IOException, ClassNotFoundException {
		// Any version other than the current one ends here, with both version numbers in the
		// exception message.
		throw new java.io.InvalidClassException(_PClientLinkDeleteRecord.CLASSNAME , "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}
}
